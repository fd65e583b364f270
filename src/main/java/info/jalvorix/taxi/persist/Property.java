/*
 * Describes one mapped attribute: its property and field names, Java type, size, and the key,
 * required and persistent flags. It also holds a derived column name and a date precision. Both
 * constructors run through the seven-argument one, which stores the plain values through the
 * setters and then derives the column name and precision from the type.
 */
package info.jalvorix.taxi.persist;

import java.util.Date;

public class Property {

	/**
	 * Precision codes for date properties; the constructor picks one from the size argument.
	 */
	public static final int SIMPLE_DATE_PRECISION = 0;
	public static final int DATE_TIME_PRECISION = 1;

	/**
	 * Neither constructor sets this, so it stays 0 until setId is called.
	 */
	private int id;
	private String propertyName;
	private String columnName;
	private String fieldName;
	private Class<?> dataType;
	private boolean requiered;
	private int precision;
	private int size;
	private boolean publicKey;
	private boolean persistent;
	
	public Property(String propertyName, String fieldName, Class<?> dataType, int size, boolean publicKey, boolean requiered) {
		// Defaults persistent to true.
		this(propertyName, fieldName, dataType, size, publicKey, requiered, true);
	}
	
	public Property(String propertyName, String fieldName, Class<?> dataType, int size, boolean publicKey, boolean requiered, boolean persistent) {
		
		setPropertyName(propertyName);
		setFieldName(fieldName);
		setDataType(dataType);
		setSize(size);
		setPublicKey(publicKey);
		setRequiered(requiered);
		setPersistent(persistent);
		
		// Lower-cases the property name, so "Fecha" becomes "fecha"; a null propertyName throws
		// here.
		String columnName = propertyName.toLowerCase();
		// For Entity or any subtype, the name becomes "id_" plus the property name in its original
		// case, so "Cliente" becomes "id_Cliente".
		if (Entity.class.isAssignableFrom(dataType)) {
			columnName = "id_" + propertyName;
		}
		setColumnName(columnName);
		
		// True when dataType is Date or a supertype such as Object. Size then acts as the
		// precision code: size 1 gives DATE_TIME_PRECISION and any other size gives
		// SIMPLE_DATE_PRECISION. For other types precision keeps its default of 0, which equals
		// SIMPLE_DATE_PRECISION.
		if (getDataType().isAssignableFrom(Date.class)) {
			setPrecision((size == DATE_TIME_PRECISION)?DATE_TIME_PRECISION:SIMPLE_DATE_PRECISION);
		}
		
	}
	
	public int getId() {
		return id;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public String getColumnName() {
		return columnName;
	}
	
	public String getFieldName() {
		return fieldName;
	}
	
	public Class<?> getDataType() {
		return dataType;
	}
	
	public boolean isPersistent() {
		return persistent;
	}
	
	public boolean isRequiered() {
		return requiered;
	}
	
	public int getPrecision() {
		return precision;
	}
	
	public int getSize() {
		return size;
	}

	public boolean isPublicKey() {
		return publicKey;
	}
	
	public void setId(int id) {
		this.id = id;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}
	
	/**
	 * Replaces the derived name; later changes to propertyName or dataType do not recompute it.
	 */
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}
	
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	
	public void setDataType(Class<?> dataType) {
		this.dataType = dataType;
	}
	
	public void setRequiered(boolean requiered) {
		this.requiered = requiered;
	}

	public void setPublicKey(boolean publicKey) {
		this.publicKey = publicKey;
	}

	public void setSize(int size) {
		this.size = size;
	}
	
	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}
	
	public void setPrecision(int precision) {
		this.precision = precision;
	}
	
}
