package info.jalvorix.taxi.ui.servicio;

import android.widget.TextView;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.ui.util.AceptarCancelar;

public class AceptarAnulacionServicio extends AceptarCancelar {

	/**
	 * Configura los parámetros de la activity
	 */
	@Override
	protected void configure() {
		((TextView) findViewById(R.id.titulo_subtitulo)).setText(getIntent().getExtras().getString("titulo"));
	}

        @Override
        protected int getContentView(){
            return R.layout.desubicar_parada;
        }

        /**
         * A taximeter change closes the dialog with RESULT_FIRST_USER, which differs from RESULT_OK.
         */
        @Override
        public void cambioEstadoTaximetro() {
            setResult(RESULT_FIRST_USER);
            finish();
        }

}
