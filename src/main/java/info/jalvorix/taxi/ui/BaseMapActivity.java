package info.jalvorix.taxi.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.obteria.cercalia.maps.CercaliaMapView;
import com.obteria.cercalia.maps.MapController;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.TaxiApplication;
import info.jalvorix.taxi.business.BusinessBroker;
import info.jalvorix.taxi.business.EstadoTaxiController;
import info.jalvorix.taxi.comunicaciones.CoreConnector;
import info.jalvorix.taxi.persist.agenda.Servicio;
import info.jalvorix.taxi.service.SensoresReceiver;
import info.jalvorix.taxi.ui.phone.Llamar;
import info.jalvorix.taxi.ui.servicio.ReceptorCambiosSensoresService;
import info.jalvorix.taxi.ui.util.http.WebViewPanel;
import info.jalvorix.taxi.util.http.ParametrosComunicaciones;

import javax.security.auth.Destroyable;

/**
 * Abstract base for the map screens. The layout from getContentView() must contain btnVolver and
 * mapViewCercalia, because onCreate looks both up without null checks. It also receives the sensor
 * callbacks through SensoresReceiver, but only while the screen is resumed.
 */
public abstract class BaseMapActivity extends Activity implements ReceptorCambiosSensoresService, DialogInterface.OnCancelListener,
        ParametrosComunicaciones, Destroyable {

    private TransparentProgressDialog consultarServidorProgressDialog = null;

    private AsyncTask<String, String, String> task = null;

    private SensoresReceiver rcv;

    protected MapController mcCercalia;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The controller configures the activity before setContentView, and the map is created
        // before the buttons are wired.
        getActivityController().configureActivity(this);
        setContentView(getContentView());
        configureDisplay();
        configureButtons();
        configureEffects();
        setEnabledBotones(true);
    }

    protected abstract int getContentView();

    @Override
    protected void onResume() {
        getActivityController().setResumed();
        super.onResume();
        if (mcCercalia != null) {
            mcCercalia.onResume();
        }
        ActivityController.activityResumed();
        // Registered on every resume and unregistered in onPause, so sensor callbacks only arrive
        // while in the foreground.
        initializeBroadcastReceiver();
    }

    @Override
    protected void onPause() {
        getActivityController().setPaused();
        finalizeBroadcastReceiver();
        if (mcCercalia != null) {
            mcCercalia.onPause();
        }
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        getActivityController().setCurrentFocus(hasFocus);
        // On losing focus while moveWithHome is set and this is not a settings screen, the task is
        // brought back in front and system dialogs are closed. finish(), startActivityForResult()
        // and the power key clear the flag first, so leaving on purpose does not pull the screen
        // back.
        if (!hasFocus) {
            getActivityController().collapseNow();
            if (!getActivityController().isSettings() && getActivityController().moveWithHome()) {
                ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                am.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);
                sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            }
        }
    }

    @Override
    public void finish() {
        cancelProgressDialog();
        getActivityController().setMoveWithHome(false);
        super.finish();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        cancelProgressDialog();
        getActivityController().setMoveWithHome(false);
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Only one task runs at a time. The call is ignored if a task is already running, if the task
     * is null, or if the activity is finishing. The subclass must call endTask() when its task
     * ends, or every later runTask() call is skipped.
     */
    protected void runTask(AsyncTask<String, String, String> task) {
        if (!isRunningTask() && task != null && !isFinishing()) {
            this.task = task;
            getAplicacion().setAsyncTaskRunning(true);
            // The dialog is cancelable and uses this activity as its cancel listener, so
            // cancelling it reaches onCancel() and stops the task.
            consultarServidorProgressDialog = TransparentProgressDialog.show(BaseMapActivity.this, "",
                    getString(R.string.informar_estado_central), true, true, BaseMapActivity.this);
            task.execute();
        }
    }

    protected void hideDialog() {
        if (consultarServidorProgressDialog != null && consultarServidorProgressDialog.isShowing()) {
            try {
                consultarServidorProgressDialog.dismiss();
            } catch (IllegalArgumentException ex) {
                /*
                 * Excepción producida si la vista del control ya ha sido destruida la vista.
                 * IllegalArgumentException: View=android.widget.ProgressBar{236ce298 V.ED..
                 * ...I 0,0-0,0 #7f080135 app:id/progressbar} not attached to window manager
                 */
            }
            // The reference is cleared even if dismiss threw, so a later call does nothing.
            consultarServidorProgressDialog = null;
        }
    }

    protected boolean isRunningTask() {
        return task != null;
    }

    protected void endTask() {
        getAplicacion().setAsyncTaskRunning(false);
        task = null;
    }

    private void cancelProgressDialog() {
        if (isRunningTask()) {
            // cancel(false) does not interrupt a doInBackground that is already running. AsyncTask
            // then calls onCancelled instead of onPostExecute.
            task.cancel(false);
        }
        task = null;
        hideDialog();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        cancelProgressDialog();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_POWER) {
            getActivityController().setMoveWithHome(false);
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Results from Llamar (100) and WebViewPanel (102) are ignored here. Subclasses override this
     * to react.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void initializeBroadcastReceiver() {
        // The null check keeps the same receiver from being registered twice.
        if (rcv == null) {
            registerReceiver(rcv = new SensoresReceiver(this), getActivityController().createIntentFilter());
        }
    }

    @Override
    public void finalizeBroadcastReceiver() {
        if (rcv != null) {
            // Nulled after unregistering, so a second call does nothing instead of unregistering
            // twice.
            unregisterReceiver(rcv);
            rcv = null;
        }
    }

    protected boolean isRouteDisplayed() {
        return true;
    }

    @Override
    public void cambioUbicacion() {
        getActivityController().configureCabeceraPie(this);
    }

    @Override
    public void aceptarServicio() {
        // RESULT_CANCELED + 1 is 1 (RESULT_FIRST_USER). This lets the caller tell this exit apart
        // from RESULT_OK (-1) and from a plain cancel (0).
        setResult(RESULT_CANCELED + 1);
        finish();
    }

    @Override
    public void aceptarParada() {
        setResult(RESULT_CANCELED + 1);
        finish();
    }

    @Override
    public void cambioEstadoTaximetro() {
        setResult(RESULT_CANCELED + 1);
        finish();
    }

    @Override
    public void consultarEstadoTaximetro(String vDate) {
    }

    @Override
    public void mensajeTaximetro(String message) {
    }

    @Override
    public void impresionCompletada(String vDate, boolean error) {
    }

    @Override
    public void actualizarEstado() {
        // Leaves with RESULT_OK when the state controller asks for it. Otherwise it only refreshes
        // the header and footer.
        if (getEstadoTaxiController().salirActivity()) {
            setResult(RESULT_OK);
            finish();
        } else {
            getActivityController().configureCabeceraPie(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Item ids 1, 2 and 3 must match the cases in onOptionsItemSelected. The orders 0, 10 and
        // 20 fix their position in the menu.
        menu.add(0, 1, 0, R.string.llamar_opcion);

        if (getAplicacion().isDebug()) {
            // The manual position option is added only in debug builds.
            menu.add(0, 2, 10, R.string.cambiar_posicion);
        }

        if (getUrlAyuda() != null) {
            // The help entry appears only when a subclass returns a page name from getUrlAyuda().
            menu.add(0, 3, 20, R.string.ayuda);
        }

        return true;
    }

    /**
     * Activar o desactivar los botones según el parametro. Se desactiva (enabled False) cuando se produce una pulsación de un
     * botón. Al finalizar la actividad solicitada, se vuelve a activar (enabled True). De este modo se evita la pulsación doble de un
     * mismo botón.
     *
     * @param btn True activate False inactive
     */
    protected void setEnabledBotones(boolean btn) {
        ((Button) findViewById(R.id.btnVolver)).setEnabled(btn);
    }

    protected void configureButtons() {
        findViewById(R.id.btnVolver).setOnClickListener(this);
    }

    protected void configureEffects() {
        getActivityController().buttonEffect(findViewById(R.id.btnVolver));
    }

    @Override
    public void onClick(View v) {
        // Buttons are disabled and re-enabled within the same call.
        setEnabledBotones(false);
        switch (v.getId()) {
            case R.id.btnVolver:
                finish();
                break;
            default:
                break;
        }
        setEnabledBotones(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leaves with RESULT_OK and returns false without passing the key on.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK);
            finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void configureDisplay() {
        getActivityController().configureCabeceraPie(this);
        mcCercalia = MapController.getInstance(BaseMapActivity.this, (CercaliaMapView) findViewById(R.id.mapViewCercalia));
        // The map is started with no saved state, even when the activity is recreated.
        mcCercalia.onCreate(null);
        //Ocultamos el botón de localización
        mcCercalia.getUiSettings().setMyLocationButtonEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                llamar();
                break;
            case 2:
                cambioUbicacionManual().show();
                break;
            case 3:
                // The help page address is built from getUrlAyuda() plus ".html"; the result comes
                // back with request code 102.
                visualizarUrl(null, "http://tutorial.example/" + getUrlAyuda() + ".html", 102);
                break;
            default:
                break;
        }
        return true;
    }

    protected String getUrlAyuda() {
        return null;
    }

    private void llamar() {
        Intent i = new Intent(this, Llamar.class);
        startActivityForResult(i, 100);
    }

    private void visualizarUrl(String title, String url, int intent) {
        Intent i = new Intent(this, WebViewPanel.class);
        setResult(RESULT_OK, i);
        i.putExtra("url", url);
        startActivityForResult(i, intent);
    }

    protected AlertDialog.Builder cambioUbicacionManual() {
        return new EspecificarUbicacionManual().cambioUbicacionManual(this, getAplicacion());
    }

    protected CoreConnector getCoreConnector() {
        return getAplicacion().getCoreConnector();
    }

    protected void configureCabeceraPie() {
        getActivityController().configureCabeceraPie(this);
    }

    protected boolean salirOpcion() {
        return getEstadoTaxiController().salirActivity();
    }

    protected void taximeterSensorSend(String message) {
        getAplicacion().taximeterSensorSend(message);
    }

    protected TaxiApplication getAplicacion() {
        return (TaxiApplication) getApplication();
    }

    protected BusinessBroker getBusinessBroker() {
        return getAplicacion().getBusinessBroker();
    }

    protected EstadoTaxiController getEstadoTaxiController() {
        return getAplicacion().getEstadoTaxiController();
    }

    protected ActivityController getActivityController() {
        return getAplicacion().getActivityController();
    }

    protected Servicio getServicio() {
        return getBusinessBroker().getServicio();
    }

    @Override
    public boolean isDestroyed() {
        return super.isDestroyed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The map is destroyed after super and the field is nulled, so any later lifecycle call
        // skips the map.
        if (mcCercalia != null) {
            mcCercalia.onDestroy();
            mcCercalia = null;
        }
    }

}
