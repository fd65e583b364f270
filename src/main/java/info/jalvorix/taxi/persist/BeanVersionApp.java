package info.jalvorix.taxi.persist;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Versión instalada de la aplicación (PackageInfo.versionName) y servidores de actualizaciones (ajuste),
 * compartidos por todo el proceso.
 */
public class BeanVersionApp {

	private static String versionName = "";

	private static String servidorPrimario = "https://updates-primary.example/apkd/";

	private static String servidorSecundario = "https://updates-secondary.example/apkd/";

	private static String servidorLogs = "http://203.0.113.10/tx-tracker/index.php";

	private static String servidorPago = "http://203.0.113.10/pago/pago.php";

	/** Dirección del servicio de pago por app al que CobrarServicio informa el importe (ajuste) */
	public static String getServidorPago() {
		return servidorPago;
	}

	public static void setServidorPago(String url) {
		servidorPago = url;
	}

	/** Dirección a la que EnvioLog manda el log de seguimiento (ajuste) */
	public static String getServidorLogs() {
		return servidorLogs;
	}

	public static void setServidorLogs(String url) {
		servidorLogs = url;
	}

	private static String descargasPrimario = "https://downloads-a.example/apkd/";

	private static String descargasSecundario = "https://downloads-b.example/apkd/";

	private static String manualTecnico = "http://203.0.113.10/descargas/rtcc_manual_tecnico/";

	private static String testVelocidad = "https://flota-descargas.example/apkd/sin/taxi.apk";

	/**
	 * Servidores de descargas de ConfiguracionSistema (url base terminada en "/"), su manual técnico
	 * y el fichero que descarga SpeedTestLauncher (ajuste).
	 */
	public static void setDescargas(String primario, String secundario, String manual, String velocidad) {
		descargasPrimario = primario;
		descargasSecundario = secundario;
		manualTecnico = manual;
		testVelocidad = velocidad;
	}

	public static String getDescargasPrimario() {
		return descargasPrimario;
	}

	public static String getDescargasSecundario() {
		return descargasSecundario;
	}

	public static String getManualTecnico() {
		return manualTecnico;
	}

	public static String getTestVelocidad() {
		return testVelocidad;
	}

	public static String getServidorPrimario() {
		return servidorPrimario;
	}

	public static String getServidorSecundario() {
		return servidorSecundario;
	}

	/**
	 * Apunta las comprobaciones de versión a otros servidores (url base terminada en "/").
	 */
	public static void setServidores(String primario, String secundario) {
		servidorPrimario = primario;
		servidorSecundario = secundario;
	}

	public static String getVersionName() {
		return versionName;
	}

	public static void setVersionName(Context context) {
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "";
		}
	}

}
