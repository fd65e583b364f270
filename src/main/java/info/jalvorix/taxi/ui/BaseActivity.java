package info.jalvorix.taxi.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.TaxiApplication;
import info.jalvorix.taxi.business.BusinessBroker;
import info.jalvorix.taxi.business.EstadoTaxiController;
import info.jalvorix.taxi.comunicaciones.CoreConnector;
import info.jalvorix.taxi.persist.agenda.Servicio;
import info.jalvorix.taxi.persist.misc.Lugar;
import info.jalvorix.taxi.service.SensoresReceiver;
import info.jalvorix.taxi.ui.consultas.NavegadorSygic;
import info.jalvorix.taxi.ui.phone.Llamar;
import info.jalvorix.taxi.ui.servicio.ReceptorCambiosSensoresService;
import info.jalvorix.taxi.ui.util.http.PublicidadWebViewPanel;
import info.jalvorix.taxi.ui.util.http.WebViewPanel;
import info.jalvorix.taxi.util.BeanLlamadasPermitidas;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.print.PrinterManager;

import zalraVik.Utilities.Tools;

/**
 * Pantalla base de la aplicación. Configura la ventana antes de que la subclase llame a
 * setContentView, recibe los eventos de los sensores (SensoresReceiver) mientras está en primer
 * plano, ejecuta una sola tarea con el servidor a la vez con su diálogo de progreso, y ofrece el
 * menú (llamar, posición manual, ayuda), las llamadas, el navegador y la impresión.
 */
public abstract class BaseActivity extends Activity implements ReceptorCambiosSensoresService, DialogInterface.OnCancelListener {

	private static final String TAG = "BaseActivity";

	private static final int INTENT_LLAMAR = 100;
	private static final int INTENT_AYUDA = 102;

	/** Dirección base de las páginas de ayuda. */
	private static final String PATH_AYUDA = "http://tutorial.example/";

	private TransparentProgressDialog consultarServidorProgressDialog = null;

	private AsyncTask<String, String, String> task = null;

	/** Receptor de los eventos de los sensores; registrado en onResume y quitado en onPause. */
	protected SensoresReceiver rcv;

	/**
	 * La subclase llama a setContentView después de super.onCreate.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature sólo se admite antes de setContentView.
		getActivityController().configureActivity(this);
		getActivityController().registerActivity(this);
	}

	@Override
	protected void onResume() {
		getActivityController().setResumed();
		super.onResume();
		getActivityController().registerActivity(this);
		ActivityController.activityResumed();
		// Los eventos de los sensores sólo llegan con la pantalla en primer plano.
		initializeBroadcastReceiver();
	}

	@Override
	protected void onPause() {
		getActivityController().setPaused();
		ActivityController.activityPaused();
		finalizeBroadcastReceiver();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		getActivityController().setCurrentFocus(hasFocus);
		// Al perder el foco con moveWithHome activo (y fuera de la configuración) la tarea vuelve
		// al frente y se cierran los diálogos del sistema. finish(), startActivityForResult() y la
		// tecla de encendido desactivan antes moveWithHome.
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

	// ------------------------------------------------------------------
	// Tareas con el servidor
	// ------------------------------------------------------------------

	/**
	 * Sólo se ejecuta una tarea a la vez: se ignora si ya hay una, si es null o si la pantalla se
	 * está cerrando. La subclase llama a hideDialog() y endTask() al acabar su tarea.
	 */
	protected void runTask(AsyncTask<String, String, String> task) {
		runTask(task, true);
	}

	/**
	 * Como runTask, pero el diálogo no se puede cancelar.
	 */
	protected void runTaskNoCancelable(AsyncTask<String, String, String> task) {
		runTask(task, false);
	}

	private void runTask(AsyncTask<String, String, String> task, boolean cancelable) {
		if (!isRunningTask() && task != null && !isFinishing()) {
			this.task = task;
			getAplicacion().setAsyncTaskRunning(true);
			consultarServidorProgressDialog = TransparentProgressDialog.show(BaseActivity.this, "",
					getString(R.string.informar_estado_central), true, cancelable, BaseActivity.this);
			task.execute();
		}
	}

	protected void hideDialog() {
		if (consultarServidorProgressDialog != null && consultarServidorProgressDialog.isShowing()) {
			try {
				consultarServidorProgressDialog.dismiss();
			} catch (IllegalArgumentException ex) {
				// La vista del diálogo ya no está unida a la ventana.
			}
		}
		consultarServidorProgressDialog = null;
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
			// No interrumpe un doInBackground en curso; la tarea recibe onCancelled en lugar de
			// onPostExecute.
			task.cancel(false);
		}
		task = null;
		hideDialog();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		cancelProgressDialog();
	}

	// ------------------------------------------------------------------
	// Teclas y menú
	// ------------------------------------------------------------------

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Atrás cierra la pantalla con RESULT_OK.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_OK);
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_POWER) {
			getActivityController().setMoveWithHome(false);
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Los resultados de Llamar (100) y de la ayuda (102) no se tratan aquí.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Los identificadores 1, 2 y 3 son los de onOptionsItemSelected.
		menu.add(0, 1, 0, R.string.llamar_opcion);

		if (getAplicacion().isDebug()) {
			menu.add(0, 2, 10, R.string.cambiar_posicion);
		}

		if (getUrlAyuda() != null) {
			menu.add(0, 3, 20, R.string.ayuda);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1:
				startActivityForResult(new Intent(this, Llamar.class), INTENT_LLAMAR);
				break;
			case 2:
				cambioUbicacionManual().show();
				break;
			case 3:
				visualizarUrl(R.string.ayuda, getPathAyuda() + getUrlAyuda() + ".html", INTENT_AYUDA);
				break;
			default:
				break;
		}
		return true;
	}

	private AlertDialog.Builder cambioUbicacionManual() {
		return new EspecificarUbicacionManual().cambioUbicacionManual(this, getAplicacion());
	}

	/**
	 * Nombre de la página de ayuda de la pantalla; null si no tiene.
	 */
	protected String getUrlAyuda() {
		return null;
	}

	/**
	 * Dirección donde están las páginas de ayuda.
	 */
	protected String getPathAyuda() {
		return PATH_AYUDA;
	}

	// ------------------------------------------------------------------
	// Páginas web, llamadas, navegador e impresión
	// ------------------------------------------------------------------

	/**
	 * Muestra una página en WebViewPanel.
	 *
	 * @param titulo recurso del título, 0 sin título
	 */
	protected void visualizarUrl(int titulo, String url, int requestCode) {
		Intent i = new Intent(this, WebViewPanel.class);
		i.putExtra("titulo", titulo);
		i.putExtra("url", url);
		startActivityForResult(i, requestCode);
	}

	/**
	 * Muestra la publicidad en PublicidadWebViewPanel.
	 */
	protected void visualizarUrlPublicidad(int titulo, String url, int requestCode) {
		Intent i = new Intent(this, PublicidadWebViewPanel.class);
		i.putExtra("titulo", titulo);
		i.putExtra("url", url);
		startActivityForResult(i, requestCode);
	}

	/**
	 * Llama al número indicado.
	 *
	 * @return la llamada iniciada, o null si no hay número
	 */
	protected Intent callIntent(String numero) {
		Intent intent = null;
		if (numero != null && numero.trim().length() > 0) {
			intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + numero.trim()));
			// Durante la llamada la pantalla no vuelve al frente (ActivityController.moveWithHome).
			getAplicacion().setCalling(true);
			try {
				startActivityForResult(intent, INTENT_LLAMAR);
			} catch (RuntimeException e) {
				Log.e(TAG, "No se puede llamar a " + numero, e);
				getAplicacion().setCalling(false);
			}
		}
		return intent;
	}

	/**
	 * Llama al teléfono de la central.
	 */
	protected void llamarCentral() {
		String telefono = getBusinessBroker().getVariablesAplicacion().getTelefono();
		BeanLlamadasPermitidas.setTelefonoCentral(telefono);
		callIntent(telefono);
	}

	/**
	 * Llama al cliente del servicio actual.
	 */
	protected void llamarCliente() {
		Servicio servicio = getServicio();
		if (servicio != null && servicio.getCliente() != null) {
			String telefono = servicio.getCliente().getTelefono();
			BeanLlamadasPermitidas.setTelefonoCliente(telefono);
			callIntent(telefono);
		}
	}

	/**
	 * Intent del navegador (NavegadorSygic) hacia el lugar, en microgrados; sin lugar, sin
	 * destino. El llamante lo inicia con el código 101.
	 */
	protected Intent navigationIntent(Lugar lugar) {
		Intent intent = new Intent(this, NavegadorSygic.class);
		if (lugar != null) {
			intent.putExtra("latitude", (long) (lugar.getLatitud() * 1E6));
			intent.putExtra("longitude", (long) (lugar.getLongitud() * 1E6));
			intent.putExtra("address", lugar.toAddress());
		}
		return intent;
	}

	protected void imprimir(String titulo, String texto, String impresora) {
		new PrinterManager(this).imprimir(titulo, texto, impresora);
	}

	protected void taximeterSensorSend(String message) {
		getAplicacion().taximeterSensorSend(message);
	}

	/**
	 * @return true si hay conexión de red.
	 */
	protected boolean isHayRed() {
		return Tools.isOnline(this);
	}

	// ------------------------------------------------------------------
	// Eventos de los sensores (ReceptorCambiosSensoresService)
	// ------------------------------------------------------------------

	@Override
	public void initializeBroadcastReceiver() {
		if (rcv == null) {
			registerReceiver(rcv = new SensoresReceiver(this), getActivityController().createIntentFilter());
		}
	}

	@Override
	public void finalizeBroadcastReceiver() {
		if (rcv != null) {
			unregisterReceiver(rcv);
			rcv = null;
		}
	}

	@Override
	public void cambioUbicacion() {
		getActivityController().configureCabeceraPie(this);
	}

	/**
	 * Sale con RESULT_OK si el estado lo pide; si no, refresca la cabecera y el pie.
	 */
	@Override
	public void actualizarEstado() {
		if (getEstadoTaxiController().salirActivity()) {
			setResult(RESULT_OK);
			finish();
		} else {
			getActivityController().configureCabeceraPie(this);
		}
	}

	/**
	 * Sale con RESULT_FIRST_USER para que la pantalla anterior atienda el servicio.
	 */
	@Override
	public void aceptarServicio() {
		setResult(RESULT_FIRST_USER);
		finish();
	}

	@Override
	public void aceptarParada() {
		setResult(RESULT_FIRST_USER);
		finish();
	}

	@Override
	public void cambioEstadoTaximetro() {
		setResult(RESULT_FIRST_USER);
		finish();
	}

	@Override
	public void consultarEstadoTaximetro(String estado) {
	}

	@Override
	public void mensajeTaximetro(String message) {
	}

	@Override
	public void impresionCompletada(String idImpresion, boolean completa) {
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnVolver) {
			finish();
		}
	}

	// ------------------------------------------------------------------
	// Accesos
	// ------------------------------------------------------------------

	protected void configureCabeceraPie() {
		getActivityController().configureCabeceraPie(this);
	}

	protected boolean salirOpcion() {
		return getEstadoTaxiController().salirActivity();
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

	protected CoreConnector getCoreConnector() {
		return getAplicacion().getCoreConnector();
	}

	protected Servicio getServicio() {
		return getBusinessBroker().getServicio();
	}

}
