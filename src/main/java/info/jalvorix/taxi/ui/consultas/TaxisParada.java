/*
 * Shows the taxis queued at one stand, whose id and description come from the launching intent;
 * without an id it shows a toast and finishes. onCreate binds the views and starts a background
 * task that asks the core connector for the stand's taxis, wraps each map in a TaxiParada and
 * hands the list to an adapter that sorts it and highlights this device's taxi. onStart schedules
 * an automatic close after TIME_OUT seconds, and onStop cancels it. Volver and the back key return
 * RESULT_OK, while accepting a service or a stand, or a taximeter change, returns
 * RESULT_FIRST_USER.
 */
package info.jalvorix.taxi.ui.consultas;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.persist.BeanFlota;
import info.jalvorix.taxi.ui.BaseActivity;
import info.jalvorix.taxi.ui.parada.TaxiParada;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.http.ParametrosComunicaciones;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TaxisParada extends BaseActivity implements ParametrosComunicaciones {

	/**
	 * Written by configureDisplay and again by the adapter's getView, which switches it to the
	 * tube title when a row has a sub-stand.
	 */
	TextView txtTitulo;

	/**
	 * Created on the first onPostExecute and reused by later loads, which only replace its
	 * contents.
	 */
	private AdaptadorTaxisEnParada adaptador;

	public final static String ID_PARADA = "idParada";

	public final static String DESCRIPCION_PARADA = "descripcionParada";

	/**
	 * Replaced on every onStart and shut down in onStop, so each visible period has its own close
	 * timer.
	 */
	private ScheduledExecutorService execCierre = null;

	/**
	 * The screen finishes 15 seconds after each onStart unless it is stopped first.
	 */
	private static final long TIME_OUT = 15; // Tiempo de espera en segundos

	private String idParada = null;

	/**
	 * Defaults to "" so the title shows only the label followed by a space when no description was
	 * passed.
	 */
	private String descripcionParada = "";

	// ** Métodos para administrar el ciclo de vida de la Activity. **
	// ----------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent() != null && getIntent().getExtras() != null) {

			Bundle extras = getIntent().getExtras();

			if (extras.containsKey(ID_PARADA)) {
				idParada = extras.getString(ID_PARADA);
			}
			if (extras.containsKey(DESCRIPCION_PARADA)) {
				descripcionParada = extras.getString(DESCRIPCION_PARADA);
			}
		}
		// finish() only requests closing; the setup below still runs and the task still starts.
		if (idParada == null) {
			Toast.makeText(getApplicationContext(), "No se ha informado de la parada", Toast.LENGTH_LONG).show();
			finish();
		}
		setContentView(R.layout.taxis_parada);

		txtTitulo = (TextView) findViewById(R.id.parada_nombre);

		configureDisplay();
		configureButtons();
		configureEffects();
		// Started last, after the layout is set, because onPostExecute and the adapter write into
		// views bound above.
		runTask(new RecargarTaxisEnParadaTask());
	}

	// ** Métodos de la interfaz OnClickListener **
	// -------------------------------------
	/**
	 * Método para capturar los eventos click de los componentes de la activity.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnVolver:
			setResult(RESULT_OK);
			finish();
			break;
		}
	}

	// ** Métodos de la interfaz OnClickListener. **
	// ------------------------------------------------

	@Override
	protected void onStop() {
		if (execCierre != null) {
			// shutdownNow() refuses new tasks and drops the timer already scheduled, so the close
			// cannot fire after onStop.
			execCierre.shutdownNow();
		}
		super.onStop();
	}

	/**
	 * Cierra la pantalla automáticamente pasado el tiempo de espera.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// A new executor is needed each time because the one from the previous onStop was shut
		// down and cannot accept tasks.
		execCierre = Executors.newSingleThreadScheduledExecutor();
		final Runnable cierreAutomatico = new Runnable() {
			public void run() {
				// Runs on the executor's thread once TIME_OUT has passed, not on the main thread.
				finish();
			}
		};
		execCierre.schedule(cierreAutomatico, TIME_OUT, TimeUnit.SECONDS);
	}

	@Override
	protected String getUrlAyuda() {
		return "paradas";
	}

	/**
	 * Captura el evento cuando se presiona los botones de hardware del telefono.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_OK);
			finish();
			// Back is intercepted so it sets RESULT_OK before closing, giving the same result as
			// Volver.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void actualizarEstado() {
		// The controller decides whether this screen must close on a state change; otherwise only
		// the header and footer are refreshed.
		if (getEstadoTaxiController().salirActivity()) {
			setResult(RESULT_OK);
			finish();
		} else {
			configureCabeceraPie();
		}
	}

	@Override
	public void aceptarServicio() {
		// RESULT_FIRST_USER (1) differs from RESULT_OK (-1), so the caller receives a different code here
		// than after Volver or back.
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

	private void configureDisplay() {
		configureCabeceraPie();
		txtTitulo.setText(getString(R.string.en_parada_titulo) + " " + descripcionParada);
	}

	/**
	 * Método que se encarga de configurar los botones.
	 */
	private void configureButtons() {
		findViewById(R.id.btnVolver).setOnClickListener(this);
	}

	/**
	 * Método encarga de configurar los efectos de los botones.
	 */
	private void configureEffects() {
		getActivityController().buttonEffect(findViewById(R.id.btnVolver));
	}

	public class RecargarTaxisEnParadaTask extends AsyncTask<String, String, String> {

		private ListView lstOpciones;

		private List<TaxiParada> tl;

		@Override
		protected String doInBackground(final String... strings) {

			// Kept in a field so onPostExecute can attach the adapter to the same list.
			lstOpciones = (ListView) findViewById(R.id.lstOpciones);

			tl = new ArrayList<TaxiParada>();

			// A null response, or one without "TAXI", leaves tl empty, so the adapter is cleared
			// and the list shows no rows.
			final Map<String, Object> respuestaMap = getCoreConnector().listarTaxisParada(idParada);

			if (respuestaMap != null) {

				@SuppressWarnings("unchecked")
				final List<Map<String, Object>> taxis = (List<Map<String, Object>>) respuestaMap.get("TAXI");

                // Read once per load. Both branches add the same TaxiParada; the tube branch also
                // logs the previous and current sub-stand.
                boolean paradaTuboLocal= BeanFlota.isParadaTubo();
                String subParadaAnterior="";

				if (taxis != null) {

					final Iterator<Map<String, Object>> iterator = taxis.iterator();

					while (iterator.hasNext()) {
                        if (paradaTuboLocal){
                            TaxiParada taxiParada=new TaxiParada(iterator.next());
                            Log.w("TaxisParada","paradas: anterior y actual:"+subParadaAnterior+", "+taxiParada.getSubParada());
                            tl.add(taxiParada);
                            subParadaAnterior=taxiParada.getSubParada();
                        } else{
                            tl.add(new TaxiParada(iterator.next()));
                        }
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(final String text) {
			// The adapter is created once; later reloads go through setTaxisEnParada on the same
			// instance.
			if (adaptador == null) {
				adaptador = new AdaptadorTaxisEnParada(TaxisParada.this);
				lstOpciones.setAdapter(adaptador);
			}
			// setTaxisEnParada sorts tl in place before copying it.
			adaptador.setTaxisEnParada(tl);
			lstOpciones.invalidate();
			hideDialog();
			endTask();
		}
	}

	class AdaptadorTaxisEnParada extends BaseAdapter {

		private Activity context;
		private List<TaxiParada> taxisEnParada = null;

		public AdaptadorTaxisEnParada(final Activity context) {
			super();
			this.context = context;
			this.taxisEnParada = new ArrayList<TaxiParada>();
		}

		@Override
		public int getCount() {
			return this.getTaxisEnParada().size();
		}

		@Override
		public Object getItem(int position) {
			return this.getTaxisEnParada().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {

			View item = convertView;
			if (item == null) {
				// Reuses a recycled row when one is given and inflates listitem_taxi only when
				// none exists.
				item = context.getLayoutInflater().inflate(R.layout.listitem_taxi, null);
			}

			item.setTag(position);

			final TextView lblTurno = (TextView) item.findViewById(R.id.LblTurno);
			final TextView lblOrden = (TextView) item.findViewById(R.id.LblOrden);
			final TextView lblEntrada = (TextView) item.findViewById(R.id.LblEntrada);

            String subParada="";

            // Only in tube mode with a non-empty sub-stand: the suffix "  SP: " plus its value is
            // appended in orange after the entry time, e.g. sub-stand 3 shows "  SP: 3". Otherwise
            // an empty font tag is appended.
            if (BeanFlota.isParadaTubo() && this.getTaxisEnParada().get(position).getSubParada()!=null && !this.getTaxisEnParada().get(position).getSubParada().isEmpty()) {
                subParada = "  SP: " + this.getTaxisEnParada().get(position).getSubParada();
                txtTitulo.setText(getString(R.string.en_parada_titulo_tubo) + " "
                        + descripcionParada);
            }

            lblTurno.setText(this.getTaxisEnParada().get(position).getTurno());
			lblOrden.setText(this.getTaxisEnParada().get(position).getNumeroTaxi());
            // The entry time and sub-stand are concatenated into the markup, so they are parsed as
            // HTML along with the font tag.
            lblEntrada.setText(Html.fromHtml(this.getTaxisEnParada().get(position).getHoraEntrada()+"<font color=\"#FF8C00\">"+subParada+"</font>"));

			// The row whose taxi number equals this device's taxi is drawn white and every other
			// row gray; both branches set all four backgrounds because rows are recycled.
			if (this.getTaxisEnParada().get(position).getNumeroTaxi()
					.equals(getAplicacion().getNumeroTaxi())) {

				item.setBackgroundColor(Color.WHITE);

				lblTurno.setBackgroundColor(Color.WHITE);
				lblOrden.setBackgroundColor(Color.WHITE);
				lblEntrada.setBackgroundColor(Color.WHITE);

			} else {

				item.setBackgroundColor(Color.GRAY);

				lblTurno.setBackgroundColor(Color.GRAY);
				lblOrden.setBackgroundColor(Color.GRAY);
				lblEntrada.setBackgroundColor(Color.GRAY);

			}
			return item;
		}

		public void setTaxisEnParada(List<TaxiParada> list) {
			// Requires TaxiParada to be Comparable. The sorted elements are copied into the
			// adapter's own list, so the adapter keeps its own list object across reloads.
			Collections.sort(list);
			taxisEnParada.clear();
			taxisEnParada.addAll(list);
			notifyDataSetChanged();
			Log.i("TaxisParada", "taxis " + taxisEnParada.size());
		}

		private List<TaxiParada> getTaxisEnParada() {
			return taxisEnParada;
		}
	}
}
