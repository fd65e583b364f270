package info.jalvorix.taxi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.UUID;

import org.acra.ErrorReporter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import info.jalvorix.taxi.Entorno;
import info.jalvorix.taxi.R;
import info.jalvorix.taxi.TaxiApplication;
import info.jalvorix.taxi.persist.aplicacion.VariablesAplicacion;
import info.jalvorix.taxi.service.SensoresService;
import info.jalvorix.taxi.stubs.ServidorCentral;
import info.jalvorix.taxi.ui.util.config.ConfiguracionSistema;
import info.jalvorix.taxi.ui.util.config.DeviceList;
import info.jalvorix.taxi.ui.util.http.SpeedTestLauncher;
import info.jalvorix.taxi.ui.util.system.TaximeterSensorTestPanel;
import info.jalvorix.taxi.util.print.BeanMP300;
import info.jalvorix.taxi.util.print.BluetoothConnectMenu;
import info.jalvorix.taxi.util.print.ReceiverBTmp300;
import info.jalvorix.taxi.util.sensor.taximetro.a32exa.BeanA32;
import info.jalvorix.taxi.util.sensor.taximetro.a32exa.ReceiverBTA32;
import info.jalvorix.taxi.util.telephony.SMS;

/**
 * Configuración del técnico (empieza detrás de la entrada de técnico de Login): dispositivos Bluetooth, consola
 * del taxímetro, test de velocidad, actualización del programa; quiosco y posición manual.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfiguracionTest {

	private static final String MAC_NITAX = "00:11:22:33:44:55", MAC_HALE = "00:19:5D:33:44:66";

	private ServidorCentral servidor;
	private TaxiApplication aplicacion;

	@Before
	public void setUp() throws Exception {
		servidor = Entorno.preparar();
		aplicacion = (TaxiApplication) RuntimeEnvironment.getApplication();
		aplicacion.setLocale("es");
	}

	@After
	public void tearDown() {
		servidor.parar();
	}

	@Test
	public void dispositivosTaximetroEImpresora() {
		BluetoothDevice nitax = dispositivo(MAC_NITAX, "NITAX 110"), hale = dispositivo(MAC_HALE, "HALE TPD");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<BluetoothDevice>(Arrays.asList(nitax, hale)));
		/* Terminal de la flota 01 con las variables ya guardadas (una sesión anterior) */
		info.jalvorix.taxi.persist.BeanFlota.setCodFlota(1);
		aplicacion.getBusinessBroker().setVariablesAplicacion(aplicacion.getBusinessBroker().getVariablesAplicacion());
		ConfiguracionSistema conf = abrirConfiguracion();

		elegirDispositivo(conf, R.id.btnDispositivo, 0);
		VariablesAplicacion va = aplicacion.getBusinessBroker().getVariablesAplicacion();
		assertEquals(201, va.getTipoDispositivo().intValue());
		assertEquals(MAC_NITAX, va.getMac());
		assertEquals(MAC_NITAX, ((TextView) conf.findViewById(R.id.txt_mac)).getText().toString());
		assertEquals(SensoresService.class.getName(), shadowOf(aplicacion).getNextStoppedService().getComponent().getClassName());
		assertEquals(SensoresService.class.getName(), shadowOf(aplicacion).getNextStartedService().getComponent().getClassName());

		elegirDispositivo(conf, R.id.btnDispositivoImpresora, 1);
		va = aplicacion.getBusinessBroker().getVariablesAplicacion();
		assertEquals(300, va.getTipoImpresora().intValue());
		assertEquals(MAC_HALE, va.getMacImpresora());
		assertEquals(201, va.getTipoDispositivo().intValue());
	}

	/** Con el tiempo de refresco vacío el taxímetro elegido se guarda con el tiempo que ya tenía */
	@Test
	public void taximetroConRefrescoVacio() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<BluetoothDevice>(Arrays.asList(dispositivo(MAC_NITAX, "NITAX 110"))));
		Integer refresco = aplicacion.getBusinessBroker().getVariablesAplicacion().getTiempoRefresco();
		ConfiguracionSistema conf = abrirConfiguracion();
		conf.findViewById(R.id.btnDispositivo).performClick();
		DeviceList lista = Robolectric.buildActivity(DeviceList.class, shadowOf(conf).getNextStartedActivity()).setup().get();
		Entorno.esperar();
		((EditText) lista.findViewById(R.id.tiempoRefrescoTaximetro)).setText("");
		ListView filas = (ListView) lista.findViewById(R.id.paired_devices);
		filas.performItemClick(filas.getAdapter().getView(0, null, filas), 0, 0);
		for (int n = 0; n < 400 && !lista.isFinishing(); n++)
			Entorno.esperar();
		assertEquals(Activity.RESULT_OK, shadowOf(lista).getResultCode());
		assertEquals(MAC_NITAX, aplicacion.getBusinessBroker().getVariablesAplicacion().getMac());
		assertEquals(refresco, aplicacion.getBusinessBroker().getVariablesAplicacion().getTiempoRefresco());
	}

	/** Con el Bluetooth apagado, la impresora se elige en la lista de impresoras tras encenderlo */
	@Test
	public void impresoraConBluetoothApagado() {
		info.jalvorix.taxi.persist.BeanFlota.setCodFlota(1);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		ConfiguracionSistema conf = abrirConfiguracion();
		conf.findViewById(R.id.btnDispositivoImpresora).performClick();
		Intent encender = shadowOf(conf).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, encender.getAction());
		shadowOf(conf).receiveResult(encender, Activity.RESULT_OK, null);
		Intent siguiente = shadowOf(conf).getNextStartedActivity();
		assertEquals(DeviceList.class.getName(), siguiente.getComponent().getClassName());
		assertTrue(siguiente.getBooleanExtra("printer", false));
	}

	@Test
	public void consolaDelTaximetro() throws Exception {
		VariablesAplicacion va = aplicacion.getBusinessBroker().getVariablesAplicacion();
		va.setTipoDispositivo(500);
		va.setMac(MAC_NITAX);
		aplicacion.getBusinessBroker().setVariablesAplicacion(va);
		BluetoothSocket socket = dispositivo(MAC_NITAX, "PRUEBAS").createRfcommSocketToServiceRecord(UUID.randomUUID());
		Entorno.enlazarSensores();
		for (int n = 0; n < 400 && !aplicacion.isTaximeterConnected(); n++)
			Entorno.esperar();
		ConfiguracionSistema conf = abrirConfiguracion();

		conf.findViewById(R.id.btnLog).performClick();
		Intent siguiente = shadowOf(conf).getNextStartedActivity();
		assertEquals(TaximeterSensorTestPanel.class.getName(), siguiente.getComponent().getClassName());
		TaximeterSensorTestPanel panel = Robolectric.buildActivity(TaximeterSensorTestPanel.class, siguiente).setup().get();
		((EditText) panel.findViewById(R.id.edtMensaje)).setText("VER");
		panel.findViewById(R.id.btnSendBox).performClick();
		InputStream enviado = shadowOf(socket).getOutputStreamSink();
		byte[] orden = new byte[3];
		for (int n = 0; n < 400 && enviado.available() < 3; n++)
			Entorno.esperar();
		assertEquals(3, enviado.read(orden));
		assertEquals("VER", new String(orden));

		shadowOf(socket).getInputStreamFeeder().write("OK".getBytes());
		WebView log = (WebView) panel.findViewById(R.id.preview_text);
		for (int n = 0; n < 400 && !shadowOf(log).getLastLoadDataWithBaseURL().data.contains("&lt;-"); n++)
			Entorno.esperar();
		assertTrue(shadowOf(log).getLastLoadDataWithBaseURL().data.contains("&lt;- 79,75"));
	}

	@Test
	public void testDeVelocidad() {
		servidor.publicar("/sin/taxi.apk", "0123456789");
		ConfiguracionSistema conf = abrirConfiguracion();
		conf.onOptionsItemSelected(new RoboMenuItem(5));
		Intent siguiente = shadowOf(conf).getNextStartedActivity();
		assertEquals(SpeedTestLauncher.class.getName(), siguiente.getComponent().getClassName());
		SpeedTestLauncher test = Robolectric.buildActivity(SpeedTestLauncher.class, siguiente).setup().get();
		test.findViewById(R.id.btnStart).performClick();
		for (int n = 0; n < 400 && !test.findViewById(R.id.btnStart).isEnabled(); n++)
			Entorno.esperar();
		assertEquals(test.getString(R.string.network_edge), ((TextView) test.findViewById(R.id.networktype)).getText().toString());
		assertTrue(((TextView) test.findViewById(R.id.progress)).getText().toString().startsWith("10 / 10"));
	}

	@Test
	public void actualizarPrograma() {
		servidor.publicar("/sin/version_taxi.txt", "taxi.apk\n9.9\n");
		servidor.publicar("/sin/taxi.apk", "APK");
		ConfiguracionSistema conf = abrirConfiguracion();
		assertTrue(((TextView) conf.findViewById(R.id.txtLabelValues)).getText().toString().endsWith(": 9.9"));

		conf.findViewById(R.id.txtLabelInformation).performClick();
		AlertDialog dialogo = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent instalar = null;
		for (int n = 0; n < 400 && instalar == null; n++) {
			Entorno.esperar();
			instalar = shadowOf(conf).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_VIEW, instalar.getAction());
		assertEquals("application/vnd.android.package-archive", instalar.getType());
		assertEquals("info.jalvorix.taxi.provider", instalar.getData().getAuthority());
		assertTrue(conf.isFinishing());
	}

	/** Reglas: sin versión nueva no se ofrece descargar; la contraseña del sistema errónea no abre los ajustes */
	@Test
	public void sinVersionNuevaNiContrasena() {
		servidor.publicar("/sin/version_taxi.txt", "taxi.apk\n1.0\n");
		ConfiguracionSistema conf = abrirConfiguracion();
		assertTrue(((TextView) conf.findViewById(R.id.txtLabelValues)).getText().toString().endsWith(": 1.0"));
		android.app.Dialog previo = ShadowAlertDialog.getLatestDialog();
		conf.findViewById(R.id.txtLabelInformation).performClick();
		assertEquals(previo, ShadowAlertDialog.getLatestDialog());

		((EditText) conf.findViewById(R.id.edtPasswdSistema)).setText("1234");
		conf.findViewById(R.id.btnSystem).performClick();
		assertNull(shadowOf(conf).getNextStartedActivity());
	}

	@Test
	public void informesEnSegundoPlano() throws Exception {
		aplicacion.getActivityController().desbloquear();
		java.util.List<info.jalvorix.taxi.persist.Entity> errores = TaxiApplication.getWorkspace().getEntities("error", null, null);
		assertEquals(1, errores.size());
		assertEquals("BLOCK", ((info.jalvorix.taxi.persist.misc.Error) errores.get(0)).getCodigo());

		Robolectric.buildActivity(Main.class).setup();
		Thread.UncaughtExceptionHandler manejador = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(manejador instanceof zalraVik.Utilities.ErrorHandler);
		/* El informe va a una dirección oculta (vacía): no sale ninguna petición y no falla */
		manejador.uncaughtException(Thread.currentThread(), new IllegalStateException("prueba"));
	}

	/** Informe de ACRA: llega a ErrorSender, el correo falla antes de conectar (sin usuario) y la aplicación se cierra */
	@Test
	public void informeDeAcra() throws Exception {
		Thread envio = ErrorReporter.getInstance().handleException(new IllegalStateException("prueba"));
		envio.join();
		assertEquals("Usuario de correo no configurado", ShadowLog.getLogsForTag("Error Sender").get(0).throwable.getMessage());
		assertTrue(aplicacion.hayErrorEjecucion());
		assertTrue(aplicacion.isTerminate());
	}

	@Test
	public void quioscoYPosicionManual() {
		android.content.pm.ResolveInfo escritorio = new android.content.pm.ResolveInfo();
		escritorio.activityInfo = new android.content.pm.ActivityInfo();
		escritorio.activityInfo.packageName = aplicacion.getPackageName();
		escritorio.activityInfo.name = Main.class.getName();
		shadowOf(aplicacion.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), escritorio);
		SpeedTestLauncher pantalla = Robolectric.buildActivity(SpeedTestLauncher.class).setup().get();
		pantalla.onWindowFocusChanged(false);
		assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, shadowOf(aplicacion).getBroadcastIntents().get(shadowOf(aplicacion).getBroadcastIntents().size() - 1).getAction());

		pantalla.onOptionsItemSelected(new RoboMenuItem(2));
		AlertDialog dialogo = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(dialogo).clickOnItem(1);
		assertEquals(1, aplicacion.getTipoLocalizacion());

		pantalla.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		assertTrue(pantalla.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pantalla).getResultCode());
	}

	/** En la búsqueda de la impresora MP300 se puede pulsar un dispositivo que no da su nombre */
	@Test
	public void impresoraSinNombre() {
		BluetoothConnectMenu menu = Robolectric.buildActivity(BluetoothConnectMenu.class).setup().get();
		menu.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC_HALE)));
		Entorno.esperar();
		ListView filas = (ListView) menu.findViewById(R.id.ListView01);
		assertEquals(1, filas.getCount());
		filas.performItemClick(null, 0, 0);
		assertFalse(menu.isFinishing());
	}

	/** Sólo el enlace de la impresora y el del taxímetro configurados cambian su estado de conexión */
	@Test
	public void enlaceDeOtroDispositivo() {
		VariablesAplicacion va = aplicacion.getBusinessBroker().getVariablesAplicacion();
		va.setMacImpresora(MAC_HALE);
		va.setMac(MAC_NITAX);
		aplicacion.getBusinessBroker().setVariablesAplicacion(va);
		BeanMP300.setMp300Conectada(false);
		BeanA32.setA32Conectado(false);
		Intent otro = new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, dispositivo("00:19:5D:00:00:01", "OTRO"));
		new ReceiverBTmp300().onReceive(aplicacion, otro);
		new ReceiverBTA32().onReceive(aplicacion, otro);
		assertFalse(BeanMP300.isMp300Conectada());
		assertFalse(BeanA32.isA32Conectado());
		new ReceiverBTmp300().onReceive(aplicacion, new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, dispositivo(MAC_HALE, "HALE TPD")));
		assertTrue(BeanMP300.isMp300Conectada());
	}

	/** Un SMS a un número bien formado sale y se da por enviado */
	@Test
	public void smsEnviado() {
		assertTrue(new SMS().send(Robolectric.buildActivity(Activity.class).setup().get(), ActivityController.TELEFONO_SOS, "SOS"));
	}

	private ConfiguracionSistema abrirConfiguracion() {
		Intent i = new Intent(aplicacion, ConfiguracionSistema.class).putExtra("radio_taxi", Entorno.TAXI);
		ConfiguracionSistema conf = Robolectric.buildActivity(ConfiguracionSistema.class, i).setup().get();
		for (int n = 0; n < 400 && ((TextView) conf.findViewById(R.id.txtLabelValues)).getText().length() == 0; n++)
			Entorno.esperar();
		return conf;
	}

	/** Pulsa el botón del dispositivo, elige la fila de DeviceList y devuelve su resultado a la configuración */
	private void elegirDispositivo(ConfiguracionSistema conf, int boton, int fila) {
		conf.findViewById(boton).performClick();
		Intent siguiente = shadowOf(conf).getNextStartedActivity();
		assertEquals(DeviceList.class.getName(), siguiente.getComponent().getClassName());
		DeviceList lista = Robolectric.buildActivity(DeviceList.class, siguiente).setup().get();
		Entorno.esperar();
		ListView filas = (ListView) lista.findViewById(R.id.paired_devices);
		filas.performItemClick(filas.getAdapter().getView(fila, null, filas), fila, fila);
		for (int n = 0; n < 400 && !lista.isFinishing(); n++)
			Entorno.esperar();
		assertEquals(Activity.RESULT_OK, shadowOf(lista).getResultCode());
		shadowOf(conf).receiveResult(siguiente, Activity.RESULT_OK, null);
	}

	private static BluetoothDevice dispositivo(String mac, String nombre) {
		BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		shadowOf(d).setName(nombre);
		return d;
	}

}
