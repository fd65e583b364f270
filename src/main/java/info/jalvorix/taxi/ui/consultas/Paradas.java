/*
 * Lists taxi stops with their taxi count and pre-booking figures, and lets the driver open the
 * taxis of a stop. onStart creates an empty adapter. onResume, the order button, returns from
 * child screens, and location changes more than seven seconds after the last load all go through
 * recargarListView, which starts a RecargarParadasTask. The task fetches the stop list from the
 * core connector off the main thread, wraps each map in a Parada, and hands the list to the
 * adapter on the main thread. The sort order, alphabetical or by distance, lives in preferences
 * and is re-read by the order button and by the comparator. Parada reads the activity fields
 * lugarActual and ordenParada while it is being constructed.
 */
package info.jalvorix.taxi.ui.consultas;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.ui.BaseActivity;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.http.ParametrosComunicaciones;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Paradas extends BaseActivity implements ParametrosComunicaciones {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The location is captured here and refreshed on location changes. If it is null,
        // setParadas does not sort and Parada computes no distance.
        lugarActual = getAplicacion().getLocation();

        // A missing or empty order preference is written back as ALFABETICO, so the later reads in
        // colocarBackGround and onClick find a value.
        ordenParada = getAplicacion().getPreferencias().getOrdenParadas();
        if(ordenParada == null || ordenParada.equals("")){
            ordenParada = ALFABETICO;
            getAplicacion().getPreferencias().setOrdenParadas(ALFABETICO);
        }
        setContentView(R.layout.paradas);

        configureDisplay();

        configureButtons();

        configureEffects();
    }

    /**
     * Backs the list with its own copy of the stops. setParadas replaces the contents in place, so
     * the ListView keeps the same adapter object.
     */
    class AdaptadorParadas extends BaseAdapter {

        private Activity context;
        private List<Parada> paradas = null;

        AdaptadorParadas(Activity context) {
            super();
            this.context = context;
            paradas = new ArrayList<Parada>();
        }

        public int getCount() {
            return getParadas().size();
        }

        public Object getItem(int position) {
            return getParadas().get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final View item;

            // A recycled row keeps its previous background, text colours and click listener until
            // they are overwritten below.
            if (convertView != null) {
                item = convertView;
            } else {
                LayoutInflater inflater = context.getLayoutInflater();
                item = inflater.inflate(R.layout.listitem_parada, null);
            }

            // A position past the end of the list gets a blank black row instead of stop data.
            if (position < getParadas().size()) {
                // Rows alternate by position: row 0 is dark grey, row 1 black, row 2 dark grey
                // again.
                if (position % 2 == 0) {
                    item.setBackgroundColor(Color.DKGRAY);
                } else {
                    item.setBackgroundColor(Color.BLACK);
                }

                TextView lblDescripcion = (TextView) item.findViewById(R.id.parada_nombre);
                lblDescripcion.setText(getParadas().get(position).getDescripcion());

                TextView lblNumeroTaxis = (TextView) item.findViewById(R.id.parada_taxis);
                lblNumeroTaxis.setText(getParadas().get(position).getNumeroTaxis());

                try {
                // Green marks the stop the taxi currently holds. If the lookup throws, the text
                // colour is set to white.
                if(getEstadoTaxiController().getParada().equals(getParadas().get(position).getDescripcion())){
                    lblDescripcion.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                }else {
                    lblDescripcion.setTextColor(getResources().getColor(android.R.color.white));
                }
                }catch (Exception e){
                    lblDescripcion.setTextColor(getResources().getColor(android.R.color.white));
                }

                // The pre-booking count is wrapped in an HTML font tag and shown in cyan. A count
                // missing from the server arrives here as "P".
                TextView lblPreReservas = (TextView) item.findViewById(R.id.parada_prereservas);
                lblPreReservas.setText(Html.fromHtml("<font color=\"#00FFFF\">"+getParadas().get(position)
                        .getPreReservas() +"</font>"));

                // The Abo and Mono counts are filled only when the application reports debug mode.
                // Otherwise those views keep whatever the layout or a recycled row holds.
                if (getAplicacion().isDebug()){
                    TextView lblAbonado = (TextView) item.findViewById(R.id.parada_prereservas_abo);
                    lblAbonado.setText(Html.fromHtml("<font color=\"#FF0000\">"+getParadas().get(position).getNumeroPreReservasAbo()+"</font>"));

                    TextView lblMono = (TextView) item.findViewById(R.id.parada_prereservas_mono);
                    lblMono.setText(Html.fromHtml("<font color=\"#FF8C00\">"+getParadas().get(position).getNumeroPreReservasMono()+"</font>"));
                }

                // The tag carries the row position for onClick. Only stops whose taxi count text
                // is not "0" get a listener, so "NO INFORMADO" stays tappable while "0" does not.
                item.setTag(Integer.valueOf(position));
                if (!getParadas().get(position).getNumeroTaxis().equals("0")) {
                    item.setOnClickListener(Paradas.this);
                } else {
                    item.setOnClickListener(null);
                }
            } else {
                item.setBackgroundColor(Color.BLACK);

                TextView lblDescripcion = (TextView) item.findViewById(R.id.parada_nombre);
                lblDescripcion.setText("");

                TextView lblNumeroTaxis = (TextView) item.findViewById(R.id.parada_taxis);
                lblNumeroTaxis.setText("");

                TextView lblPreReservas = (TextView) item.findViewById(R.id.parada_prereservas);
                lblPreReservas.setText("");
            }

            return item;
        }

        public void setParadas(List<Parada> paradas) {
            // Sorts with Parada.compareTo only when a location was known; otherwise the server
            // order is kept. The caller's list is sorted in place before it is copied.
            if(lugarActual!=null){
                Collections.sort(paradas);
            }
            this.paradas.clear();
            this.paradas.addAll(paradas);
            notifyDataSetChanged();
        }

        public List<Parada> getParadas() {
            return this.paradas;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the front, including the first start, after onStart has
        // installed a fresh adapter.
        recargarListView();
    }

    /**
     * Re-reads the preference and picks the button image. Any value other than ALFABETICO shows
     * the route-order image.
     */
    private void colocarBackGround() {
        ordenParada = getAplicacion().getPreferencias().getOrdenParadas();
        if (ordenParada.equals(ALFABETICO)) {
            btnOrden.setBackground(getResources().getDrawable(
                    R.drawable.orden_abc));
        } else {
            btnOrden.setBackground(getResources().getDrawable(
                    R.drawable.orden_ruta));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnOrden:
                // DISTANCIA always toggles to ALFABETICO. Switching to DISTANCIA happens only when
                // locationWS is set; otherwise the order stays unchanged and the list is just
                // reloaded.
                ordenParada = getAplicacion().getPreferencias().getOrdenParadas();
                if (ordenParada.equals(DISTANCIA)) {
                    getAplicacion().getPreferencias().setOrdenParadas(ALFABETICO);
                    ordenParada = ALFABETICO;
                } else {
                    if (locationWS) {
                        getAplicacion().getPreferencias().setOrdenParadas(DISTANCIA);
                        ordenParada = DISTANCIA;
                    }
                }
                recargarListView();
                break;
            case R.id.btnVolver:
                setResult(RESULT_OK);
                finish();
                break;
            default:
                // Any other click comes from a stop row, whose tag is its position. The bounds
                // check ignores a position the adapter no longer holds.
                int position = (Integer) v.getTag();
                if (position < adaptador.getParadas().size()) {
                    Parada parada = adaptador.getParadas().get(position);
                    Intent i = new Intent(this, TaxisParada.class);
                    i.putExtra(TaxisParada.ID_PARADA, parada.getId());
                    i.putExtra(TaxisParada.DESCRIPCION_PARADA, parada.getDescripcion());
                    // The same intent becomes this screen's result and is launched for
                    // TaxisParada, carrying the stop id and name.
                    setResult(RESULT_OK, i);
                    startActivityForResult(i, INTENT_TAXIS_PARADA);
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A new adapter is created on every start, so after a stop and restart the list is empty
        // until the reload from onResume finishes.
        configureAdapter();
    }

    private void configureAdapter() {
        adaptador = new AdaptadorParadas(this);
        ListView lstOpciones = (ListView) findViewById(R.id.lstOpciones);
        lstOpciones.setAdapter(adaptador);
        lstOpciones.setClickable(true);

        lstOpciones.setFastScrollEnabled(true);

        // Counts as a load for the seven-second limit in cambioUbicacion, even though no data has
        // been fetched yet.
        ultimaActualizacion = System.currentTimeMillis();
    }

    /**
     * Construction, on the main thread, updates the order button image. The first visible row is
     * saved before the fetch and restored after it.
     */
    public class RecargarParadasTask extends AsyncTask<String, String, String> {

        private ListView lstOpciones;
        private int firstPosition;

        private List<Parada> paradas;

        public RecargarParadasTask() {
            colocarBackGround();
        }

        @Override
        protected void onPreExecute() {
            lstOpciones = (ListView) findViewById(R.id.lstOpciones);
            firstPosition = lstOpciones.getFirstVisiblePosition();
        }

        @Override
        protected String doInBackground(String... progress) {
            paradas = new ArrayList<Parada>();

            // Runs on the background thread. The stop list is built only when a PARADA list is
            // present and RET equals "OK"; otherwise an empty list is handed on and the view is
            // cleared.
            Map<String, Object> respuestaMap = getCoreConnector().listaParadas();
            List<Map<String, Object>> paradasMap = (List<Map<String, Object>>) respuestaMap.get("PARADA");

            if (paradasMap != null && respuestaMap.get("RET").equals("OK")) {
                for (Map<String, Object> m : paradasMap) {
                    // Each Parada constructor reads ordenParada and lugarActual and may set
                    // locationWS, all from this background thread.
                    paradas.add(new Parada(m));
                    Log.i("Paradas", "Parada "  + paradas.get(paradas.size()-1).getDescripcion() +" "+ paradas.get(paradas.size()-1).getNumeroTaxis());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The adapter is reattached if the list has none, and then refilled. The saved row is
            // capped at the new count: for example, a saved position of 12 with 8 stops selects 8.
            if (lstOpciones.getAdapter() == null) {
                lstOpciones.setAdapter(adaptador);
            }
            adaptador.setParadas(paradas);
            lstOpciones.invalidate();
            lstOpciones.setSelection(Math.min(firstPosition, adaptador.getCount()));

            ultimaActualizacion = System.currentTimeMillis();

            // Closes any progress dialog and marks the task as finished, so recargarListView can
            // start the next one.
            hideDialog();
            endTask();
        }
    }



    private void recargarListView() {
        // Only one reload runs at a time. A request made while one is running is dropped, not
        // queued.
        if (!isRunningTask()) {
            runTask(new RecargarParadasTask());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Whichever child screen returned, the taxi state is checked first: the screen either
        // leaves or accepts a pending service. The list is reloaded in every case.
        if (getEstadoTaxiController().salirActivity()) {
            setResult(RESULT_OK);
            finish();
        } else if (getServicio() != null) {
            aceptarServicio();
        }

        recargarListView();
    }

    @Override
    protected String getUrlAyuda() {
        return "paradas";
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen with RESULT_OK and reports the key as not handled. Other keys go
        // to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK);
            finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void actualizarEstado() {
        // When the taxi state asks to leave, the screen closes with RESULT_OK; otherwise only the
        // header and footer are refreshed.
        if (getEstadoTaxiController().salirActivity()) {
            setResult(RESULT_OK);
            finish();
        } else {
            configureCabeceraPie();
        }
    }

    @Override
    public void cambioUbicacion() {
        super.cambioUbicacion();
        lugarActual = getAplicacion().getLocation();

        // lugarActual is updated on every change, but the list reloads only when more than
        // TIME_REFRESH has passed since the last load. For example, at 6500 ms nothing happens,
        // while at 7200 ms it reloads.
        if ((System.currentTimeMillis() - ultimaActualizacion) > Paradas.TIME_REFRESH) {
            recargarListView();
        }
    }

    @Override
    public void aceptarServicio() {
        // RESULT_FIRST_USER (1) differs from the RESULT_OK (-1) used by the back and return exits.
        setResult(RESULT_FIRST_USER);
        finish();
    }

    @Override
    public void aceptarParada() {
        // Uses the same RESULT_FIRST_USER exit as aceptarServicio.
        setResult(RESULT_FIRST_USER);
        finish();
    }

    @Override
    public void cambioEstadoTaximetro() {
        setResult(RESULT_FIRST_USER);
        finish();
    }

    private void configureDisplay() {
        configureCabeceraPie();
    }

    private void configureButtons() {
        findViewById(R.id.btnVolver).setOnClickListener(this);
        btnOrden = (Button) findViewById(R.id.btnOrden);
        btnOrden.setOnClickListener(this);
        configureBackBtnOrden();
    }

    /**
     * Only refreshes the cached order. The button image is set later, by colocarBackGround, when a
     * reload task is created.
     */
    private void configureBackBtnOrden() {
        ordenParada = getAplicacion().getPreferencias().getOrdenParadas();
    }

    private void configureEffects() {
        getActivityController().buttonEffect(findViewById(R.id.btnVolver));
        getActivityController().buttonEffect(findViewById(R.id.btnOrden));
    }

    private AdaptadorParadas adaptador;
    private long ultimaActualizacion;
    /**
     * Minimum gap, in milliseconds, between reloads triggered by location changes.
     */
    private static final long TIME_REFRESH = 7000;

    /**
     * Request code for TaxisParada. onActivityResult does not check it.
     */
    private static final int INTENT_TAXIS_PARADA = 0;

    private final String ALFABETICO = "ALFABETICO";
    private final String DISTANCIA = "DISTANCIA";
    private Button btnOrden;
    private String ordenParada;

    private Location lugarActual;

    /**
     * Set by each Parada whose coordinates parse and cleared by one whose parse fails. Stops
     * without both coordinate strings leave it untouched, so after a load it reflects the last
     * stop that had both.
     */
    private boolean locationWS = false;

    /**
     * One row of the list, built from a server map. It sorts by distance or by name, depending on
     * the stored preference.
     */
    class Parada implements Comparable<Parada> {
        private String id;
        private String descripcion;
        private String numeroTaxis;
        private String numeroPreReservas;
        private String numeroPreReservasAbo;
        private String numeroPreReservasMono;


        private Double latitud;
        private Double longitud;

        /**
         * Metres from lugarActual, as given by Location.distanceTo. It stays 0 unless DISTANCIA
         * order and a location were both present at construction.
         */
        private double distanceToMe;
        private int ordenDistancia;

        public Parada(String id, String descripcion, String numeroTaxis,
                      String numeroPreReservas,
                      String numeroPreReservasAbo, String numeroPreReservasMono,
                      String latitud, String longitud
        ) {
            super();
            this.id = id;
            this.descripcion = descripcion;
            this.numeroTaxis = numeroTaxis;
            this.numeroPreReservas = numeroPreReservas;
            // An empty pre-booking count is stored as "P".
            if(numeroPreReservas.equals("")){
                this.numeroPreReservas = "P";
            }
            this.numeroPreReservasAbo = numeroPreReservasAbo;
            this.numeroPreReservasMono = numeroPreReservasMono;

            // Coordinates are parsed only when both are present. distanceToMe is computed only in
            // DISTANCIA order with a known location; otherwise it stays 0.
            if ((!latitud.equals("") && !longitud.equals(""))) {
                try {
                    this.latitud = Double.parseDouble(latitud);
                    this.longitud = Double.parseDouble(longitud);
                    if(ordenParada.equals(DISTANCIA) && lugarActual != null){
                        setearLongitudLatiud(this.latitud, this.longitud);
                        calcularDistanceToME();
                    }
                    locationWS = true;
                } catch (Exception e) {
                    Log.e("Parada", "error al convertir latitud o longitud");
                    this.latitud = 0.0;
                    this.longitud = 0.0;
                    locationWS = false;
                }
            }

        }

        // Uses the fixed test positions from getManualLocation instead of the given coordinates
        private void setearLongitudLatiudPruebas(double latitud, double longitud) {
            orden++;
            double[] location = getManualLocation(orden);
            setLongitud(location[0]);
            setLatitud(location[1]);
        }
 
        /**
         * Stores the parsed coordinates through the setters before calcularDistanceToME reads them
         * back.
         */
        private void setearLongitudLatiud(double latitud, double longitud) {
            setLongitud(longitud);
            setLatitud(latitud);
        }

        /**
         * Needs lugarActual to be non-null, which the constructor checks before calling it.
         */
        private void calcularDistanceToME() {
            Location parada = new Location("parada");
            parada.setLatitude(getLatitud());
            parada.setLongitude(getLongitud());
            double distanceToMe = lugarActual.distanceTo(parada);
            setDistanceToMe(distanceToMe);
            Log.d("Paradas", "la distancia a nosostros de "+ getDescripcion()+ " es de: " + distanceToMe);
        }

        /**
         * Maps server keys onto the main constructor. IDPARADA must be present. A missing NOMBRE
         * or NUMTAXIS becomes "NO INFORMADO", and a missing count or coordinate becomes an empty
         * string, which the main constructor turns into "P" or treats as no position.
         */
        public Parada(Map<String, Object> parada) {
            this(parada.get("IDPARADA").toString(),
                    parada.get("NOMBRE") == null ? "NO INFORMADO"
                            : parada.get("NOMBRE").toString(),
                    parada.get("NUMTAXIS") == null ? "NO INFORMADO"
                            : parada.get("NUMTAXIS").toString(),
                    parada.get("PRERESERVAS") == null ? ""
                            : parada.get("PRERESERVAS").toString(),
                    parada.get("PRERESERVASABO") == null ? ""
                            : parada.get("PRERESERVASABO").toString(),
                    parada.get("PRERESERVASMONO") == null ? ""
                            : parada.get("PRERESERVASMONO").toString(),
                    parada.get("LATITUD") == null ? ""
                            : parada.get("LATITUD").toString(),
                    parada.get("LONGITUD") == null ? ""
                            : parada.get("LONGITUD").toString()

            );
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

        public String getNumeroPreReservasAbo() {
            return numeroPreReservasAbo;
        }

        public void setNumeroPreReservasAbo(String numeroPreReservasAbo) {
            this.numeroPreReservasAbo = numeroPreReservasAbo;
        }

        public String getNumeroPreReservasMono() {
            return numeroPreReservasMono;
        }

        public void setNumeroPreReservasMono(String numeroPreReservasMono) {
            this.numeroPreReservasMono = numeroPreReservasMono;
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
         * Re-reads the preference on every comparison. A null, empty or DISTANCIA value compares
         * distances truncated to whole metres: 120.7 against 45.2 gives 75, so the nearer stop
         * sorts first. Any other value compares names, and stops with no computed distance all
         * count as 0.
         */
        @Override
        public int compareTo(Parada another) {
            ordenParada = getAplicacion().getPreferencias().getOrdenParadas();
            int comparador;
            if(ordenParada == null || ordenParada.equals("") || ordenParada.equals(DISTANCIA)){
                comparador = (int) (this.getDistanceToMe() - another.getDistanceToMe());
            }else{
                comparador = this.getDescripcion().compareTo(another.getDescripcion());
            }
            return comparador;
        }
    }

    /**
     * Index into the table of test positions.
     */
    private int orden;

    /**
     * Returns a fixed pair of values for 1 to 28 and null for 0. Any other value, including a
     * negative one, gets the pair from case 1.
     */
    public double[] getManualLocation(int orden) {
        double[] location;
        switch (orden) {
            case 0:
                location = null;
                break;
            case 1:
                location = new double[]{2.200634, 41.410093};
                break;
            case 2:
                location = new double[]{2.200166, 41.410475};
                break;
            case 3:
                location = new double[]{2.199871, 41.410640};
                break;
            case 4:
                location = new double[]{2.199409, 41.411007};
                break;
            case 5:
                location = new double[]{2.199004, 41.411305};
                break;
            case 6:
                location = new double[]{2.198809, 41.411449};
                break;
            case 7:
                location = new double[]{2.198636, 41.411575};
                break;
            case 8:
                location = new double[]{2.198493, 41.411676};
                break;
            case 9:
                location = new double[]{2.198470, 41.411696};
                break;
            case 10:
                location = new double[]{2.198337, 41.411790};
                break;
            case 11:
                location = new double[]{2.198182, 41.411895};
                break;
            case 12:
                location = new double[]{2.198041, 41.412002};
                break;
            case 13:
                location = new double[]{2.19706, 41.411845};
                break;
            case 14:
                location = new double[]{2.198218, 41.409116};
                break;
            case 15:
                location = new double[]{2.197574, 41.409060};
                break;
            case 16:
                location = new double[]{1.828815, 41.567328};
                break;
            case 17:
                location = new double[]{1.728188, 41.213788};
                break;
            case 18:
                location = new double[]{1.730838, 41.221224};
                break;
            case 19:
                location = new double[]{1.705003, 41.209086};
                break;
            case 20:
                location = new double[]{1.716161, 41.229294};
                break;
            case 21:
                location = new double[]{1.730452, 41.220595};
                break;
            case 22:
                location = new double[]{1.722550, 41.222959};
                break;
            case 23:
                location = new double[]{1.715394, 41.226139};
                break;
            case 24:
                location = new double[]{2.216741, 41.453367};
                break;
            case 25:
                location = new double[]{2.217576, 41.451374};
                break;
            case 26:
                location = new double[]{2.272307120000000, 41.463243278};
                break;
            case 27:
                location = new double[]{2.271766525532497, 41.463207948825770};
                break;
            case 28:
                location = new double[]{2.2715841353194843, 41.462834088372730};
                break;
            default:
                location = new double[]{2.200634, 41.410093};
        }

        return location;
    }
}
