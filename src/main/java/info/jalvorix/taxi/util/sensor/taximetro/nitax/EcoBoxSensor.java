/*
 * Links the app to a taximeter box or a receipt printer over a Bluetooth RFCOMM socket, and passes
 * what the box reports on to the sensor service. connect() opens the socket to the configured MAC
 * address, starts a ConnectedThread reader and registers an ACL-disconnect receiver. disconnect()
 * releases each of these and clears the connected flag. The reader either collects bracketed text
 * frames, or assembles binary frames that begin with INICIO_CMD, a command byte and FINAL_CMD and
 * checks their checksum. It turns them into state changes or trip amounts sent through
 * sensoresService.sendAction, while a second thread asks the box for its state every 1.5 s.
 * Printing wraps normalized text in a length-prefixed, checksummed frame written on the same
 * socket.
 */
package info.jalvorix.taxi.util.sensor.taximetro.nitax;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import info.jalvorix.taxi.TaxiApplication;
import info.jalvorix.taxi.business.BusinessBroker;
import info.jalvorix.taxi.business.EstadoTaxiController;
import info.jalvorix.taxi.persist.IrACobrar;
import info.jalvorix.taxi.service.SensoresService;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.sensor.taximetro.BluetoothConstants;
import info.jalvorix.taxi.util.sensor.taximetro.Taximetro;
import info.jalvorix.taxi.util.sensor.taximetro.TaximetroDriverSensor;
import info.jalvorix.taxi.util.sensor.taximetro.nitax.command.DisplayCleanNitaxCommand;
import info.jalvorix.taxi.util.sensor.taximetro.nitax.command.DisplayNitaxCommand;
import info.jalvorix.taxi.util.sensor.taximetro.nitax.command.KeepAliveNitaxCommand;
import info.jalvorix.taxi.util.sensor.taximetro.nitax.command.LedsNitaxCommand;
import info.jalvorix.taxi.util.sensor.taximetro.nitax.command.LuminosoNitaxCommand;
import info.jalvorix.taxi.util.sensor.taximetro.nitax.command.NitaxCommand;
import info.jalvorix.taxi.util.sensor.taximetro.nitax.command.PrintNitaxCommand;
import info.jalvorix.taxi.util.sensor.taximetro.nitax.command.ResetNitaxCommand;
import info.jalvorix.taxi.util.sensor.taximetro.nitax.command.StateNitaxCommand;
import info.jalvorix.taxi.util.sensor.taximetro.nitax.command.StopModeNitaxCommand;
import info.jalvorix.taxi.util.sensor.taximetro.nitax.command.TotalizersNitaxCommand;
import info.jalvorix.taxi.util.sensor.taximetro.nitax.command.TripDataNitaxCommand;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class EcoBoxSensor implements TaximetroDriverSensor, Nitax, BluetoothConstants{

	private static final String TAG = "EcoBoxSensor";
	/**
	 * Gates most of the debug and error logging; some log calls ignore it.
	 */
	private static final boolean D = true;
	
	private SensoresService sensoresService;
	
	private BluetoothAdapter btAdapter = null;
	private BluetoothSocket btSocket = null;
	private OutputStream outStream = null;
	private InputStream inputStream = null;
	/**
	 * Reader thread created by connect() and cleared by disconnect(); print() copies it to a local
	 * before use so a concurrent disconnect cannot null it between the check and the write.
	 */
	private ConnectedThread thread = null;
	
	/**
	 * Becomes true only when the reader's run() starts, not when the socket connects; send, print
	 * and sendBox write nothing while it is false.
	 */
	private boolean connect = false;
	private boolean isPrinter = false;
	private BroadcastReceiver controlConexionReceiver = null;
 
	/**
	 * Last state code reported by the taximeter, kept as a one-character string; processData
	 * updates it for non-trip commands and the lite branch of run() resends it.
	 */
	private String lastState;
	private double carrera;
	private double suplementos;
	private double distancia;
	private int numeroTicket;
	/**
	 * Set true by the constructor, which sends every read in run() down the bracketed-text path
	 * instead of the binary frame path.
	 */
	private boolean isLiteBoxBoolean;

	/**
	 * isPrinter picks which configured MAC connect() uses. lastState ends as "1" here, and run()
	 * overwrites it with "2" when the reader starts.
	 */
	public EcoBoxSensor(boolean isPrinter) {
		this.carrera=0;
		this.suplementos=0;
		this.distancia=0;
		this.numeroTicket=0;
		this.lastState="2";
		this.isPrinter=isPrinter;
		this.isLiteBoxBoolean = true;
		this.lastState="1";
	}
		
	@Override
	public void setSensorService(SensoresService callingService) {
		this.sensoresService = callingService;
	}

	@Override
	public void connect() {		
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		try {
			// An unparsable MAC makes getRemoteDevice throw IllegalArgumentException, so btSocket
			// stays null and no reader thread is started.
			BluetoothDevice device = btAdapter.getRemoteDevice(isPrinter ? 
					getBusinessBroker().getVariablesAplicacion().getMacImpresora() : 
						getBusinessBroker().getVariablesAplicacion().getMac());
			btSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
		} catch (IOException e) {
			if (D) Log.e(TAG, "Creando socket con el Nitax: " +
					e.getMessage() + ".", e);
		}catch (IllegalArgumentException  e) {
			if (D) Log.e(TAG, "dirección MAC no valida POSIBLE PIN:PAD");			
		}
		

		// Android discovery slows an RFCOMM connect, so it is cancelled first.
		btAdapter.cancelDiscovery();
		
		if(btSocket != null){
			try {
				// Blocks until the link is up or throws; on failure the socket is closed and no
				// thread is started, so connect stays false.
				btSocket.connect();
				thread = new ConnectedThread();
				thread.start();
			} catch (IOException e) {
				try {
					if(btSocket != null){
						btSocket.close();
					}
				} catch (IOException e2) {
					if (D) Log.e(TAG, "Conectando nitax: " +
							e.getMessage() + ".", e);
				}
			}
		}
		// The receiver is registered even when the socket failed. An ACL disconnect of the
		// taximeter, or of any device while there is no socket, then triggers disconnect().
		configureBroadcastReceiver();
		Log.w(TAG, "connect() conectado BT Nitax");
	}
	

	private void configureBroadcastReceiver() {
		controlConexionReceiver =new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();    
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// The field is copied once so a concurrent disconnect() nulling it cannot change
				// the socket between the null check and the address comparison.
				BluetoothSocket socket = btSocket;
				if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) && (device == null || socket == null
						|| device.getAddress().equals(socket.getRemoteDevice().getAddress()))) {
					disconnect();
				}			
			}
		};
		// Registered on the application context; disconnect() unregisters it on that same context.
		getAplicacion().getApplicationContext().registerReceiver(controlConexionReceiver,
				new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
	}
	
	@Override
	public void disconnect() {
		// Unregistering a receiver that is not registered throws, so any Throwable is swallowed
		// and the field is cleared regardless.
		if(controlConexionReceiver != null && sensoresService != null){
			try{
				getAplicacion().getApplicationContext().unregisterReceiver(controlConexionReceiver);
			}
			catch (Throwable logOrIgnore) {}
			controlConexionReceiver = null;
		}
		
		// cancel() only stops the state-poll thread. The reader ends when the closed socket makes
		// its next call throw, and run() then calls disconnect() again; the null checks leave that
		// second pass little to release beyond resetting the flag.
		if(thread != null){
			thread.cancel();
			thread = null;
		}
		if(outStream != null){
			try {
				// The stream comes from btSocket, which is closed just below.
				outStream.flush();
				outStream = null;
			} catch (IOException e) {
				Log.e(TAG, "Cerrando conexión nitax: " +
						e.getMessage() + ".", e);
			}
		}
		
		if(btSocket != null){
			try {
				btSocket.close();
				btSocket = null;
			} catch (IOException e) {
				Log.e(TAG, "Desconectar nitax: " +
						e.getMessage() + ".", e);
			}
		}
		connect = false;
		Log.w(TAG, "disconnect() desconectado BT Nitax");
	}
	
	@Override
	public boolean isConnected() {
		return connect; 
	}
	
	@Override
	public void send(String message) {
		if(isConnected()){		
			Log.w(TAG, "Intentando enviar cadena : "+message);	
		}
	}
	
	/**
	 * Always reports IMPRESION_COMPLETADA with the title and "ok" or "ko", so a print attempted
	 * while disconnected still answers, with "ko".
	 */
	@Override
	public void print(String titulo, String message) {
		boolean result=false;
		ConnectedThread current = thread;
		if(isConnected() && current != null){
			Log.w(TAG, "Intentando imprimir la cadena : "+message);	
		
			// getBytes() uses the platform default charset, which on Android is UTF-8, the
			// multi-byte form normalize looks for.
			result = current.write(processMessage(normalize(message.getBytes())));
		}
		sensoresService.sendAction(new String[]{"IMPRESION_COMPLETADA", titulo, result?"ok":"ko"});			
	}
	
	/**
	 * Returns false here, which turns off the 2-second state resend in run() and the lite branch
	 * in processData; a subclass can override it.
	 */
	protected boolean isLite() {
		return false;
	}

	/**
	 * Reads the configured device type on every call and compares it to Taximetro.BOX_LITE.
	 */
	public boolean isLiteBOX(){				
		return getBusinessBroker().getVariablesAplicacion().getTipoDispositivo().intValue() == Taximetro.BOX_LITE;
	}

	// Print frame: initialize command, little-endian length, text with form feed, checksum
	private byte[] processMessage(byte[] message) {
		// Fixed 2500-byte buffers: PRINT_INITIALIZE, two length bytes, the text with its form feed
		// and one checksum byte must all fit, or put() throws BufferOverflowException.
		ByteBuffer temp2 = ByteBuffer.allocate(2500);
		temp2.put(PRINT_INITIALIZE);
		
		ByteBuffer temp = ByteBuffer.allocate(2500);
		temp.put(normalize(message));
		temp.put(FORM_FEED_CMD);
		byte[] cadena = new byte[temp.position()];
		temp.position(0);
		temp.get(cadena);
		
		// The length counts only the text plus form feed, not the initialize command or the
		// checksum.
		temp2.put(convert(cadena.length));
		
		temp2.put(cadena);
		// The checksum covers the two length bytes and the text, with opcode 0.
		temp2.put(calculateChecksum((short) cadena.length, cadena,(byte) 0));
		byte[] toReturn= new byte[temp2.position()];
		temp2.position(0);
		temp2.get(toReturn);
		Log.i(TAG, "Cadena a imprimir "+toHexString(toReturn));	
		return toReturn;
	}
	
	/**
	 * Writes the length low byte first. For example, 300 is 0x012C and becomes {0x2C, 0x01};
	 * values up to 65535 keep both bytes even though the short cast makes them negative.
	 */
	private byte[] convert(int i) {		 
		ByteBuffer bb = ByteBuffer.allocate(2);
		bb.putShort((short) i);
		byte[] hexByte = new byte[] {bb.array()[1],bb.array()[0]};
		Log.i(TAG, "Longitud "+toHexString(hexByte));
		return hexByte;
	}
	
	
	/**
	 * For logging only. A comma goes before every element except the first, and negative bytes
	 * sign-extend, so 0xA6 prints as 0xffffffa6.
	 */
	private String toHexString(byte[] bytes) {
		  StringBuffer buf = new StringBuffer();
		  buf.append("{");
		  for (int i = 0; i < bytes.length; i++) {
		      if (buf.length() != 1) {
		            buf.append(",");
		        }
		    buf.append("0x");
		      buf.append(Integer.toHexString(bytes[i]));
		  }
		  buf.append("}");
		  return buf.toString();
		}
	
	/**
	 * Adds both length bytes, the opcode and the first length bytes of params with byte
	 * wrap-around, then takes the one's complement. For example, length 2, params {0x41,0x42} and
	 * opcode 0 give 0x02+0x41+0x42 = 0x85, and the result is 0x7A.
	 */
	private byte calculateChecksum (short length, byte[] params, byte opcode){ 
	        byte checksum; 
	 
	        checksum = (byte) (length & 0x00FF); 
	        checksum += (byte) ((length >> 8) & 0x00FF); 
	 
	        checksum += opcode; 
	 
	        for(short i=0 ; i < length ; i++) 
	            checksum += params[i]; 
	 
	        checksum = (byte) ((~checksum) & 0x00FF); 
	                     
	        return checksum;      
	}
	
	
	/**
	 * Capability flags read by the caller: this driver accepts amounts, distance and the to-pay
	 * state, and can print, but does not take the disconnected state.
	 */
	@Override
	public boolean sendInfoImportes() {
		return true;
	}

	@Override
	public boolean sendInfoDistancia() {
		return true;		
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
		return true;
	}

	/**
	 * Throws NullPointerException until setSensorService has been called.
	 */
	private TaxiApplication getAplicacion() {
		return (TaxiApplication)sensoresService.getApplication();
	}
	
	private EstadoTaxiController getEstadoTaxiController(){
		return getAplicacion().getEstadoTaxiController();
	}
	
	private BusinessBroker getBusinessBroker(){		
		return getAplicacion().getBusinessBroker();
	}
	
	
	/**
	 * Sums every byte from index 3 up to the second-to-last byte of the whole array passed, and
	 * compares its complement with the last byte. For example, {0x10,0x20} sum to 0x30, whose
	 * complement is 0xCF, and both sides are -49 as signed values. Arrays of 5 bytes or fewer
	 * always fail. The bytes argument is used only for the trip-data length rule.
	 */
	private boolean checksum(byte[] msg, int bytes, byte cmd) {
		boolean result=false;
		
		if(msg.length > 5){
			byte checksumCal=0;
			for(int i=3;i<msg.length -1;i++){
			      checksumCal+=msg[i];
			}
			
			final boolean check = ~checksumCal == new Byte(msg[msg.length-1]).intValue();
			result = check;
		}
		

		// A trip-data frame also needs a byte count of exactly 517; the log line is written for
		// every trip-data frame that passed the checksum, whatever its count.
		if (result && (cmd == CMD_TRIP_DATA || cmd == CMD_TRIP_DATA_EXT)){
        	result &= (bytes==517);        	
        	if(D) Log.i(TAG, "Trip data incompleto : ("+bytes+") "+new Byte(msg[1]).intValue()+ NitaxUtils.buffToString(msg, 0, msg.length-1));					
		}
		
		return result;
	}
	
	/**
	 * Inner class that reads and writes the outer fields directly. offset and buff assemble binary
	 * frames, cmd holds the current frame's command byte, and boxBuffer carries text frames across
	 * reads.
	 */
	private class ConnectedThread extends Thread {
    	int offset;
    	byte[] buff;
    	byte cmd = 0;
    	 long lastReadState = 0L;
    	StringBuffer boxBuffer = new StringBuffer();
    	Thread boxThreadConsultarEstado;


		public ConnectedThread() {
			resetBuffer();
			// The poll thread starts here, before run() sets the connected flag, so its first
			// requests may find isConnected() false and send nothing.
			listenDataBoxConsultarEstado();
		}

		public void run() {

				lastState ="2";
				// A zero timestamp disables the lite resend below.
				lastReadState = isLite()?System.currentTimeMillis():0;						
			    connect = true;			
			
 
			    try {
				while (true) {	
					
					// Fetched on every pass. If disconnect() has nulled btSocket this throws
					// NullPointerException, which is caught below and ends the loop.
					inputStream = btSocket.getInputStream();
					if (btSocket != null && btSocket.isConnected()) {
						int bytes;
						// available() is polled so the loop never blocks in read().
						bytes = inputStream.available();
		                if (bytes > 0){
		                	
		                	if(isLiteBoxBoolean){
		                		lecturaBox(inputStream, boxBuffer);
		                		// The text path sleeps here and again at the bottom of the loop,
		                		// since the lite resend never fires while isLite() is false.
		                		SystemClock.sleep(100);	
		                	}
		                	
		                	else{
		                		 lastReadState = System.currentTimeMillis();
		                	
			                	byte[] msg = new byte[bytes];
			                	inputStream.read(msg);
			                	for (int i = 0; i < bytes; i++) {
			                		
			                		// A new frame starts with 99, command byte, 100
			                		if (offset > 1 && buff[offset-2] == INICIO_CMD && msg[i] == FINAL_CMD || offset > buff.length) {
			                			// buff[offset-2] is the new frame's INICIO_CMD, so
			                			// buff[offset-1] is its command byte.
			                			cmd = buff[offset-1];
			                			
										
										if(offset>4){
											if (checksum(buff, offset-3, cmd)) {
												// Copies the first offset-3 bytes. For example, with
												// offset 10, INICIO_CMD at 8 and the command at 9,
												// buff[0..6] is passed on.
												byte[] filtrado = new byte[offset-3];
												System.arraycopy(buff, 0, filtrado, 0, filtrado.length);
												processData(filtrado);
											}
										}
			                			resetBuffer();
			                			// The buffer restarts with the new frame's first two
			                			// bytes. offset 2 makes the FINAL_CMD byte land at index
			                			// 2, the position processCommand checks.
			                			buff[0] = INICIO_CMD;
			                			buff[1] = cmd;
			                			offset = 2;
			                		}
			                		buff[offset] = msg[i];
			            
	
			                		// At the last byte of a read chunk, a buffer that already
			                		// validates is processed at once instead of waiting for the
			                		// next start marker; otherwise offset just advances.
			                		if (i == bytes-1 && checksum(buff, offset, cmd)) {
		                				byte[] filtrado = new byte[offset];
		                				System.arraycopy(buff, 0, filtrado, 0, filtrado.length);
			                			processData(filtrado);
			                			resetBuffer();
			                		} else {
			                			offset++;
			                		}
			                		
			                	}
		                	}
							
		                }
		                
		                // Every 2 s without input, lite mode resends the last known state to the
		                // service.
		                if (isLite() && lastReadState != 0  && System.currentTimeMillis() -
								lastReadState > 2000l ) {
						if(D)Log.i(TAG, "Lite : Enviando último estado : "+lastState);
						sensoresService.sendAction(getEstadoTaxiController().informarCambioEstadoTaximetro(lastState));
						lastReadState = System.currentTimeMillis();
				} else {
					SystemClock.sleep(100);
			          
				}
					} else {
						if(D)Log.i(TAG, "Taxímetro desconectado");
						break;
					}
				}
			    }  catch (NullPointerException e) {
			    	if(D)Log.e(TAG, "Error en la lectura", e);
			    } catch (IOException e) {
			    	if(D)Log.e(TAG, "Error en la lectura", e);
			    }
				// Reached after the socket drops, an IOException or a NullPointerException, so
				// each of these ends with the connection torn down.
				disconnect();	
		}

		/**
		 * Allocates a fresh zeroed 640-byte array, so bytes past offset are always zero.
		 */
		private void resetBuffer() {
			offset = 0;
			buff = new byte[640];
		}

        /**
         * Stores the stream in the outer field so disconnect() can flush it. It returns false only
         * on IOException, and a null btSocket is not caught here.
         */
        public boolean write(byte[] buffer) {
        	boolean result = true;
            try {
            	outStream = btSocket.getOutputStream();
                outStream.write(buffer);
            } catch (IOException e) {
            	Log.e(TAG, "Error al enviar al taxímetro : "+buffer, e);
            	result = false;
            }
            return result;
        }

        /**
         * Interrupting the poll thread ends its sleep loop; the reader thread is not touched.
         */
        public void cancel() {
        	if (boxThreadConsultarEstado != null) {
        		boxThreadConsultarEstado.interrupt();
        	}
        }
        
    /**
     * Text frames run from '[' to ']'. A '[' throws away anything collected before it, and a ']'
     * hands the collected text on. The caller keeps sb1 between calls, so a frame split across
     * two reads is joined.
     */
    public void lecturaBox(InputStream sb, StringBuffer sb1) {		
        	
        	try {
        		int nlen;
        			nlen = sb.available();
        		
        		if(nlen > 0)
        		{
        			byte[] buff1 = new byte[nlen];
        			sb.read(buff1);
        			
        			for (int i = 0; i < nlen; i++) {
        				// Bytes above 0x7F sign-extend to high chars; parseDataBox drops them
        				// later.
        				char c = (char) buff1[i]; 
        				// Each byte is appended before the bracket checks, so '[' leaves the
        				// buffer as just "[", and ']' stays in the text passed on. For example,
        				// "x[GTX-EST=2]" hands on "[GTX-EST=2]".
        				sb1.append(c);
        				if(buff1[i] == "[".getBytes()[0]){ 
        					sb1.setLength(0);
        					sb1.append('[');
        				} 
        				else if(buff1[i] == "]".getBytes()[0]){ 
        					readDataBOX(sb1.toString());
        					sb1.delete(0, sb1.length());         				                                           
        				}     				
        			}       			
        		}
        		}catch(IOException e)
        		{

        			// Only logged; the reader loop keeps running and its next socket call decides
        			// whether the link is still up.
        			Log.e(TAG, "disconnected", e);
        		}
        	}
           
      
    public void readDataBOX(String raw){
    	String[] msgData = new String[]{null,null};		
		String data = parseDataBox(raw);
		Log.i(TAG,"BOX Estado "+getEstadoTaxiController().getEstado());
				  

	   // While the log-view panel is open, every frame is forwarded as raw text and no state
	   // change is reported.
	   if(getAplicacion().getActivityController().isLogViewPanelActivity()){
		   msgData = new String[]{"RECIBIR_TAXIMETRO", data};
	   } else {
			   // Both prefixes are 9 characters long, so one offset serves both and the single
			   // character after '=' is the state code. For example, "[GTX-EST=2]" gives "2".
			   if(data.startsWith("[GTX-EST=") || data.startsWith("[ETX-EST=")){
				   msgData = getEstadoTaxiController().informarCambioEstadoTaximetro(
		        		data.substring("[GTX-EST=".length(),"[GTX-EST=".length()+1));
		        Log.i(TAG,"BOX ESTADO o cambioEstado" +
		        		data.substring("[GTX-EST=".length(),"[GTX-EST=".length()+1));
		        
		        // State "1" also raises the cobrar flag.
		        if(data.substring("[GTX-EST=".length(),"[GTX-EST=".length()+1).equals("1")){
		        	Log.w(TAG,"BOX cambio a libre setCobrar servicio dedo");
		          IrACobrar.setCobrar(true); 
		        }
		          
		  }   
		  else{
		        msgData = new String[]{"RECIBIR_TAXIMETRO", data};			
						
		}
	}
	sensoresService.sendAction(msgData);
    }


    
    /**
     * Keeps only brackets, digits, uppercase letters and - = , . |. For example, "[gtx-EST= 2]\r"
     * becomes "[-EST=2]".
     */
    private String parseDataBox(String raw){
		StringBuffer sb = new StringBuffer();
		String valuesOK ="[]-=,.|0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
				
		for(int c=0;c<raw.length();c++){
			
			String s = raw.substring(c, c+1);
			if( valuesOK.indexOf(s) != -1  ){
				sb.append(s);								
			}
		}
		
		Log.i(TAG,"BOX " + "Original : "+ raw + " procesado "+ sb.toString());
		return sb.toString();
	}
        
 
    /**
     * Sends the string's default-charset bytes, and only while connected.
     */
    public void sendBox(String message){
    	if(isConnected()){		
			this.write(message.getBytes());
		}
    }
    
	
	
	/**
	 * Sends "[GTX-EST]" and then sleeps 1.5 s, until interrupted. An interrupt during the sleep
	 * throws InterruptedException, and that or any other exception ends polling.
	 */
	public void listenDataBoxConsultarEstado(){		
		 Log.i(TAG,"ListenData");
		    boxThreadConsultarEstado = new Thread(new Runnable() {
				@Override
				public void run() {				
					try {
						while (!Thread.currentThread().isInterrupted()) {						
							sendBox("[GTX-EST]");
							Thread.sleep(1500);		
							Log.w(TAG, "Box run() consultar estado "+ " sin problemas");
						}
					} catch (Exception e) {
						Log.e(TAG, "Box error en listenData() run() consultar estado "
								+ "Thread:" + e.getMessage());
					}
				}
			});
		    boxThreadConsultarEstado.start();			
	}

	private void processData(byte[] msg) {
		try {
			String[] msgData = new String[]{null,null};		
			NitaxCommand nc = processCommand(msg);
			Log.i(TAG, "Lectura del taxímetro "+nc);
			
			String lastOrNewState=null; 
			
			if(nc != null ){
				// Only ESTADO, KEEP_ALIVE and DISPLAY frames carry a state; every other command
				// leaves lastOrNewState null.
				if(nc.idCommand() == CMD_ESTADO){
					Log.i(TAG,"CMD_ESTADO "+nc);
					lastOrNewState = ((StateNitaxCommand)nc).getEstado();					
				}
				else if (nc.idCommand()==CMD_KEEP_ALIVE){
					Log.i(TAG,"CMD_KEEP_ALIVE "+nc);
					lastOrNewState = ((KeepAliveNitaxCommand)nc).getEstado(); 
				}
				else if(nc.idCommand()==CMD_DISPLAY){
					Log.i(TAG,"CMD_DISPLAY "+nc);
					lastOrNewState = ((DisplayNitaxCommand)nc).getEstado();
				}
				
				if(lastOrNewState != null){
					Log.i(TAG,"Estado app : "+getEstadoTaxiController().getEstado()+". Estado Taximetro : "+lastOrNewState);	
					
					// State "1" is acknowledged by writing KEEP_ALIVE_RESPONSE back to the
					// taximeter.
					if(lastOrNewState.equals("1")){
						write(Nitax.KEEP_ALIVE_RESPONSE);
					}
					
					if(getEstadoTaxiController().isServicioADedo() && lastOrNewState.equals("1")
							&& getEstadoTaxiController().isLuminosoOn()){
						IrACobrar.setCobrar(true);
					}
					
					if(getEstadoTaxiController().getEstado().equals(EstadoTaxiController.ESTADO_OCUPADO)
							&& lastOrNewState.equals("1")
							&& getEstadoTaxiController().isLuminosoOn()){
						if(isLite() && getEstadoTaxiController().isServicioADedo()){
							Log.w(TAG, "cambio a libre lite setCobrar servicio dedo sin importes");
							IrACobrar.setCobrar(true);
						}
						else if(!IrACobrar.isHayImportes() && getEstadoTaxiController().isServicioADedo()){
							Log.w(TAG, "cambio a libre Nitax-NI 110 setCobrar servicio dedo sin importes");
							if(getBusinessBroker().actualizarImportesServicio(numeroTicket, 
													IrACobrar.getImporteNitaxNI110(), 
													IrACobrar.getSuplementoNitasxNI110(),
													distancia))
							{msgData=new String[]{"RECIBIR_TAXIMETRO", "A"};}							
							IrACobrar.setCobrar(true);
							IrACobrar.setImporteNitaxNI110(0.0);
							IrACobrar.setSuplementoNitasxNI110(0.0);
						}
					}
				}
				
				// With the log-view panel open, any command is shown as text, and lastState and
				// the app state are left unchanged.
				if(getAplicacion().getActivityController().isLogViewPanelActivity()){	
					msgData = new String[]{"RECIBIR_TAXIMETRO", nc.toString()};
					sensoresService.sendAction(msgData);
				}
				else {
					if(nc.idCommand() != CMD_TRIP_DATA && nc.idCommand() != CMD_TRIP_DATA_EXT){
						// A frame without a state still sends msgData, which is {null, null} here.
						if(lastOrNewState !=null){	
							lastState = lastOrNewState;				
							msgData = getEstadoTaxiController().informarCambioEstadoTaximetro(lastOrNewState);
						}
					}
					else {
						// Marks amounts as received, which stops the NI110 fallback above from
						// posting its own amounts later.
						IrACobrar.setHayImportes(true);
						TripDataNitaxCommand tdn =  (TripDataNitaxCommand)nc;					
						
						double carreraNitax = tdn.getImporte();
						double suplementosNitax = tdn.getSuplementos();
						double distanciaNitax = tdn.getDistancia();
						// The trip identifier goes through Double and is truncated to an int
						// ticket number.
						int numeroTicketNitax =  Double.valueOf(
													(tdn.getIdentificadorCarrera())).intValue();
						Log.i(TAG,"(Trip Data) Importes Servicio : "+numeroTicketNitax+" /"+carreraNitax+" / "+suplementosNitax+" / "+distanciaNitax );
						boolean ok = getBusinessBroker().actualizarImportesServicio(numeroTicketNitax, carreraNitax, suplementosNitax, distanciaNitax);					
						if(ok){
							msgData=new String[]{"RECIBIR_TAXIMETRO", "A"};
						}	
					}
					sensoresService.sendAction(msgData);
				}
			}
		
		} catch (Exception e) {
			// Any exception drops only this frame; the reader loop continues.
			if(D)Log.e(TAG, "Error al procesar los datos "+msg, e);
		}
	}
    
    
    
	private NitaxCommand processCommand(byte[] data) {
		NitaxCommand nc = null;
		// A frame must begin with INICIO_CMD, a command byte and FINAL_CMD; data[1] then selects
		// the command class. Unknown commands return null, and processData then does nothing.
		if(data.length > 2 && data[0] == INICIO_CMD && data[2] == FINAL_CMD){
	    	switch(data[1]) {
	    		case CMD_DISPLAY:
	    			nc = new DisplayNitaxCommand(data);
				break;
		    	case CMD_DISPLAY_CLEAN:
		    		nc = new DisplayCleanNitaxCommand(data);
				break;
		    	case CMD_KEEP_ALIVE:
		    		nc = new KeepAliveNitaxCommand(data);
				break;
		    	case CMD_LUMINOSO:
		    		nc = new LuminosoNitaxCommand(data);
				break;
		    	case CMD_TRIP_DATA_EXT:
		    	// Both trip-data variants are parsed by the same class.
		    	case CMD_TRIP_DATA:				
		    		nc = new TripDataNitaxCommand(data);
				break;
	    		case CMD_ESTADO:
					nc = new StateNitaxCommand(data);
				break;
		    	case CMD_LEDS_ACTIVED:
		    		nc = new LedsNitaxCommand(data);
				break;
	    		case CMD_STOP_MODE:
	    			nc = new StopModeNitaxCommand(data);
				break;
	    		case CMD_RESET:
	    			nc = new ResetNitaxCommand(data);
				break;
	    		case CMD_TOTALIZERS:
	    			nc = new TotalizersNitaxCommand(data);
				break;
		    	case CMD_PRINT:
		    		nc = new PrintNitaxCommand(data);
				break;
				default:
					if(D)Log.w(TAG, "No se ha procesado comando "+new Byte(data[1]).intValue()+
							NitaxUtils.buffToString(data, 0));
				break;
	    	}
	    }
	    else {
			if(D)Log.w(TAG, "Error buffer erróneo "+new Byte(data[1]).intValue()+
					NitaxUtils.buffToString(data, 0));
	    }
		return nc;
	}
    }

	@Override
	public String[] commands() {
		return null;
	}

	@Override
	public Object version() {
		return "";
	}
	
	// Converts UTF-8 multi-byte characters to the printer's single-byte code page
	private byte[] normalize(byte[] byteString) {
		// Two- and three-byte sequences each become one byte, so the output is never longer than
		// the input, though it must still fit the 2500-byte buffer.
		ByteBuffer temp = ByteBuffer.allocate(2500);
		for (int i = 0; i < byteString.length; i++) {
			if (byteString[i] == (byte)0xc3) {
				temp.put(convertExtendedChar(byteString[i+1]));
				i++;
			} else if (byteString[i] == (byte)0xc2) {
				if (byteString[i+1] == (byte)0xba) {
					temp.put((byte) 0xA6);
				} else if (byteString[i+1] == (byte)0xaa) {
					temp.put((byte) 0xA7);
				} else {
					Log.i(TAG, "char (-62) "+byteString[i+1]);
				}
				i++;
			} else if (byteString[i] == (byte)0xe2 && byteString[i+1] == (byte)0x82 && byteString[i+2] == (byte)0xac) {
				temp.put(((byte)0x80));
				i+=2;
			} else {
				// Any other byte, including plain ASCII, is copied unchanged.
				temp.put(byteString[i]);
			}
		}
		byte[] cadena = new byte[temp.position()];
		temp.position(0);
		temp.get(cadena);
		return cadena;
	}
	
	/**
	 * Maps the trailing byte of a two-byte sequence through a fixed table; bytes not listed come
	 * back unchanged and are logged.
	 */
	private byte convertExtendedChar(byte c) {
		if (c == (byte) 0x81) {
			return (byte) 0xB5;
		} else if (c == (byte) 0x89) {
			return (byte) 0x90;
		} else if (c == (byte) 0x8D) {
			return (byte) 0xD6;
		} else if (c == (byte) 0x93) {
			return (byte) 0xE0;
		} else if (c == (byte) 0x9A) {
			return (byte) 0xE9;
		} else if (c == (byte) 0xA1) {
			return (byte) 0xA0;
		} else if (c == (byte) 0xA9) {
			return (byte) 0x82;
		} else if (c == (byte) 0xAD) {
			return (byte) 0xA1;
		} else if (c == (byte) 0xB3) {
			return (byte) 0xA2;
		} else if (c == (byte) 0xBA) {
			return (byte) 0xA3;
		} else if (c == (byte) 0xBC) {
			return (byte) 0x81;
		} else if (c == (byte) 0x87) {
			return (byte) 0x87;
		} else if (c == (byte) 0xA7) {
			return (byte) 0x87;
		} else if (c == (byte) 0xB1) {
			return (byte) 0xA4;
		} else if (c == (byte) 0x91) {
			return (byte) 0xA5;
		} else if (c == (byte) 0x80) {
			return (byte) 0xB7;
		} else if (c == (byte) 0x88) {
			return (byte) 0xD4;
		} else if (c == (byte) 0x92) {
			return (byte) 0xE3;
		} else if (c == (byte) 0xA0) {
			return (byte) 0x85;
		} else if (c == (byte) 0xA8) {
			return (byte) 0x8A;
		} else if (c == (byte) 0xB2) {
			return (byte) 0x95;
		} else {
			Log.i(TAG, "ExtendedChar "+String.valueOf(c));
			return c;
		}
	}
}
