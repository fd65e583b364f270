/*
 * Runs the taxi app's system configuration screen: it shows the paired taximeter device, printer
 * and pinpad, device and version details, and entry points for Bluetooth pairing, system settings
 * and downloads. onCreate starts verifiServerPrimario, which probes a download host in the
 * background, sets url1Test and fills the shared version arrays that actualizarPrograma later
 * reads. CargarConfiguracionSistemaTask fills the info panel once per instance, guarded by
 * comprobadaVersion. Pairing runs through asignarDispositivo or asignarImpresoraMP300, an optional
 * Bluetooth enable request and onActivityResult, which refreshes the labels and restarts
 * SensoresService. Downloads pass through the download() confirmation dialog to DownloadFileTask.
 */
package info.jalvorix.taxi.ui.util.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.persist.BeanFlota;
import info.jalvorix.taxi.persist.BeanVersionApp;
import info.jalvorix.taxi.persist.aplicacion.VariablesAplicacion;
import info.jalvorix.taxi.service.SensoresService;
import info.jalvorix.taxi.ui.ActivityController;
import info.jalvorix.taxi.ui.BaseActivity;
import info.jalvorix.taxi.ui.util.http.SpeedTestLauncher;
import info.jalvorix.taxi.ui.util.system.TaximeterSensorTestPanel;
import info.jalvorix.taxi.util.http.ParametrosComunicaciones;
import info.jalvorix.taxi.util.print.BluetoothConnectMenu;
import info.jalvorix.taxi.util.sensor.taximetro.Taximetro;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ConfiguracionSistema extends BaseActivity implements
		ParametrosComunicaciones, UpdaterActivity {

	protected static final String TAG = "ConfiguracionSistema";
	/**
	 * Taken from the launching intent's radio_taxi extra in onCreate; not read again in this
	 * class.
	 */
	protected String numeroRadioTaxi;
	private VariablesAplicacion variablesAplicacion;
	private BluetoothAdapter bluetoothAdapter;
	private ProgressDialog showProgress;
	/**
	 * Guards the one-time info load in configureTextView; saved in onSaveInstanceState so that
	 * restoreValues can bring it back true on a recreated activity and skip the reload.
	 */
	private boolean comprobadaVersion;

	/**
	 * Request codes for startActivityForResult; INTENT_LOG_VIEW, INTENT_SPEED_TEST and
	 * INTENT_APP_LOCK also serve as options-menu item ids, with INTENT_APP_LOCK + 1 to + 3 (7, 8,
	 * 9) used for the extra items.
	 */
	private static final int INTENT_CONNECT_DEVICE = 1;
	private static final int INTENT_ENABLE_BT = 2;
	private static final int INTENT_PREFERENCIAS_SISTEMA = 3;
	private static final int INTENT_LOG_VIEW = 4;
	private static final int INTENT_SPEED_TEST = 5;
	private static final int INTENT_APP_LOCK = 6;
	/**
	 * Download progress dialog; it is created only when the user confirms a download, so the
	 * progress methods below depend on a confirmed download.
	 */
	private ProgressDialog pd;
	private InformacionAplicacion updater;
	/**
	 * Result of the reachability probe in verifiServerPrimario; false until that task sets it, and
	 * it picks between the primary and secondary download hosts.
	 */
	private boolean url1Test;
	/**
	 * Picker intent held while the user is asked to turn Bluetooth on; onActivityResult launches
	 * it when that request returns RESULT_OK.
	 */
	private Intent intentConexionPendiente;
	/**
	 * Written by the verifiServerPrimario background thread and read on the UI thread by
	 * actualizarPrograma, hence volatile; index 0 feeds the APK name and index 1 is the version
	 * text.
	 */
	volatile String[] localInformation;
	volatile String[] serverInformation;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		
		// Starts the server probe before the layout exists; the probe touches no views, only
		// url1Test and the version arrays.
		new verifiServerPrimario().execute();
		
		
		// getExtras() is dereferenced directly, so the activity must be launched with an extras
		// bundle.
		numeroRadioTaxi = getIntent().getExtras().getString("radio_taxi");

		// Null on hardware without Bluetooth; each Bluetooth path below checks for that.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		updater = new InformacionAplicacion(this);
		// Must be loaded before configureDisplay and configureButtons, which read checkbox states
		// and device types from it.
		variablesAplicacion = getBusinessBroker().getVariablesAplicacion();
		setContentView(R.layout.configuracion);
		configureDisplay();
		configureButtons();
		configureEffects();
		configureTextView();
		resetSystemSettings();
	}

	/*
	 * = = = ===========================================================
	 * recuperacion de estado empieza = = =
	 * ==========================================================
	 */

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Nothing is saved when the activity is finishing.
		if (!isFinishing()) {
			super.onSaveInstanceState(outState);
			outState.putBoolean("comprobadaVersion", comprobadaVersion);
		}
	}

	protected void restoreValues(Bundle state) {
		// A null bundle or a missing key both yield false, which lets configureTextView run the
		// load.
		comprobadaVersion = state != null
				&& state.getBoolean("comprobadaVersion");
	}

	/*
	 * = = = ===========================================================
	 * recuperacion de estado fin = = =
	 * ==========================================================
	 */

	@Override
	public void onClick(View v) {
		// Buttons share cases with their related text fields, so tapping a MAC or description
		// label acts like tapping its button.
		switch (v.getId()) {
		case R.id.btnPinpad:
		case R.id.txt_mac_pinpad:
			// Pinpad pairing happens only for fleet codes 98 and 99; for other fleets the tap does
			// nothing.
			if (BeanFlota.getCodFlota() == 98 || BeanFlota.getCodFlota() == 99) {
				asignarImpresoraMP300("pinpad",
						"bp-50");
			}
			break;
		case R.id.btnDispositivo:
		case R.id.txt_descripcion:
		case R.id.txt_mac:
			asignarDispositivo(false);
			break;

		case R.id.btnDispositivoImpresora:
		case R.id.txt_descripcion_impresora:
		case R.id.txt_mac_impresora:
			// Fleets 98 and 99 pair the printer through BluetoothConnectMenu with the
			// printer/mp300 extra; every other fleet uses the DeviceList picker flagged as a
			// printer.
			if (BeanFlota.getCodFlota() == 98 || BeanFlota.getCodFlota() == 99) {
				asignarImpresoraMP300("printer",
						"mp300");
				
			}else{
				asignarDispositivo(true);
			}
			break;

		case R.id.btnAceptar:
			finish();
			break;

		case R.id.btnLog:
			// The log panel opens only when a taximeter device type or a printer type is set, that
			// is, when either is non-zero.
			if (variablesAplicacion.getTipoDispositivo().intValue() != 0
					|| variablesAplicacion.getTipoImpresora().intValue() != 0) {
				viewLog();
			}
			break;

		case R.id.btnSystem:
			preferenciasSistema();
			break;

		case R.id.protocolo:
			// The checkbox means the old protocol, so the connector gets the inverse: checked
			// turns the fast protocol off.
			boolean lowProtocol = ((CheckBox) findViewById(R.id.protocolo))
					.isChecked();
			variablesAplicacion.setAntiguoProtocolo(lowProtocol);
			// Hands the changed object back to the broker before applying the setting to the live
			// connector.
			getBusinessBroker().setVariablesAplicacion(variablesAplicacion);
			getCoreConnector().setFastProtocol(!lowProtocol);
			break;

		case R.id.filtro:
			boolean filtroKalman = ((CheckBox) findViewById(R.id.filtro))
					.isChecked();
			variablesAplicacion.setFiltroKalman(filtroKalman);
			getBusinessBroker().setVariablesAplicacion(variablesAplicacion);
			getAplicacion().setKalmanFilter(filtroKalman);
			break;

		case R.id.gps_conf:
			// Rewrites the GPS config to match the new checkbox state, then configureDisplay sets
			// the checkbox again from isExperimentalGpsConf.
			if (((CheckBox) findViewById(R.id.gps_conf)).isChecked()) {
				writeGPSConfEurope();
			} else {
				writeGPSDefault();
			}
			configureDisplay();
			break;

		case R.id.txtLabelInformation:
		case R.id.txtLabelValues:
			// Tapping the version panel offers the update when a newer server version is known.
			actualizarPrograma();
			break;

		default:
			break;
		}
	}

	/**
	 * Stops and then starts SensoresService so that it runs again after a device change.
	 */
	private void reiniciarServiciosSensores(){
		Log.d(TAG, "ConfiguracionSistema, reiniciarServiciosSensores()");
		stopService(new Intent(this, SensoresService.class));
		startService(new Intent(this, SensoresService.class));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared for every returning result; preferenciasSistema and loadAppLock set it to true
		// before leaving the screen.
		getActivityController().setAllowExecution(false);
		switch (requestCode) {
		case INTENT_ENABLE_BT:
			if (resultCode == Activity.RESULT_OK) {
				// Falls back to a plain DeviceList, with no printer extra, when no pending intent
				// was stored.
				Intent connectIntent = intentConexionPendiente != null ? intentConexionPendiente
						: new Intent(this, DeviceList.class);
				startActivityForResult(connectIntent, INTENT_CONNECT_DEVICE);

			} else {
				getActivityController()
						.aviso(getString(R.string.error),
								getString(R.string.impresion_protocolo_bluetooth));
			}
			break;

		case INTENT_CONNECT_DEVICE:
			configureTextBluetooth();
			configureButtons();
			// After any pairing result, the labels and button icons are refreshed from the stored
			// MACs and types, and the sensor service is restarted.
			reiniciarServiciosSensores();
			break;
		case INTENT_LOG_VIEW:
			break;
		case INTENT_APP_LOCK:
			break;
		case INTENT_SPEED_TEST:

			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The order argument equals the id, so the items appear in id order: update (4), speed
		// test (5), then 6 to 9.
		menu.add(0, INTENT_LOG_VIEW, INTENT_LOG_VIEW,
				getString(R.string.actualizar_programa));

		menu.add(0, INTENT_SPEED_TEST, INTENT_SPEED_TEST,
				getString(R.string.test_velocidad));

		menu.add(0, INTENT_APP_LOCK, INTENT_APP_LOCK,
				getString(R.string.instalar_hk));
		
		menu.add(0, INTENT_APP_LOCK + 1, INTENT_APP_LOCK + 1,
				getString(R.string.descargar_fondo));
		
		menu.add(0, INTENT_APP_LOCK + 2, INTENT_APP_LOCK + 2,
				getString(R.string.instalar_al));
		
		menu.add(0, INTENT_APP_LOCK + 3, INTENT_APP_LOCK + 3,
				getString(R.string.conf_al));
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Unknown ids go to the superclass, but true is returned in every case.
		switch (item.getItemId()) {

		case INTENT_SPEED_TEST:
			Intent speedIntent = new Intent(this, SpeedTestLauncher.class);
			startActivityForResult(speedIntent, INTENT_SPEED_TEST);
			break;
		case INTENT_LOG_VIEW:
			actualizarPrograma();
			break;
		case INTENT_APP_LOCK + 2:
			installAppLock();	
			break;
		case INTENT_APP_LOCK:
			installHackersKeyboard();
			break;
		
		case INTENT_APP_LOCK + 1:
			descargarFondo();
			break;
		case INTENT_APP_LOCK + 3:
			 loadAppLock();
			break;
		default:
			super.onOptionsItemSelected(item);
			break;
		}
		return true;
	}

	@Override
	protected String getPathAyuda() {
		return BeanVersionApp.getManualTecnico();
	}

	@Override
	protected String getUrlAyuda() {
		return "configurarsistema";
	}

	private void configureButtons() {

		findViewById(R.id.btnAceptar).setOnClickListener(this);
		findViewById(R.id.btnLog).setOnClickListener(this);
		findViewById(R.id.btnSystem).setOnClickListener(this);

		findViewById(R.id.btnPinpad).setOnClickListener(this);
		findViewById(R.id.txt_mac_pinpad).setOnClickListener(this);

		Button btndispositivo = (Button) findViewById(R.id.btnDispositivo);
		btndispositivo.setOnClickListener(this);

		// BOX and BOX_LITE share the box image; any type not listed gets the generic Bluetooth
		// icon.
		if (variablesAplicacion.getTipoDispositivo().equals(
				Taximetro.BOX)
				|| variablesAplicacion.getTipoDispositivo().equals(
						Taximetro.BOX_LITE)) {
			btndispositivo.setBackgroundResource(R.drawable.box);

		} else if (variablesAplicacion.getTipoDispositivo().equals(
				Taximetro.TAXI_BOX)) {
			btndispositivo.setBackgroundResource(R.drawable.tablet);

		} else if (variablesAplicacion.getTipoDispositivo().equals(
				Taximetro.NITAX)) {
			btndispositivo.setBackgroundResource(R.drawable.nitax);
		} else if (variablesAplicacion.getTipoDispositivo().equals(
				Taximetro.NITAX_LITE)) {
			btndispositivo.setBackgroundResource(R.drawable.nitax_lite);
		} else if (variablesAplicacion.getTipoDispositivo().equals(
				Taximetro.HALE)) {
			btndispositivo.setBackgroundResource(R.drawable.hale);
		} else if (variablesAplicacion.getTipoDispositivo().equals(
				Taximetro.A32)) {
			btndispositivo.setBackgroundResource(R.drawable.logo_exa_a32);
		}else if (variablesAplicacion.getTipoDispositivo().equals(
				Taximetro.ATA)) {
			btndispositivo.setBackgroundResource(R.drawable.ata);
		}
		
		else {
			btndispositivo.setBackgroundResource(R.drawable.bluetooth);

		}

		btndispositivo = (Button) findViewById(R.id.btnDispositivoImpresora);
		btndispositivo.setOnClickListener(this);

		// This first test reads the taximeter device type, so a BOX device gives the printer
		// button the box image whatever the printer type is; the remaining tests follow the
		// printer type.
		if (variablesAplicacion.getTipoDispositivo().equals(
				Taximetro.BOX)) {
			btndispositivo.setBackgroundResource(R.drawable.box);

		} else if (variablesAplicacion.getTipoImpresora().equals(
				Taximetro.TAXI_BOX)) {
			btndispositivo.setBackgroundResource(R.drawable.tablet);

		} else if (variablesAplicacion.getTipoImpresora().equals(
				Taximetro.NITAX)) {
			btndispositivo.setBackgroundResource(R.drawable.nitax_printer);
		} else if (variablesAplicacion.getTipoImpresora().equals(
				Taximetro.HALE)) {
			btndispositivo.setBackgroundResource(R.drawable.hale_printer);
		}

		else if (variablesAplicacion.getTipoImpresora().equals(
				Taximetro.PRINTER)) {
			btndispositivo.setBackgroundResource(R.drawable.impresora);

		} else {
			btndispositivo.setBackgroundResource(R.drawable.bluetooth_printer);

		}

		// Text fields use the same listener so that onClick can route them together with their
		// buttons.
		findViewById(R.id.txt_descripcion).setOnClickListener(this);
		findViewById(R.id.txt_mac).setOnClickListener(this);
		
		findViewById(R.id.txtLabelInformation).setOnClickListener(this);
		findViewById(R.id.txtLabelValues).setOnClickListener(this);
		
		findViewById(R.id.txt_descripcion_impresora).setOnClickListener(this);
		findViewById(R.id.txt_mac_impresora).setOnClickListener(this);
		findViewById(R.id.protocolo).setOnClickListener(this);
		findViewById(R.id.filtro).setOnClickListener(this);
		findViewById(R.id.gps_conf).setOnClickListener(this);
	}

	private void configureEffects() {
		// buttonEffect is applied to the six buttons; the two text fields get a click sound played
		// once here.
		getActivityController().buttonEffect(findViewById(R.id.btnAceptar));
		getActivityController().buttonEffect(findViewById(R.id.btnSystem));
		getActivityController().buttonEffect(findViewById(R.id.btnDispositivo));
		getActivityController().buttonEffect(
				findViewById(R.id.btnDispositivoImpresora));
		getActivityController().buttonEffect(findViewById(R.id.btnLog));
		getActivityController().buttonEffect(findViewById(R.id.btnPinpad));

		findViewById(R.id.txt_descripcion).playSoundEffect(
				SoundEffectConstants.CLICK);
		findViewById(R.id.txt_mac).playSoundEffect(SoundEffectConstants.CLICK);
	}

	private void configureDisplay() {

		// Checkbox states come from the stored variables; the GPS one comes from
		// isExperimentalGpsConf, which returns false, so it starts unchecked.
		configureCabeceraPie();

		
		((CheckBox) findViewById(R.id.protocolo)).setChecked(variablesAplicacion
				.getAntiguoProtocolo());
		((CheckBox) findViewById(R.id.filtro)).setChecked(variablesAplicacion
				.getFiltroKalman());
		((CheckBox) findViewById(R.id.gps_conf))
				.setChecked(isExperimentalGpsConf());
	
			// All three checkboxes are hidden after their states are set.
			findViewById(R.id.protocolo).setVisibility(View.INVISIBLE);
			findViewById(R.id.filtro).setVisibility(View.INVISIBLE);
			findViewById(R.id.gps_conf).setVisibility(View.INVISIBLE);
		
	}

	private void configureTextView() {

		// Runs the load only once per instance; the flag is set before the task starts, so a
		// second call, such as one from mensajeTaximetro, does not stack another dialog and task.
		if (!comprobadaVersion) {
			comprobadaVersion = true;
			// Indeterminate, cancelable dialog; CargarConfiguracionSistemaTask dismisses it in
			// onPostExecute.
			showProgress = ProgressDialog.show(this, "",
					getString(R.string.configuracion_sistema), true, true);
			new CargarConfiguracionSistemaTask().execute();
		}
	}

	private void configureTextBluetooth() {
		BluetoothDevice mBluetoothDevice;

		String address = getVariablesAplicacion().getMac();

		// A missing adapter or a null or empty MAC clears both fields instead of looking up a
		// device.
		if (bluetoothAdapter == null || address == null || address.length() <= 0) {

			((TextView) findViewById(R.id.txt_descripcion)).setText("");
			((TextView) findViewById(R.id.txt_mac)).setText("");

		} else {

			// getRemoteDevice expects a well-formed MAC such as 00:11:22:AA:BB:CC and throws
			// IllegalArgumentException otherwise; the description shows the device name followed
			// by the sensor version.
			mBluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
			((TextView) findViewById(R.id.txt_descripcion))
					.setText(mBluetoothDevice.getName() + " "
							+ getAplicacion().taximeterSensorVersion());
			((TextView) findViewById(R.id.txt_mac)).setText(mBluetoothDevice
					.getAddress());
		}

		// Same pattern for the printer MAC, shown without the sensor version.
		address = getVariablesAplicacion().getMacImpresora();

		if (bluetoothAdapter == null || address == null || address.length() <= 0) {

			((TextView) findViewById(R.id.txt_descripcion_impresora))
					.setText("");
			((TextView) findViewById(R.id.txt_mac_impresora)).setText("");
		} else {
			mBluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
			((TextView) findViewById(R.id.txt_descripcion_impresora))
					.setText(mBluetoothDevice.getName());
			((TextView) findViewById(R.id.txt_mac_impresora))
					.setText(mBluetoothDevice.getAddress());

		}
		
		// The pinpad has a single field, which shows name and address together.
		address = getVariablesAplicacion().getMacPINPAD();

		if (bluetoothAdapter == null || address == null || address.length() <= 0) {

			((TextView) findViewById(R.id.txt_mac_pinpad))
					.setText("");
		} else {
			mBluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
			((TextView) findViewById(R.id.txt_mac_pinpad))
					.setText(mBluetoothDevice.getName()+" "+mBluetoothDevice.getAddress());

		}
	}

private void asignarDispositivo(boolean imprimir) {

	// Without a Bluetooth adapter, only an error notice is shown.
	if (bluetoothAdapter == null) {
		getActivityController()
				.aviso(getString(R.string.error),
						getString(R.string.impresion_protocolo_bluetooth));

	} else {

		// When Bluetooth is off, the picker intent is parked and the enable request is launched;
		// onActivityResult continues with the parked intent on RESULT_OK.
		if (!bluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			intentConexionPendiente = new Intent(this, DeviceList.class);
			intentConexionPendiente.putExtra("printer", imprimir);
			startActivityForResult(enableBtIntent, INTENT_ENABLE_BT);

		} else {
			Intent connectIntent = new Intent(this, DeviceList.class);
			// The printer extra carries imprimir, which is true when the printer button started
			// the flow.
			connectIntent.putExtra("printer", imprimir);
			startActivityForResult(connectIntent, INTENT_CONNECT_DEVICE);
		}
	}
}


	/**
	 * Same enable-then-pick flow as asignarDispositivo, but it opens BluetoothConnectMenu with a
	 * single extra whose key is tipo and whose value is disp, for example key "printer" with value
	 * "mp300".
	 */
	private void asignarImpresoraMP300(String tipo, String disp) {
		if (bluetoothAdapter == null) {
			getActivityController()
					.aviso(getString(R.string.error),
							getString(R.string.impresion_protocolo_bluetooth));
		} else {

			if (!bluetoothAdapter.isEnabled()) {
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				intentConexionPendiente = new Intent(this, BluetoothConnectMenu.class);
				intentConexionPendiente.putExtra(tipo, disp);
				startActivityForResult(enableBtIntent, INTENT_ENABLE_BT);

			} else {
				Intent connectIntent = new Intent(this, BluetoothConnectMenu.class);
				connectIntent.putExtra(tipo, disp);
				startActivityForResult(connectIntent, INTENT_CONNECT_DEVICE);
			}
		}

	}
	
	private void viewLog() {

		Intent i = new Intent(this, TaximeterSensorTestPanel.class);

		startActivityForResult(i, INTENT_LOG_VIEW);
	}

	/**
	 * Always reports false, so the GPS checkbox is unchecked after each configureDisplay.
	 */
	private boolean isExperimentalGpsConf() {
		return false;
	}

	/**
	 * Builds the alternative config as key=value lines; each line except the last keeps a trailing
	 * space before its newline.
	 */
	private void writeGPSConfEurope() {
		String contenido = "NTP_SERVER=am.pool.ntp.org "
				+ "\nAGPS=http://xtra3.gpsonextra.net/xtra.bin "
				+ "\nXTRA_SERVER_1=http://xtra3.gpsonextra.net/xtra.bin "
				+ "\nXTRA_SERVER_2=http://xtra2.gpsonextra.net/xtra.bin "
				+ "\nXTRA_SERVER_3=http://xtra4.gpsonextra.net/xtra.bin "
				+ "\nDEFAULT_AGPS_ENABLE=TRUE "
				+ "\nDEFAULT_USER_PLANE=TRUE " + "\nDEFAULT_SSL_ENABLE=FALSE "
				+ "\nINTERMEDIATE_POS=1 " + "\nACCURACY_THRES=3000 "
				+ "\nQOS_ACCURACY=50 " + "\nQOS_TIME_OUT_AGPS=95 "
				+ "\nQOS_TIME_OUT_STANDALONE=80 "
				+ "\nQosHorizontalThreshold=1000 "
				+ "\nQosVerticalThreshold=500 "
				+ "\nSUPL_HOST=supl.google.com " + "\nSUPL_PORT=7276 "
				+ "\nSUPL_NO_SECURE_PORT=3425 " + "\nSUPL_TLS_HOST=FQDN "
				+ "\nSUPL_TLS_CERT=/etc/SuplRootCert "
				+ "\nREPORT_POSITION_USE_SUPL_REFLOC=1 "
				+ "\nAssistMethodType=1 " + "\nAgpsUse=1 "
				+ "\nAgpsServerType=1 " + "\nAgpsServerIp=3232235555 "
				+ "\nAgpsMtConf=0 " + "\nAgpsMtResponseType=1 "
				+ "\nCURRENT_CARRIER=common "
				+ "\nPHONE_TYPE=UMTS";
		// Passes the text to writeConf, which replaces the whole file.
		writeConf(contenido);
	}

	private void writeGPSDefault() {
		// Six keys, with all three XTRA entries pointing at the same URL.
		String contenido = "NTP_SERVER=north-america.pool.ntp.org "
				+ "\nXTRA_SERVER_1=http://gllto.glpals.com/4day/v3/latest/lto2.dat "
				+ "\nXTRA_SERVER_2=http://gllto.glpals.com/4day/v3/latest/lto2.dat "
				+ "\nXTRA_SERVER_3=http://gllto.glpals.com/4day/v3/latest/lto2.dat "
				+ "\nSUPL_HOST=supl.google.com "
				+ "\nSUPL_PORT=7276";
		writeConf(contenido);
	}

	@SuppressWarnings("unused")
	private String readGpsConf() {
		BufferedReader in = null;
		StringBuilder resultado = new StringBuilder();
		String conf = null;

		try {
			in = new BufferedReader(new FileReader(new File(
					"/system/etc/", "gps.conf")));
			while ((conf = in.readLine()) != null) {
				resultado.append(conf);
			}

		} catch (FileNotFoundException ex) {
			Log.e(TAG, "Error fichero " + "/system/etc/gps.conf" + " no encontrado", ex);
		} catch (IOException ex) {
			Log.e(TAG, "Error i/o al acceder al fichero " + "/system/etc/gps.conf", ex);
		} finally {
			// Closing in finally releases the reader on both the success path and the error paths.
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
					Log.e(TAG, "Error al cerrar fichero " + "/system/etc/gps.conf", ex);
				}
			}
		}

		return resultado.toString();

	}

	/**
	 * FileWriter truncates the existing file, so the new content replaces it entirely; any
	 * IOException is only logged.
	 */
	private void writeConf(String contenido) {
		try {
			FileWriter out = new FileWriter(new File(
					"/system/etc/", "gps.conf"));
			out.write(contenido);
			out.close();

		} catch (IOException e) {
			Log.e(TAG, "Error al escribir el fichero " + "/system/etc/gps.conf", e);
		}
	}

	private void resetSystemSettings() {
		// 0.5 scaled to the 0–255 range: 255 × 0.5 = 127.5, which the int cast truncates to 127.
		float backLightValue = 0.5f;
		int backLightLevel = (int)(255.0f * backLightValue);
	}

	private void preferenciasSistema() {
		EditText edt = (EditText) findViewById(R.id.edtPasswdSistema);
		// System settings open only when the typed text exactly matches the fixed string; any
		// other input does nothing and shows no message.
		if (edt.getText().toString().equals("SETTINGS_PASSWORD_PLACEHOLDER")) {
			Intent i = new Intent(Settings.ACTION_SETTINGS);
			// Controller flags are set and the activity is marked paused before handing off;
			// onActivityResult clears allowExecution again on return.
			getActivityController().setAllowExecution(true);
			getActivityController().setMoveWithHome(false);
			ActivityController.activityPaused();
			startActivityForResult(i, INTENT_PREFERENCIAS_SISTEMA);
		}
	}
	
	private boolean descargarFondo() {
		// Downloads the background image from the primary host's sin/rtcc/ folder through the
		// three-argument download, so exit is false.
		return download(R.string.descargar_fondo, BeanVersionApp.getDescargasPrimario() + "sin/rtcc/fondo.jpg",
				"fondo.jpg");
	}
	
	private boolean actualizarPrograma() {
		
		// Needs both arrays and compares index 1 with String.compareTo, which orders the text
		// lexicographically: local "2.3" against server "2.4" gives a negative result and offers
		// the download; equal or higher local text returns false without a dialog.
		if((serverInformation!=null)&&(localInformation!=null)&&(localInformation[1].compareTo(serverInformation[1])<0)){
			// Fleets 98 and 99 take the URL from getDropUrlApk; other fleets build it from the
			// primary host's sin/ folder plus the APK name; both pass exit true.
			if (BeanFlota.getCodFlota() == 98
					|| BeanFlota.getCodFlota() == 99) {
				return download(R.string.actualizar_programa,
						InformacionAplicacion
								.getDropUrlApk(serverInformation[0]),
						InformacionAplicacion.getApkName(serverInformation[0]), true);
			}else{
					return download(
							R.string.actualizar_programa,
							BeanVersionApp.getDescargasPrimario() + "sin/"
									+ InformacionAplicacion.getApkName(serverInformation[0]),
							InformacionAplicacion.getApkName(serverInformation[0]), true);
			}
			
		}
		
		return false;
	}
	
	
	private boolean installHackersKeyboard() {
		return download(R.string.instalar_hk, BeanVersionApp.getDescargasPrimario() + "sin/h133.apk",
				"h133.apk");
	}

	private boolean installAppLock() {
			// url1Test selects the primary host when the probe succeeded and the secondary host
			// otherwise.
			if (url1Test){
				Log.d("ConfiguracionSistema", "actualizar url1");
				return download(R.string.instalar_al, BeanVersionApp.getDescargasPrimario() + "sin/" + "applock.apk",
						"applock.apk");
			}else{
				 return download(R.string.instalar_al, BeanVersionApp.getDescargasSecundario() + "sin/applock.apk",
							"applock.apk");
			}
		
	}

	private boolean download(int title, final String urlApk,
			final String nameApk) {
		// Same as the four-argument form with exit set to false.
		return download(title, urlApk, nameApk, false);
	}

	/**
	 * Only asks for confirmation and returns true at once; the download itself runs later in
	 * DownloadFileTask, so true does not mean the download succeeded.
	 */
	private boolean download(int title, final String urlApk,
			final String nameApk, final boolean exit) {
		 Log.i("Configuracion",nameApk);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.informacion);
		builder.setMessage(title);
		builder.setIcon(R.drawable.ic_launcher);
		// Not cancelable, so the user must choose Si or No.
		builder.setCancelable(false);
		builder.setPositiveButton("Si",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// pd is created here, on confirmation, so it exists before the task starts
						// running.
						pd = new ProgressDialog(
								ConfiguracionSistema.this);
						pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						pd.setTitle("Download");
						pd.setProgress(0);
						pd.setMessage(nameApk);
						pd.show();

						DownloadFileTask actualizaApp = new DownloadFileTask();
						actualizaApp.setExit(exit);
						// The task receives this activity, then the URL and the file name as its
						// two parameters, in that order.
						actualizaApp.setActivity(ConfiguracionSistema.this);
						actualizaApp.execute(urlApk, nameApk);
					}
				});
		builder.setNegativeButton("No",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
		return true;

	}

	private void loadAppLock(){
		Intent appLockLauncher = new Intent();
		// Targets an external app's launcher activity by explicit package and class name; if that
		// app is not installed, startActivityForResult throws ActivityNotFoundException.
		appLockLauncher.setClassName("com.domobile.applock",
				"com.domobile.applock" + ".LauncherActivity");
		appLockLauncher.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		ActivityController.activityPaused();
		getActivityController().setAllowExecution(true);
		startActivityForResult(appLockLauncher, INTENT_APP_LOCK);
	}

	/**
	 * Acts on pd, which is null until a download has been confirmed in download().
	 */
	public void setMaxProgressDialog(int max) {
		pd.setMax(max);

	}

	public void setAmountProgressDialog(int count) {
		pd.setProgress(count);

	}

	public void dismissProgressDialog() {
		// Dismisses only a dialog that is showing, so a second call does nothing.
		if (pd.isShowing()) {
			pd.dismiss();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and returns false, so the key is reported as not handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void mensajeTaximetro(String mensaje) {
		// A taximeter version message re-enters configureTextView, which reloads only while
		// comprobadaVersion is still false.
		if (mensaje.startsWith("[GBX-VER=")) {
			configureTextView();
		}
	}

	private VariablesAplicacion getVariablesAplicacion() {
		return getBusinessBroker().getVariablesAplicacion();
	}


	/**
	 * Fetches version data in the background and fills the info panel on the UI thread.
	 */
	class CargarConfiguracionSistemaTask extends AsyncTask<String, Void, String> {

		/**
		 * These fields shadow the activity's arrays of the same names, so the results here feed
		 * only this task's panel and not actualizarPrograma.
		 */
		String[] serverInformation;
		String[] localInformation;

		@Override
		protected String doInBackground(String... urls) {
			StringBuffer result = new StringBuffer();
			 // Chooses the version URL with the same fleet and url1Test rules as
			 // verifiServerPrimario, using url1Test as it stands when this task runs.
			 String url_ok =  BeanVersionApp.getDescargasSecundario() + "sin/";
				 if (BeanFlota.getCodFlota() == 98   || BeanFlota.getCodFlota() == 99 ){
					 if(url1Test){
						 url_ok =  BeanVersionApp.getDescargasSecundario() + "version_taxi.txt";
					 }else{
						 url_ok =  BeanVersionApp.getDescargasSecundario() + "sin/";
					 }
					 
				 }else{
					 if(url1Test){
						 url_ok =  BeanVersionApp.getDescargasPrimario() + "sin/";
					 }else{
						 url_ok =  BeanVersionApp.getDescargasSecundario() + "sin/";
					 }
					 
				 }
			serverInformation = updater
					.getVersionFromServer(url_ok);
			localInformation = updater.getInstallPackageVersionInfo();
			// The returned string is always empty; the data travels in the fields.
			return result.toString();
		}

		@Override
		protected void onPostExecute(String result) {
			
			// The Bluetooth labels are refreshed here as well, after the background work.
			configureTextBluetooth();
			

			StringBuffer buff1 = new StringBuffer();

			// Labels and values sit in two text views line by line, so each value line must stay
			// aligned with its label: Android, Kernel, IMEI, current version, server version.
			buff1.append("Android\n" + "Kernel\n" + "IMEI\n"
					+ getString(R.string.version_actual) + "\n"
					+ getString(R.string.version_servidor));

			StringBuffer buff2 = new StringBuffer();

			buff2.append(": " + updater.getAndroidVersion() + " ("
					+ getActivityController().informarDensidad() + ")\n");

			buff2.append(": " + updater.getKernelVersion() + "\n");

			buff2.append(": " + updater.getImei() + "\n");

			// Assumes the local info array is non-null and has at least two entries.
			buff2.append(": " + localInformation[1] + "\n");

			// Shows "--" when the server version could not be read.
			buff2.append(": "
					+ (serverInformation != null ? serverInformation[1] : "--"));


			((TextView) findViewById(R.id.txtLabelInformation)).setText(buff1
					.toString());
			((TextView) findViewById(R.id.txtLabelValues)).setText(buff2
					.toString());

			// Red marks the panel when the server version is unknown or differs in any way from
			// the local one, whether higher or lower.
			if (serverInformation == null
					|| !localInformation [1]
							.equals(serverInformation[1])) {
				((TextView) findViewById(R.id.txtLabelInformation))
						.setBackgroundColor(Color.RED);
				((TextView) findViewById(R.id.txtLabelValues))
						.setBackgroundColor(Color.RED);
				
			}

			// Set to null after dismissal, so a later check does not touch a dismissed dialog.
			if (showProgress != null && showProgress.isShowing()) {

				showProgress.dismiss();
				showProgress = null;
			}

		}

	}
	
	/**
	 * Returns true only with an active, connected network and a 200 or 403 response, so a 403
	 * still counts as reachable. A malformed URL or any I/O error, including the 10-second connect
	 * timeout, gives false, and the connection is disconnected on every path that opened it.
	 */
	public boolean isURLAccesible(Context mContext, String strURL)
	{
	    ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnected())
	    {
	        HttpURLConnection urlc = null;
	        try
	        {
	            URL url = new URL(strURL);
	            urlc = (HttpURLConnection)url.openConnection();
	            urlc.setConnectTimeout(10000);
	            urlc.connect();
	            // getResponseCode is read twice; the second call returns the stored code and does
	            // not send a new request.
	            if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK || urlc.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN)
	            {
	                Log.d("Login","Ok url1 descarga");
	            	return true;
	            }else{
	            	Log.d("Login","Fallo url1 descarga !" );
	            	return false;
	            }
	                
	        } catch (MalformedURLException e1)
	        {
	            return false;
	        } catch (IOException e)
	        {
	            return false;
	        } finally
	        {
	            if (urlc != null)
	            {
	                urlc.disconnect();
	            }
	        }
	    }
	    return false;
	}

	
	// Comprueba si responde el servidor principal y obtiene las versiones local y del servidor
	private class verifiServerPrimario extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... uri) {
			// Fleets 98 and 99 probe the secondary host's version_taxi.txt; every other fleet
			// probes the primary host's sin/ folder.
			String url_ok =  BeanVersionApp.getDescargasPrimario() + "sin/";
			String url_2 =  BeanVersionApp.getDescargasSecundario() + "version_taxi.txt";
	
			if (BeanFlota.getCodFlota() == 98   || BeanFlota.getCodFlota() == 99 ){
				url1Test = isURLAccesible(getBaseContext(), url_2);
			}else{
				url1Test = isURLAccesible(getBaseContext(),url_ok);
			}
		
			// Uses its own InformacionAplicacion instead of the activity's updater field.
			InformacionAplicacion updater = new InformacionAplicacion(ConfiguracionSistema.this);
			if (BeanFlota.getCodFlota() == 98   || BeanFlota.getCodFlota() == 99 ){
				// After a successful probe, fleets 98 and 99 read versions from the probed text
				// file and other fleets from the primary sin/ folder; a failed probe falls back to
				// the secondary sin/ folder for all fleets.
				if(url1Test){
					 url_ok =  url_2;
				 }else{
					 url_ok =  BeanVersionApp.getDescargasSecundario() + "sin/";
				 }
				 
			 }else{
				 if(url1Test){
					 url_ok =  BeanVersionApp.getDescargasPrimario() + "sin/";
				 }else{
					 url_ok =  BeanVersionApp.getDescargasSecundario() + "sin/";
				 }
				 
			 }
			// Writes the activity's volatile arrays, which actualizarPrograma reads.
			serverInformation = updater
					.getVersionFromServer(url_ok);
			localInformation = updater.getInstallPackageVersionInfo();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
		       // Only logs the probe result; nothing on screen is refreshed.
		       Log.d(TAG,"tenemos server principal:"+url1Test);
		}
	}
	

}
