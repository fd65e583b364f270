/*
 * Prints a prepared list of ticket lines as one sheet: prepare writes each line into a single
 * buffer from crearHoja at rows 1, 2, 3 and onward, pausing 200 ms before each, then adds that
 * buffer to vctHojas.
 */
package info.jalvorix.taxi.util.print;

import java.util.Iterator;
import java.util.List;

public class TiraTicketDocument extends PrinterDocument {

    public static final int       COLUMNAS_TICKET = 24;
    private static final int      PIE_TICKET = 3;
    
    private List<String>          lineas;

    public TiraTicketDocument( List<String> lineas ) {
        super();
        this.lineas = lineas;
    }

    protected int getMaxHeight() {
        // Height leaves 3 rows beyond the lines, so 20 lines give 23.
        return lineas.size()+PIE_TICKET;
    }

	public void prepare(){
		
		int contadorLineas = 1;
		StringBuffer[] buffer = crearHoja();

		String linea = null;
		for(Iterator<String> iterator = lineas.iterator(); iterator.hasNext();){
			linea = iterator.next();
			
			//pausa de 200 milis
			 try {Thread.sleep(200);} catch (InterruptedException e) {}
			
			write( buffer, 0, contadorLineas, linea, COLUMNAS_TICKET );
			contadorLineas++;
		}
	
		// add all buffers to hojas
		vctHojas.add( buffer );
	}
	
	public String toString(String printerType){
		StringBuffer buff = new StringBuffer();
		buff.append(super.toString(printerType));
		return buff.toString();
	}

}
