/*
 * Drives a Bluetooth link to a taximeter box, or to a printer when built with isPrinter, and turns
 * its text frames into action arrays sent to SensoresService. connect() opens the link through
 * BluetoothChatService and starts a worker thread that, every 500 ms, checks a refresh deadline
 * and queries the box state once the deadline has passed. The public readData and changeState
 * methods handle incoming frames and link-state changes. readData filters the text, dispatches on
 * frame prefixes to the state controller, business broker or application, and forwards the result.
 * disconnect() sets the stop flag that ends the worker and drops the chat service.
 */
package info.jalvorix.taxi.util.sensor.taximetro.box;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import info.jalvorix.taxi.TaxiApplication;
import info.jalvorix.taxi.business.BusinessBroker;
import info.jalvorix.taxi.business.EstadoTaxiController;
import info.jalvorix.taxi.persist.BeanContador;
import info.jalvorix.taxi.persist.EntityUtils;
import info.jalvorix.taxi.persist.IrACobrar;
import info.jalvorix.taxi.persist.aplicacion.VariablesAplicacion;
import info.jalvorix.taxi.service.SensoresService;
import info.jalvorix.taxi.ui.ActivityController;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.http.ParametrosComunicaciones;
import info.jalvorix.taxi.util.sensor.taximetro.BluetoothConstants;
import info.jalvorix.taxi.util.sensor.taximetro.TaximetroDriverSensor;

import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

public class BoxSensor implements TaximetroDriverSensor, ParametrosComunicaciones,
	BluetoothConstants {

     /**
      * Because this is a constant true, every log call guarded by if (D) runs.
      */
     private static final boolean D = true;
    
    
    private BluetoothAdapter bluetoothAdapter;

    /**
     * This is volatile because connect and disconnect write it on the caller's thread while the
     * worker loop reads it.
     */
    private volatile boolean stopWorker;
    /**
     * Records whether the previous isConnected call saw a connected or connecting state;
     * momentoReconexion holds the time at which that streak began.
     */
    private boolean ultimaLecturaConexion;
    private long momentoReconexion;
    // Member object for the chat services
    private BluetoothChatService bcs = null;
    private Thread boxThread;
    private BluetoothDevice device;
    /**
     * Counts failed open attempts. connect resets it, and so does each successful state query.
     */
    private int contadorErrores = 0;
    private String version = "";
    private String[] commands;
    //Controlar las actualizaciones
    private Date fechaUltimaActualizacion = null;

    private String mConnectedDeviceName;


    private static final String TAG = "BoxSensor";

    private SensoresService sensoresService;

    
    /**
     * Selects which stored MAC address openBluetooth connects to.
     */
    private boolean isPrinter = false;
    
    public BoxSensor(boolean isPrinter) {
    	this.isPrinter = isPrinter;
    }

    @Override
    public void setSensorService(SensoresService sensoresService) {
        this.sensoresService = sensoresService;
    }
    
        
  //Iniciamos todo el papeleo de conectarse al taxímetro
    @Override
    public void connect() {
    	// The order matters here. stopWorker is cleared only after the link is opened and just
    	// before the thread starts; if it stayed true after an earlier disconnect, the new loop
    	// would exit at once.
    	contadorErrores = 0;
    	resetActualizacion();
        openBluetooth(); //primero el Bluetooth
        stopWorker = false;
        listenData(); //despues el hilo
    }

    //Cerar conexiones necesarias (Bluetooth)
    @Override
    public void disconnect(){
        // The worker sees the flag at its next check, within about 500 ms. Nulling bcs makes the
        // next openBluetooth build a fresh chat service.
        stopWorker = true;
        if (bcs != null){
            bcs.stop(); //Paramos el bluetooth
            bcs = null;
            bluetoothAdapter = null;
        }
    }
    
    //Verifica que el taxímetro está conectado
    @Override
    public boolean isConnected(){
        // While the state stays connected or connecting, this reports true only after 5000 ms have
        // passed since the streak began, except that the first 30 true results, counted in
        // BeanContador.primerasConexiones, skip that wait. For example, once the counter has
        // reached 30, a call made 2 s after reconnecting returns false and a call at 6 s returns
        // true. Each true result increments the counter, and the result is stored in
        // BeanContador.conectado.
        boolean conectado = false;
        try{
            if (bcs != null){
        	if (D) Log.w(TAG, "isConnected" + bcs.getState() + ", primerasConexiones:" +
        		BeanContador.primerasConexiones);
        	//Estados 3 (conectado) y 2 (conectando)
        	if (bcs.getState() == BluetoothChatService.STATE_CONNECTED || bcs.getState() == BluetoothChatService.STATE_CONNECTING){
        		// Only the first call of a streak stamps the start time; later calls keep it so
        		// that the elapsed time keeps growing.
        		if (!ultimaLecturaConexion) {
        			momentoReconexion = System.currentTimeMillis();
        	    }
                if (D) Log.w(TAG, "isConnected tiempos: " + (System.currentTimeMillis() - momentoReconexion));

        		if ((System.currentTimeMillis() - momentoReconexion) > 5000 || BeanContador.primerasConexiones < 30) {
        			conectado = true;
        			BeanContador.primerasConexiones++;
        		}
        		ultimaLecturaConexion = true;
        	}
        	else {
        	    // Any other state ends the streak, so the next connected state starts the 5 s wait
        	    // again.
        	    conectado = false;
        	    ultimaLecturaConexion = false;
        	}

            }
        }
        catch (Exception e){
            //bcs sea null
            if (D) Log.w(TAG, "tenemos un null en isConnected()");    
        }

        //Establecemos el valor static para el broadcast.
        BeanContador.conectado = conectado;
        if (D) Log.w(TAG, "Box isConnected()" + conectado + ", " + BeanContador.conectado + ", " + BeanContador.contador + ", " + BeanContador.primerasConexiones);
        return conectado;
    }
    

    //Función para enviar datos al taxímetro
    @Override
    public void send(String message) {
        // If isConnected reports false, the message is dropped without notice. Because isConnected
        // also updates the streak and counter state, each send advances that logic.
        if (isConnected())
            bcs.write(message.getBytes());
    }

    //Función para imprimir ticket
    @Override
    public void print(String titulo, String message) {
    	// result stays false when the link is down. In that case IMPRESION_COMPLETADA is still
    	// sent with "ko", so the caller always gets an answer carrying the title.
    	boolean result = false;
        if (isConnected()) {
            StringBuffer buf = new StringBuffer();
            buf.append(Box.IMPRIMIR_RAW);
            buf.append(message);
            buf.append(Box.CERRAR_COMANDO);
            result = bcs.write(buf.toString().getBytes());
        }
        String[] actionData = new String[3];
        actionData[0] = "IMPRESION_COMPLETADA";
        actionData[1] = titulo;
        actionData[2] = result ? "ok" : "ko";
        sensoresService.sendAction(actionData);
    }

    /**
     * Capability flags: the base class answers true to all of them, and BoxLiteSensor overrides
     * them to disable amounts, distance, the disconnected state and printing.
     */
    public boolean sendInfoImportes() {
        return true;
    }

    @Override
    public boolean sendInfoDistancia() {
        return true;
    }

    //Indica si se PUEDE enviar el estado de Desconectado. Si devolvemos false NO se envia
    @Override
    public boolean sendEstadoDesconectado() {
        return true;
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
     * Sets the next status-query deadline to now plus the configured refresh seconds, despite the
     * field's name.
     */
    private void resetActualizacion()
    {
    	int seconds = getBusinessBroker().getVariablesAplicacion().getTiempoRefresco();
    	// A value of 0 means the 10 s default, so with 0 the next query falls due 10 s from now.
    	if (seconds == 0) {
    	    seconds = 10;
    	}
    	if(D) Log.i(TAG, "resetActualizacion");
    	Calendar calendar = Calendar.getInstance();
     	 calendar.setTimeInMillis(System.currentTimeMillis());
     	 calendar.add(Calendar.SECOND, seconds);
    	fechaUltimaActualizacion = calendar.getTime();
    }

    //Compruebar que el motor del Bluetooth sigue vivo
    private void comprobarEstadoBox() {
    	// Any exception is caught so that the worker thread survives, for example when disconnect
    	// nulls bcs from another thread between checks.
    	try {
            if (fechaUltimaActualizacion == null || (new Date(System.currentTimeMillis()).after(fechaUltimaActualizacion))) {
            	// The deadline moves forward before the query is attempted, so a failed or dropped
            	// send still waits a full period before the next try.
            	resetActualizacion();
            	if (bcs != null) {
            	    bcs.getState();
            	}
                //Estado 3: conectado
                if (bcs != null && bcs.getState() == BluetoothChatService.STATE_CONNECTED) {
                    // This goes through send and therefore through isConnected, so during the 5 s
                    // reconnect wait the query may be dropped even though the error counter is
                    // reset.
                    send(Box.CONSULTAR_ESTADO);
                    contadorErrores = 0;
                }
            }
    	} catch (Exception e) {
    	    //bcs es null
    	    if (D) Log.w(TAG, "exception, tenemos un null en bcs");
    	}
    }


    //Inicializar o reinicializar bluetooth si es necesario
    private boolean openBluetooth() {
        boolean ok = false;
        // A chat service is built only when none exists and the default adapter is present and on;
        // otherwise bcs stays null and nothing is connected.
        if (bcs == null) {
            if (D)     Log.i(TAG, "openBluetooth");

            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON){
                // The printer's MAC is used when isPrinter is set, and the taximeter's MAC
                // otherwise, both read from the application variables.
                device = bluetoothAdapter.getRemoteDevice(
                        isPrinter ? getBusinessBroker().getVariablesAplicacion().getMacImpresora() : getBusinessBroker().getVariablesAplicacion().getMac());
                if (D)     Log.i(TAG, "BluetoothChatService init");
                bcs = new BluetoothChatService(getApplicationContext(), this);
                if (D)     Log.i(TAG, "BluetoothChatService initialized");
            } else {
                Log.w(TAG, "error openBluetooth bcs existe");
            }
        }
        if (bcs != null) {
            VariablesAplicacion va = getBusinessBroker().getVariablesAplicacion();
            try {
            	if (D)     Log.i(TAG, "connect " + device + " secure : " + va.getConexionSeguraTax());
                // The connect attempt uses the stored secure-connection flag. A failure is logged
                // rather than thrown, so connect() still starts the worker.
                bcs.connect(device, va.getConexionSeguraTax());
            } catch (Exception e) {
            	Log.e(TAG, "connect " + device + " secure : " + va.getConexionSeguraTax(), e);
            }
        }
        //Estado 3: conectado
        if (bcs == null || bcs.getState() != BluetoothChatService.STATE_CONNECTED) {
           if (contadorErrores > 10){
               Log.w(TAG, "error openBluetooth bcs es nulo y m\u00e1s de errores de conexi\u00f3n");
               contadorErrores = 0;
           }
            contadorErrores++;
        }
        return ok;
    }


    //Arrancar el Thread
    private void listenData() {
        // openBluetooth is called only from connect, so after that the worker loop just polls. It
        // does not reopen a dropped link.
        if (D) Log.i(TAG, "ListenData");
        // The previous poller is interrupted before being replaced. connect has already cleared
        // stopWorker, so without the interrupt the old thread would keep running alongside the new
        // one.
        if (boxThread != null) boxThread.interrupt();
        boxThread = new Thread(new Runnable() {
            public void run() {
                try {
                    // The loop wakes every 500 ms, but comprobarEstadoBox sends a query only when
                    // the refresh deadline has passed.
                    while (!stopWorker && !Thread.currentThread().isInterrupted()) {
                        comprobarEstadoBox();
                        Thread.sleep(500);
                    }
                } catch (Exception e) {
                    // An interrupt during sleep lands here, which ends the thread after logging.
                    Log.e(TAG, "error en listenData() run() Thread:" + e.getMessage());
                }
            }
        });
        boxThread.start();
    }


    //Lee e interpreta los datos recibidos del taxímetro
    public void readData(String message) {
        // The branches below replace this array only when they have something to forward;
        // otherwise it is sent with both entries null.
        String[] actionData = {null, null}; //Si lo dejamos a null no se lanza nada
        String data = parseData(message);

    	if (D) Log.i(TAG, "Estado " + getEstadoTaxiController().getEstado());

        // While the log view panel is open, every frame is forwarded as received and no state,
        // amount or PIS handling takes place.
        if (getAplicacion().getActivityController().isLogViewPanelActivity()) {
        	actionData[0] = "RECIBIR_TAXIMETRO";
            actionData[1] = data;
        } else if (data.startsWith(Box.RESULTADO_ESTADO) || data.startsWith(Box.EVENTO_CAMBIO_ESTADO)) {
        	// The state is the single character right after "=". Both state prefixes are 9
        	// characters long, so the RESULTADO_ESTADO length also works for EVENTO_CAMBIO_ESTADO;
        	// for example, "[ETX-EST=1]" yields "1".
        	actionData = getEstadoTaxiController().informarCambioEstadoTaximetro(data.substring(Box.RESULTADO_ESTADO.length(), Box.RESULTADO_ESTADO.length()+1));
        	if (D) Log.i(TAG, "ESTADO o cambioEstado" + data.substring(Box.RESULTADO_ESTADO.length(), Box.RESULTADO_ESTADO.length()+1));
        	//Al pasar a LIBRE se marca el servicio para cobrar
        	if (data.substring(Box.RESULTADO_ESTADO.length(), Box.RESULTADO_ESTADO.length()+1).equals("1")) {
        		if (D) Log.w(TAG, "cambio a libre setCobrar servicio dedo");
        		IrACobrar.setCobrar(true);
        	}
        } else if (data.startsWith(Box.EVENTO_INFORMAR_IMPORTES)) {
            double carrera = 0;
            double suplementos = 0;
            double kms = 0;
                // Fields between the "[ETX-FIS=" prefix and the closing "]" are split by "|".
                // Missing fields leave their values at 0, and anything after the fourth field is ignored.
                StringTokenizer st = new StringTokenizer(data.substring(Box.EVENTO_INFORMAR_IMPORTES.length(), data.length() - 1), "|");
                int i = 0;
                boolean salir = false;
                // For example, the payload 12.50|1.00|7|3.2 gives carrera and suplementos from the
                // first two fields, skips 7, and scales 3.2 by 1000 for kms. A fifth token sets
                // salir instead of being read.
                while (!salir && st.hasMoreElements()) {
                   switch (i) {
                    case 0 : carrera = EntityUtils.parseStringToDouble(st.nextElement().toString());
                     break;
                    case 1: suplementos = EntityUtils.parseStringToDouble(st.nextElement().toString());
                     break;
                    case 2: st.nextElement(); //se salta campo no usado del protocolo
                     break;
                    case 3: kms = EntityUtils.parseStringToDouble(st.nextElement())*1000;
                     break;
                    default:
                        salir = true;
                    break;
                }
                i++;
            }
            //Actualizamos servicio
            if (getBusinessBroker().actualizarImportesServicio(0, carrera, suplementos, kms)) {
            	actionData[0] = "RECIBIR_TAXIMETRO";
            	actionData[1] = data;
            }
        } else if (data.equals(Box.EVENTO_PIS_A)) {
            getAplicacion().sendSOS();
        } else if (data.equals(Box.EVENTO_PIS_Z)) {
        	getAplicacion().sendTaxisAqui();
        } else {
        //Los eventos y el resto
            actionData[0] = "RECIBIR_TAXIMETRO";
            actionData[1] = data;
            if (data.startsWith(Box.RESULTADO_INFORMAR_VERSION)) {
                // The whole frame is kept, prefix and closing bracket included, and version()
                // returns it.
                version = data;
            }
        }

            sensoresService.sendAction(actionData); //Reenviamos la acción
    }

    /**
     * Keeps only brackets, "-", "=", ",", ".", "|", digits and uppercase letters, and drops
     * everything else. For example, "[GTX-EST=1]\r\n" becomes "[GTX-EST=1]", and lowercase frames
     * lose their letters and so stop matching any prefix.
     */
    private String parseData(String data) {
        StringBuffer buf = new StringBuffer();
        final String valuesOK = "[]-=,.|0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String s;
        for (int i=0; i< data.length(); i++){
            s = data.substring(i,i+1);
            if (valuesOK.indexOf(s) != -1){
                buf.append(s);
            }
        }
        if (D)     Log.i(TAG, "Original : " + data + " procesado " + buf.toString());
        return buf.toString();
    }

    
    /**
     * Every helper below reaches the application through sensoresService, so each one needs
     * setSensorService to have been called first.
     */
    private TaxiApplication getAplicacion() {
        return (TaxiApplication) sensoresService.getApplication();
    }
    
	private EstadoTaxiController getEstadoTaxiController() {
		return getAplicacion().getEstadoTaxiController();
	}

	private BusinessBroker getBusinessBroker() {
		return getAplicacion().getBusinessBroker();
	}
	
	private ActivityController getActivityController() {
		return getAplicacion().getActivityController();
	}
	
	private Context getApplicationContext() {
		return getAplicacion().getApplicationContext();
	}
	
	private String getString(int id) {
		return getAplicacion().getString(id);
	}

	@Override
    public String[] commands() {
        // The array is built lazily once, and each later call returns the same array, ordered as
        // version, state, ports, parameters and tariffs.
        if (commands == null) {
            commands = new String[5];
            commands[0] = Box.CONSULTAR_VERSION;
            commands[1] =  Box.CONSULTAR_ESTADO;
            commands[2] = Box.CONSULTAR_CONFIG_PUERTOS;
            commands[3] = Box.CONSULTAR_PARAMETROS;
            commands[4] = Box.CONSULTAR_TARIFAS;
        }
        return commands;
    }
	
	@Override
	public Object version() {
        // This stays an empty string until a version reply reaches readData.
        return version;
	}

    /**
     * The state numbers follow the chat service constants used above: 3 is connected, 2 is
     * connecting, and 0 or 1 are treated as disconnected.
     */
    public void changeState(int state, String estado) {
    	switch (state) {
    	case 0:
    	case 1:
    		if (D) Log.i(TAG, "Desconectado : " + estado);
    		break;
    	case 2:
    		if (D) Log.i(TAG, "Conectando : " + estado);
    		break;
    	case 3:
    	    // Both queries pass through send, so they are written only if isConnected reports true
    	    // at that moment.
    	    send(Box.CONSULTAR_VERSION);
    	    send(Box.CONSULTAR_ESTADO);
    	    if (D) Log.i(TAG, "Dispositivo conectado : "+mConnectedDeviceName);
    		break;
    	default:
    		break;
    	}
    }


	public void connectedDevice(String deviceName) {
		// The stored name is used only in the log line written when the state becomes connected.
		mConnectedDeviceName = deviceName;
    }

    public void info(String info) {
		if(D) Log.i(TAG, "Informaci\u00f3n " + info);  
	}
	
	
}
