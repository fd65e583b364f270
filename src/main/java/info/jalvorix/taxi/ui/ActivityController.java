/*
 * Drives the shared header and footer that every taxi screen shows. It reads the taxi's state from
 * the state controller and the business broker, then sets the status text, header background,
 * clock colour, signal icons, light button and message badges of the most recently registered
 * activity. Clicks on the header buttons are handled here too: they start the occupied or free
 * tasks, the SOS text message or the Bluetooth reconnection task. Alerts open as activities
 * directly while the app is visible, or as popups posted to the UI thread when it is not; a static
 * visibility flag chooses the path. The activity field must be set through registerActivity or
 * configureCabeceraPie(Activity) before any method that touches views runs.
 */
package info.jalvorix.taxi.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.drawable.StateListDrawable;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.TaxiApplication;
import info.jalvorix.taxi.business.BusinessBroker;
import info.jalvorix.taxi.business.EstadoTaxiController;
import info.jalvorix.taxi.comunicaciones.CoreConnector;
import info.jalvorix.taxi.persist.BeanControlComunicaciones;
import info.jalvorix.taxi.persist.BeanEstado;
import info.jalvorix.taxi.persist.BeanFlota;
import info.jalvorix.taxi.persist.IrACobrar;
import info.jalvorix.taxi.persist.PersistenceException;
import info.jalvorix.taxi.persist.agenda.Servicio;
import info.jalvorix.taxi.persist.misc.Mensaje;
import info.jalvorix.taxi.service.SensoresService;
import info.jalvorix.taxi.ui.consultas.MapaTaxisLibresCercalia;
import info.jalvorix.taxi.ui.consultas.Paradas;
import info.jalvorix.taxi.ui.consultas.UltimosServicios;
import info.jalvorix.taxi.ui.phone.LlamarEmergencia;
import info.jalvorix.taxi.ui.servicio.AceptarAnulacionServicio;
import info.jalvorix.taxi.ui.servicio.AceptarServicio;
import info.jalvorix.taxi.ui.servicio.CancelarServicio;
import info.jalvorix.taxi.ui.servicio.CobrarServicio;
import info.jalvorix.taxi.ui.servicio.CobroDigital;
import info.jalvorix.taxi.ui.servicio.ImprimirTicket;
import info.jalvorix.taxi.ui.servicio.InformarAnulacionServicio;
import info.jalvorix.taxi.ui.servicio.PopupInformarAnulacionServicio;
import info.jalvorix.taxi.ui.task.PasarALibreTask;
import info.jalvorix.taxi.ui.task.PasarAOcupadoTask;
import info.jalvorix.taxi.ui.util.Aviso;
import info.jalvorix.taxi.ui.util.AvisoCobertura;
import info.jalvorix.taxi.ui.util.AvisoPantallaCompleta;
import info.jalvorix.taxi.ui.util.PopupAviso;
import info.jalvorix.taxi.ui.util.config.ConfiguracionSistema;
import info.jalvorix.taxi.ui.util.config.DeviceList;
import info.jalvorix.taxi.ui.util.system.TaximeterSensorTestPanel;
import info.jalvorix.taxi.util.BeanEnRadioParada;
import info.jalvorix.taxi.util.DetectHomeScreen;
import info.jalvorix.taxi.util.NetworkChangeReceiver;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.media.PlaySoundController;
import info.jalvorix.taxi.util.sensor.taximetro.Taximetro;
import info.jalvorix.taxi.util.telephony.SMS;
import info.jalvorix.taxi.util.text.StringFormater;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;

public class ActivityController implements View.OnClickListener {

	private static final String TAG = "ActivityController";

	/**
	 * Milliseconds since the last successful exchange with the server, recomputed in
	 * configureIconosCabecera only while a session is open; otherwise it keeps the value from the
	 * previous refresh.
	 */
	long tiempoComunicacionesOK;
    
    /**
     * Static, so it is shared by every controller instance; activityResumed and activityPaused set
     * it, and the alert methods use it to choose between a direct activity and a popup.
     */
    private static boolean activityVisible = false;
    
    /**
     * Set by informacionEstadoTaxi when no state matched and the taxi was forced to free;
     * isLuminosoActivo accepts it in place of a state-specific fleet flag.
     */
    private boolean luminosoEstadoLibreSinLuz = false;

    private static final boolean D = false;
    
    protected boolean allowExecution;

    
    public static boolean pasarAOcupado = true;

    /**
     * Set by sendSOS; configureBrightness then keeps the screen dimmed until horaDesactivacionSOS
     * has passed.
     */
    private boolean sosBrightness = false;
    
    /**
     * Thirty seconds after the last SOS; it is read only while sosBrightness is true.
     */
    private Date horaDesactivacionSOS = null;
    

    private Date horaDesactivacionTaxisAqui = null;

    /**
     * Result of the last SOS SMS send; while true, sendSOS does nothing. defaultBrightness clears
     * it.
     */
    private boolean sendSMSSOS = false;
    
    private boolean sendSMSTaxisAqui = false;
    

    private boolean mostrandoAviso = false;

    /**
     * The exit button is shown only when this is true and the registered activity's simple class
     * name is "Principal".
     */
    private boolean isVisibleExitButton = false;

    private boolean settings = false;
    
    private boolean moveWithHome = true;
    
    private boolean showSplah = true;
        
    /**
     * Front camera opened in the constructor; it is null when opening or configuring it failed.
     */
    private Camera camera;
    
    /**
     * Request code used when an alert is opened for a result from the registered activity.
     */
    public static final int INTENT_AVISO = 102;

    /**
     * Created on the first call to collapseNow, bound to the looper of the thread making that
     * call, and reused for every later repost.
     */
    private Handler collapseNotificationHandler;
    
    
    /**
     * The notification-collapse loop keeps running only while both currentFocus and isPaused are
     * false.
     */
    private boolean currentFocus;
    private boolean isPaused;

	private TaxiApplication aplicacion; 
	
	private Activity activity;

	/**
	 * Rises by 2 on each header refresh without connectivity and returns to 0 when connectivity is
	 * back. Above 30 (for example 32, after 16 refreshes in a row) it forces a reset of the
	 * last-OK timestamp.
	 */
	private int tiempoSinConexion = 0;
	
	/**
	 * True from onPreExecute to onPostExecute of a ReconectarBT task; while set, no new
	 * reconnection is started.
	 */
	private boolean reconectandoBT;
	/**
	 * Moment the current taximeter Bluetooth loss was first seen; it is restamped only while
	 * primera is true.
	 */
	private long momentoPerdidaBT;
	/**
	 * Destination number for both the SOS message and the taxis-aqui message.
	 */
	public static final String TELEFONO_SOS = "600000000";

	private long momentoRefresco;

	/**
	 * Becomes true once a taximeter connection is seen, and nothing in this class clears it. While
	 * it is true, the Hale branch never starts a reconnection.
	 */
	private boolean haleReconectado;

	/**
	 * Counts the Hale loss checks that run past 10 s; a reconnection is tried only on odd values.
	 */
	private int parImpar;

	/**
	 * Starts false, so while momentoPerdidaBT is still 0 the first loss check sees a huge elapsed
	 * time and reconnects at once. After a reconnection starts it is true again, and the next lost
	 * refresh stamps a fresh loss moment.
	 */
	private boolean primera;

	/**
	 * Progress dialog shown while the occupied or free task talks to the central; it is handed to
	 * the task.
	 */
	private ProgressDialog pd;
     
	
	/**
	 * Runs on the UI thread and plays the alert sound before launching. A requestCode of 0 starts
	 * the intent from the application context, which is why callers add FLAG_ACTIVITY_NEW_TASK.
	 * Any other code starts it for a result from the registered activity.
	 */
	public class DialogRunnable implements Runnable {
	
		private final TaxiApplication taxiApplication;
		private Intent intent;
		private int requestCode;
		
		public DialogRunnable(TaxiApplication aplicacion, Intent intent, int requestCode) {
			this.taxiApplication = aplicacion;
			this.intent = intent;
			this.requestCode = requestCode;	
		}
	
	    public void run() {
	    	taxiApplication.play(PlaySoundController.SOUND_AVISO);
	    	if(requestCode!=0){
	    		activity.startActivityForResult(intent, requestCode);	 
	    	}else{
	    		taxiApplication.getApplicationContext().startActivity(intent);
	    	}
	    }
	};

    /**
     * Execution starts disallowed. Any RuntimeException while opening or configuring the front
     * camera is logged, the camera is released if it had been opened, and the field is left null,
     * so later code must allow for a missing camera.
     */
    public ActivityController(TaxiApplication aplicacion) {
    	this.aplicacion = aplicacion;

		allowExecution = false;	

		try{
	        camera = Camera.open(findFrontFacingCamera());
	        Camera.Parameters cp = camera.getParameters();
	        cp.setPictureFormat(ImageFormat.JPEG);
	        // Picks the supported size with the smallest pixel area; see getSmallestPictureSize.
	        Size size = getSmallestPictureSize(cp);
	        cp.setPictureSize(size.width, size.height);
			cp.setRotation(0);
			camera.setParameters(cp);
			camera.startPreview();
		} catch (RuntimeException ex) {
			Log.e(TAG, "No se puede conectar con la cámara");
			if (camera != null) camera.release();
			camera = null;
		} 
	}
    

    /**
     * Always clears the alert flag, but releases the camera only when close is true and a camera
     * was opened.
     */
    public void release(boolean close) {
		mostrandoAviso = false;
		if (close && camera != null) {
			camera.release();
		}
    }
    
	/**
	 * One listener serves every header button; configureButtonsTitle attaches it and the view id
	 * picks the action.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnNumeroMensajes: case R.id.btnAvisoMensaje:
				// Does nothing when there is no latest message. Otherwise it shows the body, marks
				// that message id as read, and sets the unread preference to "NO", which makes the
				// badge text white on the next refresh.
				Mensaje ultMensaje = getBusinessBroker().getUltimoMensaje();
				if (ultMensaje!= null)
				{
					String ultMens =   getBusinessBroker().getUltimoMensaje().getCuerpo();
					Toast.makeText(getAplicacion().getApplicationContext(), ultMens + "  App en: appdemo.example", Toast.LENGTH_LONG).show();

					int id = ultMensaje.getId();
					getBusinessBroker().setReadMensaje(id);
					
					getAplicacion().getPreferencias().setNUEVO_MENSAJE_SIN_LEER("NO");
				}
				
				break;
			// System.exit ends the whole process, not just this activity, and it runs only on a
			// visible screen that is not already finishing.
			case R.id.imgExit:
				if (isActivityVisible() 
				&& !activity.isFinishing()) {
					System.exit(0);
				}
			break;
			// Ignored while disconnected, invisible, finishing, or already in the middle of a
			// free/occupied change, so repeated taps cannot start overlapping tasks.
			case R.id.imgLuz:
				if (isActivityVisible() 
						&& !getEstadoTaxiController().isDesconectado()
						&& !activity.isFinishing() 
						&& !getEstadoTaxiController().isCambiandoLibreOcupado()) {
					Servicio servicio = getBusinessBroker().getServicio();
					// With no service, the state flag is set before PasarAOcupadoTask starts, so a
					// second tap is rejected by the isCambiandoLibreOcupado check. A street-hail
					// service goes to free with the charge flag set, and any other service does
					// nothing.
					if (servicio==null){
						pd = ProgressDialog.show(activity, "",
								getString(R.string.informar_estado_central), true,
								false);
			
						BeanEstado.setCambiandoAOcupado(true);
			
						new PasarAOcupadoTask(getAplicacion(),pd).execute();	
					}else if (servicio!=null && servicio.getNumeroServicio().equals(EstadoTaxiController.NUMERO_SERVICIO_A_DEDO)){
						pd = ProgressDialog.show(activity, "",
								getString(R.string.informar_estado_central), true,
								false);
						BeanEstado.setCambiandoALibre(true);
	
						IrACobrar.setCobrar(true);
						Log.w(TAG, "pasar IrACobrar.setCobrar(true)");
	
						new PasarALibreTask(getAplicacion(),pd).execute();
					}
				}
				break;
			case R.id.imgSos:
				sendSOS();
				break; 
			case R.id.imgTaxisAqui:
				// This button only forces a Bluetooth reconnection, and only on A32 taximeters;
				// sendTaxisAqui is not called from here.
				if (getBusinessBroker().getVariablesAplicacion().getTipoDispositivo() == Taximetro.A32){
					Log.w(TAG, "provoco una reconexión del A32");
					new ReconectarBT("A32").execute();
				}
				break; 
		}
	}
	
    /**
     * Static and read by all instances; it reflects the last activityResumed or activityPaused
     * call from any screen.
     */
    public static boolean isActivityVisible() {
    	return activityVisible;
    }
    
    public static void activityResumed() {
    	activityVisible = true;
    }
    
    public static void activityPaused() {
    	activityVisible = false;
    }

    public boolean isMostrandoAviso() {
    	return mostrandoAviso;
    }

    public void setMostrandoAviso(boolean mostrandoAviso) {
    	this.mostrandoAviso = mostrandoAviso;
    }

    public void registerActivity(Activity activity) {
    	this.activity = activity;
    }
 
    
    public void setVisibleExitButton(boolean visible) {
    	isVisibleExitButton = visible;
    }
    
    
    /**
     * Refreshes the header and footer of the registered activity, in this order: density widths,
     * icons and Bluetooth checks, status text, debug title, background, footer, button listeners
     * and brightness. It does nothing when no activity has been registered.
     */
    public void configureCabeceraPie(){

    	if (activity != null) {
    		TextView txtTitulo = (TextView)activity.findViewById(R.id.txtTitulo);
    		TextView txtEstado = (TextView)activity.findViewById(R.id.txtEstado);
    		TextView txtArea = (TextView)activity.findViewById(R.id.pie_area);
    		TextView txtInfluencia = (TextView)activity.findViewById(R.id.pie_influencia_parada);
    		TextView txtParada = (TextView)activity.findViewById(R.id.pie_parada);
    		if (txtEstado != null) {

    			if (isHighDensity()){
    				adaptarDensidad();
    			}
    			
    			configureIconosCabecera();

    			// informacionEstadoTaxi has side effects. It may start PasarALibreTask, switch the
    			// light on or force the state to free, so it runs on every refresh.
    			final String estado = informacionEstadoTaxi();
    			
    			txtEstado.setText(estado == null ? "" : estado);
    			Log.d(TAG, "configureCabeceraPie txtEstado!=null"+estado);
    			
    			if (txtTitulo != null){
	    			// In debug mode the title shows the user, the time of the last communication
	    			// and the coordinates with six decimals. Commas are replaced by dots so
	    			// locales with a comma decimal separator still print "lat,lng".
	    			if(getAplicacion().getNumeroTaxi()!=null && getAplicacion().isDebug()){	    			
	    				txtTitulo.setText(getAplicacion().getUsuario()+" "+StringFormater.format(new Date(getCoreConnector().getUltimaComunicacion()),"HH:mm:ss")
	    						+"\n"+StringFormater.format(getAplicacion().getLocation().getLatitude(), "###.######").replace(',','.')
	    						+","+StringFormater.format(getAplicacion().getLocation().getLongitude(), "###.######").replace(',','.'));
	    			}else{
	    				txtTitulo.setText("" );
	    			}
				}
    			    			
    			LinearLayout layout = (LinearLayout)activity.findViewById(R.id.layTitle);
    			// Backgrounds are chosen by precedence: a street-hail service wins over every
    			// screen type. Then come emergency or configuration screens, cancellation,
    			// payment, sanctioned, out of service or area, dispatched or roaming, occupied,
    			// and finally free.
    			if (getEstadoTaxiController().isServicioADedo()) {
    				layout.setBackgroundResource(R.drawable.cabecera_ocupado);
    			} else {
    				if (isLlamarEmergenciaActivity()) {
    					layout.setBackgroundResource(R.drawable.cabecera_emergencia);
    				}else if (isConfiguracionActivity()) {
    					layout.setBackgroundResource(R.drawable.cabecera_emergencia);
    				} else if (isAnularServicioActivity()) {
    					layout.setBackgroundResource(R.drawable.cabecera_anular_servicio);	
    				} else if (isFinalizarActivity()) {
    					layout.setBackgroundResource(R.drawable.cabecera_fin_servicio);
    				} else if (getEstadoTaxiController().isSancionado()) {
    					layout.setBackgroundResource(R.drawable.cabecera_sancionado);	
    				} else if (getEstadoTaxiController().isDesconectado() 
    						|| getEstadoTaxiController().isFueraServicio()
    						|| getEstadoTaxiController().isFueraArea()) {
    					layout.setBackgroundResource(R.drawable.cabecera_fuera_servicio);	
    				} else if (getEstadoTaxiController().isDespachado() 
    						|| getEstadoTaxiController().isEnItinerancia()) {
    					layout.setBackgroundResource(R.drawable.cabecera_despachado);	
    				} else if (getEstadoTaxiController().isOcupado() 
    						) {
    					layout.setBackgroundResource(R.drawable.cabecera_ocupado);	
    				} else {
    					layout.setBackgroundResource(R.drawable.cabecera_libre);	
    				}
    			}
    		}
    		// The footer is filled only on layouts that have the area field, and the influence and
    		// stop fields are then assumed to exist too. The influence line also shows the stop
    		// while the taxi is at it.
    		if (txtArea != null) {
    			txtArea.setText(getString(R.string.pie_area) 
    					+ (getEstadoTaxiController().getArea() == null 
    							? "" : " " + getEstadoTaxiController().getArea()));
    			txtInfluencia.setText(getString(R.string.pie_influencia)
    					+ (! getEstadoTaxiController().isInfluenciaParada() && ! getEstadoTaxiController().isEnParada() 
    							? "" : " " + getEstadoTaxiController().getParada()));
    			txtParada.setText(getString(R.string.pie_parada)
    					+ (getEstadoTaxiController().isEnParada() 
    							? " " + getEstadoTaxiController().getParada() : ""));
    		}
    		// Runs even when the layout has no status field, so listeners and brightness are
    		// reapplied on every refresh.
    		configureButtonsTitle(activity);
    	}
    }
    
    /**
     * The two message buttons are used without a null check, so every layout passed here must
     * contain them. The SOS, taxis-aqui, light and exit views are assumed to be present together
     * whenever the SOS view is.
     */
    private void configureButtonsTitle(Activity activity){

    	View sos = activity.findViewById(R.id.imgSos);
    	View taxisAqui = activity.findViewById(R.id.imgTaxisAqui);
    	View luz = activity.findViewById(R.id.imgLuz);
		View exit = activity.findViewById(R.id.imgExit);
		Button btnAvisoMensaje = (Button)activity.findViewById(R.id.btnAvisoMensaje);
		Button btnNumeroMensajes = (Button)activity.findViewById(R.id.btnNumeroMensajes);
		
		btnAvisoMensaje.setOnClickListener(this);
		btnAvisoMensaje.setSoundEffectsEnabled(true);
		btnNumeroMensajes.setOnClickListener(this);
		btnNumeroMensajes.setSoundEffectsEnabled(true);
    	
    	if (sos != null) {
    		sos.setOnClickListener(this);
    		sos.setSoundEffectsEnabled(false);
    		taxisAqui.setOnClickListener(this);
        	luz.setOnClickListener(this);
    		luz.setSoundEffectsEnabled(true);
    		exit.setOnClickListener(this);
    		exit.setSoundEffectsEnabled(true);
    	}
    	// Brightness is re-evaluated on each refresh, and that is how the SOS dimming ends once
    	// its 30 s have passed.
    	configureBrightness();

    }
    
    
    /**
     * Updates the clock, connectivity, battery, Bluetooth, light and message indicators. It also
     * tracks how long the taximeter link has been lost and starts reconnections.
     */
    private void configureIconosCabecera(){
    	
    	long ahora = System.currentTimeMillis();
		
		long tiempo = ahora - momentoRefresco;
		
		boolean isIniciadaSesion = getEstadoTaxiController().isIniciadaSesion();
		
		if (isIniciadaSesion){
			tiempoComunicacionesOK = ahora - BeanControlComunicaciones.getUltimaComunicacionOK();
		}
		Log.d(TAG, "tiempo desde última comunicación OK: "+tiempoComunicacionesOK);
    	
		Log.d(TAG, "tiempo: "+tiempo+", "+ahora+", "+momentoRefresco);

		TextView txtHoraActual = (TextView)activity.findViewById(R.id.txtReloj);
		// Subtracts the server offset, so the clock shows server time rather than device time.
		txtHoraActual.setText(StringFormater.format(new Date(System.currentTimeMillis()-getCoreConnector().getDiferenciaMilisegundosServidor()), "HH:mm"));
		// Red once more than 12 s have passed since the last OK exchange during a session, black
		// with no session, white otherwise. For example, 15000 ms with a session gives red.
		if ((tiempoComunicacionesOK>(12000)) && isIniciadaSesion ){
			txtHoraActual.setTextColor(Color.parseColor ("#FF0000"));
		}else if (!isIniciadaSesion ){
			txtHoraActual.setTextColor(Color.parseColor ("#000000"));
		}else{
			txtHoraActual.setTextColor(Color.parseColor ("#FFFFFF"));
		}
		
		ImageView gpsSignal = (ImageView)activity.findViewById(R.id.imgGPS);
		// The GPS icon is visible only while GPS is inactive, so the image actually shown is
		// always the failure one.
		gpsSignal.setVisibility(!getAplicacion().isGPSActive() ? View.VISIBLE : View.INVISIBLE);
		gpsSignal.setImageResource(getAplicacion().isGPSActive() 
				? R.drawable.gps_ok
				: R.drawable.gps_ko);
		
		ImageView signal = (ImageView)activity.findViewById(R.id.imgSignal);
		signal.setImageResource(!NetworkChangeReceiver.hayConectividad 
				? R.drawable.signal_ko 
				: R.drawable.signal_ok);
		
		    		    	
		Log.d(TAG, "verificamos conectividad");
		if (!NetworkChangeReceiver.hayConectividad){
			tiempoSinConexion = tiempoSinConexion + 2;
			Log.d("ActivityControler", "verificamos conectividad, tiempo:"+tiempoSinConexion);
		}else{
			tiempoSinConexion = 0;
			Log.d("ActivityControler", "verificamos conectividad Y TENEMOS, tiempo:"+tiempoSinConexion);
		}
		
		// Up to 30, a last OK exchange between 50 s and 900 s ago during a session is restamped to
		// now, which brings the clock back to white. Above 30 the timestamp and the counter are
		// both reset whatever the session state.
		if (tiempoSinConexion<=30){
			if(tiempoComunicacionesOK>50000 && isIniciadaSesion && tiempoComunicacionesOK <900000){
				BeanControlComunicaciones.setUltimaComunicacionOK(ahora);
				tiempoSinConexion = 0;
			}
		}else{
			BeanControlComunicaciones.setUltimaComunicacionOK(ahora);
			tiempoSinConexion = 0;
		}
	
		ImageView batterySignal = (ImageView)activity.findViewById(R.id.imgBattery);
		// The battery icon appears only when the battery is low, like the GPS and Bluetooth icons.
		batterySignal.setVisibility(getAplicacion().isLowBattery() ? View.VISIBLE : View.INVISIBLE);
		batterySignal.setImageResource(getAplicacion().isLowBattery() 
				? R.drawable.battery_ko
				: R.drawable.battery_ok);

		ImageView bluetoothSignal = (ImageView)activity.findViewById(R.id.imgBluetooth);
		bluetoothSignal.setVisibility(getAplicacion().isNotTaximeterConnected()
				? View.VISIBLE : View.INVISIBLE);
		bluetoothSignal.setImageResource(getAplicacion().isNotTaximeterConnected() 
				? R.drawable.bluetooth_ko
				: R.drawable.bluetooth_ok);
		
		TextView txtEstado = (TextView)activity.findViewById(R.id.txtEstado);

		if (!getAplicacion().isNotTaximeterConnected()){
			haleReconectado = true;
		}
		
		// Loss handling is skipped on the printer configuration screen, which is recognised by its
		// upper-cased status text, so no reconnection starts while the devices are being
		// configured.
		if (bluetoothSignal.getVisibility() == View.VISIBLE 
				&& !txtEstado.getText().toString().equals(getString(R.string.impresion_configuracion_impresora).toUpperCase())){
			
			Log.d("ActivityControler", " load verificamos conectividadBT Y no tenemos");
			
			if(primera){
				momentoPerdidaBT = System.currentTimeMillis();
			}
			primera = false;
			
			long tiempoBF = System.currentTimeMillis();

			// With momentoPerdidaBT still 0, this difference is the full epoch time and already
			// exceeds the 10 s threshold.
			long tiempoPerdidaBT = tiempoBF - momentoPerdidaBT;
			
			Log.d(TAG, " perdidaBT, momentoRefresco, tiemposinBT tiempo: "+momentoPerdidaBT+", "+momentoRefresco+", "+tiempoPerdidaBT);
			
			// After more than 10 s of loss with no reconnection running, primera is set again so
			// the next lost refresh restamps the loss moment. Non-Hale devices then get a
			// reconnection task.
			if (tiempoPerdidaBT>(10*1000) && !reconectandoBT){
				primera = true;
				Log.d("ActivityControler", "load verificamos conectividadBT Y no tenemos + 6 llamamos aplicacion.connectTaximeter");
				
				if (getBusinessBroker().getVariablesAplicacion().getTipoDispositivo() != Taximetro.HALE){
					Log.w(TAG, "no es un hale por tanto reconectamos (es un NITAX -110 o litte");
					if (getBusinessBroker().getVariablesAplicacion().getTipoDispositivo() == Taximetro.A32){
					}

					new ReconectarBT("familia nitax o box").execute();

				}
				
				
			}
			
			
			
			// This check is independent of the one above. parImpar advances on every check past 10
			// s, even while a reconnection runs, so the alternation counts checks rather than
			// attempts.
			if (tiempoPerdidaBT>(10*1000) && getBusinessBroker().getVariablesAplicacion().getTipoDispositivo() == Taximetro.HALE){

				Log.d(TAG, "configureIconosCabecera, load Hale reiniciarServiciosSensores()");
				// En el Hale sólo se reintenta en una de cada dos comprobaciones
				if (!reconectandoBT && !haleReconectado ){
					if ((parImpar % 2) != 0)
						new ReconectarBT("hale").execute();
				}

				parImpar++;
			}
			
			
		}
		
    	ImageButton luminoso = ((ImageButton)activity.findViewById(R.id.imgLuz));
    	final Servicio servicio = getBusinessBroker().getServicio();
    	// The occupied image is the default, and the branches below override it.
    	luminoso.setImageResource(R.drawable.boton_taxi_ocupado);
    	
		// Without a taximeter, while connected and not sanctioned, the button is always visible as
		// a manual free/occupied toggle that follows whether a service exists. Otherwise it is
		// visible only when isLuminosoActivo allows it, showing the light's on or off image.
		if (!getAplicacion().hasTaximeterConnected()
			&& !getEstadoTaxiController().isDesconectado()
			&& !getEstadoTaxiController().isSancionado()) {
			luminoso.setVisibility(View.VISIBLE);
			luminoso.setImageResource(servicio == null ? R.drawable.boton_taxi_libre : R.drawable.boton_taxi_ocupado);     	
		}else{

			if (isLuminosoActivo()) {
				luminoso.setVisibility(View.VISIBLE);
				luminoso.setImageResource(getEstadoTaxiController().isLuminosoOn() 
						? R.drawable.luminoso_on
						: R.drawable.luminoso_off);     	
			} else {
				luminoso.setVisibility(View.INVISIBLE);	
			}
		}
		
		ImageButton exit = ((ImageButton)activity.findViewById(R.id.imgExit));
		exit.setVisibility((isVisibleExitButton && activity.getClass().getSimpleName().equals("Principal")) 
				? 
						View.VISIBLE : View.INVISIBLE);
    	
		Button btnAvisoMensaje = (Button)activity.findViewById(R.id.btnAvisoMensaje);
		// Both message controls are shown only when the count is non-zero.
		btnAvisoMensaje.setVisibility(getAplicacion().getNumeroMensajes()!=0 
				? 
						View.VISIBLE : View.INVISIBLE);
 		
		Button btnNumeroMensajes = (Button)activity.findViewById(R.id.btnNumeroMensajes);
		btnNumeroMensajes.setVisibility(getAplicacion().getNumeroMensajes()!=0 
				? 
						View.VISIBLE : View.INVISIBLE);
		btnNumeroMensajes.setText(String.valueOf(getAplicacion().getNumeroMensajes()));
		
		
		  // Red when the preference holds "SI", white for any other value; a null preference
		  // leaves the colour as it was.
		  String leidoOdos = getAplicacion().getPreferencias().getNUEVO_MENSAJE_SIN_LEER();
		  if(leidoOdos!=null){
			  String colorNoleido_leido = "#FFFFFF";
			  if(leidoOdos.equals("SI"))
			  {
				  colorNoleido_leido = "#FF0000";		  
			  }
		
		    	    
			  btnNumeroMensajes.setTextColor(Color.parseColor(colorNoleido_leido));  
		  } 
    }
	
	/**
	 * Returns the application's controller, which is not necessarily this instance.
	 */
	protected ActivityController getActivityController() {
		return getAplicacion().getActivityController();
	}
	/**
	 * True only with a lite taximeter connected and the fleet light button enabled. The current
	 * state must then match its fleet flag, or the forced-free flag must be set, and there must be
	 * no street-hail service and no pending payment. For example, free with isBotonLuzLibre gives
	 * true unless isAPagar.
	 */
	public boolean isLuminosoActivo() {
		boolean isLuminoso = false;
		boolean queremosLuminoso = false;
		
		if (getAplicacion().hasLiteTaximeterConnected() && BeanFlota.isBotonLuz()) {
			Log.d(TAG, "BeanFlota.isBotonLuz(): "+BeanFlota.isBotonLuz());
			queremosLuminoso = true;
		}

		Log.d(TAG, "isLuminosoActivo"+getEstadoTaxiController().getEstadoTaximetro());
		
		isLuminoso = (getEstadoTaxiController().isDespachado()
				|| (getEstadoTaxiController().isEnParada() && BeanFlota.isBotonLuzParada())
				|| (getEstadoTaxiController().isLibre() && BeanFlota.isBotonLuzLibre())
				|| (getEstadoTaxiController().isInfluenciaParada() && BeanFlota.isBotonLuzAreaInfluencia())
				|| (getEstadoTaxiController().isFueraArea()&& BeanFlota.isBotonLuzFueraArea())
				|| luminosoEstadoLibreSinLuz)
				&& !getEstadoTaxiController().isServicioADedo()
				&& queremosLuminoso
				&& !getEstadoTaxiController().isAPagar();

		
		return isLuminoso;
		
	}	
	
    
    /**
     * Besides restoring the default brightness, it clears both sent flags, which lets sendSOS and
     * sendTaxisAqui send again.
     */
    private void defaultBrightness() {
    	WindowManager.LayoutParams layout = activity.getWindow().getAttributes();
    	layout.screenBrightness = BACKLIGHT_DEFAULT_VALUE;
    	activity.getWindow().setAttributes(layout);    	
    	sendSMSSOS = false;
    	sendSMSTaxisAqui = false;
    }

    
    /**
     * Dims the window while leaving the sent flags as they are, so the SOS guard holds during the
     * dimmed period.
     */
    private void middleBrightness(){
    	WindowManager.LayoutParams layout = activity.getWindow().getAttributes();
    	layout.screenBrightness = BACKLIGHT_SOS_VALUE;
    	activity.getWindow().setAttributes(layout);            	
    }
    
    
    /**
     * With SOS active, the screen stays dim until the deactivation time and then returns to
     * default. For example, an SOS at t stays dim at a refresh at t+10 s and is restored, with
     * sending re-enabled, at t+31 s.
     */
    public void configureBrightness() {
    	if (sosBrightness) {
    		if (horaDesactivacionSOS.before(new Date(System.currentTimeMillis()))) {
    			defaultBrightness();
    		}else{
    			middleBrightness();
    		}
    	}else{
    		defaultBrightness();
    	}
    	// The taxis-aqui flag is cleared once its 30 s have passed or when it was never set.
    	if (horaDesactivacionTaxisAqui == null 
    			|| horaDesactivacionTaxisAqui.before(new Date(System.currentTimeMillis()))) {
    		sendSMSTaxisAqui = false;
    	} 
	}
    
	/**
	 * Como sendTaxisAqui, pero sin aviso: envía una vez por SMS la posición y el número de taxista al
	 * teléfono de SOS y baja el brillo de la pantalla durante 30 s.
	 */
	public void sendSOS(){
		// The guard is the result of SMS.send, so a failed send leaves it false and the next press
		// tries again. The body lists longitude before latitude.
		if (!sendSMSSOS) {
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.SECOND, 30);
			horaDesactivacionSOS = cal.getTime();
			sosBrightness = true;
			String body = ("SOS EN POSICION (" + getAplicacion().getLocation().getLongitude() + "," + getAplicacion().getLocation().getLatitude() + ") NUM TAXISTA " + getAplicacion().getNumeroTaxi());
			sendSMSSOS = new SMS().send(activity, TELEFONO_SOS, body);
			// Called right after the flag is set, so the dim branch applies at once and keeps the
			// flag.
			configureBrightness();
		}
	}
	
	/**
	 * Sends at most one request while the flag holds. It first shows a 5-unit full-mode alert with
	 * sound that is started from the application context, not for a result. The coordinates go
	 * longitude first.
	 */
	public void sendTaxisAqui() {
		
		if (!sendSMSTaxisAqui) {
	    	Calendar cal = Calendar.getInstance();     	
	    	cal.setTimeInMillis(System.currentTimeMillis());
	 		cal.add(Calendar.SECOND,30);
	    	horaDesactivacionTaxisAqui = cal.getTime();

	    	String to = TELEFONO_SOS;
			String body = ("SOLICITUD SERVICIOS TAXI EN POSICION (" + getAplicacion().getLocation().getLongitude() + "," + getAplicacion().getLocation().getLatitude() + ") NUM TAXISTA "+getAplicacion().getNumeroTaxi());
	
	    	
			aviso(getString(R.string.informacion), "TAXIS AQUÍ", 5, true, false, true);
			
			sendSMSTaxisAqui = new SMS().send(activity, to, body); 
			
			configureBrightness();
	    }
	}

	/**
	 * When visible, it opens the full cancellation screen for a result with code 9. Otherwise it
	 * posts the popup variant, which plays the alert sound and starts from the application
	 * context.
	 */
	public void informarAnulacion() {
    	if (isActivityVisible()) {    		
    		Intent avisoIntent= new Intent(activity,InformarAnulacionServicio.class);
    		activity.startActivityForResult(avisoIntent,9);
    	} else {
			Intent avisoIntent= new Intent(activity,PopupInformarAnulacionServicio.class);
			avisoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.runOnUiThread(new DialogRunnable(aplicacion, avisoIntent, 0)); 
    	}
	}
	
	/**
	 * The same screen is used on both paths; only the launch differs, as a result with code 9 or a
	 * new task posted through DialogRunnable.
	 */
	public void aceptarServicio() {
		
    	if (isActivityVisible()) {    		
			Log.w(TAG, "AceptarServicio activity visible");

    		Intent avisoIntent= new Intent(activity,AceptarServicio.class);
    		activity.startActivityForResult(avisoIntent,9);
    	} else {
			Log.w(TAG, "aceptar servicio action "+"AceptarServicio activity no visible ");
			Intent avisoIntent= new Intent(activity,AceptarServicio.class);
    		avisoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    		
    		activity.runOnUiThread(new DialogRunnable(aplicacion, avisoIntent, 0));
    	}
	}

	/**
	 * Uses the notification wait time from the application variables, the normal (not full-screen)
	 * alert, activation and sound.
	 */
	public void aviso(String titulo, String descripcion) {
		aviso(titulo, descripcion, getBusinessBroker().getVariablesAplicacion().getTiempoEsperaNotificaciones().longValue(), false);
	}
	
	
	public void aviso(String titulo, String descripcion, long timeout, boolean fullMode) {
		aviso(titulo, descripcion, timeout, fullMode, true, true);
	}
	
	/**
	 * When visible, the alert is started for a result with INTENT_AVISO only if an activity is
	 * registered and activation is wanted; otherwise it starts from the application context. When
	 * hidden, a popup is posted through the registered activity's UI thread. That requires a
	 * registered activity, and activation is signalled by passing INTENT_AVISO instead of 0.
	 */
	public void aviso(String titulo, String descripcion, long timeout, boolean fullMode, boolean activacion, boolean son) {
		if (son) getAplicacion().play(PlaySoundController.SOUND_AVISO);
				
		if (isActivityVisible()) {
			Intent avisoIntent;
			// En Android 8.x siempre se usa el aviso a pantalla completa
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.P){
				avisoIntent = new Intent(aplicacion, AvisoPantallaCompleta.class);
			}else{
				avisoIntent = new Intent(aplicacion, (fullMode ? AvisoPantallaCompleta.class : Aviso.class));
			}
			avisoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			avisoIntent.putExtra(Aviso.TITULO, titulo);
			avisoIntent.putExtra(Aviso.DESCRIPCION, descripcion);
			avisoIntent.putExtra(Aviso.START_TIME, timeout);
			if (activity != null && activacion) {
				activity.startActivityForResult(avisoIntent, INTENT_AVISO);	
			}else{
				getAplicacion().getApplicationContext().startActivity(avisoIntent); 
			}
		} else {
			Intent avisoIntent;
			if (activity!=null) {
				avisoIntent = new Intent(activity, PopupAviso.class);
			} else {
				avisoIntent = new Intent(aplicacion, PopupAviso.class);
			}
			avisoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			avisoIntent.putExtra(Aviso.TITULO, titulo);
			avisoIntent.putExtra(Aviso.DESCRIPCION, descripcion);
			avisoIntent.putExtra(Aviso.START_TIME, timeout);
			activity.runOnUiThread(new DialogRunnable(aplicacion, avisoIntent, !activacion ? 0 : INTENT_AVISO)); 
		}
	}
	
	
	/**
	 * Plays the no-coverage sound. The visible path passes the full-mode extra to AvisoCobertura.
	 * The hidden path falls back to the generic popup with the Aviso keys, so the full-mode choice
	 * does not reach it there.
	 */
	private void avisoCobertura(String titulo, String descripcion, long timeout, boolean fullMode, boolean activacion, boolean son) {
		if (son) getAplicacion().play(PlaySoundController.SOUND_SIN_COBERTURA);
		
		if (isActivityVisible()) {
			Intent avisoIntent = new Intent(aplicacion, AvisoCobertura.class);
			avisoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			avisoIntent.putExtra(AvisoCobertura.TITULO, titulo);
			avisoIntent.putExtra(AvisoCobertura.DESCRIPCION, descripcion);
			avisoIntent.putExtra(AvisoCobertura.START_TIME, timeout);
			avisoIntent.putExtra(AvisoCobertura.FULL_MODE, fullMode);
			if (activity != null && activacion) {
				activity.startActivityForResult(avisoIntent, INTENT_AVISO);	
			}else{
				getAplicacion().getApplicationContext().startActivity(avisoIntent); 
			}
		} else {
			Intent avisoIntent;
			if(activity != null){
				avisoIntent = new Intent(activity, PopupAviso.class);
			}else{
				avisoIntent = new Intent(aplicacion, PopupAviso.class);
			}
			avisoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			avisoIntent.putExtra(Aviso.TITULO, titulo);
			avisoIntent.putExtra(Aviso.DESCRIPCION, descripcion);
			avisoIntent.putExtra(Aviso.START_TIME, timeout);
			activity.runOnUiThread(new DialogRunnable(aplicacion, avisoIntent, !activacion ? 0 : INTENT_AVISO)); 
		}
	}

	
	/**
	 * requestWindowFeature only takes effect before the activity sets its content view, so this
	 * must be called early in the activity's creation.
	 */
	public void configureActivity(Activity activity) {
	    activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    
		getAplicacion().configureLocale();
    }

	public void configureCabeceraPie(Activity activity) {

		if (activity != null) {
			registerActivity(activity);
			configureCabeceraPie();
		}
	}
	
	/**
	 * Window brightness values: defaultBrightness applies the first, and middleBrightness applies
	 * the lower SOS value.
	 */
	private static final float BACKLIGHT_DEFAULT_VALUE = 2.0f;
	
	private static final float BACKLIGHT_SOS_VALUE = 0.1f;


	/**
	 * The click sound plays on every call, but the background is wrapped only once, marked by the
	 * "effect" tag. The pressed state shows a transparent drawable and the other states reuse the
	 * original. The empty state set is added last because a StateListDrawable uses the first
	 * matching entry.
	 */
	public void buttonEffect(View button) {
	    if (button != null) {
	    	button.playSoundEffect(SoundEffectConstants.CLICK);
	        if (button.getTag() == null || !button.getTag().equals("effect")) {
	            button.setTag("effect");
	            StateListDrawable slDraw = new StateListDrawable();
	            slDraw.addState(new int[] {android.R.attr.state_focused}, button.getBackground());
	            slDraw.addState(new int[] {android.R.attr.state_selected}, button.getBackground());
	            slDraw.addState(new int[] {android.R.attr.state_pressed}, 
	            		getAplicacion().getResources().getDrawable(R.drawable.transparent));
	            slDraw.addState(new int[] {}, button.getBackground());
	            button.setBackground(slDraw);
	        }
	    }
	}

	/**
	 * isAssignableFrom here is true when the registered activity's class is the named class or a
	 * superclass of it, so screens are recognised by class, not by instance.
	 */
	public boolean isParadasActivity() {
		return activity != null 
				&& activity.getClass().isAssignableFrom(Paradas.class);
	}
	
	/**
	 * Any Throwable while resolving the class counts as not being on that screen.
	 */
	public boolean isMapaTaxisLibresActivity() {
		try{
			return activity != null 
					&& activity.getClass().isAssignableFrom(MapaTaxisLibresCercalia.class);
		}catch(Throwable ex){
			return false;
		}
	}


	/**
	 * The full-screen alert also counts as an emergency screen, so it gets the emergency header
	 * colour.
	 */
	public boolean isLlamarEmergenciaActivity() {
		return activity != null 
				&& (activity.getClass().isAssignableFrom(LlamarEmergencia.class) 
						|| activity.getClass().isAssignableFrom(AvisoPantallaCompleta.class)
						);
	}
	
	public boolean isLogViewPanelActivity() {
		return activity != null 
				&& activity.getClass().isAssignableFrom(TaximeterSensorTestPanel.class);
	}
	
	/**
	 * The taximeter sensor test panel counts as a configuration screen too.
	 */
	public boolean isConfiguracionActivity() {
		return activity != null 
				&& (activity.getClass().isAssignableFrom(ConfiguracionSistema.class) 
						|| activity.getClass().isAssignableFrom(DeviceList.class) 
						|| activity.getClass().isAssignableFrom(TaximeterSensorTestPanel.class) 
						
						);
	}

	public boolean isFinalizarActivity() {
		return activity != null 
				&& (activity.getClass().isAssignableFrom(CobrarServicio.class) 
						|| activity.getClass().isAssignableFrom(CobroDigital.class) 
						|| activity.getClass().isAssignableFrom(ImprimirTicket.class)); 
	}

	public boolean isUltimosServiciosActivity() {
		return activity != null 
				&& activity.getClass().isAssignableFrom(UltimosServicios.class); 
	}

	public boolean isAnularServicioActivity() {
		return activity != null 
				&& (activity.getClass().isAssignableFrom(CancelarServicio.class) 
						|| activity.getClass().isAssignableFrom(AceptarAnulacionServicio.class));
	}

	/**
	 * Precedence: street-hail service first, then the screen type, then the taxi state. When
	 * nothing matches, the state is forced to free and the light flag is set.
	 */
	public String informacionEstadoTaxi() {
		String estado = null;
		if (getEstadoTaxiController().isAPagar()
				&& getEstadoTaxiController().isServicioADedo()) {
			estado = getString(R.string.estado_a_pagar);
		}else if (getEstadoTaxiController().isServicioADedo()) {
			
			estado = getString(R.string.estado_ocupado);
		} else if (isConfiguracionActivity()) {
			estado = getString(R.string.impresion_configuracion_impresora).toUpperCase();
		} else if (isParadasActivity()) {
			estado = getString(R.string.paradas).toUpperCase();
		} else if (isMapaTaxisLibresActivity()) {
			estado = getString(R.string.taxis_libres).toUpperCase();
		} else if (isAnularServicioActivity()) {
			estado = getString(R.string.anular_servicio).toUpperCase();
		} else if (isFinalizarActivity()) {
			estado = getString(R.string.finalizar_servicio).toUpperCase();
		} else if (isUltimosServiciosActivity()) {
			estado = getString(R.string.servicios_realizados).toUpperCase();
		} else if (getEstadoTaxiController().isDesconectado()) {
			estado = getString(R.string.estado_desconectado);
		} else if (getEstadoTaxiController().isLibre()) {
			estado = getString(R.string.estado_libre);
		} else if (getEstadoTaxiController().isFueraServicio()) {
			estado = getString(R.string.estado_fuera_servicio);
		} else if (getEstadoTaxiController().isDespachado()) {
			// An asterisk on both sides marks a dispatched, roaming or occupied state that has no
			// stored service.
			estado = (getBusinessBroker().getServicio() == null ? "*" : "")
					+ getString(R.string.estado_despachado)
	    			+ (getBusinessBroker().getServicio() == null ? "*" : "");
		} else if (getEstadoTaxiController().isEnItinerancia()) {
			estado = (getBusinessBroker().getServicio() == null ? "*" : "")
					+ getString(R.string.estado_en_itinerancia)
	    			+ (getBusinessBroker().getServicio() == null ? "*" : "");
		} else if (getEstadoTaxiController().isOcupado()) {
			estado = (getBusinessBroker().getServicio() == null ? "*" : "")
					+ getString(R.string.estado_ocupado)
	    			+ (getBusinessBroker().getServicio() == null ? "*" : "");

			// Occupied with no service and not a street hail starts a free transition with a
			// progress dialog. This happens during a header refresh, not only on a tap.
			if (estado.startsWith("*") && !getEstadoTaxiController().isServicioADedo()) {
				 pd = ProgressDialog.show(activity, "",
							getString(R.string.informar_estado_central), true, false);
				
				new PasarALibreTask(getAplicacion(),pd).execute();
			}else{
				Log.i(TAG, "actualizarEstado setOcupado");
			}

		} else if (getEstadoTaxiController().isAnulado()) {
			estado = getString(R.string.estado_anulado);
		} else if (getEstadoTaxiController().isSancionado()) {
			estado = getString(R.string.estado_sancionado);
		} else if (getEstadoTaxiController().isEnParada()) {
			estado = getString(R.string.estado_parada);
			
			// At a stop where the fleet has no light button for stops, the light is switched on
			// automatically.
			if (!BeanFlota.isBotonLuzParada()){
				getEstadoTaxiController().setLuminosoOn(true);
			}

		} else if (getEstadoTaxiController().isInfluenciaParada()) {
			estado = getString(R.string.estado_area_influencia);
		} else if (getEstadoTaxiController().isFueraArea()) {
			estado = getString(R.string.estado_fuera_area);
		} else if (getEstadoTaxiController().isPausaCuentaAtras()) {
			estado = getString(R.string.estado_pausado);
		}
		
		// Reached when no branch matched, including the pause state with no match. The state is
		// written back as free, so later calls find the free branch.
		if (estado==null){
			Log.d(TAG, "informacionEstadoTaxi, null"+getEstadoTaxiController().getEstado()+getEstadoTaxiController().getEstadoTaximetro());
			luminosoEstadoLibreSinLuz = true;
			estado = getString(R.string.estado_libre);
			getEstadoTaxiController().setEstado(EstadoTaxiController.ESTADO_LIBRE);
			Log.d(TAG, "informacionEstadoTaxi, null"+getEstadoTaxiController().getEstado()+getEstadoTaxiController().getEstadoTaximetro());
		}else{
			luminosoEstadoLibreSinLuz = false;
		}
		
		// The debug build keeps only the first two characters and appends GPS precision, satellite
		// count and provider. An "N" marks a missing filtered stop location.
		if (getAplicacion().isDebug()){
			estado = estado.substring(0,2);
			
			int lP = (int)BeanEnRadioParada.getPrecisionLocation();
			
			estado += " PRE:"+lP+" SAT:"+BeanEnRadioParada.getNumeroSatelites()+" P:"+BeanEnRadioParada.getProveedorGPS();
			
			if (BeanEnRadioParada.getLocationParadaFiltro()== null) {
				estado += "N";
			}
		}
		return estado;
	}

	private String getString(int resId) {
		return getAplicacion().getString(resId);
	}

	/**
	 * Builds a map query link for the current position, with latitude before longitude and a fixed
	 * zoom of 14.
	 */
	private String crearLinkGoogleMaps() {
        return "http://maps.google.com/?q=" 
        		+ getAplicacion().getLocation().getLatitude() 
        		+ "," 
        		+ getAplicacion().getLocation().getLongitude()
        		+ "&zoom=14";	
	}
	
	/**
	 * Returns the first front-facing camera found, or -1 when the device has none.
	 */
	private int findFrontFacingCamera() {
	    int cameraId = -1;
	    int numberOfCameras = Camera.getNumberOfCameras();
	    for (int i = 0; i < numberOfCameras; i++) {
	        CameraInfo info = new CameraInfo();
	        Camera.getCameraInfo(i, info);
	        if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
	            Log.i(TAG, "Camera found : " + i);
	            cameraId = i;
	            break;
	        }
	    }
	    return cameraId;
	}
	
	
		/**
		 * Keeps the size with the smallest pixel area. For example, 640x480 (307200) against
		 * 320x240 (76800) keeps 320x240; ties keep the earlier size. It returns null for an empty
		 * list.
		 */
		private Size getSmallestPictureSize(Camera.Parameters parameters) {
		    Size result=null;
		    for (Size size : parameters.getSupportedPictureSizes()) {
		        if (result==null) {
		            result=size;
		        }
		        else {
		             int resultArea=result.width*result.height;
		             int newArea=size.width*size.height;
		             if (newArea < resultArea) result=size;
		        }
		    }
		    return result;
		}
	
    private TaxiApplication getAplicacion() {
    	return aplicacion;
    }

    private EstadoTaxiController getEstadoTaxiController() {
    	return getAplicacion().getEstadoTaxiController();
    }
    
    private BusinessBroker getBusinessBroker() {
    	return getAplicacion().getBusinessBroker();
    }
    
    private CoreConnector getCoreConnector() {
    	return getAplicacion().getCoreConnector();
    }
    
    /**
     * Any density not listed, or the absence of a registered activity, reports "high", and
     * isHighDensity is then true.
     */
    public String informarDensidad(){
    	String density = "high";
        DisplayMetrics metrics = new DisplayMetrics();
        
        if (activity!=null) {
        	activity.getWindowManager().getDefaultDisplay().getMetrics( metrics );
        	switch( metrics.densityDpi ) {
    	        case DisplayMetrics.DENSITY_HIGH:
    	        	density="high";
    		        break;
    	        case DisplayMetrics.DENSITY_MEDIUM:
    	        	density="medium";
    		        break;
    	        case DisplayMetrics.DENSITY_LOW:
    	        	density="low";
    		        break;
    	        case DisplayMetrics.DENSITY_XHIGH:
    	            density="xhigh";
    		        break;
         	}
        }
        
        return density;
    }
   
    public boolean isHighDensity(){
    	return informarDensidad().equals("high");
    }

	/**
	 * Sets fixed widths in pixels on the header views. Every listed view must exist in the layout,
	 * or the lookup returns null.
	 */
	private void adaptarDensidad() {
    	activity.findViewById(R.id.imgSos).getLayoutParams().width = 111;
    	activity.findViewById(R.id.txtReloj).getLayoutParams().width = 87;
    	activity.findViewById(R.id.btnAvisoMensaje).getLayoutParams().width = 49;
    	activity.findViewById(R.id.btnNumeroMensajes).getLayoutParams().width = 18;
    	activity.findViewById(R.id.imgGPS).getLayoutParams().width = 49;
    	activity.findViewById(R.id.imgSignal).getLayoutParams().width = 49;
    	activity.findViewById(R.id.imgBattery).getLayoutParams().width = 49;
    	activity.findViewById(R.id.imgBluetooth).getLayoutParams().width = 49;
    	activity.findViewById(R.id.imgLuz).getLayoutParams().width = 161;
    	activity.findViewById(R.id.imgExit).getLayoutParams().width = 49;
    	activity.findViewById(R.id.txtEstado).getLayoutParams().width = 293;
		activity.findViewById(R.id.imgTaxisAqui).getLayoutParams().width = 111;
	}


	public void ocultarNumeroLlamada() {
	}
	
	
	public void quitarOcultacionNumeroLlamada() {
	}
	
	
	
	/**
	 * Setting the paused flag stops the notification-collapse loop at its next scheduled run.
	 */
	public void setPaused() {
    	isPaused = true;
    	
    	if (getAplicacion().hayLlamada()) {
			ocultarNumeroLlamada();
    	}

    }
    
    /**
     * Resuming does not restart the collapse loop; collapseNow has to be called again for that.
     */
    public void setResumed() {
    	isPaused = false;
    	
    	quitarOcultacionNumeroLlamada();
    	if (getAplicacion() != null) getAplicacion().setCalling(false);
    }
public void setAllowExecution (boolean allowExecution) {
    	
    	this.allowExecution = allowExecution;		
	}
	
	
  	public void setCurrentFocus(boolean currentFocus) {
  		this.currentFocus = currentFocus;
  	}


	/**
	 * Returns -1 when no activity is registered.
	 */
	public int getTaskId() {
		return activity != null ? activity.getTaskId() : -1;
	}
	
	
    public void setShowSplah(boolean showSplash) {
    	this.showSplah = showSplash;
    }
    
    
    public boolean isShowSplah() {
    	return showSplah;
    }
	

	/**
	 * Lists the sensor service broadcasts that screens react to; the caller registers the receiver
	 * with this filter.
	 */
	public IntentFilter createIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
    			intentFilter.addAction(SensoresService.ACTION_CAMBIO_ESTADO_TAXISTA);
    			intentFilter.addAction(SensoresService.ACTION_ACEPTAR_SERVICIO);
    			intentFilter.addAction(SensoresService.ACTION_ACEPTAR_PARADA);
    			intentFilter.addAction(SensoresService.ACTION_CAMBIO_SITUACION);
    			intentFilter.addAction(SensoresService.ACTION_CAMBIO_ESTADO_TAXIMETRO);
    			intentFilter.addAction(SensoresService.ACTION_CONSULTAR_ESTADO_TAXIMETRO);
    			intentFilter.addAction(SensoresService.ACTION_RECIBIR_RESULTADO_TAXIMETRO);
            	intentFilter.addAction(SensoresService.ACTION_IMPRESION_COMPLETADA);
				
        return intentFilter;
	}

	public void setSettings(boolean settings) {
		this.settings = settings;
	}
	
	
	public boolean isSettings() {
		return settings;
	}

	
	public void setMoveWithHome(boolean moveWithHome) {
		this.moveWithHome = moveWithHome;
	}
	
	
	/**
	 * True only when the home screen is running, moving with home is enabled, there is no call and
	 * the app is visible.
	 */
	public boolean moveWithHome() {
		return DetectHomeScreen.isHomeRunning(getAplicacion().getApplicationContext()) 
					&& moveWithHome
					&& ! getAplicacion().hayLlamada()
					&& isActivityVisible();
	}
	
	// Cierra periódicamente el panel de notificaciones (por reflexión) mientras la actividad no tenga el foco
	public void collapseNow() {
    	// Runs every 300 ms while the activity has neither focus nor a paused state. The runnable
    	// reposts itself only after re-checking both flags, so gaining focus or pausing ends the
    	// loop.
    	if (collapseNotificationHandler == null) {
    		collapseNotificationHandler = new Handler(Looper.myLooper()); 
    	}
    	
    	if (!currentFocus && !isPaused) {
    		collapseNotificationHandler.postDelayed(new Runnable() {
				@Override 
		        public void run() {
		        	if (activity != null) {
			            Object statusBarService = activity.getSystemService("statusbar");
			            Class<?> statusbarManager = null;
			            
			            try {
			                statusbarManager = Class.forName("android.app.StatusBarManager");
			            } catch (ClassNotFoundException e) {
			                e.printStackTrace();
			            }
			            
			            Method collapseStatusBar = null;
			            
			            try {
			            	// Above API level 16 the method is "collapsePanels", on older releases
			            	// "collapse". A reflection failure is printed and skipped, and the
			            	// loop still reposts.
			            	if (statusbarManager != null && android.os.Build.VERSION.SDK_INT > 16) {
			            		collapseStatusBar = statusbarManager.getMethod("collapsePanels");
			            	} else if (statusbarManager != null) {
			            		collapseStatusBar = statusbarManager.getMethod("collapse");
			            	}
			            } catch (NoSuchMethodException e) {
			            	e.printStackTrace();
			            }
			            
			            if (collapseStatusBar != null) collapseStatusBar.setAccessible(true);
	
			            try {
			                if (collapseStatusBar != null) collapseStatusBar.invoke(statusBarService);
			            } catch (IllegalArgumentException e) {
			                e.printStackTrace();
			            } catch (IllegalAccessException e) {
			                e.printStackTrace();
			            } catch (InvocationTargetException e) {
			                e.printStackTrace();
			            }
						
						if (!currentFocus && !isPaused) {
							collapseNotificationHandler.postDelayed(this, 300L);
						}
		        	}
		        }
		        }, 300L);
    	}
	}

	public void desbloquear() {
		if (getAplicacion().isDebug()) {
			enviarErrorBloqueoTerminal();
		} else {
			enviarErrorBloqueoTerminal();
		}
	}
	
	
	/**
	 * Runs only when no execution error is recorded and the app is not in debug mode. It stores a
	 * "BLOCK" error with the screen class, the taxi number (or the IMEI when no number is set) and
	 * the app version. A persistence failure rolls the transaction back, and any other exception
	 * is logged.
	 */
	private void enviarErrorBloqueoTerminal() {
    	if (!getAplicacion().hayErrorEjecucion() && !getAplicacion().isDebug()) { 
    		try {
    	        PackageInfo pInfo = getAplicacion().getPackageManager().getPackageInfo(getAplicacion().getPackageName(), 0);
    	        StringBuffer excepcion = new StringBuffer(activity != null ? activity.getClass().getCanonicalName() : "");

    	        excepcion.append("\r" + (getAplicacion().getNumeroTaxi() != null ? "Número Taxi : " + getAplicacion().getNumeroTaxi() : "IMEI : " + getAplicacion().getImei()));
    	        excepcion.append("\rVersión : " + pInfo.versionName);
		    	info.jalvorix.taxi.persist.misc.Error error = (info.jalvorix.taxi.persist.misc.Error)TaxiApplication.getWorkspace().newEntity("error");
		    	error.setCodigo("BLOCK");
		    	error.setDescripcion("Error de bloqueo");
		    	
		    	error.setExcepcion(excepcion);
		    	TaxiApplication.getWorkspace().beginTransaction();
		    	try {
		    		TaxiApplication.getWorkspace().store("error", error);
					TaxiApplication.getWorkspace().commit();
				} catch (PersistenceException ex) {
					TaxiApplication.getWorkspace().rollback();
					ex.printStackTrace();
				}
    		} catch(Exception e) {
    	          Log.e("Error Sender", "Error al enviar el correo", e);
    		}
    	}		
	}


	/**
	 * Resets the taximeter link in a fixed order: optional sensor service restart, printer
	 * disconnect, taximeter disconnect, taximeter connect, printer connect. Short sleeps separate
	 * the steps.
	 */
	private class ReconectarBT extends AsyncTask<Object, String, String> {
		String tipo = "";
		
		public ReconectarBT(String string) {
			tipo = string;
			
			// On A32 devices the type becomes "A32" whatever the caller passed, which adds a 1 s
			// wait to each pause.
			if (getBusinessBroker().getVariablesAplicacion().getTipoDispositivo() == Taximetro.A32){
				tipo = "A32";
			}
		}

		/**
		 * Runs on the UI thread before the background work, so the reconnecting flag is visible to
		 * the next header refresh.
		 */
		protected void onPreExecute(){
			reconectandoBT = true;
		}
		
	    /**
	     * Sleep totals: other devices 0.9 s. The Hale adds 2 s of service restart, 2.9 s in all.
	     * An A32 waits 3 × (300 + 1000) ms = 3.9 s. The printer is skipped on BOX_LITE, and errors
	     * while reconnecting it are ignored.
	     */
	    @Override
	    protected String doInBackground(Object... params) {
	    	
	    	if(tipo.equals("hale")){
				getAplicacion().getBaseContext().stopService(new Intent(aplicacion, SensoresService.class));
				
				try {
					Thread.sleep(1 * 1000);
				} catch (Exception e) {
				}	
	    		
				getAplicacion().getApplicationContext().startService(new Intent(aplicacion, SensoresService.class));
				
				try {
					Thread.sleep(1 * 1000);
				} catch (Exception e) {
				}	
	    	}
	    	
	    	if (getBusinessBroker().getVariablesAplicacion().getTipoDispositivo() != Taximetro.BOX_LITE) {
	    		aplicacion.disconnectPrinter();
	    		Log.w(TAG, "desconexion de impresora");
	    	}
	    	
			try {
				Thread.sleep(1*300);
				if (tipo.equals("A32")) Thread.sleep(1*1000);
			}catch (InterruptedException e1) {
				Log.w(TAG, "fallo durmiendo hilo reconexión paso 1-2");
			}
	    	
			aplicacion.disconnectTaximeter();
			Log.w(TAG, "desconexion de taximetro");
			
			try {
				Thread.sleep(1*300);
				if (tipo.equals("A32")) Thread.sleep(1*1000);
			}catch (InterruptedException e1) {
				Log.w(TAG, "fallo durmiendo hilo reconexión paso 2-3");
			}
			
			aplicacion.connectTaximeter();
			Log.w(TAG, "conexion de taximetro");

			try {
				Thread.sleep(1*300);
				if (tipo.equals("A32")) Thread.sleep(1*1000);
			}catch (InterruptedException e1) {
				Log.w(TAG, "fallo durmiendo hilo reconexión paso 2-3");
			}
			
			try{
				if (getBusinessBroker().getVariablesAplicacion().getTipoDispositivo() != Taximetro.BOX_LITE){
					aplicacion.connectPrinter();
					Log.w(TAG, "conexion de impresora");
				}
			}catch (Exception ex){}
						
	        return null;
	    }
	    /**
	     * Clears the flag so later header refreshes may start a new reconnection.
	     */
	    @Override
	    protected void onPostExecute(String result){
			Log.d("ActivityControler", "load verificamos conectividadBT Y no tenemos + 6 llamamos aplicacion.connectTaximeter FINALIZADO");
			reconectandoBT = false;
	    }
	}

}
