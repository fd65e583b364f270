/*
 * Runs the screen where a finished taxi service is priced and paid. It loads carrera, supplements,
 * tolls and other amounts into editable fields, decides which payment buttons show and which
 * fields can be edited, and turns a button press into a payment flow. Cash, subscriber signature,
 * street-subscriber validation, no-show, app credit, servicioUVerd confirmation and external card
 * payment all end in FinalizarServicioTask. That task closes and persists the service, then opens
 * the ticket screen or, after a taximeter-driven close, switches the taxi to free. State is shared
 * through instance flags and through static beans such as BeanPendienteCliente and
 * BeanAbonadoCalle.
 */
package info.jalvorix.taxi.ui.servicio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.TaxiApplication;
import info.jalvorix.taxi.business.EstadoTaxiController;
import info.jalvorix.taxi.persist.BeanAbonadoCalle;
import info.jalvorix.taxi.persist.BeanEstado;
import info.jalvorix.taxi.persist.BeanEstadoUtilLog;
import info.jalvorix.taxi.persist.BeanFlota;
import info.jalvorix.taxi.persist.BeanPendienteCliente;
import info.jalvorix.taxi.persist.BeanVersionApp;
import info.jalvorix.taxi.persist.IrACobrar;
import info.jalvorix.taxi.persist.agenda.Servicio;
import info.jalvorix.taxi.persist.aplicacion.VariablesAplicacion;
import info.jalvorix.taxi.persist.guia.Cliente;
import info.jalvorix.taxi.ui.BaseActivity;
import info.jalvorix.taxi.util.UtilDateLogs;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.http.ParametrosComunicaciones;
import info.jalvorix.taxi.util.media.PlaySoundController;
import info.jalvorix.taxi.util.security.Crypt;
import info.jalvorix.taxi.util.sensor.taximetro.Taximetro;
import info.jalvorix.taxi.util.text.StringFormater;
import info.jalvorix.taxi.util.ui.EditTextLocker;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Finalizar y cobrar el servicio.
 */
public class CobrarServicio extends BaseActivity implements View.OnClickListener, ParametrosComunicaciones {

	/**
	 * Request code for the ticket screen. It has no case of its own in onActivityResult, so its
	 * result reaches the default branch, which passes the code on with setResult and closes this
	 * screen.
	 */
	private static final int INTENT_IMPRIMIR_TICKET = 2;
	/**
	 * Request code for CobroDigital. The payment type it returns is appended to
	 * Servicio.TARJETA_CREDITO to form the code passed to cobrar.
	 */
	private static final int INTENT_COBRO_DIGITAL = 1;
	/**
	 * Each locker limits its amount field to two fraction digits. The carrera locker is only
	 * created when that field starts editable, or later by desbloqueoCarrera.
	 */
	private EditTextLocker decimalCarreraLocker;
	private EditTextLocker decimalSuplementsLocker;
	private EditTextLocker decimalPeajesLocker;
	private EditTextLocker decimalVariosLocker;
	private EditText edtCarrera;
	private EditText edtSuplements;
	private EditText edtPeajes;
	private EditText edtVarios;
	private Button btnAbonadoADedo;
	private Button btnValidarAbonado;
	private Button btnCancelarAbonado;
	private EditText edtFinServicioNumAbonado;
	private EditText edtFinServicioNumUsuario;
	private EditText edtFinServicioCodAutorizacion;
	private Button btnCobrarEfectivo;
	/**
	 * Fleet minimum, read once when the activity instance is built. asignarImportes and the
	 * no-show flow raise carrera to it only when it is zero or more and the service is not the
	 * A_DEDO number.
	 */
	private double importeMinimo = BeanFlota.getImporteMinimo();
	/**
	 * Request code for FirmarServicio; only a RESULT_OK answer goes on to charge the service as
	 * Servicio.ABONADO.
	 */
	private static final int INTENT_FIRMAR_SERVICIO = 3;
	/**
	 * Request code for AceptarNoPresentado; on RESULT_OK the no-show amounts are applied and the
	 * service is charged as cash.
	 */
	private static final int INTENT_NO_PRESENTADO = 4;
	/**
	 * Request code for the external card-payment activity that cobrar starts for the codes "2B"
	 * and "2C".
	 */
	private static final int INTENT_PAGO_TEFPAY = 0;
	/**
	 * Card outcome: "" until a card result arrives, then PAGO_CREDITO_POSIBLE or
	 * PAGO_CREDITO_NO_POSIBLE. imprimirTicket reads it to set the pagcreok extra and to decide
	 * whether the ticket screen opens.
	 */
	private String pagoCredito = "";
	private static final String PAGO_CREDITO_POSIBLE = "si_ha_sido_posible_el_pago";
	private static final String PAGO_CREDITO_NO_POSIBLE = "no_ha_sido_posible_el_pago";
	private static final String SERVICIO_SI_APP = "si app";
	private static final String SERVICIO_NO_APP = "no app";
	private static final String SERVICIO_SI_APP_PAGO_OK = "si app pago ok";
	private static final String SERVICIO_SI_APP_PAGO_KO = "si app pago ko";
	/**
	 * App-credit state. It is SERVICIO_NO_APP at start, SERVICIO_SI_APP once configureButtons
	 * finds a credit client, and SERVICIO_SI_APP_PAGO_OK after confirmarCobroAppTask reports
	 * success. A KO value makes isCredit false and brings back the cash and card buttons.
	 */
	private String confirmacionPagoAPP = SERVICIO_NO_APP;
	/**
	 * Written by informarServicioImporte on the background thread and read straight after by
	 * confirmarCobroAppTask to decide whether to report success.
	 */
	boolean estadoPeticionProvisional;
	/**
	 * True for any service number other than NUMERO_SERVICIO_A_DEDO. The taximeter closes the
	 * service automatically only when this is false.
	 */
	private boolean servicioEmisora;
	/**
	 * Number that getServicio uses to look the service up when the base class has none; it is
	 * saved across recreation in onSaveInstanceState.
	 */
	private String numeroServicio;
	/**
	 * Whether the last payment path counts as cash. imprimirTicket still opens the ticket after a
	 * refused card result only when this is true.
	 */
	private boolean pagoEfectivo;
	/**
	 * Computed once by calcularServicioUVerd during configureDisplay. When true, the cash button
	 * starts confirmarCobroUVerd and the amount fields are locked.
	 */
	private boolean servicioUVerd;
	/**
	 * Last confirmation value read by confirmarCobroUVerd: "0" while waiting, "1" confirmed, "2"
	 * rejected.
	 */
	private String confirmacionPagoUverd= "0";
	/**
	 * Set when the servicioUVerd confirmation fails or times out. After that the cash button shows
	 * the cash text, and a press finalizes directly with Servicio.UVerd instead of asking again.
	 */
	private boolean falloPagoUverd;
	/**
	 * True from the moment a FinalizarServicioTask is built until a CerrarServicioTask finishes.
	 * cambioEstadoTaximetro does not start a close while it is set.
	 */
	private boolean cerrandoServicio = false;
	/**
	 * Marks a close triggered by the taximeter, so FinalizarServicioTask switches the taxi to free
	 * and finishes instead of opening the ticket.
	 */
	private boolean cerradoPorTaximetro = false;
	/**
	 * Payment code saved by cobrar, so the card activity's result can finalize the service with
	 * the same code.
	 */
	private String formaPagoTefPay;
	/**
	 * Secret appended last to the string that cobrar hashes for the card activity.
	 */
	private static final String KEY_PIN_PAD_TEFPAY = "YOUR_PINPAD_KEY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//desbloqueo de precio en servicios de abonados
		BeanFlota.setDesbloqueoCarreraAbonado(false);
		Log.d("CobrarServicio","CobrarServicio onCreate()BeanFlota.getImporteMinimo(): "+BeanFlota.getImporteMinimo());
		setContentView(R.layout.cobrar_servicio);
		// Marks the tablet state as the payment screen in the state log.
		BeanEstadoUtilLog.setIdEstadoTablet(BeanEstadoUtilLog.PANTALLA_PAGAR);

		BeanEstado.setOcupadoCobrarEnlittle(false);
		//inicializando importes
		IrACobrar.setImporteNitaxNI110(0.0);
		IrACobrar.setSuplementoNitasxNI110(0.0);
		
		// With no service there is nothing to charge, so the screen closes with RESULT_OK. The
		// else branch keeps the rest of onCreate from running.
		if(getServicio()==null){
			setResult(Activity.RESULT_OK);
			finish();
		}
		else{
			// Services numbered NUMERO_SERVICIO_A_DEDO are flagged as non-emisora, both in
			// BeanPendienteCliente and in servicioEmisora. Every other number is flagged emisora
			// and has its final position captured at once.
			if(getServicio().getNumeroServicio().equals(EstadoTaxiController.NUMERO_SERVICIO_A_DEDO)){
				BeanPendienteCliente.setEmisora(false);
				servicioEmisora = false;
			}
			else{
				BeanPendienteCliente.setEmisora(true);
				servicioEmisora = true;

				Log.w("CobrarServicio", "servicio Uverd:"+ servicioUVerd );
					
				//captar inmediatamente la posición final
				new DireccionFinalTask().execute();

			}
				// Clears the pending-charge flag and stores in EditTextLocker, statically, whether
				// this is an emisora service. The minimum-amount checks in onClick read that value
				// back.
				IrACobrar.setCobrar(false);
				EditTextLocker.setServicioEmisora(servicioEmisora);
				Log.i("Cobrar Servicio", "Estado " + getEstadoTaxiController().getEstado());
				//reseteamos los datos del abonado a dedo
				BeanAbonadoCalle.seResetFinServicio();

				// Must run before configureDisplay. The display code calls getServicio, whose
				// fallback lookup uses numeroServicio.
				restoreValues(savedInstanceState);
				
				configureDisplay();
				
				new TaxiApplication();//TODO ACTUALIZACION CACHE APP
				TaxiApplication.getWorkspace().refrescarCahce();//TODO ACTUALIZACION CACHE APP
			}
		
	}
	/**
	 * Flags a servicioUVerd payment only when the pending client has a positive fixed amount, both
	 * servicioUVerd flags are true and the confirmation value is still "0". A null fixed amount
	 * short-circuits to false. Example: importeFijo 12.5, both flags true and conf "0" gives true;
	 * conf "1" gives false.
	 */
	private void calcularServicioUVerd(){

		//establecemos si es un servicio U-Verd:
		servicioUVerd= BeanPendienteCliente.getImporteFijo()!=null && BeanPendienteCliente.getImporteFijo()>0
				&& BeanPendienteCliente.isServicioUVerd() && BeanPendienteCliente.isRequisito_UVerd() && BeanPendienteCliente.getConfUVerd().equals("0") ; 
		
		Log.d("CobrarServicio", "isServicioUVerd(),  importe, isSvUverd, isRequiUverd, confUver "+ servicioUVerd+", "+BeanPendienteCliente.getImporteFijo()+", "+BeanPendienteCliente.isServicioUVerd()+", "+BeanPendienteCliente.isRequisito_UVerd()+", "+BeanPendienteCliente.getConfUVerd());

	}

	/**
	 * Saves numeroServicio only when the activity is not finishing, so a closing screen leaves
	 * nothing to restore.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (!isFinishing()) {
			super.onSaveInstanceState(outState);
			outState.putString("numeroServicio", numeroServicio);
		}
	}

	private void restoreValues(Bundle savedInstanceState) {
		// After recreation the saved number wins. On first creation it comes from the current
		// service, which onCreate has already checked is not null.
		numeroServicio = savedInstanceState != null ? savedInstanceState.getString("numeroServicio") : getServicio().getNumeroServicio();
	}

	/**
	 * Views are bound first because calcularServicioUVerd and asignarImportes fill the fields and
	 * set servicioUVerd. configureButtons and configureFields then read those results.
	 */
	private void configureDisplay() {
		btnAbonadoADedo=(Button)findViewById(R.id.btnAbonadoCalle);
		btnCancelarAbonado = (Button)findViewById(R.id.btnCancelarAbonado);

		//datos para abonados:
		edtFinServicioNumAbonado =(EditText)findViewById(R.id.edtNumAbonado);
		edtFinServicioNumUsuario =(EditText)findViewById(R.id.edtNumUsuario);
		edtFinServicioCodAutorizacion=(EditText)findViewById(R.id.edtCodAutorizacion);
		btnValidarAbonado = (Button)findViewById(R.id.btnValidarAbonado);
		
		btnCobrarEfectivo =(Button)findViewById(R.id.btnCobrarEfectivo);
		edtCarrera=(EditText)findViewById(R.id.edtCarrera);
		edtSuplements=(EditText)findViewById(R.id.edtSuplements);
		edtPeajes=(EditText)findViewById(R.id.edtPeajes);
		edtVarios=(EditText)findViewById(R.id.edtVarios);

		//establecemos si es un servicio U-Verd:
		calcularServicioUVerd();
		asignarImportes(true);

		configureButtons();
		configureEffects();
		configureFields();
	}

	/**
	 * True for an app-credit payment: the service is not a signing subscriber, app payment is not
	 * marked KO, and the pending client has both abonado and credito set to "1". When true, the
	 * card button is hidden and the amount fields are locked.
	 */
	private boolean isCredit(){
		return 	!getServicio().isAbonado() 
				&& !confirmacionPagoAPP.equals(SERVICIO_SI_APP_PAGO_KO)
				&& BeanPendienteCliente.getAbonado().equals("1")
				&& BeanPendienteCliente.getCredito().equals("1");
	}
	/**
	 * Every button passes one gate first. On an emisora service whose carrera is below its
	 * minimum, nothing is charged. Otherwise the fields are written into the service and the
	 * pressed button picks the payment path.
	 */
	@Override
	public void onClick(View v) {
		Log.i("CobrarServicio", "Asignando importes, onClik(), ");
		// With no service, the ticket screen opens directly.
		if(getServicio() == null)
			imprimirTicket(false);
			else{
				// Example: minimum 5.00 and carrera 3.20 shows the warning with 5. With a
				// taximeter connected and no unlocked subscriber price, carrera becomes 5.00 and
				// the fields refresh, so the next press passes this check.
				if (getServicio().getCarrera()<getServicio().getImporteMinimo() && EditTextLocker.isServicioEmisora()) {
					getActivityController().aviso(getString(R.string.fin_servicio_titulo), getString(R.string.fin_servicio_importe_minimo, StringFormater.format(getServicio().getImporteMinimo(), "##,###.##")));
					//Además lo marcamos para bajarlo a la base de datos.
					if (getAplicacion().isTaximeterConnected() && !(BeanFlota.isDesbloqueoImporteAbonado()&&getServicio().isAbonado())) {
						getServicio().setCarrera(getServicio().getImporteMinimo());
						Log.i("CobrarServicio", "Asignando importes, onClik(), taximeterConnect "+getServicio().getImporteMinimo());
						asignarImportes(false);
					}
				}
				else {
					// Copies the edited field text into the service before any path reads its
					// amounts.
					grabarImportes();

					switch (v.getId()) {
					// Leaves the street-subscriber form, restores the cash and payment buttons and
					// clears any subscriber data already stored.
					case R.id.btnCancelarAbonado:
						((Button)findViewById(R.id.btnCancelarAbonado)).setVisibility(View.GONE);
						((Button)findViewById(R.id.btnCobrarEfectivo)).setVisibility(View.VISIBLE);
						((LinearLayout)findViewById(R.id.linearEdtDatosAbonado)).setVisibility(View.GONE);
						((LinearLayout)findViewById(R.id.linearBtnsAbonadoCalle_CobrarTj)).setVisibility(View.VISIBLE);
						BeanAbonadoCalle.seResetFinServicio();
						break;
					case R.id.btnAbonadoCalle:
						// The same button acts as the no-show button when NoPresentadoControl is
						// "1", as configured in configureButtons; otherwise it opens the
						// street-subscriber form.
						if(BeanPendienteCliente.getNoPresentadoControl().equals("1")){

							BeanPendienteCliente.setNoPresentado("1");
							confirmarNoPresentado();

						}
						else{
							((LinearLayout)findViewById(R.id.linearBtnsAbonadoCalle_CobrarTj)).setVisibility(View.GONE);
							((LinearLayout)findViewById(R.id.linearEdtDatosAbonado)).setVisibility(View.VISIBLE);
							((Button)findViewById(R.id.btnCobrarEfectivo)).setVisibility(View.GONE);
							((Button)findViewById(R.id.btnCancelarAbonado)).setVisibility(View.VISIBLE);
						}	
						break;

					case R.id.btnValidarAbonado:
						//acciones tras la confirmación de id abonado_calle
						
						String numeroAbonadoCalle = edtFinServicioNumAbonado.getText().toString();
						String numeroUsuarioCalle = edtFinServicioNumUsuario.getText().toString();
						String codAutorizacion = edtFinServicioCodAutorizacion.getText().toString();
						// If any field reads exactly "0", validation stops without a message;
						// empty text is not checked here.
						if(!numeroAbonadoCalle.equals("0")&&
								!numeroUsuarioCalle.equals("0")&&
								!codAutorizacion.equals("0")){
							Log.w("CobrarServicio", "validar abonado: "+numeroAbonadoCalle+", "+numeroUsuarioCalle+", "+codAutorizacion);
							
							//guardar los datos del abonado para incluirlos en el servicio a grabar
							BeanAbonadoCalle.setNumAbonado(numeroAbonadoCalle);
							BeanAbonadoCalle.setNumUsuario(numeroUsuarioCalle);
							BeanAbonadoCalle.setCodAutorizacion(codAutorizacion);

							// Validation counts as a cash path, so the ticket still prints later.
							// The IrACobrar flags are cleared here as on the other payment
							// buttons.
							pagoEfectivo = true;
							IrACobrar.setCobrar(false);
							IrACobrar.setHayImportes(false);
							// Validation runs only with a positive carrera or a positive fixed
							// amount; otherwise an error about a zero amount is shown.
							if(getServicio().getCarrera() > 0){
								runTask(new confirmarAbonadoCalleTask(numeroAbonadoCalle, numeroUsuarioCalle, codAutorizacion));
							}
							else if (getServicio().getImporteFijo() > 0) {
								runTask(new confirmarAbonadoCalleTask(numeroAbonadoCalle, numeroUsuarioCalle, codAutorizacion));
							}
							else{
								Log.d("CobrarServicio", "btnCobrarEfectivo fallo carrera 0 o inferior");
								getActivityController().aviso(getString(R.string.error), getString(R.string.error_carrera_0));
							}
						}
						break;
							
					case R.id.btnCobrarEfectivo:
						// Persists the amounts through the business broker, not just into the
						// service object, before the payment path starts.
						grabarImportesPersisitir();

						pagoEfectivo = true;
						IrACobrar.setCobrar(false);
						IrACobrar.setHayImportes(false);

						// Checks run in this order: servicioUVerd first, then signing subscribers,
						// then app credit, then plain cash.
						if(servicioUVerd){
							// The first press asks for confirmation in the background. After a
							// failure, falloPagoUverd is true and the press finalizes directly
							// with the servicioUVerd code.
							if(!falloPagoUverd){
								//texto de espera de confirmación
								TextView txtInformacionPagoCredito = (TextView) findViewById(R.id.txtInformacionPagoCredito);
								txtInformacionPagoCredito.setText(R.string.fin_servicio_finalizacion_eperando_confirmacion);
								txtInformacionPagoCredito.setVisibility(View.VISIBLE);
								new confirmarCobroUVerd().execute();
							}
							else{
								cobrar(Servicio.UVerd);
							}
						}
						else  if (getServicio().isAbonado()) {//servicio abonado sin firma
							// A signing subscriber with a positive amount opens FirmarServicio;
							// the charge itself happens in onActivityResult.
							if(getServicio().getCarrera() > 0){
								firmarServicio();
							}
							else if (getServicio().getImporteFijo() > 0) {
								firmarServicio();
							}
							else{
								Log.d("CobrarServicio", "btnCobrarEfectivo fallo carrera 0 o inferior");
								getActivityController().aviso(getString(R.string.error), getString(R.string.error_carrera_0));
							}
						} 
						//si se permite crédito y aún no hemos confirmado el pago.
						else if(!confirmacionPagoAPP.equals(SERVICIO_SI_APP_PAGO_KO) && BeanPendienteCliente.getAbonado().equals("1") && BeanPendienteCliente.getCredito().equals("1")){
										// pagoAppCredito locks the fields and waits for
										// confirmation; on success, confirmarCobroAppTask
										// finalizes with Servicio.APP.
										pagoAppCredito();
						}
						//en otro caso cobra como siempre
						else{
							cobrar(Servicio.EFECTIVO);
						}
						break;
					case R.id.btnCobrarTarjeta:
						// The card path clears pagoEfectivo, so a refused card result keeps the
						// ticket from opening.
						grabarImportesPersisitir();
						IrACobrar.setCobrar(false);
						IrACobrar.setHayImportes(false);
						pagoEfectivo = false;
						// With a stored card-reader MAC longer than five characters, the external
						// payment activity is used. Otherwise cobrar finalizes straight away with
						// Servicio.TARJETA_CREDITO.
						if(tenemosPINPAD()){
							//modo comando ejecución TEFpay
							cobrar("2C");// "C" de comando.
						}
						else{
							cobrar(Servicio.TARJETA_CREDITO);
						}
						break;
					// Any other clicked view only writes the fields into the service and refreshes
					// the total.
					default:
						grabarImportes();
						configurarDisplay();
						break;
					}
				}
			}
	}
	/**
	 * Closes a non-emisora service as cash when all of these hold: the taximeter reports
	 * ESTADO_OCUPADO, no app-credit payment is waiting, no close is already running, and the
	 * service is not a signing subscriber. Any exception raised by these checks or by the close is
	 * swallowed.
	 */
	@Override
	public void cambioEstadoTaximetro() {
		Log.w("CobrarServicio", "cambioEstadoTaximetro " +
				"sin getEstadoTaxiController:");
			Log.w("CobrarServicio", "cambioEstadoTaximetro: "+
				getEstadoTaxiController().getEstadoTaximetro());
		
		//cambio de estado del taxímetro: cerrar el servicio con el estado 2

		if(!servicioEmisora){
			//si se permite crédito y aún no hemos confirmado el pago salimos sin hacer nada
			try{
				if((confirmacionPagoAPP.equals(SERVICIO_SI_APP_PAGO_KO) 
						|| !(BeanPendienteCliente.getAbonado().equals("1") && BeanPendienteCliente.getCredito().equals("1")
						 ))
						&& (getEstadoTaxiController().getEstadoTaximetro()).equals(Taximetro.ESTADO_OCUPADO)
						&&!cerrandoServicio
						&&!getServicio().isAbonado()){
					
					// Set before closing so FinalizarServicioTask sends the taxi to free instead
					// of opening the ticket.
					cerradoPorTaximetro = true;
					cerrarServicioDesdeTaximetro();
				}
			}catch(Exception e){}
		}

	}

	/**
	 * Runs the same minimum check as onClick, but without the unlocked-subscriber exception.
	 * Otherwise it records the fields and finalizes as cash without waiting for a button.
	 */
	private void cerrarServicioDesdeTaximetro(){
		Log.i("CobrarServicio", "cerrarServicioDesdeTaximetro Asignando importes, onClik(), ");
		if(getServicio() == null)
			imprimirTicket(false);
			else{
				if (getServicio().getCarrera()<getServicio().getImporteMinimo() && EditTextLocker.isServicioEmisora()) {
					getActivityController().aviso(getString(R.string.fin_servicio_titulo), getString(R.string.fin_servicio_importe_minimo, StringFormater.format(getServicio().getImporteMinimo(), "##,###.##")));
					//Además lo marcamos para bajarlo a la base de datos.
					if (getAplicacion().isTaximeterConnected()) {
						getServicio().setCarrera(getServicio().getImporteMinimo());
						Log.i("CobrarServicio", "Asignando importes, onClik(), taximeterConnect "+getServicio().getImporteMinimo());
						asignarImportes(false);
					}
				}
				else {
					Log.d("CobrarServicio", "grabando importes y cobrar servicio efectivo" );
					grabarImportes();
					pagoEfectivo = true;
					IrACobrar.setCobrar(false);
					IrACobrar.setHayImportes(false);
					//cobrar efectivo
					runTask(new FinalizarServicioTask(Servicio.EFECTIVO));
				}
			}		
	}

	private void pasarALibre(boolean non_cancelable) {
		if(non_cancelable) runTaskNoCancelable(new CerrarServicioTask());
		else runTask(new CerrarServicioTask());
	}

	private void asignarImporteCarrera_Taximetro_AreaMetro_Display() {
		edtCarrera.setText(StringFormater.format(getServicio().getCarrera(), "####.##").replace(',', '.'));
	}

	/**
	 * Resumes each payment path after its child activity returns. Request codes without their own
	 * case, the ticket screen among them, close this activity with the child's result code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){

		Log.i("CobrarServicio", "onActivityResult");
		switch (requestCode) {
		case INTENT_NO_PRESENTADO:
			if(resultCode == Activity.RESULT_OK){
				
				//confirmación de no presentado
				btnAbonadoADedo.setVisibility(View.INVISIBLE);
				// The amounts are rewritten only when the pending client had a fixed amount. In
				// every RESULT_OK case the service is then charged as cash.
				if(BeanPendienteCliente.getImporteFijo()!=0){
					Log.w("CobrarServicio", "341 intent np impFijo" +
					BeanPendienteCliente.getImporteFijo());
					new TaxiApplication();//TODO ACTUALIZACION CACHE APP
					TaxiApplication.getWorkspace().refrescarCahce();//TODO ACTUALIZACION CACHE APP
					
					if(!getServicio().isAbonado()){
						edtCarrera.setEnabled(true);
					}
					decimalCarreraLocker.unlockEditText();
					if(importeMinimo>= 0){
						//si no es el importe mayor no cambiamos
						if(BeanPendienteCliente.getCarrera()<importeMinimo && !numeroServicio.equals(EstadoTaxiController.NUMERO_SERVICIO_A_DEDO)){
							// Example: minimum 5.00 and pending carrera 3.00 on a dispatched
							// service makes carrera 5.00; a pending carrera of 7.00 is kept.
							BeanPendienteCliente.setCarrera(importeMinimo);
							edtCarrera.setText(StringFormater.format(importeMinimo, "####.##").replace(',', '.'));
						}
						else
							edtCarrera.setText(StringFormater.format(BeanPendienteCliente.getCarrera(), "####.##").replace(',', '.'));
					}
					else{
						edtCarrera.setText(StringFormater.format(BeanPendienteCliente.getCarrera(), "####.##").replace(',', '.'));
					}
					// Parsing back the field text works because the formatted amount had its comma
					// replaced by a dot.
					getServicio().setCarrera(Double.parseDouble(edtCarrera.getText().toString()));
					//si el taxímetro está conectado entonces no se resetea el importe fijo
					//ya que se gestiona con el mensaje de taxímetro.
					if(!getAplicacion().isTaximeterConnected()){
						// Clearing the fixed amount lets later writes copy carrera from the field
						// again.
						getServicio().setImporteFijo(0.0);
					}

					configurarDisplay();
					TaxiApplication.getWorkspace().refrescarCahce();//TODO ACTUALIZACION CACHE APP
					//pasar el servicio a persistencia con los importes actualizados.
					grabarImportesPersisitirNP();
					
					// The field is disabled again once the no-show amount is stored, so it cannot
					// change before the cash charge.
					edtCarrera.setEnabled(false);

				}
				
				
				cobrar(Servicio.EFECTIVO);

			}
			else{//si el operador no confirma el NP hacemos refresco de cache.
				new TaxiApplication();//TODO ACTUALIZACION CACHE APP
				TaxiApplication.getWorkspace().refrescarCahce();//TODO ACTUALIZACION CACHE APP
			}
			break;
		case INTENT_FIRMAR_SERVICIO:
			if(resultCode == Activity.RESULT_OK){
				cobrar(Servicio.ABONADO);
			}
			break;
		// Every card result ends in FinalizarServicioTask with the saved payment code; pagoCredito
		// records whether the card was accepted.
		case INTENT_PAGO_TEFPAY:
			Log.i("CobrarServicio", "onActivityResult,PagoTefpay : "+resultCode);
			
			Servicio servicio = getServicio();
			StringBuilder ticket = new StringBuilder();
			
			if(resultCode ==Activity.RESULT_OK ){
				Bundle bundle = data.getExtras();
				Log.i("CobrarServicio", "onActivityResult, data.size()"+bundle.size());
				String[] lineasmsg = null;
		    	// Starts as refused and becomes accepted only if the value of some extra equals
		    	// "OPERACION ACEPTADA".
		    	pagoCredito =PAGO_CREDITO_NO_POSIBLE;
			    for (String element : bundle.keySet()) {
			    	Object object = bundle.get(element);
			    	Log.i("CobrarServicio", "onActivityResult, for each(element:value): "+object.toString());

			    	if(object.equals("OPERACION ACEPTADA")){
			    		pagoCredito =PAGO_CREDITO_POSIBLE;
			    	}
					if(element.equals("ticketmsg")){
						// The receipt text found under the ticketmsg key is split into lines.
						lineasmsg = object.toString().split("\n");
				    }
			    }
			    if(lineasmsg!=null){
			    	// Each line is followed by "@_@_@ @_@_", so the lines "A" and "B" become
			    	// "A@_@_@ @_@_B@_@_@ @_@_".
			    	for(String elelLiMsg: lineasmsg){
						Log.d("CobraServicio", "linea: "+elelLiMsg);
						ticket.append(elelLiMsg);
						ticket.append("@_@_@ @_@_");
					}

			    }
				//guardamos las líneas del ticket como motivo:
			    servicio.setMotivoAnulacion(ticket.toString());
				// Persists the service with the receipt in motivoAnulacion before finalization
				// reads it again.
				getBusinessBroker().setServicio(servicio);
			}
			else{
				pagoCredito = PAGO_CREDITO_NO_POSIBLE;
			}

			// Finalization runs even when the card was refused; imprimirTicket then decides from
			// pagoCredito whether the ticket opens.
			runTask(new FinalizarServicioTask(formaPagoTefPay));

			break;
		case INTENT_COBRO_DIGITAL:
			if(data != null){
				// The returned payment type is appended to the card code to form the payment code.
				String tipoPagoDigital = data.getExtras().getString(CobroDigital.TIPO_PAGO);
				cobrar(Servicio.TARJETA_CREDITO+tipoPagoDigital);

			}
			else{
				// With no data returned, only the total is refreshed, and the driver can choose
				// again.
				configurarDisplay();
			}
			break;
		case 100:
			getAplicacion().adjustVolume();
			break;
		default:
			// The ticket screen's result also lands here, so this screen finishes with that
			// screen's result code.
			if(super.getServicio() != null)
				Log.i("CobrarServicio", "Salir "+super.getServicio().getNumeroServicio());
			setResult(resultCode);
			finish();
		}
	}

	@Override
	protected String getUrlAyuda() {
		return "cobrarservicio"; 
	}

	/**
	 * The back key is consumed without reaching the base handler, so it does not leave this
	 * screen. Other keys keep their default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			return false;
		}
		else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public void mensajeTaximetro(String mensaje) {
		Log.i("Cobrar Servicio", "Mensaje "+mensaje);
		if(mensaje.equals(Taximetro.IMPORTES_ACTUALIZADOS))
			asignarImportes(false);
		else if(mensaje.equals("1")){
			configureButtons();
		}
	}


	/**
	 * Sets which payment buttons show and what they say. Steps run in order, and later ones can
	 * override the visibility set by earlier ones: the card button's final state depends on the
	 * taximeter, servicioUVerd and isCredit steps at the end.
	 */
	private void configureButtons() {

		// The street-subscriber button needs the fleet option, a non-emisora service, and a
		// pending client that is not both abonado and credito "1".
		if (BeanFlota.isAbonadoDedoFlotaSi() && !servicioEmisora
				&&(!BeanPendienteCliente.getAbonado().contentEquals("1") || !BeanPendienteCliente.getCredito().contentEquals("1") 
				)) {
			btnAbonadoADedo.setVisibility(View.VISIBLE);
			btnAbonadoADedo.setOnClickListener(this);
			getActivityController().buttonEffect(btnAbonadoADedo);
			btnCancelarAbonado.setOnClickListener(this);
			getActivityController().buttonEffect(btnCancelarAbonado);
			btnValidarAbonado.setOnClickListener(this);
			getActivityController().buttonEffect(btnValidarAbonado);
		}
		else if(BeanPendienteCliente.getNoPresentadoControl().equals("0")){
			// Otherwise NoPresentadoControl decides. "0" hides the button and resets NoPresentado;
			// "1" shows it as the no-show button.
			btnAbonadoADedo.setVisibility(View.INVISIBLE);
			BeanPendienteCliente.setNoPresentado("0");
			btnAbonadoADedo.setText(R.string.fin_servicio_cobrar_abonado);
		}
		else if(BeanPendienteCliente.getNoPresentadoControl().equals("1")){						
			btnAbonadoADedo.setVisibility(View.VISIBLE);
			btnAbonadoADedo.setText(R.string.fin_servicio_cobrar_no_presentado);
			btnAbonadoADedo.setOnClickListener(this);
		}
		findViewById(R.id.btnCobrarEfectivo).setOnClickListener(this);
		//en caso de abonados el texto del botón debe destacar para firmar el servicio

		Log.w("CobrarServicio", "getAB, confirmacionpagoApp, isabonado:"+BeanPendienteCliente.getAbonado()+", "+confirmacionPagoAPP+", "+getServicio().isAbonado());
		//configura la pantalla botones para abonado normal o pago por app (caso pago previo ok)
		if( BeanPendienteCliente.getAbonado().equals("1") && (!confirmacionPagoAPP.equals(SERVICIO_SI_APP_PAGO_KO)) || getServicio().isAbonado() ){
			
			// This branch runs when the client is abonado "1" and app payment is not KO, or when
			// the service is a signing subscriber, because && binds tighter than || in the
			// condition above. In this branch the card button is hidden.
			Log.w("CobrarServicio", "configureButtons() pago app-kuik sin confirmación negativa:"+confirmacionPagoAPP+", esAbonado: "+getServicio().isAbonado());
			if(getServicio().isAbonado()){
				((Button)findViewById(R.id.btnCobrarEfectivo)).setText(R.string.fin_servicio_cobrar_abonado);
			}else{
				// A credit client moves the state to SERVICIO_SI_APP and the cash button becomes
				// the app button. An abonado client without credit keeps the cash button's current
				// text.
				if( BeanPendienteCliente.getAbonado().contentEquals("1") && BeanPendienteCliente.getCredito().contentEquals("1")){
					confirmacionPagoAPP = SERVICIO_SI_APP;
					((Button)findViewById(R.id.btnCobrarEfectivo)).setText(R.string.fin_servicio_cobrar_app);
				}
			}
			findViewById(R.id.btnCobrarTarjeta).setVisibility(View.INVISIBLE);
		}
		
		//configura pantalla si no es abonado o no tiene confirmación
		else{
			Log.w("CobrarServicio", "configureButtons() no abonado O confirmación negativa:"+confirmacionPagoAPP);
			((Button)findViewById(R.id.btnCobrarEfectivo)).setText(R.string.fin_servicio_cobrar_efectivo);
			findViewById(R.id.btnCobrarTarjeta).setOnClickListener(this);
			findViewById(R.id.btnCobrarTarjeta).setVisibility(View.VISIBLE);
			try {
				findViewById(R.id.txtInformacionPagoCredito).setVisibility(View.GONE);
			} catch (Exception e) {}
		}
		// With a taximeter, payment buttons appear only when its state is null or ESTADO_LIBRE.
		// Message "1" in mensajeTaximetro re-runs this check.
		if(getAplicacion().isTaximeterConnected()){
			
			// Estados---------------------------------------------------------------------------------------------------------------------------------------
			boolean visualizarBotones;
			if (getAplicacion().getEstadoTaxiController().getEstadoTaximetro()!=null && !getAplicacion().getEstadoTaxiController().getEstadoTaximetro().equals(Taximetro.ESTADO_LIBRE)) {
				visualizarBotones = false;
			}
			else {
				visualizarBotones = true;
			}
			
			findViewById(R.id.btnCobrarEfectivo).setVisibility(visualizarBotones?View.VISIBLE:View.INVISIBLE);
			findViewById(R.id.btnCobrarTarjeta).setVisibility(visualizarBotones&&!getServicio().isAbonado()?View.VISIBLE:View.INVISIBLE);
			// ---------------------------------------------------------------------------------------------------------------------------------------
		}
		//ocultamos el botón tarjeta si es u-verd
		int visibilityTarjetaActual = findViewById(R.id.btnCobrarTarjeta).getVisibility();
		// The card button stays hidden while a servicioUVerd payment waits for its first answer.
		// After a failure it returns to the visibility set above.
		findViewById(R.id.btnCobrarTarjeta).setVisibility(servicioUVerd && confirmacionPagoUverd.equals("0") && !falloPagoUverd ? View.INVISIBLE: visibilityTarjetaActual);
		if(servicioUVerd&&!falloPagoUverd){
			btnCobrarEfectivo.setText("U-Verd");
		}
		else if(servicioUVerd&&falloPagoUverd){
			btnCobrarEfectivo.setText(R.string.fin_servicio_cobrar_efectivo);
		}
		// Applied last, so an app-credit payment never shows the card button, whatever earlier
		// steps set.
		if (isCredit()) {
			findViewById(R.id.btnCobrarTarjeta).setVisibility(View.INVISIBLE);
		}

	}
	
	/**
	 * A stored MAC counts only when it has more than five characters; null or shorter values mean
	 * no card reader.
	 */
	private boolean tenemosPINPAD() {
		String macPINPAD = getVariablesAplicacion().getMacPINPAD();
		if(macPINPAD!=null && macPINPAD.length()>5){
			Log.w("CobrarServicio", "mac pinpad:"+macPINPAD);
			return true;
		}
		return false;
	}
	
	/**
	 * Ponemos el efecto a los dos botones de cobro.
	 */
	private void configureEffects() {
		getActivityController().buttonEffect(findViewById(R.id.btnCobrarEfectivo));
		getActivityController().buttonEffect(findViewById(R.id.btnCobrarTarjeta));
	}


	/**
	 * Configuramos los campos.
	 */
	private void configureFields() {
		confurarTecladoSamsung();
		// Manual service: carrera is editable when there is no fixed amount or a no-show is
		// possible, and supplements are never editable. Later steps in this method only disable
		// fields, apart from the subscriber unlock at the end.
		if(getServicio().getAutomatico().equals(Boolean.FALSE)){
			edtCarrera.setEnabled(getServicio().getImporteFijo() ==0 || BeanPendienteCliente.getNoPresentadoControl().equals("1"));
			edtSuplements.setEnabled(false);

			// The carrera locker exists only when the field starts editable; desbloqueoCarrera
			// creates one later otherwise.
			if(edtCarrera.isEnabled()){
				decimalCarreraLocker = new EditTextLocker(edtCarrera, this);
				decimalCarreraLocker.limitFractionDigitsinDecimal(2);
				edtCarrera.setOnFocusChangeListener(decimalCarreraLocker);}
			decimalSuplementsLocker = new EditTextLocker(edtSuplements, this);
			decimalSuplementsLocker.limitFractionDigitsinDecimal(2);
			edtSuplements.setOnFocusChangeListener(decimalSuplementsLocker);
		}
		else{
			// Automatic service: app credit locks all four fields; otherwise only carrera and
			// supplements are locked.
			if(isCredit()){
				bloqueoImportes();
			}
			
			else{
				edtCarrera.setEnabled(false);
				edtSuplements.setEnabled(false);
			}
		}
		// Tolls and other amounts always get two-decimal lockers and stay editable unless a lock
		// below applies.
		decimalPeajesLocker = new EditTextLocker(edtPeajes, this);
		decimalPeajesLocker.limitFractionDigitsinDecimal(2);
		edtPeajes.setOnFocusChangeListener(decimalPeajesLocker);
		decimalVariosLocker = new EditTextLocker(edtVarios, this);
		decimalVariosLocker.limitFractionDigitsinDecimal(2);
		edtVarios.setOnFocusChangeListener(decimalVariosLocker);
		asignarFocoBoton(); 
		//establecemos los importes no editables si el taxímetro está conectado
		//Con excepcion de lite.
		if(getAplicacion().isTaximeterConnected()&& !getAplicacion().hasLiteTaximeterConnected()){

			if(isCredit()){
				bloqueoImportes();
			}
			
			else{
				edtCarrera.setEnabled(false);
				edtSuplements.setEnabled(false);
			}
		}
		
		if(this.servicioUVerd){
			bloqueoImportes();
		}		
		// With the fleet option to unlock subscriber prices, a signing subscriber without a
		// taximeter has its fixed amount cleared and gets a new carrera locker, and BeanFlota
		// records the unlock. With a taximeter, carrera stays disabled.
		if (BeanFlota.isDesbloqueoImporteAbonado()&& getServicio().isAbonado()) {
			if (getAplicacion().isTaximeterConnected()) {
				edtCarrera.setEnabled(false);
			}
			else {
				BeanFlota.setDesbloqueoCarreraAbonado(true);
				desbloqueoCarrera();
			}
		} 
	}
	/**
	 * Configurar teclado de samsung
	 */
	private void confurarTecladoSamsung() {
		edtCarrera.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		edtPeajes.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		edtSuplements.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		edtVarios.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		

	}

	public double getImporteMinimo() {
		return importeMinimo ;
	}

	/**
	 * The total comes from getTotalOld and is shown without the comma-to-dot replacement used for
	 * the amount fields.
	 */
	public void configurarDisplay() {
		configureCabeceraPie();
		((TextView)findViewById(R.id.txtTotalServicio)).setText(StringFormater.format(getServicio().getTotalOld(), "####.##"));
	}


	/**
	 * The codes "2B" and "2C" go to the external card-payment activity; any other code finalizes
	 * the service at once.
	 */
	private void cobrar(String formaPago) {

		if(formaPago.equals("2B")||formaPago.equals("2C")){

			getServicio().isCredito();
			
//			xPOSPAY
						Intent xpospay = new Intent();

						xpospay.setClassName("org.qtproject.xpospay", "org.qtproject.xpospay.MyActivity");
						xpospay.setAction(Intent.ACTION_SEND);
						xpospay.setType("text/plain");

						// The same formatted amount is sent to the card activity and hashed, so
						// both must use identical text.
						String amount =  StringFormater.format(getServicio().getTotal(), "####.##");

						String ref= getAplicacion().getUsuario();
						String numServicio = getServicio().getNumeroServicio();

						//formatear número de usuario y numServicio.

						//número de usuario para TEFPAY exactamente a 3 caracteres
						int inicioCorte = 0;
						// Users of 5 to 7 characters keep their last four, e.g. "123456" becomes
						// "3456"; other lengths pass unchanged. getUsuario applies the same rule.
						if(ref.length()==5){
							inicioCorte = 1;
						}
						else if(ref.length()==6){
							inicioCorte = 2;
						}
						else if(ref.length()==7){
							inicioCorte = 3;
						}

						ref= ref.substring(inicioCorte);
						//número de servicio para TEFPAY exactamente a 6 caracteres
						int inicioCorteNS = 0;
						int cerosIzquierda=0;
						if(numServicio.length()>5){
							cerosIzquierda=0;
						}
						else {
							cerosIzquierda=6-numServicio.length();
						}
						for(int i=cerosIzquierda; i>0; i--){
							numServicio="0"+numServicio;
						}
						if(numServicio.length() == 7){
							inicioCorteNS = 1;
						}
						else if(numServicio.length() == 8){
							inicioCorteNS = 2;
						}
						else if(numServicio.length() == 9){
							inicioCorteNS = 3;
						}
						numServicio = numServicio.substring(inicioCorteNS);

						//número de transacción.
						String numTrans= getNumTrans();

						Log.d("CobrarServicio", "tefpay numTrans"+numTrans);

						Log.d("CobrarServicio", "ref: "+ref+", NumServicio: "+numServicio);

						Log.w("CobrarServicio", "control persistencia PINPAD, mac: "+ getVariablesAplicacion().getMacPINPAD());
						xpospay.putExtra("device", getVariablesAplicacion().getMacPINPAD());
						//parámetros para el pago con tarjeta:
						xpospay.putExtra("op", "1200");
						xpospay.putExtra("amount", amount);
						xpospay.putExtra("store", "YOUR_STORE_ID");

						xpospay.putExtra("ref", ref);
						xpospay.putExtra("numtrans", numTrans);
						xpospay.putExtra("terminal", "00000001"); //máquina usada

						//hash MD5 de op + amount + numtrans + ref + clave
						xpospay.putExtra("hash", md5("1200"+amount+numTrans+ref+KEY_PIN_PAD_TEFPAY));
						startActivityForResult(xpospay, INTENT_PAGO_TEFPAY);
						// Saved so onActivityResult can finalize with the same code. Assigning it
						// after the start is enough, because the result is delivered later on the
						// main thread.
						formaPagoTefPay = formaPago;
			
		}
		else{
			// Any other code skips the card reader.
			runTask(new FinalizarServicioTask(formaPago));
		}
	}

	/**
	 * Obtener Numtrans para TEFPAY: número de usuario seguido
	 * del contador de servicios diario guardado en preferencias.
	 * 
	 * @return
	 */
	private String getNumTrans() {
		//coger el contador de servicios del día
		String cuentaAnterior = getAplicacion().getPreferencias().getCuentaServiciosDia();
		
		Log.d("CobrarServicio", "tefpay cuentaAnterior"+cuentaAnterior);
		
		// Examples: a null counter gives "00" and is not advanced; "" gives "01"; "05" gives "06".
		if(cuentaAnterior==null||cuentaAnterior.equals(""))cuentaAnterior="00";
		
		int cuentaAnteriorInt = Integer.parseInt(cuentaAnterior);
		int cuentaActualInt=cuentaAnteriorInt;
		String cuentaActualStr="";
		
		if(getAplicacion().getPreferencias().getCuentaServiciosDia()!=null){
			cuentaAnteriorInt++;
			cuentaActualInt = cuentaAnteriorInt;
			Log.d("CobrarServicio", "tefpay cuentaActualInt"+cuentaActualInt);
		} 
		cuentaActualStr = getCuentaActualStr(cuentaActualInt);

		Log.d("CobrarServicio", "tefpay cuentaActualInt"+cuentaActualInt+", "+cuentaActualStr);
		return getUsuario()+cuentaActualStr;
	}

	/**
	 * Pads the counter to two digits and stores it. At 99 the stored value is cleared, so the next
	 * call restarts at "01". Example: 7 returns and stores "07"; 99 returns "99" and stores "".
	 */
	private String getCuentaActualStr(int cuentaActualInt) {
		String cuentaDiaStr;
		if(cuentaActualInt < 10){
			cuentaDiaStr = "0"+cuentaActualInt;
		}
		else cuentaDiaStr = ""+cuentaActualInt;
		
		if(cuentaActualInt == 99){
			getAplicacion().getPreferencias().setCuentaServiciosDia("");
		}
		else getAplicacion().getPreferencias().setCuentaServiciosDia(cuentaDiaStr);
		return cuentaDiaStr;
	}

	/**
	 * Transaction numbers in getNumTrans are this value followed by the two-digit counter. For
	 * example, user "1234567" becomes "4567", and with counter "06" the number is "456706".
	 */
	private String getUsuario() {
		String ref = getAplicacion().getUsuario();
		//número de usuario para TEFPAY exactamente a 3 caracteres
		int inicioCorte = 0;
		if(ref.length()==5){
			inicioCorte = 1;
		}
		else if(ref.length()==6){
			inicioCorte = 2;
		}
		else if(ref.length()==7){
			inicioCorte = 3;
		}

		ref= ref.substring(inicioCorte);
		return ref;
	}

	private VariablesAplicacion getVariablesAplicacion() {
		return getBusinessBroker().getVariablesAplicacion();
	}
	
	
	/**
		 * @param s
		 * @return hash MD5 en hexadecimal
		 */
		public String md5(final String s) {
	        // Hashes the string's bytes in the platform default charset and returns the hex text
	        // from Crypt.bytesToHex. If MD5 is unavailable, it logs the error and returns null.
	        try {
	                // Create MD5 Hash
	                MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
	                digest.update(s.getBytes());
	                byte messageDigest[] = digest.digest();
	                return Crypt.bytesToHex(messageDigest);

	        } catch (NoSuchAlgorithmException e) {
	        	Log.e("CobrarServicio","Error al generar MD5",e);
	        }
	        return null;
		}


	/**
	 * Writes field text into the service: carrera only for manual services without a fixed amount,
	 * supplements only for manual services, tolls and other amounts always. Nothing is persisted
	 * here.
	 */
	public void grabarImportes() {

		if(getServicio().getAutomatico().equals(Boolean.FALSE)){
			if(getServicio().getImporteFijo() == 0){
				getServicio().setCarrera(edtCarrera.getText().toString());
			}
			
			getServicio().setSuplementos(edtSuplements.getText().toString());
			
		}
		
		getServicio().setPeajes(edtPeajes.getText().toString());
		getServicio().setVarios(edtVarios.getText().toString());
		
	}
	/**
	 * Same writes as grabarImportes, then passes the service to the business broker so the amounts
	 * are stored before a payment path starts.
	 */
	public void grabarImportesPersisitir(){
		Servicio servicio = getServicio();
		if(getServicio().getAutomatico().equals(Boolean.FALSE)){
			if(getServicio().getImporteFijo() == 0){
				getServicio().setCarrera(edtCarrera.getText().toString());
			}
			
			getServicio().setSuplementos(edtSuplements.getText().toString());
			
		}
		
		getServicio().setPeajes(edtPeajes.getText().toString());
		getServicio().setVarios(edtVarios.getText().toString());
		getBusinessBroker().setServicio(servicio);
	}

	/**
	 * No-show variant: carrera is written even with a fixed amount, because the no-show flow has
	 * just put its amount into the field.
	 */
	public void grabarImportesPersisitirNP(){
		Servicio servicio = getServicio();
		if(getServicio().getAutomatico().equals(Boolean.FALSE)){
				getServicio().setCarrera(edtCarrera.getText().toString());

			getServicio().setSuplementos(edtSuplements.getText().toString());
			
		}
		
		getServicio().setPeajes(edtPeajes.getText().toString());
		getServicio().setVarios(edtVarios.getText().toString());
		getBusinessBroker().setServicio(servicio);
	}

	private void asignarImportes(boolean todos) {
		Log.i("CobrarServicio", "Asignando importes, numServicio "+getServicio().getNumeroServicio()+
				", importeMinimo: "+getServicio().getImporteMinimo());
		//si tenemos importe fijo sobreescribimos para que aparezca en pantalla
		if(getServicio().getImporteFijo()!=0){
			// A fixed amount replaces carrera on screen, and the minimum rule is skipped.
			edtCarrera.setText(StringFormater.format(getServicio().getImporteFijo() , "####.##").replace(',', '.'));				
		}else if(importeMinimo >= 0){
			
			//si no es el importe mayor no cambiamos
			if(getServicio().getCarrera()<importeMinimo && !numeroServicio.equals(EstadoTaxiController.NUMERO_SERVICIO_A_DEDO)){
				// Example: minimum 5.00, carrera 3.00, supplements 1.50. A subscriber's carrera
				// becomes 6.50; otherwise carrera becomes 5.00 and 6.50 is only shown.
				getServicio().setCarrera(importeMinimo);
				if(getServicio().isAbonado()){
					getServicio().setCarrera(getServicio().getCarrera()+getServicio().getSuplementos());
					edtCarrera.setText(StringFormater.format(getServicio().getCarrera(), "####.##").replace(',', '.'));
				}else{
					edtCarrera.setText(StringFormater.format(getServicio().getCarrera() + getServicio().getSuplementos() , "####.##").replace(',', '.'));					
				}
				
			}
			else {
				edtCarrera.setText(StringFormater.format(getServicio().getCarrera() + getServicio().getSuplementos() , "####.##").replace(',', '.'));				
			}
		}
		// Both the numeric and the text value of supplements are zeroed before they are displayed.
		if(servicioUVerd||isCredit()||getServicio().getImporteFijo()!=0.0){
			getServicio().setSuplementos(0.0);
			getServicio().setSuplementos("0");			
		}
		edtSuplements.setText(StringFormater.format(getServicio().getSuplementos(), "####.##").replace(',', '.'));

		// Taximeter updates pass false, so typed tolls and other amounts are not overwritten.
		if(todos){
			edtPeajes.setText(StringFormater.format(getServicio().getPeajes(), "####.##").replace(',', '.'));
			edtVarios.setText(StringFormater.format(getServicio().getVarios(), "####.##").replace(',', '.'));
			if(getServicio().getAutomatico().equals(Boolean.TRUE)){
				
				if(isCredit()){
					bloqueoImportes();
				}
				
				else{
					edtCarrera.setEnabled(false);
					edtSuplements.setEnabled(false);
				}
			}
			else if (getServicio().getImporteFijo()!=0)
			{
				bloqueoImportes();
			}
		}
		configurarDisplay();
	}

	/**
	 * Focuses carrera only when it is empty, selecting its text on focus so typing replaces it.
	 */
	private void asignarFocoBoton() {

		if(!edtCarrera.getText().toString().trim().equals("")) {
			Log.d("CobrarServicio", "JUAN: asignarFocoBoton() Hay importe");	
			
		} else {
			Log.d("CobrarServicio", "JUAN: asignarFocoBoton() No Hay importe");
		
			edtCarrera.requestFocus();
			edtCarrera.setSelectAllOnFocus(true);
			
		}
	}

	
	/**
	 * When nothing has focus, a new unattached View stands in, so there is still a view to ask for
	 * a window token.
	 */
	public static void hide_keyboard(Activity activity) {
	    InputMethodManager inputMethodManager = 
	    (InputMethodManager) activity.getSystemService(
	        Activity.INPUT_METHOD_SERVICE);
	    View view = activity.getCurrentFocus();
	    if (view == null) view = new View(activity);
	    inputMethodManager.hideSoftInputFromWindow(
	        view.getWindowToken(), 0);
	}

	

	private void bloqueoImportes() {
		edtCarrera.setEnabled(false);
		edtSuplements.setEnabled(false);
		edtPeajes.setEnabled(false);
		edtVarios.setEnabled(false);
	}

	/**
	 * Clears the fixed amount so grabarImportes copies carrera from the field again, and gives
	 * carrera a fresh two-decimal locker and focus. The field itself is enabled only for
	 * non-subscriber services.
	 */
	private void desbloqueoCarrera(){
		if(!getServicio().isAbonado()){
			edtCarrera.setEnabled(true);
		}
		Log.w("CobrarServicio", "importe fijo "+getServicio().getImporteFijo());
		getServicio().setImporteFijo(0.0);
		decimalCarreraLocker = new EditTextLocker(edtCarrera, this);
		decimalCarreraLocker.limitFractionDigitsinDecimal(2);
		//focus para abrir teclado
		edtCarrera.requestFocus();
		edtCarrera.setSelectAllOnFocus(true);
		edtCarrera.setOnFocusChangeListener(decimalCarreraLocker);
	}

	public void setCarrera(double carrera) {
		new TaxiApplication();
		getServicio().setCarrera(carrera);
		TaxiApplication.getWorkspace().refrescarCahce();
	}

	/**
	 * Shows the waiting text, locks all amounts so the total sent cannot change, and starts
	 * confirmarCobroAppTask with execute rather than runTask.
	 */
	private void pagoAppCredito() {
		TextView txtInformacionPagoCredito = (TextView) findViewById(R.id.txtInformacionPagoCredito);
		txtInformacionPagoCredito.setText(R.string.fin_servicio_finalizacion_eperando_confirmacion);
		txtInformacionPagoCredito.setVisibility(View.VISIBLE);
		edtCarrera.setEnabled(false);
		edtSuplements.setEnabled(false);
		edtPeajes.setEnabled(false);
		edtVarios.setEnabled(false);
		new confirmarCobroAppTask().execute();
	}

	/**
	 * Validates the street-subscriber data with the core connector in the background and reads the
	 * "RET" entry of its answer. "OK" leads to FirmarServicio; any other value shows
	 * errorValidarAbonado.
	 */
	public class confirmarAbonadoCalleTask extends AsyncTask<String, String, String>{
		
		private String numAbonado, numUsuario, codAutorizacion;
		public confirmarAbonadoCalleTask(String numeroAbonadoCalle,
				String numeroUsuarioCalle, String codAutorizacion) {
			this.numAbonado= numeroAbonadoCalle;
			this.numUsuario= numeroUsuarioCalle;
			this.codAutorizacion=codAutorizacion;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... arg0) {
			Log.w("CobrarServicio", "confirmar abonado calle task");
			return getCoreConnector().confirmarAbonadoCalle(numAbonado, numUsuario, codAutorizacion).get("RET").toString();

		}
		@Override
		protected void onPostExecute(String result) {
			Log.d("Pendientes", "volver onPostexecute solicitarPendienteTask");
			if (result.equals("OK")) {
				Log.w("AceptarPendiente", "idPendiente estado taxi en aceptar"+getEstadoTaxiController().getEstado());
					if(UtilDateLogs.isHoraLog()){
						Log.w("AceptarPendiente", "Solicitar pendiente LOGS: dentro hora enviamos LOG");
					}
					else {
						Log.w("AceptarPendiente", "Solicitar pendiente LOGS: fuera hora");
					}
					firmarServicio();
					endTask();
					hideDialog();

			} else {
					errorValidarAbonado();						
			}
		}
	}

	/**
	 * Sets this screen's pending result to RESULT_OK with the same intent, then starts the signing
	 * screen; the charge follows in onActivityResult.
	 */
	private void firmarServicio(){
		Intent intent = new Intent(this,FirmarServicio.class);
		setResult(Activity.RESULT_OK, intent);
		startActivityForResult(intent, INTENT_FIRMAR_SERVICIO);
	}



	/**
	 * onActivityResult with INTENT_NO_PRESENTADO applies the no-show amounts and charges as cash
	 * once the driver confirms.
	 */
	private void confirmarNoPresentado() {
		Intent i = new Intent(this, AceptarNoPresentado.class);
		i.putExtra("titulo", getString(R.string.confirmacion_no_presentado));
		setResult(Activity.RESULT_OK, i);
		startActivityForResult(i, INTENT_NO_PRESENTADO);
		
	}

	/**
	 * pagcreok is added only once a card result exists. paguverdok is the text "true" or "false",
	 * added only for servicioUVerd services.
	 */
	private void imprimirTicket(boolean cancelable) {
			
			Intent intent = new Intent(this,ImprimirTicket.class);
			setResult(Activity.RESULT_OK, intent);
			
			if(pagoCredito.equals(PAGO_CREDITO_NO_POSIBLE)){
				intent.putExtra("pagcreok", false);
				Log.w("CobrarServicio", "pagoCredito no posible: "+pagoCredito);
				
			}
		else if(pagoCredito.equals(PAGO_CREDITO_POSIBLE)){
			intent.putExtra("pagcreok", true);
		}
		
		Log.w("CobrarServicio", "pagoCredito: "+pagoCredito);
		if(servicioUVerd){
			String situacionPagoUverd ="paguverdok";
			String transaccion = "true";
			if(falloPagoUverd) transaccion="false";
			intent.putExtra(situacionPagoUverd, transaccion);
		}

		TextView txtInformacionPagoCredito = (TextView) findViewById(R.id.txtInformacionPagoCredito);
		// The ticket opens unless the card was refused. After a refusal it opens only on a cash
		// path; otherwise the information text stays visible and the screen remains.
		if(!pagoCredito.equals(PAGO_CREDITO_NO_POSIBLE)){
			txtInformacionPagoCredito.setVisibility(View.GONE);
			startActivityForResult(intent,INTENT_IMPRIMIR_TICKET);

		}
		else {
			txtInformacionPagoCredito.setVisibility(View.VISIBLE);
			
			if(pagoEfectivo)
				{//si se ha cobrado en efectivo se imprime igualmente
				startActivityForResult(intent,INTENT_IMPRIMIR_TICKET);
				}
		}
	}

	@SuppressWarnings("unused")
	protected void cobroDigital() {
		Intent intent = new Intent(this,CobroDigital.class);
		setResult(Activity.RESULT_OK, intent);
		startActivityForResult(intent,INTENT_COBRO_DIGITAL);
	}

	/**
	 * Prefers the base class's service and otherwise looks it up by numeroServicio, which
	 * FinalizarServicioTask changes after a successful close.
	 */
	@Override
	protected Servicio getServicio() {
		return super.getServicio() == null ? getBusinessBroker().findServicio(numeroServicio) : super.getServicio();
	}

	/**
	 * The error notice uses the configured notification wait time.
	 */
	private void errorValidarAbonado() {
		getActivityController().aviso(getString(R.string.error), getString(R.string.error_validar_abonado),
				getBusinessBroker().getVariablesAplicacion().getTiempoEsperaNotificaciones().longValue(), true);
	}

	/**
	 * Switches the taxi to free off the main thread. Afterwards it clears cerrandoServicio, then
	 * finishes the screen when no service can be found, or otherwise only ends the progress task.
	 */
	public class CerrarServicioTask extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) {
			long time = System.currentTimeMillis();
			Log.i("CobrarServicio", "cambiar a Libre");
			getEstadoTaxiController().cambiarALibre();
			Log.i("CobrarServicio", "Time "+(System.currentTimeMillis()-time));
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			cerrandoServicio=false;
			if(getServicio() == null){
				Log.i("CobrarServicio", "finalizando");
				setResult(Activity.RESULT_OK);
				finish();
			}
			else{
				endTask();
				hideDialog();
			}
		}
	}


	/**
	 * Sends the servicioUVerd confirmation, retries the send once, then polls the shared bean for
	 * an answer. onPostExecute finalizes with the servicioUVerd code on "1", or else rebuilds the
	 * buttons for a cash charge.
	 */
	public class confirmarCobroUVerd extends AsyncTask<String, Boolean, String>{

		String confirmacionDefinitiva;
		
		/**
		 * Built from onClick on the main thread; hiding and disabling the button here stops a
		 * second press while the task runs.
		 */
		public confirmarCobroUVerd() {
			//desactivar el botón u-verd.
			btnCobrarEfectivo.setVisibility(View.INVISIBLE);
			btnCobrarEfectivo.setEnabled(false);
		}
		
		@Override
		protected String doInBackground(String... params) {

			String idServicio = getServicio().getNumeroServicio();
			String total = StringFormater.format(getServicio().getTotal(), "#####.##").replace(",", ".");
			
			// calcularServicioUVerd flagged the service only while this value was "0", so the
			// polling loop normally runs.
			confirmacionPagoUverd= BeanPendienteCliente.getConfUVerd();
			
			//lanzamos la confirmación uverd:
			boolean envioConfirmacionOK = getEstadoTaxiController().confirmarUVerd(getServicio(), true);
			
			try{
				Thread.sleep(5000);//esperar 5 segundos mientras se efectua la confirmacion pasiva
			}catch(Exception e){}
				
			//si no se ha enviado OK volvemos a llamar
			if(!envioConfirmacionOK){
				// A failed send is retried once, after the five-second wait.
				envioConfirmacionOK = getEstadoTaxiController().confirmarUVerd(getServicio(), true);
			}
			
			try{
				if (envioConfirmacionOK){

				//esperamos 1 segundo y comprobamos si hay confirmación (con un máximo de 70 intentos)
					int contador = 0;
					// At most 70 one-second waits. With the 5 s wait before and the 4 s wait
					// after, the task can take about 79 seconds plus network time.
					while(confirmacionPagoUverd.equals("0") && contador < 70){
						Thread.sleep(1000);
						Log.w("CobrarServicio", "confirmacion UVerd estadoPeticionProvisional" + estadoPeticionProvisional	);
						Log.w("CobrarServicio", "confirmacion UVerd" + BeanPendienteCliente.getConfUVerd());
						
						//si llega "1" o "2" salimos del bucle con la confirmación definitiva
						if(BeanPendienteCliente.getConfUVerd().equals("1")||BeanPendienteCliente.getConfUVerd().equals("2")){
							confirmacionPagoUverd = BeanPendienteCliente.getConfUVerd();
							break;
						}
						contador++;
					}
					
					// The final value decides the outcome. The shared bean is reset to "0" either
					// way, while confirmacionPagoUverd keeps the answer for onPostExecute. Values
					// other than "0", "1" and "2" change nothing here.
					confirmacionPagoUverd = BeanPendienteCliente.getConfUVerd();
					
					if(confirmacionPagoUverd.equals("2")||confirmacionPagoUverd.equals("0")){
						//confirmación negativa o sin respuesta: volvemos al estado inicial 0
						BeanPendienteCliente.setConfUVerd("0");
						publishProgress(false);
						falloPagoUverd = true;
					}
					else if(confirmacionPagoUverd.equals("1")) {
						Log.w("CobrarServicio", "ConfirmarCobroUverd: confirmación positiva " );
						BeanPendienteCliente.setConfUVerd("0");
						publishProgress(true);
						falloPagoUverd = false;
					}
				}else{
					//se produce fallo asumimos negativo.
					publishProgress(false);
					falloPagoUverd=true;
				}
				Thread.sleep(4000);
			}catch(Exception e){
				falloPagoUverd=true;
			}			
			
			Location locationActual = getAplicacion().getLocation();
			String arg1 = String.valueOf(locationActual.getLatitude());
			String arg2 = String.valueOf(locationActual.getLongitude());
			String arg3 = obtenerDireccion(locationActual);
			Long fechaLong = new Date().getTime();
			String fecha = Long.toString(fechaLong); //tick time

			return null;
		}

		@Override
		protected void onProgressUpdate(Boolean... values) {
			boolean resultado = values[0];
			
			TextView txtInformacionPagoCredito = (TextView) findViewById(R.id.txtInformacionPagoCredito);
			txtInformacionPagoCredito.setVisibility(View.VISIBLE);
			if(resultado){
				txtInformacionPagoCredito.setText(R.string.fin_servicio_finalizacion_credito_ok);
				txtInformacionPagoCredito.setTextColor(Color.parseColor("#0060B0"));
			}
			else{
				txtInformacionPagoCredito.setText(R.string.fin_servicio_finalizacion_credito_ko);
				txtInformacionPagoCredito.setTextColor(Color.parseColor("#FF0000"));
			}
			
			Log.w("CobrarServicio", "ConfirmarCobroUverd: onProgressUpdate "+resultado);
			
		}
		@Override
		protected void onPostExecute(String result) {

			// After a failure, configureButtons shows the cash text because falloPagoUverd is now
			// set.
			if(confirmacionPagoUverd.equals("1")){
				getAplicacion().play(PlaySoundController.SOUND_PAGO_POSITIVO);
				FinalizarServicioTask finalizar =new FinalizarServicioTask(Servicio.UVerd);
				runTask(finalizar);
				Log.w("CobrarServicio", "ConfirmarCobroUverd: pago confirmado");
			}
			else{
				getAplicacion().play(PlaySoundController.SOUND_A_PAGAR);
				configureButtons();
			}
			Log.w("CobrarServicio", "ConfirmarCobroUverd: "+ " onPostExecute() pago confirmado: "+ confirmacionPagoAPP);

			btnCobrarEfectivo.setVisibility(View.VISIBLE);
			btnCobrarEfectivo.setEnabled(true);
			
		}
	}

	/**
	 * Sends the payment request through informarServicioImporte and waits five seconds. Success is
	 * reported only if that request set estadoPeticionProvisional. onPostExecute then finalizes
	 * with Servicio.APP, or plays the to-pay sound and rebuilds the buttons.
	 */
	public class confirmarCobroAppTask extends AsyncTask<String, Boolean, String>{

		String confirmacionDefinitiva;
		public confirmarCobroAppTask() {
			btnCobrarEfectivo.setEnabled(false);
		}

		@Override
		protected String doInBackground(String... params) {
			
			String idServicio = getServicio().getNumeroServicio();
			String total = StringFormater.format(getServicio().getTotal(), "#####.##").replace(",", ".");

			informarServicioImporte(idServicio, total);
			try{
				Thread.sleep(5000);//esperar 5 segundos mientras se efectua la confirmacion pasiva
				Log.w("CobrarServicio", "confirmacion estadoPeticionProvisional" +
						estadoPeticionProvisional);
				// Without a provisional answer no progress is published, so confirmacionPagoAPP
				// keeps its earlier value and onPostExecute rebuilds the buttons.
				if(estadoPeticionProvisional){
					confirmacionDefinitiva = "2";
					BeanPendienteCliente.setConfirmacion("");
					publishProgress(true);
				}
				Thread.sleep(3000);//esperar 3 segundos por si acaso
			}catch(Exception e){}
			
			
			Location locationActual = getAplicacion().getLocation();
			String arg1 = String.valueOf(locationActual.getLatitude());
			String arg2 = String.valueOf(locationActual.getLongitude());
			String arg3 = obtenerDireccion(locationActual);
			Long fechaLong = new Date().getTime();
			String fecha = Long.toString(fechaLong); //tick time

			Log.w("CobrarServicio", "ConfirmarCobroAppTask: "+idServicio+", "+
					total+", "+
					arg3);
			return null;


		}

		@Override
		protected void onProgressUpdate(Boolean... values) {
			// Reached only after a provisional answer. The OK branch runs and sets
			// SERVICIO_SI_APP_PAGO_OK, which onPostExecute checks.
			boolean resultado = values[0];			
			
            resultado = true;

			TextView txtInformacionPagoCredito = (TextView) findViewById(R.id.txtInformacionPagoCredito);
			txtInformacionPagoCredito.setVisibility(View.VISIBLE);
			if(resultado){
				txtInformacionPagoCredito.setText(R.string.fin_servicio_finalizacion_credito_ok);
				confirmacionPagoAPP = SERVICIO_SI_APP_PAGO_OK;
				txtInformacionPagoCredito.setTextColor(Color.parseColor("#0060B0"));
			}
			else{
				txtInformacionPagoCredito.setText(R.string.fin_servicio_finalizacion_credito_ko);
				confirmacionPagoAPP = SERVICIO_SI_APP_PAGO_KO;
				txtInformacionPagoCredito.setTextColor(Color.parseColor("#FF0000"));
			}
			
			Log.w("CobrarServicio", "ConfirmarCobroAppTask: "+ confirmacionPagoAPP);
			
		}

		@Override
		protected void onPostExecute(String result) {
			if(confirmacionPagoAPP.equals(SERVICIO_SI_APP_PAGO_OK)){
				getAplicacion().play(PlaySoundController.SOUND_PAGO_POSITIVO);
				FinalizarServicioTask finalizar =new FinalizarServicioTask(Servicio.APP);
				runTask(finalizar);
				Log.w("CobrarServicio", "ConfirmarCobroAppTask: pago confirmado");
			}
			else{
				getAplicacion().play(PlaySoundController.SOUND_A_PAGAR);
				configureButtons();
			}
			Log.w("CobrarServicio", "ConfirmarCobroAppTask: "+ " onPostExecute() pago confirmado: "+ confirmacionPagoAPP);
			btnCobrarEfectivo.setEnabled(true);
			
		}

	}

	/**
	 * Reverse-geocodes to one result and joins its first two address lines with a space. An
	 * IOException or an empty result gives the fixed error text.
	 */
	private String obtenerDireccion(Location locationActual) {
			
		List<Address> addresses = null;
		Geocoder geocoder = new Geocoder(this, Locale.getDefault());
		try {
			addresses = geocoder.getFromLocation(locationActual.getLatitude(), locationActual.getLongitude(), 1);
		} catch (IOException e) {
			e.printStackTrace();
		}
		StringBuffer direccion = new StringBuffer();
		if (addresses != null && !addresses.isEmpty()) {
			direccion.append( addresses.get(0).getAddressLine(0));
			direccion.append(" "+addresses.get(0).getAddressLine(1));
		} else {
			direccion.append("Error en dirección");
		}
		return direccion.toString();
	}


	/**
	 * Sends a GET to BeanVersionApp.getServidorPago() and records the outcome in
	 * estadoPeticionProvisional. A failed request sets it false and leaves no response. A body
	 * under 2048 bytes with a known length is read and logged, and sets it true unless reading
	 * fails. Any other body sets it true after logging the stream object.
	 */
	public void informarServicioImporte(String idServicio, String total) {
		Log.w("CobrarServicio", "importe kuik pruebas"+total);

		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget2 = new HttpGet(BeanVersionApp.getServidorPago());
		
		HttpResponse response2 = null;
		try {
			response2 = httpclient.execute(httpget2);
		} catch (ClientProtocolException e1) {
			estadoPeticionProvisional=false;
			e1.printStackTrace();
		} catch (IOException e1) {
			estadoPeticionProvisional=false;
			e1.printStackTrace();
		}
		HttpEntity entity = null;
		// With no response, this call throws; the catch only logs, and entity stays null.
		try{
			entity = response2.getEntity();	
		}
		catch(Exception e){
			Log.e("CobrarServicio", "confimación null");
		}
		
		if(entity != null) {

			long len = entity.getContentLength();
			if (len != -1 && len < 2048) {
				try {
					Log.d("CobrarServicio", "webservice provisional: "+ EntityUtils.toString(entity));
					estadoPeticionProvisional=true;
				} catch (ParseException e) {
					estadoPeticionProvisional=false;
					e.printStackTrace();
				} catch (IOException e) {
					estadoPeticionProvisional=false;
					e.printStackTrace();
				}
			} 
			else {
				String contenido = "no he podido leer respuesta";
				try {
					contenido =entity.getContent().toString();
				} catch (IllegalStateException e) {
					estadoPeticionProvisional=false;
					e.printStackTrace();
				} catch (IOException e) {
					estadoPeticionProvisional=false;
					e.printStackTrace();
				}
				estadoPeticionProvisional=true;
				Log.d("CobrarServicio", "webservice provisional stream: "+contenido);
			}
		}

	}

	/**
	 * Tarea que finaliza el servicio con la forma de pago indicada.
	 */
	class FinalizarServicioTask extends AsyncTask<String, String, String>{

		private boolean finalizadoServicio = false;
		private Servicio servicio;
		private String formaPago;

		/**
		 * Setting cerrandoServicio on construction stops cambioEstadoTaximetro from starting a
		 * second close while this task is pending.
		 */
		public FinalizarServicioTask(String formaPago) {
			this.formaPago = formaPago;
			cerrandoServicio=true;
		}

		@Override
		protected String doInBackground(String... params) {

			try {
				servicio = getServicio();
				//finalizar el servicio.
				servicio.setFechaFinal(new Date());
				String abonado = servicio.getAbonado();
				if(abonado!=null)Log.w("CobrarServicio", "abonado:"+abonado);
				// Street-subscriber data stored by btnValidarAbonado becomes a Cliente for
				// services with no subscriber of their own; "0" in BeanAbonadoCalle means none.
				if((abonado==null || abonado.equals(""))&& !BeanAbonadoCalle.getNumAbonado().equals("0")){
					//Obtener abonado de persistencia BeanAbonadoCalle
					abonado = BeanAbonadoCalle.getNumAbonado();
					
//					Agregamos los datos de abonado a calle.
					Cliente cliente = new Cliente();
					cliente.setNombre("calle"+abonado);
					cliente.setNumeroAbonado(abonado);
					cliente.setUsuario(BeanAbonadoCalle.getNumUsuario());
					cliente.setAutorizacion(BeanAbonadoCalle.getCodAutorizacion());
					cliente.setId(servicio.getId());
					servicio.setNombre(cliente.getNombre());
					servicio.setCliente(cliente);
					servicio.setAbonado(abonado);
					Log.w("CobrarServicio", "abonado a servicio:"+abonado);
					
				}
				// Any subscriber, whether the service's own or a street subscriber, makes the
				// payment code Servicio.ABONADO, overriding the button's code.
				servicio.setFormaPago(abonado!=null && abonado.length()>0 ? Servicio.ABONADO : formaPago);//forma de pago abonado o forma de pago de cargo.
				
				//introducir datos "cliente" en servicio
				getBusinessBroker().setServicio(servicio);
				
				// Any exception, including a service that cannot be found, is reported as a failed
				// finalization in onPostExecute.
				finalizadoServicio = getEstadoTaxiController().finalizarServicio(getServicio(),true);
			}
			catch (Exception e) {
				finalizadoServicio = false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if(finalizadoServicio){
				resetearNP();
				servicio = getServicio();
				servicio.setFinalizado(Boolean.TRUE);
				BeanEstado.setPendienteEnciclo(false);
				
				getEstadoTaxiController().removeIdPendiente(servicio.getNumeroServicio());
				Log.w("CobrarServicio", "id servicio antes revisión: "+servicio.getNumeroServicio()+" captado en BeanAbonadoCalle:"+BeanAbonadoCalle.getNumeroServicioAsignado());
				// An A_DEDO service that got a server number through street-subscriber validation
				// is renumbered with it before being stored.
				if(servicio.getNumeroServicio().equals(EstadoTaxiController.NUMERO_SERVICIO_A_DEDO)&&BeanAbonadoCalle.getNumeroServicioAsignado()>0){
					Log.w("CobrarServicio", "finalizarservicioTAsk onPostExecute numero asignado a servicio abonado calle: "+BeanAbonadoCalle.getNumeroServicioAsignado()+"ab: "+BeanAbonadoCalle.getNumAbonado());
					servicio.setNumeroServicio(""+BeanAbonadoCalle.getNumeroServicioAsignado());
				}
				// numeroServicio takes the assigned number in every success case, "0" when none
				// was assigned, so later getServicio fallbacks look up that number.
				numeroServicio=""+BeanAbonadoCalle.getNumeroServicioAsignado();
				//reseteamos, si no tendriamos dos servicios para un abonado
				BeanAbonadoCalle.seResetFinServicio();

				getBusinessBroker().setServicio(servicio);

				// Taximeter-driven closes skip the ticket: the taxi goes free and the screen
				// finishes with RESULT_OK.
				if(!cerradoPorTaximetro){
					imprimirTicket(true);
				}
				else{
					Log.w("CobrarServicio", "pasar a libre por taximetro");
					// CerrarServicioTask is started before finish, and its onPostExecute still
					// runs afterwards to clear cerrandoServicio.
					new CerrarServicioTask().execute();
					getEstadoTaxiController().setPreguntarAceptacionParada(false);
					setResult(Activity.RESULT_OK);
					finish();
				}
				cerradoPorTaximetro=false;
			}
			else{
				getActivityController().aviso(getString(R.string.error), getString(R.string.error_finalizar_servicio));
			}
			endTask();
			hideDialog();
		}

		/**
		 * Clears the no-show flags and the pending amounts. Before that, a fixed amount fills a
		 * zero carrera: fixed 12.00 with carrera 0 gives carrera 12.00, while carrera 3.00 is
		 * kept.
		 */
		private void resetearNP() {
			BeanPendienteCliente.setNoPresentadoControl("0");
			BeanPendienteCliente.setNoPresentado("0");
			if(getServicio().getImporteFijo()!=0 && getServicio().getCarrera()==0 && getServicio().getCarrera()< getServicio().getImporteFijo()){
				getServicio().setCarrera(getServicio().getImporteFijo());
			}
			BeanPendienteCliente.setImporteFijo(0.0);
			BeanPendienteCliente.setCarrera(0.0);
			
		}

	}
	/**
	 * Replaces the service's destinations with the current location as the final destination, off
	 * the main thread; it is started only for emisora services.
	 */
	public class DireccionFinalTask extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) {
			Log.i("CobrarServicio", "direccionFinalTask");
			getServicio().getDestinos().clear();
			getServicio().setDestinoFinal(getApplicationContext(), getAplicacion().getLocation());

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
		}

	}

}
