package info.jalvorix.taxi.persist;

/**
 * Error de acceso a la base de datos (almacenar, borrar, confirmar transacción).
 */
public class PersistenceException extends Exception {

	private static final long serialVersionUID = 1L;

	public PersistenceException(String message) {
		super(message);
	}

	public PersistenceException(String message, Throwable cause) {
		super(message, cause);
	}

}
