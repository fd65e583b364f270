/*
 * Contract for taximeter frame commands: parse a raw frame and report its identifier.
 */
package info.jalvorix.taxi.util.sensor.taximetro.nitax.command;

public interface NitaxCommand {
	void processCommand(byte[] cmd);
	int idCommand();
}
