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
