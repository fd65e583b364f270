/*
 * Drives a taximeter over a Bluetooth RFCOMM link using the SPP UUID. connect picks the bonded
 * device whose address equals the configured MAC, opens the socket, starts a reader thread, and
 * schedules a poll that sends the state query every 1.5 s after a 7 s delay. The reader splits
 * incoming bytes into newline-terminated lines. Lines starting with "!" are events whose SERVICE
 * and ROOFLIGHT fields update the free/occupied state, the fare amounts and the meter readings; a
 * free state pushes the fare to BusinessBroker and sends an action through SensoresService.
 * Printing runs on its own one-shot executor: it requests a file, waits for the reader to see "*
 * AWAITING-FILE", writes Base64 chunks between BOF and EOF markers, and waits for an OK line
 * before reporting IMPRESION_COMPLETADA. The flags imprimiendo, stopWorker and esperandoRespuesta
 * are shared by the reader, the poll and the print task.
 */
package info.jalvorix.taxi.util.sensor.taximetro.a32exa;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import info.jalvorix.taxi.TaxiApplication;
import info.jalvorix.taxi.business.BusinessBroker;
import info.jalvorix.taxi.business.EstadoTaxiController;
import info.jalvorix.taxi.persist.BeanControlComunicaciones;
import info.jalvorix.taxi.persist.BeanFlota;
import info.jalvorix.taxi.persist.IrACobrar;
import info.jalvorix.taxi.service.SensoresService;
import info.jalvorix.taxi.util.sensor.taximetro.BluetoothConstants;
import info.jalvorix.taxi.util.sensor.taximetro.TaximetroDriverSensor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Implements TaximetroDriverSensor. Several capability methods return fixed answers: amounts and
 * the to-pay state are reported, but distance, disconnected state and print capability are not.
 * send is a no-op, so the rest of the app can only reach the device through connect, disconnect
 * and print.
 */
public class A32Sensor implements TaximetroDriverSensor {

	private static final String TAG = "A32Sensor";
	/**
	 * imprimiendo is true while a print task runs. While it is set, the poll skips the state query
	 * and print() ignores new requests.
	 */
	private boolean imprimiendo = false;
	/**
	 * Set by the reader thread when a line starts with "* AWAITING-FILE". Print tasks clear it
	 * when they finish or give up waiting for the OK.
	 */
	private boolean podemosEnviarIniImpresion = false;
	/**
	 * Set by the reader when a line starts with "> OK" and has no '0' character anywhere. For
	 * example "> OK 2 " matches, but "> OK 10 " and "> OK 0 " do not. Each print task resets it to
	 * false at the start.
	 */
	private boolean tenemosOKImpresion = false;	

	/**
	 * Query strings sent as text lines. sendDataSentencia appends "\n" to each one before writing
	 * it.
	 */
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
	 * Records the last command written, so a reply can be matched to the query that caused it. It
	 * is static, so every instance shares the same value.
	 */
	private static String CMD_DATO_SOLICITADO = "";
	/**
	 * When true, the next poll tick sends the eight last-service queries in sequence instead of
	 * the state query. controlEstados sets it when the state goes from occupied to free.
	 */
	private boolean consultarCarrrera = false;

	/**
	 * State replies are compared with equals after CR and LF are stripped, so the trailing space
	 * is part of the match. "> OK 0" without the space would not count as free.
	 */
	private static final String ESTADO_LIBRE = "> OK 0 ";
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
	private static final String ESTADO_A_PAGAR = "> OK 12 ";
	private static final String ESTADO_A_PAGAR_SUMA = "> OK 13 ";
	private static final String ESTADO_A_PAGAR_MEDIO_PA = "> OK 14 ";
	private static final String ESTADO_A_PAGAR_TIME_ESP = "> OK 15 ";
	private static final String ESTADO_A_PAGAR_IMP_ULT = "> OK 16 ";
	private static final String ESTADO_A_PAGAR_ADD_SUPL2 = "> OK 17 ";
	private static final String ESTADO_A_PAGAR_SUPLEMENTO = "> OK 18 ";
	private static final String ESTADO_A_PAGAR_SUBS_SUPL = "> OK 19 ";
	private static final String ESTADO_A_PAGAR_SELEC_SUPL2 = "> OK 20 ";


	private SensoresService sensoresService;

	/**
	 * Field values in an event line: [3] holds SERVICE or ROOFLIGHT, and in a SERVICE event [4]
	 * may be AMOUNT.
	 */
	private static final String SERVICIO = "SERVICE";
	private static final String IMPORTE = "AMOUNT";
	private static final String LUMINOSO = "ROOFLIGHT";
	private static final String TARIFAS = "TARIFF";

	/**
	 * Values of field [5] in a SERVICE event: H marks a hire starting and F marks it finishing.
	 */
	private static final String OCUPADO = "H";
	private static final String FINALIZADO = "F";

	private Activity activity;
	private String total;
	private double carrera;
	private double suplementos;
	private String tarifas;
	private int numFactura;
	private String fechaInicio;
	private String fechaFin = "";
	private String nomPropietario = "";

	/**
	 * Set by the poll after each last-service query. pausaCorta spins in 100 ms steps until
	 * procesarDatosCarrera clears it, and there is no timeout.
	 */
	private boolean esperandoRespuesta = false;

	// lastState almacena el estado del sensor: 1 libre, 2 ocupado
	private String lastState = "1";
	
	/**
	 * Holds "1" for free and "2" for occupied. lastState copies it after each state change, and
	 * that copy is what gets reported.
	 */
	String estadoTaximetro = "1";
	/**
	 * Static, so every instance shares the previous and current state. controlEstados compares the
	 * two to detect the occupied-to-free transition.
	 */
	private static String estadoAnterior = ESTADO_LIBRE;
	private static String estadoActual = ESTADO_LIBRE;
	
	private StringBuffer strBufferRespuestas;
	private Runnable loopConsultarEstado;
	private BeginListenForDataThread connectedThread=null;
	private int posicionBorrado = 0;
	private boolean consultandoEstado = false;
	
	
	/**
	 * Receiver for ACL connect and disconnect broadcasts. It is registered on the application
	 * context, and disconnect unregisters it.
	 */
	private ReceiverBTA32 blueReceiver = null;

	/**
	 * Unregisters any earlier receiver before registering a new one, so one instance is never
	 * registered twice. The same receiver instance is then registered once for each of the two
	 * actions.
	 */
	private void filtrosConectadoDesconectado(BluetoothDevice btDev) {
		IntentFilter filter0 = new IntentFilter("android.bluetooth.device.action.ACL_CONNECTED");
		IntentFilter filter1 = new IntentFilter("android.bluetooth.device.action.ACL_DISCONNECTED");

		if (blueReceiver != null) {
			getAplicacion().getApplicationContext().unregisterReceiver(blueReceiver);
		}
		blueReceiver = new ReceiverBTA32();
		getAplicacion().getApplicationContext().registerReceiver(blueReceiver, filter0);
		getAplicacion().getApplicationContext().registerReceiver(blueReceiver, filter1);
	}
	
	
	@Override
	public void setSensorService(SensoresService sensorService) {
		sensoresService = sensorService;
	}

	@Override
	public boolean sendInfoDistancia() {
		return false;
	}

	public boolean sendInfoImportes() {
		return true;
	}

	@Override
	public boolean sendEstadoAPagar() {
		return true;
	}

	@Override
	public boolean sendEstadoDesconectado() {
		return false;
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

	/**
	 * Tears down everything connect builds. stopWorker ends the reader loop and the poll's state
	 * queries, and the poll executor is shut down with interruption. Each stream and the socket
	 * are closed in their own try, so one failure does not skip the others. Nulling mmInputStream
	 * makes a still-running reader loop break on its next pass.
	 */
	private void resetConnection() {
		
		stopWorker = true;
		loopConsultarEstado = null;
		if(execLocation!=null) {
			execLocation.shutdownNow();
			execLocation=null;
		}
		if (connectedThread != null) {
			connectedThread = null;
		}

		try {
			if (mmInputStream != null) {
				try {
					mmInputStream.close();
				} catch (Exception e) {
				}
				mmInputStream = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "a32 Fallo al cerrar el imputStream");
		}

		try {
			if (mmOutputStream != null) {
				try {
					mmOutputStream.close();
				} catch (Exception e) {
				}

				mmOutputStream = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "a32 Fallo al cerrar el outputStream");
		}

		try {
			if (mmSocket != null) {
				try {
					mmSocket.close();
				} catch (Exception e) {
				}
				mmSocket = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "a32 Fallo al cerrar el socket");
		}
	}
	
	

	/**
	 * Runs on the caller's thread, and mmSocket.connect() inside openBT blocks until the link is
	 * up or fails. The reader thread, the poll and the broadcast receiver are only started once
	 * the socket is open. The outcome is published to BeanA32, and stopWorker is cleared only on
	 * success.
	 */
	private void connectSinHilos() {
		boolean conectado = false;
		connectedThread = new BeginListenForDataThread();
		try {
			boolean hayBT = findBT();
			if (hayBT) {
				Log.e(TAG, "Dispositivo Bluetooth A32 vinculado");
				// openBT either returns true or throws IOException. An IOException lands in the
				// outer catch, which closes any half-open socket.
				boolean conexionYWorker = openBT();
				if (conexionYWorker) {
					Log.e(TAG, "A32 conectado");
					conectado = true;
					try {
						if (mmSocket != null) {
							connectedThread.start(); 
							lanzarLoop();
							filtrosConectadoDesconectado(mmDevice);
						}
					} catch (Exception ee) {
						Log.e(TAG, "a32 error fallo" + ee.getMessage());
						conectado = false;
					}
				} else {
					Log.e(TAG, "Adaptador bluetooth no encontrado");
					
				}
			}



		} catch (IOException ex) {
			Log.e(TAG, "error al conectar con el A32" + ex.getMessage());
			conectado = false;
			try {
				if (mmSocket != null) {
					mmSocket.close();
					mmSocket = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
				conectado = false;
			}
		}
		
		// Other code reads the connection state through BeanA32 via isConnected, so it must be
		// written on every path.
		BeanA32.setA32Conectado(conectado);
		if(conectado) stopWorker = false;
	}

	
	
	/**
	 * Resetting first ensures that a previous socket, reader and poll do not run alongside the new
	 * ones.
	 */
	@Override
	public void connect() {
		resetConnection();
		connectSinHilos();
	}
	
	
	@Override
	public void disconnect() {
		// Cleared before closing, so isConnected reports false even if closing fails.
		BeanA32.setA32Conectado(false);
		if (blueReceiver != null) {
			getAplicacion().getApplicationContext().unregisterReceiver(blueReceiver);
			blueReceiver = null;
		}
		
		try {
			// closeBT dereferences the streams and socket directly. Any exception it raises is
			// only logged here.
			closeBT();
		} catch (Exception e) {
			Log.d(TAG, "error disconnect(): " + e.getMessage());
		}
	}

	@Override
	public boolean isConnected() {
		return BeanA32.isA32Conectado();
	}

	@Override
	public void send(String frame) {

	}

	/**
	 * The request is dropped, not queued, when the device is disconnected or a print is already
	 * running.
	 */
	@Override
	public void print(String pie, String ticketHuellaSerializado) {
	
		if(isConnected() && !imprimiendo){
			Log.w(TAG, "metodo print() Intentando imprimir la cadena : " + ticketHuellaSerializado);
		
			imprimirA32(pie, ticketHuellaSerializado);
		}

	}
	
	/**
	 * Only the first 24-character chunk from fraccionarMensaje is printed. Nothing is printed when
	 * the message gives a null or empty array.
	 */
	public void fraccionarEImprimir(String pie, String ticketPieSerializado) {
			
		String[] lineas = fraccionarMensaje(ticketPieSerializado);
		if (lineas != null && lineas.length > 0) {
			imprimirFicheroA32(pie, lineas[0]);
		}
	}	
	
	
	/**
	 * readBuffer gathers the bytes of the line being received. readBufferPosition is the next
	 * write index and returns to 0 after each newline.
	 */
	int readBufferPosition;
	byte[] readBuffer;
	BluetoothAdapter mBluetoothAdapter;
	BluetoothDevice mmDevice;

	BluetoothSocket mmSocket;
	OutputStream mmOutputStream;
	InputStream mmInputStream;
	Thread workerThread;
	int counter;
	/**
	 * volatile because the reader thread, the poll thread and the caller's thread all read or
	 * write it.
	 */
	volatile boolean stopWorker = true;

	
		void sendData() throws IOException {
			
			String msg = CMD_CONSULTAR_ESTADO;
			msg += "\n";
			mmOutputStream.write(msg.getBytes());
			Log.d(TAG, "Datos enviados");
		}

		/**
		 * Stores the command in CMD_DATO_SOLICITADO before writing it. A write failure marks the
		 * device disconnected in BeanA32 but does not stop the poll.
		 */
		void sendDataSentencia(String cmdConsultar) {

			CMD_DATO_SOLICITADO = cmdConsultar;

			String msg = cmdConsultar;
			msg += "\n";
			try {
				mmOutputStream.write(msg.getBytes());
			} catch (IOException e) {
				Log.e(TAG, "error en sendDataSentencia()" + e.toString());
				BeanA32.setA32Conectado(false);
			}
			Log.i(TAG, "Datos enviados");
		}
		

	
	
	/**
	 * Returns false when there is no adapter or no bonded device has an address equal to the
	 * configured MAC. The comparison uses String.equals, so letter case must match.
	 */
	private boolean findBT() {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			return false;
		}

		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
				.getBondedDevices();
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {

				Log.w(TAG, "device name:" + device.getName());

				if (device.getAddress().equals(getBusinessBroker().getVariablesAplicacion().getMac())) {
					mmDevice = mBluetoothAdapter.getRemoteDevice(getBusinessBroker().getVariablesAplicacion().getMac());
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Creates an RFCOMM socket to the SPP service record. connect() blocks, and the streams are
	 * taken only after it succeeds.
	 */
	private boolean openBT() throws IOException {
		UUID uuid = BluetoothConstants.SPP_UUID;
		mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
		mmSocket.connect();
		mmOutputStream = mmSocket.getOutputStream();
		mmInputStream = mmSocket.getInputStream();

		return true;
	}
	
	/**
	 * Set to true when the reader starts. It is not reset in the code shown here.
	 */
	private boolean iniciado = false;

	//lee los mensajes llegados
	private class BeginListenForDataThread extends Thread { 
   
	
        /**
         * Only launches workerThread and then returns, so this thread ends almost at once while
         * workerThread keeps reading.
         */
        public void run() { 
            Log.d(TAG, "Thread run...");
            beginListenForData(); 
        } 

		void beginListenForData() {
			iniciado = true;
			Log.d(TAG, "a32 beginListenerForData arrancado");
			
			
			// Counts loop iterations, not time. The loop polls available() without sleeping, so
			// after 1,000,000 consecutive empty passes the device is marked disconnected and the
			// count restarts.
			final int MAX_VECES_SIN_RESPUESTA = 1000000;

			stopWorker = false;
			readBufferPosition = 0;
			readBuffer = new byte[1024];
			
			workerThread = new Thread(new Runnable() {
				// These are fields of the anonymous Runnable, so they belong to one reader and
				// persist across lines. metrosTotalTaximetro keeps the meter reading of the last
				// SERVICE event.
				String metrosTotalTaximetro;
				String dataAnterior = "";

				
				public void run() {

					int vecesSinRecibir = 0;
					Log.i(TAG, "en ejecución lectura continua ");
					while (!Thread.currentThread().isInterrupted() && !stopWorker) {

						try {

							// The stream is copied to a local so a concurrent resetConnection,
							// which nulls the field, cannot cause a null dereference mid-pass. A
							// null stream ends the loop.
							InputStream entrada = mmInputStream;
							if (entrada == null) {
								break;
							}
							int bytesAvailable = entrada.available();

							if(vecesSinRecibir == MAX_VECES_SIN_RESPUESTA && bytesAvailable <= 0) {
								Log.i(TAG, "a32 ciclo listenForData lectura continua y sin lectura ");
								vecesSinRecibir = 0;
								BeanA32.setA32Conectado(false); //NO ESTÁ CONECTADO
							}
							vecesSinRecibir++;
							
							if (bytesAvailable > 0) {

								vecesSinRecibir = 0;
								Log.i(TAG, "en ejecución leyendo y hay informacion ");
								byte[] packetBytes = new byte[bytesAvailable];
								entrada.read(packetBytes);

								for (int indice = 0; indice < bytesAvailable; indice++) {
									byte valor = packetBytes[indice];
									// Byte 10 ('\n') ends a line. The bytes gathered so far are
									// decoded as US-ASCII, so a preceding '\r', if sent, stays at
									// the end of data.
									if (valor == 10) {
										
										byte[] encodedBytes = new byte[readBufferPosition];
										System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);

										final String data = new String(encodedBytes, "US-ASCII"); 
										Log.i(TAG, "datos: " + data + ";" + data.length());
										if(data.startsWith("* AWAITING-FILE")) {
											Log.i(TAG, "datos: final imprimir " + data + ";" + data.length());
 											podemosEnviarIniImpresion = true;
										}
										if(data.startsWith("> OK") && !data.contains("0")) {
											Log.i(TAG, "datos: final imprimir " + data);
 											tenemosOKImpresion = true;
										}

										// Event lines are split on single spaces, so two adjacent
										// spaces produce an empty token and shift every later
										// index. All tokens are trimmed in place before their
										// positions are read.
										if (data.startsWith("!")) { // es evento / respuesta evento
											// PROCESAMOS LA TRAMA SERVICIO
											BeanA32.setA32Conectado(true);
											String lectura[] = data.split(" ");
											int index = 0;

											for (String dato : lectura) {
												Log.w(TAG, "dato" + index + ": " + dato);
												lectura[index] = dato.trim();
												index++;
											}
											
											
											// Event fields after trimming are [2] total meters and
											// [3] event type. metrosTotalTaximetro is updated
											// before the SERVICE event is processed, so the H and
											// F branches store the meters of the current event.
											if (lectura[3].equals(SERVICIO)) {
												metrosTotalTaximetro = lectura[2];
												procesarDatosServicio122015(lectura);
												Log.d(TAG, "metros: " + metrosTotalTaximetro);
											}
											
											// The ROOFLIGHT value is inverted: "false" passes true
											// to gestionLuminoso, which means occupied. Any other
											// value passes false, which means free.
											if (lectura[3].equals(LUMINOSO)) {
												if (lectura[4].equals("false")) {
													gestionLuminoso(true);
												} else {
													gestionLuminoso(false);
												}
											}
											
											
										}

										// Resetting here makes the next line start at buffer index
										// 0.
										readBufferPosition = 0;


										
										
										// Each completed line starts a new thread with its own
										// Looper. That thread runs one posted task, quits the
										// looper and ends. The task reports lastState only when
										// the line text differs from the previous one, so a
										// repeated identical line sends nothing.
										Thread aLooperThread = new Thread () {
									        @Override
									        public void run() {
									            Looper.prepare(); // This enables you to use Handler inside a new Thread

									            // access the receiving Looper by creating a new Handler
									            Handler handler = new Handler(Looper.myLooper());
									            handler.post(new Runnable() {

									                public void run() {
 
															if (!dataAnterior.equals(data)) {
																// lastState is read when the posted task runs, so it
																// reflects any state change this line has already
																// made. Values other than "1" and "2" send nothing.
																if (lastState.equals("2")) {
																	sensoresService.sendAction(getEstadoTaxiController().informarCambioEstadoTaximetro(lastState));
																}
																if (lastState.equals("1")) {
																	sensoresService.sendAction(getEstadoTaxiController().informarCambioEstadoTaximetro(lastState));
																}

															}
														
														dataAnterior = data;

									                	// Quitting the looper lets Looper.loop() return, and
									                	// the thread then terminates.
									                	handler.removeCallbacks(this);
									                Looper.myLooper().quit();
									                }
									            });

									            Looper.loop(); // This sets up a message loop for the new Thread
									        }
									    };
									    aLooperThread.start();
									} else {
										try {
											// A write past the 1024-byte buffer throws, and the
											// catch moves on to the next byte.
											readBuffer[readBufferPosition++] = valor;

										} catch (Exception e) {
											continue;
										}

									}
								}
							}
							
							
						} catch (IOException e) {
							
							// A read failure stops this loop and marks the device disconnected.
							// Nothing here reconnects; that needs another call to connect.
							Log.e(TAG, "fallo en lectura se para el lector");
							
							stopWorker = true;
							BeanA32.setA32Conectado(false);
						}
					}
				}
				
				
				
			

				// Does nothing while BeanFlota.isBotonLuz() is true. Otherwise it sets both the
				// current and previous state, which avoids the transition check, and passes the
				// same flag on to BeanFlota and IrACobrar.
				private void gestionLuminoso(boolean valorInverso) {
					
					if (!BeanFlota.isBotonLuz()) {
						if(valorInverso) {
							estadoActual = ESTADO_OCUPADO;
							estadoTaximetro = "2";
							Log.w(TAG, "A32 ocupado");
						}
						else{
							estadoActual = ESTADO_LIBRE;
							estadoTaximetro = "1";
							Log.w(TAG, "A32 libre");
						}
						
						estadoAnterior = estadoActual;
						lastState = estadoTaximetro;
						Log.d(TAG, "estado taximetro:" + lastState);

						
						BeanFlota.setNitaxNi110LuzOff(valorInverso);
						IrACobrar.setOffNI110(valorInverso);
					}
				}
				
				
				
				

				// Reads a SERVICE event. With [4] equal to AMOUNT, [5] is the total, and [6] and
				// [8] are parsed as the fare and the supplements through
				// RespuestaA32.extraerImporte. [5] equal to H marks occupied and stores the start
				// meters; F marks free, sets IrACobrar and stores the final meters. Whenever the
				// state afterwards is free, the fare is pushed.
				private void procesarDatosServicio122015(String[] data) {
					Log.d(TAG, "DatosServicio: " + data);

					if (data[4].equals(IMPORTE)) {
						total = data[5];
						
						data[6]= RespuestaA32.extraerImporte(data[6]);
						carrera = Double.parseDouble(data[6]);
						suplementos = Double.parseDouble(RespuestaA32.extraerImporte(data[8]));
						
						estadoActual = ESTADO_OCUPADO;					
						estadoTaximetro = "2";
						Log.w(TAG, "A32 ocupado");
					}

					if (data[5].equals(OCUPADO)) { // ocupado
						estadoActual = ESTADO_OCUPADO;					
						estadoTaximetro = "2";
						Log.w(TAG, "A32 ocupado");
						
						// guardamos los metros al ocupar
						try {
							// A missing or non-numeric meter reading stores 0, not an exception.
							BeanA32.setMetrosInicio(Integer.parseInt(metrosTotalTaximetro));
						} catch (Exception e) {
							BeanA32.setMetrosInicio(0);
						}
						
						Log.d(TAG, " metros en ocupado " + metrosTotalTaximetro);
					}
					
					if (data[5].equals(FINALIZADO)) { // finalizado
						estadoActual = ESTADO_LIBRE;					
						estadoTaximetro = "1";
						IrACobrar.setCobrar(true);	
						Log.w(TAG, "A32 libre");

						
						try {
							BeanA32.setMetrosFinal(Integer.parseInt(metrosTotalTaximetro));
						} catch (Exception e) {
							BeanA32.setMetrosFinal(0);
						}
						
						Log.d(TAG, " metros al finalizar " + metrosTotalTaximetro);
						
						
					}
					
	
					estadoAnterior = estadoActual;
	
					lastState = estadoTaximetro;
					Log.d(TAG, "estado taximetro:" + lastState);
					
					// This runs for every SERVICE event that leaves the state at free, not only
					// for the F event.
					if (lastState.equals("1")) {
						// For example, with final meters 15400 and start meters 12100, metros is
						// 3300.
						double metros = BeanA32.getMetrosFinal()-BeanA32.getMetrosInicio();
						
						numFactura=0;
						String[] actionData = new String[2];	
		
						// When actualizarImportesServicio returns false, actionData keeps two null
						// entries and is still passed to sendAction.
						if(getBusinessBroker().actualizarImportesServicio(numFactura, carrera, suplementos, metros)) {							
							Log.d(TAG, "procesando datos carrera actualizarImportesServicio(), total metros: " + metros);
							actionData[0] = "RECIBIR_TAXIMETRO";
							actionData[1] = "A";
						}else{
							String estadoTaximetro = A32Sensor.this.estadoTaximetro;
						}
				
 
						sensoresService.sendAction(actionData);
						Log.w(TAG, "ir a cobrar A32Sensor ya se han pasado los importes");
						IrACobrar.setCobrar(true);	
						
						
						
						fechaFin = ""; // ponemos la fecha a vacio
						Log.d(TAG, "procesando datos carrera sendAction(ACTION_RECIBIR_RESULTADO_TAXIMETRO");

					}
					
					
				}

				// Matches a reply to the last query using CMD_DATO_SOLICITADO, then clears
				// esperandoRespuesta to release the poll's pausaCorta. Amounts go through
				// RespuestaA32.extraerImporte, the invoice number through extraerEntero, and dates
				// through formatearFecha. Text replies are stored as they arrive, minus CR and LF.
				private void procesarDatosCarrera(String data) {

					data = data.replaceAll("\n", "");
					data = data.replaceAll("\r", "");

					if (CMD_DATO_SOLICITADO.equals(CMD_CONSULTAR_ULTIMO_SV_IMP_CARRERA)) { // importe
						// carrera
						String importeExtraido = RespuestaA32
								.extraerImporte(data);
						carrera = Double.parseDouble(importeExtraido);
					} else if (CMD_DATO_SOLICITADO
							.equals(CMD_CONSULTAR_ULTIMO_SV_IMPORTE_SUPLE)) { // importe
																				// suplementos
						String importeSuplementosExtraido = RespuestaA32
								.extraerImporte(data);
						suplementos = Double.parseDouble(importeSuplementosExtraido);
					} else if (CMD_DATO_SOLICITADO
							.equals(CMD_CONSULTAR_ULTIMO_SV_IMPORTE_TOTAL)) { // importe
																				// total
						String importeTotalExtraido = RespuestaA32
								.extraerImporte(data);
						total = importeTotalExtraido;
					} else if (CMD_DATO_SOLICITADO
							.equals(CMD_CONSULTAR_ULTIMO_SV_TARIFA_APLICA)) { // tarifa
																				// aplicada
						tarifas = data;
					} else if (CMD_DATO_SOLICITADO
							.equals(CMD_CONSULTAR_ULTIMO_SV_NUM_FACTURA)) { // numero
																				// factura
						Log.w(TAG, "factura , . data:" + data);
						numFactura = RespuestaA32.extraerEntero(data);
					} else if (CMD_DATO_SOLICITADO
							.equals(CMD_CONSULTAR_ULTIMO_SV_FECHA_INICI)) { // fecha
																			// inicio
						String fechaInicioExtraida = RespuestaA32
								.formatearFecha(data);
						fechaInicio = fechaInicioExtraida;
					} else if (CMD_DATO_SOLICITADO
							.equals(CMD_CONSULTAR_ULTIMO_SV_FECHA_FINAL)) { // fecha
																			// fin
						String fechaFinExtraida = RespuestaA32
								.formatearFecha(data);
						fechaFin = fechaFinExtraida;

						Log.e(TAG, "procesarDatos fecha_final: " + fechaFin);
					} else if (CMD_DATO_SOLICITADO
							.equals(CMD_CONSULTAR_ULTIMO_SV_NOM_PROPIET)) { // nombre
																			// propietario
						nomPropietario = data;

						Log.e(TAG, "procesarDatos nomPropietario: "+ nomPropietario);
					}

					esperandoRespuesta = false;

					// consultamos todos los datos anteriores, si no existe fecha
					// final de servicio no hacemos nada más
					Log.d(TAG, "procesarDatos: " + carrera + ", " + suplementos + ", "
							+ total + ", " + tarifas + ", " + numFactura + ", "
							+ fechaInicio + ", " + fechaFin + ", " + nomPropietario);
					
					double metros = 0.0;
					String[] actionData = new String[2];	

					// Only the final-date reply makes fechaFin non-empty. Emptying it again after
					// the push limits the push to one per run of queries. Metres are fixed at 0 on
					// this path.
					if (!fechaFin.equals("")) {
					
						
						if(getBusinessBroker().actualizarImportesServicio(numFactura, carrera, suplementos, metros)) {
							
							Log.d(TAG, "procesando datos carrera actualizarImportesServicio()");
							actionData[0] = "RECIBIR_TAXIMETRO";
							actionData[1] = "A";
						}else{
							String estadoTaximetro = A32Sensor.this.estadoTaximetro;
						}
				
 
						sensoresService.sendAction(actionData);
						Log.w(TAG, "ir a cobrar A32Sensor ya se han pasado los importes");
						IrACobrar.setCobrar(true);	
						

						fechaFin = ""; // ponemos la fecha a vacio
						Log.d(TAG, "procesando datos carrera sendAction(ACTION_RECIBIR_RESULTADO_TAXIMETRO");

					}
				}

				// Maps a state reply to free or occupied. Codes 2 to 20 all count as occupied,
				// including the to-pay codes; for example "> OK 12 " gives "2". Text matching no
				// constant, such as "> OK 1 ", leaves the state unchanged.
				private void controlEstados(String data) {

					// el estado puede haberse modificado con lo que hay que
					// quitar los \n, y \r
					data = data.replaceAll("\n", "");
					data = data.replaceAll("\r", "");

					if (data.equals(ESTADO_LIBRE)) {
						// libre
						estadoActual = ESTADO_LIBRE;
						estadoTaximetro = "1";
					} else if (data.equals(ESTADO_OCUPADO)
							|| data.equals(ESTADO_OCUPADO_SIGI_TARI)
							|| data.equals(ESTADO_OCUPADO_PREV_TARI)
							|| data.equals(ESTADO_OCUPADO_APLI_TARI)
							|| data.equals(ESTADO_OCUPADO_INI_CARRE)
							|| data.equals(ESTADO_OCUPADO_ADD_SUPLE)
							|| data.equals(ESTADO_OCUPADO_SUPLEMENT)
							|| data.equals(ESTADO_OCUPADO_SUBS_SUPL)
							|| data.equals(ESTADO_OCUPADO_SELEC_SUPL)
							|| data.equals(ESTADO_OCUPADO_CAM_TARIF)
							|| data.equals(ESTADO_A_PAGAR)
							|| data.equals(ESTADO_A_PAGAR_SUMA)
							|| data.equals(ESTADO_A_PAGAR_MEDIO_PA)
							|| data.equals(ESTADO_A_PAGAR_TIME_ESP)
							|| data.equals(ESTADO_A_PAGAR_IMP_ULT)
							|| data.equals(ESTADO_A_PAGAR_ADD_SUPL2)
							|| data.equals(ESTADO_A_PAGAR_SUPLEMENTO)
							|| data.equals(ESTADO_A_PAGAR_SUBS_SUPL)
							|| data.equals(ESTADO_A_PAGAR_SELEC_SUPL2)) {	
						// Ocupado / a pagar
						estadoActual = ESTADO_OCUPADO;					
						estadoTaximetro = "2";
					}

					Log.d(TAG, "carrera actual" + data + "estadoAnterior, estadoActual: " + estadoAnterior + ", " + estadoActual);

					// Only an occupied-to-free transition triggers the last-service queries.
					// Free-to-free or occupied-to-occupied does not.
					if (estadoActual.equals(ESTADO_LIBRE)
							&& estadoAnterior.equals(ESTADO_OCUPADO)) {
						consultarCarrrera = true;
						Log.d(TAG, "si consultamos carrera");
					}else{
						Log.d(TAG, "no consultamos carrera");
					}

					estadoAnterior = estadoActual;
					lastState = estadoTaximetro;
					Log.d(TAG, "estado taximetro:" + lastState);
				}
			});

			workerThread.start();
		}
	}
	
	/**
	 * Stops the reader and the poll first, so they do not keep using the streams while the streams
	 * are being closed.
	 */
	private boolean closeBT() throws Exception {
		stopWorker = true;
		if(execLocation!= null) execLocation.shutdownNow();
		if (connectedThread != null) {
			connectedThread = null;
		}
		mmOutputStream.close();
		mmInputStream.close();
		mmSocket.close();
		return true;
	}

	/**
	 * Single-thread scheduler for the poll. resetConnection and closeBT shut it down.
	 */
	private ScheduledExecutorService execLocation = null;
	/**
	 * Schedules the poll with a 7 s initial delay and then every 1.5 s. scheduleAtFixedRate never
	 * overlaps runs, so a run blocked in pausaCorta delays the ticks after it. Later reassignments
	 * of loopConsultarEstado by the print methods do not affect the task already scheduled.
	 */
	private void lanzarLoop() {

		Log.d(TAG, "a32 lanzarLoop arrancado");
		execLocation = Executors.newScheduledThreadPool(1);		
		consultandoEstado = true;
		loopConsultarEstado = new Runnable() {

			private void pausaCorta() {
				try {
					// Waits in 100 ms steps until the reader-side handler clears
					// esperandoRespuesta. There is no upper bound.
					while(esperandoRespuesta ) {
						Thread.sleep(100);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}

			@Override
			public void run() {
				
				if (consultarCarrrera) {
					Log.d("Terminal", "metodo consulta carrera anterior");
					// CMD_CONSULTAR_ULTIMO_SV_IMP_CARRERA
					sendDataSentencia(CMD_CONSULTAR_ULTIMO_SV_IMP_CARRERA);
					esperandoRespuesta = true;
					pausaCorta();

					// CMD_CONSULTAR_ULTIMO_SV_IMPORTE_SUPLE
					sendDataSentencia(CMD_CONSULTAR_ULTIMO_SV_IMPORTE_SUPLE);
					esperandoRespuesta = true;
					pausaCorta();

					// CMD_CONSULTAR_ULTIMO_SV_IMPORTE_TOTAL
					sendDataSentencia(CMD_CONSULTAR_ULTIMO_SV_IMPORTE_TOTAL);
					esperandoRespuesta = true;
					pausaCorta();

					// CMD_CONSULTAR_ULTIMO_SV_TARIFA_APLICA
					sendDataSentencia(CMD_CONSULTAR_ULTIMO_SV_TARIFA_APLICA);
					esperandoRespuesta = true;
					pausaCorta();

					// CMD_CONSULTAR_ULTIMO_SV_NUM_FACTURA
					sendDataSentencia(CMD_CONSULTAR_ULTIMO_SV_NUM_FACTURA);
					esperandoRespuesta = true;
					pausaCorta();

					// CMD_CONSULTAR_ULTIMO_SV_FECHA_INICI
					sendDataSentencia(CMD_CONSULTAR_ULTIMO_SV_FECHA_INICI);
					esperandoRespuesta = true;
					pausaCorta();

					// CMD_CONSULTAR_ULTIMO_SV_FECHA_FINAL
					sendDataSentencia(CMD_CONSULTAR_ULTIMO_SV_FECHA_FINAL);
					esperandoRespuesta = true;
					pausaCorta();

					// CMD_CONSULTAR_ULTIMO_SV_NOM_PROPIET
					sendDataSentencia(CMD_CONSULTAR_ULTIMO_SV_NOM_PROPIET);
					// The last query does not set esperandoRespuesta. The following pausaCorta
					// therefore returns at once unless the flag is already set.
					consultarCarrrera = false;

					pausaCorta();		
					
				}else{
					// State queries are suppressed while printing, so they do not interleave with
					// print data, and after stopWorker has been set.
					if(!imprimiendo) {
						if(!stopWorker){
							Log.d(TAG, "a32 consultando estado");
							sendDataSentencia(CMD_CONSULTAR_ESTADO);
						}
					}
				}
			}
		};
		execLocation.scheduleAtFixedRate(loopConsultarEstado, 7000, 1500, TimeUnit.MILLISECONDS);
				
	}	
	
	/**
	 * Same request, wait and report sequence as imprimirA32, but it sends one chunk without a BOF
	 * marker. The reader thread must be running, because only it sets podemosEnviarIniImpresion
	 * and tenemosOKImpresion.
	 */
	private void imprimirFicheroA32(final String pie, final String ticket) {
		
		ScheduledExecutorService execImpresion = Executors.newScheduledThreadPool(1);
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

			@Override
			public void run() {
				int contador = 0;
				boolean enviado = false;
				
				try {
					pausaCorta();
					pausaCorta();

					solicitarImpresion();
					
					// Gives up once contador exceeds 25, which is about 2.6 s of 100 ms pauses
					// after the two initial pauses. It returns without reporting
					// IMPRESION_COMPLETADA.
					while(!podemosEnviarIniImpresion) {
						pausaCorta();						
						contador++;
						Log.i(TAG, "podemos imprimir = false, contador: " +  contador);
						if(contador > 25) {
							imprimiendo = false;
							return;
						}
					}

					if(podemosEnviarIniImpresion) {
						Log.i(TAG, "podemos imprimir = true, contador: " +  contador);
						imprimirFraccion(ticket);
						enviado = true;
					}

					
				} catch (IOException e) {
					imprimirFinal();
					e.printStackTrace();
				}
				
				// contador carries on from the first wait, so the OK has to arrive before contador
				// exceeds 250 in total.
				while(!tenemosOKImpresion) {
					pausaCorta();						
					contador++;
					Log.i(TAG, "podemos imprimir = false, contador: " +  contador);

					if(contador > 250) {						
						imprimiendo = false;
						podemosEnviarIniImpresion = false;
						return;
					}
				}
				

				String[] actionData = new String[3];	
				actionData[0] = "IMPRESION_COMPLETADA";
				actionData[1] = pie;
				actionData[2] = enviado ? "ok" : "ko";
				sensoresService.sendAction(actionData);
					
				imprimiendo = false;
				podemosEnviarIniImpresion = false;

			}

			// Chunks of 20 characters or fewer are not written. After the line, EOF is sent with 1
			// s pauses on both sides.
			private void imprimirFraccion(String ticket) {
				int longitud = ticket.length();
				if(longitud>20) {
					
					Log.i(TAG, "imprimir la linea es0: " + ticket);
					imprimirLinea(ticket);			
					pausaX100(10);
					imprimirFinal();
					pausaX100(10);
				}
				
			}

			private void pausaX100(int valor) {
				for(int x=0;x < valor; x++) pausaCorta();
			}

			

		};
		execImpresion.execute(loopConsultarEstado);
		// shutdown lets the queued task run to completion and then releases the pool's thread.
		execImpresion.shutdown();
	}
	
	
	/**
	 * Returns null for 20 characters or fewer. Otherwise it returns length/24 − 1 chunks of 24
	 * characters. For example, length 100 gives 4 − 1 = 3 chunks, covering 0–24, 24–48 and 48–72.
	 * Lengths 21 to 47 give an empty array.
	 */
	private String[] fraccionarMensaje(String mensaje) {
		int longitud = mensaje.length();
		
		String[] lineas = null;
		
		if(longitud>20) {
			
			// Each replacement swaps one char for one char, so mensajeCod has the same length as
			// mensaje and the substring bounds stay valid.
			String mensajeCod = mensaje.replaceAll("€", "e").replaceAll("Ò", "O").replaceAll("%", "P");			
			
			int Nlineas24 = Math.max(longitud/24, 1);
			lineas = new String[Nlineas24-1];					
			
			for(int i=0; i< lineas.length; i++) {
				lineas[i] = mensajeCod.substring( i*24 ,(i+1)*24);
				Log.i(TAG, "imprimir la linea es" + i + ": " + lineas[i]);
	
			}
			
		}
		
		return lineas;
	}
	
	
	/**
	 * Sends a print file and reports the outcome through sensoresService with
	 * IMPRESION_COMPLETADA, pie, and "ok" or "ko". Its steps are: FILE PUT request, wait for
	 * AWAITING-FILE, BOF, data, EOF, then wait for an OK line.
	 */
	private void imprimirA32(final String pie, final String mensaje) {
		
		Log.d(TAG, "metodo imprimirA32 ");
		ScheduledExecutorService execImpresion = Executors.newScheduledThreadPool(1);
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

			@Override
			public void run() {
				int contador = 0;
				boolean enviado = false;
				
				try {
					pausaCorta();
					pausaCorta();

					solicitarImpresion();
					
					while(!podemosEnviarIniImpresion) {
						pausaCorta();						
						contador++;
						Log.i(TAG, "podemos imprimir = false, contador: " +  contador);
						if(contador > 25) {
							imprimiendo = false;
							return;
						}
						
						
					}

					if(podemosEnviarIniImpresion) {
						Log.i(TAG, "podemos imprimir = true, contador: " +  contador);
						imprimirYfraccionarMensaje(mensaje);
						enviado = true;
					}

					
				} catch (IOException e) {
					imprimirFinal();
					e.printStackTrace();
				}
				
				// contador continues from the first wait, so both waits together allow at most
				// about 250 polls. The early returns send no IMPRESION_COMPLETADA; they clear
				// imprimiendo and podemosEnviarIniImpresion.
				while(!tenemosOKImpresion) {
					pausaCorta();						
					contador++;
					Log.i(TAG, "podemos imprimir = false, contador: " +  contador);

					if(contador > 250) {						
						imprimiendo = false;
						podemosEnviarIniImpresion = false;
						return;
					}
				}
				

				String[] actionData = new String[3];	
				actionData[0] = "IMPRESION_COMPLETADA";
				actionData[1] = pie;
				actionData[2] = enviado ? "ok" : "ko";
				
				
				sensoresService.sendAction(actionData);
					
				imprimiendo = false;
				podemosEnviarIniImpresion = false;

			}

			

			// A message of 20 characters or fewer sends nothing, not even BOF or EOF, yet enviado
			// still becomes true and the task waits for an OK.
			private void imprimirYfraccionarMensaje(String mensaje) {
				
				Log.d(TAG, "imprimirYfraccionarMensaje en 8() o 9()");
				int longitud = mensaje.length();
				
				if(longitud > 20) {

					String mensajeCod = mensaje.replaceAll("€", "e").replaceAll("Ò", "O");			
					String[] lineas = new String[8];
					
					// For a length of 100, octavo is 12. The chunks are 0-12, 12-24 … 72-84, and
					// the last one, 84-100, takes the remaining 16 characters.
					int octavo = longitud/8;
					
					pausaCorta();
					imprimirInicio();
					
					// In debug mode the whole message goes out as one Base64 write instead of
					// eight chunks.
					if(!getAplicacion().isA32Debug()) {		
						
						pausaCorta();
						
						// imprimimos en 8 fragmentos
						lineas[0] = mensajeCod.substring( 0,1*octavo);
						imprimirLinea(lineas[0]);
						// 20 × 100 ms, so there is a 2 s gap after each chunk before the next is
						// written.
						pausaX100(20);
						
						
						lineas[1] = mensajeCod.substring( 1*octavo,2*octavo);
						imprimirLinea(lineas[1]);
						pausaX100(20);
						
						lineas[2] = mensajeCod.substring( 2*octavo,3*octavo);
						imprimirLinea(lineas[2]);
						pausaX100(20);
						
						lineas[3] = mensajeCod.substring( 3*octavo,4*octavo);
						imprimirLinea(lineas[3]);
						pausaX100(20);
						
						lineas[4] = mensajeCod.substring( 4*octavo,5*octavo);
						imprimirLinea(lineas[4]);
						pausaX100(20);
						
						lineas[5] = mensajeCod.substring( 5*octavo,6*octavo);
						imprimirLinea(lineas[5]);
						pausaX100(20);
						
						lineas[6] = mensajeCod.substring( 6*octavo,7*octavo);
						imprimirLinea(lineas[6]);
						pausaX100(20);
						
						// The last chunk runs to the end of the string, so it carries the
						// remainder when the length is not a multiple of 8.
						lineas[7] = mensajeCod.substring( 7*octavo);
						imprimirLinea(lineas[7]);
						pausaX100(20);
						


					}else{
						pausaCorta();
						imprimirLinea(mensajeCod);			
						pausaCorta();
					}
					
					
					pausaCorta();
					imprimirFinal();
					pausaX100(20);
					
					

				}
				
			}

			private void pausaX100(int valor) {
				for(int x=0;x < valor; x++) pausaCorta();
			}

		};
		execImpresion.execute(loopConsultarEstado);
		execImpresion.shutdown();
	}
	
	
	private BusinessBroker getBusinessBroker() {
		return getAplicacion().getBusinessBroker();
	}

	/**
	 * Depends on setSensorService having been called, and on the service's Application being a
	 * TaxiApplication.
	 */
	private TaxiApplication getAplicacion() {
		return (TaxiApplication) sensoresService.getApplication();
	}

	/**
	 * Unlike the other writers, this one lets IOException propagate. The print tasks catch it and
	 * send EOF.
	 */
	private void solicitarImpresion() throws IOException {
		String msg = "FILE PUT PRN:" + "\r\n";
		mmOutputStream.write(msg.getBytes());
	}

	private void imprimirInicio() {
		String inicio = "* BOF" + "\r\n";

		try {
			mmOutputStream.write(inicio.getBytes());
		} catch (IOException e) {
			Log.e("Terminal", "error en método imprimir() ");
			e.printStackTrace();
		}
	}

	private void imprimirFinal() {
		String fin = "* EOF" + "\r\n";

		try {
			mmOutputStream.write(fin.getBytes());
		} catch (IOException e) {
			Log.e("Terminal", "error en método imprimir() ");
			e.printStackTrace();
		}
	}

	/**
	 * Encodes the platform-default bytes of the line as Base64. The flag depends on how
	 * BeanControlComunicaciones.getUltimaComunicacionOK() compares with a fixed threshold.
	 * Base64.CRLF ends wrapped lines with CRLF and Base64.DEFAULT with LF; both wrap at 76
	 * characters and end with a line break. The result is ASCII, so writing it as UTF-8 leaves the
	 * bytes unchanged.
	 */
	private void imprimirLinea(String linea) {
		byte[] data = linea.getBytes();
		String base64 = "";
		
		if(BeanControlComunicaciones.getUltimaComunicacionOK() < 1508541809000l) {
			base64 = Base64.encodeToString(data, Base64.CRLF);
		}else{
			base64 = Base64.encodeToString(data, Base64.DEFAULT);
		}
		
		Log.d("Terminal", "codificado" + base64);
		String msg = base64;
		try {
			mmOutputStream.write(msg.getBytes("UTF-8"));
		} catch (IOException e) {
			Log.e("Terminal", "error en método imprimir() ");
			e.printStackTrace();
		}
	}

	/**
	 * Falls back to building a new EstadoTaxiController from the application context when the
	 * application's getter throws.
	 */
	private EstadoTaxiController getEstadoTaxiController()  {
		try{
			return getAplicacion().getEstadoTaxiController();
		}catch(Exception e) {
			return new EstadoTaxiController((TaxiApplication) getAplicacion().getApplicationContext());
		}
		
		
	}


}
