package info.jalvorix.taxi;

import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import info.jalvorix.taxi.persist.BeanTest;
import info.jalvorix.taxi.persist.BeanVersionApp;
import info.jalvorix.taxi.persist.aplicacion.VariablesAplicacion;
import info.jalvorix.taxi.service.SensoresService;
import info.jalvorix.taxi.stubs.ServidorCentral;
import info.jalvorix.taxi.ui.Login;
import info.jalvorix.taxi.util.print.BeanMP300;

/**
 * El dispositivo como lo deja el conductor antes de abrir la aplicación (permisos concedidos, GPS y Bluetooth
 * encendidos) y el servidor central de pruebas en loopback, al que apuntan los ajustes de servidor.
 */
public final class Entorno {

	public static final String TAXI = "0112345", USUARIO = "conductor", PASSWORD = "1234";

	/** Aplicación de la prueba anterior: su actualización de posición no debe hablar con el servidor de la siguiente. */
	private static TaxiApplication anterior;

	private Entorno() {
	}

	public static ServidorCentral preparar() throws IOException {
		if (anterior != null)
			anterior.getCoreConnector().cerrarSesion();
		anterior = (TaxiApplication) RuntimeEnvironment.getApplication();
		/* El luminoso es estático: encendido, como al arrancar el proceso */
		anterior.setLuminosoOn(true);
		ServidorCentral servidor = new ServidorCentral(0);
		BeanTest.setTest(servidor.getDireccion());
		BeanVersionApp.setServidores("http://" + servidor.getDireccion() + "/", "http://" + servidor.getDireccion() + "/");
		BeanVersionApp.setServidorLogs("http://" + servidor.getDireccion() + "/tx-tracker/index.php");
		/* Un envío de log que otra prueba dejó a medias haría esperar a las tareas (EncolarEnvioLog) */
		info.jalvorix.taxi.util.UtilDateLogs.setEnvialogEnMarcha(false);
		BeanVersionApp.setServidorPago("http://" + servidor.getDireccion() + "/pago/pago.php");
		BeanVersionApp.setDescargas("http://" + servidor.getDireccion() + "/", "http://" + servidor.getDireccion() + "/",
				"http://" + servidor.getDireccion() + "/manual/", "http://" + servidor.getDireccion() + "/sin/taxi.apk");
		Application aplicacion = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(aplicacion.getContentResolver(), Settings.Secure.ANDROID_ID, "35123456789012");
		ShadowSettings.setCanDrawOverlays(true);
		shadowOf(aplicacion).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		shadowOf((LocationManager) aplicacion.getSystemService(Application.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		BluetoothAdapter.getDefaultAdapter().enable();
		/* Tono de notificación del sistema */
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(aplicacion, Settings.System.DEFAULT_NOTIFICATION_URI), new ShadowMediaPlayer.MediaInfo(200, 0));
		return servidor;
	}

	/**
	 * Registra el servicio de sensores con el host (Robolectric no enlaza servicios por su cuenta) y vuelve a
	 * arrancar la aplicación, que lo enlaza e inicia como en un dispositivo.
	 */
	public static void enlazarSensores() {
		TaxiApplication aplicacion = (TaxiApplication) RuntimeEnvironment.getApplication();
		SensoresService sensores = Robolectric.setupService(SensoresService.class);
		shadowOf(aplicacion).setComponentNameAndServiceForBindService(new ComponentName(aplicacion, SensoresService.class), sensores.onBind(null));
		aplicacion.onTerminate();
		aplicacion.onCreate();
		ShadowLooper.idleMainLooper();
	}

	/** Abre Login en castellano, escribe los datos del conductor conocido y pulsa conectar. */
	public static ActivityController<Login> conectar() {
		((TaxiApplication) RuntimeEnvironment.getApplication()).setLocale("es");
		ActivityController<Login> control = Robolectric.buildActivity(Login.class).setup();
		Login login = control.get();
		((EditText) login.findViewById(R.id.edtNumTaxi)).setText(TAXI);
		((EditText) login.findViewById(R.id.edtUsuari)).setText(USUARIO);
		((EditText) login.findViewById(R.id.edtContrasenya)).setText(PASSWORD);
		login.findViewById(R.id.btnConectar).performClick();
		return control;
	}

	/** Deja correr 50 ms los hilos de la aplicación y atiende lo pendiente en el hilo principal. */
	public static void esperar() {
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
		}
		ShadowLooper.idleMainLooper();
	}

	/** Enlaces que intenta el botón de imprimir con una Sewoo configurada que no contesta. */
	public static int enlacesConLaSewooApagada(TaxiApplication aplicacion, View imprimir) {
		VariablesAplicacion variables = aplicacion.getBusinessBroker().getVariablesAplicacion();
		variables.setTipoImpresora(9999);
		variables.setMacImpresora("00:19:5D:24:A1:07");
		aplicacion.getBusinessBroker().setVariablesAplicacion(variables);
		BeanMP300.setMp300Conectada(false);
		Intent enlace = new Intent(BluetoothDevice.ACTION_ACL_CONNECTED);
		int receptores = shadowOf(aplicacion).getReceiversForIntent(enlace).size();
		imprimir.performClick();
		for (int i = 0; i < 200; i++)
			esperar();
		return shadowOf(aplicacion).getReceiversForIntent(enlace).size() - receptores;
	}
}
