/*
 * Shows the stand the taxi is at, its position in the queue and the sorted list of taxis there,
 * with buttons for the query screens, taking or leaving a turn, and disconnecting. Controller
 * callbacks (actualizarEstado, cambioEstadoTaximetro, consultarEstadoTaximetro, cambioUbicacion)
 * either redraw the display or finish with a result code. Server calls run in AsyncTask subclasses
 * started through runTask, and each onPostExecute ends with hideDialog and endTask. turnoParada
 * caches the last turn seen, so configurarDisplay reloads the list only when the turn changes or
 * the controller asks for an update.
 */
package info.jalvorix.taxi.ui.parada;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.ui.BaseActivity;
import info.jalvorix.taxi.ui.consultas.Consultas;
import info.jalvorix.taxi.ui.consultas.Informaciones;
import info.jalvorix.taxi.ui.consultas.ListaPendientes;
import info.jalvorix.taxi.ui.consultas.MapaTaxisLibresCercalia;
import info.jalvorix.taxi.ui.consultas.Paradas;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.http.ParametrosComunicaciones;
import info.jalvorix.taxi.util.sensor.taximetro.Taximetro;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Screen shown while the taxi is at a stand. It returns RESULT_OK when the taxi is no longer at
 * the stand or leaves through desubicar(true), RESULT_CANCELED on disconnection, and RESULT_FIRST_USER when a
 * service or the meter takes over.
 */
public class EnParada extends BaseActivity implements ParametrosComunicaciones {
	/**
	 * Request codes that onActivityResult uses to tell which child screen has returned.
	 */
	private static final int INTENT_INFORMACION = 2;
	private static final int INTENT_CONSULTAS = 3;
	private static final int INTENT_MAPA_TAXI_LIBRE = 4;
	private static final int INTENT_PENDIENTES = 5;
	private static final int INTENT_PARADAS = 6;
	private static final int INTENT_DESCONECTAR = 7;
	private static final int INTENT_ACEPTAR_SALIDA = 8;
	private static final int INTENT_ACEPTAR_DESUBICAR = 9;
	/**
	 * Key of the boolean extra put on the result intent when the screen is left through
	 * desubicar(true); the value put there is false.
	 */
	public static final String RESULTADO_SALIR_PARADA = "FUERASERVICIO";
	
	/**
	 * Null until the first RecargarListaTaxisParadaTask creates it, so the turn tasks check for
	 * null before clearing the list.
	 */
	private AdaptadorTaxisEnParada adaptador = null;
	/**
	 * Turn last shown; null or empty means the taxi holds no turn, which is what tieneTurno tests.
	 */
	private String turnoParada = "";
	/**
	 * Count last drawn on the pending button; since it starts at 0, a controller count of 0 leaves
	 * the button as laid out.
	 */
	private int numeroPendientes = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.en_parada);

		// This may finish the screen straight away. Otherwise it runs configurarDisplay while
		// turnoParada is still "", so a non-empty turn such as "3" counts as a change and starts
		// the first list load.
		actualizarEstado();
		// Turn is recorded here, so the next configurarDisplay call reloads only if the controller
		// still flags an update.
		turnoParada = getEstadoTaxiController().getTurnoParada();
		
		configurarDisplay();

		configureButtons(false);
		
		configureEffects();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Buttons are turned off on every click and turned back on whenever this screen comes back
		// to the front.
		setEnabledButtons(true);
	}

	@Override
	public void onClick(View v) {
		// Buttons are disabled at once so a double tap cannot start a second child screen or task.
		setEnabledButtons(false);
		switch (v.getId()) {
		case R.id.btnMapa:
			mapaTaxisLibres();
			break;
		case R.id.btnUbicarDesubicar:
			// With a turn held, leaving asks for confirmation first; without one, taking a turn
			// starts directly.
			if (tieneTurno()) {
				aceptarDesubicar();
			} else {
				ubicar();
			}
			break;
		case R.id.btnPendientes:
			pendientes();
			break;
		case R.id.btnParadas:
			paradas();
			break;
		case R.id.btnListados:
			consultas();
			break;
		case R.id.btnInformacion:
			informacion();
			break;
		case R.id.btnDesconectar:
			aceptarDesconexion();
			break;
		}
	}
	
	@Override
	public void finish() {
		// Every way out of this screen clears this controller flag, because all of them go through
		// finish.
		getEstadoTaxiController().setPreguntarAceptacionParada(false);
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case INTENT_CONSULTAS:
			// RESULT_FIRST_USER from a child means a service took over; it is forwarded so the caller leaves too.
			if (resultCode==RESULT_FIRST_USER) {
				// Forzar salida y enviar resultado
				setResult(resultCode);
				finish();
			}
			break;
		case INTENT_PENDIENTES:
			if (resultCode==RESULT_FIRST_USER) {
				// Forzar salida y enviar resultado
				setResult(resultCode);
				finish();
			}
			break;
		case INTENT_DESCONECTAR:
			// The server disconnection starts only when the confirmation screen replies RESULT_OK.
			if (resultCode==RESULT_OK) {
				desconectar();
			}
			break;	
		case INTENT_ACEPTAR_SALIDA:
			if (resultCode==RESULT_OK) {
				// With salir true the task finishes this screen after leaving the turn.
				desubicar(true);
			}
			break;
		case INTENT_ACEPTAR_DESUBICAR:
			if (resultCode==RESULT_OK) {
				// With salir false the screen stays open and only the taxi list is emptied.
				desubicar(false);
			}
			break;
		default:
			// Information, map and stands, and any other code, all land here: a held service
			// closes the screen, otherwise the state is checked again.
			if (getServicio()!=null) {
				aceptarServicio();
			} else {
				actualizarEstado();
			}
			break;
		}
		// Buttons turned off by the click are turned back on whichever child returned.
		setEnabledButtons(true);
	}
	
	@Override
	protected String getUrlAyuda() {
		return "enparada";
	}

	/**
	 * Turns all seven buttons on or off together.
	 */
	private void setEnabledButtons(boolean b) {
		((Button)findViewById(R.id.btnUbicarDesubicar)).setEnabled(b);
		((Button) findViewById(R.id.btnInformacion)).setEnabled(b);
		((Button) findViewById(R.id.btnListados)).setEnabled(b);
		((Button) findViewById(R.id.btnMapa)).setEnabled(b);
		((Button) findViewById(R.id.btnPendientes)).setEnabled(b);
		((Button) findViewById(R.id.btnParadas)).setEnabled(b);
		((Button) findViewById(R.id.btnDesconectar)).setEnabled(b);
	}

	@Override
	public void actualizarEstado() {
		// Checks run in a fixed order, and the first match decides. Example: a taxi that is both
		// disconnected and occupied closes with RESULT_CANCELED, not RESULT_FIRST_USER.
		if (getEstadoTaxiController().isDesconectado()){
			setResult(RESULT_CANCELED);
			finish();
		} else if (getEstadoTaxiController().isServicioADedo()) {
			// For a street-hail service, the roof light decides between redrawing and leaving.
			cambioEstadoTaximetro();
		} else if (getEstadoTaxiController().isDespachado() || getEstadoTaxiController().isEnItinerancia() || getEstadoTaxiController().isOcupado()) {
			setResult(RESULT_FIRST_USER);
			finish();
		} else {
			// Dispatch, roaming and occupied were ruled out above, so RESULT_OK here only means
			// the taxi is no longer at the stand.
			if (!getEstadoTaxiController().isEnParada()) {
				setResult(RESULT_OK);
				finish();
			} else {
				configurarDisplay();
			}
		}
	}

	@Override
	public void aceptarServicio() {
		setResult(RESULT_FIRST_USER);
		finish();
	}

	@Override
	public void cambioEstadoTaximetro() {
		// With the roof light off the screen stays and redraws its header; with it on, the screen
		// leaves with RESULT_FIRST_USER.
		if (!getEstadoTaxiController().isLuminosoOn()) {
			configureCabeceraPie();
		} else {
			setResult(RESULT_FIRST_USER);
			finish();
		}
	}

	@Override
	public void consultarEstadoTaximetro(String estado) {
		// "1" is the only meter state that keeps this screen; any other closes it with RESULT_FIRST_USER.
		if (!estado.equals(Taximetro.ESTADO_LIBRE)) {
			setResult(RESULT_FIRST_USER);
			finish();
		}
	}
	
	@Override
	public void cambioUbicacion() {
		// A held service takes precedence over redrawing for the new location.
		if (getServicio()!=null) {
			aceptarServicio();
		} else {
			actualizarEstado();
		}
	}

	/**
	 * Each launcher sets RESULT_OK with the child intent as the pending result before starting the
	 * child. If this screen later finishes without another setResult, the caller receives
	 * RESULT_OK.
	 */
	private void informacion() {
		Intent i = new Intent(EnParada.this, Informaciones.class);
		setResult(RESULT_OK, i);
		startActivityForResult(i, INTENT_INFORMACION);
	}
	
	private void consultas() {
		Intent i = new Intent(EnParada.this, Consultas.class);
		setResult(RESULT_OK, i);
		startActivityForResult(i, INTENT_CONSULTAS);
	}

	private void pendientes() {
		Intent i = new Intent(EnParada.this, ListaPendientes.class);
		setResult(RESULT_OK, i);
		startActivityForResult(i, INTENT_PENDIENTES);
	}
	private void paradas() {
		Intent i = new Intent(EnParada.this, Paradas.class);
		setResult(RESULT_OK, i);
		startActivityForResult(i, INTENT_PARADAS);
	}

	private void mapaTaxisLibres() {
		Intent i = new Intent(EnParada.this, MapaTaxisLibresCercalia.class);
		setResult(RESULT_OK, i);
		startActivityForResult(i, INTENT_MAPA_TAXI_LIBRE);
	}

	/**
	 * Redraws the title, the position and the place/leave button from the controller. It reloads
	 * the taxi list when needed and then refreshes the pending button and the header.
	 */
	private void configurarDisplay() {
		configureButtons(false);
		TextView txtTitulo = (TextView) findViewById(R.id.titulo_subtitulo);
		TextView txtOrden =  (TextView) findViewById(R.id.txtOrden);
		Button btnUbicarDesubicar = (Button) findViewById(R.id.btnUbicarDesubicar);
		
		txtTitulo.setText(getString(R.string.en_parada_titulo) + " " + getEstadoTaxiController().getParada());
		txtOrden.setText(getString(R.string.en_parada_posicion) + " " + getEstadoTaxiController().getTurnoParada());		
		// Example: the turn moves from "4" to "3" while no task is running, so a reload starts; if
		// a task is already running, the change is picked up on a later call only if the
		// controller flag is set.
		if ((getEstadoTaxiController().isActualizarParada() || !turnoParada.equals(getEstadoTaxiController().getTurnoParada())) && !isRunningTask()) {
			runTask(new RecargarListaTaxisParadaTask());
		}
		turnoParada = getEstadoTaxiController().getTurnoParada();
		// The updated turn picks the label and background: a non-empty turn shows the leave
		// option, an empty or null one the place option.
		btnUbicarDesubicar.setText(getString(turnoParada!=null && turnoParada.length()!=0 ? R.string.en_parada_desubicar : R.string.en_parada_ubicar));
		btnUbicarDesubicar.setBackgroundResource(turnoParada!=null && turnoParada.length()!=0 ? R.drawable.boton_en_parada_desubicar : R.drawable.boton_en_parada_ubicar);
		configureButtonPendientes();
		configureCabeceraPie();
	}
	
	/**
	 * Redraws only when the controller count differs from the cached one. Example: going from 0 to
	 * 2 shows the pending background and the text "(2)" after the label.
	 */
	protected void configureButtonPendientes() {
		if (numeroPendientes!=getEstadoTaxiController().getNumeroPendientes()) {
			numeroPendientes=getEstadoTaxiController().getNumeroPendientes();
			Button buttonPendiente = (Button) findViewById(R.id.btnPendientes);
			if (getEstadoTaxiController().getNumeroPendientes()!=0) {
				buttonPendiente.setBackgroundResource(R.drawable.boton_en_parada_pendiente_con_pendientes);
				buttonPendiente.setText(getString(R.string.pendientes) + " (" + getEstadoTaxiController().getNumeroPendientes() + ")");
			} else {
				buttonPendiente.setBackgroundResource(R.drawable.boton_en_parada_pendiente);
				buttonPendiente.setText(getString(R.string.pendientes));
			}
		}
	}

	/**
	 * When disabled is true the place/leave button is hidden. The other buttons get their listener
	 * set again in either case.
	 */
	private void configureButtons(boolean disabled){
		if (disabled) {
			findViewById(R.id.btnUbicarDesubicar).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.btnUbicarDesubicar).setOnClickListener(this);
			findViewById(R.id.btnUbicarDesubicar).setVisibility(View.VISIBLE);
		}
		findViewById(R.id.btnInformacion).setOnClickListener(this);
		findViewById(R.id.btnListados).setOnClickListener(this);
		findViewById(R.id.btnMapa).setOnClickListener(this);
		findViewById(R.id.btnPendientes).setOnClickListener(this);
		findViewById(R.id.btnDesconectar).setOnClickListener(this);
		findViewById(R.id.btnParadas).setOnClickListener(this);
		findViewById(R.id.btnDesconectar).setOnClickListener(this);
	}
	
	private void configureEffects() {
		getActivityController().buttonEffect(findViewById(R.id.btnUbicarDesubicar));
		getActivityController().buttonEffect(findViewById(R.id.btnInformacion));
		getActivityController().buttonEffect(findViewById(R.id.btnListados));
		getActivityController().buttonEffect(findViewById(R.id.btnMapa));
		getActivityController().buttonEffect(findViewById(R.id.btnPendientes));
		getActivityController().buttonEffect(findViewById(R.id.btnDesconectar));
		getActivityController().buttonEffect(findViewById(R.id.btnParadas));
		getActivityController().buttonEffect(findViewById(R.id.btnDesconectar));
	}


	/**
	 * AceptarSalida is reused with the disconnection question as its text.
	 */
	private void aceptarDesconexion() {
		Intent i = new Intent(this, AceptarSalida.class);
		i.putExtra("titulo", getString(R.string.confirmacion_desconectar));
		startActivityForResult(i, INTENT_DESCONECTAR);
	}

	private void aceptarDesubicar() {
		Intent i = new Intent(this, AceptarSalida.class);
		i.putExtra("titulo", getString(R.string.confirmacion_salir_parada));
		
		startActivityForResult(i, INTENT_ACEPTAR_DESUBICAR);
	}

	/**
	 * salir decides whether the screen finishes after the turn is left.
	 */
	private void desubicar(boolean salir) {
		runTask(new DesubicarParadaTask(salir));
	}

	private void ubicar() {
		runTask(new UbicarParadaTask());
	}

	private void desconectar() {
		runTask(new DesconectarTask());
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The back key returns false without reaching super.onKeyDown, so the base handling for
		// that key is skipped in this method.
		case KeyEvent.KEYCODE_BACK:
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * A null or empty turn counts as having none.
	 */
	private boolean tieneTurno() {
		return turnoParada!=null && turnoParada.length()>0;
	}
	
	/**
	 * Tarea de desconexión del taxi
	 */
	public class DesconectarTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {							
			getCoreConnector().desconectar().get("RET").equals("OK");
			// The local state is marked disconnected once the server call returns, before
			// onPostExecute closes the screen.
			getEstadoTaxiController().setDesconectado(true);
			return null;
		}

		protected void onPostExecute(String ret) {
			// RESULT_CANCELED matches the disconnection path of actualizarEstado, so the caller
			// reacts the same way.
			setResult(RESULT_CANCELED);
			finish();
			hideDialog();
			endTask();
		}
	}
	
	public class DesubicarParadaTask extends AsyncTask<String, String, String> {
		
		boolean salir = false;
		
		public DesubicarParadaTask(boolean salir) {
			this.salir = salir;
		}

		@Override
		protected String doInBackground(String... params) {							
			String respuesta = "OK";
			// The server is asked only when a turn is held. Without a turn the answer stays "OK",
			// as if leaving had worked.
			if (tieneTurno()) {
				Map<String, Object> oDato = getCoreConnector().abandonarParada();
				respuesta = oDato.get("RET").toString();
			}
			return respuesta;
		}

		protected void onPostExecute(String ret) {
			// Any answer other than "OK" shows a warning and keeps the screen. "OK" with salir
			// closes the screen with RESULT_OK; "OK" without salir empties the list.
			if (!ret.equals("OK")) {
				getActivityController().aviso(getString(R.string.error), getString(R.string.error_abandonar_parada));
			} else if (ret.equals("OK") && salir) {
				Intent i = new Intent();
				i.putExtra(RESULTADO_SALIR_PARADA, false);
				setResult(RESULT_OK, i);
				finish();
			} else if (adaptador!=null) {
				adaptador.setTaxisEnParada(null);
				((ListView) findViewById(R.id.lstTaxisParada)).invalidate();
			}
			hideDialog();
			endTask();
			// The place/leave button is hidden after the attempt, whatever the outcome.
			configureButtons(true);
		}
	}
	
	public class UbicarParadaTask extends AsyncTask<String, String, String> {
				
		@Override
		protected String doInBackground(String... params) {							
			String respuesta = "OK";
			// The entry is requested only when no turn is held; otherwise "OK" is returned without
			// a call.
			if (!tieneTurno()) {
				Map<String, Object> oDato = getCoreConnector().aceptarEntradaParada();
				respuesta = oDato.get("RET").toString();
			}			
			return respuesta;
		}

		protected void onPostExecute(String ret) {
			if (!ret.equals("OK")) {
				getActivityController().aviso(getString(R.string.error), getString(R.string.error_al_aceptar_entrada));
			} else if (adaptador!=null) {
				adaptador.setTaxisEnParada(null);
				((ListView) findViewById(R.id.lstTaxisParada)).invalidate();
			}
			configureButtons(true);
			hideDialog();
			endTask();
		}
	}

	public class RecargarListaTaxisParadaTask extends AsyncTask<String, String, String> {
		
		/**
		 * Lista de taxis en parada
		 */
		private List<TaxiParada> taxisEnParada = null;
		
		@Override
		protected String doInBackground(String... params) {			
			// The adapter is created on the first reload and shared by later ones.
			if(adaptador == null) {
				adaptador= new AdaptadorTaxisEnParada(EnParada.this);
				
			}
			// Each task instance starts with a null list, so each run fetches exactly once.
			if(taxisEnParada == null) {
				taxisEnParada = new ArrayList<TaxiParada> ();
				// The reply's "TAXI" entry holds one map per taxi. When it is absent, the list
				// stays empty.
				Map<String, Object> respuestaMap = getCoreConnector().listarTaxisParada(getEstadoTaxiController().getIdParada());
				@SuppressWarnings("unchecked")
				List <Map<String, Object>> taxis = (List<Map<String, Object>>) respuestaMap.get("TAXI");
				if (taxis != null) {
					for (Map<String, Object> taxi: taxis) {
						taxisEnParada.add(new TaxiParada(taxi));
					}
				}
				Log.w("EnParada", "ListaOrdenada: " + taxisEnParada.toString());
			}
			return null;
		}

		protected void onPostExecute(String ret) {
			ListView lstOpciones = (ListView) findViewById(R.id.lstTaxisParada);
			// The adapter is attached on the first reload only; later reloads just swap its data.
			if (lstOpciones.getAdapter()==null) {
				lstOpciones.setAdapter(adaptador);
			}
			adaptador.setTaxisEnParada(taxisEnParada);
			lstOpciones.invalidate();
			// The update flag is cleared, so configurarDisplay reloads again only if the turn
			// changes or the controller sets the flag again.
			getEstadoTaxiController().setActualizarParada(false);
			setEnabledButtons(true);
			hideDialog();
			endTask();
		}
	}	
	
	/**
	 * Adaptador para la presentación de la lista de taxis en parada
	 *
	 */
	class AdaptadorTaxisEnParada extends BaseAdapter 
	{
		/**
		 * Activity whose layout inflater builds the rows.
		 */
		private Activity context;
		/**
		 * Array list de los taxis en la parada
		 */
		private List<TaxiParada> taxisEnParada = null;
		
		public AdaptadorTaxisEnParada(Activity context) {
			super();
			this.context = context;
			taxisEnParada = new ArrayList<TaxiParada>();
		}
		public int getCount() {
			return getTaxisEnParada().size();
		}
		public Object getItem(int position) {
			return getTaxisEnParada().get(position);
		}
		public long getItemId(int position) {
			// Row id is simply its position.
			return Long.valueOf(position);
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			View item = convertView;
			if (item == null) {
				// A row layout is inflated only when no recycled view is passed in.
				item = context.getLayoutInflater().inflate(R.layout.listitem_taxi, null);
			}
			// Turno
			TextView lblTurno = (TextView) item.findViewById(R.id.LblTurno);
			// A position past the end of the list gets empty text and is painted black below.
			lblTurno.setText(
					position >= getTaxisEnParada().size()?
							"" : getTaxisEnParada().get(position).getTurno());
			// Numero Taxi
			TextView lblOrden = (TextView) item.findViewById(R.id.LblOrden);
			lblOrden.setText(
					position >= getTaxisEnParada().size()?
						"" : getTaxisEnParada().get(position).getNumeroTaxi());
			// Hora de entrada
			TextView lblEntrada = (TextView) item.findViewById(R.id.LblEntrada);
			lblEntrada.setText(
					position >= getTaxisEnParada().size()?
						"" : getTaxisEnParada().get(position).getHoraEntrada());
			// Colors: past the end is black, the row whose taxi number matches this device's taxi
			// is white, and every other row is gray.
			if (position >= getTaxisEnParada().size())
			{
				item.setBackgroundColor(Color.BLACK);
				lblTurno.setBackgroundColor(Color.BLACK);
				lblOrden.setBackgroundColor(Color.BLACK);
				lblEntrada.setBackgroundColor(Color.BLACK);

			}
			else if (getTaxisEnParada().get(position).getNumeroTaxi().equals(getAplicacion().getNumeroTaxi())) {
				item.setBackgroundColor(Color.WHITE);
				lblTurno.setBackgroundColor(Color.WHITE);
				lblOrden.setBackgroundColor(Color.WHITE);
				lblEntrada.setBackgroundColor(Color.WHITE);
			}
			else {
				item.setBackgroundColor(Color.GRAY);
				lblTurno.setBackgroundColor(Color.GRAY);
				lblOrden.setBackgroundColor(Color.GRAY);
				lblEntrada.setBackgroundColor(Color.GRAY);
			}
			return(item);
		}
		/**
		 * Sorts the given list itself, in TaxiParada's natural order, then copies it into the
		 * adapter's own list. Null just empties the list.
		 */
		public void setTaxisEnParada(List<TaxiParada> list) {
			// Ordenamos la lista
			if (list!=null) {
				Collections.sort(list);
				Log.w("EnParada", "ListaOrdenada: " + list.toString());
			}
			taxisEnParada.clear();
			if (list!=null) taxisEnParada.addAll(list);
			notifyDataSetChanged();
		}
		private List<TaxiParada> getTaxisEnParada() {
			return taxisEnParada;
		}
	}
}
