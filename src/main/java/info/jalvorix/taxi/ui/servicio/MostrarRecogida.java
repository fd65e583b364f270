/*
 * Shows one taxi service's pickup details and can print them as a ticket. The screen is filled
 * from the current service, and prepararImpresion builds the printable text lines into the shared
 * list servicioRecogida, which both print paths read. onCreate builds the lines and shows the
 * print button when a printer or a NITAX/HALE device is configured. For a PRINTER-type printer,
 * ConectarMp300Task connects over Bluetooth in the background and then prints the lines one by
 * one. Other devices turn the lines into a ticket document instead. Taximeter callbacks, the back
 * key and the back button close the screen with a result code for the caller.
 */
package info.jalvorix.taxi.ui.servicio;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.sewoo.jpos.printer.ESCPOSPrinter;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.persist.misc.Recogida;
import info.jalvorix.taxi.ui.BaseActivity;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.http.ParametrosComunicaciones;
import info.jalvorix.taxi.util.print.BeanMP300;
import info.jalvorix.taxi.util.print.BtPrintGestion;
import info.jalvorix.taxi.util.print.ReceiverBTmp300;
import info.jalvorix.taxi.util.print.TicketLocal;
import info.jalvorix.taxi.util.print.TiraTicketDocument;
import info.jalvorix.taxi.util.sensor.taximetro.Taximetro;
import info.jalvorix.taxi.util.text.StringFormater;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

public class MostrarRecogida extends BaseActivity implements ParametrosComunicaciones {
	
	/**
	 * Layout inflated by onCreate through setContentView.
	 */
	protected int getContentView() {
		return R.layout.mostrar_recogida;
	}
	
	/**
	 * Prefix that the configured printer MAC address must start with before conectarMp300 tries a
	 * Bluetooth connection.
	 */
	private static final String MACFABRICANTEMP300 = "00:19:5D";
	
	/**
	 * Holds the pickup date as last formatted by configureDisplay, as "dd/MM HH:mm".
	 */
	String fecha_hora;
	int contador_click_fecha_hora = 1;
	
	/**
	 * Log tag taken from the simple class name.
	 */
	private final String TAG = MostrarRecogida.class.getSimpleName();
	
	private Button btnImprimirRecogida;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(getContentView());
		configureDisplay();
		
		//Añade el botón de Imprimir
		if(getClass().getSimpleName().equals("MostrarRecogida")){
			// The print lines are built here, before the button is shown, so servicioRecogida is
			// filled before the first click; a failure while building them does not stop the
			// screen from opening.
			if (podemosImprimir()) {
				try {
					prepararImpresion();
				} catch (Exception e) {
				}
				
				// The button is used only if the inflated layout contains it; otherwise printing
				// has no entry point on this screen.
				btnImprimirRecogida = (Button) findViewById(R.id.btn_imprimir_recogida);
				if (btnImprimirRecogida != null) {
					btnImprimirRecogida.setVisibility(View.VISIBLE);
					btnImprimirRecogida.setOnClickListener(this);
					getActivityController().buttonEffect(btnImprimirRecogida);
				}
			}
		}

		configureButtons();
		configureEffects();
		// When the pickup is missing or has an empty street, the service is fetched again in the
		// background and the screen and the print lines are rebuilt from onPostExecute.
		if(getServicio()!=null&&(getServicio().getRecogida()==null||
				getServicio().getRecogida().getVia().length()==0))
			runTask(new ObtenerServicioTask());
	}
		
	/**
	 * Reloads the service in the background by passing the core connector's result to
	 * configureServicio for the current service object; onPostExecute then runs on the UI thread
	 * to redraw the fields, rebuild the print lines and close the task's dialog.
	 */
	public class ObtenerServicioTask extends AsyncTask<String, String, String> {
		
		@Override
		protected String doInBackground(String... params) {
			getBusinessBroker().configureServicio(getServicio(),getCoreConnector().obtenerServicio() );
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			configureDisplay();
			prepararImpresion();
			hideDialog();
			endTask();
		}
	}
	
	/**
	 * Decides whether the print button appears: true when the printer type is PRINTER or the
	 * device type is NITAX or HALE.
	 */
	private boolean podemosImprimir() {
		if ((getBusinessBroker().getVariablesAplicacion().getTipoImpresora().intValue() == Taximetro.PRINTER)
				|| (getBusinessBroker().getVariablesAplicacion().getTipoDispositivo().intValue() == Taximetro.NITAX)
				|| (getBusinessBroker().getVariablesAplicacion().getTipoDispositivo().intValue() == Taximetro.HALE) )
			return true;
		else return false;
	}
	
	private void imprimir() {
		Log.w(TAG,"SCI imprimir()");
		
		// The printer type is checked before the device type, so a PRINTER setting selects the
		// Bluetooth path even on a NITAX or HALE device.
		if (getBusinessBroker().getVariablesAplicacion().getTipoImpresora().intValue() == Taximetro.PRINTER ) {
			Log.w(TAG,"imprimir() con mp300");
			new ConectarMp300Task(true,false).execute();
		}
		
		else if (getBusinessBroker().getVariablesAplicacion().getTipoDispositivo().intValue() == Taximetro.NITAX||
				getBusinessBroker().getVariablesAplicacion().getTipoDispositivo().intValue() == Taximetro.HALE) {
			Log.w(TAG,"imprimir() con Hale o nitax");
			// An empty list means prepararImpresion found no pickup yet, so nothing is printed.
			if(servicioRecogida.size()>0){
				Log.d("ImprimirTicket", "ticket imprimir, printer: " + getPrinter() + "printerType: " + getPrinterType());
				imprimirTickets(buildTickets(getPrinter()), getPrinter());
			}
		}
		else  {
			Toast.makeText(this.getBaseContext(), 
					"Se perdió la conexión con la impresora", 
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Printable lines shared by both print paths; prepararImpresion replaces the list, and it
	 * stays empty until a pickup is available.
	 */
	List<String> servicioRecogida = new ArrayList<String>();
	
	/**
	 * Converts the lines through TicketLocal with the flag set to true, then sends each one to an
	 * ESC/POS printer object using ISO-8859-15 encoding.
	 */
	private void imprimirTicketsMP300() {
		List<String> tiras = new ArrayList<String>();
		tiras = TicketLocal.crearTicketLocalListado(servicioRecogida,true);
		Log.w(TAG,"imprimir() generadas lineas:" + tiras);
		if(tiras != null && tiras.size() > 0) {

			try {
				ESCPOSPrinter posPtr = new ESCPOSPrinter("ISO-8859-15");
				
				for (String eleLinea : tiras) {
					int longFinal = eleLinea.length();
					// Short lines are padded to the 32-column width; for example, a 20-character
					// line gets 12 trailing spaces, and lines of 32 or more characters are sent
					// unchanged.
					if (longFinal<32) {
						int agregarDerecha =  32 - longFinal;
						eleLinea = eleLinea + StringUtils.repeat(" ", agregarDerecha);
					}
					posPtr.printNormal(eleLinea);					
				}				

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void conectarMp300(){
		Log.w(TAG,"mp300 conectarMp300() BeanMP300.isMp300Conectada() = " + BeanMP300.isMp300Conectada());
		// Connects only when all of these hold: the printer type is PRINTER, the MAC address is
		// longer than 10 characters and starts with MACFABRICANTEMP300, and BeanMP300 reports no
		// current connection.
		if (getBusinessBroker().getVariablesAplicacion().getTipoImpresora().intValue() == Taximetro.PRINTER
				&& getBusinessBroker().getVariablesAplicacion().getMacImpresora().length()>10
				&& getBusinessBroker().getVariablesAplicacion().getMacImpresora().startsWith(MACFABRICANTEMP300)
				&& !BeanMP300.isMp300Conectada())
		{
			BluetoothDevice mBtD = null;
			BtPrintGestion mbtPrintGestion = new BtPrintGestion(this);
			try{
				// Any existing connection is dropped before the new connection is opened to the
				// configured address.
				mbtPrintGestion.btDisconn();
				mBtD = mbtPrintGestion.btConn(getBusinessBroker().getVariablesAplicacion().getMacImpresora());
				filtrosConectadoDesconectado(mBtD);
				
			}catch(IOException e){
				Log.e(TAG, " SCI error IOException: "+e.getMessage());
			}
				
		}
	}
	
	/*************************************************
	 * Asocia los filtros de conectado / desconectado
	 *************************************************/
	private void filtrosConectadoDesconectado(BluetoothDevice btDev){
		
		// One ReceiverBTmp300 is registered for both the ACL connected and disconnected
		// broadcasts; each call creates and registers a new receiver.
		IntentFilter filterConnected = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
		IntentFilter filterDisconnected = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		ReceiverBTmp300 receiverBTmp300 = new ReceiverBTmp300();
		registerReceiver(receiverBTmp300, filterConnected);
		registerReceiver(receiverBTmp300, filterDisconnected);
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns RESULT_OK instead of the default back handling, and returning false reports
		// the key as not consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_OK);
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void actualizarEstado() {
		setResult(RESULT_OK);
		finish();
	}
	
	@Override
	public void cambioEstadoTaximetro() {
		Log.i(TAG,"SCI cambioEstadoTaximetro()");
		// RESULT_CANCELED is 0, so the caller receives 1 and can tell a taximeter state change
		// apart from a plain cancel.
		setResult(RESULT_CANCELED+1);
		finish();
	
		
	}
	@Override
	public void mensajeTaximetro(final String mensaje) {
		Log.i(TAG,"SCI mensajeTaximetro() " + mensaje);
		// Messages containing "EST=1" leave the screen open; any other message is passed back to
		// the caller under the "mensajebox" extra.
		if (! mensaje.contains("EST=1")) {
			Intent data = new Intent();
			data.putExtra("mensajebox", mensaje);
			setResult(RESULT_CANCELED+1,data);
			finish();			
		}
		
	}

	
	
	private String getPrinterType() {
		return getBusinessBroker().getVariablesAplicacion().getPrinterType();
	}
	
	protected String getPrinter() {
		return getBusinessBroker().getVariablesAplicacion().getPrinter();
	}
	
	/**
	 * Each ticket's "titulo" and "buff" entries go to the three-argument imprimir together with
	 * the printer value.
	 */
	private void imprimirTickets(List<Map<String, String>> tickets,String printer) {
		Log.d("ImprimirTicket", "tickets.size() " + tickets.size());
		for (int i=0;i<tickets.size();i++) {
			Map<String, String> buff = tickets.get(0);
			Log.d("ImprimirTicket", "ticket titulo: " + buff.get("titulo") + ", buff: " + buff.get("buff"));
			imprimir(buff.get("titulo"), buff.get("buff"), printer);
		}		
	}
	
	/**
	 * Builds a single ticket titled "Tiquet cliente": the lines pass through TicketLocal with the
	 * flag set to false, then TiraTicketDocument prepares them and renders them for the given
	 * printer value. imprimir passes getPrinter() as that value.
	 */
	public List<Map<String, String>> buildTickets(String printerType) {
		TiraTicketDocument tiraCliente = 
			new TiraTicketDocument(TicketLocal.crearTicketLocalListado(servicioRecogida,false));
		Log.w("CoreConnector","creartickets tira desde 2.2.47");
		tiraCliente.prepare();

		// Create tiras do ticket
		List<Map<String,String>> tiras = new ArrayList<Map<String,String>>();

		Map<String,String> map = new TreeMap<String,String>();
		map.put("titulo", "Tiquet cliente");
		map.put("buff", tiraCliente.toString(printerType));
		tiras.add(map);
		
		return tiras;
	}
	
	@Override
	public void onClick(View v) {
		// Clicks on any other view, such as the date view registered in configureButtons, do
		// nothing in this class.
		switch (v.getId()) {
			case R.id.btnVolver:
				setResult(RESULT_CANCELED);
				finish();
				break;
			case R.id.btn_imprimir_recogida:
				imprimir();
				break;
			default:
				break;
		}
	}
	
	@Override
	protected String getUrlAyuda() {
		return "mostrarrecogida";
	}
	
	/**********************************
	 * Preparamos los datos de Recogida 
	 **********************************/
	protected void prepararImpresion(){
		// Without a service or a pickup, the method returns and servicioRecogida keeps its
		// previous content.
		if(getServicio()!=null&&getServicio().getRecogida()!=null){
		
		Recogida recogida = getServicio().getRecogida();
		
		String numServicio;
		String nombre;
		String autorizacion;
		String fechaRecogida;
		String direccionRecogida;
		String observaciones;
		String poblacion;
		String abonado;
		
		// A fresh list means a rebuild, for example from ObtenerServicioTask, replaces the lines
		// instead of appending a second copy.
		servicioRecogida = new ArrayList<String>();
		
		numServicio = "SV: "+getServicio().getNumeroServicio();
		// Every "BARCELONA" in the name becomes "BCN", the same substitution the screen uses.
		nombre = getServicio().getNombre().replaceAll("BARCELONA","BCN");
		autorizacion = getServicio().getAutorizacion();
		fechaRecogida = StringFormater.format(getServicio().getRecogida().getFecha(),"dd/MM HH:mm");
		// The address is the street, the separator string and the number, plus the separator and
		// the floor when the floor is not empty.
		direccionRecogida = recogida.getVia()+" "+getString(R.string.separator)+" "+recogida.getNumero();
		
		if(recogida.getPiso().length()>0)
			direccionRecogida += " "+getString(R.string.separator)+" "+recogida.getPiso();
		
		
		poblacion = recogida.getPoblacion();
		observaciones = recogida.getObservaciones();
		
		
		//Impresión
		abonado = "";
		int numeroColumnas = 0;
		// The ticket is 32 columns wide for the PRINTER type and 24 columns otherwise; the dashed
		// rules and the centred title use this width.
		if (getBusinessBroker().getVariablesAplicacion().getTipoImpresora().intValue() == Taximetro.PRINTER) 
			numeroColumnas = 32;
		else numeroColumnas = 24;
		
		servicioRecogida.add(" ");
		servicioRecogida.add(StringUtils.repeat("-", numeroColumnas));
		// The title is 16 characters long, so each side gets width/2 - 8 spaces: 8 + 16 + 8 = 32
		// columns, or 4 + 16 + 4 = 24.
		servicioRecogida.add(StringUtils.repeat(" ",(numeroColumnas/2)-8)+"RECOLLIDA SERVEI"+StringUtils.repeat(" ",(numeroColumnas/2)-8));
		servicioRecogida.add(StringUtils.repeat("-", numeroColumnas));
		servicioRecogida.add(numServicio);
		
		if(!abonado.equals("")){
			servicioRecogida.add(abonado+" "+getServicio().getAbonado());
		}
		servicioRecogida.add("RECOLLIR: "+fechaRecogida);
		if(!nombre.equals(""))
			servicioRecogida.add("NOM: "+nombre);
		// An authorization of "0" is treated the same as an empty one and gets no line.
		if(!autorizacion.equals("")&&!autorizacion.equals("0"))
			servicioRecogida.add("AUTORITZACIO: "+autorizacion);
		servicioRecogida.add(" ");
		servicioRecogida.add("DIRECCIO: ");
		servicioRecogida.add(direccionRecogida);

		servicioRecogida.add(poblacion);

		servicioRecogida.add(" ");
		servicioRecogida.add("OBSERVACIONS: ");
		servicioRecogida.add(observaciones);
		// The trailing blank lines are part of the list, so both print paths receive them.
		servicioRecogida.add(" ");//3 filas en blanco al final
		servicioRecogida.add(" ");
		servicioRecogida.add(" ");
		}
	}
	
	
	/**
	 * Draws the header and footer first; the pickup fields are filled only when the service has a
	 * pickup.
	 */
	protected void configureDisplay() {
		
		configureCabeceraPie();
		
		if(getServicio()!=null&&getServicio().getRecogida()!=null){
		
		Recogida recogida= getServicio().getRecogida();
		int textSize= recogida.getTextSize();
		((TextView)findViewById(R.id.lugar_titulo)).setText(getString(R.string.lugar_recogida_puntos) +
				"                "+
				"SV: "+getServicio().getNumeroServicio());
		
		// INVISIBLE, not GONE, hides the caption and the separator while keeping their space in
		// the layout.
		findViewById(R.id.caption_autorizacion)
			.setVisibility(getServicio().tieneAutorizacion() ? View.VISIBLE : View.INVISIBLE);		
		
		findViewById(R.id.separator)
			.setVisibility(getServicio().getAbonado().length() > 0 ? View.VISIBLE : View.INVISIBLE);
		//Colorea la fecha según el tiempo que falte para la recogida o el retraso
        if(getServicio().getRecogida()!=null && getServicio().getRecogida().getFecha()!=null ) {
            fecha_hora = StringFormater.format(getServicio().getRecogida().getFecha(), "dd/MM HH:mm");
            ((TextView)findViewById(R.id.fecha_hora_recogida)).setText(StringFormater.format(getServicio().getRecogida().getFecha(),"dd/MM HH:mm"));
             long fecha_recogida = getServicio().getRecogida().getFecha().getTime();
            long hora_actual = new Date().getTime();
            // For example, a pickup 10 minutes ahead gives 600000 ms, which is above 420000 and
            // selects the first color. A pickup 10 minutes late makes hora_actual - fecha_recogida
            // 600000 and selects the second. Anything within 7 minutes either way gets the third.
            long dif_milisegundos_recogida = fecha_recogida - hora_actual;
            if(dif_milisegundos_recogida > 420000){//faltan más de 7 minutos
                ((TextView)findViewById(R.id.fecha_hora_recogida)).setTextColor(Color.parseColor("#0060B0"));
            }
            else if(hora_actual - fecha_recogida > 420000){ //más de 7 minutos de retraso
                ((TextView)findViewById(R.id.fecha_hora_recogida)).setTextColor(Color.parseColor("#FF0000"));

            }else    {
                ((TextView)findViewById(R.id.fecha_hora_recogida)).setTextColor(Color.parseColor("#000000"));
            }
        }
		String ab = "";
		((TextView)findViewById(R.id.numero_abonado)).setText(
				Html.fromHtml("<font color=\"#000000\">"+ab+
						"</font>" +
						getServicio().getAbonado()));
		((TextView)findViewById(R.id.nombre_abonado)).setText(
				getServicio().getNombre().replaceAll("BARCELONA","BCN"));
		
		((TextView)findViewById(R.id.usuario)).setText(
				getServicio().getUsuario().replaceAll("BARCELONA","BCN"));
		
		((TextView)findViewById(R.id.autorizacion)).setText(
				getServicio().getAutorizacion());	
		
		((TextView)findViewById(R.id.lugar_sitio)).setText(recogida.getSitioInteres());
		

		((TextView)findViewById(R.id.lugar_direccion)).setText(
				recogida.getVia()+" "+
				getString(R.string.separator)+" "+
				recogida.getNumero() +
				(recogida.getPiso().length() > 0 ? " "+getString(R.string.separator)+" "+recogida.getPiso() : ""));
	
		((TextView)findViewById(R.id.lugar_poblacion)).setText(recogida.getPoblacion());
		((TextView)findViewById(R.id.lugar_observaciones)).setText(recogida.getObservaciones());
		
		// A text size of 0 keeps the layout's sizes; any other value is applied in sp to the
		// place, address, town and notes fields.
		if(textSize!=0){
		((TextView)findViewById(R.id.lugar_sitio)).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		((TextView)findViewById(R.id.lugar_direccion)).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		((TextView)findViewById(R.id.lugar_poblacion)).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		((TextView)findViewById(R.id.lugar_observaciones)).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		}
		}                                                                                  	
	}


	protected void configureButtons() {
		findViewById(R.id.btnVolver).setOnClickListener(this);
        try {
            // In a layout without this view, findViewById returns null and the call throws; the
            // exception is caught and logged, and the back button is already wired by then.
            findViewById(R.id.fecha_hora_recogida).setOnClickListener(this);
        }catch (Exception e){
		    Log.i("MostrarDestinos","SCI Como extendemos de MostrarRecogida en MostrarDestinos....");
        }

	}

	/**
	 * Applies the controller's button effect to the back button; the print button receives its
	 * effect in onCreate.
	 */
	protected void configureEffects() {
		getActivityController().buttonEffect(findViewById(R.id.btnVolver));
	}

	/**
	 * Connection state is read from BeanMP300 when the task is created, and ticketPINPAD is passed
	 * on unchanged to each retry.
	 */
	public class ConectarMp300Task extends AsyncTask<String, String, String> {
		private boolean imprimir;
		private boolean ticketPINPAD;
		private boolean conectada;
		/**
		 * Retry counter, starting at 0 for the task that imprimir creates.
		 */
		private int intentos;
		
		public ConectarMp300Task(boolean imprimir,boolean ticketPINPAD) { 
			this.imprimir = imprimir;
			this.ticketPINPAD = ticketPINPAD;
			this.conectada = BeanMP300.isMp300Conectada();
		}

		@Override
		protected String doInBackground(String... params) {
			// The connection attempt runs off the UI thread; onPostExecute then checks BeanMP300
			// again to decide what follows.
			conectarMp300(); 
			return null;
		}
		
		
		@Override
		protected void onPostExecute(String result) {
			// If printing was requested and BeanMP300 still reports no connection, a new task is
			// started, so attempts repeat until it does, at most three times; with imprimir false
			// nothing follows the connection attempt.
			if (imprimir && BeanMP300.isMp300Conectada()) {
				imprimirTicketsMP300();
			}
			else if (imprimir && intentos < 3) {//Intentamos Reconectarnos
			    ConectarMp300Task reintento = new ConectarMp300Task(imprimir,ticketPINPAD);
			    // The counts go 0, 1, 2, 3, and the task holding 3 starts no further task, so
			    // there are at most four connection attempts in all.
			    reintento.intentos = intentos + 1;
			    reintento.execute();
			}
		}
		
	}

}
