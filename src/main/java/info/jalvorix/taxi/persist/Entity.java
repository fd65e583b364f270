package info.jalvorix.taxi.persist;

import java.util.Date;
import java.util.Map;

/**
 * Interfaz de beans persistentes
 *
 */
public interface Entity {

	/**
	 * Cadena nula
	 */
	final static String NULL_STRING = "";
	
	/**
	 * Estados en que puede estar una entidad
	 */
	final static int STATE_NEW = 0;

	/**
	 * STATE_NEW is 0 and STATE_UPDATE is 10; these are the only state constants declared here.
	 */
	final static int STATE_UPDATE = 10;

	/**
	 * Valores para campos que se consideran nulos
	 */
	final static Integer NULL_OID = Integer.valueOf(-1);

	/**
	 * These values count as null, so a stored 0.0, 0 or false cannot be told apart from a missing
	 * one. Ids use -1 and dates use null instead.
	 */
	final static Double NULL_DOUBLE = Double.valueOf(0d);

	final static Integer NULL_INTEGER = Integer.valueOf(0);

	final static Boolean NULL_BOOLEAN = Boolean.FALSE;

	final static Date NULL_DATE = null;

	/**
	 * This is one shared mutable buffer, so appending to it changes it for every user of the
	 * constant.
	 */
	public final static StringBuffer NULL_STRINGBUFFER = new StringBuffer("");

	/**
	 * Identificador de la instancia, NULL_OID si no existe en el repositorio
	 * 
	 * @return identificador único
	 */
	public Integer getId();

	/**
	 * Indica la identidad de la instancia
	 * 
	 * @param id
	 *            identificador de la instancia
	 */
	public void setId(Integer id);

	/**
	 * Devuelve el valor de una propiedad
	 */
	public Object get(String propiedad);

	/**
	 * Establece el valor de una propiedad
	 * 
	 * @param propiedad
	 *            el nombre de la propiedad
	 * @param value
	 *            el nuevo valor
	 */
	public void set(String propiedad, Object value);

	/**
	 * Actualiza unas propiedades a partir de un mapa clave valor
	 */
	public void set(Map<String, Object> values);

	/**
	 * Inicializa la instancia con valores por defecto
	 */
	public void initialize();

	/**
	 * Estado en que se encuentra la entidad
	 */
	public void setState(int state);
	
	/**
	 * Indica si la instancia es nueva, sin identificador
	 * 
	 * @return true / false
	 */
	public boolean isNew();

	/**
	 * Area de trabajo donde se encuentra la instancia
	 */
	public void setWorkspace(Workspace ws);
}
