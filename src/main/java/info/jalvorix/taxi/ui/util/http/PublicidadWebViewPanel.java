/*
 * Shows a web page in a WebView under an optional title and closes itself to hand a result back to
 * the caller. onCreate fills in the title, loads the start URL and, when the fleet has extra ad
 * URLs, starts a handler loop that swaps the page every 10 seconds while mRun is true. onResume
 * starts VolverTask, which waits three seconds and then polls every 100 ms for up to 5000 rounds.
 * It closes the activity when the task is cancelled, when BeanEstado reports a change to free, or
 * when the rounds run out. Each close path in this class clears mRun so the rotation stops, and
 * sets RESULT_OK, or RESULT_FIRST_USER when a service, stop or meter change takes over.
 * WebViewPanelClient allows navigation only to a fixed list of URL prefixes and loads a page
 * chosen by the title resource for anything else.
 */
package info.jalvorix.taxi.ui.util.http;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.persist.BeanEstado;
import info.jalvorix.taxi.persist.BeanFlota;
import info.jalvorix.taxi.ui.BaseActivity;

public class PublicidadWebViewPanel extends BaseActivity {
	
	private WebView wv;
	
	/**
	 * Set true once the page is configured; the rotation runnable checks it on each tick and stops
	 * rescheduling itself after any close path sets it false.
	 */
	private boolean mRun;
	
	/**
	 * String resource id from the intent's "titulo" extra, 0 when absent; it also picks the
	 * fallback page in shouldOverrideUrlLoading.
	 */
	private int tituloRecurso;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_viewer_publicidad);
		Log.d("PublicidadWebViewPanel" , " onCreate()  webview");
		
		// wv
		wv = (WebView) findViewById(R.id.preview_text);

		// wv must be assigned before this call, because configureDisplay loads the URL into it.
		configureDisplay();
		configureButtons();
		configureEffects();

	}
	/*
	 *  en onResume comienza el proceso volverTask, que cierra la activity
	 *  cuando se cancela, cuando se cambia a libre o cuando se agota la espera.
	 */
	public boolean volverTaskRunning = false;
	
	@Override
	protected void onResume() {
		super.onResume();
		// A task that has already run cannot be executed again, so a missing or cancelled one is
		// recreated here.
		if(volverTask == null || volverTask.isCancelled()) {
			volverTask = new VolverTask();
		}
		Log.d("PublicidadWebViewPanel" , " onResume() volverTask.execute() webview" );
		// execute() is called only while the task has not been started yet.
		if(volverTask.getStatus() == AsyncTask.Status.PENDING) {
			volverTask.execute();
		}
	}
	/**
	 * Created with the activity so onStop can cancel it even before onResume has run; onDestroy
	 * sets it to null, and onResume then builds a new one.
	 */
	AsyncTask<String,String,String> volverTask = new VolverTask();
	
	class VolverTask extends AsyncTask<String,String,String> {
		public VolverTask() {
			// The running flag is set when the task object is built, not when it starts executing.
			volverTaskRunning = true;
		}
		@Override
		protected String doInBackground(String... params) {
			try {
				// Three-second grace period before polling starts; an interrupt from cancel(true)
				// ends the sleep early and is swallowed.
				Thread.sleep(3000);
				Log.d("PublicidadWebViewPanel" , "  volverTask.doInBackground vewview presleep=3s");
			} catch (Exception e) {
			}
	         // Up to 5000 checks 100 ms apart, about 500 seconds after the first 3, before falling
	         // through to onPostExecute.
	         for (int i = 0 ; i < 5000 ; i++) {
					Log.d("PublicidadWebViewPanel" , "  volverTask.doInBackground webview i=" + i);
		            // Leaves as soon as the task is cancelled from onStop or BeanEstado reports
		            // the change to free.
		            if (!isCancelled() && !BeanEstado.isCambiandoALibre()) {
						try {
							Thread.sleep(100);
						} catch (Exception e) {
						}
		            } else {
						Log.d("PublicidadWebViewPanel" , " volverTask.doInBackground cancelled webview");
						mRun = false;
			            setResult(BaseActivity.RESULT_OK);
						finish();
						// After break the method still returns null, so onPostExecute also runs,
						// unless the task was cancelled, in which case AsyncTask skips it.
						break;
		            }
	         }
	         return null;
		}
		@Override
		protected void onPostExecute(String result) {
			Log.d("PublicidadWebViewPanel" , " volverTask.onPostExecute()  webview");
			volverTaskRunning = false;
			mRun = false;
            setResult(BaseActivity.RESULT_OK);
			finish();
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		Log.d("PublicidadWebViewPanel" , " onStop() volverTask.cancel() webview");
		// cancel(true) interrupts the sleeping background thread, so the loop sees isCancelled on
		// its next check and takes the closing branch.
		volverTask.cancel(true);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("PublicidadWebViewPanel" , " onDestroy() volverTask=null webview");
		mRun = false;
		volverTask = null;
	}
	
	private String getUrl() {
		// Fleet code 12 always gets a fixed page; every other fleet uses the "url" extra from the
		// intent.
		if(BeanFlota.getCodFlota() == 12) {
			return "http://www.aparcamiento-anuncio.example/es";
		} else {
			return getIntent().getExtras().getString("url");
		}
	}
	private String[] getMasUrls() {
		// An empty array is treated like null, so cambiarUrls starts no rotation.
		if(BeanFlota.getPublicidadEstatica2oMas() != null && BeanFlota.getPublicidadEstatica2oMas().length > 0)
			return BeanFlota.getPublicidadEstatica2oMas();
		else
			return null;
	}

	@Override
	public void onClick(View v) {
		
		switch ( v.getId() ) {

			case R.id.btnVolver:
				setResult(BaseActivity.RESULT_OK);
				mRun = false;
				finish();
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from a launched screen, unless isServicioADedo reports true, a pending service
		// is accepted first, then a stop the taxi can be placed at; otherwise the state is
		// refreshed, which may close this screen.
		if(!getEstadoTaxiController().isServicioADedo()){
			if( getServicio() != null )
				aceptarServicio();
			else if(getEstadoTaxiController().isUbicableParada())
				aceptarParada();
			else
				actualizarEstado();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes with RESULT_OK and returns false, so the default back handling does not also
		// run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mRun = false; 
            setResult(BaseActivity.RESULT_OK);
        	finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
	}
	
	private void configureDisplay() {
		configureCabeceraPie();

		String titulo = null;

        // Título
		TextView textTitulo = (TextView) findViewById(R.id.preview_titulo);
		
		this.tituloRecurso = getIntent().getExtras().getInt("titulo");
		// 0 is getInt's default when the extra is missing, and then the title stays hidden.
		if (this.tituloRecurso != 0) {
			titulo = getString(this.tituloRecurso);
		}

        // Si no hay título
        if (titulo == null){
            textTitulo.setVisibility(View.INVISIBLE);
            // INVISIBLE alone would still reserve space; a max height of 0 collapses the hidden
            // title.
            textTitulo.setMaxHeight(0);
        }
        // Si hay
        else {
            textTitulo.setText(titulo);
        }

        // Configura WebView
        wv.loadUrl(getUrl());
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setSupportZoom(true);

        wv.getSettings().setJavaScriptEnabled(true);
        // With this client installed, link navigation goes through the prefix check in
        // shouldOverrideUrlLoading.
        wv.setWebViewClient(new WebViewPanelClient());
        
        
        // mRun must be true before cambiarUrls, since the first tick only acts while it is set.
        mRun = true;
        cambiarUrls();
	}
	
	// Rota cada 10 segundos por las urls de publicidad adicionales
	private void cambiarUrls() {
		final String[] masUrls = getMasUrls();
		Log.w("PrublicidadWebViewPanel", "cambiarUrls()" + masUrls);
		if(masUrls != null) {
			final int cuentaUrls = masUrls.length;
	        // Bound to the calling thread's looper, so every run happens on that
	        // thread.
	        final Handler mHandler = new Handler(Looper.myLooper());
			Runnable r = new Runnable() {
			        int posicion = 0;
			        @Override
			        public void run() {
			        		if(mRun) {
				    			Log.w("PrublicidadWebViewPanel", "cambiarUrls() run() posicion: " + posicion);

				        		// The next tick is scheduled before the load, so the cycle repeats
				        		// every 10 seconds; mRun is checked only when a tick runs, so one
				        		// tick may still fire after closing and just return.
				        		mHandler.postDelayed(this, 10000);
								// loadUrl is posted to the view's thread with the URL read now.
								final String url = masUrls[posicion];
								wv.post(new Runnable() {
			        		         @Override
			        		         public void run() {
			        		            wv.loadUrl(url);
			        		         }
			        		    });

			                    // Wraps back to the first URL: with 3 URLs, posicion goes 0, 1, 2,
			                    // 0.
			                    if(++posicion == cuentaUrls)
			                    	posicion = 0;	    
			        		}
			        }
			};

	        // The first tick runs right away, so the first extra URL replaces the start page as
	        // soon as the looper reaches it.
	        mHandler.post(r);
		}
	}
    
    
	private void configureButtons() {
		
		findViewById(R.id.btnVolver).setOnClickListener(this);
	}
	
	private void configureEffects() {
		getActivityController().buttonEffect( findViewById(R.id.btnVolver));
	}
	
	@Override
	public void actualizarEstado() {
		// salirOpcion decides whether a state update closes this screen; otherwise only the header
		// and footer are redrawn.
		if(salirOpcion()){
			mRun = false;
			setResult(BaseActivity.RESULT_OK);
			finish();
		} else {
			configureCabeceraPie();
    	}
	}
	
	@Override
	public void aceptarServicio() {
		// Lanza servicio
		setResult(BaseActivity.RESULT_FIRST_USER);
		mRun = false;
		finish();
	}
	
	@Override
	public void aceptarParada() {
		setResult(BaseActivity.RESULT_FIRST_USER);
		mRun = false;
		finish();
	}
	@Override
	public void cambioEstadoTaximetro() {
		Log.d("PublicidadWebViewPanel" , " cambioEstadoTaximetro  webview");
		// Lanza servicio
		mRun = false;
		setResult(BaseActivity.RESULT_FIRST_USER);
		finish();
	}

    
	/**
	 * Cliente para los WebViews. Muestra la vista con una animación
	 */
	private class WebViewPanelClient extends WebViewClient {
		@Override 
	    // Solo se navega a las webs conocidas; cualquier otra se sustituye por la que corresponde
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.w("PublicidadWebViewPanel", "WebViewClient, pagina: " + url);
			// Prefix match against a fixed list plus the fleet's static ad URL; the non-empty
			// check keeps an unset static ad URL out of the list.
			if(
					url.startsWith("http://www.aena-aeropuertos.es") ||
					url.startsWith("http://www.aena.es/csee") ||
					url.startsWith("http://m.meteo.cat/") ||
					url.startsWith("http://www.marinetraffic.com") ||
					url.startsWith("http://www.barcelonahotels.org") ||
					url.startsWith("http://farmaciasguardia.portalfarma.com") ||
					url.startsWith("http://www.adif.es/") || 
					url.startsWith("http://www14.gencat.cat/mobi_moute") || 
					url.startsWith("http://w3.bcn.es") || 
					url.startsWith("http://www.meteo.cat/") || 
					url.startsWith("http://www.hotel-anuncio.example") ||
					url.startsWith("http://www.aparcamiento-anuncio.example/es") ||
					(!BeanFlota.getPublicidadEstatica().equals("") && url.startsWith(BeanFlota.getPublicidadEstatica())))
					view.loadUrl(url);
			else {
				// Si no es la web "buena" carga la url que corresponde
				switch (tituloRecurso) {
					// Any URL not on the list is replaced by a fixed page for this panel's title
					// resource, so following an outside link reloads that section's page instead.
					case R.string.informacion_tiempo:
						view.loadUrl("http://www.meteo.cat/");
						break;
					case R.string.informacion_aeropuerto:
						view.loadUrl("http://www.aena.es/csee/movil?pagename=infovuelos");
						break;
					case R.string.informacion_puerto:
						view.loadUrl("http://www.marinetraffic.com/es/ais/details/ports/236/Spain_port:BARCELONA?lang=es");
						break;
					case R.string.informacion_trafico:
						view.loadUrl("http://infocar.dgt.es/etraffic");
						break;
					case R.string.informacion_hoteles:
						view.loadUrl("http://www.barcelonahotels.org/establiments.aspx");
						break;
					case R.string.informacion_farmacias:
						view.loadUrl("http://farmaciasguardia.portalfarma.com/web_guardias/publico/Provincia_p.asp?id=08");
						break;
					case R.string.informacion_renfe:
						view.loadUrl("http://www.adif.es/AdifWeb/estacion_mostrar.jsp?e=e9bej74ga80g&i=ca_ES&pes=horarios");
						break;
					case R.string.informacion_tmb:
						view.loadUrl("http://www14.gencat.cat/mobi_moute/AppJava/pages/Inici.htm?ForcedDevice=OTHER&lang=ca_ES&activeGPS=false&viewportWidth=1280&viewportHeight=800");
						break;
					case R.string.informacion_eventos:
						view.loadUrl("http://w3.bcn.es/AgendaRecomanadaRSS_ca");
						break;
                    case R.string.informacion_publicidad:
						// Ads fall back in order: fleet 12's fixed page, then the fleet's static
						// ad URL, then a default ad page.
						if(BeanFlota.getCodFlota() == 12)
							view.loadUrl("http://www.aparcamiento-anuncio.example/es");
						else if(!BeanFlota.getPublicidadEstatica().equals(""))
							view.loadUrl(BeanFlota.getPublicidadEstatica());
						else
							view.loadUrl("http://www.hotel-anuncio.example");
						break;
					// Unknown titles, including 0, get the same page as informacion_eventos.
					default:
						view.loadUrl("http://w3.bcn.es/AgendaRecomanadaRSS_ca");
						break;
				}
		    }
		    
		    // true tells the WebView that this method handled the request, since loadUrl above has
		    // already started the chosen page.
		    return true;
		}
		
		
		/**
		 * Runs for every finished load, including those started by the rotation, so each page gets
		 * the script that writes into the first form's q field, plus the slide-in animation.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			// Píntalo cuando se ha acabado de cargar
			view.loadUrl("javascript:document.forms[0].q.value='[android]'");
			
			animate(view);
			// Y muéstralo
			view.setVisibility(View.VISIBLE);
			super.onPageFinished(view, url);
		}
		
		
		/**
		 * Método que realiza la animación de aparición del WebView
		 *  
		 * @param web WebView a animar
		 */
		private void animate(final WebView web) {
			// Animación de aparición
			Animation anim = AnimationUtils.loadAnimation(
					getBaseContext(), android.R.anim.slide_in_left);
			web.startAnimation(anim);
		}
	}

}
