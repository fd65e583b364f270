package info.jalvorix.taxi.ui.parada;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.ui.util.AceptarCancelar;

public class AceptarParada extends AceptarCancelar {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A taxi that already holds a turn at the stand has nothing to accept, so the dialog
		// closes with RESULT_CANCELED before it is used.
		if (getEstadoTaxiController().isEnParada() && getEstadoTaxiController().tieneTurnoParada()) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else {
			actualizarEstado();
		}
	}

	@Override
	protected void configure() {
		TextView txtPregunta = (TextView) findViewById(R.id.titulo_subtitulo);
		txtPregunta.setText(getString(R.string.confirmacion_aceptar_parada) + " " + getEstadoTaxiController().getParada());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Whatever the child screen returns is passed on unchanged to the caller.
		setResult(resultCode, data);
		finish();
	}

	@Override
	protected boolean alarm() {
		return false;
	}

	@Override
	public void cambioUbicacion() {
		super.cambioUbicacion();
		actualizarEstado();
	}

	@Override
	public void actualizarEstado() {
		// Closing codes are RESULT_CANCELED when the taxi is off the stand and no countdown pause
		// is running and no service is held, RESULT_OK once a turn is held, and RESULT_FIRST_USER when a service arrives.
		if (!getEstadoTaxiController().isEnParada() && !getEstadoTaxiController().isPausaCuentaAtras() && getServicio() == null) {
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}
		if (getEstadoTaxiController().isEnParada() && getEstadoTaxiController().tieneTurnoParada()) {
			setResult(Activity.RESULT_OK);
			finish();
		} else if (getServicio() != null) {
			aceptarServicio();
		} else {
			super.actualizarEstado();
		}
	}

	@Override
	public void aceptarServicio() {
		// RESULT_FIRST_USER is the code EnParada forwards as a forced exit when a service takes over.
		setResult(RESULT_FIRST_USER);
		finish();
	}

	@Override
	public void cambioEstadoTaximetro() {
		// Starting the meter by hand makes this question moot, so the dialog is cancelled.
		if (getEstadoTaxiController().isServicioADedo()) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}

}
