/*
 * Keeps the current shift (turno), the service in progress and the last message in memory, and
 * persists them through the application's shared Workspace. Services are built or refreshed from
 * server response maps, meter readings and GPS fixes; each write runs inside
 * beginTransaction/commit, with rollback when a PersistenceException is caught. Shift totals and
 * counts come from walking the current shift's services and matching their payment-form codes.
 * Because turno starts null and release() clears it, iniciarTurno must run before the methods that
 * dereference getTurno(), such as the totals, the counts and getUltimoServicio.
 */
package info.jalvorix.taxi.business;

import android.location.Location;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.TaxiApplication;
import info.jalvorix.taxi.persist.BeanPendienteCliente;
import info.jalvorix.taxi.persist.Entity;
import info.jalvorix.taxi.persist.PersistenceException;
import info.jalvorix.taxi.persist.Workspace;
import info.jalvorix.taxi.persist.agenda.Servicio;
import info.jalvorix.taxi.persist.agenda.Turno;
import info.jalvorix.taxi.persist.aplicacion.VariablesAplicacion;
import info.jalvorix.taxi.persist.guia.Cliente;
import info.jalvorix.taxi.persist.misc.Destino;
import info.jalvorix.taxi.persist.misc.Estado;
import info.jalvorix.taxi.persist.misc.Mensaje;
import info.jalvorix.taxi.persist.misc.Motivo;
import info.jalvorix.taxi.persist.misc.Recogida;
import info.jalvorix.taxi.ui.ActivityController;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.http.ParametrosComunicaciones;
import info.jalvorix.taxi.util.math.Acumulador;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Clase que centraliza la l&oacute;gica de negocio b&aacute;sica.
 *
 */
public class BusinessBroker implements ParametrosComunicaciones {
    /**
     * Constant true, so the guarded call in setServicio runs every time a null service is set.
     */
    private static final boolean D = true;
    private static final String TAG = "BusinessBroker";

    /**
     * Service in progress, or null when none; set by setServicio and cleared by release.
     */
    private Servicio servicio = null;
    /**
     * Last message stored by setMensaje in this instance; null until one is stored.
     */
    private Mensaje mensaje = null; //Ultimo mensaje
    private TaxiApplication aplicacion;
	/**
	 * Current shift; null until iniciarTurno loads or creates one.
	 */
	private Turno turno = null;

	public BusinessBroker(TaxiApplication aplicacion) {
		this.aplicacion = aplicacion;
	}

	/**
	 * Only drops the references and persists nothing, so a later finalizarTurno returns at once
	 * because turno is null.
	 */
	public void release() {
		this.servicio = null;
		this.turno = null;
	}

	public void setServicio(Servicio servicio){
		// The field is assigned before persisting, so it keeps the new service even if the store
		// below fails and is rolled back.
		this.servicio = servicio;
		if (servicio != null){
			Log.i(TAG, "Nuevo servicio");
			// Service, client and pickup are stored in one transaction, so a failure on any of
			// them rolls back all three.
			getWorkspace().beginTransaction();
			try {
				// Links the service to the current shift before storing; the shift may be null if
				// no shift was started.
				servicio.setTurno(getTurno());
				getWorkspace().store("servicio", servicio);
				Log.e(TAG, "servicio suplementos: " + servicio.getSuplementos() + ",t: " + servicio.getTotal());
				if (servicio.getCliente() != null) {
					getWorkspace().store("cliente", servicio.getCliente());
				}
				if (servicio.getRecogida() != null) {
					getWorkspace().store("recogida", servicio.getRecogida());
				}
				getWorkspace().commit();
			}catch (PersistenceException e) {
				Log.e(TAG, "error al persistir servicio " +e.getMessage());
				getWorkspace().rollback();
			}
		}else{
			// A null service also clears the controller's service id, and adds a null pending id.
			getEstadoTaxiController().setIdServicio(null);
			if (D) getEstadoTaxiController().addIdPendiente(null);
		}
	}



	/**
	 * Obtiene el servicio en curso
	 * @return Servicio
	 */
	public Servicio getServicio(){
		return servicio;
	}

	public void setMensaje(Mensaje newMensaje){
		Mensaje anteriorMensaje = getUltimoMensaje();
		int mensajeSistemaAnterior = anteriorMensaje.getUqsis();

		//Actualizamos los valores del mensaje si es nuevo
		if (newMensaje != null && (newMensaje.getUqsis().intValue() != mensajeSistemaAnterior)){
			Log.i(TAG, "Nuevo mensaje");
			getWorkspace().beginTransaction();
			try {
				Mensaje idMensaje = new Mensaje();
				// The copy gets a local id one past the last stored row (last id 4 gives 5), so
				// the incoming message's own id is never used.
				int actualIdMensaje = anteriorMensaje.getId() + 1;
				idMensaje.setId(actualIdMensaje);
				idMensaje.setCuerpo(newMensaje.getCuerpo());
				idMensaje.setDatecreate(newMensaje.getDatecreate());
				idMensaje.setDateread(newMensaje.getDateread());
				idMensaje.setLeido(newMensaje.isLeido());
				idMensaje.setUqsis(newMensaje.getUqsis());
				getWorkspace().store("mensaje", idMensaje);
				getWorkspace().commit();
				this.mensaje = idMensaje;
				// The preference flags follow commit inside the try, so they change only when the
				// store succeeded.
				getAplicacion().getPreferencias().setNUEVO_MENSAJE("NO");
				getAplicacion().getPreferencias().setID_MENSAJE_ULT("0");
				getAplicacion().getPreferencias().setNUEVO_MENSAJE_SIN_LEER("SI");
				// Re-reading refreshes the NUMERO_MENSAJES preference with the new row count; the
				// returned value is discarded.
				getUltimoMensaje();
			}catch (PersistenceException e) {
				Log.e(TAG, "error al persistir servicio " +e.getMessage());
				getWorkspace().rollback();
			}
		}else{
			Log.d(TAG, "mensaje nulo o con id de sistema igual al anterior");
		}
	}

	/**
	 * Returns the last entity in the order getEntities gives, or a fresh empty Mensaje when the
	 * table is empty, so callers never get null; the count preference is updated only when rows
	 * exist.
	 */
	public Mensaje getUltimoMensaje(){
		Mensaje mensajeSQlite = new Mensaje();
		List<Entity> mensaje = getWorkspace().getEntities("mensaje", null, null);
		if (!mensaje.isEmpty()) {
			mensajeSQlite =(Mensaje)mensaje.get(mensaje.size()-1);
			getAplicacion().getPreferencias().setNUMERO_MENSAJES(mensaje.size() + "");
		}
		return mensajeSQlite;
	}

	public List<Entity> getMensajes(){
		return getWorkspace().getEntities("mensaje", null, null);
	}

	/**
	 * Obtiene el mensaje actual
	 * @return Mensaje
	 */
	public Mensaje getMensaje(){
		return mensaje;
	}

	/**
	 * Looks up by local id with a quoted where clause and returns the first match, or null when
	 * there is none.
	 */
	public Mensaje getMensaje(int idmensaje){
		Log.w(TAG, "findmensajeSQLite() idmensaje=" + idmensaje);
		Mensaje m = null;
		List<Entity> mensajeArray = getWorkspace().getEntities("mensaje", "id='"+idmensaje+"'", null);
		if (!mensajeArray.isEmpty()) {
			m =(Mensaje)mensajeArray.get(0);
		}
		return m;
	}

	/**
	 * Returns true only when the message exists and was unread; in that case it stamps the current
	 * time as the read date. The result stays true even if the store fails, because updateMensaje
	 * only logs and rolls back.
	 */
	public boolean setReadMensaje(int idmensaje){
		boolean result = false;
		Mensaje m = getMensaje(idmensaje);
		if(m != null){
			if(!m.isLeido()){
				m.setLeido(true);
				String fechaLectura = formatearFecha();
				m.setDateread(fechaLectura);
				m.setLeido(true);
				updateMensaje(m);
				result = true;
			}
		}
		return result;
	}

	private void updateMensaje(Mensaje newMensaje){
		if (newMensaje != null ){
			Log.i(TAG, "actualizando mensaje");
			getWorkspace().beginTransaction();
			try {
				getWorkspace().store("mensaje", newMensaje);
				getWorkspace().commit();
			}catch (PersistenceException e) {
				Log.e(TAG, "error al persistir servicio " +e.getMessage());
				getWorkspace().rollback();
			}
		}else{
			Log.d(TAG, "mensaje nulo o con id de sistema igual al anterior");
		}
	}

	/**
	 * Formats the current time with the device's default locale and time zone as two-digit day,
	 * month and year followed by 24-hour time with seconds.
	 */
	private String formatearFecha(){
		final String patron = "dd-MM-yy HH:mm:ss";
		Date currentDate = new Date(System.currentTimeMillis());
		SimpleDateFormat format = new SimpleDateFormat(patron);
		 return format.format(currentDate);
	}

	/**
	 * Last service of the current shift, or null when the shift has none; requires a non-null
	 * turno.
	 */
	public Servicio getUltimoServicio(){
		Servicio servicio = null;

		List<Entity> servicios = getTurno().getServicios();
		if (!servicios.isEmpty())
			servicio = (Servicio) servicios.get(servicios.size()-1);

		return servicio;
	}

	/**
	 * Second-to-last service. With 3 services it returns index 1; with 0 or 1 it returns null. Any
	 * exception while reading the shift, including a null turno, leaves an empty list and so
	 * yields null.
	 */
	public Servicio getServicioAnterior(){
		Servicio servicio = null;
		List<Entity> servicios = new ArrayList<Entity>();
		try{
			servicios = getTurno().getServicios();
		}catch(Exception e){}
		if (servicios.size() > 1){
			servicio = (Servicio) servicios.get(servicios.size()-2);
		}
		return servicio;
	}

	public Turno getTurno() {
		return turno;
	}

	/**
	 * Loads the last persisted shift. Only when both the taxi number and the user are set does it
	 * close that shift and open a new one numbered previous + 1 (last 12.0 gives 13.0; 1.0 when
	 * none exists). Otherwise the loaded shift is returned unchanged.
	 */
	public Turno iniciarTurno() {
		turno = getUltimoTurno();
		try{
			// Wrapped in try because turno is null when no shift has been persisted.
			Log.w(TAG, "iniciar turno, anterior: " + turno.getNumero() +", " + getAplicacion().getNumeroTaxi() + getAplicacion().getUsuario());
		}catch (Exception e){}
		if (getAplicacion().getNumeroTaxi()!=null && getAplicacion().getUsuario()!=null){
			// turno now holds the last persisted shift, so starting a new shift stamps an end date
			// on it first.
			finalizarTurno();
			Turno t = (Turno)getWorkspace().newEntity("turno");
			t.setNumero(turno != null? turno.getNumero() + 1.0 : 1.0);
			t.setNumeroLicencia(getAplicacion().getNumeroTaxi());
			t.setUsuario(getAplicacion().getUsuario());
			// turno switches to the new shift before storing, so it stays current in memory even
			// if the store is rolled back.
			turno = t;

			getWorkspace().beginTransaction();
			try {
				getWorkspace().store("turno", t);
				getWorkspace().commit();
				Log.w(TAG, "se ha iniciar turno, actual: " + t.getNumero());
			} catch(PersistenceException e) {
				Log.e(TAG, "Error al crear turno", e);
				getWorkspace().rollback();
			}
		}
		return turno;
	}

	/**
	 * Does nothing without a shift; otherwise it stamps the end time and persists it, and on
	 * failure rolls back and shows an error through the activity controller.
	 */
	public void finalizarTurno( ){
		if (getTurno() == null){
			return;
		}
		getTurno().setFechaFinal(new Date(System.currentTimeMillis()));
		TaxiApplication.getWorkspace().beginTransaction();
		try {
    		TaxiApplication.getWorkspace().store("turno", getTurno());
			TaxiApplication.getWorkspace().commit();
			Log.w(TAG, "finalizado el turno, total, usuario:" + getTurno().getNumero() +", "+ getTurno().getTotal() + ", "+ getTurno().getUsuario());
		}catch(PersistenceException exc){
			TaxiApplication.getWorkspace().rollback();
			aviso(R.string.error,
			      R.string.error_finalizar_turno);
		}
    }

	/**
	 * Replaces the whole motivo table in one transaction: it deletes every row, then inserts one
	 * Motivo per map from the IDMOTIVO and MOTIVO keys.
	 */
	public void actualizarMotivosAnulacion(List<Map<String, Object>> motivos){
		Motivo motivo;
		Map<String, Object> map;
		try	{
			TaxiApplication.getWorkspace().beginTransaction();
			TaxiApplication.getWorkspace().deleteTable("motivo");
			for (Iterator<Map<String, Object>> i=motivos.iterator();i.hasNext();){
				map = i.next();
				motivo = (Motivo) TaxiApplication.getWorkspace().newEntity("motivo");
				motivo.setCodigo(map.get("IDMOTIVO").toString() );
				motivo.setDescripcion(map.get("MOTIVO").toString());
				TaxiApplication.getWorkspace().store("motivo", motivo);
			}
			TaxiApplication.getWorkspace().commit();
		}catch( PersistenceException exc )	{
			TaxiApplication.getWorkspace().rollback();
			aviso(R.string.error,
			      R.string.error_al_cargar_motivos);
			Log.e(TAG, "Cargar Motivos", exc);
		}
	}

	/**
	 * Appends the state only to the in-memory shift's list and stores nothing here; the call is
	 * ignored when there is no shift.
	 */
	public void actualizarEstado(String codigo, String descripcion){
		if (getTurno() != null){
			Estado estado = (Estado)getWorkspace().newEntity("estado");
			estado.setCodigo(codigo);
			estado.setDescripcion(descripcion);
			estado.setTurno(getTurno());
			getTurno().getEstados().add(estado);

		}
	}

	/**
	 * Applies meter readings to the current service when it is open or the controller reports
	 * isServicioADedo. Example: a service with ticket NULL_INTEGER gets idServicio 42 and then 42
	 * matches, so the amounts are applied and persisted. A later call with 43 updates nothing but
	 * still returns true and sets the automatic flag.
	 */
	public boolean actualizarImportesServicio(int idServicio, double iTotal, double iSuplementos, double metros) {
		boolean result = false;
		Servicio servicio = getServicio();

		if (servicio != null && (servicio.getFechaFinal() == null || getEstadoTaxiController().isServicioADedo())) {
			// A ticket number is adopted from the first reading only when the service has none and
			// the controller is not recovering a service.
			if (servicio.getNumeroTicket().equals(Entity.NULL_INTEGER) && !getEstadoTaxiController().isRecuperarServicio()) {
				servicio.setNumeroTicket(idServicio);
			}
			if (servicio.getNumeroTicket() == idServicio) {
				// A fixed amount keeps the fare from being overwritten by the meter total.
				if (servicio.getImporteFijo() == 0.0){
					servicio.setCarrera(iTotal);
				}
                BeanPendienteCliente.setCarrera(iTotal);
                servicio.setSuplementos(iSuplementos);
                servicio.setMetros(metros);
                setServicio(servicio);
			}
			servicio.setAutomatico(true);
			result = true;
		}
		return result;
	}

	/**
	 * Adds the distance between the application's held location and the new fix to the shift's
	 * metres, appends the fix to the service track, and saves the coordinates in
	 * VariablesAplicacion, all in one transaction.
	 */
	public void grabarPosicion(Location location){
		getWorkspace().beginTransaction();
		try{
			if (getAplicacion().getLocation() != null || location != null) {
				if (getAplicacion().getLocation() != null && location != null && getTurno() != null) {
					getTurno().setMetros(getTurno().getMetros() + location.distanceTo(getAplicacion().getLocation()));
					getWorkspace().store("turno", getTurno());
				}
				if (getServicio()!=null){
					// Can be reached with a null fix when only the application's location is set.
					getServicio().addPosicion(location, getAplicacion().enabledDistanciaServicio());
					getWorkspace().store("servicio", getServicio());
				}
			}
            VariablesAplicacion variablesAplicacion = getVariablesAplicacion();
            // A null fix is saved as 0.0 for both longitude and latitude.
            variablesAplicacion.setLongitud(location != null ? location.getLongitude() : 0.0);
            variablesAplicacion.setLatitud(location != null ? location.getLatitude() : 0.0);
			getWorkspace().store("variablesaplicacion", variablesAplicacion);
			getWorkspace().commit();
		}catch (PersistenceException e){
			getWorkspace().rollback();
		}
	}


	/**
	 * Last shift in the order getEntities gives, or null when none is stored.
	 */
	private Turno getUltimoTurno() {
		Turno turno = null;
		List<Entity> turnos = getWorkspace().getEntities("turno", null, null);
		if (!turnos.isEmpty())
			turno = (Turno) turnos.get(turnos.size()-1);

		return turno;
	}


	/**
	 * Reloads the persisted service and reapplies the map only when the controller holds a service
	 * id and RET is "OK". It returns the current service in every case, which may be the previous
	 * one or null.
	 */
	public Servicio recargarServicio(final Map<String, Object> respuestaMap) {
		final boolean recuperado = getEstadoTaxiController().getIdServicio() != null;
		if (recuperado && respuestaMap.get("RET").equals("OK")) {
			Servicio servicio = findServicio(getEstadoTaxiController().getIdServicio());
			if (servicio != null) {
				configureServicio(servicio, respuestaMap);
			}
		}
		return getServicio();
	}

	/**
	 * The id is concatenated unquoted into the where clause. For NUMERO_SERVICIO_A_DEDO, several
	 * rows can match and the last one is taken; otherwise the first is taken.
	 */
	public Servicio findServicio(String idServicio) {
		Servicio servicio = null;
		List<Entity> servicios = getWorkspace().getEntities("servicio", "numeroservicio=" + idServicio, null);
		if (!servicios.isEmpty()) {
			servicio = (Servicio)servicios.get(idServicio.equals(EstadoTaxiController.NUMERO_SERVICIO_A_DEDO)?servicios.size()-1 :0);
		}
		return servicio;
	}

	/**
	 * Looks up by local row id rather than by service number.
	 */
	public Servicio findServicioIdSQLite(int idServicio) {
		Log.w(TAG, "findservicioSQLite() idservicio=" + idServicio);
		Servicio servicio = null;
		List<Entity> servicios = getWorkspace().getEntities("servicio", "id='"+idServicio+"'", null);
		if (!servicios.isEmpty()) {
			servicio =(Servicio)servicios.get(0);
		}
		return servicio;
	}
	
	//respuestaMap puede ser null
	public Servicio nuevoServicio(Map<String, Object> respuestaMap) {
		// The new entity becomes the current service inside configureServicio, so getServicio
		// returns it.
		Servicio servicio = (Servicio) getWorkspace().newEntity("servicio");
		configureServicio(servicio, respuestaMap);
		return getServicio();
	}

	/**
	 * Numbers the service as the shift's service count + 1, and skips this silently without a
	 * shift. An existing pickup and client are reused. With a map, the client, pickup,
	 * destinations and the minimum or fixed amount are filled from it. Without one, the pickup
	 * comes from the device location and the payment form is forced to cash. setServicio then
	 * persists the result.
	 */
	public void configureServicio(Servicio servicio, Map<String, Object> respuestaMap) {
		servicio.setTurno(getTurno());
		try{
			servicio.setNumero((double) (getTurno().getServicios().size() + 1));
		}catch (Exception e){}
		Recogida recogida;
		if (servicio.getRecogida() != null){
			recogida = servicio.getRecogida();
		}else{
			recogida = nuevaRecogida();
		}

		if (respuestaMap != null){
			Cliente cliente;
			if (servicio.getCliente() != null){
				cliente = servicio.getCliente();
			}else{
				cliente = nuevoCliente();
			}

			cliente.setMap(respuestaMap);

			Map<String, Object> map;
			recogida.setMap(respuestaMap);

			// Cleared first so that a reload replaces the destinations instead of appending them.
			servicio.getDestinos().clear();
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> destinos = (List<Map<String,Object>>)respuestaMap.get("DESTINO");
			if(destinos != null){
				for(Iterator<Map<String, Object>> i=destinos.iterator();i.hasNext();){
					map = i.next();
					Destino destino = (Destino)getWorkspace().newEntity("destino");
					destino.setMap(map);
					servicio.addDestino(destino);
				}
			}

			servicio.setCliente(cliente);
			if (respuestaMap.get("CLIENTE.IMPORTEMINIMO") != null)
				servicio.setImporteMinimo(respuestaMap.get("CLIENTE.IMPORTEMINIMO").toString());

			if (respuestaMap.get("CLIENTE.IMPORTEFIJO") != null)
				servicio.setImporteFijo(respuestaMap.get("CLIENTE.IMPORTEFIJO").toString());

		}else{
			recogida.setLocation(getAplicacion().getApplicationContext(), getAplicacion().getLocation());
			// Code "1" is the one getTotalVentasContado and getNumeroServiciosContado match.
			servicio.setFormaPago("1");//Se fuerza la forma de pago a contado
		}
		// numeroServicio is what findServicio later queries.
		if (getEstadoTaxiController().getIdServicio() != null)
			servicio.setNumeroServicio(getEstadoTaxiController().getIdServicio().toString());

		servicio.setRecogida(recogida);
		setServicio(servicio);
	}

	/**
	 * A null argument is ignored.
	 */
	public void setVariablesAplicacion(VariablesAplicacion variables){
		if (variables != null ){
			getWorkspace().beginTransaction();
			try {
				getWorkspace().store("variablesaplicacion", variables);
				
				getWorkspace().commit();
			}catch (PersistenceException e) {
				Log.e(TAG, "Error al guardar las variables",e);
				getWorkspace().rollback();
			}
		}
	}

	/**
	 * Takes the last persisted row. If there is none, the new empty instance remains, which the
	 * equals check against a freshly built one detects; defaults of 30, 30 and 2 are then created
	 * and stored. Otherwise the last row is re-read and logged.
	 */
	public VariablesAplicacion getVariablesAplicacion(){
		VariablesAplicacion variables = new VariablesAplicacion();
		List<Entity> variable = getWorkspace().getEntities("variablesaplicacion", null, null);
		try{
			variables = (VariablesAplicacion) variable.get(variable.size()-1);
			Log.w(TAG, "variables aplicacion correctas");
		}catch (Exception e){
			Log.w(TAG, "variables aplicacion a 0 primera vez");
		}
		if(variables.equals(new VariablesAplicacion())){
			try {
				getWorkspace().beginTransaction();
				variables = (VariablesAplicacion) getWorkspace().newEntity("variablesaplicacion");
				variables.setTiempoEsperaAceptar(30);
				variables.setTiempoEsperaAnular(30);
				variables.setTiempoEsperaNotificaciones(2);
				getWorkspace().store("variablesaplicacion", variables);
				getWorkspace().commit();
			} catch (PersistenceException e) {
				// Rollback failures are swallowed, and the new defaults are still returned.
				try {
					getWorkspace().rollback();
				} catch (Throwable e1) {
				}
			}
		}else{
			int size = variable.size();
			variables = (VariablesAplicacion) variable.get(variable.size()-1);
			Log.d(TAG, "variables aplicacion persistidas Tanaño: " + size);
			Log.w(TAG, "variables aplicacion persistidas, flota: " + variables.getFlota());
			Log.w(TAG, "variables aplicacion persistidas, nif: " + variables.getNif());
			Log.w(TAG, "variables aplicacion persistidas, matricula: " + variables.getMatricula());
			Log.w(TAG, "variables aplicacion persistidas, impresora: " + variables.getTipoImpresora());
		}
		return variables;
	}

	private Cliente nuevoCliente() {
		return (Cliente)getWorkspace().newEntity("cliente");
	}

	private Recogida nuevaRecogida() {
		Log.i(TAG, "nuevaRecogida() ");
		return (Recogida)getWorkspace().newEntity("recogida");
	}


	/**
	 * "*" matches every service; the codes "1", "2" and "3" are used for contado, crédito and
	 * abonados.
	 */
	public double getTotalVentas(){
		return getTotalVentas("*");
	}

	public double getTotalVentasContado(){
		return getTotalVentas("1");
	}

	public double getTotalVentasCredito(){
		return getTotalVentas("2");
	}

	public double getTotalVentasAbonados(){
		return getTotalVentas("3");
	}

	public int getNumeroServicios(){
		return getNumeroServicios("*");
	}

	public int getNumeroServiciosContado(){
		return getNumeroServicios("1");
	}

	public int getNumeroServiciosCredito(){
		return getNumeroServicios("2");
	}

	public int getNumeroServiciosAbonados(){
		return getNumeroServicios("3");
	}

	public int getNumeroServiciosAnulados(){
		// null selects services with a cancellation date.
		return getNumeroServicios(null);
	}


	/**
	 * Sums getTotal over the shift's services whose payment code matches, or over all of them for
	 * "*"; cancelled services are not excluded. Totals of 10.5 with code 1 and 20 with code 2 give
	 * 30.5 for "*" and 10.5 for "1".
	 */
	private Double getTotalVentas(String formaPago){
		Acumulador acumulador = new Acumulador(0);
		for (Iterator<Entity> i=getTurno().getServicios().iterator();i.hasNext();){
			Servicio servicio = (Servicio)i.next();
			if ((formaPago.equals("*") || servicio.getFormaPago().equals(formaPago)))
				acumulador.add(servicio.getTotal());
		}
		return acumulador.getAcumulado();
	}

	/**
	 * With null, it counts services that have a cancellation date regardless of payment form;
	 * otherwise it counts by code in the same way as the totals.
	 */
	private int getNumeroServicios(String formaPago){
		int acumulador = 0;
		for (Iterator<Entity> i=getTurno().getServicios().iterator();i.hasNext();){
			Servicio servicio = (Servicio)i.next();
			if (formaPago == null){
				if (servicio.getFechaAnulacion() != null)
					acumulador++;
			} else {
				if ((formaPago.equals("*") || servicio.getFormaPago().equals(formaPago)))
					acumulador++;
			}
		}
		return acumulador;
	}

	public List<Entity> getMotivos(){
		return getWorkspace().getEntities("motivo", null, null);
	}

	/**
	 * Linear search that stops at the first matching code through the loop condition; returns null
	 * when none matches.
	 */
	public Motivo findMotivo(String codigo){
		Motivo motivo = null;
		List<Entity> motivos = getMotivos();
		Motivo currentMotivo;
		for (Iterator<Entity> i=motivos.iterator();motivo==null && i.hasNext();){
			currentMotivo = (Motivo)i.next();
			if (currentMotivo.getCodigo().equals(codigo))
				motivo = currentMotivo;
		}
		return motivo;
	}

    /**
     * Returns the same workspace that some methods reach directly through
     * TaxiApplication.getWorkspace().
     */
    private static Workspace getWorkspace(){
        return TaxiApplication.getWorkspace();
     }

    private TaxiApplication getAplicacion() {
		return aplicacion;
	}

	private EstadoTaxiController getEstadoTaxiController(){
		return getAplicacion().getEstadoTaxiController();
	}

	private ActivityController getActivityController(){
		return getAplicacion().getActivityController();
	}

	private String getString(int resourceId){
		return getAplicacion().getString(resourceId);
	}
	
	/**
	 * Resolves both string resources and shows the title and message through the activity
	 * controller.
	 */
	private void aviso(int cod_tit, int cod_msg){
		getActivityController().aviso(getString(cod_tit),  getString(cod_msg));
	}

}
