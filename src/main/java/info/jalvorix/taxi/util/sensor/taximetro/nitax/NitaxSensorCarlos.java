/*
 * Drives a taximeter, or its printer when built with impresora true, over a Bluetooth RFCOMM
 * socket to a MAC address stored in the application variables. connect() opens the socket and
 * starts ConnectedThread, which polls the input stream, splits the bytes into frames made of
 * INICIO_CMD, an id and FINAL_CMD, checks each frame's checksum and turns it into a NitaxCommand.
 * processData then updates the shared meter state, answers keep-alives and hands state changes or
 * trip amounts to EstadoTaxiController, BusinessBroker and SensoresService. print() wraps text in
 * a length-prefixed, checksummed print frame and writes it through the same thread. disconnect()
 * is reached from callers, from an ACL-disconnect broadcast receiver and from the reader thread
 * when it stops.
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

public class NitaxSensorCarlos implements TaximetroDriverSensor, Nitax, BluetoothConstants {

    private static final boolean D = true;
    private static final String TAG = "NitaxSensor";

    private SensoresService sensoresService;
    private BluetoothAdapter btAdapter = null;
    private BluetoothSocket btSocket = null;
    private OutputStream outStream = null;
    private InputStream inputStream = null;
    private ConnectedThread thread = null;
    /**
     * Set true only by the reader thread once it starts and false by disconnect(), so
     * isConnected() can still be false just after connect() returns.
     */
    private boolean connect = false;
    private boolean isPrinter = false;
    private BroadcastReceiver controlConexionReceiver = null;
    /**
     * Last state forwarded to EstadoTaxiController; run() resets it to "2" on each start, and the
     * lite resend path repeats it.
     */
    private String lastState = "2";
    /**
     * Meter state from the latest state, keep-alive or display frame. It persists across frames,
     * so later frames of other kinds report it again, and a state frame reading "1" leaves it
     * unchanged.
     */
    private String estadoTaximetro = null;

    public NitaxSensorCarlos(boolean impresora){
        isPrinter = impresora;
    }

    /**
     * Must be called before connect(), since every application lookup goes through
     * sensoresService.
     */
    public void setSensorService(SensoresService sensoresService) {
        this.sensoresService = sensoresService;
    }

    @Override
    public void connect() {
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        // isPrinter chooses between the printer MAC and the meter MAC.
        BluetoothDevice device = btAdapter.getRemoteDevice(isPrinter ? getBusinessBroker().getVariablesAplicacion().getMacImpresora() : getBusinessBroker().getVariablesAplicacion().getMac());
        try {
            btSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException e) {
            Log.e(TAG,"Creando socket con el Nitax: "+e.getMessage()+".",e);
        }
        // Discovery is cancelled before connecting because an ongoing scan slows RFCOMM
        // connections.
        btAdapter.cancelDiscovery();
        if (btSocket != null){
            try {
                // Blocks until the link is up or fails; on failure the socket is closed and no
                // thread starts, so isConnected() stays false.
                btSocket.connect();
                thread = new ConnectedThread();
                thread.start();
            } catch (IOException e) {
                try {
                    if (btSocket!=null) btSocket.close();
                } catch (IOException e2) {
                    Log.e(TAG,"Conectando nitax: "+e.getMessage()+".",e);
                }
            }
        }
        // The receiver is registered whether or not the connection succeeded; disconnect()
        // unregisters it.
        configureBroadcastReceiver();
    }

    private void configureBroadcastReceiver() {
        controlConexionReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Only an ACL disconnection of this connection's own device triggers disconnect().
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Read once into a local so a concurrent disconnect() nulling btSocket can't
                // change it between the null check and getRemoteDevice().
                BluetoothSocket socket = btSocket;
                // Also fires when the broadcast carries no device or the socket is already null,
                // not only for a matching device.
                if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) && (device==null || socket==null || device.equals(socket.getRemoteDevice()))){
                    disconnect();
                }
            }
        };
        getAplicacion().getApplicationContext().registerReceiver(controlConexionReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
    }

    @Override
    public synchronized void disconnect() {
        if(controlConexionReceiver!=null){
            getAplicacion().getApplicationContext().unregisterReceiver(controlConexionReceiver);
            controlConexionReceiver = null;
        }
        if(thread!=null){
            // cancel() is empty; the reader stops when the socket below is closed or nulled, then
            // calls disconnect() itself.
            thread.cancel();
            thread = null;
        }
        if(outStream!=null){
            try {
                outStream.flush();
                outStream = null;
            } catch (IOException e) {
                Log.e(TAG,"Cerrando conexión nitax: "+e.getMessage()+".",e);
            }
        }
        if(btSocket!=null){
            try {
                btSocket.close();
                btSocket = null;
            } catch (IOException e) {
                Log.e(TAG,"Desconectar nitax: "+e.getMessage()+".",e);
            }
        }
        connect = false;
    }

    @Override
    public boolean isConnected() {
        return connect;
    }

    @Override
    public void send(String message){
        // Only logs the message while connected; nothing is written to the socket.
        if(isConnected()){
            Log.w(TAG,"Intentando enviar cadena : "+message);
        }
    }

    public void print(String titulo, String message){
        boolean result = false;
        // Taken into a local so a concurrent disconnect() clearing thread can't leave the write on
        // null.
        ConnectedThread current = thread;
            if(isConnected() && current!=null) {
                Log.w("NitaxSensor","Intentando imprimir la cadena : "+message);
                result = current.write(processMessage(normalize(message.getBytes())));
            }
        // The completion action is sent in every case, with "ok" only after a successful write and
        // "ko" when not connected or when the write failed.
        sensoresService.sendAction(new String[] { "IMPRESION_COMPLETADA", titulo, result?"ok":"ko" });
    }

    /**
     * Returns false here, so run() sleeps 100 ms per poll and never resends lastState; returning
     * true enables a 5-second resend.
     */
    protected boolean isLite(){
        return false;
    }

    /**
     * Builds PRINT_INITIALIZE, the payload length as two little-endian bytes, the payload
     * (normalized text plus FORM_FEED_CMD) and a checksum over length and payload. Both buffers
     * hold 2500 bytes, so a longer frame makes put throw BufferOverflowException.
     */
    private byte[] processMessage(byte[] message){
        ByteBuffer dev = ByteBuffer.allocate(2500);
        ByteBuffer temp = ByteBuffer.allocate(2500);
        temp.put(normalize(message));
        temp.put(FORM_FEED_CMD);
        // Position marks the end of what was written, so only those bytes are copied out.
        byte[] cadena =new byte[temp.position()];
        temp.position(0);
        temp.get(cadena);
        dev.put(PRINT_INITIALIZE);
        dev.put(convert(cadena.length));
        dev.put(cadena);
        dev.put(calculateChecksum((short) cadena.length, cadena, (byte) 0));
        byte[] toReturn = new byte[dev.position()];
        dev.position(0);
        dev.get(toReturn);
        Log.i(TAG,"Cadena a imprimir "+toHexString(toReturn));
        return toReturn;
    }

    /**
     * Returns the low byte then the high byte of n; for n = 300 (0x012C) it gives {0x2C, 0x01}.
     * Values outside the short range keep only their low 16 bits.
     */
    private byte[] convert(int n) {
        ByteBuffer b = ByteBuffer.allocate(2);
        b.putShort((short)n);
        byte[] b1 ={b.array()[1], b.array()[0]};
        Log.i(TAG,"Longitud "+toHexString(b1));
        return b1;
    }

    private String toHexString(byte[] byteString){
        StringBuffer buf = new StringBuffer();
        buf.append("{");
        for(int i=0; i<byteString.length;i++){
            // Only "{" is in the buffer before the first element, so a comma precedes every
            // element but the first.
            if(buf.length()!=1){
                buf.append(",");
            }
            buf.append("0x");
            // Negative bytes are sign-extended, so -1 prints as 0xffffffff.
            buf.append(Integer.toHexString(byteString[i]));
        }
        buf.append("}");
        return buf.toString();
    }

    /**
     * Adds the low and high length bytes, the control byte and the first length bytes of params
     * with 8-bit wraparound, then inverts. Example: length 2, params {0x10, 0x20}, control 0 gives
     * 0x02 + 0x00 + 0x10 + 0x20 = 0x32, inverted to 0xCD.
     */
    private byte calculateChecksum(short length, byte params[], byte control)
    {
        byte checksum = (byte)(length & 0xff);
        checksum = (byte)(checksum + (byte)(length >> 8));
        checksum = (byte)(checksum + control);
        for(int i = 0; i < length; i++)
        {
            checksum = (byte)(checksum + params[i]);
        }
        checksum = (byte) ~checksum;
        return checksum;
    }

    /**
     * These capability answers are fixed and depend neither on the connection nor on isPrinter.
     */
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
     * Owns the read side: buff holds the frame being assembled up to offset, cmd keeps the id
     * captured at the last frame split (0 before the first), and lastReadState records the latest
     * read time for the lite timer.
     */
    private class ConnectedThread extends Thread {

        byte[] buff;
        int offset;
        byte cmd = 0;
        long lastReadState = 0;

        public ConnectedThread() {
            resetBuffer();
        }

        public void run() {
            // Each start reports from state "2" again, and the link counts as connected only once
            // the loop is about to run.
            lastState = "2";
            lastReadState = isLite()?System.currentTimeMillis():0;
            connect = true;
            try {
                    while (true) {
                            // The stream is fetched before the null check, so a btSocket cleared
                            // by disconnect() throws NullPointerException here and ends the loop
                            // through the catch below.
                            inputStream = btSocket.getInputStream();

                            if (btSocket != null && btSocket.isConnected()) {
                                // available() keeps the poll non-blocking, so the loop can also
                                // run the lite timer and notice a dropped socket.
                                int bytes = inputStream.available();
                                if (bytes > 0) {
                                    lastReadState = System.currentTimeMillis();
                                     byte[] b = new byte[bytes];
                                     inputStream.read(b);
                                     // When the next frame's INICIO_CMD and id are in buff and its
                                     // FINAL_CMD arrives, the previous frame ends three bytes
                                     // back. Example: INICIO, 07, FINAL, d1, d2, ck, INICIO, 03,
                                     // FINAL: at the second FINAL offset is 8, cmd becomes 03,
                                     // ~(d1+d2) is checked against ck at index 5, the first five
                                     // bytes go to processData, and buff restarts as INICIO, 03,
                                     // FINAL. A full 640-byte buffer is split the same way.
                                     for (int i = 0; i < bytes; i++) {
                                     // Un nuevo "c" seguido de "d" marca el inicio del siguiente comando
                                     if ((offset > 1 && buff[offset - 2] == INICIO_CMD && b[i] == FINAL_CMD) || offset >= buff.length) {
                                     // Saves the new frame's id before resetBuffer() discards it.
                                     cmd = buff[offset - 1];
                                     // buff[1] is the finished frame's id, so the trip-data length
                                     // rule applies to that frame; the checksum byte is left out
                                     // of the copy.
                                     if (offset > 4 && checksum(buff, offset - 3, buff[1])) {
                                     byte[] bufferFiltrado = new byte[offset - 3];
                                     System.arraycopy(buff, 0, bufferFiltrado, 0, bufferFiltrado.length);
                                     processData(bufferFiltrado);
                                     }
                                     resetBuffer();
                                     buff[0] = INICIO_CMD;
                                     buff[1] = cmd;
                                     // offset becomes 2 so the current byte lands after the
                                     // rebuilt INICIO_CMD and id.
                                     offset = offset + 2;
                                     }
                                     buff[offset] = b[i];
                                     // When a read ends exactly on a valid checksum byte, the
                                     // frame is dispatched at once instead of waiting for the next
                                     // frame start; this path checks against cmd, the id captured
                                     // at the last split.
                                     if (i == bytes - 1 && checksum(buff, offset, cmd)) {
                                     byte[] bufferFiltrado = new byte[offset];
                                     System.arraycopy(buff, 0, bufferFiltrado, 0, bufferFiltrado.length);
                                     processData(bufferFiltrado);
                                     resetBuffer();
                                     } else {
                                     offset = offset + 1;
                                     }
                                     }
                                }
                                // In lite mode, after 5 seconds without data, lastState is sent
                                // again and the timer restarts; that pass skips the 100 ms sleep.
                                if(isLite() && lastReadState!=0 && System.currentTimeMillis()-lastReadState>5000){
                                    Log.i(TAG,"Lite : Enviando último estado : "+lastState);
                                    sensoresService.sendAction(getEstadoTaxiController().informarCambioEstadoTaximetro(lastState));
                                    lastReadState = System.currentTimeMillis();
                                } else SystemClock.sleep(100);
                            } else {
                                // A socket that reports not connected ends the loop without an
                                // exception.
                                break;
                            }
                    }
                    Log.i(TAG,"Taxímetro desconectado");
            } catch (NullPointerException e) {
                Log.e(TAG, "Error en la lectura", e);
            } catch (IOException e) {
                Log.e(TAG, "Error en la lectura", e);
            }
            // Every exit from the loop, normal or by exception, tears down the connection.
            disconnect();
        }

        /**
         * A frame that outgrows these 640 bytes is force-split in run().
         */
        private void resetBuffer() {
            offset = 0;
            buff = new byte[640];

        }

        /* Envía los datos al taxímetro */
        public boolean write(byte[] msgBuffer) {
            // The stream is kept in the outer field so disconnect() can flush it; an IOException
            // is logged and gives false.
            boolean result = true;
            try {
                outStream = btSocket.getOutputStream();
                outStream.write(msgBuffer);
            } catch (IOException e) {
                Log.e(TAG, "Error al enviar al taxímetro : "+msgBuffer, e);
                result = false;
            }
            return result;
        }

        public void cancel() {
        }

        @SuppressWarnings("deprecation")
        private void processData(byte[] buff){
            try{
                // Keep-alive and display frames overwrite estadoTaximetro, while a state frame
                // reading "1" only sets retardo. While estadoTaximetro is "1", every processed
                // frame answers with KEEP_ALIVE_RESPONSE. With the log panel open only the command
                // text is forwarded; otherwise trip data updates the service amounts and any other
                // frame reports the state once one is known or retardo is set.
                boolean retardo = false;
                String[] actionData = new String[]{null,null};
                NitaxCommand nc = processCommand(buff);
                Log.i(TAG, "Lectura del taxímetro "+nc);
                if(nc!=null){
                    if(nc.idCommand()==CMD_ESTADO){
                        String estadoTemporal = (((StateNitaxCommand)nc).getEstado());
                        if(estadoTemporal.equals("1")){
                            retardo = true;
                        } else{
                            retardo = false;
                            estadoTaximetro = ((StateNitaxCommand)nc).getEstado();
                        }
                    }
                    else if(nc.idCommand()==CMD_KEEP_ALIVE) estadoTaximetro = ((KeepAliveNitaxCommand)nc).getEstado();
                    else if(nc.idCommand()==CMD_DISPLAY) estadoTaximetro = ((DisplayNitaxCommand)nc).getEstado();
                    if(estadoTaximetro!=null){
                        Log.i(TAG,"Estado app : "+getEstadoTaxiController().getEstado()+". Estado Taximetro : "+estadoTaximetro+" .lastState: "+lastState);
                        if(estadoTaximetro.equals("1")) write(Nitax.KEEP_ALIVE_RESPONSE);//Respuesta al KeepAlive si el taxímetro está en estado "1"
                    }
                    if(getAplicacion().getActivityController().isLogViewPanelActivity()){
                        actionData[0] = "RECIBIR_TAXIMETRO";
                        actionData[1] = nc.toString();
                        sensoresService.sendAction(actionData);
                    } else{
                        if(nc.idCommand()==CMD_TRIP_DATA || nc.idCommand()==CMD_TRIP_DATA_EXT){
                            TripDataNitaxCommand tdn = (TripDataNitaxCommand)nc;
                            double carrera = tdn.getImporte();
                            double suplementos = tdn.getSuplementos();
                            double metros = tdn.getDistancia();
                            // The trip identifier is truncated to an int ticket number.
                            int numeroTicket = Double.valueOf(tdn.getIdentificadorCarrera()).intValue();
                            Log.i(TAG,"(Trip Data) Importes Servicio : " + carrera + " / " + suplementos + " / " + metros);
                            // If the update is refused, actionData stays {null, null} and is still
                            // sent below.
                            if(getBusinessBroker().actualizarImportesServicio(numeroTicket, carrera, suplementos, metros)) {
                                actionData[0] = "RECIBIR_TAXIMETRO";
                                actionData[1] = "A";
                            }
                        } else if(estadoTaximetro!=null || retardo){
                            // With retardo set and no state known yet, lastState and the reported
                            // state are null.
                            lastState = estadoTaximetro;
                            actionData = getEstadoTaxiController().informarCambioEstadoTaximetro(estadoTaximetro);
                        }
                        sensoresService.sendAction(actionData);
                    }
                }
            } catch(Exception e){
                // Parsing and forwarding failures are logged here so the reader loop keeps
                // running.
                Log.e(TAG, "Error al procesar los datos "+buff, e);
            }
        }

        /**
         * Accepts only buffers with INICIO_CMD at index 0 and FINAL_CMD at index 2 and builds the
         * class for the id at index 1; unknown ids and malformed buffers are logged and give null,
         * which processData ignores.
         */
        private NitaxCommand processCommand(byte[] buff) {
            NitaxCommand result = null;
            if(buff.length>2 && (buff[0] == INICIO_CMD && buff[2] == FINAL_CMD)){
                switch(buff[1]){
                    case CMD_DISPLAY: //Comando 01
                        result = new DisplayNitaxCommand(buff);
                        break;
                    case CMD_DISPLAY_CLEAN: //Comando 02
                        result = new DisplayCleanNitaxCommand(buff);
                        break;
                    case CMD_KEEP_ALIVE: //Comando 03
                        result = new KeepAliveNitaxCommand(buff);
                        break;
                    case CMD_LUMINOSO: //Comando 04
                        result = new LuminosoNitaxCommand(buff);
                        break;
                    case CMD_LEDS_ACTIVED: //Comando 08
                        result = new LedsNitaxCommand(buff);
                        break;
                    case CMD_STOP_MODE: //Comando 09
                        result = new StopModeNitaxCommand(buff);
                        break;
                    case CMD_RESET: //Comando 0A
                        result = new ResetNitaxCommand(buff);
                        break;
                    case CMD_TOTALIZERS: //Comando 0B
                        result = new TotalizersNitaxCommand(buff);
                        break;
                    case CMD_TRIP_DATA_EXT:
                    case CMD_TRIP_DATA: //Comandos 06 y 0C
                        result = new TripDataNitaxCommand(buff);
                        break;
                    case CMD_PRINT: //Comando 6E "n"
                        result = new PrintNitaxCommand(buff);
                        break;
                    case CMD_ESTADO: //Comando 07
                        result = new StateNitaxCommand(buff);
                        break;
                    default:
                        Log.w(TAG, "No se ha procesado comando " + (new Byte(buff[1]).intValue())+NitaxUtils.buffToString(buff, 0));
                        break;
                }
            } else{
                Log.w(TAG, "Error buffer erróneo " + (new Byte(buff[1]).intValue())+NitaxUtils.buffToString(buff, 0));
            }
            return result;
        }
    }

    /**
     * These helpers reach the application through sensoresService, so they throw
     * NullPointerException until setSensorService has been called.
     */
    private TaxiApplication getAplicacion() {
        return ((TaxiApplication)sensoresService.getApplication());
    }
    private EstadoTaxiController getEstadoTaxiController() {
        return getAplicacion().getEstadoTaxiController();
    }

    private BusinessBroker getBusinessBroker() {
        return getAplicacion().getBusinessBroker();
    }

    /**
     * Sums every byte from index 3 up to the one before posicion, then compares the complement
     * with the byte at posicion; arrays of 5 bytes or fewer never pass. Example: if the bytes
     * from index 3 sum to 0x30, the byte at posicion must be 0xCF.
     */
    private boolean checksum(byte buff[], int posicion, byte cmd) {
        boolean result = false;
        // Buffers from run() always have 640 bytes, so this test passes for them.
        if (buff.length > 5) {
            byte checksum = 0;
            for (int j = 3; j < posicion; j++) {
                checksum = (byte) (checksum + buff[j]);
            }
            result = ((~checksum)==(new Byte(buff[posicion]).intValue()));
        }
        // Trip-data frames pass only with the checksum byte at index 517, so a shorter trip frame
        // is rejected even with a correct sum; the log line runs whenever a trip frame's sum
        // matches.
        if(result && (cmd==CMD_TRIP_DATA || cmd==CMD_TRIP_DATA_EXT)){
            result = posicion == 517;
            Log.i(TAG,"Trip data incompleto : ("+posicion+") "+(new Byte(buff[1]).intValue())+NitaxUtils.buffToString(buff, 0, buff.length-1));
        }
        return result;
    }

    public String[] commands() {
        return null;
    }

    public Object version() {
        return "";
    }
    
    /**
     * Rewrites multi-byte UTF-8 sequences into single printer bytes: 0xC3 (-61) pairs go through
     * convertExtendedChar, two 0xC2 (-62) pairs map to fixed bytes and other 0xC2 pairs are
     * dropped after logging, and E2 82 AC becomes 0x80; other bytes pass through. A lead byte at
     * the end of the input makes the lookahead throw ArrayIndexOutOfBoundsException, and output
     * over 2500 bytes overflows temp.
     */
    private byte[] normalize(byte[] byteString){
        ByteBuffer temp =ByteBuffer.allocate(2500);
        for(int i=0; i<byteString.length; i++){
            if(byteString[i]==-61) {
                temp.put(convertExtendedChar(byteString[i+1]));
                i++;
            } else if(byteString[i]==-62){
                if(byteString[i+1]==-70){
                    temp.put((byte)-90);
                } else if (byteString[i+1]==-86){
                    temp.put((byte)-89);
                } else{
                    Log.i(TAG,"char (-62) "+byteString[i+1]);
                }
                i++;
            } else if(byteString[i]==-30 && byteString[i+1]==-126 && byteString[i+2]==-84){
                temp.put((byte)-128);
                i=i+2;
            } else temp.put(byteString[i]);
        }
        byte[] cadena =new byte[temp.position()];
        temp.position(0);
        temp.get(cadena);
        return cadena;
    }

    // Traduce el segundo byte de un carácter UTF-8 (precedido de 0xC3) al juego de caracteres de la impresora
    private byte convertExtendedChar(byte extendedChar) {
        if(extendedChar == -127) return -75;
        if(extendedChar == -119) return -112;
        if(extendedChar == -115) return -42;
        if(extendedChar == -109) return -32;
        if(extendedChar == -102) return -23;
        if(extendedChar == -95) return -96;
        if(extendedChar == -87) return -126;
        if(extendedChar == -83) return -95;
        if(extendedChar == -77) return -94;
        if(extendedChar == -70) return -93;
        if(extendedChar == -68) return -127;
        if(extendedChar == -121) return -121;
        if(extendedChar == -89) return -121;
        if(extendedChar == -79) return -92;
        if(extendedChar == -111) return -91;
        if(extendedChar == -128) return -73;
        if(extendedChar == -120) return -44;
        if(extendedChar == -110) return -29;
        if(extendedChar == -96) return -123;
        if(extendedChar == -88) return -118;
        if(extendedChar == -78) return -107;
        Log.i(TAG,"ExtendedChar "+String.valueOf(extendedChar));
        return extendedChar;
    }
}
