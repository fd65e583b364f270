/*
 * Base screen for a yes/no prompt that answers by itself when a countdown runs out. onCreate
 * restores the remaining time, lets the subclass fill the layout through configure, wires the
 * buttons, plays an alert and starts the countdown. Each tick shows the seconds left on the cancel
 * button (or on accept when there is no cancel button), may cancel through salir, and plays a
 * repeating sound when tick() allows it. When time runs out the screen accepts and asks the core
 * connector for the free state on a separate thread.
 */
package info.jalvorix.taxi.ui.util;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.persist.BeanFlota;
import info.jalvorix.taxi.ui.BaseActivity;
import info.jalvorix.taxi.util.http.ParametrosComunicaciones;
import info.jalvorix.taxi.util.media.PlaySoundController;

public abstract class Aceptar extends BaseActivity implements View.OnClickListener,
ParametrosComunicaciones {

	// Tiempo en ms antes de salir de la pantalla
	private static final long START_TIME = 10000L;
	private static final long INTERVAL = 1000L;
	public static final String SALIR_PROGRAMA = "SALIR_PROGRAMA";
	/**
	 * Static and shared by every instance; salir reads it on each tick and cancels the screen when
	 * it is true and BeanFlota's cerrarAPPOff flag is false.
	 */
	public static boolean cancelaPorEncendido;
	private CancelarCountDownTimer countDownTimer;
	private long startTime;
	private boolean timerHasStarted = false;

	public class CancelarCountDownTimer extends CountDownTimer {
		int parcial = 0;
		int ultimoTick;

		public CancelarCountDownTimer(long startTime, long interval) {
			super(startTime, interval);
			// With the default 10000 ms, st = 10 and parcial = 3, so the first repeating sound is
			// due at ultimoTick = 7 seconds left.
			int st = Math.round(startTime/1000);
			parcial= st/3;
			ultimoTick = st-parcial;

			// The pause request runs on its own thread, off the UI thread that builds the timer in
			// onCreate.
			new Thread(new Runnable() {
				public void run() {
					getCoreConnector().pausaCuentaAtras().get("RET");
				}
			}).start();
		}

		@Override
		public void onFinish() {
			aceptar();
			// aceptar already calls finish; this second call is skipped while a task is running.
			if (!isRunningTask())
				finish();
			
			new Thread(new Runnable() {
				public void run() {
					getCoreConnector().taxiLibre().get("RET");
				}
			}).start();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			startTime = millisUntilFinished;
			salir();
			int segundos = Math.round(millisUntilFinished/1000);
			if (getCancelarButton()!= null) {
				getCancelarButton().setText(getCancelarButtonText()+" (" + segundos + ")");
				getCancelarButton().refreshDrawableState();
			}else {
				getAceptarButton().setText(getAceptarButtonText()+" (" + segundos + ")");
				getAceptarButton().refreshDrawableState();
			}
			if (tick()) {
				if (ultimoTick >= segundos) {
					Log.i("AC","PLAY");
					// Schedules the next sound. With parcial 3 it plays at 7, then at 4 (7 - 3).
					// Once the seconds fall to parcial + 1 or less, it plays every 2 seconds: 2,
					// then 0. tick() is false here, so only subclasses that override it get
					// sounds.
					ultimoTick = segundos-(segundos<=(parcial+1)?2:parcial);
					getAplicacion().play(PlaySoundController.SOUND_AVISO_REPETITIVO);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		restoreValues(savedInstanceState);
		setContentView(getContentView());
		configureDisplay();
		configureButtons();
		configureEffects();
	
		// getStartTime decides whether a timer runs at all, but the duration comes from startTime,
		// which may be a restored remaining time.
		if (getStartTime()!=0){
			countDownTimer = new CancelarCountDownTimer(startTime,
					getInterval());
			countDownTimer.start();
			timerHasStarted = true;
		}
	}

	protected int getContentView() {
		return R.layout.aceptar_cancelar;
	}

	public void onClick(View v) {

		findViewById(R.id.imgLuz).setClickable(false);

		switch (v.getId()) {
		case R.id.btnAceptar:
			aceptar();
			break;
		case R.id.btnCancelar:
			cancelar();
			break;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see info.jalvorix.taxi.ui.BaseActivity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		cancelCountDownTimer();
		super.onDestroy();
	}

	protected void cancelCountDownTimer() {
		// Guards against cancelling a timer that was never created because getStartTime returned
		// 0.
		if (timerHasStarted) {
			countDownTimer.cancel();
			timerHasStarted = false;
		}
	}

	private void configureDisplay() {

		configureCabeceraPie();

		configure();

	}

	protected abstract void configure();

	private void configureButtons() {
		getAceptarButton().setOnClickListener(this);
		if (getCancelarButton()!= null) {
			getCancelarButton().setOnClickListener(this);
		}
	}

	private void configureEffects() {
		if (alarm())
			getAplicacion().play(PlaySoundController.SOUND_AVISO);
		getActivityController().buttonEffect(getAceptarButton());
		if (getCancelarButton()!= null)
			getActivityController().buttonEffect(getCancelarButton());
	}

	protected boolean alarm(){
		return true;
	}
	
	protected Button getAceptarButton() {
		return (Button) findViewById(R.id.btnAceptar);
	}
	protected Button getCancelarButton() {
		return (Button) findViewById(R.id.btnCancelar);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false without calling super skips the activity's default key handling, so back
		// does not close the prompt.
		if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK)
			return false;
		else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (!isFinishing()) {
			super.onSaveInstanceState(outState);
			outState.putLong("startTime", startTime);
		}
	}

	private void restoreValues(Bundle savedInstanceState) {
		// Saved state wins over the default: after a restart with 4200 ms left, the timer resumes
		// from 4200.
		startTime = getStartTime();
		if (savedInstanceState != null) {
			startTime = savedInstanceState.getLong("startTime");
		}
	}

	protected boolean tick() {
		return false;
	}

	protected void salir() {
		Log.d("Aceptar","salir tick true");
		if (!cancelaPorEncendido || BeanFlota.isCerrarAPPOff()) {
			return;
		}
		Log.d("Aceptar","cancelamos ForzarSalida");
		cancelar();
	}

	protected String getAceptarButtonText() {
		return getString(R.string.aceptar);
	}
	protected String getCancelarButtonText() {
		return getString(R.string.cancelar);
	}

	protected long getStartTime(){
		return START_TIME;
	}
	protected long getInterval(){
		return INTERVAL;
	}

	protected void aceptar() {
		// aceptar
		setResult(Activity.RESULT_OK);
		BeanFlota.setCerrarAPPOff(false);
		finish();
	}

	protected void cancelar() {
		// rechazar
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	protected boolean salirOpcion() {
		boolean salirPrograma = false;
		if (getIntent().getExtras()!= null)
			salirPrograma = getIntent().getExtras().getBoolean(SALIR_PROGRAMA, false);
		
		Log.i("AceptarCancelar","Salir Programa "+salirPrograma);
		// Without the SALIR_PROGRAMA extra the answer is the controller's salirActivity; with it,
		// the answer is true only if the taxi is disconnected, occupied or dispatched.
		return ((!salirPrograma && getEstadoTaxiController().salirActivity()) || 
				(salirPrograma && (getEstadoTaxiController().isDesconectado() 
						|| getEstadoTaxiController().isOcupado() 
						|| getEstadoTaxiController().isDespachado())));
	}
}
