/*
 * Wraps a totalizers frame without interpreting it: toString lists the signed bytes from index 3
 * to the end, and idCommand returns CMD_TOTALIZERS.
 */
package info.jalvorix.taxi.util.sensor.taximetro.nitax.command;

import info.jalvorix.taxi.util.sensor.taximetro.nitax.NitaxUtils;

public class TotalizersNitaxCommand extends AbstractNitaxCommand {

	public TotalizersNitaxCommand(byte cmd[]) {
		processCommand(cmd);
	}
	
	@Override
	public void processCommand(byte[] cmd) {
		toString="[TOTALIZERS "+NitaxUtils.buffToString(cmd, 3, cmd.length-1)+"]";
		
	}

	@Override
	public int idCommand() {
		return CMD_TOTALIZERS;
	}

}
