/*
 * Keeps the BoxSensor connection and frame handling but reports that amounts, distance and the
 * disconnected state are not sent and that printing is unavailable, leaving only the to-pay state
 * enabled.
 */
package info.jalvorix.taxi.util.sensor.taximetro.box;

public class BoxLiteSensor extends BoxSensor {

	public BoxLiteSensor(boolean isPrinter) {
		super(isPrinter);
	}

	@Override
	public boolean sendInfoImportes() {
		return false;
	}

	@Override
	public boolean sendInfoDistancia() {
		return false;
	}


	@Override
	public boolean sendEstadoDesconectado() {
		return false;
	}

	@Override
	public boolean sendEstadoAPagar() {
		return true;
	}

	@Override
	public boolean canPrint() {
		return false;
	}

}
