/*
 * Decodes a keep-alive frame as far as its length allows: the state byte at index 5, three bytes
 * from index 8, and 12 device-data bytes from index 9. The built text then drives the BeanFlota
 * and IrACobrar flags, so changing parseStateToString labels changes those flags.
 */
package info.jalvorix.taxi.util.sensor.taximetro.nitax.command;

import info.jalvorix.taxi.persist.BeanFlota;
import info.jalvorix.taxi.persist.IrACobrar;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.sensor.taximetro.nitax.NitaxUtils;

public class KeepAliveNitaxCommand extends AbstractNitaxCommand {
	private String estado=null;

	public KeepAliveNitaxCommand (byte cmd[]) {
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
		
		String hora=null;
		String[] lnit=null;
	
		if (cmd.length > 5) {
			// Estado
			setEstado(NitaxUtils.estadoTaximetro(cmd[5]));
			if (cmd.length > 8 ) {
				// Hora
				hora = NitaxUtils.buffToString(cmd,8,3);
				if (cmd.length > 21) {
					//LNIT
			        byte[] inlit = new byte[12];
			        System.arraycopy(cmd,9, inlit, 0, inlit.length);
					lnit= NitaxUtils.parseDatosTaximetro(inlit);
				}
			}
		}
		toString ="[KEEP ALIVE"+
			(estado!=null? " "+NitaxUtils.parseStateToString(cmd[5])+" ("+estado+")":"")+
			(hora!=null? " "+hora:"")+
			(lnit!=null?lnit[0]+"|"+lnit[1]+"|"+lnit[2]+"|"+lnit[3]:"")+"]";
        Log.d("KeepAliveNitaxCommand", "ANDRES: ESTADO: "+toString );

        // A frame of 5 bytes or fewer prints "[KEEP ALIVE]" and clears the close flag. State 0
        // sets it, and state 3 also clears the light-off flags.
        if (toString.startsWith("[KEEP ALIVE STAND BY"))
            BeanFlota.setCerrarAPPOff(true);
        else
            BeanFlota.setCerrarAPPOff(false);
        if (toString.startsWith("[KEEP ALIVE TO PAY")) {
            BeanFlota.setNitaxNi110LuzOff(false);
            IrACobrar.setOffNI110(false);
        }
			
	}
	
	@Override
	public int idCommand() {
		return CMD_KEEP_ALIVE;
	}

}
