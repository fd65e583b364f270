/*
 * Holds the taxi's working state as a numeric string code and drives every change between states,
 * whether pushed as a state code through setEstado or reported by the taximeter through
 * informarCambioEstadoTaximetro. Taximeter codes pass through comprobarCambioEstado, which either
 * applies them at once via cambiarEstadoTaximetro or hands them to a background thread that
 * applies them after a short wait. That wait happens while a box or lite taximeter is connected
 * and the taxi is at a rank or dispatched. Calls to the core server return a "RET" code. "OK" is
 * success, "NC" queues an OrdenPendiente for later replay, and any other value counts as failure.
 * Entering a state usually plays a sound, and the free sound can be deferred 500 ms on the main
 * looper.
 */
package info.jalvorix.taxi.business;

import android.os.Handler;
import android.os.Looper;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.TaxiApplication;
import info.jalvorix.taxi.comunicaciones.CoreConnector;
import info.jalvorix.taxi.persist.BeanAbonadoCalle;
import info.jalvorix.taxi.persist.BeanDesconectado;
import info.jalvorix.taxi.persist.BeanEstado;
import info.jalvorix.taxi.persist.Entity;
import info.jalvorix.taxi.persist.IrACobrar;
import info.jalvorix.taxi.persist.agenda.Servicio;
import info.jalvorix.taxi.persist.misc.Motivo;
import info.jalvorix.taxi.ui.ActivityController;
import info.jalvorix.taxi.util.UtilDateLogs;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.http.ParametrosComunicaciones;
import info.jalvorix.taxi.util.text.StringFormater;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class EstadoTaxiController implements ParametrosComunicaciones {

	private static final String TAG = "EstadoTaxiController";
	private static final boolean D = true;

	/**
	 * State codes kept in estado. Most checks compare them with equals, but isDesconectado
	 * compares references, so it relies on estado holding this very constant.
	 */
	public static String ESTADO_DESCONECTADO = "0";
	public static String ESTADO_LIBRE = "1";
	public static String ESTADO_FUERA_DE_SERVICIO = "2";

	public static String ESTADO_DESPACHADO = "3";
	public static String ESTADO_ITINERANCIA = "4";
	public static String ESTADO_OCUPADO = "5";
	public static String ESTADO_ANULADO = "6";
	public static String ESTADO_SANCIONADO = "7";

	public static String ESTADO_EN_PARADA = "8";
	public static String ESTADO_INFLUENCIA_PARADA = "9";
	public static String ESTADO_FUERA_AREA = "10";

	public static String ESTADO_A_PAGAR = "11";
	public static String ESTADO_SUBASTANDO = "12";

	/**
	 * Service id that marks a street hail with no dispatched service; isServicioADedo compares
	 * idServicio against it.
	 */
	public static String NUMERO_SERVICIO_A_DEDO = "0";

	/**
	 * A separate application instance whose luminoso flag is the one isLuminosoOn reads and
	 * setLuminosoOn writes.
	 */
	private TaxiApplication miTaxiApplication = new TaxiApplication();

	private CambioEstadoBoxThread cambioEstadoBoxThread;
	/**
	 * Minimum age of a held taximeter change before the worker applies it. The worker only checks
	 * once per second, so the real delay falls between about 100 and 1100 ms.
	 */
	private static final long TIEMPO_ESPERA_CAMBIO_OCUPADO = 100; // 100ms

	private String estado = ESTADO_DESCONECTADO;
	/**
	 * Last taximeter code handled by cambiarEstadoTaximetro ("1", "2", "3" or "9"), null until the
	 * first one; repeats of it are dropped.
	 */
	private String estadoTaximetro = null;
	private String sancion = null;
	private String idSancion = null;
	private String fechaHoraSancion = "";
	private String idParada = null;
	private String parada = null;
	private String tiempoEspera = null;
	private String turnoParada = "";
	private String horaEntradaParada = "";
	private String idArea = null;
	private String area = null;
	private String motivo;
	private List<String> idPendientes;
	private String idServicio;
	/**
	 * Queue of operations the server still has to receive. The head is read by getOrdenPendiente
	 * and removed by dispatchOrdenPendiente.
	 */
	private List<OrdenPendiente> ordenesPendientes;
	private boolean iniciadaSesion = false;

	private boolean subasta = false;

	// Indica si va a actualizar las paradas
	private boolean actualizarParada = false;
	// Ultimo mensaje de estado recibido
	private String lastMessage = null;
	/**
	 * When true, the next pickup is not reported to the server. pasarAOcupado consumes the flag by
	 * resetting it.
	 */
	private boolean recuperarServicio = false;
	private int numeroPendientes = 0;
	private int numeroPreReservas = 0;
	private int numeroPreReservasCoche = 0;
	/**
	 * Cleared by setAnulado and set back only by setMostradoAnulacion or release.
	 */
	private boolean mostradoAnulacion = true;
	/**
	 * Stored and returned only; no logic in this class reads it.
	 */
	private boolean cambiandoLibreOcupado = false;
	private TaxiApplication aplicacion;

	// Si es TRUE el Ocupado luminoso está encendido, si es FALSO está apagado
	// Si mandamos un mensaje a LITTLE este valor volverá a ser TRUE en espera
	// de confirmación del mismo si esta variable está con valor a FALSO
	private boolean luminosoOn = true;

	// Para controlar el tiempo que ha estado libre o en área de influencia
	// cuando se ha pasado a libre.
	private long entradaALibre = Long.MIN_VALUE;
	// Reproducir sonido cuando entramos en área de influencia
	private boolean playAreaInfluencia = true;
	/**
	 * Cleared in every branch of setIdParada and by the deferred free sound.
	 */
	private String idParadaAnterior = null;
	// Si se ha preguntado al usuario si acepta ser ubicado en la parada al
	// entrar dentro del área de influencia de la misma
	private boolean preguntadoAceptacionParada = false;

	/**
	 * Bound to the main looper, so the deferred free sound runs there.
	 */
	private Handler playLibreHandler;

	/**
	 * The given application supplies the business broker, core connector and activity controller
	 * that the private getters below return.
	 */
	public EstadoTaxiController(TaxiApplication aplicacion) {
		this.aplicacion = aplicacion;
		// The worker thread starts here and loops forever. The handler is bound to the main
		// looper, so deferred sounds play there whatever thread calls setLibre. The order queue is
		// synchronized: the held-change thread, the taximeter reader, the core's timer and the
		// screens' tasks all add to it or take from it.
		ordenesPendientes = Collections.synchronizedList(new ArrayList<OrdenPendiente>());
		cambioEstadoBoxThread = new CambioEstadoBoxThread();
		cambioEstadoBoxThread.start();
		if (playLibreHandler == null)
			playLibreHandler = new Handler(Looper.getMainLooper());
	}

	/*
	 * Liberamos todos los recursos
	 */
	public void release() {
		// Puts the session fields back to their initial values. estado, estadoTaximetro, subasta,
		// recuperarServicio, the pre-reservation counters and the idPendientes list are left as
		// they are.
		sancion = null;
		idSancion = null;
		fechaHoraSancion = "";
		idParada = null;
		parada = null;
		tiempoEspera = null;
		turnoParada = "";
		horaEntradaParada = "";
		idArea = null;
		area = null;
		idServicio = null;
		motivo = null;
		ordenesPendientes.clear();
		iniciadaSesion = false;
		numeroPendientes = 0;
		actualizarParada = false;
		lastMessage = null;
		mostradoAnulacion = true;
		cambiandoLibreOcupado = false;
		luminosoOn = true;
		entradaALibre = Long.MIN_VALUE;
		idParadaAnterior = null;
		// Cancels any held taximeter change and forgets its code, so the next code the worker sees
		// counts as new.
		cambioEstadoBoxThread.noInformar(null);
		playAreaInfluencia = true;
		preguntadoAceptacionParada = false;
	}

	/**
	 * Obtiene el estado del taxi
	 * 
	 * @return Constante del estado
	 */
	public String getEstado() {
		return estado;
	}

	/**
	 * Permite cambiar el estado
	 * 
	 * @param estado
	 *            Nueve estado
	 */
	public void setEstado(String estado) {
		// Repeating the current code does nothing, so no setter, sound or broker update runs.
		if (!this.estado.equals(estado)) {
			// No se reproduce el sonido de área de influencia si se pasa a
			// influencia desde libre mientras el aviso de libre está pendiente
			if (this.estado.equals(ESTADO_LIBRE)
					&& estado.equals(ESTADO_INFLUENCIA_PARADA)
					&& entradaALibre != Long.MIN_VALUE)
				playAreaInfluencia = false;
			// A timestamp is kept only for a move from influence to free; any other change resets
			// it to MIN_VALUE. For example, 9→1 stores now and setLibre defers the free sound. If
			// 1→9 follows within 500 ms, the check above clears playAreaInfluencia and this line
			// resets the timestamp. Neither the influence sound nor the deferred free sound then
			// plays.
			entradaALibre = this.estado.equals(ESTADO_INFLUENCIA_PARADA)
					&& estado.equals(ESTADO_LIBRE) ? System
					.currentTimeMillis() : Long.MIN_VALUE;
			this.estado = estado;
			// The seven codes tested first always go to their own setters. For every other code,
			// taximeter "1" with a street-hail service, or "2" without one, takes priority over
			// that state's setter. Codes with no branch, such as 11 or 12, are only stored.
			if (estado.equals(ESTADO_DESCONECTADO)) {
				Log.w("EstadoTaxiController",
						"setEstado setDesconectado");
				setDesconectado(true);
			} else if (estado.equals(ESTADO_FUERA_DE_SERVICIO))
				setFueraServicio();
			else if (estado.equals(ESTADO_DESPACHADO))
				setDespachado();
			else if (estado.equals(ESTADO_ITINERANCIA))
				setItinerancia();
			else if (estado.equals(ESTADO_OCUPADO)) {
				Log.w("EstadoTaxiController",
						"control ocupado final ESTADO_OCUPADO beanDesconectado.isdesconectado:"
								+ BeanDesconectado.isDesconectado());
				setOcupado(true);
			} else if (estado.equals(ESTADO_ANULADO))
				setAnulado();
			else if (estado.equals(ESTADO_SANCIONADO))
				setSancionado();
			else if (getEstadoTaximetro() != null
					&& getEstadoTaximetro().equals("1")
					&& isServicioADedo())
				pasarALibre(true);
			else if (getEstadoTaximetro() != null
					&& getEstadoTaximetro().equals("2")
					&& !isServicioADedo())
				pasarAOcupado(true, true);
			else if (estado.equals(ESTADO_LIBRE)) {
				Log.w("EstadoTaxiController", "control libre final "
						+ "ESTADO_LIBRE:");
				setLibre();
			} else if (estado.equals(ESTADO_EN_PARADA))
				setEnParada();
			else if (estado.equals(ESTADO_INFLUENCIA_PARADA))
				setInfluenciaParada();
			else if (estado.equals(ESTADO_FUERA_AREA))
				setFueraArea();
			// Writes the lamp flag back with its own current value, except at a rank or when
			// dispatched.
			if (!isEnParada() && !isDespachado())
				setLuminosoOn(isLuminosoOn());
			// The broker hears about every real change, after the matching setter has run.
			getBusinessBroker().actualizarEstado(estado,
					"De " + this.estado + " a " + estado);
		}
	}

	/**
	 * Indica si va a recuperar el servicio que estaba en curso
	 * 
	 * @param recuperarServicio
	 *            TRUE si va a recuperar el servicio
	 */
	public void setRecuperarServicio(boolean recuperarServicio) {
		this.recuperarServicio = recuperarServicio;
	}

	/**
	 * Indica si va a recuperar el servicio que estaba en curso
	 * 
	 * @return TRUE si va a recuperar el servicio
	 */
	public boolean isRecuperarServicio() {
		return recuperarServicio;
	}

	/**
	 * Cambia el estado del Taximetro
	 * 
	 * @param estado
	 */
	public String[] informarCambioEstadoTaximetro(String estado) {
		// Returns an {action, data} pair. Both entries stay null when the change is dropped or
		// held for the worker thread.
		String[] actionData = { null, null };
		if (comprobarCambioEstado(estado)) {
			Log.w("EstadoTaxiController", "informamos de cambio");
			actionData = cambiarEstadoTaximetro(estado);
		}
		return actionData;
	}

	private boolean comprobarCambioEstado(String estadoTx) {

		// Without a session, no taximeter change is applied.
		boolean realizarCambioEstado = isIniciadaSesion();
		Log.i("EstadoTaxiControler", "CARLOS: comprobarCambioEstado, " + "realizarCambioEstado:"
				+ realizarCambioEstado + "espera: " + esperarEnviarEstado());
		if (realizarCambioEstado) {
			// Holding case. A "1" cancels any held change and is applied at once if it is new. For
			// any other code, an idle worker is armed with it. If a different code arrives while
			// one is held, both are cancelled and neither is applied. Example: "2" held at a rank,
			// then "1" arrives, so the ocupado never reaches the server and the taxi goes free.
			if (esperarEnviarEstado()) {
				realizarCambioEstado = false;
				if (estadoTx.equals("1")) {
					cambioEstadoBoxThread.noInformar(estadoTx);
					Log.i("EstadoTaxiControler", "CARLOS: informado estado cambio a libre");
					if (this.estadoTaximetro == null
							|| !this.estadoTaximetro.equals(estadoTx))
						realizarCambioEstado = true;
				} else if (!cambioEstadoBoxThread.isActivo())
					cambioEstadoBoxThread.informar(estadoTx);
				else if (cambioEstadoBoxThread.comprobarCambioEstado(estadoTx))
					cambioEstadoBoxThread.noInformar(estadoTx);
			} else {
				// Without holding, only a code that differs from the last applied one goes
				// through.
				if (this.estadoTaximetro == null
						|| !this.estadoTaximetro.equals(estadoTx))
					realizarCambioEstado = true;
			}
		}
		Log.i(TAG, "comprobarCambioEstado " + realizarCambioEstado + " "
				+ estadoTx);
		return realizarCambioEstado;
	}

	/**
	 * Método para determinar si deberemos esperar antes de enviar a Little los
	 * cambios de estado Libre/Ocupado
	 * 
	 * @return TRUE cuando haya que esperar
	 */
	private boolean esperarEnviarEstado() {
		// Holding applies only when a box or lite taximeter is connected and the taxi is at a rank
		// or dispatched.
		return (getAplicacion().hasBoxTaximeterConnected() || getAplicacion()
				.hasLiteTaximeterConnected())
				&& (isEnParada() || isDespachado());
	}

	/**
	 * Maps taximeter codes to actions: "1" free, "2" occupied, "3" to pay, "9" disconnect. Codes
	 * outside these only update estadoTaximetro.
	 */
	private String[] cambiarEstadoTaximetro(String estado) {
		Log.i(TAG, "Estado anterior : " + this.estadoTaximetro
				+ " Nuevo estado : " + estado);
		String[] actionData = { null, null };

		long milis = System.currentTimeMillis();
		if (estado.equals("1"))
			actionData = pasarALibre(false);
		else if (estado.equals("2")) {
			// A "2" right after "3" is stored back as "3", so estadoTaximetro stays "3" and
			// nothing else happens.
			if (this.estadoTaximetro != null
					&& this.estadoTaximetro.equals("3")) {
				Log.w(TAG, "Volviendo al estado ocupado desde a pagar");
				estado = "3";
			} else {
				Log.i(TAG,
						"Forzar servicio "
								+ (getServicio() != null && getServicio()
										.getAceptado().equals(Boolean.FALSE)));
				// A service that exists but has getAceptado() FALSE forces a street-hail service
				// in its place.
				actionData[0] = pasarAOcupado(
						false,
						getServicio() != null
								&& getServicio().getAceptado().equals(
										Boolean.FALSE));
			}
		} else if (estado.equals("3")) {
			if (this.estadoTaximetro != null
					&& this.estadoTaximetro.equals(ESTADO_A_PAGAR)) {
				Log.w(TAG, "Volviendo a pasar a estado a pagar");
			} else
				actionData[0] = pasarAPagar(true);
		} else if (estado.equals("9")) {
			// A disconnect is done locally only when the server answers OK; otherwise the user
			// gets an error notice.
			if (getCoreConnector().desconectar().get("RET").equals("OK")) {
				setDesconectado(true);
				actionData[0] = "ESTADO_TAXIMETRO";
			} else
				getActivityController().aviso(getString(R.string.error),
						getString(R.string.error_desconectar));
		}
		Log.i(TAG, "Tiempo " + (System.currentTimeMillis() - milis));
		// Stored even when the step did nothing, including a failed "9".
		this.estadoTaximetro = estado;
		return actionData;
	}

	/**
	 * Obtiene el estado del led que indica ocupado
	 * 
	 * @return TRUE cuando está encendido el LED
	 */
	public boolean isLuminosoOn() {
		// Read from miTaxiApplication, not from the luminosoOn field.
		return miTaxiApplication.isLuminosoOn();
	}

	/**
	 * Updates both copies. The local field is only used in the log lines of pasarALibre and
	 * pasarAOcupado.
	 */
	public void setLuminosoOn(boolean luminosoOn) {
		miTaxiApplication.setLuminosoOn(luminosoOn);
		this.luminosoOn = luminosoOn;
	}

	public String getEstadoTaximetro() {
		return estadoTaximetro;
	}

	public String[] pasarALibre(boolean asyncTask) {

		if (D)
			Log.i(TAG, "Pasar a libre " + luminosoOn
					+ "estado tablet, core: " + UtilDateLogs.getIdEstadoTablet() + "," + UtilDateLogs.getIdEstadoCore());
		if (!UtilDateLogs.getIdTaximetro().equals("101"))
			UtilDateLogs.getIdTaximetro().equals("201");
		String[] actionData = { null, null };
		// When the lamp is off, it is turned on and the pair RECIBIR_TAXIMETRO/"1" is returned
		// without touching the service.
		if (isLuminosoOn()) {
			BeanEstado.setOcupado(false);
			Servicio servicio = getBusinessBroker().getServicio();
			// With no service, only the BeanEstado ocupado flag changes. A street hail with a
			// session goes to pay if IrACobrar says so, otherwise it goes free. A dispatched
			// service that is not being recovered returns RECIBIR_TAXIMETRO/"1".
			if (servicio != null)
				if (isServicioADedo()) {
					if (isIniciadaSesion()) {
						if (IrACobrar.isCobrar()) {
							Log.w(TAG, "pasar a pagar");
							pasarAPagar(false);
						} else {
							Log.w(TAG, "pasar cambiar a libre ");
							cambiarALibre();
						}
						actionData[0] = "ESTADO_TAXIMETRO";
					}

				} else if (!isRecuperarServicio()) {
					actionData[0] = "RECIBIR_TAXIMETRO";
					actionData[1] = "1";
				}
		} else {
			setLuminosoOn(true);
			actionData[0] = "RECIBIR_TAXIMETRO";
			actionData[1] = "1";
		}

		return actionData;
	}

	/**
	 * Returns "ESTADO_TAXIMETRO" whatever happens. Nothing changes while the lamp is off.
	 */
	public String pasarAOcupado(boolean play, boolean forzar) {
		if (D)
			Log.i(TAG,
					"Estado Taxi Controller PasarAOcupado, luminosoOn : "
							+ luminosoOn
							+ ", forzar servicio a dedo"
							+ forzar
							+ ", bsBroker.servicio="
							+ (getBusinessBroker().getServicio() != null));
		if (isLuminosoOn()) {
			BeanEstado.setOcupado(true);
			BeanEstado.setOcupadoCobrarEnlittle(true);
			// Se recoge a un cliente a dedo en caso de que no exista servicio o
			// se pida forzar el servicio
			if (forzar || getBusinessBroker().getServicio() == null) {
				if (forzar && D)
					Log.i(TAG,
							"Poniendo a nulo el servicio de central antes de aceptarlo");
				setIdServicio(NUMERO_SERVICIO_A_DEDO);
				getBusinessBroker().nuevoServicio(null);
				cambiarAOcupado(play);
			}
			if (D)
				Log.i(TAG, "Es servicio a dedo " + isServicioADedo());
			// While recovering a service, the pickup is not sent and the recover flag is consumed
			// instead.
			if (isIniciadaSesion()) {
				if (!isRecuperarServicio()) {
					if (!recogerCliente())
						Log.e(TAG, "Error al recoger el cliente");
				} else
					setRecuperarServicio(false);
			}
		}

		return "ESTADO_TAXIMETRO";
	}

	/**
	 * Returns null when no service is available or a service is being recovered. Otherwise it
	 * returns "ESTADO_TAXIMETRO" for a street hail and "ESTADO_TAXISTA" for a dispatched service.
	 */
	public String pasarAPagar(boolean play) {
		Log.i(TAG, "Pasar a pagar");
		String retorno = null;
		Servicio servicio = getBusinessBroker().getServicio();
		// Si no hay servicio se genera uno a dedo
		if (servicio == null) {
			setIdServicio(NUMERO_SERVICIO_A_DEDO);
			getBusinessBroker().nuevoServicio(null);
			servicio = getBusinessBroker().getServicio();
		}

		if (servicio != null) {
			// A street hail ends here, with the current location as destination, payment type "1"
			// and the current time as end date.
			if (isServicioADedo()) {
				servicio.setDestinoFinal(getAplicacion().getApplicationContext(),
						getAplicacion().getLocation());
				servicio.setFormaPago("1");
				servicio.setFechaFinal(new Date(System.currentTimeMillis()));
			}

			if (!isRecuperarServicio()) {
				cambiarAPagar(play);
				retorno = (isServicioADedo() ? "ESTADO_TAXIMETRO"
						: "ESTADO_TAXISTA");
			}
		}
		return retorno;
	}

	/**
	 * Obtiene la orden pendiente
	 * 
	 * @return Orden pendiente. Si no hay orden pendiente obtiene null
	 */
	public OrdenPendiente getOrdenPendiente() {
		// Peeks at the head without removing it; null when the queue is empty.
		return ordenesPendientes.isEmpty() ? null : ordenesPendientes.get(0);
	}

	/**
	 * Añade una orden pendiente, salvo que la última orden tenga el mismo
	 * código WS
	 * 
	 * @param ordenPendiente
	 *            Orden pendiente de réplica
	 */
	private void addOrdenPendiente(OrdenPendiente ordenPendiente) {
		// Only the last entry is checked. With [E5, F0], adding F0 is dropped, while adding E5 is
		// appended because the last entry is F0.
		if (!ordenesPendientes.isEmpty()) {
			final OrdenPendiente op = ordenesPendientes.get(ordenesPendientes
					.size() - 1);
			if (op.getCodigoWS().equals(ordenPendiente.getCodigoWS())) {
				if (D)
					Log.i(TAG,
							"No añadido WS " + ordenPendiente.getCodigoWS());
				ordenPendiente = null;
			}
		}
		if (ordenPendiente != null)
			ordenesPendientes.add(ordenPendiente);
	}

	/**
	 * Borra una orden una vez que ha sido atendida.
	 * 
	 * @param ordenPendiente
	 *            Orden pendiente
	 * @return TRUE Si la orden existía y ha sido borrada
	 */
	public boolean dispatchOrdenPendiente(OrdenPendiente ordenPendiente) {
		// Removes the first entry equal to the argument and reports whether one was found.
		return ordenesPendientes.remove(ordenPendiente);
	}

	/**
	 * Returns false only for a RET other than OK or NC. Both accepted answers stamp the same time
	 * as itinerancia and ocupado dates on the current service. NC also queues E5 and moves to
	 * occupied.
	 */
	public boolean recogerCliente() {
		boolean retorno = true;
		final String resultado = getCoreConnector()
				.recogerCliente(getIdServicio()).get("RET").toString();
		if (!resultado.equals("OK") && !resultado.equals("NC")) {
			// Error de comunicaciones
			Log.w(TAG,
					"Estado taxi controller recogerCliente(),comunicaciones:false");
			retorno = false;
		} else {
			try {
				final Servicio servicio = getBusinessBroker().getServicio();
				if (servicio != null) {
					Log.w(TAG,
							"Estado taxi controller recogerCliente()"
									+ servicio.getNumeroServicio());
					servicio.setFechaEnItinerancia(new Date(System
							.currentTimeMillis()));
					servicio.setFechaOcupado(new Date(System
							.currentTimeMillis()));
					setServicio(servicio);
					if (resultado.equals("NC")) {
						addOrdenPendiente(new OrdenPendiente(this, servicio,
								"E5"));
						setOcupado(true);
					}
				}
			} catch (Exception ex) {
			}
		}
		return retorno;
	}

	/**
	 * Realiza aviso en puerta
	 */
	public boolean avisarEnPuerta() {
		boolean retorno = true;
		if (!ordenesPendientes.isEmpty()) {
			final Servicio servicio = getServicio();
			servicio.setFechaAvisoEnPuerta(new Date(System.currentTimeMillis()));
			setServicio(servicio);
			addOrdenPendiente(new OrdenPendiente(this, servicio, "F0"));
		} else {
			final String resultado = getCoreConnector()
					.avisarEnPuerta(getIdServicio()).get("RET").toString();
			if (resultado.equals("OK") || resultado.equals("NC")) {
				final Servicio servicio = getServicio();
				servicio.setFechaAvisoEnPuerta(new Date(System
						.currentTimeMillis()));
				setServicio(servicio);
				if (resultado.equals("NC"))
					addOrdenPendiente(new OrdenPendiente(this, servicio, "F0"));
			} else
				retorno = false;
		}
		return retorno;
	}

	/**
	 * In the queued and NC paths, the taxi goes free locally right away. On OK, no local state
	 * changes here, and any other RET returns false.
	 */
	public boolean anularServicio(String motivo) {

		boolean retorno = true;
		if (!ordenesPendientes.isEmpty()) {
			final Servicio servicio = getServicio();
			if (servicio != null) {
				servicio.setMotivoAnulacion(motivo);
				setServicio(servicio);
				addOrdenPendiente(new OrdenPendiente(this, getServicio(), "E3"));
			}
			setLibre();
		} else {
			final String resultado = getCoreConnector()
					.anularServicio(getIdServicio(), motivo).get("RET")
					.toString();
			if (resultado.equals("NC")) {
				final Servicio servicio = getServicio();
				if (servicio != null) {
					servicio.setMotivoAnulacion(motivo);
					setServicio(servicio);
					addOrdenPendiente(new OrdenPendiente(this, getServicio(),
							"E3"));
				}
				setLibre();
			} else if (!resultado.equals("OK"))
				retorno = false;
		}
		return retorno;
	}

	/**
	 * Finaliza el servicio
	 * 
	 * @param servicio
	 *            Servicio finalizado
	 * @param asyncTask
	 *            TRUE si la comunicación se realiza de forma asíncrona
	 * @return true Finalización correcta
	 */
	public boolean finalizarServicio(Servicio servicio, boolean asyncTask) {
		// Queues EF when orders are waiting, so the finish is not sent ahead of them.
		boolean retorno = true;
		if (!ordenesPendientes.isEmpty())
			addOrdenPendiente(new OrdenPendiente(this, servicio, "EF"));
		else {
			Map<String, Object> respuestaMap = getCoreConnector()
					.finalizarServicio(servicio, asyncTask);
			final String resultado = respuestaMap.get("RET").toString();
			int idServicioAbonadoCalle = 0;
			final Object objectid = respuestaMap.get("IDSABONADO");
			// IDSABONADO is used only when its text has two or more characters. "7" is ignored,
			// while "42" is parsed to 42 and stored in BeanAbonadoCalle. The value must be a
			// String holding an integer.
			if (objectid != null && objectid.toString().length() > 1) {
				final String idServicioAbonado = (String) objectid;

				idServicioAbonadoCalle = Integer.parseInt(idServicioAbonado);
				BeanAbonadoCalle.setNumeroServicioAsignado(idServicioAbonadoCalle);
			}
			Log.w(TAG,
					"finalizarservicio abonado calle "
							+ "devuelto idservicio resultadoComunicacion: " + resultado
							+ ": " + idServicioAbonadoCalle);
			if (resultado.equals("NC"))
				addOrdenPendiente(new OrdenPendiente(this, servicio, "EF"));
			else if (!resultado.equals("OK"))
				retorno = false;
		}
		return retorno;
	}

	/**
	 * Only RET decides the result. TAJ and CAD are read just for the log, and a missing key is
	 * caught there.
	 */
	public boolean confirmarUVerd(Servicio servicio, boolean asyncTask) {
		boolean retorno = true;

		Map<String, Object> respuestaMap = getCoreConnector().confirmarUverd(
				servicio, asyncTask);
		final String resultado = respuestaMap.get("RET").toString();
		Log.w(TAG, "result : en confirmarUVerd, taj:  " + respuestaMap);

		// retornamos si hay algún error
		if (resultado != null && !resultado.equals("OK"))
			retorno = false;
		String taj = "";
		String cad = "";
		try {
			taj = respuestaMap.get("TAJ").toString();
			cad = respuestaMap.get("CAD").toString();
		} catch (Exception ex) {
			Log.e(TAG, "null en taj o cad");
		}
		Log.w(TAG, "TAJ, CAD: " + taj + ", " + cad);

		return retorno;
	}

	/**
	 * Indica si se ha iniciado la sesión en el servicor
	 * 
	 * @param iniciadaSesion
	 *            TRUE se ha iniciado la sesión
	 */
	public void setIniciadaSesion(boolean iniciadaSesion) {
		this.iniciadaSesion = iniciadaSesion;
	}

	/**
	 * Indica si se ha iniciado la sesión en el servicor
	 * 
	 * @return TRUE se ha iniciado la sesión
	 */
	public boolean isIniciadaSesion() {
		return iniciadaSesion;
	}

	/**
	 * Without a session, the service is cleared and the state set to disconnected without calling
	 * the server. On OK, only the service is cleared here. On NC, E7 is queued and the taxi goes
	 * free locally. Any other answer shows an error.
	 */
	public void cambiarALibre() {
		if (isIniciadaSesion()) {
			if (!ordenesPendientes.isEmpty()) {
				addOrdenPendiente(new OrdenPendiente(this, getServicio(), "E7"));
				setLibre();
			} else {
				if (D)
					Log.i(TAG, "Taxi libre");
				final String resultado = getCoreConnector().taxiLibre().get(
						"RET").toString();
				if (D)
					Log.i(TAG, "Taxi libre OK");
				if (resultado.equals("OK"))
					setServicio(null);
				else {
					if (resultado.equals("NC")) {
						addOrdenPendiente(new OrdenPendiente(this,
								getServicio(), "E7"));
						setLibre();
					} else if (isIniciadaSesion())
						aviso(R.string.error, R.string.error_pasar_a_libre);
				}
			}
		} else {
			setServicio(null);
			estado = ESTADO_DESCONECTADO;
		}
	}

	public void cambiarAOcupado(boolean play) {
		if (!isDesconectado())
			setOcupado(play);
	}

	/**
	 * Plays sound id 9, then stores code 11.
	 */
	public void cambiarAPagar(boolean play) {
		if (play)
			play(9);
		estado = ESTADO_A_PAGAR;
	}

	/**
	 * Asks the server to disconnect. The local state and session flag are left unchanged.
	 */
	public void cambiarADesconectado() {
		getCoreConnector().desconectar();
	}

	/**
	 * Logs connection statistics only when packets were lost. It then ends the session, closes it
	 * in the core connector, clears the application error and stores code 0.
	 */
	public void setDesconectado(boolean playSonido) {
		if (getCoreConnector().getPaquetesPerdidos() != 0) {
			Log.w("Login",
					"Inicio sesión "
							+ StringFormater.format(getCoreConnector()
									.getHoraInicioSesion(),
									"dd/MM/yyyy HH:mm:ss")
							+ " Final "
							+ StringFormater.format(
									new Date(System.currentTimeMillis()),
									"dd/MM/yyyy HH:mm:ss"));
			Log.w("Login",
					"Paquetes perdidos "
							+ getCoreConnector().getPaquetesPerdidos() + " de "
							+ getCoreConnector().getTotalPaquetesEnviados());
			Log.w("Login",
					"Tiempos : " + "Max "
							+ getCoreConnector().getTimeOutResponseMax()
							+ " Min "
							+ getCoreConnector().getTimeOutResponseMin()
							+ " Media "
							+ getCoreConnector().getAverageResponse());
		}
		Log.w("EstadoTaxiController", "setDesconectado");
		setIniciadaSesion(false);
		getCoreConnector().cerrarSesion();
		getAplicacion().releaseError();
		estado = ESTADO_DESCONECTADO;
		if (playSonido) {
			play(0);
		}
	}

	/**
	 * True only while estado refers to the constant itself. setDesconectado and cambiarALibre both
	 * assign the constant.
	 */
	public boolean isDesconectado() {
		return estado == ESTADO_DESCONECTADO;
	}

	public void setSubasta(boolean subasta) {
		this.subasta = subasta;
	}

	/**
	 * During an auction, the service is kept and the immediate free sound is skipped. Coming from
	 * influence, the sound is deferred 500 ms and the influence sound is held back until the
	 * deferred sound runs.
	 */
	protected void setLibre() {
		estado = ESTADO_LIBRE;
		if (!subasta)
			setServicio(null);
		if (entradaALibre == Long.MIN_VALUE) {
			if (!subasta)
				play(1);
		} else {
			playLibreDefirido();
			playAreaInfluencia = false;
		}
	}

	public boolean isLibre() {
		return estado.equals(ESTADO_LIBRE);
	}

	/**
	 * An exception from the server call gets the same error notice as a refusal.
	 */
	public void cambiarAFueraServicio() {
		try {
			if (getCoreConnector().fueraServicio().get("RET").equals("OK"))
				setFueraServicio();
			else
				aviso(R.string.error, R.string.error_pasar_fuera_servicio);
		} catch (Exception ex) {
			aviso(R.string.error, R.string.error_pasar_fuera_servicio);
		}
	}

	public void setFueraServicio() {
		estado = ESTADO_FUERA_DE_SERVICIO;
		setServicio(null);
	}

	public boolean isFueraServicio() {
		return estado.equals(ESTADO_FUERA_DE_SERVICIO);
	}

	public void setDespachado() {
		estado = ESTADO_DESPACHADO;
	}

	public boolean isDespachado() {
		return estado.equals(ESTADO_DESPACHADO);
	}

	public void setItinerancia() {
		estado = ESTADO_ITINERANCIA;
	}

	public boolean isEnItinerancia() {
		return estado.equals(ESTADO_ITINERANCIA);
	}

	/**
	 * Only a call with play true, outside code 11 and with ActivityController.pasarAOcupado set,
	 * changes the state. setOcupado(false) does nothing.
	 */
	public void setOcupado(boolean play) {
		if (!isAPagar() && play) {
			getActivityController();
			if (ActivityController.pasarAOcupado) {
				estado = ESTADO_OCUPADO;
				play(8);
			}
		}
	}

	public boolean isOcupado() {
		return estado.equals(ESTADO_OCUPADO);
	}

	public boolean isAPagar() {
		return estado.equals(ESTADO_A_PAGAR);
	}

	/**
	 * True for codes 3, 4, 5 and 11.
	 */
	public boolean isEnServicio() {
		return isDespachado() || isEnItinerancia() || isOcupado() || isAPagar();
	}

	/**
	 * Stamps the cancellation time on the service and stores it in the broker before clearing it.
	 * mostradoAnulacion is cleared so the cancellation counts as not yet shown.
	 */
	public void setAnulado() {
		estado = ESTADO_ANULADO;
		mostradoAnulacion = false;
		final Servicio servicio = getServicio();
		if (servicio != null) {
			servicio.setFechaAnulacion(new Date(System.currentTimeMillis()));
			setServicio(servicio);
		}
		setServicio(null);
		play(7);
	}

	public boolean isAnulado() {
		return estado.equals(ESTADO_ANULADO);
	}

	public void setSancionado() {
		estado = ESTADO_SANCIONADO;
		setServicio(null);
		play(5);
	}

	public boolean isSancionado() {
		return estado != null && estado.equals(ESTADO_SANCIONADO);
	}

	public void setEnParada() {
		estado = ESTADO_EN_PARADA;
		play(4);
	}

	/**
	 * True only for code 12.
	 */
	public boolean isPausaCuentaAtras() {
		return estado.equals(ESTADO_SUBASTANDO);
	}

	public boolean isEnParada() {
		return estado.equals(ESTADO_EN_PARADA);
	}

	public boolean tieneTurnoParada() {
		return turnoParada != null && turnoParada.length() > 0;
	}

	/**
	 * True at a rank with a known rank name, no turn assigned, no service id and no question
	 * already asked about accepting the rank.
	 */
	public boolean isUbicableParada() {
		return estado.equals(ESTADO_EN_PARADA) && getParada() != null
				&& getTurnoParada().length() == 0 && getIdServicio() == null
				&& !preguntadoAceptacionParada;
	}

	public boolean preguntarAceptacionParada() {
		return preguntadoAceptacionParada;
	}

	public void setPreguntarAceptacionParada(boolean preguntarAceptacionParada) {
		this.preguntadoAceptacionParada = preguntarAceptacionParada;
	}

	/**
	 * True for sanctioned, disconnected, occupied or dispatched.
	 */
	public boolean salirActivity() {
		return isSancionado() || isDesconectado() || isOcupado()
				|| isDespachado();
	}

	/**
	 * The suppression of the influence sound lasts for one entry only; the flag is turned back on
	 * here.
	 */
	public void setInfluenciaParada() {
		estado = ESTADO_INFLUENCIA_PARADA;
		if (playAreaInfluencia)
			play(3);
		playAreaInfluencia = true;
	}

	public boolean isInfluenciaParada() {
		return estado.equals(ESTADO_INFLUENCIA_PARADA);
	}

	public void setFueraArea() {
		estado = ESTADO_FUERA_AREA;
		play(2);
	}

	public boolean isFueraArea() {
		return estado.equals(ESTADO_FUERA_AREA);
	}

	/**
	 * Looks for a Motivo whose codigo matches and copies its description into sancion. With a null
	 * id or no match, sancion keeps its previous value. Every broker motivo is cast to Motivo.
	 */
	public void setIdSancion(String idSancion) {
		this.idSancion = idSancion;
		if (idSancion != null)
			for (Entity entity : getBusinessBroker().getMotivos()) {
				final Motivo motivoSancion = (Motivo) entity;
				if (idSancion.equals(motivoSancion.getCodigo())) {
					setSancion(motivoSancion.getDescripcion());
					break;
				}
			}
	}

	public String getIdSancion() {
		return idSancion;
	}

	public void setSancion(String sancion) {
		this.sancion = sancion;
	}

	public String getSancion() {
		return sancion;
	}

	public void setFechaHoraSancion(String fechaHoraSancion) {
		this.fechaHoraSancion = fechaHoraSancion;
	}

	public String getFechaHoraSancion() {
		return fechaHoraSancion;
	}

	/**
	 * Created on first use, so idPendientes stays null until a getter or add needs it.
	 */
	private List<String> getIdPendientes() {
		if (idPendientes == null)
			idPendientes = new ArrayList<String>();
		return idPendientes;
	}

	/**
	 * Añade un pendiente a la lista de coches pendientes de aceptar servicios
	 * 
	 * @param idPendiente
	 *            Coche pendiente a añadir
	 */
	public void addIdPendiente(String idPendiente) {
		getIdPendientes().add(idPendiente);
		Log.w(TAG, "idpendiente addIdPendiente" + idPendiente);
	}

	/**
	 * Borra el pendiente de la lista de pendientes
	 * 
	 * @param idPendiente
	 *            Coche pendiente que ha sido despachado
	 */
	public void removeIdPendiente(String idPendiente) {
		getIdPendientes().remove(idPendiente);
		Log.w(TAG, "idpendiente removePendiente" + idPendiente);
	}

	/**
	 * Obtiene el identificador del coche pendiente en primera posición
	 * 
	 * @return Coche pendiente en primera posición
	 */
	public String getIdPendiente() {
		// Returns "" rather than null when the list is empty.
		return getIdPendientes().isEmpty() ? "" : idPendientes.get(0);
	}

	/**
	 * Obtiene el número de elementos de la lista de pendientes
	 * 
	 * @return Número de elementos de la lista de pendientes
	 */
	public int sizeListaPendientes() {
		// Counts only non-null entries and returns 0 when the list was never created.
		int i = 0;
		if (idPendientes != null)
			for (String ele : idPendientes) {
				if (ele != null)
					i++;
			}
		Log.w(TAG, "idPendiente size:" + i);
		return i;
	}

	/**
	 * May return null if no pending id was ever added.
	 */
	public List<String> listaPendientes() {
		return idPendientes;
	}

	/**
	 * Indica si el servicio actual está en la lista de pendientes.
	 * 
	 * @return True Si está pendiente.
	 */
	public boolean isPendiente() {
		// True when the current service id appears in the pending list.
		return !getIdPendientes().isEmpty() && idServicio != null
				&& getIdPendientes().indexOf(idServicio) != -1;
	}

	public void setNumeroPendientes(int numeroPendientes) {
		this.numeroPendientes = numeroPendientes;
	}

	public int getNumeroPendientes() {
		return numeroPendientes;
	}

	public int getNumeroPreReservas() {
		return numeroPreReservas;
	}

	public void setNumeroPreReservas(int numeroPreReservas) {
		this.numeroPreReservas = numeroPreReservas;
	}

	public void setActualizarParada(boolean actualizarParada) {
		this.actualizarParada = actualizarParada;
	}

	public int getNumeroPreReservasCoche() {
		return numeroPreReservasCoche;
	}

	public void setNumeroPreReservasCoche(int numeroPreReservasCoche) {
		this.numeroPreReservasCoche = numeroPreReservasCoche;
	}

	public boolean isActualizarParada() {
		return this.actualizarParada;
	}

	/**
	 * Asigna el último mensaje de estado recibido
	 * 
	 * @param message
	 *            String Mensaje de estado recibido en broadcast para ser
	 *            utilizado
	 */
	public void setMessage(String message) {
		this.lastMessage = message;
	}

	public String getMessage() {
		return this.lastMessage;
	}

	public void setMostradoAnulacion(boolean mostradoAnulacion) {
		this.mostradoAnulacion = mostradoAnulacion;
	}

	public boolean isMostradoAnulacion() {
		return mostradoAnulacion;
	}

	public void setCambiandoLibreOcupado(boolean cambiandoLibreOcupado) {
		this.cambiandoLibreOcupado = cambiandoLibreOcupado;
	}

	public boolean isCambiandoLibreOcupado() {
		return cambiandoLibreOcupado;
	}

	public void setIdServicio(String idServicio) {
		if (D)
			Log.i(TAG, "IdServicio " + idServicio);
		this.idServicio = idServicio;
	}

	public String getIdServicio() {
		return idServicio;
	}

	/**
	 * Comprueba si hay un servicio asignado y si es a dedo
	 * 
	 * @return TRUE si el servicio asignado es a dedo
	 */
	public boolean isServicioADedo() {
		return idServicio != null && idServicio.equals(NUMERO_SERVICIO_A_DEDO);
	}

	public void setIdArea(String idArea) {
		this.idArea = idArea;
	}

	public String getIdArea() {
		return idArea;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getArea() {
		return area;
	}

	/**
	 * The sound with id 14 plays only when a previous rank id is held, differs from the new one
	 * and the taxi is at a rank.
	 */
	public void setIdParada(String idParada) {
		if (idParadaAnterior != null && idParada != null
				&& !idParadaAnterior.equals(idParada) && isEnParada()) {
			play(14);
			idParadaAnterior = null;
		} else if (this.idParada != null && isEnParada()) {
			idParadaAnterior = null;
		} else
			idParadaAnterior = null;
		this.idParada = idParada;
	}

	public String getIdParada() {
		return idParada;
	}

	public void setParada(String parada) {
		this.parada = parada;
	}

	public String getParada() {
		return parada;
	}

	public void setTiempoEspera(String tiempoEspera) {
		this.tiempoEspera = tiempoEspera;
	}

	public String getTiempoEspera() {
		return tiempoEspera;
	}

	/**
	 * An empty or null turn records the current time as the rank entry time, as "dd/MM/yyyy
	 * HH:mm". Null is stored as "", which keeps the length() calls in isUbicableParada and
	 * tieneTurnoParada from failing.
	 */
	public void setTurnoParada(String turnoParada) {
		if (turnoParada == null || turnoParada.length() == 0)
			horaEntradaParada = StringFormater.format(new Date(
					System.currentTimeMillis()), "dd/MM/yyyy HH:mm");
		this.turnoParada = turnoParada == null ? "" : turnoParada;
	}

	public String getTurnoParada() {
		return turnoParada;
	}

	public String getHoraEntrada() {
		return horaEntradaParada;
	}

	public void setMotivo(String motivo) {
		this.motivo = motivo;
	}

	public String getMotivo() {
		return motivo;
	}

	private TaxiApplication getAplicacion() {
		return aplicacion;
	}

	private String getString(int id) {
		return getAplicacion().getString(id);
	}

	private BusinessBroker getBusinessBroker() {
		return getAplicacion().getBusinessBroker();
	}

	CoreConnector getCoreConnector() {
		return getAplicacion().getCoreConnector();
	}

	private ActivityController getActivityController() {
		return getAplicacion().getActivityController();
	}

	/**
	 * The service lives in the business broker, and these two methods only pass it through.
	 */
	void setServicio(Servicio servicio) {
		getBusinessBroker().setServicio(servicio);
	}

	Servicio getServicio() {
		return getBusinessBroker().getServicio();
	}

	private void aviso(int idTitulo, int idMensaje) {
		getActivityController().aviso(getString(idTitulo),
				getString(idMensaje));
	}

	private void play(int idSonido) {
		getAplicacion().play(idSonido);
	}

	/**
	 * Plays after 500 ms on the main looper only if entradaALibre is still set, meaning no state
	 * change happened in between. Any such change resets it and silences this sound.
	 */
	private void playLibreDefirido() {
		playLibreHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (entradaALibre != Long.MIN_VALUE) {
					idParadaAnterior = null;
					play(1);
					playAreaInfluencia = true;
				}
			}
		}, 500);
	}

	/**
	 * Worker that holds at most one taximeter code and applies it once it has waited past
	 * TIEMPO_ESPERA_CAMBIO_OCUPADO. A lastState of Long.MAX_VALUE means nothing is held.
	 */
	public class CambioEstadoBoxThread extends Thread {

		long lastState = Long.MAX_VALUE;
		String estado = null;

		/**
		 * Arms the worker only if the code differs from the one it last held or applied.
		 */
		public void informar(String estado) {
			if (comprobarCambioEstado(estado)) {
				Log.i(TAG, "Esperar enviar estado (Iniciar)");
				this.estado = estado;
				this.lastState = System.currentTimeMillis();
			}

		}

		/**
		 * Disarms the worker but keeps the given code, so informar ignores a repeat of it.
		 */
		public void noInformar(String estado) {
			Log.i(TAG, "Esperar enviar estado (Cancelar)");
			this.lastState = Long.MAX_VALUE;
			this.estado = estado;
		}

		public boolean comprobarCambioEstado(String estadoTx) {
			if (this.estado == null || !this.estado.equals(estadoTx)) {
				return true;
			} else
				return false;
		}

		public boolean isActivo() {
			return lastState != Long.MAX_VALUE;
		}

		@Override
		public void run() {
			for (;;) {
				try {
					// Wakes once a second. An interruption only cuts the sleep short.
					sleep(1000);
				} catch (InterruptedException e) {
				}
				if (this.informarCambio()) {
					Log.i(TAG, "Informar cambio estado temporizado");
					// The held change runs on this thread, and its action pair goes to the
					// application's sendAction. The worker then disarms and keeps the code, so the
					// same code is not applied twice.
					getAplicacion()
							.sendAction(
									cambiarEstadoTaximetro(estado));
					noInformar(estado);
				}
			}
		}

		private boolean informarCambio() {
			// For example, armed at 10 000 ms, a check at 10 050 gives 50, which is not above 100.
			// The next check at 11 050 gives 1050 and fires. While disarmed, now minus
			// Long.MAX_VALUE is negative, so it never fires.
			boolean infCambioEstado = System.currentTimeMillis() - lastState > TIEMPO_ESPERA_CAMBIO_OCUPADO;
			Log.i(TAG, "CARLOS: informarCambio. " + infCambioEstado + ", "
					+ System.currentTimeMillis() + ", " + lastState + ", "
					+ TIEMPO_ESPERA_CAMBIO_OCUPADO);
			return System.currentTimeMillis() - lastState > TIEMPO_ESPERA_CAMBIO_OCUPADO;
		}
	}
}
