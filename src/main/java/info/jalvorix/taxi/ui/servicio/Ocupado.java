/*
 * Runs the screen shown while the taxi is carrying a service: taps on its buttons open sub-screens
 * for a result, and onActivityResult either closes this screen, starts a recovery, or re-reads the
 * state. actualizarEstado is the central decision point: it reads the taxi state controller and
 * then finishes, opens the charge screen, or refreshes the header, the pending button and the
 * Finalizar/Recuperar buttons. It runs from onResume, after taximeter and location callbacks, and
 * after some results. While the car is far from the pickup, a 10 s handler loop geocodes the
 * pickup address on a worker thread and stores the distance in BeanEstado. actualizarEstado
 * compares that distance with the fleet threshold to show the call-client button and to stop the
 * loop. onClick disables the buttons, and each path re-enables them when its work ends.
 */
package info.jalvorix.taxi.ui.servicio;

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
import android.widget.Button;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.persist.BeanEstado;
import info.jalvorix.taxi.persist.BeanEstadoUtilLog;
import info.jalvorix.taxi.persist.BeanFlota;
import info.jalvorix.taxi.persist.misc.Destino;
import info.jalvorix.taxi.persist.misc.Recogida;
import info.jalvorix.taxi.ui.BaseActivity;
import info.jalvorix.taxi.ui.consultas.Consultas;
import info.jalvorix.taxi.ui.consultas.Informaciones;
import info.jalvorix.taxi.ui.consultas.ListaPendientes;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.http.ParametrosComunicaciones;
import info.jalvorix.taxi.util.sensor.taximetro.Taximetro;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class Ocupado extends BaseActivity implements ParametrosComunicaciones {

    /**
     * Request codes for the sub-screens. INTENT_LUGAR, INTENT_PENDIENTES, INTENT_CONSULTAS and
     * INTENT_INFORMACION have no case of their own in onActivityResult, so their results reach its
     * default branch.
     */
    private static final int INTENT_FIN_SERVICIO = 1;
    private static final int INTENT_CANCELAR_SERVICIO = 2;
    private static final int INTENT_LUGAR = 3;
    private static final int INTENT_PENDIENTES = 4;
    private static final int INTENT_ACEPTAR_RECUPERAR = 5;
    private static final int INTENT_CONSULTAS = 6;
    private static final int INTENT_INFORMACION = 7;
    private static final int INTERVAL = 10000;
    /**
     * Set true after the pickup screen is shown and false after the destinations screen. When
     * true, iniciarNavegador routes to the pickup even if an unfinished destination exists.
     */
    private boolean irRecogida;
    /**
     * Read from the service only while it is still null, on the first distance measurement; later
     * loop ticks reuse the same pickup.
     */
    private Recogida recogida;
    private Button btnInf;
    /**
     * Taken from the fleet setting when the activity is built and lowered by one on each confirmed
     * recovery. With a setting of 2, the second recovery brings it to 0 and marks the service as
     * recovered. Once it is below 1, the Recuperar button is hidden.
     */
    private int numeroRecuperados = BeanFlota.getNumeroRecuperar();

    /**
     * Bound to the looper of the thread that builds the activity, so the loop task and its reposts
     * run on that thread.
     */
    private Handler mHandler = new Handler(Looper.myLooper());

    /**
     * Reposts itself every INTERVAL ms (10 s) until stopLoopDistanciaARecogida removes it. It runs
     * on the looper of the thread that created the activity; each measurement runs on a worker
     * thread.
     */
    private Runnable mHandlerTask = new Runnable() {
        @Override
        public void run() {
            // Each tick starts a new thread because the geocoder lookup blocks. The result goes
            // only to BeanEstado, never to views, so nothing here touches the UI from the worker.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BeanEstado.setDistanciaRecogida(getMetrosHastaRecogida());
                }
            }).start();
            // The next tick is scheduled right after the thread starts, not after it ends, so a
            // lookup that takes longer than 10 s can overlap the next one.
            mHandler.postDelayed(mHandlerTask, INTERVAL);
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resets the shared distance for this service to 1000 m until a real measurement arrives.
        // With a fleet threshold of 300, 1000 >= 300, so onResume starts the loop and hides the
        // call-client button.
        BeanEstado.setDistanciaRecogida(1000.0);
        Log.d("Ocupado", "BeanFlota.getNumeroRecuperar(): " + BeanFlota.getNumeroRecuperar());
        setContentView(R.layout.ocupado);
        BeanEstadoUtilLog.setIdEstadoTablet(BeanEstadoUtilLog.PANTALLA_OCUPADO_SERVICIO);

        configureDisplay();

        configureButtons();
        configureEffects();

        configureDestinoButton();

        // Listeners are set before the buttons are enabled. setEnabledButtons also recomputes
        // whether Finalizar and Recuperar are visible.
        setEnabledButtons(true);

        getAplicacion().isDemoPublicidad();

        // btnInf is not in setEnabledButtons, so the disable-all step in onClick never disables
        // it.
        btnInf = (Button)findViewById(R.id.btnInf);
        btnInf.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Disabling first blocks repeated taps. The buttons come back on right away for calls and
        // navigation, in onActivityResult when a sub-screen returns, or in
        // AvisarLlegadaTask.onPostExecute.
        setEnabledButtons(false);
        switch(v.getId()) {
            case R.id.btnEnPorta:
                avisarLlegada();
                break;
            case R.id.btnNavegador:
                iniciarNavegador();
                break;
            case R.id.btnInf:
                informacion();
                break;
            case R.id.btnTrucarCentral:
                llamarCentral();
                setEnabledButtons(true);
                break;
            case R.id.btnTrucarClient:
                llamarCliente();
                setEnabledButtons(true);
                break;
            case R.id.btnFinalizarServicio:
                cobrarServicio();
                break;
            case R.id.btnCancelar:
                cancelarServicio();
                break;
            case R.id.btnRecogida:
                // The pickup and destinations screens open only when there is something to show.
                // Otherwise no result will return, so the buttons are re-enabled here.
                if (getServicio().getRecogida() != null) {
                    informarRecogida();
                    irRecogida = true;
                } else {
                    setEnabledButtons(true);
                }
                break;
            case R.id.btnDestino:
                if (!getServicio().getDestinos().isEmpty()) {
                    informarDestinos();
                    irRecogida = false;
                } else {
                    setEnabledButtons(true);
                }
                break;
            case R.id.btnPendientes:
                pendientes();
                break;
            case R.id.btnRecuperar:
                // Recovery asks for confirmation first. A RESULT_OK answer is handled in
                // onActivityResult, which calls accionRecuperar.
                Intent intent = new Intent(this, AceptarRecuperar.class);
                intent.putExtra("titulo", getString(R.string.confirmacion_recuperar));
                setResult(RESULT_OK, intent);
                startActivityForResult(intent, INTENT_ACEPTAR_RECUPERAR);
                break;
            default:

        }
    }

    private void consultas() {
        Intent i = new Intent(this, Consultas.class);
        setResult(RESULT_OK, i);
        BeanEstadoUtilLog.setIdEstadoTablet(BeanEstadoUtilLog.PANTALLA_CONSULTAS);
        startActivityForResult(i, INTENT_CONSULTAS);
    }

    private void informacion() {
        Log.d("Ocupado", "informacion() ");
        Intent i = new Intent(this, Informaciones.class);
        setResult(RESULT_OK, i);
        BeanEstadoUtilLog.setIdEstadoTablet(BeanEstadoUtilLog.PANTALLA_INFORMACION);
        startActivityForResult(i, INTENT_INFORMACION);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.i("Ocupado", "SCI Ocupado.onResume() control setOcupado isOcupCobrLi, liteTaxim: "+
                BeanEstado.isOcupadoCobrarEnlittle() + ", " + getAplicacion().hasLiteTaximeterConnected());
        // Captured before actualizarEstado, because that call itself opens the charge screen or
        // finishes when the state is free or to-pay. The flag keeps the checks below from opening
        // the charge screen a second time.
        boolean cobroGestionado = getEstadoTaxiController().isLibre() || getEstadoTaxiController().isAPagar();
        actualizarEstado();

        // cobro automático si el taxímetro está en estado "1"
        if(!cobroGestionado && BeanEstado.isOcupadoCobrarEnlittle() && !getAplicacion().hasLiteTaximeterConnected() &&
                getEstadoTaxiController().getEstadoTaximetro()!=null &&
                getEstadoTaxiController().getEstadoTaximetro().equals(Taximetro.ESTADO_LIBRE)) {
            Log.i("Ocupado", "SCI onResume() NO lite cobrarServicio()");
            cobrarServicio();
        }else if(!cobroGestionado && BeanEstado.isOcupadoCobrarEnlittle() && getAplicacion().hasLiteTaximeterConnected() &&
                getEstadoTaxiController().getEstadoTaximetro()!=null &&
                getEstadoTaxiController().getEstadoTaximetro().equals(Taximetro.ESTADO_LIBRE)) {
            // This branch and the one above differ only in the lite-taximeter check. Together they
            // charge whenever the flag is set and the taximeter reports ESTADO_LIBRE, whether or
            // not a lite taximeter is connected.
            Log.i("Ocupado", "SCI onResume() SI lite cobrarServicio()");
            cobrarServicio();
        }
        // The loop starts only when the fleet enables the distance lock and the stored distance is
        // at or above the threshold. For example, with a threshold of 300 and a distance of 1000,
        // the button stays hidden until actualizarEstado sees a value under 300.
        if(BeanFlota.isDistanciaBloqueoLlamarCliente()
                && BeanEstado.getDistanciaRecogida()>=BeanFlota.getDistanciaPoderLlamarCliente()){
            startLoopDistanciaARecogidaTask();
            findViewById(R.id.btnTrucarClient).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping here means no measurement threads start while the screen is hidden; onResume
        // restarts the loop if it is still needed.
        stopLoopDistanciaARecogida();
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("Ocupado", "onActivityResult");
        getActivityController().setAllowExecution(false);
        // This check is separate from the switch, so a result with this code also runs the default
        // branch.
        if(requestCode==100){
            getAplicacion().adjustVolume();
        }
        switch(requestCode) {
            // When the charge screen returns, this screen ends as well and passes the charge
            // screen's result code to its own caller.
            case INTENT_FIN_SERVICIO:
                if (getServicio() != null) {
                    Log.i("Ocupado", "Salir " + getServicio().getNumeroServicio());
                }
                setResult(resultCode);
                finish();
                break;
            case INTENT_CANCELAR_SERVICIO:
                // After the cancel screen, this screen closes only if the controller no longer
                // reports the taxi as occupied; otherwise it stays open.
                if (! getEstadoTaxiController().isOcupado()) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
            case INTENT_ACEPTAR_RECUPERAR:
                if (resultCode == RESULT_OK) {
                    // Clearing the auto-charge flag stops onResume from opening the charge screen
                    // while the service is being recovered.
                    BeanEstado.setOcupadoCobrarEnlittle(false);
                    BeanEstado.setRecuperando(true);
                    accionRecuperar();
                }
                break;
            default:
                // A "mensajebox" extra is handed to mensajeTaximetro, and no data at all
                // re-evaluates the state. Data without that extra does nothing here.
                if(data != null) {
                    String mensajeBox = data.getStringExtra("mensajebox");
                    if(mensajeBox!=null){
                        mensajeTaximetro(mensajeBox);
                    }
                }else{
                    actualizarEstado();
                }
                break;
        }
        // Runs after every result, including after finish(), so the buttons are never left
        // disabled by onClick.
        setEnabledButtons(true);
    }

    private void accionRecuperar(){
        //Seteamos a true que se ha recuperado el servicio y mandamos el servicio
        getEstadoTaxiController().setRecuperarServicio(true);
        //Al recuperar servicio, si no es un servicio a dedo, pondremos el LED de marcha libre de nuevo.
        if(!getEstadoTaxiController().isServicioADedo()){
            Log.w("Ocupado", "recuperrar luminoso on true");
            getEstadoTaxiController().setLuminosoOn(true);
        }
        //Comprobamos el número de recuperados y le restamos uno
        numeroRecuperados --;
        //Si el número de recuperados fuera el final, marcaremos el servicio como tal
        if(numeroRecuperados == 0){

            Log.w("Ocupado", "sería el recuperado final si es 0, es: " + numeroRecuperados);
            getServicio().setRecuperadoServicio(Boolean.TRUE);
        }
        // Pushes the service through the broker after the recovery flags have changed on it.
        getBusinessBroker().setServicio(getServicio());


        // setEnabledButtons recomputes visibility, where isRecuperarServicio is now true, so
        // Recuperar is hidden. configureButtons rewrites its label with the lowered count.
        setEnabledButtons(true);
        configureButtons();

    }

    @Override
    protected String getUrlAyuda() {
        return "ocupado";
    }

    /**
     * Does nothing when the layout has no btnEnPorta. btnFinalizarServicio is not toggled here;
     * only its visibility is set, in configureFinalizarRecuperarServicio.
     */
    private void setEnabledButtons(boolean enabled) {
        if (findViewById(R.id.btnEnPorta) != null) {
            findViewById(R.id.btnEnPorta).setEnabled(enabled);
            findViewById(R.id.btnNavegador).setEnabled(enabled);
            findViewById(R.id.btnTrucarCentral).setEnabled(enabled);
            findViewById(R.id.btnTrucarClient).setEnabled(enabled);
            findViewById(R.id.btnCancelar).setEnabled(enabled);
            findViewById(R.id.btnDestino).setEnabled(enabled);
            findViewById(R.id.btnRecogida).setEnabled(enabled);
            findViewById(R.id.btnPendientes).setEnabled(enabled);
            findViewById(R.id.btnRecuperar).setEnabled(enabled);

            configureFinalizarRecuperarServicio();
        }
    }

    private void configureButtons() {
        // Re-run after a successful arrival notice, so this visibility is evaluated again with the
        // updated service.
        findViewById(R.id.btnEnPorta).setVisibility(mostrarAvisoEnPuerta() ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.btnEnPorta).setOnClickListener(this);
        findViewById(R.id.btnNavegador).setOnClickListener(this);
        findViewById(R.id.btnTrucarCentral).setOnClickListener(this);
        findViewById(R.id.btnTrucarClient).setOnClickListener(this);
        findViewById(R.id.btnFinalizarServicio).setOnClickListener(this);
        findViewById(R.id.btnCancelar).setOnClickListener(this);
        findViewById(R.id.btnDestino).setOnClickListener(this);
        findViewById(R.id.btnPendientes).setOnClickListener(this);
        findViewById(R.id.btnRecogida).setOnClickListener(this);
        findViewById(R.id.btnRecuperar).setOnClickListener(this);
        Button btnRecuperar = (Button) findViewById(R.id.btnRecuperar);
        // The label is the resource text with the remaining count on a new line; with a count of 2
        // it ends in "\n(2)".
        btnRecuperar.setText(getString(R.string.recuperar_servicio) + "\n(" + numeroRecuperados + ")");
    }

    private void configureFinalizarRecuperarServicio(){
        findViewById(R.id.btnFinalizarServicio).setVisibility(
                getAplicacion().enabledCobrarButton() ? View.VISIBLE : View.GONE);
        if(getBusinessBroker().getVariablesAplicacion().isHaleTaximeter()
                || getBusinessBroker().getVariablesAplicacion().isNitaxTaximeter()){
            findViewById(R.id.btnRecuperar).setVisibility(ocultarBotonRecuperar() ? View.GONE : View.VISIBLE);
        }else{
            findViewById(R.id.btnRecuperar).setVisibility(ocultarBotonRecuperar() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Because && binds tighter than ||, the first term is the null check together with the
     * recovered flag. Any one of the four conditions hides the button. It also copies the
     * controller's recovery flag into BeanEstado as a side effect.
     */
    private boolean ocultarBotonRecuperar(){
        Log.d("Ocupado", "Condiciones:" + (getServicio() != null && getServicio().getRecuperadoServicio().equals(Boolean.TRUE)) + "," +
                getAplicacion().enabledCobrarButton()+ "," +
                getEstadoTaxiController().isRecuperarServicio());
        BeanEstado.setRecuperando(getEstadoTaxiController().isRecuperarServicio());
        return getServicio() != null && getServicio().getRecuperadoServicio().equals(Boolean.TRUE) ||
                getAplicacion().enabledCobrarButton() ||
                getEstadoTaxiController().isRecuperarServicio() ||
                numeroRecuperados < 1;
    }

    /**
     * True only when the fleet does not suppress the notice, the client asked for it, and no
     * notice date has been recorded yet.
     */
    private boolean mostrarAvisoEnPuerta() {
        return !BeanFlota.isNoVerAvisoEnPuerta() &&
                (getServicio() != null && getServicio().getCliente()!=null &&
                getServicio().getCliente().getAvisoEnPuerta().equals(Boolean.TRUE)) &&
                getServicio().getFechaAvisoEnPuerta() == null;
    }

    private void configureEffects() {
        getActivityController().buttonEffect(findViewById(R.id.btnEnPorta));
        getActivityController().buttonEffect(findViewById(R.id.btnNavegador));
        getActivityController().buttonEffect(findViewById(R.id.btnTrucarCentral));
        getActivityController().buttonEffect(findViewById(R.id.btnTrucarClient));
        getActivityController().buttonEffect(findViewById(R.id.btnFinalizarServicio));
        getActivityController().buttonEffect(findViewById(R.id.btnCancelar));
        getActivityController().buttonEffect(findViewById(R.id.btnDestino));
        getActivityController().buttonEffect(findViewById(R.id.btnPendientes));
        getActivityController().buttonEffect(findViewById(R.id.btnRecogida));
        getActivityController().buttonEffect(findViewById(R.id.btnRecuperar));
    }

    private void avisarLlegada() {
        // Only one task runs at a time; a tap while one is running starts nothing.
        if (! isRunningTask()) {
            runTask(new AvisarLlegadaTask());
        }
    }

    private void iniciarNavegador() {
        Destino destino = null;
        // Stops at the first destination whose realizado is FALSE. If all are done, the loop ends
        // holding the last one, so destino is null only when the list is empty. For example, with
        // [done, pending, pending] it picks the second.
        for (Iterator iterator = getServicio().getDestinos().iterator(); iterator.hasNext(); ) {
            destino = (Destino) iterator.next();
            if (destino.getRealizado().equals(Boolean.FALSE)) {
                break;
            }
        }

        Intent intent;
        // The pickup is used when there are no destinations or the pickup was the last place
        // shown.
        if (destino == null || irRecogida) {
            intent = navigationIntent(getServicio().getRecogida());
        } else {
            intent = navigationIntent(destino);
        }
        // Request code 101 has no case in onActivityResult, so its result goes to the default
        // branch.
        startActivityForResult(intent, 101);

        setEnabledButtons(true);
    }


    private void informarRecogida() {
        Intent i = new Intent(this, MostrarRecogida.class);
        startActivityForResult(i, INTENT_LUGAR);
    }

    private void informarDestinos() {
        Intent i = new Intent(this, MostrarDestinos.class);
        startActivityForResult(i, INTENT_LUGAR);
    }

    private void cancelarServicio() {
        Intent i = new Intent(this, CancelarServicio.class);
        startActivityForResult(i, INTENT_CANCELAR_SERVICIO);
    }

    private void pendientes() {
        Intent i = new Intent(this, ListaPendientes.class);
        setResult(RESULT_OK, i);
        startActivityForResult(i, INTENT_PENDIENTES);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false without calling super means the default back handling never starts, so
        // the back key cannot close this screen.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void cobrarServicio() {
        Intent i = new Intent(this, CobrarServicio.class);
        setResult(RESULT_OK, i);
        startActivityForResult(i, INTENT_FIN_SERVICIO);
    }

    @Override
    public void actualizarEstado() {
        Log.i("Ocupado", "actualizarEstado");
        // A measured distance below the fleet threshold ends the loop and shows the call-client
        // button. For example, 250 m against 300 shows it. Otherwise the button is hidden while
        // the fleet lock is on.
        if(BeanEstado.getDistanciaRecogida()<BeanFlota.getDistanciaPoderLlamarCliente()){
            stopLoopDistanciaARecogida();
            findViewById(R.id.btnTrucarClient).setVisibility(View.VISIBLE);
        } else if(BeanFlota.isDistanciaBloqueoLlamarCliente()){
            findViewById(R.id.btnTrucarClient).setVisibility(View.INVISIBLE);
        }
        Log.d("Ocupado", "actualizarEstado distancia recogida, mínimo flota " + BeanEstado.getDistanciaRecogida() + ", " + BeanFlota.getDistanciaPoderLlamarCliente());
        // In a free or to-pay state, a missing or finished service closes the screen with OK. An
        // unfinished one opens the charge screen, for example when the taximeter is switched to
        // free mid-service.
        if (getEstadoTaxiController().isLibre() || getEstadoTaxiController().isAPagar()) {
            if (getServicio() == null || (getServicio() != null && getServicio().getFinalizado().equals(Boolean.TRUE))) {
                setResult(RESULT_OK);
                finish();
            } else {
                cobrarServicio();
            }
        } else if (getServicio() == null || getEstadoTaxiController().isDespachado()
                || getEstadoTaxiController().isAnulado() || getEstadoTaxiController().isSancionado()
                || getEstadoTaxiController().isDesconectado() || getEstadoTaxiController().isLibre()
                || getEstadoTaxiController().isInfluenciaParada() || getEstadoTaxiController().isFueraArea()
                || getEstadoTaxiController().isEnParada()) {
            // Any of these states means the taxi is no longer on an active ride, so this screen
            // closes.
            setResult(RESULT_OK);
            finish();
        } else {
            // The taxi is still occupied, so only the displayed parts are refreshed.
            configureCabeceraPie();
            configureButtonPendientes();
            configureFinalizarRecuperarServicio();
        }
    }

    @Override
    public void aceptarServicio() {
        // RESULT_FIRST_USER is distinct from RESULT_OK and RESULT_CANCELED, so the
        // caller can tell an accepted service apart from a normal close.
        setResult(RESULT_FIRST_USER);
        finish();
    }

    @Override
    public void cambioEstadoTaximetro(){
        // A free taximeter goes straight to charging. Any other state gets the full re-evaluation
        // in actualizarEstado.
        if(getEstadoTaxiController().getEstadoTaximetro().equals(Taximetro.ESTADO_LIBRE)){
            cobrarServicio();
        }else{
            actualizarEstado();
        }
    }

    @Override
    public void cambioUbicacion(){
        actualizarEstado();
    }

    @Override
    public void consultarEstadoTaximetro(final String estado){
        // Unlike cambioEstadoTaximetro, a to-pay state here also opens the charge screen.
        if(estado.equals(Taximetro.ESTADO_LIBRE) || estado.equals(Taximetro.ESTADO_A_PAGAR)){
            cobrarServicio();
        }else{
            actualizarEstado();
        }
    }

    @Override
    public void mensajeTaximetro(final String mensaje){
        // Only the messages "1" and "3" open the charge screen; any other message is ignored.
        if(mensaje.equals("1") || mensaje.equals("3")){
            cobrarServicio();
        }
    }

    private void configureDisplay() {
        configureCabeceraPie();
        configureButtonPendientes();
    }

    protected void configureButtonPendientes(){
        Button buttonPendiente = ((Button)findViewById(R.id.btnPendientes));
        // When the fleet shows pending services while occupied and no pending cycle is running,
        // the button is always visible. With a count of 3 it shows "(3)" and one background; with
        // 0 it shows the plain label and another background. Otherwise it is hidden and the
        // pending ids are only logged.
        if(BeanFlota.isPendientesEnOcupados() && !BeanEstado.isPendienteEnciclo()){
            if(getEstadoTaxiController().getNumeroPendientes()!=0){
                buttonPendiente.setText(getString(R.string.pendientes)
                        + " (" + getEstadoTaxiController().getNumeroPendientes()
                        + ")");
                buttonPendiente.setVisibility(View.VISIBLE);
                buttonPendiente.setBackgroundResource(R.drawable.boton_pendientes_en_servicio_adedo);
            }else{
                buttonPendiente.setVisibility(View.VISIBLE);
                buttonPendiente.setText(getString(R.string.pendientes));
                buttonPendiente.setBackgroundResource(R.drawable.boton_aviso_llamar_cliente_central);
            }
        }else{
            buttonPendiente.setVisibility(View.GONE);
            List<String> pendientes= getEstadoTaxiController().listaPendientes();
            if(pendientes!=null){
                for(String elementto: pendientes)
                    Log.w("Ocupado", "idPendiente:" + elementto);
            }
        }
    }

    private void configureDestinoButton() {
        Button v = (Button) findViewById(R.id.btnDestino);
        if (getServicio() != null) {
            // With no destinations the text is only greyed out, and the button stays clickable.
            // With more than one, " *" is appended; this runs only from onCreate, so it is added
            // once.
            if (getServicio().getDestinos().isEmpty()) {
                v.setTextColor(Color.GRAY);
            } else if (getServicio().getDestinos().size() > 1) {
                v.setText(v.getText() + " *");
            }
        }
    }

    private void startLoopDistanciaARecogidaTask(){
        Log.d("Ocupado", "starLoop actualizarestado");
        // Removing queued callbacks before running keeps a restart from creating a second parallel
        // chain. run() takes the first measurement at once and schedules the next.
        mHandler.removeCallbacks(mHandlerTask);
        mHandlerTask.run();
    }


    private void stopLoopDistanciaARecogida(){
        mHandler.removeCallbacks(mHandlerTask);
        Log.d("Ocupado", "stopLoop actualizarestado");
    }

    /**
     * Builds a text address "via numero, poblacion", geocodes it with a Spanish locale asking for
     * up to 20 matches, and takes the straight-line distance in metres from the current location
     * to the first match. Any failure, such as no service, no location, a geocoder error or no
     * match, returns 0. That is below any positive threshold, so actualizarEstado then treats the
     * car as near.
     */
    private double getMetrosHastaRecogida() {
        double distanceToMe = 0;
        List<Address> address = null;
        String direccion = null;
        Geocoder coder = null;
        Location lugarActual = null;
        try {
            lugarActual = getAplicacion().getLocation();
            if (recogida == null) {
                recogida = getServicio().getRecogida();
            }
            Locale miLocale = new Locale("es", "ES");
            coder = new Geocoder(this, miLocale);
            direccion = recogida.getVia() + " " + recogida.getNumero() + ", " + recogida.getPoblacion();
            Log.d("Ocupado", "getMetrosHastaRecogida() direccion: " + direccion
                    + ", latitud: " + recogida.getLatitud() + ", longitud:" + recogida.getLongitud());

        } catch (Exception e) {

        }

        if (coder != null) {
            try {
                address = coder.getFromLocationName(direccion, 20);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {

            }
        }

        // address is null here when the geocoder was not built or its lookup threw. An empty list
        // passes this check, and get(0) then throws inside the try below, leaving 0.
        if (address == null) {
            return distanceToMe;
        }


        try {
            Address location = address.get(0);
            Double latitudServicio = location.getLatitude();
            Double longitudServicio = location.getLongitude();
            Location locationCliente = new Location("Recogida");
            locationCliente.setLatitude(latitudServicio);
            locationCliente.setLongitude(longitudServicio);
            // A null current location throws here and is caught, so the result stays 0.
            distanceToMe = lugarActual.distanceTo(locationCliente);
        } catch (Exception e) {
            Log.e("Ocupado", "error en direccion" + e.getMessage());
        }

        return distanceToMe;
    }


    /**
     * Sends the arrival-at-door notice through the controller off the UI thread. onPostExecute
     * then refreshes the buttons on success or shows an error, and always re-enables the buttons
     * and calls endTask so isRunningTask lets a later notice start.
     */
    public class AvisarLlegadaTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            // The strings only carry the controller's boolean result to onPostExecute.
            return getEstadoTaxiController().avisarEnPuerta() ? "OK" : "KO";
        }

        @Override
        protected void onPostExecute(final String result) {
            if (result.equals("OK")) {
                configureButtons();
            } else {
                getActivityController().aviso(Ocupado.this.getString(R.string.error), getString(R.string.error_pasar_ocupado));
            }

            setEnabledButtons(true);
            hideDialog();
            endTask();
        }
    }

}
