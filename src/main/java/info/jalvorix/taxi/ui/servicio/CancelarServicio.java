/*
 * Lets the driver cancel the current service by picking a reason from a list, then opens a
 * confirmation screen before asking the taxi-state controller to void it. A tap stores the chosen
 * Motivo in a field that later steps read. It then fills the confirmation Intent's title and
 * near-client flag from the reason, the fleet code and the distance to the pickup, and records the
 * reason in BeanServicio. On an OK confirmation, CancelarServicioTask voids the service off the UI
 * thread and may queue a result log that waits for any send already running. Taximeter or service
 * events close the screen with RESULT_FIRST_USER.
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
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.persist.BeanEstadoUtilLog;
import info.jalvorix.taxi.persist.BeanFlota;
import info.jalvorix.taxi.persist.BeanServicio;
import info.jalvorix.taxi.persist.Entity;
import info.jalvorix.taxi.persist.misc.Motivo;
import info.jalvorix.taxi.persist.misc.Recogida;
import info.jalvorix.taxi.ui.BaseActivity;
import info.jalvorix.taxi.ui.util.AceptarCancelar;
import info.jalvorix.taxi.ui.util.http.JSONParser;
import info.jalvorix.taxi.util.BeanEnRadioParada;
import info.jalvorix.taxi.util.UtilDateLogs;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.http.ParametrosComunicaciones;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CancelarServicio extends BaseActivity implements AdapterView.OnItemClickListener, ParametrosComunicaciones {

    /**
     * Request code for the confirmation screen; onActivityResult matches it to decide whether to
     * run the cancellation.
     */
    private final static int INTENT_CONFIRMAR_ANULACION = 1;

    /**
     * Reason chosen in the list, set by onItemClick or restored from saved state, and read by the
     * confirmation, the task and the result log; it is null until one of those sets it.
     */
    private Motivo motivo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cancelar_servicio);
        configureDisplay();
        configureButtons();
        configureEffects();
        restoreValues(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // State is saved only while the activity stays alive; when finishing, neither super nor
        // the reason code is written.
        if (!isFinishing()) {
            super.onSaveInstanceState(outState);
            if (motivo != null) {
                outState.putString("codigo_motivo", motivo.getCodigo());
            }
        }
    }

    private void restoreValues(Bundle state) {

        // A null bundle or a missing key leaves motivo untouched, so it stays null on a fresh
        // start.
        String codigoMotivo = (state == null) ? null : state.getString("codigo_motivo");

        if (codigoMotivo != null) {
            // Only the code is saved, so the full Motivo is looked up again through the broker.
            motivo = getBusinessBroker().findMotivo(codigoMotivo);
        }

    }

    /**
     * Same layout that onCreate sets.
     */
    protected int getContentView() {
        return R.layout.cancelar_servicio;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnVolver:
                finish();
                break;
        }

    }

    @Override
    protected String getUrlAyuda() {
        return "cancelarservicio";
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long index) {

        // The position indexes the broker's list directly, so it must list reasons in the same
        // order as the adapter, which is built from the same getMotivos call.
        motivo = (Motivo) getMotivos().get(position);
        Log.i("CancelarServicio", "motivo: " + motivo.getCodigo() + ", " + motivo.getDescripcion());

        aceptarAnulacionServicio();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == INTENT_CONFIRMAR_ANULACION) {
            if (resultCode == RESULT_OK) {

                if (motivo.getCodigo().equals("6")) { // cliente ya no está
                    // For this reason the cancellation starts one second later through a Handler
                    // on the current thread's looper; every other reason starts it at once.
                    Handler waitingHandler = new Handler(Looper.myLooper());
                    waitingHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            runTask(new CancelarServicioTask());
                        }
                    }, 1000);
                } else {
                    runTask(new CancelarServicioTask());
                }

            } else {
                // Any other confirmation result closes this screen without voiding the service;
                // the caller receives the result already set in aceptarAnulacionServicio,
                // RESULT_OK with the confirmation Intent.
                finish();
            }

        } else if (requestCode == 9) {
            // Request code 9 also just closes this screen.
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes the screen and returns false; the caller gets whatever result was last
            // set, RESULT_CANCELED by default if no reason was picked.
            this.finish();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    private void configureDisplay() {

        final AdaptadorMotivos adaptador = new AdaptadorMotivos(this);
        ListView vistaLista = (ListView) findViewById(R.id.lstOpciones);
        vistaLista.setAdapter(adaptador);
        vistaLista.setClickable(true);
        vistaLista.setFastScrollEnabled(true);
        // Taps go to onItemClick, which starts the confirmation flow.
        vistaLista.setOnItemClickListener(this);

        configureCabeceraPie();
    }

    private void configureButtons() {
        findViewById(R.id.btnVolver).setOnClickListener(this);
    }

    private void configureEffects() {
        getActivityController().buttonEffect(findViewById(R.id.btnVolver));
    }

    private void aceptarAnulacionServicio() {

        // Each reason branch below sets the 'titulo' extra and some set CERCA_CLIENTE false;
        // reasons other than 14, 6, 2 and 1 get neither extra.
        Intent i = new Intent(this, AceptarAnulacionServicio.class);
        // Reason 14 only gets the generic confirmation title followed by the reason text.
        if (motivo.getCodigo().equals("14")) {

            i.putExtra("titulo", getString(R.string.confirmacion_anulacion_servicio) + " : \n" + motivo.getDescripcion());

        } else {
            if (motivo.getCodigo().equals("6")) {


                // Distance in metres from the current fix to the geocoded pickup; it is 0 when it
                // can't be computed, which never exceeds a threshold below and so counts as near.
                final double metros = getMetrosHastaRecogida();
                boolean estamosCercaDelCliente = true;
                Log.w("CancelarServicio", "metros y flota:" + metros+", "+BeanFlota.getCodFlota());
                String metrosFormateados = "no disponible";
                // Fleet limits are 180 m for fleet 1, 100 m for 11 and 99, 5000 m for 14 and 500 m
                // for 12; for example fleet 1 at 250 m takes this branch and gets the far-away
                // title with CERCA_CLIENTE false.
                if (BeanFlota.getCodFlota() ==1 && metros > 180) {
                    estamosCercaDelCliente = false;
                    DecimalFormat df = new DecimalFormat("###.##");
                    // The pattern "###.##" keeps at most two decimals, so 250.456 becomes
                    // "250.46".
                    metrosFormateados="" + df.format(metros);
                    i.putExtra("titulo", getString(R.string.confirmacion_anulacion_servicio_no_hay_cliente_lejos));
                    i.putExtra(AceptarCancelar.CERCA_CLIENTE, estamosCercaDelCliente);


                } else if ((BeanFlota.getCodFlota() == 11 || BeanFlota.getCodFlota() == 99) && metros > 100) {
                    estamosCercaDelCliente = false;
                    DecimalFormat df = new DecimalFormat("###.##");
                    metrosFormateados="" + df.format(metros);
                    i.putExtra("titulo", getString(R.string.confirmacion_anulacion_servicio_no_hay_cliente_lejos));
                    i.putExtra(AceptarCancelar.CERCA_CLIENTE, estamosCercaDelCliente);
                } else if (BeanFlota.getCodFlota() == 14  && metros > 5000) {
                    estamosCercaDelCliente = false;
                    DecimalFormat df = new DecimalFormat("###.##");
                    metrosFormateados="" + df.format(metros);
                    i.putExtra("titulo", getString(R.string.confirmacion_anulacion_servicio_no_hay_cliente_lejos));
                    i.putExtra(AceptarCancelar.CERCA_CLIENTE, estamosCercaDelCliente);
                }else if (BeanFlota.getCodFlota() == 12  && metros > 500) {
                    estamosCercaDelCliente = false;
                    DecimalFormat df = new DecimalFormat("###.##");
                    metrosFormateados="" + df.format(metros);
                    i.putExtra("titulo", getString(R.string.confirmacion_anulacion_servicio_no_hay_cliente_lejos));
                    i.putExtra(AceptarCancelar.CERCA_CLIENTE, estamosCercaDelCliente);
                } else {

                    // Within the limit, or for any other fleet, the plain title with the reason
                    // text is used and CERCA_CLIENTE is not set; fleet 12 at 300 m, for example,
                    // lands here.
                    i.putExtra("titulo", getString(R.string.confirmacion_anulacion_servicio) + " : \n" + motivo.getDescripcion());
                    Log.w("CancelarServicio", "El servicio ha sido anulado por no hay cliente");
                    if (BeanFlota.getCodFlota() == 98 ||
                            BeanFlota.getCodFlota() == 99 ||
                            BeanFlota.getCodFlota() == 12) {

                        Log.w("CancelarServicio", "no hay cliente : setLocation(getmanuallocation())");
                        // For fleets 98, 99 and 12 the app's location is replaced by the manually
                        // set one before confirmation.
                        getAplicacion().setLocation(getAplicacion().getManualLocation());
                    }

                }

            } else if (motivo.getCodigo().equals("2")) { // averia operadora

                // This reason always sends CERCA_CLIENTE false with its own title and no reason
                // text.
                boolean estamosCercaDelCliente = false;

                i.putExtra("titulo", getString(R.string.confirmacion_anulacion_servicio_averia_operadora) + " : \n");
                i.putExtra(AceptarCancelar.CERCA_CLIENTE, estamosCercaDelCliente);


            } else if (motivo.getCodigo().equals("1") ) { // motivo DEVOLUCION

                // Default title for this reason; it is replaced below when the fleet restricts
                // returns and the time window has passed.
                i.putExtra("titulo", getString(R.string.confirmacion_anulacion_servicio) + " : \n" + motivo.getDescripcion());

                if (BeanFlota.isNoDevoluciones() && haExcedidoEltiempoDevolucion()) {
                    //Aviso de NO ANULACION DE SERVICIO
                    i.putExtra("titulo",getString(R.string.excedido_tiempo_permitido_devolucion));
                    boolean estamosCercaDelCliente = false;
                    i.putExtra(AceptarCancelar.CERCA_CLIENTE, estamosCercaDelCliente);

                }


            }

        }

        Log.w("CancelarServicio", "motivo descripción borrar: " + motivo.getCodigo() + ":" + motivo.getDescripcion());
        // The reason is stored in BeanServicio before confirmation, so it is recorded even if the
        // driver then declines.
        BeanServicio.setMotivo(motivo.getDescripcion());
        BeanServicio.setCodigo(motivo.getCodigo());

        // RESULT_OK with the confirmation Intent is set now, so the caller gets it if this screen
        // later closes without another setResult.
        setResult(Activity.RESULT_OK, i);

        startActivityForResult(i, INTENT_CONFIRMAR_ANULACION);

    }

    private boolean haExcedidoEltiempoDevolucion() {

        // Example: occupied at 10 000 ms and now at 60 000 ms gives 50 000 > 45 000, so true; a
        // recovered service counts as exceeded whatever the time.
        long momentoActual = System.currentTimeMillis();

        // Excedido si han pasado más de 45 segundos desde que se ocupó o si el servicio es recuperado
        if ((momentoActual - BeanEstadoUtilLog.getMomentoOcupado()) > 45000 || BeanEstadoUtilLog.isServicioRecuperado())
            return true;

        return false;
    }

    @Override
    public void actualizarEstado() {

        // When salirOpcion() returns true the screen closes with RESULT_OK; otherwise only the
        // header and footer are refreshed.
        if (salirOpcion()) {
            this.setResult(Activity.RESULT_OK);
            finish();
        } else {
            configureCabeceraPie();
        }
    }

    public void aceptarServicio() {
        // Accepting a service or a stop, or a taximeter state change, closes this screen with
        // RESULT_FIRST_USER.
        this.setResult(Activity.RESULT_FIRST_USER);
        finish();
    }

    public void aceptarParada() {
        this.setResult(Activity.RESULT_FIRST_USER);
        finish();
    }

    @Override
    public void cambioEstadoTaximetro() {
        this.setResult(Activity.RESULT_FIRST_USER);
        finish();
    }

    @Override
    public void mensajeTaximetro(String mensaje) {
        // The taximeter message reaches the caller under the "mensajebox" extra, with
        // RESULT_FIRST_USER like the other closing events.
        Intent data = new Intent();
        data.putExtra("mensajebox", mensaje);
        this.setResult(Activity.RESULT_FIRST_USER, data);
        finish();
    }

    /**
     * Both the adapter rows and onItemClick read the reasons through this call.
     */
    protected List<Entity> getMotivos() {
        return getBusinessBroker().getMotivos();
    }

    /**
     * Geocodes the pickup's via, number and town with a Spanish locale, takes the first of up to
     * 20 matches and measures from the app's current location. The pickup's stored latitude and
     * longitude are only logged. Any failure yields 0: an exception in the first block leaves
     * coder null, so the lookup throws and is swallowed, and a null current location is caught
     * below.
     */
    private double getMetrosHastaRecogida() {

        double metros = 0;
        List<Address> address = null;
        String direccion = null;
        Geocoder coder = null;

        Location locationCliente = null;

        Location lugarActual = null;
        try {


            lugarActual = getAplicacion().getLocation();
            final Recogida recogida = getServicio().getRecogida();
            Locale miLocale = new Locale("es", "ES");
            coder = new Geocoder(this, miLocale);

            direccion = recogida.getVia()
                    + " "
                    + recogida.getNumero()
                    + ", "
                    + recogida.getPoblacion();

            Log.d("CancelarServicio" , "direccion: "+ direccion + ", latitud: "
                    +recogida.getLatitud()+", longitud:" +recogida.getLongitud());


        }catch (Exception e){}
            try{

            address = coder.getFromLocationName(direccion , 20);


        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {

        }


        if (address == null) {

            metros = 0;
        }else {
            try {

                // Only the first match is used; an empty list throws here and is caught, which
                // keeps metros at 0.
                Address location = address.get(0);

                Double latitudServicio = location.getLatitude();
                Double longitudServicio = location.getLongitude();

                locationCliente = new Location("Recogida");
                locationCliente.setLatitude(latitudServicio);
                locationCliente.setLongitude(longitudServicio);


                // Location.distanceTo gives metres as a float, widened to double here.
                metros = lugarActual.distanceTo(locationCliente);

            } catch (Exception e) {

                Log.e("CancelarServicio", "error en direccion" + e.getMessage());
            }
        }
        return metros ;

    }





    /**
     * Sends one log record to the log server by GET, with the action, the web-service result and
     * the licence, service, taximeter and state ids. It raises the shared UtilDateLogs flag while
     * running so that EncolarEnvioLog can wait for it.
     */
    public class EnvioLog extends AsyncTask<String, String, String> {

        String message = "";

        private String accion = "";
        private String wsreturn = "";

        JSONParser jsonParser = new JSONParser();

        public EnvioLog(String accion, String wsreturn) {
            this.accion = accion;
            this.wsreturn = wsreturn;
        }

        @Override
        protected String doInBackground(String... arg0) {

            // The flag is set on the background thread and cleared in onPostExecute; a send queued
            // meanwhile waits on it.
            UtilDateLogs.setEnvialogEnMarcha(true);

            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();

            params.add(new BasicNameValuePair("licencia", UtilDateLogs.getLicencia()));
            params.add(new BasicNameValuePair("idservicio", UtilDateLogs.getIdServicio()));
            params.add(new BasicNameValuePair("idtaximetro", UtilDateLogs.getIdTaximetro()));

            params.add(new BasicNameValuePair("idestadotablet", "" + BeanEstadoUtilLog.getIdEstadoTablet()));
            params.add(new BasicNameValuePair("idestadocore", UtilDateLogs.getIdEstadoCore()));

            params.add(new BasicNameValuePair("accion", accion));
            params.add(new BasicNameValuePair("wsreturn", wsreturn));


            org.json.JSONObject json = jsonParser.makeHttpRequest(info.jalvorix.taxi.persist.BeanVersionApp.getServidorLogs(), "GET", params);

            try {

                // "ok" is read twice, as text for the comparison below and as a Boolean; a
                // non-boolean value or a null response throws into the generic handler, which
                // leaves message empty.
                String success = json.getString("ok");

                boolean value = (boolean) json.get("ok");
                if (value) {
                    Log.d("Result", " LOGS:  valor de  ok: " + value);
                }
                message = json.getString("msg");
                Log.d("Result", " ANUL LOGS:  success" + success + value);
                if ("true".equals(success)) {
                    Log.w("ANUL control log", " LOGS: ok");

                } else {
                    Log.w("ANUL control log", "LOGS: KOOOOOOOOOOO");
                }

            } catch (JSONException e) {

                Log.e("ACPP exception JSON log", "LOGS: KOOO");
                // On malformed JSON the exception text becomes the returned message.
                message = e.toString();
                e.printStackTrace();

            } catch (Exception e) {
                Log.e("ACPP exception JSON  al parsear tipos log", "LOGS:");
            }

            return message;
        }


        @Override
        protected void onPostExecute(String Result) {

            Log.d("Result", "LOGS: " + Result);

            // Clears the flag on the UI thread once the attempt has completed, whether it
            // succeeded or not.
            UtilDateLogs.setEnvialogEnMarcha(false);

        }

    }


    /**
     * Delays a log send until any EnvioLog in progress has finished, then starts a new EnvioLog
     * from onPostExecute on the UI thread.
     */
    public class EncolarEnvioLog extends AsyncTask<String, String, String> {
        private String accion = "";
        private String wsreturn = "";

        public EncolarEnvioLog(String accion, String wsreturn) {
            this.accion = accion;
            this.wsreturn = wsreturn;
        }
        @Override
        protected String doInBackground(String... params) {

            int contador = 0;


            try {

                // Polls the flag once a second while contador goes from 0 to 31, so the wait lasts
                // at most 31 seconds; an interruption also ends the wait, and the send still goes
                // ahead.
                do {
                    if (UtilDateLogs.isEnvialogEnMarcha())
                        Thread.sleep(1000);
                    else
                        break;

                    contador++;

                } while (contador <= 30);
            } catch (Exception e) {
            }
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            new EnvioLog(accion, wsreturn).execute();
        }

    }




    /**
     * Voids the service with the chosen reason code off the UI thread and reports the outcome on
     * it; motivo must already be set.
     */
    public class CancelarServicioTask extends AsyncTask<String, String, String> {


        @Override
        protected String doInBackground(String... params) {
            return getEstadoTaxiController().anularServicio(motivo.getCodigo()) ? "OK" : "KO";
        }

        @Override
        protected void onPostExecute(String result) {
            Log.w("CancelarServicio", "anular motivo:" + motivo.getCodigo() + ", " + motivo.getDescripcion()+",  result:" + result);

            // The log action is "ANU" plus the reason code, for example "ANU6".
            String motString = "ANU" + motivo.getCodigo();


            if (result != null && result.equals("OK")) {

                // Logs are sent only when UtilDateLogs.isHoraLog() is true, for success and
                // failure alike.
                if (UtilDateLogs.isHoraLog())
                    new EncolarEnvioLog(motString, "OK").execute();


                //Por si se debe modificar el radio de parada caso NO HAY CLIENTE
                if ((BeanFlota.getRadioParadaVueltaNoHayCliente() > 0) && (motivo.getCodigo().equals("6")) )
                    BeanEnRadioParada.setDevolucionNoHayCliente(true);


                // Success closes the screen with RESULT_FIRST_USER; on failure the screen stays
                // open with an error notice, so another reason can be picked.
                CancelarServicio.this.setResult(Activity.RESULT_FIRST_USER);
                CancelarServicio.this.finish();

            } else {

                if (UtilDateLogs.isHoraLog())
                    new EncolarEnvioLog(motString, "KO").execute();
                getActivityController().aviso(getString(R.string.error), getString(R.string.error_anular_servicio));
            }

        }
    }

    /**
     * getView inflates listitem_motivo_anulacion for every row, so the layout passed to super only
     * affects ArrayAdapter's own row creation, which this override replaces.
     */
    class AdaptadorMotivos extends ArrayAdapter {
        Activity context;

        AdaptadorMotivos(Activity context) {
            super(context, R.layout.listitem_pendiente, getMotivos());
            this.context = context;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View item = context.getLayoutInflater().inflate(R.layout.listitem_motivo_anulacion, null);

            // The row's tag holds its position.
            item.setTag(Integer.valueOf(position));

            // Rows alternate in colour: even positions dark grey, odd positions black.
            item.setBackgroundColor(position % 2 == 0 ? Color.DKGRAY : Color.BLACK);

            TextView lblDireccion = (TextView) item.findViewById(R.id.descripcion);

            lblDireccion.setText(((Motivo) getMotivos().get(position)).getDescripcion());

            return item;
        }
    }


}
