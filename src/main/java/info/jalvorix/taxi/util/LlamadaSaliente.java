/*
 * Broadcast receiver that reads the dialled number from the intent, logs it and hands it to
 * BeanLlamadasPermitidas, which recomputes whether the call is allowed.
 */
package info.jalvorix.taxi.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Comprueba que el numero al que se llama es permitido. 
 */
public class LlamadaSaliente extends BroadcastReceiver{

	  @Override
	  public void onReceive(Context context, Intent intent) {
		  String outgoingno = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER) ;
		  Log.w("LlamadaSaliente", "telefono: " + outgoingno);
		  BeanLlamadasPermitidas.setOutGoingNum(outgoingno);
	  }	   
}
