/*
 * Notice screen that shows the "titulo" extra and closes with RESULT_FIRST_USER when a service
 * arrives or the meter changes. A "motivo" of "apagar_taximetro" sets the base screen's
 * cancelaPorEncendido flag.
 */
package info.jalvorix.taxi.ui.parada;

import android.app.Activity;
import android.widget.TextView;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.ui.util.Aceptar;

/**
 * Notice screen driven by the "titulo" and "motivo" extras; it closes with RESULT_FIRST_USER on a service or a
 * meter change.
 */
public class ForzarSalida extends Aceptar {

	@Override
	protected int getContentView() {
		return R.layout.forzar_salida;
	}

	@Override
	protected void configure() {
		try {
			String motivo = getIntent().getExtras().getString("motivo");
			((TextView) findViewById(R.id.titulo_subtitulo)).setText(getIntent().getExtras().getString("titulo"));
			// With no motivo extra, equals throws after the title is set, and the catch leaves
			// cancelaPorEncendido unchanged.
			if (motivo.equals("apagar_taximetro")) {
				cancelaPorEncendido = true;
			}
		} catch (Exception e) {
			
		}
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
		} else if (getServicio() == null && !getEstadoTaxiController().isSancionado()) {
			super.actualizarEstado();
		}
	}	
}
