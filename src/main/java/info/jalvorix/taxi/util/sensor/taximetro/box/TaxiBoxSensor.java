/*
 * Passes the printer flag straight to BoxSensor and adds nothing else.
 */
package info.jalvorix.taxi.util.sensor.taximetro.box;

public class TaxiBoxSensor extends BoxSensor {

	public TaxiBoxSensor(boolean isPrinter) {
		super(isPrinter);
	}
}
