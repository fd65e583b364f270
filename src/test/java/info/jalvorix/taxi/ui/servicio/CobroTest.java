package info.jalvorix.taxi.ui.servicio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sewoo.jpos.printer.ESCPOSPrinter;
import com.sun.net.httpserver.HttpServer;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import info.jalvorix.taxi.Entorno;
import info.jalvorix.taxi.R;
import info.jalvorix.taxi.TaxiApplication;
import info.jalvorix.taxi.business.OrdenPendiente;
import info.jalvorix.taxi.persist.BeanFlota;
import info.jalvorix.taxi.persist.BeanVersionApp;
import info.jalvorix.taxi.persist.agenda.Servicio;
import info.jalvorix.taxi.persist.aplicacion.VariablesAplicacion;
import info.jalvorix.taxi.stubs.ServidorCentral;
import info.jalvorix.taxi.ui.Login;
import info.jalvorix.taxi.ui.Principal;
import info.jalvorix.taxi.ui.util.Aviso;
import info.jalvorix.taxi.ui.util.AvisoPantallaCompleta;
import info.jalvorix.taxi.ui.util.print.DocumentPreviewPanel;
import info.jalvorix.taxi.util.text.StringFormater;

/**
 * Cobro del servicio (CobrarServicio) e impresión del ticket con cierre del servicio (ImprimirTicket), desde
 * Ocupado, con el servidor central de pruebas.
 */
@RunWith(RobolectricTestRunner.class)
public class CobroTest {

	private ServidorCentral servidor;
	private TaxiApplication aplicacion;
	private String idServicio;

	@Before
	public void setUp() throws Exception {
		servidor = Entorno.preparar();
	}

	@After
	public void tearDown() {
		/* Que la actualización de posición de esta prueba no siga hablando con el servidor de la siguiente */
		if (aplicacion != null)
			aplicacion.getCoreConnector().cerrarSesion();
		servidor.parar();
	}

	@Test
	public void cobrarEnEfectivo() {
		CobrarServicio cobro = abrirCobro(new HashMap<String, String>());
		importes(cobro, "12.50", "2", "1");
		assertEquals(StringFormater.format(15.5, "####.##"), ((TextView) cobro.findViewById(R.id.txtTotalServicio)).getText().toString());
		cobro.findViewById(R.id.btnCobrarEfectivo).performClick();
		siguiente(cobro, ImprimirTicket.class);
		assertTrue(servidor.estado().contains(" FINALIZADO taxi=" + Entorno.TAXI));
		Servicio servicio = aplicacion.getBusinessBroker().getUltimoServicio();
		assertEquals("1", servicio.getFormaPago());
		assertEquals(15.5, servicio.getTotal(), 0.001);
		assertEquals(Boolean.TRUE, servicio.getFinalizado());
	}

	@Test
	public void imprimirTicketYCerrar() {
		CobrarServicio cobro = abrirCobro(new HashMap<String, String>());
		importes(cobro, "12.50", "0", "0");
		cobro.findViewById(R.id.btnCobrarEfectivo).performClick();
		VariablesAplicacion variables = aplicacion.getBusinessBroker().getVariablesAplicacion();
		variables.setTipoDispositivo(200);
		variables.setVisualizarImpresion(Boolean.TRUE);
		aplicacion.getBusinessBroker().setVariablesAplicacion(variables);
		ImprimirTicket imprimir = Robolectric.buildActivity(ImprimirTicket.class, siguiente(cobro, ImprimirTicket.class)).setup().get();
		// Con el servicio finalizado la pantalla del ticket sigue hasta que el conductor la cierra
		aplicacion.getCoreConnector().actualizarPosicion(true);
		Entorno.esperar();
		assertFalse(imprimir.isFinishing());

		imprimir.findViewById(R.id.btnAceptar).performClick();
		Intent vista = siguiente(imprimir, DocumentPreviewPanel.class);
		assertTrue(vista.getStringExtra("text").contains("12"));

		imprimir.findViewById(R.id.btnCancelar).performClick();
		for (int i = 0; i < 400 && !imprimir.isFinishing(); i++)
			Entorno.esperar();
		assertTrue(imprimir.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(imprimir).getResultCode());
		assertTrue(servidor.estado().contains("taxi " + Entorno.TAXI + " conectado=true estado=1 servicio=null"));
	}

	@Test
	public void importeMinimo() {
		Map<String, String> datos = new HashMap<String, String>();
		datos.put("CLIENTE.IMPORTEMINIMO", "8");
		CobrarServicio cobro = abrirCobro(datos);
		importes(cobro, "5", "0", "0");
		cobro.findViewById(R.id.btnCobrarEfectivo).performClick();
		Intent aviso = siguiente(cobro, Aviso.class);
		assertEquals(cobro.getString(R.string.fin_servicio_importe_minimo, StringFormater.format(8.0, "##,###.##")), aviso.getStringExtra("descripcion"));
		Entorno.esperar();
		assertFalse(servidor.estado().contains("FINALIZADO"));
		assertFalse(cobro.isFinishing());
	}

	@Test
	public void pagarConTarjeta() {
		CobrarServicio cobro = abrirCobro(new HashMap<String, String>());
		pinpad();
		importes(cobro, "12.50", "2", "1");
		cobro.findViewById(R.id.btnCobrarTarjeta).performClick();
		Intent pago = siguiente(cobro, PINPAD);
		assertEquals("1200", pago.getStringExtra("op"));
		assertEquals(StringFormater.format(15.5, "####.##"), pago.getStringExtra("amount"));
		shadowOf(cobro).receiveResult(pago, Activity.RESULT_OK,
				new Intent().putExtra("resultado", "OPERACION ACEPTADA").putExtra("ticketmsg", "VENTA\nTOTAL 15.50"));
		Intent ticket = siguiente(cobro, ImprimirTicket.class);
		assertTrue(ticket.getBooleanExtra("pagcreok", false));
		assertEquals("2C", servidor.datosServicio(idServicio).get("EF." + ServidorCentral.PARAM_FORMA_PAGO));
		assertEquals("VENTA@_@_@ @_@_TOTAL 15.50@_@_@ @_@_", aplicacion.getBusinessBroker().getUltimoServicio().getMotivoAnulacion());

		// flota con acciones de tarjeta: el ticket de la tarjeta sale en la Sewoo al abrir la pantalla, y otra vez con la copia
		BeanFlota.setCodFlota(99);
		sewoo();
		ImprimirTicket imprimir = Robolectric.buildActivity(ImprimirTicket.class, ticket).setup().get();
		assertEquals(View.VISIBLE, imprimir.findViewById(R.id.linear_layout_tarjeta).getVisibility());
		impreso();
		ESCPOSPrinter.limpiar();
		imprimir.findViewById(R.id.btnImprimirCopia).performClick();
		assertTrue(impreso().contains(String.format("%-32s", "COPIA PARA EL CLIENTE")));

		// devolución por el PINPAD: se imprime su ticket y se vuelve al cobro
		ESCPOSPrinter.limpiar();
		imprimir.findViewById(R.id.btnDevolucion).performClick();
		Intent devolucion = siguiente(imprimir, PINPAD);
		assertEquals("1220", devolucion.getStringExtra("op"));
		assertEquals(StringFormater.format(15.5, "####.##"), devolucion.getStringExtra("amount"));
		shadowOf(imprimir).receiveResult(devolucion, Activity.RESULT_OK, new Intent().putExtra("ticketmsg", "DEVOLUCION\nTOTAL 15.50"));
		assertEquals(View.INVISIBLE, imprimir.findViewById(R.id.btnDevolucion).getVisibility());
		assertTrue(impreso().contains(String.format("%-32s", "COPIA PARA EL COMERCIO")));
		siguiente(imprimir, CobrarServicio.class);
	}

	@Test
	public void tarjetaSinRespuestaDelPinpad() {
		CobrarServicio cobro = abrirCobro(new HashMap<String, String>());
		pinpad();
		importes(cobro, "12.50", "0", "0");
		cobro.findViewById(R.id.btnCobrarTarjeta).performClick();
		shadowOf(cobro).receiveResult(siguiente(cobro, PINPAD), Activity.RESULT_CANCELED, null);
		View aviso = cobro.findViewById(R.id.txtInformacionPagoCredito);
		for (int i = 0; i < 400 && aviso.getVisibility() != View.VISIBLE; i++)
			Entorno.esperar();
		assertEquals(View.VISIBLE, aviso.getVisibility());
		Entorno.esperar();
		for (Intent abierta = shadowOf(cobro).getNextStartedActivity(); abierta != null; abierta = shadowOf(cobro).getNextStartedActivity())
			assertFalse(abierta.getComponent().getClassName().equals(ImprimirTicket.class.getName()));
	}

	@Test
	public void cobrarAbonadoConFirma() {
		Map<String, String> datos = new HashMap<String, String>();
		datos.put("CLIENTE.NUMEROABONADO", "1001");
		CobrarServicio cobro = abrirCobro(datos);
		Button cobrar = (Button) cobro.findViewById(R.id.btnCobrarEfectivo);
		assertEquals(cobro.getString(R.string.fin_servicio_cobrar_abonado), cobrar.getText().toString());
		importes(cobro, "20", "0", "0");
		cobrar.performClick();
		Intent firmar = siguiente(cobro, FirmarServicio.class);
		FirmarServicio firma = Robolectric.buildActivity(FirmarServicio.class, firmar).setup().get();
		firma.findViewById(R.id.btnFirmar).performClick();
		for (int i = 0; i < 400 && !firma.isFinishing(); i++)
			Entorno.esperar();
		shadowOf(cobro).receiveResult(firmar, shadowOf(firma).getResultCode(), null);
		siguiente(cobro, ImprimirTicket.class);
		Map<String, String> cierre = servidor.datosServicio(idServicio);
		assertEquals("3", cierre.get("EF." + ServidorCentral.PARAM_FORMA_PAGO));
		assertEquals("1001", cierre.get("EF." + ServidorCentral.PARAM_ABONADO));
		assertTrue(new File(aplicacion.getBusinessBroker().getUltimoServicio().getUrlFirma()).length() > 0);
	}

	@Test
	public void noPresentado() {
		Map<String, String> datos = new HashMap<String, String>();
		datos.put("CLIENTE.NP", "1");
		CobrarServicio cobro = abrirCobro(datos);
		Button boton = (Button) cobro.findViewById(R.id.btnAbonadoCalle);
		assertEquals(cobro.getString(R.string.fin_servicio_cobrar_no_presentado), boton.getText().toString());
		importes(cobro, "6", "0", "0");
		boton.performClick();
		shadowOf(cobro).receiveResult(confirmarNoPresentado(cobro, R.id.btnCancelar), Activity.RESULT_CANCELED, null);
		Entorno.esperar();
		assertFalse(servidor.estado().contains("FINALIZADO"));

		boton.performClick();
		shadowOf(cobro).receiveResult(confirmarNoPresentado(cobro, R.id.btnAceptar), Activity.RESULT_OK, null);
		siguiente(cobro, ImprimirTicket.class);
		Map<String, String> cierre = servidor.datosServicio(idServicio);
		assertEquals("1", cierre.get("EF." + ServidorCentral.PARAM_ESTADO));
		assertEquals("6.0", cierre.get("EF." + ServidorCentral.PARAM_TOTAL));
	}

	@Test
	public void pagoPorApp() throws Exception {
		Map<String, String> datos = new HashMap<String, String>();
		datos.put("CLIENTE.SERVICIOAPP", "1");
		datos.put("CLIENTE.PAGOPORAPP", "1");
		datos.put("CLIENTE.IMPORTEFIJO", "10");
		CobrarServicio cobro = abrirCobro(datos);
		Location gps = new Location(LocationManager.GPS_PROVIDER);
		gps.setLatitude(41.3874);
		gps.setLongitude(2.1686);
		aplicacion.setLocation(gps);
		Button cobrar = (Button) cobro.findViewById(R.id.btnCobrarEfectivo);
		assertEquals(cobro.getString(R.string.fin_servicio_cobrar_app), cobrar.getText().toString());
		assertFalse(cobro.findViewById(R.id.edtPeajes).isEnabled());

		// sin pago registrado en el servicio de pago no se finaliza
		cobrar.performClick();
		for (int i = 0; i < 400 && !cobrar.isEnabled(); i++)
			Entorno.esperar();
		assertTrue(cobrar.isEnabled());
		assertFalse(servidor.datosServicio(idServicio).toString(), servidor.estado().contains("FINALIZADO"));

		// el del servidor central nunca da el pago: lo da un servicio de pago de la prueba
		HttpServer pago = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		pago.createContext("/", ex -> {
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write("OK".getBytes());
			ex.close();
		});
		pago.start();
		BeanVersionApp.setServidorPago("http://127.0.0.1:" + pago.getAddress().getPort() + "/pago/pago.php");
		cobrar.performClick();
		for (int i = 0; i < 400 && !servidor.estado().contains("FINALIZADO"); i++)
			Entorno.esperar();
		pago.stop(0);
		siguiente(cobro, ImprimirTicket.class);
		assertEquals("4", servidor.datosServicio(idServicio).get("EF." + ServidorCentral.PARAM_FORMA_PAGO));
	}

	@Test
	public void finalizarSinCentral() {
		CobrarServicio cobro = abrirCobro(new HashMap<String, String>());
		importes(cobro, "12.50", "0", "0");
		servidor.parar();
		cobro.findViewById(R.id.btnCobrarEfectivo).performClick();
		siguiente(cobro, ImprimirTicket.class);
		OrdenPendiente orden = aplicacion.getEstadoTaxiController().getOrdenPendiente();
		assertEquals("EF", orden.getCodigoWS());
		assertEquals(idServicio, orden.getIdServicio());
	}

	@Test
	public void imprimirEnSewooLasLineasDelServicio() {
		CobrarServicio cobro = abrirCobro(new HashMap<String, String>());
		importes(cobro, "12.50", "2", "0");
		cobro.findViewById(R.id.btnCobrarEfectivo).performClick();
		sewoo();
		ESCPOSPrinter.limpiar();
		ImprimirTicket imprimir = Robolectric.buildActivity(ImprimirTicket.class, siguiente(cobro, ImprimirTicket.class)).setup().get();

		imprimir.findViewById(R.id.btnAceptar).performClick();
		List<String> lineas = impreso();
		assertTrue(lineas.toString(), lineas.contains(String.format("%-7s%25s", "SERVEI:", idServicio)));
		assertTrue(lineas.contains("IMP. CARRERA:            12.50 \u20ac"));
		assertTrue(lineas.contains("PEATGES:                  2.00 \u20ac"));
		assertTrue(lineas.contains("IMP.TOTAL:               14.50 \u20ac"));
		assertTrue(lineas.toString().contains("PAGAMENT AL COMPTAT"));

		// si la Sewoo deja de contestar, el enlace se reintenta tres veces y se deja
		assertEquals(4, Entorno.enlacesConLaSewooApagada(aplicacion, imprimir.findViewById(R.id.btnAceptar)));
		// vuelve y queda enlazada, como antes
		aplicacion.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
		Entorno.esperar();
	}

	@Test
	public void suplementosYTotal() {
		CobrarServicio cobro = abrirCobro(new HashMap<String, String>());
		// el taxímetro da la carrera y los suplementos
		aplicacion.getBusinessBroker().actualizarImportesServicio(7, 10, 2.5, 3000);
		cobro.mensajeTaximetro("A");
		assertEquals("12.50", ((EditText) cobro.findViewById(R.id.edtCarrera)).getText().toString());
		assertEquals("2.50", ((EditText) cobro.findViewById(R.id.edtSuplements)).getText().toString());
		teclear(cobro, R.id.edtPeajes, "1");
		cobro.grabarImportes();
		cobro.configurarDisplay();
		assertEquals(StringFormater.format(13.5, "####.##"), ((TextView) cobro.findViewById(R.id.txtTotalServicio)).getText().toString());
		cobro.findViewById(R.id.btnCobrarEfectivo).performClick();
		siguiente(cobro, ImprimirTicket.class);
		Map<String, String> cierre = servidor.datosServicio(idServicio);
		assertEquals("10.0", cierre.get("EF." + ServidorCentral.PARAM_CARRERA));
		assertEquals("2.5", cierre.get("EF." + ServidorCentral.PARAM_SUPLEMENTOS));
		assertEquals("13.5", cierre.get("EF." + ServidorCentral.PARAM_TOTAL));
	}

	@Test
	public void confirmacionUVerd() {
		servidor.opcionesFlota("01", false, true);
		Map<String, String> datos = new HashMap<String, String>();
		datos.put("CLIENTE.IMPORTEFIJO", "10");
		datos.put("CLIENTE.PAGOPORUVERD", "1");
		CobrarServicio cobro = abrirCobro(datos);
		// con importe fijo no se cobran los suplementos del taxímetro
		aplicacion.getBusinessBroker().actualizarImportesServicio(7, 14, 2, 3000);
		cobro.mensajeTaximetro("A");
		assertEquals("0.00", ((EditText) cobro.findViewById(R.id.edtSuplements)).getText().toString());
		Button cobrar = (Button) cobro.findViewById(R.id.btnCobrarEfectivo);
		assertEquals("U-Verd", cobrar.getText().toString());
		assertEquals(View.INVISIBLE, cobro.findViewById(R.id.btnCobrarTarjeta).getVisibility());

		cobrar.performClick();
		for (int i = 0; i < 400 && !servidor.estado().contains("FINALIZADO"); i++) {
			aplicacion.getCoreConnector().actualizarPosicion(true);
			Entorno.esperar();
		}
		assertEquals("true", siguiente(cobro, ImprimirTicket.class).getStringExtra("paguverdok"));
		Map<String, String> cierre = servidor.datosServicio(idServicio);
		assertEquals("5", cierre.get("EF." + ServidorCentral.PARAM_FORMA_PAGO));
		assertEquals("0.0", cierre.get("EF." + ServidorCentral.PARAM_SUPLEMENTOS));
		assertEquals(10, aplicacion.getBusinessBroker().getUltimoServicio().getTotal(), 0.001);
	}

	@Test
	public void abonadoDeLaCalleDesdePrincipal() {
		servidor.opcionesFlota("01", true, false);
		Principal principal = Robolectric.buildActivity(Principal.class, iniciarSesion()).setup().get();
		// ocupado en la calle con la luz y, al acabar la carrera, a pagar: Principal abre el cobro
		principal.findViewById(R.id.imgLuz).performClick();
		for (int i = 0; i < 400 && !servidor.estado().contains("estado=5 "); i++)
			Entorno.esperar();
		principal.findViewById(R.id.imgLuz).performClick();
		Intent abrir = null;
		for (int i = 0; i < 400 && abrir == null; i++) {
			aplicacion.setLocation(new Location(LocationManager.GPS_PROVIDER));
			Entorno.esperar();
			abrir = shadowOf(principal).getNextStartedActivity();
		}
		assertEquals(CobrarServicio.class.getName(), abrir.getComponent().getClassName());
		CobrarServicio cobro = Robolectric.buildActivity(CobrarServicio.class, abrir).setup().get();
		teclear(cobro, R.id.edtCarrera, "9.5");
		cobro.findViewById(R.id.btnAbonadoCalle).performClick();
		assertEquals(View.VISIBLE, cobro.findViewById(R.id.edtNumAbonado).getVisibility());

		// la central no reconoce la autorización
		abonado(cobro, "9999");
		Intent aviso = siguiente(cobro, AvisoPantallaCompleta.class);
		assertEquals(cobro.getString(R.string.error_validar_abonado), aviso.getStringExtra("descripcion"));

		abonado(cobro, "1234");
		Intent firmar = siguiente(cobro, FirmarServicio.class);
		shadowOf(cobro).receiveResult(firmar, Activity.RESULT_OK, null);
		ImprimirTicket imprimir = Robolectric.buildActivity(ImprimirTicket.class, siguiente(cobro, ImprimirTicket.class)).setup().get();
		String cerrado = "servicio " + aplicacion.getBusinessBroker().getUltimoServicio().getNumeroServicio() + " NORMAL FINALIZADO";
		assertTrue(servidor.estado(), servidor.estado().contains(cerrado));

		// cierre (E7): el taxi queda libre
		imprimir.findViewById(R.id.btnCancelar).performClick();
		for (int i = 0; i < 400 && !servidor.estado().contains("estado=1 "); i++)
			Entorno.esperar();
		assertTrue(servidor.estado(), servidor.estado().contains("taxi " + Entorno.TAXI + " conectado=true estado=1 servicio=null"));
	}

	/** Datos del abonado de la calle (1001, usuario 1) con la autorización dada, y validar */
	private static void abonado(CobrarServicio cobro, String autorizacion) {
		teclear(cobro, R.id.edtNumAbonado, "1001");
		teclear(cobro, R.id.edtNumUsuario, "1");
		teclear(cobro, R.id.edtCodAutorizacion, autorizacion);
		cobro.findViewById(R.id.btnValidarAbonado).performClick();
	}

	private static final String PINPAD = "org.qtproject.xpospay.MyActivity";

	/** El terminal imprime en una Sewoo enlazada por Bluetooth */
	private void sewoo() {
		VariablesAplicacion variables = aplicacion.getBusinessBroker().getVariablesAplicacion();
		variables.setTipoImpresora(9999);
		variables.setMacImpresora("00:19:5D:24:A1:07");
		variables.setTipoDispositivo(200);
		aplicacion.getBusinessBroker().setVariablesAplicacion(variables);
	}

	/** Líneas impresas en la Sewoo, una vez queda enlazada por Bluetooth */
	private List<String> impreso() {
		for (int i = 0; i < 400 && ESCPOSPrinter.getLineas().isEmpty(); i++) {
			aplicacion.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
			Entorno.esperar();
		}
		return ESCPOSPrinter.getLineas();
	}

	/** El terminal tiene un PINPAD enlazado */
	private void pinpad() {
		VariablesAplicacion variables = aplicacion.getBusinessBroker().getVariablesAplicacion();
		variables.setMacPINPAD("00:11:22:33:44:55");
		aplicacion.getBusinessBroker().setVariablesAplicacion(variables);
	}

	/** Abre la confirmación de no presentado que pide el cobro y pulsa el botón dado */
	private static Intent confirmarNoPresentado(CobrarServicio cobro, int boton) {
		Intent confirmar = siguiente(cobro, AceptarNoPresentado.class);
		assertEquals(cobro.getString(R.string.confirmacion_no_presentado), confirmar.getStringExtra("titulo"));
		AceptarNoPresentado pantalla = Robolectric.buildActivity(AceptarNoPresentado.class, confirmar).setup().get();
		pantalla.findViewById(boton).performClick();
		assertTrue(pantalla.isFinishing());
		return confirmar;
	}

	/** Inicia sesión, la central asigna un servicio con los datos dados que se acepta, se recoge al cliente y Ocupado abre el cobro. */
	private CobrarServicio abrirCobro(Map<String, String> datos) {
		Principal principal = Robolectric.buildActivity(Principal.class, iniciarSesion()).setup().get();
		datos.put("taxi", Entorno.TAXI);
		datos.put("CLIENTE.NOMBRE", "Anna");
		datos.put("RECOGIDA.VIA", "Carrer Gran");
		idServicio = servidor.crearServicio(datos);
		AceptarServicio oferta = Robolectric.buildActivity(AceptarServicio.class, siguiente(principal, AceptarServicio.class)).setup().get();
		oferta.findViewById(R.id.btnAceptar).performClick();
		for (int i = 0; i < 400 && !oferta.isFinishing(); i++)
			Entorno.esperar();
		// Al aceptar se suelta el servicio y la central lo vuelve a enviar
		for (int i = 0; i < 400 && aplicacion.getBusinessBroker().getServicio() == null; i++) {
			aplicacion.getCoreConnector().actualizarPosicion(true);
			Entorno.esperar();
		}
		assertTrue(aplicacion.getEstadoTaxiController().recogerCliente());
		aplicacion.getCoreConnector().actualizarPosicion(true);
		assertTrue(aplicacion.getEstadoTaxiController().isOcupado());
		Ocupado ocupado = Robolectric.buildActivity(Ocupado.class).setup().get();
		ocupado.findViewById(R.id.btnFinalizarServicio).performClick();
		Intent cobro = siguiente(ocupado, CobrarServicio.class);
		return Robolectric.buildActivity(CobrarServicio.class, cobro).setup().get();
	}

	private static void importes(CobrarServicio cobro, String carrera, String peajes, String varios) {
		teclear(cobro, R.id.edtCarrera, carrera);
		teclear(cobro, R.id.edtPeajes, peajes);
		teclear(cobro, R.id.edtVarios, varios);
		cobro.grabarImportes();
		cobro.configurarDisplay();
	}

	/** Teclea el importe sobre el campo seleccionado, como el conductor */
	private static void teclear(Activity pantalla, int id, String texto) {
		EditText campo = (EditText) pantalla.findViewById(id);
		campo.getText().replace(0, campo.length(), texto);
	}

	private Intent iniciarSesion() {
		aplicacion = (TaxiApplication) RuntimeEnvironment.getApplication();
		Login login = Entorno.conectar().get();
		return siguiente(login, Principal.class);
	}

	/** Siguiente pantalla de la clase dada que abre la aplicación (las demás se descartan) */
	private static Intent siguiente(Activity actividad, Class<?> clase) {
		return siguiente(actividad, clase.getName());
	}

	private static Intent siguiente(Activity actividad, String clase) {
		for (int i = 0; i < 400; i++) {
			Entorno.esperar();
			Intent siguiente = shadowOf(actividad).getNextStartedActivity();
			if (siguiente != null && siguiente.getComponent().getClassName().equals(clase))
				return siguiente;
		}
		throw new AssertionError("no se abre " + clase);
	}

}
