package info.jalvorix.taxi.persist.misc;

import info.jalvorix.taxi.persist.AbstractEntity;

/**
 * Motivo de anulación de un servicio. La tabla se siembra desde raw/motivo.xml y el servidor la
 * sustituye con BusinessBroker.actualizarMotivosAnulacion.
 */
public class Motivo extends AbstractEntity {
	private String codigo = NULL_STRING;
	private String descripcion = NULL_STRING;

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

}
