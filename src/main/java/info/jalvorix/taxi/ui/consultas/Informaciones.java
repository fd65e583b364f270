/*
 * Information screen whose buttons open web pages through visualizarUrl, each with its own request
 * code. Some pages come from per-fleet URLs with a fixed fallback. The booking button is hidden
 * depending on the fleet's prebooking permission and the current service type. When any page
 * returns, the screen closes with RESULT_FIRST_USER if a service is assigned or the taxi can be
 * placed at a stand. It also closes with RESULT_OK when the taximeter reports "1" during a
 * service, and on a later resume when the taxi is in service but not occupied.
 */
package info.jalvorix.taxi.ui.consultas;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.persist.BeanEstado;
import info.jalvorix.taxi.persist.BeanFlota;
import info.jalvorix.taxi.persist.BeanTest;
import info.jalvorix.taxi.ui.BaseActivity;
import info.jalvorix.taxi.ui.util.rss.RSSViewPanel;
import info.jalvorix.taxi.util.error.Log;

public class Informaciones extends BaseActivity {

	/**
	 * Request codes passed to visualizarUrl. onActivityResult does not read them, and the events
	 * button reuses INTENT_DISTANCIAS.
	 */
	private static final int INTENT_TRAFICO = 1;
	private static final int INTENT_TIEMPO = 2;
	private static final int INTENT_DISTANCIAS = 3;
	private static final int INTENT_TMB = 4;
	private static final int INTENT_AEROPUERTO = 5;
	private static final int INTENT_PUERTO = 6;
	private static final int INTENT_RENFE = 7;
	private static final int INTENT_FARMACIAS = 8;
	private static final int INTENT_HOTELES = 9;
	public static final int INTENT_RESERVAR_TAXI = 10;

	/**
	 * True from onCreate until the end of the first onResume. This skips the in-service check the
	 * first time the screen appears, so the check applies only when the screen comes back later.
	 */
	private boolean primeraEntrada;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.informaciones);
		configureDisplay();
		configureButtons();
		configureEffects();
		setEnabledButtons(true);

		// Permission "0" always hides the booking button, and "2" hides it only while
		// isServicioADedo is true. Any other value leaves it visible; for example, "2" with
		// isServicioADedo false keeps it shown. The permission string must not be null.
		String permisoPrereserva = BeanFlota.getPrereservasFlotaPermiso();
		if (permisoPrereserva.equals("0")
				|| (getEstadoTaxiController().isServicioADedo() && permisoPrereserva
						.equals("2"))) {
			findViewById(R.id.btnReservarTaxi).setVisibility(View.INVISIBLE);
		}

		primeraEntrada = true;


	}

	private void volver() {
		setResult(Activity.RESULT_OK);
		finish();
	}

	@Override
	public void onClick(View v) {
		// Unlike Consultas, the buttons are re-enabled at the end of this same call, not when the
		// page returns.
		setEnabledButtons(false);
		switch (v.getId()) {
		case R.id.btnInformacionAeropuerto:
			visualizarUrl(R.string.informacion_aeropuerto,
					"http://www.aena-aeropuertos.es/csee/movil?pagename=infovuelos",
					INTENT_AEROPUERTO);
			break;
		case R.id.btnInformacionEventos:
			visualizarUrl(R.string.informacion_tiempo,
					"http://www.distanciaentreciudades.com", INTENT_DISTANCIAS);
			break;
		case R.id.btnInformacionFarmacias:
			// Only an empty fleet URL is replaced by the fixed page. Any other value, null
			// included, is passed to visualizarUrl unchanged. The hotels, Renfe and transports
			// buttons follow the same rule.
			String farmaciaUrlFlota = BeanFlota.getFarmaciaURLFlota();
			if (farmaciaUrlFlota != null)
				if (farmaciaUrlFlota.equals(""))
					farmaciaUrlFlota = "http://farmaciasguardia.portalfarma.com/web_guardias/publico/Provincia_p.asp?id=08";
			visualizarUrl(R.string.informacion_farmacias, farmaciaUrlFlota,
					INTENT_FARMACIAS);
			BeanTest.setActivate(true);

			break;
		case R.id.btnInformacionHoteles:
			String hotelesUrlFlota = BeanFlota.getHotelesURLFlota();
			if (hotelesUrlFlota != null)
				if (hotelesUrlFlota.equals(""))
					hotelesUrlFlota = "http://www.barcelonahotels.org/establiments.aspx";
			visualizarUrl(R.string.informacion_hoteles, hotelesUrlFlota,
					INTENT_HOTELES);

			break;
		case R.id.btnInformacionPuerto:
			visualizarUrl(R.string.informacion_puerto,
					"http://www.marinetraffic.com/es/ais/details/ports/236/Spain_port:BARCELONA?lang=es",
					INTENT_PUERTO);
			break;
		case R.id.btnInformacionRenfe:
			String renfeUrlFlota = BeanFlota.getRenfeURLFlota();
			if (renfeUrlFlota != null)
				if (renfeUrlFlota.equals(""))
					renfeUrlFlota = "http://www.adif.es/AdifWeb/estacion_mostrar.jsp?e=e9bej74ga80g&i=ca_ES&pes=horarios";
			visualizarUrl(R.string.informacion_renfe, renfeUrlFlota,
					INTENT_RENFE);

			break;
		case R.id.btnInformacionTiempo:
			visualizarUrl(R.string.informacion_tiempo,
					"http://gencat.mobi/meteocat", INTENT_TIEMPO);
			break;
		case R.id.btnInformacionTmb:
			String transportsUrlFlota = BeanFlota.getTransportsURLFlota();
			if (transportsUrlFlota != null)
				if (transportsUrlFlota.equals(""))
					transportsUrlFlota = "http://gencat.mobi/moute";
			visualizarUrl(R.string.informacion_tmb, transportsUrlFlota,
					INTENT_TMB);

			break;
		case R.id.btnInformacionTrafico:
			visualizarUrl(R.string.informacion_trafico,
					"http://infocar.dgt.es/etraffic/", INTENT_TRAFICO);
			break;
		case R.id.btnReservarTaxi:
			// Reservar taxis
			visualizarUrl(R.string.reservar_taxi,
					"http://203.0.113.10:7080/portalweb/sec/reservas2.php?u="
							+ getAplicacion().getUsuario(), INTENT_RESERVAR_TAXI);
			break;
		case R.id.btnVolver:
			volver();

		}
		// This also runs after volver(), because finish only schedules the close.
		setEnabledButtons(true);
	}

	protected String getUrlAyuda() {
		return "informaciones";
	}

	private void setEnabledButtons(boolean enabled) {
		((Button) findViewById(R.id.btnInformacionAeropuerto))
				.setEnabled(enabled);
		((Button) findViewById(R.id.btnInformacionTrafico)).setEnabled(enabled);
		((Button) findViewById(R.id.btnInformacionPuerto)).setEnabled(enabled);
		((Button) findViewById(R.id.btnInformacionTiempo)).setEnabled(enabled);
		((Button) findViewById(R.id.btnInformacionRenfe)).setEnabled(enabled);
		((Button) findViewById(R.id.btnInformacionEventos)).setEnabled(enabled);
		((Button) findViewById(R.id.btnInformacionTmb)).setEnabled(enabled);
		((Button) findViewById(R.id.btnInformacionFarmacias))
				.setEnabled(enabled);
		((Button) findViewById(R.id.btnInformacionHoteles)).setEnabled(enabled);
		((Button) findViewById(R.id.btnReservarTaxi)).setEnabled(enabled);
		((Button) findViewById(R.id.btnVolver)).setEnabled(enabled);
	}

	// *****************************
	// Métodos correspondientes a la visualización
	// *****************************

	/**
	 * configuramos la cabecera y el pie de la pantalla
	 */
	private void configureDisplay() {
		configureCabeceraPie();
	}

	private void configureButtons() {
		findViewById(R.id.btnInformacionAeropuerto).setOnClickListener(this);
		findViewById(R.id.btnInformacionTrafico).setOnClickListener(this);
		findViewById(R.id.btnInformacionPuerto).setOnClickListener(this);
		findViewById(R.id.btnInformacionTiempo).setOnClickListener(this);
		findViewById(R.id.btnInformacionRenfe).setOnClickListener(this);
		findViewById(R.id.btnInformacionEventos).setOnClickListener(this);
		findViewById(R.id.btnInformacionTmb).setOnClickListener(this);
		findViewById(R.id.btnInformacionFarmacias).setOnClickListener(this);
		findViewById(R.id.btnInformacionHoteles).setOnClickListener(this);
		findViewById(R.id.btnReservarTaxi).setOnClickListener(this);
		findViewById(R.id.btnVolver).setOnClickListener(this);
	}

	private void configureEffects() {
		getActivityController().buttonEffect(
				findViewById(R.id.btnInformacionAeropuerto));
		getActivityController().buttonEffect(
				findViewById(R.id.btnInformacionTrafico));
		getActivityController().buttonEffect(
				findViewById(R.id.btnInformacionPuerto));
		getActivityController().buttonEffect(
				findViewById(R.id.btnInformacionTiempo));
		getActivityController().buttonEffect(
				findViewById(R.id.btnInformacionRenfe));
		getActivityController().buttonEffect(
				findViewById(R.id.btnInformacionEventos));
		getActivityController()
				.buttonEffect(findViewById(R.id.btnInformacionTmb));
		getActivityController().buttonEffect(
				findViewById(R.id.btnInformacionFarmacias));
		getActivityController().buttonEffect(
				findViewById(R.id.btnInformacionHoteles));
		getActivityController().buttonEffect(
				findViewById(R.id.btnReservarTaxi));
		getActivityController().buttonEffect(findViewById(R.id.btnVolver));

	}

	/**
	 * Only a service or a stand closes the screen here, in that order; there is no isServicioADedo
	 * branch and no refresh. When neither applies, the screen stays open with the buttons onClick
	 * already re-enabled.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (getServicio() != null) {
			aceptarServicio();
		} else if (getEstadoTaxiController().isUbicableParada()) {
			aceptarParada();
		}
	}

	/**
	 * This uses the controller's salirActivity() to decide, where Consultas uses salirOpcion(). A
	 * false result only redraws the header and footer.
	 */
	public void actualizarEstado() {
		Log.i("Informaciones", "actualizarEstado()");
		if (getEstadoTaxiController().salirActivity()) {
			setResult(Activity.RESULT_OK);
			finish();
		} else {
			configureCabeceraPie();
		}
	}

	public void mensajeTaximetro(String data) {
		Log.i("Informaciones", "informaciones mensajeTaximetro() " + data);
		// The screen closes only when the taxi is in service, isServicioADedo is false and data
		// equals "1"; for example, data "0" during a service leaves it open. data is read whenever
		// isEnServicio is true, so it must be non-null then. Thread.sleep(2000) blocks the calling
		// thread for two seconds before volver runs.
		if (getEstadoTaxiController().isEnServicio()
				&& !(getEstadoTaxiController().isServicioADedo()) & data.equals("1")) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			volver();

		}
	}

	protected void onResume() {
		super.onResume();
		Log.i("Informaciones",
				"SCI Informaciones.onResume() control vuelta de reposo pantalla"
						+ BeanEstado.isOcupadoCobrarEnlittle() + ", "
						+ getAplicacion().hasLiteTaximeterConnected());
		// Example: onCreate is followed by onResume with primeraEntrada true, so nothing is
		// checked. A later resume with isEnServicio true and isOcupado false closes the screen
		// with RESULT_OK.
		if (!primeraEntrada & getEstadoTaxiController().isEnServicio()
				&& !BeanEstado.isOcupado()) {
			volver();
		}
		primeraEntrada = false;
	}

	/**
	 * All three exit methods finish with RESULT_FIRST_USER. Consultas.onActivityResult ignores the
	 * result code and re-checks the taxi state itself.
	 */
	public void aceptarServicio() {
		setResult(RESULT_FIRST_USER);
		finish();
	}

	public void aceptarParada() {
		setResult(RESULT_FIRST_USER);
		finish();
	}

	public void cambioEstadoTaximetro() {
		setResult(RESULT_FIRST_USER);
		finish();
	}

	/**
	 * Opens RSSViewPanel with "titulo" and "url" extras, adding "encoding" only when it is
	 * non-null. The int argument is the request code.
	 */
	private void visualizarRSS(String titulo, String url, String encoding,
			int intent) {
		Intent i = new Intent(this, RSSViewPanel.class);
		setResult(Activity.RESULT_OK, i);
		i.putExtra("titulo", titulo);
		i.putExtra("url", url);
		if (encoding != null)
			i.putExtra("encoding", encoding);
		startActivityForResult(i, intent);
	}

	/**
	 * Back finishes with RESULT_OK like volver. Every other key goes to the default handling.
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
