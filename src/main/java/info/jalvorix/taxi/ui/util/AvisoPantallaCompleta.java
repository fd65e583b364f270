/*
 * Aviso variant with its own layout that calls configureCabeceraPie after the base texts are
 * filled.
 */
package info.jalvorix.taxi.ui.util;

import info.jalvorix.taxi.R;

public class AvisoPantallaCompleta extends Aviso {
	
	@Override
	protected int getContentView(){
		return R.layout.aviso_pantalla_completa;
	}
	
	@Override
	protected void configureDisplay(){
		super.configureDisplay();
		configureCabeceraPie();
	}
}
