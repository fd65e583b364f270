package info.jalvorix.taxi.ui.util.print;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannedString;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.ui.BaseActivity;

/**
 * Vista previa de un documento de texto.
 */
public class DocumentPreviewPanel extends BaseActivity {
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Shows the "text" extra as preformatted white-on-black HTML under the plain-string
        // "titulo" extra.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.documentpreview);
        configureDisplay();
        configureButtons();
        configureEffects();
        // Si hay servicio a dedo, un servicio sin estar ocupado, una parada
        //  o una sanción, salir de la pantalla de impresión 
        if (getEstadoTaxiController().isServicioADedo() ||
        		(!getEstadoTaxiController().isOcupado() && 
        				getServicio() != null) ||  
        		(getEstadoTaxiController().isUbicableParada()
        		) ||
        		getEstadoTaxiController().isSancionado() ) {
        	setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

	@Override
	public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnVolver :
	        setResult(Activity.RESULT_OK);
	        finish();
	        break;
        }
	}

	/**
	 * Procesar la llegada de nuevas llamadas aplicando lógica de comunicación entre servicios.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// prevalece el servicio por llamada sobre la petición de parada
		if (getServicio() != null){
			// Unlike the web panel, there is no street-hail or refresh branch here. With neither
			// condition true, the result is ignored and the panel stays open.
			aceptarServicio();
		}
		else if (getEstadoTaxiController().isUbicableParada()){
			aceptarParada();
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

        // Bajar el titulo correspondiente
        TextView textTitulo = (TextView)this.findViewById(R.id.preview_titulo);
        // Here the title is a plain string extra, not a resource id.
        textTitulo.setText(getIntent().getExtras().getString("titulo"));
        
        /** Preparar vista del contenido */
        WebView wv = (WebView)this.findViewById(R.id.preview_text);
        // The page is built once at creation. The text cannot change afterwards.
        wv.loadDataWithBaseURL(null, getContentPage(), "text/html", "utf-8", null);
        // Usar el control nativo
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setSupportZoom(true);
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
        if (salirOpcion()) {
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            configureCabeceraPie();
        }
	}
	@Override
	public void aceptarServicio() {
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
	
	/**
	 * Preparar el documento a visualizar
	 */
	private String getContentPage() {
		StringBuffer buff = new StringBuffer();
        buff.append("<html>"); 
        buff.append(" <head>"); 
        buff.append("<style type=\"text/css\">"); 
        buff.append("<!--"); 
        buff.append("body{background:#000000}");
        buff.append("pre{font-size:12px;color:#FFFFFF;background:#000000}"); 
        buff.append("-->"); 
        buff.append(" </style>"); 
        buff.append("</head>"); 
        buff.append("<body><pre>"); 
        
        // Html.toHtml escapes markup characters, so the text shows literally inside pre. The
        // "text" extra must be present, because the SpannedString is built from it.
        buff.append(Html.toHtml(new SpannedString(getIntent().getExtras().getString("text"))));
        
        buff.append("</pre></body></html>");
        
        return buff.toString();
	}

}
