/*
 * Holds one pending status notice for a service and replays it through the core connector, which
 * it reaches via the shared EstadoTaxiController. The code string picks both the connector call
 * that dispatch makes and the label that toString prints, and both if-chains test the same five
 * codes.
 */
package info.jalvorix.taxi.business;

import info.jalvorix.taxi.persist.agenda.Servicio;

public class OrdenPendiente {

	private final EstadoTaxiController estadoTaxiController;
	private Servicio servicio;
	/**
	 * For a code outside the five handled, dispatch calls nothing and returns false, and toString
	 * prints an empty label.
	 */
	private String codigoWS;

	
	public OrdenPendiente(EstadoTaxiController estadoTaxiController, Servicio servicio, String codigoWS){
		this.estadoTaxiController = estadoTaxiController;
		this.servicio = servicio;
		this.codigoWS = codigoWS;
		
	}
	
	public String getIdServicio(){
		return this.servicio.getNumeroServicio();
	}
	
	public String getCodigoWS() {
		return codigoWS;
	}

	public boolean dispatch(){
		
		boolean dispatched = false;
		
		if(codigoWS.equals("E5")){
			// A call counts as sent only when its result's "RET" entry reads "OK". Any other value
			// leaves dispatched false.
			dispatched = estadoTaxiController.getCoreConnector().recogerCliente(servicio.getNumeroServicio()).get("RET").toString().equals("OK");
		}else if(codigoWS.equals("F0")){
			dispatched = estadoTaxiController.getCoreConnector().avisarEnPuerta(servicio.getNumeroServicio()).get("RET").toString().equals("OK");
		}else if(codigoWS.equals("E3")){
			dispatched = estadoTaxiController.getCoreConnector().anularServicio(servicio.getNumeroServicio(), servicio.getMotivoAnulacion()).get("RET").toString().equals("OK");
		}else if(codigoWS.equals("EF")){
			dispatched = estadoTaxiController.getCoreConnector().finalizarServicio(servicio,false).get("RET").toString().equals("OK");
		}else if(codigoWS.equals("E7")){
			// E7 is the only code that sends no service data.
			dispatched = estadoTaxiController.getCoreConnector().taxiLibre().get("RET").toString().equals("OK");
		}
		
		return dispatched;
		
	}
	
	@Override
	public String toString(){
		
		
		// For example, service "123" with code "F0" gives "[123|F0=Aviso en puerta]".
		StringBuffer buff = new StringBuffer("[" + servicio.getNumeroServicio());
		buff.append("|");
		buff.append(this.codigoWS);
		buff.append("=");
		
		if(codigoWS.equals("E5")){
			buff.append("Cliente Recogido");
		}else if(codigoWS.equals("F0")){
			buff.append("Aviso en puerta");
		}else if(codigoWS.equals("E3")){
			buff.append("Anular servicio");
		}else if(codigoWS.equals("EF")){
			buff.append("Finalizar Servicio");
		}else if(codigoWS.equals("E7")){
			buff.append("Taxi Libre");
		}
		
		buff.append("]");
		
		return buff.toString();
	}
	
	
	

}
