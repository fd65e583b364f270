package info.jalvorix.taxi.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import zalraVik.Utilities.Tools;

/**
 * Mantiene al día la conectividad de red. TaxiApplication lo registra para
 * android.net.conn.CONNECTIVITY_CHANGE; Main y Login también refrescan el valor al reanudarse.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

	/** Hay red en este momento (icono de cobertura de la cabecera). **/
	public static boolean hayConectividad = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		hayConectividad = Tools.isOnline(context);
	}

}
