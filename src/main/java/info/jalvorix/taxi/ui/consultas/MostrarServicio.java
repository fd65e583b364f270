/*
 * Shows one service's pickup and destination details, read from intent extras, in two tabs and
 * lets the driver print its tickets. onCreate calls the protected hooks getContentView,
 * configureDisplay, configureButtons and configureEffects in that order. Printing asks the core
 * connector to build tickets from the IDSERVICIO and IDSQLITE extras, then either previews them on
 * the "console" target or sends each to the configured printer, and a failed print opens
 * AvisoImpresion. Taxi state callbacks close the screen with RESULT_OK or RESULT_FIRST_USER so the
 * caller can tell why it ended.
 */
package info.jalvorix.taxi.ui.consultas;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.persist.BeanFlota;
import info.jalvorix.taxi.ui.BaseActivity;
import info.jalvorix.taxi.ui.util.Aviso;
import info.jalvorix.taxi.ui.util.print.AvisoImpresion;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.print.PrinterManager;
import info.jalvorix.taxi.util.sensor.taximetro.Taximetro;
import info.jalvorix.taxi.util.sensor.taximetro.a32exa.BeanA32;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MostrarServicio extends BaseActivity {
	/**
	 * Request code for the print warning; onActivityResult does not check it, so coming back from
	 * that warning runs the same state dispatch.
	 */
	public static final int INTENT_AVISO_IMPRESION = 103;
	private static final int INTENT_RUTA = 1;

	private String PINPAD;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(getContentView());

		configureDisplay();
		configureButtons();
		configureEffects();
	}

	protected int getContentView() {
		return R.layout.mostrar_servicio;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btnDestino:
			configureTabs(false);
			break;
		// The VisualizarImpresion setting decides between a console preview built from IDSERVICIO
		// and real printing of the card-less tickets built from IDSQLITE.
		case R.id.btnImprimir:
			if (previsualizar()) {
					previsualizarTickets();
			} else {
				imprimirTickets(buildTicketsIdSqlite(getPrinterType(), false), getPrinter());
			}
			break;
			case R.id.btnImprimirTj:
				// Same printing path, but asks for the card-terminal tickets (ticketPINPAD true).
				imprimirTickets(buildTicketsIdSqlite(getPrinterType(), true), getPrinter());

				break;

		case R.id.btnMapa:
			mostrarRuta();
			break;
		case R.id.btnRecogida:
			configureTabs(true);
			break;
		case R.id.btnVolver:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Checked in priority order: a street hail first, then a pending service, then a stop
		// assignment, and otherwise a plain state refresh.
		if (getEstadoTaxiController().isServicioADedo()) {
			cambioEstadoTaximetro();
		} else if (getServicio() != null) {
			aceptarServicio();
		} else if (getEstadoTaxiController().isUbicableParada()) {
			aceptarParada();
		} else {
			actualizarEstado();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_OK);
			finish();

			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void previsualizarTickets() {
		PrinterManager pm = new PrinterManager(this);
		Map<String, String> buff;

		// Each ticket map supplies a "titulo" and a "buff" entry, which are printed to the console
		// target.
		for (Iterator<Map<String, String>> iterator = buildTickets("console").iterator(); iterator.hasNext();) {
			buff = iterator.next();

			pm.imprimir(buff.get("titulo"), buff.get("buff"), "console");
		}

	}

	private void imprimirTickets(List<Map<String, String>> tickets, String printer) {
		for (int i = 0; i < tickets.size(); i++) {
			Map<String, String> buff = tickets.get(i);
			imprimir(buff.get("titulo"), buff.get("buff"), printer);
		}
	}

	private void mostrarRuta() {
	}

	@Override
	public void actualizarEstado() {
		// Sanctioned or disconnected closes with RESULT_OK; any busy state (hail, dispatched,
		// roaming, occupied) closes with RESULT_FIRST_USER; otherwise only the header and footer
		// are redrawn.
		if (getEstadoTaxiController().isSancionado() || getEstadoTaxiController().isDesconectado()) {
			setResult(RESULT_OK);
			finish();
		} else if (getEstadoTaxiController().isServicioADedo() || getEstadoTaxiController().isDespachado()
				|| getEstadoTaxiController().isEnItinerancia() || getEstadoTaxiController().isOcupado()) {
			setResult(RESULT_FIRST_USER);
			finish();
		} else {
			configureCabeceraPie();
		}
	}

	@Override
	public void aceptarServicio() {
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void aceptarParada() {
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void cambioEstadoTaximetro() {
		setResult(RESULT_FIRST_USER);
		finish();
	}

	@Override
	public void cambioUbicacion() {
		getActivityController().configureCabeceraPie(this);
	}

	@Override
	public void consultarEstadoTaximetro(String estado) {

		// Any taximeter state other than free closes the screen; estado must be non-null.
		if (!estado.equals(Taximetro.ESTADO_LIBRE)) {
			setResult(RESULT_FIRST_USER);
			finish();
		}

	}

	@Override
	public void mensajeTaximetro(String mensaje) {

	}

	@Override
	public void impresionCompletada(String msg, final boolean ok) {
		// Only failures are reported: msg is both title and description of a full-mode
		// AvisoImpresion, with START_TIME 5.
		if (!ok) {

			Intent i = new Intent(this, AvisoImpresion.class);
			i.putExtra(Aviso.TITULO, msg);
			i.putExtra(Aviso.DESCRIPCION, msg);
			i.putExtra(Aviso.START_TIME, 5L);
			i.putExtra(Aviso.FULL_MODE, true);
			i.putExtra(AvisoImpresion.OK, ok);
			startActivityForResult(i, INTENT_AVISO_IMPRESION);
		}
	}

	protected void configureDisplay() {

		getActivityController().configureCabeceraPie(this);

		// Requires extras on the intent; a missing PINPAD extra becomes the empty string through
		// getString's default.
		Bundle extras = getIntent().getExtras();

		PINPAD = extras.getString("PINPAD", "");

		if (PINPAD.length() > 32) {
			Log.w(MostrarServicio.class.getSimpleName(), "servicio PINPAD: " + PINPAD);
			((Button) findViewById(R.id.btnImprimirTj)).setVisibility(View.INVISIBLE);
		}else{
			((Button) findViewById(R.id.btnImprimirTj)).setVisibility(View.INVISIBLE);
		}

		((TextView) findViewById(R.id.recogida_sitio)).setText(extras.getString("RECOGIDA.SITIO"));
		((TextView) findViewById(R.id.recogida_direccion)).setText(extras.getString("RECOGIDA.DIRECCION"));
		((TextView) findViewById(R.id.recogida_poblacion)).setText(extras.getString("RECOGIDA.POBLACION"));
		String obs = extras.getString("RECOGIDA.OBSERVACIONES");
		((TextView) findViewById(R.id.recogida_observaciones)).setText(extras.getString("RECOGIDA.OBSERVACIONES"));
		((TextView) findViewById(R.id.destino_sitio)).setText(extras.getString("DESTINO.SITIO"));
		((TextView) findViewById(R.id.destino_direccion)).setText(extras.getString("DESTINO.DIRECCION"));
		((TextView) findViewById(R.id.destino_poblacion)).setText(extras.getString("DESTINO.POBLACION"));
		((TextView) findViewById(R.id.destino_observaciones)).setText(extras.getString("DESTINO.OBSERVACIONES"));



	}

	private void prepararImpresionTicketTJ(){
		((Button) findViewById(R.id.btnImprimirTj)).setVisibility(View.VISIBLE);
		if (PINPAD.contains("OPERACION ACEPTADA")){
			((Button) findViewById(R.id.btnImprimirTj)).setText(getString(R.string.imprimir_pago_tarjeta));
		}
		else if (PINPAD.contains("DEVOLUCION")){
			((Button) findViewById(R.id.btnImprimirTj)).setText(getString(R.string.devolucion_pago_tarjeta));
		}
			((Button) findViewById(R.id.btnImprimirTj)).setOnClickListener(this);
	}

	protected void configureButtons() {
		// This first visibility is always overridden by the chain below: fleet code 98 or 99 with
		// printing enabled shows it, otherwise a NITAX device shows it, otherwise it is hidden.
		findViewById(R.id.btnImprimir).setVisibility(getAplicacion().enabledImprimirButton()?View.VISIBLE:View.INVISIBLE);

		if ((BeanFlota.getCodFlota() == 98 || BeanFlota.getCodFlota() == 99 ) && getAplicacion().enabledImprimirButton()) {
			findViewById(R.id.btnImprimir).setVisibility(View.VISIBLE);
		} else if (getBusinessBroker().getVariablesAplicacion().getTipoDispositivo() == Taximetro.NITAX) {
			findViewById(R.id.btnImprimir).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.btnImprimir).setVisibility(View.INVISIBLE);
		}

		// A connected A32 device makes the button visible whatever the chain above decided.
		if ((getBusinessBroker().getVariablesAplicacion().getTipoDispositivo() == Taximetro.A32) && (BeanA32.isA32Conectado())) {
			findViewById(R.id.btnImprimir).setVisibility(View.VISIBLE);
		}

		findViewById(R.id.btnVolver).setOnClickListener(this);
		findViewById(R.id.btnImprimir).setOnClickListener(this);
		// The map button stays hidden even though it gets a click listener.
		findViewById(R.id.btnMapa).setVisibility(View.INVISIBLE);
		findViewById(R.id.btnMapa).setOnClickListener(this);
		findViewById(R.id.btnDestino).setOnClickListener(this);
		findViewById(R.id.btnRecogida).setOnClickListener(this);

	}

	protected void configureEffects() {

		getActivityController().buttonEffect(findViewById(R.id.btnVolver));
		getActivityController().buttonEffect(findViewById(R.id.btnImprimir));
		getActivityController().buttonEffect(findViewById(R.id.btnMapa));
		getActivityController().buttonEffect(findViewById(R.id.btnDestino));
		getActivityController().buttonEffect(findViewById(R.id.btnRecogida));

	}

	/**
	 * true makes the pickup tab active (white text, active background) and hides the destination
	 * panel; false does the reverse.
	 */
	protected void configureTabs(boolean configureRecogida) {
		if (configureRecogida) {
			((Button) findViewById(R.id.btnRecogida)).setTextColor(getResources().getColor(android.R.color.white));
			findViewById(R.id.btnRecogida).setBackground(getResources().getDrawable(R.drawable.fondo_pestanya));

			((Button) findViewById(R.id.btnDestino))
					.setTextColor(getResources().getColor(android.R.color.darker_gray));
			findViewById(R.id.btnDestino).setBackground(getResources().getDrawable(R.drawable.fondo_pestanya_inactivo));

			findViewById(R.id.tabDestino).setVisibility(View.GONE);
			findViewById(R.id.tabRecogida).setVisibility(View.VISIBLE);
		} else {
			((Button) findViewById(R.id.btnRecogida))
					.setTextColor(getResources().getColor(android.R.color.darker_gray));
			findViewById(R.id.btnRecogida).setBackground(getResources().getDrawable(R.drawable.fondo_pestanya_inactivo));

			((Button) findViewById(R.id.btnDestino)).setTextColor(getResources().getColor(android.R.color.white));
			findViewById(R.id.btnDestino).setBackground(getResources().getDrawable(R.drawable.fondo_pestanya));

			findViewById(R.id.tabDestino).setVisibility(View.VISIBLE);
			findViewById(R.id.tabRecogida).setVisibility(View.GONE);
		}
	}

	protected String getPrinter() {
		return getBusinessBroker().getVariablesAplicacion().getPrinter();
	}

	private String getPrinterType() {
		return getBusinessBroker().getVariablesAplicacion().getPrinterType();
	}

	private boolean previsualizar() {
		return getBusinessBroker().getVariablesAplicacion().getVisualizarImpresion();
	}

	/**
	 * Builds tickets from the IDSERVICIO extra only, with the card-terminal flag fixed to false.
	 */
	private List<Map<String, String>> buildTickets(String printer) {
		return getAplicacion()
				.getCoreConnector()
				.crearTickets(getIntent().getExtras().getString("IDSERVICIO"), printer, false);
	}


	/**
	 * Uses the IDSQLITE extra, which getInt reads as 0 when absent, together with IDSERVICIO;
	 * ticketPINPAD picks the card-terminal tickets.
	 */
	private List<Map<String, String>> buildTicketsIdSqlite(String printer, boolean ticketPINPAD) {
		return getAplicacion()
				.getCoreConnector()
				.crearTicketsIdSqlite(getIntent().getExtras().getInt("IDSQLITE"),getIntent().getExtras().getString("IDSERVICIO"), printer, ticketPINPAD);
	}

}
