/*
 * Main screen of the taxi app. It inflates five layouts once, then configurarDisplay picks one
 * from the state the taxi controller reports: sanctioned, street-hail occupied, at a rank, out of
 * service, or the default principal layout. Buttons open child activities with
 * startActivityForResult, and onActivityResult turns each reply into a state change, another
 * dialog or a background task. actualizarEstado decides which screen or dialog follows the current
 * state, and location and taximeter callbacks call it again. Calls to the core connector run in
 * inner AsyncTask classes; those started through runTask or runTaskNoCancelable finish with
 * hideDialog and endTask.
 */
package info.jalvorix.taxi.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.persist.BeanControlComunicaciones;
import info.jalvorix.taxi.persist.BeanDesconectado;
import info.jalvorix.taxi.persist.BeanEstado;
import info.jalvorix.taxi.persist.BeanEstadoUtilLog;
import info.jalvorix.taxi.persist.BeanFlota;
import info.jalvorix.taxi.persist.IrACobrar;
import info.jalvorix.taxi.ui.consultas.Consultas;
import info.jalvorix.taxi.ui.consultas.Informaciones;
import info.jalvorix.taxi.ui.consultas.ListaPendientes;
import info.jalvorix.taxi.ui.consultas.ListaPreReservas;
import info.jalvorix.taxi.ui.consultas.MapaTaxisLibresCercalia;
import info.jalvorix.taxi.ui.consultas.Paradas;
import info.jalvorix.taxi.ui.parada.AceptarParada;
import info.jalvorix.taxi.ui.parada.AceptarSalida;
import info.jalvorix.taxi.ui.parada.ForzarSalida;
import info.jalvorix.taxi.ui.parada.TaxiParada;
import info.jalvorix.taxi.ui.servicio.AceptarServicio;
import info.jalvorix.taxi.ui.servicio.CobrarServicio;
import info.jalvorix.taxi.ui.servicio.Despachado;
import info.jalvorix.taxi.ui.servicio.InformarAnulacionServicio;
import info.jalvorix.taxi.ui.task.PasarAOcupadoTask;
import info.jalvorix.taxi.ui.util.Aceptar;
import info.jalvorix.taxi.ui.util.AceptarCancelar;
import info.jalvorix.taxi.util.BeanEnRadioParada;
import info.jalvorix.taxi.util.UtilDateLogs;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.http.ParametrosComunicaciones;
import info.jalvorix.taxi.util.media.PlaySoundController;
import info.jalvorix.taxi.util.sensor.taximetro.Taximetro;
import info.jalvorix.taxi.util.text.StringFormater;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import zalraVik.Server.Control.RequestBase;

/**
 * Registers itself as the click listener of every button in configureButtons, and onClick
 * dispatches on the view id.
 */
public class Principal extends BaseActivity implements ParametrosComunicaciones {
	/**
	 * Request code for the cancellation notice. onActivityResult handles it in an if-block before
	 * the switch, and since the switch has no case for it, the default branch then also runs.
	 */
	public static final int INTENT_ACEPTAR_ANULACION = 9;
	
	/**
	 * Request codes matched in onActivityResult. Codes with no case of their own, such as
	 * information, queries, free-taxi map, pre-reservations, stops and pending, reach the default
	 * branch, which re-reads the taxi state to choose what comes next.
	 */
	private static final int INTENT_EN_PARADA = 1;
	private static final int INTENT_ACEPTAR_SERVICIO = 2;
	private static final int INTENT_INFORMACION = 3;
	private static final int INTENT_CONSULTAS = 4;
	private static final int INTENT_MAPA_TAXI_LIBRE = 5;
	private static final int INTENT_PRERESERVAS = 6;
	private static final int INTENT_PARADAS = 7;
	private static final int INTENT_ACEPTAR_PARADA = 8;
	private static final int INTENT_DESCONECTAR = 11;
	private static final int INTENT_DESPACHADO = 10;
	private static final int INTENT_ACEPTAR_DESUBICAR = 12;
	private static final int INTENT_FIN_SERVICIO = 13;
	private static final int INTENT_PENDIENTES = 14;
	private static final int INTENT_DESCONECTAR_FORZADO = 15;
	/**
	 * Intent extra key. When it is true in the launching intent, onCreate removes it and goes
	 * straight to aceptarServicio instead of the usual actualizarEstado dispatch.
	 */
	public static final String ACEPTAR_SERVICIO = "aceptarServicio";

	/**
	 * Pre-reservation count seen on the last button update, so the alert sound plays only when the
	 * count grows, e.g. 2 to 3 plays and 3 to 3 does not.
	 */
	private int iPreReservas;
	/**
	 * Set while the pre-reservation button text is being rebuilt and cleared at the end; the
	 * rebuild is skipped while it is true.
	 */
	private boolean bFlagPreReservas;

	/**
	 * Progress dialog shown while PasarAOcupadoTask reports the occupied state; it is handed to
	 * that task.
	 */
	private ProgressDialog pd;
	/**
	 * Rank turn shown on the last configurarDisplay pass; null or empty means no turn. It is
	 * compared with the controller's turn to decide whether to reload the rank list, and
	 * tieneTurno reads it.
	 */
	private String turnoParada = "";
	/**
	 * Resource id of the layout currently set, or 0 for none. configurarDisplay calls
	 * setContentView only when this differs from the layout the state needs, and despachado resets
	 * it to 0 to force a fresh set on return.
	 */
	private int layoutResID = 0;

	/**
	 * Created lazily by RecargarListaTaxisParadaTask, so it stays null until the first rank list
	 * load; the ubicar and desubicar tasks check for null before using it.
	 */
	private AdaptadorTaxisEnParada adaptador = null;

	private Handler oHandler;
	
	/**
	 * Pre-inflated screens reused on every switch. They are set with the View overload of
	 * setContentView, which the int override below does not catch, so configurarDisplay assigns
	 * layoutResID itself.
	 */
	private LinearLayout principalView;
	private LinearLayout fueraServicioView;
	private LinearLayout sancionadoView;
	private LinearLayout ocupadoADedoView;
	private LinearLayout enParadaView;

	/**
	 * True from the construction of VisualizarPublicidadPrincipalTask until its onPostExecute, so
	 * only one advertising task is started at a time.
	 */
	private boolean ejecutandoPublicidad;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		(new RequestBase() {
			@Override
			public void onResponse(String nameFunction, String jsonString) {
				
			}
		}).services(this, getAplicacion().getNumeroTaxi());

		
		Log.w("Principal", "seteado tiempo desde última comunicación OK");
		// Stores the current time as the last successful communication in the shared
		// communications bean.
		BeanControlComunicaciones.setUltimaComunicacionOK(System.currentTimeMillis());

		// All five screens are inflated up front with no parent; later switches reuse these same
		// view instances.
		LayoutInflater inflater = LayoutInflater.from(this);
		principalView = (LinearLayout) inflater.inflate(R.layout.principal, null);
		fueraServicioView = (LinearLayout) inflater.inflate(R.layout.fuera_de_servicio, null);
		sancionadoView = (LinearLayout) inflater.inflate(R.layout.sancionado, null);
		ocupadoADedoView = (LinearLayout) inflater.inflate(R.layout.ocupado_a_dedo, null);
		enParadaView = (LinearLayout) inflater.inflate(R.layout.en_parada, null);

		iPreReservas = 0;
		bFlagPreReservas = false;
		oHandler = new Handler(Looper.myLooper());
		UtilDateLogs.setLicencia(getAplicacion().getPreferencias().getNumeroLicencia());
		// Defaults to 0 when the broker lookup throws. The value is stored as a string, e.g. 0
		// becomes "0", and cambioEstadoTaximetro later compares it with fixed ids.
		int tipoDispositivo = 0;
		try {
			tipoDispositivo  = getBusinessBroker().getVariablesAplicacion().getTipoDispositivo();
		} catch (Exception e1) {
		}
		UtilDateLogs.setIdTaximetro(tipoDispositivo+"");
		// A layout is set before any state dispatch, so findViewById calls made during dispatch
		// have a content view to search.
		configurarDisplay();
		// No extras, or the flag absent or false, gives the normal dispatch. The flag is removed
		// first so a later read of the same intent does not repeat the jump.
		if (getIntent().getExtras() == null || !getIntent().getExtras().getBoolean(ACEPTAR_SERVICIO, false)) {
			actualizarEstado();
		} else {
			getIntent().removeExtra(ACEPTAR_SERVICIO);
			aceptarServicio();
		}
	}

	public void onClick(View v) {
		// With no taxi state yet, the click is ignored and the buttons stay enabled.
		if (getActivityController().informacionEstadoTaxi() == null) {
			return;
		}
		// Buttons are disabled while a child screen opens, to stop double taps; onActivityResult
		// and configurarDisplay enable them again. Cases that leave the screen in place re-enable
		// them at once.
		setEnabledButtons(false);
		switch (v.getId()) {
		case R.id.btnListados /* Pre-Reservas */:
			preReservas();
			break;
		case R.id.btnPendientes /* Pendientes */:
			pendientes();
			break;
		case R.id.btnMapaTaxis /* Mapa taxis libres */:
			mapaTaxisLibres();
			break;
		case R.id.btnInformacion /* Información */:
			consultas();
			break;
		case R.id.btnParadas /* Paradas */:
			paradas();
			break;
		case R.id.btnUbicarDesubicar /* Aceptar parada */:
			// With a turn, the driver is asked to confirm leaving the rank; without one, the join
			// request is sent directly.
			if (tieneTurno()) {
				aceptarDesubicar();
			} else {
				ubicar();
			}
			break;
		case R.id.btnLlamarCentral /* Llamar central */:
			llamarCentral();
			setEnabledButtons(true);
			break;
		case R.id.btnMapa /* Mapa */:
			// In a street-hail service this opens navigation; otherwise it opens the free-taxis
			// map.
			if (getEstadoTaxiController().isServicioADedo()) {
				iniciarNavegador();
				setEnabledButtons(true);
			} else {
				mapaTaxisLibres();
			}
			break;
		case R.id.btnDesconectar /* Desconectar */:
			Log.w("Principal", "test Clicado salir");
			aceptarSalidaAplicacion();
			break;
		}
	}

	/** 
	 * Método que gestiona el retorno de las otras llamadas desde la página principal
	 * 
	 * @param requestCode Código de la llamada a la otra página <code>(INTENT_CONSULTAS, INTENT_MAPA_TAXI_LIBRE, INTENT_ACEPTAR_SERVICIO...)</code>
	 * @param resultCode Tipo de retorno desde la otra página <code>(RESULT_OK, RESULT_CANCELED)</code>
	 * @param data Indicación adicional por si el intent la precisa
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("PRINCIPAL", "onActivityResult request, result" + requestCode + ", " + resultCode);
		configureCabeceraPie();
		getActivityController().setAllowExecution(false);
		
		// True while the taximeter reports occupied. It stops AceptarParadaTask from running when
		// the rank dialog returns OK.
		boolean noUbicarPorEstarOcupado = false;
		if(getEstadoTaxiController().getEstadoTaximetro() != null && getEstadoTaxiController().getEstadoTaximetro().equals(Taximetro.ESTADO_OCUPADO)) {
			noUbicarPorEstarOcupado = true;
		}
		
		if (requestCode == INTENT_ACEPTAR_ANULACION) {
			// Mostrar mensaje de que se va a abandonar la parada //RECHAZO
			if (BeanFlota.isDeshubicarNoAceptarAsignado() && resultCode == Activity.RESULT_CANCELED) {
				Log.w("PRINCIPAL", "onActivityResult INTENT_ACEPTAR_ANULACION, resultCode==RESULT_CANCELED desubicar");
				// Rejecting an assigned job while on the rank screen sets the flag and redraws, so
				// the rank is not joined again in this pass.
				if (BeanEstadoUtilLog.getIdEstadoTablet() == BeanEstadoUtilLog.PANTALLA_PARADA) {
					Log.w("Principal", "desubicado por rechazar tiene turno: " + tieneTurno() + ", numero: " + getEstadoTaxiController().getTurnoParada());
					noUbicarPorEstarOcupado = true;
					configurarDisplay();
				}
			}

			if(getEstadoTaxiController().getEstadoTaximetro() != null && getEstadoTaxiController().getEstadoTaximetro().equals(Taximetro.ESTADO_OCUPADO)) {
				noUbicarPorEstarOcupado = true;
			}

			// A cancelled service moves the taxi to free in the background.
			if (getEstadoTaxiController().isAnulado()) {
				cambiarALibre();
			}
		} else if (requestCode == 100) {
			getAplicacion().adjustVolume();
		}

		// Several cases fall through. Example: cancelling the disconnect dialog with
		// RESULT_CANCELED skips the forced-disconnect block, redraws in the accept-service case
		// only if occupied, and otherwise stops at the break after the desubicar case without
		// calling desubicar.
		switch (requestCode){
		case INTENT_DESCONECTAR:
			if (resultCode == Activity.RESULT_OK){
				BeanDesconectado.setDesconectando(true);
				finalizar();
				break;
			}
			// Sin break: si no se acepta continúa con los casos siguientes
		case INTENT_DESCONECTAR_FORZADO:
			if (resultCode == Activity.RESULT_OK){
				try {
					// If the current layout shows btnListados, the taxi is reported occupied and
					// the app keeps running with the exit button visible; otherwise it
					// disconnects. Any exception, including a layout without btnListados, is
					// caught and ignored, and the break ends the switch.
					if (((Button) findViewById(R.id.btnListados)).getVisibility() == View.VISIBLE) {
						pd = ProgressDialog.show(this, "", getString(R.string.informar_estado_central), true, false);
						new PasarAOcupadoTask(getAplicacion(), pd).execute();
						configurarDisplay();
						getActivityController().setVisibleExitButton(true);
					} else {
						BeanDesconectado.setDesconectando(true);
						finalizar();
					}
				} catch (Exception e) {
				}
				break;
			}
		case INTENT_ACEPTAR_SERVICIO:
			Log.w("PRINCIPAL", "onActivityResult INTENT_ACEPTAR_SERVICO, resultCode=" + resultCode+" rqC_Intent:"+requestCode);
			// An accepted service opens the dispatched screen. A refusal while occupied only
			// redraws; any other refusal falls into the desubicar case.
			if (resultCode == Activity.RESULT_OK) {
				despachado();	
				break;
			} else if (getEstadoTaxiController().isOcupado()) {
				Log.w("PRINCIPAL", "onActivityResult INTENT_ACEPTAR_SERVICO, isOcupado" +getEstadoTaxiController().isServicioADedo());
				configurarDisplay();
				break;
			}
		case INTENT_ACEPTAR_DESUBICAR:
			Log.w("PRINCIPAL", "onActivityResult INTENT_ACEPTAR_DESUBICAR,, resultCode=" + resultCode+" rqC_Intent:"+requestCode);
			if (resultCode == Activity.RESULT_OK) {
				desubicar(false);
			}
			break;
		case INTENT_ACEPTAR_PARADA:
			Log.w("Principal", "INTENT_ACEPTAR_PARADA");
			// OK while not occupied joins the rank. CANCELED redraws, RESULT_FIRST_USER goes to
			// service acceptance, and any other code re-runs the full dispatch. OK while occupied
			// also lands in that last branch.
			if (resultCode == Activity.RESULT_OK && !noUbicarPorEstarOcupado) {
				Log.w("Principal", "onactivityResult aceptarparadatask"); 
				runTask(new AceptarParadaTask());
				
			} else if (resultCode == Activity.RESULT_CANCELED){
				configurarDisplay();
			} else if (resultCode == Activity.RESULT_FIRST_USER) {
				aceptarServicio();
			} else {
				actualizarEstado();
			}
			break;
		case INTENT_DESPACHADO:
			Log.w("Principal", "FIN_SERVICIO _DESPACHADO_EMISORA cambioEstadoTaximetro: "+getEstadoTaxiController().getEstadoTaximetro());
			
			// Returning from the dispatched screen with the taximeter occupied reports that state
			// to the central office and redraws.
			if(getEstadoTaxiController().getEstadoTaximetro() != null && getEstadoTaxiController().getEstadoTaximetro().equals(Taximetro.ESTADO_OCUPADO)) {
				pd = ProgressDialog.show(this, "", getString(R.string.informar_estado_central), true, false);
				new PasarAOcupadoTask(getAplicacion(), pd).execute();
				configurarDisplay();
			}
			break;
		case INTENT_FIN_SERVICIO:
			Log.w("Principal", "FIN_SERVICIO cambioEstadoTaximetro: "+getEstadoTaxiController().getEstadoTaximetro() );
			if(getEstadoTaxiController().getEstadoTaximetro() != null && getEstadoTaxiController().getEstadoTaximetro().equals(Taximetro.ESTADO_OCUPADO)) {
				pd = ProgressDialog.show(this, "", getString(R.string.informar_estado_central), true, false);
				new PasarAOcupadoTask(getAplicacion(), pd).execute();
				// Same as the dispatched case, but it also marks that payment must be collected.
				IrACobrar.setCobrar(true);
				configurarDisplay();
			}
			break;
		default:
			Log.w("PRINCIPAL", "onActivityResult default,, resultCode=" + resultCode +" rqC_Intent:"+requestCode);
			// Fallback order: street hail, then an unfinished service, then sanctioned, then
			// disconnected, then rank-ready, then the full dispatch. Only the first match acts.
			if (getEstadoTaxiController().isServicioADedo()) { 
				configurarDisplay();
			} else if (getServicio() != null && getServicio().getFinalizado().equals(Boolean.FALSE)) {
				aceptarServicio();
			} else if (getEstadoTaxiController().isSancionado()) {
				configurarDisplay();
			} else if (getEstadoTaxiController().isDesconectado()) {
				finalizar();
			} else if (getEstadoTaxiController().isUbicableParada()) {
				Log.w("Principal", "onactivityResult default: aceptarparada()"); 
				aceptarParada();
			} else {
				actualizarEstado();
			}
		}
		// Buttons are enabled again whatever branch ran.
		setEnabledButtons(true);
	}

	/* (non-Javadoc)
	 * @see info.jalvorix.taxi.ui.BaseActivity#getUrlAyuda()
	 */
	protected String getUrlAyuda() {
		return "principal";
	}

	/**
	 * Three outcomes: street hail only redraws; a taxi that is not pending, dispatched, occupied
	 * or awaiting payment opens the acceptance screen; anything else opens the dispatched screen.
	 * setResult sets this activity's own result for its caller, not the child's.
	 */
	public void aceptarServicio() {
		if(getEstadoTaxiController().isServicioADedo()) { 
			configurarDisplay();
		} else if (!getEstadoTaxiController().isPendiente() && !getEstadoTaxiController().isDespachado() 
				&& !getEstadoTaxiController().isOcupado() && !getEstadoTaxiController().isAPagar()) {
			Intent intent = new Intent(this, AceptarServicio.class);
			this.setResult(RESULT_OK, intent);
			startActivityForResult(intent, INTENT_ACEPTAR_SERVICIO);
		} else {
			despachado();
		}
	}

	/* Por si estamos en estado pagar, ei recuperamos */
	private void cobrarServicio() {
		// Opens the payment screen. Its reply comes back as INTENT_FIN_SERVICIO, which reports the
		// occupied state if the taximeter is still occupied.
		Intent intent = new Intent(this, CobrarServicio.class);
		this.setResult(RESULT_OK, intent);
		startActivityForResult(intent, INTENT_FIN_SERVICIO);
	}

	public boolean piruloposi3(Context context) {
	    // True when the application's current location is flagged as coming from a mock provider.
	    return getAplicacion().getLocation().isFromMockProvider();
	}
	
	/**
	 * Scans every installed package except this app and counts those that request
	 * ACCESS_MOCK_LOCATION. Any count above zero returns true, e.g. two such apps give count 2 and
	 * true. Packages that disappear between listing and lookup are logged and skipped.
	 */
	public boolean Pirulogps3(Context context) {
	    boolean piruloposi = false;
	    int count = 0;
	    PackageManager pm = context.getPackageManager();
	    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
	    for (ApplicationInfo applicationInfo : packages) {
	        try {
	            PackageInfo packageInfo = pm.getPackageInfo(applicationInfo.packageName,
	                    PackageManager.GET_PERMISSIONS);

	            // Get Permissions
	            String[] requestedPermissions = packageInfo.requestedPermissions;

	            if (requestedPermissions != null) {
	                for (int i = 0; i < requestedPermissions.length; i++) {
	                    if (requestedPermissions[i].equals(
	                            "android.permission.ACCESS_MOCK_LOCATION")
	                                && !applicationInfo.packageName.equals(context.getPackageName())) {
	                        count++;
	                    }
	                }
	            }
	        } catch (PackageManager.NameNotFoundException e) {
	            Log.e("Got exception ", e.getMessage());
	        }
	    }

	    if (count > 0) {
	        piruloposi = true;
	        android.util.Log.e("PIRULO", "Pirulogps: COUNT: " + count);
	    }

	    return piruloposi;

	}

	public void actualizarEstado() {
		// Both checks must hold to block work: a mock-permission app is installed and the current
		// fix is mocked. Then a toast is shown and the exit confirmation opens, and none of the
		// dispatch below runs.
		if (Pirulogps3(this) && piruloposi3(this)) {
			Toast.makeText(this,"ESTA UTILIZANDO UBICACIONES FALSAS NO PUEDE TRABAJAR", Toast.LENGTH_LONG).show();
			aceptarSalidaAplicacion();
		} else {
		Log.i("Principal", "actualizarEstado");
		// This step may open CobrarServicio when payment is pending on an unfinished service. The
		// chain below still runs afterwards, but then does not open the dispatched screen.
		boolean cobrando = false;
		// cobrando is true only when payment is pending and the current service exists but is not
		// finished; it then stops despachado from also opening below.
		if (getEstadoTaxiController().isLibre() || getEstadoTaxiController().isAPagar()) {
			if(getServicio() != null && (getServicio() == null || !getServicio().getFinalizado().equals(Boolean.TRUE))
					&& getEstadoTaxiController().isAPagar()) {
				Log.w("Principal", "actualizarestado() cobrarServicio ");
				cobrarServicio();
				cobrando = true;
			}
		} 
		
		// Priority order: disconnected, sanctioned, a dispatched or occupied non-street-hail
		// service, at a rank, cancelled, then a plain redraw.
		if (getEstadoTaxiController().isDesconectado()) {
			finalizar();
		} else if (getEstadoTaxiController().isSancionado()) {
			configurarDisplay();
		} else  if (!cobrando && getServicio() != null && !getEstadoTaxiController().isServicioADedo() &&  
				(getEstadoTaxiController().isDespachado() || getEstadoTaxiController().isEnItinerancia() || 
						getEstadoTaxiController().isOcupado() || getEstadoTaxiController().isAPagar())) {
			despachado();
		} else if (getEstadoTaxiController().isEnParada()) {
			Log.w("Principal", "actualizarestado aceptarparada()");
			boolean noUbicarPorEstarOcupado = false;
			// At a rank with the taximeter occupied and the roof light on, nothing is shown:
			// neither the rank dialog nor a redraw.
			if(getEstadoTaxiController().getEstadoTaximetro() != null 
					&& getEstadoTaxiController().getEstadoTaximetro().equals(Taximetro.ESTADO_OCUPADO)) {
				if(getEstadoTaxiController().isLuminosoOn()) {
					Log.w("Principal", "actualizarestado aceptarparada() no ubicamos por estar ocupados");
					noUbicarPorEstarOcupado = true;
				}
			}
			if(!noUbicarPorEstarOcupado) {
			aceptarParada();
			}
		} else if (getEstadoTaxiController().isAnulado()) {
			// The cancellation notice is skipped while a background task runs; a later dispatch
			// can show it.
			if (!isRunningTask()) {
				informarAnulacion();
			}
		} else {
			configurarDisplay();
		}
		
		Log.d("Principal", " actualizarEstado, momento: "+getEstadoTaxiController().getEstado()+
				" ,BeanFlota.isCerrarAPP: "+BeanFlota.isCerrarAPP()+", isCerrarAPPOff: "+BeanFlota.isCerrarAPPOff());
		
		// Both forced-exit checks run after the dispatch. They share the isCerrarAPPCancelar
		// guard, so once either dialog has opened, the other only logs.
		if(BeanFlota.isCerrarAPP()) {
			forzarSalidaAplicacion();
		}
		if(BeanFlota.isCerrarAPPOff()) {
			forzarSalidaAplicacionTaximetroApagado();
		}
		}
	}

	/* (non-Javadoc)
	 * @see info.jalvorix.taxi.ui.BaseActivity#cambioEstadoTaximetro()
	 */
	public void cambioEstadoTaximetro(){
		// Acts only with a session started. A null taximeter state is replaced by a fixed string
		// so equals cannot throw. The free state only logs for two device ids; any other state
		// redraws.
		if(getEstadoTaxiController().isIniciadaSesion()){//Si en este momento estoy con la sesion iniciada
			String estado = getEstadoTaxiController().getEstadoTaximetro();
			Log.w("Principal", "cambioestadotaximetro: " );
			if(estado==null) estado = "9999";
			if(estado.equals(Taximetro.ESTADO_LIBRE)){
				if(UtilDateLogs.getIdTaximetro().equals("101") || UtilDateLogs.getIdTaximetro().equals("201")){
					Log.i("Principal", "Pasar a libre TAXIMETER=box o lite ");
				}
			}else{
				configurarDisplay();
			}
		}
	}

	/* (non-Javadoc)
	 * @see info.jalvorix.taxi.ui.BaseActivity#cambioUbicacion()
	 */
	public void cambioUbicacion() {
		// Every location change re-runs the full dispatch, including the mock-location check.
		actualizarEstado();
	}

	public void consultarEstadoTaximetro(String estadoTaximetro) {
		configurarDisplay();
	}

	/* (non-Javadoc)
	 * @see info.jalvorix.taxi.ui.BaseActivity#mensajeTaximetro(java.lang.String)
	 */
	public void mensajeTaximetro(String mensaje) {
		Log.i("Principal", "mensajeTaximetro: " + mensaje);
		
		// A disconnected taxi ends the activity; otherwise the screen is redrawn with the new
		// taximeter data.
		if (getEstadoTaxiController().isDesconectado()) {
			finalizar();
		} else {
			configurarDisplay();
		}
	}

	private void despachado() {
		// Resetting to 0 makes the next configurarDisplay set a layout again even if the state has
		// not changed, so views and button effects are rebuilt after the dispatched screen
		// returns.
		layoutResID = 0; // Recargar despache
		Intent intent = new Intent(this, Despachado.class);
		this.setResult(RESULT_OK, intent);
		BeanEstadoUtilLog.setIdEstadoTablet(BeanEstadoUtilLog.PANTALLA_DESPACHADO);
		startActivityForResult(intent, INTENT_DESPACHADO);
	}

	/**
	 * Each screen launcher records the tablet screen id before starting the child. Their request
	 * codes have no case of their own, so the return goes through the default branch.
	 */
	private void informacion() {
		Log.d("Principal", "informacion: ");
		Intent intent = new Intent(this, Informaciones.class);
		this.setResult(RESULT_OK, intent);
		BeanEstadoUtilLog.setIdEstadoTablet(BeanEstadoUtilLog.PANTALLA_INFORMACION);
		startActivityForResult(intent, INTENT_INFORMACION);
	}

	private void consultas() {
		Intent intent = new Intent(this, Consultas.class);
		this.setResult(RESULT_OK, intent);
		BeanEstadoUtilLog.setIdEstadoTablet(BeanEstadoUtilLog.PANTALLA_CONSULTAS);
		startActivityForResult(intent, INTENT_CONSULTAS);
	}

	private void mapaTaxisLibres() {
		Intent intent = new Intent(this, MapaTaxisLibresCercalia.class);
		this.setResult(RESULT_OK, intent);
		BeanEstadoUtilLog.setIdEstadoTablet(BeanEstadoUtilLog.PANTALLA_MAPA_TAXIS_LIBRES);
		startActivityForResult(intent, INTENT_MAPA_TAXI_LIBRE);
	}

	private void pendientes() {
		Intent intent = new Intent(this, ListaPendientes.class);
		this.setResult(RESULT_OK, intent);
		BeanEstadoUtilLog.setIdEstadoTablet(BeanEstadoUtilLog.PANTALLA_LISTA_PENDIENTES);
		startActivityForResult(intent, INTENT_PENDIENTES);
	}

	private void preReservas() {
		Intent intent = new Intent(this, ListaPreReservas.class);
		this.setResult(RESULT_OK, intent);
		BeanEstadoUtilLog.setIdEstadoTablet(BeanEstadoUtilLog.PANTALLA_PRERESERVAS);
		startActivityForResult(intent, INTENT_PRERESERVAS);
	}

	private void paradas() {
		Intent intent = new Intent(this, Paradas.class);
		this.setResult(RESULT_OK, intent);
		BeanEstadoUtilLog.setIdEstadoTablet(BeanEstadoUtilLog.PANTALLA_LISTADO_PARADAS);
		startActivityForResult(intent, INTENT_PARADAS);
	}

	/**
	 * Rutina que inicia el proceso de aceptar parada libre mostrando diálogo.
	 */
	public void aceptarParada() {
		Log.w("Principal", "aceptarParada() metodo");
		// Occupied with the light on does nothing, not even a redraw. Otherwise the dialog opens
		// only when the controller asks for it, and that flag is cleared straight away so the
		// dialog is not shown twice.
		boolean noUbicarPorEstarOcupado = false;
		if(getEstadoTaxiController().getEstadoTaximetro() != null 
				&& getEstadoTaxiController().getEstadoTaximetro().equals(Taximetro.ESTADO_OCUPADO) 
				&& getEstadoTaxiController().isLuminosoOn()) {
			Log.w("Principal", "aceptarParada() metodo no ubicamos por estar ocupados");
			noUbicarPorEstarOcupado = true;
		}
		if(!noUbicarPorEstarOcupado) {
			if (getEstadoTaxiController().preguntarAceptacionParada()) {
				Intent intent = new Intent(this, AceptarParada.class);
				startActivityForResult(intent, INTENT_ACEPTAR_PARADA);
				getEstadoTaxiController().setPreguntarAceptacionParada(false);
			} else {
				configurarDisplay();
			}
		}
	}

	private void aceptarSalidaAplicacion() {
		Log.w("Principal", "test aceptarSalidaAplicacion");
		// Exit confirmation; RESULT_OK comes back as INTENT_DESCONECTAR and leads to finalizar.
		Intent intent = new Intent(this, AceptarSalida.class);
		intent.putExtra("titulo", getString(R.string.confirmacion_desconectar));
		intent.putExtra(AceptarCancelar.SALIR_PROGRAMA, true);
		startActivityForResult(intent, INTENT_DESCONECTAR);
	}

	/** Mostramos información de desconexion forzoso del App por exceder el tiempo sin BT  */
	private void forzarSalidaAplicacion() {
		// The flag is set before launching, so repeated dispatches only log. The flag is shared
		// with the taximeter-off variant.
		if (!BeanFlota.isCerrarAPPCancelar()) {
			BeanFlota.setCerrarAPPCancelar(true);
			Intent intent = new Intent(this, ForzarSalida.class);
			intent.putExtra("titulo", getString(R.string.aceptar_desconectar));
			intent.putExtra("motivo", "exceder_tiempo_bt");
			intent.putExtra(Aceptar.SALIR_PROGRAMA, true);
			Log.w("Principal", "Momento forzarSalidaAplicacion");
			
			startActivityForResult(intent, INTENT_DESCONECTAR_FORZADO);
		} else {
			Log.w("Principal", "Momento forzarSalidaAplicacion ya hemos mostrado el dialogo");
		}
	}
	
	/** Mostramos información de desconexion forzoso del App por apagar el Taximetro  */
	private void forzarSalidaAplicacionTaximetroApagado() {
		// Same guard and request code as the Bluetooth variant; only the title and motivo extra
		// differ.
		if (!BeanFlota.isCerrarAPPCancelar()) {
			BeanFlota.setCerrarAPPCancelar(true);
			Log.w("Principal", "Momento forzarSalidaAplicacionTaximetroApagado //Por off de nitax NI 110");
			Intent intent = new Intent(this, ForzarSalida.class);
			intent.putExtra("titulo", getString(R.string.aceptar_desconectar_taximetro_off));
			intent.putExtra("motivo", "apagar_taximetro");
			intent.putExtra(Aceptar.SALIR_PROGRAMA, true);
			startActivityForResult(intent, INTENT_DESCONECTAR_FORZADO);
		}  else {
			Log.w("Principal", "Momento forzarSalidaAplicacionTaximetroApagado ya hemos mostrado el dialogo");
		}
	}
	
	private void informarAnulacion() {
		Log.w("Principal", "motivo Principal.informarAnulacion to informarAnulacion");
		Intent intent = new Intent(this, InformarAnulacionServicio.class);
		// The reply is handled by the INTENT_ACEPTAR_ANULACION block, which may move the taxi to
		// free.
		startActivityForResult(intent, INTENT_ACEPTAR_ANULACION);
	}

	private void configurarDisplay() {
		// configureEffects becomes true only when a branch really swaps the layout, so button
		// effects are attached once to each new set of views.
		boolean configureEffects = false;
		if (getEstadoTaxiController().isSancionado()) {
			configureEffects = layoutResID != R.layout.sancionado;
			BeanEstadoUtilLog.setIdEstadoTablet(BeanEstadoUtilLog.PANTALLA_SANCIONADO);
			String sMotivo = "";
			if (configureEffects){ 
				setContentView(sancionadoView);
				layoutResID = R.layout.sancionado;
			}

			((TextView)findViewById(R.id.txtSancionMotivo)).setText(getEstadoTaxiController().getMotivo() != null ? getEstadoTaxiController().getMotivo() : sMotivo);
			((TextView)findViewById(R.id.txtSancionHora)).setText(getEstadoTaxiController().getSancion());
		} else if (getEstadoTaxiController().isServicioADedo()) {
			configureEffects = layoutResID != R.layout.ocupado_a_dedo;
			BeanEstadoUtilLog.setIdEstadoTablet(BeanEstadoUtilLog.PANTALLA_PRINCIPAL_OCUPADO_DEDO);
			if (configureEffects){ 
				setContentView(ocupadoADedoView);
				layoutResID = R.layout.ocupado_a_dedo;
			}
			TextView txtInformacionTotalCarrera = (TextView)findViewById(R.id.txtInformacionTotalCarrera);
			TextView txtTotalCarrera = (TextView)findViewById(R.id.txtTotalCarrera);
			TextView txtInformacionTotalSuplementos = (TextView)findViewById(R.id.txtInformacionTotalSuplementos);
			TextView txtTotalSuplementos = (TextView)findViewById(R.id.txtTotalSuplementos);
			TextView txtInformacionDistancia = (TextView)findViewById(R.id.txtInformacionDistancia);
			TextView txtDistancia = (TextView)findViewById(R.id.txtDistancia);
			
			// The amount rows are visible only in debug builds; without a current service the
			// values are empty strings.
			findViewById(R.id.layImportes).setVisibility(getAplicacion().isDebug() ? View.VISIBLE : View.INVISIBLE);
			txtInformacionTotalCarrera.setText(R.string.fin_servicio_descripcion_carrera);
			txtInformacionTotalCarrera.setVisibility(getAplicacion().isDebug() ? View.VISIBLE : View.INVISIBLE);
			txtTotalCarrera.setText(getServicio() == null ? "" : StringFormater.format(getServicio().getCarrera(), "##,###.##"));
			txtTotalCarrera.setVisibility(getAplicacion().isDebug() ? View.VISIBLE : View.INVISIBLE);
			txtInformacionTotalSuplementos.setText(R.string.fin_servicio_descripcion_suplementos);
			txtInformacionTotalSuplementos.setVisibility(getAplicacion().isDebug() ? View.VISIBLE : View.INVISIBLE);
			txtTotalSuplementos.setText(getServicio() == null ? "" : StringFormater.format(getServicio().getSuplementos(), "##,###.##"));
			txtTotalSuplementos.setVisibility(getAplicacion().isDebug() ? View.VISIBLE : View.INVISIBLE);
			txtInformacionDistancia.setText(R.string.fin_servicio_descripcion_distancia);
			txtInformacionDistancia.setVisibility(getAplicacion().isDebug() ? View.VISIBLE : View.INVISIBLE);
			txtDistancia.setText(getServicio() == null ? "" : StringFormater.format(getServicio().getKms(), "##,###.##"));
			txtDistancia.setVisibility(getAplicacion().isDebug() ? View.VISIBLE : View.INVISIBLE);
			
		      Log.i("Principal", "actualizarEstado setOcupado");
			if(!BeanFlota.getPublicidadEstatica().equals("") && BeanEstado.isMostrarPublicidad()){
				BeanEstado.isOcupado();
			}
			
		} else if (getEstadoTaxiController().isEnParada()) {
			configureEffects = layoutResID != R.layout.en_parada;
			BeanEstadoUtilLog.setIdEstadoTablet(BeanEstadoUtilLog.PANTALLA_PARADA);
			if (configureEffects) {
				setContentView(enParadaView);
				layoutResID = R.layout.en_parada;
			}
			TextView txtTitulo = (TextView)findViewById(R.id.titulo_subtitulo);
			TextView txtOrden = (TextView)findViewById(R.id.txtOrden);
			Button btnUbicarDesubicar = (Button)findViewById(R.id.btnUbicarDesubicar);
			// Title and turn are rewritten on every pass. In debug, the position precision is
			// shown as an int together with the satellite count.
			txtTitulo.setText(getString(R.string.en_parada_titulo) + " " + getEstadoTaxiController().getParada());
			
			if (getAplicacion().isDebug()) {
				int preInt = (int) BeanEnRadioParada.getPrecisionLocation(); 
				txtOrden.setText(getString(R.string.en_parada_posicion) + " " + getEstadoTaxiController().getTurnoParada() +" PRE:"+preInt+" SAT:"+BeanEnRadioParada.getNumeroSatelites());
			} else {
				txtOrden.setText(getString(R.string.en_parada_posicion) + " " + getEstadoTaxiController().getTurnoParada());
			}
			Log.d("Principal", "actualizar?"+getEstadoTaxiController().isActualizarParada()+"turno parada anterior: "+this.turnoParada+"getEstadoTaxiController().getTurnoParada"+getEstadoTaxiController().getTurnoParada());
			// Reloads when the controller requests it or the turn changed since the last pass, and
			// only if no task is running. The reload task calls configurarDisplay again, but by
			// then the request flag is cleared and turnoParada matches, so it does not reload in a
			// loop.
			if (getEstadoTaxiController().isActualizarParada() || !this.turnoParada.equals(getEstadoTaxiController().getTurnoParada())) {
				if(!isRunningTask()) { runTask(new RecargarListaTaxisParadaTask()); }
			}
			this.turnoParada = getEstadoTaxiController().getTurnoParada();
			// A null or empty turn shows the join label and drawable; any other turn shows the
			// leave ones.
			btnUbicarDesubicar.setText(getString(this.turnoParada != null && this.turnoParada.length() != 0 ? R.string.en_parada_desubicar : R.string.en_parada_ubicar));
			btnUbicarDesubicar.setBackgroundResource(this.turnoParada != null && this.turnoParada.length() != 0 ? R.drawable.boton_en_parada_desubicar : R.drawable.boton_en_parada_ubicar);
			
		} else if (getEstadoTaxiController().isFueraServicio()) {
			configureEffects = layoutResID != R.layout.fuera_de_servicio;
			BeanEstadoUtilLog.setIdEstadoTablet(BeanEstadoUtilLog.PANTALLA_FUERA_SERVICIO);
			if (configureEffects) {
				setContentView(fueraServicioView);
				layoutResID = R.layout.fuera_de_servicio;
			}
		} else if (layoutResID != R.layout.principal) {
			BeanEstadoUtilLog.setIdEstadoTablet(BeanEstadoUtilLog.PANTALLA_PRINCIPAL);
			configureEffects = true;
			setContentView(principalView);
			layoutResID = R.layout.principal;
			configureButtonPendientes();
		}
		// Shared refresh for every branch: listeners, header and footer, enabled buttons and the
		// pending and pre-reservation labels.
		configureButtons(false);
		configureCabeceraPie();
		setEnabledButtons(true);
		configureButtonPendientes();
		if (configureEffects) {
			configureEffects();
		}
	}

	protected void configureButtonPreReservas() {
		// findViewById returns null on layouts without this button, so nothing is changed there.
		Button buttonPreReserva = (Button)findViewById(R.id.btnListados);

		if (buttonPreReserva != null) {
			String permisoPrereserva = BeanFlota.getPrereservasFlotaPermiso();
			// Permission "0" hides the button everywhere; "2" hides it only on the street-hail
			// layout.
			if (permisoPrereserva.equals("0") ||
			(layoutResID == R.layout.ocupado_a_dedo && permisoPrereserva.equals("2"))) {
				buttonPreReserva.setVisibility(View.INVISIBLE);

			} else {
				buttonPreReserva.setVisibility(View.VISIBLE);
				
				if (buttonPreReserva != null) {
					if (getEstadoTaxiController().getNumeroPreReservas() != 0) {
						if (!bFlagPreReservas) {
							bFlagPreReservas = true;
							String aviso;
							if (layoutResID == R.layout.en_parada) {
								aviso = getString(R.string.principal_prereservas);
								buttonPreReserva.setBackgroundResource(R.drawable.boton_en_parada_prereserva_con_prereservas_2);
							} else {
								aviso = getString(R.string.prereservas);
								buttonPreReserva.setBackgroundResource(R.drawable.boton_prereservas_con_prereservas_2);
							}
							
							// The sound plays only when the count exceeds the last one stored. The
							// stored count is not updated while the count is zero, so 3 then 0
							// then 2 plays nothing, while 3 then 0 then 4 plays.
							if(getEstadoTaxiController().getNumeroPreReservas() > iPreReservas){
								getAplicacion().play(PlaySoundController.SOUND_PRE_RESERVA);
							}
							iPreReservas = getEstadoTaxiController().getNumeroPreReservas();
							// The first number counts those not taken by this car, the second
							// those taken by it, shown only when positive. E.g. 5 total and 2 own
							// give "aviso (3) (2)"; 5 total and 0 own give "aviso (5)".
							int prereservas = getEstadoTaxiController().getNumeroPreReservas() - getEstadoTaxiController().getNumeroPreReservasCoche();
							int prereservasPilladas = getEstadoTaxiController().getNumeroPreReservasCoche();
							String msg = aviso + " (" + prereservas +")" + (prereservasPilladas >0 ? " (" + prereservasPilladas +")" : "" );
							
							buttonPreReserva.setText(msg);
							bFlagPreReservas = false;
						}
					} else {
						if (layoutResID == R.layout.en_parada) {
							buttonPreReserva.setBackgroundResource(R.drawable.boton_en_parada_pendiente);
						} else {
							buttonPreReserva.setBackgroundResource(R.drawable.boton_pendientes);
						}
						buttonPreReserva.setText(getString(R.string.prereservas));
					}
				}
			}
		}
	}
	
	protected void configureButtonPendientes() {
		// The pre-reservation button is refreshed first on every pending update.
		configureButtonPreReservas();
		
		Button buttonPendiente = (Button)findViewById(R.id.btnPendientes);
		
		// On the street-hail layout the button is hidden when the fleet disallows pending jobs
		// while occupied, or during the pending cycle; the pending ids are only logged.
		if (layoutResID == R.layout.ocupado_a_dedo && (!BeanFlota.isPendientesEnOcupados() || BeanEstado.isPendienteEnciclo())) {
			
			List<String> pendientes = getEstadoTaxiController().listaPendientes();
			
			if(pendientes!=null){
				for(String elementto : pendientes){
					Log.w("Ocupado", "idPendiente:"+elementto);
				}
			}
			
			buttonPendiente.setVisibility(View.INVISIBLE);
		} else {
			if (buttonPendiente != null) {
				if(getEstadoTaxiController().isServicioADedo()) {
					// A count above zero shows it in the label, e.g. 4 gives the pendientes text
					// followed by " (4)". The rank layout uses its own drawables.
					if (getEstadoTaxiController().getNumeroPendientes() != 0) {
						buttonPendiente.setText(getString(R.string.pendientes) + " (" + getEstadoTaxiController().getNumeroPendientes() +")");
						buttonPendiente.setVisibility(View.VISIBLE);
						buttonPendiente.setBackgroundResource(R.drawable.boton_pendientes_con_pendientes);
					} else {
						if (layoutResID == R.layout.ocupado_a_dedo) {
							buttonPendiente.setVisibility(View.VISIBLE);
							buttonPendiente.setBackgroundResource(R.drawable.boton_pendientes);
							buttonPendiente.setText(getString(R.string.pendientes));
						}
					}
				}else {
					if (getEstadoTaxiController().getNumeroPendientes() != 0) {
						if (layoutResID == R.layout.en_parada) {
							buttonPendiente.setBackgroundResource(R.drawable.boton_en_parada_pendiente_con_pendientes);
						} else {
							buttonPendiente.setBackgroundResource(R.drawable.boton_pendientes_con_pendientes);
						}
						buttonPendiente.setText(getString(R.string.pendientes) + " (" + getEstadoTaxiController().getNumeroPendientes() +")");
					} else {
						if (layoutResID == R.layout.en_parada) {
							buttonPendiente.setBackgroundResource(R.drawable.boton_en_parada_pendiente);
						} else {
							buttonPendiente.setBackgroundResource(R.drawable.boton_pendientes);
						}
						buttonPendiente.setText(getString(R.string.pendientes));

					}
				}
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#setContentView(int)
	 */
	public void setContentView(int layoutResID) {
		// The locale is applied before inflating so strings resolve in the configured language.
		// Only this int overload records the id; the View overload used in configurarDisplay does
		// not pass through here.
		getAplicacion().configureLocale();
		super.setContentView(layoutResID);
		this.layoutResID = layoutResID;
	}
	
	private void setEnabledButtons(boolean enabled) {
		// Each id is looked up separately because not every layout contains every button.
		// btnUbicarDesubicar is not in this list.
		if (findViewById(R.id.btnMapaTaxis) != null) { findViewById(R.id.btnMapaTaxis).setEnabled(enabled); }
		if (findViewById(R.id.btnMapa) != null) { findViewById(R.id.btnMapa).setEnabled(enabled); }
		if (findViewById(R.id.btnLlamarCentral) != null) { findViewById(R.id.btnLlamarCentral).setEnabled(enabled); }
		if (findViewById(R.id.btnListados) != null) { findViewById(R.id.btnListados).setEnabled(enabled); }
		if (findViewById(R.id.btnInformacion) != null) { findViewById(R.id.btnInformacion).setEnabled(enabled); }
		if (findViewById(R.id.btnPendientes) != null) { findViewById(R.id.btnPendientes).setEnabled(enabled); }
		if (findViewById(R.id.btnParadas) != null) { findViewById(R.id.btnParadas).setEnabled(enabled); }
		if (findViewById(R.id.btnDesconectar) != null) { findViewById(R.id.btnDesconectar).setEnabled(enabled); }
	}

	private void configureButtons(boolean ocultar) {
		// Passing true hides only the join/leave button; false attaches its listener and shows it.
		// The other buttons get the listener in both cases.
		if (findViewById(R.id.btnUbicarDesubicar) != null) { 
			if (ocultar) {
				findViewById(R.id.btnUbicarDesubicar).setVisibility(View.INVISIBLE);
			} else {
				findViewById(R.id.btnUbicarDesubicar).setOnClickListener(this);
				findViewById(R.id.btnUbicarDesubicar).setVisibility(View.VISIBLE);
			}
		
		}
		if (findViewById(R.id.btnMapaTaxis) != null) { findViewById(R.id.btnMapaTaxis).setOnClickListener(this); }
		if (findViewById(R.id.btnMapa) != null) { findViewById(R.id.btnMapa).setOnClickListener(this); }
		if (findViewById(R.id.btnLlamarCentral) != null) { findViewById(R.id.btnLlamarCentral).setOnClickListener(this); }
		if (findViewById(R.id.btnListados) != null) { findViewById(R.id.btnListados).setOnClickListener(this); }
		if (findViewById(R.id.btnInformacion) != null) { findViewById(R.id.btnInformacion).setOnClickListener(this); }
		if (findViewById(R.id.btnPendientes) != null) { findViewById(R.id.btnPendientes).setOnClickListener(this); }
		if (findViewById(R.id.btnParadas) != null) { findViewById(R.id.btnParadas).setOnClickListener(this); }
		if (findViewById(R.id.btnDesconectar) != null) { findViewById(R.id.btnDesconectar).setOnClickListener(this); }
	}

	private void configureEffects() {
		// Called after a layout swap or after a state-changing task, so the effect is attached to
		// the views now on screen.
		if (findViewById(R.id.btnUbicarDesubicar) != null) { getActivityController().buttonEffect(findViewById(R.id.btnUbicarDesubicar)); }
		if (findViewById(R.id.btnMapaTaxis) != null) { getActivityController().buttonEffect(findViewById(R.id.btnMapaTaxis)); }
		if (findViewById(R.id.btnMapa) != null) { getActivityController().buttonEffect(findViewById(R.id.btnMapa)); }
		if (findViewById(R.id.btnLlamarCentral) != null) { getActivityController().buttonEffect(findViewById(R.id.btnLlamarCentral)); }
		if (findViewById(R.id.btnListados) != null) { getActivityController().buttonEffect(findViewById(R.id.btnListados)); }
		if (findViewById(R.id.btnInformacion) != null) { getActivityController().buttonEffect(findViewById(R.id.btnInformacion)); }
		if (findViewById(R.id.btnPendientes) != null) { getActivityController().buttonEffect(findViewById(R.id.btnPendientes)); }
		if (findViewById(R.id.btnParadas) != null) { getActivityController().buttonEffect(findViewById(R.id.btnParadas)); }
		if (findViewById(R.id.btnDesconectar) != null) { getActivityController().buttonEffect(findViewById(R.id.btnDesconectar)); }
	}

	private void finalizar() {
		// Already disconnected: finish at once with RESULT_OK. Otherwise the non-cancelable
		// DesconectarTask disconnects first and finishes when it completes.
		if (getEstadoTaxiController().isDesconectado()) {
			setResult(Activity.RESULT_OK);
			finish();
			Log.w("Principal", "finalizar setDesconectado isdesconectado");
		} else {
			runTaskNoCancelable(new DesconectarTask());
			Log.w("Principal", "finalizar setDesconectado runtaskNoCancelabre");
		}
	}

	/** No cerramos con la tecla "atrás" */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes back and home, so this screen cannot be left with these keys.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			return true;
		} else { 
			return super.onKeyDown(keyCode, event);
		}
	}
	
	private void iniciarNavegador() {
		Intent intent = navigationIntent(null);
		setResult(RESULT_OK, intent);
		// Request code 101 has no case of its own, so the return goes through the default branch.
		startActivityForResult(intent, 101);
	}

	private void cambiarALibre() {
		runTask(new CambiarALibreTask());
	}
	
	private boolean tieneTurno() {
		// Reads the turn cached at the last configurarDisplay pass, not the live controller value.
		return this.turnoParada != null && this.turnoParada.length() > 0;
	}

	private void aceptarDesubicar() {
		Intent intent = new Intent(this, AceptarSalida.class);
		intent.putExtra("titulo", getString(R.string.confirmacion_salir_parada));
		startActivityForResult(intent, INTENT_ACEPTAR_DESUBICAR);
	}

	private void desubicar(boolean salir) {
		runTask(new DesubicarParadaTask(salir));
	}
	
	private void ubicar() {
		runTask(new UbicarParadaTask());
	}
	

	private void visualizarPublicidadPrincipal() {
		if(!ejecutandoPublicidad) 
			new VisualizarPublicidadPrincipalTask(true).execute();
	}
	
	/**
	 * The flag is set in the constructor, on the caller's thread, so a second call before the
	 * first task runs already sees it. After a one-second sleep, onPostExecute opens the fleet's
	 * static advertising page when one is set, or a fixed address otherwise, with request code
	 * 102.
	 */
	public class VisualizarPublicidadPrincipalTask extends AsyncTask<String, String, String> {
		boolean salir;
		
		public VisualizarPublicidadPrincipalTask(boolean salir) {
			ejecutandoPublicidad = true;
			this.salir = salir;
		}
		
		protected String doInBackground(String... params) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}
			return "";
		}

		protected void onPostExecute(String response) {
			if(!BeanFlota.getPublicidadEstatica().equals("")){
				visualizarUrlPublicidad(R.string.informacion_publicidad, BeanFlota.getPublicidadEstatica(), 102);//Estatica
			}else {
				visualizarUrlPublicidad(R.string.informacion_publicidad, "http://www.publicidad.example", 102);
			}
			ejecutandoPublicidad = false;
		}
	}
	 
	
	/**
	 * The server is asked to leave the rank only when a turn is known locally or reported by the
	 * controller; otherwise the result stays "OK". A non-OK reply shows an error. On OK the rank
	 * list is emptied. Either way the dialog and task end and the screen is redrawn.
	 */
	public class DesubicarParadaTask extends AsyncTask<String, String, String> {
		boolean salir;
		
		public DesubicarParadaTask(boolean salir) {
			this.salir = salir;
		}
		
		@Override
		protected String doInBackground(String... params) {
			String result = "OK";
			
			if(tieneTurno() || getEstadoTaxiController().tieneTurnoParada()) {
				Log.d("principal", "desubicado de parada ejecutado por tener turno");
				result = getCoreConnector().abandonarParada().get("RET").toString();
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (!result.equals("OK")) {
				getActivityController().aviso(getString(R.string.error), getString(R.string.error_abandonar_parada));
			} else if(adaptador != null){
				adaptador.setTaxisEnParada(null);
				try {
					((ListView)findViewById(R.id.lstTaxisParada)).invalidate();
					Log.d("Principal", "desubicado de parada");	
				} catch (Exception e) {
					Log.w("Principal", "tenemos un null en listview desubicar");
				}
			}
			hideDialog();
			endTask();
			configurarDisplay();
		}
	}
	
	/**
	 * The join request is sent only without a cached turn. On success the list is emptied until
	 * the next reload. The button is hidden before the redraw.
	 */
	public class UbicarParadaTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			String result = "OK";
			
			if(!tieneTurno()) {
				result = getCoreConnector().aceptarEntradaParada().get("RET").toString();
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (!result.equals("OK")) {
				getActivityController().aviso(getString(R.string.error), getString(R.string.error_al_aceptar_entrada));
			} else if(adaptador != null){
					adaptador.setTaxisEnParada(null);
					try {
						((ListView)findViewById(R.id.lstTaxisParada)).invalidate();
						Log.i("Principal", "ubicado de parada");	
					} catch (Exception e) {
						Log.w("Principal", "error ubicado de parada");
					}
					
			}
			hideDialog();
			endTask();
			configureButtons(true);
			configurarDisplay();
		}
	}
	
	public class RecargarListaTaxisParadaTask extends AsyncTask<String, String, String> {
		private List<TaxiParada> taxisEnParada = null;
		
		@Override
		protected String doInBackground(String... params) {
			// The request flag is cleared first so the redraw at the end of this task does not
			// start another reload.
			getEstadoTaxiController().setActualizarParada(false);
			if (adaptador == null) {
				adaptador = new AdaptadorTaxisEnParada(Principal.this);
			}
			// Each task instance loads once. A missing "TAXI" list leaves an empty list, so an
			// empty rank is shown rather than an error.
			if (taxisEnParada == null) {
				taxisEnParada = new ArrayList<TaxiParada>();
				List<Map<String, Object>> taxis = (List<Map<String, Object>>) getCoreConnector().listarTaxisParada(getEstadoTaxiController().getIdParada()).get("TAXI");
				if (taxis != null) {
					for (Map<String, Object> taxi: taxis) {
						taxisEnParada.add(new TaxiParada(taxi));
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			ListView lstOpciones = (ListView)findViewById(R.id.lstTaxisParada);
			if (lstOpciones != null) {
				// The adapter is attached only once; later loads replace its data through
				// setTaxisEnParada.
				if (lstOpciones.getAdapter() == null) {
					lstOpciones.setAdapter(adaptador);
				}
				adaptador.setTaxisEnParada(taxisEnParada);
				lstOpciones.invalidate();
			}
			Log.d("Principal", "onPostExecute lstOpciones control null");
			hideDialog();
			endTask();
			configurarDisplay();
		}
	}
	
	/**
	 * Esta tarea hace el logoff mostrando el diálogo de desconexión.
	 */
	public class DesconectarTask extends AsyncTask<String, String, String> {
		boolean desconectado;
		int contador;
		
		@Override
		protected String doInBackground(String... params) {
			// At most two attempts. E.g. a failure then "OK" ends with contador 2. desconectado is
			// forced true afterwards, so even after two failures the controller is marked
			// disconnected and the activity finishes with RESULT_OK.
			while (contador < 2 && !desconectado) {
				contador++;
				desconectado = getCoreConnector().desconectar().get("RET").equals("OK");
				Log.d("Principal", "veces=" + contador + ", desconectado=" + desconectado);	
				BeanDesconectado.setDesconectado(true);
			}
			desconectado = true;
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (desconectado) { 
				Log.d("Principal", "desconectado=" + desconectado);
				getEstadoTaxiController().setDesconectado(true);
			}
			hideDialog();
			endTask();
			setResult(RESULT_OK);
			finish();
		}
	}
	
	/**
	 * Tarea de ejecución para pasar el estado a libre.
	 */
	public class CambiarALibreTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			Log.d("Principal", "CambiarALibreTask");
			// Both the state change and the forced position update run on the background thread;
			// the screen is redrawn only after both return.
			getEstadoTaxiController().cambiarALibre();
			getCoreConnector().actualizarPosicion(true);
			
			return null;
		}

		@Override
		protected void onPostExecute(String response) {
			configurarDisplay();
			configureEffects();
			hideDialog();
			endTask();
		}
	}

	public class AceptarParadaTask extends AsyncTask<String, String, String> {

		public AceptarParadaTask() {
			// Runs on the thread creating the task; with the taximeter occupied it hides the
			// dialog and ends the task state at construction.
			if (getEstadoTaxiController().getEstadoTaximetro() != null 
					&& getEstadoTaxiController().getEstadoTaximetro().equals(Taximetro.ESTADO_OCUPADO)) {
				Log.w("Principal", "AceptarParadaTask aceptarparada() no  cerrramos tarea y no ubicamos por estar ocupados"); 
				hideDialog();
				endTask();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			return getCoreConnector().aceptarEntradaParada().get("RET").toString();
		}

		@Override
		protected void onPostExecute(String result) {
			if (!result.equals("OK")) {
				getActivityController().aviso(getString(R.string.error), getString(R.string.error_al_aceptar_entrada));
			}
			// On finishing, the current location is stored as the rank point when the fleet sets a
			// return radius and no return is pending, and as the filter point when a rank filter
			// is set. This happens even when the server reply was not OK.
			if (BeanFlota.getRadioParadaVueltaNoHayCliente() > 0 && !BeanEnRadioParada.isDevolucionNoHayCliente()) {
				BeanEnRadioParada.setLocationParada(getAplicacion().getLocation());
				Log.d("Principal", "crtParada aceptar parada setLocationParada");
			}
			if (BeanFlota.getFiltroParada() > 0) {
				BeanEnRadioParada.setLocationParadaFiltro(getAplicacion().getLocation());
				
				Log.d("Principal", "crtParada aceptar parada setLocationParadaFiltro");
			}
			configurarDisplay();
			configureEffects();
			hideDialog();
			endTask();
		}
	}

	/**
	 * Adapter owning its own list, filled only through setTaxisEnParada; the row whose taxi number
	 * matches this taxi is painted white and the others gray.
	 */
	class AdaptadorTaxisEnParada extends BaseAdapter {
		private Activity context;
		private List<TaxiParada> taxisEnParada = null;

		public AdaptadorTaxisEnParada(Activity context){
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
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View item = convertView;

			// convertView is reused when given; a new row is inflated without a parent only when
			// it is null.
			if (item == null) {
				item = context.getLayoutInflater().inflate(R.layout.listitem_taxi, null);
			}

			TextView lblTurno = (TextView) item.findViewById(R.id.LblTurno);
			lblTurno.setText(position < getTaxisEnParada().size() ? getTaxisEnParada().get(position).getTurno() : "");

			TextView lblOrden = (TextView) item.findViewById(R.id.LblOrden);
			lblOrden.setText(position < getTaxisEnParada().size() ? getTaxisEnParada().get(position).getNumeroTaxi() : "");
			
			TextView lblEntrada = (TextView) item.findViewById(R.id.LblEntrada);
			lblEntrada.setText(position < getTaxisEnParada().size() ? getTaxisEnParada().get(position).getHoraEntrada() : "");

			// Rows past the list end are painted black with empty labels.
			if (position >= getTaxisEnParada().size()) {
				item.setBackgroundColor(Color.BLACK);
				lblTurno.setBackgroundColor(Color.BLACK);
				lblOrden.setBackgroundColor(Color.BLACK);
				lblEntrada.setBackgroundColor(Color.BLACK);
			} else if (getTaxisEnParada().get(position).getNumeroTaxi().equals(getAplicacion().getNumeroTaxi())) {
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
			// The list is cleared and rebuilt from the given list. Collections.sort orders the
			// caller's list in place using TaxiParada's natural order before copying, and null
			// simply empties the view.
			taxisEnParada.clear();
			if (list != null) {
				Collections.sort(list);
				Log.w("Principal", " EnParada setTaxisEnParada list!=null ");
				taxisEnParada.addAll(list);
			}
			notifyDataSetChanged();
		}

		private List<TaxiParada> getTaxisEnParada() {
			return taxisEnParada;
		}
	}
}
