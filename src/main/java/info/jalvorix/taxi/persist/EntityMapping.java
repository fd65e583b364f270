package info.jalvorix.taxi.persist;

import info.jalvorix.taxi.persist.xml.EntityXmlReader;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.text.StringFormater;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Clase para mapear entidades en el repositorio conocido como Mapping.
 * Las clases de beans persistentes deben extenderla.
 *
 */
public abstract class EntityMapping {

	public static final int DATE_PRECISION = 0;
	public static final int DATE_TIME_PRECISION = 1;
	
	protected Class<?> entityClass;
	
	protected int idXMLResource;
	protected String entityName;
	protected String defaultOrder;
	protected String name;
	protected String plural;

	protected EntityXmlReader entityXmlReader;
	
	/**
	 * Keys are lower-cased property names in a LinkedHashMap, so columns, properties and the
	 * create statement all follow insertion order.
	 */
	private Map<String, Property> properties; 
	
	/**
	 * The id property is registered before any subclass property, so it gets index 0 and is
	 * emitted first.
	 */
	public EntityMapping (){
		add(new Property("id", "Id", Integer.class, 10, false, true));
	}

	/**
	 * Devuelve los nombres de las columnas
	 * @return
	 */
	public String[] getColumns(){
		
		return properties.keySet().toArray(new String[0]);
	}

	/**
	 * Devuelve la orden SQL para borrar la tabla donde se persistía la entidad
	 */
	public String getDropTable(){
	
		return "drop table " + getEntityName() + ";";
	}

	/**
	 * Añade una propiedad
	 * @param property
	 */
	protected void add(Property property){
		
			if ( properties == null ) {
				properties = new LinkedHashMap<String, Property>();
			}
		
		// The index is the map size before the put; for example, the first property after "id"
		// gets 1. Re-adding an existing name, in any case, replaces the entry but takes a new
		// index.
		property.setId(properties.size());
		properties.put(property.getPropertyName().toLowerCase(), property);
		
	}

	/**
	 * Elimina una propiedad
	 * @param propertyName
	 */
	public void remove(String propertyName){
		
		if (properties == null){
			properties = new TreeMap<String, Property>();
		}
		
		// The name is lower-cased here, so it matches the stored key in any case.
		properties.remove(propertyName.toLowerCase());
	}	

	/**
	 * Devuelve la clase de la entidad
	 * @return clase
	 */
	public Class<?> getEntityClass(){
		
		return entityClass;
	}

	/**
	 * Devuelve el nombre de la entidad
	 * @return nombre tabla
	 */
	public String getEntityName(){
		
		return entityName;
	}

	/**
	 * Devuelve nombre para representar la entidad en singular
	 * @return nombre singular
	 */
	public String getName(){
		
		return name;
	}

	/**
	 * Devuelve el nombre para representar la entidad en plural
	 * @return nombre plural
	 */
	public String getPlural(){
		
		return plural;
	}
	
	public String getDefaultOrder(){
		return defaultOrder;
	}
	
	public int getIdXMLResource() {
		return idXMLResource;
	}

	/**
	 * Devuelve la orden SQL para crear la tabla que persistirá la entidad
	 */
	public String getCreateTable() {

		StringBuffer buf = new StringBuffer();

		// Entity-typed properties become an int4 column and are written with a leading space.
		// Otherwise String maps to varchar(size), Integer to integer, Double to float, Date to
		// timestamp, Boolean to boolean and StringBuffer to blob. Any other type writes only the
		// column name.
		for (Property property : properties.values()) {

			if ( property.isPersistent() ) {

				if (buf.length() > 0)
					buf.append(",");

				if ( Entity.class.isAssignableFrom(property.getDataType()) ) {

					//ENTIDAD
					buf.append(" ");
					buf.append(property.getColumnName());
					buf.append(" int4");

				}
				else {

					buf.append(property.getColumnName());
					buf.append(" ");

					if (property.getDataType().isAssignableFrom(String.class)) {

						buf.append("varchar(");
						buf.append(property.getSize());
						buf.append(")");

					} else if (property.getDataType().isAssignableFrom(Integer.class)) {

						buf.append("integer");

					} else if (property.getDataType().isAssignableFrom(Double.class)) {

						buf.append("float");

					} else if (property.getDataType().isAssignableFrom(Date.class)) {

						buf.append("timestamp");

					} else if (property.getDataType().isAssignableFrom(Boolean.class)) {

						buf.append("boolean");

					} else if (property.getDataType().isAssignableFrom(StringBuffer.class)) {

						buf.append("blob");

					}

				}
			}

			// This check sits outside the isPersistent branch. Take an entity T with a persistent
			// Integer id and a String name of size 50: the result is "create table T (id integer
			// primary key,name varchar(50));".
			if (property.getPropertyName().equals("id")) {
				buf.append(" primary key");
			}

		}

		buf.insert(0, "create table " + getEntityName() + " (");
		buf.append(");");

		return buf.toString();
	}

	/**
	 * Devuelve el índice de la propiedad
	 * @return id de la propiedad
	 */
	public int getIdProperty(String propertyName) {
		
		return getProperty(propertyName).getId();
	}
	
	/**
	 * Un ID incremental recorriendo el orden LinkedHashMap
	 */
	public Property getProperty(int id){
		
		String key = null;
		int i = 0;
    	for (String _key : properties.keySet()){
    		
    		if (i++ == id) {
    			key = _key;
    			break;
    		}
    	}
    	
		return getProperty(key);
	}
	
	public Property getProperty(String propertyName){
		
		// Lookup is case-insensitive because keys were stored lower-cased. A null or unknown name
		// returns null, which makes getIdProperty throw NullPointerException.
		return propertyName == null ? null : properties.get(propertyName.toLowerCase());
	}

	public int indexAt(String propertyName) {
		
		// The argument is lower-cased, so lookup matches getProperty in any case.
		return new ArrayList<String>(properties.keySet()).indexOf(propertyName == null ? null : propertyName.toLowerCase());
	}

	/**
	 * Devuelve la colección de las propiedades
	 * @return propiedades
	 */
	public Collection<Property> getProperties() {
		
		return properties.values();
	}

	/**
	 * Devuelve el objeto que implementa la recuperación de la entidad desde
	 * definiciones XML
	 * @return xmlReader
	 */
	public EntityXmlReader getXmlReader() {
		
		return entityXmlReader;
	}

	/**
	 * Devuelve un Map representando la entidad con claves (propertyName) valores (values)
	 */
	public Map<String, Object> toMap(final Entity entity) {
		
		Map<String, Object> map = new HashMap<String, Object>();
		
		for (Property property : getProperties()){
		
			String propertyName = property.getPropertyName();

			if ( property.isPersistent() ){
				
				if ( Entity.class.isAssignableFrom(property.getDataType()) ) {
					
					final Entity _entity = (Entity)entity.get(propertyName);
					if ( _entity != null ){

						EntityMapping mapping = getMapping(_entity.getClass());
						map.put(propertyName, mapping.getPublicKey(_entity));
					}
				}
				else if ( Date.class.isAssignableFrom(property.getDataType() ) ) {
										
					map.put(propertyName, StringFormater.format((Date)entity.get(propertyName), "yyyyMMdd HH:mm:ss"));
				}
				else if ( String.class.isAssignableFrom(property.getDataType() ) ) {
					
					map.put(propertyName, StringEscapeUtils.escapeHtml(entity.get(propertyName).toString()));
				}
				else {

					map.put(propertyName, entity.get(propertyName));
				}
			}
		}
		
		return map;
	}
	
	/**
	 * Genera una clave pública entre aquellas propiedades que tengan publicKey a true
	 */
	public String getPublicKey(Entity entity){
		
		StringBuffer buf = new StringBuffer();
		
		for (Property property : getProperties()){
		
			String propertyName = property.getPropertyName();
			
			if ( !propertyName.equals("id") ) {
				
				if ( property.isPublicKey() ) {
					
					if ( buf.length() > 0 )
						buf.append("|");
					
					buf.append(entity.get(propertyName));
				}
			}
		}
		
		return buf.toString();
	}
	
	/**
	 * Construye una instancia mapping para una clase de bean
	 * 
	 * @param cls
	 *            clase del objeto entidad
	 * @return instancia
	 */
	@SuppressWarnings("unchecked")
	public EntityMapping getMapping(final Class cls) {

		EntityMapping mapping = null;
		
		if (cls == null)
			throw new IllegalArgumentException();
		
		// Locks on the Class object while resolving the mapping. The name is the entity class name
		// without a trailing "Impl", plus "Mapping". Any failure is logged and null is returned.
		synchronized (cls) {
			
			String className = EntityUtils.getMappingClassName(cls);
			
			try {
				
				mapping = (EntityMapping) Class.forName(className).newInstance();
				
			} catch (Exception exc) {

				//No existe el mapping
				Log.e("EntityMapping", "No se pudo crear el mapping " + className, exc);

			}
		}
		
		return mapping;
	}
}
