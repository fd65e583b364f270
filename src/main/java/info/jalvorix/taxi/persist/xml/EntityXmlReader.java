/*
 * Turns an XML stream into a list of entities by building a SAX handler tree. Each element named
 * childElementName under the root element starts a new entity from the workspace, and the text of
 * its property sub-elements is gathered into a map. When the child element closes, that map is
 * applied to the entity. setInputStream and setWorkspace must be called before parse. The entity
 * and map fields hold the child element being read and are replaced at each new child.
 */
package info.jalvorix.taxi.persist.xml;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import info.jalvorix.taxi.persist.Entity;
import info.jalvorix.taxi.persist.Property;
import info.jalvorix.taxi.persist.Workspace;
import info.jalvorix.taxi.util.error.Log;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

public class EntityXmlReader {
	private String entityName;
	private String rootElementName;
	private String childElementName;
	private InputStream inputStream;
	Entity entity;
	private Workspace workspace;
	private Map<String, Object> map;
	
	/**
	 * Expects an eight-digit year, month and day string with no separators; one instance is shared
	 * by all readers.
	 */
	protected static final SimpleDateFormat STRING_TO_DATE = new SimpleDateFormat("yyyyMMdd");
	public EntityXmlReader(String entityName,String rootElementName, String childElementName) {
		super();
		this.entityName = entityName;
		this.rootElementName = rootElementName;
		this.childElementName = childElementName;
	}
	
	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}
	
	public void setWorkspace(Workspace workspace) {
		this.workspace = workspace;
	}
	
	/**
	 * Entities are appended in document order; any parse error is logged, then rethrown wrapped in
	 * a RuntimeException, so callers get either the full list or an exception.
	 */
	public List<Entity> parse(){
		List<Entity> entities = new ArrayList<Entity>();
		RootElement root = getRootElement(workspace, entities);
		try {
			Xml.parse(inputStream,Xml.Encoding.UTF_8,root.getContentHandler());
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
		return entities;
	}
	
	/**
	 * Returns null, after logging, when the text does not match the pattern.
	 */
	protected Date parseStringToDate(String date){
        Date dResult=null;
        try {
        dResult = STRING_TO_DATE.parse(date);	
        } catch (ParseException e) {
		Log.e("Parse Date", "Error al parsear la fecha " + date);
		}
        return dResult;
 	}
	
	
	private RootElement getRootElement(final Workspace workspace,final List<Entity> entities){
		
		RootElement root = new RootElement(rootElementName);
		Element child = root.getChild(childElementName);
		
		child.setStartElementListener(new StartElementListener() {
			public void start(Attributes attrs) {
				// A fresh map per child keeps values from leaking between entities; a property
				// whose element is absent gets no key.
				entity = workspace.newEntity(entityName);
				map = new HashMap<String, Object>();
			}
		});
		child.setEndElementListener(new EndElementListener() {
			public void end() {
				// Applies only the values gathered since this child element opened.
				entity.set(map);
				entities.add(entity);
			}
		});
		// One text listener per mapped property name, so unmapped sub-elements are ignored.
		for(Property property:workspace.getMapping(entityName).getProperties()){
			child.getChild(property.getPropertyName()).setEndTextElementListener(new EndTextElementListener(property.getPropertyName()));
			// Acepta tambien la etiqueta escrita en minusculas
			if (!property.getPropertyName().equals(property.getPropertyName().toLowerCase())){
				child.getChild(property.getPropertyName().toLowerCase()).setEndTextElementListener(new EndTextElementListener(property.getPropertyName()));
			}
			
			
		}
		
		return root;
		
	}
	
	protected class EndTextElementListener implements android.sax.EndTextElementListener{
		String propertyName;

		public EndTextElementListener(String propertyName) {
			super();
			this.propertyName = propertyName;
		}

		public void end(String body) {
			// Repeated tags overwrite, so the last text seen for a property is kept.
			map.put(propertyName, body);			
		}
		
	}
}
