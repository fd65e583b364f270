/*
 * Builds printer tickets as lists of text lines sized to a fixed column width: 24 columns, or 32
 * when the mp300 flag is set. crearTicketLocalListado wraps arbitrary lines to that width.
 * crearTicketLocalPINPAD turns the text held in the service's motivoAnulacion into an original
 * plus a second copy. crearTicketLocal lays out a trip ticket from a Servicio, the Preferencias
 * and the static BeanInfTickets getters, choosing an account or a cash layout from the service's
 * abonado text, or a short not-found message when the service is null. Each call builds and
 * returns a new list and keeps no state between calls.
 */
package info.jalvorix.taxi.util.print;

import info.jalvorix.taxi.persist.BeanFlota;
import info.jalvorix.taxi.persist.BeanInfTickets;
import info.jalvorix.taxi.persist.Entity;
import info.jalvorix.taxi.persist.Preferencias;
import info.jalvorix.taxi.persist.agenda.Servicio;
import info.jalvorix.taxi.persist.misc.Destino;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.text.StringFormater;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TicketLocal_2_2_78 {

    /**
     * Each entry may become several output lines after wrapping to the chosen width; the order of
     * entries is kept, and an empty input list gives an empty result.
     */
    public static final List<String> crearTicketLocalListado(List<String> listado,boolean mp300) {
        List<String> lineas = new ArrayList<String>();
        // Width is 24 columns unless mp300 is true, then 32; the same rule is repeated in each
        // builder, and every aligned row is padded against this value.
        int numeroColumnas = 24;
        if(mp300)
        {
            numeroColumnas = 32;
        }
        for (String ele : listado) {
            lineas.addAll(StringFormater.wrapLineAchoFijoSinCortar(ele, numeroColumnas));
        }
        return lineas;
    }
    
    public static final List<String> crearTicketLocalPINPAD(Servicio servicio, Preferencias preferencias,boolean mp300 ) {
        List<String> lineas = new ArrayList<String>();
        
        int numeroColumnas = 24;
        
        if(mp300)
        {
            numeroColumnas = 32;
        }
        
               
        // Lines are produced only for fleet code 98 and only when the stored text is longer than
        // 32 characters; in every other case the returned list is empty.
        if(BeanFlota.getCodFlota() == 98){

            if(servicio.getMotivoAnulacion().length() > 32){
                String ticketPinpad = servicio.getMotivoAnulacion();
                // The helper joins its pieces with the marker @_@_@ @_@_, and splitting on it here
                // turns each piece back into its own entry before wrapping; a marker already
                // inside the stored text would split there as well.
                String[] lineasSTR = ticketConCopia(ticketPinpad,numeroColumnas).split("@_@_@ @_@_");
                for (String ele : lineasSTR) {
                    lineas.addAll(StringFormater.wrapLineAchoFijoSinCortar(ele, numeroColumnas));
                }
            }
        }
        return lineas;
    }

    /**
     * Returns the whole ticket, two blank rows of spaces as wide as the paper, then a copy made of
     * the text before the first FIRMA with a copy label appended, all joined by the split marker.
     * For example "VENTA 10.00 FIRMA ..." gives a copy of "VENTA 10.00 " followed directly by
     * COPIA PARA EL CLIENTE, so the label runs on from the copied text and is only separated from
     * it by wrapping.
     */
    private static String ticketConCopia(String ticket, int numeroColumnas){

        String linea = StringUtils.repeat(" ",numeroColumnas);
        // split treats FIRMA as a pattern; when FIRMA is absent, element 0 is the whole ticket, so
        // the copy repeats all of it.
        String[] ticketCopia = ticket.split("FIRMA");
        String copiaVentaDevolucion = "";
        // The label stays empty when neither word appears; DEVOLUCION is checked second, so a text
        // containing both words gets the merchant label.
        if(ticket.contains("VENTA")){
            copiaVentaDevolucion = "COPIA PARA EL CLIENTE"; 
        }
        if(ticket.contains("DEVOLUCION")){
            copiaVentaDevolucion ="COPIA PARA EL COMERCIO";
        }

        return ticket + "@_@_@ @_@_" +linea + "@_@_@ @_@_" + linea
                + "@_@_@ @_@_" + ticketCopia[0] + copiaVentaDevolucion;

    }
    
    /**
     * A service with a non-empty abonado gets the account layout and returns early; any other
     * non-null service gets the cash layout further down; a null service yields only a message
     * naming idServicio.
     */
    public static final List<String> crearTicketLocal(Servicio servicio, String idServicio, Preferencias preferencias, boolean mp300) {
        List<String> lineas = new ArrayList<String>();
        String llicencia = "LLICENCIA:";
        String dataInici = "DATA INICI:";
        String matricula = "MATRICULA:";
        String nif = "N.I.F.:";
        String movil = "MOVIL:";
        String servei = "SERVEI:";
        String abonat = "ABONAT:";
        String usuari = "USUARI:";
        String autoritza = "AUTORITZA:";
        String tarifasAplica = "TARIFAS APLICA:";
        String numeroConductor = "CONDUCTOR:";
        
        
        int numeroColumnas = 24;
        
        if(mp300)
        {
            numeroColumnas = 32;
        }

        /*
         * Servicio Abonado
         */
        if ( servicio != null && servicio.getAbonado() != null ){
            // The account layout starts with a separate slip for the account holder, with details,
            // total and a signature area, and is followed by the full ticket beginning at the
            // header lines.
            if (!servicio.getAbonado().equals("")){

                lineas.add(StringFormater.alignLeft("", numeroColumnas));
                lineas.add(StringFormater.alignCenter("****** PUBLICITAT ******", numeroColumnas));
                // Label plus right-aligned value fills one row: with 24 columns N.I.F.: takes 7
                // characters, leaving 17 for the value.
                lineas.add(nif + StringFormater.alignRight(BeanInfTickets.getNif(), numeroColumnas -nif.length()));


                lineas.add(llicencia + StringFormater.alignRight(preferencias.getNumeroLicencia(), numeroColumnas - llicencia.length()));
                lineas.add(matricula +  StringFormater.alignRight(BeanInfTickets.getMatricula(), numeroColumnas - matricula.length()));

                lineas.add(dataInici + StringFormater.alignRight(StringFormater.format(servicio.getFechaInicio(), "dd/MM/yy"), numeroColumnas - dataInici.length()));
                // The HORA rows take their width from dataInici's length; rows stay full only
                // because DATA INICI:, HORA INICI: and HORA FINAL: are all 11 characters, so
                // renaming one label shifts the alignment.
                lineas.add("HORA INICI:" + StringFormater.alignRight(StringFormater.format(servicio.getFechaInicio(), "HH:mm"), numeroColumnas - dataInici.length()));
                lineas.add("HORA FINAL:" + StringFormater.alignRight(StringFormater.format(servicio.getFechaFinal(), "HH:mm"), numeroColumnas - dataInici.length()));
                lineas.add(StringFormater.alignLeft("", numeroColumnas));

                lineas.add(servei + StringFormater.alignRight("" + servicio.getNumeroServicio(), numeroColumnas - servei.length()));
                lineas.add(abonat + StringFormater.alignRight(servicio.getAbonado(), numeroColumnas - abonat.length()));
                // DEPARTAMENT and, two rows below, RUTA are printed as labels with no value.
                lineas.add("DEPARTAMENT: ");
                lineas.add(usuari + StringFormater.alignRight(servicio.getUsuario(), numeroColumnas - usuari.length()));
                lineas.add("RUTA: ");
                lineas.add(autoritza + StringFormater.alignRight(servicio.getAutorizacion(), numeroColumnas - autoritza.length()));


                String data = "DATA: ";
                lineas.add(data + StringFormater.alignRight(StringFormater.format(servicio.getFechaInicio(), "dd/MM/yy HH:mm"), numeroColumnas - data.length()));

                // The total row is skipped when the total is zero; any comma in the formatted
                // amount becomes a dot, so a formatted 12,5 prints as 12.5 before the euro sign.
                if (servicio.getTotal().doubleValue() != 0.0 ){
                    String total = "TOTAL A COBRA:";
                    lineas.add(total + StringFormater.alignRight(StringFormater.format(servicio.getTotal(), "####.##").replace(',', '.') +
                            " \u20AC", numeroColumnas - total.length()));
                }

                lineas.add(StringFormater.alignLeft("", numeroColumnas));
                lineas.add(StringFormater.alignLeft("", numeroColumnas));		    

                // These literal rows are exactly 24 characters and are not widened for the
                // 32-column printer.
                lineas.add("--  SIGNATURA ABONAT  --");
                lineas.add(StringFormater.alignLeft("", numeroColumnas));	
                lineas.add(StringFormater.alignLeft("", numeroColumnas));	
                lineas.add(StringFormater.alignLeft("", numeroColumnas));	
                lineas.add("------------------------");
                lineas.add(StringFormater.alignLeft("", numeroColumnas));	
                lineas.add(StringFormater.alignLeft("", numeroColumnas));	
                lineas.add(StringFormater.alignLeft("", numeroColumnas));	

                String impHead1 = preferencias.getIMPHEAT1();
                String impHead2 = preferencias.getIMPHEAT2();
                String impHead3 = preferencias.getIMPHEAT3();

                Log.e("TicketLocal","impHead1: " + impHead1);
                // Each header line falls back to the publicity text on its own when it is null or
                // at most 2 characters long, so an empty or very short preference is never
                // printed.
                if(impHead1 == null || impHead1.length() <= 2) {
                    impHead1 ="****** PUBLICITAT ******";
                }
                if(impHead2 == null || impHead2.length() <= 2) {
                    impHead2 ="****** PUBLICITAT ******";
                }
                if(impHead3 == null || impHead3.length() <= 2) {
                    impHead3 ="****** PUBLICITAT ******";
                }

                lineas.add(StringFormater.alignCenter(impHead1, numeroColumnas));
                lineas.add(StringFormater.alignCenter(impHead2, numeroColumnas));
                lineas.add(StringFormater.alignCenter(impHead3, numeroColumnas));

                lineas.add("");
                lineas.add(StringFormater.alignCenter("SERVEI DE TAXI", numeroColumnas));
                lineas.add("");

                lineas.add(nif + StringFormater.alignRight(BeanInfTickets.getNif(), numeroColumnas -nif.length()));

                Log.d("TicketLocal","print licencia: " + preferencias.getNumeroLicencia());
                lineas.add(llicencia + StringFormater.alignRight(preferencias.getNumeroLicencia(), numeroColumnas - llicencia.length()));

                lineas.add(matricula +  StringFormater.alignRight(BeanInfTickets.getMatricula(), numeroColumnas - matricula.length()));

                lineas.add(movil + StringFormater.alignRight("", numeroColumnas - movil.length()));		    
                lineas.add(servei + StringFormater.alignRight("" + servicio.getNumeroServicio(), numeroColumnas - servei.length()));


                lineas.add(dataInici + StringFormater.alignRight(StringFormater.format(servicio.getFechaInicio(), "dd/MM/yy"), numeroColumnas - dataInici.length()));
                lineas.add("HORA INICI:" + StringFormater.alignRight(StringFormater.format(servicio.getFechaInicio(), "HH:mm"), numeroColumnas - dataInici.length()));
                lineas.add("HORA FINAL:" + StringFormater.alignRight(StringFormater.format(servicio.getFechaFinal(), "HH:mm"), numeroColumnas - dataInici.length()));

                // The filler's blanks are turned into x's; with 24 columns that is 24 - 1 - 15 = 8
                // x's, so this row ends one column short of the width.
                lineas.add(tarifasAplica + StringFormater.space(numeroColumnas - 1 - tarifasAplica.length()).replace(' ', 'x'));
                lineas.add("");


                String impServei ="IMP.CARRERA:";
                lineas.add(impServei + StringFormater.alignRight(StringFormater.format(servicio.getCarrera(), 
                        "###.##").replace(',', '.') + " \u20AC", numeroColumnas - impServei.length()));

                // Supplements and tolls rows appear only when nonzero, while the IMP.CARRERA row
                // above always prints, even for a zero fare.
                if(servicio.getSuplementos().doubleValue() != 0.0){
                    String suplements = "SUPLEMENTS:";
                    lineas.add(suplements + StringFormater.alignRight(StringFormater.format(servicio.getSuplementos(), 
                            "###.##").replace(',', '.') + " \u20AC", numeroColumnas - suplements.length()));    	
                }

                if(servicio.getPeajes().doubleValue() != 0.0){
                    String peatges ="PEATGES:";
                    lineas.add(peatges + StringFormater.alignRight(StringFormater.format(servicio.getPeajes(), 
                            "###.##").replace(',', '.') + " \u20AC", numeroColumnas - peatges.length()));    	
                }

                if (servicio.getTotal().doubleValue() != 0.0 ){
                    String impTotal = "IMP.TOTAL:";
                    lineas.add(impTotal + StringFormater.alignRight(StringFormater.format(servicio.getTotal(), 
                            "####.##").replace(',', '.') +
                            " \u20AC", numeroColumnas - impTotal.length()));
                }
                lineas.add("");	

                // isAbonado() is a separate flag from the abonado text tested earlier, so an
                // account-layout ticket can still end with the paid lines instead of the credit
                // block.
                if(servicio.isAbonado()){
                    lineas.add(StringFormater.alignCenter("** SERVEI A CREDIT **", numeroColumnas));

                    lineas.add(abonat + StringFormater.alignRight(servicio.getAbonado(), numeroColumnas - abonat.length()));
                    lineas.add(usuari + StringFormater.alignRight(servicio.getUsuario(), numeroColumnas - usuari.length()));
                    lineas.add(autoritza + StringFormater.alignRight(servicio.getAutorizacion(), numeroColumnas - autoritza.length()));

                }else{

                    lineas.add("**   I.V.A. INCLOS    **");
                    lineas.add("******   COBRAT   ******");

                }

                lineas.add("");
                lineas.add("RECOLLIDA:");
                lineas.addAll(StringFormater.wrapLine(servicio.getRecogida().toTicket(), numeroColumnas));

                // With no destinations the service's own toTicket text is printed as the single
                // destination; otherwise each entry gets its own DESTINACIO block and is cast to
                // Destino.
                if(servicio.getDestinos().isEmpty()){
                    lineas.add("");
                    lineas.add("DESTINACIO:");
                    lineas.addAll(StringFormater.wrapLine(servicio.toTicket(), numeroColumnas));

                }else{

                    for (Iterator<Entity> itDestinos = servicio.getDestinos().iterator(); itDestinos.hasNext();) {
                        Destino destino = (Destino)itDestinos.next();
                        lineas.add("");
                        lineas.add("DESTINACIO:");
                        lineas.addAll(StringFormater.wrapLine(destino.toTicket(), numeroColumnas));

                    }

                }

                // The signature box appears only for credit services; the three empty rows leave
                // room to sign.
                if(servicio.isAbonado()){
                    lineas.add("");
                    lineas.add("------  SIGNATURA  -----");
                    lineas.add("");	 //space for sign
                    lineas.add("");	
                    lineas.add("");	
                    lineas.add("------------------------");
                }

                lineas.add("");
                lineas.add("NIF: ");
                String nom = "NOM:";
                // The client name comes from the service's client and is right-aligned after NOM:,
                // whereas the cash layout prints NOM: with no value.
                lineas.add(nom + StringFormater.alignRight(servicio.getCliente().getNombre(), numeroColumnas - nom.length()));
                // The address label depends on width: ADREÇA on the 32-column printer, DIRECCIÓ
                // otherwise.
                if(mp300){lineas.add("ADREÇA: ");
                } else lineas.add("DIRECCIÓ: ");
                lineas.add("");

                lineas.add(StringFormater.alignCenter("Objectes Perduts", numeroColumnas));
                lineas.add(StringFormater.alignCenter("Telf: 900.000.001", numeroColumnas));

                // Tariff information contacts are added only for credit services.
                if(servicio.isAbonado()){
                    lineas.add(StringFormater.alignCenter("Informació de tarifes", numeroColumnas));
                    lineas.add(StringFormater.alignCenter("Telf: 900.000.002", numeroColumnas));
                    lineas.add(StringFormater.alignCenter("www.taxi.example", numeroColumnas));

                }

                lineas.add("");	

                String impFoot1 = preferencias.getIMPFOOT1();
                String impFoot2 = preferencias.getIMPFOOT2();
                String impFoot3 = preferencias.getIMPFOOT3();


                Log.e("TicketLocal","impFoot1: " + impFoot1);
                // Footer lines use the same null-or-short fallback as the header lines, each
                // checked independently.
                if(impFoot1 == null || impFoot1.length() <= 2) {
                    impFoot1 ="****** PUBLICITAT ******";
                }
                if(impFoot2 == null || impFoot2.length() <= 2) {
                    impFoot2 ="****** PUBLICITAT ******";
                }

                if(impFoot3 == null || impFoot3.length() <= 2) {
                    impFoot3 ="****** PUBLICITAT ******";
                }

                lineas.add(StringFormater.alignCenter(impFoot1, numeroColumnas));
                lineas.add(StringFormater.alignCenter(impFoot2, numeroColumnas));
                lineas.add(StringFormater.alignCenter(impFoot3, numeroColumnas));



                // Returning here keeps the cash layout below from being appended after the account
                // layout.
                return lineas;
            }
        }

        // Shared by the cash layout: the end-time label, the euro suffix and the amount pattern;
        // the total row still uses the wider ####.## pattern.
        String horaFinal = "HORA FINAL:";
        String simboloEuro = " \u20AC";
        String formatoImporte = "###.##";

        // Reached for a null service or for one whose abonado is null or empty.
        if (servicio != null){

            lineas.add(StringFormater.alignLeft("", numeroColumnas));
            String impHead1 = preferencias.getIMPHEAT1();
            String impHead2 = preferencias.getIMPHEAT2();
            String impHead3 = preferencias.getIMPHEAT3();
            Log.e("TicketLocal","impHead1: " + impHead1);
           
            if(impHead1 == null || impHead1.length() <= 2) {
                impHead1 ="****** PUBLICITAT ******";
            }
            if(impHead2 == null || impHead2.length() <= 2) {
                impHead2 ="****** PUBLICITAT ******";
            }
            if(impHead3 == null || impHead3.length() <= 2) {
                impHead3 ="****** PUBLICITAT ******";
            }
            lineas.add(StringFormater.alignCenter(impHead1, numeroColumnas));
            lineas.add(StringFormater.alignCenter(impHead2, numeroColumnas));
            lineas.add(StringFormater.alignCenter(impHead3, numeroColumnas));

            lineas.add(StringFormater.alignLeft("", numeroColumnas));
            lineas.add(StringFormater.alignCenter("SERVEI TAXI", numeroColumnas));

            lineas.add(StringFormater.alignLeft("", numeroColumnas));

            lineas.add(StringFormater.alignLeft("", numeroColumnas));

            //conductor
            lineas.add(numeroConductor + StringFormater.alignRight(preferencias.getUsuario(), numeroColumnas - numeroConductor.length()));

            // The driver's full name sits alone on a left-aligned row, under the CONDUCTOR row
            // that shows the user from the preferences.
            lineas.add(StringFormater.alignLeft(BeanInfTickets.getNombreCompleto(), numeroColumnas));
            lineas.add(nif + StringFormater.alignRight(BeanInfTickets.getNif(), numeroColumnas -nif.length()));

            lineas.add(llicencia + StringFormater.alignRight(preferencias.getNumeroLicencia(), numeroColumnas - llicencia.length()));
            lineas.add(matricula +  StringFormater.alignRight(BeanInfTickets.getMatricula(), numeroColumnas - matricula.length()));

            //factura
            lineas.add(StringFormater.alignLeft("NUM.FACTURA:",numeroColumnas));

            //servicio
            lineas.add(StringFormater.alignLeft("SV:", numeroColumnas));

            lineas.add(dataInici + StringFormater.alignRight(StringFormater.format(servicio.getFechaInicio(), "dd/MM/yy"), numeroColumnas - dataInici.length()));

            lineas.add("HORA INICI:" + StringFormater.alignRight(StringFormater.format(servicio.getFechaInicio(), "HH:mm"), numeroColumnas - dataInici.length()));

            // The end-time row also pads against the 11-character DATA INICI: label, which matches
            // HORA FINAL: in length.
            lineas.add(horaFinal + StringFormater.alignRight(StringFormater.format(servicio.getFechaFinal(), "HH:mm"), numeroColumnas - dataInici.length()));

            lineas.add(StringFormater.alignLeft("", numeroColumnas));

            String impServei ="IMP. CARRERA:";
            lineas.add(impServei + StringFormater.alignRight(StringFormater.format(servicio.getCarrera(), 
                    formatoImporte).replace(',', '.') + simboloEuro, numeroColumnas - impServei.length()));

            if(servicio.getSuplementos().doubleValue() != 0.0){
                String suplements = "SUPLEMENTS:";
                lineas.add(suplements + StringFormater.alignRight(StringFormater.format(servicio.getSuplementos(), 
                        formatoImporte).replace(',', '.') + simboloEuro, 
                        numeroColumnas - suplements.length()));

            }

            if(servicio.getPeajes().doubleValue() != 0.0){
                String peatges ="PEATGES:";
                lineas.add(peatges + StringFormater.alignRight(StringFormater.format(servicio.getPeajes(), formatoImporte).replace(',', '.') + simboloEuro, 
                        numeroColumnas - peatges.length()));
                
            }

            // VARIS appears only in this layout and, like the other extras, only when nonzero.
            if(servicio.getVarios().doubleValue() != 0.0){
                String varis ="VARIS:";
                lineas.add(varis + StringFormater.alignRight(StringFormater.format(servicio.getVarios(), formatoImporte).replace(',', '.') + simboloEuro, 
                        numeroColumnas - varis.length()));

            }

            if (servicio.getTotal().doubleValue() != 0.0 ){
                String impTotal = "IMP.TOTAL:";
                lineas.add(impTotal + StringFormater.alignRight(StringFormater.format(servicio.getTotal(), 
                        "####.##").replace(',', '.') + simboloEuro, numeroColumnas - impTotal.length()));

            }


            // Fixed VAT and cash-payment lines; this layout has no credit variant.
            lineas.add(StringFormater.alignCenter("* IVA INCLÒS 10% *", numeroColumnas));
            lineas.add(StringFormater.alignCenter("PAGAMENT AL COMPTAT ", numeroColumnas));

            lineas.add(StringFormater.alignLeft(" ", numeroColumnas));

            lineas.add(StringFormater.alignLeft("RECOLLIDA:", numeroColumnas));
            // Pickup and destination text here use wrapLineAchoFijoSinCortar, where the account
            // layout uses wrapLine.
            lineas.addAll(StringFormater.wrapLineAchoFijoSinCortar(servicio.getRecogida().toTicket(), numeroColumnas));

            if(servicio.getDestinos().isEmpty()){
            	Log.d("TicketLocal","no tenemos destinos");
                lineas.add(StringFormater.alignLeft("", numeroColumnas));
                lineas.add(StringFormater.alignLeft("DESTINACIO:", numeroColumnas));
                lineas.addAll(StringFormater.wrapLineAchoFijoSinCortar(servicio.toTicket(), numeroColumnas));

            }else{
            	Log.d("TicketLocal","hay destinos");
                for (Iterator<Entity> itDestinos = servicio.getDestinos().iterator(); itDestinos.hasNext();) {
                    // Each destination entry is cast to Destino before its text is wrapped under
                    // its own DESTINACIO heading.
                    Destino destino = (Destino)itDestinos.next();
                    lineas.add(StringFormater.alignLeft(" ", numeroColumnas));
                    lineas.add(StringFormater.alignLeft("DESTINACIO:", numeroColumnas));
                    lineas.addAll(StringFormater.wrapLineAchoFijoSinCortar(destino.toTicket(), numeroColumnas));

                }

            }
            lineas.add(StringFormater.alignLeft("", numeroColumnas));

            //cliente
            lineas.add(StringFormater.alignCenter("CLIENT", numeroColumnas));
            // Client fields are printed as bare labels; no client data is read in this layout.
            lineas.add(StringFormater.alignLeft("NIF:", numeroColumnas));
            lineas.add(StringFormater.alignLeft("NOM:", numeroColumnas));

            if(mp300) {lineas.add(StringFormater.alignLeft("ADREÇA:", numeroColumnas));
            } else lineas.add(StringFormater.alignLeft("DIRECCIÓ:", numeroColumnas));

            lineas.add(StringFormater.alignLeft("", numeroColumnas));

            String impFoot1 = preferencias.getIMPFOOT1();
            String impFoot2 = preferencias.getIMPFOOT2();
            String impFoot3 = preferencias.getIMPFOOT3();


            Log.e("TicketLocal","impFoot1: " + impFoot1);
            if(impFoot1 == null || impFoot1.length() <= 2) {
                impFoot1 ="****** PUBLICITAT ******";
            }
            if(impFoot2 == null || impFoot2.length() <= 2) {
                impFoot2 ="****** PUBLICITAT ******";
            }

            if(impFoot3 == null || impFoot3.length() <= 2) {
                impFoot3 ="****** PUBLICITAT ******";
            }

            lineas.add(StringFormater.alignCenter(impFoot1, numeroColumnas));
            lineas.add(StringFormater.alignCenter(impFoot2, numeroColumnas));
            lineas.add(StringFormater.alignCenter(impFoot3, numeroColumnas));

            // The 32-column printer gets four extra blank rows at the end.
            if( mp300 )
            {
                lineas.add(StringFormater.alignLeft("", numeroColumnas));
                lineas.add(StringFormater.alignLeft("", numeroColumnas));
                lineas.add(StringFormater.alignLeft("", numeroColumnas));
                lineas.add(StringFormater.alignLeft("", numeroColumnas));

            }
        } else {
            // For a null service the list holds three rows, the middle one naming the requested
            // id, so the caller still gets something to print.
            lineas.add(StringFormater.alignLeft("", numeroColumnas));
            lineas.add("NO SE HA LOCALIZADO SERVICIO : " + idServicio);
            lineas.add(StringFormater.alignLeft("", numeroColumnas));
        }

        return lineas;
    }

}
