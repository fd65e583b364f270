/*
 * Drives a taximeter over a Bluetooth RFCOMM serial link. connect() looks up the bonded device
 * whose address equals the configured MAC, opens the socket and starts two workers. A reader
 * thread splits incoming bytes into newline-ended lines, and a single-thread scheduler polls the
 * meter's state every 1.5 s. A "!" line whose fourth token is SERVICE updates the fare fields and
 * the state "1"/"2". While the state is "1", the amounts go to the business broker and an action
 * goes to the sensor service. Printing sets imprimiendo so polling skips its state query. It then
 * sends a file request, waits for the reader to flag the device's awaiting-file line, and sends
 * base64 slices between begin and end markers. The workers talk only through plain fields, so
 * setSensorService must run before connect().
 */
package info.jalvorix.taxi.util.sensor.taximetro.a32exa;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import info.jalvorix.taxi.TaxiApplication;
import info.jalvorix.taxi.business.BusinessBroker;
import info.jalvorix.taxi.business.EstadoTaxiController;
import info.jalvorix.taxi.persist.IrACobrar;
import info.jalvorix.taxi.service.SensoresService;
import info.jalvorix.taxi.util.sensor.taximetro.TaximetroDriverSensor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class A32SensorPruebas2 implements TaximetroDriverSensor {
    
	private static final String TAG = "A32Sensor";
    /** UUID for application's well-known/example SPP UUID: 00001101-0000-1000-8000-00805F9B34FB */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    
    
    /**
     * Last command written by sendDataSentencia, kept so procesarDatosCarrera can tell which
     * register a reply answers. Being static, it is shared by every instance.
     */
    private static String CMD_DATO_SOLICITADO = "";
    
    /**
     * Previous and current state strings, both static and starting at the ESTADO_LIBRE value.
     * Comparing them lets controlEstados detect a change from occupied to free.
     */
    private static String estadoAnterior = "> OK 0 ";

    private static String estadoActual = "> OK 0 ";
    
    private static final String CMD_CONSULTAR_ESTADO = "REG READ U16 =66=01"; 
    
    private static final String CMD_CONSULTAR_ULTIMO_SV_IMP_CARRERA = "REG READ U32 =63=25"; 
    
    private static final String CMD_CONSULTAR_ULTIMO_SV_IMPORTE_SUPLE = "REG READ U32 =63=30"; 
    
    private static final String CMD_CONSULTAR_ULTIMO_SV_IMPORTE_TOTAL = "REG READ U32 =63=35"; 
    
    private static final String CMD_CONSULTAR_ULTIMO_SV_TARIFA_APLICA = "REG READ STR =63=45"; 

    private static final String CMD_CONSULTAR_ULTIMO_SV_NUM_FACTURA = "REG READ U32 =63=50"; 
    
    private static final String CMD_CONSULTAR_ULTIMO_SV_FECHA_INICI = "REG READ U32 =63=81"; 
    
    private static final String CMD_CONSULTAR_ULTIMO_SV_FECHA_FINAL = "REG READ U32 =63=90"; 
    
    private static final String CMD_CONSULTAR_ULTIMO_SV_NOM_PROPIET = "REG READ STR =53=01"; 

    /**
     * Exact replies to the state query, including the trailing space. controlEstados compares them
     * after CR and LF are stripped. "> OK 0 " maps to state "1", and each code from 2 to 20 listed
     * here maps to state "2".
     */
    private static final String ESTADO_LIBRE = "> OK 0 ";
    
    private static final String ESTADO_OCUPADO_SIGI_TARI = "> OK 3 ";
    
    private static final String ESTADO_OCUPADO_PREV_TARI = "> OK 4 ";
    
    private static final String ESTADO_OCUPADO_APLI_TARI = "> OK 5 ";
    
    private static final String ESTADO_OCUPADO_INI_CARRE = "> OK 6 ";
    
    private static final String ESTADO_OCUPADO_ADD_SUPLE = "> OK 7 ";
    
    private static final String ESTADO_OCUPADO_SUPLEMENT = "> OK 8 ";
    
    private static final String ESTADO_OCUPADO_SUBS_SUPL = "> OK 9 ";
    
    private static final String ESTADO_OCUPADO_SELEC_SUPL = "> OK 10 ";
    
    private static final String ESTADO_OCUPADO_CAM_TARIF = "> OK 11 ";
    
    private static final String ESTADO_OCUPADO = "> OK 2 ";
    
    private static final String ESTADO_A_PAGAR = "> OK 12 ";
    
    private static final String ESTADO_A_PAGAR_SUMA = "> OK 13 ";
    
    private static final String ESTADO_A_PAGAR_MEDIO_PA = "> OK 14 ";
    
    private static final String ESTADO_A_PAGAR_TIME_ESP = "> OK 15 ";
    
    private static final String ESTADO_A_PAGAR_IMP_ULT = "> OK 16 ";
    
    private static final String ESTADO_A_PAGAR_ADD_SUPL2 = "> OK 17 ";
    
    private static final String ESTADO_A_PAGAR_SUPLEMENTO = "> OK 18 ";
    
    private static final String ESTADO_A_PAGAR_SUBS_SUPL = "> OK 19 ";
    
    private static final String ESTADO_A_PAGAR_SELEC_SUPL2 = "> OK 20 ";
    
    /**
     * FINALIZADO and OCUPADO are compared with the sixth token of a "!" line, IMPORTE with the
     * fifth and SERVICIO with the fourth.
     */
    private static final String FINALIZADO = "F";
    
    private static final String OCUPADO = "H";
    
    private static final String IMPORTE = "AMOUNT";
    
    private static final String SERVICIO = "SERVICE";
    
    private static final String LUMINOSO = "ROOFLIGHT";
    
    private static final String TARIFAS = "TARIFF";
    
    /**
     * imprimirA32 also assigns this field to its print task. Reassigning it does not touch the
     * task lanzarLoop already scheduled, which keeps its own reference.
     */
    private Runnable loopConsultarEstado;
    
    private String total;
    private double carrera;
    private double suplementos;
    private String tarifas;
    private int numFactura;
    private String fechaInicio;
    /**
     * Written by connect(), disconnect(), the broadcast receiver and the reader thread: true when
     * bytes arrive, false after a long idle stretch. It gates both polling and print().
     */
    private boolean connect=false;
    private boolean imprimiendo = false;
    /**
     * Set by the reader thread when the device announces it awaits a file, and cleared by the
     * print task once it finishes or times out on the final OK.
     */
    private boolean podemosEnviarIniImpresion = false;
    /**
     * Set by the reader thread on a non-zero OK line, and reset by imprimirA32 before each print
     * so an earlier OK is not counted.
     */
    private boolean tenemosOKImpresion = false;
    /**
     * Set in controlEstados on a change from ESTADO_OCUPADO to ESTADO_LIBRE. The next polling tick
     * then runs the register query sequence and clears it.
     */
    private boolean consultarCarrrera = false;
    /**
     * Non-empty only after the final-date reply has been parsed. procesarDatosCarrera pushes the
     * amounts when it sees a value here and then empties it again, so the push happens once per
     * query sequence.
     */
    private String fechaFin = "";
    private String nomPropietario = "";
    
    /**
     * Set by the polling loop after each register query and cleared by procesarDatosCarrera. Each
     * pausaCorta spins on it in 100 ms steps.
     */
    private boolean esperandoRespuesta = false;

    /**
     * Holds "1" or "2", copied from estadoTaximetro after each parsed line. The posted
     * notification hands it to informarCambioEstadoTaximetro.
     */
    private String lastState = "1";
    
    private StringBuffer strBufferRespuestas;
    
    private boolean consultandoEstado = false;
    
	private SensoresService sensoresService;
    
    private BroadcastReceiver controlConexionReceiver = null;
    
    /**
     * Every call registers a new ReceiverBTA32 instance on the application context for both the
     * ACL connected and the ACL disconnected actions.
     */
    private void filtrosConectadoDesconectado(BluetoothDevice btDev) {
        IntentFilter filter1 = null;
        IntentFilter filter2 = null;  
        
        filter1 = new IntentFilter("android.bluetooth.device.action.ACL_CONNECTED");
        filter2 = new IntentFilter("android.bluetooth.device.action.ACL_DISCONNECTED");

        ReceiverBTA32 receiver = new ReceiverBTA32();
        
        //registramos
        this.getAplicacion().getApplicationContext().registerReceiver(receiver, filter1);
        this.getAplicacion().getApplicationContext().registerReceiver(receiver, filter2);
    }
    private Activity activity;
    /**
     * Dereferences sensoresService, so every broker, controller or receiver call here depends on
     * setSensorService having run first.
     */
    private TaxiApplication getAplicacion(){
    	return (TaxiApplication)this.sensoresService.getApplication();
    }
    private EstadoTaxiController getEstadoTaxiController(){
    	return this.getAplicacion().getEstadoTaxiController();
    }
    
    private BusinessBroker getBusinessBroker(){
    	return this.getAplicacion().getBusinessBroker();
    }
    
    BluetoothAdapter mBluetoothAdapter;
    BluetoothDevice mmDevice;
    BluetoothSocket mmSocket;
    OutputStream mmOutputStream;
    InputStream mmInputStream;
    Thread workerThread;
    byte[] readBuffer;
    int readBufferPosition;
    int counter;
    /**
     * Starts true, meaning no reader is running. beginListenForData clears it, and connect(),
     * closeBT() and a read failure set it to end the reader loop.
     */
    volatile boolean stopWorker = true;

    private int posicionBorrado = 0;
    
    /**
     * Returns false when the platform has no Bluetooth adapter. Otherwise it returns whether a
     * bonded device's address equals the configured MAC, storing that device in mmDevice.
     */
    private boolean findBT()
    {
        boolean hayBT = false;
        
    	mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
       	
            hayBT = false;
            return hayBT;

        }
 
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        if(pairedDevices.size() > 0) {
            for(BluetoothDevice device : pairedDevices) {
            	Log.w(TAG, "device name:" + device.getName());
                // The address comparison uses String.equals, so it is case-sensitive and the
                // configured MAC must match exactly.
                if(device.getAddress().equals(this.getBusinessBroker().getVariablesAplicacion().getMac())) {

                    mmDevice = mBluetoothAdapter.getRemoteDevice(this.getBusinessBroker().getVariablesAplicacion().getMac());
                    
                    hayBT = true;
                    break;
                    
                }
            }
        }
        // Discovery is cancelled whether or not a match was found. With no match, mmDevice keeps
        // whatever value it had before.
        mBluetoothAdapter.cancelDiscovery();
              
        return hayBT;
    }
    
    
    /**
     * Opens the socket to mmDevice and takes its streams. Any failure propagates as IOException,
     * and mmDevice must already be set.
     */
    private boolean openBT() throws IOException
    {
        UUID uuid = SPP_UUID; //Standard Serial ID
        mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
        mmSocket.connect();
        mmOutputStream = mmSocket.getOutputStream();
        mmInputStream = mmSocket.getInputStream();
        
        return true;
    }
    
    
   void beginListenForData()
    {
        // Runnables posted here run on the looper of the thread that calls beginListenForData, not
        // on the reader thread.
        final Handler handler = new Handler(Looper.myLooper());
        
        Log.w(TAG, "a32 beginListenForData() run"); 
        // Only LF ends a line, so a CR sent before it stays in the data. The prefix checks below
        // still match because they look only at the start.
        final byte delimiter = 10; //This is the ASCII code for a newline character
        
        stopWorker = false;
        readBufferPosition = 0;
        // Each call gives a fresh 1 KB line buffer with the position reset, so a partial line from
        // an earlier reader is dropped.
        readBuffer = new byte[1024];
        workerThread = new Thread(new Runnable()
        {
        	private String dataAnterior = "";
            public void run()
            {                
               Log.i(TAG, "a32 en ejecución lectura continua ");
               int x = 0;
               // Busy loop that polls available() with no sleep. It ends on interrupt, on
               // stopWorker, or on an IOException.
               while(!Thread.currentThread().isInterrupted() && !stopWorker)
               {                                   
            	   try 
                   {
                       int bytesAvailable = mmInputStream.available();                        
                       // x counts spins and is reset whenever bytes arrive. Only when it reaches
                       // exactly one million with nothing available is the link marked down, and
                       // the count restarts from zero.
                       if(x == 1000000 && bytesAvailable <= 0){
                    	   Log.i(TAG, "a32 ciclo listenForData lectura continua y sin lectura "); 
                    	   x = 0;
                    	   connect = false;
                       }
                       x++;                                                
                       if(bytesAvailable > 0)
                       {
                    	   x = 0;
                    	   connect = true;
                    	   Log.i(TAG, "en ejecución leyendo y hay informacion "); 
                           byte[] packetBytes = new byte[bytesAvailable];
                           
                           mmInputStream.read(packetBytes);
                           
                           for(int i=0;i<bytesAvailable;i++)
                           {
                               byte b = packetBytes[i];
                               // A newline completes a line: the bytes collected so far are copied
                               // out and decoded as US-ASCII.
                               if(b == delimiter)
                               {
                                   byte[] encodedBytes = new byte[readBufferPosition];
                                   System.arraycopy(readBuffer, 0, encodedBytes, 0, 
                                   encodedBytes.length);
                                   final String data = new String(encodedBytes, "US-ASCII");
                                	   
                                	   Log.i(TAG, "datos: " + data + ";" + data.length());
                                	   
                                	   if(data.startsWith("* AWAITING-FILE")){
                                		   Log.i(TAG, "datos: final imprimir " + data + ";" + data.length());
                                		   podemosEnviarIniImpresion = true;
                                		   
                                	   }
                                	   
                                	   // Any OK line that contains the digit 0 is excluded. "> OK
                                	   // 2 " sets the print OK flag, while "> OK 0 " and "> OK 10
                                	   // " do not.
                                	   if(data.startsWith("> OK") && !data.contains("0")){
                                		   Log.i(TAG, "datos: final imprimir " + data);
                                		   tenemosOKImpresion = true;
                                		   
                                	   }
                                	   if(data.startsWith("!")){

	                                	   
	                                	   // Tokens are trimmed in place, so a trailing CR is
	                                	   // removed from the last token before any comparison.
	                                	   String datos[] = data.split(" ");
	                                	   
	                                	   int cont = 0;
	                                	   for (String dato : datos) {
	                                		   
	                                		   Log.w(TAG, "dato" + cont + ": " + dato);
	                                		   datos[cont] = dato.trim();
	                                		   
	                                		   cont++;
	                                		   
										}
	    	                               
	    	                               // Index 3 is the fourth space-separated token.
	    	                               // Splitting on single spaces means doubled spaces yield
	    	                               // empty tokens and shift the positions.
	    	                               if(datos[3].equals(SERVICIO)){	    	                            	   
	    	                            	   
	    	                            	   procesarDatosServicio122015(datos);
	    	                                   
	    	                               }
                                
                                	   }
                                	   
                                   // Reset before the next byte, so any bytes after the newline in
                                   // the same packet start a new line.
                                   readBufferPosition = 0;
                                   
                                   handler.post(new Runnable()
                                   {
                                       public void run()
                                       {                                                
                                           // A notification goes out only when the line text
                                           // differs from the previous one. It runs after
                                           // procesarDatosServicio122015, so it reports the state
                                           // this line produced.
                                           if( !dataAnterior.equals(data)){
                                        	   if(lastState.equals("2")){
	                                        	   sensoresService.sendAction(getEstadoTaxiController().informarCambioEstadoTaximetro(lastState));
                                        	   }
                                        	   
                                        	   if(lastState.equals("1")){
	                                        	   sensoresService.sendAction(getEstadoTaxiController().informarCambioEstadoTaximetro(lastState));
                                        	   }

                                           }
                                           dataAnterior = data;
                                       }

									});
                               }
                               else if(readBufferPosition < readBuffer.length)
                               {
                                   // Once the buffer holds 1024 bytes, further bytes are dropped
                                   // until the next newline, which truncates the line instead of
                                   // failing.
                                   readBuffer[readBufferPosition++] = b;
                               }
                           }
                       }
                    } catch (IOException ex) 
                    { 
                    	String msg = "a32 fallo en lectura se para el lector";
                    	Log.e(TAG, msg);
                    	// A read failure ends the loop, as stopWorker or an interrupt do.
                    	stopWorker = true;
                    	BeanA32.setA32Conectado(false);                    
                    }
               }
            }
            
            
            // Parses a SERVICE line. The AMOUNT form takes the total from the sixth token, the
            // fare from the seventh and supplements from the ninth, and sets state "2". A sixth
            // token of H also sets "2", while F sets "1" and raises the collect flag. Any other
            // line leaves the state as it was.
            private void procesarDatosServicio122015(String[] datos){
	            	   if(datos[4].equals(IMPORTE)){
	            		   
	            		   total = datos[5];
		
			          	   // The extracted amount is written back into the token array before
			          	   // parsing, so the debug log and later reads see the cleaned value.
			          	   datos[6] = RespuestaA32.extraerImporte(datos[6]);
			          	   carrera = Double.parseDouble(datos[6]);
			          	   suplementos = Double.parseDouble(RespuestaA32.extraerImporte(datos[8]));
	            		   
	            		   
	            		   estadoActual = ESTADO_OCUPADO;
	            		   estadoTaximetro = "2";
	            		   
	            		   Log.w(TAG, "A32 ocupado");
	            	   }
	            	   
	            	   // This check and the next are independent of the AMOUNT branch and look at
	            	   // the same sixth token.
	            	   if(datos[5].equals(OCUPADO)){
	            		   
	            		   estadoActual = ESTADO_OCUPADO;
	            		   estadoTaximetro = "2";
	            		   
	            		   Log.w(TAG, "A32 ocupado");
	            	   }
	            	   if(datos[5].equals(FINALIZADO)){
	            		   
	            		   estadoActual = ESTADO_LIBRE;
	            		   estadoTaximetro = "1";
	            		   
	            		   IrACobrar.setCobrar(true);
	            		
	            		   Log.w(TAG, "A32 libre");
	            	   }	          	               	      	     
	            	   
	            	   estadoAnterior = estadoActual;
	           		   lastState = estadoTaximetro;
	           		   
	           		   
	           		   Log.d(TAG, "estado taximetro:" + lastState);
	           		   
	            	   // Runs on every SERVICE line that leaves the state at "1", not only on the
	            	   // change. The invoice number is zeroed and the distance is fixed at 0.0
	            	   // before the broker update.
	            	   if(lastState.equals("1")){

                    		   numFactura = 0;
                    		   double metros = 0.0;
                        		
                               // If actualizarImportesServicio returns false, the action array is
                               // still sent, with both entries null.
                               String[] actionData = new String[]{null,null};
                               if(getBusinessBroker().actualizarImportesServicio(numFactura, carrera, suplementos,metros )){
                                   Log.d(TAG, "procesando datos carrera actualizarImportesServicio()");
                                   actionData[0] = "RECIBIR_TAXIMETRO";
                                   actionData[1] = "A";
                               }
                               
                               sensoresService.sendAction(actionData);

	                    		Log.w(TAG, "ir a cobrar A32Sensor ya se han pasado los importes");
	                    		
	                    		IrACobrar.setCobrar(true);
	                    		
	                    		fechaFin = "";
	                    		
	                            Log.d(TAG, "procesando datos carrera sendAction(ACTION_RECIBIR_RESULTADO_TAXIMETRO");
                    	   
	                    	   	}		          
            	   
            }
            
            // Stores a register reply in the field that matches the last command sent. It then
            // clears esperandoRespuesta, which releases the polling loop to send the next query.
            private void procesarDatosCarrera(String data){
            	
            	data = data.replaceAll("\n", "");
	           	   	data = data.replaceAll("\r", "");   
	           	   	
            	
	            	if(CMD_DATO_SOLICITADO.equals(CMD_CONSULTAR_ULTIMO_SV_IMP_CARRERA)){
	               	   
	               	   		data = RespuestaA32.extraerImporte(data);
	               	   		carrera = Double.parseDouble(data);
	               	   		
	                   }else if(CMD_DATO_SOLICITADO.equals(CMD_CONSULTAR_ULTIMO_SV_IMPORTE_SUPLE)){
	               	   
	               	   		suplementos = Double.parseDouble(RespuestaA32.extraerImporte(data));
	               	   		
	                   }else if(CMD_DATO_SOLICITADO.equals(CMD_CONSULTAR_ULTIMO_SV_IMPORTE_TOTAL)){
	                   
	               	   	    total = RespuestaA32.extraerImporte(data);
	               
	                   }else if(CMD_DATO_SOLICITADO.equals(CMD_CONSULTAR_ULTIMO_SV_TARIFA_APLICA)){
	               	   
	               	   	tarifas = data;
	               	   	
	                   }else if(CMD_DATO_SOLICITADO.equals(CMD_CONSULTAR_ULTIMO_SV_NUM_FACTURA)){
	               	   
	               	   	data = data.replaceAll("\n", "");
	               	   	data = data.replaceAll("\r", "");               	   	               	      	   	
	               	   
	               	   	Log.w(TAG, "factura , . data:" + data);
	               	   	
	               	   	numFactura = RespuestaA32.extraerEntero(data);
	               	   	               	   	
	                   }else if(CMD_DATO_SOLICITADO.equals(CMD_CONSULTAR_ULTIMO_SV_FECHA_INICI)){
	               	   
	               		// formatearFecha is applied to both date replies, and its result is stored
	               		// as given.
	               		fechaInicio = RespuestaA32.formatearFecha(data);
	                   
	                   }else if(CMD_DATO_SOLICITADO.equals(CMD_CONSULTAR_ULTIMO_SV_FECHA_FINAL)){
	               	   
	               		fechaFin = RespuestaA32.formatearFecha(data);
	               		
	               		Log.e(TAG, "procesarDatos fecha_final: " + fechaFin);
	               	
	                   }else if(CMD_DATO_SOLICITADO.equals(CMD_CONSULTAR_ULTIMO_SV_NOM_PROPIET)){
	               	   	nomPropietario = data;
	               	   	Log.e(TAG, "procesarDatos nomPropietario: " + nomPropietario);

	                   }
	            	
	            	// Cleared after every reply, matched or not, so one line always releases one
	            	// pending wait.
	            	esperandoRespuesta = false;
	            	
	            	Log.d(TAG, "procesarDatos: " + carrera + ", " + suplementos + ", " + total + ", " + tarifas + ", "
	            			+ numFactura + ", " + fechaInicio + ", " + fechaFin + ", " + nomPropietario);
	            	
	            	double metros = 0.0;
	            	String[] actionData = new String[]{null,null};
	            	// Example: the final-date query is seventh in the sequence, so its reply
	            	// pushes the fare, supplements and invoice gathered by the first five replies.
	            	// The owner-name reply that follows then finds fechaFin empty and pushes
	            	// nothing.
	            	if(!fechaFin.equals("")){
	            		if(getBusinessBroker().actualizarImportesServicio(numFactura, carrera, suplementos,metros )){
	            			Log.d(TAG, "procesando datos carrera actualizarImportesServicio()");
	            			actionData[0] = "RECIBIR_TAXIMETRO";
	            			actionData[1] = "A";
	            		}
	            		
	            		sensoresService.sendAction(actionData);
	            		
	            		Log.w(TAG, "ir a cobrar A32Sensor ya se han pasado los importes");
	            		
	            		IrACobrar.setCobrar(true);
	            		
	            		fechaFin = "";
	            		
	            		Log.d(TAG, "procesando datos carrera sendAction(ACTION_RECIBIR_RESULTADO_TAXIMETRO");
	            	}
            	
            }
            
            // Maps a state-query reply to state "1" or "2". Replies not listed, such as "> OK 1 ",
            // leave both estadoActual and estadoTaximetro unchanged.
            private void controlEstados(String data){
            	
            	data = data.replaceAll("\n", "");
           	   	data = data.replaceAll("\r", "");   
	               
	              if(  data.equals(ESTADO_LIBRE)){
  	               
	               		estadoActual = ESTADO_LIBRE;
	               		estadoTaximetro = "1";
	              }else if(  data.equals(ESTADO_OCUPADO)  || data.equals(ESTADO_OCUPADO_SIGI_TARI) || data.equals(ESTADO_OCUPADO_PREV_TARI)
	               		|| data.equals(ESTADO_OCUPADO_APLI_TARI) ||  data.equals(ESTADO_OCUPADO_INI_CARRE) || data.equals(ESTADO_OCUPADO_ADD_SUPLE)
	               		|| data.equals(ESTADO_OCUPADO_SUPLEMENT) || data.equals(ESTADO_OCUPADO_SUBS_SUPL) || data.equals(ESTADO_OCUPADO_SELEC_SUPL)
	               		|| data.equals(ESTADO_OCUPADO_CAM_TARIF) || data.equals(ESTADO_A_PAGAR) || data.equals(ESTADO_A_PAGAR_SUMA)
	               		|| data.equals(ESTADO_A_PAGAR_MEDIO_PA) || data.equals(ESTADO_A_PAGAR_TIME_ESP) || data.equals(ESTADO_A_PAGAR_IMP_ULT)
	               		|| data.equals(ESTADO_A_PAGAR_ADD_SUPL2) || data.equals(ESTADO_A_PAGAR_SUPLEMENTO) || data.equals(ESTADO_A_PAGAR_SUBS_SUPL)
	               		|| data.equals(ESTADO_A_PAGAR_SELEC_SUPL2)){
	               	   
	              		 // Every occupied and to-pay code collapses into the single ESTADO_OCUPADO
	              		 // value, which is what the change test below compares against.
	              		 estadoActual = ESTADO_OCUPADO;
	               		 estadoTaximetro = "2";
	               	   
	              }
	              Log.d(TAG, "carrera actual" + data + "estadoAnterior, estadoActual: " + estadoAnterior + ", " + estadoActual );
	
	              // Example: "> OK 5 " sets estadoActual to ESTADO_OCUPADO. A later "> OK 0 " then
	              // finds the previous state occupied and the current state free, so the register
	              // queries run on the next polling tick.
	              if(estadoActual.equals(ESTADO_LIBRE) && estadoAnterior.equals(ESTADO_OCUPADO)){
	           	
	               		consultarCarrrera = true;
	               		   
	               		Log.d(TAG, "si consultamos carrera" );   	
	                       
	              }else{
	               		
	               		Log.d(TAG, "no consultamos carrera" );		   
	              
	              }

	              
	              estadoAnterior = estadoActual;
	              lastState = estadoTaximetro;
	              
	              Log.d(TAG, "estado taximetro:" + lastState);
            	
            }
        });

        workerThread.start();
    }
    
    /**
     * Sends the state query without recording it in CMD_DATO_SOLICITADO, and lets write errors
     * propagate.
     */
    void sendData() throws IOException
    {
        String msg = CMD_CONSULTAR_ESTADO;
        msg += "\n";
        mmOutputStream.write(msg.getBytes());
        Log.d(TAG, "Datos enviados");
    }
    
    /**
     * Records the command before writing so the reply can be matched to it. Write errors,
     * including a null stream, are logged and swallowed.
     */
    void sendDataSentencia(String sentencia)
    {
        CMD_DATO_SOLICITADO = sentencia;
        
        sentencia += "\n";             
        try{
            mmOutputStream.write(sentencia.getBytes());
        }catch(Exception ex) {
        	Log.e("A32Sensor", " a32error en sendDataSentencia()" + ex.toString());
        }
        
        Log.i(TAG, "a32 Datos enviados"); 
    }

    
    
    /**
     * Stops the reader, then closes and clears the streams and the socket. An exception from any
     * close propagates and skips the closes after it.
     */
    private boolean closeBT() throws Exception
    {
    	stopWorker = true;
        if(workerThread != null){
        	workerThread.interrupt();
        }
        if(mmOutputStream != null){
	        mmOutputStream.close();
	        mmOutputStream = null;
        }
        if(mmInputStream != null){
        mmInputStream.close();
        mmInputStream = null;
        }
        
        if(mmSocket != null){
            mmSocket.close();
            mmSocket = null;
        }
        
        Log.w(TAG, "closeBT()");
        
        return true;
        
    }
    
    /**
     * Current state as "1" or "2". It is written by the reader-thread parsers and copied into
     * lastState.
     */
    String estadoTaximetro = "1";
    
    /**
     * Each call creates a new single-thread scheduler and schedules the polling task on it.
     * connect() shuts the previous scheduler down before calling this again.
     */
    private void lanzarLoop() {
    	
    	Log.w(TAG, "a32 lanzarLoop" );
    	
    	execLocation = Executors.newScheduledThreadPool(1);
    	consultandoEstado = true;
        loopConsultarEstado = new Runnable() {
        	
        	// espera mientras haya una respuesta pendiente
        	private void pausaCorta() {
        		// Interrupting the thread, as shutdownNow does, ends the wait early. The exception
        		// is caught, so the task simply continues.
        		try {
        			while(esperandoRespuesta){
        				Thread.sleep(100);
        			}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
        	}
        	
        
            public void run() {
            	
            	// Sends the eight register queries one at a time. It waits for each reply before
            	// the next, so CMD_DATO_SOLICITADO always names the query being answered.
            	if(consultarCarrrera){
            		
            		Log.d(TAG, "a32 metodo consulta carrera anterior");
	        	    		
	        	    sendDataSentencia(CMD_CONSULTAR_ULTIMO_SV_IMP_CARRERA);
	        		esperandoRespuesta = true;
	        		pausaCorta();
	        		sendDataSentencia(CMD_CONSULTAR_ULTIMO_SV_IMPORTE_SUPLE);
	        		esperandoRespuesta = true;
	        		pausaCorta();
	        	    sendDataSentencia(CMD_CONSULTAR_ULTIMO_SV_IMPORTE_TOTAL);
	        	    esperandoRespuesta = true;
	        	    pausaCorta();
	        	    sendDataSentencia(CMD_CONSULTAR_ULTIMO_SV_TARIFA_APLICA);
	        	    esperandoRespuesta = true;
	        	    pausaCorta();
	        	    sendDataSentencia(CMD_CONSULTAR_ULTIMO_SV_NUM_FACTURA);
	        	    esperandoRespuesta = true;
	        	    pausaCorta();
	        	    sendDataSentencia(CMD_CONSULTAR_ULTIMO_SV_FECHA_INICI);
	        	    esperandoRespuesta = true;
	        	    pausaCorta();
	        	    sendDataSentencia(CMD_CONSULTAR_ULTIMO_SV_FECHA_FINAL);
	        	    esperandoRespuesta = true;
	        	    pausaCorta();
		        	sendDataSentencia(CMD_CONSULTAR_ULTIMO_SV_NOM_PROPIET);
		        	// The last query does not set esperandoRespuesta, so the pause after it
		        	// returns at once unless an earlier reply is still pending.
		        	consultarCarrrera = false;
		        	pausaCorta();
		        	
            	}else if(!imprimiendo && connect ){
	         	
            		Log.w(TAG, "a32 lazarloop consultar estado");
	         		   // The state query is sent only while the link is up and no print is
	         		   // running, so it cannot mix with print traffic.
	         		   sendDataSentencia(CMD_CONSULTAR_ESTADO);
	         	}
            }
        };

       // The first run comes after 2 s, then one every 1.5 s. On one thread a run that overruns
       // delays the next instead of overlapping it.
       execLocation.scheduleAtFixedRate(loopConsultarEstado, 2000, 1500, TimeUnit.MILLISECONDS);
    }
    
   /**
    * After 500 ms starts the reader, waits for any pending reply and then starts polling, all on a
    * new two-thread scheduler.
    */
   private void iniciarChat(){

        
        final ScheduledExecutorService execIniciarChar = Executors.newScheduledThreadPool(2);
        Runnable  iniciarChat = new Runnable() {
        	
        	private void pausaCorta() {
        		try {
        			while(esperandoRespuesta){
        				Thread.sleep(100);
        			}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
        	}
        	
     
        	public void run() {
        		Log.w(TAG, "a32 iniciarChar run");
        		beginListenForData();
        		pausaCorta();
        		lanzarLoop();
            	
            }
        };
        

        execIniciarChar.schedule(iniciarChat, 500, TimeUnit.MILLISECONDS);
    	
    }
    
    
    /**
     * Must be called before connect() or print(), since every call into the application goes
     * through this service.
     */
    @Override
    public void setSensorService(SensoresService sensorService) {
        this.sensoresService = sensorService;
    }

    /**
     * Closes and clears the streams and the socket, ignoring close errors. It does not stop the
     * reader thread or the polling scheduler.
     */
    private void resetConnection() {
        if (mmInputStream != null) {
            try {mmInputStream.close();} catch (Exception e) {}
            mmInputStream = null;
        }

        if (mmOutputStream != null) {
            try {mmOutputStream.close();} catch (Exception e) {}
            mmOutputStream = null;
        }

        if (mmSocket != null) {
            try {mmSocket.close();} catch (Exception e) {}
            mmSocket = null;
        }

    }
    
    /**
     * connect ends up true only if socket creation, connect and stream setup all succeed. The
     * polling loop is started in either case, the reader only on success, the receiver only once.
     */
    @Override
    public void connect() {
    	
    	// The old reader is stopped and joined before its streams are closed and replaced, so it
    	// cannot read from a stream being reset.
    	stopWorker = true;
    	if (workerThread != null) {
    		workerThread.interrupt();
    		try {
    			workerThread.join();
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}
    	}
    	// shutdownNow interrupts a polling run that is waiting on a reply. The scheduler is
    	// replaced by lanzarLoop below.
    	if (execLocation != null) {
    		execLocation.shutdownNow();
    	}
    	resetConnection();
    	this.findBT();
    	if (mBluetoothAdapter == null) {
    		return;
    	}
    
        boolean conexion = true;

      // With no bonded match and no earlier device, the device is fetched directly by the
      // configured MAC.
      if (mmDevice == null )
      {
           mmDevice = mBluetoothAdapter.getRemoteDevice(getBusinessBroker().getVariablesAplicacion().getMac());

      }

          try{

              // The three steps below each record failure in conexion instead of returning. If
              // socket creation fails, mmSocket stays null and the connect attempt's exception is
              // caught as well.
              mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
          } catch (Exception e) {
        	  Log.w(TAG, "a32 connect(): Failed to bind to RFCOMM by UUID. msg=" + e.getMessage());
              conexion = false;
          }

          Log.d(TAG, "a32 connect(): Trying to connect.");
          try {
              mmSocket.connect();
          } catch (Exception e) {
              Log.w(TAG, "a32 connect(): Exception thrown during connect: " + e.getMessage());

              conexion = false;
          }
          Log.d(TAG, "a32 connect(): CONNECTED!");

          try {
              mmOutputStream = mmSocket.getOutputStream();
              mmInputStream = mmSocket.getInputStream();

          } catch (Exception e) {
              Log.w(TAG, "a32 connect(): Error attaching i/o streams to socket. msg=" + e.getMessage());

              conexion = false;
          }

          connect = conexion;
          
       
          // The reader needs valid streams, so it starts only on success. Polling starts
          // regardless, but while connect is false it sends nothing.
          if (conexion) {
              this.beginListenForData();
          }
          this.lanzarLoop();
          // The null check keeps the ACL receiver registered once across repeated connect() calls.
          if (this.controlConexionReceiver == null) {
              this.configureBroadcastReceiver();
          }
    }
    
    /**
     * Registers one receiver for both ACL connected and ACL disconnected intents. A disconnect
     * clears the link flag, and a connect runs the full connect() sequence again.
     */
    private void configureBroadcastReceiver() {

    	
    	this.controlConexionReceiver = new BroadcastReceiver() {
            
        	 @Override
             public void onReceive(Context context, Intent intent) {
                 final String action = intent.getAction();
                                     
                 if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                         disconnect();

                 	   	 connect = false;
                 }
                                
                 if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                      connect();
                 }
                                
            }
                            
        };
            
        //creamos el filtro y lo asociamos al receptor.             
        IntentFilter filterDis = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        this.getAplicacion().getApplicationContext().registerReceiver(controlConexionReceiver,
                filterDis);
        IntentFilter filterCon = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        this.getAplicacion().getApplicationContext().registerReceiver(controlConexionReceiver,
                filterCon);
    	
    }

    /**
     * Only clears the link flag. The socket, reader thread and polling scheduler stay as they are
     * until the next connect().
     */
    @Override
    public void disconnect() {
        
    	connect = false;
   
        Log.w(TAG, "disconnect() desconectado BT A32");
    }

    @Override
    public boolean isConnected() {
        return connect;
    }

    /**
     * Outgoing messages are ignored by this sensor.
     */
    @Override
    public void send(String message) {
    }
    
    /**
     * Printing is skipped entirely while the link flag is false.
     */
    @Override
    public void print(String titulo, String message) {

    		if(isConnected()){
		    	Log.w(TAG, "Intentando imprimir la cadena : " + message);
		        imprimirA32(titulo, message);
    		}
    }
    
    /**
     * Runs the print exchange on its own one-shot executor. The imprimiendo flag pauses state
     * polling until the task returns on any path.
     */
    private void imprimirA32(final String titulo, final String message) {
    	
    	final ScheduledExecutorService execImpresion = Executors.newScheduledThreadPool(1);
    	imprimiendo = true;
    	tenemosOKImpresion = false;
    	loopConsultarEstado = new Runnable() {

			private void pausaCorta() {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			public void run() {
				
				int contador = 0;
				boolean result = false;
				
				try{
					
					// Two 100 ms pauses before requesting the file let a state poll already in
					// flight finish first.
					pausaCorta();
					
					pausaCorta();
					
					solicitarImpresion();
					
					// Waits in 100 ms steps for the reader to see the awaiting-file line. It gives
					// up on the 26th step, about 2.6 s, without sending anything more.
					while (!podemosEnviarIniImpresion) {
						pausaCorta();
						contador++;
						Log.i(TAG, "podemos imprimir = false, contador: " + contador);
						if (contador > 25) {// espera mas de 2 segundos
							imprimiendo = false;
							return;
						}
					}
					
					if (podemosEnviarIniImpresion) {
						Log.i(TAG, "podemos imprimir = true, contador: " + contador);
						
						imprimirInicio();
						pausaCorta();
						imprimirYfraccionarMensaje(message);
						result = true;
					}			
				} catch (IOException e) {
					// If the file request fails, the end marker is still sent. result stays false,
					// and the task still waits for an OK.
					imprimirFinal();	
					e.printStackTrace();				
				}
				
				// The counter continues from the first wait, so both waits share one budget. For
				// example, if the awaiting-file line came after 10 steps, only 16 more steps are
				// allowed here.
				while (!tenemosOKImpresion) {
					pausaCorta();
					contador++;
					Log.i(TAG, "podemos imprimir = false, contador: "
							+ contador);
					if (contador > 25) {// espera mas de 2 segundos
						imprimiendo = false;
						podemosEnviarIniImpresion = false;
						return;
					}
				}
				// Sent only when the OK arrives. On a timeout no completion action is sent at all.
				String[] actionData = new String[3];
				actionData[0] = "IMPRESION_COMPLETADA";
				actionData[1] = titulo;
				actionData[2] = result ? "ok" : "ko";
				sensoresService.sendAction(actionData);
				imprimiendo = false;
				podemosEnviarIniImpresion = false;
			}

    		// Messages of up to 20 characters are sent whole. Slice length is longitud / 12, measured
    		// before the single-character replacements, which keep the length unchanged. For 120
    		// characters each slice is 10 characters, with about 2 s between slices.
    		private void imprimirYfraccionarMensaje(String tikcket) {
        if (tikcket.length() <= 20) {
        	imprimirLinea(tikcket);
        	imprimirFinal();
        }
        if (tikcket.length() > 20) {
        	int longitud = tikcket.length();
        	tikcket = tikcket.replaceAll("€", "e");
        	tikcket = tikcket.replaceAll("Ò", "O");
        	tikcket = tikcket.replaceAll("%", "P");
        	String[] linea = new String[11];
        	// Example: with 25 characters the slice is 25 / 12 = 2. The three fixed slices cover
        	// positions 0 to 6, and the loop sends slices from 6 onward, the last being one
        	// character. That makes 13 slices in all.
        	int doceavo = longitud / 12;
        	linea[0] = tikcket.substring(0, doceavo);
    		Log.i(TAG, "imprimir la linea es0: " + linea[0]);
    		imprimirLinea(linea[0]);
    		pausaX100(20);
    		linea[1] = tikcket.substring(doceavo, doceavo*2);
    		Log.i(TAG, "imprimir la linea es1: " + linea[1]);
    		imprimirLinea(linea[1]);
    		pausaX100(20);
    		linea[2] = tikcket.substring(doceavo*2, doceavo*3);
    		Log.i(TAG, "imprimir la linea es2: " + linea[2]);
    		imprimirLinea(linea[2]);
    		// Math.min keeps the last slice inside the string when the length is not a multiple of
    		// the slice size.
    		for (int inicio = doceavo*3; inicio < tikcket.length(); inicio += doceavo) {
    			pausaX100(20);
    			imprimirLinea(tikcket.substring(inicio, Math.min(inicio + doceavo, tikcket.length())));
    		}
    		
    		imprimirFinal();	

		}
			}
			
			// Waits x × 100 ms by repeating the single 100 ms pause.
			private void pausaX100(int x){
				for (int cont = 0; cont < x; cont++) {
					pausaCorta();
				}
			}
		};
				
		// shutdown lets the submitted print task run to its end and then lets the executor's
		// thread finish.
		execImpresion.execute(loopConsultarEstado);
		execImpresion.shutdown();
	
    }
    
    /**
     * Asks the device to accept a printer file. Unlike the marker writes, an IOException here
     * propagates to the print task.
     */
    private void solicitarImpresion() throws IOException {
    	
		String sentencia = "FILE PUT PRN:" + "\r" + "\n"; 
		mmOutputStream.write(sentencia.getBytes());

		
	}
    
    
    /**
     * Begin and end markers that frame the base64 slices, each sent with CR LF.
     */
    private static final String INICIO_IMP = "* BOF";
    
    private static final String FINAL_IMP = "* EOF";
    
    private void imprimirInicio() {
        String sentencia = INICIO_IMP+ "\r" + "\n"; 
        try {
    	   
    	   mmOutputStream.write(sentencia.getBytes());
        }catch (IOException e) {
            Log.e("Terminal","error en método imprimir() ");
            e.printStackTrace();
        }
     }
    
    private void imprimirFinal(){
    	
    	String sentencia = FINAL_IMP  + "\r" + "\n"; 
    	
    	try {
     	   
     	   mmOutputStream.write(sentencia.getBytes());
         }catch (IOException e) {
             Log.e("Terminal","error en método imprimir() ");
             e.printStackTrace();
         }
    	
    }
    
    /**
     * Each slice is base64-encoded with Base64.DEFAULT, which wraps its output and ends it with a
     * newline. Each slice therefore goes out as newline-ended ASCII, and write errors are only
     * logged.
     */
    private void imprimirLinea(String message) {
        
    	   String messageValido = Base64.encodeToString( message.getBytes(), Base64.DEFAULT );
           Log.d("Terminal", "codificado" + messageValido);
           String sentencia = messageValido;
           
           try {
        	   
        	   mmOutputStream.write(sentencia.getBytes("UTF-8"));
            }catch (IOException e) {
                Log.e("Terminal","error en método imprimir() ");
                e.printStackTrace();
            }
    	
    }

	
	/**
	 * These capability answers are fixed for this sensor and do not depend on the link state.
	 */
	@Override
	public boolean sendInfoDistancia() {
		return false;
	}
 
	@Override
	public boolean sendEstadoDesconectado() {
		return false;
	}
	@Override
	public boolean sendEstadoAPagar() {
		return true;
	}
	
	@Override
	public boolean canPrint() {
		return false;
	}

	@Override
	public String[] commands() {
		return null;
	}

	@Override
	public Object version() {
		return "";
	}
	
    public boolean sendInfoImportes() {
		return true;
	}
	
	/**
	 * Used by lanzarLoop; each call replaces it with a new executor.
	 */
	private ScheduledExecutorService execLocation = null;
	
}
