/*
 * Activity that lists pre-reservations fetched from the server and lets the driver take unassigned
 * ones or open ones already assigned to this licence. Refreshes run through runTask: onResume and
 * some location changes call refreshView, which picks between RecargarPendientesTask (reload the
 * list) and VolverAutomaticoTask (timed return to the caller). The adapter, the click handler and
 * the reload task all share the outer prereservas list, and the tag on each row is an index into
 * it. Results go back to the caller as RESULT_CANCELED, RESULT_OK or RESULT_FIRST_USER.
 */
package info.jalvorix.taxi.ui.consultas;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.persist.BeanFlota;
import info.jalvorix.taxi.persist.BeanPendienteCliente;
import info.jalvorix.taxi.ui.BaseActivity;
import info.jalvorix.taxi.ui.parada.AbrirPreReserva;
import info.jalvorix.taxi.ui.parada.ForzarSalida;
import info.jalvorix.taxi.ui.servicio.AceptarPreReserva;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.http.ParametrosComunicaciones;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ListaPreReservas extends BaseActivity implements ParametrosComunicaciones {
    private static final String TAG = "ListaPreReservas";

    /**
     * Request code for AceptarPreReserva; onActivityResult uses it to tell that result apart from
     * others.
     */
    private static final int INTENT_FICHA_PENDIENTE = 1;

    /**
     * Minimum time in milliseconds between location-driven refreshes, checked against
     * ultimaActualizacion in cambioUbicacion.
     */
    private static final long TIME_REFRESH = 14000;
    /**
     * Backing list for the adapter and for onClick lookups; the adapter constructor replaces it
     * and setPendientes refills it in place, so row tags stay valid indexes only until the next
     * reload.
     */
    public List<PreReserva> prereservas;
    private AdaptadorPreReservas adaptador = null;
    private boolean tareaEnMarcha = false;
    private boolean cancelTask = false;
    /**
     * Number of AceptarPreReserva screens opened; at 12 or more, refreshView stops reloading and
     * returns to the caller.
     */
    private int pendientesVistos = 0;
    /**
     * Number of reloads started; at 15 or more, refreshView also triggers the automatic return.
     */
    private int actualizaciones = 0;
    /**
     * Time of the last adapter setup or completed reload, in epoch milliseconds.
     */
    private long ultimaActualizacion;
    /**
     * Sleep per step of VolverAutomaticoTask in milliseconds; the task runs 100 steps, so 150
     * gives about 15 s and 5 gives about 0.5 s.
     */
    private int tiempoVuelta;
    private boolean yaVisto;

    /**
     * Bound to the looper of the thread running onCreate, which is the UI thread, so background
     * results posted here can start activities.
     */
    private Handler oHandler;
    /**
     * Seat capacity of this taxi as a minivan; 0 when the preference is missing or "0". Services
     * needing more seats cannot be taken.
     */
    private int tipoMv;
    /**
     * HTML fragments used by getDireccion: a line break, and a non-breaking space used to widen
     * the gaps in the header line.
     */
    private String nLinea = "<br/>";
    private String blanco = "&nbsp";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lista_pendientes);

        // Integer.parseInt throws if the stored preference is not numeric.
        String tipoMV = getAplicacion().getPreferencias().getTipoMV();
        if (tipoMV != null && !tipoMV.equals("0")) {
            tipoMv = Integer.parseInt(tipoMV);
        } else {
            tipoMv = 0;
        }


        oHandler = new Handler(Looper.myLooper());
        configureButtons();
        configureEffects();
        configureDisplay();
    }

    @Override
    protected void onStart() {
        super.onStart();
        configureAdapter();
    }

    /**
     * Runs on every onStart, so each restart creates a new adapter, which also replaces
     * prereservas with an empty list until the next reload.
     */
    private void configureAdapter() {
        adaptador = new AdaptadorPreReservas(this);
        ListView lstOpciones = (ListView) findViewById(R.id.pendientes);
        lstOpciones.setAdapter(adaptador);
        lstOpciones.setClickable(true);
        lstOpciones.setFastScrollEnabled(true);
        ultimaActualizacion = System.currentTimeMillis();
    }

    /**
     * Clears yaVisto and asks for fresh data each time the screen returns to the foreground,
     * including after AceptarPreReserva closes.
     */
    public void onResume() {
        super.onResume();
        yaVisto = false;
        refreshView();
    }

    /**
     * Handles both the back button and list rows; getView sets this activity as each row's
     * listener and stores the row position as the tag.
     */
    @Override
    public void onClick(final View v) {
        int id = v.getId();

        if (id == R.id.btnVolver) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (v.getTag() != null) {
            tareaEnMarcha = true;
            BeanPendienteCliente.setPendiente(prereservas.get((Integer) v.getTag()));
            String estadoPrereserva = BeanPendienteCliente.getPreReserva().getPrereservaEstado();
            String licencia = BeanPendienteCliente.getPreReserva().getLicencia();

            Log.w(TAG, "estadoPrereserva, licencia: " + estadoPrereserva + " ," + BeanPendienteCliente.getPreReserva().getLicencia());



            // First case: a pending ("0") pre-reservation with no licence ("0"), when the fleet
            // allows pre-reservations. The taxi may take it only if it has enough seats and meets
            // any UVERD requirement.
            if (estadoPrereserva.equals("0") && licencia.equals("0") && BeanFlota.getPrereservasFlotaPermiso().equals("1")) {

                String requerimientos = prereservas.get((Integer) v.getTag()).getRequerimientos();
                // Seats needed by the service; 0 when there is no MONO requirement, so any tipoMv
                // passes the seat check.
                int plazasSV = monovolumenPlazas(requerimientos);
                Log.d(TAG, "tipo mv:" + tipoMv + ";;; " + requerimientos + "plazas servicio:" + plazasSV);

                boolean SVUverd = requerimientos.contains("UVERD");
                boolean reqUverd = BeanPendienteCliente.isRequisito_UVerd();
                boolean isSVUverdYNoPuedoHacerlo = false;
                if (SVUverd && !reqUverd)
                    isSVUverdYNoPuedoHacerlo = true;

                // If the taxi cannot serve the request, the tap is ignored and nothing opens.
                if (plazasSV > tipoMv || isSVUverdYNoPuedoHacerlo) {

                } else {
                    // Counts toward the limit of 12 in refreshView. The activity is started for a
                    // result, so onActivityResult decides whether to close this list as well.
                    pendientesVistos++;
                    Log.d(TAG, "Numero: " + BeanPendienteCliente.getPreReserva().getId());
                    Intent iAP = new Intent(this, AceptarPreReserva.class);
                    setResult(RESULT_OK, iAP);
                    startActivityForResult(iAP, INTENT_FICHA_PENDIENTE);
                }

            } else if (estadoPrereserva.equals("0") && licencia.equals(getAplicacion().getPreferencias().getNumeroLicencia()) && BeanFlota.getPrereservasFlotaPermiso().equals("1")) {

                // Second case: a pending pre-reservation already assigned to this licence. The
                // server is queried for its opening state off the UI thread, and the answer is
                // posted back through oHandler.
                new Thread(new Runnable() {
                    public void run() {

                        // The id is read through the tag when the thread runs, so it uses whatever
                        // prereservas holds at that moment.
                        Map<String, Object> respuestaMap = getAplicacion().getCoreConnector().consultarReserva(prereservas.get((Integer) v.getTag()).getId());

                        oHandler.post(new Runnable() {
                            public void run() {
                                // A RET other than "OK", or an APERTURA value other than "0", "1"
                                // or "2", opens nothing.
                                if (respuestaMap.get("RET").equals("OK")) {
                                    if (respuestaMap.get("APERTURA").equals("0")) {
                                        startActivity(new Intent(ListaPreReservas.this, ForzarSalida.class).putExtra("titulo", getString(R.string.mensaje_aceptar_prereserva_apertura_0)));
                                    } else if (respuestaMap.get("APERTURA").equals("1")) {
                                        // APERTURA "1" opens AbrirPreReserva with the formatted
                                        // row text as its title and the service id; "0" and "2"
                                        // instead show ForzarSalida with different messages.
                                        new Thread(new Runnable() {
                                            public void run() {
                                                startActivity(new Intent(ListaPreReservas.this, AbrirPreReserva.class).putExtra("titulo", adaptador.getDireccion((Integer) v.getTag()).toString()).putExtra("idServicio", prereservas.get(((Integer) v.getTag())).getId()));
                                            }
                                        }).start();
                                    } else if (respuestaMap.get("APERTURA").equals("2")) {
                                        startActivity(new Intent(ListaPreReservas.this, ForzarSalida.class).putExtra("titulo", getString(R.string.mensaje_aceptar_prereserva_apertura_2)));
                                    }
                                }
                            }
                        });
                    }
                }).start();
            }
        }
    }


    /**
     * Reads the minivan seat count from a requirements string whose items are separated by " - ".
     * For example, "UVERD - MONO 6 PL" yields 6.
     */
    private int monovolumenPlazas(String requerimientos) {
        int plazas = 0;
        String[] requisitos = requerimientos.split(" - ");
        for (String ele : requisitos) {
            // Only items starting with "MONO" count. The checks run from 4 to 8 and each match
            // overwrites the value, so a later item or a higher count in the same item wins.
            if (ele.startsWith("MONO")) {
                if (ele.contains("4 PL"))
                    plazas = 4;
                if (ele.contains("5 PL"))
                    plazas = 5;
                if (ele.contains("6 PL"))
                    plazas = 6;
                if (ele.contains("7 PL"))
                    plazas = 7;
                if (ele.contains("8 PL"))
                    plazas = 8;
            }


        }
        return plazas;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "requestCode,resultCode" + requestCode + resultCode);
        switch (requestCode) {
            case INTENT_FICHA_PENDIENTE:

                // RESULT_FIRST_USER from AceptarPreReserva is passed up to this screen's caller,
                // which closes this list as well; any other result reloads the list.
                if (resultCode == RESULT_FIRST_USER) {
                    Log.d(TAG, "RESULT_FIRST_USER");
                    setResult(RESULT_FIRST_USER);
                    finish();
                } else {
                    Log.d(TAG, "OTRO RESULT");
                    refreshView();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected String getUrlAyuda() {
        return "pendientes";
    }

    private void configureButtons() {
        findViewById(R.id.btnVolver).setOnClickListener(this);
    }

    private void configureEffects() {
        getActivityController().buttonEffect(findViewById(R.id.btnVolver));
    }

    private void configureDisplay() {
        configureCabeceraPie();
    }

    /**
     * Uses the base class's salirOpcion to decide between closing with RESULT_OK and only
     * redrawing the header and footer.
     */
    @Override
    public void actualizarEstado() {
        if (salirOpcion()) {
            setResult(RESULT_OK);
            finish();
        } else {
            configureCabeceraPie();
        }
    }

    /**
     * This method and the two below close the list with RESULT_FIRST_USER, the same code used when
     * a pre-reservation is accepted.
     */
    @Override
    public void aceptarServicio() {
        setResult(RESULT_FIRST_USER);
        finish();
    }

    @Override
    public void aceptarParada() {
        setResult(RESULT_FIRST_USER);
        finish();
    }

    @Override
    public void cambioEstadoTaximetro() {
        setResult(RESULT_FIRST_USER);
        finish();
    }

    /**
     * A location update triggers a reload only when no task is running and more than TIME_REFRESH
     * (14 s) has passed since the last one.
     */
    public void cambioUbicacion() {
        super.cambioUbicacion();
        if (!isRunningTask() && System.currentTimeMillis() - ultimaActualizacion > TIME_REFRESH) {
            refreshView();
        }
    }

    /**
     * Does nothing while a task is running. Otherwise it returns after about 15 s once either
     * usage limit is reached, returns after about 0.5 s when the taxi controller reports no
     * pre-reservations, and reloads from the server in the remaining case.
     */
    public void refreshView() {
        if (!isRunningTask()) {
            if (pendientesVistos >= 12 || actualizaciones >= 15) {
                tiempoVuelta = 150;
                runTask(new VolverAutomaticoTask());
            } else {
                if (getEstadoTaxiController().getNumeroPreReservas() > 0) {
                    actualizaciones++;
                    runTask(new RecargarPendientesTask());
                } else {
                    Log.d(TAG, "No tenemos pendientes, no consultamos server y volvemos");
                    tiempoVuelta = 5;
                    runTask(new VolverAutomaticoTask());
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Timed return to the caller. It sleeps tiempoVuelta ms up to 100 times, then finishes with
     * RESULT_CANCELED unless it was cancelled first.
     */
    public class VolverAutomaticoTask extends AsyncTask<String, String, String> {
        public VolverAutomaticoTask() {
            Log.d(TAG, "Volver constructor");
        }

        @Override
        protected void onPreExecute() {
            tareaEnMarcha = true;
        }

        @Override
        protected String doInBackground(String... params) {
            for (int x = 0; x < 100; x++) {
                Log.d(TAG, "Volver doinBackground." + x + ", " + isCancelled());
                if (!isCancelled()) {
                    try {
                        // An interrupted sleep is swallowed, so that step just ends early and the
                        // loop continues.
                        Thread.sleep(tiempoVuelta * 1);
                    } catch (Exception e) {
                    }
                } else {
                    // On cancellation AsyncTask calls onCancelled instead of onPostExecute, so
                    // this branch finishes the activity itself and sets cancelTask so
                    // onPostExecute will not finish it again.
                    tareaEnMarcha = false;
                    cancelTask = true;
                    setResult(RESULT_CANCELED);

                    finish();
                    break;
                }
            }
            return "finalizada";
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d(TAG, "VolverAutomatico:" + cancelTask + ", " + tareaEnMarcha);
            // cancelTask blocks a second finish when the cancel branch has already run.
            if (!cancelTask) {
                setResult(RESULT_CANCELED);
                finish();
            }
            tareaEnMarcha = false;
        }
    }

    /**
     * Reloads the list from the server's "SUBASTA" entries and keeps the scroll position.
     */
    public class RecargarPendientesTask extends AsyncTask<String, String, String> {
        private ListView lstOpciones;
        private int firstPosition;
        /**
         * Shadows the outer prereservas field: the task builds a new list here and passes it to
         * setPendientes in onPostExecute.
         */
        private List<PreReserva> prereservas;

        @Override
        protected void onPreExecute() {
            lstOpciones = ((ListView) findViewById(R.id.pendientes));
            // Saves the first visible row before the reload so the list can return to roughly the
            // same place afterwards.
            firstPosition = lstOpciones.getFirstVisiblePosition();
        }

        @Override
        protected String doInBackground(String... params) {
            prereservas = new ArrayList<PreReserva>();
            Map<String, Object> respuestaMap = getCoreConnector().listaReservas();
            List<Map<String, Object>> paradasMap = (List<Map<String, Object>>) respuestaMap.get("SUBASTA");
            // A missing "SUBASTA" list or a RET other than "OK" leaves the list empty, and
            // onPostExecute then closes the screen.
            if (paradasMap != null && respuestaMap.get("RET").equals("OK")) {
                for (Iterator<Map<String, Object>> iterator = paradasMap.iterator(); iterator.hasNext(); ) {
                    prereservas.add(new PreReserva(iterator.next()));
                }
            }
            // Runs whatever the server answered, so the connector's pending state is updated even
            // when the fetch returned nothing.
            getCoreConnector().actualizarPendientes(false);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The adapter is set here only if none is attached yet; it still needs onStart to have
            // created adaptador.
            if (lstOpciones.getAdapter() == null) {
                lstOpciones.setAdapter(adaptador);
            }
            adaptador.setPendientes(prereservas);
            lstOpciones.invalidate();
            // Clamped to the new row count so a shorter list does not get an out-of-range
            // selection.
            lstOpciones.setSelection(Math.min(firstPosition, adaptador.getCount()));
            // An empty list after filtering, including one with no entries for this taxi or
            // unassigned, closes the screen with RESULT_CANCELED.
            if (adaptador.getPendientes().isEmpty()) {
                setResult(RESULT_CANCELED);
                finish();
            } else {
                configureDisplay();
                Log.d(TAG, "lanzamos volverAutomaticoTask " + tareaEnMarcha);
                if (!tareaEnMarcha) {
                    Log.d(TAG, "lanzamos volverAutomaticoTask");
                }
            }
            // These steps run on both branches, so the dialog is hidden and the task is ended even
            // when the activity is finishing.
            ultimaActualizacion = System.currentTimeMillis();
            yaVisto = true;
            hideDialog();
            endTask();
        }
    }

    /**
     * Adapter that shows the outer prereservas list and formats each row as HTML.
     */
    class AdaptadorPreReservas extends BaseAdapter {
        private Activity context;

        public AdaptadorPreReservas(Activity context) {
            this.context = context;
            // Replaces the activity's shared list, so any index taken from an earlier list no
            // longer applies.
            prereservas = new ArrayList<PreReserva>();
        }

        public int getCount() {
            return getPendientes().size();
        }

        public Object getItem(int position) {
            return getPendientes().get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when it is given. The tag and the click listener are set again on
         * every bind, so a recycled row points at its new position.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View item = convertView;
            if (item == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                item = inflater.inflate(R.layout.listitem_pendiente, null);
            }

            // Alternates dark grey and black by position to make rows easier to tell apart.
            item.setBackgroundColor(position % 2 == 0 ? Color.DKGRAY : Color.BLACK);

            TextView lblDireccion = (TextView) item.findViewById(R.id.pendiente_direccion);
            TextView lblPoblacion = (TextView) item.findViewById(R.id.pendiente_poblacion);
            lblDireccion.setText(getDireccion(position));

            item.setTag(position);
            item.setOnClickListener(ListaPreReservas.this);

            return item;
        }

        /**
         * Builds the row text. With the fleet permission "1" it shows the full detail (street,
         * destination, notes, phone, licence); otherwise it shows a shorter form using getEsquina
         * and no licence. Requirements appear in both forms.
         */
        public Spanned getDireccion(int position) {
            PreReserva prereserva = getPendientes().get(position);
            String credito = "";

            String numero = prereserva.getNumeroAbonado();
            String tipoServicio = prereserva.getServicioCredito();

            // Marks a credit customer only when a subscriber number is present and the service
            // credit flag is "1".
            if (!numero.equals("") && tipoServicio.equals("1")) {
                credito = ("AB:CREDITO");
            }




            String licencia = prereserva.getLicencia();
            // A licence of "0" means unassigned and is shown as blank after "LM:".
            if (licencia.equals("0")) {
                licencia = "";
            }

            String destino;
            String viaDestino = prereserva.getViaDestino();
            String numeroDestino = prereserva.getNumeroDestino();
            String poblacionDestino = prereserva.getPoblacionDestino();
            destino = "Destino: " + viaDestino + " " + numeroDestino + ", " + poblacionDestino;

            String requerimientosActual;
            String requerimientos = prereserva.getRequerimientos();

            // Null and empty requirements both produce no requirements line.
            if (requerimientos != null && !requerimientos.equals("")) {
                requerimientosActual = nLinea + "<font color=\"#FF8C00\">" + requerimientos + "</font>";
            } else {
                requerimientosActual = "";
            }

            if (BeanFlota.getPrereservasFlotaPermiso().equals("1")) {
                String observacionesActual;
                String observaciones = prereserva.getObservaciones();
                if (observaciones != null && observaciones.length() >= 1) {
                    observacionesActual = nLinea + "<font color=\"#00FFFF\">" + observaciones + "</font>";
                } else {
                    observacionesActual = "";
                }

                String telefonoActual;
                String telefono = prereserva.getTelefonoCliente();
                // The phone is shown only when it is non-empty and the fleet allows phones on
                // pre-reservations.
                if (telefono != null && telefono.length() >= 1 && BeanFlota.isTelefonoPrereserva()) {
                    if (BeanFlota.isTelefonoPrereserva()) {
                        telefonoActual = nLinea + "TEL: " + telefono;
                    } else {
                        telefonoActual = telefono;
                    }
                } else {
                    telefonoActual = "";
                }


                // Street names are shortened for display, for example "CARRER MAJOR" becomes "C/
                // MAJOR" and "AVINGUDA X" becomes "AV. X".
                Spanned direccion2 = Html.fromHtml(
                        "<font color=\"" + "#FF8000" + "\">" + prereserva.getCodigoFlota() + "</font> " +
                                "<font color=\"" + "#00FFFF" + "\">" +
                                prereserva.getFechaRecogida() + " " + blanco + " " + blanco + " " + blanco + " " + blanco + " " + blanco + " SV: " + prereserva.getId() + " " + blanco + " " + blanco + " " + blanco + " " + blanco + " " + blanco + " LM:" + licencia +
                                nLinea + prereserva.getBarrio() + ": " + "</font>" +
                                prereserva.getVia().replace("AVINGUDA", "AV.").replace("CARRER", "C/") + " " +
                                "<font color=\"" + "#FF0000" + "\">" + credito + "</font>" +
                                nLinea + destino +
                                observacionesActual +
                                telefonoActual +
                                requerimientosActual);
                return direccion2;
            }
            return Html.fromHtml("<font color=\"" + "#FF8000" + "\">" + prereserva.getCodigoFlota() + "</font> " +
                    "<font color=\"" + "#00FFFF" + "\">" +
                    prereserva.getFechaRecogida() + " " + blanco + " " + blanco + " " + blanco + " " + blanco + " " + blanco + " SV: " + prereserva.getId() + " " + blanco + " " + blanco + " " + blanco + " " + blanco + " " + blanco + " " +
                    nLinea + prereserva.getBarrio() + ": " + "</font>" +
                    prereserva.getEsquina().replace("AVINGUDA", "AV.").replace("CARRER", "C/") + " " +
                    "<font color=\"" + "#FF0000" + "\">" + credito + "</font>" +
                    requerimientosActual);
        }


        /**
         * Filters and orders the given list, copies it into the shared prereservas, and notifies
         * the list view. The given list is modified in place.
         */
        public void setPendientes(List<PreReserva> pPendientes) {
            if (pPendientes != null) {
                // Reservations assigned to this taxi go first, then the unassigned ones; the rest are dropped
                List<PreReserva> prereservasVacio = new ArrayList<PreReserva>();
                List<PreReserva> prereservasAsignado = new ArrayList<PreReserva>();
                for (int i = 0; i < pPendientes.size(); i++) {
                    if (pPendientes.get(i).getLicencia().equals("0")) {
                        prereservasVacio.add(pPendientes.get(i));
                    } else {
                        // Keeps an assigned entry when the taxi number ends with its licence. For
                        // example, taxi "01234" and licence "234" give lastIndexOf 2, which equals
                        // 5 − 3, so the entry is kept.
                        if (getAplicacion().getNumeroTaxi().lastIndexOf(pPendientes.get(i).getLicencia()) == getAplicacion().getNumeroTaxi().length() - pPendientes.get(i).getLicencia().length()) {
                            prereservasAsignado.add(pPendientes.get(i));
                        }
                    }
                }

                // Each group is sorted by PreReserva's natural ordering before the two groups are
                // joined.
                Collections.sort(prereservasAsignado);
                Collections.sort(prereservasVacio);

                // The caller's list is emptied and refilled, so after this call it holds only the
                // filtered, ordered entries.
                pPendientes.clear();

                pPendientes.addAll(prereservasAsignado);
                pPendientes.addAll(prereservasVacio);

            }

            // Clearing and refilling keeps the same list object, which onClick also reads through
            // the field.
            prereservas.clear();
            prereservas.addAll(pPendientes);

            notifyDataSetChanged();
        }

        public List<PreReserva> getPendientes() {
            return prereservas;
        }
    }
}
