package info.jalvorix.taxi.persist;

import android.text.Html;

import info.jalvorix.taxi.util.error.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Clase de utilidades para las entidades
 *
 */
public class EntityUtils {

	private static final String DEFAULT_MASK = "ddMMyyyyHHmmss";

	private static final String NEW_MASK = "yyyyMMddHHmmss";

	/**
	 * Dos entidades son iguales cuando ambas son nulas o la primera es igual a la segunda
	 */
	public static boolean equals(final Entity ent1, final Entity ent2) {

		// null equals only null; otherwise ent1.equals decides.
		return ( ent1 != null && ent1.equals(ent2) ) || ( ent1 == null && ent2 == null );
	}

	/**
	 * Construye el nombre de la clase que implementa el mapping.
	 * 
	 * @param cls
	 *            clase del bean o de implementación del bean
	 * @return Nombre de la clase de mapping
	 */
	public static String getMappingClassName(final Class cls) {

		return getEntityClassName(cls) + "Mapping";
	}

	/**
	 * Nombre de la clase de la entidad, sin el sufijo Impl
	 */
	public static String getEntityClassName(final Class cls) {

		String name = cls.getName();

		// Only a trailing "Impl" is cut, by its four characters, so "ClienteImpl" becomes
		// "Cliente".
		if (name.endsWith("Impl"))
			name = name.substring(0, name.length() - 4);

		return name;
	}

	/**
	 * Convierte un objeto Object a Date
	 * No usa mascara, usar sólo cuando se obtenga una fecha desde la base de datos en formato MySQL
	 * @param date
	 */
	public static final Date parseStringToDate(Object date) {

		return date == null ? Entity.NULL_DATE : parseStringToDate(date.toString());
	}

	/**
	 * Convierte un objeto Object a Date con mascara
	 * @param date
	 * @param mask
	 */
	public static final Date parseStringToDate(Object date, String mask) {

		Date dResult = Entity.NULL_DATE;

		if ( date != null ) {

			String s = date.toString();
			
			try {
				
				// '/', '-', ':' and spaces are removed, and anything from the first '.' is
				// dropped. A value shaped like "yyyy-MM-dd HH:mm:ss.S" is therefore reduced to 14
				// digits that match yyyyMMddHHmmss. On a parse failure the error is logged and
				// null is returned.
				String _date = s.replaceAll("/", "").replaceAll("-", "").replaceAll(":", "").replaceAll(" ", "");
				if ( _date.indexOf('.') != -1 ) {
					
					_date = _date.substring(0, _date.indexOf('.'));
				}
				
				dResult = new SimpleDateFormat(mask).parse(_date);
				
			} catch ( ParseException e ) {
				Log.e("Parse Date", "Error al parsear la fecha " + date);
			}
		}

		return dResult;
	}

	/**
	 * Convierte un objeto Object a Date, se utiliza aqui al traer fechas como String
	 * @param date
	 */
	public static final Date parseStringToDate(String date) {

		//La fecha puede venir en diferentes formatos
		String caracter = date.substring(4, 5);
		// The fifth character picks the mask: '-' right after a four-digit year selects NEW_MASK,
		// and anything else selects DEFAULT_MASK. A null String or one shorter than five
		// characters throws from substring.
		Log.d("EntityUtils", " fecha despues del año" + caracter);
		
		//Si no hay guion tras el año es DEFAULT MASK

		if(!caracter.equals("-") ){
			
		return parseStringToDate(date, DEFAULT_MASK);	
		}
		//Sino es NEW MASK
		else{
			
		 return parseStringToDate(date, NEW_MASK);
			
		}
	}

	/**
	 * Convierte un objeto Object a integer
	 * @param number
	 */
	public static final Integer parseStringToInteger(Object number) {

		return number == null ? Entity.NULL_INTEGER : parseStringToInteger(number.toString());
	}

	/**
	 * Convierte un objeto String a integer
	 * @param number
	 */
	public static final Integer parseStringToInteger(String number) {

		Integer result = Entity.NULL_INTEGER;

		try {
			// Unparseable input is logged and yields 0, the same result as null input, so 0 does
			// not show whether parsing succeeded.
			result = Integer.valueOf(number);
		} catch ( NumberFormatException e ) {
			Log.e("Parse Integer", "Error al parsear el número " + number);
		}

		return result;
	}

	/**
	 * Convierte un objeto Object a double
	 * @param number
	 */
	public static final Double parseStringToDouble(Object number) {

		return number == null ? Entity.NULL_DOUBLE : parseStringToDouble(number.toString());
	}

	/**
	 * Convierte un objeto String a double
	 * @param number
	 */
	public static final Double parseStringToDouble(String number) {

		Double result = Entity.NULL_DOUBLE;

		try {
			// As with integers, a failed parse is logged and yields 0.0.
			result = Double.valueOf(number);
		} catch ( NumberFormatException e ) {
			Log.e("Parse Double", "Error al parsear el número " + number);
		}

		return result;
	}

	/**
	 * Convierte un objeto Object a boolean
	 * @param bool
	 */
	public static final Boolean parseStringToBoolean(Object bool) {

		return (bool != null ? parseStringToBoolean(bool.toString()) : false);
	}

	/**
	 * Convierte un objeto String a boolean
	 * @param bool
	 */
	public static final Boolean parseStringToBoolean(String bool) {

		// True for "true" in any case, "ok" in any case, or "1". Everything else, including null,
		// is false.
		return bool != null && ( Boolean.valueOf(bool) || bool.toLowerCase().equals("ok") || bool.toLowerCase().equals("1") );
	}

	/**
	 * Decodifica una cadena que se recibe en html
	 * @param value
	 */
	public static final String uncodeHtml(Object value) {

		return value == null ? "" : uncodeHtml(value.toString());
	}

	/**
	 * Decodifica una cadena que se recibe en html
	 * @param value
	 */
	public static final String uncodeHtml(String value) {

		// Html.fromHtml decodes entities and drops tags; null gives an empty string.
		return value == null ? "" : Html.fromHtml(value).toString();
	}
}
