/*
 * Runs a screen that finds nearby Bluetooth devices, connects the shared BluetoothPort to the one
 * the user picks, and saves its MAC in the application variables before finishing with a result.
 * onCreate wires the views, registers three discovery receivers and starts discovery at once. The
 * ACTION_FOUND receiver fills remoteDevices and the list adapter together, so a tapped row maps to
 * a device by index. A tap (or the connect button) runs connTask in the background. On success it
 * starts a RequestHandler thread, sets the BeanMP300 flag and hands the device to
 * PersistirImpresora, which saves the MAC, sets the result and calls finish().
 */
package info.jalvorix.taxi.util.print;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.sewoo.port.android.BluetoothPort;
import com.sewoo.request.android.RequestHandler;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.TaxiApplication;
import info.jalvorix.taxi.business.BusinessBroker;
import info.jalvorix.taxi.persist.aplicacion.VariablesAplicacion;
import info.jalvorix.taxi.util.sensor.taximetro.Taximetro;

import java.io.IOException;
import java.util.Vector;

public class BluetoothConnectMenu extends Activity {
	private static final String TAG = "BluetoothConnectMenu";

	/**
	 * Request code for the system prompt that bluetoothSetup shows when Bluetooth is switched off.
	 */
	private static final int REQUEST_ENABLE_BT = 2;
	/**
	 * Stored printer type that onResume treats as connected, so it labels the connect button
	 * "Disconnect".
	 */
	private static final int TIPO_IMPRESORA_MP300 = 300;

	private BluetoothAdapter mBluetoothAdapter;

	private EditText editText;
	private Button searchButton, connectButton;
	private ListView list;

	private Context context;

	/**
	 * Port taken from BluetoothPort.getInstance(), the same call BtPrintGestion uses; connect and
	 * disconnect here act on it.
	 */
	private BluetoothPort bp;

	/**
	 * Kept in step with remoteDevices: row i of the list is element i of the vector, and both are
	 * cleared together in buscarTipoDispositivos.
	 */
	ArrayAdapter<String> adapter;
	private Vector<BluetoothDevice> remoteDevices;

	/**
	 * False means printer mode and true means pin-pad mode. It decides which devices discovery
	 * keeps, which fields PersistirImpresora writes and which labels the search button shows.
	 */
	private boolean impresora_O_PINDAD=false; 
	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver searchFinish = null, searchStart = null, discoveryResult = null;

	/**
	 * Runs the RequestHandler started after a successful connect; btDisconn interrupts it.
	 */
	private Thread hThread;

	/**
	 * Reads the mode from the launch intent. When the intent has no extras, getExtras() returns
	 * null, and the exception is swallowed, so printer mode stays. Then it empties the device
	 * vector and takes the port and the default adapter. On a device without Bluetooth it returns
	 * with mBluetoothAdapter still null.
	 */
	private void bluetoothSetup() {
		try {
			if(getIntent().getExtras().getString("pinpad", "printer").equals("")) {
				Log.w(TAG, "tipo dispositivo pinpad");
				impresora_O_PINDAD=true;
			}
		} catch (Exception e) {
		} 
		clearBtDevData();

		bp = BluetoothPort.getInstance();
		// Get local Bluetooth adapter
		if((mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()) == null)
			return;

		// When Bluetooth is off, the user is asked to turn it on.
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
	}

	@Override
	public void onBackPressed() {
		// Back saves an empty name and MAC. PersistirImpresora treats that as a cancel: it sets
		// RESULT_CANCELED, disconnects the port and finishes. In printer mode the printer type is
		// also reset to 0.
		seleccionarDispositivo("", "");
	}

	private void clearBtDevData(){
		remoteDevices= new Vector<BluetoothDevice>();
	}

	/**
	 * Returns before the connection is made; the outcome is handled in connTask.onPostExecute on
	 * the UI thread.
	 */
	public void btConn(final BluetoothDevice btDev) throws IOException {
		new connTask().execute(btDev);
	}


	/**
	 * Runs bluetoothSetup again to get the adapter. getRemoteDevice throws
	 * IllegalArgumentException for a badly formed MAC.
	 */
	public void btConn(final String macAddress) throws IOException {
		Log.w(TAG, "btnConn(mac)");
		bluetoothSetup();

		BluetoothDevice btDev= mBluetoothAdapter.getRemoteDevice(macAddress);
		btConn(btDev);

	}

	/**
	 * Saves the chosen device off the UI thread, then sets the activity result and closes the
	 * screen.
	 */
	public class PersistirImpresora extends AsyncTask<Void, Void, String> {

		String name, mac;

		public PersistirImpresora(String name, String mac) {
			this.name = name;
			this.mac = mac;
		}

		@Override
		protected String doInBackground(Void... params) {

			Log.i(TAG, "BT Mac " + mac +" " +  name);

			VariablesAplicacion variablesAplicacion = getVariablesAplicacion();

			// Printer mode stores the MAC and sets the type to 0 for an empty MAC or to
			// Taximetro.PRINTER otherwise. Pin-pad mode stores the MAC with type "614".
			if(!impresora_O_PINDAD) {
				variablesAplicacion.setMacImpresora(mac);
				if(mac.equals("")){
					variablesAplicacion.setTipoImpresora(0);
				} else {
					variablesAplicacion.setTipoImpresora(Taximetro.PRINTER);
				}
			}else {
				variablesAplicacion.setMacPINPAD(mac);
				variablesAplicacion.setTipoPINPAD("614");
			}
			// Writes the whole variables object back through the broker so the change is kept.
			getBusinessBroker().setVariablesAplicacion(variablesAplicacion);

			return mac;
		}

		@Override
		protected void onPostExecute(String mac) {
			// A real address such as "00:11:22:33:44:55" has 17 characters and gives RESULT_OK;
			// the empty MAC from onBackPressed gives RESULT_CANCELED and also closes the
			// connection.
			setResult(mac.length() > 5 ? RESULT_OK : RESULT_CANCELED);
			if(mac.equals("")) {
				btDisconn();
			}
			finish();

		}

	}

	private void seleccionarDispositivo(final String name, final String mac) {
		new PersistirImpresora(name, mac).execute();
	}

	/**
	 * Each helper here reloads the variables from the broker, changes one field and writes them
	 * back, so the calls can be made in any order.
	 */
	private void setTipoImpresora(int tipoImpresora) {
		getVariablesAplicacion().setTipoImpresora(tipoImpresora);
		setPrevisualizar(false);
		getBusinessBroker().setVariablesAplicacion(getVariablesAplicacion());
	}

	private VariablesAplicacion getVariablesAplicacion() {
		return getBusinessBroker().getVariablesAplicacion();
	}

	protected BusinessBroker getBusinessBroker() {
		return getAplicacion().getBusinessBroker();
	}

	protected TaxiApplication getAplicacion() {
		return (TaxiApplication) getApplication();
	}

	private void setPrevisualizar(boolean previsualizar) {
		getVariablesAplicacion().setVisualizarImpresion(previsualizar);
		getBusinessBroker().setVariablesAplicacion(getVariablesAplicacion());
	}

	/**
	 * Closes the port and waits 1.2 s. Errors are only logged, so the code below always runs: it
	 * stops the handler thread, clears the shared flag and unlocks the views. It touches views, so
	 * it must run on the UI thread.
	 */
	private void btDisconn() {

		try {
			bp.disconnect();
			Thread.sleep(1200);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}

		if (hThread != null && hThread.isAlive()){
			hThread.interrupt();
		}

		BeanMP300.setMp300Conectada(false);

		connectButton.setText("Connect");

		list.setEnabled(true);
		editText.setEnabled(true);
		searchButton.setEnabled(true);

		Toast toast = Toast.makeText(context, "Bluetooth Disconnected", Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Static, so code outside this activity can read the shared connection flag.
	 */
	public static boolean isConnected() {
		return BeanMP300.isMp300Conectada();
	}

	protected void onDestroy(){
		super.onDestroy();
		unregisterReceiver(searchFinish);
		unregisterReceiver(searchStart);
		unregisterReceiver(discoveryResult);
	}

	/**
	 * Acts as a toggle. Before a new discovery it clears both the vector and the adapter so their
	 * indexes stay aligned; while discovery is running it cancels it instead.
	 */
	private void buscarTipoDispositivos() {
		if(!mBluetoothAdapter.isDiscovering()){
			clearBtDevData();		// Clear items in adapter before start discovering 
			adapter.clear();
			mBluetoothAdapter.startDiscovery();
		} else {
			mBluetoothAdapter.cancelDiscovery();
		}
	}

	public void onResume(){
		super.onResume();
		// Shows the stored MAC so the connect button can reuse it.
		editText.setText(getVariablesAplicacion().getMacImpresora());
		if (BeanMP300.isMp300Conectada() || getVariablesAplicacion().getTipoImpresora().intValue() == TIPO_IMPRESORA_MP300 ) {
			connectButton.setText("Disconnect");
		}
	}

	// Called when the activity is first created.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bluetooth_connect_mp300);

		bluetoothSetup();

		editText = (EditText)findViewById(R.id.EditText01);
		connectButton = (Button)findViewById(R.id.Button02);
		// The manual connect-by-MAC button is hidden; selection happens through the list.
		connectButton.setVisibility(View.INVISIBLE);
		
		searchButton = (Button)findViewById(R.id.Button01);
		list = (ListView)findViewById(R.id.ListView01);
		context = this;

		connectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When not connected, it connects to the MAC typed in the field; a badly formed
				// MAC is shown as an error. When connected, it disconnects.
				if(!BeanMP300.isMp300Conectada()){
					try {
						// The name is only logged.
						String nameBt = mBluetoothAdapter.getRemoteDevice(editText.getText().toString()).getName();
						Log.w("BluetoothConectMenu", "onclick && !conected friendly Name: " + nameBt);
						btConn(mBluetoothAdapter.getRemoteDevice(editText.getText().toString()));
					} catch (IllegalArgumentException e) {
						Log.e(TAG, e.getMessage(), e);
						AlertView.showError(e.getMessage(), context);
						return;
					} catch (IOException e) {
						Log.e(TAG, e.getMessage(), e);
						AlertView.showError(e.getMessage(), context);
						return;
					}
				} else
					btDisconn();
			}
		});

		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				buscarTipoDispositivos();
			}
		});
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The row position indexes remoteDevices, which the discovery receiver fills in
				// the same order as the adapter.
				BluetoothDevice btDev = remoteDevices.elementAt(arg2);
				// A device that reports no name is none of the devices looked for.
				if(btDev.getName() == null)
					return;
				try {
					// In pin-pad mode a tap goes on only while discovery is still running and the
					// name starts with "614" or "915". Discovery is cancelled before connecting;
					// any other tap does nothing.
					if(!impresora_O_PINDAD){
						if(mBluetoothAdapter.isDiscovering() && btDev.getName().equalsIgnoreCase("")){
							mBluetoothAdapter.cancelDiscovery();
						}

					} else {
						if(mBluetoothAdapter.isDiscovering() && btDev.getName().startsWith("614")){
							mBluetoothAdapter.cancelDiscovery();
						} else if(mBluetoothAdapter.isDiscovering() && btDev.getName().startsWith("915")){
							mBluetoothAdapter.cancelDiscovery();
						} else {
							return;
						}

					}
					if(btDev.getName().equalsIgnoreCase("") && !impresora_O_PINDAD){
						btConn(btDev);
					} else if(btDev.getName().startsWith("614") && impresora_O_PINDAD) {
						btConn(btDev);
					} else if(btDev.getName().startsWith("915") && impresora_O_PINDAD) {
						btConn(btDev);
					} else {
						return;
					}

				} catch (IOException e) {
					AlertView.showError(e.getMessage(), context);
					return;
				}
			}
		});

		// Each found device is labelled as "name\n[address]". A device without a name shows as
		// "null\n[...]", and tapping it returns at the null-name check. In pin-pad mode only
		// labels starting with "614" or "915" are kept.
		discoveryResult = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				boolean estipoBuscado = false;
				if(remoteDevice != null) {
					String key = remoteDevice.getName()+"\n["+remoteDevice.getAddress()+"]";
					if(!impresora_O_PINDAD && key.startsWith("")) {
						estipoBuscado= true; 
					} else if(impresora_O_PINDAD && key.startsWith("614")){
						estipoBuscado= true;
					} else if(impresora_O_PINDAD && key.startsWith("915")){
						estipoBuscado= true;
					} 
					if(estipoBuscado) {
						remoteDevices.add(remoteDevice);
						adapter.add(key);
					}
				}
			}
		};
		registerReceiver(discoveryResult, new IntentFilter(BluetoothDevice.ACTION_FOUND));

		// While discovery runs, the connect button and the MAC field are disabled and the search
		// button shows a searching text for the current mode.
		searchStart = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				connectButton.setEnabled(false);
				editText.setEnabled(false);
				String pararbuscarDispositivo = "Buscando Impresora MP300";
				if(impresora_O_PINDAD) {
					pararbuscarDispositivo = "Buscando PINPAD BP-50";
				}
				searchButton.setText(pararbuscarDispositivo);
			}
		};
		registerReceiver(searchStart, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));

		// Undoes searchStart when discovery ends, whether it finished or was cancelled.
		searchFinish = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				connectButton.setEnabled(true);
				editText.setEnabled(true);
				String buscarDispositivo = "Buscar Impresora MP300";
				if(impresora_O_PINDAD) {
					buscarDispositivo = "Buscar PINPAD BP-50";
				}
				searchButton.setText(buscarDispositivo);
			}
		};
		registerReceiver(searchFinish, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

		// Discovery starts as soon as the screen opens.
		buscarTipoDispositivos();
	}



	/**
	 * Shows a progress dialog, calls connect on a background thread, and returns 0 on success or
	 * -1 on an IOException.
	 */
	public class connTask extends AsyncTask<BluetoothDevice, Void, Integer> {

		private final ProgressDialog dialog = new ProgressDialog(BluetoothConnectMenu.this);
		BluetoothDevice btDev;

		@Override
		protected void onPreExecute() {

			this.dialog.setTitle("Bluetooth");
			this.dialog.setMessage("Connecting");
			this.dialog.show();

			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(BluetoothDevice... params) {
			Integer retVal;
			try {
				// Kept so onPostExecute can pass the device's name and address on to be saved.
				btDev= params[0];

				bp.connect(btDev);
				retVal = Integer.valueOf(0);
			} catch (IOException e) {
				retVal = Integer.valueOf(-1);
			}
			return retVal;
		}

		@Override
		protected void onPostExecute(final Integer result) {
			String cmsg;
			//dismiss progressdialog when connection is established or fail

			if(result.intValue() == 0){

				// On success it starts the request handler, sets the shared flag and locks the
				// list, the field and the search button until btDisconn.
				RequestHandler rh = new RequestHandler();
				hThread = new Thread(rh);
				hThread.start(); 

				BeanMP300.setMp300Conectada(true);
				connectButton.setText("Disconnect");

				list.setEnabled(false);
				editText.setEnabled(false);
				searchButton.setEnabled(false);
			}

			// The message follows the shared flag rather than result. A success toast leads to
			// seleccionarDispositivo, which saves the device and closes the screen.
			if(this.dialog.isShowing()){
				this.dialog.dismiss();
				if(BeanMP300.isMp300Conectada()){
					cmsg = 	"Bluetooth Connected";
					Toast toast = Toast.makeText(context, cmsg, Toast.LENGTH_SHORT);
					toast.show();
					seleccionarDispositivo(btDev.getName(), btDev.getAddress());
				} else{
					cmsg = 	"Bluetooth Not Connected.";
					AlertView.showError(cmsg, context);
				}
			}

			super.onPostExecute(result);
		}
	}
}
