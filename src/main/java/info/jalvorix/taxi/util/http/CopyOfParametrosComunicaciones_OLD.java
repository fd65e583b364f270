/*
 * Gathers the fixed strings for talking to a remote XML service: three sets of protocol, host and
 * path, the element names found in replies, lowercase parameter names, and operations given as a
 * two-character code, a WST_ method name and usually a KEYS array listing the element names of
 * their reply. The KEYS arrays are built from the XML_ constants above them, so changing a tag's
 * text changes every array that uses it. Several constants share the same text, such as ESTADO,
 * FECHAHORA, ORDEN, NOMBRE and CLIENTE, so a tag string alone does not tell which constant it came
 * from.
 */
package info.jalvorix.taxi.util.http;

@SuppressWarnings( "nls" )
public interface CopyOfParametrosComunicaciones_OLD {

    /** Protocolo */
    String PROTOCOL = "http";

    /** Dominio */
    String DOMAIN = "service.example:7580";

    /** Ruta del WebService */
    String WS_PATH = "wsxml/wsxml.php";

    /** Modos */
    String PROTOCOL_DEV = "https";
    /**
     * The DEV set mirrors PROTOCOL, DOMAIN and WS_PATH, with https where the default set uses http
     * and a different script path.
     */
    String DOMAIN_DEV = "dev.example";
    String WS_PATH_DEV = "servicio_REST.php";

    /**
     * A third set with the same three parts; keep the three values of a set together when
     * switching between sets.
     */
    String PROTOCOL_DEV_XMI = "http";
    String DOMAIN_DEV_XMI = "192.168.1.58";
    String WS_PATH_DEV_XMI = "ws_taxi/servicio_REST.php";

    // Estructura respuesta genérica:
    // <MENSAJE>
    // Datos
    // </MENSAJE>
    String XML_INICIO_MENSAJE = "<MENSAJE>";
    /**
     * The wrapper pair includes the angle brackets, unlike XML_MENSAJE further down, which holds
     * the bare name MENSAJE.
     */
    String XML_FINAL_MENSAJE = "</MENSAJE>";
    /**
     * These status codes are already uppercase, so they still match after EndTextElementListener
     * uppercases every text value it stores.
     */
    String XML_OK = "OK";
    String XML_KO = "KO";
    String XML_NO_CONNECT = "NC";
    /**
     * Bare element names without brackets; XML_NOMBRE has the same text as XML_CLIENTE_NOMBRE and
     * XML_PARADA_NOMBRE.
     */
    String XML_NUMERO = "NUMERO";
    String XML_NOMBRE = "NOMBRE";
    String XML_DESTINOS = "DESTINOS";

    // Estructuras genéricas...
    String XML_LISTA = "LISTA";

    // Llamada de cifrado
    String XML_INICIO_CIFRADO = "<CIFRADO>";
    /**
     * The cipher tags carry brackets like the MENSAJE pair, while checksum, token and method are
     * lowercase, the casing used by every PARAM_ constant.
     */
    String XML_FINAL_CIFRADO = "</CIFRADO>";
    String PARAM_CHECKSUM = "checksum";
    String PARAM_TOKEN = "token";
    String PARAM_METHOD = "method";

    // Parámetros estáticos
    String XML_TIEMPO_REFRESCO = "TIEMPOREFRESCO";
    /**
     * KEYS_CONECTAR lists both timeouts, while TIEMPOREFRESCO appears only in
     * KEYS_ACTUALIZAR_POSICION.
     */
    String XML_TIME_OUT_NOTIFICACIONES = "TIEMPONOTIFICACIONES";
    String XML_TIME_OUT_ASIGNACION = "TIMEOUTASIGNACION";

    // Para conectar obtenemos
    String XML_FLOTA = "FLOTA";
    /**
     * KEYS_CONECTAR uses IDFLOTA, FLOTA and TELEFONOFLOTA, but not NOMBREFLOTA or WEBFLOTA.
     */
    String XML_FLOTA_ID = "IDFLOTA";
    String XML_FLOTA_TELEFONO = "TELEFONOFLOTA";
    String XML_FLOTA_NOMBRE = "NOMBREFLOTA";
    String XML_FLOTA_WEB = "WEBFLOTA";
    String XML_MENSAJE = "MENSAJE";

    // Para el cambio de estado
    String XML_RESPUESTA = "RET";
    /**
     * These codes are digits or uppercase letters, so uppercasing by EndTextElementListener leaves
     * them intact and an exact equals comparison still matches.
     */
    String XML_RESPUESTA_NO_ACT_POSICION = "NO_UPD";
    String XML_RESPUESTA_SERVICIO = "1";
    String XML_RESPUESTA_SUBASTA = "2";
    String XML_RESPUESTA_ACT_PARADA = "3";

    // Obtenemos el estado ( y las sanciones )
    String XML_ESTADO = "ESTADO";
    /**
     * SANCION, MOTIVO and both area fields are listed in KEYS_ACTUALIZAR_POSICION; XML_MOTIVO has
     * the same text as XML_MOTIVO_DESCRIPCION.
     */
    String XML_SANCION = "SANCION";
    String XML_MOTIVO = "MOTIVO";
    String XML_AREA_ID = "IDAREA";
    String XML_AREA_DESCRIPCION = "AREA";

    // Turno
    String XML_PARADA_ID = "IDPARADA";
    /**
     * XML_PARADA_DESCRIPCION has the same text as XML_PARADAS, and XML_PARADA_TURNO the same as
     * XML_TAXI_TURNO.
     */
    String XML_PARADA_DESCRIPCION = "PARADA";
    String XML_PARADA_TURNO = "TURNO";

    // Obtenemos pendiente + servicio
    String XML_ORDEN = "ORDEN";
    /**
     * ORDEN here equals XML_TAXI_ORDEN; POBLACION and VIA are reused by every address KEYS array
     * below.
     */
    String XML_POBLACION = "POBLACION";
    String XML_VIA = "VIA";
    String XML_NUM_PENDIENTES = "NUMPENDIENTES";

    // Si hay aviso
    String XML_PENDIENTE = "SUBASTA";
    /**
     * XML_PENDIENTE holds the text SUBASTA, so a pending item is matched by that tag.
     */
    String XML_SERVICIO = "SERVICIO";

    // Datos servicio
    String XML_SERVICIO_ID = "IDSERVICIO";
    /**
     * XML_SERVICIO_ESTADO equals XML_ESTADO, and XML_SERVICIO_FECHA equals XML_FECHA_HORA and
     * XML_ULT_SERVICIO_FECHA_HORA, so these names collide in one flat map unless a parent prefix
     * tells them apart, as EndTextElementListener adds when it has a parent name.
     */
    String XML_SERVICIO_ESTADO = "ESTADO";
    String XML_SERVICIO_FECHA = "FECHAHORA";

    // Detalle cita
    String XML_CLIENTE = "CLIENTE";
    /**
     * Listed in this order in KEYS_OBTENER_SERVICIO_CLIENTE; SERVICIOCREDITO has the same text as
     * XML_SERVICIO_CREDITO.
     */
    String XML_CLIENTE_NOMBRE = "NOMBRE";
    String XML_CLIENTE_TELEFONO = "TELEFONO";
    String XML_CLIENTE_AVISO = "AVISO";
    String XML_CLIENTE_SERVICIO_CREDITO = "SERVICIOCREDITO";
    String XML_CLIENTE_IMPORTE_FIJO = "IMPORTEFIJO";
    String XML_CLIENTE_IMPORTE_MINIMO = "IMPORTEMINIMO";
    String XML_CLIENTE_NUMERO_ABONADO = "NUMEROABONADO";
    String XML_CLIENTE_USUARIO = "USUARIO";
    String XML_CLIENTE_AUTORIZACION = "AUTORIZACION";

    /**
     * ORIGEN and APERTURA appear only in KEYS_CONSULTAR_RESERVA, while RECOGIDA also heads the
     * service, pending and history replies.
     */
    String XML_RECOGIDA = "RECOGIDA";
    String XML_FECHA_HORA = "FECHAHORA";
    String XML_PISO = "PISO";
    String XML_SITIO_INTERES = "SITIOINTERES";
    String XML_OBSERVACIONES = "OBSERVACIONES";
    /**
     * LATITUD and LONGITUD come in opposite orders in different KEYS arrays, for example longitude
     * first in KEYS_OBTENER_SERVICIO_RECOGIDA and latitude first in KEYS_PENDIENTE_RECOGIDA, so
     * read them by name, not by position.
     */
    String XML_LATITUD = "LATITUD";
    String XML_LONGITUD = "LONGITUD";
    String XML_ORIGEN = "ORIGEN";
    String XML_APERTURA = "APERTURA";

    // Destinos...
    String XML_DESTINO = "DESTINO";

    // Importes del servicio
    String XML_SERVICIO_CREDITO = "SERVICIOCREDITO";
    String XML_SERVICIO_IMPORTE_TOTAL = "IMPORTETOTAL";
    String XML_SERVICIO_IMPORTE_EXTRAS = "IMPORTEEXTRAS";
    String XML_SERVICIO_KM_TOTALES = "KMTOTALES";

    // Datos taxi
    String XML_TAXI_FECHAHORA = "FECHAHORAENTRADA";
    /**
     * Fields of each taxi in a stop listing, gathered in KEYS_TAXI_PARADA.
     */
    String XML_TAXI_ORDEN = "ORDEN";
    String XML_TAXI_TURNO = "TURNO";

    // Datos ultimos...
    String XML_ULT_SERVICIO_ID_SERVICIO = "IDSERVICIO";
    String XML_ULT_SERVICIO_FECHA_HORA = "FECHAHORA";
    /**
     * IMPORTE is the only history field with its own text; KEYS_ULTIMO_SERVICIO takes its ID and
     * date from XML_SERVICIO_ID and XML_SERVICIO_FECHA, which share their text with the two
     * constants above.
     */
    String XML_ULT_SERVICIO_IMPORTE = "IMPORTE";

    /**
     * KEYS_PENDIENTE_REQUISITO lists the code and description; the REQUISITO name itself is in no
     * array here.
     */
    String XML_REQUISITO = "REQUISITO";
    String XML_REQUISITO_CODIGO = "CODIGO";
    String XML_REQUISITO_DESCRIPCION = "DESCRIPCION";

    /**
     * KEYS_MOTIVOS pairs IDMOTIVO with MOTIVO; the plural MOTIVOS is a separate name.
     */
    String XML_MOTIVOS = "MOTIVOS";
    String XML_MOTIVO_ID = "IDMOTIVO";
    String XML_MOTIVO_DESCRIPCION = "MOTIVO";

    /**
     * The ticket element is spelled TIQUET, and its CLIENTE text equals XML_CLIENTE.
     */
    String XML_TICKET = "TIQUET";
    String XML_KT = "KT";
    String XML_TICKET_CLIENTE = "CLIENTE";
    String XML_TICKET_TAXISTA = "TAXISTA";
    String XML_TICKET_FIRMA = "FIRMA";

    String XML_LINEA = "LINEA";

    // Listado de taxis en parada
    String XML_TAXI = "TAXI";

    // Listado de Paradas
    String XML_PARADAS = "PARADA";
    /**
     * KEYS_PARADA lists only IDPARADA, NOMBRE and NUMTAXIS, leaving PRERESERVAS and TIEMPOESPERA
     * out.
     */
    String XML_PARADA_NOMBRE = "NOMBRE";
    String XML_PARADA_PRERESERVAS = "PRERESERVAS";
    String XML_PARADA_NUMEROTAXIS = "NUMTAXIS";
    String XML_PARADA_TIEMPO_ESPERA = "TIEMPOESPERA";

    /** Parámetros */
    String PARAM_ID_SERVICIO = "id";
    /**
     * Lowercase names, kept apart from the uppercase reply tags above.
     */
    String PARAM_FORMA_PAGO = "formapago";
    String PARAM_CARRERA = "carrera";
    String PARAM_KMS = "km";
    String PARAM_PEAJES = "peajes";
    String PARAM_SUPLEMENTOS = "suplementos";
    String PARAM_TOTAL = "total";
    String PARAM_FIRMA = "firma";
    String PARAM_LATITUD = "lat";
    String PARAM_LONGITUD = "long";
    String PARAM_VIA = "via";
    String PARAM_NUMERO = "numero";
    String PARAM_POBLACION = "poblacion";
    String PARAM_MOTIVO = "motivo";
    String PARAM_ESTADO = "estado";
    String PARAM_ON_OFF = "onOff";
    String PARAM_USER = "user";
    String PARAM_ORDEN = "orden";

    String PARAM_ABONADO = "abonado";

    /** Codigos */
    // Actualizar posición
    String CODE_METHOD_ACTUALIZAR_POSICION = "A0";
    /**
     * Codes share a leading letter by group: B for the listing methods, E for the service and taxi
     * transitions, and F0 and F1 for the door notice and ticket; KEYS_ACTUALIZAR_POSICION is the
     * longest array, with thirteen names.
     */
    String METHOD_ACTUALIZAR_POSICION = "WST_actualizarPosicion";
    /**
     * Interface arrays are shared static instances whose elements can still be reassigned, so
     * writing into one changes it for every reader.
     */
    String[] KEYS_ACTUALIZAR_POSICION = new String[] { XML_RESPUESTA,
            XML_ESTADO, XML_SANCION, XML_MOTIVO, XML_AREA_ID,
            XML_AREA_DESCRIPCION, XML_PARADA_ID, XML_PARADA_DESCRIPCION,
            XML_PARADA_TURNO, XML_TIEMPO_REFRESCO, XML_SERVICIO_ID, XML_MENSAJE,
            XML_NUM_PENDIENTES };

    // Conectar automáticamente...
    String CODE_METHOD_CONECTAR = "C0";
    String METHOD_CONECTAR = "WST_conectar";
    String[] KEYS_CONECTAR = new String[] { XML_RESPUESTA,
            XML_TIME_OUT_NOTIFICACIONES, XML_TIME_OUT_ASIGNACION,
            XML_FLOTA_ID, XML_FLOTA, XML_FLOTA_TELEFONO, XML_MENSAJE };

    // Desconectar...
    String CODE_METHOD_DESCONECTAR = "C1";
    String METHOD_DESCONECTAR = "WST_desconectar";
    /**
     * Operations whose reply holds only RET each get their own one-element array of XML_RESPUESTA,
     * not a shared one.
     */
    String[] KEYS_DESCONECTAR = new String[] { XML_RESPUESTA };

    // Realiza cambio de estado a Libre
    String CODE_METHOD_TAXI_LIBRE = "E7";
    String METHOD_TAXI_LIBRE = "WST_taxiLibre";
    String[] KEYS_TAXI_LIBRE = new String[] { XML_RESPUESTA };

    // Realiza cambio de estado a Fuera de Servicio
    String CODE_METHOD_FUERA_SERVICIO = "E0";
    String METHOD_FUERA_SERVICIO = "WST_fueraDeServicio";
    String[] KEYS_FUERA_SERVICIO = new String[] { XML_RESPUESTA };

    // Para indicar entrada en parada
    String CODE_METHOD_ACEPTAR_ENTRADA_PARADA = "E6";
    String METHOD_ACEPTAR_ENTRADA_PARADA = "WST_aceptarEntradaParada";
    String[] KEYS_ACEPTAR_ENTRADA_PARADA = new String[] { XML_RESPUESTA };

    // Para indicar salida de la parada
    String CODE_METHOD_ABANDONAR_PARADA = "E8";
    String METHOD_ABANDONAR_PARADA = "WST_abandonarParada";
    String[] KEYS_ABANDONAR_PARADA = new String[] { XML_RESPUESTA };

    // Para obtener solicitante...
    String CODE_METHOD_OBTENER_SERVICIO = "00";
    String METHOD_OBTENER_SERVICIO = "WST_obtenerServicio";
    /**
     * CLIENTE, RECOGIDA and DESTINOS are nested parts, described by the three arrays that follow.
     */
    String[] KEYS_OBTENER_SERVICIO = new String[] { XML_RESPUESTA, XML_CLIENTE,
            XML_RECOGIDA, XML_DESTINOS };

    // Para obtener el cliente...
    String[] KEYS_OBTENER_SERVICIO_CLIENTE = new String[] { XML_CLIENTE_NOMBRE,
            XML_CLIENTE_TELEFONO, XML_CLIENTE_AVISO,
            XML_CLIENTE_SERVICIO_CREDITO, XML_CLIENTE_IMPORTE_FIJO,
            XML_CLIENTE_IMPORTE_MINIMO, XML_CLIENTE_NUMERO_ABONADO,
            XML_CLIENTE_USUARIO, XML_CLIENTE_AUTORIZACION };

    // Para obtener la recogida...
    String[] KEYS_OBTENER_SERVICIO_RECOGIDA = new String[] { XML_FECHA_HORA,
            XML_POBLACION, XML_VIA, XML_NUMERO, XML_PISO, XML_SITIO_INTERES,
            XML_LONGITUD, XML_LATITUD, XML_OBSERVACIONES };

    // Para obtener los destinos...
    String[] KEYS_OBTENER_SERVICIO_DESTINO = new String[] { XML_ORDEN,
            XML_POBLACION, XML_VIA, XML_NUMERO, XML_PISO, XML_SITIO_INTERES,
            XML_LONGITUD, XML_LATITUD, XML_OBSERVACIONES };

    // Aceptar servicio
    String CODE_METHOD_ACEPTAR_SERVICIO = "E1";
    String METHOD_ACEPTAR_SERVICIO = "WST_aceptarServicio";
    String[] KEYS_ACEPTAR_SERVICIO = new String[] { XML_RESPUESTA };

    // Rechazar servicio
    String CODE_METHOD_RECHAZAR_SERVICIO = "E2";
    String METHOD_RECHAZAR_SERVICIO = "WST_rechazarServicio";
    String[] KEYS_RECHAZAR_SERVICIO = new String[] { XML_RESPUESTA };

    // Listar taxis en parada
    String CODE_METHOD_LISTAR_TAXIS_PARADA = "B3";
    String METHOD_LISTAR_TAXIS_PARADA = "WST_listarTaxisParada";
    /**
     * Listing operations reply with RET plus a LISTA, and a separate array such as
     * KEYS_TAXI_PARADA gives the fields of each listed item.
     */
    String[] KEYS_LISTAR_TAXIS_PARADA = new String[] { XML_RESPUESTA, XML_LISTA };

    // Cuando listo, la estructura también es la misma...
    String[] KEYS_TAXI_PARADA = new String[] { XML_TAXI_ORDEN, XML_TAXI_TURNO,
            XML_TAXI_FECHAHORA };

    // Listar Paradas
    String CODE_METHOD_LISTAR_PARADAS = "B0";
    String METHOD_LISTAR_PARADAS = "WST_listarParadas";
    String[] KEYS_LISTAR_PARADAS = new String[] { XML_RESPUESTA, XML_LISTA };

    // Cuando listo, la estructura también es la misma...
    String[] KEYS_PARADA = new String[] { XML_PARADA_ID, XML_PARADA_NOMBRE,
            XML_PARADA_NUMEROTAXIS };

    // Listar pendientes
    String CODE_METHOD_LISTAR_PENDIENTES = "B1";
    String METHOD_LISTAR_PENDIENTES = "WST_listarSubastas";
    String[] KEYS_LISTAR_PENDIENTE = new String[] { XML_RESPUESTA, XML_LISTA };

    // Cuando listo, la estructura también es la misma...
    String[] KEYS_PENDIENTE = new String[] { XML_SERVICIO_ID, XML_RECOGIDA,
            XML_LISTA };
    // Recogida...
    String[] KEYS_PENDIENTE_RECOGIDA = new String[] { XML_FECHA_HORA,
            XML_POBLACION, XML_VIA, XML_NUMERO, XML_PISO, XML_SITIO_INTERES,
            XML_OBSERVACIONES, XML_LATITUD, XML_LONGITUD };
    // Requisitos
    String[] KEYS_PENDIENTE_REQUISITO = new String[] { XML_REQUISITO_CODIGO,
            XML_REQUISITO_DESCRIPCION };

    // Últimos servicios
    String CODE_METHOD_ULTIMOS_SERVICIOS = "B2";
    String METHOD_ULTIMOS_SERVICIOS = "WST_listarHistoria";
    String[] KEYS_ULTIMOS_SERVICIOS = new String[] { XML_RESPUESTA, XML_LISTA };

    // Servicios
    String[] KEYS_ULTIMO_SERVICIO = new String[] { XML_SERVICIO_ID,
            XML_SERVICIO_FECHA, XML_ULT_SERVICIO_IMPORTE, XML_RECOGIDA,
            XML_DESTINO };
    /**
     * The history pickup has NOMBRE and OBSERVACIONES but no PISO, while the history destination
     * has PISO but no OBSERVACIONES.
     */
    String[] KEYS_ULTIMO_SERVICIO_RECOGIDA = new String[] { XML_POBLACION,
            XML_FECHA_HORA, XML_VIA, XML_NUMERO, XML_SITIO_INTERES,
            XML_CLIENTE_NOMBRE, XML_OBSERVACIONES };
    String[] KEYS_ULTIMO_SERVICIO_DESTINO = new String[] { XML_POBLACION,
            XML_FECHA_HORA, XML_VIA, XML_NUMERO, XML_PISO, XML_SITIO_INTERES,
            XML_CLIENTE_NOMBRE };

    // Aviso en puerta
    String CODE_METHOD_AVISAR_EN_PUERTA = "F0";
    String METHOD_AVISAR_EN_PUERTA = "WST_avisoEnPuerta";
    String[] KEYS_AVISO_EN_PUERTA = new String[] { XML_RESPUESTA };

    // Iniciar servicio
    String CODE_METHOD_INICIAR_SERVICIO = "E4";
    String METHOD_INICIAR_SERVICIO = "WST_iniciarServicio";
    String[] KEYS_INICIAR_SERVICIO = new String[] { XML_RESPUESTA };

    // Reactivar servicio
    String CODE_METHOD_REACTIVAR_SERVICIO = "EA";
    String METHOD_REACTIVAR_SERVICIO = "WST_reactivarServicio";
    String[] KEYS_REACTIVAR_SERVICIO = new String[] { XML_RESPUESTA };

    // Cliente recogido
    String CODE_METHOD_CLIENTE_RECOGIDO = "E5";
    String METHOD_CLIENTE_RECOGIDO = "WST_clienteRecogido";
    String[] KEYS_CLIENTE_RECOGIDO = new String[] { XML_RESPUESTA };

    // Anular servicio
    String CODE_METHOD_ANULAR_SERVICIO = "E3";
    String METHOD_ANULAR_SERVICIO = "WST_anularServicio";
    String[] KEYS_ANULAR_SERVICIO = new String[] { XML_RESPUESTA };

    // Aceptar servicio pendiente
    String CODE_METHOD_ACEPTAR_PENDIENTE = "E9";
    String METHOD_ACEPTAR_PENDIENTE = "WST_aceptarSubasta";
    String[] KEYS_ACEPTAR_PENDIENTE = new String[] { XML_RESPUESTA };

    // Listado de motivos anulación
    String CODE_METHOD_LISTAR_MOTIVOS = "D0";
    String METHOD_LISTAR_MOTIVOS = "WST_obtenerMotivosAnulacion";
    String[] KEYS_LISTAR_MOTIVOS = new String[] { XML_RESPUESTA, XML_LISTA };

    // Elementos del listado...
    String[] KEYS_MOTIVOS = new String[] { XML_MOTIVO_ID, XML_MOTIVO_DESCRIPCION };

    // Finalizar servicio
    String CODE_METHOD_FINALIZAR_SERVICIO = "EF";
    String METHOD_FINALIZAR_SERVICIO = "WST_finServicio";
    String[] KEYS_FINALIZAR_SERVICIO = new String[] { XML_RESPUESTA };

    // Imprimir ticket...
    String CODE_METHOD_IMPRIMIR_TICKET = "F1";
    String METHOD_IMPRIMIR_TICKET = "WST_imprimirTiquet";
    /**
     * Besides RET, the ticket reply holds client, driver and signature parts;
     * KEYS_IMPRIMIR_TICKET_LINEA lists LINEA on its own.
     */
    String[] KEYS_IMPRIMIR_TICKET = new String[] { XML_RESPUESTA, XML_TICKET_CLIENTE, XML_TICKET_TAXISTA, XML_TICKET_FIRMA };

    String[] KEYS_IMPRIMIR_TICKET_LINEA = new String[] { XML_LINEA };

    // Taxis en el mapa
    String CODE_METHOD_LISTAR_TAXIS_MAPA = "B4";
    String METHOD_LISTAR_TAXIS_MAPA = "WST_listarMapaTaxis";
    String[] KEYS_LISTAR_TAXIS_MAPA = new String[] { XML_RESPUESTA, XML_LISTA };

    /**
     * Map items carry only coordinates, longitude first.
     */
    String[] KEYS_TAXI_MAPA = new String[] { XML_LONGITUD, XML_LATITUD };

    // Listado a secas...
    String[] KEYS_LISTA = new String[] { XML_LISTA };

    // Para consultar si una reserva se puede aceptar como servicio...
    String[] KEYS_CONSULTAR_RESERVA = new String[] { XML_RESPUESTA,
            XML_RECOGIDA, XML_ORIGEN, XML_DESTINO, XML_APERTURA };

    /**
     * The reservation opening reply carries only RET.
     */
    String[] KEYS_APERTURA_RESERVA = new String[] { XML_RESPUESTA };

    String CODE_METHOD_LISTAR_RESERVAS = "B2";
    /**
     * The method name starts with an uppercase L, unlike the other WST_ names, and must be sent
     * exactly as written.
     */
    String METHOD_LISTAR_PRERESERVAS = "WST_ListarReservas";
}
