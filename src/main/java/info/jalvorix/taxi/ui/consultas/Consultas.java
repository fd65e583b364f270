/*
 * Menu activity that sends the driver to the information, messages, completed services, shifts and
 * help screens, and closes or refreshes itself according to the taxi state. Each button press
 * disables the buttons first. Child screens started with startActivityForResult come back through
 * onActivityResult, which either closes this screen with RESULT_FIRST_USER, closes it with
 * RESULT_OK through actualizarEstado, or redraws the header and footer, and then re-enables the
 * buttons. onResume also closes the menu when the taxi is in service but not settled as occupied.
 * finDia builds an end-of-day ticket from the current shift totals and prints it.
 */
package info.jalvorix.taxi.ui.consultas;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.TaxiApplication;
import info.jalvorix.taxi.persist.BeanEstado;
import info.jalvorix.taxi.persist.BeanEstadoUtilLog;
import info.jalvorix.taxi.persist.BeanFlota;
import info.jalvorix.taxi.persist.Entity;
import info.jalvorix.taxi.persist.agenda.Servicio;
import info.jalvorix.taxi.persist.aplicacion.VariablesAplicacion;
import info.jalvorix.taxi.persist.misc.Recogida;
import info.jalvorix.taxi.ui.BaseActivity;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.print.PrinterManager;
import info.jalvorix.taxi.util.print.TiraTicketDocument;
import info.jalvorix.taxi.util.text.StringFormater;

import java.util.ArrayList;
import java.util.List;

public class Consultas extends BaseActivity {

	/**
	 * Request codes for the child screens. onActivityResult never reads requestCode, so the
	 * messages screen sharing INTENT_INFORMACION with the information screen changes nothing.
	 */
	private static final int INTENT_ULTIMOS_SERVICIOS = 2;
	private static final int INTENT_TURNOS_SERVICIOS = 3;
	private static final int INTENT_INFORMACION = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		if (getAplicacion().isDebug()) {
			setContentView(R.layout.consultas);
		} else {
			setContentView(R.layout.consultas);
		}
		// These run after setContentView because findViewById only finds views in the layout that
		// is already inflated.
		configureDisplay();
		configureButtons();
		configureEffects();
		setEnabledButtons(true);

	}

	public void onClick(View v) {
		// Disabling the buttons first stops a second tap from opening a second screen; a branch
		// that starts no child has to re-enable them itself.
		setEnabledButtons(false);
		switch (v.getId()) {
		case R.id.btnAyuda:
			visualizarUrl(0, "http://tutorial.taxiapp.example/index.html", 102);
			break;
		case R.id.btnInformacion:
			informacion();
			break;
		case R.id.btnMensajes:
			// Las flotas 1, 98 y 99 abren la pantalla de mensajes; el resto
			// solo muestra el último mensaje recibido
			if (BeanFlota.getCodFlota() == 98 || BeanFlota.getCodFlota() == 99
					|| BeanFlota.getCodFlota() == 1) {
				Intent i = new Intent(this, Mensajes.class);
				setResult(Activity.RESULT_OK, i);
				BeanEstadoUtilLog.setIdEstadoTablet(16);
				startActivityForResult(i, INTENT_INFORMACION);
			} else {
				// Any other fleet code shows the body of the last stored message as a long toast,
				// then sets the unread flag to "NO".
				String ultMens = getBusinessBroker().getUltimoMensaje()
						.getCuerpo();
				Toast.makeText(getAplicacion().getApplicationContext(),
						ultMens + "  App en: taxiapp.example", Toast.LENGTH_LONG)
						.show();
				getAplicacion().getPreferencias().setNUEVO_MENSAJE_SIN_LEER("NO");
			}
			// This runs on both branches. On the Mensajes path, onActivityResult re-enables the
			// buttons again when that screen returns.
			setEnabledButtons(true);
			break;
		case R.id.btnServiciosRealizados:
			ultimosServicios();
			break;
		case R.id.btnTurnos:
			turnosServicios();
			break;
		case R.id.btnVolver:
			volver();
			break;
		}
	}

	private void volver() {
		setResult(Activity.RESULT_OK);
		finish();
	}

	protected void onResume() {
		super.onResume();

		Log.i("Consultas",
				"SCI Consultas.onResume() control vuelta de reposo pantalla"
						+ BeanEstado.isOcupadoCobrarEnlittle() + ", "
						+ getAplicacion().hasLiteTaximeterConnected());
		// This closes the menu when a service is in progress and BeanEstado is not occupied or is
		// changing between free and occupied. For example, with isEnServicio true, isOcupado true
		// and isCambiandoALibre true, the menu still closes.
		if (getEstadoTaxiController().isEnServicio()
				&& (!BeanEstado.isOcupado() || BeanEstado.isCambiandoALibre() || BeanEstado
						.isCambiandoAOcupado())) {
			volver();

		}
	}

	private void informacion() {
		Log.d("Consultas", "informacion() ");
		Intent i = new Intent(this, Informaciones.class);
		// This only stages a result for this activity's own caller. Every path that finishes this
		// screen calls setResult again first.
		setResult(Activity.RESULT_OK, i);
		BeanEstadoUtilLog.setIdEstadoTablet(BeanEstadoUtilLog.PANTALLA_INFORMACION);
		startActivityForResult(i, INTENT_INFORMACION);
	}

	/**
	 * Reads "servicio" entities with the filter "id_turno =%" and a null argument, logs each
	 * service number and pickup street, and returns the list unchanged. Each element is cast to
	 * Servicio and getRecogida().getVia() is called on it, so every element must be a Servicio
	 * with a non-null Recogida.
	 */
	public List<Entity> obtenerEntitiesServicios() {
		List<Entity> listaServicios = TaxiApplication.getWorkspace()
				.getEntities("servicio", "id_turno =%", null);
		if (!listaServicios.isEmpty()) {
			Log.d("Consultas", "PM " + listaServicios.size());
			for (Entity elemento : listaServicios) {
				Servicio elementoServicio = (Servicio) elemento;
				String numero = elementoServicio.getNumeroServicio();
				Recogida direccion = elementoServicio.getRecogida();

				Log.d("Consultas", "PM servicio, direccion " + numero + ", "
						+ direccion.getVia());
			}
		} else
			Log.d("Consultas", "PM servicios en caché 0");

		return listaServicios;
	}

	protected String getUrlAyuda() {
		return "consultas";
	}

	private void setEnabledButtons(boolean enabled) {

		findViewById(R.id.btnInformacion).setEnabled(enabled);
		findViewById(R.id.btnMensajes).setEnabled(enabled);
		findViewById(R.id.btnServiciosRealizados).setEnabled(enabled);
		findViewById(R.id.btnAyuda).setEnabled(enabled);
		findViewById(R.id.btnVolver).setEnabled(enabled);

	}

	/********************************/
	/* Métodos correspondientes a la visualización */
	/********************************/

	/**
	 * configuramos la cabecera y el pie de la pantalla
	 */
	private void configureDisplay() {
		configureCabeceraPie();
	}

	private void configureButtons() {
		findViewById(R.id.btnInformacion).setOnClickListener(this);
		findViewById(R.id.btnMensajes).setOnClickListener(this);
		findViewById(R.id.btnServiciosRealizados).setOnClickListener(this);
		findViewById(R.id.btnAyuda).setOnClickListener(this);
		// btnTurnos puede no estar en el layout
		try{
		findViewById(R.id.btnTurnos).setOnClickListener(this);
			}
		catch (Exception e){}
		findViewById(R.id.btnVolver).setOnClickListener(this);
	}

	private void configureEffects() {
		getActivityController().buttonEffect(findViewById(R.id.btnInformacion));
		getActivityController().buttonEffect(findViewById(R.id.btnMensajes));
		getActivityController().buttonEffect(findViewById(R.id.btnServiciosRealizados));
		getActivityController().buttonEffect(findViewById(R.id.btnAyuda));
		try{
		getActivityController().buttonEffect(findViewById(R.id.btnTurnos));}
		catch (Exception e){}
		getActivityController().buttonEffect(findViewById(R.id.btnVolver));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Order matters: isServicioADedo wins over an assigned service, which wins over a stand;
		// each of these closes with RESULT_FIRST_USER, and only when none applies is the state refreshed.
		if (getEstadoTaxiController().isServicioADedo()) {
			cambioEstadoTaximetro();
		} else {
			if (getServicio() != null) {
				aceptarServicio();
			} else if (getEstadoTaxiController().isUbicableParada()) {
				aceptarParada();
			} else {
				actualizarEstado();
			}
		}
		// This runs on every path, including those that have just called finish(); finish only
		// schedules the close.
		setEnabledButtons(true);
	}

	/**
	 * When salirOpcion() is true the menu closes with RESULT_OK. Otherwise only the header and
	 * footer are redrawn to show the new state.
	 */
	public void actualizarEstado() {
		Log.i("Consultas", "consultas actualizarEstado()");
		if (salirOpcion()) {
			setResult(Activity.RESULT_OK);
			finish();
		} else {
			configureCabeceraPie();
		}
	}

	/**
	 * Here taximeter messages are only logged. Informaciones may close itself on the same
	 * callback.
	 */
	public void mensajeTaximetro(String data) {
		Log.i("Consultas", "consultas mensajeTaximetro() " + data);
	}

	/**
	 * RESULT_FIRST_USER (1) differs from RESULT_OK (-1), so the caller can tell these exits apart from a
	 * plain return.
	 */
	public void aceptarServicio() {
		setResult(RESULT_FIRST_USER);
		finish();
	}

	public void aceptarParada() {
		setResult(RESULT_FIRST_USER);
		finish();
	}

	/**
	 * Reached from onActivityResult when isServicioADedo is true, before the service and stand
	 * checks are made.
	 */
	public void cambioEstadoTaximetro() {
		Log.i("Consultas", "consultas conbioEstadoTaximetro()");
		setResult(RESULT_FIRST_USER);
		finish();
	}

	private void ultimosServicios() {
		Intent i = new Intent(this, UltimosServicios.class);
		setResult(Activity.RESULT_OK, i);
		startActivityForResult(i, INTENT_ULTIMOS_SERVICIOS);
	}

	private void turnosServicios() {
		Intent i = new Intent(this, TurnosServicios.class);
		setResult(Activity.RESULT_OK, i);
		startActivityForResult(i, INTENT_TURNOS_SERVICIOS);
	}

	/**
	 * Builds the ticket lines, calls prepare, then renders them with toString(printerType) and
	 * sends the text to the configured printer. When getVisualizarImpresion is true the text goes
	 * through a new PrinterManager; otherwise it goes through imprimir. The buttons are re-enabled
	 * afterwards.
	 */
	protected void finDia() {
		VariablesAplicacion va = getBusinessBroker().getVariablesAplicacion();
		TiraTicketDocument tira = new TiraTicketDocument(crearFinDia());
		tira.prepare();
		String printerType = va.getPrinterType();
		String printer = va.getPrinter();
		PrinterManager pm = new PrinterManager(this);
		if (va.getVisualizarImpresion()) {
			pm.imprimir(getString(R.string.servicios_realizados),
					tira.toString(printerType), printer);
		} else {
			imprimir(getString(R.string.servicios_realizados),
					tira.toString(printerType), printer);
		}

		setEnabledButtons(true);
	}

	/**
	 * The lines are laid out for a 24-column ticket: titles are centred in 24 characters. The
	 * header gives shift number, start and end times, user, taxi number and kilometres. Then come
	 * count and total blocks for all services, cash, card and subscribers, and finally the count
	 * of cancelled services.
	 */
	private List<String> crearFinDia() {
		List<String> lineas = new ArrayList<String>();
		lineas.add(StringFormater.alignCenter(getBusinessBroker()
				.getVariablesAplicacion().getDescripcion(), 24));
		lineas.add("");
		lineas.add(StringFormater.alignCenter(
				getString(R.string.findia_subtitulo), 24));
		lineas.add("");
		lineas.add(getString(R.string.findia_numero_turno)
				+ StringFormater.format(getBusinessBroker().getTurno()
						.getNumero(), "######"));
		lineas.add(getString(R.string.findia_inicio)
				+ StringFormater.format(getBusinessBroker().getTurno()
						.getFechaInicio(), "dd/MM/yyyy HH:mm"));
		lineas.add(getString(R.string.findia_cierre)
				+ StringFormater.format(getBusinessBroker().getTurno()
						.getFechaFinal(), "dd/MM/yyyy HH:mm"));
		lineas.add(getString(R.string.findia_nif));
		lineas.add(getString(R.string.findia_licencia));
		lineas.add(getString(R.string.findia_usuario)
				+ getAplicacion().getUsuario());
		lineas.add(getString(R.string.findia_matricula));
		lineas.add(getString(R.string.findia_movil)
				+ getAplicacion().getNumeroTaxi());
		lineas.add("");
		lineas.add(getString(R.string.findia_kms)
				+ StringFormater.format(getBusinessBroker().getTurno()
						.getKms(), "#,###.##"));
		lineas.add("");
		lineas.add(StringFormater.alignCenter(
				getString(R.string.findia_total), 24));
		// The separator replaces each space of StringFormater.space(24) with '-', giving a rule
		// the same width as the centred titles.
		lineas.add(StringFormater.space(24).replace(' ', '-'));
		lineas.add(getString(R.string.findia_servicios)
				+ StringFormater.format(
						getBusinessBroker().getNumeroServicios(), "###"));
		lineas.add(getString(R.string.findia_total_servicios)
				+ StringFormater.format(getBusinessBroker().getTotalVentas(),
						"#,###.##"));

		lineas.add("");
		lineas.add(StringFormater.alignCenter(
				getString(R.string.findia_efectivo), 24));
		lineas.add(StringFormater.space(24).replace(' ', '-'));
		lineas.add(getString(R.string.findia_servicios)
				+ StringFormater.format(
						getBusinessBroker().getNumeroServiciosContado(), "###"));
		lineas.add(getString(R.string.findia_total_servicios)
				+ StringFormater.format(
						getBusinessBroker().getTotalVentasContado(),
						"#,###.##"));

		lineas.add("");
		lineas.add(StringFormater.alignCenter(
				getString(R.string.findia_tarjeta), 24));
		lineas.add(StringFormater.space(24).replace(' ', '-'));
		lineas.add(getString(R.string.findia_servicios)
				+ StringFormater.format(
						getBusinessBroker().getNumeroServiciosCredito(), "###"));
		lineas.add(getString(R.string.findia_total_servicios)
				+ StringFormater.format(
						getBusinessBroker().getTotalVentasCredito(),
						"#,###.##"));

		lineas.add("");
		lineas.add(StringFormater.alignCenter(
				getString(R.string.findia_abonados), 24));
		lineas.add(StringFormater.space(24).replace(' ', '-'));
		lineas.add(getString(R.string.findia_servicios)
				+ StringFormater.format(
						getBusinessBroker().getNumeroServiciosAbonados(), "###"));
		lineas.add(getString(R.string.findia_total_servicios)
				+ StringFormater.format(
						getBusinessBroker().getTotalVentasAbonados(),
						"#,###.##"));

		lineas.add("");
		lineas.add(getString(R.string.findia_anulados)
				+ StringFormater.format(getBusinessBroker()
						.getNumeroServiciosAnulados(), "###"));

		lineas.add("");

		return lineas;
	}

	/**
	 * Back finishes with RESULT_OK, the same result as the Volver button. Every other key goes to
	 * the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(Activity.RESULT_OK);
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
