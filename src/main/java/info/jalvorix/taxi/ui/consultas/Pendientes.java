/*
 * Shows the pending pickups one at a time and lets the driver step through them and ask to take
 * the current one. The list is reloaded in the background on resume, and again when the location
 * changes if more than TIME_REFRESH has passed since the last reload. Once a reload produces a
 * non-empty list, a timer of about ten seconds starts, and it closes the screen with
 * RESULT_CANCELED unless a click cancels it first. A successful request, and each of the
 * overridden acceptance and taximeter callbacks, finishes with INTENT_ACEPTAR_PENDIENTE as the
 * result code. An empty reload closes the screen at once.
 */
package info.jalvorix.taxi.ui.consultas;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.ui.BaseActivity;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.http.ParametrosComunicaciones;
import info.jalvorix.taxi.util.text.StringFormater;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The Class Pendientes.
 */
public class Pendientes extends BaseActivity implements ParametrosComunicaciones {

	/** Codigo para la ventana que presenta las alertas a aceptar. */
	private static final int INTENT_ACEPTAR_PENDIENTE = 1;

	/**
	 * Intent extra that gives the starting position, read only while cursor is still -1.
	 */
	public static final String POSICION_CURSOR = "POSICION_CURSOR";

	/**
	 * Minimum gap in milliseconds between reloads caused by location changes.
	 */
	private static final long TIME_REFRESH = 7000;

	/**
	 * Null until the first reload finishes. Every size() call in configureDisplay sits behind a
	 * cursor check, and cursor stays -1 until that reload, so the null list is never dereferenced
	 * there.
	 */
	private List<Pendiente> pendientes = null;

	/**
	 * The index of the item shown, or -1 when no item is selected.
	 */
	private int cursor = -1;

	/**
	 * A single instance is created once and launched only from RecargarPendientesTask while
	 * tareaEnMarcha is false.
	 */
	private VolverAutomaticoTask volverAutomaticoTask = new VolverAutomaticoTask();
	/**
	 * Set when the timer starts or a request is made, and it stops later reloads from launching
	 * the timer again.
	 */
	private boolean tareaEnMarcha = false;
	private boolean cancelTask = false;
	private long ultimaActualizacion;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pendientes);
		configureButtons();
		configureEffects();
		configureDisplay();

	}

	@Override
	public void onResume() {
		super.onResume();
		refreshView();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View src) {
		
		// Any click stops the automatic return first, so using the screen keeps it open.
		volverAutomaticoTask.cancel(true);
		switch (src.getId()) {
		case R.id.btnSolicitarPendiente:
			tareaEnMarcha = true;
			solicitarPendiente();
			break;
		case R.id.btnVolver:
			setResult(RESULT_CANCELED);
			finish();
			break;

		case R.id.btnInicio:
			cursor = 0;
			break;
		case R.id.btnAnterior:
			if (cursor > 0) {
				cursor--;
			}
			break;
		case R.id.btnSiguiente:
			// With 5 items and cursor 4, the test is 4 < 4, which is false, so the cursor stays on
			// the last item.
			if (cursor < getPendientes().size() - 1) {
				cursor++;
			}
			break;
		case R.id.btnFinal:
			cursor = getPendientes().size() - 1;
			break;

		}
		// Redraws after every click, so the position label and the arrow visibility follow the new
		// cursor.
		configureDisplay();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case INTENT_ACEPTAR_PENDIENTE:
			if (resultCode == RESULT_OK) {
				// Sends the acceptance for the item under the cursor when the child started with
				// INTENT_ACEPTAR_PENDIENTE returns RESULT_OK.
				confirmarPendiente();
			}
			break;
		}
	}

	private void errorAceptarPendiente() {
		// The notice stays for the number of milliseconds in the application setting for
		// notification wait time.
		getActivityController().aviso(getString(R.string.error),
				getString(R.string.error_aceptar_pendiente),
				getBusinessBroker().getVariablesAplicacion().getTiempoEsperaNotificaciones().longValue(), true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see info.jalvorix.taxi.ui.BaseActivity#getUrlAyuda()
	 */
	@Override
	protected String getUrlAyuda() {
		return "pendientes";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// The back key finishes with RESULT_OK, whereas btnVolver finishes with
			// RESULT_CANCELED. Returning false leaves the event unconsumed.
			setResult(RESULT_OK);
			finish();
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void configureButtons() {
		findViewById(R.id.btnVolver).setOnClickListener(this);
		findViewById(R.id.btnSolicitarPendiente).setOnClickListener(this);

		findViewById(R.id.btnInicio).setOnClickListener(this);
		findViewById(R.id.btnAnterior).setOnClickListener(this);
		findViewById(R.id.btnSiguiente).setOnClickListener(this);
		findViewById(R.id.btnFinal).setOnClickListener(this);
	}

	private void configureEffects() {
		getActivityController().buttonEffect(findViewById(R.id.btnVolver));
		getActivityController().buttonEffect(findViewById(R.id.btnSolicitarPendiente));
		getActivityController().buttonEffect(findViewById(R.id.btnInicio));
		getActivityController().buttonEffect(findViewById(R.id.btnAnterior));
		getActivityController().buttonEffect(findViewById(R.id.btnSiguiente));
		getActivityController().buttonEffect(findViewById(R.id.btnFinal));
	}

	private void configureDisplay() {
		configureCabeceraPie();

		// Guards against both the -1 state and an index past the end, so no fields are written
		// when nothing is selected.
		if (-1 < cursor && cursor < getPendientes().size()) {
			Pendiente pendiente = getPendientes().get(cursor);
			
			TextView lblDireccion = (TextView) findViewById(R.id.pendiente_direccion);
			lblDireccion.setText(pendiente.getVia() + " " + pendiente.getNumero() + " " + pendiente.getPiso());

			TextView lblPoblacion = (TextView) findViewById(R.id.pendiente_poblacion);
			lblPoblacion.setText(pendiente.getPoblacion());

			TextView lblRequerimientos = (TextView) findViewById(R.id.pendiente_requerimientos);
			lblRequerimientos.setText(pendiente.getRequerimientos());

			TextView lblObservaciones = (TextView) findViewById(R.id.pendiente_observaciones);
			lblObservaciones.setText(pendiente.getObservaciones());

			TextView lblFecha = (TextView) findViewById(R.id.pendiente_hora);
			lblFecha.setText(pendiente.getFecha());

		}
		TextView lblPosicion = (TextView) findViewById(R.id.pendiente_posicion);
		if (getPendientes() != null && !getPendientes().isEmpty()) {
			// With cursor 2 of 5 items the label reads "3/5". A null or empty list shows "0".
			lblPosicion.setText(StringFormater.format(cursor + 1, "###") + "/"
					+ StringFormater.format(getPendientes().size(), "###"));
		} else {
			lblPosicion.setText("0");
		}

		// The first and previous buttons appear only when there is an item before the cursor.
		findViewById(R.id.btnInicio).setVisibility(
				(cursor > 0) ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.btnAnterior).setVisibility(
				(cursor > 0) ? View.VISIBLE : View.INVISIBLE);

		// The next and last buttons appear only when a valid cursor is not on the final item.
		findViewById(R.id.btnSiguiente).setVisibility(
				(-1 < cursor && cursor < getPendientes().size() - 1) ? View.VISIBLE
						: View.INVISIBLE);
		findViewById(R.id.btnFinal).setVisibility(
				(-1 < cursor && cursor < getPendientes().size() - 1) ? View.VISIBLE
						: View.INVISIBLE);
		
		findViewById(R.id.btnSolicitarPendiente).setVisibility(
				(-1 < cursor && cursor < getPendientes().size()) ? View.VISIBLE : View.INVISIBLE);


	}

	private void solicitarPendiente() {
		if (-1 < cursor && cursor < getPendientes().size()) {
			confirmarPendiente();
		}
	}

	private void confirmarPendiente() {
		// The cursor is not checked here, so callers must make sure it points at an existing item.
		runTask(new SolicitarPendienteTask(getPendientes().get(cursor).getId()));
	}

	public void refreshView() {
		runTask(new RecargarPendientesTask());
	}

	private void setPendientes(List<Pendiente> pendientes) {
		// Reuses one list, emptying it and copying the new items in, so references to the field
		// keep seeing the current contents.
		if (this.pendientes == null) {
			this.pendientes = new ArrayList<Pendiente>();
		}
		this.pendientes.clear();
		this.pendientes.addAll(pendientes);

	}

	private List<Pendiente> getPendientes() {
		return this.pendientes;
	}

	@Override
	public void actualizarEstado() {
		// Finishes with RESULT_OK when the base class's salirOpcion() returns true. Otherwise only
		// the header and footer are redrawn.
		if (salirOpcion()) {
			setResult(RESULT_OK);
			finish();
		} else {
			configureCabeceraPie();
		}
	}

	@Override
	public void aceptarServicio() {
		// INTENT_ACEPTAR_PENDIENTE is used here as a result code, so the caller sees the value 1.
		setResult(INTENT_ACEPTAR_PENDIENTE);
		finish();

	}

	@Override
	public void aceptarParada() {
		setResult(INTENT_ACEPTAR_PENDIENTE);
		finish();

	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see info.jalvorix.taxi.ui.BaseActivity#cambioEstadoTaximetro()
	 */
	@Override
	public void cambioEstadoTaximetro() {
		setResult(INTENT_ACEPTAR_PENDIENTE);
		finish();
	}

	@Override
	public void cambioUbicacion() {
		super.cambioUbicacion();
		// Skips the reload while another task is running, or within 7000 ms of the last reload. A
		// change 5000 ms after a reload is ignored, while one at 8000 ms reloads.
		if (!isRunningTask() && System.currentTimeMillis()-ultimaActualizacion > TIME_REFRESH) {
			refreshView();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer so that it cannot call finish on a destroyed activity.
		volverAutomaticoTask.cancel(true);
		
	}


	public class SolicitarPendienteTask extends AsyncTask<String, String, String> {
		private String idPendiente;
	
		public SolicitarPendienteTask(String idPendiente) {
			super();
			this.idPendiente = idPendiente;
		}

		@Override
		protected void onPreExecute() {
			// Stops the automatic return so that the screen is not closed while the request is in
			// progress.
			volverAutomaticoTask.cancel(true);
		}

		@Override
		protected String doInBackground(String... params) {
			
			// The server reply must contain RET. Pending updates are switched off afterwards,
			// whatever the outcome.
			String ret = getCoreConnector().aceptarPendiente(idPendiente).get("RET").toString();
			getCoreConnector().actualizarPendientes(false);
			return ret;
		}

		@Override
		protected void onPostExecute(String ret) {
			Log.d("Pendientes", "volver onPostexecute solicitarPendienteTask"); 
			// Only "OK" counts as success. The id is recorded in the taxi state before the screen
			// closes, and any other reply leaves the screen open with an error notice.
			if (ret.equals("OK")) {
				getEstadoTaxiController().addIdPendiente(idPendiente);
				setResult(INTENT_ACEPTAR_PENDIENTE);
				finish();
			} else {
				errorAceptarPendiente();
			}
		}
	}

	public class RecargarPendientesTask extends AsyncTask<String, String, String> {

		/**
		 * Shadows the activity's list. It is built on the background thread and passed to the
		 * activity only in onPostExecute on the UI thread.
		 */
		private List<Pendiente> pendientes = null;

		@Override
		protected String doInBackground(String... params) {
			pendientes = new ArrayList<Pendiente>();
			
			Map<String, Object> respuestaMap = getCoreConnector().listaPendientes();
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> paradasMap = (List<Map<String, Object>>) respuestaMap
					.get("SUBASTA");
			// The SUBASTA entries are used only when RET equals "OK". Any other reply leaves the
			// list empty, and that closes the screen.
			if (paradasMap != null
					&& respuestaMap.get("RET").equals("OK")) {

				for (Map<String, Object> m : paradasMap) {
					pendientes.add(new Pendiente(m));
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(String ret) {
			setPendientes(pendientes);
			 
			ultimaActualizacion = System.currentTimeMillis();
			
			Log.d("Pendientes", "Recarga pendientes volver");
			if (cursor  == -1 ) {
				// Bundle.getInt returns 0 when the extra is absent, so the first item is shown by
				// default.
				cursor = getIntent().getExtras().getInt(POSICION_CURSOR);
			}
			// Clamps a stale position after the list shrinks, so a cursor of 6 with 4 items
			// becomes 3. An empty list leaves the cursor at -1.
			if (cursor > pendientes.size() -1) {
				cursor = pendientes.size()-1;
			}
			
			if (pendientes.isEmpty()) {
				getCoreConnector().actualizarPendientes(false);
				setResult(RESULT_CANCELED);
				finish();
			} else {
				configureDisplay();
				Log.d("Pendientes", "lanzamos volverAutomaticoTask "+tareaEnMarcha);
				if (!tareaEnMarcha) {
					Log.d("Pendientes", "lanzamos volverAutomaticoTask");
					volverAutomaticoTask.execute();
				}
			}
			// Runs on both paths, so the dialog is hidden and the task is released even after
			// finish.
			hideDialog();
			endTask();
			
		}

	}

	public class VolverAutomaticoTask extends AsyncTask<String, String, String> {

		public  VolverAutomaticoTask() {
			super();
			Log.d("Pendientes", "Volver constructor");
			
		}
		@Override
		protected void onPreExecute() {
			tareaEnMarcha = true;
		}

		@Override
		protected String doInBackground(String...args) {
			
			// espera unos 10 segundos antes de volver automaticamente
			for (int x = 0; x<100;x++) {
				Log.d("Pendientes", "Volver doinBackground."+x+", "+isCancelled());
				if (isCancelled() ) {
					cancelTask = true;
					break;
				}
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
			}
			return "finalizada";
		}

		@Override
		protected void onPostExecute(String x) {
			Log.d("Pendientes", "VolverAutomatico:"+cancelTask+", "+tareaEnMarcha);
			// Closes with RESULT_CANCELED only when the countdown ran to the end without being
			// cancelled.
			if (!cancelTask) {
				setResult(RESULT_CANCELED);
				finish();
			}
			tareaEnMarcha = false;
		}
	}
}
