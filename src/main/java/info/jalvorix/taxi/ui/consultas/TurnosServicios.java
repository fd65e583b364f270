/*
 * Shows the driver's stored shifts (Turno), each with its total and its count of finished
 * services, and builds a per-shift report split into cash, street credit, subscriber credit and
 * app credit sections, which can be shown on screen and printed. RecargarUltimosServiciosTask
 * reads services into tl and shifts into turnosFiltrados, and AdaptadorTurno shows those shifts
 * while counting services from tl. Tapping a shift or choosing a range in mostrarFiltro fills
 * turnosSeleccion. impresionSeleccionTurnos then rebuilds the five section lists, which are joined
 * into turnoLineas for the detail panel or for printing. Printing reads those section lists, so it
 * needs a report to have been built first. It goes either to a Bluetooth ESC/POS printer through
 * ConectarMp300Task or through buildTickets and the inherited imprimir overload.
 */
package info.jalvorix.taxi.ui.consultas;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.sewoo.jpos.printer.ESCPOSPrinter;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.TaxiApplication;
import info.jalvorix.taxi.business.EstadoTaxiController;
import info.jalvorix.taxi.persist.BeanInfTickets;
import info.jalvorix.taxi.persist.Entity;
import info.jalvorix.taxi.persist.EntityUtils;
import info.jalvorix.taxi.persist.agenda.Servicio;
import info.jalvorix.taxi.persist.agenda.Turno;
import info.jalvorix.taxi.persist.misc.Destino;
import info.jalvorix.taxi.persist.misc.Lugar;
import info.jalvorix.taxi.persist.misc.Recogida;
import info.jalvorix.taxi.ui.BaseActivity;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.http.ParametrosComunicaciones;
import info.jalvorix.taxi.util.print.BeanMP300;
import info.jalvorix.taxi.util.print.BtPrintGestion;
import info.jalvorix.taxi.util.print.ReceiverBTmp300;
import info.jalvorix.taxi.util.print.TicketLocal;
import info.jalvorix.taxi.util.print.TiraTicketDocument;
import info.jalvorix.taxi.util.sensor.taximetro.Taximetro;
import info.jalvorix.taxi.util.text.StringFormater;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

public class TurnosServicios extends BaseActivity implements AdapterView.OnItemClickListener, ParametrosComunicaciones {
	
	/**
	 * The log tag is the simple name of UltimosServicios, so log lines from this screen appear
	 * under that class's tag.
	 */
	private static final String TAG = UltimosServicios.class.getSimpleName();
	/**
	 * This request code is passed to startActivityForResult in mostrarServicio; onActivityResult
	 * does not check it and reacts only to the taxi's current state.
	 */
	private static final int INTENT_MOSTRAR_SERVICIO = 1;

	/**
	 * Created once in the loading task's onPostExecute and reused on later reloads, which only
	 * replace its rows.
	 */
	private AdaptadorTurno adaptador;
	private List<UltimoServicio> serviciosTurno;
	private Button btnFiltroAbonados;
	private Button btnDiarioCompleto;
	private Button btnBorrar;
	private RelativeLayout rLListTurnos;
	private RelativeLayout rLListadoDetalleTurnos;
	/**
	 * Finished services from the local store, newest first after the reverse, followed by one
	 * TOTAL row. AdaptadorTurno counts per-shift services from it, and the button handlers use its
	 * size to tell whether any real service exists.
	 */
	private List<UltimoServicio> tl;
	/**
	 * Set to the same list object as tl, not to a copy.
	 */
	private List<UltimoServicio> completo;
	/**
	 * Filled by generarResumenDiario with one "Tdia-" row per day and a closing TOTAL row.
	 */
	private List<UltimoServicio> resumendiarios;
	/**
	 * Owned by AdaptadorTurno, whose constructor creates it, so it stays null until the adapter
	 * exists. onItemClick indexes it by list position.
	 */
	private List<Turno> listaTurnos = null;
	/**
	 * Finished services of the shift being processed in impresionSeleccionTurnos; rebuilt for each
	 * selected shift.
	 */
	private List<Servicio> serviciosDentroTurno;
	private TextView txtVDetalleListado;
	/**
	 * Shifts whose report is being built: one shift after a tap, or every shift in the number
	 * range chosen in the period dialog.
	 */
	private List<Turno> turnosSeleccion;
	/**
	 * Shifts with a positive total, reversed from the store's order, plus a synthetic "TOTAL a"
	 * shift at the end. The list adapter and the period dialog both read it.
	 */
	private List<Turno> turnosFiltrados;
	/**
	 * Report header lines: a block per selected shift with licence, driver, number, start and end,
	 * followed by that shift's overall count and amount.
	 */
	private List<String> turnoCabeceraListado;
	/**
	 * Cash section lines. Each list from here down starts with a title block per shift, then five
	 * lines per service, then a count and a total.
	 */
	private List<String> turnoServiciosContado;
	private List<String> turnoServiciosCalleCredito;
	private List<String> turnoServiciosAppCredito;
	private List<String> turnoServiciosAbonadoCredito;
	/**
	 * The five section lists joined in the order header, cash, street credit, subscriber credit,
	 * app credit; the screen view and both print paths use this order.
	 */
	private List<String> turnoLineas;

	/**
	 * onItemClick opens a shift report only while this is true; nothing in this class sets it to
	 * false.
	 */
	boolean detalle =true;
	/**
	 * Running per-day service count used by generarResumenDiario and reset after each day row.
	 */
	int cuentaServicios = 0;
	int cuentaServiciosSoloFinalizados = 0;
	/**
	 * calcularNumeroSegunTurno keeps the shift number of the previous service here. Because it is
	 * a field, the value carries over between calls and between reloads on the same activity
	 * instance.
	 */
	int turnoServicioAnterior = 0;
	/**
	 * Position of the current service within a run of services from the same shift; street-hail
	 * services take this as their displayed number.
	 */
	int contadorTurno = 0;

	/**
	 * Matched with startsWith against the configured printer MAC; only printers whose address
	 * begins with this prefix take the Bluetooth connection path.
	 */
	private static final String MACFABRICANTEMP300 = "00:19:5D";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.turnos_servicios_listados);
		
		txtVDetalleListado = (TextView)findViewById(R.id.txtVDetalleListado);
		btnFiltroAbonados = (Button) findViewById(R.id.btn_filtro_abonados);
		// The "Listados" button stays invisible even after the loading task enables it. Its
		// handler opens mostrarFiltro.
		btnFiltroAbonados.setText("Listados");
		btnFiltroAbonados.setEnabled(false);
		btnFiltroAbonados.setVisibility(View.INVISIBLE);
		btnBorrar = (Button) findViewById(R.id.btn_borrar);

		// The delete button is hidden, and onClick has no case for it.
		btnBorrar.setVisibility(View.INVISIBLE);
		btnDiarioCompleto = (Button) findViewById(R.id.btn_diario_completo);
		btnDiarioCompleto.setText("Imprimir");
		// The print button shows only while a shift report is on screen; onItemClick and the
		// period dialog make it visible, and btnVolver2 hides it again.
		btnDiarioCompleto.setVisibility(View.INVISIBLE);
		rLListTurnos = (RelativeLayout) findViewById(R.id.rLListTurnos);
		rLListadoDetalleTurnos = (RelativeLayout) findViewById(R.id.rLListadoDetalleTurnos);
		
		// Refreshes the workspace cache before the loading task reads the "servicio" and "turno"
		// entities through it.
		TaxiApplication.getWorkspace().refrescarCahce();
		
		// The views must be looked up first, because configureDisplay starts the loading task and
		// configureButtons attaches listeners to these fields.
		configureDisplay();
		configureButtons();
		configureEffects();
	}

	@Override
	public void onResume() {
		// Each resume tries to connect the printer with imprimir=false, so nothing is printed and
		// a failed attempt is not retried.
		super.onResume();

		//impresora nitax mp300 con mac
		new ConectarMp300Task(false,false).execute();

	}

	/**
	 * Runs from ConectarMp300Task.doInBackground, off the UI thread. It acts only when the printer
	 * type is PRINTER, the stored MAC has more than 10 characters and starts with
	 * MACFABRICANTEMP300, and BeanMP300 does not already report a connection.
	 */
	private void conectarMp300() {

		Log.w(TAG, "mp300 conectarMp300() BeanMP300.isMp300Conectada() = " + BeanMP300.isMp300Conectada());
		if (getBusinessBroker().getVariablesAplicacion().getTipoImpresora().intValue() == Taximetro.PRINTER && getBusinessBroker().getVariablesAplicacion().getMacImpresora().length() > 10 && getBusinessBroker().getVariablesAplicacion().getMacImpresora().startsWith(MACFABRICANTEMP300)) {

			if (!BeanMP300.isMp300Conectada()) {
				BtPrintGestion mbtPrintGestion = new BtPrintGestion(this);
				try {
					// Drops any existing link before opening a new one to the stored MAC. On
					// success it registers the ACL connect and disconnect receiver; an IOException
					// is only logged, which leaves the printer unconnected.
					mbtPrintGestion.btDisconn();
							BluetoothDevice mBtDevice = mbtPrintGestion.btConn(getBusinessBroker().getVariablesAplicacion().getMacImpresora());

					filtrosConectadoDesconectado(mBtDevice);
				} catch (IOException e) {
					Log.e(TAG, "error IOException: " + e.getMessage());
				}
			}
		}

	}

	/**
	 * Needs the section lists from impresionSeleccionTurnos; if no report has been built, they are
	 * null and addAll throws. Lines come from TicketLocal with the flag true, the same flag the
	 * on-screen view uses.
	 */
	private void imprimirTicketsMP300() {
		turnoLineas = new ArrayList<>();
		turnoLineas.addAll(turnoCabeceraListado);
		turnoLineas.addAll(turnoServiciosContado);
		turnoLineas.addAll(turnoServiciosCalleCredito);
		turnoLineas.addAll(turnoServiciosAbonadoCredito);
		turnoLineas.addAll(turnoServiciosAppCredito);

		List<String> lineas = new ArrayList<>();
		lineas = TicketLocal.crearTicketLocalListado(turnoLineas, true);
		Log.w(TAG, "imprimir() generadas lineas:" + lineas);
		if (lineas != null && lineas.size() > 0) {
			ESCPOSPrinter posPtr = null;
			try {
				// The printer object is created with the ISO-8859-15 encoding and then sent one
				// line at a time.
				posPtr = new ESCPOSPrinter("ISO-8859-15");
				for (String eleLinea : lineas) {
					int longFinal = eleLinea.length();
					// Lines shorter than 32 characters are right-padded with spaces to exactly 32,
					// so a 20-character line gets 12 spaces. Longer lines are sent unchanged.
					if (longFinal < 32) {
						int agregarDerecha = 32 - longFinal;
						eleLinea = eleLinea + StringUtils.repeat(" ", agregarDerecha);
					}
					posPtr.printNormal(eleLinea);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}


	/**
	 * Chooses between three routes. The PRINTER type prints through a connection task that prints
	 * once connected. NITAX or HALE devices print through buildTickets and the inherited imprimir
	 * overload. Any other setup shows a lost-connection toast.
	 */
	private void imprimir() {

		Log.w(TAG, "imprimir()");

		if (getBusinessBroker().getVariablesAplicacion().getTipoImpresora().intValue() == Taximetro.PRINTER) {
			Log.w(TAG, "imprimir() con mp300");
			// With imprimir=true the task calls imprimirTicketsMP300 from onPostExecute once
			// BeanMP300 reports a connection; otherwise it starts a new attempt.
			new ConectarMp300Task(true,false).execute();

		} else if (getBusinessBroker().getVariablesAplicacion().getTipoDispositivo().intValue() == Taximetro.NITAX || getBusinessBroker().getVariablesAplicacion().getTipoDispositivo().intValue() == Taximetro.HALE) {
			Log.w(TAG, "imprimir() con Hale o nitax");

			// turnosSeleccion is set before the print button can be visible, because the button
			// appears only after a shift or a range has been chosen. Nothing prints when the range
			// matched no shift.
			if (turnosSeleccion.size()>0) {
				turnoLineas = new ArrayList<>();
				turnoLineas.addAll(turnoCabeceraListado);
				turnoLineas.addAll(turnoServiciosContado);
				turnoLineas.addAll(turnoServiciosCalleCredito);
				turnoLineas.addAll(turnoServiciosAbonadoCredito);
				turnoLineas.addAll(turnoServiciosAppCredito);


				Log.d("ImprimirTicket", "ticket imprimir, printer: " + getPrinter() + "printerType: " + getPrinterType());
				// getPrinter() is used both to render the ticket text and as the target printer.
				imprimirTickets(buildTickets(getPrinter()), getPrinter());
			}

		} else {
			Toast.makeText(this.getBaseContext(), "Se perdió la conexión con la impresora", Toast.LENGTH_LONG).show();
		}

	}
	

	/**
	 * buildTickets returns one map, so this loop makes one print call with the map's "titulo" and
	 * "buff" values.
	 */
	private void imprimirTickets(List<Map<String, String>> tickets, String printer) {
		Log.d("ImprimirTicket", "tickets.size() " + tickets.size());
		for (int i = 0; i < tickets.size(); i++) {
			Map<String, String> buff = tickets.get(0);
			Log.d("ImprimirTicket", "ticket titulo: " + buff.get("titulo") + ", buff: " + buff.get("buff"));
			imprimir(buff.get("titulo"), buff.get("buff"), printer);
		}
	}


	/**
	 * Renders turnoLineas, which the caller must have assembled, through TicketLocal with the flag
	 * false, unlike the true used for the screen and the Bluetooth path. prepare() runs before
	 * toString, which formats the text for the given printer value.
	 */
	public List<Map<String, String>> buildTickets(String printerType) {

		List<String> lineasListadoTurnos = TicketLocal.crearTicketLocalListado(turnoLineas,false);
		TiraTicketDocument tiraCliente = new TiraTicketDocument(lineasListadoTurnos);
		Log.w("CoreConnector", "creartickets tira desde 2.2.47");

		tiraCliente.prepare();

		List<Map<String, String>> tiras = new ArrayList<>();

		// Holds the keys "titulo" and "buff" that imprimirTickets reads.
		Map<String, String> map = new TreeMap<>();
		map.put("titulo", "Tiquet cliente");
		map.put("buff", tiraCliente.toString(printerType));
		tiras.add(map);

		return tiras;
	}


	/**
	 * Used only in a log message; buildTickets receives getPrinter() rather than this value.
	 */
	private String getPrinterType() {
		return this.getBusinessBroker().getVariablesAplicacion().getPrinterType();
	}

	protected String getPrinter() {
		return this.getBusinessBroker().getVariablesAplicacion().getPrinter();
	}

	/**
	 * Registers one ReceiverBTmp300 instance for both ACL connected and ACL disconnected
	 * broadcasts. Each successful connection in conectarMp300 registers a new instance.
	 */
	private void filtrosConectadoDesconectado(BluetoothDevice btDev){

		//Filtros para ACION_ACL_CONNECTED- ACTION_ACL_DISCONNECTED
		IntentFilter filterConnected = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
		IntentFilter filterDisconnected = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		//Crear un obj de receptor BT
		ReceiverBTmp300 r = new ReceiverBTmp300();

		//Registrar el obj Receptor b Intent Filter
		registerReceiver(r,filterConnected);
		registerReceiver(r,filterDisconnected);

	}

	/**
	 * Builds the period dialog from turnosFiltrados. Spinner position 0 is the "Seleccione Fecha"
	 * placeholder, so position p stands for turnosFiltrados index p-1. For example, position 3
	 * means the third shift in the list.
	 */
	public void mostrarFiltro() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.selecion_periodo_listado, null);
		dialogBuilder.setView(dialogView);
		final Spinner mySpinner1 = (Spinner) dialogView.findViewById(R.id.spinnerFechaDesde);
		final Spinner mySpinner2 = (Spinner) dialogView.findViewById(R.id.spinnerFechaHasta);
		final String[] items = new String[turnosFiltrados.size() + 1];
		items[0]="Seleccione Fecha";
		int posicion = 1;
		String fecha;
		for (Turno eleTurno : turnosFiltrados) {

			// Each entry reads "number: HH:mm dd/MM/yyyy" built from the shift's start time.
			fecha = eleTurno.getNumero().intValue() + ": " + StringFormater.format(eleTurno.getFechaInicio(), "HH:mm dd/MM/yyyy ");
				if(eleTurno.getNumero() == null || eleTurno.getNumero() == 0 ) {
					items[posicion] = items[posicion];
				} else {
					items[posicion] = fecha;
				}
			Log.w(TAG, "filtro: " + items[posicion]);
			posicion++;
		}
		dialogBuilder.setTitle("Seleccione periodo");
		// This listener only logs. The onShow listener below replaces the positive button's click
		// handler, so the dialog closes only when that handler calls dismiss.
		dialogBuilder.setPositiveButton("Imprimir", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				int positionInicio = mySpinner1.getSelectedItemPosition();
				int positionFinal = mySpinner2.getSelectedItemPosition();
				Log.w(TAG, "seleccion inicio: " + turnosFiltrados.get(positionInicio).getTotal());
				Turno turno = turnosFiltrados.get(positionInicio);
				Log.w(TAG, "seleccion turno inicial: ");
				Log.w(TAG, "seleccion final: " + turnosFiltrados.get(positionFinal).getTotal());
			}
		});
		dialogBuilder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		// Both spinners share one adapter. It is set again after show() so each spinner gets the
		// same item list.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mySpinner1.setAdapter(adapter);
		final AlertDialog alertDialog = dialogBuilder.create();
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				final Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Nothing happens until both spinners are past the placeholder, and the
						// dialog stays open.
						if (mySpinner1.getSelectedItemPosition() >= 1 && mySpinner2.getSelectedItemPosition() >= 1) {
							int positionInicio = mySpinner1.getSelectedItemPosition()-1;
							int positionFinal = mySpinner2.getSelectedItemPosition()-1;
							// The first spinner's shift number becomes the upper bound
							// numeroTurnoFinal and the second's the lower bound numeroTurnoIncial.
							// Picking shift 12 first and shift 9 second selects shifts 9 to 12;
							// the reverse order selects none.
							int numeroTurnoFinal = turnosFiltrados.get(positionInicio).getNumero().intValue();
							int numeroTurnoIncial = turnosFiltrados.get(positionFinal).getNumero().intValue();
							Log.w(TAG, "turno seleccion numero inicial y final: " + numeroTurnoIncial + ", " + numeroTurnoFinal);

							turnosSeleccion = new ArrayList<>();
							if (turnosSeleccion != null) {
								turnosSeleccion.clear();
							}
							for (Turno ele : turnosFiltrados) {
								// Shifts without a number, such as the synthetic TOTAL row, never
								// match the range.
								if (ele.getNumero() != null && ele.getNumero() >= numeroTurnoIncial && ele.getNumero() <= numeroTurnoFinal) {
									Integer turnoActual = ele.getNumero().intValue();
									Log.w(TAG, "turno seleccion: " + turnoActual);
									turnosSeleccion.add(ele);
								}
							}

							// Closes the dialog only when the first choice is at or above the
							// second in the list. Otherwise the report below is still built and
							// shown, but the dialog stays open.
							if (positionInicio <= positionFinal && positionInicio>=0 && positionFinal>=0) {
								alertDialog.dismiss();
							}

							// The section lists must be rebuilt from the new turnosSeleccion
							// before they are joined and rendered.
							impresionSeleccionTurnos();
							turnoLineas = new ArrayList<>();
							turnoLineas.addAll(turnoCabeceraListado);
							turnoLineas.addAll(turnoServiciosContado);
							turnoLineas.addAll(turnoServiciosCalleCredito);
							turnoLineas.addAll(turnoServiciosAbonadoCredito);
							turnoLineas.addAll(turnoServiciosAppCredito);
							List<String> lineas = new ArrayList<>();
							lineas = TicketLocal.crearTicketLocalListado(turnoLineas, true);
							StringBuffer strb = new StringBuffer();
							for (String ele : lineas) {
								strb.append(ele);
								strb.append("\n");
							}
							// Shows the rendered lines one per row and swaps the shift list for
							// the detail panel with the print button.
							txtVDetalleListado.setText(strb);
							rLListTurnos.setVisibility(View.GONE);
							rLListadoDetalleTurnos.setVisibility(View.VISIBLE);
							btnDiarioCompleto.setVisibility(View.VISIBLE);
						}

					}

				});
			}
		});
		alertDialog.show();

		if (mySpinner1 != null) {
			mySpinner1.setAdapter(adapter);
			mySpinner2.setAdapter(adapter);
		}
	}

	/**
	 * Rebuilds the five section lists from turnosSeleccion. The lists grow across shifts rather
	 * than per shift, so with two shifts the joined report holds both headers first, then both
	 * cash blocks, and so on.
	 */
	private void impresionSeleccionTurnos() {

		turnoCabeceraListado = new ArrayList<>();
		turnoServiciosContado = new ArrayList<>();
		turnoServiciosCalleCredito = new ArrayList<>();
		turnoServiciosAppCredito = new ArrayList<>();
		turnoServiciosAbonadoCredito = new ArrayList<>();

		for (Turno ele : turnosSeleccion) {
			String numeroLicencia = ele.getNumeroLicencia();
			String numeroConductor = ele.getUsuario();
			// The driver name comes from the static BeanInfTickets, so every shift's header shows
			// the same name.
			String nombreCompleto = BeanInfTickets.getNombreCompleto();
			double numeroTurnoNum = ele.getNumero().doubleValue();
			String numeroTurnoStr = String.valueOf(ele.getNumero().intValue());
			String fechaInicio = StringFormater.format(ele.getFechaInicio(), "dd/MM/yyyy");
			String horaInicio = StringFormater.format(ele.getFechaInicio(), "HH:mm");
			String fechaFinal = StringFormater.format(ele.getFechaFinal(), "dd/MM/yyyy");
			String horaFinal = StringFormater.format(ele.getFechaFinal(), "HH:mm");
			String totalTurno = StringFormater.format(ele.getTotal(), "#####.##");

			serviciosTurno = new ArrayList<>();
			if (serviciosTurno != null) {
				serviciosTurno.clear();
			}

			// A fresh list is created for each shift, so services never carry over from the
			// previous shift.
			serviciosDentroTurno = new ArrayList<>();
			if (serviciosDentroTurno != null) {
				serviciosDentroTurno.clear();
			}


			List<Entity> finalizadosTurno;
			List<UltimoServicio> itemservicios = new ArrayList<>();
			finalizadosTurno = ele.getServicios();
			int contadorServicios = 0;
			for (Entity elemento : finalizadosTurno) {
				Servicio elementoServicio = (Servicio) elemento;
				// Only services that belong to a shift and have an end time go into the report;
				// contadorServicios counts them for the log line.
				if (elementoServicio.getTurno() != null && elementoServicio.getFechaFinal() != null) {
					serviciosDentroTurno.add(elementoServicio);
					double total = elementoServicio.getTotal();
					contadorServicios++;
				}
			}

			Log.d(TAG, "Seleccion Turno: " + numeroLicencia + ", " + numeroConductor + ", " + nombreCompleto + ", " + numeroTurnoStr + ", " + fechaInicio + ", " + horaInicio + ", " + fechaFinal + ", " + horaFinal + ", totalTurno:" + totalTurno + " numServ: " + contadorServicios);


			turnoCabeceraListado.add("_________________");
			turnoCabeceraListado.add("INFORME DEL TURNO");
			turnoCabeceraListado.add("_________________");
			turnoCabeceraListado.add("LICENCIA: " + numeroLicencia);
			turnoCabeceraListado.add("N\u00ba CONDUCTOR: " + numeroConductor);
			turnoCabeceraListado.add(nombreCompleto);
			turnoCabeceraListado.add("N\u00ba TURNO: " + numeroTurnoStr);
			turnoCabeceraListado.add("FECHA INICIO: " + fechaInicio);
			turnoCabeceraListado.add("HORA INICIO: " + horaInicio);
			turnoCabeceraListado.add("FECHA FINAL: " + fechaFinal);
			turnoCabeceraListado.add("HORA FINAL: " + horaFinal);

			turnoServiciosContado.add("SV PAGO AL CONTADO");
			turnoServiciosContado.add("__________________");
			turnoServiciosContado.add(" ");

			turnoServiciosCalleCredito.add("SV DE CALLE CREDITO");
			turnoServiciosCalleCredito.add("___________________");
			turnoServiciosCalleCredito.add(" ");

			turnoServiciosAbonadoCredito.add("SV ABONADO CREDITO");
			turnoServiciosAbonadoCredito.add("__________________");
			turnoServiciosAbonadoCredito.add(" ");

			turnoServiciosAppCredito.add("SV APP CREDITO");
			turnoServiciosAppCredito.add("______________");
			turnoServiciosAppCredito.add(" ");

			int numeroServicioCalle = 0;
			int cuentaSvContado = 0;
			double impTotalSVContado = 0;
			int cuentaSvABCredito = 0;
			double impTotalSvABCredito = 0;
			int cuentaSvAppCredito = 0;
			double impTotalSvAppCredito = 0;
			int cuentaSvCalleCredito = 0;
			double impTotalSvCalleCredito = 0;
			for (Servicio eleServDentroTurno : serviciosDentroTurno) {
				boolean credito = eleServDentroTurno.isCredito();
				String numeroServicio = eleServDentroTurno.getNumeroServicio();
				// Street-hail services are numbered 1, 2, 3 within the shift in the order they are
				// listed. The counter starts again for each shift because it is declared inside
				// the shift loop.
				if (numeroServicio.equals(EstadoTaxiController.NUMERO_SERVICIO_A_DEDO)) {
					numeroServicioCalle++;
					numeroServicio = numeroServicioCalle + "";
				}
				String fechaInicioSv = StringFormater.format(eleServDentroTurno.getFechaInicio(), "dd/MM/yyyy");
				String horaInicioSv = StringFormater.format(eleServDentroTurno.getFechaInicio(), "HH:mm");
				String horaFinalSv = StringFormater.format(eleServDentroTurno.getFechaFinal(), "HH:mm");
				double importedb = eleServDentroTurno.getTotal();
				String importe = StringFormater.format(eleServDentroTurno.getTotal(), "####.##");
				String formadepago = eleServDentroTurno.getFormaPago();
				String numeroAbonado = eleServDentroTurno.getAbonado();
				// Sorting order: non-credit goes to cash. Credit with a non-empty subscriber goes
				// to subscriber credit, even when the payment form is APP. Otherwise APP goes to
				// app credit, and the rest to street credit. For credit services getAbonado, and
				// getFormaPago when the subscriber is empty, must not be null.
				if (!credito) {
					Log.w(TAG, "seleccion CONTADO" + " CD FP" + credito + formadepago + "SV: " + numeroServicio + "AB: " + numeroAbonado + "INICIO: " + fechaInicioSv + " " + horaInicioSv + " " + horaFinalSv + ", importe:" + importe);
					turnoServiciosContado.add("SV: " + numeroServicio);
					turnoServiciosContado.add("FECHA INICIO: " + fechaInicioSv);
					turnoServiciosContado.add("HORA INICIO: " + horaInicioSv);
					turnoServiciosContado.add("HORA FINAL: " + horaFinalSv);
					turnoServiciosContado.add("IMPORTE: " + importe);
					cuentaSvContado++;
					impTotalSVContado += importedb;
				} else {
					if (!numeroAbonado.equals("")) {
						Log.w(TAG, "seleccion Crédito AB" + " CD FP" + credito + formadepago + "SV: " + numeroServicio + "AB: " + numeroAbonado + "INICIO: " + fechaInicioSv + " " + horaInicioSv + " " + horaFinalSv + ", importe:" + importe);
						turnoServiciosAbonadoCredito.add("SV: " + numeroServicio);
						turnoServiciosAbonadoCredito.add("FECHA INICIO: " + fechaInicioSv);
						turnoServiciosAbonadoCredito.add("HORA INICIO: " + horaInicioSv);
						turnoServiciosAbonadoCredito.add("HORA FINAL: " + horaFinalSv);
						turnoServiciosAbonadoCredito.add("IMPORTE: " + importe);
						cuentaSvABCredito++;
						impTotalSvABCredito += importedb;
					} else {
						if (formadepago.equals(Servicio.APP)) {
							Log.w(TAG, "seleccion Crédito APP" + " CD FP" + credito + formadepago + "SV: " + numeroServicio + "AB: " + numeroAbonado + "INICIO: " + fechaInicioSv + " " + horaInicioSv + " " + horaFinalSv + ", importe:" + importe);
							turnoServiciosAppCredito.add("SV: " + numeroServicio);
							turnoServiciosAppCredito.add("FECHA INICIO: " + fechaInicioSv);
							turnoServiciosAppCredito.add("HORA INICIO: " + horaInicioSv);
							turnoServiciosAppCredito.add("HORA FINAL: " + horaFinalSv);
							turnoServiciosAppCredito.add("IMPORTE: " + importe);
							cuentaSvAppCredito++;
							impTotalSvAppCredito += importedb;
						} else {
							Log.w(TAG, "seleccion Crédito Calle" + " CD FP" + credito + formadepago + "SV: " + numeroServicio + "AB: " + numeroAbonado + "INICIO: " + fechaInicioSv + " " + horaInicioSv + " " + horaFinalSv + ", importe:" + importe);
							turnoServiciosCalleCredito.add("SV: " + numeroServicio);
							turnoServiciosCalleCredito.add("FECHA INICIO: " + fechaInicioSv);
							turnoServiciosCalleCredito.add("HORA INICIO: " + horaInicioSv);
							turnoServiciosCalleCredito.add("HORA FINAL: " + horaFinalSv);
							turnoServiciosCalleCredito.add("IMPORTE: " + importe);
							cuentaSvCalleCredito++;
							impTotalSvCalleCredito += importedb;
						}

					}
				}
			}

			// Each section ends with its service count and summed amount. The sums are added from
			// raw doubles before formatting, so formatting does not compound rounding.
			turnoServiciosContado.add("SERVICIOS: " + cuentaSvContado);
			turnoServiciosContado.add("IMPORTE TOTAL: " + StringFormater.format(impTotalSVContado, "####.##") + "\u20ac");
			turnoServiciosContado.add(" ");

			turnoServiciosCalleCredito.add("SERVICOS: " + cuentaSvCalleCredito);
			turnoServiciosCalleCredito.add("IMPORTE TOTAL: " + StringFormater.format(impTotalSvCalleCredito, "####.##") + "\u20ac");
			turnoServiciosCalleCredito.add(" ");

			turnoServiciosAbonadoCredito.add("SERVICIOS: " + cuentaSvABCredito);
			turnoServiciosAbonadoCredito.add("IMPORTE TOTAL: " + StringFormater.format(impTotalSvABCredito, "####.##") + "\u20ac");
			turnoServiciosAbonadoCredito.add(" ");

			turnoServiciosAppCredito.add("SERVICIOS: " + cuentaSvAppCredito);
			turnoServiciosAppCredito.add("IMPORTE TOTAL: " + StringFormater.format(impTotalSvAppCredito, "####.##") + "\u20ac");
			turnoServiciosAppCredito.add(" ");

			// Sums the four sections into the shift header. Two cash services of 10.50 and one app
			// credit of 7 give 3 services and 28.
			turnoCabeceraListado.add("SERVICIOS: " + (cuentaSvContado + cuentaSvCalleCredito + cuentaSvABCredito+cuentaSvAppCredito));
			turnoCabeceraListado.add("IMPORTE TOTAL: " + StringFormater.format((impTotalSVContado + impTotalSvCalleCredito + impTotalSvABCredito+impTotalSvAppCredito), "####.##") + "\u20ac");
			turnoCabeceraListado.add(" ");
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnVolver:
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.btnVolver2:
			rLListadoDetalleTurnos.setVisibility(View.GONE);
			rLListTurnos.setVisibility(View.VISIBLE);
			btnDiarioCompleto.setVisibility(View.INVISIBLE);
			break;

		case R.id.btn_filtro_abonados:
			if (tl != null && tl.size() > 1){
			mostrarFiltro();
			}
			break;

		case R.id.btn_diario_completo:
			if (tl != null && tl.size() > 1){
			imprimir();
			}
			
			break;
		}
	}


	/**
	 * Walks tl, skipping its last element, which is the TOTAL row, and groups rows by the first
	 * five characters of fechaHora, the dd/MM part. Amounts are parsed after turning a comma into
	 * a dot. When the date changes, or near the end, a "Tdia-" row for the previous date is
	 * emitted with that day's sum, and the running sum restarts at the current row's amount.
	 */
	private void generarResumenDiario() {
		resumendiarios = new ArrayList<>();
		String fecha;
		String fechaAnterior = "";
		double importeCarrera;
		double sumaDia = 0;
		double sumaTotal = 0;
		boolean esPrimeraFecha = true;
		UltimoServicio cambiado;
		UltimoServicio totalUltimoServicio;
		cuentaServiciosSoloFinalizados = tl.size();
		int actual = 1;

		for (UltimoServicio ele : tl) {
			if (actual<cuentaServiciosSoloFinalizados) {
				fecha = ele.getFechaHora().substring(0, 5);
				if (esPrimeraFecha) {
					esPrimeraFecha = false;
				}
				String carrera = ele.getTotal().replace(",", ".");
				importeCarrera = Double.parseDouble(carrera);
				if ((fecha.equals(fechaAnterior) || fechaAnterior.equals("")) && actual < cuentaServiciosSoloFinalizados - 1) {
					cuentaServicios++;
					sumaDia += importeCarrera;
					Log.d("UltimosServicios ", "fecha: " + fecha + ", " + sumaDia);

				} else {
					if (actual >= cuentaServiciosSoloFinalizados - 1) {
						sumaDia += importeCarrera;
						if (resumendiarios.size()>1) {
							cuentaServicios++;}
					}
					Log.d("UltimosServicios totalDia", "fecha: " + fechaAnterior + ", " + sumaDia + ", " + cuentaServicios + ", actual:" + actual);
					Recogida recogida = new Recogida();
					recogida.setNumero("");
					if (resumendiarios.size()>0){
					cuentaServicios++;}
					Log.d("UltimosServicios totalDia", "fecha: " + fechaAnterior + ", " + sumaDia + ", " + cuentaServicios);
					// The day's service count is zero-padded to three digits in the pickup's via
					// field, so 7 becomes " - 007".
					recogida.setVia(" - " + StringUtils.leftPad(String.valueOf(cuentaServicios), 3, "0"));

					cuentaServicios = 0;
					if (fechaAnterior.equals("")) {
						totalUltimoServicio = new UltimoServicio("Tdia-", fecha, Double.toString(sumaDia), recogida);
					}
					cambiado = new UltimoServicio("Tdia-", fechaAnterior, Double.toString(sumaDia), recogida);
					resumendiarios.add(cambiado);
					sumaTotal += sumaDia;
					sumaDia = importeCarrera;
				}
				actual++;
				fechaAnterior = fecha;
			}
		}
		Recogida recogida = new Recogida();
		recogida.setNumero("");
		// The final TOTAL row reports tl.size()-1 services, meaning every row except tl's own
		// TOTAL row, and is dated "a" plus today's dd/MM/yyyy.
		cuentaServicios = tl.size() - 1;
		recogida.setVia(" - " + StringUtils.leftPad(String.valueOf(cuentaServicios), 3, "0"));
		cuentaServicios = 0;
		String fechaTotal = "a " + diaMesAnyAhora();
		totalUltimoServicio = new UltimoServicio("TOTAL", fechaTotal, Double.toString(sumaTotal), recogida);
		resumendiarios.add(totalUltimoServicio);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Ignores the request and result codes and checks the taxi state in order: a street hail
		// changes the taximeter state, a pending service accepts it, a locatable stop accepts the
		// stop, and otherwise the state is refreshed.
		if(getEstadoTaxiController().isServicioADedo())
			cambioEstadoTaximetro();
		else if(getServicio() != null)
			aceptarServicio();
		else if(getEstadoTaxiController().isUbicableParada())
			aceptarParada();
		else
			actualizarEstado();
	}
	
	@Override
	protected String getUrlAyuda() {
		// Key that BaseActivity uses to pick the help page for this screen.
		return "ultimosservicios";
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long index) {

		// position indexes listaTurnos, the same list the adapter draws, so the tapped row and the
		// shift match. Rows whose user contains "TOTAL" open nothing.
		if (detalle){
			Turno ultimoServicio = listaTurnos.get(position);
			if (!ultimoServicio.getUsuario().contains("TOTAL")) {
				Turno turno= listaTurnos.get(position);
				turno.getNumero();
				// A tap reports a single shift. It follows the same build, join and render steps
				// as the period dialog.
				turnosSeleccion = new ArrayList<>();
				if (turnosSeleccion != null){
					turnosSeleccion.clear();
				}
				turnosSeleccion.add(turno);
 				impresionSeleccionTurnos();
				turnoLineas = new ArrayList<>();
				turnoLineas.addAll(turnoCabeceraListado);
				turnoLineas.addAll(turnoServiciosContado);
				turnoLineas.addAll(turnoServiciosCalleCredito);
				turnoLineas.addAll(turnoServiciosAbonadoCredito);
				turnoLineas.addAll(turnoServiciosAppCredito);

				List<String> lineas = new ArrayList<>();
				lineas = TicketLocal.crearTicketLocalListado(turnoLineas, true);
				StringBuffer strb = new StringBuffer();
				for (String ele : lineas) {
					strb.append(ele);
					strb.append("\n");
				}
				txtVDetalleListado.setText(strb);
				rLListTurnos.setVisibility(View.GONE);
				rLListadoDetalleTurnos.setVisibility(View.VISIBLE);
				btnDiarioCompleto.setVisibility(View.VISIBLE);
			}

		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen with RESULT_OK and returns without calling super.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_OK);
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Muestra los datos de un servicio del listado de últimos servicios
	 * @param ultimoServicio
	 */
	private void mostrarServicio(UltimoServicio ultimoServicio) {
		// Rows whose id contains "TOTAL" open nothing. Otherwise each address goes as "via numero
		// piso" joined by spaces, so recogida and destino must not be null.
		if (ultimoServicio.getIdServicio().contains("TOTAL")){
		} else {
			Lugar recogida = ultimoServicio.getRecogida();
			Lugar destino = ultimoServicio.getDestino();
			Intent intent = new Intent(this, MostrarServicio.class);
			intent.putExtra("IDSERVICIO", ultimoServicio.getIdServicio());
			intent.putExtra("RECOGIDA.SITIO", recogida.getSitioInteres());
			intent.putExtra("RECOGIDA.DIRECCION", recogida.getVia() + " " + recogida.getNumero() + " " + recogida.getPiso());
			intent.putExtra("RECOGIDA.POBLACION", recogida.getPoblacion());
			intent.putExtra("RECOGIDA.OBSERVACIONES", recogida.getObservaciones());
			intent.putExtra("DESTINO.SITIO", destino.getSitioInteres());
			intent.putExtra("DESTINO.DIRECCION", destino.getVia() + " " + destino.getNumero() + " " + destino.getPiso());
			intent.putExtra("DESTINO.POBLACION", destino.getPoblacion());
			intent.putExtra("DESTINO.OBSERVACIONES", destino.getObservaciones());
			setResult(RESULT_OK, intent);
			startActivityForResult(intent, INTENT_MOSTRAR_SERVICIO);
		}
	}

	@Override
	public void actualizarEstado() {
		// A sanctioned or disconnected taxi closes with RESULT_OK. Busy states (street hail,
		// dispatched, roaming, occupied) close with RESULT_FIRST_USER. Any other state only
		// redraws the header and footer.
		if(getEstadoTaxiController().isSancionado() || getEstadoTaxiController().isDesconectado()) {
			setResult(RESULT_OK);
			finish();
		} else if(getEstadoTaxiController().isServicioADedo() || 
			getEstadoTaxiController().isDespachado() ||
			getEstadoTaxiController().isEnItinerancia() ||
			getEstadoTaxiController().isOcupado()) {
			setResult(RESULT_FIRST_USER);
			finish();
		} else {
			configureCabeceraPie();		
		}
	}

	@Override
	public void consultarEstadoTaximetro(String estado) {
		
		// Any taximeter state other than ESTADO_LIBRE closes the screen with RESULT_FIRST_USER.
		if(!estado.equals(Taximetro.ESTADO_LIBRE)) {
			setResult(RESULT_FIRST_USER);
			finish();
		}
	}

	@Override
	public void aceptarServicio() {
		// Accepting a service, accepting a stop and a taximeter change all close the screen with
		// RESULT_FIRST_USER.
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
		// Starts the loader only when BaseActivity has no task running; the loader's onPostExecute
		// calls endTask to clear that state.
		if(!isRunningTask())
			runTask(new RecargarUltimosServiciosTask());
	}
	
	private void configureButtons() {
		findViewById(R.id.btnVolver).setOnClickListener(this);
		findViewById(R.id.btnVolver2).setOnClickListener(this);
		btnFiltroAbonados.setOnClickListener(this);
		btnBorrar.setOnClickListener(this);
		btnDiarioCompleto.setOnClickListener(this);
		// Both buttons start disabled and are enabled in the loading task's onPostExecute once
		// data has been read.
		btnFiltroAbonados.setEnabled(false);
		btnDiarioCompleto.setEnabled(false);
	}
	
	private void configureEffects() {
		getActivityController().buttonEffect(findViewById(R.id.btnVolver));
		getActivityController().buttonEffect(findViewById(R.id.btnVolver2));
		getActivityController().buttonEffect(findViewById(R.id.btn_diario_completo));
		getActivityController().buttonEffect(findViewById(R.id.btn_filtro_abonados));
	}

	/**
	 * List adapter over the outer listaTurnos. It also keeps the grand service count shown on the
	 * "TOTAL a" row, adding per-shift counts as rows are drawn.
	 */
	class AdaptadorTurno extends BaseAdapter {

		
		private int totalServicios = 0;
		private Activity context;

		AdaptadorTurno(Activity context) {
			super();
			this.context = context;
			// Replaces the activity's listaTurnos, so onItemClick and getView work on the list
			// this adapter owns.
			listaTurnos = new ArrayList<>();
		}

		/**
		 * Counts from serviciosFinalizados build up while rows are drawn, once per shift, until the
		 * TOTAL row first reads getTotalServicios. After that, later getView calls add nothing. For
		 * example, rows with 3 and 2 services followed by the TOTAL row show 5, however often the
		 * rows are redrawn.
		 */
		private boolean yaConsultados;
		/**
		 * Ids of shifts already counted; serviciosFinalizados adds a shift's count to the total
		 * only the first time its id appears here.
		 */
		private final Set<Integer> turnosContados = new HashSet<>();


		public int getTotalServicios() {
			// Reading the total freezes it: acumulaTotalServicios adds nothing after this.
			yaConsultados = true;
			return totalServicios;
		}

		public void acumulaTotalServicios(int totalServicios) {
			if (!yaConsultados) {
				this.totalServicios += totalServicios;
			}
		}

		public void setTotalServicios(int totalServicios) {
			// Overwrites the total but leaves yaConsultados as it is, so it does not restart
			// accumulation.
			this.totalServicios = totalServicios;
		}

		@Override
		public int getCount() {
			return getTurnos().size();
		}

		@Override
		public Object getItem(int position) {
			return getTurnos().get(position);
		}

		@Override
		public long getItemId(int position) {
			return Long.valueOf(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call and convertView is ignored. Even positions
			// are dark grey and odd positions black.
			View item = context.getLayoutInflater().inflate(R.layout.listitem_turnos_servicios, null);
			item.setBackgroundColor(((position % 2) == 0) ? Color.DKGRAY : Color.BLACK);

			Turno turno = getTurnos().get(position);

			TextView lblNumTurno = (TextView) item.findViewById(R.id.turno_numero);
			// Only a user equal to "TOTAL a" marks the summary row, which shows no number, today's
			// date and the accumulated service count; other rows show their shift number, start
			// time and own count.
			if (!turno.getUsuario().equals("TOTAL a")) {
				lblNumTurno.setText("" + turno.getNumero().intValue());
			} else {
				lblNumTurno.setText("");
			}
			TextView lblUsuarioTurno = (TextView) item.findViewById(R.id.turno_usuario);
			lblUsuarioTurno.setText(turno.getUsuario());

			TextView lblFechaInicioTurno = (TextView) item.findViewById(R.id.turno_inicio);
			if (!turno.getUsuario().equals("TOTAL a")) {
				lblFechaInicioTurno.setText(StringFormater.format(turno.getFechaInicio(), "dd/MM HH:mm"));
			} else {
				lblFechaInicioTurno.setText(diaMesAnyAhora());
			}

			TextView lblTotalTurno = (TextView) item.findViewById(R.id.turno_total);
			// The amount column shows the shift total set by obtenerTurnosResumen, or the grand
			// total for the summary row.
			lblTotalTurno.setText(StringFormater.format(turno.getTotal(), "#####.##"));

			TextView lblNumServicios = (TextView) item.findViewById(R.id.turno_num_servicios);

			if (!turno.getUsuario().equals("TOTAL a")) {
				lblNumServicios.setText(serviciosFinalizados(turno.getId().intValue()));
			} else {
				lblNumServicios.setText("" + getTotalServicios());
			}

			return item;
		}

		/**
		 * Counts rows in tl whose shift id equals turnoid. tl's TOTAL row has no shift and is
		 * skipped, so a shift with three finished services returns "3".
		 */
		public String serviciosFinalizados(int turnoid) {
			int cuenta = 0;
			for (UltimoServicio elemento : tl) {
				if (elemento.getTurno() != null && (elemento.getTurno().getId().intValue() == turnoid)) {
					cuenta++;
				}
			}
			if (turnosContados.add(turnoid)) {
				acumulaTotalServicios(cuenta);
			}
			return "" + cuenta;
		}

		public List<Turno> getTurnos() {

			return listaTurnos;
		}

		/**
		 * Copies the given shifts into the adapter's own list and redraws; later changes to the
		 * source list are not seen until this is called again.
		 */
		public void setTurno(List<Turno> list) {
			listaTurnos.clear();
			listaTurnos.addAll(list);
			notifyDataSetChanged();
		}

		public void borradoTurnosHastaHahora() {
			listaTurnos.clear();
			notifyDataSetChanged();
		}

		public void soloAbonados() {
		}

		public void noAbonados() {
		}

		public void sinFiltros() {
		}
	}

	
	/**
	 * Adapter over UltimoServicio rows. Its filters rebuild the visible rows from tl and copy them
	 * into the adapter's own list.
	 */
	class AdaptadorUltimosServicios extends BaseAdapter {
		
				
		private List<UltimoServicio> ultimosServicios = null;
		private Activity context;
		
		AdaptadorUltimosServicios(Activity context) {
			super();
			this.context = context;
			this.ultimosServicios = new ArrayList<>();
		}

		@Override
		public int getCount() {
			return getUltimosServicios().size();
		}

		@Override
		public Object getItem(int position) {
			return getUltimosServicios().get(position);
		}

		@Override
		public long getItemId(int position) {
			return Long.valueOf(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View item = context.getLayoutInflater().inflate(R.layout.listitem_ultimos_servicios, null);
			
			item.setBackgroundColor(((position % 2) == 0) ? Color.DKGRAY : Color.BLACK);
			
			UltimoServicio ultimoServicio = getUltimosServicios().get(position);
			
			TextView lblIdServicio = (TextView) item.findViewById(R.id.servicio_idservicio);
			lblIdServicio.setText(ultimoServicio.getIdServicio());
			TextView lblFechaHora = (TextView) item.findViewById(R.id.servicio_fechahora);
			lblFechaHora.setText(ultimoServicio.getFechaHora());
			TextView lblTotal = (TextView) item.findViewById(R.id.servicio_total);
			lblTotal.setText(ultimoServicio.getTotal());
			TextView lblRecogida = (TextView) item.findViewById(R.id.servicio_recogida);
			// Shows the pickup's ticket text, so each row needs a non-null recogida.
			lblRecogida.setText(ultimoServicio.getRecogida().toTicket());
			return item;
		}

		public List<UltimoServicio> getUltimosServicios() {
			return ultimosServicios;
		}

		public void setUltimosServicio(List<UltimoServicio> list) {
			ultimosServicios.clear();
			ultimosServicios.addAll(list);
			notifyDataSetChanged();
		}
		
		public void borradoServiciosHastaHahora() {
			ultimosServicios.clear();
			notifyDataSetChanged();
		}
		
		public void soloAbonados() {
			// Keeps rows with a non-empty subscriber. noAbonados keeps only rows whose subscriber
			// is exactly "". A null subscriber appears in neither filter.
			List<UltimoServicio> soloAbonados = new ArrayList<>();
			for(UltimoServicio el : tl) {
				if(el.getAbonado() != null && !el.getAbonado().equals(""))
					soloAbonados.add(el);
			}
			setUltimosServicio(soloAbonados);
		}
		
		public void noAbonados() {
			List<UltimoServicio> noAbonados = new ArrayList<>();
			for(UltimoServicio el : tl) {
				if(el.getAbonado() != null && el.getAbonado().equals(""))
					noAbonados.add(el);
			}
			setUltimosServicio(noAbonados);
		}

		public void sinFiltros() {
			setUltimosServicio(tl);
		}
	}


	/**
	 * A new formatter is built on each call, giving today's date as dd/MM/yyyy.
	 */
	public String diaMesAnyAhora() {
		Date ahora = new Date();
		SimpleDateFormat ddmmaa = new SimpleDateFormat("dd/MM/yyyy");
		return ddmmaa.format(ahora);
	}

	/**
	 * One display row holding already-formatted strings. The amount is kept as text and parsed
	 * back after a comma-to-dot replace whenever it is summed.
	 */
	public class UltimoServicio {
		
		private String idServicio;
		/**
		 * Starts as "". The Servicio and String constructors overwrite it, the summary-row
		 * constructor leaves it as "", and the map constructor passes "N" when the key is missing.
		 */
		private String abonado = ("");
		private String fechaHora;
		private String total;
		private Lugar recogida;
		private Lugar destino;
		private Turno turno;


		/**
		 * Builds a row from a stored service. The date is the end time as dd/MM HH:mm, or "" when
		 * there is none. A subscriber longer than one character is appended, so "123" gives the
		 * date followed by " AB: 123".
		 */
		public UltimoServicio(Servicio servicio) {
			this.turno = servicio.getTurno();
			this.idServicio = servicio.getNumeroServicio();
			this.abonado = servicio.getAbonado();
			Date d = servicio.getFechaFinal();
			fechaHora = d != null ? StringFormater.format(d, "dd/MM HH:mm") : "";
			if (abonado != null && abonado.length() > 1) {
				fechaHora = fechaHora + " AB: " + abonado;
			}
			total = StringFormater.format(servicio.getTotal(), "#####.##");
			recogida = servicio.getRecogida();
			// Uses the first destination when there is one, and otherwise an empty Destino, so
			// getDestino does not return null for rows built here.
			Lugar destino = servicio.getDestinos().size() > 0 ? (Lugar) servicio.getDestinos().get(0) : null;
			this.destino = destino != null && servicio.getDestinos().size() > 0 ? destino : new Destino();
		}

		/**
		 * Used for summary rows (TOTAL, Tdia-). These rows have no shift or destination, which is
		 * why shift counting and mostrarServicio skip them.
		 */
		public UltimoServicio(String idServicio, String fechaHora, String total, Recogida recogida) {
			this.idServicio = idServicio;
			this.fechaHora = fechaHora;
			this.total = StringFormater.format(total, "#####.##");
			this.recogida = recogida;
		}

		public UltimoServicio(String idServicio, String abonado, String fechaHora, String total) {
			Log.w("UltimosServicios", "id, ab" + idServicio + ", " + abonado);
			this.idServicio = idServicio;
			this.abonado = abonado;
			// The date string is parsed through EntityUtils. An unparseable value leaves fechaHora
			// as "".
			Date d = EntityUtils.parseStringToDate(fechaHora);
			Log.w("UltimosServicios", "fecha toString:" + d);
			this.fechaHora = d != null ? StringFormater.format(d, "dd/MM HH:mm") : "";
			if (abonado != null && abonado.length() > 1) {
				this.fechaHora = this.fechaHora + " AB: " + abonado;
			}
			this.total = StringFormater.format(total, "#####.##");
		}
		
		/**
		 * Builds a row from a response map. A missing id or date becomes "N/I", a missing amount
		 * "N/I", and a null ABONADO becomes "N". Pickup and destination are then filled from the
		 * same map.
		 */
		public UltimoServicio(Map<String, Object> map) {
			this(map.get("IDSERVICIO") == null ? "N/I" : map.get("IDSERVICIO").toString(),
					(map.get("ABONADO") != null && map.get("ABONADO") != " ") ? map.get("ABONADO").toString() : "N",
					map.get("RECOGIDA.FECHAHORA") == null ? "N/I" : map.get("RECOGIDA.FECHAHORA").toString(),
					map.get("IMPORTE") != null ? map.get("IMPORTE").toString() : "N/I");
			recogida = new Recogida();
			recogida.setMap(map);
			destino = new Destino();
			destino.setMap(map);
		}
		
		public Turno getTurno() {
			return turno;
		}

		public void setIdServicio(String descripcion) {
			this.idServicio = descripcion;
		}
		
		public String getIdServicio() {
			return idServicio;
		}
	
		public String getAbonado() {
			return abonado;
		}

		public void setFechaHora(Date fechaHora) {
			// A null date clears the field to "" and does not throw.
			this.fechaHora =  fechaHora == null ? "" : StringFormater.format(fechaHora, "dd/MM HH:mm");
		}
				
		public String getFechaHora() {
			return fechaHora;
		}

		public void setTotal(Double total) {
			this.total = StringFormater.format(total, "#####.##");
		}

		public String getTotal() {
			return total;
		}

		public Lugar getRecogida() {
			return recogida;
		}

		public Lugar getDestino() {
			return destino;
		}
	}


	/**
	 * Reloads the screen's data on each run. doInBackground fills tl and turnosFiltrados, and
	 * onPostExecute hands the shifts to the adapter and re-enables the buttons.
	 */
	public class RecargarUltimosServiciosTask extends AsyncTask<String, String, String> {

		private ListView lstOpciones;
		@Override
		protected String doInBackground(String... params) {
			btnFiltroAbonados.setEnabled(false);
			btnDiarioCompleto.setEnabled(false);
			lstOpciones = (ListView) findViewById(R.id.lstServicios);

			// Starts with an empty tl each run, so reloading does not duplicate rows.
			tl = new ArrayList<>();
			obtenerServiciosPesistenciaTablet2();
			obtenerTurnosResumen();
			return null;
		}

		/**
		 * Reads the last services from the core connector. Rows are added only when the reply
		 * holds a "SERVICIO" list and "RET" equals "OK".
		 */
		private void obtenerServiciosPersistenciaSistema() {
			Map<String, Object> respuestaMap = getCoreConnector().listarUltimosServicios();
			List<Map<String, Object>> ultimosServiciosMap = (List<Map<String, Object>>) respuestaMap.get("SERVICIO");

			if (ultimosServiciosMap != null && respuestaMap.get("RET").equals("OK")) {
				double total = 0;
				double aux;
				Iterator<Map<String, Object>> iterator = ultimosServiciosMap.iterator();
				while (iterator.hasNext()) {
					Map<String, Object> map = iterator.next();
					UltimoServicio ultimoServicio = new UltimoServicio(map);
					aux = Double.parseDouble(ultimoServicio.getTotal().replace(",", "."));
					total = total + aux;
					tl.add(ultimoServicio);
				}
				// After the while loop hasNext is false, so the TOTAL row is appended whenever the
				// list was read.
				if (!iterator.hasNext()) {
					Log.d("UltimoServicio", "finalizado el iterator fin lista");
					Recogida recogida = new Recogida();
					recogida.setNumero("");
					UltimoServicio totalUltimoServicio = new UltimoServicio("TOTAL", diaMesAnyAhora(), Double.toString(total), recogida);
					tl.add(totalUltimoServicio);
					completo = tl;
				}
			}
		}

		/**
		 * Loads every "turno" entity and recomputes each total from its services. Only shifts with
		 * a positive total are listed, but every shift with services adds to the grand total and
		 * count. Shifts 10+5 and 0 give one listed shift of 15, a grand total of 15 and a count of
		 * 3. The count is stored as text in the summary shift's idioma field.
		 */
		private boolean obtenerTurnosResumen() {
			boolean hayTurnos = false;
			turnosFiltrados = new ArrayList<>();
			if (turnosFiltrados != null) {
				turnosFiltrados.clear();
			}
			double importeTotalTurnos = 0;
			int cuentaTotalServicios = 0;

			List<Entity> turnos = TaxiApplication.getWorkspace().getEntities("turno", null, null);
			// Returns false and leaves turnosFiltrados empty, with no TOTAL row, when no shift is
			// stored.
			if (turnos != null && turnos.size() > 0) {

				for (Entity elemento : turnos) {
					Turno turno = (Turno) elemento;
					Log.d(TAG, "turno: " + turno.getNumero() + ", " + turno.getUsuario() + ", " + turno.getFechaInicio() + turno.getFechaFinal() + turno.getTotal() + turno.getServicios().size());
					if (turno.getServicios().size() > 0) {
						turno.setTotal(importeTotalTurno(turno.getServicios()));
						Log.d(TAG, "importes turno: " + turno.getNumero() + ", " + turno.getUsuario() + ", " + turno.getFechaInicio() + turno.getFechaFinal() + turno.getTotal() + turno.getServicios().size());
						if (turno.getTotal() > 0) {
							turnosFiltrados.add(turno);
						}
						importeTotalTurnos += turno.getTotal();
						cuentaTotalServicios += turno.getServicios().size();
					}
				}
				// Reverses the store's order, then appends the summary shift so it stays last.
				Collections.reverse(turnosFiltrados);
				Turno turnoTotal = new Turno();
				turnoTotal.setUsuario("TOTAL a");
				turnoTotal.setFechaInicio(new Date());
				turnoTotal.setTotal(importeTotalTurnos);
				turnoTotal.setIdioma(cuentaTotalServicios + "");
				turnosFiltrados.add(turnoTotal);

				hayTurnos = true;
			}
			return hayTurnos;
		}

		/**
		 * Sums getTotal over every service of the shift, finished or not.
		 */
		public double importeTotalTurno(List<Entity> serviciosTurno) {
			double totalTurno = 0;
			for(Entity elemento : serviciosTurno) {
				Servicio eleServicio = (Servicio) elemento;
				totalTurno += eleServicio.getTotal();
			}
			return totalTurno;
		}


		/**
		 * Collects stored services into tl. A finished street hail takes its getNumero() as its
		 * number. An unfinished street hail is still listed, with its id from getNumero() and its
		 * start time as date. Finished services need a non-null shift for the log call.
		 */
		private boolean obtenerServiciosPesistenciaTablet() {
			boolean hayServicios = false;
			List<Entity> listaServicios =  TaxiApplication.getWorkspace().getEntities("servicio", null, null);
			if(!listaServicios.isEmpty()) {
				Log.d("UltimosServicios", "PM cantidad de servicios en sqlite:" + listaServicios.size());
				double total = 0;
				int contador=1;
				for(Entity elemento : listaServicios) {
					Servicio elementoServicio= (Servicio) elemento;
					Log.d("UltimosServicios", "servicio id:" + elementoServicio.getNumeroServicio()  + "contador: " + contador);
					if (elementoServicio.getFechaFinal() != null){
						Log.d("UltimosServicios", "servicio id:" + elementoServicio.getNumeroServicio() + ", " + elementoServicio.getFechaFinal().toString()+"turno:" + elementoServicio.getTurno().getId());
							if (elementoServicio.getNumeroServicio().equals(EstadoTaxiController.NUMERO_SERVICIO_A_DEDO)){
								elementoServicio.setNumeroServicio(elementoServicio.getNumero().toString());
							}
							UltimoServicio eleServicioUltimoServicio = new UltimoServicio(elementoServicio);
							String remplazarComa = eleServicioUltimoServicio.getTotal();
							String remplazarComa1 = remplazarComa.replace(",", ".");
							total = total + Double.parseDouble(remplazarComa1);
							tl.add(eleServicioUltimoServicio);
					} else {
						if (elementoServicio.getNumeroServicio().equals(EstadoTaxiController.NUMERO_SERVICIO_A_DEDO)){
							UltimoServicio eleServicioUltimoServicio = new UltimoServicio(elementoServicio);
							eleServicioUltimoServicio.setIdServicio(elementoServicio.getNumero().intValue() + "");
							eleServicioUltimoServicio.setFechaHora(elementoServicio.getFechaInicio());
							String remplazarComa = eleServicioUltimoServicio.getTotal().replace(",", ".");
							total = total + Double.parseDouble(remplazarComa);
							tl.add(eleServicioUltimoServicio);
						}
						try {
							Log.d("UltimosServicios", "fechafinal==null  servicio id:" + elementoServicio.getNumeroServicio() + "a dedo, id: " + elementoServicio.getNumero() + "," + elementoServicio.getCarrera()+ ", " + elementoServicio.getSuplementos()+ "," + elementoServicio.getTextoBox());
						} catch (Exception e) {
						}
					}
					// When the last stored element has been processed, tl is reversed and the
					// TOTAL row with the summed amount is appended, so TOTAL ends up last.
					if (listaServicios.size() == contador) {
						Collections.reverse(tl);
						Log.d("UltimoServicio", "finalizado el iterator fin lista");
						Recogida recogida = new Recogida();
						recogida.setNumero("");
						UltimoServicio totalUltimoServicio = new UltimoServicio("TOTAL a ", diaMesAnyAhora(), Double.toString(total), recogida);
						tl.add(totalUltimoServicio);
						completo = tl;
					}
					contador++;
				}
			}
			if(tl != null && tl.size() > 0) {
				hayServicios = true;
			}
			return hayServicios;
		}

		/**
		 * Numbers services within runs of the same shift number. Shifts 4, 4, 5, 4 give 1, 2, 1,
		 * 1, because only a change from the previous call resets the count. The service must have
		 * a shift with a number.
		 */
		private int calcularNumeroSegunTurno(Servicio elementoServicio) {
			int turnoServicioActual = elementoServicio.getTurno().getNumero().intValue();
			if (turnoServicioActual == turnoServicioAnterior) {
				contadorTurno++;
			} else {
				contadorTurno = 1;
			}
			turnoServicioAnterior = turnoServicioActual;
			return contadorTurno;
		}

		/**
		 * Collects into tl only services that have an end time and a non-zero amount. Street hails
		 * are renamed with their position within the current run of same-shift services, and a
		 * TOTAL row with the summed amount is appended after the last element.
		 */
		private boolean obtenerServiciosPesistenciaTablet2() {
			boolean hayServicios = false;
			List<Entity> listaServicios =  TaxiApplication.getWorkspace().getEntities("servicio", null, null);
			if(!listaServicios.isEmpty()) {
				Log.d("UltimosServicios", "PM cantidad de servicios en sqlite:" + listaServicios.size());
				double total = 0;
				int contador=1;
				int contadorTodos=1;
				for(Entity elemento : listaServicios) {
					Servicio elementoServicio= (Servicio) elemento;
					Log.d("UltimosServicios", "servicio id:" + elementoServicio.getNumeroServicio()  + "contador: " + contador);

					if (elementoServicio.getFechaFinal() != null && elementoServicio.getTotal() != 0){
						Log.d("UltimosServicios", "servicio id:" + elementoServicio.getNumeroServicio() + ", " + elementoServicio.getFechaFinal().toString() );
						// The shift counter must advance before the street-hail rename below reads
						// contadorTurno. For example, the second service of a shift becomes "2".
						int turno = calcularNumeroSegunTurno(elementoServicio);
						if (elementoServicio.getNumeroServicio().equals(EstadoTaxiController.NUMERO_SERVICIO_A_DEDO)){
							elementoServicio.setNumeroServicio(contadorTurno+"");
						}
						UltimoServicio eleServicioUltimoServicio = new UltimoServicio(elementoServicio);
						String remplazarComa = eleServicioUltimoServicio.getTotal();
						String remplazarComa1 = remplazarComa.replace(",", ".");
						total = total + Double.parseDouble(remplazarComa1);
						tl.add(eleServicioUltimoServicio);
					} else {
						if (elementoServicio.getNumeroServicio().equals(EstadoTaxiController.NUMERO_SERVICIO_A_DEDO) && elementoServicio.getFechaFinal() != null && elementoServicio.getTotal() != 0){
							UltimoServicio eleServicioUltimoServicio = new UltimoServicio(elementoServicio);
							eleServicioUltimoServicio.setIdServicio(elementoServicio.getNumero().intValue() + "");
							eleServicioUltimoServicio.setFechaHora(elementoServicio.getFechaInicio());
							String remplazarComa = eleServicioUltimoServicio.getTotal();
							String remplazarComa1 = remplazarComa.replace(",", ".");
							total = total + Double.parseDouble(remplazarComa1);
							int turno = calcularNumeroSegunTurno(elementoServicio);
							tl.add(eleServicioUltimoServicio);
						}
						try {
							Log.d("UltimosServicios", "fechafinal==null  servicio id:" + elementoServicio.getNumeroServicio() + "a dedo, id: " + elementoServicio.getNumero() + "," + elementoServicio.getCarrera()+ ", " + elementoServicio.getSuplementos()+ "," + elementoServicio.getTextoBox());
						} catch (Exception e) {
						}
					}
					// contadorTodos counts every stored element, including skipped ones, so the
					// reverse and the TOTAL row happen exactly once, after the last element.
					if (listaServicios.size() == contadorTodos) {
						Collections.reverse(tl);
						Log.d("UltimoServicio", "finalizado el iterator fin lista");
						Recogida recogida = new Recogida();
						recogida.setNumero("");
						UltimoServicio totalUltimoServicio = new UltimoServicio("TOTAL a ", diaMesAnyAhora(), Double.toString(total), recogida);
						tl.add(totalUltimoServicio);
						completo = tl;
					}
					if (elementoServicio.getFechaFinal() != null && elementoServicio.getTotal() != 0){
						contador++;
					}
					contadorTodos++;
				}
			}
			if(tl != null && tl.size() > 0) {
				hayServicios = true;
			}
			return hayServicios;
		}

		@Override
		protected void onPostExecute(String result) {
			// The adapter and item-click listener are attached only on the first run; later runs
			// only swap the shift list.
			if(adaptador == null) {
				adaptador = new AdaptadorTurno(TurnosServicios.this);
				lstOpciones.setAdapter(adaptador);
				lstOpciones.setOnItemClickListener(TurnosServicios.this);
			}
			adaptador.setTurno(turnosFiltrados);
			lstOpciones.invalidate();


			btnFiltroAbonados.setEnabled(true);
			btnDiarioCompleto.setEnabled(true);

			// endTask clears the running-task flag that configureDisplay checks before starting
			// another load.
			hideDialog();
			endTask();

			btnFiltroAbonados.setEnabled(true);
		}
	}
	/**
	 * Connects the Bluetooth printer off the UI thread and, when built with imprimir=true, prints
	 * the current report once a connection is reported.
	 */
	public class ConectarMp300Task extends AsyncTask<String, String, String> {

		private boolean imprimir;
		private boolean ticketPINPAD;
		private boolean conectada;
		/**
		 * Defaults to 0. Each retry gets the parent's value plus one, so counts 0, 1 and 2 start
		 * retries and 3 stops: up to four connection attempts in all.
		 */
		private int intentos;

		public ConectarMp300Task(boolean imprimir, boolean ticketPINPAD) {
			this.imprimir = imprimir;
			this.ticketPINPAD = ticketPINPAD;
			this.conectada = BeanMP300.isMp300Conectada();

		}

		@Override
		protected String doInBackground(String... params) {

			// The connection attempt runs on the background thread, and the result is read from
			// BeanMP300 in onPostExecute.
			conectarMp300();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// When printing was requested but the printer is still not connected, a new task
			// repeats the connection attempt, at most three times.
			if (imprimir && BeanMP300.isMp300Conectada() ){
			// Printing runs in onPostExecute, on the UI thread, using the section lists built for
			// the report currently shown.
			imprimirTicketsMP300();
			} else if (imprimir && intentos < 3){
				ConectarMp300Task reintento = new ConectarMp300Task(imprimir,ticketPINPAD);
				reintento.intentos = intentos + 1;
				reintento.execute();
			}
		}
	}
}
