/*
 * Launcher activity. It makes sure the application is initialised, then decides between going
 * straight to Login, a timed splash followed by the permission flow, or the language screen right
 * away. The permission flow first checks the overlay permission, using one of two checks depending
 * on whether a certain package is installed. It then requests READ_PHONE_STATE and after that
 * WRITE_EXTERNAL_STORAGE. Denying either one, or an unknown request code, ends the application.
 * Tapping a language button records the locale. If permissions are still pending, the buttons are
 * enabled again. Otherwise the locale is applied and Login starts.
 */
package info.jalvorix.taxi.ui;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.TaxiApplication;
import info.jalvorix.taxi.util.NetworkChangeReceiver;
import info.jalvorix.taxi.util.XCheckPermission;

import zalraVik.Utilities.ErrorHandler;
import zalraVik.Utilities.Tools;
import zalraVik.View.Alert;

/**
 * Actividad principal que da acceso a la aplicación.
 */
public class Main extends BaseActivity {

	/**
	 * Request codes for startActivityForResult. The PERMISSION_ codes reuse the values 1 and 2,
	 * but those arrive through onRequestPermissionsResult instead, so the two sets never meet.
	 */
	private static final int INTENT_SPLASH = 0;
	private static final int INTENT_LOGIN = 1;
	private static final int INTENT_ACTIVATE_GPS = 2;
	private static final int INTENT_ACTIVATE_BLUETOOTH = 3;
	private static final int PERMISSION_READ_PHONE_STATE = 1;
	private static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 2;
	/**
	 * Both the overlay settings screen and the auto-revoke screen use 199, and both come back to
	 * controlPermissions() through onActivityResult.
	 */
	private static final int REQUEST_OVERLAY_PERMISSION_RESULT = 199;

	/**
	 * Milliseconds the splash layout stays before configureDisplay runs and the permission flow
	 * starts.
	 */
	private static final int SPLASH_DISPLAY_LENGTH = 5000;

	/**
	 * Lenguaje seleccionado para la aplicación. !null Se ha seleccionado el lenguaje de la aplicación null Se ha seleccionado el
	 * lenguaje predeterminado del SO
	 **/
	private String locale = null;
	/** Control para continuar con la aplicación. **/
	private boolean isStart = true;

	/**
	 * When the workspace reports closed, the application's onCreate is run again before the error
	 * handler and restoreValues rely on it.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* La clase no ha quedado correctamente inicilizada */
		if (TaxiApplication.getWorkspace().isClose()) {
			((TaxiApplication) getApplication()).onCreate();
		}
		
		/* ***** Inicialización de variable de Captura Errores ***** */
		ErrorHandler.toCatch(this);

		// Chooses which screen to show. On a fresh start the bundle is null, so locale stays null.
		restoreValues(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		/* Se comprueba la conectividad al regresar a la actividad. */
		NetworkChangeReceiver.hayConectividad = isHayRed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// For Back, super is never called, so the base class never handles that key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			/* Obviamos botón de regreso. */
			return false;
		}
		return super.onKeyDown(keyCode, msg);
	}

	public void onClick(View v) {
        // The buttons stay disabled after a tap. They come back only on the pending-permissions
        // path; the other two paths leave the activity.
        setEnabledButtons(false);
        switch (v.getId()) {
			case R.id.btnAceptar:
				/*
				 * En el caso de que no escoja lenguaje en la aplicación, se configura el lenguaje definido en la configuración regional
				 * del SO; en caso de no validarse ninguno se configura el castellano por defecto.
				 */
				String aux = Tools.getDefaultLenguage(this);

				// Only Spanish and Catalan are accepted. A system language of "ca" keeps "ca",
				// while "en" or "fr" falls back to "es".
				switch (aux) {
					case "es":
					case "ca":
						locale = aux;
						break;
					default:
						locale = "es";
						break;
				}
				break;
			case R.id.btnCastellano:
				locale = "es";
				break;
			case R.id.btnCatalan:
				locale = "ca";
				break;
		}

		// controlPermissions may only open a dialog or fire an asynchronous request. The check
		// below therefore reads the grant state as it stands right now.
		controlPermissions();

        if (isStart && isPermissionPending()) {
			setEnabledButtons(true);
        } else if (isStart) {
			configureLocale();
			getActivityController().setMoveWithHome(false);
			startLoginActivity();
        } else {
			exitApplication();
		}
    }

	private boolean isPermissionPending() {
		// This mirrors the first branch of controlPermissions. On API 28, or when the package is
		// installed, the overlay counts as granted, so only the two runtime permissions decide the
		// result.
		boolean overlay = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Tools.isPackageExisted(this, "com.miui.securitycenter")
				&& !Settings.canDrawOverlays(this);
		return overlay || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
	}

	protected void onSaveInstanceState(Bundle outState) {
		// Nothing is saved while the activity is finishing. restoreValues reads the stored
		// "locale" back.
		if (!isFinishing()) {
			super.onSaveInstanceState(outState);
			outState.putString("locale", locale);
		}
	}

	private void restoreValues(Bundle state) {
		locale = state == null ? null : state.getString("locale");
		// If the splash was already shown and the application has a locale, Login starts without
		// any layout being set. If the splash is still due, the flag is cleared and the work is
		// deferred. Otherwise the language screen is configured with no permission flow.
		if (getActivityController() != null && !getActivityController().isShowSplah() && getAplicacion().getLocale() != null) {
			startLoginActivity();
		} else if ((getActivityController() != null && getActivityController().isShowSplah())) {
			setContentView(R.layout.main);
			/*
			 * Visualizar una pantalla de splash
			 */
			getActivityController().setShowSplah(false);
			// onCreate runs on the main thread, so the runnable also runs there, 5000 ms later,
			// and can touch views.
			new Handler(Looper.myLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					configureDisplay();

					// From API R, when the app is not yet exempt from auto-revoke, the settings screen
					// opens first. Its result (199) then leads back to controlPermissions().
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !getPackageManager().isAutoRevokeWhitelisted()) {
						Intent intent = new Intent(Intent.ACTION_AUTO_REVOKE_PERMISSIONS)
								.setData(Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION_RESULT);
					} else {
						controlPermissions();
					}
				}
			}, SPLASH_DISPLAY_LENGTH);
		} else {
			setContentView(R.layout.main);
			configureDisplay();
		}
	}

	private void messageGoEdition() {
		new Alert(this) {
			// Only option 1, exit, is acted on; any other option leaves the activity where it is.
			public void onSelectOption(int id, int option) {
				switch (option) {
					case 1:
						Main.this.exitApplication();
						break;
				}
			}
		}.warning(getString(R.string.messageAlertGoEdition), 1);
	}

	/**
	 * Método para la determinación de permisos.
	 */
	private void controlPermissions() {
		isStart = true;
		// Without the package, overlay permission is checked through Settings from API Q onward.
		// With it, XCheckPermission's floating-window check is used instead.
		if (!Tools.isPackageExisted(this, "com.miui.securitycenter")) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				if (!Settings.canDrawOverlays(this)) {
					if (Tools.isAndroidGoEdition(this)) {
						messageGoEdition();
					} else {
						String message = getString(R.string.messageAlertOverlayPermission);
						// From API R the final sentence is dropped. For example, "A. B. C."
						// becomes "A. B. C" after the first cut, then "A. B." after the second.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
							message = message.substring(0, message.lastIndexOf("."));
							message = message.substring(0, message.lastIndexOf(".") + 1);
						}
						new Alert(this) {
							public void onSelectOption(int id, int option) {
								switch (option) {
									case 1:
										// When the settings screen returns, request code 199 runs
										// controlPermissions again.
										Main.this.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION),
												REQUEST_OVERLAY_PERMISSION_RESULT);
										break;
								}
							}
						}.warning(message, 1);
					}
				} else {
					checkPermissions();
				}
			} else {
				checkPermissions();
			}
		} else {
			// Check if Android is able to draw or not...
			if (!XCheckPermission.checkFloatWindowPermission(this)) {
				if (Tools.isAndroidGoEdition(this)) {
					messageGoEdition();
				} else {
					// The runtime permissions are requested and isStart is cleared while the
					// warning is on screen, so a later button tap exits instead of starting Login.
					// Option 1 opens XCheckPermission's permission screen.
					checkPermissions();
					isStart = false;
					new Alert(this) {
						public void onSelectOption(int id, int option) {
							switch (option) {
								case 1:
									XCheckPermission.applyMiuiPermission(Main.this);
									break;
							}
						}
					}.warning(getString(R.string.messageAlertOverlayPermissionMIUI), 1);
				}
			} else {
				checkPermissions();
			}
		}
	}

	/**
	 * Método para la determinación de permisos.
	 */
	private void checkPermissions() {
		// Below API M no runtime request is made; only the device information is filled in. From M
		// on, if READ_PHONE_STATE is already granted, permission() returns false and
		// WRITE_EXTERNAL_STORAGE is checked at once. If it is requested, the write check waits for
		// its result.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!permission(PERMISSION_READ_PHONE_STATE)) {
				permission(PERMISSION_WRITE_EXTERNAL_STORAGE);
			}
		} else {
			showInformation();
		}
	}

	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case PERMISSION_READ_PHONE_STATE:
				// An empty grantResults, such as from a cancelled request, counts as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					showInformation();
					permission(PERMISSION_WRITE_EXTERNAL_STORAGE);
				} else {
					exitApplication();
				}
				break;
			case PERMISSION_WRITE_EXTERNAL_STORAGE:
				// A granted write permission needs no further step here.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				} else {
					exitApplication();
				}
				break;
			default:
				exitApplication();
				break;
		}
	}

	/**
	 * Comprueba el permiso indicado y lo solicita si no está concedido.
	 */
	private boolean permission(final int typePermission) {
		String namePermission = "";

        switch (typePermission) {
			case PERMISSION_READ_PHONE_STATE:
				namePermission = Manifest.permission.READ_PHONE_STATE;
				break;
			case PERMISSION_WRITE_EXTERNAL_STORAGE:
				namePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
				break;
		}

		// true means a request was just sent and its answer arrives in onRequestPermissionsResult.
		// false means the permission was already held, or the type was unknown.
		boolean resp = namePermission != null && ContextCompat.checkSelfPermission(this, namePermission) != PackageManager.PERMISSION_GRANTED;

		if (resp) {
            /* Requerimos permiso */
			ActivityCompat.requestPermissions(this, new String[] { namePermission }, typePermission);
		} else {
            /* ¡Ya tenemos acceso! continúe con la aplicación */
			if (namePermission.equals(Manifest.permission.READ_PHONE_STATE)) {
				showInformation();
			}
		}
		return resp;
	}

	/**
	 * Every denial path and option 1 of the edition warning end here. The application's
	 * onTerminate runs before the activity finishes.
	 */
	public void exitApplication() {
		Toast.makeText(this, R.string.permission_read_phone_state, Toast.LENGTH_LONG).show();
		((TaxiApplication) getApplication()).onTerminate();
		finish();
	}

	private void showInformation() {
		String versionName = "";
		String bluetoothName = "";

		// If the lookup fails, versionName stays empty and the view is hidden further down.
		try {
			versionName = "v" + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			if (findViewById(R.id.versionName) != null) {
				((TextView) findViewById(R.id.versionName)).setText("app: " + versionName);
			}
		} catch (Exception ex) {
		}

		try {
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			// Example text: "<adapter name> (" followed by the on or off string and ")". Without a
			// Bluetooth adapter, getDefaultAdapter returns null, the exception is caught and the
			// name stays empty.
			bluetoothName = bluetoothAdapter.getName() + " (";
			if (bluetoothAdapter.isEnabled()) {
				bluetoothName += getString(R.string.bluetooth_on) + ")";
			} else {
				bluetoothName += getString(R.string.bluetooth_off) + ")";
			}
			if (findViewById(R.id.bluetoothName) != null) {
				((TextView) findViewById(R.id.bluetoothName)).setText("bluetooth: " + bluetoothName);
			}
		} catch (Exception ex) {
		}

		// An empty string here means the lookup above failed.
		if (versionName.length() == 0) {
			((TextView) findViewById(R.id.versionName)).setVisibility(View.GONE);
		}

		if (bluetoothName.length() == 0) {
			((TextView) findViewById(R.id.bluetoothName)).setVisibility(View.GONE);
		}

		if (findViewById(R.id.versionAPI) != null) {
			((TextView) findViewById(R.id.versionAPI)).setText("android: v" + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
		}

		((TextView) findViewById(R.id.deviceId)).setText(Tools.getInfoDevice(this));
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// The splash and the GPS and Bluetooth screens all just rebuild the buttons. Returning
			// from Login finishes Main.
			case INTENT_SPLASH:
				// Configuramos los botones
				configureDisplay();
				break;
			case INTENT_LOGIN:
				finish();
				break;
			case INTENT_ACTIVATE_GPS:
				// Configuramos los botones
				configureDisplay();
				break;
			case INTENT_ACTIVATE_BLUETOOTH:
				// Configuramos los botones
				configureDisplay();
				break;
			case REQUEST_OVERLAY_PERMISSION_RESULT:
				controlPermissions();
				break;
		}
	}

	protected String getUrlAyuda() {
		return "main";
	}

	private void configureDisplay() {

		findViewById(R.id.logo).setVisibility(View.GONE);
		configureCabeceraPie();
		configureEffects();
		configureButtons();
		setEnabledButtons(true);

	}

	/**
	 * Launches Splash. After a device boot, shown by the "boot" extra, it asks for a 5000 ms
	 * delay. The result comes back as INTENT_SPLASH and runs configureDisplay.
	 */
	protected void splash() {
		Intent intent = new Intent(this, Splash.class);

		/* Añadimos el delay para los reinicios del dispositivo */
		if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("boot")) {
			intent.putExtra("delay", 5000);
		}

		startActivityForResult(intent, INTENT_SPLASH);
	}

	private void startLoginActivity() {
		Intent i = new Intent(this, Login.class);
		startActivityForResult(i, INTENT_LOGIN);
		// Main finishes right after launching Login, so it does not stay behind Login on the back
		// stack.
		finish();
	}

	/**
	 * Each button is looked up with a null check, so a layout without one of them is tolerated.
	 */
	private void setEnabledButtons(boolean btn) {
		if (findViewById(R.id.btnCatalan) != null) {
			findViewById(R.id.btnCatalan).setEnabled(btn);
		}
		if (findViewById(R.id.btnCastellano) != null) {
			findViewById(R.id.btnCastellano).setEnabled(btn);
		}
		if (findViewById(R.id.btnAceptar) != null) {
			findViewById(R.id.btnAceptar).setEnabled(btn);
		}
	}

	private void configureButtons() {
		if (findViewById(R.id.btnCatalan) != null) {
			findViewById(R.id.btnCatalan).setOnClickListener(this);
		}
		if (findViewById(R.id.btnCastellano) != null) {
			findViewById(R.id.btnCastellano).setOnClickListener(this);
		}
		if (findViewById(R.id.btnAceptar) != null) {
			findViewById(R.id.btnAceptar).setOnClickListener(this);
		}
	}

	private void configureEffects() {
		if (getActivityController() != null) {
			getActivityController().buttonEffect(findViewById(R.id.btnCatalan));
			getActivityController().buttonEffect(findViewById(R.id.btnCastellano));
			getActivityController().buttonEffect(findViewById(R.id.btnAceptar));
		}
	}

	private void configureLocale() {
		TaxiApplication ta = (TaxiApplication) getApplication();

		// locale comes from onClick or the saved state. The application stores it first and then
		// applies it.
		ta.setLocale(locale);
		ta.configureLocale();
	}

	/**
	 * Refreshes only the header and footer, for example after a connectivity or status change.
	 */
	public void actualizarEstado() {
		configureCabeceraPie();
	}

}
