/*
 * Tells the driver that the current service was cancelled, using the estado controller's flag so
 * the notice is shown once. The text comes from the "titulo" extra or a string resource. A red
 * notice to switch the taximeter to free is added when a taximeter is connected and the taxi is
 * occupied. The screen closes with RESULT_OK once the service is no longer cancelled, and with
 * RESULT_FIRST_USER on the other events.
 */
package info.jalvorix.taxi.ui.servicio;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.persist.BeanEstado;
import info.jalvorix.taxi.persist.BeanServicio;
import info.jalvorix.taxi.ui.util.AceptarCancelar;

public class InformarAnulacionServicio extends AceptarCancelar {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// finish() does not return, so the flag is still set and super.onCreate still builds the
		// screen before it closes.
		if ( getEstadoTaxiController().isMostradoAnulacion() )
			finish();
		
		getEstadoTaxiController().setMostradoAnulacion(true);

		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected int getContentView() {
		return R.layout.informar_anulacion_servicio;
	}

	@Override
	protected void startCountDownTimer(long millisInFuture,long countDownInterval) {}

     @Override
     protected void configure() {
        String avisoApagaTaxime="";
        String descripcion = "";

        if (getIntent().getExtras() != null) {
            descripcion = getIntent().getExtras().getString("titulo");
            Log.w("InformarAnulacion","motivo  getExtras() != null descripción: "+descripcion);



        } else {
            // Without extras, a controller that has no motivo takes the one stored in
            // BeanServicio; the text shown is the same resource in both branches.
            if (getEstadoTaxiController().getMotivo() == null) {
                Log.w("InformarAnulacion","motivo extras==null y motivo==null movito en BeanServicio:"+ BeanServicio.getMotivo());
                getEstadoTaxiController().setMotivo(BeanServicio.getMotivo());
                descripcion = getString(R.string.informacion_servicio_anulado2);


            } else {
                descripcion = getString(R.string.informacion_servicio_anulado2);
            }
            Log.w("InformarAnulacion","motivo getExtras() == null descripción: "+descripcion);
        }
         if (getAplicacion().hasTaximeterConnected()&&BeanEstado.isOcupado()) {
                  avisoApagaTaxime="<br/> PASA A LIBRE EL TAXÍMETRO";

         }
         ((TextView) findViewById(R.id.titulo_subtitulo)).setText(Html.fromHtml(descripcion + "<font color=\"#FF0000\">" +avisoApagaTaxime+ "</font>"));


    }

	@Override
	protected void aceptar() {
		super.aceptar();
	}
	
	@Override
	public void actualizarEstado() {
		if ( !getEstadoTaxiController().isAnulado() ) {
			setResult(RESULT_OK);
			finish();
		}
	}
	
	/** Aceptamos el servicio. */
	public void aceptarServicio()
	{
		// RESULT_FIRST_USER lets callers tell these closings apart from
		// RESULT_OK.
		setResult(RESULT_FIRST_USER);
		finish();
	}
	
	/** Hay cambios en el taxímetro. */
	public void cambioEstadoTaximetro()
	{
		setResult(RESULT_FIRST_USER);
		finish();
	}
	
	public void aceptarParada(){
		setResult(RESULT_FIRST_USER);
		finish();
	}
	
}
