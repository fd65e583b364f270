/*
 * Manages one Bluetooth device identified by its MAC address: it starts a ConnectThread, listens
 * to it as an IBTReceiveListener and relays job results and connection changes to its own
 * ITPDListeners. A BroadcastReceiver watches discovery and ACL events for that address and uses
 * them to start a new connection attempt, restart discovery or cancel it. After construction,
 * isConnected changes only in the synchronized connectedEvent and disconnectedEvent, so each
 * transition notifies listeners once. Printing, trip report, taximeter state and power calls go
 * straight to the thread.
 */
package at.hale.haleandroidBTTPD.BackgroundTasks;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import at.hale.androidbtglobal.PowerSettings;
import at.hale.androidbtglobal.TaximeterState;
import at.hale.androidbtglobal.TripData;

import java.io.IOException;
import java.nio.ByteBuffer;

public class HALETPD extends EventHandler_HaleTPD implements IBTReceiveListener {

	/** Android Context (Activity) */
	private final Context m_AndroidContext;
	private final ConnectThread m_btCon;
	protected final String m_devmac;
	private volatile boolean isConnected;
	
	public HALETPD(final BluetoothDevice _dev, final Context _AndroidContext)
			throws IOException {
		m_AndroidContext = _AndroidContext;
		m_devmac = _dev.getAddress();
		m_btCon = new ConnectThread(_dev);
		isConnected = false;
		// Called last, because it registers the receiver and starts m_btCon, which must already be
		// assigned.
		Initialize();
	}

	public HALETPD(final String _mac, final Context _AndroidContext)
			throws IllegalArgumentException, IOException {
		m_AndroidContext = _AndroidContext;
		m_devmac = _mac;
		m_btCon = new ConnectThread(_mac);
		Initialize();
	}

	private void Initialize() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		m_AndroidContext.registerReceiver(m_bluetoothReceiver, filter);
		// The listener is added before the thread starts so no event from the first connection
		// attempt is lost.
		m_btCon.addListener(this);
		(new Thread(m_btCon)).start();
	}

	/**
	 * Notifies listeners directly rather than through disconnectedEvent, so the notification fires
	 * whatever isConnected holds and that flag stays as it is.
	 */
	public void disconnect() {
		Log.i("TPD", "disconnect() started...");
		
		//remove get informed if a device was found
		try {
			// unregisterReceiver throws when the receiver is not registered, e.g. on a second
			// call; any exception here is ignored.
			m_AndroidContext.unregisterReceiver(m_bluetoothReceiver);
		} catch (Exception _e) {
		}


		if (m_btCon != null)
			m_btCon.cancel();

		invokeDisconnectedEvent();
		
		Log.i("TPD", "disconnect() done.");
	}


	/**
	 * Asks the thread rather than the isConnected flag, which follows ACL broadcasts and thread
	 * events.
	 */
	public boolean isConnected() {
		if (m_btCon != null)
			return m_btCon.isConnected();
		else
			return false;
	}

	
	/** Sends a PrintJob to the printer.
	 * @param _job
	 * @return true, if PrintJob was successfully sent, elsewhere false */
	public boolean printJob(final PrintJob _job) {
		try {
			m_btCon.write(_job);
			return true;
		} catch (Exception e) {
			// Any failure to write is reported to listeners as NotConnected, whatever its cause.
			invokeJobError(_job, JobError.NotConnected);
			return false;
		}
	}

	/**
	 * Prints all available Characters on the printer
	 * @return true, if characters were printed
	 */
	public boolean printAllAvailableCharacters() {
		// Returns false only when an exception escapes; a failed send inside printJob reaches
		// listeners as a job error instead.
		try {
			final Printer printer = m_btCon.getPrinterVersion();
			PrintJob printJob = new PrintJob();
			printJob.SetAppendSpace(1);
			if (printer.m_charset != null){
				String allCharacters = "";
			    final int  maxCodepointNumber = 255;
			    // Tries values 0 to 254, each as a four-byte big-endian int in the printer
			    // charset; e.g. 0x41 gives bytes 00 00 00 41, which in an ASCII-compatible charset
			    // decodes and trims to the letter A.
			    for( int i = 0; i < maxCodepointNumber; i ++ ){
		        	ByteBuffer bb = ByteBuffer.allocate(4); 
		        	bb.putInt(i);
		        	String value = (new String(bb.array(), printer.m_charset)).trim(); // the leading zero bytes decode to control characters, trim removes them
		        	// Results of several characters, of none (trim also drops the space) or of a
		        	// control character are skipped.
		        	if (value.length() == 1){
		        		char character = value.charAt(0);
		        		if (!Character.isISOControl(character))
		        			allCharacters += character;
		        	}
				}
				printJob.printString(allCharacters);
				printJob(printJob);
			}
			else{
				// Without a charset, this fixed list of characters is printed instead.
				String allCharacters = "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~\u20ac\u00fc\u00e9\u00e2\u00e4\u00e0\u00e5\u00e7\u00ea\u00eb\u00e8\u00ef\u00ee\u00ec\u00c4\u00c5\u00c9\u00c6\u00f4\u00f6\u00f2\u00fb\u00f9\u00ff\u00d6\u00dc\u00a2\u00a3\u00a5\u00c2\u0192\u00e1\u00ed\u00f3\u00fa\u00f1\u00d1\u0151\u0171\u00d3\u00da\u0150\u00bd\u00bc\u0170\u00ab\u00bb\u00cd\u00c1\u2593\u2502\u2524\u0100\u0112\u012a\u0136\u0122\u0145\u00bf\u00a1\u2510\u2514\u2534\u252c\u251c\u2500\u253c\u00c0\u00c7\u255a\u2554\u2569\u2566\u2560\u2550\u256c\u00b8\u00f0\u00d0\u00ca\u00cb\u00c8\u0131\u00f8\u00ce\u00cf\u2518\u250c\u2588\u2584\u00a6\u00cc\u2580\u00e6\u00df\u00d4\u00d2\u03a3@\u00b5\u00fe\u00de\u00d8\u00db\u00d9\u00fd\u00dd\u00af\u00b4\u00b1\u2265\u2264\u00be\u00a7\u00f7\u2248\u00ba\u00a8\u00b7\u00b9\u00b3\u00b2\u00a9\u02c7";
				printJob.printString(allCharacters);
				printJob(printJob);
			}
		} catch (Exception _e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the data of the stored TripReport
	 */
	public TripData getStoredTripReportData(){
		return m_btCon.getStoredTripReportData();
	}
	
	/**
	 * reads the TaximeterState to check the current state
	 * @param ignoreStopped
	 */
	public TaximeterState getTaximeterState(Boolean ignoreStopped){
		return m_btCon.getTaximeterState(ignoreStopped);
	}
	
	/**
	 * Sets the Powerlevel of the TPD
	 * @param _power
	 */
	public boolean setBtPowerSettings(PowerSettings _power){
		return m_btCon.setBtPowerSettings(_power);
	}
	
	/**
	 * Gets the current Powerlevel of the TPD
	 */
	public PowerSettings getBtPowerSettings(){
		return m_btCon.getBtPowerSettings();
	}
	
	/**
	 * is currently a connection to the TPD
	 */
	public boolean isPrinterReady(){
		return m_btCon.isPrinterReady();
	}
	
	/**
	 * Tries to write to the Printer.
	 */
	public void testConnection(){
		m_btCon.testConnection();
	}
	
	/** Broadcast Receiver that detects bluetooth changes */
	private final BroadcastReceiver m_bluetoothReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context _context, final Intent _intent) {
			String action = _intent.getAction();
			if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)){
				Log.i("TPD BT-Action", "ACTION_DISCOVERY_STARTED");
			}
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
				Log.i("TPD BT-Action", "ACTION_DISCOVERY_FINISHED");
				// When discovery ends with no connection and no attempt running, a new attempt
				// starts if the thread reports no link; if it does report one, discovery starts
				// again.
				if (!isConnected && m_btCon != null && m_btCon.isConnecting()== false){
					if (m_btCon.isConnected() == false)
						reconnect();
					else
						startDiscovery();
				}
			}
			else{
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice dev = _intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (m_devmac.equals(dev.getAddress())) {
					Log.i("TPD BT-Action", action);
					if (BluetoothDevice.ACTION_FOUND.equals(action)) {
						// Our device was found. Connects if neither connected nor connecting,
						// otherwise stops the discovery that is no longer needed.
						if (isConnected == false) {
							if (m_btCon != null && m_btCon.isConnecting() == false)
								reconnect();
						}
						else
							cancelDiscovery();
					} else if (BluetoothDevice.ACTION_ACL_CONNECTED
							.equals(action)) {
						// An ACL link raises connectedEvent only while the thread is not
						// connecting; discovery is cancelled in every case.
						if(m_btCon != null && m_btCon.isConnecting() == false && isConnected == false)
							connectedEvent();
						cancelDiscovery();
					} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED
							.equals(action)) {
						// After a link loss discovery restarts, and its found or finished
						// broadcast then leads to a new connection attempt.
						disconnectedEvent();
						startDiscovery();
					}
				}
				else
					Log.d("Foreign (" + dev.getAddress() + ") BT-Action", action);
			}
		}
	};

	@Override
	public synchronized void connectedEvent() {
		// Repeated connect signals from the thread and from ACL broadcasts notify listeners only
		// on the false-to-true change.
		if(isConnected == false){
			Log.i("TPD", "TpdConnected");
			isConnected = true;
			invokeConnectedEvent();
		}
	}

	@Override
	public synchronized void disconnectedEvent() {
		if(isConnected){
			Log.i("TPD", "TpdDisconnected");
			isConnected = false;
			invokeDisconnectedEvent();
		}
	}

	@Override
	public void paperEmptyEvent() {
		Log.e("Paper", "PaperEmpty");
	}

	@Override
	public void printJobStartedEvent() {
		Log.e("Paper", "JobStarted");
	}

	@Override
	public void jobComplededEvent(PrintJob _job) {
		invokeJobCompleted(_job);
	}

	@Override
	public void jobErrorEvent(PrintJob _job, JobError _error) {
		invokeJobError(_job, _error);
	}
	
	/**
	 * Resets the thread's connection state, then runs the same Runnable on a new Thread.
	 */
	private void reconnect(){
		if (m_btCon != null)
			m_btCon.resetConnection();
		(new Thread(m_btCon)).start();
	}

	private Boolean startDiscovery(){
		Boolean start = false;
		if(m_btCon != null )
			start = m_btCon.startDiscovery();
		return start;
	}

	private Boolean cancelDiscovery(){
		Boolean cancel = false;
		if(m_btCon != null )
			cancel = m_btCon.cancelDiscovery();
		return cancel;
	}
}
