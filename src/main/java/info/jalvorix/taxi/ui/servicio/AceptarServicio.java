package info.jalvorix.taxi.ui.servicio;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.widget.TextView;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.TaxiApplication;
import info.jalvorix.taxi.business.EstadoTaxiController;
import info.jalvorix.taxi.persist.BeanEstado;
import info.jalvorix.taxi.persist.BeanEstadoUtilLog;
import info.jalvorix.taxi.persist.BeanRecuperndoServicio;
import info.jalvorix.taxi.ui.util.AceptarCancelar;
import info.jalvorix.taxi.ui.util.http.JSONParser;
import info.jalvorix.taxi.util.UtilDateLogs;
import info.jalvorix.taxi.util.error.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Es la pantalla de solicitud de un servicio.
 */
public class AceptarServicio extends AceptarCancelar {
	
	
	
    private Handler oHandler;
    
    /**
     * Indica si se fuerza la aceptación del servicio, por ser el mismo servicio recuperado.
     */
    private boolean forzarAceptar = false;

    
    /**
     * Al crear la pantalla, solicitamos confirmación al usuario, para aceptar el servicio.
     * O forzamos la aceptación del mismo, si es el mismo servicio anterior.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.w("AceptarServicio", "onCreate");
        
        //Si es el mismo servicio, forzamos la aceptación
        if(verificamosSiYaTeniamosServicio()){
        	// configure() reads this flag to show the recovery message instead of the client data.
        	forzarAceptar = true;
            CharSequence aviso =  getText(R.string.confirmacion_recuperacion_servicio);
            //Hemos recuperado un servicio
            BeanEstadoUtilLog.setServicioRecuperado(true);
	        //Mostrar la forma de la subpantalla
	        TextView mensajeForma = (TextView) findViewById(R.id.titulo_subtitulo);
	        // The text is shown in red to mark a recovered service.
	        mensajeForma.setText(Html.fromHtml("<font color=\"#FF0000\">" + aviso + "</font>"));
        	//Aceptamos forzosamente el servicio, sin esperar el tiempo indicado.
	        forzarAceptar(); 
	        //Aceptamos el servicio sin esperar ningún botón
	        aceptarNoCancelable();
            // Set after the non-cancellable acceptance task has been started.
            BeanRecuperndoServicio.setRecuperandoServicio(true);
        } else {
        	//Servicio no recuperado.
        	BeanEstadoUtilLog.setServicioRecuperado(false);
            BeanRecuperndoServicio.setRecuperandoServicio(false);        	
        }
        
        //Siempre que se crea la pantalla, actualizamos el estado
        actualizarEstado();
        
    }
    
	/**
	 * Verificamos si ya teníamos el mismo servicio que se recupera.
	 */
	private boolean verificamosSiYaTeniamosServicio(){
		boolean esElMismo = false;
		
		try{
	        String servicioAnterior = getAplicacion().getPreferencias().getServicioAnterior();
	        String servicioActual = getServicio().getNumeroServicio();
	        if(servicioAnterior != null){
	        	// If there is no current service or it has no number, this throws, and the catch
	        	// below reports "not the same".
	        	if (servicioActual.equals(servicioAnterior)){
	        		esElMismo = true;
	        	}
	        }
	        
	        Log.w("AceptarServicio","es el mismo: "+esElMismo+". "+servicioActual+", "+servicioAnterior);
	        
	        return esElMismo;
	        
		} catch (Exception ex){
			// The recovered flag is also reset here, because onCreate's else branch is not reached
			// with a thrown exception.
			BeanEstadoUtilLog.setServicioRecuperado(esElMismo);
			return esElMismo;
		}
	}

    /**
     * Ponemos el texto de la subpantalla con el cliente y las observaciones del mismo.
     * En caso de forzar la aceptación, ponemos un mensaje indicado de recuperación.
     */
    protected void configure() {
    	
    	if (!forzarAceptar){
    	
	    	String requisitos = "";
	    	// Any exception, for example a missing client, leaves the requirements empty.
	    	try{
	            //Mostrar la informacion del cliente
	    		requisitos =   getServicio().getCliente().getRequerimientos();
	    	} catch (Exception ex){};
	    	// A null value would be printed as "null" in the HTML, so it is replaced by an empty
	    	// string.
	    	if(requisitos ==null) requisitos ="";
	
	    	String myesquinote = "";
	    	try{	    		
	    		myesquinote = getServicio().getCliente().getEsquinote();
	    	} catch (Exception ex){};
	        if(myesquinote ==null) myesquinote ="";
	    	
	    	CharSequence aviso =  getText(R.string.confirmacion_aceptar_servicio);
	    	//Mostrar datosCliente
			String nLinea= "<br/>";
	    	((TextView) findViewById(R.id.titulo_subtitulo)).setText(Html
	    			.fromHtml( aviso + nLinea +
	    					"<font color=\"#339000\">" + myesquinote + "</font>" + nLinea +
	    					"<font color=\"#0000FF\">" + requisitos  + "</font>"
	    					));
	    	
    	} else {
    		//Indicar recuperación de servicio
    		CharSequence aviso =  getText(R.string.confirmacion_recuperacion_servicio);
	    	((TextView) findViewById(R.id.titulo_subtitulo)).setText(Html
					.fromHtml(	
							"<font color=\"#FF0000\">" + aviso  + "</font>"
							));
	    	//Hemos recuperado un servicio
	    	BeanEstadoUtilLog.setServicioRecuperado(true);
    	}
    }
    
    /**
     * La pantalla aceptar servicio, no tiene porque cerrarse por tiempo.
     */
    protected boolean alarm(){
		// Returning false keeps the screen from closing on the alarm.
		return false;
    }

    protected boolean tick(){
		return true;
    }

    
    /**
     * Cuando se reciben ubicaciones, cae por aquí en el broadcastreceiver.
     */
    public void cambioUbicacion(){
		//Sólo seguimos cuando tenemos un servicio, y no estamos desconectados ni sancionados,
		//o cuando el estado es despachado.
    	if (getServicio() != null && !getEstadoTaxiController().isDesconectado() &&
    			!(getEstadoTaxiController().isSancionado())){
    		super.cambioUbicacion();
    	} else {
    		// With no service, or while disconnected or sanctioned, the screen stays open only in
    		// the despachado state. Otherwise it closes as cancelled.
    		if(!getEstadoTaxiController().getEstado().equals(EstadoTaxiController.ESTADO_DESPACHADO)){
    			setResult(RESULT_CANCELED);        	    	        	        	        	        	        	        
    			finish();
    		} else {
    			super.cambioUbicacion();
    		}
    	}
    }
    
    /**
     * Metemos la comprobación de si estamos desconectados o sancionados, para no continuar.
     */
    public void actualizarEstado(){
    	//Si estamos bloqueados o desconectados, no continuamos avisando de servicios.
    	//Forzamos el cierre de la pantalla.
    	if (!getEstadoTaxiController().isDesconectado() && 
    			!(getEstadoTaxiController().isSancionado())) {
    		// Called from onCreate after any forced acceptance has started. If the taxi is
    		// disconnected or sanctioned, the screen closes as cancelled.
    		super.actualizarEstado();
    	} else {
			setResult(RESULT_CANCELED);        	    	        	
			finish();
    	}

    }
    
    
    /**
     * Este proceso es llamado desde el Broadcast, para decirnos que ha cambiado el estado de taxímetro.
     * Si se ha recibido un servicio a dedo, se rechaza el servicio.
     */
    public void cambioEstadoTaximetro(){
    	Log.i("AceptarServicio", "intent cambioEstadoTaximetro "+getEstadoTaxiController().isServicioADedo());
    	if (getEstadoTaxiController().isServicioADedo()){
    		// A service a dedo is always rejected, through the task that also sets the taxi free.
    		cancelarNuevoSistemaInformacion();
    	}
    }


    /**
     * Al aceptar se envía la aceptación del servicio al servidor.
     */
    protected void aceptar(){
    	
        // The flag is reset before the acceptance is sent.
        BeanEstado.setOcupadoCobrarEnlittle(false);
    	
		runTask(new ContestarServicioTask(true));
    }
    
    
    /**
     * Acepta el servicio sin posibilidad de cancelar la tarea.
     */
    protected void aceptarNoCancelable(){
		// A recovered service is accepted with no button and no way to cancel the task.
		runTaskNoCancelable(new ContestarServicioTask(true));
    }
    
    
    /**
     * Cancelar es rechazar.
     */
    protected void cancelar(){
		runTask(new ContestarServicioTask(false));
    }

    /**
     * Rechaza un servicio a dedo.
     */
    protected void cancelarNuevoSistemaInformacion(){		
    	runTask(new ContestarServicioNSITask(false));
    }
   
    
    /**
     * Proceso en segundo plano, para contestar a un servicio:
     * acepta o rechaza el servicio en el servidor,
     * y al aceptar, pasa a recoger al cliente.
     */
    public class ContestarServicioTask extends AsyncTask<String, String, String> {
        boolean aceptar = false;
        
        public ContestarServicioTask(boolean aceptar){
        	this.aceptar = aceptar;
        }

        protected String doInBackground(String... args) {
        	
        	// The countdown is stopped before the blocking server call.
        	cancelCountDownTimer();

        	//Servicio
        	Map<String, Object> result;
        	String ret = "OK";
	            //Invocar aceptar en Servidor,
	        	//Nos quedamos esperando...
	        	if (aceptar){
	        		
	        		//Guardamos el id del servicio en las preferencias
	        		//para en caso de corte de datos, 
	        		//poder recuperar el servicio anterior
	        		try{
	        			// The service number is stored before the server call, so if the data
	        			// connection drops, the next onCreate finds it equal to the recovered one
	        			// and forces the acceptance. A failure here is only logged and the
	        			// acceptance still goes ahead.
	        			TaxiApplication.getWorkspace().refrescarCahce();
	        			String servicioActual = getServicio().getNumeroServicio();
	        	        getAplicacion().getPreferencias().setServicioAnterior(servicioActual);
	        			Log.i("AceptarServicio", "ok guardar servicio para recuperar");
	        		} catch (Exception ex){
	        			Log.e("AceptarServicio", "fallo al guardar servicio para recuperar");
	        		}
	        		
	            	result = getCoreConnector().aceptarServicio();
	        	} else {
	        		result = getCoreConnector().rechazarServicio();
	        	}
	        	// A null reply counts as "KO". Any value other than "OK" is handled as a failure
	        	// in onPostExecute.
	        	ret = (result == null ? "KO":result.get("RET").toString());
        	
        	
        	//Devolver control
            return ret;
        }

        protected void onPostExecute(String result) {
        	Log.i("AceptarServicio", "Result " + result);

        	if(result.equals("OK")){
    			if(aceptar){
    				
    					// Calls the parent's aceptar, not the override here, which would start
    					// another ContestarServicioTask.
    					AceptarServicio.super.aceptar();
	    				try{
	    					//Ponemos a aceptado el servicio, para que se salte el diálogo al tener un servicio.
	    					getServicio().setAceptado(Boolean.TRUE);
	    				} catch(Exception ex){}
	    				// The service is cleared only after it is marked accepted.
	    				getBusinessBroker().setServicio(null);
	    				//Recogemos al cliente en un hilo aparte
	    				new Thread(new Runnable(){
							public void run(){
								getEstadoTaxiController().recogerCliente();
							}
						}).start();

	                    // 	Encolar Envio Log
	                	
	                	if (UtilDateLogs.isHoraLog()){
	                		 Log.w("AceptarServicio", "Solicitar servicio LOGS: dentro hora enviamos LOG");	
	                		 // Queued instead of sent directly, so it waits for any log send
	                		 // already in progress.
	                		 new EncolarEnvioLog("ACEP","OK").execute();		                		 			                	           
	                	 }else {
	                		 Log.w("AceptarServicio", "Solicitar servicio LOGS: fuera hora");
	                	 }
    				
    			} else {
    				//Rechazar servicio
    				if(UtilDateLogs.isHoraLog()){
               		 Log.w("CancelarServicio", "Solicitar servicio LOGS: dentro hora enviamos LOG");	             		
	               		 new EncolarEnvioLog("RECH","OK").execute();		                		 		                		            	           
	               	 }else {
	               		 Log.w("CancelarServicio", "Solicitar servicio LOGS: fuera hora");
	               	 }               
                	 getBusinessBroker().setServicio(null);
        			AceptarServicio.super.cancelar();
    			}
    		} else {
    			if (aceptar){
    				 if(UtilDateLogs.isHoraLog()){
                 		 Log.w("AceptarServicio", "Solicitar servicio LOGS: dentro hora enviamos LOG");	             		
                 		 new EncolarEnvioLog("ACEP","KO").execute();		                		 		                		            	           
                 	 }    				
	    			getActivityController().aviso(getString(R.string.error), getString(R.string.error_aceptar_servicio));
    			} else {
    				 if(UtilDateLogs.isHoraLog()){
                   		 Log.w("AceptarServicio", "Solicitar servicio LOGS: dentro hora enviamos LOG");	             		
                   		 new EncolarEnvioLog("RECH","KO").execute();		                		 		                		            	           
                   	 }    				
	    			getActivityController().aviso(getString(R.string.error), getString(R.string.error_rechazar_servicio));
	    			// A failed rejection also clears the service. A failed acceptance keeps it.
	    			getBusinessBroker().setServicio(null);
    			}
    		}
        	
        	//Actualizar controlador
        	endTask();
        	
        	// The dialog is hidden after endTask, on every path.
        	hideDialog();
        } 
    }
    
     
    /** 
     * Proceso alternativo para servicios a dedo: pone el taxi libre,
     * contesta al servidor y cierra la pantalla.
     */
    public class ContestarServicioNSITask extends AsyncTask<String, String, String> {
        boolean aceptar = false;
        
        public ContestarServicioNSITask(boolean aceptar){
        	this.aceptar = aceptar;
        }

        protected String doInBackground(String... args) {
        	
        	cancelCountDownTimer();
        	
        	//Poner libre
        	new Thread(new Runnable(){
				public void run(){
					getEstadoTaxiController().cambiarALibre();
				}
			}).start();

			//Servicio
        	Map<String, Object> result;
        	String ret = "OK";
	            //Invocar aceptar en Servidor,
	        	//Nos quedamos esperando...
	        	if (aceptar){
	            	result = getCoreConnector().aceptarServicio();
	        	} else {
	        		result = getCoreConnector().rechazarServicio();
	        	}
	        	ret = (result == null ? "KO":result.get("RET").toString());
        	
        	//Devolver control
            return ret;
        }

        protected void onPostExecute(String result) {
        	Log.i("AceptarServicio", "onPostExecute, Result " + result);

        	if(result.equals("OK")){
    			if(aceptar){
    				
    					AceptarServicio.super.aceptar();
	    				try{
	    					//Ponemos a aceptado el servicio, para que se salte el diálogo al tener un servicio.
	    					getServicio().setAceptado(Boolean.TRUE);
	    				} catch(Exception ex){}
	    				getBusinessBroker().setServicio(null);
	    				//Recogemos al cliente en un hilo aparte
	    				new Thread(new Runnable(){
							public void run(){
								getEstadoTaxiController().recogerCliente();
							}
						}).start();

						
	                    // 	Encolar Envio Log
	                	if (UtilDateLogs.isHoraLog()){
	                		 Log.w("AceptarServicio", "Solicitar servicio LOGS: dentro hora enviamos LOG");	             		
	                		 new EncolarEnvioLog("ACEP","OK").execute();
	                	 }else {
	                		 Log.w("AceptarServicio", "Solicitar servicio LOGS: fuera hora");
	                	 }	                	 		               
                	
    			} else {
    				//Rechazar servicio

	               	 if(UtilDateLogs.isHoraLog()){
	               		 Log.w("CancelarServicio", "Solicitar servicio LOGS: dentro hora enviamos LOG");	             		
		               		 new EncolarEnvioLog("RECH","OK").execute();		                		 		                		            	           
		               	 }else {
		               		 Log.w("CancelarServicio", "Solicitar servicio LOGS: fuera hora");
		               	 }               
                	 
                	// After a rejection, OK or not, the service id is set to the a dedo number.
                	getEstadoTaxiController().setIdServicio(EstadoTaxiController.NUMERO_SERVICIO_A_DEDO);;
    			}
    		} else {
    			if (aceptar){
    				getActivityController().aviso(getString(R.string.error), getString(R.string.error_aceptar_servicio));
    								
		               	 if(UtilDateLogs.isHoraLog()){	             		
		               		 new EncolarEnvioLog("ACEP","KO").execute();		                		 		                		            	           
		               	 }
    			} else {
    				getActivityController().aviso(getString(R.string.error), getString(R.string.error_rechazar_servicio));    				    				
    				
		                	 if(UtilDateLogs.isHoraLog()){	             		
			               		 new EncolarEnvioLog("RECH","KO").execute();		                		 		                		            	           
			               	 } 			               	 
                	 
                	getEstadoTaxiController().setIdServicio(EstadoTaxiController.NUMERO_SERVICIO_A_DEDO);
    			}
    		}
        	
            Log.w("AceptarServicio", " intent result: " + result);
            
            //Cerrar pantalla
            finish();
            
            Log.w("AceptarServicio", " intent tras finish() result: " + result);
        	
        	//Actualizar controlador
        	endTask();
        	
        	hideDialog();
        } 
    }
    
    public class EnvioLog extends AsyncTask<String, String, String> {
	     
		String message = "";
		
		private String accion="";
		private String wsreturn="";
		 // Creating JSON Parser object
	    JSONParser jsonParser = new JSONParser();
	    
	    public EnvioLog(String accion,String wsreturn) {
	        this.accion = accion;
	        this.wsreturn=wsreturn;
	    }
	    	
	    @Override
	    protected String doInBackground(String... arg0) {
	    	// Marks a send in progress for EncolarEnvioLog. It is cleared only in onPostExecute,
	    	// after the request and parsing finish.
	    	UtilDateLogs.setEnvialogEnMarcha(true);	    	
	    	 // Building Parameters
	        List<NameValuePair> params = new ArrayList<NameValuePair>();
	        params.add(new BasicNameValuePair("licencia",UtilDateLogs.getLicencia()));
	        params.add(new BasicNameValuePair("idservicio",UtilDateLogs.getIdServicio()));
	        params.add(new BasicNameValuePair("idtaximetro",UtilDateLogs.getIdTaximetro()));
	        // Appending "" turns the state into a String.
	        params.add(new BasicNameValuePair("idestadotablet",BeanEstadoUtilLog.getIdEstadoTablet()+""));
	        params.add(new BasicNameValuePair("idestadocore",UtilDateLogs.getIdEstadoCore()));
	        params.add(new BasicNameValuePair("accion",accion));
	        params.add(new BasicNameValuePair("wsreturn",wsreturn));
	        
	 
	        // getting JSON string from URL
	        JSONObject json = jsonParser.makeHttpRequest(info.jalvorix.taxi.persist.BeanVersionApp.getServidorLogs(), "GET", params);
	 
	        try {
	            // Checking for SUCCESS TAG
	        	String success = json.getString("ok");
	            // If "ok" is not a JSON boolean, the cast throws and the generic catch leaves
	            // message as it was, possibly empty.
	            boolean value = (Boolean) json.get("ok");
	            if (value) {
				    Log.d("Result", " LOGS"+" "+ "valor de  ok: "+value);
				}
	 
	            message= json.getString("msg");	            
	            Log.d("Result", " LOGS" +" " + "success"+success+value);
	            // Compares the string form of "ok", so only the value true counts as success.
	            if ( "true".equals(success) ) {
	              Log.w("AceptarServicio control log", " LOGS: ok");	            	  		                
	            } else {	            	
	                Log.w("AceptarServicio control log", "LOGS: KOOOOOOOOOOO" );    	            		            		     
	            } 	
	        }  catch (JSONException e) { 	            
	        	 Log.e("AceptarServicio exception JSON log", "LOGS: KOOO");	
	        	 message=e.toString();
	            e.printStackTrace();
	        }   catch (Exception e) {	        		        	 
	        		 Log.e("AceptarServicio exception JSON  al parsear tipos log", "LOGS:");
			}
	        
			return message;
	 
	    }
	    
	    @Override
	    protected void onPostExecute(String Result) {
	        Log.d("Result", "LOGS" + " "+ Result);
	        UtilDateLogs.setEnvialogEnMarcha(false);
	    } 
    }
    
    /**
     * Espera, como mucho unos 30 segundos, a que termine el envío de log en marcha,
     * y después envía el log.
     */
    public class EncolarEnvioLog extends AsyncTask<String, String, String> {
    	
    	private String accion = "";
		private String wsreturn="";
    	public EncolarEnvioLog(String accion,String wsreturn) {
	        this.accion = accion;
	        this.wsreturn=wsreturn;
	    }
    	
		@Override
		protected String doInBackground(final String... params) {
			// Checks the flag once a second and gives up after 31 sleeps, so the wait is about 31
			// seconds at most. An interrupt also ends the wait early.
			int contador = 0;
			try {
				while (true) {					
					 if (!UtilDateLogs.isEnvialogEnMarcha()){
						 break;
					 }
					 Thread.sleep(1000);
					 contador++;
					 if (contador>30)
						 break;
				}
			} catch (Exception e) {}
			return null;
		}

		@Override
		protected void onPostExecute(final String result) {
			// Runs on the UI thread once the wait ends, whether the previous send finished or the
			// wait timed out.
			new EnvioLog(accion,wsreturn).execute();
		}
    }

}
