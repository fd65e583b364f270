/*
 * Base screen for an accept/reject prompt with a countdown that can also serve an auction
 * (subasta) offer. onCreate reads the CERCA_CLIENTE extra, hiding accept when it is false, then
 * creates a Handler, configures the screen and starts the timer from the configured or the saved
 * remaining time. Building the timer asks the core connector to pause its countdown; finish ends
 * that pause through cambiarAlibre, which acts only in ESTADO_SUBASTANDO. When time runs out an
 * ordinary prompt answers by itself, while an auction prompt stays open and leaves the next step
 * to the listener.
 */
package info.jalvorix.taxi.ui.util;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.business.EstadoTaxiController;
import info.jalvorix.taxi.persist.BeanFlota;
import info.jalvorix.taxi.ui.BaseActivity;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.http.ParametrosComunicaciones;
import info.jalvorix.taxi.util.media.PlaySoundController;

public abstract class AceptarCancelar extends BaseActivity implements View.OnClickListener, ParametrosComunicaciones {

	// Tiempo en ms antes de salir de la pantalla
	private static final long START_TIME = 30000L;
	private static final long INTERVAL = 1000L;
	public static final String SALIR_PROGRAMA = "SALIR_PROGRAMA";
	public static final String CERCA_CLIENTE = "CERCA_CLIENTE";
	private CancelarCountDownTimer countDownTimer;
	private long startTime;
	private boolean timerHasStarted = false;
	private Handler oHandler;
	/**
	 * True unless the intent says otherwise; when false, accept is hidden and aceptar reports
	 * RESULT_CANCELED.
	 */
	private boolean estamosCercaDelCliente = true;
	private int iAceptarButtonText = -1;
	private int iCancelarButtonText = -1;
	private boolean isForceAceptar = false;
	private boolean isSubasta = false;
	private boolean isTick = false;
	private OnAceptarCancelarListener oListener;

	public interface OnAceptarCancelarListener {
		void onFinishCountDownTimer(boolean isSubasta);
		void onTickDownTimer();
	}

	public class CancelarCountDownTimer extends CountDownTimer {
		int parcial = 0;
		int ultimoTick;

		public CancelarCountDownTimer(long startTime, long interval) {
			super(startTime, interval);
			// With 30000 ms, st = 30, parcial = 10 and ultimoTick = 20. When
			// BeanFlota.getJaleoAceptar() is true, parcial = 1 and the sound starts at 29.
			int st = Math.round(startTime/1000);
			parcial= st/3;
			if (BeanFlota.getJaleoAceptar())
				parcial=1;
			ultimoTick = st-parcial;

			new Thread(new Runnable() {
				public void run() {
					// startCountDownTimer sets timerHasStarted before the timer is built, so the
					// pause is requested. If the timer is cancelled while the request is pending,
					// cambiarAlibre follows to end the pause.
					if( timerHasStarted ) {
						getCoreConnector().pausaCuentaAtras().get("RET");

						if( !timerHasStarted ) cambiarAlibre();
					}

				}
			}).start();
		}

		@Override
		public void onFinish() {
			if (!isSubasta) {
				// Outside auction mode the screen answers itself: it accepts when there is no
				// cancel button and cancels otherwise.
				if (getCancelarButton() == null)
					aceptar();
				else
					cancelar();
				if (!isRunningTask())
					finish();
			}

			// Runs in both modes, so the controller learns the mode before the listener is told.
			getEstadoTaxiController().setSubasta(isSubasta);
			if (oListener != null) oListener.onFinishCountDownTimer(isSubasta);


		}

		@Override
		public void onTick(long millisUntilFinished) {
			// The listener hears ticks only in auction mode.
			if (oListener != null && isSubasta) oListener.onTickDownTimer();


			startTime = millisUntilFinished;
			int segundos = Math.round(millisUntilFinished/1000);
			// setForceAceptar moves the countdown text to the accept button even when a cancel
			// button exists.
			if (getCancelarButton()!= null && !isForceAceptar) {
				getCancelarButton().setText(getCancelarButtonText()+" (" + segundos + ")");
				getCancelarButton().refreshDrawableState();
			}else {
				getAceptarButton().setText(getAceptarButtonText()+" (" + segundos + ")");
				getAceptarButton().refreshDrawableState();
			}
			if (tick()) {
				if (ultimoTick >= segundos) {
					Log.i("AceptarCancelar","PLAY");
					// With parcial 10 the sound plays at 20, then at 10, then every 2 seconds (8,
					// 6 and so on) once at most parcial + 1 seconds remain. With parcial 1 it
					// plays every second until 2 remain, then skips to 0.
					ultimoTick = segundos-(segundos<=(parcial+1)?2:parcial);
					getAplicacion().play(PlaySoundController.SOUND_AVISO_REPETITIVO);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.w("AceptarCancelar", "test creandoAceptarCancelar");
		restoreValues(savedInstanceState);
		setContentView(getContentView());

		try {
			// getExtras() can be null; the exception getBoolean then throws is caught and the
			// default true is kept.
			estamosCercaDelCliente = getIntent().getExtras().getBoolean(CERCA_CLIENTE, true);
		} catch (Exception e) {
			estamosCercaDelCliente = true;
		}
		if (!estamosCercaDelCliente)
			((Button)findViewById(R.id.btnAceptar)).setVisibility(View.GONE);

		// Bound to the looper of the thread running onCreate, so finish's delayed cambiarAlibre
		// runs on that thread.
		oHandler = new Handler(Looper.myLooper());

		configureDisplay();
		configureButtons();
		configureEffects();

		// A fresh launch uses the configured wait; a recreated screen continues from the remaining
		// time saved in onSaveInstanceState.
		startCountDownTimer(savedInstanceState == null ? getStartTime() : startTime, getInterval());
	}

	protected void setSubasta(boolean isSubasta) {
		getEstadoTaxiController().setEstado(isSubasta == true ? EstadoTaxiController.ESTADO_SUBASTANDO : EstadoTaxiController.ESTADO_LIBRE);
		this.isSubasta = isSubasta;
        getEstadoTaxiController().setSubasta(this.isSubasta);
	}

	protected void setTick(boolean isTick) {
		this.isTick = isTick;
	}

	protected void startCountDownTimer(long startTime, long interval) {
		if (getStartTime()!=0){
			// Set before the timer is built so the constructor's thread sees it. The zero check
			// uses getStartTime, not the passed startTime.
			timerHasStarted = true;
			countDownTimer = new CancelarCountDownTimer(startTime, interval);
			countDownTimer.start();
		}
	}

	public void forzarAceptar() {
		(((LinearLayout)findViewById(R.id.lLAceptarCancelar))).setVisibility(View.INVISIBLE);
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

	protected void setForceAceptar(boolean forceAceptar) {
		this.isForceAceptar = forceAceptar;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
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
		// START_TIME is the default that getStartTime falls back to when the configured wait is 0.
		startTime = START_TIME;
		if (savedInstanceState != null) {
			startTime = savedInstanceState.getLong("startTime");
		}
	}

	protected boolean tick() {
		return isTick;
	}

	protected String getAceptarButtonText() {
		if (iAceptarButtonText == -1) iAceptarButtonText = R.string.aceptar;
		return getString(iAceptarButtonText);
	}
	protected void setAceptarButtonText(int text) {
		this.iAceptarButtonText = text;
	}

	protected String getCancelarButtonText() {
		if (iCancelarButtonText == -1) iCancelarButtonText = R.string.cancelar;
		return getString(iCancelarButtonText);
	}
	protected void setCancelarButtonText(int iCancelarButtonText) {
		this.iCancelarButtonText = iCancelarButtonText;
	}

	protected long getStartTime(){
		long startTime = getBusinessBroker().getVariablesAplicacion().getTiempoEsperaAceptar().longValue();
		Log.w("AceptarCAncelar", "test el tiempo es de: "+startTime);
		// The configured value is in seconds, so 20 becomes 20000 ms. A value of 0 falls back to
		// the field, which holds 30000 or a restored remaining time.
		return startTime == 0 ? this.startTime : startTime*1000;
	}
	protected long getInterval(){
		return INTERVAL;
	}

	/**
	 * Away from the client, even an accept reports RESULT_CANCELED.
	 */
	protected void aceptar() {
		// aceptar

		if( estamosCercaDelCliente )
			setResult(Activity.RESULT_OK);
		else
			setResult(Activity.RESULT_CANCELED);

		finish();
	}

	protected void cancelar() {
		// rechazar
		setResult(Activity.RESULT_CANCELED);

		finish();
	}

	public void finish() {

		// While the timer counts as started and the state is ESTADO_SUBASTANDO, the pause is ended
		// at once; cambiarAlibre checks the state again on its own thread.
		if( timerHasStarted ) {

			if( getEstadoTaxiController().getEstado().equals(EstadoTaxiController.ESTADO_SUBASTANDO) )
				cambiarAlibre();

		}

		if( oHandler != null ) {
			// A second attempt one second later, posted before super.finish so it still runs after
			// the screen closes. It ends the pause only if the state is ESTADO_SUBASTANDO by then.
			oHandler.postDelayed(new Runnable() {
				public void run() {
					cambiarAlibre();
				}
			}, 1000);
		}

		super.finish();
	}

	private void cambiarAlibre() {
		new Thread(new Runnable() {
			public void run() {
				// finPausa is requested only while auctioning; in any other state the thread does
				// nothing.
				if( getEstadoTaxiController().getEstado().equals(EstadoTaxiController.ESTADO_SUBASTANDO) ) {
					getCoreConnector().finPausa().get("RET");
				}
			}
		}).start();
	}

	protected boolean salirOpcion() {
		boolean salirPrograma = false;
		if (getIntent().getExtras()!= null)
			salirPrograma = getIntent().getExtras().getBoolean(SALIR_PROGRAMA, false);

		Log.i("AceptarCancelar","Salir Programa "+salirPrograma);
		// Without SALIR_PROGRAMA the controller's salirActivity decides; with it, the result is
		// true only when the taxi is disconnected, occupied or dispatched.
		return ((!salirPrograma && getEstadoTaxiController().salirActivity()) ||
				(salirPrograma && (getEstadoTaxiController().isDesconectado()
						|| getEstadoTaxiController().isOcupado()
				|| getEstadoTaxiController().isDespachado())));
	}
	
	/**
	 * Null by default; every callback checks for null before calling it.
	 */
	public void setAceptarCancelarListener(OnAceptarCancelarListener listener) {
		oListener = listener;
	}
}
