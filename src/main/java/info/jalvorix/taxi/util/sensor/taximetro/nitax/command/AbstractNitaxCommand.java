/*
 * Base for frame commands: toString returns the text that subclasses store in the protected field,
 * or null.
 */
package info.jalvorix.taxi.util.sensor.taximetro.nitax.command;

import info.jalvorix.taxi.util.sensor.taximetro.nitax.Nitax;

public abstract class AbstractNitaxCommand implements Nitax, NitaxCommand {
	protected String toString = null;
	
	public String toString() {
		return this.toString;
	}
}
