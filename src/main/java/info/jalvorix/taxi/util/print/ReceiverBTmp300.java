/*
 * Tracks whether the configured Bluetooth printer is linked by listening for ACL connect and
 * disconnect broadcasts. Events from other devices are ignored, and a matching event sets or
 * clears the shared connection flag in BeanMP300.
 */
package info.jalvorix.taxi.util.print;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import info.jalvorix.taxi.TaxiApplication;
import info.jalvorix.taxi.util.error.Log;

public class ReceiverBTmp300 extends BroadcastReceiver{
	
	private final static String TAG = "ReceiverBTmp300";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// A broadcast without a device extra skips the address filter and can still change the
		// flag.
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		// Only the link of the configured printer changes the flag.
		if (device != null && !device.getAddress().equals(((TaxiApplication) context.getApplicationContext()).getBusinessBroker().getVariablesAplicacion().getMacImpresora()))
			return;
		// Any action other than ACL connect or disconnect leaves the flag unchanged.
		if ( BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) ){
			BeanMP300.setMp300Conectada(true);
			Log.w( TAG, "mp300 conectada");
		}else if ( BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) ){
			BeanMP300.setMp300Conectada(false);
			Log.w( TAG, "mp300 desconectada");
		}

	}

	
	
}
