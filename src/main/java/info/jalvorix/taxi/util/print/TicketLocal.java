/*
 * Builds printable tickets as lists of text lines, one list entry per printed line, sized to the
 * printer's column count: TiraTicketDocument.COLUMNAS_TICKET, or 32 when mp300 is set.
 * crearTicketLocalListado only rewraps text it is given. crearTicketLocalPINPAD, for a single
 * fleet code, takes the text held in the service's motivoAnulacion and, through ticketConCopia,
 * adds a second copy below it. crearTicketLocal lays out the full fare ticket for a Servicio.
 * Besides their arguments, the methods read shared static values from BeanFlota and
 * BeanInfTickets, and each call builds and returns a new list.
 */
package info.jalvorix.taxi.util.print;

import info.jalvorix.taxi.persist.BeanFlota;
import info.jalvorix.taxi.persist.BeanInfTickets;
import info.jalvorix.taxi.persist.Preferencias;
import info.jalvorix.taxi.persist.agenda.Servicio;
import info.jalvorix.taxi.persist.misc.Destino;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.text.StringFormater;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Holds only static builders; the lines they return are padded, centred or wrapped with
 * StringFormater but not sent anywhere here.
 */
public class TicketLocal {
	
	/**
	 * Wraps each input string to the ticket width with wrapLineAchoFijoSinCortar and appends the
	 * pieces in input order; an empty listado gives an empty list.
	 */
	public final static List<String> crearTicketLocalListado(List<String> listado, boolean mp300) {
		
		List<String> lineas = new ArrayList<String>();

		// The same width rule appears in all three builders: COLUMNAS_TICKET by default, 32 for an
		// mp300.
		int numeroColumnas = TiraTicketDocument.COLUMNAS_TICKET;
		if (mp300) numeroColumnas = 32;
		
		

		for(String ele: listado) {
			
			lineas.addAll(StringFormater.wrapLineAchoFijoSinCortar(ele, numeroColumnas));
				
		}
		
		return lineas;
		
	}
	
	/**
	 * Returns an empty list unless the fleet and text conditions below hold, so callers must
	 * expect no lines at all.
	 */
	public final static List<String> crearTicketLocalPINPAD(Servicio servicio, Preferencias preferencias, boolean mp300) {
		
		List<String> lineas = new ArrayList<String>();

		int numeroColumnas = TiraTicketDocument.COLUMNAS_TICKET;
		if (mp300) numeroColumnas = 32;
		
		

		// Needs fleet code 98 and more than 32 characters of stored text; with 32 characters or
		// fewer nothing is printed.
		if(BeanFlota.getCodFlota()== 98 && servicio.getMotivoAnulacion().length()> 32){

			String TicketPinpad = servicio.getMotivoAnulacion();

			// The separator inserted by ticketConCopia splits the text into the original ticket,
			// two blank rows and the copy, and each piece is then wrapped to the width.
			String[] lineasSTR = ticketConCopia(TicketPinpad,numeroColumnas).split("@_@_@ @_@_");

			for(String ele: lineasSTR) {

				lineas.addAll(StringFormater.wrapLineAchoFijoSinCortar(ele, numeroColumnas));

			}

		}
		
		return lineas;
		
	}
	
	private static String ticketConCopia(String ticket, int numeroColumnas) {
		String linea = StringUtils.repeat(" ", numeroColumnas);
		// split takes a regular expression. When "FIRMA" is absent, element 0 is the whole ticket,
		// so the copy repeats it in full.
		String[] ticketCopia =  ticket.split("FIRMA");
		// Checked in this order, so a ticket containing both VENTA and DEVOLUCION gets the
		// merchant label; with neither word the label stays empty.
		String copiaVentaDevolucion = "";
		if(ticket.contains("VENTA")) {
			copiaVentaDevolucion= "COPIA PARA EL CLIENTE";
		}
		if(ticket.contains("DEVOLUCION")) {
			copiaVentaDevolucion= "COPIA PARA EL COMERCIO";
		}

		// Example at 32 columns: "VENTA 10,00 FIRMA X" becomes "VENTA 10,00 FIRMA X", two 32-space
		// rows, and "VENTA 10,00 COPIA PARA EL CLIENTE".
		return ticket+"@_@_@ @_@_"+linea+"@_@_@ @_@_"+
				linea+"@_@_@ @_@_"+ticketCopia[0]+ copiaVentaDevolucion;
	}

	/**
	 * Chooses one of three layouts. A service with a non-empty subscriber gets a summary block
	 * followed by a full ticket. Any other service gets the standard ticket. A null service gets a
	 * short not-found notice that shows idServicio.
	 */
	public final static List<String> crearTicketLocal(Servicio servicio, String idServicio, Preferencias preferencias, boolean mp300) {
		
		// The printer type is read before any branch, so preferencias must be non-null even when
		// servicio is null; a null type counts as not A32.
		boolean impresoraA32 = false;
		if(preferencias.getTIPO_IMPRESORA()!= null && preferencias.getTIPO_IMPRESORA().equals("A32")){
			impresoraA32= true;
		}

		List<String> lineas = new ArrayList<String>();

		// The label lengths size the right-aligned values. For example, "N.I.F.:" has 7
		// characters, so at 32 columns the NIF is right-aligned in 25 and the line fills the row.
		String llicencia    = "LLICENCIA:";
		String dataInici    = "DATA INICI:";
		String matricula    = "MATRICULA:";
		String nif          = "N.I.F.:";
		String movil        = "MOVIL:";
		String servei       = "SERVEI:";
		String abonat       = "ABONAT:";
		String usuari       = "USUARI:";
		String autoritza    = "AUTORITZA:";
		String tarifasAplica = "TARIFAS APLICA:";
		String numeroConductor = "CONDUCTOR:";


		int numeroColumnas = TiraTicketDocument.COLUMNAS_TICKET;
		if (mp300) numeroColumnas = 32;

		// Both null and "" for getAbonado send the service to the standard layout further down.
		if (servicio != null && servicio.getAbonado() != null && !servicio.getAbonado().equals("")) {
			lineas.add(StringFormater.alignLeft("", numeroColumnas));  
			lineas.add(StringFormater.alignCenter("****** PUBLICITAT ******", numeroColumnas));
			lineas.add(nif + StringFormater.alignRight(BeanInfTickets.getNif(), numeroColumnas - nif.length()));
			lineas.add(llicencia + StringFormater.alignRight(preferencias.getNumeroLicencia(), numeroColumnas - llicencia.length()));
			lineas.add(matricula + StringFormater.alignRight(BeanInfTickets.getMatricula(), numeroColumnas - matricula.length()));
			lineas.add(dataInici + StringFormater.alignRight(StringFormater.format(servicio.getFechaInicio(),"dd/MM/yy"), numeroColumnas - dataInici.length()));
			// "HORA INICI:" and "HORA FINAL:" reuse dataInici's length; all three labels have 11
			// characters, so these lines still fill numeroColumnas.
			lineas.add("HORA INICI:" + StringFormater.alignRight(StringFormater.format(servicio.getFechaInicio(), "HH:mm"), numeroColumnas - dataInici .length()));
			lineas.add("HORA FINAL:" + StringFormater.alignRight(StringFormater.format(servicio.getFechaFinal(), "HH:mm"), numeroColumnas - dataInici .length()));
			lineas.add(StringFormater.alignLeft("", numeroColumnas));
			lineas.add(servei + StringFormater.alignRight(servicio.getNumeroServicio() + "", numeroColumnas - servei.length()));
			lineas.add(abonat + StringFormater.alignRight(servicio.getAbonado(), numeroColumnas - abonat.length()));
			lineas.add("DEPARTAMENT: ");
			lineas.add(usuari + StringFormater.alignRight(servicio.getUsuario(), numeroColumnas - usuari.length()));
			lineas.add("RUTA: ");
			lineas.add(autoritza + StringFormater.alignRight(servicio.getAutorizacion(), numeroColumnas - autoritza.length()));
			String data = "DATA: ";
			lineas.add(data + StringFormater.alignRight(StringFormater.format(servicio.getFechaInicio(), "dd/MM/yy HH:mm"), numeroColumnas - data.length()));
			// The total line is left out when the total is exactly zero.
			if (servicio.getTotal() != 0) {
				String total = "TOTAL A COBRA:";
				// Any comma in the formatted amount becomes a dot. The euro sign is added inside
				// the aligned field, so it counts toward the width.
				lineas.add(total + StringFormater.alignRight(StringFormater.format(servicio.getTotal(), "####.##").replace(',', '.') + " \u20ac", numeroColumnas - total.length()));
			}
			lineas.add(StringFormater.alignLeft("", numeroColumnas));  
			lineas.add(StringFormater.alignLeft("", numeroColumnas));  
			// The signature box strings are fixed and are not padded to numeroColumnas.
			lineas.add("--  SIGNATURA ABONAT  --");
			lineas.add(StringFormater.alignLeft("", numeroColumnas));  
			lineas.add(StringFormater.alignLeft("", numeroColumnas));  
			lineas.add(StringFormater.alignLeft("", numeroColumnas));  
			lineas.add("------------------------");
			lineas.add(StringFormater.alignLeft("", numeroColumnas));  
			lineas.add(StringFormater.alignLeft("", numeroColumnas));  
			lineas.add(StringFormater.alignLeft("", numeroColumnas));  

			// The three header lines come from preferences and are centred below.
			String impHead1 = preferencias.getIMPHEAT1();
			String impHead2 = preferencias.getIMPHEAT2();
			String impHead3 = preferencias.getIMPHEAT3();

			Log.e("TicketLocal", "impHead1: "+impHead1);

			// A value that is null or at most 2 characters long is replaced by the placeholder;
			// "ab" is replaced, "abc" is kept. The same rule applies to all header and footer
			// values in both layouts.
			if (impHead1 == null || impHead1.length() <= 2) {
				impHead1 = "****** PUBLICITAT ******";
			}
			if (impHead2 == null || impHead2.length() <= 2) {
				impHead2 = "****** PUBLICITAT ******";
			}
			if (impHead3 == null || impHead3.length() <= 2) {
				impHead3 = "****** PUBLICITAT ******";
			}

			lineas.add(StringFormater.alignCenter(impHead1, numeroColumnas));
			lineas.add(StringFormater.alignCenter(impHead2, numeroColumnas));  
			lineas.add(StringFormater.alignCenter(impHead3, numeroColumnas));
			lineas.add("");
			lineas.add(StringFormater.alignCenter("SERVEI DE TAXI", numeroColumnas));  
			lineas.add("");
			lineas.add(nif + StringFormater.alignRight(BeanInfTickets.getNif(), numeroColumnas - nif.length()));


			Log.d("TicketLocal", "print licencia: "+preferencias.getNumeroLicencia());
			lineas.add(llicencia + StringFormater.alignRight(preferencias.getNumeroLicencia(), numeroColumnas - llicencia.length()));
			lineas.add(matricula + StringFormater.alignRight(BeanInfTickets.getMatricula(), numeroColumnas - matricula.length()));
			// MOVIL is printed with an empty value, so the rest of the row is padding.
			lineas.add(movil     + StringFormater.alignRight("", numeroColumnas - movil.length()));
			lineas.add(servei    + StringFormater.alignRight(servicio.getNumeroServicio() + "", numeroColumnas - servei.length()));
			lineas.add(dataInici + StringFormater.alignRight(StringFormater.format(servicio.getFechaInicio(),"dd/MM/yy"), numeroColumnas - dataInici.length()));
			lineas.add("HORA INICI:" + StringFormater.alignRight(StringFormater.format(servicio.getFechaInicio(), "HH:mm"), numeroColumnas - dataInici .length()));
			lineas.add("HORA FINAL:" + StringFormater.alignRight(StringFormater.format(servicio.getFechaFinal(), "HH:mm"), numeroColumnas - dataInici .length()));
			// Turns the padding into a row of x characters one short of the width. At 32 columns
			// that is 32 - 1 - 15 = 16 x's, giving 31 characters.
			lineas.add(tarifasAplica + StringFormater.space(numeroColumnas - 1 - tarifasAplica.length()).replace(' ', 'x'));
			lineas.add("");
			String impServei = "IMP.CARRERA:";
			Log.d("TicketLocal", "importe carrera:"+servicio.getCarrera());
			// The fare is printed even when zero, unlike the supplement, toll and total lines that
			// follow.
			lineas.add(impServei + StringFormater.alignRight(StringFormater.format(servicio.getCarrera(), "###.##").replace(',', '.') + " \u20ac", numeroColumnas - impServei.length()));
			if (servicio.getSuplementos()!=0) {
				String suplements = "SUPLEMENTS:";
				lineas.add(suplements + StringFormater.alignRight(StringFormater.format(servicio.getSuplementos(), "###.##").replace(',', '.') + " \u20ac", numeroColumnas - suplements.length()));
			}
			if (servicio.getPeajes()!=0) {
				String peatges = "PEATGES:";
				lineas.add(peatges + StringFormater.alignRight(StringFormater.format(servicio.getPeajes(), "###.##").replace(',', '.') + " \u20ac", numeroColumnas - peatges.length()));
			}
			if (servicio.getTotal() != 0) {
				String impTotal = "IMP.TOTAL:";
				lineas.add(impTotal + StringFormater.alignRight(StringFormater.format(servicio.getTotal(), "####.##").replace(',', '.') + " \u20ac", numeroColumnas - impTotal.length()));
			}
			lineas.add("");
			// isAbonado is a separate flag from the getAbonado text checked above, and it decides
			// between the credit block and the paid notice.
			if (servicio.isAbonado()) {

				lineas.add(StringFormater.alignCenter("** SERVEI A CREDIT **", numeroColumnas));
				lineas.add(abonat + StringFormater.alignRight(servicio.getAbonado(), numeroColumnas - abonat.length()));
				lineas.add(usuari + StringFormater.alignRight(servicio.getUsuario(), numeroColumnas - usuari.length()));  
				lineas.add(autoritza + StringFormater.alignRight(servicio.getAutorizacion(), numeroColumnas - autoritza.length()));
			}
			else {
				lineas.add("**   I.V.A. INCLOS    **");
				lineas.add("******   COBRAT   ******");
			}
			lineas.add("");
			lineas.add("RECOLLIDA:");
			// getRecogida must return an object. This layout wraps with wrapLine, while the
			// standard layout uses wrapLineAchoFijoSinCortar.
			lineas.addAll(StringFormater.wrapLine(servicio.getRecogida().toTicket(), numeroColumnas));
			// Without destinations, the service's own toTicket text is printed as the destination.
			// Otherwise each Destino gets a blank line, a label and its wrapped text, in iteration
			// order.
			if (servicio.getDestinos().isEmpty()) {
				lineas.add("");
				lineas.add("DESTINACIO:");
				lineas.addAll(StringFormater.wrapLine(servicio.toTicket(), numeroColumnas));
			}
			else
				for (Iterator it = servicio.getDestinos().iterator(); it.hasNext();) {
					Destino destino = (Destino) it.next();
					lineas.add("");
					lineas.add("DESTINACIO:");
					lineas.addAll(StringFormater.wrapLine(destino.toTicket(),numeroColumnas));
				}
			// A second signature area is added only for credit services.
			if (servicio.isAbonado()) {
				lineas.add("");
				lineas.add("------  SIGNATURA  -----");
				lineas.add("");  
				lineas.add("");  
				lineas.add("");  
				lineas.add("------------------------");  
			}

			// The NIF line for the client is printed without a value.
			lineas.add("");            lineas.add("NIF: ");
			String nom = "NOM:";
			// getCliente must return an object; the client's name is right-aligned after the
			// label.
			lineas.add(nom + StringFormater.alignRight(servicio.getCliente().getNombre(), numeroColumnas - nom.length()));
			// Only mp300 decides which spelling of the address label is printed.
			if (mp300) {
				lineas.add("ADREÇA: ");
			} else {
				lineas.add("DIRECCI\u00f3: ");
			}
			lineas.add("");

			// Fleet codes 1, 23 and 14 add the lost-property lines; the three tariff-information
			// lines are added only for credit services.
			if (BeanFlota.getCodFlota() == 1 || BeanFlota.getCodFlota() == 23 || BeanFlota.getCodFlota() == 14) {
				lineas.add(StringFormater.alignCenter("Objectes Perduts", numeroColumnas));
				lineas.add(StringFormater.alignCenter("Telf: 900.000.001", numeroColumnas));
				if (servicio.isAbonado()) {
					lineas.add(StringFormater.alignCenter("Informaci\u00f3 de tarifes", numeroColumnas));
					lineas.add(StringFormater.alignCenter("Telf: 900.000.002", numeroColumnas));
					lineas.add(StringFormater.alignCenter("www.ticket-info.example", numeroColumnas));
				}
			}
			lineas.add("");

			// The footer lines use the same placeholder rule as the headers.
			String impFoot1 = preferencias.getIMPFOOT1();
			String impFoot2 = preferencias.getIMPFOOT2();
			String impFoot3 = preferencias.getIMPFOOT3();


			Log.e("TicketLocal", "impFoot1: "+impFoot1);

			if (impFoot1 == null || impFoot1.length() <= 2) {
				impFoot1 = "****** PUBLICITAT ******";
			}

			if (impFoot2 == null || impFoot2.length() <= 2) {
				impFoot2 = "****** PUBLICITAT ******";
			}

			if (impFoot3 == null || impFoot3.length() <= 2) {
				impFoot3 = "****** PUBLICITAT ******";
			}

			lineas.add(StringFormater.alignCenter(impFoot1, numeroColumnas));
			lineas.add(StringFormater.alignCenter(impFoot2, numeroColumnas));
			lineas.add(StringFormater.alignCenter(impFoot3, numeroColumnas));

		} else {

			// The standard layout. It prints the driver, fare breakdown, pickup, destinations and
			// empty client fields.
			if (servicio != null) {
				Log.i("TicketLocal", "la impresora es una: "+preferencias.getTIPO_IMPRESORA()+", "+ impresoraA32);

				// The printer type only changes the spacer lines. For A32, literal "\r\n" strings
				// are added as their own list entries to give extra line feeds.
				if(impresoraA32 != true){
					lineas.add(StringFormater.alignLeft("", numeroColumnas));
				}else{
					lineas.add(StringFormater.alignLeft("", 	numeroColumnas));
				}

				String impHead1 = preferencias.getIMPHEAT1();
				String impHead2 = preferencias.getIMPHEAT2();
				String impHead3 = preferencias.getIMPHEAT3();


				Log.e("TicketLocal", "impHead1: "+impHead1);

				if (impHead1 == null || impHead1.length() <= 2) {
					impHead1 = "****** PUBLICITAT ******";
				}
				if (impHead2 == null || impHead2.length() <= 2) {
					impHead2 = "****** PUBLICITAT ******";
				}
				if (impHead3 == null || impHead3.length() <= 2) {
					impHead3 = "****** PUBLICITAT ******";
				}

				lineas.add(StringFormater.alignCenter(impHead1, numeroColumnas));
				lineas.add(StringFormater.alignCenter(impHead2, numeroColumnas));
				lineas.add(StringFormater.alignCenter(impHead3, numeroColumnas));
				// The A32 arm adds a second spacer entry made of a line break.
				if (impresoraA32 != true) {
					lineas.add(StringFormater.alignLeft("", numeroColumnas));
				} else {
					lineas.add(StringFormater.alignLeft("", numeroColumnas));
					lineas.add("\r\n");

				}


				lineas.add(StringFormater.alignCenter("SERVEI TAXI", numeroColumnas));




				if(impresoraA32 != true){
					lineas.add(StringFormater.alignLeft("", numeroColumnas));
					lineas.add(StringFormater.alignLeft("", numeroColumnas));

				}else {
					lineas.add(StringFormater.alignLeft("", 	numeroColumnas));
					lineas.add(" \r\n \r\n ");
				}



				// The driver code comes from preferencias.getUsuario and the driver's full name
				// from BeanInfTickets.
				lineas.add(numeroConductor + StringFormater.alignRight(preferencias.getUsuario(), numeroColumnas - numeroConductor.length()));
				lineas.add(StringFormater.alignLeft(BeanInfTickets.getNombreCompleto(), numeroColumnas));
				lineas.add(nif + StringFormater.alignRight(BeanInfTickets.getNif(), numeroColumnas - nif.length()));
				lineas.add(llicencia + StringFormater.alignRight(preferencias.getNumeroLicencia(), numeroColumnas - llicencia.length()));
				lineas.add(matricula + StringFormater.alignRight(BeanInfTickets.getMatricula(), numeroColumnas - matricula.length()));
				// The invoice-number label is printed with nothing after it.
				lineas.add(StringFormater.alignLeft("NUM.FACTURA:", numeroColumnas));
				lineas.add(servei    + StringFormater.alignRight(servicio.getNumeroServicio() + "", numeroColumnas - servei.length()));
				lineas.add(dataInici + StringFormater.alignRight(StringFormater.format(servicio.getFechaInicio(),"dd/MM/yy"), numeroColumnas - dataInici.length()));
				lineas.add("HORA INICI:" + StringFormater.alignRight(StringFormater.format(servicio.getFechaInicio(), "HH:mm"), numeroColumnas - dataInici .length()));
				lineas.add("HORA FINAL:" + StringFormater.alignRight(StringFormater.format(servicio.getFechaFinal(), "HH:mm"), numeroColumnas - dataInici .length()));


				if(impresoraA32 != true){
					lineas.add(StringFormater.alignLeft("", numeroColumnas));
				}else {
					lineas.add(StringFormater.alignRight("", 	numeroColumnas));
				}


				String impServei = "IMP. CARRERA:";
				Log.d("TicketLocal", "importe carrera:"+servicio.getCarrera());



				// A non-zero metered fare is printed as is. With a fare of 0 and a fixed amount of
				// 25.0, the fixed 25.0 is printed; if the fixed amount is null, 0 is printed.
				double impCarrera = servicio.getCarrera();
				Log.d("TicketLocal", "importe carrera:"+servicio.getCarrera());
				if (impCarrera == 0) {
					// Without a metered fare, the fixed price is printed instead
					Double importeFijo = servicio.getImporteFijo();
					if (importeFijo != null) {
						impCarrera = importeFijo;
					}
				}
				lineas.add(impServei + StringFormater.alignRight(StringFormater.format(impCarrera, "###.##").replace(',', '.') + " \u20ac", numeroColumnas - impServei.length()));
				if (servicio.getSuplementos()!=0) {
					String suplements = "SUPLEMENTS:";
					lineas.add(suplements + StringFormater.alignRight(StringFormater.format(servicio.getSuplementos(), "###.##").replace(',', '.') + " \u20ac", numeroColumnas - suplements.length()));
				}
				if (servicio.getPeajes()!=0) {
					String peatges = "PEATGES:";
					lineas.add(peatges + StringFormater.alignRight(StringFormater.format(servicio.getPeajes(), "###.##").replace(',', '.') + " \u20ac", numeroColumnas - peatges.length()));
				}
				// The VARIS line exists only in this layout and, like the other extras, only when
				// non-zero.
				if (servicio.getVarios()!=0) {
					String varis = "VARIS:";
					lineas.add(varis + StringFormater.alignRight(StringFormater.format(servicio.getVarios(), "###.##").replace(',', '.') + " \u20ac", numeroColumnas - varis.length()));
				}
				if (servicio.getTotal() != 0) {
					String impTotal = "IMP.TOTAL:";
					lineas.add(impTotal + StringFormater.alignRight(StringFormater.format(servicio.getTotal(), "####.##").replace(',', '.') + " \u20ac", numeroColumnas - impTotal.length()));
				}
				// The VAT and cash-payment lines are printed for every service in this layout,
				// with no credit variant.
				lineas.add(StringFormater.alignCenter("* IVA INCLÒS 10% *", numeroColumnas));
				lineas.add(StringFormater.alignCenter("PAGAMENT AL COMPTAT ", numeroColumnas));



				if(impresoraA32 != true){
					lineas.add(StringFormater.alignLeft(" ", numeroColumnas));
				}else {
					lineas.add(StringFormater.alignRight("", 	numeroColumnas));
				}


				// Pickup and destination text here is wrapped with wrapLineAchoFijoSinCortar.
				lineas.add(StringFormater.alignLeft("RECOLLIDA:", numeroColumnas));
				lineas.addAll(StringFormater.wrapLineAchoFijoSinCortar(servicio.getRecogida().toTicket(), numeroColumnas));
				// Same destination rule as the subscriber layout: the service's own toTicket when
				// the list is empty, otherwise one labelled block per Destino.
				if (servicio.getDestinos().isEmpty()) {
					Log.d("TicketLocal", "no tenemos destinos");
					if(impresoraA32 != true){
						lineas.add(StringFormater.alignLeft("", numeroColumnas));
					}else {
						lineas.add(StringFormater.alignRight("", 	numeroColumnas));
					}
					lineas.add(StringFormater.alignLeft("DESTINACIO:", numeroColumnas));
					lineas.addAll(StringFormater.wrapLineAchoFijoSinCortar(servicio.toTicket(), numeroColumnas));
				}
				else {
					Log.d("TicketLocal", "hay destinos");
					for (Iterator it = servicio.getDestinos().iterator(); it.hasNext();) {
						Destino destino = (Destino) it.next();
						if(impresoraA32 != true){
							lineas.add(StringFormater.alignLeft(" ", numeroColumnas));
						}else {
							lineas.add(StringFormater.alignRight("", 	numeroColumnas));
						}
						lineas.add(StringFormater.alignLeft("DESTINACIO:", numeroColumnas));
						lineas.addAll(StringFormater.wrapLineAchoFijoSinCortar(destino.toTicket(), numeroColumnas));
					}
				}
				if(impresoraA32 != true){
					lineas.add(StringFormater.alignLeft("", numeroColumnas));
				}else {
					lineas.add(StringFormater.alignRight("", 	numeroColumnas));
				}

				// The client block prints labels only, with no values from the service.
				lineas.add(StringFormater.alignCenter("CLIENT", numeroColumnas));


				lineas.add(StringFormater.alignLeft("NIF:", numeroColumnas));
				lineas.add(StringFormater.alignLeft("NOM:", numeroColumnas));
				if (mp300) {
					lineas.add(StringFormater.alignLeft("ADREÇA:", numeroColumnas));
				} else {
					lineas.add(StringFormater.alignLeft("DIRECCI\u00f3:", numeroColumnas));
				}

				if(impresoraA32 != true){
					lineas.add(StringFormater.alignLeft("", numeroColumnas));
				}else {
					lineas.add(StringFormater.alignRight("", 	numeroColumnas));
				}
				String impFoot1 = preferencias.getIMPFOOT1();
				String impFoot2 = preferencias.getIMPFOOT2();
				String impFoot3 = preferencias.getIMPFOOT3();


				Log.e("TicketLocal", "impFoot1: "+impFoot1);

				if (impFoot1 == null || impFoot1.length() <= 2) {
					impFoot1 = "****** PUBLICITAT ******";
				}

				if (impFoot2 == null || impFoot2.length() <= 2) {
					impFoot2 = "****** PUBLICITAT ******";
				}

				if (impFoot3 == null || impFoot3.length() <= 2) {
					impFoot3 = "****** PUBLICITAT ******";
				}

				lineas.add(StringFormater.alignCenter(impFoot1, numeroColumnas));
				lineas.add(StringFormater.alignCenter(impFoot2, numeroColumnas));
				lineas.add(StringFormater.alignCenter(impFoot3, numeroColumnas));


				// Adds four trailing blank lines after the footer for mp300 or A32 printers.
				if (mp300 || impresoraA32) {
					lineas.add(StringFormater.alignLeft("", numeroColumnas));
					lineas.add(StringFormater.alignLeft("", numeroColumnas));
					lineas.add(StringFormater.alignLeft("", numeroColumnas));
					lineas.add(StringFormater.alignLeft("", numeroColumnas));
				}

			} else {

				// With no service, only idServicio and the printer type are used; the message is
				// not wrapped to the width.
				if(impresoraA32 != true){
					lineas.add(StringFormater.alignLeft("", numeroColumnas));
					lineas.add("NO SE HA LOCALIZADO SERVICIO : " + idServicio);
					lineas.add(StringFormater.alignLeft("", numeroColumnas));
				}else {
					lineas.add(StringFormater.alignRight("", 	numeroColumnas));
					lineas.add("NO SE HA LOCALIZADO SERVICIO : " + idServicio);
					lineas.add(StringFormater.alignRight("", 	numeroColumnas));
				}

			}
		}
		// The list is never null, and its order is the printed order from top to bottom.
		return lineas;
	}
	
}
