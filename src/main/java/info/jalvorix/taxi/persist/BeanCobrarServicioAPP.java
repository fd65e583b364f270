/*
 * Holds the data needed to charge an app service: service id, total, latitude, longitude, address
 * and timestamp, all as strings. Every field is static, so there is one shared set of values for
 * the whole process, and the instance only serves as a way to fill it.
 */
package info.jalvorix.taxi.persist;

public class BeanCobrarServicioAPP {

	/**
	 * These stay null until the constructor or a setter runs, since none of them has an
	 * initializer.
	 */
	private static String idServicio;
	private static String total;
	private static String latitud;
	private static String longitud;
	private static String direccion;
	private static String timeStamp;
	
	/**
	 * Writes straight into the static fields, so building a second object overwrites what the
	 * first one set, and the static getters always return the most recent values.
	 */
	public BeanCobrarServicioAPP( String idServicio, String total, String latitud,
			String longitud, String direccion, String timeStamp) {
		super();
		setIdServicio(idServicio);
		setTotal(total);
		setLatitud(latitud);
		setLongitud(longitud);
		setDireccion(direccion);
		setTimeStamp(timeStamp);
	}

	
	public static String getIdServicio() {
		return idServicio;
	}

	public static void setIdServicio(String idServicio) {
		BeanCobrarServicioAPP.idServicio = idServicio;
	}

	public static String getTotal() {
		return total;
	}

	public static void setTotal(String total) {
		BeanCobrarServicioAPP.total = total;
	}

	public static String getLatitud() {
		return latitud;
	}

	public static void setLatitud(String latitud) {
		BeanCobrarServicioAPP.latitud = latitud;
	}

	public static String getLongitud() {
		return longitud;
	}

	public static void setLongitud(String longitud) {
		BeanCobrarServicioAPP.longitud = longitud;
	}

	public static String getDireccion() {
		return direccion;
	}

	public static void setDireccion(String direccion) {
		BeanCobrarServicioAPP.direccion = direccion;
	}

	public static String getTimeStamp() {
		return timeStamp;
	}

	public static void setTimeStamp(String timeStamp) {
		BeanCobrarServicioAPP.timeStamp = timeStamp;
	}
	
	
	
	
}
