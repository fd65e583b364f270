/*
 * Switches the taxi to occupied. The constructor marks it occupied and raises the changing-state
 * flag; doInBackground calls pasarAOcupado(false, false) and keeps the action name it returns;
 * onPostExecute closes the dialog, broadcasts that action and clears the flags.
 */
package info.jalvorix.taxi.ui.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import info.jalvorix.taxi.TaxiApplication;
import info.jalvorix.taxi.persist.BeanEstado;

public class PasarAOcupadoTask extends AsyncTask<String, String, String> {

	private TaxiApplication aplicacion;
	private ProgressDialog pd;
	
	/**
	 * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it on the UI
	 * thread.
	 */
	private String action = null;
	
	public PasarAOcupadoTask(TaxiApplication aplicacion, ProgressDialog pd) {
		super();
		BeanEstado.setOcupado(true);
		this.aplicacion = aplicacion;
		this.pd = pd;
		this.aplicacion.getEstadoTaxiController().setCambiandoLibreOcupado(true);
	}

	@Override
	protected String doInBackground(String... params) {
		aplicacion.setAsyncTaskRunning(true);
		action = aplicacion.getEstadoTaxiController().pasarAOcupado(false, false);
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		if (pd.isShowing())
			try {
				pd.dismiss();
			} catch (Exception e) {
			}
		aplicacion.sendAction(action);
		aplicacion.setAsyncTaskRunning(false);
		BeanEstado.setCambiandoAOcupado(false);
		this.aplicacion.getEstadoTaxiController().setCambiandoLibreOcupado(false);
	}

}
