package info.jalvorix.taxi;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import info.jalvorix.taxi.business.BusinessBroker;
import info.jalvorix.taxi.business.EstadoTaxiController;
import info.jalvorix.taxi.comunicaciones.CoreConnector;
import info.jalvorix.taxi.persist.BeanFlota;
import info.jalvorix.taxi.persist.Preferencias;
import info.jalvorix.taxi.persist.Workspace;
import info.jalvorix.taxi.service.SensoresService;
import info.jalvorix.taxi.ui.ActivityController;
import info.jalvorix.taxi.util.NetworkChangeReceiver;
import info.jalvorix.taxi.util.error.ErrorSender;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.maps.GeoPoint;
import info.jalvorix.taxi.util.media.PlaySoundController;

import java.util.Locale;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.annotation.ReportsCrashes;

import zalraVik.Utilities.Tools;

/**
 * Aplicación: crea y mantiene los controladores, la base de datos, la conexión con la central y el
 * servicio de sensores (taxímetro, impresora, GPS, batería), la ubicación actual y el idioma.
 * <p>
 * Algunas clases crean instancias propias con new TaxiApplication(); lo que leen de ellas (el
 * workspace, el importe mínimo, el luminoso) es estático.
 */
@ReportsCrashes(formKey = "")
public class TaxiApplication extends Application {

	private static final String TAG = "TaxiApplication";

	/** Nivel de batería (%) por debajo del cual se muestra el aviso en la cabecera. */
	private static final int NIVEL_BATERIA_BAJO = 15;

	/** Tipos de localización: 0 posición del GPS, 1 posición manual (depuración). */
	private static final CharSequence[] UBICACIONES_MANUALES = { "GPS", "Manual" };

	private static final boolean A32_DEBUG = false;
	private static final boolean DEMO_PUBLICIDAD = false;

	/** Existe desde el principio para que isClose() se pueda consultar antes de onCreate. */
	private static final Workspace workspace = new Workspace();

	/** Luminoso encendido al empezar, como lo deja EstadoTaxiController */
	private static boolean luminosoOn = true;

	private Preferencias preferencias;
	private BusinessBroker businessBroker;
	private EstadoTaxiController estadoTaxiController;
	private ActivityController activityController;
	private CoreConnector coreConnector;
	private PlaySoundController playSoundController;

	private SensoresService sensoresService;
	private NetworkChangeReceiver networkChangeReceiver;

	private Location location;
	private int tipoLocalizacion = 0;
	private String locale;
	private String imei;

	private boolean terminate;
	private boolean errorEjecucion;
	private boolean calling;
	private boolean asyncTaskRunning;

	private final ServiceConnection sensoresConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			if (binder instanceof SensoresService.SensoresServiceBinder) {
				sensoresService = ((SensoresService.SensoresServiceBinder) binder).getService();
				sensoresService.init();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			sensoresService = null;
		}
	};

	/**
	 * Abre la base de datos, crea los controladores (sólo la primera vez), escucha los cambios de
	 * red y arranca el servicio de sensores. Main la vuelve a llamar si la base de datos está
	 * cerrada tras onTerminate.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		terminate = false;

		workspace.setContext(this);

		if (preferencias == null) {
			preferencias = new Preferencias(this);
			businessBroker = new BusinessBroker(this);
			estadoTaxiController = new EstadoTaxiController(this);
			activityController = new ActivityController(this);
			coreConnector = new CoreConnector(this);
		}
		/* ACRA una vez por proceso (su manejador de errores no se encadena consigo mismo); los informes, a ErrorSender */
		if (ACRA.getConfig() == null)
			ACRA.init(this);
		ErrorReporter.getInstance().setReportSender(new ErrorSender(this, getNumeroTaxi()));
		playSoundController = new PlaySoundController(this, getImei());

		NetworkChangeReceiver.hayConectividad = Tools.isOnline(this);
		networkChangeReceiver = new NetworkChangeReceiver();
		registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		bindService(new Intent(this, SensoresService.class), sensoresConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Cierra la aplicación: para los sensores, deja de escuchar la red y cierra la base de datos.
	 */
	@Override
	public void onTerminate() {
		if (!terminate) {
			terminate = true;
			Log.i(TAG, "Finalizando aplicación");
			if (sensoresService != null) {
				sensoresService.terminate();
				sensoresService = null;
			}
			try {
				unbindService(sensoresConnection);
			} catch (IllegalArgumentException e) {
				// El servicio no estaba enlazado.
			}
			if (networkChangeReceiver != null) {
				unregisterReceiver(networkChangeReceiver);
				networkChangeReceiver = null;
			}
			if (playSoundController != null) {
				playSoundController.release();
				playSoundController = null;
			}
			if (activityController != null) {
				activityController.release(true);
			}
			workspace.close();
		}
		super.onTerminate();
	}

	public boolean isTerminate() {
		return terminate;
	}

	// ------------------------------------------------------------------
	// Controladores
	// ------------------------------------------------------------------

	public static Workspace getWorkspace() {
		return workspace;
	}

	public Preferencias getPreferencias() {
		return preferencias;
	}

	public BusinessBroker getBusinessBroker() {
		return businessBroker;
	}

	public EstadoTaxiController getEstadoTaxiController() {
		return estadoTaxiController;
	}

	public ActivityController getActivityController() {
		return activityController;
	}

	public CoreConnector getCoreConnector() {
		return coreConnector;
	}

	// ------------------------------------------------------------------
	// Ubicación
	// ------------------------------------------------------------------

	/**
	 * Posición actual. Con la posición manual elegida, o mientras no hay ninguna posición del GPS,
	 * la última guardada en las variables de la aplicación.
	 */
	public Location getLocation() {
		if (tipoLocalizacion != 0 || location == null) {
			return getManualLocation();
		}
		return location;
	}

	/**
	 * Nueva posición: se graba (recorrido del turno y del servicio) antes de sustituir la anterior,
	 * y se avisa a la pantalla activa (CAMBIO_SITUACION).
	 */
	public void setLocation(Location location) {
		if (location != null) {
			getBusinessBroker().grabarPosicion(location);
			this.location = location;
			sendAction(SensoresService.ACTION_CAMBIO_SITUACION);
		}
	}

	/**
	 * Última posición guardada (BusinessBroker.grabarPosicion la guarda en cada cambio).
	 */
	public Location getManualLocation() {
		return getBusinessBroker().getVariablesAplicacion().getLocation();
	}

	/**
	 * @return true mientras el GPS no ha dado ninguna posición.
	 */
	public boolean isLocationNull() {
		return location == null;
	}

	public double getLatitud() {
		return getLocation().getLatitude();
	}

	public double getLongitud() {
		return getLocation().getLongitude();
	}

	/**
	 * Posición actual en microgrados, o null si el GPS no ha dado ninguna.
	 */
	public GeoPoint getGeoPoint() {
		if (isLocationNull()) {
			return null;
		}
		return new GeoPoint((int) (getLatitud() * 1E6), (int) (getLongitud() * 1E6));
	}

	public int getTipoLocalizacion() {
		return tipoLocalizacion;
	}

	public void setTipoLocalizacion(int tipoLocalizacion) {
		this.tipoLocalizacion = tipoLocalizacion;
	}

	public CharSequence[] getUbicacionesManuales() {
		return UBICACIONES_MANUALES;
	}

	public void changeDelay(long delay) {
		if (sensoresService != null) {
			sensoresService.changeDelay(delay);
		}
	}

	public boolean getKalmanFilter() {
		if (sensoresService != null) {
			return sensoresService.getKalmanFilter();
		}
		return Boolean.TRUE.equals(getBusinessBroker().getVariablesAplicacion().getFiltroKalman());
	}

	public void setKalmanFilter(boolean filtroKalman) {
		if (sensoresService != null) {
			sensoresService.setKalmanFilter(filtroKalman);
		}
	}

	public boolean isGPSActive() {
		return sensoresService != null && sensoresService.isGPSActive();
	}

	/**
	 * Sólo con una lectura válida (0-100) de la batería; 200 (sin lectura) y -1 no cuentan.
	 */
	public boolean isLowBattery() {
		int nivel = sensoresService != null ? sensoresService.batteryLevel() : 200;
		return nivel >= 0 && nivel <= NIVEL_BATERIA_BAJO;
	}

	// ------------------------------------------------------------------
	// Taxímetro e impresora (servicio de sensores)
	// ------------------------------------------------------------------

	public void connectTaximeter() {
		if (sensoresService != null) {
			sensoresService.loadTaximeterControl();
		}
	}

	public void disconnectTaximeter() {
		if (sensoresService != null) {
			sensoresService.unloadTaximeterControl();
		}
	}

	public void connectPrinter() {
		if (sensoresService != null) {
			sensoresService.loadPrinterControl();
		}
	}

	public void disconnectPrinter() {
		if (sensoresService != null) {
			sensoresService.unloadPrinterControl();
		}
	}

	public boolean isTaximeterConnected() {
		return sensoresService != null && sensoresService.isTaximeterConnected();
	}

	/**
	 * @return true si hay un taxímetro configurado y no está conectado.
	 */
	public boolean isNotTaximeterConnected() {
		return getBusinessBroker().getVariablesAplicacion().isTaximeter() && !isTaximeterConnected();
	}

	public boolean hasTaximeterConnected() {
		return isTaximeterConnected();
	}

	public boolean hasLiteTaximeterConnected() {
		return isTaximeterConnected() && getBusinessBroker().getVariablesAplicacion().isLiteTaximeter();
	}

	public boolean hasBoxTaximeterConnected() {
		return isTaximeterConnected() && getBusinessBroker().getVariablesAplicacion().isBoxTaximeter();
	}

	/*
	 * Sin servicio de sensores se responde como SensoresService sin taxímetro.
	 */

	public boolean enabledCobrarButton() {
		return sensoresService == null || sensoresService.enabledCobrarButton();
	}

	public boolean enabledDistanciaServicio() {
		return sensoresService == null || sensoresService.enabledDistanciaServicio();
	}

	public boolean enabledImprimirButton() {
		return sensoresService != null && sensoresService.enabledImprimirButton();
	}

	public boolean enabledLibreOcupadoButton() {
		return sensoresService == null || sensoresService.enabledOcupadoButton();
	}

	public String[] taximeterSensorCommands() {
		return sensoresService != null ? sensoresService.taximeterSensorCommands() : null;
	}

	public void taximeterSensorSend(String mensaje) {
		if (sensoresService != null) {
			sensoresService.taximeterSensorSend(mensaje);
		}
	}

	public Object taximeterSensorVersion() {
		return sensoresService != null ? sensoresService.taximeterSensorVersion() : "N/C";
	}

	public void print(String titulo, String buff) {
		if (sensoresService != null) {
			sensoresService.print(titulo, buff);
		}
	}

	/**
	 * Difunde un evento a la pantalla activa (SensoresReceiver).
	 */
	public void sendAction(String accion) {
		if (sensoresService != null) {
			sensoresService.sendAction(accion);
		} else if (accion != null) {
			sendBroadcast(new Intent(accion));
		}
	}

	/**
	 * Difunde un evento con sus datos: acción, extra "data" y extra "ok", en ese orden.
	 */
	public void sendAction(String[] accion) {
		if (sensoresService != null) {
			sensoresService.sendAction(accion);
		} else if (accion != null) {
			Intent intent = new Intent(accion[0]);
			if (accion.length > 1 && accion[1] != null) {
				intent.putExtra("data", accion[1]);
			}
			if (accion.length > 2 && accion[2] != null) {
				intent.putExtra("ok", accion[2]);
			}
			sendBroadcast(intent);
		}
	}

	// ------------------------------------------------------------------
	// Sonido e idioma
	// ------------------------------------------------------------------

	/**
	 * @param sonido uno de los PlaySoundController.SOUND_*
	 */
	public void play(int sonido) {
		if (playSoundController != null) {
			playSoundController.play(sonido, getLocale());
		}
	}

	public void adjustVolume() {
		if (playSoundController != null) {
			playSoundController.adjustVolume();
		}
	}

	/**
	 * @return "es", "ca" o null si aún no se ha elegido idioma.
	 */
	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	/**
	 * Aplica el idioma elegido a los recursos. Se llama antes de cada setContentView.
	 */
	@SuppressWarnings("deprecation")
	public void configureLocale() {
		if (locale != null) {
			Locale loc = new Locale(locale);
			Locale.setDefault(loc);
			Configuration config = new Configuration(getResources().getConfiguration());
			config.setLocale(loc);
			getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		}
	}

	// ------------------------------------------------------------------
	// Datos del taxi
	// ------------------------------------------------------------------

	/**
	 * Identificador del dispositivo, sólo dígitos (Login lo multiplica como número).
	 */
	public String getImei() {
		if (imei == null) {
			try {
				imei = Tools.getDeviceId(this);
			} catch (RuntimeException e) {
				Log.w(TAG, "Sin identificador de dispositivo");
				imei = Tools.MY_IMEI;
			}
		}
		return imei;
	}

	public String getNumeroTaxi() {
		return getPreferencias().getNumeroTaxi();
	}

	public String getUsuario() {
		return getPreferencias().getUsuario();
	}

	/**
	 * Número de mensajes guardados (BusinessBroker.getUltimoMensaje lo actualiza).
	 */
	public int getNumeroMensajes() {
		try {
			return Integer.parseInt(getPreferencias().getNUMERO_MENSAJES());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public Double getImporteMinimoCarrera() {
		return BeanFlota.getImporteMinimo();
	}

	public boolean isLuminosoOn() {
		return luminosoOn;
	}

	public void setLuminosoOn(boolean luminosoOn) {
		TaxiApplication.luminosoOn = luminosoOn;
	}

	// ------------------------------------------------------------------
	// Estado de la aplicación
	// ------------------------------------------------------------------

	/**
	 * @return true si la aplicación es depurable (posición manual, datos en la cabecera, sin
	 *         comprobar actualizaciones).
	 */
	public boolean isDebug() {
		return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public boolean isA32Debug() {
		return A32_DEBUG;
	}

	public boolean isDemoPublicidad() {
		return DEMO_PUBLICIDAD;
	}

	public boolean hayErrorEjecucion() {
		return errorEjecucion;
	}

	/**
	 * Tras informar de un error de ejecución: si había sesión se marca para que Login vuelva a
	 * conectar al arrancar (Preferencias.getError), y se cierra la aplicación.
	 */
	public void cerrarPorError() {
		errorEjecucion = true;
		if (getEstadoTaxiController() != null && !getEstadoTaxiController().isDesconectado()) {
			getPreferencias().setError("ERROR");
		}
		onTerminate();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public void releaseError() {
		errorEjecucion = false;
		getPreferencias().setError(null);
	}

	public boolean hayLlamada() {
		return calling;
	}

	public void setCalling(boolean calling) {
		this.calling = calling;
	}

	public void setAsyncTaskRunning(boolean asyncTaskRunning) {
		this.asyncTaskRunning = asyncTaskRunning;
	}

	/* Las llama el hilo del taxímetro; el brillo de la ventana sólo se cambia en el hilo principal */
	public void sendSOS() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				getActivityController().sendSOS();
			}
		});
	}

	public void sendTaxisAqui() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				getActivityController().sendTaxisAqui();
			}
		});
	}

}
