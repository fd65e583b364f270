/*
 * Shows a confirmation screen for accepting the pre-booking held in BeanPendienteCliente, with a
 * pickup distance, requirements, subscriber number and credit flag in the subtitle. On creation it
 * geocodes the pickup street and measures the straight-line distance from the device's current
 * location. It then starts a background task that asks DistanciaARecogida for a route distance and
 * rewrites the subtitle with whichever distance it has. Accepting runs a second background task
 * that accepts the pending id through the core connector; "OK" finishes with RESULT_FIRST_USER,
 * and anything else shows an error notice. Disconnection, a sanction, a street-hail service or a
 * missing pre-booking close the screen with RESULT_CANCELED.
 */
package info.jalvorix.taxi.ui.servicio;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.business.EstadoTaxiController;
import info.jalvorix.taxi.persist.BeanEstado;
import info.jalvorix.taxi.persist.BeanPendienteCliente;
import info.jalvorix.taxi.ui.consultas.PreReserva;
import info.jalvorix.taxi.ui.util.AceptarCancelar;
import info.jalvorix.taxi.util.UtilDateLogs;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.maps.DistanciaARecogida;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

public class AceptarPreReserva extends AceptarCancelar {

    /**
     * Holds the value getLocationFromAddress returns in onCreate; configure only turns it into
     * text when it is greater than zero.
     */
    private double distancia = 0;
    private CharSequence aviso = "";
    private String distanciaSTR = "";
    private String InfServicio = "";
    private String abonado = "";
    private String infCredito = "";
    /**
     * Straight-line distance in km from lugarActual to the geocoded pickup point, kept as the
     * fallback text when the route distance comes back empty.
     */
    private double distanceToMe = 0;
    private double distanciaApi = 0;
    private Location lugarActual;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //calcularmos la distancia
        distancia = getLocationFromAddress();
        // Runs after the distance work has started, so it can finish the activity right away if
        // the taxi is disconnected or sanctioned.
        actualizarEstado();
    }

    @Override
    protected void configure() {
        distanciaSTR = "";

        // The value is concatenated unformatted, so 2.5 becomes "2.5 Km (aprox.)", while zero or a
        // negative value leaves the text empty.
        if (distancia > 0)
            distanciaSTR = distancia + " Km (aprox.)";
        Log.d("AceptarPendiente","la distancia al cliente es:"+distanciaSTR);
        aviso = getText(R.string.confirmacion_aceptar_prereserva);



        //inf servicio

        InfServicio = BeanPendienteCliente.getPreReserva().getVia() + " "
                + BeanPendienteCliente.getPreReserva().getNumero() + ", "
                + BeanPendienteCliente.getPreReserva().getPoblacion();
        InfServicio = "";
        String abonadoS = BeanPendienteCliente.getPreReserva().getNumeroAbonado();
        abonado = "";

        // A subscriber number of "0" shows nothing; "123" shows "AB:123".
        if (!abonadoS.equals("0")) abonado = "AB:" + abonadoS;
        infCredito = "";

        String credito = BeanPendienteCliente.getPreReserva().getServicioCredito();
        String creditoApp = BeanPendienteCliente.getCredito();

        // Credit is shown when either the pre-booking's own credit field or the app-level credit
        // value equals "1".
        if (credito.equals("1") || creditoApp.contentEquals("1")) {
            infCredito = "CRÉDITO";
        }


        PreReserva pendienteAceptarCancelar = BeanPendienteCliente.getPreReserva();

        String requerimientosS = pendienteAceptarCancelar.getRequerimientos();

        requerimientos = requerimientosS;

        // An empty string replaces null so the HTML concatenation never prints the word null.
        if (requerimientos == null) requerimientos = "";

    }

    @Override
    protected boolean alarm() {
        return false;
    }

    @Override
    protected boolean tick() {
        return true;

    }

    /**
     * Closes the screen if the pre-booking has been cleared or the taxi is disconnected or
     * sanctioned; otherwise the base class handles the location change.
     */
    @Override
    public void cambioUbicacion() {
        if (BeanPendienteCliente.getPreReserva() == null
                || getEstadoTaxiController().isDesconectado()
                || getEstadoTaxiController().isSancionado()) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            super.cambioUbicacion();
        }
    }


    @Override
    public void actualizarEstado() {
        if (getEstadoTaxiController().isDesconectado()
                || getEstadoTaxiController().isSancionado()) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            super.actualizarEstado();
        }
    }

    /**
     * Only a switch into a street-hail service closes the screen; any other taximeter change is
     * ignored and the base class is not called.
     */
    @Override
    public void cambioEstadoTaximetro() {
        Log.i("AceptarServicio", "intent cambioEstadoTaximetro "+getEstadoTaxiController().isServicioADedo());
        if (getEstadoTaxiController().isServicioADedo()) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void aceptar() {
        confirmarPreReserva();
    }

    @Override
    protected void cancelar() {
        // The result is set before finish so the caller receives RESULT_CANCELED, and endTask
        // follows.
        setResult(RESULT_CANCELED);
        finish();
        endTask();
    }

    /**
     * Fetches a route distance text off the UI thread, from the device coordinates to the pickup
     * address string, then writes the subtitle on the UI thread.
     */
    public class CalcularDistanciaAPI extends AsyncTask<String, String, String> {

        private String distanciaTiempo = "";
        private double lat;
        private double longitud;
        private String direccion;
        private DistanciaARecogida miDistancia = new DistanciaARecogida();

        /**
         * @param lat       latitud
         * @param longitud  longitud
         * @param direccion direccion de recogida
         */
        public CalcularDistanciaAPI(double lat, double longitud, String direccion) {
            super();
            this.lat = lat;
            this.longitud = longitud;
            this.direccion = direccion;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            // The returned value is always an empty string; the route text reaches onPostExecute
            // through the distanciaTiempo field set here.
            String result = "";


            distanciaTiempo = miDistancia.getDistanceInfo(this.lat,
                    this.longitud, this.direccion);
            Log.d("AceptarPendiente", "distancia segun api: " + distanciaTiempo);


            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("AceptarPendientes", "onPostExecute");
            if (result != null) {

                // A non-empty route text goes on the prompt's own line. Otherwise the
                // straight-line distance is formatted to at most two decimals on a new line, so
                // 3.14159 becomes "3.14 Km (aprox.)".
                if (this.distanciaTiempo != null && !this.distanciaTiempo.equals("")) {
                    ((TextView) findViewById(R.id.titulo_subtitulo)).setText(
                            Html.fromHtml(aviso
                                    + " "
                                    + distanciaTiempo
                                    + nLinea
                                    + "<font color=\"#0000FF\">"
                                    + requerimientos
                                    + "</font>"
                                    + nLinea
                                    + InfServicio
                                    + nLinea
                                    + "<font color=\"#FF0000\">"
                                    + abonado
                                    + " "
                                    + infCredito
                                    + "</font>"
                            )

                    );
                } else {

                    //si no hay distancia saldra la distancia del direccion GPS
                    distanciaSTR = new DecimalFormat("###.##").format(distanceToMe) + " Km (aprox.)";

                    ((TextView) findViewById(R.id.titulo_subtitulo)).setText(
                            Html.fromHtml(aviso
                                    + nLinea
                                    + distanciaSTR
                                    + " <font color=\"#0000FF\">"
                                    + requerimientos
                                    + "</font>"
                                    + nLinea
                                    + InfServicio
                                    + nLinea
                                    + "<font color=\"#FF0000\">"
                                    + abonado
                                    + " "
                                    + infCredito
                                    + "</font>"
                            )

                    );

                }

                Log.w("AceptarPendiente", "no hay distancia");
            }

            // Drops the DistanciaARecogida reference once the result is shown; an AsyncTask
            // instance runs only once, so it is not reused.
            miDistancia = null;
        }
    }

    private void calcularDistanciaAPI(double lat, double longitud,
                                      String direccion) {
        new CalcularDistanciaAPI(lat, longitud, direccion).execute();
    }

    private void confirmarPreReserva() {
        // Takes the pre-booking id at the moment of acceptance and hands the task to the base
        // class's runTask.
        runTask(new SolicitarPendienteTask(BeanPendienteCliente.getPreReserva().getId()));
    }


    /**
     * Shows an error notice that stays up for the application's configured notification wait time.
     */
    private void errorAceptarPendiente() {
        getActivityController().aviso(
                getString(R.string.error),
                getString(R.string.error_aceptar_pendiente),
                getBusinessBroker().getVariablesAplicacion()
                        .getTiempoEsperaNotificaciones(), true);
    }

    public class SolicitarPendienteTask extends AsyncTask<String, String, String> {
        private String idPendiente;

        public SolicitarPendienteTask(String idPendiente) {
            this.idPendiente = idPendiente;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs off the UI thread and reads the "RET" entry of the connector's response as
            // text.
            String result = getCoreConnector().aceptarPendiente(idPendiente).get(
                    "RET").toString();
            return result;
        }

        @Override
        protected void onPostExecute(final String result) {
            Log.d("Pendientes", "volver onPostexecute solicitarPendienteTask");
            // Only the exact text "OK" counts as accepted; any other value shows the error notice
            // and leaves the screen open.
            if (result.equals("OK")) {
                Log.w("AceptarPendiente", "idPendiente estado taxi en aceptar" + getEstadoTaxiController().getEstado());

                if (UtilDateLogs.isHoraLog()) {
                    Log.w("AceptarPendiente", "Solicitar pendiente LOGS: dentro hora enviamos LOG");
                } else {
                    Log.w("AceptarPendiente", "Solicitar pendiente LOGS: fuera hora");
                }
                // If the taxi is already occupied or dispatched, BeanEstado records that this
                // pending booking was accepted during the current cycle.
                if (getEstadoTaxiController().getEstado().equals(EstadoTaxiController.ESTADO_OCUPADO) || getEstadoTaxiController().getEstado().equals(EstadoTaxiController.ESTADO_DESPACHADO))
                    BeanEstado.setPendienteEnciclo(true);
                // RESULT_FIRST_USER is distinct from RESULT_OK and RESULT_CANCELED.
                setResult(RESULT_FIRST_USER);
                // The result is set before finish so the caller sees RESULT_FIRST_USER; endTask
                // and hideDialog then close the running task and its dialog.
                finish();
                endTask();
                hideDialog();
            } else {
                errorAceptarPendiente();
            }
        }

    }

    private String requerimientos = "";
    /**
     * Html.fromHtml ignores plain newlines, so subtitle lines are separated with an HTML break.
     */
    private String nLinea = "<br/>";

    /**
     * Keeps the street words up to the first "CON" that is not the last word, then appends the
     * number and town, geocodes the result with a Spanish locale and returns the straight-line
     * distance in km. For example, street "MAYOR CON SOL", number "5" and barrio "CENTRO" give
     * "MAYOR 5, CENTRO".
     */
    private double getLocationFromAddress() {

        String strtAddress = BeanPendienteCliente.getPreReserva().getVia().trim();
        String[] palabras = strtAddress.split(" ");
        String direccion = "";
        String poblacion;
        int palabrasLeng = palabras.length;
        int contador = 1;

        try {

            // la direccion se corta en "CON", salvo que sea la ultima palabra
            for (String palabra : palabras) {

                // contador is the 1-based word position; once it reaches the word count the word
                // is the last one and is kept even if it is "CON", so "PASEO CON" stays whole.
                if (!(contador >= palabrasLeng)) {


                    if (palabra.equals("CON")) {
                        break;
                    }

                }

                direccion = direccion + palabra + " ";

                contador++;
            }


            String[] direccPoblacion = strtAddress.split(",");

            // The town comes from the text after the comma only when the street has exactly one
            // comma; "CALLE X, MADRID" yields " MADRID" with its leading space. Otherwise the
            // pre-booking's barrio is used.
            if (direccPoblacion != null && direccPoblacion.length == 2) {

                poblacion = direccPoblacion[1];
            } else {
                poblacion = BeanPendienteCliente.getPreReserva().getBarrio();
            }

            direccion = direccion + BeanPendienteCliente.getPreReserva().getNumero() + ", " + poblacion;

            Locale miLocale = new Locale("es", "ES");

            Geocoder coder = new Geocoder(this, miLocale);

            Log.d("AceptarPendiente", "direccion: " + direccion);

            // The device position is read before geocoding; it is both the origin for distanceTo
            // and the start point sent to the route request.
            lugarActual = getAplicacion().getLocation();
            // Asks for up to 20 candidates, but only the first is used.
            List<Address> address = coder.getFromLocationName(direccion, 20);
            if (address == null) {
                return 0;
            }
            Address location = address.get(0);
            Double latitudServicio = location.getLatitude();
            Double longitudServicio = location.getLongitude();
            Location locationCliente = new Location("Recogida");
            locationCliente.setLatitude(latitudServicio);
            locationCliente.setLongitude(longitudServicio);
            distanceToMe = lugarActual.distanceTo(locationCliente);
            Log.d("AceptarPendiente", "la distancia al cliente es de:" + distanceToMe);
            // distanceTo gives metres, so 2500 m becomes 2.5 km here.
            distanceToMe = distanceToMe / 1000;
            //sacamos la distancia por la API
            calcularDistanciaAPI(lugarActual.getLatitude(), lugarActual.getLongitude(), direccion);

        } catch (Exception e) {
            // Any failure in the block, such as a geocoder error, no current location or no
            // candidate, lands here. The subtitle is then written at once with the straight-line
            // distance if one was already computed, or with whatever distanciaSTR already holds.
            Log.w("AceptarPendiente", "petada en direccion geocoder");
            //si no hay distancia saldra la distancia del direccion GPS
            if (distanceToMe > 0)
                distanciaSTR = new DecimalFormat("###.##").format(distanceToMe) + " Km (aprox.)";
            ((TextView) findViewById(R.id.titulo_subtitulo)).setText(
                    Html.fromHtml(aviso
                            + nLinea
                            + distanciaSTR
                            + " <font color=\"#0000FF\">"
                            + requerimientos
                            + "</font>"
                            + nLinea
                            + InfServicio
                            + nLinea
                            + "<font color=\"#FF0000\">"
                            + abonado
                            + " "
                            + infCredito
                            + "</font>"
                    )

            );
        }


        Log.d("AceptarPendiente", "direccion distancia suma elementos:" + distanceToMe);


        // Returns km, or 0 when geocoding returned null before any distance was computed.
        return distanceToMe;
    }


}
