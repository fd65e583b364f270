/*
 * Shows the service-cancellation notice as a popup, reusing the parent's flow with its own layout
 * and a window that is full width and as tall as its content. After the parent's accept handling,
 * it brings this task to the front and closes open system dialogs.
 */
package info.jalvorix.taxi.ui.servicio;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import info.jalvorix.taxi.R;

public class PopupInformarAnulacionServicio extends InformarAnulacionServicio  {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("PopupInformar", "informar anulación");
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected int getContentView() {
        return R.layout.informar_anulacion_servicio;
    }


    @Override
    protected void aceptar() {
        super.aceptar();
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // MOVE_TASK_WITH_HOME places the home screen behind this task when it comes forward.
        am.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);
        // ACTION_CLOSE_SYSTEM_DIALOGS asks the system to close system windows, such as the
        // notification shade, that could cover the task.
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }
}
