/*
 * Shows the pending services fetched through the core connector as a tappable list and opens
 * AceptarPendiente for the chosen one. refreshView is called from onResume, from location changes
 * once 7 s have passed, and when AceptarPendiente returns any result other than RESULT_FIRST_USER.
 * It starts either RecargarPendientesTask or a VolverAutomaticoTask that closes the screen after a
 * short wait. The reload task stores its sorted result in the activity's pendientes list, which
 * the adapter draws and onClick indexes by row position. Reloads stop after four, or once six
 * services have been opened, and a row opens only if its MONO seat count fits the tipoMV
 * preference.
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
import info.jalvorix.taxi.persist.BeanFlota;
import info.jalvorix.taxi.persist.BeanPendienteCliente;
import info.jalvorix.taxi.ui.BaseActivity;
import info.jalvorix.taxi.ui.servicio.AceptarPendiente;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.http.ParametrosComunicaciones;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Lista los servicios pendientes que hay y permite elegir uno.
 */
public class ListaPendientes extends BaseActivity implements
		ParametrosComunicaciones {
	private static final int INTENT_FICHA_PENDIENTE = 1;
	/**
	 * Milliseconds that must pass since ultimaActualizacion before cambioUbicacion reloads: 7 *
	 * 1000 = 7000.
	 */
	private static final long TIME_REFRESH = 7 * 1000;
	/**
	 * Milliseconds for each of VolverAutomaticoTask's 100 sleeps, so 5 gives a wait of about 500
	 * ms and 10 about 1 s; refreshView sets it before each start.
	 */
	private int tiempoVuelta;
	private AdaptadorPendientes adaptador = null;
	private boolean tareaEnMarcha = false;
	/**
	 * Set only by a VolverAutomaticoTask that sees its cancellation, and never cleared, so
	 * afterwards no VolverAutomaticoTask closes the screen in onPostExecute.
	 */
	private boolean cancelTask = false;
	/**
	 * refreshView reloads only while this is below 6 and actualizaciones is below 4.
	 */
	private int pendientesVistos = 0;
	private int actualizaciones = 0; // veces que hemos actalizado la lista de servicios
	/**
	 * Replaced with an empty list by the AdaptadorPendientes constructor and refilled in place by
	 * setPendientes; onClick indexes it with a row's tag.
	 */
	public List<Pendiente> pendientes = null;
	private String nLinea = "<br/>";
	/**
	 * Seat capacity from the tipoMV preference, 0 when unset or "0"; onClick opens a service only
	 * if its MONO seat count is at most this.
	 */
	private int tipoMv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.lista_pendientes);
		String tm = getAplicacion().getPreferencias().getTipoMV();
		if (tm != null && !tm.equals("0"))
			this.tipoMv = Integer.parseInt(tm);
		else
			this.tipoMv = 0;
		this.configureButtons();
		this.configureEffects();
		this.configureDisplay();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each start builds a new adapter and with it an empty pendientes list, so rows show again
		// only after the next reload.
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
			// Row views carry their position as tag; views without a tag are ignored.
			if (v.getTag() != null) {
				if (!BeanFlota.isPendietesBPConectarTaxitronic()) {
					Intent iAP;
					this.tareaEnMarcha = true;
					if (this.pendientes != null
							&& this.pendientes.size() > 0) {
						// The tag is the position from getView, valid while pendientes still holds
						// the list the row was drawn from.
						String requerimientos = this.pendientes.get(
								(Integer) v.getTag()).getRequerimientos();
						int plazasSV = this
								.monovolumenPlazas(requerimientos);
						Log.d("ListaPendientes", "tipo mv:" + this.tipoMv
								+ ";;; " + requerimientos+"plazas servicio:"+ plazasSV );
						boolean uverde = requerimientos.contains("UVERD");
						boolean uverdeTaxi = BeanPendienteCliente
								.isRequisito_UVerd();
						// Example: with tipoMV "6", "MONO 7 PL" gives 7 and the tap is ignored,
						// while a service without MONO gives 0 and opens; with tipoMV unset, any
						// MONO request is ignored.
						if (plazasSV <= this.tipoMv) 
						{
								this.getRequisitos();
								this.pendientesVistos++;
								// The chosen service is handed over through BeanPendienteCliente,
								// not through intent extras.
								BeanPendienteCliente
										.setPendiente(this.pendientes
												.get((Integer) v.getTag()));
								Log.d("ListaPendientes", "Numero: "+BeanPendienteCliente
										.getPendiente().getId());
								iAP = new Intent(this,
										AceptarPendiente.class);
								this.setResult(RESULT_OK, iAP);
								this.startActivityForResult(iAP,
										INTENT_FICHA_PENDIENTE);
						}
					}
				}
			}
		}

	}
	private boolean	getRequisitos(){		
		return true;
	}
	
	/**
	 * Función que saca el numero de plazas para monovolumen
	 */
	private int monovolumenPlazas(String requerimientos) {
		// Returns the seat count from the last " - " segment that starts with MONO. Within a
		// segment the largest of 4 to 8 PL wins, because each later check overwrites plazas. For
		// "UVERD - MONO 6 PL" the result is 6; with no MONO segment it is 0.
		int plazas = 0;
		String[] requisitos = requerimientos.split(" - ");
		for (String s : requisitos) {
			if (s.startsWith("MONO")) {
				if (s.contains("4 PL"))
					plazas = 4;
				if (s.contains("5 PL"))
					plazas = 5;
				if (s.contains("6 PL"))
					plazas = 6;
				if (s.contains("7 PL"))
					plazas = 7;
				if (s.contains("8 PL"))
					plazas = 8;
			}
		}
		return plazas;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.d("ListaPendientes", "requestCode,resultCode"+String.valueOf(requestCode)+String
				.valueOf(resultCode));
		switch (requestCode) {
		case INTENT_FICHA_PENDIENTE:
			// RESULT_FIRST_USER from AceptarPendiente is passed on to this screen's caller; any
			// other result asks refreshView again.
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
		if (this.salirOpcion()) {
			this.setResult(RESULT_OK);
			this.finish();
		} else {
			this.configureCabeceraPie();
		}
	}

	/**
	 * Like aceptarParada and cambioEstadoTaximetro, this closes with RESULT_FIRST_USER, the same
	 * code onActivityResult passes up.
	 */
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
		// Skipped while a task runs, so a location change cannot start a second reload or cut
		// short a pending close.
		if (!this.isRunningTask()) {
			if (System.currentTimeMillis() - ultimaActualizacion > TIME_REFRESH) {
				// Recargar la lista.
				this.refreshView();
			}
		}
	}

	/**
	 * Actualizar visualmente la vista.
	 */
	public void refreshView() {
		// Example: with 3 pending services, calls 1 to 4 go to the server; the fifth, or any call
		// once 6 services were opened, closes after 100 x 10 ms, about 1 s.
		if (!this.isRunningTask()) 
		{
			if (this.pendientesVistos < 6
					&& this.actualizaciones < 4) 
			{
				if (this.getEstadoTaxiController().getNumeroPendientes() > 0) 
				{
					this.actualizaciones++;
					RecargarPendientesTask task = new RecargarPendientesTask();
					this.runTask(task);
				} 
				else {
					Log.d("ListaPendientes",
							"No tenemos pendientes, no consultamos server y volvemos");
					// With no pending services the server is not asked and the screen closes after
					// 100 x 5 ms, about 0.5 s.
					this.tiempoVuelta = 5;
					this.runTask(new VolverAutomaticoTask());
				}
			} 
			else {
				this.tiempoVuelta = 10;
				this.runTask(new VolverAutomaticoTask());
			}
		}
	}

	public class RecargarPendientesTask extends AsyncTask<String, String, String> {
		private List<Pendiente> pendientes;
		private ListView lstOpciones;
		private int firstPosition;

		@Override
		protected void onPreExecute() {
			this.lstOpciones = (ListView) findViewById(R.id.pendientes);
			// Read on the UI thread before the list is replaced so the same rows stay in view
			// afterwards.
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
			// Entries are built only when SUBASTA is present and RET is "OK"; otherwise the list
			// stays empty and onPostExecute closes the screen.
			if (paradasMap != null
					&& respuestaMap.get("RET")
							.equals("OK")) {
				for (Map<String, Object> pendienteMap : paradasMap) {
					Pendiente pendiente = new Pendiente(pendienteMap);
					// Each entry gets its distance from the device's current location before
					// Collections.sort applies Pendiente's natural order.
					pendiente.setDistancia(getAplicacion()
							.getLocation().getLatitude(),
							getAplicacion().getLocation()
									.getLongitude());
					this.pendientes.add(pendiente);
				}
			}
			Collections.sort(this.pendientes);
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
			// Capped at the new count, e.g. first visible 12 with 5 rows selects 5.
			this.lstOpciones.setSelection(Math.min(this.firstPosition,
					adaptador.getCount()));
			if (adaptador.getPendientes().isEmpty()) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			} else {
				configureDisplay();
                Log.d("ListaPendientes","lanzamos volverAutomaticoTask "+String.valueOf(tareaEnMarcha));
				if (!tareaEnMarcha) {
					Log.d("ListaPendientes","lanzamos volverAutomaticoTask");
				}
			}
			ultimaActualizacion = System.currentTimeMillis();
			yaVisto = true;
			hideDialog();
			endTask();
		}
	}

	/**
	 * Volver a la actividad anterior
	 * cuando pase un tiempo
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
		 * Sleeps tiempoVuelta ms up to 100 times, checking for cancellation before each step. A
		 * cancelled task finishes the activity here with RESULT_CANCELED; after cancel, AsyncTask
		 * calls onCancelled, not onPostExecute.
		 */
		@Override
		protected String doInBackground(String... params) {
			// hacer una pausa.
			for (int x = 0; x < 100; x++) {
				Log.d("ListaPendientes", "Volver doinBackground." + x+ ", "+ this.isCancelled());

				if (!this.isCancelled()) {
					try {
						Thread.sleep(tiempoVuelta * 1);
					} catch (Exception ignore) {
					}
				} else {
					// Cancelar.
					tareaEnMarcha = false;
					cancelTask = true;
					ListaPendientes.this.setResult(RESULT_CANCELED);
					ListaPendientes.this.finish();
					break;
				}
			}
			return "finalizada";
		}

		@Override
		protected void onPostExecute(String result) {
			Log.d("ListaPendientes","VolverAutomatico:"+String.valueOf(cancelTask)+", "+ String.valueOf(tareaEnMarcha));
			if (!cancelTask) {
				// ha acabado sin que hayamos cancelado la tarea.
				// debe ser porque han pasado cierto tiempo.
				ListaPendientes.this.setResult(RESULT_CANCELED);
				ListaPendientes.this.finish();
			}
			tareaEnMarcha = false;
		}
	}

	/**
	 * Adapter over the activity's pendientes field rather than a list of its own, so the reload
	 * task, the rows and onClick share one list.
	 */
	class AdaptadorPendientes extends BaseAdapter {
		private Activity context;

		public AdaptadorPendientes(Activity context) {
			super();
			this.context = context;
			ListaPendientes.this.pendientes = new ArrayList<Pendiente>();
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
			item.setBackgroundColor(position % 2 == 0 ? Color.DKGRAY
					: Color.BLACK);
			Pendiente pendiente = this.getPendientes().get(position);

			// Nombre emisora y flota
			TextView lblDireccion = (TextView) item
					.findViewById(R.id.pendiente_direccion);
			TextView lblPoblacion = (TextView) item
					.findViewById(R.id.pendiente_poblacion);
			// ABONADO CREDITO/ POR CREDITO
			String abonadoCR = "";
			String num = pendiente.getNumeroAbonado();
			String cre = pendiente.getServicioCredito();
			// AB:CREDITO shows only when a subscriber number is present and the credit flag is
			// exactly "1".
			if (!num.equals("") && cre.equals("1")) {
				abonadoCR = "AB:CREDITO";
			}
			String requisitos = pendiente.getRequerimientos();
			if (requisitos != null && !requisitos.equals(""))
				requisitos = nLinea + "<font color=\"#FF8C00\">"+requisitos+"</font>";
			else
				requisitos="";
		
			
			// Example: fleet 12, barrio GRACIA and via "CARRER MAJOR" show 12 in orange, "GRACIA:
			// " in cyan, then "C/ MAJOR", then AB:CREDITO in red and the requirements on a new
			// line.
			lblDireccion
					.setText(Html
							.fromHtml("<font color=\"#FF8000\">" + pendiente.getCodigoFlota()+ "</font> <font color=\"#00FFFF\">" +
									pendiente.getBarrio()
							        + ": </font>"						
									+ pendiente.getVia().replace("AVINGUDA",
											"AV.").replace("CARRER", "C/")
									+ " <font color=\"#FF0000\">" + abonadoCR
									+ "</font>"+ requisitos));
			item.setTag(position);
			item.setOnClickListener(ListaPendientes.this);
			return item;
		}

		public void setPendientes(List<Pendiente> list) {
			// Copies into the existing list instead of keeping the caller's, then tells the
			// ListView to redraw.
			ListaPendientes.this.pendientes.clear();
			ListaPendientes.this.pendientes.addAll(list);
			this.notifyDataSetChanged();
		}

		public List<Pendiente> getPendientes() {
			return ListaPendientes.this.pendientes;
		}
	}

	@Override
	protected void onDestroy(){
		super.onDestroy( ); // Always call the superclass
	}
}
