/*
 * Load-test screen for the web service, unlocked by a fixed key typed into a text field. Start
 * spawns many background threads that repeatedly call the core connector's position update and
 * stop listing. A refresh thread copies their counters to the screen four times a second. Workers
 * share the counters under the activity's monitor and stop through the volatile startStop flag and
 * the generacion number; each Start bumps generacion, so threads from an earlier run leave after
 * their next sleep. A radio group picks the target server, stored through BeanTest, and the inner
 * Parada type wraps one stop record from the listing response.
 */
package info.jalvorix.taxi.ui.util.config;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.persist.BeanFlota;
import info.jalvorix.taxi.persist.BeanTest;
import info.jalvorix.taxi.ui.BaseActivity;
import info.jalvorix.taxi.util.http.ParametrosComunicaciones;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Pantalla del test de carga del web service
 */

public class TestCargaWebService extends BaseActivity implements ParametrosComunicaciones{
    private ScheduledExecutorService execLocation = null;
    /**
     * Results of the stop-listing requests; the position-update requests have their own counters
     * further down.
     */
    private int peticionesKO;
    private int peticionesOK;
    private Button btnAceptar;
    private Button btnReset;
    private Button btnStart;
    private Button btnStop;

    private TextView txtKO;
    private TextView txtOK;

    private String TAG = "TestCargaWebService";
    private boolean D = true;
    private EditText edTxtPassword;
    /**
     * Cleared by Stop and onDestroy; worker loops test it only before each sleep, so a running
     * thread still makes one more request after it is cleared.
     */
    private volatile boolean startStop=true;
    /**
     * Run number: each worker remembers the value at its start and exits once it differs, so a
     * second Start retires all threads of the first run.
     */
    private volatile int generacion;
    /**
     * Current screen-refresh thread; it is interrupted before a new one is started and when the
     * activity is destroyed.
     */
    private Thread hiloContadores;
    /**
     * Seconds each worker sleeps between two requests.
     */
    private int periodo = 3;
    /**
     * Number of position-update threads started per run; one listing thread is added for every
     * fifth of them.
     */
    private int peticionesPorPeriodo = 50;
    /**
     * Only displayed on screen; iniciarTest does not read it.
     */
    private int peticionesPorPeriodoPosicion = 10;
    private int peticionesActualizarPosicionKO;
    private int peticionesActualizarPosicionOK;
    private int totalActualizarPoscionPeticiones;
    private int TIEMPO_ACTUALIZACION_CONTADORES;
    private int totalPeticiones;
    private int totalPeticionesPosicion;
    private TextView txtKOposicion;
    private TextView txtOKposicion;
    private TextView txtPeticionesPeriodo;
    private TextView txtPeticionesPosicion;
    private TextView txtPeriodo;
    private TextView txtPeridodoPosicion;
    private TextView txtTotalPeticiones;
    private TextView txtTotalPosicion;
    private float porcentParadasKO = 0;
    private float porcentPosicionKO = 0;
    private TextView txtPorcentParadasKO;
    private TextView txtPorcentPosicionKO;
    /**
     * Shared by all Parada objects: each setearLongitudLatiud call advances it to pick the next
     * fixed coordinate pair.
     */
    private int orden;
    /**
     * Reference point for calcularDistanceToME; it must be set before that method runs.
     */
    private Location lugarActual;
    /**
     * Target host written to BeanTest when the radio selection changes; the default branch leaves
     * it unchanged when the fleet code is neither 99 nor 98.
     */
    private String serverSeleccionado;
    private TextView txtServidor;
    private RadioGroup rdGServidores;
    private RadioButton rdBtCisco;
    private RadioButton rdBtJazztel;

    /**
     * Every button is checked against the typed key first; a wrong key closes the screen whatever
     * button was pressed.
     */
    @Override
    public void onClick(View v) {
        String pass = edTxtPassword.getText().toString();
        //Solo permitido si se introduce la clave
        if (pass.equals("0331969")) {
            switch (v.getId()) {
                case R.id.btnAceptar:
                    finish();
                    break;
                case R.id.btnStart:
                    // Restarts the refresh thread before the workers start, so their counters show
                    // on screen from the first request.
                    actualizarContadores();
                    iniciarTest();
                    break;
                case R.id.btnStop:
                    pararTest();
                    break;
            }
        }else{
            finish();
        }
    }

    /**
     * Workers notice this only after their current sleep, so requests stop within about one
     * period.
     */
    private void pararTest() {
        startStop=false;
    }

    /**
     * With 50 requests per period, i runs 1..50 and starts 50 position threads, plus listing
     * threads at i = 5, 10, ..., 50, that is 10. With a 3-second sleep each, that gives about 16.7
     * position requests and 3.3 listing requests per second. Counters are not reset here, so
     * totals keep adding up across runs.
     */
    private void iniciarTest() {
        generacion++;
        startStop=true;
        for (int i = 1; i < peticionesPorPeriodo+1; i++) {
            testActualizarPosicion();
            if(i%5==0) {
                testListadoParadas();
            }
        }
    }

    /**
     * Widgets must be looked up before actualizarContadores starts, because the refresh thread
     * writes to them from its first tick.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        BeanTest.setActivate(false);
        setContentView(R.layout.test_carga_web_service);
        txtKO = (TextView) findViewById(R.id.txtKO);
        txtOK = (TextView) findViewById(R.id.txtOK);
        txtPeticionesPeriodo = (TextView) findViewById(R.id.txtPeticionesPeriodo);
        txtPeriodo = (TextView) findViewById(R.id.txtPeriodo);
        txtTotalPeticiones = (TextView) findViewById(R.id.txtTotalPeticiones);
        txtKOposicion = (TextView) findViewById(R.id.txtKOposicion);
        txtOKposicion = (TextView) findViewById(R.id.txtOKposicion);
        txtPeticionesPosicion = (TextView) findViewById(R.id.txtPeticionesPosicion);
        txtPeridodoPosicion = (TextView) findViewById(R.id.txtPeridodoPosicion);
        txtTotalPosicion = (TextView) findViewById(R.id.txtTotalPosicion);
        txtPorcentParadasKO = (TextView) findViewById(R.id.txtPorcentParadasKO);
        txtPorcentPosicionKO = (TextView) findViewById(R.id.txtPorcentPosicionKO);
        btnStart = (Button) findViewById(R.id.btnStart);
        btnStop = (Button) findViewById(R.id.btnStop);
        btnReset = (Button) findViewById(R.id.btnReset);
        btnAceptar = (Button) findViewById(R.id.btnAceptar);
        btnStart.setOnClickListener(this);
        btnStop.setOnClickListener(this);
        btnReset.setOnClickListener(this);
        btnAceptar.setOnClickListener(this);
        edTxtPassword = (EditText) findViewById(R.id.edTxtPassword);
        actualizarContadores();
        rdBtCisco = (RadioButton) findViewById(R.id.rdBtCisco);
        rdBtJazztel = (RadioButton) findViewById(R.id.rdBtJazztel);
        // The initial selection is made before the change listener is attached, so restoring the
        // saved state does not write it back through BeanTest.
        selectRadioButton();
        rdGServidores = (RadioGroup) findViewById(R.id.rdGServidores);
        // Changing the server also needs the key; with a wrong key the selection is reverted to
        // what BeanTest holds.
        rdGServidores.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        String pass = edTxtPassword.getText().toString();
                        if (pass.equals("0331969")) {
                            switch (checkedId) {
                                case R.id.rdBtCisco:
                                    serverSeleccionado = "203.0.113.10";
                                    break;
                                case R.id.rdBtJazztel:
                                    serverSeleccionado = "203.0.113.10";
                                    break;
                                // When no known button is checked, the fleet code chooses the
                                // server; fleet codes other than 99 and 98 keep the previous
                                // value.
                                default:
                                    if (BeanFlota.getCodFlota() == 99) {
                                        serverSeleccionado = "203.0.113.10";
                                    } else {
                                        if (BeanFlota.getCodFlota() == 98) {
                                            serverSeleccionado = "203.0.113.10";
                                        }
                                    }
                                    break;
                            }
                            BeanTest.setTest(serverSeleccionado);
                        } else {
                            selectRadioButton();
                        }
                    }
                });
    }

    /**
     * Stops the worker loops after their current sleep and interrupts the refresh thread at once,
     * so it does not keep posting to a destroyed screen.
     */
    @Override
    protected void onDestroy() {
        startStop=false;
        if (hiloContadores != null) {
            hiloContadores.interrupt();
        }
        super.onDestroy();
    }

    /**
     * Checks the button that matches the stored BeanTest value; an empty value falls back to the
     * fleet code (99 checks one button, 98 the other, anything else checks none).
     */
    private void selectRadioButton() {
        if (BeanTest.getTest().equals("")) {
            if (BeanFlota.getCodFlota() == 99) {
                rdBtJazztel.setChecked(true);
            } else {
                if (BeanFlota.getCodFlota() == 98) {
                    rdBtCisco.setChecked(true);
                }
            }

        } else {
            if (BeanTest.getTest().equals("203.0.113.10")) {
                rdBtJazztel.setChecked(true);
            } else {
                if (BeanTest.getTest().equals("203.0.113.10")) {
                    rdBtCisco.setChecked(true);
                }
            }
        }
    }

    /**
     * Only one refresh thread should run, so any earlier one is interrupted; the interrupt ends
     * its sleep and makes it return.
     */
    private void actualizarContadores() {
        if (hiloContadores != null) {
            hiloContadores.interrupt();
        }
        // The Handler binds to the looper of the calling thread; both callers run on the main
        // thread, so the posted updates may touch the views.
        final Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            private long startTime = System.currentTimeMillis();

            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        // Four refreshes per second; the sleep is where an interrupt is caught and
                        // the thread ends.
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                    handler.post(new Runnable() {
                        public void run() {
                            txtKO.setText("" + peticionesKO);
                            txtOK.setText("" + peticionesOK);
                            txtPeticionesPeriodo.setText("" + peticionesPorPeriodoPosicion);
                            txtPeriodo.setText("" + periodo);
                            txtTotalPeticiones.setText("" + totalPeticiones);
                            Log.w(TAG," test Paradas refrescar ui");
                            txtKOposicion.setText("" + peticionesActualizarPosicionKO);
                            txtOKposicion.setText("" + peticionesActualizarPosicionOK);
                            txtPeticionesPosicion.setText("" + peticionesPorPeriodo);
                            txtPeridodoPosicion.setText("" + periodo);
                            txtTotalPosicion.setText("" + totalActualizarPoscionPeticiones);
                            try {
                                // Failure rate in percent, shown with three decimals: for 3
                                // failures out of 40 listing requests, 300 / 40 gives 7.500.
                                porcentParadasKO = ((float)(peticionesKO * 100 )/totalPeticiones);
                                porcentPosicionKO = ((float)(peticionesActualizarPosicionKO * 100)/totalActualizarPoscionPeticiones);
                            } catch (Exception e) {
                            }
                            txtPorcentParadasKO.setText("" + String.format("%.3f",porcentParadasKO));
                            txtPorcentPosicionKO.setText("" + String.format("%.3f",porcentPosicionKO));
                        }
                    });
                }
            }
        };

        Thread mythread = new Thread(runnable);
        hiloContadores = mythread;
        mythread.start();
    }
    /**
     * Starts one worker thread that calls the position update every periodo seconds until Stop or
     * a newer run.
     */
    private void testActualizarPosicion() {
        Log.w(TAG, " test ActualizarPosicion ");
        // Captured now so the thread can compare it with the live field and tell whether a newer
        // run has begun.
        final int miGeneracion = generacion;

        Runnable runnable = new Runnable() {
            private long startTime = System.currentTimeMillis();

            public void run() {
                while (startStop && miGeneracion == generacion) {
                    try {
                        Thread.sleep(periodo * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Rechecked after the sleep, because a new Start may have happened while the
                    // thread was sleeping.
                    if (miGeneracion != generacion) {
                        break;
                    }
                    List<Parada> paradas = new ArrayList<Parada>();
                    Map<String, Object> respuestaMap = getCoreConnector().actualizarPosicion(true);
                    String respuesta = (String)respuestaMap.get("RET");
                    String estado = (String)respuestaMap.get("ESTADO");
                    String tiempoRefresco = (String)respuestaMap.get("TIEMPOREFRESCO");
                    Log.w(TAG, "respuesta actualizar: " + respuesta + estado + tiempoRefresco
                    );
                    // Many workers update the same counters, so the increments run under the
                    // activity's monitor to avoid lost counts.
                    synchronized (TestCargaWebService.this) {
                        // A reply counts as OK only when RET, ESTADO and TIEMPOREFRESCO are all
                        // present and the refresh time equals "3"; any other reply, including a
                        // missing key, counts as KO.
                        if (respuesta != null && estado != null && tiempoRefresco != null && tiempoRefresco.equals("3")) {
                            peticionesActualizarPosicionOK++;
                        } else {
                            peticionesActualizarPosicionKO++;
                        }
                        totalActualizarPoscionPeticiones++;
                    }
                }
            }
        };

        Thread mythread = new Thread(runnable);
        mythread.start();
    }

    /**
     * Same loop as the position worker, but it calls the stop listing and counts into peticionesOK
     * and peticionesKO.
     */
    private void testListadoParadas() {
        Log.w(TAG," test Paradas testListadoParadas");
        final int miGeneracion = generacion;
        Runnable runnable = new Runnable() {
            private long startTime = System.currentTimeMillis();

            public void run() {
                while (startStop && miGeneracion == generacion) {
                    try {
                        Thread.sleep(periodo*1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (miGeneracion != generacion) {
                        break;
                    }
                    List<Parada> paradas = new ArrayList<Parada>();
                    Map<String, Object> respuestaMap = getCoreConnector().listaParadas();
                    List<Map<String, Object>> paradasMap = (List<Map<String, Object>>)respuestaMap.get("PARADA");
                    // Success needs a PARADA list together with RET equal to "OK"; each entry is
                    // then wrapped in a Parada object.
                    if (paradasMap != null && respuestaMap.get("RET").equals("OK")) {
                        synchronized (TestCargaWebService.this) { peticionesOK++; }
                        for (Map<String, Object> parada : paradasMap) {
                            paradas.add(new Parada(parada));
                        }
                    } else {
                        synchronized (TestCargaWebService.this) { peticionesKO++; }
                    }
                    // The total grows for every attempt, OK or KO, so it is the denominator of the
                    // percentage on screen.
                    synchronized (TestCargaWebService.this) { totalPeticiones++; }
                }
            }
        };
        Thread mythread = new Thread(runnable);
        mythread.start();
    }
    /**
     * One-shot stop listing on an AsyncTask worker thread: it counts the result, logs each stop's
     * name and taxi count, and then calls hideDialog and endTask on the UI thread.
     */
    public class RecargarParadasTask extends AsyncTask<String, String, String> {
        List<Parada> paradas;
        private int firstPosition;

        private void testActualizarPosicion() {
        }

        @Override
        protected String doInBackground(String... arg0) {
            paradas = new ArrayList<Parada>();
            Map<String, Object> respuestaMap = getCoreConnector().listaParadas();
            List<Map<String, Object>> paradasMap = (List<Map<String, Object>>)respuestaMap.get("PARADA");
            if (paradasMap != null && respuestaMap.get("RET").equals("OK")) {
                peticionesOK++;
                for (Map<String, Object> parada : paradasMap) {
                    paradas.add(new Parada(parada));
                    Log.i("Paradas", "Parada " + paradas.get(paradas.size() - 1).getDescripcion() + " " + paradas.get(paradas.size() - 1).getNumeroTaxis());
                }
            } else {
                peticionesKO++;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            for (Parada parada : paradas) {

            }

            hideDialog();
            endTask();
        }
    }

    /**
     * One stop from the listing response. Identity and counts are kept as strings, coordinates
     * come from getManualLocation, and the distance is measured in metres to lugarActual.
     */
    public class Parada implements Comparable<Parada>{
        private String id;
        private String descripcion;
        private String numeroTaxis;
        private String numeroPreReservas;
        private Double latitud;
        private Double longitud;
        private double distanceToMe;
        private int ordenDistancia;

        public Parada(String id, String descripcion, String numeroTaxis, String numeroPreReservas){
            this.id = id;
            this.descripcion =  descripcion;
            this.numeroTaxis = numeroTaxis;
            this.numeroPreReservas = numeroPreReservas;
        }

        /**
         * IDPARADA must be present because toString is called on it directly; a missing NOMBRE or
         * NUMTAXIS becomes "NO INFORMADO", and a missing PRERESERVAS becomes an empty string.
         */
        public Parada(Map<String, Object> parada) {
            this(parada.get("IDPARADA").toString(),
                    parada.get("NOMBRE") == null ? "NO INFORMADO" : parada.get("NOMBRE").toString(),
                    parada.get("NUMTAXIS") == null ? "NO INFORMADO": parada.get("NUMTAXIS").toString(),
                    parada.get("PRERESERVAS") == null ? "" : parada.get("PRERESERVAS").toString());
        }
        /**
         * Advances the shared orden before the lookup, so the first stop gets pair 1, the second
         * gets pair 2, and so on. Element 0 is stored as longitude and element 1 as latitude.
         */
        private void setearLongitudLatiud() {
            orden++;
            double[] location = getManualLocation(orden);
            setLongitud(location[0]);
            setLatitud(location[1]);
        }
        /**
         * Location.distanceTo returns metres; latitude and longitude must already be set, because
         * the Double getters are unboxed here.
         */
        private void calcularDistanceToME() {
            Location locationParada = new Location("parada");
            locationParada.setLatitude(getLatitud());
            locationParada.setLongitude(getLongitud());
            double distanceToMe = lugarActual.distanceTo(locationParada);
            this.setDistanceToMe(distanceToMe);
            Log.d("Paradas", "la distancia a nosostros de " + getDescripcion() + " es de: " + distanceToMe);

        }
        public String getId() {
            return id;
        }

        public String getDescripcion() {
            return descripcion;
        }

        public String getNumeroTaxis() {
            return numeroTaxis;
        }

        public String getPreReservas() {
            return numeroPreReservas;
        }

        public Double getLatitud() {
            return latitud;
        }

        public void setLatitud(Double latitud) {
            this.latitud = latitud;
        }

        public Double getLongitud() {
            return longitud;
        }

        public void setLongitud(Double longitud) {
            this.longitud = longitud;
        }

        public double getDistanceToMe() {
            return distanceToMe;
        }

        public void setDistanceToMe(double distanceToMe) {
            this.distanceToMe = distanceToMe;
        }

        public int getOrdenDistancia() {
            return ordenDistancia;
        }

        public void setOrdenDistancia(int ordenDistancia) {
            this.ordenDistancia = ordenDistancia;
        }

        /**
         * Orders stops by their descriptions with String.compareTo, which is case-sensitive and
         * does not use distance.
         */
        @Override
        public int compareTo(Parada another) {
            boolean ordenDistancia = getAplicacion().isDebug();
            int comparador = getDescripcion().compareTo(another.getDescripcion());
            return comparador;
        }
    }
    /**
     * Maps an order number to a fixed coordinate pair: 0 gives null, 1 to 28 each have their own
     * pair, and any other value falls back to the pair used for 1.
     */
    public double[] getManualLocation(int orden) {
        double[] location;
        switch (orden) {
            case 0:
                location = null;
                break;
            case 1:
                location = new double[]{2.200634,  41.410093};
                break;
            case 2:
                location = new double[]{2.200166,  41.410475};
                break;
            case 3:
                location = new double[]{2.199871,  41.410640};
                break;
            case 4:
                location = new double[]{2.199409,  41.411007};
                break;
            case 5:
                location = new double[]{2.199004,  41.411305};
                break;
            case 6:
                location = new double[]{2.198809,  41.411449};
                break;
            case 7:
                location = new double[]{2.198636,  41.411575};
                break;
            case 8:
                location = new double[]{2.198493,  41.411676};
                break;
            case 9:
                location = new double[]{2.198470,  41.411696};
                break;
            case 10:
                location = new double[]{2.198337,  41.411790};
                break;
            case 11:
                location = new double[]{2.198182,  41.411895};
                break;
            case 12:
                location = new double[]{2.198041,  41.412002};
                break;
            case 13:
                location = new double[]{2.197060,  41.411845};
                break;
            case 14:
                location = new double[]{2.198218,  41.409116};
                break;
            case 15:
                location = new double[]{2.197574,  41.409060};
                break;
            case 16:
                location = new double[]{1.828815,  41.567328};
                break;

            case 17:
                location = new double[]{1.728188,  41.213788};
                break;
            case 18:
                location = new double[]{1.730838,  41.221224};
                break;
            case 19:
                location = new double[]{1.705003,  41.209086};
                break;
            case 20:
                location = new double[]{1.716161,  41.229294};
                break;
            case 21:
                location = new double[]{1.730452,  41.220595};
                break;
            case 22:
                location = new double[]{1.722550,  41.222959};
                break;
            case 23:
                location = new double[]{1.715394,  41.226139};
                break;
            case 24:
                location = new double[]{2.216741,  41.453367};
                break;
            case 25:
                location = new double[]{2.217576,  41.451374};
                break;
            case 26:
                location = new double[]{2.27230712,41.463243278};
                break;
            case 27:
                location = new double[]{2.271766525532497,  41.46320794882577};
                break;
            case 28:
                location = new double[]{2.2715841353194843, 41.46283408837273};
                break;

            default:
                location = new double[]{2.200634,  41.410093};
                break;
        }
        return location;

    }

}
