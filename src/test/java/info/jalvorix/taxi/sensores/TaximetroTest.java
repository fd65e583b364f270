package info.jalvorix.taxi.sensores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.SmsManager;
import android.webkit.WebView;
import info.jalvorix.taxi.Entorno;
import info.jalvorix.taxi.R;
import info.jalvorix.taxi.TaxiApplication;
import info.jalvorix.taxi.business.EstadoTaxiController;
import info.jalvorix.taxi.persist.BeanFlota;
import info.jalvorix.taxi.persist.IrACobrar;
import info.jalvorix.taxi.persist.aplicacion.VariablesAplicacion;
import info.jalvorix.taxi.stubs.ServidorCentral;
import info.jalvorix.taxi.ui.Principal;
import info.jalvorix.taxi.ui.parada.ForzarSalida;
import info.jalvorix.taxi.ui.servicio.CobrarServicio;
import info.jalvorix.taxi.ui.util.system.TaximeterSensorTestPanel;
import info.jalvorix.taxi.util.sensor.taximetro.BluetoothConstants;

/**
 * El taxímetro mueve la aplicación. El servicio de sensores lo enlaza la aplicación; los drivers reciben los bytes
 * de su taxímetro por el socket Bluetooth del host.
 */
@RunWith(RobolectricTestRunner.class)
public class TaximetroTest {

	private static final String MAC = "00:11:22:33:44:55";
	private static final int BOX = 100, NITAX = 200, DUMMY = 500;

	private ServidorCentral servidor;
	private TaxiApplication aplicacion;
	private EstadoTaxiController estado;

	@Before
	public void setUp() throws Exception {
		servidor = Entorno.preparar();
		aplicacion = (TaxiApplication) RuntimeEnvironment.getApplication();
		Entorno.enlazarSensores();
		estado = aplicacion.getEstadoTaxiController();
		/* Apagado, para ver que lo enciende el taxímetro */
		aplicacion.setLuminosoOn(false);
	}

	@After
	public void tearDown() {
		aplicacion.onTerminate();
		servidor.parar();
		IrACobrar.setCobrar(false);
		IrACobrar.setHayImportes(false);
		BeanFlota.setCerrarAPP(false);
		BeanFlota.setCerrarAPPCancelar(false);
	}

	/** Carrera a dedo con un Box: libre, ocupado, importes, a pagar (cobro) y apagado (C1). */
	@Test
	public void carreraADedo() throws Exception {
		Principal principal = iniciarSesion();
		aplicacion.sendBroadcast(new Intent("Location"));
		BluetoothSocket socket = conectar(BOX);

		enviar(socket, "[ETX-EST=1]");
		esperar(() -> estado.isLuminosoOn());
		enviar(socket, "[ETX-EST=2]");
		esperar(() -> estado.isServicioADedo() && estado.isOcupado() && principal.findViewById(R.id.txtTotalCarrera) != null);
		assertTrue(servidor.estado().contains("estado=5"));

		enviar(socket, "[ETX-FIS=12.50|1.00|0|2.5]");
		esperar(() -> importes(12.5, 1.0, 2500));

		enviar(socket, "[ETX-EST=3]");
		esperar(() -> estado.isAPagar());
		Location posicion = new Location(LocationManager.GPS_PROVIDER);
		posicion.setLatitude(41.39);
		posicion.setLongitude(2.17);
		posicion.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) aplicacion.getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(posicion);
		/* El GPS entrega la posición cada 5 s del reloj del hilo principal, que en la prueba sólo avanza a mano */
		ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
		Intent cobro = siguiente(principal);
		assertEquals(CobrarServicio.class.getName(), cobro.getComponent().getClassName());
		assertTrue(aplicacion.isGPSActive());

		enviar(socket, "[ETX-EST=9]");
		esperar(() -> servidor.estado().contains("conectado=false"));
		esperar(() -> estado.isDesconectado());
	}

	/** Sin taxímetro más tiempo del de la flota estando libre, la aplicación fuerza la salida. */
	@Test(timeout = 90000)
	public void salidaForzadaSinTaximetro() throws Exception {
		Principal principal = iniciarSesion();
		sinConexion();
		conectar(BOX);
		assertTrue(aplicacion.isNotTaximeterConnected());
		/* Sin taxímetro desde hace más del tiempo de la flota */
		org.robolectric.util.ReflectionHelpers.setField(org.robolectric.util.ReflectionHelpers.getField(aplicacion, "sensoresService"),
				"timeConnectedBluetooth", System.currentTimeMillis() - BeanFlota.getTiempoBT() * 60 * 1000L - 1000);
		/* La primera comprobación del servicio de sensores es a los 20 s */
		for (int i = 0; i < 1000 && !BeanFlota.isCerrarAPP(); i++)
			Entorno.esperar();
		assertTrue(BeanFlota.isCerrarAPP());
		principal.actualizarEstado();
		Intent salida = siguiente(principal);
		assertEquals(ForzarSalida.class.getName(), salida.getComponent().getClassName());
		assertEquals("exceder_tiempo_bt", salida.getStringExtra("motivo"));
	}

	/** La cabecera ve el taxímetro perdido y lo vuelve a conectar cuando el dispositivo vuelve. */
	@Test
	public void reconexionBluetooth() throws Exception {
		iniciarSesion();
		sinConexion();
		conectar(BOX);
		assertTrue(aplicacion.isNotTaximeterConnected());
		ShadowBluetoothDevice.reset();
		Principal principal = Robolectric.buildActivity(Principal.class).setup().get();
		esperar(() -> aplicacion.isTaximeterConnected());
		principal.finish();
	}

	/** DummySensor: los bytes del taxímetro llegan tal cual al panel de prueba del taxímetro. */
	@Test
	public void dummySensorEntregaLosBytes() throws Exception {
		BluetoothSocket socket = conectar(DUMMY);
		TaximeterSensorTestPanel panel = Robolectric.buildActivity(TaximeterSensorTestPanel.class).setup().get();
		WebView web = panel.findViewById(R.id.preview_text);
		shadowOf(socket).getInputStreamFeeder().write(new byte[] { 'O', 'K', 7 });
		esperar(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null
				&& shadowOf(web).getLastLoadDataWithBaseURL().data.contains("7"));
	}

	/** Al arrancar el GPS, la última posición conocida de hace una hora no se entrega como actual ni lo da por activo. */
	@Test
	public void posicionAntiguaDelGPS() throws Exception {
		Location antigua = new Location(LocationManager.GPS_PROVIDER);
		antigua.setLatitude(40.42);
		antigua.setLongitude(-3.70);
		antigua.setTime(System.currentTimeMillis() - 3600000);
		shadowOf((LocationManager) aplicacion.getSystemService(Activity.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, antigua);
		aplicacion.sendBroadcast(new Intent("Location"));
		ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
		assertFalse(aplicacion.isGPSActive());
		assertTrue(aplicacion.isLocationNull());
	}

	/** Tramas del Nitax: estado con checksum, checksum erróneo rechazado, respuesta al keep alive y datos de carrera. */
	@Test
	public void tramasNitax() throws Exception {
		iniciarSesion();
		BluetoothSocket socket = conectar(NITAX);

		/* Keep alive en libre: se contesta y enciende el luminoso */
		socket.getInputStream();
		shadowOf(socket).getInputStreamFeeder().write(trama(3, 0, 0, 1));
		esperar(() -> estado.isLuminosoOn());
		byte[] respuesta = new byte[6];
		assertEquals(6, shadowOf(socket).getOutputStreamSink().read(respuesta));
		assertEquals('l', respuesta[1]);

		/* Ocupado con el checksum mal: no cambia nada */
		byte[] mala = trama(7, 0, 0, 2, 2);
		mala[mala.length - 1]++;
		shadowOf(socket).getInputStreamFeeder().write(mala);
		for (int i = 0; i < 10; i++)
			Entorno.esperar();
		assertFalse(estado.isOcupado());

		shadowOf(socket).getInputStreamFeeder().write(trama(7, 0, 0, 2, 2));
		esperar(() -> estado.isServicioADedo() && estado.isOcupado());

		/* Datos de carrera: 2 decimales, importe 1250, suplementos 100, 3000 m */
		int[] datos = new int[517 - 3];
		datos[127 - 3] = 2;
		datos[101 - 3] = 1250 & 0xFF;
		datos[102 - 3] = 1250 >> 8;
		datos[105 - 3] = 100;
		datos[13 - 3] = 3000 & 0xFF;
		datos[14 - 3] = 3000 >> 8;
		shadowOf(socket).getInputStreamFeeder().write(trama(12, datos));
		esperar(() -> importes(12.5, 1.0, 3000));
	}

	/** Carrera a dedo con un Nitax que da la distancia; las posiciones del GPS no suman km a los del cierre (EF). */
	@Test
	public void kmDelTaximetroEnElCierre() throws Exception {
		Principal principal = iniciarSesion();
		aplicacion.sendBroadcast(new Intent("Location"));
		BluetoothSocket socket = conectar(NITAX);
		shadowOf(socket).getInputStreamFeeder().write(trama(3, 0, 0, 1));
		esperar(() -> estado.isLuminosoOn());
		shadowOf(socket).getInputStreamFeeder().write(trama(7, 0, 0, 2, 2));
		esperar(() -> estado.isServicioADedo() && estado.isOcupado());

		/* Datos de carrera: importe 12,50 y 6750 m */
		int[] datos = new int[517 - 3];
		datos[127 - 3] = 2;
		datos[101 - 3] = 1250 & 0xFF;
		datos[102 - 3] = 1250 >> 8;
		datos[13 - 3] = 6750 & 0xFF;
		datos[14 - 3] = 6750 >> 8;
		shadowOf(socket).getInputStreamFeeder().write(trama(12, datos));
		esperar(() -> importes(12.5, 0.0, 6750));

		/* A libre: a pagar; siguen llegando posiciones del GPS y con ellas se abre el cobro, que cierra el servicio */
		shadowOf(socket).getInputStreamFeeder().write(trama(3, 0, 0, 1));
		esperar(() -> estado.isAPagar());
		for (int i = 0; i < 3; i++) {
			Location posicion = new Location(LocationManager.GPS_PROVIDER);
			posicion.setLatitude(41.39 + i * 0.001);
			posicion.setLongitude(2.17);
			posicion.setTime(System.currentTimeMillis() + i * 5000);
			posicion.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
			shadowOf((LocationManager) aplicacion.getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(posicion);
			ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
		}

		Intent cobro = siguiente(principal);
		assertEquals(CobrarServicio.class.getName(), cobro.getComponent().getClassName());
		Robolectric.buildActivity(CobrarServicio.class, cobro).setup().get().findViewById(R.id.btnCobrarEfectivo).performClick();
		esperar(() -> servidor.estado().contains(" FINALIZADO taxi=" + Entorno.TAXI));
		java.util.regex.Matcher cerrado = java.util.regex.Pattern.compile("servicio (\\S+) \\S+ FINALIZADO").matcher(servidor.estado());
		assertTrue(cerrado.find());
		assertEquals("6.75", servidor.datosServicio(cerrado.group(1)).get("EF." + ServidorCentral.PARAM_KMS));
	}

	/** Carrera a dedo con un A32 (737): la distancia va de los metros del evento de ocupar a los del de finalizar. */
	@Test
	public void metrosDelA32() throws Exception {
		/* Sin pantalla: la cabecera reconectaría el A32, que se da por perdido tras muchas lecturas vacías */
		aplicacion.getPreferencias().setNumeroTaxi(Entorno.TAXI);
		assertTrue(aplicacion.getCoreConnector().iniciarSesion(Entorno.TAXI, Entorno.USUARIO, Entorno.PASSWORD));
		BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adaptador).setBondedDevices(java.util.Collections.singleton(adaptador.getRemoteDevice(MAC)));
		BluetoothSocket socket = conectar(737);
		enviar(socket, "! 1 11000 ROOFLIGHT true\n");
		esperar(() -> estado.isLuminosoOn());
		enviar(socket, "! 1 12000 SERVICE STATE H\n");
		esperar(() -> estado.isServicioADedo() && "2".equals(estado.getEstadoTaximetro()));
		enviar(socket, "! 1 15230 SERVICE STATE F\n");
		esperar(() -> Double.valueOf(3230).equals(aplicacion.getBusinessBroker().getServicio().getMetros()));
	}

	/** Tras la tecla «taxis aquí» del Box ([EBX-PIS=Z]) se sigue leyendo el taxímetro: la siguiente, SOS. */
	@Test
	public void teclaTaxisAquiNoCortaElTaximetro() throws Exception {
		iniciarSesion();
		BluetoothSocket socket = conectar(BOX);
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		enviar(socket, "[EBX-PIS=Z]");
		esperar(() -> sms.getLastSentTextMessageParams() != null
				&& sms.getLastSentTextMessageParams().getText().startsWith("SOLICITUD SERVICIOS TAXI"));
		enviar(socket, "[EBX-PIS=A]");
		esperar(() -> sms.getLastSentTextMessageParams().getText().startsWith("SOS"));
	}

	/** EcoBox (101): una trama que llega partida en dos lecturas del socket cuenta entera. */
	@Test
	public void ecoBoxTramaPartida() throws Exception {
		iniciarSesion();
		BluetoothSocket socket = conectar(101);
		enviar(socket, "[ETX-EST=");
		for (int i = 0; i < 10; i++)
			Entorno.esperar();
		enviar(socket, "1]");
		esperar(() -> estado.isLuminosoOn());
	}

	/** Trama Nitax: 'c', comando, 'd', datos y el checksum (suma de los datos, invertida). */
	private static byte[] trama(int comando, int... datos) {
		byte[] trama = new byte[datos.length + 4];
		trama[0] = 'c';
		trama[1] = (byte) comando;
		trama[2] = 'd';
		byte suma = 0;
		for (int i = 0; i < datos.length; i++) {
			trama[i + 3] = (byte) datos[i];
			suma += (byte) datos[i];
		}
		trama[trama.length - 1] = (byte) ~suma;
		return trama;
	}

	/** El servicio en curso tiene los importes del taxímetro. */
	private boolean importes(double carrera, double suplementos, double metros) {
		info.jalvorix.taxi.persist.agenda.Servicio servicio = aplicacion.getBusinessBroker().getServicio();
		return Double.valueOf(carrera).equals(servicio.getCarrera()) && Double.valueOf(suplementos).equals(servicio.getSuplementos())
				&& Double.valueOf(metros).equals(servicio.getMetros());
	}

	private Principal iniciarSesion() {
		aplicacion.getPreferencias().setNumeroTaxi(Entorno.TAXI);
		assertTrue(aplicacion.getCoreConnector().iniciarSesion(Entorno.TAXI, Entorno.USUARIO, Entorno.PASSWORD));
		return Robolectric.buildActivity(Principal.class).setup().get();
	}

	/** El taxímetro está fuera de alcance: el socket del host está cerrado y la conexión falla. */
	private static void sinConexion() throws IOException {
		socket().close();
	}

	private static BluetoothSocket socket() throws IOException {
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC).createRfcommSocketToServiceRecord(BluetoothConstants.SPP_UUID);
	}

	/** Elige el taxímetro y lo conecta como DeviceList; devuelve el socket del host por el que habla. */
	private BluetoothSocket conectar(int tipoDispositivo) throws IOException {
		VariablesAplicacion variables = aplicacion.getBusinessBroker().getVariablesAplicacion();
		variables.setTipoDispositivo(tipoDispositivo);
		variables.setMac(MAC);
		variables.setConexionSeguraTax(true);
		aplicacion.getBusinessBroker().setVariablesAplicacion(variables);
		aplicacion.connectTaximeter();
		for (int i = 0; i < 20; i++)
			Entorno.esperar();
		return socket();
	}

	private static void enviar(BluetoothSocket socket, String trama) throws IOException {
		shadowOf(socket).getInputStreamFeeder().write(trama.getBytes());
	}

	private static Intent siguiente(Activity activity) {
		Intent intent = null;
		for (int i = 0; i < 400 && intent == null; i++) {
			Entorno.esperar();
			intent = shadowOf(activity).getNextStartedActivity();
		}
		assertNotNull(intent);
		return intent;
	}

	private static void esperar(Callable<Boolean> condicion) throws Exception {
		for (int i = 0; i < 400 && !condicion.call(); i++)
			Entorno.esperar();
		assertTrue(condicion.call());
	}

}
