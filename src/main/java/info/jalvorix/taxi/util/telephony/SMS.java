/*
 * Sends an SMS through the default SmsManager after checking that the address is well formed. A
 * broadcast receiver for the delivery action is registered around the send call. The result field
 * is shared between send and that receiver's callback.
 */
package info.jalvorix.taxi.util.telephony;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;

import info.jalvorix.taxi.util.error.Log;

public class SMS {

    private static final String DELIVERED = "SMS_DELIVERED";

    private boolean result;

    /**
     * Sends one text to dest and returns whether it was handed to the SMS manager. A delivery
     * report comes only after this call has returned.
     */
    public boolean send(Activity activity, String dest, String body) {

        // The flag is reset so that a rejected address returns false.
        this.result = false;

        if (PhoneNumberUtils.isWellFormedSmsAddress(dest)) {

            // The delivery PendingIntent broadcasts the SMS_DELIVERED action that the receiver
            // below filters on; no sent intent is passed.
            PendingIntent deliveredPI = PendingIntent.getBroadcast(
                    activity.getBaseContext(), 0,
                    new Intent(DELIVERED), 0);

            BroadcastReceiver br = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // RESULT_OK sets result to true and RESULT_CANCELED sets it to false; any
                    // other code leaves it unchanged.
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            result = true;
                            break;
                        case Activity.RESULT_CANCELED:
                            result = false;
                            break;
                    }
                }
            };
            activity.registerReceiver(br, new IntentFilter(DELIVERED));

            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(dest, null, body, null, deliveredPI);
            // Set to true as soon as sendTextMessage returns without throwing, whatever the
            // receiver later reports.
            this.result = true;

            Log.i("SMS", "Mensaje enviado a " + dest + " -> " + body+" result "+result);
            activity.unregisterReceiver(br);

        } else {
            Log.i("SMS", "Error en el teléfono. Mensaje no enviado a " + dest + " -> " + body);
        }

        return this.result;
    }
}
