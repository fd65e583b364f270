/*
 * Shows the splash layout, then finishes with RESULT_OK after a delay. The delay is the "delay"
 * extra, or 3000 ms when the extra or the whole bundle is missing. Because it extends Activity
 * directly, it fetches the ActivityController through the application itself.
 */
package info.jalvorix.taxi.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.TaxiApplication;

/**
 * Clase Splash que nos muestra una vista inicial durante un tiempo y a continuación finaliza.
 */
public class Splash extends Activity {

	private final int SPLASH_DELAY = 3000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The activity is configured before setContentView so the settings apply to the inflated
		// layout.
		getActivityController().configureActivity(this);
		setContentView(R.layout.splash);

		new Handler(Looper.myLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				setResult(RESULT_OK);
				finish();
			}
		}, getDelay());
	}

	private int getDelay() {
		return getIntent().getExtras() != null ? getIntent().getExtras().getInt("delay", SPLASH_DELAY) : SPLASH_DELAY;
	}

	private TaxiApplication getAplicacion() {
		return (TaxiApplication) getApplication();
	}

	private ActivityController getActivityController() {
		return getAplicacion().getActivityController();
	}

}
