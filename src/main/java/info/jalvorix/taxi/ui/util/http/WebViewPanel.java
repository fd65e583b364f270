/*
 * Displays a web page in a full-screen activity whose launching Intent supplies the URL and an
 * optional title string resource. The title resource also chooses which page to reload when a link
 * leaves the allowed sites. Link clicks go through the inner WebViewClient, which loads only URLs
 * with a listed prefix and otherwise reloads a topic page, and every finished page gets a script
 * injected. The activity closes with RESULT_OK on the back key, the back button, a taximeter "1"
 * message or a later resume while in service but not occupied. It closes with RESULT_FIRST_USER
 * when a returning activity leaves a service, stop or taximeter change pending.
 */
package info.jalvorix.taxi.ui.util.http;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.persist.BeanEstado;
import info.jalvorix.taxi.ui.BaseActivity;

public class WebViewPanel extends BaseActivity {
	
	/**
	 * Title string resource from the "titulo" extra, 0 when absent; set in configureDisplay and
	 * read by WebViewPanelClient to pick the fallback page.
	 */
	int tituloRecurso;
	/**
	 * True only between onCreate and the first onResume, so the close check in onResume is skipped
	 * on the initial resume.
	 */
	private boolean primeraEntrada;
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.web_viewer);

		// Portrait is forced only when the title extra equals the taxi-booking string resource;
		// every other page may rotate.
		if (getIntent()!=null && 
				getIntent().getExtras()!=null &&
				getIntent().getExtras().getInt("titulo") == R.string.reservar_taxi) {
			// Evitar que se rote la pantalla
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

        // configureDisplay must run after setContentView because it looks up the title and web
        // views in that layout.
        configureDisplay();
        configureButtons();
        configureEffects();
        
        primeraEntrada = true;
    }

	/**
	 * Expects the launching Intent to carry extras with a "url" string.
	 */
	private String getUrl() {
		return getIntent().getExtras().getString("url");
	}

	@Override
	public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnVolver :
            volver();
	        break;
        }
	}

	/**
	 * Same result and finish as the back key, so the caller sees both exits alike.
	 */
	private void volver() {
        setResult(Activity.RESULT_OK);
        finish();
	}
	@Override
	public void mensajeTaximetro(String dataSend) {
		Log.i("WebViewPanel", "WebViewPanel mensajeTaximetro() "+dataSend);
		
		// Closes only while in service, when isServicioADedo is false, and only for the exact
		// message "1"; the 2000 ms sleep delays the close by two seconds.
		if (getEstadoTaxiController().isEnServicio()
				&& !getEstadoTaxiController().isServicioADedo() & dataSend.equals("1")){
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			volver();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		Log.i("WebViewPanel","SCI WebViewPanels.onResume() control vuelta de reposo pantalla" + 
				BeanEstado.isOcupadoCobrarEnlittle()+", "+getAplicacion().hasLiteTaximeterConnected());
		
		// On any later resume, for example when the screen wakes, the panel closes if a service is
		// running but the state is not occupied.
		if (!primeraEntrada & getEstadoTaxiController().isEnServicio() &&
        		!BeanEstado.isOcupado()){
            volver();
        }
		
		primeraEntrada = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Checks run in priority order, so isServicioADedo wins over a pending servicio, which
		// wins over a stop; request and result codes are not used.
		if (getEstadoTaxiController().isServicioADedo()){
			cambioEstadoTaximetro();
		}
		else if (getServicio() != null){
			aceptarServicio();
		}
		else if (getEstadoTaxiController().isUbicableParada()){
			aceptarParada();
		}else{
			actualizarEstado();
		}
	}

    /** 
     * Interceptar el botón back para cerrar la activity. 
     */
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) { 
            setResult(Activity.RESULT_OK);
            finish();
            return false; 
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Configurar información a mostrar en pantalla.
     */
	private void configureDisplay(){
        configureCabeceraPie();

        String titulo = null;
        // Bajar el titulo correspondiente
        TextView textTitulo = (TextView)this.findViewById(R.id.preview_titulo);
        
        // getInt gives 0 when the extra is missing, which leaves titulo null.
        tituloRecurso = getIntent().getExtras().getInt("titulo");
        if (tituloRecurso != 0) {
        	titulo = getString(tituloRecurso);
        }
        // With no title the view is made invisible and its height forced to 0 so it also takes no
        // space.
        if (titulo == null) {
        	textTitulo.setVisibility(View.INVISIBLE);
        	textTitulo.setMaxHeight(0);
        } else {
        	textTitulo.setText(titulo);
        }
        
        /** Preparar vista del contenido */
        WebView wv = (WebView)this.findViewById(R.id.preview_text);
        wv.loadUrl(getUrl());
        // Usar el control nativo
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setSupportZoom(true);
        // JavaScript is needed for the script that onPageFinished injects into each page.
        wv.getSettings().setJavaScriptEnabled(true);
        // Installing this client routes every link click through the prefix check below.
        wv.setWebViewClient(new WebViewPanelClient());
	}

    /** (Re-)Configurar la botonera. */
	private void configureButtons(){
        findViewById(R.id.btnVolver).setOnClickListener(this);
    }

    /** (Re-)Configurar los efectos a aplicar. */
	private void configureEffects(){
        getActivityController().buttonEffect(findViewById(R.id.btnVolver));
    }

	@Override
	public void actualizarEstado() {
        // salirOpcion decides whether the current state requires leaving; otherwise only header
        // and footer are refreshed.
        if (salirOpcion()) {
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            configureCabeceraPie();
        }
	}
	@Override
	public void aceptarServicio() {
        // RESULT_FIRST_USER tells the caller the panel closed because of an incoming service, stop
        // or taximeter change rather than a user exit.
        setResult(Activity.RESULT_FIRST_USER);
        finish();
	}
	@Override
	public void aceptarParada() {
        setResult(Activity.RESULT_FIRST_USER);
        finish();
	}
	@Override
	public void cambioEstadoTaximetro() {
        setResult(Activity.RESULT_FIRST_USER);
        finish();
	}
	
	private class WebViewPanelClient extends WebViewClient {
		@Override 
	    public boolean shouldOverrideUrlLoading(WebView view, String url ){
			Log.w("WebViewPanel", "WebViewClient, pagina: "+ url);
			// Solo se navega a los sitios conocidos; si no, se vuelve a la página del tema
			if (url.startsWith("http://www.aena-aeropuertos.es") ||
					url.startsWith("http://www.aena.es/csee") ||
					url.startsWith("http://m.meteo.cat/") || 
					url.startsWith("http://www.marinetraffic.com") ||
					url.startsWith("http://www.barcelonahotels.org") ||
					url.startsWith("http://farmaciasguardia.portalfarma.com") ||
					url.startsWith("http://www.adif.es/") ||
					url.startsWith("http://www14.gencat.cat/mobi_moute") ||
					url.startsWith("http://w3.bcn.es") ||
					url.startsWith("http://www.meteo.cat/") ||
					url.startsWith("http://www.distanciaentreciudades.com") ||
					url.startsWith("http://www.elpuntavui.cat") ||
					url.startsWith("http://www.cofgi.com/") ||
					url.startsWith("http://www.gironahostaleria.com/") ||
					url.startsWith("http://www.girona.cat") ||
					url.startsWith("http://www.teisa-bus.com/") ||
					url.startsWith("http://www.hispanohilarienca.com/") ||
					url.startsWith("http://www.sarfa.com/") ||
					url.startsWith("http://www.ampsa.org/") ||
					url.startsWith("http://www.sagales.com/") ||
					url.startsWith("http://www.lloret.org/") ||
					url.startsWith("http://lloretdemar.org/") ||
					url.startsWith("http://www.booking.com") ||
					url.startsWith("http://www.coflleida.cat") ||
					url.startsWith("http://www.visitemporda.com") ||
					url.startsWith("http://www.cufarmacias.com")
					) {
				// The accepted URL is loaded explicitly in the same view.
				view.loadUrl(url);
			} else {
				// Each known title resource maps to its own start page; any other value, including
				// 0, gets the default page.
				switch (tituloRecurso) {
				case R.string.informacion_hoteles:
					view.loadUrl("http://www.barcelonahotels.org/establiments.aspx");
					break;
				case R.string.informacion_farmacias:
					view.loadUrl("http://farmaciasguardia.portalfarma.com/web_guardias/publico/Provincia_p.asp?id=08");
					break;
				case R.string.informacion_tmb:
					view.loadUrl("http://www14.gencat.cat/mobi_moute/AppJava/pages/Inici.htm?ForcedDevice=OTHER&lang=ca_ES&activeGPS=false&viewportWidth=1280&viewportHeight=800");
					break;
				case R.string.informacion_puerto:
					view.loadUrl("http://www.marinetraffic.com/es/ais/details/ports/236/Spain_port:BARCELONA?lang=es");
					break;
				case R.string.informacion_tiempo:
					view.loadUrl("http://www.meteo.cat/");
					break;
				case R.string.informacion_aeropuerto:
					view.loadUrl("http://www.aena.es/csee/movil?pagename=infovuelos");
					break;
				case R.string.informacion_renfe:
					view.loadUrl("http://www.adif.es/AdifWeb/estacion_mostrar.jsp?e=e9bej74ga80g&i=ca_ES&pes=horarios");
					break;
				case R.string.informacion_trafico:
					view.loadUrl("http://infocar.dgt.es/etraffic");
					break;
				case R.string.informacion_eventos:
					view.loadUrl("http://www.distanciaentreciudades.com");
					break;
				default:
					view.loadUrl("http://w3.bcn.es/AgendaRecomanadaRSS_ca");
				}
			}
			// True tells the WebView the load was handled here, so it does not also navigate to
			// the clicked URL itself.
			return true;
	    }

	    @Override
	    public void onPageFinished(WebView view, String url) {
	    	// Rellenar el campo "q" del primer formulario de la página
	    	view.loadUrl("javascript:document.forms[0].q.value='[android]'");
	    }
	}
}
