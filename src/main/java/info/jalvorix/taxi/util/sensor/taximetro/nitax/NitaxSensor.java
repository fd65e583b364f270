/*
 * Connects over Bluetooth RFCOMM to a taximeter or, when isPrinter is set, to the stored printer
 * address, then exchanges framed binary messages with it. connect opens the socket and starts a
 * reader thread. That thread polls the input stream and rebuilds frames that start with 'c', a
 * command byte and 'd' and end in an inverted-sum checksum. It turns each frame into a command
 * object and passes meter states and trip amounts to the taxi state controller, the business
 * broker and the sensor service. print turns UTF-8 text into single-byte printer codes and writes
 * it as one length-prefixed, checksummed frame. setSensorService must be called before connect,
 * since the application, broker and controller are all reached through that service.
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

/**
 * The unqualified constants used below, such as command ids, print framing bytes,
 * KEEP_ALIVE_RESPONSE and SPP_UUID, are inherited from the implemented interfaces.
 */
public class NitaxSensor implements TaximetroDriverSensor, Nitax, BluetoothConstants {
	
	
	private static final String TAG = "NitaxSensor";
	/**
	 * Always true; it gates the unknown-command logs in processCommand and is the value
	 * sendInfoImportes returns.
	 */
	private static final boolean D = true;
	
	private SensoresService sensoresService;
	
	private BluetoothAdapter btAdapter = null;
	private BluetoothSocket btSocket = null;
	
	private OutputStream outStream = null;
	private InputStream  inputStream  = null;
	
	/**
	 * Reader thread, set only after btSocket.connect succeeds and cleared by disconnect.
	 */
	private ConnectedThread thread = null;
	
	/**
	 * Set true by the reader thread when run starts, not by connect, so isConnected stays false
	 * until that thread is running; disconnect sets it back to false.
	 */
	private boolean connect = false;
	
	private boolean isPrinter = false;
	
	private BroadcastReceiver controlConexionReceiver = null;
	
	/**
	 * Last meter state forwarded to the controller; reset to "2" each time a reader thread starts,
	 * and re-sent every 2 s in lite mode.
	 */
	private String lastState = "2";
	
	/**
	 * The hand-hailed branch of processData passes numeroTicket and distancia to the broker; the
	 * trip-data branch reads its values into locals of the same names, not into these fields.
	 */
	private double carrera = 0d;
	private double suplementos = 0d;
	private double distancia = 0d;
	private int numeroTicket = 0;
	
	public NitaxSensor(boolean isPrinter){
		this.isPrinter = isPrinter;
	}
	
	@Override
	public void setSensorService(SensoresService sensorService){
		this.sensoresService = sensorService;
	}
	
	@Override
	public void connect(){
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		
        try{	
        	BluetoothDevice device;
        	// Chooses which stored MAC is dialled: the printer address or the taximeter address.
        	if (isPrinter) {
				device = btAdapter.getRemoteDevice(getBusinessBroker().getVariablesAplicacion().getMacImpresora());	
        	}else {
				device = btAdapter.getRemoteDevice(getBusinessBroker().getVariablesAplicacion().getMac());
        	}
			this.btSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        	
        } catch (IOException e) {
        	Log.e(TAG, "Creando socket con el Nitax: "+ e.getMessage() + ".", e);
        } catch (IllegalArgumentException e) {
			Log.e(TAG, "dirección MAC no valida POSIBLE PIN:PAD");
		}
        
        // Discovery is cancelled first because an ongoing scan slows down an RFCOMM connect.
        btAdapter.cancelDiscovery();
        
        if (btSocket != null){
	        try {
	            // Blocks until the link is up or fails; on failure the socket is closed, no reader
	            // thread starts and the connected flag stays false.
	            btSocket.connect();
	            thread = new ConnectedThread();
				thread.start();
				
	        } catch (IOException e) {
	            try {
	            	if (btSocket != null){
	            		btSocket.close();
	            	}
	            } catch (IOException e2) {
	                Log.e(TAG, "Conectando nitax: " + e.getMessage() + ".", e);
	            }
	        }
        }
        // Registered whether or not the socket connected; disconnect is the only place it is
        // unregistered.
        configureBroadcastReceiver();
        
        Log.w(TAG, "connect() conectado BT Nitax");
        
	}
	
	private void configureBroadcastReceiver(){
		controlConexionReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            String action = intent.getAction();
	            // Only an ACL disconnect of this connection's own device closes it.
	            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)){
	            	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	            	BluetoothSocket socket = btSocket;
	            	if (device == null || socket == null || device.equals(socket.getRemoteDevice())){
	            		disconnect();
	            	}
	            }
	        }
	    };
	    // Registered on the application context, the same context disconnect uses to unregister
	    // it.
	    getAplicacion().getApplicationContext().registerReceiver(controlConexionReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
	}
	
	@Override
	public void disconnect(){
		// The reference is cleared so a second disconnect, such as the one the reader thread runs
		// on exit after the receiver has already fired, does not unregister twice, which would
		// throw IllegalArgumentException.
		if (controlConexionReceiver != null){
			getAplicacion().getApplicationContext().unregisterReceiver(controlConexionReceiver);
			controlConexionReceiver = null;
		}
		if (thread != null){
			thread.cancel();
			thread = null;
		}
		
		try {
			// Only flushes; the stream is closed together with the socket below.
			if (outStream != null){
				outStream.flush();
				outStream = null;
			}
		} catch (IOException e) {
			Log.e(TAG, "Cerrando conexión nitax: " + e.getMessage() + ".", e);
		}
		
		try {
			// Once the socket is closed or nulled, the reader loop stops on its next pass: either
			// isConnected turns false or getInputStream hits the null socket.
			if (btSocket != null){
				btSocket.close();
				btSocket = null;
			}
		} catch (IOException e) {
			Log.e(TAG, "Desconectar nitax: " + e.getMessage() + ".", e);
		}
		this.connect = false;
		
		Log.w(TAG, "disconnect() desconectado BT Nitax");
	}

	@Override
	public boolean isConnected() {
		return this.connect;
	}
	
	/**
	 * Only logs the text while connected; nothing is written to the device.
	 */
	@Override
	public void send(String message){
		if (isConnected()){
			Log.w(TAG, "Intentando enviar cadena : " + message);
		}
	}
	
	@Override
	public void print(String titulo, String message){
    	boolean result = false;
    	// A local copy is taken because disconnect, running on another thread, can null the field
    	// between the check and the write.
    	ConnectedThread current = thread;
    	if (isConnected() && current != null){
			Log.w(TAG, "Intentando imprimir la cadena : " + message);
			// getBytes uses the platform default charset, UTF-8 on Android, which normalize
			// expects. processMessage normalizes again; that second pass changes nothing, because
			// none of the codes normalize emits is 0xC3, 0xC2 or 0xE2.
			result = current.write(processMessage(normalize(message.getBytes())));
			
		}
		// The completion action is sent in every case, with "ko" when not connected or when write
		// failed.
		String[] actionData = {"IMPRESION_COMPLETADA", titulo, (result? "ok" : "ko") };
		sensoresService.sendAction(actionData);
    }
	
	/**
	 * When overridden to return true, the reader re-sends lastState after 2 s without input, and
	 * processData sets IrACobrar.setCobrar(true) for hand-hailed services without touching
	 * amounts.
	 */
	protected boolean isLite() {
		return false;
	}
	
	/**
	 * Builds PRINT_INITIALIZE, a 2-byte little-endian length, the payload (text plus
	 * FORM_FEED_CMD) and one checksum byte. Each buffer holds 2500 bytes, so a longer message
	 * makes ByteBuffer.put throw BufferOverflowException.
	 */
	private byte[] processMessage(byte[] message) {
		byte checksum = 0;
		
		ByteBuffer dev = ByteBuffer.allocate(2500);
		
		ByteBuffer temp = ByteBuffer.allocate(2500);
		
		temp.put(normalize(message));
		temp.put(FORM_FEED_CMD);
		
		byte[] cadena = new byte[temp.position()];
		temp.position(0);
        temp.get(cadena);
        
        dev.put(PRINT_INITIALIZE);
        dev.put(convert(cadena.length));
        dev.put(cadena);
        // The checksum covers both length bytes and the payload, but not PRINT_INITIALIZE; the
        // seed passed in is always 0.
        dev.put(calculateChecksum((short) cadena.length, cadena, checksum));
     
        byte[] toReturn = new byte[dev.position()];
        dev.position(0);
        dev.get(toReturn);

        Log.i(TAG, "Cadena a imprimir " + toHexString(toReturn));
        
		return toReturn;
	}
	
	/**
	 * Returns the low byte first. Example: 300 is 0x012C; putShort stores {0x01,0x2C}, and the
	 * swap gives {0x2C,0x01}.
	 */
	private byte[] convert(int n) {
		ByteBuffer buffer = ByteBuffer.allocate(2);
		
		buffer.putShort((short) n);
		
		byte[] hexByte = {buffer.array()[1], buffer.array()[0]};

		Log.i(TAG, "Longitud " + toHexString(hexByte));
		
		return hexByte;
	}
	
	/**
	 * A comma is added before every element except the first, when only "{" is in the buffer.
	 * Negative bytes are sign-extended by Integer.toHexString, so {0x41,-1} prints as
	 * "{0x41,0xffffffff}".
	 */
	private String toHexString(byte[] bytes) {
        StringBuffer buf = new StringBuffer();
        buf.append("{");
        for (int i = 0; i < bytes.length; i++) {
            if (buf.length() != 1)
                buf.append(",");
            buf.append("0x");
            buf.append(Integer.toHexString(bytes[i]));
        }
        buf.append("}");
        return buf.toString();
	}
	
	/**
	 * Adds the low and high length bytes, the seed and each payload byte, with wraparound to 8
	 * bits, then inverts the sum. Example: length 2, payload {0x41,0x42}: 2+0+0x41+0x42 = 0x85,
	 * and ~0x85 gives 0x7A.
	 */
	private byte calculateChecksum(short length, byte[] params, byte check){
		byte checksum = (byte)(length & 0xFF);
		checksum = (byte) ((byte)((byte)((byte)(length >> 8) + checksum)) + check);
        
		for(int i = 0; i < length; i++){
			checksum = (byte)(params[i] + checksum);
		}
		
		return (byte)(~checksum);
	}
	
	/**
	 * Returns D, which is true.
	 */
	public boolean sendInfoImportes() {
		return D;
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
	 * Sums from index 3 up to the byte before len, inverts the sum and compares it with the byte
	 * at len, the frame's checksum. Arrays of 5 bytes or fewer never pass.
	 */
	private boolean checksum(byte[] bytes, int len, byte cmd) {
		
		boolean valido = false;
		
		if (bytes.length > 5){
			byte crc = 0x00;
			
			for (int j = 3; j < len; j++) {
				crc += bytes[j];
			}
			crc= (byte) ~crc;
			// Both sides are widened to int with sign extension, so this matches when the two
			// bytes are equal.
			valido = (crc==(new Byte(bytes[len]).intValue()));
		}
		
		// Trip-data frames of either id must also have their checksum at exactly index 517 (32*16
		// + 5), so a partial trip frame fails even when its sum matches.
		if (valido &&
				(cmd == CMD_TRIP_DATA || cmd == CMD_TRIP_DATA_EXT)){
			valido = (len==((32*16) + 5));
			Log.i(TAG, "Trip data incompleto : (" + len +") " + new Byte(bytes[1]).intValue() + NitaxUtils.buffToString(bytes, 0, bytes.length - 1));
		}
		
   		return valido;
	}
	
	@Override
	public String[] commands() {
		// Returns null rather than an empty array.
		return null;
	}

	@Override
	public Object version() {
		return "";
	}
	
    /**
     * Rewrites UTF-8 multibyte sequences as single printer bytes and copies every other byte
     * unchanged. A lead byte is always read together with its continuation bytes, so the input
     * must not end partway through a sequence, and the output must fit in 2500 bytes.
     */
    private byte[] normalize(byte[] byteString){
    	ByteBuffer temp = ByteBuffer.allocate(2500);
    	for (int i=0; i<byteString.length; i++){
    		// Lead byte 0xC3: convertExtendedChar maps the following byte, and both bytes are
    		// consumed.
    		if (byteString[i] == -61){
    			temp.put(convertExtendedChar(byteString[i + 1]));
    			i++;
    		}else if (byteString[i] == -62){
    			if (byteString[i + 1] == -70){
    				temp.put((byte) 166);
    			}else if (byteString[i + 1] == -86){
    				temp.put((byte) 167);
    			}else{
    				Log.i(TAG, "char (-62) " + byteString[i + 1]);
    			}
    			i++;
    		}else if (byteString[i] == -30 && byteString[i + 1] == -126 &&
    					byteString[i + 2] == -84){ // Euro
    			temp.put((byte) -128);
    			i = i + 2;
    		}else{
    			temp.put(byteString[i]);
    		}
    	}
    	byte[] cadena = new byte[temp.position()];
		temp.position(0);
        temp.get(cadena);
        return cadena;
    }
    
    /**
     * Maps the second byte after 0xC3 to one printer byte, with Ç and ç both giving 135. An
     * unlisted byte is logged and returned as is, so it reaches the printer raw.
     */
    private byte convertExtendedChar(byte extendedChar){
    	if (extendedChar == -127){ // Á
    		return (byte) 181;
    	}else if (extendedChar == -119){ // É
    		return (byte) 144;
    	}else if (extendedChar == -115){// Í
    		return (byte) 214;
    	}else if (extendedChar == -109){// Ó
    		return (byte) 224;
    	}else if (extendedChar == -102){// Ú
    		return (byte) 233;
    	}else if (extendedChar == -95){// á
    		return (byte) 160;
    	}else if (extendedChar == -87){// é
    		return (byte) 130;
    	}else if (extendedChar == -83){// í
    		return (byte) 161;
    	}else if (extendedChar == -77){// ó
    		return (byte) 162;
    	}else if (extendedChar == -70){// ú
    		return (byte) 163;
    	}else if (extendedChar == -68){// ü
    		return (byte) 129;
    	}else if (extendedChar == -121){// Ç
    		return (byte) 135;
    	}else if (extendedChar == -89){// ç
    		return (byte) 135;
    	}else if (extendedChar == -79){// ñ
    		return (byte) 164;
    	}else if (extendedChar == -111){// Ñ
    		return (byte) 165;
    	}else if (extendedChar == -128){// À
    		return (byte) 183;
    	}else if (extendedChar == -120){// È
    		return (byte) 212;
    	}else if (extendedChar == -110){// Ò
    		return (byte) 227;
    	}else if (extendedChar == -96){// à
    		return (byte) 133;
    	}else if (extendedChar == -88){// è
    		return (byte) 138;
    	}else if (extendedChar == -78){// ò
    		return (byte) 149;
    	}else{
    		Log.i(TAG, "ExtendedChar " + String.valueOf(extendedChar));
    	}
    	return extendedChar;
    }
	
	private class ConnectedThread extends Thread {
		
		/**
		 * Frame under assembly; offset is the index where the next received byte is written, and
		 * 640 bytes caps one frame.
		 */
		byte[] buff;
		int offset;
		
		/**
		 * Command id of the frame under assembly, taken from the byte after 'c' when a header is
		 * detected; the end-of-read checksum test uses it.
		 */
		byte cmd = 0x00;
		
		/**
		 * Time of the last received data; 0 keeps the lite re-send off until data arrives.
		 */
		long lastReadState = 0;
		
        public ConnectedThread() {
        	resetBuffer();
        }
        
        @Override
        public void run() {
        	lastState = "2";
        	lastReadState = (isLite()? System.currentTimeMillis() : 0);
        	
        	connect = true;
        	try {
        		 
                while (true) {
                	
                	// Fetched on every pass before the null check; once disconnect nulls btSocket
                	// this throws NullPointerException, which is caught below and ends the loop.
                	inputStream = btSocket.getInputStream();

                	if (btSocket != null && btSocket.isConnected()){
	                	// available is polled so reads never block; an idle pass sleeps 100 ms
	                	// unless a lite re-send just ran.
	                	int bytes = inputStream.available();
	                	if (bytes > 0){
	                		lastReadState = System.currentTimeMillis();
		                	byte[] b = new byte[bytes];
		                	inputStream.read(b);
		                	
		                	for (int i = 0; i < bytes; i++){
			                	// A 'd' two bytes after a stored 'c' marks the start of a new
			                	// frame, which closes the previous one; a full buffer takes the
			                	// same path.
			                	if ((offset > 1 && buff[offset - 2] == 'c' && b[i] == 'd') ||
			                			offset >= buff.length){ // se ha capturado inicio del paquete
			                		cmd = buff[offset - 1];
			                		// The previous frame's checksum lies just before the new 'c',
			                		// at offset-3, and is checked against that frame's own id in
			                		// buff[1]. The copy passed on excludes the checksum byte, and
			                		// offset > 4 leaves room for header, data and checksum.
			                		if (offset > 4 && checksum(buff, offset - 3, buff[1])){
				                		byte[] bufferFiltrado = new byte[offset - 3];
				                		System.arraycopy(buff, 0, bufferFiltrado, 0, bufferFiltrado.length);
				                		processData(bufferFiltrado); // se procesa la información
			                		} // else - lectura parcial del buffer - no se procesa la información
			                		resetBuffer();// se resetea el buffer
			                		// Rebuilds the new header at indexes 0 and 1 and sets offset
			                		// to 2, so the 'd' just received lands at index 2.
			                		buff[0] = 'c';
			                		buff[1] = cmd;
			                		offset = offset + 2;
			                	}
			                	
			                	buff[offset] = b[i];
			                	
			                	// A frame is also closed when the last byte of a read completes a
			                	// valid checksum. Example: 'c',0x05,'d',0x31,0xCE in one read; the
			                	// 'd' resets the header, the sum over index 3 is 0x31, ~0x31 =
			                	// 0xCE matches buff[4], and 'c',0x05,'d',0x31 is processed.
			                	if (i == bytes - 1 && checksum(buff, offset, cmd)){
			                		byte[] bufferFiltrado = new byte[offset];
			                		System.arraycopy(buff, 0, bufferFiltrado, 0, bufferFiltrado.length);
			                		processData(bufferFiltrado); // se procesa la información
			                		resetBuffer();// se resetea el buffer
			                	}else{
			                		offset++;
			                	}
		                	}
	                	}
	                	
	                	// Lite mode: after more than 2000 ms without input, the last known state
	                	// is re-sent and the timer restarts.
	                	if (isLite() && lastReadState != 0 && System.currentTimeMillis() - lastReadState > 2000){
	                		Log.i(TAG, "Lite : Enviando último estado : " + lastState);
	                		sensoresService.sendAction(getEstadoTaxiController().informarCambioEstadoTaximetro(lastState));
	                		lastReadState = System.currentTimeMillis();
	                	}else{
	                		SystemClock.sleep(100);
	                	}
	                	
                	}else{
                		break;
                	}
                }
                Log.i(TAG, "Taxímetro desconectado");
                
             } catch (NullPointerException e){
            	 Log.e(TAG, "Error en la lectura", e);
             }catch (IOException e) {
            	 Log.e(TAG, "Error en la lectura", e);
             }
             
             // Runs on every exit from the loop, including when the receiver has already
             // disconnected.
             disconnect(); // Si perdemos conexión se resetea toda el thread
             
         }
        
        private void resetBuffer(){
        	offset = 0;
    		buff = new byte[640];
        }
        
        /**
         * Called from print's thread and, for keep-alive replies, from this reader thread. The
         * stream is kept in outStream so disconnect can flush it, and false is returned on
         * IOException.
         */
        public boolean write(byte[] buffer) {
        	
        	boolean result = true;
        	
        	byte[] msgBuffer = buffer;
        	try {
        		outStream = btSocket.getOutputStream();
        		outStream.write(msgBuffer);
        	} catch (IOException e) {
        		Log.e(TAG, "Error al enviar al taxímetro : " + buffer, e);
        		result = false;
            }
            return result;
        }
        
        /**
         * Has no body; the read loop stops by itself once disconnect closes or clears the socket.
         */
        public void cancel() {
            
        }
        
        /**
         * Takes the meter state from state, keep-alive and display frames, applies the charging
         * rules, then forwards either raw command text or the state and trip results to the sensor
         * service.
         */
        private void processData(byte[] buff) {
        	
        	// Any exception is logged and swallowed here, so one bad frame cannot end the read
        	// loop.
        	try {
        		String[] actionData = new String[2];
        		
		        NitaxCommand nc = processCommand(buff);
		        Log.i(TAG, "Lectura del taxímetro " + nc);
		        
		        String estadoTaximetro = null;
		        
		        if (nc != null){
		        	if (nc.idCommand() == CMD_ESTADO ){
		        		Log.i(TAG, "CMD_ESTADO " + nc);
		        		estadoTaximetro = ((StateNitaxCommand) nc).getEstado();
		        	}else if (nc.idCommand() == CMD_KEEP_ALIVE){
		        		Log.i(TAG, "CMD_KEEP_ALIVE " + nc);
		        		estadoTaximetro = ((KeepAliveNitaxCommand) nc).getEstado();
		        	}else if (nc.idCommand() == CMD_DISPLAY){
		        		Log.i(TAG, "CMD_DISPLAY " + nc);
		        		estadoTaximetro = ((DisplayNitaxCommand) nc).getEstado();
		        	}
		        	
		        	if (estadoTaximetro != null){
		        		Log.i(TAG, "Estado app : " + getEstadoTaxiController().getEstado() +
		        					". Estado Taximetro : " + estadoTaximetro);
		        		// State "1" is answered with a keep-alive reply on the same socket.
		        		if (estadoTaximetro.equals("1")){
		        			write(KEEP_ALIVE_RESPONSE);
		        		}
			        	// A hand-hailed service with state "1" and the luminoso on is marked for
			        	// charging.
			        	if (getEstadoTaxiController().isServicioADedo() &&
			        			estadoTaximetro.equals("1") &&
			        			getEstadoTaxiController().isLuminosoOn()){
			        		IrACobrar.setCobrar(true);
			        	}
			        	// An occupied app state together with meter state "1" and the luminoso on
			        	// triggers charging. Outside lite mode, if no trip amounts have arrived,
			        	// the stored NI 110 amounts are saved and then zeroed.
			        	if (getEstadoTaxiController().getEstado().equals(EstadoTaxiController.ESTADO_OCUPADO) &&
			        				estadoTaximetro.equals("1") &&
			        				getEstadoTaxiController().isLuminosoOn()){
			        		if (isLite() && getEstadoTaxiController().isServicioADedo()){
				        		Log.w(TAG, "cambio a libre lite setCobrar servicio dedo sin importes");
				        		IrACobrar.setCobrar(true);
			        		}else if (!IrACobrar.isHayImportes() &&
			        					getEstadoTaxiController().isServicioADedo()){
				        		Log.w(TAG, "cambio a libre Nitax-NI 110 setCobrar servicio dedo sin importes");
				        			
			        			if ( getBusinessBroker().actualizarImportesServicio(numeroTicket, IrACobrar.getImporteNitaxNI110(),
				    			 										IrACobrar.getSuplementoNitasxNI110(), distancia) ) {
			        				actionData[0] = "RECIBIR_TAXIMETRO";
			    	        		actionData[1] = "A";
			    	        		sensoresService.sendAction(actionData);
			            		}
				    			IrACobrar.setCobrar(true);
				    			IrACobrar.setImporteNitaxNI110(0d);
				    			IrACobrar.setSuplementoNitasxNI110(0d);
				    			
			        		}
			        	}
		        	}
		        	// While the log panel is showing, only the command text is sent; trip amounts
		        	// and state changes are not applied, and lastState stays as it was.
		        	if (getAplicacion().getActivityController().isLogViewPanelActivity()){
		        		actionData[0] = "RECIBIR_TAXIMETRO";
		    			actionData[1] = nc.toString();
		    			sensoresService.sendAction(actionData);
		        	}else{
		        		// Trip data marks that amounts exist and stores them through the broker,
		        		// which reports whether the service was updated.
		        		if (nc.idCommand() == CMD_TRIP_DATA || nc.idCommand() == CMD_TRIP_DATA_EXT){
		        			IrACobrar.setHayImportes(true);
		        			TripDataNitaxCommand tdn = (TripDataNitaxCommand) nc;
		        			double carrera = tdn.getImporte();
			        		double suplementos = tdn.getSuplementos();
			        		double metros = tdn.getDistancia();
			        		// The trip identifier is truncated to an int for the ticket number.
			        		int numeroTicket = Double.valueOf(tdn.getIdentificadorCarrera()).intValue();
			        		Log.i(TAG, "(Trip Data) Importes Servicio : " + numeroTicket + " /" + (carrera)
			        					+ " / " + suplementos + " / " + metros);
			        		if ( getBusinessBroker().actualizarImportesServicio(numeroTicket, carrera,
			        													suplementos, metros))
			        		{
			        			actionData[0] = "RECIBIR_TAXIMETRO";
			        			actionData[1] = "A";
			        		}
		        		}else if (estadoTaximetro != null){
	        				lastState = estadoTaximetro;
	        				actionData = getEstadoTaxiController().informarCambioEstadoTaximetro(estadoTaximetro);
		        		}
		        		
		        		// Whatever actionData holds is sent: "A" after a trip update, the
		        		// controller's state result, or the initial array whose entries are still
		        		// null.
		        		sensoresService.sendAction(actionData);
		        	}
		        }
        	} catch (Exception e) {
        		Log.e(TAG, "Error al procesar los datos " + buff, e);
			}
        }
        
        /**
         * Accepts only frames with 'c' at index 0 and 'd' at index 2 and picks the command class
         * from index 1; an unknown id or a bad header gives null.
         */
        private NitaxCommand processCommand(byte[] buff){
        	NitaxCommand command = null;
        	if (buff.length > 2 && buff[0] == 'c' && buff[2] == 'd'){
        		switch(buff[1]){
		        	case CMD_KEEP_ALIVE:
		        		command = new KeepAliveNitaxCommand(buff);
		        		break;
		        	case CMD_ESTADO:
		        		command = new StateNitaxCommand(buff);
		        		break;
		        	case CMD_DISPLAY:
		        		command = new DisplayNitaxCommand(buff);
		        		break;
		        	case CMD_DISPLAY_CLEAN:
		        		command = new DisplayCleanNitaxCommand(buff);
		        		break;
		        	case CMD_LUMINOSO:
		        		command = new LuminosoNitaxCommand(buff);
		        		break;
		        	case CMD_TOTALIZERS:
		        		command = new TotalizersNitaxCommand(buff);
		        		break;
		        	case CMD_STOP_MODE:
		        		command = new StopModeNitaxCommand(buff);
		        		break;
		        	case CMD_RESET:
		        		command = new ResetNitaxCommand(buff);
		        		break;
		        	case CMD_LEDS_ACTIVED:
		        		command = new LedsNitaxCommand(buff);
		        		break;
		        	case CMD_TRIP_DATA:
		        	case CMD_TRIP_DATA_EXT:
		        		command = new TripDataNitaxCommand(buff);
		        		break;
		        	case CMD_PRINT:
		        		command = new PrintNitaxCommand(buff);
		        		break;
		        	default: if (D) Log.w(TAG, "No se ha procesado comando " + new Byte(buff[1]).intValue()+ NitaxUtils.buffToString(buff, 0));
			        	break;
	        	}
        	}else if (D) Log.w(TAG, "Error buffer erróneo " + new Byte(buff[1]).intValue() + NitaxUtils.buffToString(buff, 0));
        	
        	return command;
        }
    }
}
