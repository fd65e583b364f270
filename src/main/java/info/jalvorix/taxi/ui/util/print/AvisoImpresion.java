package info.jalvorix.taxi.ui.util.print;

import android.widget.Button;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.ui.util.AvisoPantallaCompleta;

/**
 * Pantalla de aviso a pantalla completa.
 */
public class AvisoImpresion extends AvisoPantallaCompleta {
	/**
	 * The intent extra key for the print result. If the extra is missing, getBoolean returns false
	 * and the failure message is shown.
	 */
	public static final String OK = "ok";

	@Override
	protected void configureDisplay() {
		super.configureDisplay();
		Button btn = (Button)findViewById(R.id.btnAceptar);
		btn.setText(R.string.aceptar);
	}
	/**
	 * Tomar el mensaje a traves de un campo del Intent de entrada.
	 * @see info.jalvorix.taxi.ui.util.AvisoPantallaCompleta#getDescripcion()
	 */

	@Override
	protected String getDescripcion() {
		boolean ok = getIntent().getExtras().getBoolean(AvisoImpresion.OK);
		
		// The text is the base description in upper case, a blank line, then the success or
		// failure text.
		StringBuffer aviso = new StringBuffer(super.getDescripcion().toUpperCase());
		aviso.append("\n\n");
		aviso.append(getString(ok?R.string.impresion_correcta:R.string.impresion_incorrecta));
		return aviso.toString();
	}
	
}
