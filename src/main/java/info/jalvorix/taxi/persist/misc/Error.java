package info.jalvorix.taxi.persist.misc;

import info.jalvorix.taxi.persist.AbstractEntity;

/**
 * Error registrado por la aplicación (bloqueo del terminal, error de ejecución).
 */
public class Error extends AbstractEntity {
	private String codigo = NULL_STRING;
	private String descripcion = NULL_STRING;
	private StringBuffer excepcion = new StringBuffer();

	@Override
	public void initialize() {
	}

	public String getCodigo() {
		return codigo;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	public String getDescripcion() {
		return descripcion;
	}

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}

	public StringBuffer getExcepcion() {
		return excepcion;
	}

	public void setExcepcion(StringBuffer excepcion) {
		this.excepcion = excepcion;
	}

}
