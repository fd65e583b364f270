/*
 * Holds one row of a taxi stand list: turno, taxi number, entry time, sub-stand and a header flag.
 * The four-argument and map constructors turn null inputs into empty strings. The copy constructor
 * builds a header row from another row. compareTo orders rows by numeric turno.
 */
package info.jalvorix.taxi.ui.parada;

import info.jalvorix.taxi.util.error.Log;

import java.util.Map;

/**
 * Comparable on turno. Header rows built by the copy constructor have an empty turno, so they
 * sort after rows with a numeric turno.
 */
public class TaxiParada implements Comparable<TaxiParada>{

	private String subParada = "";
        private String numeroTaxi;
	private String turno;
	private String horaEntrada;
	private boolean cabecera;
	
	public TaxiParada(){
			
		this.numeroTaxi = "";
		this.turno = "";
		
	}
	
	public TaxiParada(TaxiParada taxiParadaCabecera){
		
		// A header row puts its source's sub-stand name in the entry-time slot and leaves turno
		// and taxi number empty.
		this.horaEntrada = taxiParadaCabecera.getSubParada();
                this.turno = "";
                this.numeroTaxi = "";
		this.cabecera = true;
		
	}	
	
	public TaxiParada(String turno, String numeroTaxi, String horaEntrada, String subParada) {
		this.turno = turno==null?"":turno;
		this.numeroTaxi = numeroTaxi==null?"":numeroTaxi;
		// Only the part from the first space onward is kept, space included, so "d 10:30" becomes
		// " 10:30"; a value with no space is kept whole.
		this.horaEntrada = horaEntrada==null?"":(horaEntrada.indexOf(" ")!=-1?horaEntrada.substring(horaEntrada.indexOf(" ")):horaEntrada);
                this.subParada = subParada!=null?subParada:"";
	}

	/**
	 * ORDEN fills the taxi number. A missing TURNO, ORDEN or FECHAHORAENTRADA key passes null, and
	 * a missing SUBPARADA passes an empty string; the four-argument constructor turns each null
	 * into an empty string.
	 */
	public TaxiParada(Map<String, Object> map) {
		this(map.get("TURNO")==null?null:map.get("TURNO").toString(),
				map.get("ORDEN")==null?null:map.get("ORDEN").toString(),
				map.get("FECHAHORAENTRADA")!=null?map.get("FECHAHORAENTRADA").toString():null,
				map.get("SUBPARADA")==null?"":map.get("SUBPARADA").toString()
				);
	}
	
	public void setSubParada(String subParada){
		this.subParada = subParada;
	}
	
	public void setHoraEntrada(String horaEntrada){
		this.horaEntrada = horaEntrada;
	}
	
	public void setCabecera(boolean cabecera){
		this.cabecera = cabecera;
	}		
	
	public boolean isCabecera(){
		return this.cabecera;
	}
	
	public String getSubParada() {
		return subParada;
	}
	
	public String getTurno() {
		return turno;
	}
	
	public String getNumeroTaxi(){
		return numeroTaxi;
	}
	
	public String getHoraEntrada(){
		return horaEntrada;
	}	
	
	@Override
	public int compareTo(TaxiParada another) {
		
		int comparador;
		
		try{
			// Difference of the numeric turnos. A turno that fails to parse sorts after a numeric
			// one, and two such turnos compare as equal.
			comparador = Integer.parseInt(this.getTurno()) - Integer.parseInt(another.getTurno());	
			// This logs a warning on every comparison where both turnos parse, so sorting a list
			// writes one line per comparison.
			Log.w("TaxiParada","ListaOrdenada: "+comparador+", "+another.getTurno()+", "+this.getTurno());			
		}
		catch(Exception e){
			comparador = (esTurnoNumerico(this.getTurno())?0:1) - (esTurnoNumerico(another.getTurno())?0:1);
		}		
		
		return comparador;
	}

	/**
	 * Returns true only when the whole turno parses as an int; an empty turno or one with spaces
	 * gives false.
	 */
	private static boolean esTurnoNumerico(String turno){
		try{
			Integer.parseInt(turno);
			return true;
		}
		catch(Exception e){
			return false;
		}
	}

}
