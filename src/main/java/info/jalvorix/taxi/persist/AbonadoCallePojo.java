/*
 * Holds a subscriber number, a user number and an authorization code as strings, set together by
 * the constructor and only read afterwards; the "0" defaults are always replaced, since the
 * constructor assigns all three fields, null included.
 */
package info.jalvorix.taxi.persist;

public class AbonadoCallePojo {

	private String numAbonado = "0";
	private String numUsuario = "0";
	private String codAutorizacion = "0";
	
	public AbonadoCallePojo(String numAbonado, String numUsuario, String codAutorizacion) {
		super();
		this.numAbonado = numAbonado;
		this.numUsuario = numUsuario;
		this.codAutorizacion = codAutorizacion;

	}

	public String getNumAbonado() {
		return numAbonado;
	}

	public String getNumUsuario() {
		return numUsuario;
	}

	public String getCodAutorizacion() {
		return codAutorizacion;
	}
	
	
	
	
	
}
