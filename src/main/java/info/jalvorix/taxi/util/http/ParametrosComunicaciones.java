package info.jalvorix.taxi.util.http;

/**
 * Define los elementos necesarios para establecer la conexión con el servidor
 */
public interface ParametrosComunicaciones {

	/** Código para conectar con Zeus **/
	public final static String CODE_METHOD_CONECTAR = "C0";
	/** Código para desconectar de Zeus **/
	public final static String CODE_METHOD_DESCONECTAR = "C1";
	/** Código para actualizar estado y posición de taxi con Zeus **/
	public final static String CODE_METHOD_ACTUALIZAR_POSICION = "A0";
	/** Código para taxi libre **/
	public final static String CODE_METHOD_TAXI_LIBRE = "E7";
	/** Código para poner taxi fuera de servicio **/
	public final static String CODE_METHOD_FUERA_SERVICIO = "E0";
	/** Código para aceptar un servicio **/
	public final static String CODE_METHOD_ACEPTAR_SERVICIO = "E1";
	/** Código para rechazar un servicio **/
	public final static String CODE_METHOD_RECHAZAR_SERVICIO = "E2";
	/** Código para obtener datos de un servicio **/
	public final static String CODE_METHOD_OBTENER_SERVICIO = "00";
	/** Código para aceptar entrada en parada **/
	public final static String CODE_METHOD_ACEPTAR_ENTRADA_PARADA = "E6";
	/** Código para abandonar una parada **/
	public final static String CODE_METHOD_ABANDONAR_PARADA = "E8";
	/** Código para avisar "en puerta" al cliente para la recogida **/
	public final static String CODE_METHOD_AVISAR_EN_PUERTA = "F0";
	/** Código para iniciar un servicio **/
	public final static String CODE_METHOD_INICIAR_SERVICIO = "E4";
	/** Código para rearrancar servicio **/
	public final static String CODE_METHOD_REACTIVAR_SERVICIO = "EA";
	/** Código para notificar cliente recogido **/
	public final static String CODE_METHOD_CLIENTE_RECOGIDO = "E5";
	/** Código para anular servicio **/
	public final static String CODE_METHOD_ANULAR_SERVICIO = "E3";
	/** Código para notificar la solicitud de una subasta **/
	public final static String CODE_METHOD_SOLICITAR_PENDIENTE = "SP";
	/** Código para chequear el acceso a una subasta **/
	public final static String CODE_METHOD_VERIFICAR_PENDIENTE = "VP";
	/** Código para confirmar la aceptación de una subasta **/
	public final static String CODE_METHOD_ACEPTAR_PENDIENTE = "E9";
	/** Código para obtener lista de los últimos servicios **/
	public final static String CODE_METHOD_ULTIMOS_SERVICIOS = "B2";
	/** Código para solicitar listado de motivos de anulación **/
	public final static String CODE_METHOD_LISTAR_MOTIVOS = "D0";
	/** Código para cobrar un servicio desde la app **/
	public final static String CODE_METHOD_COBRAR_SERVICIO_APP= "EC";
	/** Código para finalizar un servicio **/
	public final static String CODE_METHOD_FINALIZAR_SERVICIO = "EF";
	/** Código para confirmar servicio con uverd **/
	public final static String CODE_METHOD_CONFIRMAR_UVERD = "EU";
	/** Código para confirmar abonado **/
	public final static String CODE_METHOD_CONFIRMAR_ABONADO = "CA";
	/** Código para listar reservas  **/
	public final static String CODE_METHOD_LISTAR_RESERVAS  = "B2";
	/** Código para consultar reserva   **/
	public final static String CODE_METHOD_CONSULTAR_RESERVA  = "CR";
	/** Código para abrir reserva   **/
	public final static String CODE_METHOD_APERTURA_RESERVA = "AR";
	/** Código para obtener listado de paradas **/
	public final static String CODE_METHOD_LISTAR_PARADAS = "B0";
	/** Código para obtener listado de taxis en una parada **/
	public final static String CODE_METHOD_LISTAR_TAXIS_PARADA = "B3";
	/** Código para obtener el listado de subastas **/
	public final static String CODE_METHOD_LISTAR_PENDIENTES = "B1";
	/** Código para obtener la lista de taxis en el mapa **/
	public final static String CODE_METHOD_LISTAR_TAXIS_MAPA = "B4";
	/** Código para imprimir ticket **/
	public final static String CODE_METHOD_IMPRIMIR_TICKET = "F1";
	/**Código para pausar cuenta atras  **/
	public final static String CODE_METHOD_PAUSA_CUENTA_ATRAS = "PC";
	/**Código para fin de pausa de cuenta atras  **/
	public final static String CODE_METHOD_FIN_PAUSA = "FP";
	/**Código para recuperar mensaje  **/
	public final static String CODE_METHOD_RECUPERAR_MENSAJE = "M0";



	//********************** LTS **********************

	public final static String CODE_METHOD_CALCULAR_DISTANCIA= "CD";





	/**
	 * Unlike the bare tag names elsewhere in this file, the INICIO and FINAL constants hold
	 * complete opening and closing tags with angle brackets. They match raw text, not an element
	 * name. CIFRADO and MENSAJE each come as a start and end pair, so changing one side alone
	 * breaks the pair.
	 */
	public final static String XML_ID_SERVICIO_ABONADO= "IDSABONADO";
	public final static String XML_FINAL_CIFRADO= "</CIFRADO>";
	public final static String XML_LONGITUD= "LONGITUD";
	public final static String XML_LATITUD= "LATITUD";
	public final static String XML_INICIO_MENSAJE= "<MENSAJE>";
	public final static String XML_INICIO_CIFRADO= "<CIFRADO>";
	public final static String XML_FINAL_MENSAJE= "</MENSAJE>";
	/** "MENSAJE" **/
	public final static String XML_MENSAJE= "MENSAJE";
	/** "MENT" **/
	public final static String XML_MENT= "MENT";
	/** "FECHA" **/
	public final static String XML_FECHA_MENSAJE= "FECHA";
	/** "RET" **/
	public final static String XML_RESPUESTA= "RET";
	/** "ESTADO" **/
	public final static String XML_ESTADO= "ESTADO";
	/** "SANCION" **/
	public final static String XML_SANCION= "SANCION";
	/** "MOTIVO" **/
	public final static String XML_MOTIVO= "MOTIVO";
	/** "IDAREA" **/
	public final static String XML_AREA_ID= "IDAREA";
	/** "AREA" **/
	public final static String XML_AREA_DESCRIPCION= "AREA";
	/** "IDPARADA" **/
	public final static String XML_PARADA_ID= "IDPARADA";
	/** "PARADA" **/
	public final static String XML_PARADA_DESCRIPCION= "PARADA";
	/** "TURNO" **/
	public final static String XML_PARADA_TURNO= "TURNO";
	/** "TIEMPOREFRESCO" **/
	public final static String XML_TIEMPO_REFRESCO= "TIEMPOREFRESCO";
	/** "TUBO" **/
	public final static String XML_PARADA_TUBO= "TUBO";
	/** "NOMBRE" **/
	public final static String XML_PARADA_NOMBRE= "NOMBRE";
	/** "NUMTAXIS" **/
	public final static String XML_PARADA_NUMEROTAXIS= "NUMTAXIS";
	/** "PRERESERVAS" **/
	public final static String XML_PARADA_PRERESERVAS= "PRERESERVAS";
	/** "PRERESERVASABO" **/
	public final static String XML_PARADA_PRERESERVASABO= "PRERESERVASABO";
	/** "PRERESERVASMONO" **/
	public final static String XML_PARADA_PRERESERVASMONO= "PRERESERVASMONO";
	/** "TIEMPOESPERA" **/
	public final static String XML_PARADA_TIEMPO_ESPERA= "TIEMPOESPERA";
	/** "IDSERVICIO" **/
	public final static String XML_SERVICIO_ID= "IDSERVICIO";
	/** "NUMPENDIENTES" **/
	public final static String XML_NUM_PENDIENTES= "NUMPENDIENTES";
	/** "CONFIRMACION" **/
	public final static String XML_CONFIRMACION= "CONFIRMACION";
	/** "CONFUVERD" **/
	public final static String XML_CONFUVERD= "CONFUVERD";
	/** "TAJ" **/
	public final static String XML_CONF_UVERD_TAJ= "TAJ";
	/** "CAD" **/
	public final static String XML_CONF_UVERD_CAD= "CAD";
	/** "PRES" **/
	public final static String XML_NUM_PRERESERVAS= "PRES";
	/** "PRESC" **/
	public final static String XML_NUM_PRERESERVAS_COCHE= "PRESC";
	/** "PRERESERVA" **/
	public final static String XML_PRERESERVA= "PRERESERVA";
	/** "MV" **/
	public final static String XML_TIPO_MV= "MV";
	/** "BP" **/
	public final static String XML_BP_TAXITRONIC= "BP";
	/** "ABONADODEDO" **/
	public final static String XML_FLOTA_SI_ABONADO_DEDO= "ABONADODEDO";
	/** "PRERESERVA" **/
	public final static String XML_FLOTA_SI_PRERESERVAS= "PRERESERVA";
	/** "TIMEOUTASIGNACION" **/
	public final static String XML_TIME_OUT_ASIGNACION= "TIMEOUTASIGNACION";
	/** "TIEMPONOTIFICACIONES" **/
	public final static String XML_TIME_OUT_NOTIFICACIONES= "TIEMPONOTIFICACIONES";
	/** "IDFLOTA" **/
	public final static String XML_FLOTA_ID= "IDFLOTA";
	/** "FLOTA" **/
	public final static String XML_FLOTA= "FLOTA";
	/** "NOMBREFLOTA" **/
	public final static String XML_FLOTA_NOMBRE= "NOMBREFLOTA";
	/** "TELEFONOFLOTA" **/
	public final static String XML_FLOTA_TELEFONO= "TELEFONOFLOTA";
	/** "WEBFLOTA" **/
	public final static String XML_FLOTA_WEB= "WEBFLOTA";
	/** "NIF" **/
	public final static String XML_NIF_PROPIETARIO= "NIF";
	/** "NOMBRE" **/
	public final static String XML_NOMBRE_PROPIETARIO= "NOMBRE";
	/** "APELLIDOS" **/
	public final static String XML_APELLIDOS_PROPIETARIO= "APELLIDOS";
	/** "TELEFONO" **/
	public final static String XML_TELEFONO_PROPIETARIO= "TELEFONO";
	/** "LICENCIA" **/
	public final static String XML_LICENCIA= "LICENCIA";
	/** "LICENCIA" **/
	public final static String XML_LICENCIA_PRE= "LICENCIA";
	/** "FECHARECOGIDA" **/
	public final static String XML_FECHA_RECOGIDA_PRE= "FECHARECOGIDA";
	/** "MATRICULA" **/
	public final static String XML_MATRICULA_PROPIETARIO= "MATRICULA";
	/** "NOMBRE" **/
	public final static String XML_NOMBRE= "NOMBRE";
	/** "NOM_EMPRESA" **/
	public final static String XML_NOM_EMPRESA= "NOM_EMPRESA";
	/** "MENSAJE" **/
	public final static String XML_MENSAJE_A_TAXISTA= "MENSAJE";
	/** "LINEA" **/
	public final static String XML_LINEA= "LINEA";
	/** "CABE1" **/
	public final static String XML_IMP_HEAT1= "CABE1";
	/** "CABE2" **/
	public final static String XML_IMP_HEAT2= "CABE2";
	/** "CABE3" **/
	public final static String XML_IMP_HEAT3= "CABE3";
	/** "FOOT1" **/
	public final static String XML_IMP_FOOT1= "FOOT1";
	/** "FOOT2" **/
	public final static String XML_IMP_FOOT2= "FOOT2";
	/** "FOOT3" **/
	public final static String XML_IMP_FOOT3= "FOOT3";
	/** "TIQUET" **/
	public final static String XML_TICKET= "TIQUET";
	/** "FIRMA" **/
	public final static String XML_TICKET_FIRMA= "FIRMA";
	/** "TAXISTA" **/
	public final static String XML_TICKET_TAXISTA= "TAXISTA";
	/** "PRE" **/
	public final static String XML_PENDIENTE_PRERESERVA= "PRE";
	/** "PRERESERVAESTADO" **/
	public final static String XML_PRERESERVA_ESTADO= "PRERESERVAESTADO";
	/** "VIADESTINO" **/
	public final static String XML_PRERESERVA_VIA_DESTINO= "VIADESTINO";
	/** "NUMERODESTINO" **/
	public final static String XML_PRERESERVA_NUMERO_DESTINO= "NUMERODESTINO";
	/** "POBLACIONDESTINO" **/
	public final static String XML_PRERESERVA_POBLACION_DESTINO= "POBLACIONDESTINO";
	/** "CLIENTE" **/
	public final static String XML_TICKET_CLIENTE= "CLIENTE";
	/** "FECHAHORA" **/
	public final static String XML_FECHA_HORA= "FECHAHORA";
	/** "NP" **/
	public final static String XML_NO_PRESENTADO= "NP";
	/** "OK" **/
	public final static String XML_OK= "OK";
	/** "KT" **/
	public final static String XML_KT= "KT";
	/** "NC" **/
	public final static String XML_NO_CONNECT= "NC";
	/** "KO" **/
	public final static String XML_KO= "KO";
	/** "NO_UPD" **/
	public final static String XML_RESPUESTA_NO_ACT_POSICION= "NO_UPD";
	/** "SERVICIO_ASIGNADO" **/
	public final static String XML_RESPUESTA_SERVICIO= "1";
	/** "SUBASTA_ASIGNADA" **/
	public final static String XML_RESPUESTA_SUBASTA= "2";
	/** "PARADA_ASIGNADA "**/
	public final static String XML_RESPUESTA_ACT_PARADA= "3";

	/******************************* ORDEN DE REPETICION DE LAS KEYS LISTA   *********************************/


	public final static String XML_LISTA= "LISTA";
	/**
	 * CAT, DISTANCIA and SEGUNDOS are the keys of KEYS_CALCULAR_DISTANCIA, and CAT is also listed
	 * in KEYS_SOLICITAR_PENDIENTE. UVERD is listed in KEYS_CONECTAR.
	 */
	public final static String XML_SERVICIO= "SERVICIO";
	public final static String XML_REQUISITOS= "REQUISITOS";
	public final static String XML_REQUISITO= "REQUISITO";
	public final static String XML_REQUISITO_CODIGO= "CODIGO";
	public final static String XML_REQUISITO_DESCRIPCION= "DESCRIPCION";
	public final static String XML_CAT= "CAT";
	public final static String XML_DISTANCIA= "DISTANCIA";
	public final static String XML_SEGUNDOS= "SEGUNDOS";
	public final static String XML_REQ_UVERD= "UVERD";

	/********************************* 00-obtener_servicio         ***********************************/
	/** "CLIENTE" **/
	public final static String XML_CLIENTE= "CLIENTE";
	/** "NOMBRE" **/
	public final static String XML_CLIENTE_NOMBRE= "NOMBRE";
	/** "TELEFONO" **/
	public final static String XML_CLIENTE_TELEFONO= "TELEFONO";
	/** "AVISO" **/
	public final static String XML_CLIENTE_AVISO= "AVISO";
	/** "ESQUINOTE" **/
	public final static String XML_CLIENTE_ESQUINOTE= "ESQUINOTE";
	/** "SERVICIOCREDITO" **/
	public final static String XML_CLIENTE_SERVICIO_CREDITO= "SERVICIOCREDITO";
	/** "IMPORTEFIJO" **/
	public final static String XML_CLIENTE_IMPORTE_FIJO= "IMPORTEFIJO";
	/** "IMPORTEMINIMO" **/
	public final static String XML_CLIENTE_IMPORTE_MINIMO= "IMPORTEMINIMO";
	/** "NUMEROABONADO" **/
	public final static String XML_CLIENTE_NUMERO_ABONADO= "NUMEROABONADO";
	/** "USUARIO" **/
	public final static String XML_CLIENTE_USUARIO= "USUARIO";
	/** "AUTORIZACION" **/
	public final static String XML_CLIENTE_AUTORIZACION= "AUTORIZACION";
	/** "SERVICIOAPP" **/
	public final static String XML_CLIENTE_SERVICIO_APP= "SERVICIOAPP";
	/** "PAGOPORAPP" **/
	public final static String XML_CLIENTE_PAGO_POR_APP= "PAGOPORAPP";
	/** "PAGOPORUVERD" **/
	public final static String XML_CLIENTE_PAGO_POR_UVERD= "PAGOPORUVERD";
	/** "REQUE" **/
	public final static String XML_CLIENTE_REQUERIMIENTOS= "REQUE";
	/** "FECHAHORA" **/
	public final static String XML_SERVICIO_FECHA= "FECHAHORA";
	/** "ESTADO" **/
	public final static String XML_SERVICIO_ESTADO= "ESTADO";
	/** "IMPORTETOTAL" **/
	public final static String XML_SERVICIO_IMPORTE_TOTAL= "IMPORTETOTAL";
	/** "IMPORTEEXTRAS" **/
	public final static String XML_SERVICIO_IMPORTE_EXTRAS= "IMPORTEEXTRAS";
	/** "KMTOTALES" **/
	public final static String XML_SERVICIO_KM_TOTALES= "KMTOTALES";
	/** "SERVICIOCREDITO" **/
	public final static String XML_SERVICIO_CREDITO= "SERVICIOCREDITO";
	/** "RECOGIDA" **/
	public final static String XML_RECOGIDA="RECOGIDA";
	/**RECOGIDA**/
	/** "POBLACION" **/
	public final static String XML_POBLACION= "POBLACION";
	/** "VIA" **/
	public final static String XML_VIA= "VIA";
	/** "NUMERO" **/
	public final static String XML_NUMERO= "NUMERO";
	/** "PISO" **/
	public final static String XML_PISO= "PISO";
	/** "SITIOINTERES" **/
	public final static String XML_SITIO_INTERES= "SITIOINTERES";
	/** "OBSERVACIONES" **/
	public final static String XML_OBSERVACIONES= "OBSERVACIONES";
	/** "DESTINOS" **/
	public final static String XML_DESTINOS= "DESTINOS";
	/** "ORDEN" **/
	public final static String XML_ORDEN= "ORDEN";
	/** "DESTINO" **/
	public final static String XML_DESTINO= "DESTINO";
	/** ORIGEN */
	public final static String XML_ORIGEN = "ORIGEN";
	/** APERTURA */
	public final static String XML_APERTURA = "APERTURA";


	/********************************* D0-listar motivos         ***********************************/

	public final static String XML_MOTIVOS= "MOTIVOS";
	/**
	 * XML_MOTIVO_DESCRIPCION has the same value as XML_MOTIVO, so both constants name one tag.
	 */
	public final static String XML_MOTIVO_ID= "IDMOTIVO";
	public final static String XML_MOTIVO_DESCRIPCION= "MOTIVO";

	/********************************* B3-listar taxis parada         ***********************************/

	public final static String XML_TAXI= "TAXI";
	/**
	 * Tag names repeat across responses. ORDEN here has the same value as XML_ORDEN for
	 * destinations, and TURNO has the same value as XML_PARADA_TURNO. A tag therefore has meaning
	 * only within its parent element.
	 */
	public final static String XML_TAXI_ORDEN= "ORDEN";
	public final static String XML_TAXI_TURNO= "TURNO";
	public final static String XML_TAXI_FECHAHORA= "FECHAHORAENTRADA";
	public final static String XML_TAXI_SUBPARDA_NOM= "SUBPARADA";

	/********************************* B2-ultimos servicios         ***********************************/

	public final static String XML_ULT_SERVICIO_ID_SERVICIO= "IDSERVICIO";
	/**
	 * Together with XML_ULT_SERVICIO_ID_SERVICIO, these tags form the first four keys of
	 * KEYS_ULTIMO_SERVICIO, in the same order.
	 */
	public final static String XML_ULT_SERVICIO_ABONADO= "ABONADO";
	public final static String XML_ULT_SERVICIO_FECHA_HORA= "FECHAHORA";
	public final static String XML_ULT_SERVICIO_IMPORTE= "IMPORTE";

	/********************************* B1-listar pendientes in/out      ***********************************/

	public final static String XML_PARADAS= "PARADA";
	/**
	 * XML_PARADAS holds the singular "PARADA", the same value as XML_PARADA_DESCRIPCION.
	 * XML_PENDIENTE holds "SUBASTA". CODF, ESQUINA and BARRIO are listed in
	 * KEYS_PENDIENTE_RECOGIDA.
	 */
	public final static String XML_PENDIENTE= "SUBASTA";
	public final static String XML_CODIGO_FLOTA= "CODF";
	public final static String XML_RECOGIDA_ESQUINA= "ESQUINA";
	public final static String XML_RECOGIDA_BARRIO= "BARRIO";

	/**
	 * PARAMETROS JSON (LTS)
	 */

	/** PARAM_LONGITUD */
	public final static String PARAM_LONGITUD ="long";

	/**PARAM_LATITUD**/
    public final static String PARAM_LATITUD = "lat";

    /**PARAM_TOKEN**/
    public final static String PARAM_TOKEN= "token";

     /** PARAM_FIRMA**/
    public final static String PARAM_FIRMA= "firma";

    /**PARAM_CHECKSUM**/
   public final static String PARAM_CHECKSUM= "checksum";

   /**PARAM_USER**/
	public final static String PARAM_USER= "user";

	/** PARAM_ID_SERVICIO*/
   public final static String PARAM_ID_SERVICIO= "id";

   /** METHOD */
   public final static String PARAM_METHOD = "method";

	/** MARCAJE ON/OFF */
	public final static String PARAM_ON_OFF = "onOff";

	/** CERRAR SERVICIO ESTADO */
	public final static String PARAM_ESTADO = "estado";

	/** numero servicio */
	public final static String PARAM_NUMERO = "numero";

	/** poblacion*/
	public final static String PARAM_POBLACION ="poblacion";

	/** no presentado via*/
	public final static String PARAM_VIA ="via";

	/**no presentado forma de pago -abonado*/
	public final static String PARAM_ABONADO="abonado";

	/**orden*/
	public final static String PARAM_ORDEN = "orden";

	/** no presentado motivo */
	public final static String PARAM_MOTIVO ="motivo";

	/**cerrar servicio importe total*/
	public final static String PARAM_TOTAL = "total";

	/**cerrar servicio peajes*/
	public final static String PARAM_PEAJES = "peajes";

	/**cerrar servicio suplementos*/
	public final static String PARAM_SUPLEMENTOS = "suplementos";

	/**forma pago*/
	public final static String PARAM_FORMA_PAGO = "formapago";

	/**km servicio*/
	public final static String PARAM_KMS = "km";

	/**numero carrera*/
	public final static String PARAM_CARRERA = "carrera";



	/**URI PRODUCION MVSTAR ZEUS**/
		public final static String PROTOCOL_MVSTAR_ZEUS = "http";
		/**
		 * Protocol, host and path are kept apart, and the path has no leading slash, so whatever
		 * joins them must add "://" and "/" between the parts. All four host sets in this file
		 * hold the same host and path, so switching to another set changes nothing until their
		 * values differ.
		 */
		public final static String DOMAIN_MVSTAR_ZEUS = "203.0.113.10";
		public final static String WS_PATH_MVSTAR_ZEUS = "wsxml15/wsxml.php";

	/**URI DEV MVSTAR**/
	public final static String PROTOCOL_DEV = "http";
	public final static String DOMAIN_DEV = "203.0.113.10";
	public final static String WS_PATH_DEV = "wsxml15/wsxml.php";

	/**URI CISCO MVSTAR**/
	public final static String PROTOCOL_CISCO = "http";
	public final static String DOMAIN_CISCO = "203.0.113.10";
	public final static String WS_PATH_CISCO = "wsxml15/wsxml.php";

	/**URI CONF. MVSTAR**/
	public final static String PROTOCOL= "http";
	public final static String DOMAIN = "203.0.113.10";
	public final static String WS_PATH = "wsxml15/wsxml.php";

	/**METODOS SEGUN VERSION*/

	/** Conectar*/
	public final static String METHOD_CONECTAR = "WST_conectar";

	/** Desconectar*/
	public final static String METHOD_DESCONECTAR = "WST_desconectar";

	/** Taxi libre*/
	public final static String METHOD_TAXI_LIBRE = "WST_taxiLibre";

	/** Fuera de servicio*/
	public final static String METHOD_FUERA_SERVICIO = "WST_fueraDeServicio";

	/** Aviso en puerta*/
	public final static String METHOD_AVISAR_EN_PUERTA = "WST_avisoEnPuerta";

	/** Aceptar servicio*/
	public final static String METHOD_ACEPTAR_SERVICIO = "WST_aceptarServicio";

	/** Rechazar servicio*/
	public final static String METHOD_RECHAZAR_SERVICIO= "WST_rechazarServicio";

	/** Imprimir ticket*/
	public final static String METHOD_IMPRIMIR_TICKET= "WST_imprimirTiquet";

	/** Obtener servicio*/
	public final static String METHOD_OBTENER_SERVICIO= "WST_obtenerServicio";

	/** Listar taxis en parada*/
	public final static String METHOD_LISTAR_TAXIS_PARADA = "WST_listarTaxisParada";

	/** Listar paradas*/
	public final static String METHOD_LISTAR_PARADAS = "WST_listarParadas";

	/** Actualizar posición*/
	public final static String METHOD_ACTUALIZAR_POSICION = "WST_actualizarPosicion";

	/** Finalizar servicio*/
	public final static String METHOD_FINALIZAR_SERVICIO = "WST_finServicio";

	/** Aceptar subasta*/
	public final static String METHOD_ACEPTAR_PENDIENTE = "WST_aceptarSubasta";

	/** Ultimos servicios*/
	public final static String METHOD_ULTIMOS_SERVICIOS = "WST_listarHistoria";

	/** Obtiene listado de motivos*/
	public final static String METHOD_LISTAR_MOTIVOS = "WST_obtenerMotivosAnulacion";

	/**inicio servicios*/
	public final static String  METHOD_INICIAR_SERVICIO= "WST_iniciarServicio";

	/** Reactivar servicio*/
	public final static String METHOD_REACTIVAR_SERVICIO = "WST_reactivarServicio";

	/** Abandonar parada*/
	public final static String METHOD_ABANDONAR_PARADA = "WST_abandonarParada";

	/** Aceptar entrada en parada*/
	public final static String METHOD_ACEPTAR_ENTRADA_PARADA = "WST_aceptarEntradaParada";

	/** Anular servicio*/
	public final static String METHOD_ANULAR_SERVICIO = "WST_anularServicio";

	/** Cliente recogido*/
	public final static String METHOD_CLIENTE_RECOGIDO = "WST_clienteRecogido";

	/** Obtiene lista de taxis*/
	public final static String METHOD_LISTAR_TAXIS_MAPA = "WST_listarMapaTaxis";

	/** Calcular distancia*/
	public final static String METHOD_CALCULAR_DISTANCIA = "WST_calcularDistancia";

	/** Solicitar subasta*/
	public final static String METHOD_SOLICITAR_PENDIENTE = "WST_aceptarPendiente";

	/** verificar subasta*/
	public final static String METHOD_VERIFICAR_PENDIENTE= "WST_verificarPendiente";

	/** recupera mensaje */

	public final static String METHOD_BAJAR_MENSAJE = "WST_ment";

	/** Obtiene el listado de pendientes*/
	public final static String METHOD_LISTAR_PENDIENTES = "WST_listarSubastas";

	/** confirmar uverd */

	public final static String METHOD_CONFIRMAR_UVERD ="WST_ConfirmarUverd";

	/** confirmar abonado */

	public final static String METHOD_CONFIRMAR_ABONADO="WST_ConfirmarAbonado";

	/** listar prerreservas */

	public final static String METHOD_LISTAR_RESERVAS ="WST_ListarReservas";

	/** consultar prerreservas */

	public final static String METHOD_CONSULTAR_RESERVA="WST_ConsultarReserva";

	/** apertura reservar  */

	public final static String METHOD_APERTURA_RESERVA ="WST_AperturaReserva";

	/**recuperar pausa cuenta atras  */

	public final static String METHOD_PAUSA_CUENTA_ATRAS ="WST_Pausa";

	/**Fin de pausa cuenta atras  */

	public final static String  METHOD_FIN_PAUSA ="WST_FinPausa";

	/**************************************  LTS **************************/

	public final static String PROTOCOL_ACENS_IN_RTCC = "http";
	/**
	 * Unlike the other hosts, this one carries a port after a colon, so the host part here cannot
	 * be treated as a bare host name. The path again has no leading slash.
	 */
	public final static String DOMAIN_ACENS_IN_RTCC = "ws-server.example:7580";
	public final static String WS_PATH_ACENS_IN_RTCC = "radiotaxi/ws_taxi/servicio_REST.php";



	/**URI DEV ANDROID XMI**/
		public final static String PROTOCOL_DEV_XMI = "http";
		public final static String DOMAIN_DEV_XMI = "192.168.1.58";
		public final static String WS_PATH_DEV_XMI = "ws_taxi/servicio_REST.php";


	/**
	 * final fixes only the array reference. The elements can still be overwritten, and every
	 * caller shares this one instance, so a write changes the keys for all later users. The same
	 * holds for every KEYS array below. The keys are written as literals rather than through the
	 * XML_ constants, so renaming a tag constant leaves these arrays unchanged.
	 */
	public static final String[] KEYS_BAJAR_MENSAJE = {"RET","MENSAJE","FECHA"};

	/**
	 * This array uses the single RET key of the result-only responses.
	 */
	public static final String[] KESYS_VALIDAR_ABONADO = {"RET"};

	/** Claves de la respuesta de actualización de estado y posición **/
	public static final String[] KEYS_ACTUALIZAR_POSICION = {"RET","ESTADO","SANCION","MOTIVO","IDAREA","AREA","IDPARADA","PARADA","TURNO","TIEMPOREFRESCO","IDSERVICIO","MENSAJE","NUMPENDIENTES", "CONFIRMACION", "CONFUVERD", "PRES", "PRESC", "PRERESERVA", "ABONADODEDO","MENT"};

	/**
	 * This array has 23 keys. NOMBRE has the same value as XML_NOMBRE_PROPIETARIO,
	 * XML_CLIENTE_NOMBRE and XML_PARADA_NOMBRE. MENSAJE has the same value as XML_MENSAJE and
	 * XML_MENSAJE_A_TAXISTA. These keys are told apart only by the response they belong to.
	 */
	public static final String[] KEYS_CONECTAR = {"RET","TIEMPONOTIFICACIONES", "TIMEOUTASIGNACION", "IDFLOTA", "FLOTA", "TELEFONOFLOTA", "MENSAJE", "NIF", "TELEFONO", "MATRICULA", "NOMBRE", "APELLIDOS","NOM_EMPRESA","MV", "CABE1", "CABE2", "CABE3", "FOOT1", "FOOT2", "FOOT3", "TUBO", "UVERD", "BP"};

	/**
	 * This array lists only the RET result key, like the other one-element arrays in this file.
	 * Result values appear above as XML_OK, XML_KO, XML_KT, XML_NO_CONNECT and XML_NO_PRESENTADO.
	 */
	public static final String[] KEYS_DESCONECTAR = {"RET"};

	public static final String[] KEYS_TAXI_LIBRE = {"RET"};

	public static final String[] KEYS_FUERA_SERVICIO = {"RET"};

	public static final String[] KEYS_ACEPTAR_ENTRADA_PARADA = {"RET"};

	public static final String[] KEYS_ABANDONAR_PARADA = {"RET"};

	/** Respuesta formato <RET><CLIENTE>...</CLIENTE><RECOGIDA>...</RECOGIDA><DESTINOS><DESTINO>...</DESTINO>...</DESTINOS></RET>**/
	public static final String[] KEYS_OBTENER_SERVICIO = {"RET","CLIENTE", "RECOGIDA", "DESTINOS"};

	/**
	 * NP, the value of XML_NO_PRESENTADO, is listed among the client keys, not among the top-level
	 * keys of KEYS_OBTENER_SERVICIO.
	 */
	public static final String[] KEYS_OBTENER_SERVICIO_CLIENTE = {"NOMBRE","TELEFONO","AVISO","ESQUINOTE","SERVICIOCREDITO","IMPORTEFIJO","IMPORTEMINIMO","NUMEROABONADO","USUARIO", "AUTORIZACION", "SERVICIOAPP", "PAGOPORAPP", "PAGOPORUVERD", "REQUE", "NP"};

	/**
	 * The pickup keys start with FECHAHORA and the destination keys start with ORDEN. The
	 * remaining eight keys match in the same order, with LONGITUD before LATITUD. KEYS_PARADA and
	 * KEYS_PENDIENTE_RECOGIDA list LATITUD first, so coordinate order differs between responses.
	 */
	public static final String[] KEYS_OBTENER_SERVICIO_RECOGIDA = {"FECHAHORA","POBLACION","VIA","NUMERO","PISO","SITIOINTERES","LONGITUD","LATITUD","OBSERVACIONES"};

	public static final String[] KEYS_OBTENER_SERVICIO_DESTINO = {"ORDEN","POBLACION","VIA","NUMERO","PISO","SITIOINTERES","LONGITUD","LATITUD","OBSERVACIONES"};

	public static final String[] KEYS_ACEPTAR_SERVICIO = {"RET"};

	public static final String[] KEYS_RECHAZAR_SERVICIO = {"RET"};

	/** Respuesta formato <RET><LISTA>...</LISTA></RET>**/
	public static final String[] KEYS_LISTAR_TAXIS_PARADA = {"RET","LISTA"};

	/**
	 * These four keys match XML_TAXI_ORDEN, XML_TAXI_TURNO, XML_TAXI_FECHAHORA and
	 * XML_TAXI_SUBPARDA_NOM, in the same order.
	 */
	public static final String[] KEYS_TAXI_PARADA = {"ORDEN","TURNO","FECHAHORAENTRADA","SUBPARADA"};
	
	/** Respuesta formato <RET><LISTA>...</LISTA></RET>**/
	public static final String[] KEYS_LISTAR_PARADAS = {"RET","LISTA"};

	/**
	 * NOMBRE here matches XML_PARADA_NOMBRE. LATITUD comes before LONGITUD, the reverse of the
	 * order in the service pickup and destination keys.
	 */
	public static final String[] KEYS_PARADA = {"IDPARADA","NOMBRE","NUMTAXIS","PRERESERVAS","PRERESERVASABO","PRERESERVASMONO","LATITUD","LONGITUD"};

	/** Respuesta formato <RET><LISTA>...</LISTA></RET>**/
	public static final String[] KEYS_LISTAR_PENDIENTE = {"RET", "LISTA"};

	/**
	 * LISTA appears here inside each auction entry and also at the top of KEYS_LISTAR_PENDIENTE,
	 * so the same tag name occurs at two depths. KEYS_PENDIENTE_REQUISITO holds CODIGO and
	 * DESCRIPCION, the values of XML_REQUISITO_CODIGO and XML_REQUISITO_DESCRIPCION.
	 */
	public static final String[] KEYS_PENDIENTE = {"IDSERVICIO", "RECOGIDA", "LISTA"};

	/**
	 * LICENCIA has the same value as both XML_LICENCIA and XML_LICENCIA_PRE. TELEFONO has the same
	 * value as XML_TELEFONO_PROPIETARIO and XML_CLIENTE_TELEFONO.
	 */
	public static final String[] KEYS_PENDIENTE_RECOGIDA = {"FECHAHORA","POBLACION","VIA","NUMERO","PISO","SITIOINTERES","OBSERVACIONES","LATITUD","LONGITUD","SERVICIOCREDITO","NUMEROABONADO","CODF","ESQUINA","BARRIO","PRE","PRERESERVAESTADO","LICENCIA","FECHARECOGIDA","VIADESTINO","NUMERODESTINO","POBLACIONDESTINO", "TELEFONO"};

	public static final String[] KEYS_PENDIENTE_REQUISITO = {"CODIGO","DESCRIPCION"};

	/** Respuesta formato <RET><LISTA>...</LISTA></RET>**/
	public static final String[] KEYS_ULTIMOS_SERVICIOS = {"RET", "LISTA"};

	/**
	 * RECOGIDA and DESTINO are nested elements with their own keys in the two arrays that follow.
	 * The pickup set has OBSERVACIONES but no PISO. The destination set has PISO but no
	 * OBSERVACIONES.
	 */
	public static final String[] KEYS_ULTIMO_SERVICIO = {"IDSERVICIO","ABONADO","FECHAHORA","IMPORTE","RECOGIDA","DESTINO"};

	public static final String[] KEYS_ULTIMO_SERVICIO_RECOGIDA = {"POBLACION","FECHAHORA","VIA","NUMERO","SITIOINTERES","NOMBRE","OBSERVACIONES"};

	public static final String[] KEYS_ULTIMO_SERVICIO_DESTINO = {"POBLACION","FECHAHORA","VIA","NUMERO","PISO","SITIOINTERES","NOMBRE"};

	public static final String[] KEYS_AVISO_EN_PUERTA = {"RET"};

	public static final String[] KEYS_INICIAR_SERVICIO = {"RET"};

	public static final String[] KEYS_REACTIVAR_SERVICIO = {"RET"};

	public static final String[] KEYS_CLIENTE_RECOGIDO = {"RET"};

	public static final String[] KEYS_ANULAR_SERVICIO = {"RET"};

	public static final String[] KEYS_ACEPTAR_PENDIENTE = {"RET"};

	/** Respuesta formato <RET><LISTA>...</LISTA></RET> **/
	public static final String[] KEYS_LISTAR_MOTIVOS= {"RET","LISTA"};

	public static final String[] KEYS_MOTIVOS= {"IDMOTIVO","MOTIVO"};

	/**
	 * The UVERD variant keeps RET and IDSABONADO first, in the same order, and adds TAJ and CAD,
	 * the values of XML_CONF_UVERD_TAJ and XML_CONF_UVERD_CAD.
	 */
	public static final String[] KEYS_FINALIZAR_SERVICIO = {"RET","IDSABONADO"};
	public static final String[] KEYS_FINALIZAR_SERV_UVERD = {"RET","IDSABONADO", "TAJ", "CAD"};


	/** Claves de la respuesta de imprimir ticket */
	public static final String[] KEYS_IMPRIMIR_TICKET = {"RET","CLIENTE","TAXISTA","FIRMA"};

	/**
	 * LINEA has the same value as XML_LINEA.
	 */
	public static final String[] KEYS_IMPRIMIR_TICKET_LINEA = {"LINEA"};

	/**Respuesta formato <RET><LISTA>...</LISTA></RET>**/
	public static final String[] KEYS_LISTAR_TAXIS_MAPA = {"RET", "LISTA"};

	/**Claves de cada taxi del mapa**/
	public static final String[] KEYS_TAXI_MAPA = {"LONGITUD","LATITUD","LICENCIA"};


	/**
	 * This array is a single-key set holding only the LISTA tag, without RET.
	 */
	public static final String[] KEYS_LISTA = {"LISTA"};

	/**
	 * CAT comes last here, after DISTANCIA and SEGUNDOS. In KEYS_SOLICITAR_PENDIENTE it directly
	 * follows RET.
	 */
	public static final String[] KEYS_CALCULAR_DISTANCIA = {"RET", "DISTANCIA", "SEGUNDOS", "CAT"};

	/**
	 * CAT is shared with KEYS_CALCULAR_DISTANCIA.
	 */
	public static final String[] KEYS_SOLICITAR_PENDIENTE = {"RET", "CAT"};

	public static final String[] KEYS_VERIFICAR_PENDIENTE = {"RET"};

	/**
	 * ORIGEN and APERTURA appear in no other key array in this file. Their tags are XML_ORIGEN and
	 * XML_APERTURA.
	 */
	public static final String[] KEYS_CONSULTAR_RESERVA = {"RET","RECOGIDA", "ORIGEN", "DESTINO", "APERTURA"};

	public static final String[] KEYS_APERTURA_RESERVA = {"RET"};

	public static final String[] KEYS_PAUSA_CUENTA_ATRAS = {"RET"};

	public static final String[] KEYS_FIN_PAUSA = {"RET"};


}
