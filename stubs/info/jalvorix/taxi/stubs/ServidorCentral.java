// Stand-in for the fleet's dispatch server (the WS_Taxi XML service that comunicaciones.CoreConnector talks to,
// see notes/protocol.md), which no registry serves. A small HTTP server on loopback that answers every request
// code from its own in-memory state (fleets, drivers, taxis, ranks with their queues, services, messages,
// cancel reasons, subscribers), changed by the requests it gets. The admin calls (Java methods below, or
// GET/POST /admin?op=...) create service offers, messages, cancellations, sanctions and out-of-service states.
// Files given to publicar() are served by GET at their path, standing in for the app's download server.
// Started by the tests and by the start class, never by the app.
package info.jalvorix.taxi.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import info.jalvorix.taxi.util.http.ParametrosComunicaciones;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Servidor central de pruebas. Direcci&oacute;n para la aplicaci&oacute;n: {@link #getDireccion()}
 * (BeanTest.setTest).
 */
public class ServidorCentral implements ParametrosComunicaciones {

	public static final String NORMAL = "NORMAL", SUBASTA = "SUBASTA", PRERESERVA = "PRERESERVA";
	public static final String PENDIENTE = "PENDIENTE", OFRECIDO = "OFRECIDO", ACEPTADO = "ACEPTADO",
			EN_PUERTA = "EN_PUERTA", RECOGIDO = "RECOGIDO", FINALIZADO = "FINALIZADO", ANULADO = "ANULADO";
	private static final List<String> LIBRES = Arrays.asList("1", "8", "9");
	private static final String[] CLIENTE = { "NOMBRE", "TELEFONO", "AVISO", "ESQUINOTE", "SERVICIOCREDITO",
			"IMPORTEFIJO", "IMPORTEMINIMO", "NUMEROABONADO", "USUARIO", "AUTORIZACION", "SERVICIOAPP", "PAGOPORAPP",
			"PAGOPORUVERD", "REQUE", "NP" };
	private static final String[] LUGAR = { "POBLACION", "VIA", "NUMERO", "PISO", "SITIOINTERES", "LONGITUD",
			"LATITUD", "OBSERVACIONES" };

	static class Flota {
		String codigo, nombre, telefono, area = "1", nombreArea;
		double lat, lon, radioKm = 15;
		int timeoutAsignacion = 30, tiempoNotificaciones = 2, tiempoRefresco = 3, catSegundos = 15;
		String permisoPrereservas = "1", abonadoDedo = "0", bp = "0", uverd = "0";
	}

	static class Conductor {
		String numeroTaxi, usuario, password, nif = "", nombre = "", apellidos = "", telefono = "", matricula = "";
	}

	static class Taxi {
		String numeroTaxi, flota, licencia, estado = "0", propio, servicioId, pendienteRet = "", anulado,
				turnoInformado = "", motivoSancion = "";
		/** Tras el E7 la app sigue informando el estado propio que tenía hasta que la central le da libre */
		boolean conectado, pausa, libre;
		double lat, lon;
		long sancionHasta;
		int ultimoMent;
		final List<Servicio> historial = new ArrayList<Servicio>();
	}

	static class Parada {
		String id, flota, nombre;
		double lat, lon, radio = 0.05, radioInfluencia = 0.2;
		final List<String> cola = new ArrayList<String>();
		final Map<String, Long> entradas = new HashMap<String, Long>();
	}

	static class Servicio {
		String id, flota, tipo = NORMAL, estado = PENDIENTE, destinatario, taxi, ganador, licenciaPre = "0",
				confUverd = "0", motivoAnulacion = "";
		long ofrecidoEn, fechaRecogida, cierre, fecha = System.currentTimeMillis();
		final Map<String, String> datos = new HashMap<String, String>();
		final List<Map<String, String>> destinos = new ArrayList<Map<String, String>>();
		final List<String[]> requisitos = new ArrayList<String[]>();
		final Set<String> rechazadoPor = new HashSet<String>();
		final Map<String, Double> solicitudes = new HashMap<String, Double>();

		String dato(String clave) {
			final String valor = datos.get(clave);
			return valor != null ? valor : "";
		}
	}

	static class Mensaje {
		int uqsis;
		String destino, texto;
		long fecha = System.currentTimeMillis();
	}

	private final HttpServer http;
	final Map<String, Flota> flotas = new LinkedHashMap<String, Flota>();
	final Map<String, Conductor> conductores = new HashMap<String, Conductor>();
	final Map<String, Taxi> taxis = new LinkedHashMap<String, Taxi>();
	final Map<String, Parada> paradas = new LinkedHashMap<String, Parada>();
	final Map<String, Servicio> servicios = new LinkedHashMap<String, Servicio>();
	final List<Mensaje> mensajes = new ArrayList<Mensaje>();
	final Map<String, String> motivos = new LinkedHashMap<String, String>();
	final Map<String, String> abonados = new HashMap<String, String>();
	final List<Map<String, String>> logs = new ArrayList<Map<String, String>>();
	/** Ficheros del servidor de descargas (BeanVersionApp.setDescargas), por ruta */
	final Map<String, String> descargas = new java.util.concurrent.ConcurrentHashMap<String, String>();
	private int secuenciaServicio = 100, secuenciaMensaje = 0;

	/**
	 * Arranca en 127.0.0.1 con el estado inicial de {@link #sembrar()}.
	 * 
	 * @param puerto
	 *            0 para uno libre
	 */
	public ServidorCentral(int puerto) throws IOException {
		sembrar();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
		http.createContext("/", this::atender);
		http.start();
	}

	public static void main(String[] args) throws IOException {
		final ServidorCentral servidor = new ServidorCentral(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Servidor central en " + servidor.getDireccion());
	}

	/** host:puerto para BeanTest.setTest */
	public String getDireccion() {
		return "127.0.0.1:" + http.getAddress().getPort();
	}

	public void parar() {
		http.stop(0);
	}

	/** Estado inicial: una flota con su &aacute;rea, un taxista, dos paradas, motivos y un abonado */
	private void sembrar() {
		final Flota f = new Flota();
		f.codigo = "01";
		f.nombre = "Radio Taxi";
		f.telefono = "000000000";
		f.nombreArea = "Barcelona";
		f.lat = 41.3874;
		f.lon = 2.1686;
		flotas.put(f.codigo, f);
		final Conductor c = altaConductor("0112345", "conductor", "1234");
		c.nif = "00000000T";
		c.nombre = "Pere";
		c.apellidos = "Puig";
		c.telefono = "600000001";
		c.matricula = "0000BBB";
		altaParada("01", "1", "Sants Estació", 41.3791, 2.1402);
		altaParada("01", "2", "Plaça Catalunya", 41.3870, 2.1700);
		motivos.put("1", "Anulado por el cliente");
		motivos.put("2", "Avería");
		motivos.put("6", "No hay cliente");
		abonados.put("1001", "1|1234");
	}

	// ------------------------------------------------------------------ admin

	/** Da de alta un taxista para el taxi numeroTaxi (flota de 2 d&iacute;gitos + licencia) */
	public synchronized Conductor altaConductor(String numeroTaxi, String usuario, String password) {
		final Conductor c = new Conductor();
		c.numeroTaxi = numeroTaxi;
		c.usuario = usuario;
		c.password = password;
		conductores.put(numeroTaxi + "|" + usuario, c);
		return c;
	}

	public synchronized void altaParada(String flota, String id, String nombre, double lat, double lon) {
		final Parada p = new Parada();
		p.flota = flota;
		p.id = id;
		p.nombre = nombre;
		p.lat = lat;
		p.lon = lon;
		paradas.put(id, p);
	}

	/**
	 * Crea un servicio y lo despacha. Claves: "tipo" (NORMAL, SUBASTA, PRERESERVA), "taxi" (numeroTaxi al que
	 * ofrecerlo), "flota", "fechaRecogida" (dd/MM/yyyy HH:mm:ss), "requisitos" ("COD:texto|COD:texto") y los
	 * campos de la respuesta con su nombre XML: "CLIENTE.NOMBRE", "RECOGIDA.VIA", "DESTINO.VIA", ...
	 * 
	 * @return id del servicio
	 */
	public synchronized String crearServicio(Map<String, String> datos) {
		final Servicio s = new Servicio();
		s.id = String.valueOf(++secuenciaServicio);
		s.destinatario = datos.get("taxi");
		s.flota = datos.containsKey("flota") ? datos.get("flota")
				: s.destinatario != null ? numero(s.destinatario).substring(0, 2) : flotas.keySet().iterator().next();
		if (datos.containsKey("tipo"))
			s.tipo = datos.get("tipo").toUpperCase();
		final Flota f = flotas.get(s.flota);
		s.datos.put("RECOGIDA.FECHAHORA", fecha(s.fecha));
		s.datos.put("RECOGIDA.LATITUD", String.valueOf(f.lat));
		s.datos.put("RECOGIDA.LONGITUD", String.valueOf(f.lon));
		final Map<String, String> destino = new HashMap<String, String>();
		for (Map.Entry<String, String> e : datos.entrySet())
			if (e.getKey().startsWith("DESTINO."))
				destino.put(e.getKey(), e.getValue());
			else if (e.getKey().contains("."))
				s.datos.put(e.getKey(), e.getValue());
		if (!destino.isEmpty())
			s.destinos.add(destino);
		if (datos.containsKey("requisitos"))
			for (String requisito : datos.get("requisitos").split("\\|"))
				s.requisitos.add(requisito.split(":", 2));
		if (datos.containsKey("fechaRecogida"))
			s.fechaRecogida = fecha(datos.get("fechaRecogida"));
		servicios.put(s.id, s);
		despachar();
		return s.id;
	}

	/** Anulaci&oacute;n por la central: el taxi que lo ten&iacute;a pasa a anulado (estado 6) con el motivo */
	public synchronized void anularServicio(String id, String motivo) {
		final Servicio s = servicios.get(id);
		if (s == null)
			return;
		final Taxi t = s.taxi != null ? taxis.get(s.taxi) : null;
		if (t != null && s.id.equals(t.servicioId)) {
			t.servicioId = null;
			if (s.estado.equals(OFRECIDO) && t.pendienteRet.equals("1"))
				t.pendienteRet = "";
			else
				t.anulado = motivo;
		}
		s.estado = ANULADO;
		s.motivoAnulacion = motivo;
	}

	public synchronized void sancionar(String numeroTaxi, int minutos, String motivo) {
		final Taxi t = taxi(numero(numeroTaxi));
		t.sancionHasta = System.currentTimeMillis() + minutos * 60000L;
		t.motivoSancion = motivo;
		salirDeCola(t);
	}

	/** La central pone el taxi fuera de servicio (estado 2) o lo devuelve a libre */
	public synchronized void fueraDeServicio(String numeroTaxi, boolean fuera) {
		final Taxi t = taxi(numero(numeroTaxi));
		t.propio = fuera ? "2" : null;
		t.libre = !fuera;
		salirDeCola(t);
	}

	/**
	 * @param destino
	 *            c&oacute;digo de flota (2 d&iacute;gitos) o numeroTaxi
	 * @return identificador del mensaje (MENT)
	 */
	public synchronized int enviarMensaje(String destino, String texto) {
		final Mensaje m = new Mensaje();
		m.uqsis = ++secuenciaMensaje;
		m.destino = numero(destino);
		m.texto = texto;
		mensajes.add(m);
		return m.uqsis;
	}

	/** Opciones de la flota: cobro a abonados de la calle (ABONADODEDO) y requisito U-Verd al iniciar sesi&oacute;n */
	public synchronized void opcionesFlota(String flota, boolean abonadoDedo, boolean uverd) {
		flotas.get(flota).abonadoDedo = abonadoDedo ? "1" : "0";
		flotas.get(flota).uverd = uverd ? "1" : "0";
	}

	/** Datos de un servicio: los de su alta y, ya finalizado, los de EF ("EF.formapago", "EF.total", ...) */
	public synchronized Map<String, String> datosServicio(String id) {
		return new HashMap<String, String>(servicios.get(id).datos);
	}

	/** Resumen del estado para comprobaciones */
	public synchronized String estado() {
		final StringBuilder sb = new StringBuilder();
		for (Taxi t : taxis.values())
			sb.append("taxi ").append(t.numeroTaxi).append(" conectado=").append(t.conectado).append(" estado=")
					.append(t.estado).append(" servicio=").append(t.servicioId).append(" parada=")
					.append(paradaDe(t) != null ? paradaDe(t).id : null).append('\n');
		for (Servicio s : servicios.values())
			sb.append("servicio ").append(s.id).append(' ').append(s.tipo).append(' ').append(s.estado)
					.append(" taxi=").append(s.taxi).append('\n');
		for (Parada p : paradas.values())
			sb.append("parada ").append(p.id).append(" cola=").append(p.cola).append('\n');
		return sb.toString();
	}

	/** Publica un fichero que se sirve por GET en ruta (version_taxi.txt, un apk...): servidor de descargas */
	public void publicar(String ruta, String contenido) {
		descargas.put(ruta, contenido);
	}

	/** Logs de seguimiento recibidos (EnvioLog: licencia, idservicio, accion, wsreturn, ...) */
	public synchronized List<Map<String, String>> getLogs() {
		return new ArrayList<Map<String, String>>(logs);
	}

	/** Registro de seguimiento (BeanVersionApp.setServidorLogs): guarda los campos y responde como el tracker */
	private synchronized String registrarLog(Map<String, String> p) {
		logs.add(p);
		return "{\"ok\":true,\"msg\":\"registrado\"}";
	}

	private synchronized String admin(Map<String, String> p) {
		final String op = p.remove("op");
		if ("servicio".equals(op))
			return crearServicio(p);
		if ("anular".equals(op))
			anularServicio(p.get("id"), p.get("motivo"));
		else if ("sancionar".equals(op))
			sancionar(p.get("taxi"), Integer.parseInt(p.get("minutos")), p.get("motivo"));
		else if ("fueraServicio".equals(op))
			fueraDeServicio(p.get("taxi"), Boolean.parseBoolean(p.get("fuera")));
		else if ("mensaje".equals(op))
			return String.valueOf(enviarMensaje(p.get("destino"), p.get("texto")));
		else if ("conductor".equals(op))
			altaConductor(p.get("taxi"), p.get("usuario"), p.get("password"));
		else if (!"estado".equals(op))
			return "op?";
		return estado();
	}

	// ------------------------------------------------------------------ HTTP

	private void atender(HttpExchange ex) throws IOException {
		final Map<String, String> p = new HashMap<String, String>();
		leerCampos(ex.getRequestURI().getRawQuery(), p);
		final InputStream is = ex.getRequestBody();
		final ByteArrayOutputStream cuerpo = new ByteArrayOutputStream();
		final byte[] buffer = new byte[4096];
		for (int n; (n = is.read(buffer)) != -1;)
			cuerpo.write(buffer, 0, n);
		leerCampos(new String(cuerpo.toByteArray(), StandardCharsets.UTF_8), p);

		String respuesta;
		int codigo = 200;
		String tipo = "text/xml; charset=UTF-8";
		try {
			if (ex.getRequestURI().getPath().startsWith("/admin")) {
				respuesta = admin(p);
				tipo = "text/plain; charset=UTF-8";
			} else if (ex.getRequestURI().getPath().startsWith("/pago")) {
				// Servicio de pago por app (BeanVersionApp.setServidorPago): siempre sin pago, responde sin contenido
				respuesta = "";
				codigo = 204;
				tipo = "text/plain; charset=UTF-8";
			} else if (ex.getRequestURI().getPath().startsWith("/tx-tracker")) {
				respuesta = registrarLog(p);
				tipo = "application/json; charset=UTF-8";
			} else if (descargas.containsKey(ex.getRequestURI().getPath())) {
				respuesta = descargas.get(ex.getRequestURI().getPath());
				tipo = "application/octet-stream";
			} else if (p.get(PARAM_METHOD) == null || !p.get(PARAM_METHOD).matches("\\w+")) {
				respuesta = "method?";
				codigo = 400;
			} else
				respuesta = responder(p);
		} catch (RuntimeException e) {
			respuesta = String.valueOf(e);
			codigo = 500;
		}
		final byte[] bytes = respuesta.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", tipo);
		ex.sendResponseHeaders(codigo, codigo == 204 ? -1 : bytes.length);
		final OutputStream os = ex.getResponseBody();
		os.write(bytes);
		os.close();
	}

	private static void leerCampos(String texto, Map<String, String> p) {
		if (texto == null || texto.isEmpty())
			return;
		for (String par : texto.split("&")) {
			final int i = par.indexOf('=');
			if (i > 0)
				p.put(URLDecoder.decode(par.substring(0, i), StandardCharsets.UTF_8),
						URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	/** Atiende una petici&oacute;n y devuelve &lt;MENSAJE&gt;&lt;WS_Taxi&gt;&lt;method&gt;&lt;response&gt;... */
	private synchronized String responder(Map<String, String> p) {
		final String metodo = p.get(PARAM_METHOD);
		final StringBuilder r = new StringBuilder();
		final String ret = metodo.equals(METHOD_CONECTAR) ? conectar(p, r) : peticion(metodo, p, r);
		return "<MENSAJE><WS_Taxi><" + metodo + "><response><RET>" + ret + "</RET>" + r + "</response></" + metodo
				+ "></WS_Taxi></MENSAJE>";
	}

	private String conectar(Map<String, String> p, StringBuilder r) {
		final String numeroTaxi = numero(p.get(PARAM_USER));
		final Conductor c = conductores.get(numeroTaxi + "|" + p.get("usuario"));
		final Flota f = numeroTaxi.length() > 2 ? flotas.get(numeroTaxi.substring(0, 2)) : null;
		if (c == null || f == null || !c.password.equals(p.get("password"))) {
			tag(r, "MENSAJE", "Usuario o contraseña incorrectos");
			return XML_KO;
		}
		final Taxi t = taxi(numeroTaxi);
		t.conectado = true;
		t.estado = "1";
		t.pausa = false;
		t.propio = null;
		t.turnoInformado = "";
		posicion(t, p);
		tag(r, "TIEMPONOTIFICACIONES", f.tiempoNotificaciones);
		tag(r, "TIMEOUTASIGNACION", f.timeoutAsignacion);
		tag(r, "IDFLOTA", f.codigo);
		tag(r, "FLOTA", f.nombre);
		tag(r, "TELEFONOFLOTA", f.telefono);
		tag(r, "MENSAJE", "");
		tag(r, "NIF", c.nif);
		tag(r, "TELEFONO", c.telefono);
		tag(r, "MATRICULA", c.matricula);
		tag(r, "NOMBRE", c.nombre);
		tag(r, "APELLIDOS", c.apellidos);
		tag(r, "NOM_EMPRESA", "");
		tag(r, "MV", "0");
		for (String k : new String[] { "CABE1", "CABE2", "CABE3", "FOOT1", "FOOT2", "FOOT3" })
			tag(r, k, "");
		tag(r, "TUBO", "0");
		tag(r, "UVERD", f.uverd);
		tag(r, "BP", f.bp);
		return XML_OK;
	}

	private String peticion(String metodo, Map<String, String> p, StringBuilder r) {
		final Taxi t = taxis.get(numero(p.get(PARAM_USER)));
		if (t == null || !t.conectado)
			return XML_KO;
		final Flota f = flotas.get(t.flota);
		final String id = p.get(PARAM_ID_SERVICIO) != null ? p.get(PARAM_ID_SERVICIO) : "";
		final Servicio s = servicios.get(id);
		final boolean suyo = s != null && t.numeroTaxi.equals(s.taxi);
		final long ahora = System.currentTimeMillis();
		switch (metodo) {
		case METHOD_ACTUALIZAR_POSICION:
			return actualizarPosicion(t, f, p, r);
		case METHOD_DESCONECTAR:
			salirDeCola(t);
			t.conectado = false;
			return XML_OK;
		case METHOD_FUERA_SERVICIO:
			salirDeCola(t);
			t.propio = "2";
			t.estado = "2";
			return XML_OK;
		case METHOD_TAXI_LIBRE: {
			final Servicio actual = t.servicioId != null ? servicios.get(t.servicioId) : null;
			if (actual != null && (actual.estado.equals(OFRECIDO) || actual.estado.equals(ACEPTADO)
					|| actual.estado.equals(EN_PUERTA)))
				devolver(actual);
			t.servicioId = null;
			t.anulado = null;
			t.propio = null;
			t.libre = true;
			t.pausa = false;
			t.estado = "1";
			return XML_OK;
		}
		case METHOD_OBTENER_SERVICIO:
			if (!suyo)
				return XML_KO;
			r.append("<CLIENTE>");
			for (String k : CLIENTE)
				tag(r, k, s.dato("CLIENTE." + k));
			r.append("</CLIENTE><RECOGIDA>");
			tag(r, "FECHAHORA", s.dato("RECOGIDA.FECHAHORA"));
			for (String k : LUGAR)
				tag(r, k, s.dato("RECOGIDA." + k));
			r.append("</RECOGIDA><DESTINOS><LISTA>");
			for (int i = 0; i < s.destinos.size(); i++) {
				r.append("<DESTINO>");
				tag(r, "ORDEN", i + 1);
				for (String k : LUGAR)
					tag(r, k, valor(s.destinos.get(i), "DESTINO." + k));
				r.append("</DESTINO>");
			}
			r.append("</LISTA></DESTINOS>");
			return XML_OK;
		case METHOD_ACEPTAR_SERVICIO:
			// Contestar la oferta acaba la pausa de su cuenta atrás (PC)
			t.pausa = false;
			if (!suyo || !(s.estado.equals(OFRECIDO) || s.estado.equals(ACEPTADO)))
				return XML_KO;
			s.estado = ACEPTADO;
			if (t.pendienteRet.equals("1"))
				t.pendienteRet = "";
			return XML_OK;
		case METHOD_RECHAZAR_SERVICIO:
			t.pausa = false;
			if (!suyo || !s.estado.equals(OFRECIDO))
				return XML_KO;
			devolver(s);
			return XML_OK;
		case METHOD_AVISAR_EN_PUERTA:
			if (!suyo || !(s.estado.equals(ACEPTADO) || s.estado.equals(EN_PUERTA)))
				return XML_KO;
			s.estado = EN_PUERTA;
			return XML_OK;
		case METHOD_CLIENTE_RECOGIDO:
			t.pausa = false;
			if (id.equals("0")) {
				t.propio = "5";
				t.libre = false;
				salirDeCola(t);
				return XML_OK;
			}
			if (!suyo || !(s.estado.equals(ACEPTADO) || s.estado.equals(EN_PUERTA) || s.estado.equals(RECOGIDO)))
				return XML_KO;
			s.estado = RECOGIDO;
			return XML_OK;
		case METHOD_ANULAR_SERVICIO:
			if (!suyo || !motivos.containsKey(p.get(PARAM_MOTIVO)) || s.estado.equals(FINALIZADO))
				return XML_KO;
			s.estado = ANULADO;
			s.motivoAnulacion = motivos.get(p.get(PARAM_MOTIVO));
			t.servicioId = null;
			t.pausa = false;
			return XML_OK;
		case METHOD_FINALIZAR_SERVICIO: {
			Servicio cerrado = suyo ? s : null;
			String idsAbonado = "0";
			if (id.equals("0")) {
				cerrado = new Servicio();
				cerrado.id = String.valueOf(++secuenciaServicio);
				cerrado.flota = t.flota;
				cerrado.taxi = t.numeroTaxi;
				servicios.put(cerrado.id, cerrado);
				final String abonado = p.get(PARAM_ABONADO) != null ? p.get(PARAM_ABONADO) : "";
				if (abonados.containsKey(abonado))
					idsAbonado = cerrado.id;
			}
			if (cerrado == null)
				return XML_KO;
			cerrado.estado = FINALIZADO;
			for (String k : new String[] { PARAM_FORMA_PAGO, PARAM_CARRERA, PARAM_SUPLEMENTOS, PARAM_PEAJES,
					PARAM_TOTAL, PARAM_KMS, PARAM_ABONADO, PARAM_ESTADO })
				cerrado.datos.put("EF." + k, p.get(k));
			final Map<String, String> destino = new HashMap<String, String>();
			destino.put("DESTINO.VIA", p.get(PARAM_VIA));
			destino.put("DESTINO.NUMERO", p.get(PARAM_NUMERO));
			destino.put("DESTINO.POBLACION", p.get(PARAM_POBLACION));
			cerrado.destinos.add(destino);
			t.historial.add(cerrado);
			if (cerrado.id.equals(t.servicioId)) {
				t.servicioId = null;
				// Como el servicio a dedo, sigue ocupado (o en el estado que ha informado) hasta su E7
				if (t.propio == null)
					t.propio = "5";
			}
			tag(r, "IDSABONADO", idsAbonado);
			return XML_OK;
		}
		case METHOD_CONFIRMAR_UVERD:
			if (s == null)
				return XML_KO;
			s.confUverd = s.dato("CLIENTE.PAGOPORUVERD").equals("1") ? "1" : "2";
			tag(r, "IDSABONADO", "0");
			tag(r, "TAJ", "");
			tag(r, "CAD", "");
			return XML_OK;
		case METHOD_CONFIRMAR_ABONADO:
			return (p.get("usuario") + "|" + p.get("autorizacion")).equals(abonados.get(p.get(PARAM_ABONADO)))
					? XML_OK : XML_KO;
		case METHOD_ACEPTAR_ENTRADA_PARADA: {
			// Responder a la pregunta de la parada acaba la pausa de su cuenta atrás (PC)
			final boolean libre = LIBRES.contains(t.estado) || t.pausa;
			t.pausa = false;
			final Parada cercana = paradaCercana(t.flota, t.lat, t.lon);
			if (cercana == null || paradaDe(t) != null || !libre
					|| distancia(t.lat, t.lon, cercana.lat, cercana.lon) > cercana.radio)
				return XML_KO;
			cercana.cola.add(t.numeroTaxi);
			cercana.entradas.put(t.numeroTaxi, ahora);
			return XML_OK;
		}
		case METHOD_ABANDONAR_PARADA:
			t.pausa = false;
			return salirDeCola(t) ? XML_OK : XML_KO;
		case METHOD_LISTAR_PARADAS:
			r.append("<LISTA>");
			for (Parada pa : paradas.values())
				if (pa.flota.equals(t.flota)) {
					int total = 0, abo = 0, mono = 0;
					for (Servicio pre : servicios.values())
						if (pre.tipo.equals(PRERESERVA) && pre.estado.equals(PENDIENTE)
								&& distancia(pa.lat, pa.lon, lat(pre), lon(pre)) <= pa.radioInfluencia) {
							total++;
							abo += pre.dato("CLIENTE.NUMEROABONADO").length() > 0 ? 1 : 0;
							mono += requisitos(pre).contains("MONO") ? 1 : 0;
						}
					r.append("<PARADA>");
					tag(r, "IDPARADA", pa.id);
					tag(r, "NOMBRE", pa.nombre);
					tag(r, "NUMTAXIS", pa.cola.size());
					tag(r, "PRERESERVAS", total);
					tag(r, "PRERESERVASABO", abo);
					tag(r, "PRERESERVASMONO", mono);
					tag(r, "LATITUD", pa.lat);
					tag(r, "LONGITUD", pa.lon);
					r.append("</PARADA>");
				}
			r.append("</LISTA>");
			return XML_OK;
		case METHOD_LISTAR_TAXIS_PARADA: {
			final Parada pa = paradas.get(id);
			if (pa == null)
				return XML_KO;
			r.append("<LISTA>");
			for (int i = 0; i < pa.cola.size(); i++) {
				r.append("<TAXI>");
				tag(r, "ORDEN", pa.cola.get(i));
				tag(r, "TURNO", i + 1);
				tag(r, "FECHAHORAENTRADA", fecha(pa.entradas.get(pa.cola.get(i))));
				tag(r, "SUBPARADA", "");
				r.append("</TAXI>");
			}
			r.append("</LISTA>");
			return XML_OK;
		}
		case METHOD_LISTAR_TAXIS_MAPA:
			r.append("<LISTA>");
			for (Taxi otro : taxis.values())
				if (otro != t && otro.conectado && otro.flota.equals(t.flota) && LIBRES.contains(otro.estado)) {
					r.append("<TAXI>");
					tag(r, "LONGITUD", otro.lon);
					tag(r, "LATITUD", otro.lat);
					tag(r, "LICENCIA", otro.licencia);
					r.append("</TAXI>");
				}
			r.append("</LISTA>");
			return XML_OK;
		case METHOD_LISTAR_PENDIENTES:
		case METHOD_LISTAR_RESERVAS:
			r.append("<LISTA>");
			for (Servicio pe : servicios.values())
				if (pe.flota.equals(t.flota) && pe.estado.equals(PENDIENTE)
						&& (metodo.equals(METHOD_LISTAR_PENDIENTES) ? pe.tipo.equals(SUBASTA) && pe.ganador == null
								: pe.tipo.equals(PRERESERVA)
										&& (pe.licenciaPre.equals("0") || pe.licenciaPre.equals(t.licencia))))
					subasta(r, pe);
			r.append("</LISTA>");
			return XML_OK;
		case METHOD_ULTIMOS_SERVICIOS:
			r.append("<LISTA>");
			for (Servicio h : t.historial) {
				r.append("<SERVICIO>");
				tag(r, "IDSERVICIO", h.id);
				tag(r, "ABONADO", h.dato("EF." + PARAM_ABONADO));
				tag(r, "FECHAHORA", fecha(h.fecha));
				tag(r, "IMPORTE", h.dato("EF." + PARAM_TOTAL));
				r.append("<RECOGIDA>");
				for (String k : new String[] { "POBLACION", "FECHAHORA", "VIA", "NUMERO", "SITIOINTERES" })
					tag(r, k, h.dato("RECOGIDA." + k));
				tag(r, "NOMBRE", h.dato("CLIENTE.NOMBRE"));
				tag(r, "OBSERVACIONES", h.dato("RECOGIDA.OBSERVACIONES"));
				r.append("</RECOGIDA><DESTINO>");
				final Map<String, String> d = h.destinos.isEmpty() ? new HashMap<String, String>()
						: h.destinos.get(h.destinos.size() - 1);
				for (String k : new String[] { "POBLACION", "FECHAHORA", "VIA", "NUMERO", "PISO", "SITIOINTERES",
						"NOMBRE" })
					tag(r, k, valor(d, "DESTINO." + k));
				r.append("</DESTINO></SERVICIO>");
			}
			r.append("</LISTA>");
			return XML_OK;
		case METHOD_CALCULAR_DISTANCIA: {
			if (s == null)
				return XML_KO;
			final double km = Math.round(distancia(t.lat, t.lon, lat(s), lon(s)) * 10) / 10.0;
			tag(r, "DISTANCIA", km);
			tag(r, "SEGUNDOS", Math.round(km / 30 * 3600));
			tag(r, "CAT", f.catSegundos);
			return XML_OK;
		}
		case METHOD_SOLICITAR_PENDIENTE:
			if (s == null || !s.tipo.equals(SUBASTA) || !s.estado.equals(PENDIENTE) || s.ganador != null
					|| !(LIBRES.contains(t.estado) || t.pausa))
				return XML_KO;
			if (s.cierre == 0)
				s.cierre = ahora + f.catSegundos * 1000L;
			s.solicitudes.put(t.numeroTaxi, distancia(t.lat, t.lon, lat(s), lon(s)));
			tag(r, "CAT", Math.max(1, (s.cierre - ahora + 999) / 1000));
			return XML_OK;
		case METHOD_VERIFICAR_PENDIENTE:
			if (s == null || !s.solicitudes.containsKey(t.numeroTaxi))
				return XML_KO;
			if (s.ganador == null)
				for (Map.Entry<String, Double> e : s.solicitudes.entrySet())
					if (taxis.get(e.getKey()).conectado
							&& (s.ganador == null || e.getValue() < s.solicitudes.get(s.ganador)))
						s.ganador = e.getKey();
			return t.numeroTaxi.equals(s.ganador) ? XML_OK : XML_KO;
		case METHOD_ACEPTAR_PENDIENTE: {
			Servicio pe = s;
			if (id.equals("0"))
				for (Servicio g : servicios.values())
					if (g.tipo.equals(SUBASTA) && g.estado.equals(PENDIENTE) && t.numeroTaxi.equals(g.ganador))
						pe = g;
			if (pe != null && pe.tipo.equals(PRERESERVA) && pe.estado.equals(PENDIENTE)
					&& pe.licenciaPre.equals("0")) {
				pe.licenciaPre = t.licencia;
				return XML_OK;
			}
			if (pe == null || !pe.tipo.equals(SUBASTA) || !pe.estado.equals(PENDIENTE) || t.servicioId != null
					|| (pe.ganador != null && !pe.ganador.equals(t.numeroTaxi)))
				return XML_KO;
			pe.ganador = t.numeroTaxi;
			pe.taxi = t.numeroTaxi;
			pe.estado = ACEPTADO;
			t.servicioId = pe.id;
			t.pendienteRet = "2";
			t.pausa = false; // la subasta ganada acaba la pausa de su cuenta atrás
			return XML_OK;
		}
		case METHOD_CONSULTAR_RESERVA:
			if (s == null || !s.tipo.equals(PRERESERVA) || !s.licenciaPre.equals(t.licencia))
				return XML_KO;
			tag(r, "RECOGIDA", (s.dato("RECOGIDA.VIA") + " " + s.dato("RECOGIDA.NUMERO")).trim());
			tag(r, "ORIGEN", s.dato("RECOGIDA.POBLACION"));
			tag(r, "DESTINO", s.destinos.isEmpty() ? "" : valor(s.destinos.get(0), "DESTINO.VIA"));
			tag(r, "APERTURA", apertura(s, ahora));
			return XML_OK;
		case METHOD_APERTURA_RESERVA:
			if (s == null || !s.tipo.equals(PRERESERVA) || !s.licenciaPre.equals(t.licencia)
					|| !apertura(s, ahora).equals("1") || t.servicioId != null)
				return XML_KO;
			s.tipo = NORMAL;
			ofrecer(s, t);
			return XML_OK;
		case METHOD_PAUSA_CUENTA_ATRAS:
			t.pausa = true;
			return XML_OK;
		case METHOD_FIN_PAUSA:
			t.pausa = false;
			t.estado = "1";
			return XML_OK;
		case METHOD_BAJAR_MENSAJE:
			for (Mensaje m : mensajes)
				if (String.valueOf(m.uqsis).equals(id) && para(m, t)) {
					tag(r, "MENSAJE", m.texto);
					tag(r, "FECHA", fecha(m.fecha));
					t.ultimoMent = Math.max(t.ultimoMent, m.uqsis);
					return XML_OK;
				}
			return XML_KO;
		case METHOD_LISTAR_MOTIVOS:
			r.append("<LISTA>");
			for (Map.Entry<String, String> e : motivos.entrySet()) {
				r.append("<MOTIVO>");
				tag(r, "IDMOTIVO", e.getKey());
				tag(r, "MOTIVO", e.getValue());
				r.append("</MOTIVO>");
			}
			r.append("</LISTA>");
			return XML_OK;
		default:
			return XML_KO;
		}
	}

	/** A0: guarda posici&oacute;n, despacha y calcula el estado del taxi */
	private String actualizarPosicion(Taxi t, Flota f, Map<String, String> p, StringBuilder r) {
		final boolean actualizada = posicion(t, p);
		// Estados propios del taxi (fuera de servicio, a dedo, a pagar): se guarda el que informa hasta el E7
		final boolean propio = Arrays.asList("2", "5", "11").contains(p.get(PARAM_ESTADO));
		if (propio && !t.libre)
			t.propio = p.get(PARAM_ESTADO);
		t.libre &= propio;
		final long ahora = System.currentTimeMillis();
		for (Servicio s : servicios.values())
			if (s.estado.equals(OFRECIDO) && ahora - s.ofrecidoEn > (flotas.get(s.flota).timeoutAsignacion + 5) * 1000L)
				devolver(s);
		despachar();

		final Servicio s = t.servicioId != null ? servicios.get(t.servicioId) : null;
		String estado, sancion = "", motivo = "", idParada = "", parada = "", turno = "";
		if (t.sancionHasta > ahora) {
			estado = "7";
			sancion = new SimpleDateFormat("HH:mm").format(new Date(t.sancionHasta));
			motivo = t.motivoSancion;
		} else if (t.anulado != null) {
			estado = "6";
			motivo = t.anulado;
		} else if (t.pausa)
			estado = "12";
		else if ("11".equals(t.propio))
			estado = "11";
		else if (s != null && (s.estado.equals(ACEPTADO) || s.estado.equals(EN_PUERTA)))
			estado = "3";
		else if (s != null && s.estado.equals(RECOGIDO))
			estado = "5";
		else if (t.propio != null)
			estado = t.propio;
		else if (t.lat == 0 && t.lon == 0)
			estado = "1";
		else {
			Parada pa = paradaDe(t);
			if (pa != null && distancia(t.lat, t.lon, pa.lat, pa.lon) > pa.radioInfluencia) {
				salirDeCola(t);
				pa = null;
			}
			if (pa != null)
				turno = String.valueOf(pa.cola.indexOf(t.numeroTaxi) + 1);
			else
				pa = paradaCercana(t.flota, t.lat, t.lon);
			final double d = pa != null ? distancia(t.lat, t.lon, pa.lat, pa.lon) : Double.MAX_VALUE;
			if (turno.length() > 0 || pa != null && d <= pa.radio)
				estado = "8";
			else if (pa != null && d <= pa.radioInfluencia)
				estado = "9";
			else if (distancia(t.lat, t.lon, f.lat, f.lon) > f.radioKm)
				estado = "10";
			else
				estado = "1";
			if (estado.equals("8") || estado.equals("9")) {
				idParada = pa.id;
				parada = pa.nombre;
			}
		}
		t.estado = estado;

		String ret = t.pendienteRet;
		t.pendienteRet = "";
		// Servicio aceptado que el taxi no informa (lo ha soltado o lo ha perdido): se le vuelve a enviar
		if (ret.length() == 0 && s != null && (estado.equals("3") || estado.equals("5")) && !s.id.equals(p.get(PARAM_ID_SERVICIO)))
			ret = XML_RESPUESTA_SERVICIO;
		if (ret.length() == 0)
			ret = !turno.equals(t.turnoInformado) ? "3" : actualizada ? XML_OK : XML_RESPUESTA_NO_ACT_POSICION;
		t.turnoInformado = turno;

		int pendientes = 0, pres = 0, presc = 0, ment = 0;
		for (Servicio pe : servicios.values())
			if (pe.flota.equals(t.flota) && pe.estado.equals(PENDIENTE)) {
				pendientes += pe.tipo.equals(SUBASTA) && pe.ganador == null ? 1 : 0;
				pres += pe.tipo.equals(PRERESERVA) && (pe.licenciaPre.equals("0") || pe.licenciaPre.equals(t.licencia)) ? 1 : 0;
				presc += pe.tipo.equals(PRERESERVA) && pe.licenciaPre.equals(t.licencia) ? 1 : 0;
			}
		for (Mensaje m : mensajes)
			if (para(m, t) && m.uqsis > t.ultimoMent)
				ment = Math.max(ment, m.uqsis);
		tag(r, "ESTADO", estado);
		tag(r, "SANCION", sancion);
		tag(r, "MOTIVO", motivo);
		tag(r, "IDAREA", f.area);
		tag(r, "AREA", f.nombreArea);
		tag(r, "IDPARADA", idParada);
		tag(r, "PARADA", parada);
		tag(r, "TURNO", turno);
		tag(r, "TIEMPOREFRESCO", f.tiempoRefresco);
		tag(r, "IDSERVICIO", t.servicioId != null ? t.servicioId : "");
		tag(r, "MENSAJE", "");
		tag(r, "NUMPENDIENTES", pendientes);
		tag(r, "CONFIRMACION", "");
		tag(r, "CONFUVERD", s != null ? s.confUverd : "0");
		tag(r, "PRES", pres);
		tag(r, "PRESC", presc);
		tag(r, "PRERESERVA", f.permisoPrereservas);
		tag(r, "ABONADODEDO", f.abonadoDedo);
		tag(r, "MENT", ment);
		return ret;
	}

	/** Ofrece cada servicio NORMAL pendiente al primero de la parada m&aacute;s cercana o al taxi m&aacute;s cercano */
	private void despachar() {
		for (Servicio s : servicios.values()) {
			if (!s.tipo.equals(NORMAL) || !s.estado.equals(PENDIENTE))
				continue;
			Taxi elegido = null;
			final Parada pa = paradaCercana(s.flota, lat(s), lon(s));
			if (pa != null && !pa.cola.isEmpty() && distancia(pa.lat, pa.lon, lat(s), lon(s)) <= 1
					&& disponible(taxis.get(pa.cola.get(0)), s))
				elegido = taxis.get(pa.cola.get(0));
			double mejor = Double.MAX_VALUE;
			if (elegido == null)
				for (Taxi t : taxis.values())
					if (disponible(t, s) && distancia(t.lat, t.lon, lat(s), lon(s)) < mejor) {
						elegido = t;
						mejor = distancia(t.lat, t.lon, lat(s), lon(s));
					}
			if (elegido != null)
				ofrecer(s, elegido);
		}
	}

	private boolean disponible(Taxi t, Servicio s) {
		return t.conectado && t.flota.equals(s.flota) && LIBRES.contains(t.estado) && !t.pausa && t.servicioId == null
				&& t.anulado == null && t.sancionHasta <= System.currentTimeMillis()
				&& !s.rechazadoPor.contains(t.numeroTaxi)
				&& (s.destinatario == null || numero(s.destinatario).equals(t.numeroTaxi));
	}

	private void ofrecer(Servicio s, Taxi t) {
		s.estado = OFRECIDO;
		s.taxi = t.numeroTaxi;
		s.ofrecidoEn = System.currentTimeMillis();
		t.servicioId = s.id;
		t.pendienteRet = "1";
	}

	/** El servicio vuelve a pendiente y no se ofrece otra vez al mismo taxi */
	private void devolver(Servicio s) {
		final Taxi t = taxis.get(s.taxi);
		if (t != null && s.id.equals(t.servicioId)) {
			t.servicioId = null;
			t.pendienteRet = "";
		}
		s.rechazadoPor.add(s.taxi);
		s.taxi = null;
		s.estado = PENDIENTE;
	}

	private void subasta(StringBuilder r, Servicio s) {
		r.append("<SUBASTA>");
		tag(r, "IDSERVICIO", s.id);
		r.append("<RECOGIDA>");
		for (String k : new String[] { "FECHAHORA", "POBLACION", "VIA", "NUMERO", "PISO", "SITIOINTERES",
				"OBSERVACIONES", "LATITUD", "LONGITUD" })
			tag(r, k, s.dato("RECOGIDA." + k));
		tag(r, "SERVICIOCREDITO", s.dato("CLIENTE.SERVICIOCREDITO"));
		tag(r, "NUMEROABONADO", s.dato("CLIENTE.NUMEROABONADO").length() > 0 ? s.dato("CLIENTE.NUMEROABONADO") : "0");
		tag(r, "CODF", s.flota);
		tag(r, "ESQUINA", s.dato("RECOGIDA.ESQUINA"));
		tag(r, "BARRIO", s.dato("RECOGIDA.BARRIO"));
		tag(r, "PRE", s.tipo.equals(PRERESERVA) ? "1" : "0");
		tag(r, "PRERESERVAESTADO", s.estado.equals(PENDIENTE) ? "0" : "1");
		tag(r, "LICENCIA", s.licenciaPre);
		// En la forma que lee la aplicación (PreReserva.compareTo)
		tag(r, "FECHARECOGIDA", s.fechaRecogida > 0 ? new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date(s.fechaRecogida)) : "");
		final Map<String, String> d = s.destinos.isEmpty() ? new HashMap<String, String>() : s.destinos.get(0);
		tag(r, "VIADESTINO", valor(d, "DESTINO.VIA"));
		tag(r, "NUMERODESTINO", valor(d, "DESTINO.NUMERO"));
		tag(r, "POBLACIONDESTINO", valor(d, "DESTINO.POBLACION"));
		tag(r, "TELEFONO", s.dato("CLIENTE.TELEFONO"));
		r.append("</RECOGIDA><LISTA>");
		for (String[] q : s.requisitos) {
			r.append("<REQUISITO>");
			tag(r, "CODIGO", q[0]);
			tag(r, "DESCRIPCION", q.length > 1 ? q[1] : "");
			r.append("</REQUISITO>");
		}
		r.append("</LISTA></SUBASTA>");
	}

	/** "0" antes de media hora de la recogida, "1" en la media hora de alrededor, "2" despu&eacute;s o anulada */
	private static String apertura(Servicio s, long ahora) {
		if (!s.estado.equals(PENDIENTE) || ahora > s.fechaRecogida + 1800000L)
			return "2";
		return ahora < s.fechaRecogida - 1800000L ? "0" : "1";
	}

	// ------------------------------------------------------------------ utilidades

	private Taxi taxi(String numeroTaxi) {
		Taxi t = taxis.get(numeroTaxi);
		if (t == null) {
			t = new Taxi();
			t.numeroTaxi = numeroTaxi;
			t.flota = numeroTaxi.substring(0, 2);
			t.licencia = numeroTaxi.substring(2);
			taxis.put(numeroTaxi, t);
		}
		return t;
	}

	/** Guarda la posici&oacute;n si viene una v&aacute;lida */
	private static boolean posicion(Taxi t, Map<String, String> p) {
		try {
			final double lat = Double.parseDouble(p.get(PARAM_LATITUD)), lon = Double.parseDouble(p.get(PARAM_LONGITUD));
			if (lat == 0 && lon == 0)
				return false;
			t.lat = lat;
			t.lon = lon;
			return true;
		} catch (RuntimeException ex) {
			return false;
		}
	}

	private Parada paradaDe(Taxi t) {
		for (Parada p : paradas.values())
			if (p.cola.contains(t.numeroTaxi))
				return p;
		return null;
	}

	private boolean salirDeCola(Taxi t) {
		final Parada p = paradaDe(t);
		if (p == null)
			return false;
		p.cola.remove(t.numeroTaxi);
		p.entradas.remove(t.numeroTaxi);
		return true;
	}

	private Parada paradaCercana(String flota, double lat, double lon) {
		Parada cercana = null;
		for (Parada p : paradas.values())
			if (p.flota.equals(flota) && (cercana == null
					|| distancia(lat, lon, p.lat, p.lon) < distancia(lat, lon, cercana.lat, cercana.lon)))
				cercana = p;
		return cercana;
	}

	private static boolean para(Mensaje m, Taxi t) {
		return m.destino.equals(t.flota) || m.destino.equals(t.numeroTaxi);
	}

	private static String requisitos(Servicio s) {
		final StringBuilder sb = new StringBuilder();
		for (String[] q : s.requisitos)
			sb.append(Arrays.toString(q));
		return sb.toString().toUpperCase();
	}

	private static double lat(Servicio s) {
		return Double.parseDouble(s.dato("RECOGIDA.LATITUD"));
	}

	private static double lon(Servicio s) {
		return Double.parseDouble(s.dato("RECOGIDA.LONGITUD"));
	}

	/** Distancia en km (haversine) */
	private static double distancia(double lat1, double lon1, double lat2, double lon2) {
		final double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		final double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** numeroTaxi sin el '*' inicial */
	private static String numero(String numeroTaxi) {
		return numeroTaxi == null ? "" : numeroTaxi.startsWith("*") ? numeroTaxi.substring(1) : numeroTaxi;
	}

	private static String valor(Map<String, String> map, String clave) {
		final String valor = map.get(clave);
		return valor != null ? valor : "";
	}

	private static String fecha(Long instante) {
		return instante == null ? "" : new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(instante));
	}

	private static long fecha(String texto) {
		try {
			return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(texto).getTime();
		} catch (ParseException ex) {
			throw new IllegalArgumentException(texto);
		}
	}

	private static void tag(StringBuilder r, String nombre, Object valor) {
		final String texto = valor == null ? "" : valor.toString();
		r.append('<').append(nombre).append('>').append(texto.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;")).append("</").append(nombre).append('>');
	}
}
