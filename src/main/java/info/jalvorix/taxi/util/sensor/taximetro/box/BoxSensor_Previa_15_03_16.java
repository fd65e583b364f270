/*
 * Drives a taximeter box, or a printer when the constructor flag is set, over a Bluetooth chat
 * service. connect() resets counters and the poll deadline, opens the link to the configured MAC
 * and starts a worker thread that every 500 ms sends "[GTX-EST]" once the refresh interval has
 * passed. Replies reach readData(), which filters characters, dispatches on the message prefix and
 * forwards a two-element action to SensoresService. changeState() and connectedDevice() are the
 * callbacks the chat service invokes. setSensorService() must be called before connect(), because
 * every application lookup goes through sensoresService.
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

public class BoxSensor_Previa_15_03_16 implements TaximetroDriverSensor, ParametrosComunicaciones, BluetoothConstants{
	
	private final static String TAG = "BoxSensor";
	/**
	 * Compile-time switch for the state log line in readData.
	 */
	private final static boolean D = true;
	
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothDevice device;
	private BluetoothChatService_Previa_15_03_16 bcs = null;
	private String[] commands;
	
	private Thread boxThread;
	/**
	 * Volatile because disconnect() sets it from another thread while the polling thread reads it.
	 */
	private volatile boolean stopWorker;
	
	/**
	 * Counts failed opens in openBluetooth and is cleared by connect() and by each status poll
	 * sent.
	 */
	private int contadorErrores = 0;
	/**
	 * Holds the last raw "[GBX-VER=...]" reply, returned by version().
	 */
	private String version = "";
	
	private boolean isPrinter = false;

	/**
	 * Whether the previous isConnected() call saw state 2 or 3; a change from false to true
	 * restarts the settle timer in momentoReconexion.
	 */
	private boolean ultimaLecturaConexion;
	private long momentoReconexion;
	
	//Añadidos para chequeo de estado periodico
	private SensoresService sensoresService;
	/**
	 * Deadline for the next status poll, not the time of the last one.
	 */
	private Date fechaUltimaActualizacion = null;
	
	public BoxSensor_Previa_15_03_16(boolean isPrinter){
		this.isPrinter = isPrinter;
	}
	
	@Override
	public void setSensorService(SensoresService sensoresService) {
		this.sensoresService = sensoresService;
	}
	
	/**
	 * Conexion con el sensor
	 */
	public void connect(){
		// Resetting the deadline before the thread starts makes the first poll wait a full refresh
		// interval.
		contadorErrores = 0;
		stopWorker = false;
		resetActualizacion();
		openBluetooth();
		listenData();
	}

	/**
	 * Desconectar sensor
	 */
	public void disconnect(){
		// Ends the polling loop at its next check; bcs is nulled so the next connect() builds a
		// new chat service.
		stopWorker = true;
		if (bcs != null) {
			bcs.stop();
			bcs = null;
			bluetoothAdapter = null;
		}
	}

	/**
	 * Informa de si hay o no conexion con el sensor
	 */
	public boolean isConnected(){
		// conectado is local to each call. The result is also copied
		// to BeanContador.conectado. A null bcs yields false.
		boolean conectado = false;
		try{
			if (bcs != null) {
				Log.w(TAG,"isConnected"+bcs.getState()+", primerasConexiones:"+BeanContador.primerasConexiones);
				switch (bcs.getState()){
					case 2:
					case 3:{//esto deberia pasar al momento de estar conectado
						// A report of 2 or 3 right after a non-connected one starts the timer.
						if (!ultimaLecturaConexion) momentoReconexion = System.currentTimeMillis();
						Log.w(TAG,"isConnected tiempos: "+(System.currentTimeMillis()-momentoReconexion));
						// Se espera un tiempo tras la reconexion para evitar conexiones "raras"
						if (System.currentTimeMillis()-momentoReconexion > 5000 || BeanContador.primerasConexiones < 30){
							conectado = true;
							BeanContador.primerasConexiones++;
						}
						ultimaLecturaConexion = true;
						break;
					}
					default:{
						conectado  = false;
						ultimaLecturaConexion = false;
						break;
					}
				}
			}
		}catch(Exception e){//falla cuando bcs es null
			Log.w(TAG,"tenemos un null en isConnected()");
		}
		
		BeanContador.conectado = conectado;
		return conectado;
	}
	
	public void send(String texto){
		// When not connected the text is dropped without notice; isConnected() also updates the
		// reconnect timer and counters.
		if (isConnected()){
			bcs.write(texto.getBytes());
		}
	}
	
	public void print(String titulo, String texto){
		boolean result = false;
		if (isConnected()){
			StringBuffer buf = new StringBuffer();
			buf.append("[PIM-RAW=");
			buf.append(texto);
			buf.append("]");
			// Payload is wrapped as "[PIM-RAW=" + text + "]"; result becomes false when the write
			// fails.
			result = bcs.write(buf.toString().getBytes());
		}
		
		// Completion is always reported, "ko" when not connected or the write failed.
		sensoresService.sendAction(new String[]{"IMPRESION_COMPLETADA", titulo, result ? "ok" : "ko"});
	}
	
	/**
	 * Each of these hooks returns true and does nothing else.
	 */
	public boolean sendInfoImportes(){
		return true;
	}
	
	public boolean sendInfoDistancia(){
		return true;
	}
	
	public boolean sendEstadoDesconectado(){
		return true;
	}
	
	public boolean sendEstadoAPagar(){
		return true;
	}
	
	public boolean canPrint(){
		return true;
	}

	
	/**
	 * Reinicio del tiempo de refresco
	 */
	private void resetActualizacion() {
		// Refresh period in seconds; 0 falls back to 10, so with 0 the next poll is due 10 s from
		// now.
		int seconds = getBusinessBroker().getVariablesAplicacion().getTiempoRefresco();
		if (seconds == 0){
			seconds = 10;
		}
		Log.i(TAG,"resetActualizacion");
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, seconds);	
		fechaUltimaActualizacion = calendar.getTime();		
	}
	
	/**
	 * Llamada al TaxiBox para obtener su estado si ha pasado el tiempo suficiente desde la
	 * ultima actualizacion.
	 */
	private void comprobarEstadoBox(){
		try{
			// The deadline is pushed forward before sending, so a failed send still waits a full
			// interval.
			if (fechaUltimaActualizacion == null || new Date(System.currentTimeMillis()).after(fechaUltimaActualizacion)){
				resetActualizacion();
				if (bcs != null) bcs.getState();//esto puede dar 3 o 2 y puede que no suponga el mismo estado
				if (bcs != null && bcs.getState() == 3){
					// Only state 3 triggers the status request.
					send("[GTX-EST]");
					contadorErrores = 0;
				}
			}
		}catch(Exception e){//falla cuando bcs es null
			Log.w(TAG, "exception, tenemos un null en bcs");
		}
	}
	
	private boolean openBluetooth(){
		boolean open = false;

		// A new chat service is created only when none exists and the adapter is on; otherwise the
		// existing one is reconnected.
		if (bcs == null){
			Log.i(TAG, "openBluetooth");
			
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			
			if (bluetoothAdapter != null && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON){
				
				// The printer MAC or the taximeter MAC is chosen by the constructor flag.
				device = bluetoothAdapter.getRemoteDevice(isPrinter ? 
						getBusinessBroker().getVariablesAplicacion().getMacImpresora() : 
						getBusinessBroker().getVariablesAplicacion().getMac());
								
				Log.i(TAG, "BluetoothChatService init");
                bcs = new BluetoothChatService_Previa_15_03_16(getApplicationContext(), this);// Creamos el servicio BT
                Log.i(TAG, "BluetoothChatService initialized");
                
			}else{
				Log.w(TAG, "error openBluetooth bcs existe");
			}
		} 
		
		if (bcs != null){
			VariablesAplicacion va = getBusinessBroker().getVariablesAplicacion();
			try{
				Log.i(TAG, "connect "+device+" secure : "+va.getConexionSeguraTax());
				bcs.connect(device, va.getConexionSeguraTax());
			}catch(Exception ex){
				Log.e(TAG, "connect "+device+" secure : "+va.getConexionSeguraTax(), ex);
			}
		}
		
		
		// Any state other than 3 counts as a failure; past 10 the counter wraps, e.g. 11 is logged
		// and reset to 0, then incremented to 1.
		if (bcs == null || bcs.getState() != 3){
			if (contadorErrores > 10){
				Log.w(TAG, "error openBluetooth bcs es nulo y más de errores de conexión");
				contadorErrores = 0;
			}
			contadorErrores++;
		}
		
		return open;
	}
	
	private void listenData(){
		
		Log.i(TAG, "ListenData");
		// Interrupting the previous thread prevents two pollers running after repeated connect()
		// calls.
		if (boxThread != null) boxThread.interrupt();
	
		boxThread = new Thread(new Runnable()
        {
            public void run() 
            {
            	try{
	            	// Interruption during sleep throws, which ends the loop through the catch
	            	// below.
	            	while(!stopWorker && !Thread.currentThread().isInterrupted()){
	            		comprobarEstadoBox();
	            		Thread.sleep(500);
	            	}
            	}catch(Exception e){
            		Log.e(TAG, "error en listenData() run() Thread:"+e.getMessage());
            	}

            }
        });

        boxThread.start();
	}

	public void readData(String data){
		
		// Stays {null, null} for the SOS and call-taxis messages and for fiscal data that was not
		// applied, and is still passed to sendAction.
		String geo[] = {null, null};
		data = parseData(data);

		if (D) Log.i(TAG, "Estado "+getEstadoTaxiController().getEstado());
		
		// While the log view panel is shown, every message is forwarded raw and none of the
		// handlers below run.
		if (getAplicacion().getActivityController().isLogViewPanelActivity()){ 
			geo[0] = "RECIBIR_TAXIMETRO";
			geo[1] = data;
			
		}else if (data.startsWith("[GTX-EST=") || data.startsWith("[ETX-EST=")){
			//informar del estado (el == codigo tarifa)
			
			geo = getEstadoTaxiController().informarCambioEstadoTaximetro(data.substring("[GTX-EST=".length(),"[GTX-EST=".length()+1));
			Log.i(TAG, "ESTADO o cambioEstado"+data.substring("[GTX-EST=".length(),"[GTX-EST=".length()+1));
			// State "1" also sets the pay flag through IrACobrar.
			if (data.substring("[GTX-EST=".length(),"[GTX-EST=".length()+1).equals("1")){
				//el usuario a traves del cartel LIBRE me ha dicho que quiere cobrar y no responde a bt (esta libre pero no conectado x dedos)
				//lo vuelvo a poner libre y pongo la cobrarFlag a verdadero
				Log.w(TAG, "cambio a libre setCobrar servicio dedo");
				IrACobrar.setCobrar(true);
			}
			
		}else if (data.startsWith("[ETX-FIS=")){
			//informar parciales campo 3 con el indicador de parcial
			double carrera = 0;
			double suplementos = 0;
			double kms = 0;
			int i=0;
			
			// Fields split on "|": the 1st is fare, the 2nd supplements, the 3rd skipped, the 4th
			// distance times 1000 (3.2 becomes 3200); at index 4 the loop stops, so later fields
			// are ignored.
			StringTokenizer st = new StringTokenizer(data, "|");
			
			boolean salir = false;
			while (!salir && st.hasMoreElements()){
				
				switch (i) {
					case 0: carrera = EntityUtils.parseStringToDouble(st.nextElement().toString()); break;
					case 1: suplementos = EntityUtils.parseStringToDouble(st.nextElement().toString()); break;
					case 3: kms = EntityUtils.parseStringToDouble(st.nextElement().toString())*1000; break;
					case 2: st.nextElement(); break;
					default:
						salir = true; break;
				}
				i++;
			}

			if (getBusinessBroker().actualizarImportesServicio(0, carrera, suplementos, kms)){
				geo[0] = "RECIBIR_TAXIMETRO";
				geo[1] = data;
			}
			
		}else if (data.equals("[EBX-PIS=A]")) {
			//sos con taximetro
			getAplicacion().sendSOS();
			
		}else if (data.equals("[EBX-PIS=Z]")) {
			//llamar a taxis con taximetro
			getAplicacion().sendTaxisAqui();
			
		}else{ //todo lo demas
			geo[0] = "RECIBIR_TAXIMETRO";
			geo[1] = data;
			
			if (data.startsWith("[GBX-VER=")){
				//version del box para ser informada al servidor
				version = data;
			}
		}
		
		sensoresService.sendAction(geo);
		
    }
	
	
	private String parseData(String data){

		StringBuffer buf = new StringBuffer();
		String s;
		//se comprueba el dato (por si hubiese un error) y solo se dejan los caracteres validos
		String valuesOK = "[]-=,.|0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		// Each character outside the allowed set is dropped, e.g. "[GTX-EST=1]\r\n" becomes
		// "[GTX-EST=1]"; lowercase letters are removed too.
		for (int i=0; i<data.length(); i++){
			s = data.substring(i, i+1);
			if (valuesOK.indexOf(s) != -1) buf.append(s);
		}
		
		Log.i(TAG, "Original : "+data +" procesado "+buf.toString());
		
		return buf.toString();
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
	
	private ActivityController getActivityController(){
		return getAplicacion().getActivityController();
	}
	
	private Context getApplicationContext(){
		return getAplicacion().getApplicationContext();
	}
	
	private String getString(int resid){
		return getAplicacion().getString(resid);
	}

	@Override
	public String[] commands() {
		// Built once and cached, so every caller receives the same array instance.
		if (commands == null){
			commands = new String[5];
			commands[0] = "[GBX-VER]";
			commands[1] = "[GTX-EST]";
			commands[2] = "[GBX-CFG]";
			commands[3] = "[GTX-PRM]";
			commands[4] = "[GTX-TRF]";
		}
		
		return commands;
	}
	
	@Override
	public Object version() {
		return version;
	}
	
	        private String mConnectedDeviceName = null;
			public void changeState(int state, String DeviceName) {
                switch (state) {
                case 3:
                         // On state 3 the version and the current state are requested; their
                         // replies come back through readData.
                         send("[GBX-VER]");
                         send("[GTX-EST]");
                        
                         // The name logged here is the one last stored by connectedDevice(), not
                         // the DeviceName argument.
                         Log.i(TAG, "Dispositivo conectado : "+mConnectedDeviceName);
                         break;
                         
                case 2:
                        Log.i(TAG, "Conectando : "+DeviceName);
                         break;
                         
                case 1:
                case 0:
                        Log.i(TAG, "Desconectado : "+DeviceName);
                	break;
                }
        }

		public void connectedDevice(String DeviceName) {
			mConnectedDeviceName = DeviceName; 
		}

		public void info(String info) {
			Log.i(TAG, "Información "+info);
		}
}
