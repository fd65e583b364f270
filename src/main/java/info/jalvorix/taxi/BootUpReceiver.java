package info.jalvorix.taxi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import info.jalvorix.taxi.ui.Main;
import info.jalvorix.taxi.util.DetectHomeScreen;

/**
 * Arranca la actividad principal al iniciar el dispositivo si no se esta mostrando el escritorio.
 */
public class BootUpReceiver extends BroadcastReceiver{


    @Override

    public void onReceive( Context context, Intent intent ) {

        boolean isHome = DetectHomeScreen.isHomeRunning(context);
        if(!isHome){
            Intent itent = new Intent(context, Main.class);
            // A broadcast receiver is not an activity, so Android refuses to start an activity
            // from it unless it runs in a new task.
            itent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            itent.putExtra("boot", Boolean.TRUE);
            context.startActivity(itent);
        }

    }

}
