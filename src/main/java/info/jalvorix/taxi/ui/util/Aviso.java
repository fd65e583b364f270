/*
 * Shows a notice with a title, a description and an accept button that counts down and then
 * accepts on its own. onCreate loads the layout, takes the start time from the intent or from
 * saved state, fills the texts and starts a CancelarCountDownTimer. Each tick stores the remaining
 * milliseconds in startTime and updates the button label. When the timer ends it calls aceptar,
 * which returns RESULT_OK. The remaining time goes into the instance state, so a recreated screen
 * continues the countdown, and subclasses change the layout and texts through getContentView and
 * configureDisplay.
 */
package info.jalvorix.taxi.ui.util;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.service.SensoresReceiver;
import info.jalvorix.taxi.service.SensoresService;
import info.jalvorix.taxi.ui.BaseActivity;
import info.jalvorix.taxi.util.http.ParametrosComunicaciones;

public class Aviso extends BaseActivity implements View.OnClickListener, ParametrosComunicaciones {

	public static final String TITULO = "titulo";
	public static final String DESCRIPCION = "descripcion";
	public static final String START_TIME = "start_time";
	public static final String FULL_MODE = "full_mode";
	
	/**
	 * Used when the start_time extra is 0 or absent, since getLong then yields 0: a three-second
	 * countdown.
	 */
	private static final long DEFAULT_START_TIME = 3000;
	private static final long INTERVAL = 1000;
	
	private CancelarCountDownTimer countDownTimer;
	/**
	 * Remaining countdown in milliseconds; onTick keeps overwriting it so saved state holds the
	 * time still left.
	 */
	private long startTime;
	
	/**
	 * Set only once a timer exists, so onDestroy cancels only a started timer.
	 */
	private boolean timerHasStarted = false;

	/** 
	 * Tarea que se dispara automáticamente si el usuario
	 * no le da al botón de aceptar.
	 */
	
	public class CancelarCountDownTimer extends CountDownTimer{
		public CancelarCountDownTimer(long startTime,long interval){
			super(startTime,interval);
		}
		/**
		 * When the countdown runs out, the notice is accepted just as if the button had been
		 * pressed.
		 */
		public void onFinish(){
			Aviso.this.aceptar();
		}
		public void onTick(long millisUntilFinished){
			Aviso.this.startTime = millisUntilFinished;
			// Integer division truncates before the rounding, so 2999 ms remaining shows as "(2)".
			Aviso.this.getAceptarButton().setText(
				Aviso.this.getString(R.string.aceptar) + " (" + Math.round(millisUntilFinished/1000) + ")");
			Aviso.this.getAceptarButton().refreshDrawableState();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(getContentView());
		
		// A negative start_time extra gives a negative time here and finishes the activity.
		if(getStartTime() < 0) finish();
		
		restoreValues(savedInstanceState);
		
		configureDisplay();
		configureButtons();
		configureEffects();
	}
	
	protected int getContentView(){
		return R.layout.aviso;
	}
	
	private void configureButtons(){
		getAceptarButton().setOnClickListener(this);
		
		if(getStartTime() != 0){
			// Built from the restored startTime rather than getStartTime, so after recreation only
			// the saved remaining time is counted down.
			countDownTimer = new CancelarCountDownTimer(startTime,getInterval());
			countDownTimer.start();
			this.timerHasStarted = true;
		}
	}
	
	private void configureEffects(){
		getActivityController().buttonEffect(getAceptarButton());
	}
	
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnAceptar:{
			aceptar();
			break;
		}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		getActivityController().setMostrandoAviso(true);
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		getActivityController().setMostrandoAviso(false);
	}
	
	@Override
    protected void onDestroy() {
    	if(this.timerHasStarted){
    		// Cancelling keeps onFinish from calling aceptar on an activity that is already
    		// destroyed.
    		countDownTimer.cancel();
        	this.timerHasStarted = false;
    	}
        super.onDestroy();
	}
	
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		// Nothing is saved while the activity is finishing.
		if(!this.isFinishing()){
			super.onSaveInstanceState(outState);
			outState.putLong("startTime", startTime);
		}
	}
    
    private void restoreValues(Bundle state){
		startTime = getStartTime();
		// A saved remaining time takes precedence over the intent value.
		if(state != null) startTime = state.getLong("startTime");
	}
    
    public Button getAceptarButton(){
		return (Button)findViewById(R.id.btnAceptar);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
		// Returning false without calling super skips the default handling, so Back does not close
		// the notice; only the button or the timer does.
		case KeyEvent.KEYCODE_HOME: return false;
		case KeyEvent.KEYCODE_BACK: return false;
		default:return super.onKeyDown(keyCode, event);
		}
	}
	
	protected long getStartTime(){
		long startTime = getIntent().getExtras().getLong(START_TIME);
		// The extra is in seconds: 5 gives 5000 ms, and 0 falls back to the 3000 ms default.
		return (startTime==0)?DEFAULT_START_TIME:startTime*1000;
	}
	
	protected long getInterval(){
		return INTERVAL;
	}
	
	protected void configureDisplay(){
		// Layouts with a description view get both title and description; others show only the
		// description in titulo_subtitulo.
		if(findViewById(R.id.txtDescripcion) != null){
			((TextView)findViewById(R.id.txtTitulo)).setText(getTitulo());
			((TextView)findViewById(R.id.txtDescripcion)).setText(getDescripcion());
		}else{
			((TextView)findViewById(R.id.titulo_subtitulo)).setText(getDescripcion());
		}
	}
	
	protected void aceptar(){
		setResult(Activity.RESULT_OK);
		finish();
	}
	
	protected String getTitulo(){
		return getIntent().getExtras().getString(TITULO);
	}
	
	protected String getDescripcion(){
		return getIntent().getExtras().getString(DESCRIPCION);
	}
	
	@Override
	public void initializeBroadcastReceiver() {
		// Registers only once; later calls with rcv already set do nothing.
		if(rcv==null){
			IntentFilter filter = new IntentFilter();
			filter.addAction(SensoresService.ACTION_ACEPTAR_SERVICIO);
			rcv = new SensoresReceiver(this);
			registerReceiver(rcv,filter);
		}
	}
	
	public void aceptarServicio(){
		// Closes the screen without setting RESULT_OK, unlike aceptar.
		finish();
	}
}
