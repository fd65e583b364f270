/*
 * Command for a display-clean frame; it ignores the frame's bytes, sets a fixed description and
 * reports CMD_DISPLAY_CLEAN.
 */
package info.jalvorix.taxi.util.sensor.taximetro.nitax.command;

public class DisplayCleanNitaxCommand extends AbstractNitaxCommand {

	public DisplayCleanNitaxCommand(byte cmd[]) {
		processCommand(cmd);
	}
	
	@Override
	public void processCommand(byte[] cmd) {
		toString = "[DISPLAY CLEAN]";
	}

	@Override
	public int idCommand() {
		return CMD_DISPLAY_CLEAN;
	}

}
