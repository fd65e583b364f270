/*
 * A destination place that reuses every address, coordinate and parsing rule of Lugar under the
 * DESTINO key prefix, and adds a linked service and a completion flag.
 */
package info.jalvorix.taxi.persist.misc;

import info.jalvorix.taxi.persist.agenda.Servicio;

public class Destino extends Lugar {
	private Servicio servicio = null;
	private Boolean realizado = NULL_BOOLEAN;
	
	@Override
	protected String preffix() {
		return "DESTINO";
	}
	
	@Override
	public int getTextSize() {
		// Two more than the base width, which gives 25 with the 23 that Lugar returns.
		return super.getTextSize() + 2;
	}

	public void setServicio(Servicio servicio) {
		this.servicio = servicio;
	}

	public Servicio getServicio() {
		return servicio;
	}

	public void setRealizado(Boolean realizado) {
		this.realizado = realizado;
	}

	public Boolean getRealizado() {
		return realizado;
	}
}
