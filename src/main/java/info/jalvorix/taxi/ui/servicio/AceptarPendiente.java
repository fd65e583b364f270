/*
 * Runs the dialog that lets a driver accept a pending job. Work is done in two steps. First,
 * accepting sets the taxi to the bidding state and asks the server for the job; on OK the dialog
 * counts down the server-given CAT seconds. When that bidding countdown ends, the job is verified.
 * On OK, SolicitarPendienteTask accepts it and closes the dialog with RESULT_FIRST_USER; otherwise
 * only a "not granted" cancel button is shown. Network calls run on worker threads or AsyncTasks,
 * and their results reach the views through oHander. A disconnected or sanctioned taxi closes the
 * dialog with RESULT_CANCELED.
 */
package info.jalvorix.taxi.ui.servicio;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.business.EstadoTaxiController;
import info.jalvorix.taxi.persist.BeanEstado;
import info.jalvorix.taxi.persist.BeanEstadoUtilLog;
import info.jalvorix.taxi.persist.BeanPendienteCliente;
import info.jalvorix.taxi.ui.consultas.Pendiente;
import info.jalvorix.taxi.ui.util.AceptarCancelar;
import info.jalvorix.taxi.util.UtilDateLogs;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.maps.DistanciaARecogida;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AceptarPendiente extends AceptarCancelar implements AceptarCancelar.OnAceptarCancelarListener{
	
	private double distancia = 0; 
	private CharSequence aviso ="";
	/**
	 * An HTML line break, because the message parts are joined and rendered with Html.fromHtml.
	 */
	private String nLinea="<br/>";	
	private String distanciaSTR = "";
	private String requerimientos = "";
	/**
	 * These message parts are filled by configure and reused each time the title text is rebuilt.
	 */
	private String InfServicio="";
	private String abonado="";
	private String infCredito ="";

	/**
	 * Bound to the looper of the thread that builds the activity, so runnables posted from worker
	 * threads update views on that thread.
	 */
	private Handler oHander = new Handler (Looper.myLooper());
	
	/**
	 * The straight-line distance in km from the current location to the geocoded pickup; it is the
	 * fallback text when the route lookup returns nothing.
	 */
	private double distanceToMe = 0;
	private double distanciaApi = 0;
	private Location lugarActual;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Registers this activity for the countdown tick and finish callbacks; ticking is on while
		// the driver decides.
		setAceptarCancelarListener(this);
		setTick(true);		
		
        new Thread(new Runnable() {
			
			public void run() {
				
		        // The distance request runs off the UI thread; only the view update is posted back
		        // through the handler.
		        final Map<String, Object> respuestaMap = getAplicacion().getCoreConnector().calcularDistancia(BeanPendienteCliente.getPendiente().getId());			
		        oHander.post(new Runnable() {
					public void run() {
						
				                // Only a RET of "OK" replaces the distance text; otherwise the
				                // text set by configure stays. The message shows the notice,
				                // distance, requirements in blue, service info, and subscriber and
				                // credit in red.
				                if(respuestaMap.get("RET").equals("OK")){
				    				distanciaSTR = String.valueOf(respuestaMap.get("DISTANCIA"))+" Km (aprox.)";
				    			}
				        				        		    			        				
				        ((TextView)findViewById(R.id.titulo_subtitulo)).setText(Html.fromHtml(String.valueOf(aviso)+nLinea+distanciaSTR+" <font color=\"#0000FF\">"+requerimientos+"</font>"+nLinea+InfServicio+nLinea+"<font color=\"#FF0000\">"+abonado+" "+infCredito+"</font>"));
						
					}
				});
				
			}
		}).start();	
		
		// Called last so that a taxi already disconnected or sanctioned closes the dialog as soon
		// as it opens.
		actualizarEstado();		
	}
	
	@Override
	protected void configure() {
		
		distanciaSTR = "";
		// distanciaSTR is filled only for a positive distance, so a zero distance leaves it empty
		// and shows no distance line.
		if(distancia > 0){
			distanciaSTR = distancia+" Km (aprox.)";
		}
 
		Log.d("AceptarPendiente","la distancia al cliente es:"+distanciaSTR);
		
	   	aviso = this.getText(R.string.confirmacion_aceptar_pendiente);
    	InfServicio =  BeanPendienteCliente.getPendiente().getVia()+" "+BeanPendienteCliente.getPendiente().getNumero()+", "+BeanPendienteCliente.getPendiente().getPoblacion();
    	
    	InfServicio = "";

    	// A subscriber number of "0" means no subscriber; any other value is shown with the "AB:"
    	// prefix, so "1234" becomes "AB:1234".
    	String numeroAbonado = BeanPendienteCliente.getPendiente().getNumeroAbonado();

        abonado="";
    	if(!numeroAbonado.equals("0"))
    	{
    		abonado = "AB:" +numeroAbonado;
    	}
            
    	infCredito = "";
    	String credito = BeanPendienteCliente.getPendiente().getServicioCredito();
    	String creditoApp = BeanPendienteCliente.getCredito();
    	// The credit label is shown when either the job or the app-side value is "1".
    	if(credito.equals("1")||creditoApp.contentEquals("1"))
    	{
            infCredito ="CRÉDITO";
        }

    	Pendiente pendienteAceptarCancelar = BeanPendienteCliente.getPendiente();
    	requerimientos =  pendienteAceptarCancelar.getRequerimientos();
    	
    	// A null is replaced by an empty string so that the word "null" is not printed into the
    	// HTML.
    	if(requerimientos == null)
    	{
    		requerimientos = "";
    	}
	}
	
	@Override
	protected boolean alarm(){
		// Returns false for the alarm hook, so this dialog does not use the base class alarm.
		return false;
	}	
	
	@Override
	public void cambioUbicacion() {
            
		// A location change is passed to the base class only while a pending job exists and the
		// taxi is neither disconnected nor sanctioned; otherwise the dialog is cancelled.
		if(BeanPendienteCliente.getPendiente()!=null && !getEstadoTaxiController().isDesconectado() && !getEstadoTaxiController().isSancionado()){
			super.cambioUbicacion();
		}
		else{
			setResult(RESULT_CANCELED);
			finish();
		}
            
	}

	@Override
	public void actualizarEstado() {

		if(!getEstadoTaxiController().isDesconectado() && !getEstadoTaxiController().isSancionado()){
			super.actualizarEstado();
		}
		else{
			setResult(RESULT_CANCELED);
			finish();
		}

	}

	@Override
	public void cambioEstadoTaximetro() {
            
		Log.i("AceptarServicio", "intent cambioEstadoTaximetro "+getEstadoTaxiController().isServicioADedo());
		
		// Only a change to a street-hail service cancels the dialog; other taximeter changes leave
		// it open.
		if(getEstadoTaxiController().isServicioADedo()){
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void aceptar() {
		
		// The recovered-service flag is cleared before the job is requested.
		BeanEstadoUtilLog.setServicioRecuperado(false);
		confirmarPendiente();
	}
	
	@Override
	protected void cancelar() {
		// The result is set before finish so that the caller receives RESULT_CANCELED; endTask
		// then stops any task the base class is running.
		setResult(RESULT_CANCELED);
		finish();
		endTask();
	}			

        /**
         * Calcula en segundo plano la distancia a la dirección de recogida
         */    
		private void calcularDistanciaAPI(double lat, double longitud, String direccion) 
		{			
			new CalcularDistanciaAPI(lat, longitud, direccion).execute();
		}
		
		/**
		 * Manda confirmar la aceptación de un pendiente al servidor
		 */
		private void confirmarPendiente(){

	        new Thread(new Runnable() 
	        {			
				public void run() 
				{
			        // The taxi is put into the bidding state before the request is sent, not after
			        // the answer.
			        getEstadoTaxiController().setEstado(EstadoTaxiController.ESTADO_SUBASTANDO);	        	
	        		
					final Map<String, Object> respuestaMap = getAplicacion().getCoreConnector().solicitarPendiente(BeanPendienteCliente.getPendiente().getId());			
					
					// SE RESETEA EL OBJETO SERVICIO
					getBusinessBroker().setServicio(null);					
					
			        oHander.post(new Runnable() 
			        {
						public void run() 
						{
			        		// OK turns the dialog into the bidding phase: cancel is hidden,
			        		// acceptance is forced, ticking stops, and the accept button is
			        		// relabelled and disabled. CAT is in seconds, so a CAT of 15 starts a
			        		// 15000 ms countdown.
			        		if(respuestaMap.get("RET").equals("OK"))
			        		{
			        			cancelCountDownTimer();
			        			getCancelarButton().setVisibility(View.GONE);
			              	    			setForceAceptar(true);
		              	    			setTick(false);     					
			              	    			setSubasta(true);
			              	    			setAceptarButtonText(R.string.subastar);
			              	    			getAceptarButton().setEnabled(false);
			      
			              	    			startCountDownTimer(Integer.parseInt(respuestaMap.get("CAT").toString())*1000, getInterval());
			              	    								              	    			
			        		}
				        	else
				        	{
				                // Any RET other than OK closes the dialog as cancelled.
				                cancelar();
				        	}					
						}
					});				
				}
			}).start();								
		}
		
		/**
		 * Each countdown tick sets the bidding state again while the countdown runs.
		 */
		public void onTickDownTimer()
		{
			getEstadoTaxiController().setEstado(EstadoTaxiController.ESTADO_SUBASTANDO);
		}
		
	   public void onFinishCountDownTimer(boolean isSubasta)
	   {
          // isSubasta is true only for the countdown started after solicitarPendiente answered OK;
          // the plain decision countdown ending does nothing here.
          if (isSubasta)
          {

	        new Thread(new Runnable() 
	        {			
				public void run() 
				{
					// After the bidding window, the server is asked whether this taxi was given
					// the job.
					final Map<String, Object> respuestaMap = getAplicacion().getCoreConnector().verificarPendiente(BeanPendienteCliente.getPendiente().getId());			
						        oHander.post(new Runnable() 
						        {
									public void run() 
									{
				    	        		if(respuestaMap.get("RET").equals("OK"))
				    	        		{		
				    	        			// The task is started with the job's id; it closes the
				    	        			// screen with its result when the server answers.
				    	        			runTask(new SolicitarPendienteTask(BeanPendienteCliente.getPendiente().getId()));	
				      	              	    	setForceAceptar(true);
				                	    	setTick(false);    
				                	    	setSubasta(false);
					                		
				    	        		}
				    		        	else
				    		        	{
				              	    		// Not granted: ticking resumes, only the cancel button
				              	    		// stays visible with the "not granted" label, and a
				              	    		// fresh countdown starts from the base start time.
				              	    		setForceAceptar(false);
				            	    		setTick(true);   
				              	    		setSubasta(false);
				            	    		getAceptarButton().setVisibility(View.GONE);
				         	    		getCancelarButton().setVisibility(View.VISIBLE);
				         	    		setCancelarButtonText(R.string.subastaNoConcedida);

                                                                startCountDownTimer(getStartTime(), getInterval());

				    		        	}
									}
								});				
				}
			}).start();

		}
	   }
		
	/**
	 * Muestra el aviso de que no se ha podido aceptar el pendiente
	 */
	private void errorAceptarPendiente(){
		 	
		// The error notice uses the app's notification wait time; the dialog itself stays open.
		getActivityController().aviso(getString(R.string.error), getString(R.string.error_aceptar_pendiente), getBusinessBroker().getVariablesAplicacion().getTiempoEsperaNotificaciones(), true);
	
	 }

		/**
		 * Accepts the job on a background thread and closes the dialog with RESULT_FIRST_USER when
		 * the server answers OK.
		 */
		public class SolicitarPendienteTask extends AsyncTask<String, String, String> 
		{ 
			 private String idPendiente;
			 
			 public SolicitarPendienteTask(String idPendiente) {
				 this.idPendiente = idPendiente;
			 }
		  
			  @Override 
			  protected void onPreExecute()
			  {	
			  }

			  @Override
			  protected String doInBackground(String... params)
			  {
				  // The job id is stored as the previous service before the accept request is
				  // sent.
				  getAplicacion().getPreferencias().setServicioAnterior(idPendiente);
				  
				  // Only RET is used from the accept response. The pending list is refreshed
				  // afterwards with false, whatever the answer was.
				  String result = getCoreConnector().aceptarPendiente(idPendiente).get("RET").toString();
				  getCoreConnector().actualizarPendientes(false);
				  
				  return result;
			  }
		 
			  @Override 
			  protected void onPostExecute(String result)
			  {
				  Log.d("Pendientes","volver onPostexecute solicitarPendienteTask");
		        
		        if(result.equals("OK"))
		        {
		                                                            
                               Log.w("AceptarPendiente","idPendiente estado taxi en aceptar"+getEstadoTaxiController().getEstado());
	                       // Both branches only log whether the current time falls within the log
	                       // hours.
	                       if (UtilDateLogs.isHoraLog())
	                       {
	                               Log.w("AceptarPendiente","Solicitar pendiente LOGS: dentro hora enviamos LOG");
	                       }
	                       else
	                       {
	                               Log.w("AceptarPendiente","Solicitar pendiente LOGS: fuera hora");                            
	                       }
			  		    
		        	// A job accepted while the taxi is occupied or dispatched is flagged as
		        	// pending in cycle.
		        	if (getEstadoTaxiController().getEstado().equals(EstadoTaxiController.ESTADO_OCUPADO) || getEstadoTaxiController().getEstado().equals(EstadoTaxiController.ESTADO_DESPACHADO))
		        	{
		        		BeanEstado.setPendienteEnciclo(true);
		        	}

		        	// The job id is added to the controller's list of accepted pending jobs before
		        	// the dialog closes.
		        	getEstadoTaxiController().addIdPendiente(idPendiente);
		        	
		        	// RESULT_FIRST_USER tells the caller that the job was accepted, as opposed to
		        	// RESULT_CANCELED.
		        	setResult(RESULT_FIRST_USER);

		        	finish();
			        endTask();
			        hideDialog();

		        }
		        else
		        {
		        	// When the server refuses, only the error notice is shown and the dialog is
		        	// not closed here.
		        	errorAceptarPendiente();
		        }
			  }  
		  }
		
		
		/**
		 * Builds a geocoder query from the job's street, cut at the word CON. For "CALLE MAYOR CON
		 * SOL", the word CON sits at position 3 of 4 and stops the loop, leaving "CALLE MAYOR ". A
		 * CON that is the last word is kept. The street number and town are then appended.
		 */
		private double getLocationFromAddress(){
			
		    	String strtAddress		 	 = "";
		    	String poblacion			 = "";
		        
		    	//Obtener solo la calle del string que me va a venir de servidor 
		    	strtAddress  = BeanPendienteCliente.getPendiente().getVia().trim();
		    	
		    	String[] palabras = strtAddress.split(" ");
		    	int posicion = 1; 
		    	String direccion = "";
		    	
		    	int palabrasLeng = palabras.length;
		    	
		    	try
		    	{
		        	for ( String palabra : palabras)  
		        	{
		            	//filtramos el CON 
		            	if(posicion < palabrasLeng && palabra.equals("CON"))
		            	{
		            		break;
		            	}
		            	else{
		            		direccion = direccion +palabra+" ";
		            		posicion ++;
		            	}
		        	}
		    	
		   
		   	   	
		        	//filtrar la poblacion
		        	String[] direccPoblacion = strtAddress.split(",");
		        	// The town is the text after the comma when the street holds exactly one
		        	// comma; otherwise the job's barrio is used.
		        	if(direccPoblacion != null && direccPoblacion.length == 2)
		        	{
		        		poblacion = direccPoblacion[1];
		        	}
		        	else{
		        	    poblacion = BeanPendienteCliente.getPendiente().getBarrio() ;
		        	}
		    
		        //geolocalizar a partir de via y numero
		    	
		    	direccion = direccion+BeanPendienteCliente.getPendiente().getNumero() +", "+poblacion;
		    	
		    	Locale miLocale = new Locale("es","ES");
		 		
		 		// Spanish locale for geocoding; up to 20 matches are asked for and the first is
		 		// used.
		 		Geocoder coder = new Geocoder(this,miLocale);
		 		
		 		Log.d("AceptarPendiente","direccion: "+direccion);
		 		lugarActual = getAplicacion().getLocation();
		 		List<Address> address = coder.getFromLocationName(direccion, 20);
		 		if(address == null)
		 		{
		            return 0;
		        }
		 		Address location = address.get(0);
		 		Double latitudServicio = location.getLatitude();
		 		Double longitudServicio = location.getLongitude();
		 		
		 		Location locationCliente = new Location ("Recogida");
		 		locationCliente.setLatitude(latitudServicio);
		 		locationCliente.setLongitude(longitudServicio);
		 		
		 		// distanceTo gives metres, so 2500 m becomes 2.5 km after the division below.
		 		distanceToMe = lugarActual.distanceTo(locationCliente);
		 		Log.d("AceptarPendiente","la distancia al cliente es de:"+distanceToMe);
		 		distanceToMe = distanceToMe /1000;

                        // The route lookup starts only after a straight-line distance exists, so
                        // its fallback has a value to show.
                        calcularDistanciaAPI(lugarActual.getLatitude(), lugarActual.getLongitude(), direccion);
		 		
		    	}
		    	catch(Exception e)
		        {
		            Log.w("AceptarPendiente","petada en direccion geocoder");
		            
		            // On any failure, the title is rebuilt with the straight-line distance if one
		            // was already computed. It is formatted to at most two decimals, so 3.14159
		            // shows as "3.14".
		            if(distanceToMe > 0){
		    	        DecimalFormat formateador = new DecimalFormat("###.##");
		    	        distanciaSTR = formateador.format(distanceToMe)+" Km (aprox.)";
		    	      }
		    		    
			        ((TextView)findViewById(R.id.titulo_subtitulo)).setText(Html.fromHtml(aviso+nLinea+distanciaSTR+" <font color=\"#0000FF\">"+requerimientos+"</font>"+nLinea+InfServicio+nLinea+"<font color=\"#FF0000\">"+abonado+" "+infCredito+"</font>"));
                    
		        }
		    	
		    	Log.d("AceptarPendiente","direccion distancia suma elementos:"+distanceToMe);
		    	// Returns km; the result is 0 when the geocoder returns null or fails before a
		    	// distance is computed.
		    	return distanceToMe;	
		    	
		}
		
        /**
         * Asks DistanciaARecogida for route distance and time text on a background thread, then
         * rewrites the title on the UI thread.
         */
        public class CalcularDistanciaAPI extends AsyncTask<String, String, String> 
         { 
        			  
                private String direccion = ""; 
                private double lat;
                private double longitud;
                private String distanciaTiempo = "";
                private DistanciaARecogida miDistancia = new DistanciaARecogida();
        		       
        	public CalcularDistanciaAPI(double lat, double longitud, String direcc) 
        	{
        		this.lat = lat;
        		this.longitud = longitud;  
        		this.direccion = direcc;
        	}
        		       
        	@Override 
        	protected void onPreExecute()
        	{	
        	}
        		  
        	@Override
        	protected String doInBackground(String... params)
        	{
        		String result = "";
   			    			
			// distanciaTiempo is written here in the background and read in onPostExecute, which
			// AsyncTask runs after doInBackground has finished.
			distanciaTiempo = miDistancia.getDistanceInfo(lat,longitud, direccion);
			Log.d("AceptarPendiente", "distancia segun api: "+distanciaTiempo);
                	
        		// result stays the empty string, so the non-null branch in onPostExecute always
        		// runs.
        		return result;
        	}
        	 
        	@Override 
        	protected void onPostExecute(String result)
        	{
    		    Log.d("AceptarPendientes", "onPostExecute");		    
		        if(result != null)
		        {
		            // Non-empty route text replaces the distance line. Empty or null route text
		            // falls back to the straight-line km figure.
		            if(distanciaTiempo!=null && !distanciaTiempo.equals(""))
		            {
                            ((TextView)findViewById(R.id.titulo_subtitulo)).setText(Html.fromHtml(String.valueOf(aviso)+" "+distanciaTiempo+nLinea+"<font color=\"#0000FF\">"+requerimientos+"</font>"+nLinea+InfServicio+nLinea+"<font color=\"#FF0000\">"+abonado+" "+infCredito+"</font>"));
		            }
		            else
		            {
		        	DecimalFormat formateador = new DecimalFormat("###.##");
		    		distanciaSTR = formateador.format(distanceToMe)+" Km (aprox.)";
		    		((TextView)findViewById(R.id.titulo_subtitulo)).setText(Html.fromHtml(String.valueOf(aviso)+nLinea+distanciaSTR+" <font color=\"#0000FF\">"+requerimientos+"</font>"+nLinea+InfServicio+nLinea+"<font color=\"#FF0000\">"+abonado+" "+infCredito+"</font>"));
		            }

			 Log.w("AceptarPendiente","no hay distancia");
                        }
        		  
                    // The lookup helper is released after its single use by this task.
                    miDistancia = null;
        	}  
        }
}
