/*
 * Test console for the taximeter sensor: commands are sent to the device, and every reply or state
 * change is appended to a text log that is rendered as HTML in a WebView. Each onStart clears the
 * log and resends the configured command list. The same commands appear as menu items that fill
 * the message field and send it. The print button runs a test print whose path depends on the
 * configured printer type, and onResume tries a Bluetooth connection when that type is
 * Taximetro.PRINTER and no such printer is connected. Service, stop or taximeter changes close the
 * panel with RESULT_FIRST_USER.
 */
package info.jalvorix.taxi.ui.util.system;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannedString;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.service.SensoresService;
import info.jalvorix.taxi.ui.BaseActivity;
import info.jalvorix.taxi.util.print.BeanMP300;
import info.jalvorix.taxi.util.print.BtPrintGestion;
import info.jalvorix.taxi.util.print.ESCPSample2;
import info.jalvorix.taxi.util.sensor.taximetro.Taximetro;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Pruebas relacionadas con los sensores.
 */
public class TaximeterSensorTestPanel extends BaseActivity {
	
	/**
	 * Log tag used for the Bluetooth connection error.
	 */
	private static String TAG = "TaximeterSensorTestPanel";
	/**
	 * Null until onStart calls enviarComandos, which replaces it with an empty buffer; the message
	 * callbacks append to it and getContentPage renders it.
	 */
	private StringBuffer log;

	/** 
	 * Crear la activity.
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_view);
        configureDisplay();
        configureButtons();
        configureEffects();
    }

	@Override
	public void onClick(View v) {
        // btnSendBox sends the text typed in edtMensaje; btnImprimir starts the test print.
        switch (v.getId()) {
        case R.id.btnVolver :
	        setResult(Activity.RESULT_OK);
	        finish();
	        break;
        case R.id.btnSendBox :
        	taximeterSensorSend();
	        break;
        case R.id.btnImprimir :
        	imprimir();
	        break;
        }
	}

    @Override
    protected void onStart() {
    	// Runs on every start, so returning to the panel discards the earlier log.
    	super.onStart();
    	// Reiniciar el log y enviar los comandos iniciales
    	enviarComandos();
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
     * Tratar las opciones del menu
     */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
	
		// Each command becomes a menu item.
		String[] commands = getAplicacion().taximeterSensorCommands();
		if (commands != null) {
			// Añadir en el menú las órdenes
			for (int i=0;i<commands.length;i++) {
	    		// Item id and order both start at getInitialOptionsItemSelected()+1, which is 4,
	    		// so three commands get ids 4, 5 and 6, clear of the lower ids left to the
	    		// superclass.
	    		menu.add(0, 
	    				(i + getInitialOptionsItemSelected() + 1), 
	    				(i + getInitialOptionsItemSelected() + 1), 
	    				commands[i]);
			}
		}
		// Returning true shows the menu even when no commands are configured.
		return true;
	}
	

    @Override
    public void onResume() {
		super.onResume();

		// 9999: impresora MP300
		if (getBusinessBroker().getVariablesAplicacion().getTipoImpresora().intValue() == Taximetro.PRINTER && !BeanMP300.isMp300Conectada()){
			BtPrintGestion mbtPrintGestion = new BtPrintGestion(this);
			try{
				mbtPrintGestion.btConn(getBusinessBroker().getVariablesAplicacion().getMacImpresora());
			}catch (IOException e){
				Log.e(TAG,"error IOException: "+e.getMessage());
			}
		}
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	EditText edtMensaje = (EditText)findViewById(R.id.edtMensaje);
    	
    	String[] commands = getAplicacion().taximeterSensorCommands();
    	// A missing command list or an id below 4 goes to the superclass; otherwise the id is
    	// mapped back to its command index.
    	if (commands == null
    			|| item.getItemId() < getInitialOptionsItemSelected() + 1) {
    		super.onOptionsItemSelected(item);
    	} else {
    		// Interpretar el orden del item
    		edtMensaje.setText(commands[item.getItemId()-1-getInitialOptionsItemSelected()]);
    		taximeterSensorSend();
    	}
		// Always reports the item as handled, even after delegating.
		return true;
	}

    /**
     * Offset of the first command item id; onCreateOptionsMenu and onOptionsItemSelected must use
     * the same value for ids to map back correctly.
     */
    private int getInitialOptionsItemSelected() {
    	return 3;
    }

    /**
     * Configurar información a mostrar en pantalla.
     */
	private void configureDisplay(){
        configureCabeceraPie();
        
        // Preparar vista del contenido
        WebView wv = (WebView)this.findViewById(R.id.preview_text);
        // Usar el control nativo
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setSupportZoom(true);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                view.pageDown(true);
            }
        });
        // The first page has an empty body because log is still null here, which getContentPage
        // tolerates.
        loadData();
    }
    
    private void loadData() {
        WebView wv = (WebView)this.findViewById(R.id.preview_text);
        // The whole page is rebuilt from the log on every message. Once the page finishes
        // loading, pageDown(true) jumps to the bottom so the newest line is visible.
        wv.loadDataWithBaseURL(null, getContentPage(), "text/html", "utf-8", null );
    }

    /** (Re-)Configurar la botonera. */
	private void configureButtons(){
        findViewById(R.id.btnVolver).setOnClickListener(this);
        findViewById(R.id.btnSendBox).setOnClickListener(this);
        findViewById(R.id.btnImprimir).setOnClickListener(this);
    }

    /** (Re-)Configurar los efectos a aplicar. */
	private void configureEffects(){
        getActivityController().buttonEffect(findViewById(R.id.btnVolver));
        getActivityController().buttonEffect(findViewById(R.id.btnSendBox));
        getActivityController().buttonEffect(findViewById(R.id.btnImprimir));
    }

	@Override
	public void actualizarEstado() {
        // Leaving is decided by the controller's salirActivity; otherwise only header and footer
        // are refreshed.
        if (getEstadoTaxiController().salirActivity()) {
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            configureCabeceraPie();
        }
	}
	@Override
	public void aceptarServicio() {
        // RESULT_FIRST_USER marks a close caused by a service, stop or taximeter event.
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
	 * Mostramos el mensaje recibido
	 */
	@Override
	public void consultarEstadoTaximetro(String estado) {
		// State changes get a prefix so they stand apart from raw messages in the log.
		log.append("Cambio estado a : "+estado);
		log.append("\n");
		
		loadData();

	}
	/**
	 * Mostramos el mensaje recibido
	 */
	@Override
	public void mensajeTaximetro(String mensaje) {
		// Each message becomes one line, and the whole page is rebuilt, so each reload grows with
		// the log length.
		log.append(mensaje);
		log.append("\n");
		
		loadData();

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
        buff.append("pre{font-size:12px;}"); 
        buff.append("-->"); 
        buff.append(" </style>"); 
        buff.append("</head>"); 
        buff.append("<body><pre>"); 
        
        // Html.toHtml escapes characters such as < and & in the log, so device output shows as
        // text rather than being parsed as markup.
        buff.append(Html.toHtml(new SpannedString(log==null?"":log.toString())));
        
        buff.append("</pre></body></html>");
        
        return buff.toString();
	}

	/**
	 * Preparar los comandos iniciales del taximetro
	 */
	private void enviarComandos() {
		// Preparar el log
		log = new StringBuffer();
		
		// Commands are sent in array order; a null list leaves the log empty.
		String[] commands = getAplicacion().taximeterSensorCommands();
		if (commands != null) {
			for (int i=0;i<commands.length;i++) {
				taximeterSensorSend(commands[i]);
			}	
		}
	}

	/**
	 * Enviar el mensaje del editText
	 */
	private void taximeterSensorSend() {
    	EditText edtMensaje = (EditText)findViewById(R.id.edtMensaje);
    	String mensaje = edtMensaje.getText().toString();
    	
    	// An empty field sends nothing.
    	if (mensaje.length()>0) {
    		taximeterSensorSend(mensaje);
    	}
	}

	private void imprimir_pruebas(){
		String texto = "** PRUEBA DE IMPRESIÓN **" + "\r";
		String modelo = "TAX";
		imprimir(getString(R.string.impresion),
				texto + "\rÁÉÍÓÚ\r"
				+ "áéíóúü\r" +
				"ÇçñÑ\r" +
				"ÀÈÒàèòºª€\r"
				+ "\r" + texto + "\r", modelo);
	}
	private void imprimir(){
		// 9999: impresora MP300
		if(getBusinessBroker().getVariablesAplicacion().getTipoImpresora().intValue() == Taximetro.PRINTER){
			ESCPSample2 sample=new ESCPSample2();
			try{
				sample.sample1();
			}
			catch (UnsupportedEncodingException e){
				// Encoding errors are only printed, so nothing reaches the screen.
				e.printStackTrace();
			}
		}
		else{
			String texto = "** PRUEBA DE IMPRESIÓN **" + "\r";
			if (getAplicacion().enabledImprimirButton()){
				// The test text covers accented and special characters with carriage returns as
				// line breaks.
				imprimir(getString(R.string.impresion),
						texto + "\rÁÉÍÓÚ\r"
						+ "áéíóúü\r" +
						"ÇçñÑ\r" +
						"ÀÈÒàèòºª€\r"
						+ "\r" + texto + "\r", getPrinter());
				Log.d("TaximetroSensor","impresora: "+getPrinter());
			}
			else{
				boolean reconectar = false;
				final SensoresService sensoresService = new SensoresService();
				
				// Printer control is unloaded before the toast and loaded again after it only when
				// the device type is not Taximetro.HALE.
				if(getBusinessBroker().getVariablesAplicacion().getTipoDispositivo().intValue() != Taximetro.HALE){
					sensoresService.unloadPrinterControl();
					reconectar = true;
				}
				Toast toast5 = Toast.makeText(getBaseContext(),
						"No hay impresora configurada Hale o Nitax NI-110",
						Toast.LENGTH_SHORT);
				toast5.show();
				if(reconectar){
					sensoresService.loadPrinterControl();
				}
			}
		}
	}
	
	/**
	 * Printer model name from the application variables, used both for printing and for the debug
	 * log.
	 */
	protected String getPrinter() {
		return getBusinessBroker().getVariablesAplicacion().getPrinter();
	}
}
