package info.jalvorix.taxi.util;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Method;

/**
 * Permiso de ventana flotante en dispositivos MIUI (Xiaomi).
 */
public class XCheckPermission {

	/** AppOpsManager.OP_SYSTEM_ALERT_WINDOW, oculto en el SDK. */
	private static final int OP_SYSTEM_ALERT_WINDOW = 24;

	/**
	 * @return true si la aplicación puede dibujar sobre otras aplicaciones.
	 */
	public static boolean checkFloatWindowPermission(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.canDrawOverlays(context);
		}
		try {
			AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			Method checkOp = AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class);
			return (Integer) checkOp.invoke(manager, OP_SYSTEM_ALERT_WINDOW, Binder.getCallingUid(),
					context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Abre el editor de permisos de MIUI para esta aplicación.
	 */
	public static void applyMiuiPermission(Context context) {
		Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
		intent.setClassName("com.miui.securitycenter",
				"com.miui.permcenter.permissions.PermissionsEditorActivity");
		intent.putExtra("extra_pkgname", context.getPackageName());
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			Logger.d("XCheckPermission", "No se puede abrir el editor de permisos MIUI");
		}
	}

}
