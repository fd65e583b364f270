package info.jalvorix.taxi.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

/**
 * Detecta si la aplicación hace de escritorio (HOME) del dispositivo.
 */
public class DetectHomeScreen {

	/**
	 * @return true cuando el escritorio predeterminado es esta aplicación: entonces no se ofrece
	 *         salir (Login), el arranque lo hace el sistema (BootUpReceiver) y la pantalla vuelve
	 *         al frente si pierde el foco (ActivityController.moveWithHome).
	 */
	public static boolean isHomeRunning(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return resolveInfo != null && resolveInfo.activityInfo != null
				&& context.getPackageName().equals(resolveInfo.activityInfo.packageName);
	}

}
