/*
 * Runs the screen shown after a service has been dispatched to this taxi and before the passenger
 * is picked up. On creation it marks the service as accepted and first opens the pickup-details
 * screen. Only when that screen returns does it build the full button layout. From then on, button
 * clicks and taximeter callbacks move the flow forward. Picking up runs on a background task and,
 * on success, opens the occupied screen; that screen's result is passed straight back to this
 * activity's caller. The flag recogerClienteRetardoEjecucion is shared by both pickup tasks and
 * actualizarEstado, so a pending or running pickup is not joined by a second move to the occupied
 * screen.
 */
package info.jalvorix.taxi.ui.servicio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.persist.BeanEstadoUtilLog;
import info.jalvorix.taxi.persist.BeanFlota;
import info.jalvorix.taxi.persist.misc.Recogida;
import info.jalvorix.taxi.ui.BaseActivity;
import info.jalvorix.taxi.ui.consultas.Informaciones;
import info.jalvorix.taxi.ui.consultas.ListaPendientes;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.http.ParametrosComunicaciones;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class Despachado extends BaseActivity implements ParametrosComunicaciones {

	/**
	 * Request codes for child screens. INTENT_LUGAR is shared by the pickup and destination
	 * screens, so both returns go through the same branch. INTENT_PENDIENTES and
	 * INTENT_INFORMACION fall to the default handling.
	 */
	private static final int INTENT_OCUPADO = 2;
	private static final int INTENT_CANCELAR_SERVICIO = 3;
	private static final int INTENT_LUGAR = 4;
	private static final int INTENT_PENDIENTES = 5;
	private static final int INTENT_INFORMACION = 7;

	private Intent intentOcupado = null;
	/**
	 * Becomes true once the pickup screen has returned. It is saved in the instance state, so a
	 * recreated activity builds the full layout directly instead of showing the pickup screen
	 * again.
	 */
	private boolean mostradaRecogida = false;
	/**
	 * True while a pickup task is queued, waiting or running. recogerClienteRetardo reads it so it
	 * does not start a second delayed task. actualizarEstado reads it so it does not open the
	 * occupied screen while RecogerClienteTask may still do so itself.
	 */
	private boolean recogerClienteRetardoEjecucion = false;
	
	private final String TAG ="Despachado";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BeanEstadoUtilLog.setMomentoOcupado(System.currentTimeMillis());
		
		// Must run before the layout is built, because it decides between the pickup screen and
		// the full layout below. It also re-marks the service as accepted in the business broker.
		restoreValues(savedInstanceState);
		// A placeholder layout shown until configureActivity swaps in R.layout.despachado.
		setContentView(R.layout.ocupado);
		
		((TextView) findViewById(R.id.txtEstado)).setText(R.string.ocupado);
		BeanEstadoUtilLog.setIdEstadoTablet(BeanEstadoUtilLog.PANTALLA_DESPACHADO);
		
		// With no service there is nothing to serve, so the activity closes at once with
		// RESULT_OK.
		if (getServicio() == null) {
			setResult(Activity.RESULT_OK);
			finish();
		} else {
			if (!mostradaRecogida) {
				informarRecogida();
			} else {
				configureActivity();
			}
		}
		
		
		
		// The isFinishing check skips the case where finish() was just called above. With a lite
		// taximeter connected, pickup starts on its own after the 5 second delay task.
		if(!isFinishing() && getAplicacion().hasLiteTaximeterConnected()){
			Log.i(TAG, "SCI onCreate() haslite recogerClienteRetardo()");
			recogerClienteRetardo();
		}
		
	}

	private void recogerClienteRetardo() {
		if(!recogerClienteRetardoEjecucion)
			new RecogerClinteRetardoEjecucion().execute();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// While finishing, nothing is saved, not even the superclass state.
		if (!isFinishing()) {
			super.onSaveInstanceState(outState);
			outState.putBoolean("mostradaRecogida", mostradaRecogida);
		}

	}

	private void restoreValues(Bundle state) {
		// A null bundle means a first launch, so the flag is false and onCreate opens the pickup
		// screen.
		mostradaRecogida = state != null && state.getBoolean("mostradaRecogida");
		if (getServicio() != null) {
			getServicio().setAceptado(Boolean.TRUE);
			getBusinessBroker().setServicio(getServicio());
		}
	}

	@Override
	public void onClick(View v) {
		// All buttons are disabled first to block double taps. Call buttons, and destination or
		// pickup taps with nothing to show, re-enable them at once. Otherwise they come back when
		// a task's onPostExecute or onActivityResult runs.
		setEnabledButtons(false);
		switch (v.getId()) {
		case R.id.btnEnPorta:
			avisarLlegadaConTask();
			break;
		case R.id.btnNavegador:
			iniciarNavegador();
			break;
		case R.id.btnTrucarCentral:
			llamarCentral();
			setEnabledButtons(true);
			break;
		case R.id.btnTrucarClient:
			llamarCliente();
			setEnabledButtons(true);
			break;
		case R.id.btnIniciServei:
			recogerCliente();
			break;
		case R.id.btnCancelar:
			cancelarServicio();
			break;
		case R.id.btnPendientes:
			pendientes();
			break;
		case R.id.btnDestino:
			// Any exception, such as a missing service, only re-enables the buttons, so the screen
			// does not stay locked.
			try {
				if (!getServicio().getDestinos().isEmpty()) {
					informarDestinos();
				} else {
					setEnabledButtons(true);
				}
			} catch (Exception e) {
				setEnabledButtons(true);
			}
			break;
		case R.id.btnRecogida:
			try {
				if (getServicio().getRecogida() != null) {
					informarRecogida();
				} else {
					setEnabledButtons(true);
				}
			} catch (Exception e) {
				setEnabledButtons(true);
			}
			break;
		}
	}
	
	
	private void informacion() {
		Log.d("Ocupado", "informacion() ");
		Intent i = new Intent(this, Informaciones.class);
		setResult(Activity.RESULT_OK, i);
		BeanEstadoUtilLog.setIdEstadoTablet(BeanEstadoUtilLog.PANTALLA_INFORMACION);
		startActivityForResult(i, INTENT_INFORMACION);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "SCI onActivityResult: " + requestCode + ", " + resultCode);
		getActivityController().setAllowExecution(false);

		if (requestCode == 100) {
			getAplicacion().adjustVolume();
		}

		switch (requestCode) {
		// The occupied screen has ended. Its result code is forwarded and this activity closes,
		// unwinding the flow.
		case INTENT_OCUPADO:
			setResult(resultCode);
			finish();
			break;
		// Closes only if the cancel screen actually moved the taxi out of the dispatched state.
		// Otherwise the driver stays here.
		case INTENT_CANCELAR_SERVICIO:
			if (!getEstadoTaxiController().isDespachado()) {
				setResult(RESULT_CANCELED);
				finish();
			}
			break;
		// The first return from the pickup or destination screen builds the full layout. Control
		// then falls into the default handling.
		case INTENT_LUGAR:
			if (!mostradaRecogida) {
				configureActivity();
				mostradaRecogida = true;
			}
			// falls through
		default:
			// A child screen can return a "mensajebox" extra, which is handled like a taximeter
			// message; for example, "RECOGER_CLIENTE" starts the pickup. Data without that extra
			// does nothing, and no data re-checks the state.
			if (data != null) {
				String mensajeBox = data.getStringExtra("mensajebox");
				if (mensajeBox != null) {
					mensajeTaximetro(mensajeBox);
				}
			} else {
				actualizarEstado();
			}
		}
		setEnabledButtons(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is swallowed, so the driver cannot leave this screen without a state
		// change.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Do nothing!
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected String getUrlAyuda() {
		return "despachado";
	}

	private void configureActivity() {
		setContentView(R.layout.despachado);
		configureDisplay();
		configureButtons();
		configureEffects();
		configureDestinoButton();
		setEnabledButtons(true);
	}

	private void configureDisplay() {
		configureCabeceraPie();
		configureButtonPendientes();
	}

	/**
	 * Always hidden here. It is protected, so a subclass can override it.
	 */
	protected void configureButtonPendientes() {
		((Button) findViewById(R.id.btnPendientes)).setVisibility(View.INVISIBLE);
	}

	/**
	 * With no destinations the text turns grey, but onClick still handles the tap by re-enabling
	 * the buttons. With two or more destinations, " *" is appended to the current text.
	 */
	private void configureDestinoButton() {
		Button button = (Button) findViewById(R.id.btnDestino);
		if (getServicio() != null) {
			if (getServicio().getDestinos().isEmpty()) {
				button.setTextColor(Color.GRAY);
			} else if (getServicio().getDestinos().size() > 1) {
				button.setText(button.getText() + " *");
			}
		}
	}

	private void setEnabledButtons(boolean enabled) {
		// Does nothing unless btnEnPorta is found in the current layout, so calls made while the
		// placeholder layout is showing touch no buttons.
		if (findViewById(R.id.btnEnPorta) != null) {
			findViewById(R.id.btnEnPorta).setEnabled(enabled);
			findViewById(R.id.btnNavegador).setEnabled(enabled);
			findViewById(R.id.btnTrucarCentral).setEnabled(enabled);
			findViewById(R.id.btnTrucarClient).setEnabled(enabled);
			findViewById(R.id.btnCancelar).setEnabled(enabled);
			findViewById(R.id.btnDestino).setEnabled(enabled);
			findViewById(R.id.btnRecogida).setEnabled(enabled);
			findViewById(R.id.btnPendientes).setEnabled(enabled);
			// The visibility of btnIniciServei is recomputed from enabledLibreOcupadoButton on
			// every call. A NullPointerException here is logged and ignored.
			try {
				findViewById(R.id.btnIniciServei).setEnabled(enabled);
				findViewById(R.id.btnIniciServei).setVisibility(getAplicacion().enabledLibreOcupadoButton() ? View.VISIBLE : Button.INVISIBLE);
			} catch (NullPointerException e) {
				Log.w("Despachado", "SCI NullPointerException");
			}
		}
	}

	private void configureButtons() {
		// Recomputed after a successful arrival notice, since mostrarAvisoEnPuerta checks whether
		// a notice date is already stored.
		findViewById(R.id.btnEnPorta).setVisibility( mostrarAvisoEnPuerta() ? View.VISIBLE : View.INVISIBLE );
		findViewById(R.id.btnEnPorta).setOnClickListener(this);
		findViewById(R.id.btnNavegador).setOnClickListener(this);
		findViewById(R.id.btnTrucarCentral).setOnClickListener(this);
		findViewById(R.id.btnTrucarClient).setOnClickListener(this);
		findViewById(R.id.btnIniciServei).setOnClickListener(this);
		findViewById(R.id.btnCancelar).setOnClickListener(this);
		findViewById(R.id.btnPendientes).setOnClickListener(this);
		findViewById(R.id.btnDestino).setOnClickListener(this);
		findViewById(R.id.btnRecogida).setOnClickListener(this);
	}

	private boolean mostrarAvisoEnPuerta() {
		// The null checks come before each dereference, so a missing service or client gives false
		// instead of an exception.
		return !BeanFlota.isNoVerAvisoEnPuerta() && //Sin settings
			   ( getServicio()!=null && //Hay servicio asignado
				getServicio().getCliente() != null && //Cliente informado
				getServicio().getCliente().getAvisoEnPuerta().equals(Boolean.TRUE) && //Cliente requiere AvisoEnPuerta
				getServicio().getFechaAvisoEnPuerta() == null); //Cliente no ha avisado
	}

	private void configureEffects() {
		getActivityController().buttonEffect(findViewById(R.id.btnEnPorta));
		getActivityController().buttonEffect(findViewById(R.id.btnNavegador));
		getActivityController().buttonEffect(findViewById(R.id.btnTrucarCentral));
		getActivityController().buttonEffect(findViewById(R.id.btnTrucarClient));
		getActivityController().buttonEffect(findViewById(R.id.btnIniciServei));
		getActivityController().buttonEffect(findViewById(R.id.btnCancelar));
		getActivityController().buttonEffect(findViewById(R.id.btnPendientes));
		getActivityController().buttonEffect(findViewById(R.id.btnDestino));
		getActivityController().buttonEffect(findViewById(R.id.btnRecogida));
	}

	/**
	 * Only one task runs at a time; a request made while a task is running is dropped.
	 */
	private void recogerCliente() {
		if (!isRunningTask()) {
			runTask(new RecogerClienteTask());
		}
	}

	/**
	 * The occupied screen's result comes back as INTENT_OCUPADO and ends this activity.
	 */
	private void ocupado() {
		intentOcupado = new Intent(this, Ocupado.class);
		setResult(Activity.RESULT_OK, intentOcupado);
		startActivityForResult(intentOcupado, INTENT_OCUPADO);
	}

	private void avisarLlegada() {
		if (getEstadoTaxiController().avisarEnPuerta()) {
			configureButtons();
		} else {
			getActivityController().aviso(getString(R.string.error), getString(R.string.error_avisar_llegada));
		}
		setEnabledButtons(true);
	}

	private void avisarLlegadaConTask() {
		if (!isRunningTask()) {
			runTask(new AvisarLlegadaTask());
		}
	}

	private void cancelarServicio() {
		Intent i = new Intent(this, CancelarServicio.class);
		setResult(Activity.RESULT_OK, i);
		startActivityForResult(i, INTENT_CANCELAR_SERVICIO);
	}

	private void informarRecogida() {
		Intent i = new Intent(this, MostrarRecogida.class);
		setResult(Activity.RESULT_OK, i);
		startActivityForResult(i, INTENT_LUGAR);
	}

	private void informarDestinos() {
		Intent i = new Intent(this, MostrarDestinos.class);
		setResult(Activity.RESULT_OK, i);
		startActivityForResult(i, INTENT_LUGAR);
	}

	/**
	 * Request 101 falls to the default handling on return. Buttons are re-enabled at once because
	 * nothing waits on the navigator.
	 */
	private void iniciarNavegador() {
		Intent intent = navigationIntent(getServicio().getRecogida());
		startActivityForResult(intent, 101);
		setEnabledButtons(true);
	}

	private void pendientes() {
		Intent i = new Intent(this, ListaPendientes.class);
		setResult(Activity.RESULT_OK, i);
		startActivityForResult(i, INTENT_PENDIENTES);
	}

	@Override
	public void actualizarEstado() {
		if (getEstadoTaxiController().isEnItinerancia() || getEstadoTaxiController().isOcupado() || getEstadoTaxiController().isAPagar()) {
			Log.i(TAG, "SCI actualizarEstado() ocupado()");
			if(!recogerClienteRetardoEjecucion)
				ocupado();
		} else if (getServicio() == null || getEstadoTaxiController().isAnulado() || getEstadoTaxiController().isSancionado() || getEstadoTaxiController().isDesconectado() || getEstadoTaxiController().isLibre() || getEstadoTaxiController().isInfluenciaParada() || getEstadoTaxiController().isFueraArea() || getEstadoTaxiController().isEnParada()) {
			setResult(Activity.RESULT_OK);
			finish();
		} else {
			configureCabeceraPie();
			configureButtonPendientes();
		}
	}

	@Override
	public void aceptarServicio() {
		// RESULT_FIRST_USER differs from the OK and CANCELED results used elsewhere here, so the
		// caller can tell this exit apart.
		setResult(Activity.RESULT_FIRST_USER);
		finish();
	}

	@Override
	public void cambioEstadoTaximetro() {
		actualizarEstado();
	}

	@Override
	public void consultarEstadoTaximetro(String estado) {
		// Any reported state starts a pickup. EnItinerancia, by contrast, requires the occupied
		// state.
		Log.i(TAG, "SCI consultarEstadoTaximetro() : estado" + estado);
		recogerCliente();
	}

	@Override
	public void mensajeTaximetro(String mensaje) {
		Log.i(TAG, "SCI mensajeTaximetro() : mensaje" + mensaje);
		// Only "RECOGER_CLIENTE" acts; any other message is just logged.
		if (mensaje.equals("RECOGER_CLIENTE")) {
			recogerCliente();
		}
	}

	@Override
	public void cambioUbicacion() {
        // The start button is hidden while a taximeter is connected; the state is then
        // re-evaluated.
        findViewById(R.id.btnIniciServei).setVisibility( 
                getAplicacion().isTaximeterConnected() ? View.INVISIBLE : View.VISIBLE );
	                
	    actualizarEstado();
	}

	private double getMetrosHastaRecogida() {
		List<Address> address =null;
		String direccion= null;
		Geocoder coder = null;
		Location lugarActual = null;
		try {
			lugarActual = getAplicacion().getLocation();
	        Recogida recogida = getServicio().getRecogida();
	        Locale miLocale = new Locale("es", "ES");
	        coder = new Geocoder(this,miLocale);
	        direccion = recogida.getVia()+" "+recogida.getNumero() +", "+recogida.getPoblacion();
	        Log.d("CancelarServicio", "direccion: "+direccion+
	       		 ", latitud: "+recogida.getLatitud()+
	       		 ", longitud:"+recogida.getLongitud());
		}catch(Exception e){
			
		}
		try {
        	address = coder.getFromLocationName(direccion, 20);
		} catch (IOException e) {
			e.printStackTrace();
		} catch(Exception e){
			
		}
        if(address==null){
        	return 0;
        }
        try{
	        Address location=address.get(0);
	        
			Double latitudServicio = location.getLatitude();
			Double longitudServicio = location.getLongitude();
		
			Location locationCliente = new Location("Recogida");
			locationCliente.setLatitude(latitudServicio);
			locationCliente.setLongitude(longitudServicio);
		
			return lugarActual.distanceTo(locationCliente);
        }catch(Exception e){
        	Log.e("Despachado", "getMetrosHastaRecogida() error en direccion" + e.getMessage());
        	return 0;
        }
	}
	

	/**
	 * Runs the controller's pickup off the UI thread and reports "OK" or "KO". onPostExecute
	 * handles the outcome on the UI thread.
	 */
	public class RecogerClienteTask extends AsyncTask<String, String, String> {

		public RecogerClienteTask(){
			// Set in the constructor, on the UI thread, so the flag is already true before
			// execute() is called. It is cleared in onPostExecute or onCancelled.
			recogerClienteRetardoEjecucion = true;
		}
		
		@Override
		protected String doInBackground(String... params) {
			return getEstadoTaxiController().recogerCliente() ? "OK" : "KO";
		}

		@Override
		protected void onPostExecute(String result) {
			// On failure an error is shown and the buttons come back. On success the occupied
			// screen opens, and the buttons stay disabled until it returns.
			if (!result.equals("OK")) {
				getActivityController().aviso(getString(R.string.error), getString(R.string.error_pasar_ocupado));
				setEnabledButtons(true);
			} else {
				Log.i(TAG, "SCI recogerClienteTask() ocupado()");
				ocupado();
				
			}
			// Cleared in both outcomes. endTask then frees the slot that isRunningTask checks.
			recogerClienteRetardoEjecucion = false;
			hideDialog();
			endTask();
			
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			recogerClienteRetardoEjecucion = false;
		}
		
		@Override
		protected void finalize() throws Throwable {
			super.finalize();
		}
	}
	
	/**
	 * Waits 5 seconds and then requests a pickup. The flag covers the wait, so actualizarEstado
	 * does not open the occupied screen meanwhile.
	 */
	public class RecogerClinteRetardoEjecucion extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			// Set in onPreExecute, on the UI thread, before the background wait begins.
			recogerClienteRetardoEjecucion = true;
		}
		
		@Override
		protected String doInBackground(String... params) {
			try {
				// An interrupted sleep is ignored and the pickup is still attempted.
				Thread.sleep(5000L);
				
			} catch (InterruptedException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Cleared just before recogerCliente. That call sets it again only if it creates a new
			// RecogerClienteTask; if another task is running, it stays false.
			recogerClienteRetardoEjecucion = false;
				recogerCliente();
				
			
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			recogerClienteRetardoEjecucion = false;
		}
		
		@Override
		protected void finalize() throws Throwable {
			super.finalize();
		}
		
	}
	
	/**
	 * Sends the arrival notice off the UI thread. On success configureButtons recomputes the
	 * arrival button's visibility; on failure an error is shown.
	 */
	public class AvisarLlegadaTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			return getEstadoTaxiController().avisarEnPuerta() ? "OK" : "KO";
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equals("OK")) {
				configureButtons();
			} else {
				getActivityController().aviso(getString(R.string.error), getString(R.string.error_avisar_llegada));
			}
			setEnabledButtons(true);
			hideDialog();
			endTask();
		}

	}

}
