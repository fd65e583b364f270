/*
 * Shows the device's stored messages in a list that can be sorted either way and where tapping a
 * row marks that message read. Each reload runs ConsultarMensajesSQLTask: its constructor applies
 * the saved sort order to the button and to BeanMensajes, doInBackground fetches the entities from
 * the business broker, and onPostExecute hands them to the adapter, restores the scroll position
 * and stamps ultimaActualizacion. The adapter and the task share the outer mensajes list: the
 * adapter constructor creates it and setMensajes refills it. onStart builds the adapter before
 * onResume starts the first reload, so it exists when the task finishes.
 */
package info.jalvorix.taxi.ui.consultas;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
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
import info.jalvorix.taxi.persist.BeanMensajes;
import info.jalvorix.taxi.persist.Entity;
import info.jalvorix.taxi.persist.misc.Mensaje;
import info.jalvorix.taxi.ui.BaseActivity;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.http.ParametrosComunicaciones;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Mensajes extends BaseActivity implements ParametrosComunicaciones {

	/**
	 * Minimum gap in milliseconds between location-driven reloads (70 s).
	 */
	private static final long TIME_REFRESH = 70000;

	private long ultimaActualizacion;

	private List<Mensaje> mensajes = null;

	private AdaptadorMensajes adaptador;
	private int orden;

	private static final int INTENT_TAXIS_PARADA = 0;

	private Button btnOrden;
	private final String DESCENDENTE = "desc";
	private final String ASCENDENTE = "asc";
	/**
	 * Holds "asc" or "desc", mirrored from the ORDEN_MENSAJES preference.
	 */
	private String ordenMensaje = DESCENDENTE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mensajes);

		configureDisplay();

		configureButtons();

		configureEffects();
	}


	@Override
	public void onResume() {
		super.onResume();
		recargarListView();
	}

	/**
	 * Called from the task constructor, so every reload first re-reads the preference and stores
	 * "desc" if none is set. Ascending shows arrow_down and descending arrow_up, and BeanMensajes
	 * gets the matching flag before the fetch and sort.
	 */
	private void colocarBackGround() {
		this.ordenMensaje = getAplicacion().getPreferencias().getORDEN_MENSAJES();

		if (this.ordenMensaje == null)
			this.ordenMensaje = DESCENDENTE;

		getAplicacion().getPreferencias().setORDEN_MENSAJES(this.ordenMensaje);


		if (this.ordenMensaje.equals(ASCENDENTE)) {
			this.btnOrden.setBackground(getResources().getDrawable(R.drawable.arrow_down));
			BeanMensajes.setAscendente(true);

		} else{
			this.btnOrden.setBackground(getResources().getDrawable(R.drawable.arrow_up));
			BeanMensajes.setAscendente(false);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {

			case R.id.btnOrden:
				// A null preference here would throw, but every reload has already stored a value
				// through colocarBackGround, and onResume triggers one before any click.
				this.ordenMensaje = getAplicacion().getPreferencias().getORDEN_MENSAJES();
				if (this.ordenMensaje.equals(ASCENDENTE)){
					getAplicacion().getPreferencias().setORDEN_MENSAJES(DESCENDENTE);
					this.ordenMensaje = DESCENDENTE;
				}
				else{
					getAplicacion().getPreferencias().setORDEN_MENSAJES(ASCENDENTE);
					this.ordenMensaje = ASCENDENTE;
				}

				// The reload rebuilds the task, whose constructor applies the new order just
				// saved.
				Log.d("Mensajes", "onclick, reverse mensajes list");
				recargarListView();
				break;
			case R.id.btnVolver:
				setResult(RESULT_OK);
				finish();
				break;
			default:
				// List rows carry their position as an Integer tag (set in getView), and any click
				// that is not a button lands here.
				int position = (Integer) v.getTag();
				// Guards against a tap on a row whose position no longer exists after the list
				// shrank.
				if (position < adaptador.getMensajes().size()) {
					Mensaje mensaje = adaptador.getMensajes().get(position);
					if (mensaje != null) {
						int id2 = mensaje.getId();
						Log.d("Mensajes", "itemclick mensaje id=" + id2);
						getAplicacion().getBusinessBroker().setReadMensaje(id2);
						// actualizar variable nuevo mensaje pendiente
						getAplicacion().getPreferencias().setNUEVO_MENSAJE_SIN_LEER("NO");
						recargarListView();
					}
				}

				break;
		}
	}



	@Override
	protected void onStart() {
		super.onStart();
		configureAdapter();
	}

	/**
	 * Runs on each onStart and replaces the adapter, so the list starts empty until the next task
	 * delivers data; it also resets the refresh timer.
	 */
	private void configureAdapter() {

		adaptador = new AdaptadorMensajes(this);
		ListView lstOpciones = (ListView) findViewById(R.id.lstOpciones);

		lstOpciones.setAdapter(adaptador);
		lstOpciones.setClickable(true);
		lstOpciones.setFastScrollEnabled(true);

		this.ultimaActualizacion = System.currentTimeMillis();
	}

	/**
	 * At most one task at a time: a reload requested while one is running is dropped, not queued.
	 */
	private void recargarListView() {
		if (!isRunningTask()) {
			runTask(new ConsultarMensajesSQLTask());
		}
	}

	class AdaptadorMensajes extends BaseAdapter {

		private Activity context;

		AdaptadorMensajes(Activity context) {
			this.context = context;
			// Re-creates the activity-wide list that getMensajes returns, discarding any earlier
			// contents.
			mensajes = new ArrayList<Mensaje>();
		}

		@Override
		public int getCount() {
			return getMensajes().size();
		}

		@Override
		public Object getItem(int position) {
			return getMensajes().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row view and inflates a new one only when none is offered.
			View item = convertView;
			if (item == null) {
				LayoutInflater inflater = context.getLayoutInflater();
				item = inflater.inflate(R.layout.listitem_mensaje, null);
			}

			int size = getMensajes().size();

			int colorNegro = Color.BLACK;
			if (position < size) {

				// Alternating stripes: position 0 dark gray, 1 black, 2 dark gray, and so on.
				item.setBackgroundColor(position % 2 == 0 ? Color.DKGRAY : colorNegro);

				TextView lblDescripcion = (TextView) item.findViewById(R.id.parada_nombre);
				String mensaje = "";

				if (getMensajes().get(position).isLeido())
					mensaje = getMensajes().get(position).getCuerpo();

				lblDescripcion.setText(mensaje);

				TextView lblNumeroTaxis = (TextView) item.findViewById(R.id.parada_taxis);
				String dateCreate = getMensajes().get(position).getDatecreate().replace("2017", "17");

				lblNumeroTaxis.setText(dateCreate);

				try {

					// The body turns green when it equals the current stop from the taxi state
					// controller. Any exception is swallowed, leaving whatever colour the recycled
					// view had.
					if (getEstadoTaxiController().getParada().equals(getMensajes().get(position).getCuerpo()))
						lblDescripcion.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
					else
						lblDescripcion.setTextColor(getResources().getColor(android.R.color.white));

				} catch (Exception e) {

				}


				TextView lblTiempoEspera = (TextView) item.findViewById(R.id.parada_prereservas);


				lblTiempoEspera.setText(Html.fromHtml("<font color=\"#00FFFF\">" + getMensajes().get(position).getDateread() + "</font>"));

				// In debug mode a fourth column shows the message's getUqsis value in red.
				if (getAplicacion().isDebug()) {
					TextView lblAbonado = (TextView) item.findViewById(R.id.parada_prereservas_abo);
					lblAbonado.setText(Html.fromHtml("<font color=\"#FF0000\">" + getMensajes().get(position).getUqsis() + "</font>"));
				}

				// The tag and listener route row clicks back to onClick's default branch.
				item.setTag(Integer.valueOf(position));
				item.setOnClickListener(Mensajes.this);

			} else {
				// Positions past the data are cleared to blanks on black.
				item.setBackgroundColor(colorNegro);
				TextView lblDescripcion = (TextView) item.findViewById(R.id.parada_nombre);
				TextView lblNumeroLibres = null;

				lblDescripcion.setText("");
				lblNumeroLibres = (TextView) item.findViewById(R.id.parada_taxis);
				lblNumeroLibres.setText("");

				lblNumeroLibres = (TextView) item.findViewById(R.id.parada_prereservas);
				lblNumeroLibres.setText("");
			}

			return (item);
		}

		public void setMensajes(List<Mensaje> items) {
			// Sorts the caller's list in place, then copies it into the shared list so the adapter
			// keeps one list instance.
			Collections.sort(items);
			getMensajes().clear();
			getMensajes().addAll(items);
			notifyDataSetChanged();
		}

		public List<Mensaje> getMensajes() {
			return mensajes;
		}
	}

	public class ConsultarMensajesSQLTask extends AsyncTask<String, String, String> {

		/**
		 * The task's own list, which shadows the outer field; it only reaches the adapter in
		 * onPostExecute.
		 */
		private List<Mensaje> mensajes = new ArrayList<Mensaje>();
		private int firstPosition;
		private ListView lstOpciones;

		public ConsultarMensajesSQLTask() {
			colocarBackGround();
		}


		@Override
		protected void onPreExecute() {
			lstOpciones = (ListView) findViewById(R.id.lstOpciones);
			// Saves the scroll position on the UI thread so it can be restored after the data
			// changes.
			firstPosition = lstOpciones.getFirstVisiblePosition();
		}

		@Override
		protected String doInBackground(String... params) {
			List<Entity> mensajesEnt = getAplicacion().getBusinessBroker().getMensajes();
			if (!mensajesEnt.isEmpty()) {

				for (Entity e : mensajesEnt) {
					Mensaje newMensaje = new Mensaje();
					// Every entity must really be a Mensaje; any other type throws
					// ClassCastException on the background thread.
					newMensaje = (Mensaje) e;
					Log.d("Mensajes", "mensaje numero ," +newMensaje.getCuerpo());
					mensajes.add(newMensaje);
				}


			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (lstOpciones.getAdapter() == null)
				lstOpciones.setAdapter(adaptador);

			adaptador.setMensajes(mensajes);

			lstOpciones.invalidate();
			// Restores the old scroll position, capped at the new item count: firstPosition 12
			// with 5 messages selects 5.
			lstOpciones.setSelection(Math.min(firstPosition, adaptador.getCount()));

			ultimaActualizacion = System.currentTimeMillis();

			hideDialog();
			endTask();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any return from a child activity either closes this screen or accepts a pending service,
		// and then reloads the list either way.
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
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_OK);
			finish();

			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void actualizarEstado() {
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
		// Location updates reload only when the data is stale: updated at t=0, a change at 65000
		// ms does nothing and one at 71000 ms reloads.
		if (System.currentTimeMillis() - ultimaActualizacion > TIME_REFRESH) {
			recargarListView();
		}
	}

	@Override
	public void aceptarServicio() {
		// RESULT_FIRST_USER tells the caller that a service, stop or taximeter event closed the
		// screen, unlike RESULT_OK from the back and Volver paths.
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

	private void configureDisplay() {
		configureCabeceraPie();
	}

	private void configureButtons() {
		findViewById(R.id.btnVolver).setOnClickListener(this);

		btnOrden = (Button)findViewById(R.id.btnOrden);
		btnOrden.setOnClickListener(this);

		configureBackBtnOrden();

	}

	/**
	 * Only seeds ordenMensaje with "desc" as default; unlike colocarBackGround it stores nothing
	 * and leaves the button drawable alone.
	 */
	private void configureBackBtnOrden(){
		this.ordenMensaje = getAplicacion().getPreferencias().getORDEN_MENSAJES();

		if (this.ordenMensaje == null)
			this.ordenMensaje = DESCENDENTE;
	}

	private void configureEffects() {
		getActivityController().buttonEffect(findViewById(R.id.btnVolver));
		getActivityController().buttonEffect(findViewById(R.id.btnOrden));
	}
}
