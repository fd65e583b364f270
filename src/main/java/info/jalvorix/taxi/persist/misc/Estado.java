package info.jalvorix.taxi.persist.misc;

import info.jalvorix.taxi.persist.AbstractEntity;
import info.jalvorix.taxi.persist.agenda.Turno;

import java.util.Date;

/**
 * Cambio de estado del taxi durante un turno.
 */
public class Estado extends AbstractEntity {
	private String codigo = NULL_STRING;
	private String descripcion = NULL_STRING;
	private Date fecha = NULL_DATE;
	private Turno turno = null;

	/**
	 * Fecha del cambio: el momento de creación.
	 */
	@Override
	public void initialize() {
		setFecha(new Date(System.currentTimeMillis()));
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

	public Date getFecha() {
		return fecha;
	}

	public void setFecha(Date fecha) {
		this.fecha = fecha;
	}

	public Turno getTurno() {
		return turno;
	}

	public void setTurno(Turno turno) {
		this.turno = turno;
	}

}
