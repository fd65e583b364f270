package info.jalvorix.taxi.util.sensor.taximetro.nitax;

/**
 * Clase referente al sensor del taximetro Lite Nitax.
 */
public class NitaxLiteSensor extends NitaxSensor {

	/**
	 * Constructor.
	 * @param isPrinter en el caso de modo Databook, indica si es la impresora o el PDA.
	 */
	public NitaxLiteSensor(boolean isPrinter) {
		super(isPrinter);
	}

	/**
	 * Lite model: the overrides below fix its flags, with printing disabled and only the to-pay
	 * state message sent.
	 */
	@Override
	protected boolean isLite() {
		return true;
	}

	/** Si se puede imprimir. */
	@Override
	public boolean canPrint() {
		return false;
	}

	@Override
	public boolean sendEstadoAPagar() {
		return true;
	}

	@Override
	public boolean sendEstadoDesconectado() {
		return false;
	}

	@Override
	public boolean sendInfoDistancia() {
		return false;
	}

	@Override
	public boolean sendInfoImportes() {
		return false;
	}
}
