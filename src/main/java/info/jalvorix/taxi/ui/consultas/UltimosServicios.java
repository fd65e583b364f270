package info.jalvorix.taxi.ui.consultas;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.TaxiApplication;
import info.jalvorix.taxi.business.EstadoTaxiController;
import info.jalvorix.taxi.persist.Entity;
import info.jalvorix.taxi.persist.EntityUtils;
import info.jalvorix.taxi.persist.agenda.Servicio;
import info.jalvorix.taxi.persist.misc.Destino;
import info.jalvorix.taxi.persist.misc.Lugar;
import info.jalvorix.taxi.persist.misc.Recogida;
import info.jalvorix.taxi.ui.BaseActivity;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.http.ParametrosComunicaciones;
import info.jalvorix.taxi.util.sensor.taximetro.Taximetro;
import info.jalvorix.taxi.util.text.StringFormater;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class UltimosServicios extends BaseActivity
		implements AdapterView.OnItemClickListener, ParametrosComunicaciones {

	private static final int INTENT_MOSTRAR_SERVICIO = 1;

	private AdaptadorUltimosServicios adaptador;

	/**
	 * Rows loaded from the tablet store, newest first after reversal, with a total row last. The
	 * filters and summaries are always rebuilt from this list.
	 */
	private List<UltimoServicio> tl;

	/**
	 * Refers to the same list object as tl, not a copy.
	 */
	private List<UltimoServicio> completo;

	private List<UltimoServicio> resumendiarios;

	// zona para extras btns

	private Button btnFiltroAbonados;

	private Button btnBorrar;

	private Button btnDiarioCompleto;

	/**
	 * True while per-service rows are listed.
	 */
	boolean detalle = true;

	int cuentaServicios = 0;

	int cuentaServiciosSoloFinalizados = 0;

	/**
	 * Kept across loads, so numbering continues unless the turno changes.
	 */
	int turnoServicioAnterior = 0;

	int contadorTurno = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.ultimos_servicios_filtros);

		this.btnFiltroAbonados = (Button) this
				.findViewById(R.id.btn_filtro_abonados);
		this.btnBorrar = (Button) this.findViewById(R.id.btn_borrar);
		// Hidden, so the clear-list action cannot be reached from the screen.
		this.btnBorrar.setVisibility(View.INVISIBLE);
		this.btnDiarioCompleto = (Button) this
				.findViewById(R.id.btn_diario_completo);

		// hacemos un refresco de la caché del workspace por si acaso han
		// cambiado los listados.
		TaxiApplication.getWorkspace().refrescarCahce();

		configureDisplay();
		configureButtons();
		configureEffects();
	}

	/**
	 * Click en boton
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnVolver:
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.btn_filtro_abonados:
			// Size above 1 means at least one service besides the total row.
			if (this.tl != null
				&& this.tl.size() > 1)

			{
				final CharSequence text_pie_todos = getString(R.string.pie_todos);
				final CharSequence text_pie_abonados = getString(R.string.pie_abonados);
				final CharSequence text_pie_otros = getString(R.string.pie_otros);
				this.detalle = true;
				this.btnDiarioCompleto.setText(R.string.pie_completo);
				if (this.btnFiltroAbonados.getText().equals(text_pie_todos)) {
					this.btnFiltroAbonados.setText(R.string.pie_abonados);
					this.adaptador.soloAbonados();
				} else if (this.btnFiltroAbonados.getText().equals(text_pie_abonados)) {
					this.btnFiltroAbonados.setText(R.string.pie_otros);
					this.adaptador.noAbonados();
				} else if (this.btnFiltroAbonados.getText().equals(text_pie_otros)) {
					this.btnFiltroAbonados.setText(R.string.pie_todos);
					this.adaptador.sinFiltros();
				}
			}
			break;

		case R.id.btn_borrar:
			this.adaptador.borradoServiciosHastaHahora();
			break;
		case R.id.btn_diario_completo:
			if (this.tl != null
					&& this.tl.size() > 1) {
				final CharSequence text = getString(R.string.pie_completo);
				if (this.btnDiarioCompleto.getText().equals(text)) {
					this.btnDiarioCompleto.setText(R.string.pie_diarios);
					// detalle false marks that daily summaries are shown, and it disables item
					// clicks.
					this.detalle = false;
					// cargar los diarios
					generarResumenDiario2();
					this.adaptador.setUltimosServicio(this.resumendiarios);

				} else {
					this.btnDiarioCompleto.setText(R.string.pie_completo);
					this.detalle = true;
					// cargar los completos
					this.adaptador.setUltimosServicio(this.tl);

				}
			}
			break;
		default:
			break;
		}
	}

	private void generarResumenDiario2() {
		this.resumendiarios = new ArrayList<UltimoServicio>();
		String fecha, fechaAnterior = "", carrera;
		double sumaDia = 0, sumaTotal = 0, importeCarrera = 0;
		int contador = 1, cuentaServiciosDia = 0; // comienzo a contar in antes del 1
		boolean primero = true;
		// Holds tl.size() including the total row. Here it is only used in the log.
		cuentaServiciosSoloFinalizados = this.tl.size();// incluyendo el total
		for (final UltimoServicio ele : this.tl) {
			// The first five characters are "dd/MM". That holds for service rows ("dd/MM HH:mm",
			// with any " AB: x" suffix after it) and for total rows ("dd/MM/yyyy"). Only services
			// with a fechaFinal reach tl, so the string is never shorter than five.
			fecha = ele.getFechaHora().substring(0, 5);
			// parseDouble accepts only '.' as the decimal separator, so "12,5" becomes "12.5"
			// first.
			carrera = ele.getTotal().replace(",", ".");
			Log.w("UltimosServicios", "fecha, carrera   " + fecha + ", " + carrera + "ct:" + cuentaServiciosDia + ", to:" + (cuentaServiciosSoloFinalizados - 1));
			importeCarrera = Double.parseDouble(carrera);
			// A day row is emitted when the date changes. Example: rows 01/03 10, 01/03 5,
			// 02/03 8. When 02/03 arrives, "Tdia-" 01/03 is added with 15.0 and " - 002", and the
			// new day restarts at 8 with a count of 1. The total row, last in tl, closes the last
			// day even when it is today.
			if ((!fecha.equals(fechaAnterior) || ele == this.tl.get(this.tl.size() - 1)) && !primero) { // hay que hacer
				// un
				// umbral.
				final Recogida recogida = new Recogida();
				recogida.setNumero("");
				// Shows the day's service count padded to three digits, for example 7 becomes " -
				// 007".
				recogida.setVia(" - " + StringUtils.leftPad(String.valueOf(cuentaServiciosDia), 3, "0"));

				final UltimoServicio cambiado = new UltimoServicio("Tdia-", fechaAnterior, Double.toString(sumaDia), recogida);
				this.resumendiarios.add(cambiado);

				sumaTotal += sumaDia; // dejo la suma del día para el total.
				sumaDia = importeCarrera;
				cuentaServiciosDia = 1; // el servicio actual abre el nuevo día.
			} else { // la fecha es igual o es el primero.
				sumaDia += importeCarrera; // sumo hasta que no cambie la fecha.
				cuentaServiciosDia += 1;
			}
			fechaAnterior = fecha;
			contador++;
			primero = false;
		}
		final Recogida recogida = new Recogida();
		recogida.setNumero("");
		// quitar el total que ya esta en la lista tl.
		this.cuentaServicios = this.tl.size() - 1;
		recogida.setVia(" - " + StringUtils.leftPad(String.valueOf(this.cuentaServicios), 3, "0"));
		this.cuentaServicios = 0;
		// sumaTotal holds every day closed above.
		final UltimoServicio totalUltimoServicio = new UltimoServicio("TOTAL", "a " + diaMesAnyAhora(), Double.toString(sumaTotal), recogida);
		this.resumendiarios.add(totalUltimoServicio);
	}

	/**
	 * Primera versión del resumen diario, sin uso.
	 */
	private void generarResumenDiario() {
		this.resumendiarios = new ArrayList<UltimoServicio>();
		String fecha, fechaAnterior = "", carrera;
		double sumaDia = 0, sumaTotal = 0, importeCarrera = 0;
		int contador = 1;// comienzo a contar in antes del 1
		boolean primero = true;
		this.cuentaServiciosSoloFinalizados = this.tl.size();// incluyendo el
																// total
		for (final UltimoServicio ele : this.tl) {
			if (contador < this.cuentaServiciosSoloFinalizados) {
				fecha = ele.getFechaHora().substring(0, 5);
				if (primero) {
					primero = false;
				}
				carrera = ele.getTotal().replace(",", ".");
				importeCarrera = Double.parseDouble(carrera);
				if (!fecha.equals(fechaAnterior)
						&& !fechaAnterior.equals("")
						|| (contador >= (this.cuentaServiciosSoloFinalizados - 1))) { // hay
					// que
					// hacer
					// un
					// umbral.
					if ((contador >= (this.cuentaServiciosSoloFinalizados - 1))) {
						sumaDia += importeCarrera;
						if (this.resumendiarios.size() > 1) {
							this.cuentaServicios++;
						}
					}
					Log.d("UltimosServicios totalDia", "fecha: " + fechaAnterior + ", " + sumaDia + ", " + this.cuentaServicios + ", actual:" + contador);
					final Recogida recogida = new Recogida();
					recogida.setNumero("");
					if (this.resumendiarios.size() > 0) {
						this.cuentaServicios++;
					}
					Log.d("UltimosServicios totalDia", "fecha: " + fechaAnterior + ", " + sumaDia + ", " + this.cuentaServicios);
					recogida.setVia(" - " + StringUtils.leftPad(String.valueOf(this.cuentaServicios), 3, "0"));
					this.cuentaServicios = 0;
					if (fechaAnterior.equals("")) {
						final UltimoServicio primerUltimoServicio = new UltimoServicio(
								"Tdia-", fecha, Double.toString(sumaDia), recogida);
					}

					final UltimoServicio cambiado = new UltimoServicio("Tdia-", fechaAnterior, Double.toString(sumaDia), recogida);

					this.resumendiarios.add(cambiado);

					sumaTotal += sumaDia; // dejo la suma del día para el total.
					sumaDia = importeCarrera;
				} else {
					this.cuentaServicios++;
					sumaDia += importeCarrera; // sumo hasta que no cambie la
												// fecha.
					Log.d("UltimosServicios ", "fecha: " + fecha + ", " + sumaDia);
				}

				contador++;
				fechaAnterior = fecha;
			}
		}
		final Recogida recogida = new Recogida();
		recogida.setNumero("");
		// quitar el total que ya esta en la lista tl.
		this.cuentaServicios = this.tl.size() - 1;
		recogida.setVia(" - " + StringUtils.leftPad(String.valueOf(this.cuentaServicios), 3, "0"));
		this.cuentaServicios = 0;
		final String totalHastaAhora = "a " + diaMesAnyAhora();
		final String importeAcumulado = Double.toString(sumaTotal);
		final UltimoServicio totalUltimoServicio = new UltimoServicio("TOTAL", totalHastaAhora, importeAcumulado, recogida);
		this.resumendiarios.add(totalUltimoServicio);
	}

	/**
	 * Llamada al volver de una actividad lanzada
	 */
	@Override
	protected void onActivityResult(int iRequest, int iResult, Intent iData) {
		// The checks run in this order. A running a dedo service wins over a pending service,
		// which wins over a parada, and each of these closes with RESULT_FIRST_USER. Only the
		// final branch may keep the screen open.
		if (getEstadoTaxiController().isServicioADedo()) {
			cambioEstadoTaximetro();
		} else if (this.getServicio() != null) {
			aceptarServicio();
		} else if (getEstadoTaxiController().isUbicableParada()) {
			aceptarParada();
		} else {
			actualizarEstado();
		}
	}

	/**
	 * URL de ayuda
	 */
	@Override
	protected String getUrlAyuda() {
		return "ultimosservicios";
	}

	/**
	 * click en elemento del listado
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int posicion,
							long id) {
		// Summary and total rows have no destino. Clicks open the detail screen only while
		// per-service rows are shown.
		if (this.detalle) {
			mostrarServicio(this.adaptador
					.getUltimosServicios().get(posicion));
		}
	}

	/**
	 * Manejador del teclado
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retorno = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			setResult(RESULT_OK);
			finish();
			// Returning false after finish() skips the default back handling.
			retorno = false;
			break;
		}

		return ((retorno) ? super.onKeyDown(keyCode, event) : false);
	}

	/**
	 * Lanza el activity para mostrar un servicio
	 *
	 * @param servicio
	 */
	private void mostrarServicio(UltimoServicio servicio) {
		// Total rows ("TOTAL", "TOTAL a ") are never opened. A "Tdia-" row is kept out by the
		// detalle check in onItemClick, not here.
		if (!servicio.getIdServicio().contains("TOTAL")) {
			// Si es el total no hacemos nada
			final Lugar recogida = servicio.getRecogida();
			final Lugar destino = servicio.getDestino();

			final Intent intent = new Intent(this, MostrarServicio.class);
			intent.putExtra("IDSERVICIO", servicio.getIdServicio());
			intent.putExtra("IDSQLITE", servicio.getIdSQLite());
			intent.putExtra("PINPAD", servicio.getdatosPINPADTj());
			Log.w("UltimosServicios", "para mostrarservicio idservicio: " + servicio.getIdSQLite());
			intent.putExtra("RECOGIDA.SITIO", recogida.getSitioInteres());
			intent.putExtra("RECOGIDA.DIRECCION",
					recogida.getVia() + " " + recogida.getNumero() + " "
							+ recogida.getPiso());
			intent.putExtra("RECOGIDA.POBLACION", recogida.getPoblacion());
			intent.putExtra("RECOGIDA.OBSERVACIONES",
					recogida.getObservaciones());

			intent.putExtra("DESTINO.SITIO", destino.getSitioInteres());
			// A destination via that is empty, starts with "0" or contains "null" is not used as
			// an address. In that case the a dedo via/number copied into the row is tried. If
			// neither qualifies, no DESTINO.DIRECCION extra is sent.
			if (destino.getVia() != null && !destino.getVia().equals("") && !destino.getVia().startsWith("0") && !destino.getVia().contains("null")) {
				intent.putExtra("DESTINO.DIRECCION", destino.getVia() + " "
						+ destino.getNumero() + " " + destino.getPiso());
				intent.putExtra("DESTINO.POBLACION", destino.getPoblacion());
			} else if (servicio.getVia() != null && !servicio.getVia().equals("null")) {
				intent.putExtra("DESTINO.DIRECCION",
						servicio.getVia() + " " + servicio.getNumeroVia());
				intent.putExtra("DESTINO.POBLACION", servicio.getPoblacion());
			}

			intent.putExtra("DESTINO.OBSERVACIONES",
					destino.getObservaciones());
			setResult(RESULT_OK, intent);
			startActivityForResult(intent, INTENT_MOSTRAR_SERVICIO);
		}
	}

	/**
	 * Actualiza el estado del taximetro, por ejemplo despues de facturar o al
	 * volver de activities que pueden modificarlo
	 */
	@Override
	public void actualizarEstado() {
		// Sanction or disconnection returns RESULT_OK. Busy taximeter states return
		// RESULT_FIRST_USER. Any other state stays here and refreshes the header and footer.
		if (getEstadoTaxiController().isSancionado()
				|| getEstadoTaxiController().isDesconectado()) {
			setResult(RESULT_OK);
			finish();
		} else if (getEstadoTaxiController().isServicioADedo()
				|| getEstadoTaxiController().isDespachado()
				|| getEstadoTaxiController().isEnItinerancia()
				|| getEstadoTaxiController().isOcupado()) {
			setResult(RESULT_FIRST_USER);
			finish();
		} else {
			configureCabeceraPie();
		}
	}

	/**
	 * Evalua la respuesta a una solicitud de estado del taxímetro; si no es
	 * "1" se cierra la actividad
	 */
	@Override
	public void consultarEstadoTaximetro(String estado) {
		// Any state other than "1" closes the screen with RESULT_FIRST_USER.
		if (!estado.equals(Taximetro.ESTADO_LIBRE)) {
			setResult(RESULT_FIRST_USER);
			finish();
		}
	}

	/**
	 * Notifica servicio aceptado; se cierra la actividad
	 */
	@Override
	public void aceptarServicio() {
		setResult(RESULT_FIRST_USER);
		finish();
	}

	/**
	 * Notifica posibilidad de ubicar parada; se cierra la actividad
	 */
	@Override
	public void aceptarParada() {
		setResult(RESULT_FIRST_USER);
		finish();
	}

	/**
	 * Cambio de estado del taxímetro; se cierra la actividad
	 */
	@Override
	public void cambioEstadoTaximetro() {
		setResult(RESULT_FIRST_USER);
		finish();
	}

	/**
	 * Inicia el display y llama a {@link RecargarUltimosServiciosTask} para
	 * obtener los datos
	 */
	private void configureDisplay() {
		configureCabeceraPie();
		// Avoids starting a second load while one is running.
		if (!isRunningTask()) {
			runTask(new RecargarUltimosServiciosTask());
		}
	}

	/**
	 * Configura los buttons de la zona de filtros, deshabilitados hasta
	 * cargar los datos
	 */
	private void configureButtons() {
		findViewById(R.id.btnVolver).setOnClickListener(this);

		this.btnFiltroAbonados.setOnClickListener(this);
		this.btnBorrar.setOnClickListener(this);
		this.btnDiarioCompleto.setOnClickListener(this);
		// Both stay disabled until onPostExecute has filled tl.
		this.btnFiltroAbonados.setEnabled(false);
		this.btnDiarioCompleto.setEnabled(false);
	}

	/**
	 * Configura efectos de los buttons
	 */
	private void configureEffects() {
		getActivityController().buttonEffect(findViewById(R.id.btnVolver));
	}

	public String diaMesAnyAhora() {
		final Date ahora = new Date();
		// The date is "dd/MM/yyyy". Its first five characters fall into the same day grouping as
		// service rows.
		final SimpleDateFormat ddmmaa = new SimpleDateFormat("dd/MM/yyyy");
		return ddmmaa.format(ahora);
	}

	/**
	 * Se encarga de cargar la lista de ultimos servicios de esta app
	 */
	public class RecargarUltimosServiciosTask
			extends AsyncTask<String, String, String> {

		private ListView lstOpciones;

		/**
		 * Obtiene los datos
		 */
		@Override
		protected String doInBackground(String... parametros) {
			UltimosServicios.this.btnFiltroAbonados.setEnabled(false);
			UltimosServicios.this.btnDiarioCompleto.setEnabled(false);

			this.lstOpciones = (ListView) findViewById(R.id.lstServicios);
			UltimosServicios.this.tl = new ArrayList<UltimoServicio>();
			// servicios sqlite, pero para servicios propios en alta conectada
			obtenerServiciosPesistenciaTablet();
			return null;
		}

		/**
		 * Obtiene servicios a través del coreconnector, consulta de servicios
		 * del sistema. evito esta opción por el momento.
		 */
		private void obtenerServiciosPersistenciaSistema() {

			final Map<String, Object> respuestaMap = getCoreConnector().listarUltimosServicios();

			final List<Map<String, Object>> ultimosServiciosMap = (List<Map<String, Object>>) respuestaMap
					.get("SERVICIO");// traemos el listado de servicios.

			if (ultimosServiciosMap != null
					&& respuestaMap.get("RET").equals("OK")) {

				double total = 0.0;

				final Iterator<Map<String, Object>> iterator = ultimosServiciosMap
						.iterator();
				while (iterator.hasNext()) {
					final Map<String, Object> iteratorElement = iterator.next();

					final UltimoServicio ultimoServicio = new UltimoServicio(
							iteratorElement);

					// procesar el importe para el total
					total += Double.parseDouble(ultimoServicio.getTotal()
							.replace(",", "."));

					UltimosServicios.this.tl.add(ultimoServicio);
				}
				// The while loop has exhausted the iterator, so this block always runs.
				if (!iterator.hasNext()) { // fin lista
					Log.d("UltimoServicio", "finalizado el iterator fin lista");
					// añadiendo el total
					final Recogida recogida = new Recogida();
					// The empty number keeps a 0 from being shown for the total row.
					recogida.setNumero(""); // para que no agarre un caracter
											// cero y me diga numero 0
											// insistentemente.
					final String totalHastaAhora = diaMesAnyAhora();

					final String importeAcumulado = Double.toString(total);
					final UltimoServicio totalUltimoServicio = new UltimoServicio(
							"TOTAL", totalHastaAhora, importeAcumulado, recogida);

					UltimosServicios.this.tl.add(totalUltimoServicio);
					UltimosServicios.this.completo = UltimosServicios.this.tl;
					generarResumenDiario2();
				}
			}

		}

		/**
		 * Obtiene el listado de servicios desde la persistencia sqlite(evita
		 * pasar por la instalación) todos a excepción del servicio a dedo ahora
		 * en curso.
		 */
		private boolean obtenerServiciosPesistenciaTablet() {
			final List<Entity> listaServicios = TaxiApplication.getWorkspace()
					.getEntities("servicio", null, null);
			UltimoServicio eleServicioUltimoServicio = null;
			double total = 0.0;
			if (!listaServicios.isEmpty()) {
				Log.d("UltimosServicios", "PM cantidad de servicios en sqlite:" + listaServicios.size());
				int contadorTodos = 1;
				int contador = 1;// numero (numero sin turno) del servicio

				for (final Entity elemento : listaServicios) {
					final Servicio elementoServicio = (Servicio) elemento;
					Log.d("UltimosServicios", "servicio id:" + elementoServicio.getNumeroServicio()+"contador: "+contador);
					// Only services with a fechaFinal and a non-zero total are listed and summed.
					// Services without them only reach the logging branch.
					if ((elementoServicio.getFechaFinal() != null && (elementoServicio.getTotal() != 0))) {
						Log.d("UltimosServicios", "servicio id:" + elementoServicio.getNumeroServicio() + ", " + elementoServicio.getFechaFinal().toString());

						// para arreglar el tema de servicios que vienen con id 0 por pinpad.
						// saber el cuantos servicios por dia y por turno hemos tenido.
						// Estos números sirven para los ultimos servicios.
						calcularNumeroSegunTurno(elementoServicio);

						// A service number of "0" is replaced by its position within its turno.
						// Example: turnos 3, 3, 4 give 1, 2, 1.
						if (elementoServicio.getNumeroServicio().equals(EstadoTaxiController.NUMERO_SERVICIO_A_DEDO)) {
							elementoServicio.setNumeroServicio(""+ contadorTurno);
						}

						eleServicioUltimoServicio = new UltimoServicio(elementoServicio);
						final String remplazarComa = eleServicioUltimoServicio
								.getTotal().replace(",", ".");

						total += Double.parseDouble(remplazarComa);

						tl.add(eleServicioUltimoServicio);
					} else { // procesar a dedo el total
						if (elementoServicio.getNumeroServicio().equals(EstadoTaxiController.NUMERO_SERVICIO_A_DEDO) && (elementoServicio.getFechaFinal() != null && (elementoServicio.getTotal() != 0))) {
							eleServicioUltimoServicio = new UltimoServicio(elementoServicio);
							eleServicioUltimoServicio.setIdServicio(""+ elementoServicio.getNumero().intValue());
							eleServicioUltimoServicio.setFechaHora(elementoServicio.getFechaInicio());
							final String remplazarComa = eleServicioUltimoServicio.getTotal();
							total += Double.parseDouble(remplazarComa.replace(",", "."));
							calcularNumeroSegunTurno(elementoServicio);
							tl.add(eleServicioUltimoServicio);
						}
						try {
							Log.d("UltimosServicios", "fechafinal==null  servicio id:" + elementoServicio.getNumeroServicio() + "a dedo, id: " + elementoServicio.getNumero() + "," + elementoServicio.getCarrera() + ", " + elementoServicio.getSuplementos() + ","+ elementoServicio.getTextoBox());
						} catch (final Exception e) {
						}
					}
					if (listaServicios.size() == contadorTodos) {//solo si llega al último.
						// This runs on the last entity only, once every row is in tl. The list is
						// reversed before the total row is appended, so the total always stays the
						// last element, which generarResumenDiario2 and the count above rely on.
						Collections.reverse(UltimosServicios.this.tl);
						Log.d("UltimoServicio", "finalizado el iterator fin lista");
						final Recogida recogida = new Recogida();
						recogida.setNumero(""); // para que no agarre un caracter
												// cero y me diga numero 0
												// insistentemente.

						final String importeAcumulado = Double.toString(total);
						final UltimoServicio totalUltimoServicio = new UltimoServicio("TOTAL a ", diaMesAnyAhora(), importeAcumulado, recogida);

						UltimosServicios.this.tl.add(totalUltimoServicio);
						UltimosServicios.this.completo = UltimosServicios.this.tl;
						generarResumenDiario2();
					}
					if ((elementoServicio.getFechaFinal() != null && (elementoServicio.getTotal() != 0))) {
						contador++;
					}
					contadorTodos++;// siempre numero de items.
				} // fin for
			}// fin if

			if (UltimosServicios.this.tl != null && UltimosServicios.this.tl.size() > 0) {
				return true;
			}
			return false;
		}// fin funcion

		/**
		 * Consecutive services with the same turno number get increasing counters, and a different
		 * turno restarts at 1. State lives in activity fields, so it carries over between calls.
		 */
		private int calcularNumeroSegunTurno(final Servicio item) {
			// numero correlativo dentro del turno
			final int turnoServicioActual = item.getTurno().getNumero().intValue();
			if (turnoServicioActual == UltimosServicios.this.turnoServicioAnterior) {
				UltimosServicios.this.contadorTurno++;
			} else {
				UltimosServicios.this.contadorTurno = 1;
			}
			UltimosServicios.this.turnoServicioAnterior = turnoServicioActual;
			return UltimosServicios.this.contadorTurno;
		}

		/**
		 * Inicia
		 */
		@Override
		protected void onPostExecute(String resultado) {
			if (adaptador == null) {
				adaptador = new AdaptadorUltimosServicios(UltimosServicios.this);
				this.lstOpciones.setAdapter(adaptador);
				this.lstOpciones.setOnItemClickListener(UltimosServicios.this);
			}
			adaptador.setUltimosServicio(tl); // En realidad sera un listado de
											// servicios sqlite.
			this.lstOpciones.invalidate();

			// activar
			UltimosServicios.this.btnFiltroAbonados.setEnabled(true);
			UltimosServicios.this.btnDiarioCompleto.setEnabled(true);

			// Finaliza diálogo
			hideDialog();
			endTask();
		}// fin onPostExecute
	}// fin clase

	/**
	 * Clase para definir los ultimos servicios
	 */
	public class UltimoServicio {

		private String idServicio;


		private String abonado = ""; // inicializado a vacío

		private String fechaHora;

		private String total;

		private Lugar recogida;

		private Lugar destino;

		private int idSQLite;

		private String datosPINPADTj;

		// específico para servicio a dedo o usuario sin localizar.
		private String via;

		private String numeroVia;

		private String poblacion;

		public UltimoServicio(Servicio servicio) {
			// The PINPAD extra passed to MostrarServicio comes from getMotivoAnulacion().
			this.datosPINPADTj = servicio.getMotivoAnulacion();

			this.idSQLite = servicio.getId();
			this.idServicio = servicio.getNumeroServicio();

			this.abonado = servicio.getAbonado();

			final Date fechaFinal = servicio.getFechaFinal();
			this.fechaHora = fechaFinal != null ? StringFormater.format(
					fechaFinal, "dd/MM HH:mm") : "";
			// Only an abonado longer than one character is appended. The map constructor's default
			// "N" is not shown, but it still counts as abonado in soloAbonados.
			if (this.abonado != null && this.abonado.length() > 1) {
				this.fechaHora += " AB: " + this.abonado; // colocando el literal
															// abonado para que
															// no se entienda
															// como fecha ;)

			}
			this.total = StringFormater.format(servicio.getTotal(), "#####.##");

			this.recogida = servicio.getRecogida();
			// se mete el primer destino como destino
			Lugar eledest = null;
			// Only the first destination is kept. Without one, an empty Destino is used, and via,
			// number and poblacion are copied for the fallback in mostrarServicio.
			if (servicio.getDestinos().size() > 0) {
				Log.w("UltimosServicio", "tenemos destino s");
				eledest = (Lugar) servicio.getDestinos().get(0);
			}

			if (eledest != null && servicio.getDestinos().size() > 0) {
				this.destino = eledest;
			} else {
				this.destino = new Destino();
				// zona para servicio a dedo problema con via y numero.
				// para servicios a dedo usamos via y número donde
				// directamente estaba todo, por lo tanto así...
				this.via = servicio.getVia();
				this.numeroVia = servicio.getNumeroVia();
				this.poblacion = servicio.getPoblacion();
			}
		}

		/**
		 * Used for total and day-summary rows. It leaves destino null and abonado "".
		 */
		public UltimoServicio(String idServicio, String fechaHora,
				String total, Recogida recogida) {
			super();
			this.idServicio = idServicio;
			this.fechaHora = fechaHora;
			this.total = StringFormater.format(total, "#####.##");
			this.recogida = recogida;
		}

		public UltimoServicio(String idServicio, String abonado,
				String fechaHora, String total) {
			super();

			Log.w("UltimosServicios", "id, ab" + idServicio + ", " + abonado);
			this.idServicio = idServicio;

			this.abonado = abonado;

			final Date temporal = EntityUtils.parseStringToDate(fechaHora);
			Log.w("UltimosServicios", "fecha toString:" + temporal);

			this.fechaHora = temporal != null ? StringFormater.format(temporal,
					"dd/MM HH:mm") : "";
			if (this.abonado != null && this.abonado.length() > 1) {
				this.fechaHora += " AB: " + this.abonado; // colocando el
															// literal abonado
															// para que no se
															// entienda como
															// fecha ;)
			}
			this.total = StringFormater.format(total, "#####.##");
		}

		/**
		 * Constructor con Map
		 *
		 * @param map
		 */
		public UltimoServicio(Map<String, Object> map) {
			// A missing ABONADO or a single space becomes "N". Missing id, date or amount become
			// "N/I". EntityUtils then decides what "N/I" turns into as a date.
			this(map.get("IDSERVICIO") == null ? "N/I" : map.get("IDSERVICIO")
					.toString(),
					map.get("ABONADO") != null && !" ".equals(map.get("ABONADO")) ? map
							.get("ABONADO").toString() : "N",
					map.get("RECOGIDA.FECHAHORA") == null ? "N/I"
							: map.get("RECOGIDA.FECHAHORA").toString(),
					map.get("IMPORTE") != null ? map.get("IMPORTE").toString()
							: "N/I");

			this.recogida = new Recogida();
			this.recogida.setMap(map);

			this.destino = new Destino();
			this.destino.setMap(map);
		}

		public void setDatosPINPADTj(String string) {
			this.datosPINPADTj = string;
		}

		public String getdatosPINPADTj() {
			return this.datosPINPADTj;
		}

		public void setIdSQLite(int i) {
			this.idSQLite = i;
		}

		public int getIdSQLite() {
			return this.idSQLite;
		}

		/**
		 * @param idServicio
		 *            the idServicio to set
		 */
		public void setIdServicio(String idServicio) {
			this.idServicio = idServicio;
		}

		/**
		 * @return the idServicio
		 */
		public String getIdServicio() {
			return this.idServicio;
		}

		public String getAbonado() {
			return this.abonado;
		}

		/**
		 * @param fechaHora
		 *            the fechaHora to set
		 */
		public void setFechaHora(Date fechaHora) {
			this.fechaHora = fechaHora == null ? "" : StringFormater.format(
					fechaHora, "dd/MM HH:mm");
		}

		/**
		 * @return the fechaHora
		 */
		public String getFechaHora() {
			return this.fechaHora;
		}

		/**
		 * @param total
		 *            the total to set
		 */
		public void setTotal(Double total) {
			this.total = StringFormater.format(total, "#####.##");
		}

		/**
		 * @return the total
		 */
		public String getTotal() {
			return this.total;
		}

		/**
		 * @return the recogida
		 */
		public Lugar getRecogida() {
			return this.recogida;
		}

		/**
		 * @return the destino
		 */
		public Lugar getDestino() {
			return this.destino;
		}

		/**
		 * Obtiene la vía cuando es un servicio sin localizar usuario (destino).
		 */
		public String getVia() {
			return this.via;

		}

		/**
		 * Obtiene el número de la vía si es un servicio a dedo.
		 */
		public String getNumeroVia() {
			return this.numeroVia;
		}

		/**
		 * Obtiene la población si es un servicio a dedo.
		 */
		public String getPoblacion() {
			return this.poblacion;
		}
	}// fin clase

	/**
	 * Adaptador para el listado de ultimos servicios
	 */
	class AdaptadorUltimosServicios extends BaseAdapter {

		private List<UltimoServicio> ultimosServicios = null;

		private Activity context;

		/**
		 * Constructor
		 *
		 * @param context
		 *            Activity
		 */
		AdaptadorUltimosServicios(Activity context) {
			super();

			this.context = context;
			this.ultimosServicios = new ArrayList<UltimoServicio>();
		}

		@Override
		public int getCount() {
			return getUltimosServicios().size();
		}

		@Override
		public Object getItem(int posicion) {
			return getUltimosServicios().get(posicion);
		}

		@Override
		public long getItemId(int posicion) {
			return posicion;
		}

		@Override
		public View getView(int posicion, View contentView, ViewGroup parent) {
			// Se infla un view nuevo
			final View item = this.context.getLayoutInflater().inflate(
					R.layout.listitem_ultimos_servicios, null);

			// Alterna colores fila
			item.setBackgroundColor(posicion % 2 == 0 ? Color.DKGRAY
					: Color.BLACK);

			// Recupera servicio de la lista
			final UltimoServicio servicio = getUltimosServicios()
					.get(posicion);

			// Se rellena el lblIdServicio
			final TextView lblIdServicio = (TextView) item
					.findViewById(R.id.servicio_idservicio);
			lblIdServicio.setText(servicio.getIdServicio());

			// Se rellena el lblFechaHora
			final TextView lblFechaHora = (TextView) item
					.findViewById(R.id.servicio_fechahora);
			lblFechaHora.setText(servicio.getFechaHora());

			// Se rellena el lblTotal
			final TextView lblTotal = (TextView) item
					.findViewById(R.id.servicio_total);
			lblTotal.setText(servicio.getTotal());

			// Se rellena el lblRecogida
			final TextView lblRecogida = (TextView) item
					.findViewById(R.id.servicio_recogida);
			lblRecogida.setText(servicio.getRecogida().toTicket());

			return item;
		}

		/**
		 * @return the ultimosServicios
		 */
		public List<UltimoServicio> getUltimosServicios() {
			return this.ultimosServicios;
		}

		/**
		 * @param ultimosServicios
		 *            the ultimosServicios to set
		 */
		public void setUltimosServicio(List<UltimoServicio> ultimosServicios) {
			// Copies the entries into the adapter's own list. Clearing or filtering the display
			// later never changes tl.
			this.ultimosServicios.clear();
			this.ultimosServicios.addAll(ultimosServicios);

			notifyDataSetChanged();
		}

		/**
		 * Vacía el listado mostrado.
		 */
		public void borradoServiciosHastaHahora() {
			// Only the displayed rows are cleared. tl is untouched, so sinFiltros brings them
			// back.
			this.ultimosServicios.clear();
			notifyDataSetChanged();
		}

		/**
		 *  método para procesar los abonados.
		 */
		public void soloAbonados() {
			final List<UltimoServicio> serviciosAbonados = new ArrayList<UltimoServicio>();
			double total = 0.0;
			for (final UltimoServicio el : UltimosServicios.this.tl) {
				// Only a non-null, non-empty abonado counts, so total rows (abonado "") drop out
				// on their own. Rows whose Servicio had a null abonado appear in neither this
				// filter nor noAbonados.
				if (el.getAbonado() != null && !el.getAbonado().equals("")) {
					serviciosAbonados.add(el);
					total += Double.parseDouble(el.getTotal().replace(",", "."));
				}

			}
			Log.d("UltimoServicio", "agregar total abonados");
			// añadiendo el total
			final Recogida recogida = new Recogida();
			recogida.setNumero(""); // para que no agarre un caracter
									// cero y me diga numero 0
									// insistentemente.

			final UltimoServicio totalUltimoServicio = new UltimoServicio("TOTAL a ", diaMesAnyAhora(), Double.toString(total), recogida);

			serviciosAbonados.add(totalUltimoServicio);

			// actualiza el listado.
			setUltimosServicio(serviciosAbonados);
		}

		public void noAbonados() {
			final List<UltimoServicio> noAbonados = new ArrayList<UltimoServicio>();
			double total = 0.0;
			for (final UltimoServicio el : UltimosServicios.this.tl) {

				if (el.getAbonado() != null && el.getAbonado().equals("")) {
					// The total rows built by the four-argument constructor keep the field default
					// abonado = "", so they would match the empty-abonado test. This prefix check
					// keeps "TOTAL" and "TOTAL a " rows out of the sum.
					if (el.getIdServicio().startsWith("TOTAL")) {
						continue;
					}
					noAbonados.add(el);
					total += Double.parseDouble(el.getTotal().replace(",", "."));
				}
			}
			Log.d("UltimoServicio", "agregar total no abonados");
			// añadiendo el total
			final Recogida recogida = new Recogida();
			recogida.setNumero(""); // para que no agarre un caracter
									// cero y me diga numero 0
									// insistentemente.

			final UltimoServicio totalUltimoServicio = new UltimoServicio("TOTAL a ", diaMesAnyAhora(), Double.toString(total), recogida);

			noAbonados.add(totalUltimoServicio);

			// actualiza el listado.
			setUltimosServicio(noAbonados);

		}

		public void sinFiltros() {
			setUltimosServicio(UltimosServicios.this.tl);
		}
	} // fin clase AdaptadorUltimosServicios extends BaseAdapter
}// fin UltimosServicios
