/*
 * Drives a taximeter over a Bluetooth RFCOMM serial link to the MAC address held in the
 * application variables. connect() opens the socket and then starts three things: a reader thread
 * that cuts incoming bytes into newline-ended ASCII lines, a scheduled loop that writes a status
 * query, and a receiver that disconnects when the link drops. Lines starting with "!" whose fourth
 * token is SERVICE set the fare, the supplements and the free or occupied state. A free state
 * pushes the amounts to the business broker and sends a result through the sensor service.
 * Printing pauses the status query and runs a handshake driven by flags that the reader thread
 * sets.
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

public class A32Sensor94pr implements TaximetroDriverSensor {
	// ACTION para distintas solicitudes.
	private static final String CMD_CONSULTAR_ESTADO = "REG READ U16 =66=01";
	/**
	 * Holds the last command written by sendDataSentencia, so procesarDatosCarrera can tell which
	 * reply it is parsing. Because it is static, every instance shares it.
	 */
	private static String CMD_DATO_SOLICITADO = "";
	private static final String CMD_CONSULTAR_ULTIMO_SV_IMP_CARRERA = "REG READ U32 =63=25";
	private static final String CMD_CONSULTAR_ULTIMO_SV_IMPORTE_SUPLE = "REG READ U32 =63=30";
	private static final String CMD_CONSULTAR_ULTIMO_SV_IMPORTE_TOTAL = "REG READ U32 =63=35";
	private static final String CMD_CONSULTAR_ULTIMO_SV_TARIFA_APLICA = "REG READ STR =63=45";
	private static final String CMD_CONSULTAR_ULTIMO_SV_NUM_FACTURA = "REG READ U32 =63=50";
	private static final String CMD_CONSULTAR_ULTIMO_SV_FECHA_INICI = "REG READ U32 =63=81";
	private static final String CMD_CONSULTAR_ULTIMO_SV_FECHA_FINAL = "REG READ U32 =63=90";
	private static final String CMD_CONSULTAR_ULTIMO_SV_NOM_PROPIET = "REG READ STR =53=01";
	//ESTADOS:
	private static final String ESTADO_LIBRE = "> OK 0 ";
	/**
	 * Each status reply ends with a space. controlEstados removes only CR and LF, so a reply
	 * matches only if the meter also sends that trailing space.
	 */
	private static final String ESTADO_OCUPADO = "> OK 2 ";
	private static final String ESTADO_OCUPADO_SIGI_TARI = "> OK 3 ";
	private static final String ESTADO_OCUPADO_PREV_TARI = "> OK 4 ";
	private static final String ESTADO_OCUPADO_APLI_TARI = "> OK 5 ";
	private static final String ESTADO_OCUPADO_INI_CARRE = "> OK 6 ";
	
	private static final String ESTADO_OCUPADO_ADD_SUPLE = "> OK 7 ";
	private static final String ESTADO_OCUPADO_SUPLEMENT = "> OK 8 ";
	private static final String ESTADO_OCUPADO_SUBS_SUPL = "> OK 9 ";
	private static final String ESTADO_OCUPADO_SELEC_SUPL = "> OK 10 ";
	private static final String ESTADO_OCUPADO_CAM_TARIF = "> OK 11 ";
	
	private static final String ESTADO_A_PAGAR= "> OK 12 ";
	private static final String ESTADO_A_PAGAR_SUMA= "> OK 13 ";
	private static final String ESTADO_A_PAGAR_MEDIO_PA= "> OK 14 ";
	private static final String ESTADO_A_PAGAR_TIME_ESP= "> OK 15 ";
	private static final String ESTADO_A_PAGAR_IMP_ULT= "> OK 16 ";
	private static final String ESTADO_A_PAGAR_ADD_SUPL2 = "> OK 17 ";
	private static final String ESTADO_A_PAGAR_SUPLEMENTO = "> OK 18 ";
	private static final String ESTADO_A_PAGAR_SUBS_SUPL = "> OK 19 ";
	private static final String ESTADO_A_PAGAR_SELEC_SUPL2 = "> OK 20 ";
	
	/**
	 * Static, so the previous and current states are shared by all instances. controlEstados
	 * compares them to detect a change from occupied to free.
	 */
	private static String estadoAnterior = ESTADO_LIBRE;
	private static String estadoActual = ESTADO_LIBRE;
	//CONSTANTES DE PROTOCOLO:
	private static final String FINALIZADO = "F";
	/**
	 * Compared with the sixth token of a SERVICE line: H sets the occupied state, and F sets free
	 * and raises the IrACobrar flag.
	 */
	private static final String OCUPADO = "H";
	private static final String TARIFAS = "TARIFF";
	private static final String SERVICIO = "SERVICE";
	private static final String LUMINOSO = "ROOFLIGHT";
	private static final String IMPORTE = "AMOUNT";
	private static final String INICIO_IMP = "* BOF";
	private static final String FINAL_IMP = "* EOF";
	private static final String TAG = "A32Sensor";
	/**
	 * Written by the reader thread on each poll. The disconnect receiver reads it on another
	 * thread and does not disconnect while bytes were still pending.
	 */
	private int bytesAvailable;
	private Activity activity;
	private SensoresService sensoresService;
	private BroadcastReceiver controlConexionReceiver = null;
	private boolean connect = false;
	BluetoothAdapter mBluetoothAdapter;
	BluetoothSocket mmSocket;
	BluetoothDevice mmDevice;
	OutputStream mmOutputStream;
	InputStream mmInputStream;
	Thread workerThread;
	byte[] readBuffer;
	private StringBuffer strBufferRespuestas;
	int readBufferPosition;
	int counter;
	/**
	 * Volatile because closeBT and the reader's IOException handler write it, while the reader
	 * loop reads it on another thread.
	 */
	volatile boolean stopWorker;
	/**
	 * Shared by the print task, the status loop and the reader thread. imprimiendo suppresses
	 * status polls, and the other two flags are raised when the reader sees the printer's replies.
	 */
	private boolean imprimiendo = false;
	private boolean podemosEnviarIniImpresion = false;
	private boolean tenemosOKImpresion = false;
	//STRINGS QUE RECOGERAN LOS DATOS DE LECTURA
	private double carrera;
    private double suplementos;
    private String total;
    private String tarifas;
    private int numFactura;
    private String fechaInicio;
    /**
     * Set by controlEstados on a change from occupied to free. The status loop then runs the full
     * series of last-service queries instead of a status poll, and clears the flag afterwards.
     */
    private boolean consultarCarrrera = false;
    private String fechaFin = "";
    private String nomPropietario = "";
    // UUID estándar para SerialPort
    public static final UUID SPP_UUID = UUID
	    .fromString("00001101-0000-1000-8000-00805F9B34FB");
    //manejar estados ("1" libre, "2" ocupado):
    private boolean esperandoRespuesta = false;  
    /**
     * Holds "1" for free or "2" for occupied as set by the parsers here. It is copied from
     * estadoTaximetro after each parse and is what the Handler runnable reports.
     */
    private String lastState = "1";
    String estadoTaximetro = "1";
    private int posicionBorrado = 0;
    
    //LOOP : control de los estados:
    private ScheduledExecutorService execLocation = null;  // Manejador loop
    private boolean consultandoEstado = false;
    private Runnable loopConsultarEstado = null;
    
    /**
     * Registered on the application context by connect() after the reader starts, and unregistered
     * by disconnect(). Each successful connect therefore needs a matching disconnect.
     */
    private void configureBroadcastReceiver() {
		controlConexionReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {					
					// Disconnects only if the reader's last poll found nothing waiting. Otherwise
					// the event is ignored and the reader keeps going until a read fails.
					if(bytesAvailable<=0){//no hay nada mas que leer.
					    disconnect();
					}
				}
			}
		};

		getAplicacion().getApplicationContext().registerReceiver(controlConexionReceiver,
				new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
	}
    
    /**
     * Searches the bonded devices for one whose address equals the configured MAC and keeps it in
     * mmDevice for openBT. Returns false when none matches.
     */
    private boolean findBT() {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		boolean encontrado = false;
		if (mBluetoothAdapter == null) {
			encontrado = false;
		}
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
				.getBondedDevices();
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {
				Log.w(TAG, "device name:" + device.getName());
				if (device.getAddress().equals(
						getBusinessBroker().getVariablesAplicacion().getMac())) {
					mmDevice = device;
					encontrado = true;
					break;
				}
			}
		}
		return encontrado;
	}

	/**
	 * Needs mmDevice from findBT. Returns false if a stop was already requested, even though the
	 * socket is open by then.
	 */
	private boolean openBT() throws IOException {
		UUID uuid = SPP_UUID; // Standard SerialPortService ID
		mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
		mmSocket.connect();
		mmOutputStream = mmSocket.getOutputStream();
		mmInputStream = mmSocket.getInputStream();

		return !stopWorker;
	}
	
	/**
	 * Posted runnables run on the Looper of the calling thread, or on the main Looper when that
	 * thread has none, so dataAnterior is only touched there.
	 */
	void beginListenForData() {
		final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());

		// The connect flag is what isConnected reports. stopWorker is reset so the loop below
		// runs, and each call gets a fresh 1024-byte line buffer.
		connect = true;
		stopWorker = false;
		readBufferPosition = 0;
		readBuffer = new byte[1024];

        workerThread = new Thread(new Runnable() {
			// Belongs to this Runnable instance and is only read and written inside the posted
			// runnables, which all run on one looper.
			String dataAnterior="";
        	public void run() {
				Log.i(TAG, "en ejecución lectura continua ");
        		//mientras el hilo no este interrumpido ni se haya parado el lector.
				while(!Thread.currentThread().isInterrupted() && !stopWorker) {
					try {
						// available() does not block, so the loop keeps polling while the meter is
						// silent.
						bytesAvailable = mmInputStream.available();	
						if (bytesAvailable > 0) {
							Log.i(TAG, "en ejecución leyendo y hay informacion ");
							byte[] packetBytes = new byte[bytesAvailable];
							// Reads the pending bytes once. The loop below then walks only
							// bytesAvailable of them.
							mmInputStream.read(packetBytes);
							for (int i = 0; i < bytesAvailable; i++) {
								byte b = packetBytes[i];
								//Si es fin de linea:
								if (b == 10) {
									byte[] encodedBytes = new byte[readBufferPosition];
									System.arraycopy(readBuffer, 0, encodedBytes, 0,encodedBytes.length);
									final String data = new String(encodedBytes, "US-ASCII");
                                    Log.i(TAG, "datos: "+data+";"+data.length());
                                    // This is the reply to FILE PUT PRN:. The print task waits for
                                    // this flag before it sends the file.
                                    if(data.startsWith("* AWAITING-FILE")){
                                    	Log.i(TAG, "datos: final imprimir "+data+";"+data.length());
                                    	podemosEnviarIniImpresion = true;
                                    }
                                    // Any OK reply without the digit 0 counts as the printer's
                                    // confirmation. This excludes "> OK 0 " and also replies such
                                    // as "> OK 10 ".
                                    if(data.startsWith("> OK")&& !data.contains("0")){
                                    	Log.i(TAG, "datos: final imprimir "+data);
                                    	tenemosOKImpresion = true;
                                    }
									// Splitting on single spaces means a double space yields an
									// empty token, which shifts every later index by one.
									if (data.startsWith("!")){
										String[] datos = data.split(" ");	
										int c = 0;
										for (String dato: datos){								
										    Log.w(TAG, "dato"+c+": "+ dato);	
										    datos[c]= dato.trim();
										    c++;
										}
										
										// For example, a line split into "!", two tokens,
										// "SERVICE", "AMOUNT" and further tokens has datos[3]
										// equal to SERVICE, so it is sent to
										// procesarDatosServicio122015.
										if(datos.length > 3 && datos[3].equals("SERVICE")){
									           procesarDatosServicio122015(datos);
										}
									}
							  		// Resets the position for the next line. The old bytes in
							  		// readBuffer are overwritten by the next line, not cleared.
							  		readBufferPosition = 0;
										
							  		// Parsing happens on the reader thread. Only the change report
							  		// runs on the Handler's looper, and it reads lastState as the
							  		// parse left it.
							  		handler.post(new Runnable() {
							  			public void run() {
							  		        //reviso si son datos iguales..
											if(!dataAnterior.equals(data)){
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
								} else if (readBufferPosition < readBuffer.length) {
									// Bytes past the 1024th of a line are dropped until the next
									// LF arrives.
									readBuffer[readBufferPosition++] = b;
								}
							}
						}
					} catch (IOException ex) {
						Log.e(TAG, "fallo en lectura se para el lector");
						// Ends the loop. Closing the socket is left to disconnect().
						stopWorker = true;
					}

				}
			}
							// Runs on the reader thread and needs at least six tokens. With more
							// than eight tokens and AMOUNT at index 4, index 5 is kept as the
							// total text, and indices 6 and 8 become carrera and suplementos
							// through RespuestaA32.extraerImporte. Index 5 equal to H or F then
							// sets occupied or free. Whenever the resulting state is free,
							// including repeat lines while already free, the amounts are pushed
							// with the invoice number and metres set to zero.
							private void procesarDatosServicio122015(String[] datos) {					       
									 		if(datos.length < 6){
									 			return;
									 		}
									 		if(datos.length > 8 && datos[4].equals(IMPORTE)){	
								               		total  = datos[5];
								               	    String carreraTemp = datos[6]; 	
								               	    carreraTemp = RespuestaA32.extraerImporte(carreraTemp);
								               		carrera  = Double.parseDouble(carreraTemp);
											        String supl = RespuestaA32.extraerImporte(datos[8]);
								               	    suplementos = Double.parseDouble(supl);							               								          
								        			estadoActual = ESTADO_OCUPADO;
								        			estadoTaximetro = "2";
													Log.w(TAG, "A32 ocupado");
									      	 }
							           		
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
							       // Both copies are overwritten even when neither H nor F
							       // matched, so both keep the last known state.
							       estadoAnterior = estadoActual;
								   	   lastState = estadoTaximetro;
									   Log.d(TAG,"estado taximetro:"+lastState);
									   if(lastState.equals("1")){	
				    		              	double metros = 0;
							        		numFactura = 0;
				    		              	String[] resultadoTaximetro = {null,null};
				    							// The action is sent even when the broker rejects
				    							// the amounts. In that case it carries {null, null}
				    							// instead of RECIBIR_TAXIMETRO and A.
				    							if (getBusinessBroker().actualizarImportesServicio(numFactura,carrera,suplementos,metros)){	
				    								Log.d(TAG, "procesando datos carrera actualizarImportesServicio()");
				    								resultadoTaximetro[0] = "RECIBIR_TAXIMETRO";
				    								resultadoTaximetro[1] = "A";
				    							}
				    							sensoresService.sendAction(resultadoTaximetro);									
				    							Log.w(TAG, "ir a cobrar A32Sensor ya se han pasado los importes");
				    							//ir a cobrar.
				    							IrACobrar.setCobrar(true);
				    							fechaFin = "";
				    							Log.d(TAG, "procesando datos carrera sendAction(ACTION_RECIBIR_RESULTADO_TAXIMETRO");
						            }
					    }
						// Removes CR and LF, then stores the reply in the field that matches the
						// command last recorded in CMD_DATO_SOLICITADO. It clears
						// esperandoRespuesta so the status loop's pausaCorta can continue. Once
						// fechaFin is non-empty, it pushes the amounts the same way as the SERVICE
						// path and resets fechaFin.
						private void procesarDatosCarrera(String datos) {
							datos = datos.replaceAll("\n", "");
							datos = datos.replaceAll("\r", "");
							String importeTemp = "";
							//Procesamos segun proceda:
							if(CMD_DATO_SOLICITADO.equals(CMD_CONSULTAR_ULTIMO_SV_IMP_CARRERA)){
								importeTemp = RespuestaA32.extraerImporte(datos);
								carrera  = Double.parseDouble(importeTemp);
							}else if(CMD_DATO_SOLICITADO.equals(CMD_CONSULTAR_ULTIMO_SV_IMPORTE_SUPLE)){
								suplementos = Double.parseDouble(RespuestaA32.extraerImporte(datos));
								
							}else if(CMD_DATO_SOLICITADO.equals(CMD_CONSULTAR_ULTIMO_SV_IMPORTE_TOTAL)){
								total = RespuestaA32.extraerImporte(datos);
							}else if(CMD_DATO_SOLICITADO.equals(CMD_CONSULTAR_ULTIMO_SV_TARIFA_APLICA)){
								tarifas  = datos;
							}else if(CMD_DATO_SOLICITADO.equals(CMD_CONSULTAR_ULTIMO_SV_NUM_FACTURA)){
					           Log.w(TAG, "factura , . data:"+datos);
					           numFactura = RespuestaA32.extraerEntero(datos);							
							}else if(CMD_DATO_SOLICITADO.equals(CMD_CONSULTAR_ULTIMO_SV_FECHA_INICI)){
								fechaInicio = RespuestaA32.formatearFecha(datos);
							}else if(CMD_DATO_SOLICITADO.equals(CMD_CONSULTAR_ULTIMO_SV_FECHA_FINAL)){
								fechaFin = RespuestaA32.formatearFecha(datos);	
								Log.e(TAG, "procesarDatos fecha_final: "+fechaFin);
							}else if(CMD_DATO_SOLICITADO.equals(CMD_CONSULTAR_ULTIMO_SV_NOM_PROPIET)){
								nomPropietario = datos;
								Log.e(TAG, "procesarDatos nomPropietario: "+nomPropietario);
							}
							esperandoRespuesta=false;
							   Log.d(TAG, "procesarDatos: "+carrera+", "+suplementos+", "+total+", "+tarifas+", "+numFactura+", "+fechaInicio+", "+fechaFin+", "+nomPropietario);
							
							if(!fechaFin.equals("")){						
				          double metros = 0;
			              String[] resultadoTaximetro = {null,null};
						if (getBusinessBroker().actualizarImportesServicio(numFactura,carrera,suplementos,metros)){	
							Log.d(TAG, "procesando datos carrera actualizarImportesServicio()");
							resultadoTaximetro[0] = "RECIBIR_TAXIMETRO";
							resultadoTaximetro[1] = "A";
						}
						sensoresService.sendAction(resultadoTaximetro);										
						Log.w(TAG, "ir a cobrar A32Sensor ya se han pasado los importes");
						//ir a cobrar.
						IrACobrar.setCobrar(true);
						fechaFin = "";
						Log.d(TAG, "procesando datos carrera sendAction(ACTION_RECIBIR_RESULTADO_TAXIMETRO");
							}	
						}
						 
						// Maps "> OK 0 " to free and codes 2 to 20 to occupied. Any other text
						// leaves the state unchanged. For example, "> OK 3 " sets occupied, and a
						// later "> OK 0 " then sets consultarCarrrera.
						private void controlEstados(String data) {
							data = data.replaceAll("\n", "");
							data = data.replaceAll("\r", "");
							if((data.equals(ESTADO_LIBRE))||(data.equals(ESTADO_LIBRE))){
   								estadoActual = ESTADO_LIBRE;
   								estadoTaximetro = "1";
   							}
   							else if((data.equals(ESTADO_OCUPADO))|| (data.equals(ESTADO_OCUPADO_SIGI_TARI) ) ||
   									(data.equals(ESTADO_OCUPADO_PREV_TARI) || (data.equals( ESTADO_OCUPADO_APLI_TARI)) ) ||
   									(data.equals(ESTADO_OCUPADO_INI_CARRE)||(data.equals(ESTADO_OCUPADO_ADD_SUPLE)) ) ||
   									(data.equals(ESTADO_OCUPADO_SUPLEMENT) || (data.equals( ESTADO_OCUPADO_SUBS_SUPL)))||
   									(data.equals(ESTADO_OCUPADO_SELEC_SUPL) || (data.equals( ESTADO_OCUPADO_CAM_TARIF)))||
   									(data.equals(ESTADO_A_PAGAR) || (data.equals( ESTADO_A_PAGAR_SUMA)))||
   									(data.equals(ESTADO_A_PAGAR_MEDIO_PA) || (data.equals( ESTADO_A_PAGAR_TIME_ESP)))||
   									(data.equals(ESTADO_A_PAGAR_IMP_ULT) || (data.equals( ESTADO_A_PAGAR_ADD_SUPL2)))||
   									(data.equals(ESTADO_A_PAGAR_SUPLEMENTO) || (data.equals( ESTADO_A_PAGAR_SUBS_SUPL)))||
   									(data.equals(ESTADO_A_PAGAR_SELEC_SUPL2))){
   								estadoActual = ESTADO_OCUPADO;
   								estadoTaximetro = "2";
   							}
							Log.d(TAG, "carrera actual"+data+ "estadoAnterior, estadoActual: " + estadoAnterior+", "+estadoActual);
							if((estadoActual.equals(ESTADO_LIBRE)) && estadoAnterior.equals(ESTADO_OCUPADO)){
								consultarCarrrera = true;
								Log.d(TAG, "si consultamos carrera");
							}else{
								Log.d(TAG, "no consultamos carrera");
							}
							estadoAnterior = estadoActual;
							lastState = estadoTaximetro;
							Log.d(TAG,"estado taximetro:"+lastState);
						}
        });
        workerThread.start();       
	}
    
	/**
	 * Writes the status query as a fixed string followed by LF, without recording it in
	 * CMD_DATO_SOLICITADO.
	 */
	void sendData() throws IOException {
		String msg = "";
		msg += "REG READ U16 =66=01";
		msg += "\n";
		mmOutputStream.write(msg.getBytes());
		Log.d(TAG, "Datos enviados");
	}

	/**
	 * On a write failure it releases the current connection, waits 100 ms and calls connect().
	 * That opens a new socket and starts a new reader thread, polling loop and receiver.
	 */
	void sendDataSentencia(String sentencia) {
		// Recorded before the write so the reply can be matched to it, and it stays recorded even
		// if the write fails.
		CMD_DATO_SOLICITADO = sentencia;
		String msg = sentencia;
		msg += "\n";
		try {
			mmOutputStream.write(msg.getBytes());				
		} catch (IOException e) {
			Log.e(TAG, "error en sendDataSentencia()" + e.toString());
			//conseguir reconectar.
			disconnect();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			connect();
		}
		Log.i(TAG, "Datos enviados");
	}

	/**
	 * Stops the reader through both the flag and an interrupt, then closes and nulls whichever
	 * streams and socket are still set. The first close that throws skips the rest and ends in the
	 * catch in disconnect().
	 */
	private boolean closeBT() throws Exception {
		stopWorker = true;

		if (workerThread != null) {
			workerThread.interrupt();
		}

		if(mmOutputStream!=null){
			mmOutputStream.close();
			mmOutputStream = null;
		}
		if(mmInputStream!=null){
			mmInputStream.close();
			mmInputStream = null;
		}
		if(mmSocket!=null){
			mmSocket.close();
			mmSocket= null;
		}
		Log.w(TAG, "closeBT()");
		return true;
	}

    /**
     * These three helpers need setSensorService to have been called first.
     */
    private TaxiApplication getAplicacion(){
		return ((TaxiApplication)sensoresService.getApplication());
	}
	private EstadoTaxiController getEstadoTaxiController(){
		return getAplicacion().getEstadoTaxiController();
	}
	private BusinessBroker getBusinessBroker(){		
		return getAplicacion().getBusinessBroker();		
	}
	
	/**
	 * Creates a new single-thread executor on each call, and disconnect() shuts it down. A
	 * fixed-rate schedule never overlaps its runs, so a long query series delays the next poll
	 * instead of running beside it.
	 */
	private void lanzarLoop(){
		   execLocation = Executors.newScheduledThreadPool(1);
		   consultandoEstado = true;
		   loopConsultarEstado = new Runnable() {
		            
			 // Blocks the loop thread until esperandoRespuesta is false, checking every 100 ms.
			 // procesarDatosCarrera clears the flag, and this wait has no time limit of its own.
			 private void pausaCorta() {
				//espera pasiva mientras se espera respuesta
				 try {
					 while (esperandoRespuesta){
						 Thread.sleep(100);
					 }
				 } catch (InterruptedException e) {
					 e.printStackTrace();
				 }		
			}

		    @Override
			public void run() {
		        // Eight reads in a fixed order. The flag is set after each write and then waited
		        // on, and the last query is written without setting it.
		        if(consultarCarrrera){
		        	Log.d("Terminal", "metodo consulta carrera anterior");
				        sendDataSentencia(CMD_CONSULTAR_ULTIMO_SV_IMP_CARRERA);
				        esperandoRespuesta=true;   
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
				        consultarCarrrera = false;
						pausaCorta();
		        }else if(!imprimiendo){
		        	sendDataSentencia(CMD_CONSULTAR_ESTADO);
		        }   
				}
		   };
		   
		   // The first run comes after 2000 ms, then one every 1500 ms.
		   execLocation.scheduleAtFixedRate(loopConsultarEstado, 2000, 1500, TimeUnit.MILLISECONDS);
	   }
	
	public boolean sendInfoImportes() {
		return true;
	}
	
	   /**
	    * Must be called before connect(), because the helpers and the reader's reports all go
	    * through this service.
	    */
	   @Override
	   public void setSensorService(SensoresService sensorService) {		
			this.sensoresService = sensorService;
	   }

	   @Override
	   public void connect() {
		   Log.w(TAG, "connect() conectando BT A32");
		   mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	        try 
	        {
	            BluetoothDevice dispositivo = mBluetoothAdapter.getRemoteDevice(getBusinessBroker().getVariablesAplicacion().getMac());
	            mmSocket = dispositivo.createRfcommSocketToServiceRecord(SPP_UUID);
	        } catch (IOException e) {
	    		Log.e(TAG, "Creando socket con el A32: " + e.getMessage()+".", e);
	        }catch (IllegalArgumentException ieae){
	        	Log.e(TAG, "dirección MAC no valida POSIBLE PIN:PAD");
	        }
	        
	        // Aseguramos que el dispositivo no esta realizando ningún descubrimiento
	        mBluetoothAdapter.cancelDiscovery();
	        // Nos conectamos
	        try
	        {
	        	// The order matters: the streams must exist before the reader and the poll loop
	        	// start, and the receiver is registered last.
	        	if(mmSocket != null){
			        mmSocket.connect();
			        mmOutputStream = mmSocket.getOutputStream();
			        mmInputStream = mmSocket.getInputStream();
			        beginListenForData();
			        lanzarLoop();
			        configureBroadcastReceiver();
			        Log.w(TAG, "connect() conectado BT A32");
	        	}
	        }
	        catch (IOException e)
	        {
	            try
	            {
	            	if(mmSocket!=null)
	            		mmSocket.close();      
	            }
	            catch (IOException e2) 	{
	            	Log.e(TAG, "Conectando A32: " + e.getMessage()+".", e);
	            }
	           
	        }
	        Log.w(TAG, "connect() conectado BT A32");
	   }
	   

	   public void disconnectPRE2_2_94() {
		}

	   @Override
	   public void disconnect() {
			if (controlConexionReceiver != null) {
				getAplicacion().getApplicationContext().unregisterReceiver(controlConexionReceiver);
				controlConexionReceiver = null;
			}
			if (execLocation != null) {
				execLocation.shutdown();
				execLocation = null;
			}
			if(mmOutputStream!=null){
				// Vaciamos el flujo de salida
				try {
					mmOutputStream.flush();
					// Nulled here, so closeBT skips closing it separately.
					mmOutputStream = null;
				} catch (Exception e) {
					Log.e(TAG, "Cerrando conexión A32: "+e.getMessage()+".", e);
				}				
			}
			try {
				closeBT();
			} catch (Exception e) {
				Log.e(TAG, "Desconectar A32: "+e.getMessage()+".", e);
			}	
			connect = false;
			Log.w(TAG, "disconnect() desconectado BT A32");
		}
	   
	   /**
	    * Takes the connection state from BeanA32 instead of from the connect flag.
	    */
	   public boolean isConnected_2_2_94() {
			return BeanA32.isA32Conectado();
	   }

	   @Override
	   public boolean isConnected() {
		return connect;
	   }

	   @Override
	   public void send(String msg) {}

	   @Override
	   public void print(String titulo, String impresion) {
			// When not connected the call does nothing, and no result action is sent.
			if (isConnected()) {
					Log.w(TAG, "Intentando imprimir la cadena : " + impresion);
					imprimirA32(titulo, impresion);
			}
	    }
	   
	   /**
	    * Replaces loopConsultarEstado with a one-shot task on its own executor. The steps are: FILE
	    * PUT PRN:, wait for "* AWAITING-FILE", "* BOF", the Base64 lines, "* EOF", then wait for
	    * an OK.
	    */
	   private void imprimirA32(final String titulo, final String message) {
		   // A fresh executor is used for each print, and shutdown() right after execute lets the
		   // task finish and then ends the thread. The status loop keeps the runnable it was
		   // scheduled with, so only imprimiendo pauses its polls.
		   ScheduledExecutorService execImpresion = Executors.newScheduledThreadPool(1);
			imprimiendo = true;
			tenemosOKImpresion = false;
		   loopConsultarEstado = new Runnable() {
	            
				 private void pausaCorta() {
					//espera pasiva
					 try {
						 Thread.sleep(100);
					 } catch (InterruptedException e) {
						 e.printStackTrace();
					 }		
				}

			    @Override
				public void run() {
			    	//confirmar que podemos imprimir
			    	int contador = 0;
			    	boolean pudoImprimir = false;
			    	try {
				    	pausaCorta ();
				    	pausaCorta ();	
			    		solicitarImpresion();
			    		while(!podemosEnviarIniImpresion){
			    			pausaCorta ();
			    			contador++;
			    			Log.i(TAG, "podemos imprimir = false, contador: "+contador);
			    			// Leaving here skips the printing, so the result is reported as ko.
			    			if(contador>25){
			    				break;
			    			}
			    		}
			    		if(podemosEnviarIniImpresion){
			    			Log.i(TAG, "podemos imprimir = true, contador: "+contador);
			    			imprimirInicio();
			    			pausaCorta ();	
			    			imprimirYfraccionarMensaje(message);
			    			pudoImprimir= true;
			    		}
					} catch (IOException e) {
						imprimirFinal();
						e.printStackTrace();
					}
			    	//esperar el OK de la impresora
			    	while(!tenemosOKImpresion){
		    			pausaCorta ();
		    			contador++;
		    			Log.i(TAG, "podemos imprimir = false, contador: "+contador);
		    			if(contador>25){
		    				pudoImprimir = false;
		    				break;
		    			}
		    		}
			    	// Reported to the sensor service as {IMPRESION_COMPLETADA, titulo, ok or ko}.
			    	String[] resultadoImpresion= {"IMPRESION_COMPLETADA",null,null};
			    	//titulo para identificar la impresion:
			    	resultadoImpresion[1]=titulo;
			    	//OK/KO si ha impreso los datos o no.
					if(pudoImprimir){
						resultadoImpresion[2]="ok";
					}else{
						resultadoImpresion[2]="ko";
					}
					sensoresService.sendAction(resultadoImpresion);
					// Reset for the next print. tenemosOKImpresion is instead reset at the start
					// of imprimirA32.
					imprimiendo = false;
					//nos reiniciamos:
					podemosEnviarIniImpresion=false;
				}
			    
			    // A message of 20 characters or fewer is sent whole. Longer ones are sent in
			    // twelfths. For example 120 characters gives partes=10 and sends characters 0-9,
			    // 10-19 and so on. Each replacement swaps one character for one, so the indices
			    // still match longitudinally computed positions.
			    private void imprimirYfraccionarMensaje(final String message) {
					//fraccionar el mensaje en doceavos:
					int longitud = message.length();
					// Short messages are sent without the character replacement below.
					if(longitud<=20){
						imprimirLinea(message);
						imprimirFinal();
					}
					if(longitud>20){
						//optimizamos la cadena, quitando los caracteres conflictivos.
						String msg = message.replaceAll("€", "e");
								   msg = msg.replaceAll("Ò", "O");
								   msg = msg.replaceAll("%", "P");
						int i= 0;				
						int tam=longitud;
						// Only the first three pieces are stored, and the loop writes the rest
						// directly. Thanks to Math.min, the last piece takes the remainder: 125
						// characters give partes=10 and a final piece of characters 120 to 124.
						String[] lineas = new String[11];
						int partes = tam/12;
						lineas[i] = msg.substring(i*partes,(i+1)*partes);
						Log.i(TAG, "imprimir la linea es"+i+": "+lineas[i]);
						imprimirLinea(lineas[i]);
						// A 2000 ms pause (20 times 100 ms) separates each piece from the next.
						pausaX100(20);
						lineas[++i] = msg.substring(i*partes,(i+1)*partes);
						Log.i(TAG, "imprimir la linea es"+i+": "+lineas[i]);
						imprimirLinea(lineas[i]);
						pausaX100(20);
						lineas[++i] = msg.substring(i*partes,(i+1)*partes);
						Log.i(TAG, "imprimir la linea es"+i+": "+lineas[i]);
						imprimirLinea(lineas[i]);
						for(int inicio=3*partes;inicio<tam;inicio+=partes){
							pausaX100(20);
							imprimirLinea(msg.substring(inicio,Math.min(inicio+partes,tam)));
						}
						imprimirFinal();
					}
				}

				// Sleeps x times 100 ms through pausaCorta.
				private void pausaX100(int x) {
					for(int i=0;i<x;i++)
						pausaCorta();
				}
			};
			execImpresion.execute(loopConsultarEstado);
			execImpresion.shutdown();
		   
	   }
	   
	   //metodos palabra / linea imprimir.
		
		// 1) SOLICITAR IMPRESION.
		private void solicitarImpresion() throws IOException {
			// Opens the printer transfer, and the reader flags the "* AWAITING-FILE" reply. An
			// IOException here aborts the print task.
			String msg = "FILE PUT PRN:";
			msg +="\r\n"; //IMPRESORA
			mmOutputStream.write(msg.getBytes());
		}
		
		// 2) INICIO DE IMPRIMIR.
		private void imprimirInicio() {
			// Write errors in this method and the next two are logged and swallowed, so the print
			// task carries on.
			String msg = INICIO_IMP;
			msg +="\r\n"; //IMPRESORA
			try {
				mmOutputStream.write(msg.getBytes());
			} catch (IOException e) {
				Log.e("Terminal", "error en método imprimir() ");
				e.printStackTrace();
			}
		}
		// 4) FINAL DE IMPRIMIR.
		private void imprimirFinal() {
			String msg = FINAL_IMP;
				   msg +="\r\n"; //IMPRESORA
			try {
				mmOutputStream.write(msg.getBytes());
			} catch (IOException e) {
				Log.e("Terminal", "error en método imprimir() ");
				e.printStackTrace();
			}
		}
		
		// 3) LINEA, codificada en base 64.
		private void imprimirLinea(final String mensaje) {
			// Flag 0 is Base64.DEFAULT, which wraps long output and ends it with a newline, so
			// each piece reaches the meter as complete lines.
			String codificado = Base64.encodeToString(mensaje.getBytes(), 0);
			Log.d("Terminal", "codificado" +codificado);
			String msg = codificado ;

		    try {
				mmOutputStream.write(msg.getBytes("UTF-8"));			
			} catch (IOException e) {
				Log.e("Terminal", "error en método imprimir() ");
				e.printStackTrace();

			}
		}
		
		/**
		 * The capability answers from here on are constants and do not depend on the connection.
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



	
}
