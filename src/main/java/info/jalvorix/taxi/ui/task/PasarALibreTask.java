/*
 * Switches the taxi to free in the background. The constructor raises the controller's
 * changing-state flag. doInBackground first calls pasarAPagar(false), then loops once a second for
 * at most 5 seconds: it asks for the free state, refreshes the position while a session is open,
 * and stops as soon as the business broker has no service. onPostExecute closes the dialog,
 * broadcasts the state change unless the loop timed out, and lowers the flags.
 */
package info.jalvorix.taxi.ui.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import info.jalvorix.taxi.TaxiApplication;
import info.jalvorix.taxi.persist.BeanEstado;
import info.jalvorix.taxi.persist.IrACobrar;
import info.jalvorix.taxi.service.SensoresService;
import info.jalvorix.taxi.util.error.Log;

public class PasarALibreTask extends AsyncTask<String, String, String> {
	private static final String TAG = "PasarALibreTask";
	private static final boolean D = true;

	private ProgressDialog pd;
	private TaxiApplication aplicacion;
	private boolean canceled;
	
	public PasarALibreTask(TaxiApplication aplicacion, ProgressDialog pd) {
		super();
		this.aplicacion = aplicacion;
		this.pd = pd;
		this.aplicacion.getEstadoTaxiController().setCambiandoLibreOcupado(true);
	}

	@Override
	protected String doInBackground(String... params) {
		aplicacion.setAsyncTaskRunning(true);
		canceled = false;
		long from = System.currentTimeMillis();
		this.aplicacion.getEstadoTaxiController().pasarAPagar(false);
		// Starting at 10 makes the first pass call pasarALibre. The next call would need ten more
		// one-second passes, about 10 s, so the 5 s limit ends the loop first and the call happens
		// at most once.
		int i=10;
		while (true) {
			Log.i(TAG,"Time "+ System.currentTimeMillis());
			// Bucle para intentar pasar a libre durante 5 segundos
			if (System.currentTimeMillis() - from > 5000L ) {
				// Marks a timeout so onPostExecute skips the state-change broadcast.
				canceled = true;
				return null;
			}
			
			//Cada 10 segundos llamamos al método pasar a libre
			if (i == 10) {
				//si no tenemos el cobrar . Llamamos al método pasar a libre
				if (!IrACobrar.isCobrar()) {
					Log.w(TAG, "llamada al método pasar a libre");
					this.aplicacion.getEstadoTaxiController().pasarALibre(true);
				}
				i = 0;
			}
			else {
				Log.w(TAG, "no llamada al método pasar a libre,i="+i);
				i++;
			}
				
			
			if (this.aplicacion.getEstadoTaxiController().isIniciadaSesion())
				this.aplicacion.getCoreConnector().actualizarPosicion();
			
			// No service left means the change went through; returning with canceled still false
			// lets onPostExecute broadcast.
			if (aplicacion.getBusinessBroker().getServicio() == null) {
				return null;
			}
			try {
				Thread.sleep(1000); 
			} catch (InterruptedException e) {
				// Ignorar
			}
			Log.i(TAG,"Time "+ System.currentTimeMillis());
		}
	}

	@Override
	protected void onPostExecute(String result) {
		Log.i(TAG,"CARLOS: finaliza PasarALibreTask "+ System.currentTimeMillis());
		if (pd.isShowing())
			try {
				pd.dismiss();
			} catch (Exception e) {
			}

		if (!canceled)
			aplicacion.sendAction(SensoresService.ACTION_CAMBIO_ESTADO_TAXISTA);
		aplicacion.setAsyncTaskRunning(false);
		BeanEstado.setCambiandoALibre(false);
		this.aplicacion.getEstadoTaxiController().setCambiandoLibreOcupado(false);
	}

}
