package info.jalvorix.taxi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import info.jalvorix.taxi.Entorno;
import info.jalvorix.taxi.R;
import info.jalvorix.taxi.TaxiApplication;
import info.jalvorix.taxi.stubs.ServidorCentral;
import info.jalvorix.taxi.ui.consultas.Paradas;
import info.jalvorix.taxi.ui.consultas.TaxisParada;
import info.jalvorix.taxi.ui.parada.AceptarParada;
import info.jalvorix.taxi.ui.parada.AceptarSalida;
import info.jalvorix.taxi.ui.servicio.CobrarServicio;
import info.jalvorix.taxi.ui.util.Aviso;

/**
 * Paradas (ubicarse, salir, listas de paradas y de taxis), libre/ocupado manual con el botón de la cabecera y
 * las pantallas de sanción y fuera de servicio de Principal, a través de las pantallas y con el servidor de pruebas.
 */
@RunWith(RobolectricTestRunner.class)
public class ParadaTest {

	/** Parada "1" (Sants Estació) y parada "2" (Plaça Catalunya) del servidor de pruebas */
	private static final double[] SANTS = { 41.3791, 2.1402 }, LEJOS = { 41.3900, 2.1550 };

	private static final java.util.Map<Activity, ActivityController<?>> abiertas = new java.util.HashMap<>();

	private ServidorCentral servidor;
	private TaxiApplication aplicacion;

	@Before
	public void setUp() throws Exception {
		servidor = Entorno.preparar();
		aplicacion = (TaxiApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		/* Que la actualización de posición de esta prueba no siga hablando con el servidor de la siguiente */
		aplicacion.getCoreConnector().cerrarSesion();
		servidor.parar();
	}

	@Test
	public void ubicarseYSalirDeParada() {
		ActivityController<Principal> control = conectar();
		Principal principal = control.get();
		ubicarEnSants(control);
		assertEquals(principal.getString(R.string.en_parada_posicion) + " 1", texto(principal, R.id.txtOrden));
		assertEquals(Color.WHITE, fondo(principal, R.id.lstTaxisParada, 0));

		principal.findViewById(R.id.btnUbicarDesubicar).performClick();
		Activity salida = abrir(control, AceptarSalida.class);
		salida.findViewById(R.id.btnAceptar).performClick();
		volver(control, salida);
		esperarHasta(() -> servidor.estado().contains("parada 1 cola=[]\n"));
		/* Sigue en la parada sin turno: se le vuelve a preguntar y se ubica otra vez */
		ubicarEnSants(control);
		assertTrue(servidor.estado().contains("parada 1 cola=[" + Entorno.TAXI + "]"));
	}

	@Test
	public void entradaRechazadaPorLaCentral() {
		ActivityController<Principal> control = conectar();
		situar(SANTS);
		Activity aceptar = abrir(control, AceptarParada.class);
		/* El taxi se aleja antes de aceptar y la central recibe la posición (A0) antes que la respuesta */
		situar(LEJOS);
		aplicacion.getCoreConnector().actualizarPosicion(true);
		aceptar.findViewById(R.id.btnAceptar).performClick();
		volver(control, aceptar);
		Intent aviso = siguiente(control.get(), Aviso.class);
		assertEquals(control.get().getString(R.string.error_al_aceptar_entrada), aviso.getStringExtra("descripcion"));
		assertTrue(servidor.estado().contains("parada 1 cola=[]\n"));
	}

	@Test
	public void preguntaDeParadaEsperaLaRespuesta() {
		ActivityController<Principal> control = conectar();
		situar(SANTS);
		Activity aceptar = abrir(control, AceptarParada.class);
		/* El conductor tarda en contestar: la cuenta atrás pone al taxi en pausa y las posiciones no preguntan otra vez */
		esperarHasta(() -> {
			situar(SANTS);
			aplicacion.getCoreConnector().actualizarPosicion(true);
			return aplicacion.getEstadoTaxiController().isPausaCuentaAtras();
		});
		aplicacion.getCoreConnector().actualizarPosicion(true);
		ShadowLooper.idleMainLooper();
		assertFalse(aceptar.isFinishing());
		aceptar.findViewById(R.id.btnAceptar).performClick();
		volver(control, aceptar);
		esperarHasta(() -> {
			situar(SANTS);
			return texto(control.get(), R.id.txtOrden).endsWith(" 1");
		});
		assertNull(shadowOf(control.get()).getNextStartedActivity());
	}

	@Test
	public void listasDeParadasYDeTaxis() {
		ActivityController<Principal> control = conectar();
		ubicarEnSants(control);
		control.get().findViewById(R.id.btnParadas).performClick();
		Paradas paradas = abrir(control, Paradas.class);
		esperarHasta(() -> filas(paradas, R.id.lstOpciones) == 2);
		/* Por nombre y, con el botón de orden, por distancia (el taxi está en Sants) */
		assertTrue(fila(paradas, 0, R.id.parada_nombre).startsWith("PLA"));
		paradas.findViewById(R.id.btnOrden).performClick();
		esperarHasta(() -> fila(paradas, 0, R.id.parada_nombre).startsWith("SANTS"));
		assertEquals("1", fila(paradas, 0, R.id.parada_taxis));

		ListView lista = (ListView) paradas.findViewById(R.id.lstOpciones);
		lista.getAdapter().getView(0, null, lista).performClick();
		Intent intent = siguiente(paradas, TaxisParada.class);
		TaxisParada taxis = Robolectric.buildActivity(TaxisParada.class, intent).setup().get();
		esperarHasta(() -> filas(taxis, R.id.lstOpciones) == 1);
		assertEquals(Entorno.TAXI, fila(taxis, 0, R.id.LblOrden));
		assertEquals(Color.WHITE, fondo(taxis, R.id.lstOpciones, 0));
	}

	@Test
	public void ocupadoYAPagarSinTaximetro() {
		ActivityController<Principal> control = conectar();
		Principal principal = control.get();
		assertEquals(View.VISIBLE, principal.findViewById(R.id.imgLuz).getVisibility());
		principal.findViewById(R.id.imgLuz).performClick();
		esperarHasta(() -> principal.findViewById(R.id.layImportes) != null);
		esperarHasta(() -> servidor.estado().contains("estado=5 "));

		principal.findViewById(R.id.imgLuz).performClick();
		esperarHasta(() -> servidor.estado().contains("estado=11 "));
		Intent[] cobrar = new Intent[1];
		esperarHasta(() -> {
			situar(LEJOS);
			return (cobrar[0] = shadowOf(principal).getNextStartedActivity()) != null;
		});
		assertEquals(CobrarServicio.class.getName(), cobrar[0].getComponent().getClassName());
	}

	@Test
	public void sancionYFueraDeServicio() {
		ActivityController<Principal> control = conectar();
		Principal principal = control.get();
		servidor.sancionar(Entorno.TAXI, 30, "Exceso de velocidad");
		esperarHasta(() -> principal.findViewById(R.id.txtSancionMotivo) != null);
		assertEquals("EXCESO DE VELOCIDAD", texto(principal, R.id.txtSancionMotivo).toUpperCase());
		assertTrue(texto(principal, R.id.txtSancionHora).matches("\\d\\d:\\d\\d"));
		servidor.sancionar(Entorno.TAXI, 0, "");
		esperarHasta(() -> principal.findViewById(R.id.txtSancionMotivo) == null);
		assertTrue(aplicacion.getEstadoTaxiController().isLibre());

		/* Sólo la pantalla de fuera de servicio (no la principal) tiene btnUbicarDesubicar */
		servidor.fueraDeServicio(Entorno.TAXI, true);
		esperarHasta(() -> {
			situar(LEJOS);
			return principal.findViewById(R.id.btnUbicarDesubicar) != null;
		});
		assertTrue(aplicacion.getEstadoTaxiController().isFueraServicio());
		servidor.fueraDeServicio(Entorno.TAXI, false);
		esperarHasta(() -> {
			situar(LEJOS);
			return principal.findViewById(R.id.btnUbicarDesubicar) == null;
		});
		assertTrue(aplicacion.getEstadoTaxiController().isLibre());
	}

	/** La central contesta con error al aviso en puerta de un servicio que no es del taxi: no se da por avisado */
	@Test
	public void avisoEnPuertaRechazado() {
		conectar();
		aplicacion.getEstadoTaxiController().setIdServicio("99");
		assertFalse(aplicacion.getEstadoTaxiController().avisarEnPuerta());
	}

	// ------------------------------------------------------------------ ayudas

	/** Llega a la parada de Sants, acepta ubicarse y espera a ver su turno y la cola */
	private void ubicarEnSants(ActivityController<Principal> control) {
		situar(SANTS);
		Activity aceptar = abrir(control, AceptarParada.class);
		aceptar.findViewById(R.id.btnAceptar).performClick();
		volver(control, aceptar);
		esperarHasta(() -> {
			situar(SANTS);
			return texto(control.get(), R.id.txtOrden).endsWith(" 1") && filas(control.get(), R.id.lstTaxisParada) == 1;
		});
	}

	private ActivityController<Principal> conectar() {
		ActivityController<Login> control = Entorno.conectar();
		Login login = control.get();
		Intent intent = siguiente(login, Principal.class);
		control.pause().stop();
		while (shadowOf(login).getNextStartedActivity() != null)
			;
		return Robolectric.buildActivity(Principal.class, intent).setup();
	}

	/** Abre la siguiente pantalla que pide la actividad (que queda en segundo plano) */
	private static <T extends Activity> T abrir(ActivityController<? extends Activity> llamante, Class<T> esperada) {
		Intent intent = siguiente(llamante.get(), esperada);
		llamante.pause();
		ActivityController<T> abierta = Robolectric.buildActivity(esperada, intent).setup();
		abiertas.put(abierta.get(), abierta);
		return abierta.get();
	}

	/** La pantalla abierta ha acabado: su resultado vuelve a la que la abrió, que pasa a primer plano */
	private static void volver(ActivityController<? extends Activity> llamante, Activity abierta) {
		assertTrue(abierta.isFinishing());
		abiertas.remove(abierta).pause().stop().destroy();
		shadowOf(llamante.get()).receiveResult(abierta.getIntent(), shadowOf(abierta).getResultCode(),
				shadowOf(abierta).getResultIntent());
		llamante.resume();
	}

	/** Posición nueva del GPS */
	private void situar(double[] latLon) {
		Location posicion = new Location("gps");
		posicion.setLatitude(latLon[0]);
		posicion.setLongitude(latLon[1]);
		aplicacion.setLocation(posicion);
	}

	/** La siguiente pantalla que abre la actividad, que debe ser la esperada */
	private static Intent siguiente(Activity actividad, Class<? extends Activity> esperada) {
		Intent[] intent = new Intent[1];
		esperarHasta(() -> (intent[0] = shadowOf(actividad).getNextStartedActivity()) != null);
		assertEquals(esperada.getName(), intent[0].getComponent().getClassName());
		return intent[0];
	}

	private static String texto(Activity actividad, int id) {
		View vista = actividad.findViewById(id);
		return vista instanceof TextView ? ((TextView) vista).getText().toString() : "";
	}

	private static int filas(Activity actividad, int id) {
		ListView lista = (ListView) actividad.findViewById(id);
		return lista == null || lista.getAdapter() == null ? -1 : lista.getAdapter().getCount();
	}

	/** Texto de un campo de una fila de la lista lstOpciones */
	private static String fila(Activity actividad, int fila, int campo) {
		ListView lista = (ListView) actividad.findViewById(R.id.lstOpciones);
		return ((TextView) lista.getAdapter().getView(fila, null, lista).findViewById(campo)).getText().toString();
	}

	/** Color de fondo de la fila de una lista */
	private static int fondo(Activity actividad, int lista, int fila) {
		ListView vista = (ListView) actividad.findViewById(lista);
		return ((ColorDrawable) vista.getAdapter().getView(fila, null, vista).getBackground()).getColor();
	}

	/** Deja correr el hilo principal hasta que se cumple la condición (como máximo 30 s) */
	private static void esperarHasta(java.util.function.BooleanSupplier condicion) {
		for (int i = 0; i < 300; i++) {
			ShadowLooper.idleMainLooper();
			if (condicion.getAsBoolean())
				return;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		assertTrue("no se ha cumplido la condición", condicion.getAsBoolean());
	}
}
