/*
 * Drives a taximeter over a Bluetooth serial link. The constructor binds and starts SerialService,
 * onServiceConnected attaches this object as listener and posts connect() to the main looper, and
 * onSerialConnect marks the link as usable. Incoming frames reach receive through onSerialRead; it
 * skips a frame identical to the previous one, then either reports the ride state, pushes the fare
 * to the business layer or starts printing. Printing takes two steps: print stores the text and
 * sends a request frame, and the device's reply makes receive call impresion, which sends the
 * stored text line by line. Connect and I/O errors both end in disconnect.
 */
package info.jalvorix.taxi.util.sensor.taximetro.ata;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.TaxiApplication;
import info.jalvorix.taxi.business.BusinessBroker;
import info.jalvorix.taxi.business.EstadoTaxiController;
import info.jalvorix.taxi.persist.IrACobrar;
import info.jalvorix.taxi.service.SensoresService;
import info.jalvorix.taxi.util.sensor.BluetoothLE.SerialListener;
import info.jalvorix.taxi.util.sensor.BluetoothLE.SerialService;
import info.jalvorix.taxi.util.sensor.BluetoothLE.SerialSocket;
import info.jalvorix.taxi.util.sensor.taximetro.TaximetroDriverSensor;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

public class ATASensor implements TaximetroDriverSensor, ServiceConnection, SerialListener {

    /**
     * Set after construction through setSensorService; the application, broker and controller
     * getters all go through it, so connect and receive need it set before they run.
     */
    private SensoresService sensoresService;
    /**
     * Bound SerialService, null until onServiceConnected and again after onServiceDisconnected,
     * which is why connect and disconnect check it.
     */
    private SerialService service;
    private Context oContext;
    /**
     * True only from onSerialConnect until the next disconnect; send and print write nothing while
     * it is false.
     */
    private boolean connected;


    /**
     * Previous frame passed to receive, kept to drop repeats; connect resets it so the first frame
     * after a new connection is always examined.
     */
    private byte[] lastData;
    private Handler oHandler;
    /**
     * Text handed to print and consumed by impresion when the device answers; print clears it
     * first, so an empty value after print means no request was sent.
     */
    private String oMessage;

    public ATASensor(Context context) {
        oContext = context;
        oHandler = new Handler(Looper.getMainLooper());
        sensoresService = null;
        connected = false;
        lastData = null;
        // Starting the service as well as binding keeps SerialService running after unbindService;
        // destroy is what stops it.
        oContext.bindService(new Intent(oContext, SerialService.class), this, Context.BIND_AUTO_CREATE);
        oContext.startService(new Intent(oContext, SerialService.class));
    }

    private TaxiApplication getAplicacion() {
        return (TaxiApplication) sensoresService.getApplication();
    }

    private EstadoTaxiController getEstadoTaxiController() {
        return getAplicacion().getEstadoTaxiController();
    }

    private BusinessBroker getBusinessBroker() {
        return getAplicacion().getBusinessBroker();
    }



    @Override
    public void setSensorService(SensoresService sensorService){
        this.sensoresService = sensorService;
    }

    @Override
    public void connect() {
        if (service != null) {
            try {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // The MAC address comes from the application variables; getRemoteDevice throws on
                // a malformed address, and that exception lands in onSerialConnectError.
                BluetoothDevice oDevice = bluetoothAdapter.getRemoteDevice(getBusinessBroker().getVariablesAplicacion().getMac());
                SerialSocket socket = new SerialSocket(oContext, oDevice);
                service.connect(socket);
                lastData = null;
            } catch (Exception e) {
                onSerialConnectError(e);
            }
        }
    }

    /**
     * Each pair holds the state byte expected at data[1] and the marker expected in the payload;
     * the pay state has only its state byte.
     */
    private static final byte[] ESTADO_LIBRE = {(byte) 0xA0, (byte) 0x00};
    private static final byte[] ESTADO_OCUPADO = {(byte) 0xA0, (byte) 0xFE};
    private static final byte[] ESTADO_A_PAGAR = {(byte) 0xAD};

    private static final byte[] ESTADO_IMPRESORA_OK = {(byte) 0xB0, (byte) 0x00};
    private static final byte[] ESTADO_REPORT_IMPRESORA = {(byte) 0x06, (byte) 0xAF};

    private void receive(byte[] data) {

        // A frame shorter than 7 bytes or equal to the previous one is ignored, but it is still
        // stored as lastData at the end.
        if (!Arrays.equals(data, lastData) && data.length >= 7) {

            // data[0] must be 2, the same start byte print writes, and data[1] one of the known
            // state bytes.
            if (data[0] == 2 && (data[1] == ESTADO_LIBRE[0] || data[1] == ESTADO_OCUPADO[0] || data[1] == ESTADO_A_PAGAR[0] || data[1] == ESTADO_REPORT_IMPRESORA[0] || data[1] == ESTADO_IMPRESORA_OK[0])) {
                byte[] value;
                int longitud;

                // For state 0x06 there is no length byte and one payload byte sits at data[2];
                // otherwise data[2] is read unsigned, so 0xFF gives 255, not -1.
                if (data[1] != 0x06)
                    longitud = (data[2] & 0xff);
                else
                    longitud = 1;

                // Example: with a 3-byte header and longitud 5, a 7-byte frame leaves 4 < 5, so it
                // is stored as lastData and dropped.
                if (data.length - (data[1] == 0x06 ? 2 : 3) < longitud) {
                    lastData = data;
                    return;
                }

                value = new byte[longitud];

                for (int i = 0; i < longitud; i++) {
                    if (data[1] == 0x06)
                        value[i] = data[2 + i];
                    else
                        value[i] = data[3 + i];
                }

                // Each branch checks data[1] and then a payload marker; the two-byte states test
                // value[1], so a one-byte payload never matches them.
                if (data[1] == ESTADO_IMPRESORA_OK[0] && value.length > 1 && value[1] == ESTADO_IMPRESORA_OK[1]) {
                    impresion();
                } else if (data[1] == ESTADO_LIBRE[0] && value.length > 1 && value[1] == ESTADO_LIBRE[1]) {
                    //Aqui entra cuando el ata esta libre: sin accion
                } else if (data[1] == ESTADO_REPORT_IMPRESORA[0] && value.length > 0 && value[0] == ESTADO_REPORT_IMPRESORA[1]) {
                    //Mensaje de reporte de impresora: sin accion
                } else if (data[1] == ESTADO_OCUPADO[0] && value.length > 1 && value[1] == ESTADO_OCUPADO[1]) {
                    //Aqui entra cuando el ata esta ocupado
                    // code 2 ==> dentro de la carrera
                    sensoresService.sendAction(getEstadoTaxiController().informarCambioEstadoTaximetro("2"));
                } else if (data[1] == ESTADO_A_PAGAR[0] && value.length > 16) {
                    //Aqui entra cuando el ata esta a pagar
                    // code 1 ==> a pagar
                    String factura = toHexString(value[1]) + toHexString(value[2]) + toHexString(value[3]);
                    // Start and end times are four bytes each, read as hexadecimal, halved and
                    // passed to toDate as seconds since 2000-01-01.
                    String horaInicioCarrera = toHexString(value[4]) + toHexString(value[5]) + toHexString(value[6]) + toHexString(value[7]);
                    String horaFinalCarrera = toHexString(value[8]) + toHexString(value[9]) + toHexString(value[10]) + toHexString(value[11]);
                    // Los bytes se leen como digitos BCD: 0x00 0x12 0x34 da "001234", o sea 12.34
                    // de importe.
                    String importeDec = toHexString(value[12]) + toHexString(value[13]) + toHexString(value[14]);
                    String distancia = toHexString(value[15]) + toHexString(value[16]);

                    // Invoice and distance are parsed as decimal from their hex digits, e.g. bytes
                    // 0x00 0x01 0x23 give "000123" and invoice 123; a digit above 9 makes parseInt
                    // throw NumberFormatException.
                    int numFactura = Integer.parseInt(factura);
                    toDate(Integer.parseInt(horaInicioCarrera, 16) / 2);
                    toDate(Integer.parseInt(horaFinalCarrera, 16) / 2);
                    // "001234" parses to 1234 and divides to 12.34; the extra amount is always
                    // sent as zero.
                    double dFare = ((double) (Integer.parseInt(importeDec))) / 100;
                    double dExtra = 0;
                    int iDistance = Integer.parseInt(distancia);
                    //Se marca el servicio como pendiente de cobro
                    IrACobrar.setCobrar(true);
                    //Se informa el importe al otro modulo
                    getBusinessBroker().actualizarImportesServicio(numFactura, dFare, dExtra, iDistance);
                    // The charge flag and the amounts are set before the state "1" action is sent.
                    sensoresService.sendAction(getEstadoTaxiController().informarCambioEstadoTaximetro("1"));
                }
            }
        }
        // Stored even for ignored or unmatched frames, so the same frame repeated back to back is
        // acted on once.
        lastData = data;
    }

    /**
     * Always two lowercase hex digits: 0x05 gives "05" and 0xAD gives "ad".
     */
    private String toHexString(byte value) {
        int iValue = value & 0xff;
        String sValue = Integer.toHexString(iValue);
        return iValue < 0x10 ? "0" + sValue : sValue;
    }

    // Convierte segundos desde el 01-01-2000 a texto
    private String toDate(int segundos) {
        // Counts from local midnight of 2000-01-01 in the default time zone; e.g. 3600 gives
        // "01-01-2000 01:00:00".
        Calendar oDate = Calendar.getInstance();
        oDate.set(2000, 0, 1, 0, 0, 0);
        oDate.add(Calendar.SECOND, segundos);
        DateFormat oFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        return oFormat.format(oDate.getTime());
    }


    @Override
    public void disconnect() {
        // detach removes this listener from the service after the link is closed.
        if(service != null){
            service.disconnect();
            service.detach();
        }
        // unbindService throws when this object is not bound, as on a second disconnect, so the
        // exception is swallowed.
        try{
            oContext.unbindService(this);
        }catch (Exception e){

        }
        // Cleared even when service was null.
        connected = false;
    }

    public void destroy(){
        if(oContext != null)
            oContext.stopService(new Intent(oContext, SerialService.class));
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void send(String sMessage) {
        if(connected) {
            try {
                // Encoded with the platform default charset.
                byte[] data = (sMessage).getBytes();
                service.write(data);
            } catch (Exception e) {
                onSerialIoError(e);
            }
        }
    }



    @Override
    public void print(String titulo, String messageImp) {
        oMessage = "";
        try {
            // trama enviada
            // <STX> [data] <CRC> <ETX>
            if (isConnected()) {
                oMessage = messageImp;
                // Seven fixed payload bytes framed as 0x02, payload, XOR check byte and 0x03, ten
                // bytes in all.
                byte[] dataMsg = new byte[]{(byte) 0xB1, (byte) 0x01, (byte) 0x61, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
                byte[] message = new byte[10];

                // Example: 0xB1 ^ 0x01 = 0xB0, ^ 0x61 = 0xD1, and the zeros leave it, so
                // message[8] is 0xD1.
                byte Hash = 0;
                message[0] = 0x02;
                for (int i = 0; i < dataMsg.length; i++) {
                    Hash = (byte) (Hash ^ dataMsg[i]);
                    message[i + 1] = dataMsg[i];
                }
                message[8] = Hash;
                message[9] = 0x03;
                service.write(message);
            }
        } catch (Exception e) {
            oMessage = "";
            onSerialIoError(e);
        }
        // Also shown when not connected, because oMessage then stays empty.
        if(oMessage.length() == 0)
            Toast.makeText(oContext, R.string.impresion_incorrecta, Toast.LENGTH_LONG).show();
    }



    private void impresion(){
        // Accented and special letters become plain ASCII, so each of them goes out as a single
        // byte.
        oMessage = oMessage.replace("à","a").replace("À","A");
        oMessage = oMessage.replace("è","e").replace("È","E");
        oMessage = oMessage.replace("ì","i").replace("Ì","I");
        oMessage = oMessage.replace("ò","o").replace("Ò","O");
        oMessage = oMessage.replace("ù","u").replace("Ù","U");

        oMessage = oMessage.replace("á","a").replace("Á","A");
        oMessage = oMessage.replace("é","e").replace("É","E");
        oMessage = oMessage.replace("í","i").replace("Í","I");
        oMessage = oMessage.replace("ó","o").replace("Ó","O");
        oMessage = oMessage.replace("ú","u").replace("Ú","U");

        oMessage = oMessage.replace("ä","a").replace("Ä","A");
        oMessage = oMessage.replace("ë","e").replace("Ë","E");
        oMessage = oMessage.replace("ï","i").replace("Ï","I");
        oMessage = oMessage.replace("ö","o").replace("Ö","O");
        oMessage = oMessage.replace("ü","u").replace("Ü","U");

        oMessage = oMessage.replace("ñ","n").replace("Ñ","N");

        oMessage = oMessage.replace("ç","c").replace("Ç","C");
        oMessage = oMessage.replace("¢","o");
        // Two extra line breaks are added and each "\r" becomes "^\r"; "A\rB" ends as the lines
        // "A^", "B^", "^", "^".
        oMessage = oMessage + "\r\r";
        oMessage = oMessage.replace("\r","^\r");
        String[] aMessage = oMessage.split("\r");
        byte[] message;
        String aux;
        int i=0,j=0,k=0,l=0;
        int Datalen,Hash,LenLot;

        for (i=0;i<aMessage.length;i++) {
            // Each line gets a fresh buffer: start byte, two header bytes, three fixed bytes,
            // text, four trailing bytes, check byte and end byte.
            message = new byte[300];
            Datalen = 0;
            k = 0;
            message[k++] = 0x02;//<STX>
            message[k++] = (byte) 0xAF;
            // LenLot keeps the slot of the length byte, filled once the text has been copied.
            LenLot = k++;

            message[k++] = (byte) 0x61;
            Datalen++;
            // The line index is sent here and again in the trailer; the cast wraps past 255.
            message[k++] = (byte) i;
            Datalen++;
            message[k++] = (byte) 0x01;
            Datalen++;

            aux = aMessage[i];
            // A line that is only "^" is sent as " ^".
            if(aux.equals("^"))aux = " ^";
            byte[] bytes = aux.getBytes();
            for (j=0; j<bytes.length; j++) {
                // Simbolo del euro en UTF-8 -> 0x80
                if(j+2 <= bytes.length &&
                        bytes[j]==(byte)0xE2 && bytes[j+1]==(byte)0x82 && bytes[j+2]==(byte)0xAC) {
                    message[k++] = (byte)0x80;
                    j += 2;
                } else {
                    message[k++] = bytes[j];
                }
            }

            // Longitud = 3 bytes fijos + bytes enviados del texto; el euro se envia como 1 byte.
            message[LenLot] = (byte) (k - LenLot - 1);

            message[k++] = (byte) 0x00;
            message[k++] = (byte) 0x00;
            message[k++] = (byte) 0x00;
            message[k++] = (byte) i;

            // The check byte XORs every byte after the start byte, including the length byte and
            // trailer.
            Hash = 0;
            for(l=1; l<k; l++)
                Hash = (byte) (Hash ^ message[l]);

            message[k++] = (byte) Hash;//(<CRC>)
            message[k++] = 0x03;//<ETX>

            // Copies only the k bytes actually used.
            byte[] sendMessage = new byte[k];
            for(l=0; l<k; l++)
                sendMessage[l] = message[l];
            // Failures are swallowed so the remaining lines are still sent; the 200 ms pause
            // spaces out consecutive lines.
            try {
                service.write(sendMessage);
                Thread.sleep(200);
            } catch (Exception e) {
            }
        }
    }


    /**
     * Fixed capability answers that do not depend on the connection state.
     */
    @Override
    public boolean sendInfoImportes() {
        return true;
    }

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

    /*
     * SerialListener
     */
    @Override
    public void onSerialConnect() {
        // The only place connected becomes true.
        connected = true;
    }

    @Override
    public void onSerialConnectError(Exception e) {
        // Both error callbacks tear down through disconnect; no retry is made here.
        disconnect();
    }

    @Override
    public void onSerialRead(byte[] data) {
        receive(data);
    }

    @Override
    public void onSerialIoError(Exception e) {
        disconnect();
    }

    /*
     * ServiceConnection
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // attach registers this listener before connect is requested, so the connect callbacks
        // reach it.
        service = ((SerialService.SerialBinder) binder).getService();
        service.attach(this);
        // connect is posted from a new thread to the main looper, so it runs on the main thread
        // after this callback returns.
        new Thread(new Runnable() {
            public void run() {
                oHandler.post(new Runnable() {
                    public void run() {
                        connect();
                    }
                });
            }
        }).start();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // With service null, connect does nothing and disconnect skips the service calls.
        service = null;
    }
}
