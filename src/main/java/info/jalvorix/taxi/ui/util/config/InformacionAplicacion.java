package info.jalvorix.taxi.ui.util.config;

import android.content.pm.PackageInfo;
import android.os.Build;

import info.jalvorix.taxi.TaxiApplication;
import info.jalvorix.taxi.util.error.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Información de la versión instalada, de la versión publicada en el servidor de actualizaciones
 * y del terminal.
 * <p/>
 * El servidor publica el fichero version_taxi.txt (la url dada, si acaba en ".txt", o ese fichero
 * dentro del directorio dado), con una línea por dato:
 * <ol>
 * <li>nombre del apk, seguido opcionalmente de "|" y la url de descarga directa del apk;</li>
 * <li>versión publicada (se compara como texto con el versionName instalado);</li>
 * <li>opcional: números de taxi que deben actualizar, separados por comas; sin esta línea, o con
 * "*", actualizan todos.</li>
 * </ol>
 */
public class InformacionAplicacion {

	private static final String TAG = "InformacionAplicacion";
	private static final String FICHERO_VERSION = "version_taxi.txt";
	private static final String SEPARADOR_URL = "|";
	private static final int TIMEOUT = 10000;

	private final UpdaterActivity activity;
	/** Líneas del fichero de versión ya leídas, por url. */
	private final Map<String, List<String>> ficheros = new HashMap<String, List<String>>();

	public InformacionAplicacion(UpdaterActivity activity) {
		this.activity = activity;
	}

	/**
	 * @return {nombre del apk (con la url directa si la hay), versión} publicados, o null si no se
	 *         puede leer el fichero de versión
	 */
	public String[] getVersionFromServer(String url) {
		List<String> lineas = leerFicheroVersion(url);
		if (lineas == null || lineas.size() < 2)
			return null;
		return new String[] { lineas.get(0), lineas.get(1) };
	}

	/**
	 * @return {nombre del paquete, versionName} instalados; "" en lo que no se pueda leer
	 */
	public String[] getInstallPackageVersionInfo() {
		String paquete = activity.getApplication().getPackageName();
		String version = "";
		try {
			PackageInfo info = activity.getApplication().getPackageManager().getPackageInfo(paquete, 0);
			if (info.versionName != null)
				version = info.versionName;
		} catch (Exception e) {
			Log.e(TAG, "Sin información del paquete " + paquete, e);
		}
		return new String[] { paquete, version };
	}

	/**
	 * @return true si el taxi está entre los que deben actualizar (todos, si el fichero no los
	 *         limita); false si no se puede leer el fichero de versión
	 */
	public boolean getUpdateSelection(String url, String numeroTaxi) {
		List<String> lineas = leerFicheroVersion(url);
		if (lineas == null)
			return false;
		if (lineas.size() < 3 || lineas.get(2).equals("*"))
			return true;
		for (String taxi : lineas.get(2).split(",")) {
			if (taxi.trim().equals(numeroTaxi))
				return true;
		}
		return false;
	}

	/**
	 * @return true si el sistema es una compilación de producción (tipo "user")
	 */
	public boolean isKernelProduction() {
		return "user".equals(Build.TYPE);
	}

	public String getAndroidVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getKernelVersion() {
		return System.getProperty("os.version");
	}

	public String getImei() {
		return ((TaxiApplication) activity.getApplication()).getImei();
	}

	/**
	 * Nombre del apk a partir de la primera línea del fichero de versión.
	 */
	public static String getApkName(String informacion) {
		int i = informacion.indexOf(SEPARADOR_URL);
		return (i < 0 ? informacion : informacion.substring(0, i)).trim();
	}

	/**
	 * Url de descarga directa del apk a partir de la primera línea del fichero de versión, o ""
	 * si no la lleva.
	 */
	public static String getDropUrlApk(String informacion) {
		int i = informacion.indexOf(SEPARADOR_URL);
		return i < 0 ? "" : informacion.substring(i + 1).trim();
	}

	private List<String> leerFicheroVersion(String url) {
		if (ficheros.containsKey(url))
			return ficheros.get(url);
		List<String> lineas = null;
		HttpURLConnection conexion = null;
		try {
			String direccion = url.endsWith(".txt") ? url : url + (url.endsWith("/") ? "" : "/") + FICHERO_VERSION;
			conexion = (HttpURLConnection) new URL(direccion).openConnection();
			conexion.setConnectTimeout(TIMEOUT);
			conexion.setReadTimeout(TIMEOUT);
			if (conexion.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedReader lector = new BufferedReader(new InputStreamReader(conexion.getInputStream(), "UTF-8"));
				lineas = new ArrayList<String>();
				String linea;
				while ((linea = lector.readLine()) != null) {
					if (linea.trim().length() > 0)
						lineas.add(linea.trim());
				}
				lector.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "No se puede leer la versión de " + url, e);
		} finally {
			if (conexion != null)
				conexion.disconnect();
		}
		ficheros.put(url, lineas);
		return lineas;
	}
}
