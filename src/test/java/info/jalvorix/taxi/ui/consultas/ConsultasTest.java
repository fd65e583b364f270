package info.jalvorix.taxi.ui.consultas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.telephony.SmsManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import info.jalvorix.taxi.Entorno;
import info.jalvorix.taxi.R;
import info.jalvorix.taxi.TaxiApplication;
import info.jalvorix.taxi.persist.PersistenceException;
import info.jalvorix.taxi.persist.Workspace;
import info.jalvorix.taxi.persist.agenda.Servicio;
import info.jalvorix.taxi.persist.aplicacion.VariablesAplicacion;
import info.jalvorix.taxi.persist.guia.Cliente;
import info.jalvorix.taxi.persist.misc.Recogida;
import info.jalvorix.taxi.stubs.ServidorCentral;
import info.jalvorix.taxi.ui.ActivityController;
import info.jalvorix.taxi.ui.Login;
import info.jalvorix.taxi.ui.Principal;
import info.jalvorix.taxi.ui.phone.Llamar;
import info.jalvorix.taxi.ui.util.http.WebViewPanel;
import info.jalvorix.taxi.ui.util.print.DocumentPreviewPanel;
import info.jalvorix.taxi.util.BeanLlamadasPermitidas;

/**
 * Consultas (informaciones, mensajes, últimos servicios, turnos), llamadas, SMS y SOS a través de las
 * pantallas, con el servidor central de pruebas.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsultasTest {

	private ServidorCentral servidor;
	private TaxiApplication aplicacion;
	private Principal principal;

	@Before
	public void setUp() throws Exception {
		servidor = Entorno.preparar();
		aplicacion = (TaxiApplication) RuntimeEnvironment.getApplication();
		Login login = Entorno.conectar().get();
		principal = (Principal) abrir(login, Principal.class);
	}

	@After
	public void tearDown() {
		servidor.parar();
	}

	@Test
	public void informacionesYAyuda() {
		Consultas consultas = (Consultas) pulsar(principal, R.id.btnInformacion, Consultas.class);
		Informaciones informaciones = (Informaciones) pulsar(consultas, R.id.btnInformacion, Informaciones.class);
		int[] botones = { R.id.btnInformacionTrafico, R.id.btnInformacionTiempo, R.id.btnInformacionTmb,
				R.id.btnInformacionAeropuerto, R.id.btnInformacionPuerto, R.id.btnInformacionRenfe,
				R.id.btnInformacionFarmacias, R.id.btnInformacionHoteles };
		int[] titulos = { R.string.informacion_trafico, R.string.informacion_tiempo, R.string.informacion_tmb,
				R.string.informacion_aeropuerto, R.string.informacion_puerto, R.string.informacion_renfe,
				R.string.informacion_farmacias, R.string.informacion_hoteles };
		for (int i = 0; i < botones.length; i++) {
			informaciones.findViewById(botones[i]).performClick();
			Intent pagina = shadowOf(informaciones).getNextStartedActivity();
			assertEquals(WebViewPanel.class.getName(), pagina.getComponent().getClassName());
			assertEquals(titulos[i], pagina.getIntExtra("titulo", 0));
			assertTrue(pagina.getStringExtra("url"), pagina.getStringExtra("url").startsWith("http"));
		}
		informaciones.findViewById(R.id.btnInformacionFarmacias).performClick();
		Intent farmacias = shadowOf(informaciones).getNextStartedActivity();
		WebViewPanel panel = Robolectric.buildActivity(WebViewPanel.class, farmacias).setup().get();
		assertEquals(informaciones.getString(R.string.informacion_farmacias),
				((TextView) panel.findViewById(R.id.preview_titulo)).getText().toString());
		assertEquals(farmacias.getStringExtra("url"), shadowOf((WebView) panel.findViewById(R.id.preview_text)).getLastLoadedUrl());

		consultas.findViewById(R.id.btnAyuda).performClick();
		Intent ayuda = shadowOf(consultas).getNextStartedActivity();
		assertEquals(WebViewPanel.class.getName(), ayuda.getComponent().getClassName());
		assertTrue(ayuda.getStringExtra("url").endsWith("index.html"));
	}

	@Test
	public void mensajesDeLaCentral() {
		servidor.enviarMensaje(Entorno.TAXI, "Retenciones en la Diagonal");
		aplicacion.getCoreConnector().actualizarPosicion(true);
		servidor.enviarMensaje("01", "Feria en Montjuic");
		aplicacion.getCoreConnector().actualizarPosicion(true);
		/* Sin mensaje nuevo no se guarda otra vez el último */
		aplicacion.getCoreConnector().actualizarPosicion(true);
		Consultas consultas = (Consultas) pulsar(principal, R.id.btnInformacion, Consultas.class);
		Button numero = (Button) consultas.findViewById(R.id.btnNumeroMensajes);
		/* El de bienvenida de los datos iniciales y los dos de la central */
		assertEquals(View.VISIBLE, numero.getVisibility());
		assertEquals("3", numero.getText().toString());
		assertEquals(Color.RED, numero.getCurrentTextColor());

		Mensajes mensajes = (Mensajes) pulsar(consultas, R.id.btnMensajes, Mensajes.class);
		ListView lista = (ListView) mensajes.findViewById(R.id.lstOpciones);
		esperarFilas(lista, 3);
		/* Orden descendente: primero el último; sin leer no se ve el texto */
		assertEquals("", textoFila(lista, 0, R.id.parada_nombre));
		lista.getAdapter().getView(0, null, lista).performClick();
		esperarTarea();
		assertEquals("FERIA EN MONTJUIC", textoFila(lista, 0, R.id.parada_nombre));
		mensajes.findViewById(R.id.btnOrden).performClick();
		esperarTarea();
		assertEquals("FERIA EN MONTJUIC", textoFila(lista, 2, R.id.parada_nombre));
		assertEquals("", textoFila(lista, 1, R.id.parada_nombre));

		/* El botón de la cabecera muestra el último y lo marca leído */
		numero.performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("FERIA EN MONTJUIC"));
		aplicacion.getActivityController().configureCabeceraPie(consultas);
		assertEquals(Color.WHITE, numero.getCurrentTextColor());
	}

	@Test
	public void ultimosServiciosFiltrosYReimpresion() throws Exception {
		Date hoy = new Date();
		guardarServicio("501", 12.5, "", hoy);
		guardarServicio("502", 20, "7788", hoy);
		guardarServicio("503", 7.5, "", hoy);
		Consultas consultas = (Consultas) pulsar(principal, R.id.btnInformacion, Consultas.class);
		UltimosServicios ultimos = (UltimosServicios) pulsar(consultas, R.id.btnServiciosRealizados, UltimosServicios.class);
		ListView lista = (ListView) ultimos.findViewById(R.id.lstServicios);
		esperarFilas(lista, 4);
		assertEquals("503", textoFila(lista, 0, R.id.servicio_idservicio));
		assertEquals("TOTAL a ", textoFila(lista, 3, R.id.servicio_idservicio));
		assertEquals(40.0, importe(lista, 3), 0.001);

		/* Todos -> Abonados -> Otros -> Todos */
		Button filtro = (Button) ultimos.findViewById(R.id.btn_filtro_abonados);
		filtro.performClick();
		assertEquals(2, lista.getAdapter().getCount());
		assertEquals("502", textoFila(lista, 0, R.id.servicio_idservicio));
		assertEquals(20.0, importe(lista, 1), 0.001);
		filtro.performClick();
		assertEquals(3, lista.getAdapter().getCount());
		assertEquals(20.0, importe(lista, 2), 0.001);
		filtro.performClick();
		assertEquals(4, lista.getAdapter().getCount());

		/* Totales diarios: todos de hoy -> una fila del día y el total */
		Button diario = (Button) ultimos.findViewById(R.id.btn_diario_completo);
		diario.performClick();
		assertEquals(2, lista.getAdapter().getCount());
		assertEquals("Tdia-", textoFila(lista, 0, R.id.servicio_idservicio));
		assertEquals(40.0, importe(lista, 0), 0.001);
		assertEquals("TOTAL", textoFila(lista, 1, R.id.servicio_idservicio));
		assertEquals(40.0, importe(lista, 1), 0.001);
		diario.performClick();
		assertEquals(4, lista.getAdapter().getCount());

		/* Reimpresión con vista previa en un equipo con impresora (Nitax) */
		VariablesAplicacion variables = aplicacion.getBusinessBroker().getVariablesAplicacion();
		variables.setVisualizarImpresion(true);
		variables.setTipoDispositivo(200);
		aplicacion.getBusinessBroker().setVariablesAplicacion(variables);
		lista.performItemClick(lista.getAdapter().getView(1, null, lista), 1, 1);
		MostrarServicio mostrar = (MostrarServicio) abrir(ultimos, MostrarServicio.class);
		variables.setTipoDispositivo(0);
		aplicacion.getBusinessBroker().setVariablesAplicacion(variables);
		assertEquals("Carrer de Mallorca 10 ", ((TextView) mostrar.findViewById(R.id.recogida_direccion)).getText().toString());
		assertEquals(View.VISIBLE, mostrar.findViewById(R.id.btnImprimir).getVisibility());
		DocumentPreviewPanel ticket = (DocumentPreviewPanel) pulsar(mostrar, R.id.btnImprimir, DocumentPreviewPanel.class);
		String texto = ticket.getIntent().getStringExtra("text");
		assertTrue(texto, texto.matches("(?s).*SERVEI: +502.*ABONAT: +7788.*20\\.00 .*"));
	}

	@Test
	public void totalesDiariosDeVariosDias() throws Exception {
		guardarServicio("601", 10, "", new Date(System.currentTimeMillis() - 2 * 86400000L));
		guardarServicio("602", 5, "", new Date(System.currentTimeMillis() - 2 * 86400000L));
		guardarServicio("603", 8, "", new Date(System.currentTimeMillis() - 86400000L));
		guardarServicio("604", 4, "", new Date());
		Consultas consultas = (Consultas) pulsar(principal, R.id.btnInformacion, Consultas.class);
		UltimosServicios ultimos = (UltimosServicios) pulsar(consultas, R.id.btnServiciosRealizados, UltimosServicios.class);
		ListView lista = (ListView) ultimos.findViewById(R.id.lstServicios);
		esperarFilas(lista, 5);
		ultimos.findViewById(R.id.btn_diario_completo).performClick();
		assertEquals(4, lista.getAdapter().getCount());
		assertEquals(4.0, importe(lista, 0), 0.001);
		assertEquals(8.0, importe(lista, 1), 0.001);
		assertEquals(15.0, importe(lista, 2), 0.001);
		assertTrue(textoFila(lista, 2, R.id.servicio_recogida).contains("002"));
		assertEquals(27.0, importe(lista, 3), 0.001);
		/* Las filas de resumen no abren servicio */
		lista.performItemClick(lista.getAdapter().getView(0, null, lista), 0, 0);
		assertEquals(null, shadowOf(ultimos).getNextStartedActivity());
	}

	@Test
	public void turnosServicios() throws Exception {
		guardarServicio("701", 10, "", new Date());
		guardarServicio("702", 15, "3344", new Date());
		Consultas consultas = (Consultas) pulsar(principal, R.id.btnInformacion, Consultas.class);
		TurnosServicios turnos = (TurnosServicios) pulsar(consultas, R.id.btnTurnos, TurnosServicios.class);
		ListView lista = (ListView) turnos.findViewById(R.id.lstServicios);
		esperarFilas(lista, 2);
		assertEquals(Entorno.USUARIO, textoFila(lista, 0, R.id.turno_usuario));
		assertEquals("2", textoFila(lista, 0, R.id.turno_num_servicios));
		assertEquals("TOTAL a", textoFila(lista, 1, R.id.turno_usuario));
		lista.performItemClick(lista.getAdapter().getView(0, null, lista), 0, 0);
		String informe = ((TextView) turnos.findViewById(R.id.txtVDetalleListado)).getText().toString();
		assertTrue(informe, informe.contains("SV: 701"));
		assertTrue(informe, informe.contains("SERVICIOS: 2"));
		assertEquals(View.VISIBLE, turnos.findViewById(R.id.rLListadoDetalleTurnos).getVisibility());

		/* Con una Sewoo que no contesta, el enlace se reintenta tres veces y se deja */
		assertEquals(4, Entorno.enlacesConLaSewooApagada(aplicacion, turnos.findViewById(R.id.btn_diario_completo)));
		turnos.findViewById(R.id.btnVolver2).performClick();
		assertEquals(View.VISIBLE, turnos.findViewById(R.id.rLListTurnos).getVisibility());
	}

	@Test
	public void totalDeTurnosTrasDesplazarLaLista() throws Exception {
		for (int i = 0; i < 7; i++) {
			aplicacion.getBusinessBroker().iniciarTurno();
			guardarServicio("80" + i, 10, "", new Date());
		}
		Consultas consultas = (Consultas) pulsar(principal, R.id.btnInformacion, Consultas.class);
		TurnosServicios turnos = (TurnosServicios) pulsar(consultas, R.id.btnTurnos, TurnosServicios.class);
		ListView lista = (ListView) turnos.findViewById(R.id.lstServicios);
		esperarFilas(lista, 8);
		/* Bajar y subir redibuja filas antes de que se vea la del total */
		lista.scrollListBy(100);
		lista.scrollListBy(-100);
		lista.scrollListBy(400);
		lista.scrollListBy(400);
		assertEquals("7", textoFila(lista, 7, R.id.turno_num_servicios));
	}

	@Test
	public void llamadas() {
		principal.findViewById(R.id.btnLlamarCentral).performClick();
		Intent llamada = shadowOf(principal).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, llamada.getAction());
		String central = aplicacion.getBusinessBroker().getVariablesAplicacion().getTelefono();
		assertEquals("tel:" + central, llamada.getDataString());

		shadowOf(principal).clickMenuItem(1);
		Llamar llamar = (Llamar) abrir(principal, Llamar.class);
		((EditText) llamar.findViewById(R.id.edtNumero)).setText("123");
		llamar.findViewById(R.id.btnLlamar).performClick();
		assertEquals(null, shadowOf(llamar).getNextStartedActivity());
		((EditText) llamar.findViewById(R.id.edtNumero)).setText("2041");
		llamar.findViewById(R.id.btnLlamar).performClick();
		assertEquals("tel:2041", shadowOf(llamar).getNextStartedActivity().getDataString());

		/* El receptor de llamadas salientes guarda el número marcado y si está permitido */
		aplicacion.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "2041"));
		Entorno.esperar();
		assertEquals("2041", BeanLlamadasPermitidas.getOutGoingNum());
		assertTrue(BeanLlamadasPermitidas.isLlamadaPermitida());
		aplicacion.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "934445566"));
		Entorno.esperar();
		assertFalse(BeanLlamadasPermitidas.isLlamadaPermitida());
	}

	@Test
	public void sosYTaxisAqui() {
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		principal.findViewById(R.id.imgSos).performClick();
		assertEquals(ActivityController.TELEFONO_SOS, sms.getLastSentTextMessageParams().getDestinationAddress());
		assertTrue(sms.getLastSentTextMessageParams().getText().contains(Entorno.TAXI));
		assertEquals(0.1f, principal.getWindow().getAttributes().screenBrightness, 0.001f);

		aplicacion.sendTaxisAqui();
		Entorno.esperar();
		assertTrue(sms.getLastSentTextMessageParams().getText().startsWith("SOLICITUD SERVICIOS TAXI"));
	}

	/** Guarda un servicio acabado en el turno actual, como lo deja el cobro. */
	private void guardarServicio(String numero, double importe, String abonado, Date fin) throws PersistenceException {
		Workspace ws = TaxiApplication.getWorkspace();
		Servicio servicio = (Servicio) ws.newEntity("servicio");
		servicio.setTurno(aplicacion.getBusinessBroker().getTurno());
		servicio.setNumeroServicio(numero);
		servicio.setNumero(Double.valueOf(numero));
		servicio.setCarrera(importe);
		servicio.setSuplementos(0.0);
		servicio.setPeajes(0.0);
		servicio.setVarios(0.0);
		servicio.setFechaInicio(fin);
		servicio.setFechaFinal(fin);
		Recogida recogida = (Recogida) ws.newEntity("recogida");
		recogida.setVia("Carrer de Mallorca");
		recogida.setNumero("10");
		servicio.setRecogida(recogida);
		Cliente cliente = (Cliente) ws.newEntity("cliente");
		cliente.setNumeroAbonado(abonado);
		cliente.setServicioCredito(abonado.length() > 0);
		servicio.setCliente(cliente);
		ws.beginTransaction();
		ws.store("cliente", cliente);
		ws.store("recogida", recogida);
		ws.store("servicio", servicio);
		ws.commit();
	}

	private static void esperarFilas(ListView lista, int filas) {
		for (int i = 0; i < 400 && (lista.getAdapter() == null || lista.getAdapter().getCount() != filas); i++) {
			Entorno.esperar();
		}
		assertEquals(filas, lista.getAdapter().getCount());
	}

	/** Espera a que acabe la tarea de la pantalla: se cierra su diálogo de progreso. */
	private static void esperarTarea() {
		for (int i = 0; i < 400 && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(); i++) {
			Entorno.esperar();
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	private static String textoFila(ListView lista, int fila, int campo) {
		return ((TextView) lista.getAdapter().getView(fila, null, lista).findViewById(campo)).getText().toString();
	}

	private static double importe(ListView lista, int fila) {
		return Double.parseDouble(textoFila(lista, fila, R.id.servicio_total).replace(",", "."));
	}

	private Activity pulsar(Activity pantalla, int boton, Class<? extends Activity> esperada) {
		pantalla.findViewById(boton).performClick();
		return abrir(pantalla, esperada);
	}

	/** Espera la pantalla que abre la actual, que debe ser la esperada, y la crea. */
	private static Activity abrir(Activity pantalla, Class<? extends Activity> esperada) {
		Intent siguiente = null;
		for (int i = 0; i < 400 && siguiente == null; i++) {
			Entorno.esperar();
			siguiente = shadowOf(pantalla).getNextStartedActivity();
		}
		assertNotNull(siguiente);
		assertEquals(esperada.getName(), siguiente.getComponent().getClassName());
		return Robolectric.buildActivity(esperada, siguiente).setup().get();
	}

}
