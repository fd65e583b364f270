package info.jalvorix.taxi.ui.servicio;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.sewoo.jpos.printer.ESCPOSPrinter;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.TaxiApplication;
import info.jalvorix.taxi.persist.BeanFlota;
import info.jalvorix.taxi.persist.IrACobrar;
import info.jalvorix.taxi.persist.agenda.Servicio;
import info.jalvorix.taxi.ui.BaseActivity;
import info.jalvorix.taxi.util.BeanEnRadioParada;
import info.jalvorix.taxi.util.http.ParametrosComunicaciones;
import info.jalvorix.taxi.util.print.BeanMP300;
import info.jalvorix.taxi.util.print.BtPrintGestion;
import info.jalvorix.taxi.util.print.PrinterManager;
import info.jalvorix.taxi.util.print.ReceiverBTmp300;
import info.jalvorix.taxi.util.print.TicketLocal;
import info.jalvorix.taxi.util.security.Crypt;
import info.jalvorix.taxi.util.sensor.taximetro.Taximetro;
import info.jalvorix.taxi.util.text.StringFormater;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * pantalla de impresión según el modo establecido en configuración
 * 
 */
public class ImprimirTicket extends BaseActivity implements ParametrosComunicaciones {
	
	private static final String TAG = "ImprimirTicket";
	private static final String MACFABRICANTEMP300 = "00:19:5D";
	
	private static final String DEVOLUCION_PAGO_CREDITO_REALIZADO = "devolucion_pago_credito_realizado";
	private static final String DEVOLUCION_PAGO_CREDITO_NO_REALIZADO = "devolucion_pago_credito_no_realizado";
	/**
	 * Static, so it is shared by every instance of this screen for the life of the process.
	 */
	private static String devolucionPagoCredito = "NO_REALIZADA";
	private static final String KEY_PIN_PAD_TEFPAY = "YOUR_TEFPAY_KEY";
	private static final int INTENT_PAGO_TEFPAY = 0;
	
	private boolean pagoCreditoOK = true; // false si se produce un error
	// Tarjeta UVERD booleano
	private boolean cerrandoServicio = false;
	/**
	 * A blank full-width line for the 32-column printer.
	 */
	private String linea32 =  StringUtils.repeat(" ", 32);
	
	private final String NO_ES_SERVICIO_UVERD = "noEsServicioUverd";
	/**
	 * Holds the string "true", "false" or NO_ES_SERVICIO_UVERD, and is compared as a string.
	 */
	private String servicioUverPago = NO_ES_SERVICIO_UVERD; // false si se produce un error
	
	// Para el control de idSqlite es para un id de la tabla servicio tabla sqlite cuanto está a dedo
	private int idSqlite;
	private String numServicio;
	


	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean finalizar = false;
		
		// recogemos el parametro indicando si se ha de finalizar el servicio o no
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			finalizar = bundle.getBoolean("finalizar", false);
			// false si no se dió pago por crédito, un error
			pagoCreditoOK = bundle.getBoolean("pagcreok", true);
			
			// Tarjeta UVERD controlar su no existencia. true para POS uverd.
			servicioUverPago = bundle.getString("paguverdok", NO_ES_SERVICIO_UVERD);	

			Log.w(TAG, "bundle, pagoCreditoOK: " + pagoCreditoOK);
		}

		TaxiApplication.getWorkspace().refrescarCahce();

		if (!finalizar) {
			setContentView(R.layout.imprimir_ticket);
			configurarDisplay();
			configureButtons();
			configureEffects();

			actualizarEstado();
		} else {
			// si se ha de finalizar, visualizamos la ventana de espera
			// e iniciamos la tarea para finalizar el servicio (pasar a libre)
			setContentView(R.layout.transicion);
			actualizarEstado();
			// On this path no buttons are configured; the screen only waits for the close task.
			new CerrarServicioTask().execute();			
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		BeanEnRadioParada.setDevolucionNoHayCliente(false);
		
		// mp300
		if (visualizarAccionesTarjeta()) {
			// true true para que se encadenen la conexión a la bluetooth mp300 y la impresión de ticket tarjeta
			new ConectarMp300Task(true, true).execute();
		} else {
			new ConectarMp300Task(false, false).execute();
		}
	}
	
	private void conectarMp300() {
		Log.w(TAG, "mp300 conectarMp300() BeanMP300.isMp300Conectada() = " + BeanMP300.isMp300Conectada());
		// Connects only for printer type 9999, with a MAC longer than 10 characters that starts
		// with the MP300 prefix, and only when it is not already connected. The prefix check is
		// case sensitive.
		if (getBusinessBroker().getVariablesAplicacion().getTipoImpresora() == Taximetro.PRINTER 
			&& getBusinessBroker().getVariablesAplicacion().getMacImpresora().length() > 10
			&& getBusinessBroker().getVariablesAplicacion().getMacImpresora().startsWith(MACFABRICANTEMP300)
			&& !BeanMP300.isMp300Conectada()) {
				
			BtPrintGestion mbtPrintGestion = new BtPrintGestion(this);
			try {
				// Drops any current Bluetooth connection first, so only the configured MAC is
				// connected.
				mbtPrintGestion.btDisconn(); // esto desconecta un dispositivo que no sea el que se quiere conectar
				BluetoothDevice mBtD = mbtPrintGestion.btConn(getBusinessBroker().getVariablesAplicacion().getMacImpresora());
				filtrosConectadoDesconectado(mBtD);
			} catch (IOException e) {
				Log.e(TAG, "error IOException: " + e.getMessage());
			}
			
		}	
	}
	
	private void filtrosConectadoDesconectado(BluetoothDevice btDev) {
		IntentFilter filterConnected = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
		IntentFilter filterDisconnected = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		
		ReceiverBTmp300 receiverBTmp300 = new ReceiverBTmp300();
		
		// One receiver instance handles both ACL connected and disconnected broadcasts. A new one
		// is registered on each successful connection attempt.
		registerReceiver(receiverBTmp300, filterConnected);
		registerReceiver(receiverBTmp300, filterDisconnected);
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnAceptar: 			
			// With printer type 9999 printing goes through the MP300 task. Other printers need
			// device type 200, 300, 737 or 900.
			if (getBusinessBroker().getVariablesAplicacion().getTipoImpresora() == Taximetro.PRINTER) {
				new ConectarMp300Task(true, false).execute();
			} else {
				Log.w(TAG, "imprimir  previsualizar()" + previsualizar() + ", lista buildTickets: " + buildTickets(
						getPrinterType(), false).size());
				if (getBusinessBroker().getVariablesAplicacion().getTipoDispositivo() != Taximetro.NITAX && getBusinessBroker().getVariablesAplicacion().getTipoDispositivo() != Taximetro.HALE
						&& getBusinessBroker().getVariablesAplicacion().getTipoDispositivo() != Taximetro.A32 && getBusinessBroker().getVariablesAplicacion().getTipoDispositivo() != Taximetro.ATA) {
					// se ha desconectado el dispositivo
					Toast.makeText(getBaseContext(), "Se perdió la conexión con la impresora", Toast.LENGTH_LONG)
							.show();
				} else {
					if (previsualizar()) {
						// previsualizamos tickets
						Log.d("ImprimirTicket", "ticket previsualizar");
						previsualizarTickets();
					} else if (buildTickets(getPrinterType(), false).size() > 0) {
						// enviamos los tickets a la impresora
						Log.d("ImprimirTicket", "ticket imprimir, printer: " + getPrinter() + "printerType: "
								+ getPrinterType());
						// 737 para la impresión de servicios hechos a dedo
						if (getBusinessBroker().getVariablesAplicacion().getTipoDispositivo() == Taximetro.A32 && getEstadoTaxiController().isServicioADedo()){
							// Guarda la identidad del servicio de la calle
							numServicio = getBusinessBroker().getUltimoServicio() != null ? getBusinessBroker().getUltimoServicio()
									.getNumeroServicio() : null;
							
							/* LA IDENTIDAD DEL SERVICIO SQLITE */
							idSqlite = getServicio().getId(); // Obtenemos la identifcación de este servicio sqlite
							
							Servicio A32Servicio = getBusinessBroker().findServicio(numServicio);
							Log.d("ImprimirTicket", "servicio a32 de calle " + A32Servicio.getCarrera()+", "+A32Servicio.getFechaFinal());
							
							imprimirTickets(buildTicketsIdSqlite(
									getPrinterType(), false), getPrinter());
							
							Log.d("ImprimirTicket", "servicio a32 de calle " + A32Servicio.getCarrera()+", "+A32Servicio.getFechaFinal());
							
						} else {
							imprimirTickets(buildTickets(getPrinterType(), false), getPrinter());
						}
						
						
					}
				}
			}
			// se imprime el ticket y se cede el control
			IrACobrar.setCobrar(false);
			break;
		case R.id.btnCancelar: //BUTTON SOLICITAR LIBRE
			pasarALibre(false );
			IrACobrar.setCobrar(false);
			break;
		case R.id.btnDevolucion:
			Toast.makeText(getBaseContext(), "Realizando devolución pago tarjeta", Toast.LENGTH_LONG)
			.show();
			devolucionPINPAD();
			
			break;
		case R.id.btnImprimirCopia:
			Toast.makeText(getBaseContext(), "Imprimiendo ticket de tarjeta", Toast.LENGTH_LONG)
			.show();
			if (getBusinessBroker().getVariablesAplicacion().getTipoImpresora() == Taximetro.PRINTER){
				new ConectarMp300Task(true, true).execute();
			} else {
				Log.w(TAG, "imprimir  previsualizar()" + previsualizar() + ", lista buildTickets: " + buildTickets(
						getPrinterType(), true).size());
				// The card-ticket copy accepts only device types 200 and 300, not 737 or 900.
				if (getBusinessBroker().getVariablesAplicacion().getTipoDispositivo() != Taximetro.NITAX && getBusinessBroker().getVariablesAplicacion().getTipoDispositivo() != Taximetro.HALE) 
				{
					// se ha desconectado el dispositivo
					Toast.makeText(getBaseContext(), "Se perdió la conexión con la impresora", Toast.LENGTH_LONG)
							.show();
				}else 
				{
					if (previsualizar()) {
						// previsualizamos tickets
						Log.d("ImprimirTicket", "ticket previsualizar");
						previsualizarTickets();
					} else if (buildTickets(getPrinterType(), true).size() > 0) {
						// enviamos los tickets a la impresora
						Log.d("ImprimirTicket", "ticket imprimir, printer: " + getPrinter() + "printerType: "
								+ getPrinterType());
							imprimirTickets(buildTickets(getPrinterType(), true), getPrinter());
					}
				
				}
		
			}
			break;
		}
	}
	private void devolucionPINPAD() {
		getServicio().isCredito();
		// Intent para llamar a TEFPAY
		Intent iXpospay = new Intent();  
		iXpospay.setClassName("org.qtproject.xpospay", "org.qtproject.xpospay.MyActivity");
		iXpospay.setAction(Intent.ACTION_SEND);
		iXpospay.setType("text/plain");
		// El importe es el del servicio
		String amount = StringFormater.format(getServicio().getTotal(), "####.##");
		// ref: usuario de móvil recortado
		String ref = getAplicacion().getUsuario();
		int inicioCorte = 0;
		if (ref.length() == 5) {
			inicioCorte = 1;
		} else if (ref.length() == 6) { 
			inicioCorte = 2;
		} else if (ref.length() == 7) {
			inicioCorte = 3;
		}
		
		// Lengths 5, 6 and 7 keep only the last four characters, for example "123456" becomes
		// "3456". Any other length is left unchanged.
		ref = ref.substring(inicioCorte);
		
		// NumServicio: el número de servicio (6 cifras)
		String numServicio = getServicio().getNumeroServicio();
		int cerosIzquierda = 0;
		if (numServicio.length() > 5) {
			cerosIzquierda = 0;
		} else {
			cerosIzquierda =6 -  numServicio.length();
		}
		// Pads to six digits, for example "123" becomes "000123". Six or more digits are left as
		// they are.
		for (int i = cerosIzquierda; i > 0; i--) {
			numServicio = "0" + numServicio;
		}
		
		if (numServicio.length() == 7 || numServicio.length() == 8 || numServicio.length() == 9) {
			
		}
		
		// TRANS: usuario móvil recortado + servicios del día 
		String numTrans = getUsuario() + getAplicacion().getPreferencias().getCuentaServiciosDia();
		
		Log.d("CobrarServicio", " tefpay ref: " + ref + ", NumServicio: " + numServicio + "numTrans: " + numTrans);
		Log.w("CobrarServicio", "control persistencia PINPAD, mac: " + getBusinessBroker().getVariablesAplicacion().getMacPINPAD());
		
		iXpospay.putExtra("device", getBusinessBroker().getVariablesAplicacion().getMacPINPAD()); // "device" es mac del PINPAD
		iXpospay.putExtra("op", "1220"); // 1220 para devolución Pago Crédito
		iXpospay.putExtra("amount", amount); // el importe del servicio
		iXpospay.putExtra("store", "YOUR_TEFPAY_STORE");
		iXpospay.putExtra("ref", ref);
		iXpospay.putExtra("numtrans", numTrans); // número transación generado por el móvil
		iXpospay.putExtra("terminal", "00000001"); // es el TPV
		// The hash covers op, amount, numTrans, ref and key, in that order. Changing any of those
		// extras or their order means changing this concatenation the same way.
		iXpospay.putExtra("hash", md5("1220"+ amount + numTrans + ref + KEY_PIN_PAD_TEFPAY));
		
		startActivityForResult(iXpospay, INTENT_PAGO_TEFPAY);
	}
	
	// genero series tpv: usuario móvil recortado (ticket pin pad)
	private String getUsuario() {
		String ref = getAplicacion().getUsuario();
		int inicioCorte = 0;
		if (ref.length() == 5) {
			inicioCorte = 1;
		} else if (ref.length() == 6) {
			inicioCorte = 2;
		} else if (ref.length() == 7) {
			inicioCorte = 3;
		}
		
		ref = ref.substring(inicioCorte);
		return ref;
	}
	 public String md5(String s) {
			try {
				MessageDigest digest = MessageDigest.getInstance("MD5");
				// getBytes uses the platform default charset, which is UTF-8 on Android.
				digest.update(s.getBytes());
				byte messageDigest[] = digest.digest();

				return Crypt.bytesToHex(messageDigest);
				
			} catch (NoSuchAlgorithmException e) {
				Log.e("CobrarServicio","Error al generar MD5",e);
			}
			// Null is returned only when MD5 is unavailable.
			return null;
		}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Devuelve el control a la activity que lanzó el intent.
		Log.i("Imprimir", "onActivityResult");
		// These taxi-state checks run for every request code, before the TEFPAY result is looked
		// at.
		if(getEstadoTaxiController().isOcupado() == false && getServicio() != null)
		{ // si estado taxi es libre, porque ha caído el taxi
			aceptarServicio();
		}
		else if(getEstadoTaxiController().isUbicableParada())
		{ // si estado taxi es parada, porque ha caído el taxi
			aceptarParada();
		}else { // si estado es libre, actualizo
			actualizarEstado();
		}
		
		if (requestCode == INTENT_PAGO_TEFPAY) { // 0
			Log.i("CobrarServicio", "onActivityResult,PagoTefpay : " + resultCode);
			Servicio servicio = getServicio();
			
			StringBuilder ticket = new StringBuilder();
			if (resultCode == RESULT_OK) { 
				 Bundle bundle = data.getExtras(); // data contiene el valor del ticket
				 Log.i(TAG, "onActivityResult, data.size()" + bundle.size());
				 
				 String[] lineasmsg = null;
				 
				 for (String element: bundle.keySet()) {
					 Object object = bundle.get(element);
					 Log.i(TAG, "onActivityResult, for each(element:value): " +object.toString());
					 if (object.toString().contains("DEVOLUCION")) {
						 // Any extra whose value contains "DEVOLUCION" marks the refund as done.
						 // The field is static, so the mark carries over to later instances and is
						 // cleared only by a result other than RESULT_OK.
						 devolucionPagoCredito = DEVOLUCION_PAGO_CREDITO_REALIZADO;
					 }
					if (element.equals("ticketmsg")) {
						lineasmsg = object.toString().split("\n");
					}
				 }
				 if (lineasmsg != null) {
					for (String elelLiMsg : lineasmsg) {
						Log.d(TAG, "linea: " +  elelLiMsg);	
						//FIXME hacer lineas de 32 para impresora, en http tal vez se pueda.
						ticket.append(elelLiMsg);
						// This separator joins the PINPAD ticket lines; imprimirTicketsMP300 and
						// ticketConCopia split and join on the same text, so all three must stay
						// identical.
						ticket.append("@_@_@ @_@_");
					}
				}
				
				// The PINPAD ticket is stored in the cancellation-reason field of the service;
				// imprimirTicketsMP300 reads it back from there when printing the card ticket.
				servicio.setMotivoAnulacion(ticket.toString());
				getBusinessBroker().setServicio(servicio);				
				TaxiApplication.getWorkspace().refrescarCahce();
				
				
				// OCULTAR el botón de devolución del a pantalla
				if (devolucionPagoCredito.equals(DEVOLUCION_PAGO_CREDITO_REALIZADO)) {
					findViewById(R.id.btnDevolucion).setVisibility(View.INVISIBLE);				
					//TODO establecer el control de resultado en cobrar_servicio
					
					// imprimir ticket pinpad
					
					imprimirTicketPINPAD();
					vueltaAcobrarServicio();
				}
				
			} else { // El boton devolución hizo el intent, pero no hizo la devolución
				// es el caso de que se cancelara el pago
				devolucionPagoCredito = DEVOLUCION_PAGO_CREDITO_NO_REALIZADO;
			}
		}
			
	
	}
	private void imprimirTicketPINPAD() {
		Toast.makeText(getBaseContext(), "Imprimiendo ticket de tarjeta", Toast.LENGTH_LONG)
		.show();
		if (getBusinessBroker().getVariablesAplicacion().getTipoImpresora() == Taximetro.PRINTER){
			new ConectarMp300Task(true, true).execute();
		} else {
			Log.w(TAG, "imprimir  previsualizar()" + previsualizar() + ", lista buildTickets: " + buildTickets(
					getPrinterType(), true).size());
			if (getBusinessBroker().getVariablesAplicacion().getTipoDispositivo() != Taximetro.NITAX && getBusinessBroker().getVariablesAplicacion().getTipoDispositivo() != Taximetro.HALE) 
			{
				// se ha desconectado el dispositivo
				Toast.makeText(getBaseContext(), "Se perdió la conexión con la impresora", Toast.LENGTH_LONG)
						.show();
			}else 
			{
				if (previsualizar()) {
					// previsualizamos tickets
					Log.d("ImprimirTicket", "ticket previsualizar");
					previsualizarTickets();
				} else if (buildTickets(getPrinterType(), true).size() > 0) {
					// enviamos los tickets a la impresora
					Log.d("ImprimirTicket", "ticket imprimir, printer: " + getPrinter() + "printerType: "
							+ getPrinterType());
						imprimirTickets(buildTickets(getPrinterType(), true), getPrinter());
				}
			}
		}

	}
	
	private void imprimirTicketUverd() {
	}
	

	private void vueltaAcobrarServicio() {
		// finish() only schedules the close, so the CobrarServicio start that follows still runs.
		finish();
		
		Intent i = new Intent(this, CobrarServicio.class);
		setResult(RESULT_OK, i);
		startActivity(i);
		
	}


	@Override
	protected String getUrlAyuda() {
		return "imprimirticket";
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning without calling super keeps the back key from leaving this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void configureButtons() {
		findViewById(R.id.btnAceptar).setOnClickListener(this);
		findViewById(R.id.btnCancelar).setOnClickListener(this);
		findViewById(R.id.btnImprimirCopia).setOnClickListener(this);
		findViewById(R.id.btnDevolucion).setOnClickListener(this);
			
		
		// Enabled for fleet 99 or 98, for fleet 96 only with printer type 9999, or for device type
		// 737, 200 or 300. Device type 900 is not in this list.
		boolean podemosImprimir = BeanFlota.getCodFlota() == 99 || BeanFlota.getCodFlota() == 98
				|| (BeanFlota.getCodFlota() == 96 && getBusinessBroker().getVariablesAplicacion().getTipoImpresora() == Taximetro.PRINTER)
				|| getBusinessBroker().getVariablesAplicacion().getTipoDispositivo() == Taximetro.A32
				|| getBusinessBroker().getVariablesAplicacion().getTipoDispositivo() == Taximetro.NITAX
				|| getBusinessBroker().getVariablesAplicacion().getTipoDispositivo() == Taximetro.HALE;

		findViewById(R.id.btnAceptar).setVisibility(podemosImprimir ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.btnCancelar).setVisibility(visualizarBotonCancelar() ? View.VISIBLE : View.INVISIBLE);
	}


	private boolean visualizarBotonCancelar() {
		// && binds tighter than ||, so the taximeter check applies only when the libre/ocupado
		// button is disabled.
		return getAplicacion().enabledLibreOcupadoButton() || getEstadoTaxiController().getEstadoTaximetro() != null && getEstadoTaxiController().getEstadoTaximetro().equals(Taximetro.ESTADO_LIBRE);
	}

	private void configureEffects() {
		// apply effects
		getActivityController().buttonEffect(findViewById(R.id.btnAceptar));
		getActivityController().buttonEffect(findViewById(R.id.btnCancelar));
		getActivityController().buttonEffect(findViewById(R.id.btnImprimirCopia));
		getActivityController().buttonEffect(findViewById(R.id.btnDevolucion));

	}

	/**
	 * actualiza la pantalla con los datos del servicio
	 */
	private void configurarDisplay() {
		// configurarmos la cabecera
		configureCabeceraPie();
		((TextView) findViewById(R.id.titulo_subtitulo)).setText(getString(R.string.fin_servicio_finalizacion));
		Log.w(TAG, "pago a creditoOK, pagoUver: " + pagoCreditoOK + " " + servicioUverPago);
		// The UverD checks below run after this one, so their subtitle replaces the debug
		// credit-KO text.
		if (getAplicacion().isDebug() && !pagoCreditoOK){
			((TextView) findViewById(R.id.titulo_subtitulo)).setText(getString(R.string.fin_servicio_finalizacion_credito_ko));
		}
		// Actualización del texto con el ticket UverD
		if (servicioUverPago.equals("false")) {
			((TextView) findViewById(R.id.titulo_subtitulo)).setText(getString(R.string.fin_servicio_finalizacion_credito_uverd_ko));
			
		} else if (servicioUverPago.equals("true")) {
			((TextView) findViewById(R.id.titulo_subtitulo)).setText(getString(R.string.fin_servicio_finalizacion_credito_uverd_ok));
		}
		
		findViewById(R.id.fin_pulsar_boton_libre).setVisibility(visualizarBotonCancelar() ? View.INVISIBLE : View.VISIBLE);
		findViewById(R.id.linear_layout_tarjeta).setVisibility(visualizarAccionesTarjeta() ? View.VISIBLE : View.GONE);
		
		// El true lo pone en Uverd para Imprimir ticket PINPAD 	
		findViewById(R.id.btnDevolucion).setVisibility(servicioUverPago.equals("true") ? View.INVISIBLE : View.VISIBLE);
		
	}

	private boolean visualizarAccionesTarjeta() {
		//FIXME Incluir el boton de Devolución y de imprimir
		
		String forma = "";
		// Any exception from getServicio leaves forma as "", which shows card actions only for a
		// UverD "true" payment.
		try {
			forma = getServicio().getFormaPago();
		} catch (Exception e) {
		}
		
		Log.d("ImprimirTicket", "forma de pago: " + forma);
		// Card actions need a payment form starting with "2" on fleet 99, 98 or 96, or a UverD
		// "true".
		return (forma.startsWith(Servicio.TARJETA_CREDITO) && (BeanFlota.getCodFlota() == 99 || BeanFlota.getCodFlota() == 98 || BeanFlota.getCodFlota() == 96)) || servicioUverPago.equals("true");

	}

	/**
	 * genera los tickets y los muestra en la consola
	 */
	private void previsualizarTickets() {
		PrinterManager pm = new PrinterManager(this);
		// Always built for the "console" type, whatever printer is configured.
		for (Map<String, String> buff : buildTickets("console", false)) {
			pm.imprimir(buff.get("titulo"), buff.get("buff"), "console");
		}
	}
	/**
	 * imprime los tickets en la impresora indicada
	 * 
	 * @param tickets
	 *            lista de tickets a imprimir
	 * @param printer
	 *            device se usa para bluetooth usb tcpip
	 */
	private void imprimirTickets(List<Map<String, String>> tickets, String printer) {
		Log.d(TAG, "tickets.size() " + tickets.size());
		for (int i = 0; i < tickets.size(); i++) {
			Map<String, String> buff = tickets.get(i);
			
			Log.d(TAG, "ticket titulo: " + buff.get("titulo") + ", buff: " + buff.get("buff"));

			imprimir(buff.get("titulo"), buff.get("buff"), printer);
		}
	}
	/**
	 * utilizamos el mp300 directamente
	 */
	private void imprimirTicketsMP300(boolean ticketPINPAD) {
		/*
		 * 1 - parámetros de entrada Buff y lista
		 * 2 - Iterar la lista 
		 * 3 - Si el tamaño de línea es mnor que 32 añadimos el espacio necesario
		 * 4 - sino partimos en lineas de 32 y a cada linea le añadimos el espacio necesario
		 * 5 - posPtr.printNormal(cadena);
		 */
		if (!ticketPINPAD) {

			String idServicio = getBusinessBroker().getUltimoServicio() != null ? getBusinessBroker().getUltimoServicio()
					.getNumeroServicio() : null;
			List<String> lineas = new ArrayList<>();
			if (idServicio != null) {
				lineas = TicketLocal.crearTicketLocal(getBusinessBroker().findServicio(idServicio), idServicio, getAplicacion()
						.getPreferencias(), true);
			}

			
			if (lineas != null && lineas.size() > 0) {
				try {
					// Text is sent to the printer encoded as ISO-8859-15.
					ESCPOSPrinter posPtr = new ESCPOSPrinter("ISO-8859-15");
					for (String eleLinea : lineas) {
						int longFinal = eleLinea.length();
						// Shorter lines are padded to 32 characters, for example 11 characters get
						// 21 spaces. Longer lines are printed unwrapped.
						if (longFinal < 32) {
							// añadimos
							int agregarDerecha = 32 - longFinal;
							eleLinea = eleLinea + StringUtils.repeat(" ", agregarDerecha);
						}
						posPtr.printNormal(eleLinea);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				
			}
		} else if (ticketPINPAD) {
			// el ticket del pin pad se guarda en el motivo de anulación del servicio
			String ticket = getServicio().getMotivoAnulacion();
			ticket = ticketConCopia(ticket);
			Log.d(TAG, "ticket pinpad:" + ticket);
			try {
				ESCPOSPrinter posPtr = new ESCPOSPrinter("ISO-8859-15");
				// Caso de estar vacio el mensaje
				if (ticket != null && ticket.length() > 32) {
					String[] lineasTicket = ticket.split("@_@_@ @_@_");
					
					for (String ele : lineasTicket) {
						Log.w(TAG, "ticket ele:" + ele);
						int longFinal = ele.length();
						// Lines over 32 characters are wrapped to width 32. Shorter ones have CR
						// and LF removed and are right-padded to exactly 32 characters.
						if (longFinal > 32) {
							List<String> sublineas = StringFormater.wrapLineAchoFijoSinCortar(ele, 32);
							for (String elesub : sublineas) {
								Log.w(TAG, "sl-ticket:" + elesub + ", long:" + longFinal);
								posPtr.printNormal(elesub);
							}
						} else {
							ele = ele.replaceAll("\n", "");
							ele = ele.replaceAll("\r", "");
							longFinal = ele.length();
							// For example, a 20-character line gets 12 spaces.
							int agregarDerecha = 32 - longFinal;
							ele = ele + StringUtils.repeat(" ", agregarDerecha);
							Log.w(TAG, "ticket:" + ele + ", long:" + longFinal + ", " + agregarDerecha + "=" + ele.length());
							posPtr.printNormal(ele);
						}
						
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Añade el ticket y la copia para el cliente y el comercio
	 * @param ticket
	 */
	private String ticketConCopia(String ticket) {
		// Element 0 is the text before the first "FIRMA", or the whole ticket when "FIRMA" is
		// absent.
		String[] ticketCopia = ticket.split("FIRMA");
		String copiaVentaDevolucion = "";
		if (ticket.contains("VENTA")) {
			copiaVentaDevolucion = "COPIA PARA EL CLIENTE";
		}
		// When both words appear, the merchant label wins because it is checked last.
		if (ticket.contains("DEVOLUCION")) {
			copiaVentaDevolucion = "COPIA PARA EL COMERCIO";
		}
		
		// The result is the ticket, two blank 32-character lines, then the part before FIRMA
		// followed by the copy label.
		return ticket + "@_@_@ @_@_" + linea32 + "@_@_@ @_@_" + linea32 +"@_@_@ @_@_" + ticketCopia[0] + copiaVentaDevolucion; 
		
	}

	/**
	 * finaliza el servicio que se esta cobrando
	 */
	private void pasarALibreNoCancelableDiferido() {
		runTaskNoCancelable(new CerrarServicioTaskDiferido());
	}
	private void pasarALibreCancelableDiferido() {
		runTask(new CerrarServicioTaskDiferido());
	}
	/**
	 * finaliza el servicio que se esta cobrando
	 */
	private void pasarALibre(boolean noCancelable) {
		if (noCancelable) {
			runTaskNoCancelable(new CerrarServicioTask());
		} else {
			runTask(new CerrarServicioTask());
		}
	}

	
	@Override
	public void cambioEstadoTaximetro() {
		Log.w(TAG, "cambioEstadoTaximetro sin getEstadoTaxiController:");
		Log.w(TAG, "cambioEstadoTaximetro: " + getEstadoTaxiController().getEstadoTaximetro());
		// cerrandoServicio stops a second close from starting while a CerrarServicioTask is still
		// running.
		if (getEstadoTaxiController().getEstadoTaximetro().equals(Taximetro.ESTADO_OCUPADO) && !cerrandoServicio) { // libre // Si se ha cerrar servicio (false)
			pasarALibre(true);
			// Tras pasarAlibre() desactivo el preguntarAceptacionParada
			getEstadoTaxiController().setPreguntarAceptacionParada(false);
		}
		actualizarEstado();
		
	}

	@Override
	public void mensajeTaximetro(String mensaje) {
		pasarALibre(false); // TODO porque vuelve a pasar a libre, mirar por qué entra en este estado
	}
	@Override
	public void actualizarEstado() {
		Log.w(TAG, "actualizarEstado()");
		// Finishes the screen whenever the taxi is not in service or there is no service. This
		// also applies right after onCreate, including the finalizar path.
		if (getEstadoTaxiController().isEnServicio() && getServicio() != null) { //ocupado ocupado para pasarALibre
			configureCabeceraPie();
		} else { // En caso de que el estado sea libre
			setResult(RESULT_OK);
			finish();
		}
	}

	private boolean previsualizar() {
		return getBusinessBroker().getVariablesAplicacion().getVisualizarImpresion().equals(Boolean.TRUE);
	}

	protected String getPrinter() {
		return getBusinessBroker().getVariablesAplicacion().getPrinter();
	}

	private String getPrinterType() {
		return getBusinessBroker().getVariablesAplicacion().getPrinterType();
	}

	private List<Map<String, String>> buildTickets(String printerType, boolean ticketPINPAD) {
		return getCoreConnector().crearTickets(getBusinessBroker().getUltimoServicio() != null ? getBusinessBroker()
				.getUltimoServicio().getNumeroServicio() : null, printerType, ticketPINPAD);
	}

	private List<Map<String, String>> buildTicketsIdSqlite(String printerType, boolean ticketPINPAD) {
		return getAplicacion().getCoreConnector().crearTicketsIdSqlite(idSqlite, numServicio, printerType, ticketPINPAD);
	}
	
	/**
	 * tarea que realiza el cierre del servicio (pasa a libre) tras una espera
	 * de 5 segundos
	 */
	public class CerrarServicioTaskDiferido extends AsyncTask<String, String, String> {
		public CerrarServicioTaskDiferido() {
			// Set on the calling thread in the constructor, so the flag is already true before the
			// task runs. onPostExecute clears it.
			cerrandoServicio = true; // si está cerrando servicio no necesito pasar a Libre
		}
		@Override
		protected String doInBackground(String... params) {
			long from = System.currentTimeMillis();
			Log.i("Imprimir Ticket","cambiar a Libre");
			// es un delay con la sleep
			try{Thread.sleep(5000);} catch (InterruptedException e) { e.printStackTrace(); }
			getEstadoTaxiController().cambiarALibre();
			Log.i("CerrarServicioTask", "Time " + (System.currentTimeMillis() - from));
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			cerrandoServicio = false;
			if (getServicio() == null) {
				Log.i("Imprimir Ticket","finalizando");
				setResult(RESULT_OK);
				finish();
			} else {
				endTask();
				hideDialog();
			}
		}
	}
	
	/**
	 * tarea que realiza el cierre del servicio (pasa a libre)
	 */
	public class CerrarServicioTask extends AsyncTask<String, String, String> {
		public CerrarServicioTask() {
			cerrandoServicio = true; // si está cerrando servicio no necesito pasar a Libre
		}
		@Override
		protected String doInBackground(String... params) {

			long from = System.currentTimeMillis();
			Log.i("Imprimir Ticket","cambiar a Libre");
			getEstadoTaxiController().cambiarALibre();
			
			Log.i("CerrarServicioTask", "Time " + (System.currentTimeMillis() - from));
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			cerrandoServicio = false;
			if (getServicio() == null) {
				Log.i("Imprimir Ticket","finalizando");
				setResult(RESULT_OK);
				finish();
			} else {
				endTask();
				hideDialog();
			}
		}
	}
	
	
	/**
	 * asigna al servicio la dirección final según la ubicación actual
	 */
	public class DireccionFinalTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			Log.i("CobrarServicio", "direccionFinalTask");
			getServicio().setDestinoFinal(getApplicationContext(), getAplicacion().getLocation());		
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

		}

	}
	
	
	/**
	 * 
	 * Conexión a la bluetooth mp300, creación del receiver y llamada si la impresora se conecta, imprime el ticket
	 */
	public class ConectarMp300Task extends AsyncTask<String, String, String> {
		
		// constructor
		public ConectarMp300Task(boolean imprimir, boolean ticketPINPAD) {
			this.imprimir = imprimir;
			this.ticketPINPAD = ticketPINPAD;
			conectada = BeanMP300.isMp300Conectada();
		}
		
		private boolean imprimir = false;
		private boolean ticketPINPAD = false;
		private boolean conectada = false;
		private int intentos = 0;
		
		@Override
		protected String doInBackground(String... arg0) {
			conectarMp300();
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			// The connection state is read again here, after conectarMp300 has run, rather than
			// the value captured in the constructor.
			if (imprimir && BeanMP300.isMp300Conectada()) { // efectivamente está conectada, se imprime
				imprimirTicketsMP300(ticketPINPAD);
			} else if (imprimir && intentos < 3) { // no conectada pero quiere imprimir, tarea recursiva
				// Starts a new task until BeanMP300 reports the printer connected, at most three
				// times. There is no delay between attempts.
				ConectarMp300Task reintento = new ConectarMp300Task(imprimir, ticketPINPAD);
				reintento.intentos = intentos + 1;
				reintento.execute(); // recursiva
			}
		}
	}
	

}
