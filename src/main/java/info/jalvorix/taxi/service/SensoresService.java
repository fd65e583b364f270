/*
 * Runs the app's device sensors inside an IntentService whose intent handler only logs, so clients
 * bind, call init to start everything and terminate to stop it. init connects battery, light and
 * taximeter drivers, aims the printer at the taximeter driver, and registers a receiver that
 * starts GPS on a "Location" broadcast. Two repeating tasks share one executor thread: one tracks
 * how long the taximeter has been disconnected and, past a fleet timeout in certain taxi states,
 * leaves the rank and flags the app to close; the other pulls the app back over certain system
 * screens. sendAction turns driver events into broadcasts.
 */
package info.jalvorix.taxi.service;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

import info.jalvorix.taxi.TaxiApplication;
import info.jalvorix.taxi.business.BusinessBroker;
import info.jalvorix.taxi.persist.BeanFlota;
import info.jalvorix.taxi.ui.ActivityController;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.http.ParametrosComunicaciones;
import info.jalvorix.taxi.util.sensor.BatterySensor;
import info.jalvorix.taxi.util.sensor.LightSensor;
import info.jalvorix.taxi.util.sensor.location.GPSSensor;
import info.jalvorix.taxi.util.sensor.taximetro.DummySensor;
import info.jalvorix.taxi.util.sensor.taximetro.TaximetroDriverSensor;
import info.jalvorix.taxi.util.sensor.taximetro.Taximetro;
import info.jalvorix.taxi.util.sensor.taximetro.a32exa.A32Sensor;
import info.jalvorix.taxi.util.sensor.taximetro.ata.ATASensor;
import info.jalvorix.taxi.util.sensor.taximetro.box.BoxSensor;
import info.jalvorix.taxi.util.sensor.taximetro.box.TaxiBoxSensor;
import info.jalvorix.taxi.util.sensor.taximetro.hale.HaleSensor;
import info.jalvorix.taxi.util.sensor.taximetro.nitax.EcoBoxSensor;
import info.jalvorix.taxi.util.sensor.taximetro.nitax.NitaxLiteSensor;
import info.jalvorix.taxi.util.sensor.taximetro.nitax.NitaxSensor;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * <p/>
 * Clase que contiene los diferentes controles de sensores de la aplicación.
 * Lanza y para los sensores de la aplicación y dejar en sus propios controles los eventos.
 * <p/>
 *
 */

public class SensoresService extends IntentService implements ParametrosComunicaciones {


    /**
     * Broadcast action names for taximeter and service events; sendAction puts them on plain
     * broadcasts, so any registered receiver can match them.
     */
    public final static String ACTION_RECIBIR_RESULTADO_TAXIMETRO = "RECIBIR_TAXIMETRO";
    public final static String ACTION_CAMBIO_SITUACION = "CAMBIO_SITUACION";
    public final static String ACTION_CAMBIO_ESTADO_TAXIMETRO = "ESTADO_TAXIMETRO";
    public final static String ACTION_CAMBIO_ESTADO_TAXISTA = "ESTADO_TAXISTA";
    public final static String ACTION_CONSULTAR_ESTADO_TAXIMETRO = "CONSULTAR_ESTADO_TAXIMETRO";
    public final static String ACTION_RECHAZAR_SERVICIO = "RECHAZAR_SERVICIO";
    public final static String ACTION_ACEPTAR_SERVICIO = "ACEPTAR_SERVICIO";
    public final static String ACTION_RECOGER_CLIENTE = "RECOGER_CLIENTE";
    public final static String ACTION_CANCELAR_SERVICIO = "CANCELAR_SERVICIO";
    public final static String ACTION_PASAR_A_COBRAR = "PASAR_A_COBRAR";
    public final static String ACTION_FIN_SERVICIO = "FIN_SERVICIO";
    public final static String ACTION_IMPRESION_COMPLETADA = "IMPRESION_COMPLETADA";
    public static final String ACTION_ACEPTAR_PARADA = "ACEPTAR_PARADA";


    private final static String TAG = "SensoresService";
    /**
     * When true, the informational logs guarded by D are written; logs not guarded by it are
     * written regardless.
     */
    private final static boolean D = true;

    /**
     * Returned from every onBind, so all bound clients reach this same service instance.
     */
    private final IBinder binder = new SensoresServiceBinder();

    private TaximetroDriverSensor taximeterSensor = null;
    /**
     * Within this class the printer only ever takes the taximeter driver's reference or null, so
     * printing shares the taximeter's connection.
     */
    private TaximetroDriverSensor printer = null;
    private GPSSensor gpsSensor = null;
    private LightSensor lightSensor = null;
    private BatterySensor batterySensor = null;
    /**
     * One-thread scheduler, so the disconnection check and the foreground task never run at the
     * same time.
     */
    private ScheduledExecutorService execLocation = null;
    private Runnable sensorControlRunnable;
    private BroadcastReceiver oBroadcastReceiver;
    private IntentFilter oIntentFilter;
    /**
     * Set when init schedules the checks and refreshed whenever a check finds the taximeter
     * connected.
     */
    private long timeConnectedBluetooth;
    /**
     * Holds milliseconds despite its name: 60 * 1000 is one minute. Being static, the value
     * setTiempoBTServicio writes is shared by every instance and kept until it is written again.
     */
    private static long TIMEOUT_BLUETOOTH_MINUTES = 60 * 1000;


    public SensoresService() {
        super("SensoresService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (D) Log.i(TAG, "onCreate");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        if (D) Log.i(TAG, "onDestroy");
    }

    /**
     * Only logs; nothing in this class starts sensors from an intent, since the work happens
     * through init and terminate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (D) Log.i(TAG, "onHandleIntent");

    }

    /**
     * Must run once before the sensor accessors are useful, and terminate undoes it. Calling it
     * twice registers a second receiver and a second executor, and the first executor's tasks keep
     * running.
     */
    public void init() {
        Log.i(TAG, "Iniciando sensores");

        oIntentFilter = new IntentFilter();
        oIntentFilter.addAction("Location");
        // GPS is not started here; it starts lazily on the first "Location" broadcast, and
        // loadLocationControl ignores repeated broadcasts once gpsSensor exists.
        oBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("Location")) {
                    loadLocationControl();
                }
            }
        };
        if (oBroadcastReceiver != null) {
            if (oIntentFilter != null && oIntentFilter.countActions() > 0) {
                registerReceiver(oBroadcastReceiver, oIntentFilter);
            }
        }
        loadBatteryControl();
        loadLightControl();
        // The taximeter must load before the printer, because loadPrinterControl copies the
        // taximeter reference.
        loadTaximeterControl();
        loadPrinterControl();

        // Starts the disconnection timer at init, so the first timeout is measured from start-up
        // even if the taximeter never connected.
        timeConnectedBluetooth = System.currentTimeMillis();
        execLocation = Executors.newScheduledThreadPool(1);
        sensorControlRunnable = new Runnable() {
            @Override
            public void run() {
                if (D) Log.i(TAG, "Comprobando estado sensores. Momento-últimoMomentoConexión" +
                        (System.currentTimeMillis() - timeConnectedBluetooth));
                getBusinessBroker().getVariablesAplicacion().getTipoDispositivo().intValue();
                if (getAplicacion().isNotTaximeterConnected()) {
                    //si ha expirado el tiempo sin conectar y está en parada hay que abandonar la parada
                    if (System.currentTimeMillis() - timeConnectedBluetooth > TIMEOUT_BLUETOOTH_MINUTES) {
                        // Because && binds tighter than ||, this is five alternatives: at a rank
                        // with a rank turn, or at a rank, free, in the influence area or outside
                        // the area, each paired with its fleet flag. For example, free with
                        // isTiempoBtLibre true exceeds the limit, while free with that flag false
                        // does not.
                        boolean excedido = getAplicacion().getEstadoTaxiController().isEnParada()
                                && getAplicacion().getEstadoTaxiController().tieneTurnoParada()
                                || getAplicacion().getEstadoTaxiController().isEnParada()
                                && BeanFlota.isTiempoBtParada()
                                || getAplicacion().getEstadoTaxiController().isLibre()
                                && BeanFlota.isTiempoBtLibre()
                                || getAplicacion().getEstadoTaxiController().isInfluenciaParada()
                                && BeanFlota.isTiempoBtAreaInfluencia()
                                || getAplicacion().getEstadoTaxiController().isFueraArea()
                                && BeanFlota.isTiempoBtFueraArea();
                        Log.i(TAG, "Comprobando estado sensores. excedido: " + excedido);
                        // Leaving the rank is only requested while a rank turn is held, and it
                        // happens before the close flag is set.
                        if (excedido && getAplicacion().getEstadoTaxiController().tieneTurnoParada()) {
                            getAplicacion().getCoreConnector().abandonarParada();
                        }
                        if (excedido) {
                            cerrarSesion();
                        }
                    }
                }else{
                    // Any check that finds the taximeter connected restarts the timer, so only a
                    // continuous disconnection longer than the timeout counts.
                    timeConnectedBluetooth = System.currentTimeMillis();
                }
                // Locks on the service so this reconnect cannot interleave with terminate's unload
                // of the same sensor.
                synchronized (SensoresService.this) {
                    if (batterySensor != null && !batterySensor.isConnected()) {
                        unloadBatteryControl();
                        loadBatteryControl();
                    }
                }
            }

            // Only raises the close flag in BeanFlota; whatever reads that flag does the actual
            // shutdown.
            private void cerrarSesion() {
                BeanFlota.setCerrarAPP(true);
                Log.d(TAG, "Momento SensoresService.cerrarSesion(),BeanFlota.setCerrarAPP(true): " + BeanFlota.isCerrarAPP());
            }
        };

        // The disconnection check first runs 20 seconds after init, then every 10 seconds, so the
        // timeout is detected with up to about 10 seconds of delay.
        execLocation.scheduleAtFixedRate(sensorControlRunnable, 20, 10, TimeUnit.SECONDS);

        // The foreground task starts at once and repeats every 500 ms on the same single thread as
        // the check above.
        execLocation.scheduleAtFixedRate(new TaskRunnable(), 0, 500,
                TimeUnit.MILLISECONDS);
    }

    public void terminate() {
        if (D) Log.i(TAG, "Finalizando sensores");
        // shutdown stops future runs but lets a run already in progress finish, possibly while the
        // sensors below are being unloaded.
        if (execLocation != null)
            execLocation.shutdown();

        synchronized (this) {
            unloadBatteryControl();
        }
        unloadLightControl();
        unloadTaximeterControl();
        unloadPrinterControl();
        unloadLocationControl();

        // The reference is nulled after unregistering, so a second terminate does not unregister
        // twice.
        if (oBroadcastReceiver != null) {
            unregisterReceiver(oBroadcastReceiver);
            oBroadcastReceiver = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    //------------------------------------------------------
    //Método de acceso a los sensores
    //------------------------------------------------------

    private void loadLocationControl() {
        // Creates the GPS sensor only once; its Kalman filter setting comes from the application
        // variables before it connects.
        if (gpsSensor == null) {
            if (D)
                Log.i(TAG, "Iniciando sensor GPS, el filtro kalman: " + getBusinessBroker().getVariablesAplicacion().getFiltroKalman());
            gpsSensor = new GPSSensor(this);
            gpsSensor.setKalmanFilter(getBusinessBroker().getVariablesAplicacion().getFiltroKalman());
            gpsSensor.connect();
        }
    }

    private void unloadLocationControl() {
        if (gpsSensor != null) {
            if (D) Log.i(TAG, "Parando sensor GPS");
            gpsSensor.disconnect();
            gpsSensor = null;
        }
    }

    /**
     * Needs GPS already loaded; gpsSensor is dereferenced without a null check, unlike in
     * getKalmanFilter.
     */
    public void changeDelay(long delay) {
        gpsSensor.changeDelay(delay);
    }

    public void setKalmanFilter(boolean filterKalman) {
        gpsSensor.setKalmanFilter(filterKalman);
    }

    /**
     * Starts GPS on demand if it is not running, so reading the setting can connect the sensor as
     * a side effect.
     */
    public boolean getKalmanFilter() {
        if (gpsSensor == null) {
            loadLocationControl();
        }
        return gpsSensor.getKalmanFilter();
    }

    public boolean isGPSActive() {
        return gpsSensor != null && gpsSensor.isActive();
    }

    /**
     * Reports 0 when no battery sensor is loaded, which callers cannot tell apart from an empty
     * battery.
     */
    public int batteryLevel() {
        return batterySensor != null ? batterySensor.batteryLevel() : 0;
    }

    /**
     * Uses the application context, so the sensor is not tied to this service's context.
     */
    private void loadBatteryControl() {
        if (batterySensor == null) {
            if (D) Log.i(TAG, "Iniciando sensor de la batería");
            batterySensor = new BatterySensor(getApplicationContext());
            batterySensor.connect();
        }
    }

    private void unloadBatteryControl() {
        if (batterySensor != null) {
            if (D) Log.i(TAG, "Parando sensor de la batería");
            batterySensor.disconnect();
            batterySensor = null;
        }
    }

    /**
     * Reports 0.0 when no light sensor is loaded.
     */
    public float nivelLuz() {
        return lightSensor != null ? lightSensor.nivelLuz() : 0.0f;
    }

    private void loadLightControl() {
        if (lightSensor == null) {
            if (D) Log.i(TAG, "Iniciando sensor de luminosidad");
            lightSensor = new LightSensor(getApplicationContext());
            lightSensor.connect();
        }
    }

    private void unloadLightControl() {
        if (lightSensor != null) {
            if (D) Log.i(TAG, "Parando sensor de luminosidad");
            lightSensor.disconnect();
            lightSensor = null;
        }
    }

    public class SensoresServiceBinder extends Binder {
        public SensoresService getService() {
            return SensoresService.this;
        }
    }

    /**
     * Does nothing unless a taximeter is configured. With one, it first recomputes the Bluetooth
     * timeout for the taxi's fleet, then builds and connects the driver for the configured type;
     * if a driver already exists, only an A32 is reconnected.
     */
    public void loadTaximeterControl() {
        Log.d(TAG, "loadTaximeterControl, hay taximetro: " + getBusinessBroker().getVariablesAplicacion().isTaximeter() +
                ", tipo:" + getBusinessBroker().getVariablesAplicacion().getTipoDispositivo() + ", mac:" + getBusinessBroker().getVariablesAplicacion().getMac());

        if (getBusinessBroker().getVariablesAplicacion().isTaximeter()) {
            setTiempoBTServicio();
            if (taximeterSensor == null) {
                taximeterSensor = configureTaximetroDriverSensor();
                if (taximeterSensor != null) {
                    if (D) Log.i(TAG, " loadTaximeterControl Iniciando conexión taxímetro");
                    taximeterSensor.setSensorService(this);
                    taximeterSensor.connect();
                } else {
                    // Reached when configureTaximetroDriverSensor has no case for the configured
                    // type; taximeterSensor stays null, so a later call tries again.
                    Log.w(TAG, "No hay driver para el dispositivo "
                            + getBusinessBroker().getVariablesAplicacion().getTipoDispositivo());
                }
            } else {
                // El A32 se vuelve a conectar aunque el sensor ya exista
                if ((getBusinessBroker().getVariablesAplicacion().getTipoDispositivo()) == Taximetro.A32) {
                    if (D) Log.i(TAG, " loadTaximeterControl Iniciando conexión taxímetro un A32");
                    taximeterSensor.connect();
                }
            }

        }
    }

    /**
     * Every branch assigns taximeterSensor, so printer always ends equal to the taximeter driver
     * or null. Exceptions from the application checks are swallowed, leaving that first assignment
     * in place.
     */
    public void loadPrinterControl() {
        printer = taximeterSensor;
        Log.w(TAG, "a32 Tipo impresora " + getBusinessBroker().getVariablesAplicacion().getTipoImpresora());
        Log.w(TAG, "a32 tipo Mac impresora " + getBusinessBroker().getVariablesAplicacion().getMacImpresora());

        try {
            if (getAplicacion().enabledImprimirButton()) {
                Log.d(TAG, "printer=taximeterSensor");
                printer = taximeterSensor;
            }
            if (getBusinessBroker().getVariablesAplicacion().isPrinterTax() && printer == null) {
                printer = taximeterSensor;
                Log.d(TAG, "printer = taximeterSensor");
            }
        } catch (Exception e) {

        }
    }

    /**
     * Treats the printer as built into the taximeter when both configured MAC addresses are equal;
     * without application variables it reports false.
     */
    private boolean impresoraConectadaTaximetro() {
        if (getBusinessBroker() != null && getBusinessBroker().getVariablesAplicacion() != null) {
            return getBusinessBroker().getVariablesAplicacion().getMac().equals(
                    getBusinessBroker().getVariablesAplicacion().getMacImpresora());
        }
        return false;
    }

    /**
     * Always ends with taximeterSensor null, even if reading the device type throws. An ATA driver
     * is also destroyed after disconnecting, and an A32 gets three further disconnect calls before
     * being dropped.
     */
    public void unloadTaximeterControl() {

        if (taximeterSensor != null) {
            if (D) Log.i(TAG, "Cerrando conexión taxímetro");
            try {
                Log.d(TAG, "TOMAS:  unloadTaximeterControl, el taximetro es un:" + getBusinessBroker().getVariablesAplicacion().getTipoDispositivo());

            } catch (Exception e) {

            }
            taximeterSensor.disconnect();
            if (taximeterSensor instanceof ATASensor) {
                ((ATASensor) taximeterSensor).destroy();
            }

            try {
                if ((getBusinessBroker().getVariablesAplicacion().getTipoDispositivo()) == Taximetro.A32) {
                    Log.d(TAG, "TOMAS: a32 unloadTaximeterControl, el taximetro es un a32");
                    taximeterSensor.disconnect();
                    taximeterSensor.disconnect();
                    taximeterSensor.disconnect();
                    taximeterSensor = null;
                }
                else
                    taximeterSensor = null;
            } catch (Exception e) {
                taximeterSensor = null;
            }
        }
    }

    public void unloadPrinterControl() {
        if (printer != null) {
            if (D) Log.i(TAG, "Cerrando conexión impresora");
            // When the printer shares the taximeter's MAC, disconnecting is left to
            // unloadTaximeterControl, so the shared link is not closed here.
            if (!impresoraConectadaTaximetro()) {
                if (D) Log.i(TAG, "a32 Cerrando conexión impresora disconnect");
                printer.disconnect();
            }
            printer = null;
        }

    }

    /**
     * Silently does nothing when no taximeter driver is loaded.
     */
    public void taximeterSensorSend(String cadena) {
        if (taximeterSensor != null) taximeterSensor.send(cadena);
    }

    /**
     * Checks the application's taximeter connection, not the printer's own state, before printing.
     * Any exception from printing, including from a null printer, is logged and swallowed; without
     * a connection a long toast is shown.
     */
    public void print(String numeroProcedimiento, String factura) {
        if (D) Log.d(TAG, "metodo print");
        if (!getAplicacion().isNotTaximeterConnected()) {
            if (D) Log.d(TAG, "metodo print y puedo imprimir");
            try {
            printer.print(numeroProcedimiento, factura);
            } catch(Exception e) {
                Log.e(TAG, "fallo al imprimir en print()");
            }
        } else {
            Toast.makeText(getApplicationContext(), "No hay conexión con la impresora", Toast.LENGTH_LONG).show();
        }


    }

    /**
     * Reports "N/C" when no taximeter driver is loaded; otherwise whatever the driver's version
     * returns.
     */
    public Object taximeterSensorVersion() {
        return taximeterSensor != null ? taximeterSensor.version() : "N/C";
    }

    public String[] taximeterSensorCommands() {
        return taximeterSensor != null ? taximeterSensor.commands() : null;
    }

    public boolean isTaximeterConnected() {
        return taximeterSensor != null && taximeterSensor.isConnected();
    }

    public boolean isPrinterConnected() {
        return printer != null && printer.isConnected();
    }

    /**
     * Without a taximeter the occupied and pass-to-free buttons invert: occupied is enabled only
     * with no driver, pass-to-free only with one.
     */
    public boolean enabledOcupadoButton() {
        return taximeterSensor == null;
    }

    /**
     * Enabled when no driver exists or the driver does not send the to-pay state itself, so the
     * user marks payment by hand.
     */
    public boolean enabledCobrarButton() {
        return taximeterSensor == null || !taximeterSensor.sendEstadoAPagar();
    }

    public boolean enabledDistanciaServicio() {
        return taximeterSensor == null || !taximeterSensor.sendInfoDistancia();
    }

    public boolean enabledImprimirButton() {
        return printer != null && printer.canPrint();
    }

    public boolean enabledPasarALibreButton() {
        return taximeterSensor != null;
    }


    public void sendAction(String eventAction) {
        if (eventAction != null) {
            if (D) Log.i(TAG, "Action : " + eventAction);
            Intent bcIntent = new Intent();
            bcIntent.setAction(eventAction);
            sendBroadcast(bcIntent);
        }
    }

    /**
     * Element 0 is the action and must exist, since it is read unconditionally; element 1 becomes
     * the "data" extra and element 2 the "ok" extra, each only when present and non-null. For
     * example {"X", "7.50"} broadcasts action X with data "7.50" and no "ok" extra.
     */
    public void sendAction(String eventAction[]) {
        if (eventAction != null) {
            Intent bcIntent = new Intent();
            bcIntent.setAction(eventAction[0]);
            if (eventAction.length > 1 && eventAction[1] != null) {
                bcIntent.putExtra("data", eventAction[1]);
                if (eventAction.length < 3)
                    if (D)
                        Log.i(TAG, "Mensaje taxímetro " + eventAction[0] + " - " + eventAction[1]);
            }
            if (eventAction.length > 2 && eventAction[2] != null) {
                bcIntent.putExtra("ok", eventAction[2]);
                if (D)
                    Log.i(TAG, "Mensaje taxímetro " + eventAction[0] + " - " + eventAction[1] + eventAction[2]);
            }
            sendBroadcast(bcIntent);
        }
    }


    /**
     * Maps the configured device type to a driver; most constructors receive false here while
     * configurePrinter passes true for the same classes. An unlisted type leaves the result null.
     */
    private TaximetroDriverSensor configureTaximetroDriverSensor() {
        TaximetroDriverSensor tds = null;
        switch (getBusinessBroker().getVariablesAplicacion().getTipoDispositivo()) {
            case Taximetro.BOX:
                tds = new BoxSensor(false);
                break;
            case Taximetro.BOX_LITE:
                tds = new EcoBoxSensor(false);
                break;
            case Taximetro.TAXI_BOX:
                tds = new TaxiBoxSensor(false);
                break;
            case Taximetro.NITAX:
                tds = new NitaxSensor(false);
                break;
            case Taximetro.NITAX_LITE:
                tds = new NitaxLiteSensor(false);
                break;
            case Taximetro.HALE:
                tds = new HaleSensor();
                break;
            case Taximetro.TEST:
                tds = new DummySensor();
                break;
            case Taximetro.A32:
                tds = new A32Sensor();
                break;
            case Taximetro.ATA:
                tds = new ATASensor(getAplicacion().getApplicationContext());
                break;
        }
        return tds;
    }

    /**
     * Chooses a driver from the printer type instead of the taximeter type and covers only four
     * types; any other returns null.
     */
    public TaximetroDriverSensor configurePrinter() {
        TaximetroDriverSensor tds = null;
        switch (getBusinessBroker().getVariablesAplicacion().getTipoImpresora()) {
            case Taximetro.BOX:
                tds = new BoxSensor(true);
                break;
            case Taximetro.TAXI_BOX:
                tds = new TaxiBoxSensor(true);
                break;
            case Taximetro.NITAX:
                tds = new NitaxSensor(true);
                break;
            case Taximetro.HALE:
                tds = new HaleSensor();
                break;
        }
        return tds;
    }

    private TaxiApplication getAplicacion() {
        return (TaxiApplication) getApplication();
    }

    private BusinessBroker getBusinessBroker() {
        return getAplicacion().getBusinessBroker();
    }

    private ActivityController getActivityController() {
        return getAplicacion().getActivityController();
    }


    /**
     * El tiempo de espera de Bluetooth se toma de la flota del número de taxi
     */
    private void setTiempoBTServicio() {
        String numeros = getAplicacion().getPreferencias().getNumeroTaxi();
        int codFlota = Integer.parseInt(getNumeroRadioTaxi(numeros));

        BeanFlota.setCodFlota(codFlota);
        TIMEOUT_BLUETOOTH_MINUTES = BeanFlota.getTiempoBT() * 60 * 1000;
        Log.d(TAG, "BeanFlota.setCodFlota, BeanFlota.getTiempoBT(): " + codFlota + ", " + BeanFlota.getTiempoBT() + ",Minutos: " + TIMEOUT_BLUETOOTH_MINUTES);

    }

    /**
     * Takes the first two characters, skipping a leading "*": "*1234" gives "12", "3456" gives
     * "34" and null gives "99". A number too short for its branch throws
     * StringIndexOutOfBoundsException.
     */
    private String getNumeroRadioTaxi(String numeros) {

        String numerosFlota = "99";
        if (numeros != null) {
            if (numeros.startsWith("*")) {
                numerosFlota = numeros.substring(1, 3);
            } else {
                numerosFlota = numeros.substring(0, 2);
            }
        }
        return numerosFlota;
    }

    // Devuelve la aplicación al frente si el asistente de voz o los ajustes quedan encima
    public class TaskRunnable implements Runnable {

        @Override
        public void run() {
            // A task id of -1 means the controller has no task to bring back, so nothing is
            // checked.
            if (getAplicacion().getActivityController().getTaskId() != -1) {
                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                // Looks only at the most recent running task and its top activity.
                ActivityManager.RunningTaskInfo ar = am.getRunningTasks(1).get(0);
                String activit = ar.topActivity.getClassName().toString();
                //если приложение было вызвано из системного диалога Google:ConversationActivity
                if (!getActivityController().isSettings() && (activit.startsWith("com.vlingo.midas.gui.ConversationActivity") || activit.equals("com.android.settings.Settings"))) {
                    am.moveTaskToFront(getAplicacion().getActivityController().getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);
                    sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
                }
            }
        }
    }

}
