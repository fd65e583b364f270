package info.jalvorix.taxi.ui.parada;

import android.app.Activity;
import android.widget.TextView;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.ui.util.AceptarCancelar;

/**
 * Confirmation dialog whose question comes from the "titulo" extra. It closes with RESULT_FIRST_USER when a
 * service arrives or the meter changes.
 */
public class AceptarSalida extends AceptarCancelar {

	@Override
	protected void configure() {
		TextView txtPregunta = (TextView) findViewById(R.id.titulo_subtitulo);
		txtPregunta.setText(getIntent().getExtras().getString("titulo"));				
	}

	@Override
	protected int getContentView() {
		return R.layout.desubicar_parada;
	}

	@Override
	public void aceptarServicio() {
		setResult(RESULT_FIRST_USER);
		finish();
	}

	@Override
	public void cambioEstadoTaximetro() {
		setResult(RESULT_FIRST_USER);
		finish();
	}

	@Override
	public void actualizarEstado() {
		if (salirOpcion()) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else if (getServicio() != null) {
			aceptarServicio();
		} else {
			// While the taxi is sancionado, the base refresh is skipped and the dialog stays open.
			if (!getEstadoTaxiController().isSancionado()) {
				super.actualizarEstado();
			}
		}
	}	
}
