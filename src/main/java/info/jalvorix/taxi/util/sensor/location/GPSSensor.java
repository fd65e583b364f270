package info.jalvorix.taxi.util.sensor.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import info.jalvorix.taxi.TaxiApplication;
import info.jalvorix.taxi.service.SensoresService;
import info.jalvorix.taxi.util.BeanEnRadioParada;
import info.jalvorix.taxi.util.error.Log;

/**
 * Sensor de posición. Recibe las posiciones del LocationManager (GPS y red), las filtra con un
 * filtro de Kalman si está activado y un hilo de ubicación entrega la última a la aplicación
 * cada cierto tiempo (delay). Con una ubicación manual elegida (tipo de localización distinto de
 * 0) las posiciones del GPS no se entregan.
 */
public class GPSSensor implements LocationListener {

	private static final String TAG = "GPSSensor";

	/** Delay por defecto del hilo de ubicación, en milisegundos. */
	private static final long DELAY_DEFECTO = 5000;
	/** Intervalo mínimo pedido al LocationManager entre posiciones, en milisegundos. */
	private static final long INTERVALO_LOCALIZACION = 1000;
	/** Sin posiciones durante este tiempo (ms) el GPS se considera inactivo. */
	private static final long TIEMPO_MAXIMO_SIN_POSICION = 30000;
	/** Metros por segundo en que crece la incertidumbre del filtro de Kalman. */
	private static final float Q_METROS_SEGUNDO = 3f;

	private final SensoresService servicio;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationManager locationManager;
	private boolean conectado;
	private long delay = DELAY_DEFECTO;
	private boolean kalmanFilter;
	private KalmanFilterLatLong kalman;
	/** Última posición (filtrada si procede) y momento en que llegó. */
	private Location ultimaLocalizacion;
	private long momentoUltimaLocalizacion;
	/** Última posición entregada a la aplicación. */
	private Location entregada;
	/** Tipo de localización en la última entrega. */
	private int tipoEntregado;

	/** Hilo de ubicación: entrega la posición a la aplicación y se vuelve a programar. */
	private final Runnable hiloUbicacion = new Runnable() {
		@Override
		public void run() {
			entregarPosicion();
			if (conectado)
				handler.postDelayed(this, delay);
		}
	};

	public GPSSensor(SensoresService servicio) {
		this.servicio = servicio;
	}

	/**
	 * Empieza a recibir posiciones y arranca el hilo de ubicación.
	 */
	public void connect() {
		if (conectado)
			return;
		conectado = true;
		locationManager = (LocationManager) servicio.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager != null) {
			for (String proveedor : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				try {
					if (locationManager.getAllProviders().contains(proveedor)) {
						locationManager.requestLocationUpdates(proveedor, INTERVALO_LOCALIZACION, 0, this, Looper.getMainLooper());
						Location ultima = locationManager.getLastKnownLocation(proveedor);
						if (ultima != null && System.currentTimeMillis() - ultima.getTime() < TIEMPO_MAXIMO_SIN_POSICION
								&& (ultimaLocalizacion == null || ultima.getTime() > ultimaLocalizacion.getTime())) {
							onLocationChanged(ultima);
							momentoUltimaLocalizacion = ultima.getTime();
						}
					}
				} catch (SecurityException e) {
					Log.e(TAG, "Sin permiso de localización para " + proveedor, e);
				} catch (Exception e) {
					Log.e(TAG, "No se puede usar el proveedor " + proveedor, e);
				}
			}
		}
		handler.post(hiloUbicacion);
	}

	/**
	 * Deja de recibir posiciones y para el hilo de ubicación.
	 */
	public void disconnect() {
		conectado = false;
		handler.removeCallbacks(hiloUbicacion);
		if (locationManager != null) {
			try {
				locationManager.removeUpdates(this);
			} catch (Exception e) {
				Log.e(TAG, "Error al parar las posiciones", e);
			}
		}
	}

	/**
	 * @return true si está conectado y ha llegado una posición en los últimos
	 *         TIEMPO_MAXIMO_SIN_POSICION milisegundos
	 */
	public boolean isActive() {
		return conectado && ultimaLocalizacion != null
				&& System.currentTimeMillis() - momentoUltimaLocalizacion < TIEMPO_MAXIMO_SIN_POSICION;
	}

	/**
	 * Cambia el delay del hilo de ubicación; la siguiente entrega se hace pasado el nuevo delay.
	 */
	public void changeDelay(long delay) {
		this.delay = delay;
		if (conectado) {
			handler.removeCallbacks(hiloUbicacion);
			handler.postDelayed(hiloUbicacion, delay);
		}
	}

	public void setKalmanFilter(boolean kalmanFilter) {
		this.kalmanFilter = kalmanFilter;
		kalman = null;
	}

	public boolean getKalmanFilter() {
		return kalmanFilter;
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location == null)
			return;
		BeanEnRadioParada.setLocationActualReal(location);
		BeanEnRadioParada.setProveedorGPS(location.getProvider());
		BeanEnRadioParada.setPrecisionLocation(location.getAccuracy());
		if (location.getExtras() != null)
			BeanEnRadioParada.setNumeroSatelites(location.getExtras().getInt("satellites", 0));

		Location posicion = location;
		if (kalmanFilter) {
			if (kalman == null)
				kalman = new KalmanFilterLatLong(Q_METROS_SEGUNDO);
			kalman.process(location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getTime());
			posicion = new Location(location);
			posicion.setLatitude(kalman.getLatitude());
			posicion.setLongitude(kalman.getLongitude());
			posicion.setAccuracy(kalman.getAccuracy());
		}
		ultimaLocalizacion = posicion;
		momentoUltimaLocalizacion = System.currentTimeMillis();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	/**
	 * Entrega a la aplicación la última posición, si no se ha entregado ya. Con la ubicación
	 * manual elegida no se entregan las del GPS (la aplicación usa la manual): solo se entrega la
	 * manual una vez, al cambiar de tipo.
	 */
	private void entregarPosicion() {
		TaxiApplication aplicacion = (TaxiApplication) servicio.getApplication();
		int tipo = aplicacion.getTipoLocalizacion();
		boolean cambioTipo = tipo != tipoEntregado;
		tipoEntregado = tipo;
		Location posicion = null;
		if (tipo != 0) {
			if (cambioTipo)
				posicion = aplicacion.getManualLocation();
		} else if (cambioTipo || ultimaLocalizacion != entregada) {
			posicion = ultimaLocalizacion;
		}
		if (posicion != null) {
			entregada = posicion;
			aplicacion.setLocation(posicion);
		}
	}
}
