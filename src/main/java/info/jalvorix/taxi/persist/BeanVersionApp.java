package info.jalvorix.taxi.persist;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Versión instalada de la aplicación (PackageInfo.versionName), compartida por todo el proceso.
 */
public class BeanVersionApp {

	private static String versionName = "";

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
