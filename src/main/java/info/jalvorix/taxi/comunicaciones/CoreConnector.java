package info.jalvorix.taxi.comunicaciones;

import android.location.Location;
import android.os.Looper;

import info.jalvorix.taxi.TaxiApplication;
import info.jalvorix.taxi.business.BusinessBroker;
import info.jalvorix.taxi.business.EstadoTaxiController;
import info.jalvorix.taxi.business.OrdenPendiente;
import info.jalvorix.taxi.persist.BeanControlComunicaciones;
import info.jalvorix.taxi.persist.BeanFlota;
import info.jalvorix.taxi.persist.BeanInfTickets;
import info.jalvorix.taxi.persist.BeanPendienteCliente;
import info.jalvorix.taxi.persist.BeanTest;
import info.jalvorix.taxi.persist.Preferencias;
import info.jalvorix.taxi.persist.agenda.Servicio;
import info.jalvorix.taxi.persist.aplicacion.VariablesAplicacion;
import info.jalvorix.taxi.persist.misc.Mensaje;
import info.jalvorix.taxi.util.UtilDateLogs;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.http.ParametrosComunicaciones;
import info.jalvorix.taxi.util.http.ResultXmlReader;
import info.jalvorix.taxi.util.print.TicketLocal;
import info.jalvorix.taxi.util.print.TiraTicketDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Conexi&oacute;n con el servidor central. Cada petici&oacute;n va por HTTP (POST de formulario con
 * method, codigo, user y token), la respuesta &lt;MENSAJE&gt;&lt;WS_Taxi&gt;... se lee con
 * ResultXmlReader y se devuelve como mapa, siempre con "RET" ("NC" si no hay respuesta del servidor).
 * Tras iniciar sesi&oacute;n mantiene la actualizaci&oacute;n de posici&oacute;n (A0) con un temporizador y
 * aplica sus respuestas: estado, parada, sanci&oacute;n, mensajes, servicios nuevos y &oacute;rdenes pendientes.
 * La direcci&oacute;n del servidor (host[:puerto]) se lee de BeanTest.getTest() en cada petici&oacute;n.
 */
public class CoreConnector implements ParametrosComunicaciones {

	private static final String TAG = "CoreConnector";

	/** Nombres de los campos de la petici&oacute;n que no tienen constante en ParametrosComunicaciones */
	private static final String PARAM_CODIGO = "codigo";
	private static final String PARAM_USUARIO = "usuario";
	private static final String PARAM_PASSWORD = "password";
	private static final String PARAM_AUTORIZACION = "autorizacion";

	private static final int TIMEOUT_CONEXION = 5000;
	private static final int TIMEOUT_LECTURA = 10000;

	private final TaxiApplication aplicacion;

	private String numeroTaxi;
	private String token;
	private boolean fastProtocol = true;
	private boolean actualizarPendientes = false;
	private Date horaInicioSesion;

	/** Segundos entre actualizaciones de posici&oacute;n (TIEMPOREFRESCO) */
	private int tiempoRefresco = 3;
	private long ultimaPosicion = 0;
	private Map<String, Object> ultimaRespuestaPosicion;
	private volatile Thread temporizador;

	private long ultimaComunicacion = 0;
	private long diferenciaMilisegundosServidor = 0;
	private int totalPaquetesEnviados = 0;
	private int paquetesPerdidos = 0;
	private long timeOutResponseMax = 0;
	private long timeOutResponseMin = 0;
	private long tiempoRespuestas = 0;
	private int respuestas = 0;
	/** Cerrojo de los contadores, aparte del de la actualizaci&oacute;n de posici&oacute;n */
	private final Object contadores = new Object();

	public CoreConnector(TaxiApplication aplicacion) {
		this.aplicacion = aplicacion;
	}

	// ------------------------------------------------------------------ sesi&oacute;n

	/**
	 * Conecta con el servidor (C0). Si acepta, guarda los datos del taxista y de la flota, inicia el
	 * turno, carga los motivos de anulaci&oacute;n (D0) y arranca la actualizaci&oacute;n de posici&oacute;n.
	 * 
	 * @return TRUE si el servidor ha aceptado la conexi&oacute;n
	 */
	public boolean iniciarSesion(String numeroTaxi, String usuario, String password) {
		this.numeroTaxi = numeroTaxi;
		this.token = UUID.randomUUID().toString();
		final Location location = getAplicacion().getLocation();
		final Map<String, Object> respuesta = enviar(CODE_METHOD_CONECTAR, METHOD_CONECTAR,
				new ResultXmlReader(METHOD_CONECTAR, KEYS_CONECTAR), PARAM_USUARIO, usuario,
				PARAM_PASSWORD, password, PARAM_LATITUD, latitud(location), PARAM_LONGITUD,
				longitud(location));
		final String mensaje = texto(respuesta, XML_MENSAJE_A_TAXISTA);
		getEstadoTaxiController().setMessage(mensaje.length() > 0 ? mensaje : null);
		if (!XML_OK.equals(respuesta.get(XML_RESPUESTA))) {
			Log.w(TAG, "Inicio de sesión rechazado " + respuesta.get(XML_RESPUESTA));
			return false;
		}
		aplicarConexion(numeroTaxi, usuario, respuesta);
		getBusinessBroker().iniciarTurno();
		getEstadoTaxiController().setIniciadaSesion(true);
		horaInicioSesion = new Date(System.currentTimeMillis());

		final Map<String, Object> motivos = enviar(CODE_METHOD_LISTAR_MOTIVOS, METHOD_LISTAR_MOTIVOS,
				lectorLista(METHOD_LISTAR_MOTIVOS, KEYS_LISTAR_MOTIVOS, XML_MOTIVO_DESCRIPCION, KEYS_MOTIVOS));
		if (XML_OK.equals(motivos.get(XML_RESPUESTA)))
			getBusinessBroker().actualizarMotivosAnulacion(lista(motivos, XML_MOTIVO_DESCRIPCION));

		actualizarPosicion(true);
		iniciarTemporizador();
		return true;
	}

	/**
	 * Datos del taxista y de la flota que trae la respuesta de conexi&oacute;n
	 */
	private void aplicarConexion(String numeroTaxi, String usuario, Map<String, Object> r) {
		final String nif = texto(r, XML_NIF_PROPIETARIO);
		final String matricula = texto(r, XML_MATRICULA_PROPIETARIO);
		final String nombre = (texto(r, XML_NOMBRE_PROPIETARIO) + " " + texto(r, XML_APELLIDOS_PROPIETARIO)).trim();

		final Preferencias preferencias = getAplicacion().getPreferencias();
		preferencias.setNumeroTaxi(numeroTaxi);
		preferencias.setUsuario(usuario);
		preferencias.setNIF(nif);
		preferencias.setMatricula(matricula);
		preferencias.setNombre(nombre);
		preferencias.setMovil(texto(r, XML_TELEFONO_PROPIETARIO));
		preferencias.setTipoMV(texto(r, XML_TIPO_MV));
		preferencias.setIMPHEAT1(texto(r, XML_IMP_HEAT1));
		preferencias.setIMPHEAT2(texto(r, XML_IMP_HEAT2));
		preferencias.setIMPHEAT3(texto(r, XML_IMP_HEAT3));
		preferencias.setIMPFOOT1(texto(r, XML_IMP_FOOT1));
		preferencias.setIMPFOOT2(texto(r, XML_IMP_FOOT2));
		preferencias.setIMPFOOT3(texto(r, XML_IMP_FOOT3));
		preferencias.setPARADATUBO(texto(r, XML_PARADA_TUBO));

		BeanInfTickets.setNif(nif);
		BeanInfTickets.setMatricula(matricula);
		BeanInfTickets.setNombreCompleto(nombre);
		BeanPendienteCliente.setRequisito_UVerd("1".equals(texto(r, XML_REQ_UVERD)));
		BeanFlota.setPendietesBPConectarTaxitronic("1".equals(texto(r, XML_BP_TAXITRONIC)));

		final VariablesAplicacion variables = getBusinessBroker().getVariablesAplicacion();
		variables.setFlota(texto(r, XML_FLOTA_ID));
		variables.setDescripcion(texto(r, XML_FLOTA));
		variables.setTelefono(texto(r, XML_FLOTA_TELEFONO));
		variables.setNif(nif);
		variables.setMatricula(matricula);
		final Integer aceptar = entero(r, XML_TIME_OUT_ASIGNACION);
		if (aceptar != null)
			variables.setTiempoEsperaAceptar(aceptar);
		final Integer notificaciones = entero(r, XML_TIME_OUT_NOTIFICACIONES);
		if (notificaciones != null)
			variables.setTiempoEsperaNotificaciones(notificaciones);
		getBusinessBroker().setVariablesAplicacion(variables);
		fastProtocol = !Boolean.TRUE.equals(variables.getAntiguoProtocolo());
	}

	public Map<String, Object> desconectar() {
		final Map<String, Object> respuesta = simple(CODE_METHOD_DESCONECTAR, METHOD_DESCONECTAR,
				KEYS_DESCONECTAR);
		// El servidor ya no tiene la sesión: no se pide más la posición
		if (XML_OK.equals(respuesta.get(XML_RESPUESTA)))
			detenerTemporizador();
		return respuesta;
	}

	/**
	 * Cierra la sesi&oacute;n local: para la actualizaci&oacute;n de posici&oacute;n. La desconexi&oacute;n
	 * (C1) la env&iacute;a antes quien llama.
	 */
	public void cerrarSesion() {
		detenerTemporizador();
		token = null;
		ultimaRespuestaPosicion = null;
	}

	// ------------------------------------------------------------------ posici&oacute;n

	public Map<String, Object> actualizarPosicion() {
		return actualizarPosicion(false);
	}

	/**
	 * Env&iacute;a la posici&oacute;n y el estado (A0) y aplica la respuesta.
	 * 
	 * @param forzar
	 *            TRUE para enviarla aunque la &uacute;ltima sea m&aacute;s reciente que TIEMPOREFRESCO
	 */
	public synchronized Map<String, Object> actualizarPosicion(boolean forzar) {
		if (!forzar && ultimaRespuestaPosicion != null
				&& System.currentTimeMillis() - ultimaPosicion < tiempoRefresco * 1000L)
			return new TreeMap<String, Object>(ultimaRespuestaPosicion);
		final EstadoTaxiController etc = getEstadoTaxiController();
		final Location location = getAplicacion().getLocation();
		final Map<String, Object> respuesta = enviar(CODE_METHOD_ACTUALIZAR_POSICION,
				METHOD_ACTUALIZAR_POSICION,
				new ResultXmlReader(METHOD_ACTUALIZAR_POSICION, KEYS_ACTUALIZAR_POSICION),
				PARAM_LATITUD, latitud(location), PARAM_LONGITUD, longitud(location), PARAM_ESTADO,
				etc.getEstado(), PARAM_ON_OFF, etc.isLuminosoOn() ? "1" : "0", PARAM_ID_SERVICIO,
				etc.getIdServicio() != null ? etc.getIdServicio() : "");
		ultimaPosicion = System.currentTimeMillis();
		ultimaRespuestaPosicion = respuesta;
		if (etc.isIniciadaSesion())
			aplicarPosicion(respuesta);
		return respuesta;
	}

	/**
	 * Aplica la respuesta de A0: es la &uacute;nica v&iacute;a por la que llegan servicios, paradas,
	 * sanciones y mensajes.
	 */
	private void aplicarPosicion(Map<String, Object> r) {
		final String ret = texto(r, XML_RESPUESTA);
		if (ret.equals(XML_NO_CONNECT))
			return;
		final EstadoTaxiController etc = getEstadoTaxiController();
		if (ret.equals(XML_KO)) {
			// El servidor no tiene sesión para este taxi
			etc.setEstado(EstadoTaxiController.ESTADO_DESCONECTADO);
			return;
		}
		final Integer refresco = entero(r, XML_TIEMPO_REFRESCO);
		if (refresco != null && refresco > 0)
			tiempoRefresco = refresco;

		etc.setIdArea(vacioANull(texto(r, XML_AREA_ID)));
		etc.setArea(vacioANull(texto(r, XML_AREA_DESCRIPCION)));
		etc.setSancion(texto(r, XML_SANCION));
		etc.setFechaHoraSancion(texto(r, XML_SANCION));
		if (texto(r, XML_MOTIVO).length() > 0)
			etc.setMotivo(texto(r, XML_MOTIVO));
		if (texto(r, XML_MENSAJE_A_TAXISTA).length() > 0)
			etc.setMessage(texto(r, XML_MENSAJE_A_TAXISTA));

		final Integer pendientes = entero(r, XML_NUM_PENDIENTES);
		if (pendientes != null) {
			if (pendientes > etc.getNumeroPendientes())
				actualizarPendientes = true;
			etc.setNumeroPendientes(pendientes);
		}
		final Integer preReservas = entero(r, XML_NUM_PRERESERVAS);
		if (preReservas != null)
			etc.setNumeroPreReservas(preReservas);
		final Integer preReservasCoche = entero(r, XML_NUM_PRERESERVAS_COCHE);
		if (preReservasCoche != null)
			etc.setNumeroPreReservasCoche(preReservasCoche);
		if (texto(r, XML_FLOTA_SI_PRERESERVAS).length() > 0)
			BeanFlota.setPrereservasFlotaPermiso(texto(r, XML_FLOTA_SI_PRERESERVAS));
		BeanFlota.setAbonadoDedoFlotaSi("1".equals(texto(r, XML_FLOTA_SI_ABONADO_DEDO)));
		BeanPendienteCliente.setConfirmacion(texto(r, XML_CONFIRMACION));
		if (texto(r, XML_CONFUVERD).length() > 0)
			BeanPendienteCliente.setConfUVerd(texto(r, XML_CONFUVERD));

		etc.setIdParada(vacioANull(texto(r, XML_PARADA_ID)));
		etc.setParada(vacioANull(texto(r, XML_PARADA_DESCRIPCION)));
		etc.setTurnoParada(texto(r, XML_PARADA_TURNO));

		final String estado = texto(r, XML_ESTADO);
		boolean cambioEstado = false;
		if (estado.length() > 0) {
			UtilDateLogs.setIdEstadoCore(estado);
			if (!estado.equals(etc.getEstado())) {
				etc.setEstado(estado);
				cambioEstado = true;
				// Anulación por la central: su aviso, o su ventana si no hay pantalla delante
				if (etc.isAnulado() && !info.jalvorix.taxi.ui.ActivityController.isActivityVisible())
					getAplicacion().getActivityController().informarAnulacion();
			}
		}
		if (ret.equals(XML_RESPUESTA_ACT_PARADA))
			etc.setActualizarParada(true);

		// Servicio asignado o subasta ganada (después del estado: pasar a libre quita el servicio).
		// Un aviso por respuesta: el del servicio ofrecido o, si no, el del estado con el servicio ya recargado
		final String idServicio = texto(r, XML_SERVICIO_ID);
		final boolean ofrecido = (ret.equals(XML_RESPUESTA_SERVICIO) || ret.equals(XML_RESPUESTA_SUBASTA))
				&& idServicio.length() > 0 && !idServicio.equals(etc.getIdServicio()) && nuevoServicio(idServicio);
		if (cambioEstado && !ofrecido)
			getAplicacion().sendAction("ESTADO_TAXISTA");
		if (etc.isUbicableParada()) {
			etc.setPreguntarAceptacionParada(true);
			getAplicacion().sendAction("ACEPTAR_PARADA");
		}

		// Mensaje nuevo de la central
		final String ment = texto(r, XML_MENT);
		if (ment.length() > 0 && !ment.equals("0")
				&& !ment.equals(String.valueOf(getBusinessBroker().getUltimoMensaje().getUqsis())))
			bajarMensaje(ment);
	}

	private boolean nuevoServicio(String idServicio) {
		final EstadoTaxiController etc = getEstadoTaxiController();
		final String anterior = etc.getIdServicio();
		etc.setIdServicio(idServicio);
		final Map<String, Object> servicio = obtenerServicio();
		if (XML_OK.equals(servicio.get(XML_RESPUESTA))) {
			UtilDateLogs.setIdServicio(idServicio);
			// El servicio que la central vuelve a enviar se recarga en su fila; ya despachado no se ofrece de nuevo
			final boolean guardado = getBusinessBroker().findServicio(idServicio) != null;
			if (guardado)
				getBusinessBroker().recargarServicio(servicio);
			else
				getBusinessBroker().nuevoServicio(servicio);
			if (guardado && etc.isDespachado())
				return false;
			getAplicacion().sendAction("ACEPTAR_SERVICIO");
			return true;
		}
		etc.setIdServicio(anterior);
		return false;
	}

	private void bajarMensaje(String ment) {
		final Map<String, Object> r = enviar(CODE_METHOD_RECUPERAR_MENSAJE, METHOD_BAJAR_MENSAJE,
				new ResultXmlReader(METHOD_BAJAR_MENSAJE, KEYS_BAJAR_MENSAJE), PARAM_ID_SERVICIO, ment);
		if (XML_OK.equals(r.get(XML_RESPUESTA))) {
			final Mensaje mensaje = new Mensaje();
			mensaje.setUqsis(Integer.valueOf(ment));
			mensaje.setCuerpo(texto(r, XML_MENSAJE));
			mensaje.setDatecreate(texto(r, XML_FECHA_MENSAJE));
			mensaje.setLeido(Boolean.FALSE);
			getBusinessBroker().setMensaje(mensaje);
		}
	}

	/**
	 * Reenv&iacute;a, en orden, las &oacute;rdenes que quedaron pendientes mientras no hab&iacute;a
	 * comunicaci&oacute;n. Para en la primera que el servidor no atiende.
	 */
	private void reenviarOrdenesPendientes() {
		final EstadoTaxiController etc = getEstadoTaxiController();
		OrdenPendiente orden;
		while ((orden = etc.getOrdenPendiente()) != null && orden.dispatch()) {
			Log.i(TAG, "Orden pendiente enviada " + orden);
			etc.dispatchOrdenPendiente(orden);
		}
	}

	private void iniciarTemporizador() {
		detenerTemporizador();
		temporizador = new Thread(new Runnable() {
			public void run() {
				while (Thread.currentThread() == temporizador) {
					try {
						Thread.sleep(tiempoRefresco * 1000L);
					} catch (InterruptedException ex) {
						return;
					}
					try {
						if (Thread.currentThread() != temporizador)
							return;
						reenviarOrdenesPendientes();
						actualizarPosicion(true);
					} catch (Exception ex) {
						Log.e(TAG, "Actualizar posición", ex);
					}
				}
			}
		}, TAG);
		temporizador.setDaemon(true);
		temporizador.start();
	}

	private void detenerTemporizador() {
		final Thread hilo = temporizador;
		temporizador = null;
		if (hilo != null && hilo != Thread.currentThread())
			hilo.interrupt();
	}

	// ------------------------------------------------------------------ estados y servicios

	public Map<String, Object> taxiLibre() {
		return simple(CODE_METHOD_TAXI_LIBRE, METHOD_TAXI_LIBRE, KEYS_TAXI_LIBRE);
	}

	public Map<String, Object> fueraServicio() {
		return simple(CODE_METHOD_FUERA_SERVICIO, METHOD_FUERA_SERVICIO, KEYS_FUERA_SERVICIO);
	}

	public Map<String, Object> aceptarServicio() {
		return simple(CODE_METHOD_ACEPTAR_SERVICIO, METHOD_ACEPTAR_SERVICIO, KEYS_ACEPTAR_SERVICIO,
				PARAM_ID_SERVICIO, idServicioActual());
	}

	public Map<String, Object> rechazarServicio() {
		return simple(CODE_METHOD_RECHAZAR_SERVICIO, METHOD_RECHAZAR_SERVICIO,
				KEYS_RECHAZAR_SERVICIO, PARAM_ID_SERVICIO, idServicioActual());
	}

	/**
	 * Datos del servicio en curso (cliente, recogida y destinos), para
	 * BusinessBroker.configureServicio
	 */
	public Map<String, Object> obtenerServicio() {
		final Map<String, String[]> subKeys = new HashMap<String, String[]>();
		subKeys.put(XML_CLIENTE, KEYS_OBTENER_SERVICIO_CLIENTE);
		subKeys.put(XML_RECOGIDA, KEYS_OBTENER_SERVICIO_RECOGIDA);
		subKeys.put(XML_DESTINO, KEYS_OBTENER_SERVICIO_DESTINO);
		return enviar(CODE_METHOD_OBTENER_SERVICIO, METHOD_OBTENER_SERVICIO, new ResultXmlReader(
				METHOD_OBTENER_SERVICIO, KEYS_OBTENER_SERVICIO, subKeys, XML_DESTINOS, XML_DESTINO),
				PARAM_ID_SERVICIO, idServicioActual());
	}

	public Map<String, Object> aceptarEntradaParada() {
		return simple(CODE_METHOD_ACEPTAR_ENTRADA_PARADA, METHOD_ACEPTAR_ENTRADA_PARADA,
				KEYS_ACEPTAR_ENTRADA_PARADA);
	}

	public Map<String, Object> abandonarParada() {
		return simple(CODE_METHOD_ABANDONAR_PARADA, METHOD_ABANDONAR_PARADA, KEYS_ABANDONAR_PARADA);
	}

	public Map<String, Object> avisarEnPuerta(String idServicio) {
		return simple(CODE_METHOD_AVISAR_EN_PUERTA, METHOD_AVISAR_EN_PUERTA, KEYS_AVISO_EN_PUERTA,
				PARAM_ID_SERVICIO, idServicio);
	}

	public Map<String, Object> recogerCliente(String idServicio) {
		return simple(CODE_METHOD_CLIENTE_RECOGIDO, METHOD_CLIENTE_RECOGIDO, KEYS_CLIENTE_RECOGIDO,
				PARAM_ID_SERVICIO, idServicio);
	}

	public Map<String, Object> anularServicio(String idServicio, String motivo) {
		return simple(CODE_METHOD_ANULAR_SERVICIO, METHOD_ANULAR_SERVICIO, KEYS_ANULAR_SERVICIO,
				PARAM_ID_SERVICIO, idServicio, PARAM_MOTIVO, motivo);
	}

	/**
	 * Cierre del servicio con sus importes (EF). Con servicio a dedo y abonado, IDSABONADO trae el
	 * n&uacute;mero que le asigna el servidor.
	 * 
	 * @param asyncTask
	 *            TRUE si se llama desde una tarea as&iacute;ncrona
	 */
	public Map<String, Object> finalizarServicio(Servicio servicio, boolean asyncTask) {
		return enviar(CODE_METHOD_FINALIZAR_SERVICIO, METHOD_FINALIZAR_SERVICIO,
				new ResultXmlReader(METHOD_FINALIZAR_SERVICIO, KEYS_FINALIZAR_SERVICIO),
				PARAM_ID_SERVICIO, servicio.getNumeroServicio(), PARAM_FORMA_PAGO,
				servicio.getFormaPago(), PARAM_CARRERA, numero(servicio.getCarrera()),
				PARAM_SUPLEMENTOS, numero(servicio.getSuplementos()), PARAM_PEAJES,
				numero(servicio.getPeajes()), PARAM_TOTAL, numero(servicio.getTotal()), PARAM_KMS,
				numero(servicio.getKms()), PARAM_ABONADO, servicio.getAbonado(), PARAM_FIRMA,
				servicio.getUrlFirma(), PARAM_ESTADO, BeanPendienteCliente.getNoPresentado(),
				PARAM_VIA, servicio.getVia(), PARAM_NUMERO, servicio.getNumeroVia(),
				PARAM_POBLACION, servicio.getPoblacion());
	}

	public Map<String, Object> confirmarUverd(Servicio servicio, boolean asyncTask) {
		return enviar(CODE_METHOD_CONFIRMAR_UVERD, METHOD_CONFIRMAR_UVERD, new ResultXmlReader(
				METHOD_CONFIRMAR_UVERD, KEYS_FINALIZAR_SERV_UVERD), PARAM_ID_SERVICIO,
				servicio.getNumeroServicio(), PARAM_TOTAL, numero(servicio.getTotal()));
	}

	public Map<String, Object> confirmarAbonadoCalle(String numAbonado, String numUsuario,
			String codAutorizacion) {
		return simple(CODE_METHOD_CONFIRMAR_ABONADO, METHOD_CONFIRMAR_ABONADO, KESYS_VALIDAR_ABONADO,
				PARAM_ABONADO, numAbonado, PARAM_USUARIO, numUsuario, PARAM_AUTORIZACION,
				codAutorizacion);
	}

	public Map<String, Object> pausaCuentaAtras() {
		return simple(CODE_METHOD_PAUSA_CUENTA_ATRAS, METHOD_PAUSA_CUENTA_ATRAS,
				KEYS_PAUSA_CUENTA_ATRAS);
	}

	public Map<String, Object> finPausa() {
		return simple(CODE_METHOD_FIN_PAUSA, METHOD_FIN_PAUSA, KEYS_FIN_PAUSA);
	}

	// ------------------------------------------------------------------ pendientes y reservas

	public Map<String, Object> listaPendientes() {
		return enviar(CODE_METHOD_LISTAR_PENDIENTES, METHOD_LISTAR_PENDIENTES,
				lectorPendientes(METHOD_LISTAR_PENDIENTES));
	}

	public Map<String, Object> solicitarPendiente(String id) {
		return enviar(CODE_METHOD_SOLICITAR_PENDIENTE, METHOD_SOLICITAR_PENDIENTE,
				new ResultXmlReader(METHOD_SOLICITAR_PENDIENTE, KEYS_SOLICITAR_PENDIENTE),
				PARAM_ID_SERVICIO, id);
	}

	public Map<String, Object> verificarPendiente(String id) {
		return simple(CODE_METHOD_VERIFICAR_PENDIENTE, METHOD_VERIFICAR_PENDIENTE,
				KEYS_VERIFICAR_PENDIENTE, PARAM_ID_SERVICIO, id);
	}

	public Map<String, Object> aceptarPendiente(String id) {
		return simple(CODE_METHOD_ACEPTAR_PENDIENTE, METHOD_ACEPTAR_PENDIENTE, KEYS_ACEPTAR_PENDIENTE,
				PARAM_ID_SERVICIO, id);
	}

	public Map<String, Object> calcularDistancia(String id) {
		return enviar(CODE_METHOD_CALCULAR_DISTANCIA, METHOD_CALCULAR_DISTANCIA,
				new ResultXmlReader(METHOD_CALCULAR_DISTANCIA, KEYS_CALCULAR_DISTANCIA),
				PARAM_ID_SERVICIO, id);
	}

	/**
	 * Marca si hay que volver a cargar la lista de pendientes (se activa cuando crece NUMPENDIENTES)
	 */
	public void actualizarPendientes(boolean actualizarPendientes) {
		this.actualizarPendientes = actualizarPendientes;
	}

	/** B2 con el m&eacute;todo de reservas: mismo c&oacute;digo que el historial, otro method */
	public Map<String, Object> listaReservas() {
		return enviar(CODE_METHOD_LISTAR_RESERVAS, METHOD_LISTAR_RESERVAS,
				lectorPendientes(METHOD_LISTAR_RESERVAS));
	}

	public Map<String, Object> consultarReserva(String id) {
		return enviar(CODE_METHOD_CONSULTAR_RESERVA, METHOD_CONSULTAR_RESERVA,
				new ResultXmlReader(METHOD_CONSULTAR_RESERVA, KEYS_CONSULTAR_RESERVA),
				PARAM_ID_SERVICIO, id);
	}

	public Map<String, Object> aperturaReserva(String id) {
		return simple(CODE_METHOD_APERTURA_RESERVA, METHOD_APERTURA_RESERVA, KEYS_APERTURA_RESERVA,
				PARAM_ID_SERVICIO, id);
	}

	// ------------------------------------------------------------------ listados

	public Map<String, Object> listaParadas() {
		return enviar(CODE_METHOD_LISTAR_PARADAS, METHOD_LISTAR_PARADAS,
				lectorLista(METHOD_LISTAR_PARADAS, KEYS_LISTAR_PARADAS, XML_PARADAS, KEYS_PARADA));
	}

	public Map<String, Object> listarTaxisParada(String idParada) {
		return enviar(CODE_METHOD_LISTAR_TAXIS_PARADA, METHOD_LISTAR_TAXIS_PARADA,
				lectorLista(METHOD_LISTAR_TAXIS_PARADA, KEYS_LISTAR_TAXIS_PARADA, XML_TAXI,
						KEYS_TAXI_PARADA), PARAM_ID_SERVICIO, idParada);
	}

	public Map<String, Object> listarTaxisMapa() {
		return enviar(CODE_METHOD_LISTAR_TAXIS_MAPA, METHOD_LISTAR_TAXIS_MAPA,
				lectorLista(METHOD_LISTAR_TAXIS_MAPA, KEYS_LISTAR_TAXIS_MAPA, XML_TAXI, KEYS_TAXI_MAPA));
	}

	/** B2 con el m&eacute;todo de historial */
	public Map<String, Object> listarUltimosServicios() {
		final Map<String, String[]> subKeys = new HashMap<String, String[]>();
		subKeys.put(XML_SERVICIO, KEYS_ULTIMO_SERVICIO);
		final Map<String, String[]> conjuntos = new HashMap<String, String[]>();
		conjuntos.put(XML_RECOGIDA, KEYS_ULTIMO_SERVICIO_RECOGIDA);
		conjuntos.put(XML_DESTINO, KEYS_ULTIMO_SERVICIO_DESTINO);
		return enviar(CODE_METHOD_ULTIMOS_SERVICIOS, METHOD_ULTIMOS_SERVICIOS, new ResultXmlReader(
				METHOD_ULTIMOS_SERVICIOS, KEYS_ULTIMOS_SERVICIOS, subKeys, XML_LISTA, XML_SERVICIO,
				conjuntos));
	}

	// ------------------------------------------------------------------ tickets (locales)

	public List<Map<String, String>> crearTickets(String idServicio, String printer,
			boolean ticketPINPAD) {
		return crearTiras(idServicio != null ? getBusinessBroker().findServicio(idServicio) : null,
				idServicio, printer, ticketPINPAD);
	}

	public List<Map<String, String>> crearTicketsIdSqlite(int idSqlite, String idServicio,
			String printer, boolean ticketPINPAD) {
		return crearTiras(getBusinessBroker().findServicioIdSQLite(idSqlite), idServicio, printer,
				ticketPINPAD);
	}

	private List<Map<String, String>> crearTiras(Servicio servicio, String idServicio,
			String printer, boolean ticketPINPAD) {
		final Preferencias preferencias = getAplicacion().getPreferencias();
		List<String> lineas;
		if (!ticketPINPAD)
			lineas = TicketLocal.crearTicketLocal(servicio, idServicio, preferencias, false);
		else if (servicio != null)
			lineas = TicketLocal.crearTicketLocalPINPAD(servicio, preferencias, false);
		else
			lineas = new ArrayList<String>();
		final TiraTicketDocument tiraCliente = new TiraTicketDocument(lineas);
		Log.w(TAG, "creartickets tira desde 2.2.47");
		tiraCliente.prepare();

		final List<Map<String, String>> tiras = new ArrayList<Map<String, String>>();
		final Map<String, String> map = new TreeMap<String, String>();
		map.put("titulo", "Tiquet cliente");
		map.put("buff", tiraCliente.toString(printer));
		tiras.add(map);
		return tiras;
	}

	// ------------------------------------------------------------------ datos de la conexi&oacute;n

	public void setFastProtocol(boolean fastProtocol) {
		this.fastProtocol = fastProtocol;
	}

	/** Milisegundos que el reloj local va por delante del servidor (cabecera Date) */
	public long getDiferenciaMilisegundosServidor() {
		return diferenciaMilisegundosServidor;
	}

	/** Hora de la &uacute;ltima respuesta del servidor */
	public long getUltimaComunicacion() {
		return ultimaComunicacion;
	}

	public Date getHoraInicioSesion() {
		return horaInicioSesion;
	}

	public int getPaquetesPerdidos() {
		synchronized (contadores) {
			return paquetesPerdidos;
		}
	}

	public int getTotalPaquetesEnviados() {
		synchronized (contadores) {
			return totalPaquetesEnviados;
		}
	}

	public long getTimeOutResponseMax() {
		synchronized (contadores) {
			return timeOutResponseMax;
		}
	}

	public long getTimeOutResponseMin() {
		synchronized (contadores) {
			return timeOutResponseMin;
		}
	}

	public long getAverageResponse() {
		synchronized (contadores) {
			return respuestas == 0 ? 0 : tiempoRespuestas / respuestas;
		}
	}

	// ------------------------------------------------------------------ transporte

	private Map<String, Object> simple(String codigo, String metodo, String[] claves,
			String... campos) {
		return enviar(codigo, metodo, new ResultXmlReader(metodo, claves), campos);
	}

	/** Lector de una respuesta RET + LISTA de filas sin conjuntos */
	private ResultXmlReader lectorLista(String metodo, String[] claves, String fila,
			String[] columnas) {
		final Map<String, String[]> subKeys = new HashMap<String, String[]>();
		subKeys.put(fila, columnas);
		return new ResultXmlReader(metodo, claves, subKeys, XML_LISTA, fila);
	}

	/** Lector de subastas y prerreservas: filas SUBASTA con RECOGIDA y lista de requisitos */
	private ResultXmlReader lectorPendientes(String metodo) {
		final Map<String, String[]> subKeys = new HashMap<String, String[]>();
		subKeys.put(XML_PENDIENTE, KEYS_PENDIENTE);
		subKeys.put(XML_REQUISITO, KEYS_PENDIENTE_REQUISITO);
		final Map<String, String[]> conjuntos = new HashMap<String, String[]>();
		conjuntos.put(XML_RECOGIDA, KEYS_PENDIENTE_RECOGIDA);
		conjuntos.put(XML_LISTA, KEYS_PENDIENTE_REQUISITO);
		return new ResultXmlReader(metodo, KEYS_LISTAR_PENDIENTE, subKeys, XML_LISTA, XML_PENDIENTE,
				conjuntos, XML_LISTA, XML_REQUISITO);
	}

	/**
	 * Env&iacute;a una petici&oacute;n y lee su respuesta.
	 * 
	 * @param campos
	 *            pares nombre, valor
	 * @return mapa de la respuesta; RET es "NC" sin respuesta y "KO" si no se puede leer
	 */
	private Map<String, Object> enviar(String codigo, String metodo, ResultXmlReader lector,
			String... campos) {
		final String servidor = BeanTest.getTest();
		if (servidor == null || servidor.length() == 0) {
			Log.w(TAG, metodo + ": no hay servidor configurado");
			return respuesta(XML_NO_CONNECT);
		}
		final StringBuilder cuerpo = new StringBuilder();
		campo(cuerpo, PARAM_METHOD, metodo);
		campo(cuerpo, PARAM_CODIGO, codigo);
		campo(cuerpo, PARAM_USER, numeroTaxi);
		campo(cuerpo, PARAM_TOKEN, token);
		for (int i = 0; i + 1 < campos.length; i += 2)
			campo(cuerpo, campos[i], campos[i + 1]);

		final long inicio = System.currentTimeMillis();
		String xml;
		try {
			xml = post(PROTOCOL + "://" + servidor + "/" + WS_PATH, cuerpo.toString());
		} catch (Exception ex) {
			Log.w(TAG, metodo + " sin respuesta: " + ex);
			contar(inicio, false);
			return respuesta(XML_NO_CONNECT);
		}
		ultimaComunicacion = System.currentTimeMillis();
		BeanControlComunicaciones.setUltimaComunicacionOK(ultimaComunicacion);

		Map<String, Object> map = null;
		final int desde = xml.indexOf(XML_INICIO_MENSAJE);
		final int hasta = xml.lastIndexOf(XML_FINAL_MENSAJE);
		if (desde >= 0 && hasta > desde && xml.indexOf(XML_INICIO_CIFRADO) < 0) {
			final String datos = xml.substring(desde + XML_INICIO_MENSAJE.length(), hasta);
			lector.setXml(datos);
			lector.setInputStream(new ByteArrayInputStream(datos.getBytes(StandardCharsets.UTF_8)));
			try {
				map = lector.parse();
			} catch (RuntimeException ex) {
				Log.e(TAG, metodo + " respuesta ilegible", ex);
			}
		}
		contar(inicio, map != null);
		if (map == null)
			return respuesta(XML_KO);
		if (map.get(XML_RESPUESTA) == null)
			map.put(XML_RESPUESTA, XML_KO);
		return map;
	}

	/**
	 * POST de formulario. En el hilo principal la red va en otro hilo y se espera su respuesta.
	 */
	private String post(final String url, final String cuerpo) throws Exception {
		if (Looper.myLooper() != Looper.getMainLooper())
			return conectar(url, cuerpo);
		final Object[] resultado = new Object[1];
		final Thread hilo = new Thread(new Runnable() {
			public void run() {
				try {
					resultado[0] = conectar(url, cuerpo);
				} catch (Exception ex) {
					resultado[0] = ex;
				}
			}
		});
		hilo.start();
		hilo.join();
		if (resultado[0] instanceof Exception)
			throw (Exception) resultado[0];
		return (String) resultado[0];
	}

	private String conectar(String url, String cuerpo) throws IOException {
		final HttpURLConnection conexion = (HttpURLConnection) new URL(url).openConnection();
		try {
			conexion.setConnectTimeout(TIMEOUT_CONEXION);
			conexion.setReadTimeout(TIMEOUT_LECTURA);
			conexion.setRequestMethod("POST");
			conexion.setDoOutput(true);
			conexion.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			// Protocolo antiguo: una conexión por petición
			if (!fastProtocol)
				conexion.setRequestProperty("Connection", "close");
			final OutputStream os = conexion.getOutputStream();
			os.write(cuerpo.getBytes(StandardCharsets.UTF_8));
			os.close();
			if (conexion.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + conexion.getResponseCode());
			if (conexion.getDate() > 0)
				diferenciaMilisegundosServidor = System.currentTimeMillis() - conexion.getDate();
			final InputStream is = conexion.getInputStream();
			final ByteArrayOutputStream datos = new ByteArrayOutputStream();
			final byte[] buffer = new byte[4096];
			int leidos;
			try {
				while ((leidos = is.read(buffer)) != -1)
					datos.write(buffer, 0, leidos);
			} finally {
				is.close();
			}
			return new String(datos.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException ex) {
			conexion.disconnect();
			throw ex;
		} finally {
			if (!fastProtocol)
				conexion.disconnect();
		}
	}

	private void contar(long inicio, boolean correcto) {
		final long tiempo = System.currentTimeMillis() - inicio;
		synchronized (contadores) {
			totalPaquetesEnviados++;
			if (!correcto) {
				paquetesPerdidos++;
				return;
			}
			timeOutResponseMax = Math.max(timeOutResponseMax, tiempo);
			timeOutResponseMin = respuestas == 0 ? tiempo : Math.min(timeOutResponseMin, tiempo);
			tiempoRespuestas += tiempo;
			respuestas++;
		}
	}

	private static void campo(StringBuilder cuerpo, String nombre, String valor) {
		if (cuerpo.length() > 0)
			cuerpo.append('&');
		try {
			cuerpo.append(nombre).append('=')
					.append(URLEncoder.encode(valor != null ? valor : "", "UTF-8"));
		} catch (java.io.UnsupportedEncodingException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static Map<String, Object> respuesta(String ret) {
		final Map<String, Object> map = new TreeMap<String, Object>();
		map.put(XML_RESPUESTA, ret);
		return map;
	}

	private static String texto(Map<String, Object> map, String clave) {
		final Object valor = map.get(clave);
		return valor != null ? valor.toString().trim() : "";
	}

	private static Integer entero(Map<String, Object> map, String clave) {
		try {
			return Integer.valueOf(texto(map, clave));
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> lista(Map<String, Object> map, String clave) {
		final Object valor = map.get(clave);
		return valor instanceof List ? (List<Map<String, Object>>) valor
				: new ArrayList<Map<String, Object>>();
	}

	private static String vacioANull(String valor) {
		return valor.length() > 0 ? valor : null;
	}

	private static String numero(Double valor) {
		return valor != null ? String.valueOf(valor) : "0";
	}

	private static String latitud(Location location) {
		return location != null ? String.valueOf(location.getLatitude()) : "0";
	}

	private static String longitud(Location location) {
		return location != null ? String.valueOf(location.getLongitude()) : "0";
	}

	private String idServicioActual() {
		return getEstadoTaxiController().getIdServicio();
	}

	private TaxiApplication getAplicacion() {
		return aplicacion;
	}

	private EstadoTaxiController getEstadoTaxiController() {
		return getAplicacion().getEstadoTaxiController();
	}

	private BusinessBroker getBusinessBroker() {
		return getAplicacion().getBusinessBroker();
	}
}
