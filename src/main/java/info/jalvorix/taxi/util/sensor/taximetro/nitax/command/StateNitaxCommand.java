/*
 * Decodes a state frame: estadoTaximetro turns byte 5 into the fleet state code, byte 6 becomes
 * the meter's internal state label, and both appear in toString.
 */
package info.jalvorix.taxi.util.sensor.taximetro.nitax.command;

import info.jalvorix.taxi.persist.BeanFlota;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.sensor.taximetro.nitax.NitaxUtils;

public class StateNitaxCommand extends AbstractNitaxCommand {
	private String estado=null;

	public StateNitaxCommand (byte cmd[]) {
		processCommand(cmd);
	}
	
	public String getEstado() {
		return estado;
	}

	public void setEstado(String estado) {
		this.estado = estado;
	}

	@Override
	public void processCommand(byte[] cmd) {
		// Estado taxi
		setEstado(NitaxUtils.estadoTaximetro(cmd[5]));
		// Estado taximetro
		String estadoInterno = NitaxUtils.parseStateToString(cmd[6]);
		toString ="[ESTADO "+NitaxUtils.parseStateToString(cmd[5])+" ("+estado+")"+
				(estadoInterno.length()==0?"":" / "+estadoInterno)+"]";
        Log.d("StateNitaxCommand", "ANDRES: "+toString );
        // Matches only state byte 0, which estadoTaximetro maps to an empty code, together with
        // byte 6 equal to 0xFF, printed as N/S -1.
        if (BeanFlota.isBotonLuz() == false && toString.equals("[ESTADO STAND BY () / N/S -1]"))
            BeanFlota.setCerrarAPPOff(true);
		
	}

	@Override
	public int idCommand() {
		return CMD_ESTADO;
	}

}
