package info.jalvorix.taxi.ui.servicio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import info.jalvorix.taxi.Entorno;
import info.jalvorix.taxi.R;
import info.jalvorix.taxi.TaxiApplication;
import info.jalvorix.taxi.persist.BeanEstado;
import info.jalvorix.taxi.persist.BeanTest;
import info.jalvorix.taxi.persist.aplicacion.VariablesAplicacion;
import info.jalvorix.taxi.persist.misc.Destino;
import info.jalvorix.taxi.persist.misc.Motivo;
import info.jalvorix.taxi.stubs.ServidorCentral;
import info.jalvorix.taxi.ui.Login;
import info.jalvorix.taxi.ui.Principal;
import info.jalvorix.taxi.ui.consultas.NavegadorSygic;
import info.jalvorix.taxi.util.UtilDateLogs;

/**
 * Un servicio desde la oferta hasta la recogida, el pasajero a bordo y la anulaci&oacute;n, por las pantallas y
 * con el servidor central de pruebas.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicioTest {

	private final Map<Activity, ActivityController<? extends Activity>> pantallas = new HashMap<Activity, ActivityController<? extends Activity>>();
	private ServidorCentral servidor;
	private TaxiApplication aplicacion;
	private Principal principal;

	@Before
	public void setUp() throws Exception {
		servidor = Entorno.preparar();
		aplicacion = (TaxiApplication) RuntimeEnvironment.getApplication();
		ActivityController<Login> controlador = Entorno.conectar();
		Login login = controlador.get();
		pantallas.put(login, controlador);
		principal = (Principal) abrir(login, Principal.class);
	}

	@After
	public void tearDown() {
		aplicacion.getCoreConnector().cerrarSesion();
		aplicacion.onTerminate();
		BeanEstado.setRecuperando(false);
		servidor.parar();
	}

	@Test
	public void aceptarAbreDespachado() {
		AceptarServicio oferta = ofrecer();
		assertTrue(((TextView) oferta.findViewById(R.id.titulo_subtitulo)).getText().toString().contains("PORTAL 2"));
		oferta.findViewById(R.id.btnAceptar).performClick();
		esperarQue(() -> oferta.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(oferta).getResultCode());
		assertTrue(servidor.estado(), servidor.estado().contains("ACEPTADO taxi=" + Entorno.TAXI));
		if (!UtilDateLogs.isHoraLog())
			oferta.new EnvioLog("ACEP", "OK").execute();
		esperarQue(() -> servidor.getLogs().stream().anyMatch(log -> "ACEP".equals(log.get("accion")) && "101".equals(log.get("idservicio"))));
	}

	@Test
	public void despachadoHastaOcupado() {
		Despachado despachado = despachado();
		despachado.findViewById(R.id.btnEnPorta).performClick();
		esperarQue(() -> servidor.estado().contains("EN_PUERTA taxi=" + Entorno.TAXI));
		esperarQue(() -> despachado.findViewById(R.id.btnEnPorta).getVisibility() == View.INVISIBLE);

		despachado.findViewById(R.id.btnNavegador).performClick();
		Intent navegador = shadowOf(despachado).getNextStartedActivity();
		assertEquals(NavegadorSygic.class.getName(), navegador.getComponent().getClassName());
		assertEquals((long) (41.3874 * 1E6), navegador.getLongExtra("latitude", 0));
		despachado.findViewById(R.id.btnTrucarCentral).performClick();
		assertEquals("tel:000000000", shadowOf(despachado).getNextStartedActivity().getDataString());
		despachado.findViewById(R.id.btnTrucarClient).performClick();
		assertEquals("tel:600111222", shadowOf(despachado).getNextStartedActivity().getDataString());

		despachado.findViewById(R.id.btnIniciServei).performClick();
		Ocupado ocupado = (Ocupado) abrir(despachado, Ocupado.class);
		assertTrue(servidor.estado(), servidor.estado().contains("RECOGIDO taxi=" + Entorno.TAXI));
		ocupado.findViewById(R.id.btnFinalizarServicio).performClick();
		assertEquals(CobrarServicio.class.getName(), shadowOf(ocupado).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void rechazarOAgotarElTiempoDejaLibre() {
		AceptarServicio oferta = ofrecer();
		oferta.findViewById(R.id.btnCancelar).performClick();
		esperarQue(() -> oferta.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(oferta).getResultCode());
		assertTrue(servidor.estado(), servidor.estado().contains("servicio=null"));
		assertNull(aplicacion.getBusinessBroker().getServicio());
		volver(principal, oferta);

		// Sin contestar, al acabar la cuenta atr&aacute;s (TIMEOUTASIGNACION) se rechaza
		AceptarServicio otra = ofrecer();
		ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
		esperarQue(() -> otra.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(otra).getResultCode());
		esperarQue(() -> servidor.estado().contains("servicio=null"));
		assertNull(aplicacion.getBusinessBroker().getServicio());
	}

	@Test
	public void servicioRecuperadoSeAceptaSolo() {
		aplicacion.getPreferencias().setServicioAnterior("101");
		AceptarServicio oferta = ofrecer();
		assertEquals(View.INVISIBLE, oferta.findViewById(R.id.lLAceptarCancelar).getVisibility());
		esperarQue(() -> oferta.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(oferta).getResultCode());
		assertTrue(servidor.estado(), servidor.estado().contains("ACEPTADO taxi=" + Entorno.TAXI));
	}

	@Test
	public void cancelarServicio() {
		Despachado despachado = despachado();
		despachado.findViewById(R.id.btnCancelar).performClick();
		CancelarServicio cancelar = (CancelarServicio) abrir(despachado, CancelarServicio.class);
		ListView motivos = (ListView) cancelar.findViewById(R.id.lstOpciones);
		assertEquals(3, motivos.getAdapter().getCount());
		shadowOf(motivos).performItemClick(0);
		AceptarAnulacionServicio confirmar = (AceptarAnulacionServicio) abrir(cancelar, AceptarAnulacionServicio.class);
		confirmar.findViewById(R.id.btnAceptar).performClick();
		volver(cancelar, confirmar);
		esperarQue(() -> cancelar.isFinishing());
		assertEquals(1, shadowOf(cancelar).getResultCode());
		assertTrue(servidor.estado(), servidor.estado().contains("ANULADO taxi=" + Entorno.TAXI));
		// Anulado por el conductor, el taxi queda libre y le llega el servicio siguiente
		volver(despachado, cancelar);
		esperarQue(() -> despachado.isFinishing());
		volver(principal, despachado);
		ofrecer();
	}

	@Test
	public void cancelarTrasRecrearLaPantalla() {
		Despachado despachado = despachado();
		despachado.findViewById(R.id.btnCancelar).performClick();
		CancelarServicio cancelar = (CancelarServicio) abrir(despachado, CancelarServicio.class);
		shadowOf((ListView) cancelar.findViewById(R.id.lstOpciones)).performItemClick(0);
		AceptarAnulacionServicio confirmar = (AceptarAnulacionServicio) abrir(cancelar, AceptarAnulacionServicio.class);
		// Se gira la pantalla mientras se confirma: el motivo vuelve del estado guardado
		CancelarServicio girada = (CancelarServicio) pantallas.get(cancelar).recreate().get();
		confirmar.findViewById(R.id.btnAceptar).performClick();
		shadowOf(girada).receiveResult(confirmar.getIntent(), shadowOf(confirmar).getResultCode(), shadowOf(confirmar).getResultIntent());
		esperarQue(() -> girada.isFinishing());
		assertTrue(servidor.estado(), servidor.estado().contains("ANULADO taxi=" + Entorno.TAXI));
	}

	@Test
	public void aPagarLaPrincipalSoloAbreElCobro() {
		Despachado despachado = despachado();
		despachado.findViewById(R.id.btnIniciServei).performClick();
		abrir(despachado, Ocupado.class);
		aplicacion.getEstadoTaxiController().informarCambioEstadoTaximetro("3");
		esperarQue(() -> aplicacion.getEstadoTaxiController().isAPagar());
		principal.actualizarEstado();
		assertEquals(CobrarServicio.class.getName(), shadowOf(principal).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(principal).getNextStartedActivity());
	}

	@Test
	public void anulacionPorLaCentralSinPantallaDelante() {
		Despachado despachado = despachado();
		pantallas.get(despachado).pause();
		servidor.anularServicio("101", "Cliente anulado");
		PopupInformarAnulacionServicio aviso = (PopupInformarAnulacionServicio) abrir(despachado, PopupInformarAnulacionServicio.class);
		assertFalse(aviso.isFinishing());
		assertTrue(aplicacion.getEstadoTaxiController().isAnulado());
		assertNull(aplicacion.getBusinessBroker().getServicio());
		aviso.findViewById(R.id.btnAceptar).performClick();
		assertTrue(aviso.isFinishing());
	}

	@Test
	public void ordenSinConexionSeEnviaDespues() {
		Despachado despachado = despachado();
		BeanTest.setTest("127.0.0.1:1");
		despachado.findViewById(R.id.btnIniciServei).performClick();
		abrir(despachado, Ocupado.class);
		assertNotNull(aplicacion.getEstadoTaxiController().getOrdenPendiente());
		assertTrue(servidor.estado(), servidor.estado().contains("ACEPTADO taxi=" + Entorno.TAXI));
		BeanTest.setTest(servidor.getDireccion());
		esperarQue(() -> servidor.estado().contains("RECOGIDO taxi=" + Entorno.TAXI));
		esperarQue(() -> aplicacion.getEstadoTaxiController().getOrdenPendiente() == null);
	}

	@Test
	public void anulacionPorLaCentralConDespachadoDelante() {
		Despachado despachado = despachado();
		servidor.anularServicio("101", "Cliente anulado");
		esperarQue(() -> despachado.isFinishing());
		volver(principal, despachado);
		// La pantalla principal mira el estado con la siguiente posici&oacute;n del GPS (lejos de las paradas)
		aplicacion.setLocation(posicion(41.3950, 2.1550));
		InformarAnulacionServicio aviso = (InformarAnulacionServicio) abrir(principal, InformarAnulacionServicio.class);
		aviso.findViewById(R.id.btnAceptar).performClick();
		volver(principal, aviso);
		esperarQue(() -> aplicacion.getEstadoTaxiController().isLibre());
		assertTrue(servidor.estado(), servidor.estado().contains("estado=1 servicio=null"));
	}

	@Test
	@Config(shadows = GeocoderDePrueba.class)
	public void noHayClienteSeRechazaLejosDeLaRecogida() {
		Despachado despachado = despachado();
		aplicacion.setLocation(posicion(41.3874, 2.1686));
		// A 1 km de la recogida (flota 1: m&aacute;s de 180 m) la anulaci&oacute;n no se puede aceptar
		GeocoderDePrueba.recogida = posicion(41.3964, 2.1686);
		CancelarServicio cancelar = noHayCliente(despachado);
		AceptarAnulacionServicio lejos = (AceptarAnulacionServicio) abrir(cancelar, AceptarAnulacionServicio.class);
		assertEquals(View.GONE, lejos.findViewById(R.id.btnAceptar).getVisibility());
		lejos.findViewById(R.id.btnCancelar).performClick();
		volver(cancelar, lejos);
		volver(despachado, cancelar);
		assertFalse(despachado.isFinishing());
		assertTrue(servidor.estado(), servidor.estado().contains("ACEPTADO taxi=" + Entorno.TAXI));

		// Junto a la recogida se acepta, y E3 sale al cabo de un segundo
		GeocoderDePrueba.recogida = posicion(41.3875, 2.1686);
		CancelarServicio otra = noHayCliente(despachado);
		AceptarAnulacionServicio cerca = (AceptarAnulacionServicio) abrir(otra, AceptarAnulacionServicio.class);
		assertEquals(View.VISIBLE, cerca.findViewById(R.id.btnAceptar).getVisibility());
		cerca.findViewById(R.id.btnAceptar).performClick();
		volver(otra, cerca);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		esperarQue(() -> otra.isFinishing());
		assertEquals(1, shadowOf(otra).getResultCode());
		assertTrue(servidor.estado(), servidor.estado().contains("ANULADO taxi=" + Entorno.TAXI));
	}

	@Test
	public void destinosYRecogidaPedidaAlServidor() {
		Despachado despachado = despachado();
		Destino segundo = (Destino) TaxiApplication.getWorkspace().newEntity("destino");
		segundo.setVia("Estacio de Sants");
		aplicacion.getBusinessBroker().getServicio().addDestino(segundo);
		despachado.findViewById(R.id.btnDestino).performClick();
		MostrarDestinos destinos = (MostrarDestinos) abrir(despachado, MostrarDestinos.class);
		assertEquals("1/2", texto(destinos, R.id.lugar_posicion).trim());
		assertTrue(texto(destinos, R.id.lugar_direccion).startsWith("AEROPORT"));
		assertEquals(View.INVISIBLE, destinos.findViewById(R.id.btnAnterior).getVisibility());
		destinos.findViewById(R.id.btnFinal).performClick();
		assertEquals("2/2", texto(destinos, R.id.lugar_posicion).trim());
		assertEquals(View.INVISIBLE, destinos.findViewById(R.id.btnSiguiente).getVisibility());
		destinos.findViewById(R.id.chkRealizado).performClick();
		assertTrue(((Destino) aplicacion.getBusinessBroker().getServicio().getDestinos().get(1)).getRealizado());
		destinos.findViewById(R.id.btnInicio).performClick();
		assertTrue(texto(destinos, R.id.lugar_direccion).startsWith("AEROPORT"));
		destinos.findViewById(R.id.btnVolver).performClick();
		volver(despachado, destinos);

		// Sin calle de recogida, MostrarRecogida pide el servicio al servidor (00)
		aplicacion.getBusinessBroker().getServicio().getRecogida().setVia("");
		despachado.findViewById(R.id.btnRecogida).performClick();
		MostrarRecogida recogida = (MostrarRecogida) abrir(despachado, MostrarRecogida.class);
		esperarQue(() -> texto(recogida, R.id.lugar_direccion).toUpperCase().startsWith("CARRER GRAN"));
		assertEquals(1, aplicacion.getBusinessBroker().getServicio().getDestinos().size());
	}

	@Test
	public void imprimirRecogidaAunSinLlegar() {
		despachado();
		VariablesAplicacion variables = aplicacion.getBusinessBroker().getVariablesAplicacion();
		variables.setTipoDispositivo(200);
		variables.setVisualizarImpresion(true);
		aplicacion.getBusinessBroker().setVariablesAplicacion(variables);
		aplicacion.getBusinessBroker().getServicio().setRecogida(null);
		MostrarRecogida recogida;
		// Servicio sin recogida: mientras la central no la da no hay nada que imprimir
		synchronized (servidor) {
			recogida = Robolectric.buildActivity(MostrarRecogida.class).setup().get();
			recogida.findViewById(R.id.btn_imprimir_recogida).performClick();
			assertNull(shadowOf(recogida).getNextStartedActivity());
		}
		// Llegada la recogida, se imprime ella
		esperarQue(() -> texto(recogida, R.id.lugar_direccion).toUpperCase().startsWith("CARRER GRAN"));
		recogida.findViewById(R.id.btn_imprimir_recogida).performClick();
		assertTrue(shadowOf(recogida).getNextStartedActivity().getStringExtra("text").toUpperCase().contains("CARRER GRAN"));

		// Con una Sewoo que no contesta, el enlace se reintenta tres veces y se deja
		variables.setVisualizarImpresion(false);
		aplicacion.getBusinessBroker().setVariablesAplicacion(variables);
		assertEquals(4, Entorno.enlacesConLaSewooApagada(aplicacion, recogida.findViewById(R.id.btn_imprimir_recogida)));
	}

	@Test
	public void recuperarServicio() {
		// Con un Box (informa de "a pagar") el bot&oacute;n de cobrar se esconde y se ve el de recuperar
		VariablesAplicacion variables = aplicacion.getBusinessBroker().getVariablesAplicacion();
		variables.setTipoDispositivo(100);
		variables.setMac("00:11:22:33:44:55");
		aplicacion.getBusinessBroker().setVariablesAplicacion(variables);
		Entorno.enlazarSensores();
		Despachado despachado = despachado();
		despachado.findViewById(R.id.btnIniciServei).performClick();
		Ocupado ocupado = (Ocupado) abrir(despachado, Ocupado.class);
		TextView recuperar = (TextView) ocupado.findViewById(R.id.btnRecuperar);
		assertEquals(View.GONE, ocupado.findViewById(R.id.btnFinalizarServicio).getVisibility());
		assertEquals(View.VISIBLE, recuperar.getVisibility());
		assertTrue(recuperar.getText().toString().endsWith("(3)"));
		// Con el pasajero el tax&iacute;metro apaga el luminoso; al recuperar se vuelve a encender
		aplicacion.setLuminosoOn(false);
		recuperar.performClick();
		AceptarRecuperar confirmar = (AceptarRecuperar) abrir(ocupado, AceptarRecuperar.class);
		confirmar.findViewById(R.id.btnAceptar).performClick();
		volver(ocupado, confirmar);
		assertTrue(aplicacion.getEstadoTaxiController().isLuminosoOn());
		assertTrue(aplicacion.getEstadoTaxiController().isRecuperarServicio() && BeanEstado.isRecuperando());
		assertEquals(View.GONE, recuperar.getVisibility());
	}

	@Test
	public void navegadorLlevaLaRecogidaASygic() {
		Despachado despachado = despachado();
		despachado.findViewById(R.id.btnNavegador).performClick();
		NavegadorSygic navegador = (NavegadorSygic) abrir(despachado, NavegadorSygic.class);
		// La recogida del servicio de pruebas est&aacute; en la posici&oacute;n de la flota, en grados para Sygic
		Intent sygic = shadowOf(navegador).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sygic.getAction());
		assertEquals("com.sygic.aura://coordinateaddr|2.1686|41.3874|CARRER%20GRAN%205%20|drive", sygic.getDataString());
	}

	@Test
	public void navegadorSinSygicNoSeCae() {
		// Sin Sygic instalado nada atiende el enlace
		shadowOf(aplicacion).checkActivities(true);
		Intent intent = new Intent(aplicacion, NavegadorSygic.class).putExtra("latitude", 41387400L)
				.putExtra("longitude", 2168600L).putExtra("address", "CARRER GRAN 5");
		NavegadorSygic navegador = Robolectric.buildActivity(NavegadorSygic.class, intent).setup().get();
		assertFalse(navegador.isFinishing());
	}

	/** Oferta aceptada: la pantalla principal abre Despachado, que muestra antes la recogida */
	private Despachado despachado() {
		AceptarServicio oferta = ofrecer();
		oferta.findViewById(R.id.btnAceptar).performClick();
		esperarQue(() -> oferta.isFinishing());
		volver(principal, oferta);
		Despachado despachado = (Despachado) abrir(principal, Despachado.class);
		// Al aceptar se suelta el servicio: el servidor lo vuelve a enviar con la posici&oacute;n
		if (despachado.isFinishing()) {
			volver(principal, despachado);
			esperarQue(() -> aplicacion.getBusinessBroker().getServicio() != null);
			despachado = (Despachado) abrir(principal, Despachado.class);
		}
		MostrarRecogida recogida = (MostrarRecogida) abrir(despachado, MostrarRecogida.class);
		assertTrue(((TextView) recogida.findViewById(R.id.lugar_direccion)).getText().toString().toUpperCase().contains("CARRER GRAN"));
		recogida.findViewById(R.id.btnVolver).performClick();
		volver(despachado, recogida);
		// Una sola Despachado
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(principal).peekNextStartedActivity());
		return despachado;
	}

	/** Crea un servicio para el taxi y espera a que la pantalla principal abra la oferta */
	private AceptarServicio ofrecer() {
		Map<String, String> datos = new HashMap<String, String>();
		datos.put("taxi", Entorno.TAXI);
		datos.put("CLIENTE.NOMBRE", "Anna");
		datos.put("CLIENTE.ESQUINOTE", "Portal 2");
		datos.put("CLIENTE.TELEFONO", "600111222");
		datos.put("CLIENTE.AVISO", "1");
		datos.put("RECOGIDA.VIA", "Carrer Gran");
		datos.put("RECOGIDA.NUMERO", "5");
		datos.put("DESTINO.VIA", "Aeroport");
		servidor.crearServicio(datos);
		return (AceptarServicio) abrir(principal, AceptarServicio.class);
	}

	/** Espera a que la pantalla abra la siguiente, la crea y deja la primera en segundo plano */
	private Activity abrir(Activity desde, Class<? extends Activity> esperada) {
		Intent[] siguiente = new Intent[1];
		esperarQue(() -> (siguiente[0] = shadowOf(desde).getNextStartedActivity()) != null);
		assertEquals(esperada.getName(), siguiente[0].getComponent().getClassName());
		ActivityController<? extends Activity> pantalla = Robolectric.buildActivity(esperada, siguiente[0]).setup();
		pantallas.put(pantalla.get(), pantalla);
		if (pantallas.containsKey(desde))
			pantallas.get(desde).pause();
		return pantalla.get();
	}

	/** La pantalla hija se cierra y su resultado vuelve a la que la abri&oacute; */
	private void volver(Activity desde, Activity hija) {
		assertTrue(hija.isFinishing());
		pantallas.get(hija).pause();
		shadowOf(desde).receiveResult(hija.getIntent(), shadowOf(hija).getResultCode(), shadowOf(hija).getResultIntent());
		pantallas.get(desde).resume();
	}

	/** Desde Despachado abre la anulaci&oacute;n y elige el motivo "no hay cliente" */
	private CancelarServicio noHayCliente(Despachado despachado) {
		despachado.findViewById(R.id.btnCancelar).performClick();
		CancelarServicio cancelar = (CancelarServicio) abrir(despachado, CancelarServicio.class);
		ListView motivos = (ListView) cancelar.findViewById(R.id.lstOpciones);
		assertEquals("6", ((Motivo) motivos.getAdapter().getItem(2)).getCodigo());
		shadowOf(motivos).performItemClick(2);
		return cancelar;
	}

	private static String texto(Activity pantalla, int id) {
		return ((TextView) pantalla.findViewById(id)).getText().toString();
	}

	private static Location posicion(double latitud, double longitud) {
		Location posicion = new Location("gps");
		posicion.setLatitude(latitud);
		posicion.setLongitude(longitud);
		posicion.setTime(System.currentTimeMillis());
		return posicion;
	}

	/** Geocodificador de prueba: toda direcci&oacute;n est&aacute; en {@link #recogida} */
	@Implements(Geocoder.class)
	public static class GeocoderDePrueba {
		static Location recogida;

		@Implementation
		protected List<Address> getFromLocationName(String direccion, int maximo) {
			Address lugar = new Address(Locale.getDefault());
			lugar.setLatitude(recogida.getLatitude());
			lugar.setLongitude(recogida.getLongitude());
			return Collections.singletonList(lugar);
		}
	}

	private static void esperarQue(java.util.function.BooleanSupplier condicion) {
		boolean cumplida = false;
		for (int i = 0; i < 400 && !(cumplida = condicion.getAsBoolean()); i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
			ShadowLooper.idleMainLooper();
		}
		assertTrue(cumplida);
	}
}
