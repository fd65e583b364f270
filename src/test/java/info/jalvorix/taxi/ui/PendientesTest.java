package info.jalvorix.taxi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import info.jalvorix.taxi.Entorno;
import info.jalvorix.taxi.R;
import info.jalvorix.taxi.TaxiApplication;
import info.jalvorix.taxi.business.EstadoTaxiController;
import info.jalvorix.taxi.stubs.ServidorCentral;
import info.jalvorix.taxi.ui.consultas.ListaPendientes;
import info.jalvorix.taxi.ui.consultas.ListaPreReservas;
import info.jalvorix.taxi.ui.parada.AbrirPreReserva;
import info.jalvorix.taxi.ui.parada.ForzarSalida;
import info.jalvorix.taxi.ui.servicio.AceptarPendiente;
import info.jalvorix.taxi.ui.servicio.AceptarPreReserva;
import info.jalvorix.taxi.ui.servicio.AceptarServicio;
import info.jalvorix.taxi.ui.servicio.Despachado;
import info.jalvorix.taxi.util.http.ParametrosComunicaciones;

/**
 * Servicios pendientes (subastas) y prerreservas a través de las pantallas, con el servidor central de pruebas.
 */
@RunWith(RobolectricTestRunner.class)
public class PendientesTest {

	private static final String RIVAL = "0154321";
	private ServidorCentral servidor;

	@Before
	public void setUp() throws Exception {
		servidor = Entorno.preparar();
	}

	@After
	public void tearDown() {
		((TaxiApplication) RuntimeEnvironment.getApplication()).getCoreConnector().cerrarSesion();
		servidor.parar();
	}

	/** Lista de pendientes, puja, cuenta atrás, verificación y aceptación; el servicio ganado llega despachado. */
	@Test
	public void ganarPendiente() {
		String id = crear(ServidorCentral.SUBASTA, null);
		Principal principal = conectar();
		Activity aceptar = abrirFila(principal, R.id.btnPendientes, ListaPendientes.class, AceptarPendiente.class);
		aceptar.findViewById(R.id.btnAceptar).performClick();
		for (int i = 0; i < 400 && aceptar.findViewById(R.id.btnAceptar).isEnabled(); i++)
			Entorno.esperar();
		assertFalse(aceptar.findViewById(R.id.btnAceptar).isEnabled());
		assertTrue(servidor.estado().contains("servicio " + id + " SUBASTA PENDIENTE"));

		ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
		for (int i = 0; i < 400 && !aceptar.isFinishing(); i++)
			Entorno.esperar();
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(aceptar).getResultCode());
		assertTrue(servidor.estado().contains("servicio " + id + " SUBASTA ACEPTADO taxi=" + Entorno.TAXI));

		Intent siguiente = null;
		for (int i = 0; i < 400 && siguiente == null; i++) {
			Entorno.esperar();
			siguiente = shadowOf(principal).getNextStartedActivity();
		}
		assertNotNull(siguiente);
		assertEquals(Despachado.class.getName(), siguiente.getComponent().getClassName());
		assertTrue(((TaxiApplication) principal.getApplication()).getEstadoTaxiController().isPendiente());
	}

	/** La subasta la gana un taxi más cercano: no concedida, la cuenta atrás normal la cierra y la lista queda vacía. */
	@Test
	public void subastaPerdida() throws Exception {
		servidor.altaConductor(RIVAL, "rival", "1");
		String id = crear(ServidorCentral.SUBASTA, null);
		Principal principal = conectar();
		Activity lista = abrir(principal, R.id.btnPendientes, ListaPendientes.class);
		Intent ficha = pulsarFila(lista);
		Activity aceptar = Robolectric.buildActivity(AceptarPendiente.class, ficha).setup().get();
		peticion(ParametrosComunicaciones.METHOD_CONECTAR, RIVAL, "usuario", "rival", "password", "1", "lat", "41.40", "long", "2.17");
		assertTrue(peticion(ParametrosComunicaciones.METHOD_SOLICITAR_PENDIENTE, RIVAL, "id", id).contains("<RET>OK</RET>"));
		aceptar.findViewById(R.id.btnAceptar).performClick();
		for (int i = 0; i < 400 && aceptar.findViewById(R.id.btnAceptar).isEnabled(); i++)
			Entorno.esperar();

		ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
		for (int i = 0; i < 400 && aceptar.findViewById(R.id.btnAceptar).getVisibility() == View.VISIBLE; i++)
			Entorno.esperar();
		assertEquals(View.GONE, aceptar.findViewById(R.id.btnAceptar).getVisibility());
		assertTrue(((Button) aceptar.findViewById(R.id.btnCancelar)).getText().toString()
				.startsWith(aceptar.getString(R.string.subastaNoConcedida)));
		assertTrue(peticion(ParametrosComunicaciones.METHOD_ACEPTAR_PENDIENTE, RIVAL, "id", id).contains("<RET>OK</RET>"));
		ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
		assertTrue(aceptar.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(aceptar).getResultCode());
		assertTrue(servidor.estado().contains("servicio " + id + " SUBASTA ACEPTADO taxi=" + RIVAL));

		shadowOf(lista).receiveResult(ficha, Activity.RESULT_CANCELED, null);
		for (int i = 0; i < 400 && !lista.isFinishing(); i++)
			Entorno.esperar();
		assertTrue(lista.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(lista).getResultCode());
	}

	/** Filtro de plazas: un pendiente de monovolumen de 7 plazas no se abre en un taxi sin plazas de monovolumen (MV 0). */
	@Test
	public void filtroPlazas() {
		Map<String, String> datos = new HashMap<String, String>();
		datos.put("tipo", ServidorCentral.SUBASTA);
		datos.put("requisitos", "MONO:MONO 7 PL");
		servidor.crearServicio(datos);
		Activity lista = abrir(conectar(), R.id.btnPendientes, ListaPendientes.class);
		ListView filas = (ListView) lista.findViewById(R.id.pendientes);
		for (int i = 0; i < 400 && filas.getCount() == 0; i++)
			Entorno.esperar();
		shadowOf(filas).populateItems();
		filas.getChildAt(0).performClick();
		Entorno.esperar();
		assertNull(shadowOf(lista).getNextStartedActivity());
	}

	/** Se toma una prerreserva libre y, al ser ya del taxi, se consulta y se abre; llega como servicio. */
	@Test
	public void tomarYAbrirPreReserva() {
		String id = crear(ServidorCentral.PRERESERVA, 10);
		Principal principal = conectar();
		Activity aceptar = abrirFila(principal, R.id.btnListados, ListaPreReservas.class, AceptarPreReserva.class);
		aceptar.findViewById(R.id.btnAceptar).performClick();
		for (int i = 0; i < 400 && !aceptar.isFinishing(); i++)
			Entorno.esperar();
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(aceptar).getResultCode());

		Activity lista = abrir(principal, R.id.btnListados, ListaPreReservas.class);
		Intent abrir = pulsarFila(lista);
		assertEquals(AbrirPreReserva.class.getName(), abrir.getComponent().getClassName());
		assertEquals(id, abrir.getStringExtra("idServicio"));
		Activity abrirPreReserva = Robolectric.buildActivity(AbrirPreReserva.class, abrir).setup().get();
		abrirPreReserva.findViewById(R.id.btnAceptar).performClick();
		Intent siguiente = null;
		for (int i = 0; i < 400 && siguiente == null; i++) {
			Entorno.esperar();
			siguiente = shadowOf(principal).getNextStartedActivity();
		}
		assertNotNull(siguiente);
		assertEquals(AceptarServicio.class.getName(), siguiente.getComponent().getClassName());
		assertTrue(servidor.estado().contains("servicio " + id + " NORMAL OFRECIDO taxi=" + Entorno.TAXI));
	}

	/** Prerreserva propia que todavía no se puede abrir: aviso de ForzarSalida; y su apertura rechazada. */
	@Test
	public void preReservaNoAbierta() {
		String id = crear(ServidorCentral.PRERESERVA, 120);
		Principal principal = conectar();
		Activity aceptar = abrirFila(principal, R.id.btnListados, ListaPreReservas.class, AceptarPreReserva.class);
		aceptar.findViewById(R.id.btnAceptar).performClick();
		/* La lista se abre sólo si el servidor cuenta la prerreserva, ya del taxi, entre las que hay */
		EstadoTaxiController etc = ((TaxiApplication) principal.getApplication()).getEstadoTaxiController();
		for (int i = 0; i < 400 && etc.getNumeroPreReservasCoche() == 0; i++)
			Entorno.esperar();
		assertEquals(1, etc.getNumeroPreReservas());

		Activity lista = abrir(principal, R.id.btnListados, ListaPreReservas.class);
		Intent aviso = pulsarFila(lista);
		assertEquals(ForzarSalida.class.getName(), aviso.getComponent().getClassName());
		assertEquals(lista.getString(R.string.mensaje_aceptar_prereserva_apertura_0), aviso.getStringExtra("titulo"));

		Activity abrirPreReserva = Robolectric.buildActivity(AbrirPreReserva.class,
				new Intent(lista, AbrirPreReserva.class).putExtra("titulo", "-").putExtra("idServicio", id)).setup().get();
		abrirPreReserva.findViewById(R.id.btnAceptar).performClick();
		Intent error = null;
		for (int i = 0; i < 400 && error == null; i++) {
			Entorno.esperar();
			error = shadowOf(abrirPreReserva).getNextStartedActivity();
		}
		assertNotNull(error);
		assertEquals(lista.getString(R.string.mensaje_aceptar_prereserva_error), error.getStringExtra("titulo"));
	}

	/** La lista de prerreservas va por fecha de recogida, no en el orden en que las da el servidor. */
	@Test
	public void preReservasPorRecogida() {
		String tercera = crear(ServidorCentral.PRERESERVA, 3 * 1440);
		String primera = crear(ServidorCentral.PRERESERVA, 1440);
		String segunda = crear(ServidorCentral.PRERESERVA, 2 * 1440);
		ListView filas = (ListView) abrir(conectar(), R.id.btnListados, ListaPreReservas.class).findViewById(R.id.pendientes);
		for (int i = 0; i < 400 && filas.getCount() < 3; i++)
			Entorno.esperar();
		String[] orden = { primera, segunda, tercera };
		for (int i = 0; i < orden.length; i++) {
			String fila = ((TextView) filas.getAdapter().getView(i, null, filas).findViewById(R.id.pendiente_direccion)).getText().toString();
			assertTrue(fila, fila.contains("SV: " + orden[i] + " "));
		}
	}

	// ------------------------------------------------------------------ ayudas

	/** Crea una subasta o una prerreserva (recogida dentro de minutos) en el servidor */
	private String crear(String tipo, Integer minutos) {
		Map<String, String> datos = new HashMap<String, String>();
		datos.put("tipo", tipo);
		datos.put("RECOGIDA.VIA", "CARRER DE SANTS");
		datos.put("RECOGIDA.NUMERO", "1");
		datos.put("RECOGIDA.POBLACION", "Barcelona");
		datos.put("RECOGIDA.BARRIO", "Sants");
		datos.put("RECOGIDA.LATITUD", "41.40");
		datos.put("RECOGIDA.LONGITUD", "2.17");
		if (minutos != null)
			datos.put("fechaRecogida", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() + minutos * 60000L)));
		return servidor.crearServicio(datos);
	}

	private Principal conectar() {
		org.robolectric.android.controller.ActivityController<Login> pantalla = Entorno.conectar();
		Login login = pantalla.get();
		Intent siguiente = null;
		for (int i = 0; i < 400 && siguiente == null; i++) {
			Entorno.esperar();
			siguiente = shadowOf(login).getNextStartedActivity();
		}
		assertEquals(Principal.class.getName(), siguiente.getComponent().getClassName());
		/* Principal tapa Login, que deja de recibir los avisos de estado */
		pantalla.pause().stop();
		return Robolectric.buildActivity(Principal.class, siguiente).setup().get();
	}

	/** Pulsa el botón de la pantalla y abre la lista que inicia */
	private Activity abrir(Activity desde, int boton, Class<? extends Activity> lista) {
		desde.findViewById(boton).performClick();
		Intent intent = shadowOf(desde).getNextStartedActivity();
		assertEquals(lista.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(lista, intent).setup().get();
	}

	/** Abre la lista desde el botón, pulsa su primera fila y abre la ficha que inicia */
	private Activity abrirFila(Activity desde, int boton, Class<? extends Activity> lista, Class<? extends Activity> ficha) {
		Intent intent = pulsarFila(abrir(desde, boton, lista));
		assertEquals(ficha.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ficha, intent).setup().get();
	}

	/** Espera a que la lista tenga filas, pulsa la primera y devuelve la pantalla que se abre */
	private Intent pulsarFila(Activity lista) {
		ListView filas = (ListView) lista.findViewById(R.id.pendientes);
		for (int i = 0; i < 400 && filas.getCount() == 0; i++)
			Entorno.esperar();
		assertFalse(lista.isFinishing());
		shadowOf(filas).populateItems();
		filas.getChildAt(0).performClick();
		Intent intent = null;
		for (int i = 0; i < 400 && intent == null; i++) {
			Entorno.esperar();
			intent = shadowOf(lista).getNextStartedActivity();
		}
		assertNotNull(intent);
		return intent;
	}

	/** Petición de otro taxi al servidor central */
	private String peticion(String metodo, String taxi, String... campos) throws Exception {
		StringBuilder cuerpo = new StringBuilder("method=" + metodo + "&user=" + taxi);
		for (int i = 0; i < campos.length; i += 2)
			cuerpo.append('&').append(campos[i]).append('=').append(campos[i + 1]);
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + servidor.getDireccion() + "/").openConnection();
		c.setDoOutput(true);
		try (OutputStream os = c.getOutputStream()) {
			os.write(cuerpo.toString().getBytes(StandardCharsets.UTF_8));
		}
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

}
