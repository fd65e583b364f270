/*
 * Decodes a reset frame: parseDatosTaximetro splits the 12 bytes at indexes 3 to 14 into four
 * fields, which toString joins with "|". A frame shorter than 15 bytes makes arraycopy throw.
 */
package info.jalvorix.taxi.util.sensor.taximetro.nitax.command;

import info.jalvorix.taxi.util.sensor.taximetro.nitax.NitaxUtils;

public class ResetNitaxCommand extends AbstractNitaxCommand {

	public ResetNitaxCommand(byte cmd[]) {
		processCommand(cmd);
	}
	
	@Override
	public void processCommand(byte[] cmd) {
		
        byte[] tmp = new byte[12];
        System.arraycopy(cmd,3, tmp, 0, tmp.length);
		String[] lnit= NitaxUtils.parseDatosTaximetro(tmp);
		toString ="[RESET "+lnit[0]+"|"+lnit[1]+"|"+lnit[2]+"|"+lnit[3]+"]";

		
	}

	@Override
	public int idCommand() {
		return CMD_RESET;
	}

}
