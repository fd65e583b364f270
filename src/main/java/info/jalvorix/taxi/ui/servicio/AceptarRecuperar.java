/*
 * Confirmation screen on the desubicar_parada layout whose subtitle is the "titulo" intent extra;
 * any taximeter change closes it with RESULT_FIRST_USER.
 */
package info.jalvorix.taxi.ui.servicio;

import android.widget.TextView;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.ui.util.AceptarCancelar;

public class AceptarRecuperar extends AceptarCancelar {

	@Override
	protected void configure() {
		((TextView)findViewById(R.id.titulo_subtitulo)).setText(getIntent().getExtras().getString("titulo"));
		
	}
	
	@Override
	protected int getContentView() {
		return R.layout.desubicar_parada;
	}

	@Override
	public void cambioEstadoTaximetro() {
		// Any taximeter change closes the dialog with RESULT_FIRST_USER.
		setResult(RESULT_FIRST_USER);
		finish();
	}
}
