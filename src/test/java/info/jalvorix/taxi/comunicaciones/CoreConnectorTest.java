package info.jalvorix.taxi.comunicaciones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import info.jalvorix.taxi.TaxiApplication;
import info.jalvorix.taxi.business.EstadoTaxiController;
import info.jalvorix.taxi.persist.BeanTest;
import info.jalvorix.taxi.stubs.ServidorCentral;

/**
 * Conexi&oacute;n con el servidor central (stand-in en loopback): inicio de sesi&oacute;n, servicio
 * ofrecido por la central y servidor ca&iacute;do.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreConnectorTest {

	private static final String TAXI = "0112345";

	private ServidorCentral servidor;
	private TaxiApplication aplicacion;
	private CoreConnector coreConnector;

	@Before
	public void setUp() throws Exception {
		servidor = new ServidorCentral(0);
		BeanTest.setTest(servidor.getDireccion());
		aplicacion = (TaxiApplication) RuntimeEnvironment.getApplication();
		// Idioma elegido en Main (los sonidos de estado dependen de él)
		aplicacion.setLocale("es");
		coreConnector = aplicacion.getCoreConnector();
	}

	@After
	public void tearDown() {
		coreConnector.cerrarSesion();
		servidor.parar();
		BeanTest.setTest("");
	}

	@Test
	public void iniciarSesion() {
		assertFalse(coreConnector.iniciarSesion("0199999", "nadie", "1234"));
		assertFalse(coreConnector.iniciarSesion(TAXI, "conductor", "otra"));
		assertFalse(aplicacion.getEstadoTaxiController().isIniciadaSesion());
		assertNotNull(aplicacion.getEstadoTaxiController().getMessage());

		assertTrue(coreConnector.iniciarSesion(TAXI, "conductor", "1234"));
		final EstadoTaxiController etc = aplicacion.getEstadoTaxiController();
		assertTrue(etc.isIniciadaSesion());
		assertEquals(EstadoTaxiController.ESTADO_LIBRE, etc.getEstado());
		assertNotNull(aplicacion.getBusinessBroker().getTurno());
		assertEquals(TAXI, aplicacion.getPreferencias().getNumeroTaxi());
		assertEquals(3, aplicacion.getBusinessBroker().getMotivos().size());
		assertTrue(servidor.estado().contains("taxi " + TAXI + " conectado=true"));

		final Map<String, Object> paradas = coreConnector.listaParadas();
		assertEquals("OK", paradas.get("RET"));
		assertEquals(2, ((List<?>) paradas.get("PARADA")).size());
	}

	@Test
	public void servicioOfrecido() {
		assertTrue(coreConnector.iniciarSesion(TAXI, "conductor", "1234"));
		shadowOf(aplicacion).clearBroadcastIntents();

		final Map<String, String> datos = new HashMap<String, String>();
		datos.put("taxi", TAXI);
		datos.put("CLIENTE.NOMBRE", "Anna");
		datos.put("RECOGIDA.VIA", "Carrer de Sants");
		datos.put("RECOGIDA.NUMERO", "10");
		datos.put("RECOGIDA.LATITUD", "41.3760");
		datos.put("RECOGIDA.LONGITUD", "2.1330");
		datos.put("DESTINO.VIA", "Via Augusta");
		final String id = servidor.crearServicio(datos);

		coreConnector.actualizarPosicion(true);
		final EstadoTaxiController etc = aplicacion.getEstadoTaxiController();
		assertEquals(id, etc.getIdServicio());
		assertEquals(id, aplicacion.getBusinessBroker().getServicio().getNumeroServicio());
		assertTrue(enviada("ACEPTAR_SERVICIO"));

		assertEquals("OK", coreConnector.aceptarServicio().get("RET"));
		// AceptarServicio suelta el servicio aceptado: la central lo vuelve a enviar, se recarga en su fila y avisa el estado
		shadowOf(aplicacion).clearBroadcastIntents();
		aplicacion.getBusinessBroker().setServicio(null);
		coreConnector.actualizarPosicion(true);
		assertEquals(EstadoTaxiController.ESTADO_DESPACHADO, etc.getEstado());
		assertEquals(1, TaxiApplication.getWorkspace().getEntities("servicio", "numeroservicio=" + id, null).size());
		assertEquals(id, aplicacion.getBusinessBroker().getServicio().getNumeroServicio());
		assertTrue(enviada("ESTADO_TAXISTA"));
		assertFalse(enviada("ACEPTAR_SERVICIO"));
	}

	@Test
	public void servidorCaido() {
		servidor.parar();
		assertEquals("NC", coreConnector.desconectar().get("RET"));
		assertEquals("NC", coreConnector.listaParadas().get("RET"));
		assertFalse(coreConnector.iniciarSesion(TAXI, "conductor", "1234"));
	}

	private boolean enviada(String accion) {
		for (Intent intent : shadowOf(aplicacion).getBroadcastIntents())
			if (accion.equals(intent.getAction()))
				return true;
		return false;
	}
}
