/*
 * Command for a stop-mode frame; it ignores the frame's bytes, sets a fixed description and
 * reports CMD_STOP_MODE.
 */
package info.jalvorix.taxi.util.sensor.taximetro.nitax.command;

public class StopModeNitaxCommand extends AbstractNitaxCommand {

	public StopModeNitaxCommand(byte cmd[]) {
		processCommand(cmd);
	}
	
	@Override
	public void processCommand(byte[] cmd) {
		toString="[STOP MODE]";
		
	}

	@Override
	public int idCommand() {
		return CMD_STOP_MODE;
	}

}
