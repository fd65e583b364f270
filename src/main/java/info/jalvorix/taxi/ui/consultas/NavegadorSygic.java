/*
 * Hands a destination to the Sygic navigation app. onCreate reads latitude and longitude, as longs
 * in millionths of a degree, and an address from the launching intent's extras. goNavigation then
 * builds a custom URL and starts whichever activity handles it. On each location change the taxi
 * state is checked again, and the screen closes when the taxi is sanctioned or disconnected. A
 * separate activation path registers a receiver, broadcasts an activation intent and unregisters
 * the receiver once a result arrives.
 */
package info.jalvorix.taxi.ui.consultas;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.ui.BaseActivity;
import info.jalvorix.taxi.util.http.ParametrosComunicaciones;

public class NavegadorSygic extends BaseActivity implements ParametrosComunicaciones {


	private static final String TAG = "NavegadorSygic";

	public static final int API_CALL_TIMEOUT = 5000;

	/**
	 * Held in millionths of a degree. A value of 0 means the coordinate was not supplied, and it
	 * stops navigation from starting.
	 */
	private long latitude = 0;
	private long longitude = 0;
	private String address = null;
	private SurfaceView surface;
	private SygicReceiver sr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.navegador_sygic);

		configureDisplay();

		// Without extras, all three fields keep their defaults, so goNavigation launches nothing.
		if (getIntent().getExtras() != null) {
			latitude = getIntent().getExtras().getLong("latitude");
			longitude = getIntent().getExtras().getLong("longitude");
			address = getIntent().getExtras().getString("address");
		}

		goNavigation();
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnVolver:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	protected void setEnabledBotones(boolean enabled) {
		((Button) findViewById(R.id.btnVolver)).setEnabled(enabled);
	}

	protected void configureButtons() {
		findViewById(R.id.btnVolver).setOnClickListener(this);
	}

	protected void configureEffects() {
		getActivityController().buttonEffect(findViewById(R.id.btnVolver));
	}

	@Override
	public void cambioUbicacion() {
		super.cambioUbicacion();
		actualizarEstado();
	}

	@Override
	public void actualizarEstado() {
		// Either state closes the screen with RESULT_OK. Otherwise only the header and footer are
		// redrawn.
		if (getEstadoTaxiController().isSancionado() || getEstadoTaxiController().isDesconectado()) {
			setResult(RESULT_OK);
			finish();
		} else {
			getActivityController().configureCabeceraPie(this);
		}
	}

	protected void configureDisplay() {
		getActivityController().configureCabeceraPie(this);
		surface = ((SurfaceView) findViewById(R.id.surface));
		setSurface();
	}

	private void setSurface() {
	}

	/**
	 * The receiver is registered before the broadcast goes out, so a reply sent back at once is
	 * not missed.
	 */
	protected void sygicActivate() {
		initializeSygicBroadcastReceiver();
		Intent intent = new Intent("com.sygic.intent.action.activate");
		intent.putExtra("com.sygic.intent.extra.passwd", "SYGIC_PASSWORD");
		intent.putExtra("com.sygic.intent.extra.mlm", "Iberia- 2014.03.mlm");
		sendBroadcast(intent);
	}

	
	/**
	 * Listens only for the result action and passes its result extra to activateLicence. Intents
	 * without extras are ignored.
	 */
	private class SygicReceiver extends BroadcastReceiver {
		NavegadorSygic ns;

		public SygicReceiver(NavegadorSygic ns) {
			this.ns = ns;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction() != null) {
				if (intent.getAction().equals("com.sygic.intent.action.result")) {
					if (intent.getExtras() != null) {
						String result = intent.getExtras().getString("com.sygic.intent.extra.result");
						ns.activateLicence(result);
					}
				}
			}
		}
	}

	private void initializeSygicBroadcastReceiver() {
		// The null check keeps repeated activations from registering a second receiver.
		if (sr == null) {
			sr = new SygicReceiver(NavegadorSygic.this);
			IntentFilter iff = new IntentFilter();
			iff.addAction("com.sygic.intent.action.result");
			registerReceiver(sr, iff);

		}
	}

	/**
	 * Any reply, whatever its text, ends the listening. The result is only logged.
	 */
	public void activateLicence(String result) {
		Log.i(NavegadorSygic.TAG, "Resultado " + result);
		finalizeSygicBroadcastReceiver();
	}

	private void goNavigation() {
		if (latitude != 0 && longitude != 0) {
			// Custom URL de la app Sygic: coordinateaddr|longitud|latitud|direccion|drive, en grados
			try {
				// Example: latitude 40123456 and longitude 3654321 become 40.123456 and 3.654321,
				// giving coordinateaddr|3.654321|40.123456|<encoded address>|drive with longitude
				// first.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("com.sygic.aura://coordinateaddr|" + longitude / 1E6
						+ "|" + latitude / 1E6 + "|" + Uri.encode(address) + "|drive")));
			} catch (ActivityNotFoundException e) {
				// When no installed app handles the scheme, the error is only logged and the
				// screen stays open with its back button.
				Log.e(TAG, "No activity handles the navigation link", e);
			}
		}
	}

	public void finalizeSygicBroadcastReceiver() {
		// Clearing sr after unregistering lets a later activation register again. It also avoids a
		// second unregister, which Android rejects for a receiver it does not know.
		if (sr != null) {
			unregisterReceiver(sr);
			sr = null;
		}
	}


}
