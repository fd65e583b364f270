/*
 * A message entity with a body, a uqsis value, creation and read times kept as strings, and a read
 * flag. Messages sort by id in the direction set globally by BeanMensajes.
 */
package info.jalvorix.taxi.persist.misc;

import info.jalvorix.taxi.persist.AbstractEntity;
import info.jalvorix.taxi.persist.BeanMensajes;

public class Mensaje extends AbstractEntity implements Comparable<Mensaje>{
	private String cuerpo = "";
	private Integer uqsis = NULL_INTEGER;
	
	private String datecreate = "";
	private String dateread = "";
	private Boolean leido = NULL_BOOLEAN;
	
	@Override
	public void initialize() {
	}

	public Integer getUqsis() {
		return uqsis;
	}

	public void setUqsis(Integer uqsis) {
		this.uqsis = uqsis;
	}

	public String getCuerpo() {
		return cuerpo;
	}

	public void setCuerpo(String cuerpo) {
		this.cuerpo = cuerpo;
	}

	public String getDatecreate() {
		return datecreate;
	}

	public void setDatecreate(String datecreate) {
		this.datecreate = datecreate;
	}

	public String getDateread() {
		return dateread;
	}

	public void setDateread(String dateread) {
		this.dateread = dateread;
	}

	public Boolean isLeido() {
		return leido;
	}

	public void setLeido(Boolean leido) {
		this.leido = leido;
	}
	

	/**
	 * Subtracts ids: with ids 3 and 7, ascending order gives -4 and 3 sorts first, while
	 * descending gives 4 and 7 sorts first. The direction is read on every comparison, so it must
	 * not change during a sort.
	 */
	@Override
	public int compareTo(Mensaje another) {
		return (BeanMensajes.isAscendente() ? 
					getId().intValue()-another.getId().intValue() :
						another.getId().intValue()-getId().intValue());
	}

}
