package info.jalvorix.taxi.ui.consultas;

import android.widget.TextView;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.ui.util.AceptarCancelar;

/**
 * Confirmation screen titled from the "titulo" extra; every accept path closes it with result code
 * RESULT_FIRST_USER.
 */
public class AceptarPendiente extends AceptarCancelar {

	protected void configure() {
		TextView titulo = (TextView) findViewById(R.id.titulo_subtitulo);
		titulo.setText(getIntent().getExtras().getString("titulo"));
	}

	protected int getContentView() {
		return R.layout.desubicar_parada;
	}

	public void aceptarServicio() {
		setResult(RESULT_FIRST_USER);
		finish();
	}

	public void aceptarParada() {
		setResult(RESULT_FIRST_USER);
		finish();
	}

	public void cambioEstadoTaximetro() {
		setResult(RESULT_FIRST_USER);
		finish();
	}
}
