/*
 * Connects the shared BluetoothPort from code without its own screen, so no progress dialog is
 * shown. The Context given to the constructor is used for the toast or error alert. btConn only
 * starts connTask, which connects in the background and starts a RequestHandler thread on success.
 * The message reflects the shared BeanMP300 flag, which btDisconn clears. finalizar closes the
 * port without the pause or the flag change.
 */
package info.jalvorix.taxi.util.print;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.sewoo.port.android.BluetoothPort;
import com.sewoo.request.android.RequestHandler;

import java.io.IOException;

public class BtPrintGestion {
	private static final String TAG = "BluetoothConnectMenu";

	private static final int REQUEST_ENABLE_BT = 2;

	private BluetoothAdapter mBluetoothAdapter;
	private Context context;
	private BluetoothPort bp;

	ArrayAdapter<String> adapter;

	private Thread hThread;

	/**
	 * The adapter and port are looked up once here; when there is no Bluetooth adapter,
	 * mBluetoothAdapter stays null.
	 */
	public BtPrintGestion(Context context){
		this.context = context;
		bluetoothSetup();
	}

	private void bluetoothSetup() {
		bp = BluetoothPort.getInstance();
		if((mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()) == null)
			return;
	}

	public void btConn(final BluetoothDevice btDev) throws IOException {
		new connTask().execute(btDev);
	}


	/**
	 * Returns the device for the MAC, looked up again, while the connection is still pending.
	 */
	public BluetoothDevice btConn(final String macAddress) throws IOException {
		Log.w(TAG, "btnConn(mac)");
		btConn(mBluetoothAdapter.getRemoteDevice(macAddress));
		return mBluetoothAdapter.getRemoteDevice(macAddress);
	}

	/**
	 * Waits 1.2 s after disconnect; errors are only logged, and the handler thread is stopped and
	 * the flag cleared anyway.
	 */
	public void btDisconn() {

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

	}

	public static boolean isConnected() {
		return BeanMP300.isMp300Conectada();
	}

	/**
	 * Also drops the thread reference, so a later btDisconn finds no thread to interrupt.
	 */
	protected void finalizar(){
		try {
			bp.disconnect();
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		if(hThread!= null && hThread.isAlive()){
			hThread.interrupt();
			hThread= null;
		}

	}

	/**
	 * Returns 0 when connect succeeds or -1 on an IOException; only 0 starts the handler thread.
	 */
	public class connTask extends AsyncTask<BluetoothDevice, Void, Integer> {

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(BluetoothDevice... params) {
			Integer retVal;
			try {
				bp.connect(params[0]);
				retVal = Integer.valueOf(0);
			} catch (IOException e) {
				retVal = Integer.valueOf(-1);
			}
			return retVal;
		}

		@Override
		protected void onPostExecute(final Integer result) {
			String cmsg;

			if(result.intValue() == 0){
				RequestHandler rh = new RequestHandler();
				hThread = new Thread(rh);
				hThread.start(); 
			}

			if(BeanMP300.isMp300Conectada()){
				cmsg = 	"MP300 Conectada";
				Toast toast = Toast.makeText(context, cmsg, Toast.LENGTH_SHORT);
				toast.show();
			} else{
				cmsg = 	"MP300 No Connectada.";
				AlertView.showError(cmsg, context);
			}

			super.onPostExecute(result);
		}
	}
}
