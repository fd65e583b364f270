/*
 * Acts as the central screen of the taxi client. It shows one of four pre-inflated layouts, chosen
 * from the taxi state that getEstadoTaxiController reports, and binds the same eight button ids on
 * whichever layout is active. It opens every other screen through startActivityForResult, so
 * control keeps coming back to onActivityResult, which re-reads the state and picks the next
 * screen. State callbacks such as cambioUbicacion, cambioEstadoTaximetro and mensajeTaximetro feed
 * into actualizarEstado or configurarDisplay. Network and state work runs in AsyncTask subclasses
 * started with runTask, and each of them calls hideDialog and endTask in onPostExecute.
 */
package info.jalvorix.taxi.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.ui.consultas.Consultas;
import info.jalvorix.taxi.ui.consultas.Informaciones;
import info.jalvorix.taxi.ui.consultas.ListaPendientes;
import info.jalvorix.taxi.ui.consultas.MapaTaxisLibres;
import info.jalvorix.taxi.ui.consultas.Paradas;
import info.jalvorix.taxi.ui.parada.AceptarParada;
import info.jalvorix.taxi.ui.parada.AceptarSalida;
import info.jalvorix.taxi.ui.parada.EnParada;
import info.jalvorix.taxi.ui.servicio.AceptarServicio;
import info.jalvorix.taxi.ui.servicio.Despachado;
import info.jalvorix.taxi.ui.servicio.InformarAnulacionServicio;
import info.jalvorix.taxi.util.http.ParametrosComunicaciones;
import info.jalvorix.taxi.util.text.StringFormater;

public class CopyOfPrincipal extends BaseActivity implements ParametrosComunicaciones {
	/**
	 * Boolean extra read once in onCreate. It is removed from the launching intent before use, so
	 * later reads of getIntent() in this instance no longer see it.
	 */
	public static final String ACEPTAR_SERVICIO = "aceptarServicio";
	public static final int INTENT_ACEPTAR_ANULACION = 9;
	private static final int INTENT_ACEPTAR_PARADA = 8;
	
	/**
	 * Request codes for startActivityForResult; onActivityResult compares requestCode against them
	 * to tell which child screen returned. Codes 100 and 101 appear as literals instead of
	 * constants.
	 */
	private static final int INTENT_ACEPTAR_SERVICIO = 2;
	private static final int INTENT_CONSULTAS = 4;
	private static final int INTENT_DESCONECTAR = 11;
	private static final int INTENT_DESPACHADO = 10;
	private static final int INTENT_EN_PARADA = 1;
	private static final int INTENT_INFORMACION = 3;
	private static final int INTENT_MAPA_TAXI_LIBRE = 5;
	private static final int INTENT_PARADAS = 7;

	private static final int INTENT_PENDIENTES = 6;

	/**
	 * The four layouts are inflated once in onCreate and swapped in by configurarDisplay, so
	 * returning to a layout reuses the same view objects.
	 */
	private LinearLayout fueraServicioView;
	
	/**
	 * Id of the layout on screen, 0 until the first configurarDisplay call. configurarDisplay uses
	 * setContentView(View), which the override below does not intercept, so it writes this field
	 * itself after each swap.
	 */
	private int layoutResID = 0;

	private LinearLayout ocupadoADedoView;

	private LinearLayout principalView;

	private LinearLayout sancionadoView;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//--- Infla los layout
		LayoutInflater inflater = LayoutInflater.from(this);
		
		// Inflated with a null parent, so the root's layout_* attributes are not resolved against
		// any container; the views are only held until configurarDisplay shows one.
		principalView = (LinearLayout) inflater.inflate(R.layout.principal, null);
		fueraServicioView = (LinearLayout) inflater.inflate(R.layout.fuera_de_servicio, null);
		sancionadoView = (LinearLayout) inflater.inflate(R.layout.sancionado, null);
		ocupadoADedoView = (LinearLayout) inflater.inflate(R.layout.ocupado_a_dedo, null);
		
		// The display is set up before any child screen is launched, so a layout with bound
		// buttons is already in place.
		configurarDisplay();
		// With the extra set to true, the activity goes straight into the service acceptance path;
		// otherwise the next screen is derived from the current state.
		if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean(ACEPTAR_SERVICIO, false)) {
			getIntent().removeExtra(ACEPTAR_SERVICIO);				
			aceptarServicio();
		}else{
			actualizarEstado();
		}
	}

	/**
	 * Clicks are ignored entirely while informacionEstadoTaxi() returns null. Buttons are disabled
	 * before navigating and enabled again at the end of onActivityResult; the llamarCentral and
	 * iniciarNavegador branches enable them again at once.
	 */
	public void onClick(View v) {
		if (getActivityController().informacionEstadoTaxi() != null) {
			setEnabledButtons(false);
			switch (v.getId()) {
			case R.id.btnMapaTaxis:
				mapaTaxisLibres();
				break;
			case R.id.btnMapa:
				// btnMapa starts navigation only when isServicioADedo holds; otherwise it behaves
				// exactly like btnMapaTaxis.
				if(getEstadoTaxiController().isServicioADedo()) {
					iniciarNavegador();
					setEnabledButtons(true);
				} else {
					mapaTaxisLibres();
				}
				break;
			case R.id.btnInformacion:
				informacion();
				break;
			case R.id.btnListados:
				consultas();
				break;
			case R.id.btnPendientes:
				pendientes();
				break;
			case R.id.btnLlamarCentral:
				llamarCentral();
				setEnabledButtons(true);
				break;
			case R.id.btnParadas:
				paradas();
				break;
			case R.id.btnDesconectar:
				aceptarSalidaAplicacion();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Two independent chains run. The first handles side effects: a cancellation is followed by
	 * cambiarALibre, and code 100 adjusts the volume. The second picks where to go next. Explicit
	 * request and result pairs win over state checks, and the state checks are tried in a fixed
	 * order. For example, returning from Informaciones with an unfinished service and no dedo
	 * service reaches aceptarServicio.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		configureCabeceraPie();
		getActivityController().setAllowExecution(false);
		// Request code 9 matches none of the codes in the second chain, so after cambiarALibre is
		// queued, control still falls through to the state-based checks below.
		if (requestCode == INTENT_ACEPTAR_ANULACION && getEstadoTaxiController().isAnulado()) {
			cambiarALibre();
		}else if (requestCode == 100) {
			getAplicacion().adjustVolume();
		}
		if (requestCode == INTENT_ACEPTAR_SERVICIO && resultCode == RESULT_OK) {
			despachado();
		}else if (requestCode == INTENT_ACEPTAR_PARADA) {
			if (resultCode == RESULT_OK) {
				runTask(new AceptarParadaTask());
			}else if (resultCode == RESULT_CANCELED) {
				enParada();
			}else if (resultCode == RESULT_FIRST_USER) {
				aceptarServicio();
			}else {
				actualizarEstado();
			}	
		}else if (requestCode == INTENT_DESCONECTAR && resultCode == RESULT_OK) {
			finalizar();
		}else if (getEstadoTaxiController().isServicioADedo()) {
			configurarDisplay();
		}else if (getServicio() != null && getServicio().getFinalizado().equals(false)) {
			aceptarServicio();
		}else if (getEstadoTaxiController().isSancionado()) {
			configurarDisplay();
		}else if (getEstadoTaxiController().isDesconectado()) {
			finalizar();
		}else if (getEstadoTaxiController().isUbicableParada()){
			aceptarParada();
		}else {
			actualizarEstado();
		}
		// Runs after every branch and undoes the disabling done in onClick.
		setEnabledButtons(true);
	}

	@Override
	protected String getUrlAyuda() {
		return "principal";
	}

	/**
	 * A dedo service only redraws. If none of isPendiente, isDespachado, isOcupado or isAPagar
	 * holds, AceptarServicio opens, and a RESULT_OK return leads to despachado through
	 * onActivityResult. Otherwise the Despachado screen opens directly.
	 */
	public void aceptarServicio() {
		if(getEstadoTaxiController().isServicioADedo())
			configurarDisplay();
		else if (!(getEstadoTaxiController().isPendiente() || getEstadoTaxiController().isDespachado() || getEstadoTaxiController().isOcupado() || getEstadoTaxiController().isAPagar())) {
			Intent intent = new Intent(CopyOfPrincipal.this, AceptarServicio.class);
			setResult(RESULT_OK, intent);
			startActivityForResult(intent, INTENT_ACEPTAR_SERVICIO);
		}else {
			despachado();
		}
	}

	/**
	 * isDesconectado is checked first, so a disconnect wins over any other state, and a sanction
	 * comes before any service. The Despachado branch needs a service that is not a dedo service.
	 * Its state list includes isEnItinerancia but not isPendiente, unlike aceptarServicio.
	 */
	public void actualizarEstado() {
		if (getEstadoTaxiController().isDesconectado()) {
			finalizar();
		} else if (getEstadoTaxiController().isSancionado()){
			configurarDisplay();
		} else if (getServicio() != null && !getEstadoTaxiController().isServicioADedo() &&  (getEstadoTaxiController().isDespachado() || getEstadoTaxiController().isEnItinerancia() || getEstadoTaxiController().isOcupado() || getEstadoTaxiController().isAPagar())) {
			despachado();
		} else if (getEstadoTaxiController().isEnParada()) {
			aceptarParada();
		} else if (getEstadoTaxiController().isAnulado()) {
			// No InformarAnulacionServicio screen is opened while isRunningTask() reports a task.
			if(!isRunningTask())
				informarAnulacion();
		} else {
			configurarDisplay();
		}
	}

	public void cambioEstadoTaximetro() {
		configurarDisplay();
	}

	public void cambioUbicacion() {
		actualizarEstado();
	}

	/**
	 * The estado argument is not read; the whole display is rebuilt from the controller state.
	 */
	public void consultarEstadoTaximetro(String estado) {
		configurarDisplay();
	}

	/**
	 * A disconnect seen here ends the activity; any other message only redraws.
	 */
	public void mensajeTaximetro(String mensaje) {
		if (getEstadoTaxiController().isDesconectado()) {
			finalizar();
		} else {
			configurarDisplay();
		}
	}

	/**
	 * Sends the stop-entry acceptance off the UI thread and returns the reply map's "RET" value as
	 * a string. onPostExecute shows an error notice for anything other than "OK", but it opens
	 * EnParada in either case.
	 */
	public class AceptarParadaTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			return getCoreConnector().aceptarEntradaParada().get("RET").toString();
		}        
		
		protected void onPostExecute(String result){
			if (!result.equals("OK")) {
				getActivityController().aviso(getString(R.string.error), getString(R.string.error_al_aceptar_entrada));
			}
			enParada();
			hideDialog();
			endTask();
		}
	}

	/**
	 * Each of these helpers calls setResult on this activity, which sets the result this activity
	 * returns when it finishes; it does not affect the child screen being started.
	 */
	private void despachado() {
		Intent intent = new Intent(CopyOfPrincipal.this, Despachado.class);
		setResult(RESULT_OK, intent);
		startActivityForResult(intent, INTENT_DESPACHADO);
	}

	private void informacion() {
		Intent intent = new Intent(CopyOfPrincipal.this, Informaciones.class);
		setResult(RESULT_OK, intent);
		startActivityForResult(intent, INTENT_INFORMACION);
	}

	private void consultas() {
		Intent intent = new Intent(CopyOfPrincipal.this, Consultas.class);
		setResult(RESULT_OK, intent);
		startActivityForResult(intent, INTENT_CONSULTAS);
	}

	private void mapaTaxisLibres() {
		Intent intent = new Intent(CopyOfPrincipal.this, MapaTaxisLibres.class);
		setResult(RESULT_OK, intent);
		startActivityForResult(intent, INTENT_MAPA_TAXI_LIBRE);
	}

	private void pendientes() {
		Intent intent = new Intent(CopyOfPrincipal.this, ListaPendientes.class);
		setResult(RESULT_OK, intent);
		startActivityForResult(intent, INTENT_PENDIENTES);
	}

	private void paradas() {

		Intent intent = new Intent(CopyOfPrincipal.this, Paradas.class);
		setResult(RESULT_OK, intent);
		startActivityForResult(intent, INTENT_PARADAS);
	}

	/**
	 * Opened after a stop entry was accepted or the AceptarParada screen was cancelled.
	 */
	protected void enParada() {
		Intent intent = new Intent(CopyOfPrincipal.this, EnParada.class);
		startActivityForResult(intent, INTENT_EN_PARADA);
	}

	/**
	 * The question is asked at most once per flag: the flag is set before AceptarParada is
	 * launched, and nothing in this activity sets it back to false. It is also skipped for a dedo
	 * service, a disconnected taxi or a sanctioned taxi.
	 */
	public void aceptarParada() {
		if (!getEstadoTaxiController().preguntarAceptacionParada() && !getEstadoTaxiController().isServicioADedo() && !getEstadoTaxiController().isDesconectado() && !getEstadoTaxiController().isSancionado()) {
			getEstadoTaxiController().setPreguntarAceptacionParada(true);
			Intent intent = new Intent(CopyOfPrincipal.this, AceptarParada.class);
			startActivityForResult(intent, INTENT_ACEPTAR_PARADA);
		}
	}
	
	/**
	 * On return, RESULT_OK with INTENT_DESCONECTAR leads to finalizar; any other result falls to
	 * the state checks.
	 */
	private void aceptarSalidaAplicacion() {
		Intent intent = new Intent(CopyOfPrincipal.this, AceptarSalida.class);
		intent.putExtra("titulo", getString(R.string.confirmacion_desconectar));
		intent.putExtra("SALIR_PROGRAMA", true);
		startActivityForResult(intent, INTENT_DESCONECTAR);
	}
	
	/**
	 * When this screen returns with request code 9, onActivityResult switches the taxi back to
	 * free if isAnulado still holds.
	 */
	private void informarAnulacion() {
		Intent intent = new Intent(CopyOfPrincipal.this, InformarAnulacionServicio.class);
		startActivityForResult(intent, INTENT_ACEPTAR_ANULACION);
	}
	
	/**
	 * Layout priority is isSancionado, then isServicioADedo, then isFueraServicio, then the main
	 * layout. The layout is replaced only when it differs from layoutResID, but the texts are
	 * refreshed on every call. configureEffects runs only after a swap, so buttonEffect is applied
	 * once per layout change, not on each redraw.
	 */
	private void configurarDisplay() {
		boolean cambioLayout = false;
		if (getEstadoTaxiController().isSancionado()) {
			cambioLayout = layoutResID != R.layout.sancionado;
			if (cambioLayout) {
				setContentView(sancionadoView);
				layoutResID = R.layout.sancionado;
			}
			TextView txtInformacion = (TextView) findViewById(R.id.txtSancionMotivo);
			// A null sanction reason is shown as an empty string.
			txtInformacion.setText(getEstadoTaxiController().getMotivo() != null ? getEstadoTaxiController().getMotivo() : "");
			TextView txtFechaHoraSancion = (TextView) findViewById(R.id.txtSancionHora);
			txtFechaHoraSancion.setText(getEstadoTaxiController().getSancion());
		} else if (getEstadoTaxiController().isServicioADedo()) {
			cambioLayout = layoutResID != R.layout.ocupado_a_dedo;
			if (cambioLayout) {
				setContentView(ocupadoADedoView);
				layoutResID = R.layout.ocupado_a_dedo;
			}
			TextView txtInformacionTotalCarrera = (TextView) findViewById(R.id.txtInformacionTotalCarrera);
			TextView txtTotalCarrera = (TextView) findViewById(R.id.txtTotalCarrera);
			TextView txtInformacionTotalSuplementos = (TextView) findViewById(R.id.txtInformacionTotalSuplementos);
			TextView txtTotalSuplementos = (TextView) findViewById(R.id.txtTotalSuplementos);
			TextView txtInformacionDistancia = (TextView) findViewById(R.id.txtInformacionDistancia);
			TextView txtDistancia = (TextView) findViewById(R.id.txtDistancia);
			
			// Amounts are shown only in debug mode; otherwise they are set INVISIBLE, which keeps
			// their space in the layout.
			findViewById(R.id.layImportes).setVisibility(getAplicacion().isDebug() ? View.VISIBLE : View.INVISIBLE);
			
			txtInformacionTotalCarrera.setText(R.string.fin_servicio_descripcion_carrera);
			txtInformacionTotalCarrera.setVisibility(getAplicacion().isDebug() ? View.VISIBLE: View.INVISIBLE);
			// Each amount is empty when there is no current service, so the dedo layout can be
			// drawn before any service data exists.
			txtTotalCarrera.setText(getServicio() == null ? "" : StringFormater.format(getServicio().getCarrera(), "##,###.##"));
			txtTotalCarrera.setVisibility(getAplicacion().isDebug() ? View.VISIBLE: View.INVISIBLE);
			txtInformacionTotalSuplementos.setText(R.string.fin_servicio_descripcion_suplementos);
			txtInformacionTotalSuplementos.setVisibility(getAplicacion().isDebug() ? View.VISIBLE: View.INVISIBLE);
			txtTotalSuplementos.setText(getServicio() == null ? "" : StringFormater.format(getServicio().getSuplementos(), "##,###.##"));
			txtTotalSuplementos.setVisibility(getAplicacion().isDebug() ? View.VISIBLE: View.INVISIBLE);

			txtInformacionDistancia.setText(R.string.fin_servicio_descripcion_distancia);
			txtInformacionDistancia.setVisibility(getAplicacion().isDebug() ? View.VISIBLE: View.INVISIBLE);
			txtDistancia.setText(getServicio() != null ? StringFormater.format(getServicio().getKms(), "##,###.##") : "");
			txtDistancia.setVisibility(getAplicacion().isDebug() ? View.VISIBLE: View.INVISIBLE);
		} else if (getEstadoTaxiController().isFueraServicio()) {
			cambioLayout = layoutResID != R.layout.fuera_de_servicio;
			if (cambioLayout) {
				setContentView(fueraServicioView);
				layoutResID = R.layout.fuera_de_servicio;
			}
		} else {
			if (layoutResID != R.layout.principal) {
				cambioLayout = true;
				setContentView(principalView);
				layoutResID = R.layout.principal;
			}
		}
		// These run on every call because the layout now shown may hold a different subset of the
		// buttons, and a freshly swapped layout has no listeners yet.
		configureCabeceraPie();
		configureButtons();
		setEnabledButtons(true);
		configureButtonPendientes();
		if (cambioLayout) {			
			configureEffects();
		}
	}

	/**
	 * The button may be absent from the layout, hence the null check. With a dedo service and 3
	 * pending, it reads "<pendientes> (3)" and is visible, while 0 pending hides it. Otherwise it
	 * stays visible: 2 pending gives the highlighted background and "(2)", and 0 gives the plain
	 * background and label.
	 */
	protected void configureButtonPendientes() {
		Button buttonPendiente =  (Button) findViewById(R.id.btnPendientes);
		if (buttonPendiente != null) {
			if(getEstadoTaxiController().isServicioADedo()){
				if (getEstadoTaxiController().getNumeroPendientes() != 0) {
					buttonPendiente.setText(getString(R.string.pendientes)+" ("+getEstadoTaxiController().getNumeroPendientes()+")");
					buttonPendiente.setVisibility(View.VISIBLE);
				}else {
					buttonPendiente.setVisibility(View.INVISIBLE);
				}
			}else if (getEstadoTaxiController().getNumeroPendientes() != 0) {
				buttonPendiente.setBackgroundResource(R.drawable.boton_pendientes_con_pendientes);
				buttonPendiente.setText(getString(R.string.pendientes)+" ("+getEstadoTaxiController().getNumeroPendientes()+")");
			}else {
				buttonPendiente.setBackgroundResource(R.drawable.boton_pendientes);
				buttonPendiente.setText(getString(R.string.pendientes));
			}
		}
	}

	/**
	 * Calls configureLocale before inflating and records the id, keeping layoutResID in step when
	 * a layout is set by resource id.
	 */
	@Override
	public void setContentView(int layoutResID) {
		getAplicacion().configureLocale();
		super.setContentView(layoutResID);
		this.layoutResID = layoutResID;
	}

	/**
	 * Every button is looked up and null-checked, because each layout contains only some of these
	 * ids.
	 */
	private void setEnabledButtons(boolean enabled) {
		if (findViewById(R.id.btnMapaTaxis) != null)
			findViewById(R.id.btnMapaTaxis).setEnabled(enabled);
		if (findViewById(R.id.btnMapa) != null)
			findViewById(R.id.btnMapa).setEnabled(enabled);
		if (findViewById(R.id.btnLlamarCentral) != null)
			findViewById(R.id.btnLlamarCentral).setEnabled(enabled);
		if (findViewById(R.id.btnListados) != null)
			findViewById(R.id.btnListados).setEnabled(enabled);
		if (findViewById(R.id.btnInformacion) != null)
			findViewById(R.id.btnInformacion).setEnabled(enabled);
		if (findViewById(R.id.btnPendientes) != null)
			findViewById(R.id.btnPendientes).setEnabled(enabled);
		if (findViewById(R.id.btnParadas) != null)
			findViewById(R.id.btnParadas).setEnabled(enabled);
		if (findViewById(R.id.btnDesconectar) != null)
			findViewById(R.id.btnDesconectar).setEnabled(enabled);
		
	}

	/**
	 * Binds this activity as the click listener for whichever of the eight buttons exist in the
	 * current layout.
	 */
	private void configureButtons() {
		if (findViewById(R.id.btnMapaTaxis) != null)
			findViewById(R.id.btnMapaTaxis).setOnClickListener(this);
		if (findViewById(R.id.btnMapa) != null)
			findViewById(R.id.btnMapa).setOnClickListener(this);
		if (findViewById(R.id.btnLlamarCentral) != null)
			findViewById(R.id.btnLlamarCentral).setOnClickListener(this);
		if (findViewById(R.id.btnListados) != null)
			findViewById(R.id.btnListados).setOnClickListener(this);
		if (findViewById(R.id.btnInformacion) != null)
			findViewById(R.id.btnInformacion).setOnClickListener(this);
		if (findViewById(R.id.btnPendientes) != null)
			findViewById(R.id.btnPendientes).setOnClickListener(this);
		if (findViewById(R.id.btnParadas) != null)
			findViewById(R.id.btnParadas).setOnClickListener(this);
		if (findViewById(R.id.btnDesconectar) != null)
			findViewById(R.id.btnDesconectar).setOnClickListener(this);
	}

	/**
	 * Applies buttonEffect to the present buttons; it is called only after a layout swap.
	 */
	private void configureEffects() {
		if (findViewById(R.id.btnMapaTaxis) != null)
			getActivityController().buttonEffect(findViewById(R.id.btnMapaTaxis));
		if (findViewById(R.id.btnMapa) != null)
			getActivityController().buttonEffect(findViewById(R.id.btnMapa));
		if (findViewById(R.id.btnLlamarCentral) != null)
			getActivityController().buttonEffect(findViewById(R.id.btnLlamarCentral));
		if (findViewById(R.id.btnListados) != null)
			getActivityController().buttonEffect(findViewById(R.id.btnListados));
		if (findViewById(R.id.btnInformacion) != null)
			getActivityController().buttonEffect(findViewById(R.id.btnInformacion));
		if (findViewById(R.id.btnPendientes) != null)
			getActivityController().buttonEffect(findViewById(R.id.btnPendientes));
		if (findViewById(R.id.btnParadas) != null)
			getActivityController().buttonEffect(findViewById(R.id.btnParadas));
		if (findViewById(R.id.btnDesconectar) != null)
			getActivityController().buttonEffect(findViewById(R.id.btnDesconectar));
	}

	/**
	 * If the taxi is already disconnected, the activity finishes with RESULT_OK right away;
	 * otherwise DesconectarTask disconnects first and then finishes.
	 */
	private void finalizar() {
		if (getEstadoTaxiController().isDesconectado()) {
			setResult(RESULT_OK);
			finish();
		} else {
			runTask(new DesconectarTask());
		}
	}

	/**
	 * HOME and BACK are consumed, so the screen cannot be left with them; leaving goes through
	 * btnDesconectar and finalizar.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_BACK:
			return true;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The reply's "RET" value is compared with "OK", but the outcome is not used. The state is
	 * marked disconnected either way, and onPostExecute always finishes with RESULT_OK.
	 */
	public class DesconectarTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			getCoreConnector().desconectar().get("RET").equals("OK");
			getEstadoTaxiController().setDesconectado(true);
			return null;
		}        
		
		protected void onPostExecute(String result){
			hideDialog();
			endTask();
			setResult(RESULT_OK);
			finish();
		}
	}
	
	/**
	 * Builds the navigation intent with navigationIntent(null) and starts it under request code
	 * 101, which matches no branch of the second chain in onActivityResult.
	 */
	private void iniciarNavegador() {
		Intent intent = navigationIntent(null);
		setResult(RESULT_OK, intent);
		startActivityForResult(intent, 101);
	}
	
	private void cambiarALibre() {
		runTask(new CambiarALibreTask());
	}
	/**
	 * Runs the switch to free and a position update (with true) off the UI thread. onPostExecute
	 * only closes the dialog and ends the task, without redrawing.
	 */
	public class CambiarALibreTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			getEstadoTaxiController().cambiarALibre();
			getCoreConnector().actualizarPosicion(true);
			return null;
		}        
		
		protected void onPostExecute(String result){
			hideDialog();
			endTask();
		}
	}

}
