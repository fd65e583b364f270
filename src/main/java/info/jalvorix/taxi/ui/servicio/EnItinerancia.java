/*
 * Runs the service screen while the taxi is in the itinerancia state, offering navigation, arrival
 * notice, calls, pickup, cancellation, and pickup and destination details. Unlike Despachado, it
 * calls the state controller directly on the UI thread and has no pickup delay or in-flight flag.
 * When the state becomes occupied, whether already at creation, by the button or by a taximeter
 * callback, it opens the occupied screen. When that screen returns, this activity finishes with
 * its result. States in which the service no longer applies finish it with RESULT_OK.
 */
package info.jalvorix.taxi.ui.servicio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.ui.BaseActivity;
import info.jalvorix.taxi.util.http.ParametrosComunicaciones;
import info.jalvorix.taxi.util.sensor.taximetro.Taximetro;

public class EnItinerancia extends BaseActivity implements ParametrosComunicaciones {
	
	/**
	 * These values are only meaningful inside this activity; they differ from Despachado's codes
	 * for the same screens.
	 */
	private static final int INTENT_OCUPADO = 1;
	private static final int INTENT_CANCELAR_SERVICIO = 2;
	private static final int INTENT_LUGAR = 4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.en_itinerancia);
		
		// An absent or finished service closes the screen at once.
		if (getServicio() == null || getServicio().getFinalizado().equals(Boolean.TRUE)) {
			setResult(RESULT_OK);
			finish();
		} else {
			configureDisplay();
			configureButtons();
			configureEffects();
			// Already occupied at creation, so it goes straight to the occupied screen.
			if (getEstadoTaxiController().isOcupado()) {
				ocupado();
			}
		}
		
	}
	

	@Override
	public void onClick(View v) {
		// Buttons are not disabled before handling here, so the setEnabledButtons(true) calls only
		// restore the current state.
		switch (v.getId()) {
		case R.id.btnEnPorta:
			avisarLlegada();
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
			anularServicio();
			break;
		case R.id.btnDestino:
			// With no destinations, or no pickup below, the tap does nothing.
			if (!getServicio().getDestinos().isEmpty()) {
				informarDestinos();
			}
			break;
		case R.id.btnRecogida:
			if (getServicio().getRecogida() != null) {
				informarRecogida();
			}
			break;
		}	
		
	}

	private void iniciarNavegador() {
		Intent intent = navigationIntent(getServicio().getRecogida());
		startActivityForResult(intent, 101);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("EnItinerancia", "onActivityResult");
		getActivityController().setAllowExecution(false);
		
		switch (requestCode) {
		case INTENT_OCUPADO:
			setResult(resultCode);
			finish();
			break;
		case INTENT_CANCELAR_SERVICIO:
			// Stays open unless the cancel screen moved the taxi out of itinerancia.
			if (!getEstadoTaxiController().isEnItinerancia()) {
				setResult(RESULT_CANCELED);
				finish();
			}
			break;
		default:
			// A "mensajebox" extra is handled as a taximeter message; no data re-checks the state.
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
		// The back key is swallowed, so leaving requires a state change.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//Do nothing!
			return false;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	private void avisarLlegada() {
		if (getEstadoTaxiController().avisarEnPuerta()) {
			configureButtons();
		} else {
			getActivityController().aviso(getString(R.string.error), getString(R.string.error_avisar_llegada));
		}
		setEnabledButtons(true);
	}

	private void recogerCliente() {
		// Runs synchronously on the UI thread. Success opens the occupied screen; failure shows an
		// error.
		if (getEstadoTaxiController().recogerCliente()) {
			ocupado();
		} else {
			getActivityController().aviso(getString(R.string.error), getString(R.string.error_pasar_ocupado));
			setEnabledButtons(true);
		}
	}

	private void ocupado() {
		Intent i = new Intent(this, Ocupado.class);
		setResult(Activity.RESULT_OK, i);
		startActivityForResult(i, INTENT_OCUPADO);
	}
	
	private void anularServicio() {
		Intent i = new Intent(this, CancelarServicio.class);
		setResult(Activity.RESULT_OK, i);
		startActivityForResult(i, INTENT_CANCELAR_SERVICIO);
	}
	
	private void informarRecogida() {
		Intent i = new Intent(this, MostrarRecogida.class);
		startActivityForResult(i, INTENT_LUGAR);
	}

	private void informarDestinos() {
		Intent i = new Intent(this, MostrarDestinos.class);
		startActivityForResult(i, INTENT_LUGAR);
	}
	
	protected void configureDisplay() {
		configureCabeceraPie();
	}
	
	private void setEnabledButtons(boolean enabled) {
		findViewById(R.id.btnNavegador).setEnabled(enabled);
		findViewById(R.id.btnEnPorta).setEnabled(enabled);
		findViewById(R.id.btnTrucarCentral).setEnabled(enabled);
		findViewById(R.id.btnTrucarClient).setEnabled(enabled);
		findViewById(R.id.btnIniciServei).setEnabled(enabled);
		findViewById(R.id.btnCancelar).setEnabled(enabled);
		findViewById(R.id.btnDestino).setEnabled(enabled);
		// With a taximeter connected, btnRecogida is hidden instead of toggled, and this method
		// never makes it visible again.
		if ( getAplicacion().isTaximeterConnected() ) {
		    findViewById(R.id.btnRecogida).setVisibility( View.INVISIBLE );
		} else {
		    findViewById(R.id.btnRecogida).setEnabled(enabled);
		}
	}
	
	private void configureButtons() {
		findViewById(R.id.btnEnPorta).setVisibility( mostrarAvisoEnPuerta() ? View.VISIBLE : View.INVISIBLE );
		findViewById(R.id.btnNavegador).setOnClickListener(this);
		findViewById(R.id.btnEnPorta).setOnClickListener(this);
		findViewById(R.id.btnTrucarCentral).setOnClickListener(this);
		findViewById(R.id.btnTrucarClient).setOnClickListener(this);
		findViewById(R.id.btnIniciServei).setOnClickListener(this);
		findViewById(R.id.btnCancelar).setOnClickListener(this);
		findViewById(R.id.btnDestino).setOnClickListener(this);
		findViewById(R.id.btnRecogida).setOnClickListener(this);
	}

	private void configureEffects() {
		getActivityController().buttonEffect(findViewById(R.id.btnNavegador));
		getActivityController().buttonEffect(findViewById(R.id.btnEnPorta));
		getActivityController().buttonEffect(findViewById(R.id.btnTrucarCentral));
		getActivityController().buttonEffect(findViewById(R.id.btnTrucarClient));
		getActivityController().buttonEffect(findViewById(R.id.btnIniciServei));
		getActivityController().buttonEffect(findViewById(R.id.btnCancelar));
		getActivityController().buttonEffect(findViewById(R.id.btnDestino));
		getActivityController().buttonEffect(findViewById(R.id.btnRecogida));
	}
	
	private boolean mostrarAvisoEnPuerta() {
		// Unlike Despachado, the fleet setting is not consulted. The button shows only when the
		// client requires an arrival notice and none has been sent.
		return getServicio().getCliente().getAvisoEnPuerta().equals(Boolean.TRUE) &&
			   getServicio().getFechaAvisoEnPuerta() == null;
	}

	@Override
	public void actualizarEstado() {
		// There is no in-flight pickup check here; any occupied or to-pay state opens the occupied
		// screen.
		if (getEstadoTaxiController().isOcupado() || getEstadoTaxiController().isAPagar()) {
			ocupado();
		} else if (getServicio() == null || 
				getEstadoTaxiController().isAnulado() ||
				getEstadoTaxiController().isSancionado() || 
				getEstadoTaxiController().isDesconectado() || 
				getEstadoTaxiController().isLibre() || 
				getEstadoTaxiController().isInfluenciaParada() || 
				getEstadoTaxiController().isFueraArea() || 
				getEstadoTaxiController().isEnParada()) {
			setResult(RESULT_OK);
			finish();
		} else {
			configureCabeceraPie();
		}
	}

	@Override
	public void cambioEstadoTaximetro() {
		// Example: a taximeter change while the controller already reports occupied triggers
		// recogerCliente, which then opens the occupied screen.
		if (getEstadoTaxiController().isOcupado()) {
			recogerCliente();
		}
	}

	@Override
	public void consultarEstadoTaximetro(String estado) {
		// Only the taximeter's occupied state starts a pickup; other states are ignored.
		if (estado.equals(Taximetro.ESTADO_OCUPADO)) {
			recogerCliente();
		}
	}

}
