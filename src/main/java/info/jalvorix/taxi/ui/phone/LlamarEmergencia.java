package info.jalvorix.taxi.ui.phone;

import android.widget.TextView;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.ui.util.AceptarCancelar;

public class LlamarEmergencia extends AceptarCancelar {

	@Override
	protected int getContentView(){
		return R.layout.aviso_pantalla_completa;
	}

	@Override
	protected void configure() {
		((TextView) findViewById(R.id.titulo_subtitulo)).setText(getString(R.string.emergencia_titulo));
	}
	
	
	/**
	 * A state update returns RESULT_OK. Service, stop and taximeter events return RESULT_FIRST_USER, so the caller
	 * can tell them apart.
	 */
	@Override
	public void actualizarEstado() {
		setResult(RESULT_OK);
		finish();
	}
	
	@Override
	public void aceptarServicio() {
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

}
