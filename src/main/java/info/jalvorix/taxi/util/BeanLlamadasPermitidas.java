/*
 * Decides whether the outgoing number currently being dialled is allowed. The central and client
 * numbers and the fleet extension length must be stored first. Each call to setOutGoingNum then
 * recomputes llamadaPermitida from those values.
 */
package info.jalvorix.taxi.util;

public class BeanLlamadasPermitidas {
	
	private static boolean llamadaPermitida;
	private static String outGoingNum;
	private static String telefonoCliente;
	private static String telefonoCentral;
	private static int longitudExtensionesFlota;

	public static boolean isLlamadaPermitida() {
		return llamadaPermitida;
	}

	public static void setLlamadaPermitida(boolean llamadaPermitida) {
		BeanLlamadasPermitidas.llamadaPermitida = llamadaPermitida;
	}

	public static String getOutGoingNum() {
		return outGoingNum;
	}

	public static void setOutGoingNum(String outGoingNum) {
		
		/*
		 * Ponemos en premitida si es una extensión de flota, el cliente, la central y el 112. 
		 */
		BeanLlamadasPermitidas.outGoingNum = outGoingNum;
		// A number is allowed when it equals the central number, the client number or "112", or
		// when its length equals longitudExtensionesFlota. With a length of 3, "205" is allowed by
		// length alone. Left at 0, the length test matches only an empty string. outGoingNum must
		// not be null, since its equals is called.
		if (outGoingNum.equals(BeanLlamadasPermitidas.getTelefonoCentral()) ||
		    outGoingNum.equals(BeanLlamadasPermitidas.getTelefonoCliente()) ||
	        outGoingNum.equals("112") ||
	        outGoingNum.length() == BeanLlamadasPermitidas.longitudExtensionesFlota) {
			BeanLlamadasPermitidas.setLlamadaPermitida(true);
		}else {
			BeanLlamadasPermitidas.setLlamadaPermitida(false);
		}
	}

	public static String getTelefonoCliente() {
		return telefonoCliente;
	}


	public static void setTelefonoCliente(String telefonoCliente) {
		BeanLlamadasPermitidas.telefonoCliente = telefonoCliente;
	}


	public static String getTelefonoCentral() {
		return telefonoCentral;
	}


	public static void setTelefonoCentral(String telefonoCentral) {
		BeanLlamadasPermitidas.telefonoCentral = telefonoCentral;
	}

	public static int getLongitudExtensionesFlota() {
		return longitudExtensionesFlota;
	}

	public static void setLongitudExtensionesFlota(int longitudExtensionesFlota) {
		BeanLlamadasPermitidas.longitudExtensionesFlota = longitudExtensionesFlota;
	}
	

}
