package info.jalvorix.taxi.util.sensor.taximetro.a32exa;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import info.jalvorix.taxi.TaxiApplication;
import info.jalvorix.taxi.util.error.Log;

/**
 * Anota en BeanA32 si el enlace bluetooth (ACL) está conectado o no.
 */
public class ReceiverBTA32 extends BroadcastReceiver{
	
	private final static String TAG = "ReceiverBTA32";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		// Only the link of the configured taximeter changes the flag.
		if (device != null && !device.getAddress().equals(((TaxiApplication) context.getApplicationContext()).getBusinessBroker().getVariablesAplicacion().getMac()))
			return;
		if ( BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) ){
			BeanA32.setA32Conectado(true);
			Log.w( TAG, "a32 conectado");
		}else if ( BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) ){
			BeanA32.setA32Conectado(false);
			Log.w( TAG, "a32 desconectado");
		}
	}

}
