/*
 * Drives a Bluetooth taximeter and printer through the HALE TPD library. connect() builds the
 * HALETPD for the device whose MAC is stored in the application variables, registers the print
 * listener and creates the print queue. It must run after setSensorService, because it reads the
 * application and context through the service. While connected, a single-thread scheduler polls
 * the taximeter every 500 ms and turns changes to free or hired into actions sent through the
 * sensor service, forwarding trip amounts when a hired trip ends. The static connect flag, set by
 * the connection callbacks, gates polling and decides whether the async tasks restart it.
 */
package info.jalvorix.taxi.util.sensor.taximetro.hale;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.AsyncTask;

import at.hale.androidbtglobal.TaximeterState;
import at.hale.androidbtglobal.TripData;
import at.hale.haleandroidBTTPD.BackgroundTasks.HALETPD;
import at.hale.haleandroidBTTPD.BackgroundTasks.ITPDListener;
import at.hale.haleandroidBTTPD.BackgroundTasks.JobError;

import info.jalvorix.taxi.TaxiApplication;
import info.jalvorix.taxi.business.BusinessBroker;
import info.jalvorix.taxi.business.EstadoTaxiController;
import info.jalvorix.taxi.persist.IrACobrar;
import info.jalvorix.taxi.service.SensoresService;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.sensor.taximetro.BluetoothConstants;
import info.jalvorix.taxi.util.sensor.taximetro.TaximetroDriverSensor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 
 * Esta clase es la encargada de crear el sensor correspondiente a la interfaz taximetro 
 * y gestionar la inicialización, impresión y desconexión.
 * 
 */

public class HaleSensor  implements TaximetroDriverSensor, BluetoothConstants {

	private static final boolean D = true;
	private static final String TAG = "HaleSensor";
	
	private HALETPD haleTpd;
	private HalePrinterListener halePrinterListener;
	private String version = ""; // Version de hale
	private BluetoothAdapter btAdapter = null;
	private boolean halePowerHigh;
	private boolean high = false;
	/**
	 * Static, so it is shared by every instance. It is set by connectedEvent and TPDConnected,
	 * cleared by disconnectedEvent, and returned by isConnected().
	 */
	private static boolean connect;
	// Variables relacionadas con hale sensor
	private SensoresService  sensoresService;

	
	
	// Variables relacionadas con la impresión
	
	private List<PrintJob> jobs; 
	
	/** ScheduledFuture for timed check of new trip data flag. */
	private ScheduledFuture checkNewTripDataTimerHandle;
	/**
	 * One thread runs both the periodic poll and extra one-off runs, so two polls never overlap.
	 */
	private final ScheduledExecutorService scheduler =
			Executors.newSingleThreadScheduledExecutor();
	@Override
	public void setSensorService(SensoresService sensoresService) {
		this.sensoresService = sensoresService;
	}
	
	@Override
	public void connect() {
 	   // Only the first call builds the device. If getRemoteDevice rejects the MAC, haleTpd stays
 	   // null and the next call tries again.
 	   if(haleTpd==null){
	  		try{
	  			btAdapter = BluetoothAdapter.getDefaultAdapter();
		  		Log.i(TAG, "Taxímetro " +  getBusinessBroker().getVariablesAplicacion().getMac());

		  		BluetoothDevice device = btAdapter.getRemoteDevice(getBusinessBroker().getVariablesAplicacion().getMac());
		  		// Polling starts before connect is set to true, so the first immediate tick may
		  		// see the flag still false and do nothing. Later ticks poll normally.
		  		haleTpd = new HALETPD(device, sensoresService.getApplicationContext()){
		  			@Override
		  		   public void disconnectedEvent() {
		  		      super.disconnectedEvent();
		  		      Log.d(TAG, "MARIO: disconnectedEvent() connect =false");
		 	    	  connect = false;

		  		      cancelTripDataTimer();
		  		   }
		  		   @Override
		  		   public void connectedEvent() {
		  			 PrinterConnected();
		  			 startCheckNewTripData();
		  		      super.connectedEvent();
		  		      connect = true;
		  		      Log.d(TAG, "MARIO: connectedEvent() connect =true");
						
		  		   }
		  		};
		      
			  	// Reads Implementation-Version from the library jar's manifest. When the manifest
			  	// has none, version is an empty string.
			  	String implementacion =  haleTpd.getClass().getPackage().getImplementationVersion();
			  	version = implementacion != null ? implementacion : "";
		 	    Log.d(TAG, "hale  Versión: " + version);
		 	    halePrinterListener =new HalePrinterListener();
		 	    haleTpd.addListener(halePrinterListener);
		 	    // print() and addJob rely on the listener and this list, so printing works only
		 	    // after this block completes.
		 	    jobs = new ArrayList<PrintJob>();
	
	  		}catch(IllegalArgumentException e){
	  			Log.e(TAG, "Error al conectar", e);
			} catch (IOException e2) {
				Log.e(TAG, "Error al conectar", e2);
			}
 	   }
 	    Log.w(TAG, "connect() conectado BT Hale");
	}

	public void PrinterConnected() {
	}
	
	
	/**
	 * 
	 * Clase que implementa la tarea asíncrona de impresión.
	 * 
	 *
	 */
	private class PrintJobTask extends AsyncTask<Object, String, String> {
		   @Override
	      protected void onPreExecute() {
		      Log.w(TAG, "printJob onPreExecute");
	 	      cancelTripDataTimer();
		   }

	      @Override
	      protected String doInBackground(Object... arg0) {
				try {
					Thread.sleep(150);
				} catch (InterruptedException e) {
					Log.w(TAG, "fallo durmiendo hilo previo impresión");
				}
	    	  PrintJob job = null;
	    	  // Taking the job out under the lock keeps the listener's add and reinsert calls from
	    	  // interleaving. The print itself happens outside the lock.
	    	  synchronized (jobs) {
	    	  if( !jobs.isEmpty()){
	    		  if ((haleTpd.isConnected())){
	    			  job = jobs.get(0); 
	    			  jobs.remove(job);
	    		  }
	    	  }
	    	  }
	    	  // job stays null when the queue is empty or the device is disconnected. In that case
	    	  // nothing is sent and any queued job stays queued.
	    	  if (job != null){
	    		  haleTpd.printJob(job);
	    	  }
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					Log.w(TAG, "fallo durmiendo hilo post impresión");
				}
	    	  job = null;
	    	  synchronized (jobs) {
	    	  if( !jobs.isEmpty()){
	    		  if ((haleTpd.isConnected())){
	    			  job = jobs.get(0); 
	    			  jobs.remove(job);
	    		  }
	    	  }
	    	  }
	    	  if (job != null){
	    		  haleTpd.printJob(job);
	    	  }
			return null;
	      }

	      @Override
	      protected void onPostExecute(String respuesta) {
		      Log.w(TAG, "printJob onPostExecute, isConnected: " + isConnected());
	    	  if (isConnected()){
			      startCheckNewTripData();
	    	  }
	      }
	   }


	/**
	 * Does no device work. It cancels the timer, sleeps 300 ms in total, and restarts polling.
	 * Because the cancelled handle reports isCancelled, startCheckNewTripData then schedules a
	 * fresh fixed-rate task.
	 */
	private class RecuperarUnknowTask extends AsyncTask<Object, String, String> {
		   @Override
	      protected void onPreExecute() {
		      Log.w(TAG, "recuperar onPreExecute");
		      if(isConnected()) {
		    	  cancelTripDataTimer();
		      }
		   }
	      @Override
	      protected String doInBackground(Object... arg0) {
				try {
					Thread.sleep(150);
				} catch (InterruptedException e) {
					Log.w(TAG, "fallo durmiendo hilo previo impresión");
				}
				try {
					Thread.sleep(150);
				} catch (InterruptedException e) {
					Log.w(TAG, "fallo durmiendo hilo post impresión");
				}
			return null;
	      }

	      @Override
	      protected void onPostExecute(String respuesta) {
		      Log.w(TAG, "recuperar onPostExecute, isConnected: " + isConnected());
	    	  if (isConnected()){
			      startCheckNewTripData();
	    	  }
	      }
	   }
			
			
			
	
	/**
	 * Indica el estado de conexión del sensor de taxímetro.
	 * @return true si está conectado, false en caso contrario.
	 */
	
	@Override
	public boolean isConnected() {
		Log.d(TAG, "isConnected()");
		return connect;
	}

	@Override
	public void send(String accion) {
	}
	
	@Override
	public void print(String titulo, String texto) {
		if (haleTpd != null){
	        Log.i(TAG, "imprimir Imprimiendo :" + texto + ":");
			if (!high){
				high = true;
			}	            
            PrintJob job = new PrintJob();
            job.setTitulo(titulo);
            job.printString(texto);
            halePrinterListener.addJob(job);
			
		}else{
			Log.e(TAG, "Error al imprimir. No está instanciado el haleTpd.");
		}
	}
 	/**
 	 * Indica si esa impresora puede enviar la información de importes.
 	 * 
 	 * @return true 
 	 */
	
 	public boolean sendInfoImportes() {
 		return true;
 	}
	
 	/**
 	 * Indica si esa impresora puede enviar la información de distancia.
 	 * 
 	 * @return true
 	 * 
 	 */
	
 	@Override
	public boolean sendInfoDistancia() {
		return true;
	}

 	/**
 	 * Indica si se envía el estado desconectado.
 	 * 
 	 * @return true si se envía el estado desconectado.
 	 */

	@Override
	public boolean sendEstadoDesconectado() {
		return false;
	}

 	/**
 	 * Indica si se envía el estado a pagar.
 	 * 
 	 * @return true si se envía el estado a pagar.
 	 */

	@Override
	public boolean sendEstadoAPagar() {
		return true;
	}
	
 	/**
 	 * Indica si el driver puede imprimir.
 	 * 
 	 * @return true
 	 */

	@Override
	public boolean canPrint() {
		return true;
	}
	
	private TaxiApplication getAplicacion(){
		return (TaxiApplication) sensoresService.getApplication();
	}
	private EstadoTaxiController getEstadoTaxiController(){
		return getAplicacion().getEstadoTaxiController();
	}	
	private BusinessBroker getBusinessBroker(){
		return getAplicacion().getBusinessBroker();
	}

	 	
 	/**
 	 * Devuelve los comandos del driver.
 	 * 
 	 * @return null, este driver no tiene comandos.
 	 */

	@Override
	public String[] commands(){
		return null;
	}
	
 	/**
 	 * Devuelve la versión del driver.
 	 * 
 	 * @return versión del driver.
 	 */

	@Override
	public Object version(){
		return version;
	}

	/** 
	 * Starts the watchdog that checks for new trip data from the taximeter.
	 */
	public void startCheckNewTripData() {
		Log.d(TAG, "StartCheckNewTripData before.");
		// A new fixed-rate schedule is created when none exists or the last one was cancelled.
		// Otherwise the periodic task is still live, so only one extra immediate run is queued.
		// For example, connectedEvent followed by TPDConnected gives one schedule plus one extra
		// tick.
		if (checkNewTripDataTimerHandle == null || checkNewTripDataTimerHandle.isCancelled()) {
			checkNewTripDataTimerHandle =
					scheduler.scheduleAtFixedRate(checkNewTripDataTimer, 0, 500, TimeUnit.MILLISECONDS);
		} else {
			scheduler.execute(checkNewTripDataTimer);
		}
		Log.d(TAG, "StartCheckNewTripData after.");
	}

	/**
	 * Only used in this class to encapsulate canceling the checkNewTripData-timer
	 */
	private void cancelTripDataTimer() {
		Log.i(TAG, "TripDataTimer cancelling...");
		if (checkNewTripDataTimerHandle != null && !checkNewTripDataTimerHandle.isCancelled()) {
			// cancel(true) may interrupt a poll that is running. Afterwards isCancelled() is true,
			// which lets the next start reschedule.
			checkNewTripDataTimerHandle.cancel(true);
			Log.i(TAG, "TripDataTimer cancelled.");
		}
	}

	// Variables first used in checkNewTripData-Runnable
	private TaximeterState lastState = null;
	/**
	 * Counts ticks spent in Unknown. It is reset when any other state reaches the change branch.
	 */
	private int contadorRecuperarUnknow = 0;
	/** 
	 * Runnable to check every 500ms the taximeter state.
	 * If the state changed --> send the corresponding action through the sensor service
	 */
	final Runnable checkNewTripDataTimer = new Runnable() {
		public void run() {
			Log.i(TAG, "Executing StartCheckNewTripData...");

			// A tick does nothing unless the device exists, the flag is set and a session has
			// started in the controller.
			if ( haleTpd != null && isConnected() 
					&& getAplicacion().getEstadoTaxiController().isIniciadaSesion()){
				String[] actionData = new String[]{null, null};
				try {
					TaximeterState state = haleTpd.getTaximeterState(false);
					// Read with argument true, this state is only logged.
					final TaximeterState stateIgS = haleTpd.getTaximeterState(true);
					
					// enviar el estado solo si es distinto al anterior
					if (lastState == null || !state.equals(lastState)){
						Log.d(TAG, "Hale state, state.name()" + state + ", " + state.name());
						Log.d(TAG, "Hale stateIgS, stateIgS.name()" + stateIgS + ", " + stateIgS.name());
						if (!state.equals(TaximeterState.Unknown)){
							contadorRecuperarUnknow =0;
						}
						if (state.equals(TaximeterState.ForHire)){
							Log.i(TAG, "Estado ForHire");
							// The trip report is forwarded only on a Hired to ForHire transition,
							// which marks the end of a trip. ForHire after null or after ForHire
							// skips it.
							if (lastState != null && lastState.equals(TaximeterState.Hired)){
				         		 sendTripData(haleTpd.getStoredTripReportData());
				         	}	
							// On the log view panel the raw state text is sent. Elsewhere the
							// controller returns the action pair for code "1".
							if (getAplicacion().getActivityController().isLogViewPanelActivity()){
								actionData = new String[] {"RECIBIR_TAXIMETRO","LIBRE" };
							} else{
								actionData = getEstadoTaxiController().informarCambioEstadoTaximetro("1");
							}
						} else if (state.equals(TaximeterState.Hired)){
							Log.i(TAG, "Estado Hired");
							if (getAplicacion().getActivityController().isLogViewPanelActivity()){
								actionData = new String[] {"RECIBIR_TAXIMETRO","OCUPADO" };
							} else{
								actionData = getEstadoTaxiController().informarCambioEstadoTaximetro("2");
							}
						} else {
							if (state.equals(TaximeterState.Stopped)){
								Log.i(TAG, "Estado Stopped");
								if (getAplicacion().getActivityController().isLogViewPanelActivity()){
									actionData = new String[] {"RECIBIR_TAXIMETRO","STOPPED" };
								} 
							} else if (state.equals(TaximeterState.Unknown)){
								// a veces se queda el estado unknow, se reinicia la comprobación
								// tras más de 250 iteraciones (unos 125 segundos)
								contadorRecuperarUnknow++;
								Log.i(TAG, "Estado desconocido, contador:" + contadorRecuperarUnknow);
								// After recovery the count restarts at zero, so the next recovery
								// needs another 251 Unknown ticks.
								if (contadorRecuperarUnknow > 250){
									new RecuperarUnknowTask().execute();
									contadorRecuperarUnknow = 0;
								}

								if (getAplicacion().getActivityController().isLogViewPanelActivity()){
									actionData = new String[] {"RECIBIR_TAXIMETRO","UNKNOW" };
								} 
							}
							// se mantiene el último estado si no es libre ni ocupado.
							state = lastState;
						}
						
						// The first element stays null when no branch chose an action, for example
						// Stopped outside the log view panel.
						if (actionData[0] != null){
							Log.i(TAG, "sendAction " + actionData[0] + " " +  actionData[1]);
							sensoresService.sendAction(actionData);
						}
						// For Stopped and Unknown this keeps the previous ForHire or Hired, so the
						// next tick re-enters the change branch.
						lastState = state;
					}
				} catch (Exception e) {
					Log.e(TAG, "Error al leer el estado", e);
					
				}
			}
			Log.i(TAG, "StartCheckNewTripData done.");
		}
		
	};
	
	
	/**
	 * Update the trip data using the taximeters report data, then send the result through the sensor service
	 * @param rd TripData-Object returned by the taximeter
	 */
	private void sendTripData(TripData rd) {
		String[] actionData =new String[]{null, null};
		double carrera = rd.getFareOfTrip();
		double suplementos = rd.getExtrasOfTrip();
		// Start and end distances are multiplied by 1000. For example, 12.3 to 15.8 gives about
		// 3500.
		double metros = (rd.getTripEndDistance() - rd.getTripStartDistance())*1000;
		int ticket = rd.getTripNumber();
		// Euro fares and extras are divided by 100, so 1250 becomes 12.5.
		if (rd.isEURO()) {
			carrera /= Math.pow(10, 2);
			suplementos /= Math.pow(10, 2);
		}
		
		Log.i(TAG, "Tripdata Carrera " + carrera + " Suplementos " + suplementos + " Metros " + metros);		
		if (getAplicacion().getActivityController().isLogViewPanelActivity()){
			actionData = new String[] {"RECIBIR_TAXIMETRO","Carrera " + carrera + " Suplementos " + suplementos + " Metros " + metros };
			sensoresService.sendAction(actionData);
		} else if (getBusinessBroker().getServicio() != null && getBusinessBroker().actualizarImportesServicio(ticket, carrera, suplementos, metros)){
			actionData = new String[] {"RECIBIR_TAXIMETRO","A"};
			sensoresService.sendAction(actionData);			
		}
		Log.w(TAG, "ir a cobrar hale ya se han pasado los importes");
		// Set after every report, whichever branch ran.
		IrACobrar.setCobrar(true);
	}
	
	
	@Override
	public void disconnect() {
		// Only logs. The Bluetooth link and the polling timer are left as they are.
		Log.w(TAG, "disconnect() desconectado BT Hale SOLO LLAMADA MÉTODO");
	}

	
	public class HalePrinterListener implements ITPDListener {
		/**
		 * Reset to false on each TPD connection and set to true after the first error. So the
		 * first print error after connecting sends no "ko" action.
		 */
		private boolean initialize;
		
		public HalePrinterListener() {
		}
		@Override
		public void TPDConnected(){
			Log.i(TAG, "Hale connectedEvent TPD");
			initialize = false;
			connect=true;
			// start print queue...
			printJob();
			startCheckNewTripData();
		 
		}
		
		@Override
		public void TPDDisconnected(){
			Log.i(TAG, "Hale disconnectedEvent TPD");
			cancelTripDataTimer();
	    	  // When the flag was not cleared by disconnectedEvent, the recovery task restarts
	    	  // polling after its delay.
	    	  if (isConnected()){
	    		  (new RecuperarUnknowTask()).execute();
	    	  }

		}
		
		
		@Override
		public void jobComplededEvent(at.hale.haleandroidBTTPD.BackgroundTasks.PrintJob job) {
			Log.i(TAG, "HalePrinter printed " + job );
			// The cast holds because every job handed to the device comes from print(), which
			// builds this class's PrintJob.
			String[] actionData = new String[]{"IMPRESION_COMPLETADA", ((PrintJob)job).getTitulo(), "ok"};
			sensoresService.sendAction(actionData);
			// Launches another task to keep draining the queue.
			printJob();
		}

		@Override
		public void jobErrorEvent(at.hale.haleandroidBTTPD.BackgroundTasks.PrintJob job, JobError error) {
			Log.i(TAG, "HalePrinter error " + error.name());
			// el primer error tras conectar no se notifica; a partir del siguiente
			// se manda la impresión como completada con error.
			if(initialize){
				String[] actionData = new String[]{"IMPRESION_COMPLETADA", ((PrintJob)job).getTitulo(), "ko"};
				sensoresService.sendAction(actionData);
			}
			Log.i(TAG, "HalePrinter error " + initialize);
			initialize = true;
			synchronized (jobs) {
				// The failed job goes back to the head so it is retried first. No print task is
				// started here; it waits for the next trigger.
				jobs.add(0, (PrintJob) job);
			}
		}
		public void addJob(PrintJob job) {
 
			synchronized (jobs) {
			// With an empty queue the job bypasses the list and goes straight to the device.
			// Otherwise it is appended and a PrintJobTask is launched, which runs later on its own
			// thread.
			if( jobs.isEmpty()){
				Log.i(TAG, "Imprimiendo : jobs.isEmpty, impresión directa");
				haleTpd.printJob(job);
			}else{
				Log.i(TAG, "Imprimiendo : jobs.isEmpty=false, añadimos trabajo a cola" );
				jobs.add(job);
				Log.i(TAG, "Imprimiendo : jobs.isEmpty=false, impresión de trabajos en cola" );
				printJob();
			}
			}
		};
		
		private void printJob(){
			 new PrintJobTask().execute();
		}

	}


	
	/**
	 * Adds a title, which is carried into the IMPRESION_COMPLETADA actions for both success and
	 * error.
	 */
	public class PrintJob extends at.hale.haleandroidBTTPD.BackgroundTasks.PrintJob {
		
		String titulo;
		public void setTitulo(String titulo) {
			this.titulo = titulo;
		}
		public String getTitulo() {
			return titulo;
		}
	}

}
