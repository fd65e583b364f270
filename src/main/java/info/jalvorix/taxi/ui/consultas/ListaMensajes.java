/*
 * Shows the pending services fetched from the core connector and lets the driver open one, as long
 * as its minivan seat requirement does not exceed the vehicle's configured capacity. onResume,
 * non-accepting returns from the detail screen and location changes all go through refreshView. It
 * runs a RecargarPendientesTask while fewer than 6 items have been opened and fewer than 4 reloads
 * have run, and otherwise a VolverAutomaticoTask that closes the screen after a short delay. The
 * reload task copies its results into the outer pendientes list, which the adapter and onClick
 * both read, so all three share one list instance.
 */
package info.jalvorix.taxi.ui.consultas;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.persist.BeanFlota;
import info.jalvorix.taxi.persist.BeanPendienteCliente;
import info.jalvorix.taxi.ui.BaseActivity;
import info.jalvorix.taxi.ui.servicio.AceptarPendiente;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.http.ParametrosComunicaciones;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ListaMensajes extends BaseActivity implements ParametrosComunicaciones {

    /**
     * Request code for AceptarPendiente, checked in onActivityResult.
     */
    private static final int INTENT_FICHA_PENDIENTE = 1;
    /**
     * Minimum gap in milliseconds between reloads triggered by cambioUbicacion.
     */
    private static final long TIME_REFRESH = 7000;
    private int tipoMv;
    private long ultimaActualizacion;
    private AdaptadorMensajes adaptador = null;
    private boolean yaVisto;
    private boolean tareaEnMarcha = false;
    private boolean cancelTask = false;
    /**
     * Counts items opened from onClick; refreshView stops reloading once it reaches 6.
     */
    private int pendientesVistos = 0;
    /**
     * Counts reloads started by refreshView; after 4 the screen auto-closes instead.
     */
    private int actualizaciones = 0;
    /**
     * Shared list: created empty by the AdaptadorMensajes constructor, refilled in place by
     * setPendientes, read by the adapter and by onClick through each row's position tag.
     */
    public List<Pendiente> pendientes = null;
    private String nLinea="<br/>";
    /**
     * Per-step sleep in ms for VolverAutomaticoTask, which runs 100 steps, so 5 gives about 0.5 s
     * and 10 about 1 s.
     */
    private int tiempoVuelta;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lista_pendientes);
        //obtiene el tipo de mv
        String tm = getAplicacion().getPreferencias().getTipoMV();
        // Vehicle seat capacity: a null or "0" preference gives 0, so onClick refuses any service
        // with a MONO seat requirement; any other value must parse as an integer.
        if (tm==null || tm.equals("0")) { tipoMv = 0; } else {tipoMv=Integer.parseInt(tm);}
        configureButtons();
        configureEffects();
        configureDisplay();
    }


    /**
     * The adapter, and with it a new empty pendientes list, is rebuilt on every start, before
     * onResume triggers the first reload.
     */
    @Override
    protected void onStart() {
        super.onStart();
        configureAdapter();

    }

    private void configureAdapter() {
        adaptador = new AdaptadorMensajes(this);
        ListView lstOpciones = (ListView) findViewById(R.id.pendientes);
        lstOpciones.setAdapter(adaptador);
        lstOpciones.setClickable(true);
        lstOpciones.setFastScrollEnabled(true);

        // Starts the TIME_REFRESH window that cambioUbicacion checks before its first reload.
        ultimaActualizacion = System.currentTimeMillis();
    }

    @Override
    public void onResume() {
        super.onResume();
        yaVisto = false;
        refreshView();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnVolver) {
            //Volver a opciones generales GUI
            setResult(RESULT_CANCELED);
            finish();
        } else if (v.getTag() != null && !BeanFlota.isPendietesBPConectarTaxitronic()) {
            tareaEnMarcha = true;
            String requerimientos = pendientes.get((Integer) v.getTag()).getRequerimientos();
            int plazasSV = monovolumenPlazas(requerimientos);
            Log.d("ListaPendientes", "tipo mv:" + tipoMv + ";;; " + requerimientos + "plazas servicio:" + plazasSV);
            requerimientos.contains("UVERD");
            BeanPendienteCliente.isRequisito_UVerd();
            // Example: "MONO 6 PL - UVERD" needs 6 seats, so tipoMv 7 opens the item and tipoMv 0
            // ignores the tap; a service with no MONO entry needs 0 and opens for any tipoMv of
            // zero or more.
            if (plazasSV <= tipoMv) {
                getRequisitos();
                pendientesVistos++;
                // The chosen item reaches AceptarPendiente through the static BeanPendienteCliente
                // holder, not through the Intent.
                BeanPendienteCliente.setPendiente(pendientes.get((Integer) v.getTag()));
                Log.d("ListaPendientes", "Numero: " + BeanPendienteCliente.getPendiente().getId());
                Intent iAP = new Intent(this, AceptarPendiente.class);
                setResult(RESULT_OK, iAP);
                startActivityForResult(iAP, INTENT_FICHA_PENDIENTE);
            }
        }
    }


    private boolean getRequisitos() {
        return true;
    }

    /**
     * Splits the requirement text on " - " and returns the seat count of a MONO entry, or 0 when
     * there is none; a later MONO entry overrides an earlier one, e.g. "MONO 4 PL - MONO 8 PL"
     * gives 8.
     */
    private int monovolumenPlazas(String requerimientos) {
        String[] requisitos = requerimientos.split(" - ");
        int plazas = 0;
        for (String ele : requisitos) {
            if (ele.startsWith("MONO")) {
                if (ele.contains("4 PL")) plazas = 4;
                if (ele.contains("5 PL")) plazas = 5;
                if (ele.contains("6 PL")) plazas = 6;
                if (ele.contains("7 PL")) plazas = 7;
                if (ele.contains("8 PL")) plazas = 8;
            }
        }
        return plazas;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("ListaPendientes", "requestCode,resultCode" + requestCode + resultCode);
        switch (requestCode) {
            case INTENT_FICHA_PENDIENTE:
                // RESULT_FIRST_USER from AceptarPendiente is passed on unchanged to this screen's
                // caller; any other result reloads the list, subject to refreshView's limits.
                if (resultCode == RESULT_FIRST_USER) {
                    Log.d("ListaPendientes", "RESULT_FIRST_USER");
                    setResult(RESULT_FIRST_USER);
                    finish();
                } else {
                    Log.d("ListaPendientes", "OTRO RESULT");
                    refreshView();
                }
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
     * Closes with RESULT_OK when salirOpcion() returns true; otherwise only the header and footer
     * are redrawn.
     */
    @Override
    public void actualizarEstado() {
        if (salirOpcion()) {
            setResult(BaseActivity.RESULT_OK);
            finish();
        } else {
            configureCabeceraPie();
        }
    }

    /**
     * This and the next two callbacks close the list with RESULT_FIRST_USER, the same code
     * onActivityResult forwards from the detail screen.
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
     * Reloads at most once per TIME_REFRESH: with the last update at 0 ms, a location change at
     * 7000 ms does nothing and one at 7001 ms reloads, provided no task is running.
     */
    @Override
    public void cambioUbicacion() {
        super.cambioUbicacion();
        if (!isRunningTask()) {
            if (System.currentTimeMillis() - ultimaActualizacion > TIME_REFRESH) {
                refreshView();
            }
        }
    }

    /**
     * Picks reload or auto-close: with no pending services it skips the server and closes after
     * about 0.5 s; once 6 items were opened or 4 reloads ran, it closes after about 1 s.
     */
    public void refreshView() {
        if (!isRunningTask()) {
            if (pendientesVistos < 6 && actualizaciones < 4) {
                if (getEstadoTaxiController().getNumeroPendientes() > 0) {
                    actualizaciones++;
                    runTask(new RecargarPendientesTask());
                } else {
                    Log.d("ListaPendientes", "No tenemos pendientes, no consultamos server y volvemos");
                    tiempoVuelta = 5;
                    runTask(new VolverAutomaticoTask());
                }
            } else {
                tiempoVuelta = 10;
                runTask(new VolverAutomaticoTask());
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Delayed close: sleeps tiempoVuelta ms 100 times, then finishes with RESULT_CANCELED.
     */
    public class VolverAutomaticoTask extends AsyncTask<String, String, String> {
        public VolverAutomaticoTask() {
            Log.d("ListaPendientes", "Volver constructor");
        }

        @Override
        protected void onPreExecute() {
            tareaEnMarcha = true;
        }

        @Override
        protected String doInBackground(String... params) {
            for (int x = 0; x < 100; x++) {
                Log.d("ListaPendientes", "Volver doinBackground." + x + ", " + isCancelled());
                // A cancelled task stops early and closes the activity here, because AsyncTask
                // calls onCancelled rather than onPostExecute after a cancel; cancelTask records
                // that this close already happened.
                if (isCancelled()) {
                    tareaEnMarcha = false;
                    cancelTask = true;
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
                } else {
                    try {
                        Thread.sleep(tiempoVuelta * 1);
                    } catch (Exception e) {
                        //nothing
                    }
                }
            }
            return "finalizada";
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("ListaPendientes", "VolverAutomatico:" + cancelTask + ", " + tareaEnMarcha);
            // Normal completion path: closes unless a cancelled run already did.
            if (!cancelTask) {
                setResult(RESULT_CANCELED);
                finish();
            }
            tareaEnMarcha = false;
        }

    }

    /**
     * Reloads pending services off the UI thread, swaps them into the adapter and restores the
     * scroll position.
     */
    public class RecargarPendientesTask extends AsyncTask<String, String, String> {
        private ListView lstOpciones;
        /**
         * The task's own result list, shadowing the outer pendientes field; onPostExecute copies
         * it into that field.
         */
        private List<Pendiente> pendientes;
        private int firstPosition;

        @Override
        protected void onPreExecute() {
            lstOpciones = (ListView) findViewById(R.id.pendientes);
            // Captured on the UI thread before the data changes so onPostExecute can scroll back
            // to it.
            firstPosition = lstOpciones.getFirstVisiblePosition();
        }

        @Override
        protected String doInBackground(String... params) {
            pendientes = new ArrayList<Pendiente>();
            Map<String, Object> respuestaMap = getCoreConnector().listaPendientes();
            List<Map<String, Object>> paradasMap = (List<Map<String, Object>>) respuestaMap.get("SUBASTA");
            // Items are built only when the reply has a SUBASTA list and RET is "OK"; otherwise
            // the list stays empty and onPostExecute closes the screen.
            if (paradasMap != null && respuestaMap.get("RET").equals("OK")) {
                for (Map<String, Object> elementoMap : paradasMap) {
                    pendientes.add(new Pendiente(elementoMap));
                }
            }
            // Runs whether or not the fetch returned items.
            getCoreConnector().actualizarPendientes(false);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (lstOpciones.getAdapter() == null) {
                lstOpciones.setAdapter(adaptador);
            }
            adaptador.setPendientes(pendientes);
            lstOpciones.invalidate();
            // Clamped to the new item count: a first visible row of 9 with 4 items left selects
            // position 4.
            lstOpciones.setSelection(Math.min(firstPosition, adaptador.getCount()));
            // An empty reply closes the screen with RESULT_CANCELED.
            if (adaptador.getPendientes().isEmpty()) {
                setResult(RESULT_CANCELED);
                finish();
            } else {
                configureDisplay();
                Log.d("ListaPendientes", "lanzamos volverAutomaticoTask " + tareaEnMarcha);
                if (!(tareaEnMarcha)) {
                    Log.d("ListaPendientes", "lanzamos volverAutomaticoTask");
                }

            }
            // Restarts the TIME_REFRESH window used by cambioUbicacion.
            ultimaActualizacion = System.currentTimeMillis();
            yaVisto = true;
            hideDialog();
            endTask();
        }
    }

    /**
     * Holds no list of its own: every read goes to ListaMensajes.pendientes, which its constructor
     * replaces with a new empty list.
     */
    class AdaptadorMensajes extends BaseAdapter {

        private Activity context;

        public AdaptadorMensajes(Activity context) {
            this.context = context;
            pendientes = new ArrayList<Pendiente>();
        }

        @Override
        public int getCount() {
            return getPendientes().size();
        }

        @Override
        public Object getItem(int position) {
            return getPendientes().get(position);
        }

        @Override
        public long getItemId(int position) {
            return Long.valueOf(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View item = convertView;
            if (item == null) {
                item = context.getLayoutInflater().inflate(R.layout.listitem_pendiente, null);
            }
            // Set on every call because recycled rows keep their previous color; even positions
            // are dark grey, odd ones black.
            item.setBackgroundColor((position % 2 == 0) ? Color.DKGRAY : Color.BLACK);
            Pendiente pendiente = getPendientes().get(position);
            TextView lblDireccion = (TextView)item.findViewById(R.id.pendiente_direccion);
            TextView view = (TextView)item.findViewById(R.id.pendiente_poblacion);
            String abonadoCR="";
            String numeroAbonado = pendiente.getNumeroAbonado();
            String credito = pendiente.getServicioCredito();

            // The red AB:CREDITO tag appears only when the subscriber number is non-empty and the
            // credit flag is exactly "1".
            if (numeroAbonado.equals("") == false && credito.equals("1")==true) abonadoCR = "AB:CREDITO";
            String requerimientos=pendiente.getRequerimientos();
            // Non-empty requirements go on a second line in orange; nLinea is an HTML break
            // because the text is rendered with Html.fromHtml.
            if (requerimientos==null || requerimientos.equals("")) requerimientos=""; else requerimientos = nLinea + "<font color=\"#FF8C00\">" + requerimientos + "</font>";
            // First line: barrio in cyan, then the street with AVINGUDA shortened to AV. and
            // CARRER to C/, then the credit tag.
            lblDireccion.setText(Html.fromHtml("<font color=\"#00FFFF\">" + pendiente.getBarrio() + ": </font>"
                    + pendiente.getVia().replace("AVINGUDA", "AV.").replace("CARRER", "C/")
                    + " <font color=\"#FF0000\">" + abonadoCR + "</font>" + requerimientos));
            // onClick looks the item up in pendientes by this position, so the tag must match the
            // current list order.
            item.setTag(position);
            item.setOnClickListener(ListaMensajes.this);
            return item;
        }


        /**
         * Refills the existing shared list instead of replacing the reference, so the adapter and
         * onClick keep seeing the same instance; notifyDataSetChanged then redraws the rows.
         */
        public void setPendientes(List<Pendiente> pendientes) {
            ListaMensajes.this.pendientes.clear();
            ListaMensajes.this.pendientes.addAll(pendientes);
            notifyDataSetChanged();
        }

        public List<Pendiente> getPendientes() {
            return pendientes;
        }

    }

}
