/*
 * Lists pending services from the core connector and opens AceptarPendiente for any tapped row,
 * with no seat or fleet checks. refreshView starts RecargarPendientesTask while yaVisto is false
 * and there are pending services, and otherwise starts VolverAutomaticoTask, which closes the
 * screen after a wait. The reload task keeps the server's order and stores its result in the
 * shared pendientes list that both the rows and onClick read by position. A return from
 * AceptarPendiente with RESULT_FIRST_USER, or any of the accept and taximeter callbacks, closes
 * this screen with that code.
 */
package info.jalvorix.taxi.ui.consultas;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.persist.BeanPendienteCliente;
import info.jalvorix.taxi.ui.BaseActivity;
import info.jalvorix.taxi.ui.servicio.AceptarPendiente;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.http.ParametrosComunicaciones;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lista los servicios pendientes que hay y permite elegir uno.
 */
public class ListaPendientes_sin_barrio extends BaseActivity implements
		ParametrosComunicaciones {
	private static final int INTENT_FICHA_PENDIENTE = 1;
	/**
	 * cambioUbicacion reloads only when more than 7000 ms have passed since ultimaActualizacion.
	 */
	private static final long TIME_REFRESH = 7 * 1000;
	/**
	 * Milliseconds per step of the 100-step wait: 10 gives about 1 s, 50 about 5 s.
	 */
	private int tiempoVuelta;
	private AdaptadorPendientes adaptador = null;
	/**
	 * Set on a row tap and when a VolverAutomaticoTask starts; the reload task only logs it.
	 */
	private boolean tareaEnMarcha = false;
	/**
	 * Once a cancelled VolverAutomaticoTask sets it, later tasks no longer close the screen from
	 * onPostExecute.
	 */
	private boolean cancelTask = false;
	/**
	 * Filled only through AdaptadorPendientes.setPendientes; onClick indexes it by the row's tag.
	 */
	public List<Pendiente> pendientes = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.lista_pendientes);
		this.configureButtons();
		this.configureEffects();
		this.configureDisplay();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each start creates a new adapter and an empty list, so the list stays blank until a
		// reload.
		this.configureAdapter();
	}

	private void configureAdapter() {
		this.adaptador = new AdaptadorPendientes(this);
		ListView lstOpciones = (ListView) findViewById(R.id.pendientes);
		lstOpciones.setAdapter(this.adaptador);
		lstOpciones.setClickable(true);
		lstOpciones.setFastScrollEnabled(true);
		this.ultimaActualizacion = System.currentTimeMillis();
	}

	private long ultimaActualizacion;

	@Override
	public void onResume() {
		super.onResume();
		// Clearing yaVisto lets this refreshView go to the server instead of starting the close
		// timer.
		this.yaVisto = false;
		this.refreshView();
	}

	private boolean yaVisto;

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnVolver) {
			this.setResult(Activity.RESULT_CANCELED);
			this.finish();
		} else {
			// Row tags hold the position set in getView; any tapped row opens AceptarPendiente.
			if (v.getTag() != null) {
				this.tareaEnMarcha = true;
				// The chosen service is passed through BeanPendienteCliente rather than intent
				// extras.
				BeanPendienteCliente.setPendiente(this.pendientes
						.get((Integer) v.getTag()));
				Log.d("ListaPendientes",
						"Numero: "
								+ BeanPendienteCliente.getPendiente().getId());
				Intent iAP = new Intent(this, AceptarPendiente.class);
				this.setResult(RESULT_OK, iAP);
				this.startActivityForResult(iAP, INTENT_FICHA_PENDIENTE);
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.d("ListaPendientes", "requestCode,resultCode"
				+ String.valueOf(requestCode) + String.valueOf(resultCode));
		switch (requestCode) {
		case INTENT_FICHA_PENDIENTE:
			// RESULT_FIRST_USER is passed on to this screen's caller; other results call
			// refreshView again.
			if (resultCode == Activity.RESULT_FIRST_USER) {
				Log.d("ListaPendientes", "RESULT_FIRST_USER");
				this.setResult(Activity.RESULT_FIRST_USER);
				this.finish();
			} else {
				Log.d("ListaPendientes", "OTRO RESULT");
				this.refreshView();
			}
			break;
		}
	}

	@Override
	protected String getUrlAyuda() {
		return "pendientes";
	}

	private void configureButtons() {
		this.findViewById(R.id.btnVolver).setOnClickListener(this);
	}

	private void configureEffects() {
		this.getActivityController().buttonEffect(
				this.findViewById(R.id.btnVolver));
	}

	private void configureDisplay() {
		this.configureCabeceraPie();
	}

	@Override
	public void actualizarEstado() {
		// salirOpcion decides whether a state change closes with RESULT_OK; otherwise only the
		// header and footer are redrawn.
		if (this.salirOpcion()) {
			this.setResult(RESULT_OK);
			this.finish();
		} else {
			this.configureCabeceraPie();
		}
	}

	@Override
	public void aceptarServicio() {
		this.setResult(RESULT_FIRST_USER);
		this.finish();
	}

	@Override
	public void aceptarParada() {
		this.setResult(RESULT_FIRST_USER);
		this.finish();
	}

	@Override
	public void cambioEstadoTaximetro() {
		this.setResult(RESULT_FIRST_USER);
		this.finish();
	}

	@Override
	public void cambioUbicacion() {
		super.cambioUbicacion();
		// No reload starts while another task runs.
		if (!this.isRunningTask()) {
			if (System.currentTimeMillis() - ultimaActualizacion > TIME_REFRESH) {
				// Recargar la lista.
				this.yaVisto = false;
				this.refreshView();
			}
		}
	}

	/**
	 * Actualizar visualmente la vista.
	 */
	public void refreshView() {
		if (!this.isRunningTask()) {
			// yaVisto is cleared in onResume and by the periodic reload in cambioUbicacion, and set
			// after each load. Other calls close the screen after 100 steps of 50 ms, about 5 s.
			if (!this.yaVisto) {
				// With no pending services the server is skipped and the screen closes after 100 x
				// 10 ms, about 1 s.
				if (this.getEstadoTaxiController().getNumeroPendientes() > 0) {
					RecargarPendientesTask task = new RecargarPendientesTask();
					this.runTask(task);
				} else {
					Log.d("ListaPendientes",
							"No tenemos pendientes, no consultamos server y volvemos");
					this.tiempoVuelta = 10;
					this.runTask(new VolverAutomaticoTask());
				}
			} else {
				this.tiempoVuelta = 50;
				this.runTask(new VolverAutomaticoTask());
			}
		}
	}

	/**
	 * Entries keep the order the server sends; no sort or distance is applied.
	 */
	public class RecargarPendientesTask extends AsyncTask<String, String, String> {
		private List<Pendiente> pendientes;
		private ListView lstOpciones;
		private int firstPosition;

		@Override
		protected void onPreExecute() {
			this.lstOpciones = (ListView) findViewById(R.id.pendientes);
			// Captured on the UI thread so the view can return to the same first row after the
			// swap.
			this.firstPosition = this.lstOpciones.getFirstVisiblePosition();
		}

		@Override
		protected String doInBackground(String... params) {
			this.pendientes = new ArrayList<Pendiente>();
			Map<String, Object> respuestaMap = getCoreConnector()
					.listaPendientes();
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> paradasMap = (List<Map<String, Object>>) respuestaMap
					.get("SUBASTA");
			// Only a present SUBASTA list with RET "OK" yields entries; anything else leaves the
			// list empty, which closes the screen in onPostExecute.
			if (paradasMap != null
					&& respuestaMap.get("RET").equals("OK")) {
				for (Map<String, Object> pendienteMap : paradasMap) {
					Pendiente pendiente = new Pendiente(pendienteMap);
					this.pendientes.add(pendiente);
				}
			}
			// Called even when the response was not OK.
			getCoreConnector().actualizarPendientes(false);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// recargar los datos que hay visibles.
			if (this.lstOpciones.getAdapter() == null) {
				this.lstOpciones.setAdapter(adaptador);
			}
			adaptador.setPendientes(this.pendientes);
			this.lstOpciones.invalidate();
			// The old first position is capped at the new count, e.g. 8 with 3 rows gives 3.
			this.lstOpciones.setSelection(Math.min(this.firstPosition,
					adaptador.getCount()));
			if (adaptador.getPendientes().isEmpty()) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			} else {
				configureDisplay();
				Log.d("ListaPendientes", "lanzamos volverAutomaticoTask "
						+ String.valueOf(tareaEnMarcha));
				if (!tareaEnMarcha) {
					Log.d("ListaPendientes", "lanzamos volverAutomaticoTask");
				}
			}
			// Resets the 7 s clock used by cambioUbicacion.
			ultimaActualizacion = System.currentTimeMillis();
			yaVisto = true;
			hideDialog();
			endTask();
		}
	}

	/**
	 * Volver a la actividad anterior cuando pase un tiempo
	 */
	public class VolverAutomaticoTask extends
			AsyncTask<String, String, String> {
		/**
		 * Constructor para que se instancie adecuadamente.
		 */
		public VolverAutomaticoTask() {
			super();
			Log.d("ListaPendientes", "Volver constructor");
		}

		@Override
		protected void onPreExecute() {
			tareaEnMarcha = true;
		}

		/**
		 * Sleeps tiempoVuelta ms 100 times; if cancelled midway it finishes the activity with
		 * RESULT_CANCELED itself, since AsyncTask does not call onPostExecute for a cancelled
		 * task.
		 */
		@Override
		protected String doInBackground(String... params) {
			// hacer una pausa.
			for (int x = 0; x < 100; x++) {
				Log.d("ListaPendientes",
						"Volver doinBackground." + x + ", " + this.isCancelled());

				if (!this.isCancelled()) {
					try {
						Thread.sleep(tiempoVuelta * 1);
					} catch (Exception ignore) {
					}
				} else {
					// Cancelar.
					tareaEnMarcha = false;
					cancelTask = true;
					ListaPendientes_sin_barrio.this.setResult(RESULT_CANCELED);
					ListaPendientes_sin_barrio.this.finish();
					break;
				}
			}
			return "finalizada";
		}

		@Override
		protected void onPostExecute(String result) {
			Log.d("ListaPendientes",
					"VolverAutomatico:" + String.valueOf(cancelTask) + ", "
							+ String.valueOf(tareaEnMarcha));
			// Only a wait that ran out uncancelled closes here.
			if (!cancelTask) {
				// ha acabado sin que hayamos cancelado la tarea.
				// debe ser porque han pasado cierto tiempo.
				ListaPendientes_sin_barrio.this.setResult(RESULT_CANCELED);
				ListaPendientes_sin_barrio.this.finish();
			}
			tareaEnMarcha = false;
		}
	}

	/**
	 * Reads and writes the activity's pendientes field, so the rows and onClick share one list.
	 */
	class AdaptadorPendientes extends BaseAdapter {
		private Activity context;

		public AdaptadorPendientes(Activity context) {
			super();
			this.context = context;
			// Replacing the list here drops whatever an older adapter held.
			ListaPendientes_sin_barrio.this.pendientes = new ArrayList<Pendiente>();
		}

		@Override
		public int getCount() {
			return this.getPendientes().size();
		}

		@Override
		public Object getItem(int position) {
			return this.getPendientes().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View item = convertView;
			if (item == null) {
				LayoutInflater inflater = this.context.getLayoutInflater();
				item = inflater.inflate(R.layout.listitem_pendiente, null);
			}
			// Even positions are dark grey, odd ones black.
			item.setBackgroundColor(position % 2 == 0 ? Color.DKGRAY
					: Color.BLACK);
			Pendiente pendiente = this.getPendientes().get(position);

			// Direccion
			TextView lblDireccion = (TextView) item
					.findViewById(R.id.pendiente_direccion);
			String direccion = pendiente.getVia();
			// Example: "AVINGUDA DIAGONAL" becomes "AV. DIAGONAL" and "CARRER MAJOR" becomes "C/
			// MAJOR".
			direccion = direccion.replace("AVINGUDA", "AV.");
			direccion = direccion.replace("CARRER", "C/");
			lblDireccion.setText(direccion);

			// Poblacion
			TextView lblPoblacion = (TextView) item
					.findViewById(R.id.pendiente_poblacion);
			// ABONADO CREDITO/ POR CREDITO
			String abonadoCR="";
			String num = pendiente.getNumeroAbonado();
			String cre = pendiente.getServicioCredito();				
			// AB:CREDITO needs a non-empty subscriber number and a credit flag of exactly "1".
			if (!num.equals("") && cre.equals("1")) {
				abonadoCR = "AB:CREDITO";				
			}
			
			lblPoblacion.setText(Html.fromHtml(pendiente.getPoblacion()+" <font color=\"#FF0000\">" + abonadoCR + "</font>"));
			
			// onClick reads this tag as the index into pendientes.
			item.setTag(position);
			item.setOnClickListener(ListaPendientes_sin_barrio.this);
			return item;
		}

		public void setPendientes(List<Pendiente> list) {
			// Copies into the shared list rather than keeping the given one, then notifies the
			// ListView.
			ListaPendientes_sin_barrio.this.pendientes.clear();
			ListaPendientes_sin_barrio.this.pendientes.addAll(list);
			this.notifyDataSetChanged();
		}

		public List<Pendiente> getPendientes() {
			return ListaPendientes_sin_barrio.this.pendientes;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
