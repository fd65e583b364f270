package info.jalvorix.taxi.util.http;

import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import info.jalvorix.taxi.util.error.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.xml.sax.Attributes;

/**
 * 
 * @desc Gestiona los resultados de la lectura de xml de un servidor
 * 
 */
public class ResultXmlReader implements ParametrosComunicaciones
{

	/** Nombre del elemento raiz */
	private String rootElementName = "WS_Taxi";

	/**
	 * Source read by parse; it must be set before parse is called.
	 */
	private InputStream inputStream;

	/**
	 * Only used to log the document text when parsing fails.
	 */
	private String xml;

	/** Nombre de la lista de elementos */
	private String elementListName;

	/** Nombre con el que se guarda la lista en la lista de elementos */
	private String rootElementListName;

	/** Nombre de la propiedad hija en curso */
	private String propertyChildName;

	/** respuesta obtenida del servidor */
	Map<String, Object> rootMap;

	/** lista de elementos */
	List<Map<String, Object>> elements;

	/** mapa de un subelemento */
	Map<String, Object> subElementMap;

	/** mapa de un elemento de una lista */
	Map<String, Object> elementMap;

	/** lista de subelementos */
	List<Map<String, Object>> subElements;

	/** Nombre del elemento que contiene los datos etiquetados */
	private String childElementName;

	/** Keys de las etiquetas xml para determinar el nombre de datos */
	private String[] keys;

	/** Nombre de la lista de subelementos */
	private String subElementListName;
	/** Etiquetas internas pertenecientes a una lista */
	private Map<String, String[]> subKeys;
	/**
	 * Maps a row column to its child tags; a first entry of "*" keeps the column as one text
	 * value.
	 */
	private Map<String, String[]> subConjuntos;
	private String subRootElementListName;
	/**
	 * True only when elementListName is exactly "LISTA"; it decides where configureListElements
	 * looks for rows.
	 */
	private boolean lista = false;

	/**
	 * 
	 * @param childElementName
	 *            Nombre del elemento que contiene los datos generales etiquetados
	 * @param keys
	 *            Claves de valores generales etiquetados (determinan el array de datos generales)
	 * @param subKeys
	 *            Claves de las etiquetas que contienen datos de cada elemento de una lista y las
	 *            propias etiquetas
	 * @param elementListName
	 *            nombre de los elementos de la lista
	 * @param rootElementListName
	 *            elemento que contiene los datos de los elementos de la lista
	 */
	public ResultXmlReader(String childElementName, String[] keys, Map<String, String[]> subKeys,
			String elementListName, String rootElementListName)
	{
		this.childElementName = childElementName;
		this.keys = keys;
		this.subKeys = subKeys;
		this.elementListName = elementListName;
		this.rootElementListName = rootElementListName;
		lista = elementListName != null && elementListName.equals("LISTA");
	}

	/**
	 * 
	 * @param childElementName
	 *            Nombre del elemento que contiene los datos generales etiquetados
	 * @param keys
	 *            Claves de valores generales etiquetados (determinan el array de datos generales)
	 * @param subKeys
	 *            Claves de las etiquetas que contienen datos de cada elemento de una lista y las
	 *            propias etiquetas
	 * @param elementListName
	 *            nombre de los elementos de la lista
	 * @param rootElementListName
	 *            elemento que contiene los datos de los elementos de la lista
	 */
	public ResultXmlReader(String childElementName, String[] keys, Map<String, String[]> subKeys,
			String elementListName, String rootElementListName, Map<String, String[]> conjuntos)
	{
		this.childElementName = childElementName;
		this.keys = keys;
		this.subKeys = subKeys;
		this.elementListName = elementListName;
		this.rootElementListName = rootElementListName;
		lista = elementListName != null && elementListName.equals("LISTA");
		subConjuntos = conjuntos;
	}

	public ResultXmlReader(String childElementName, String[] keys, Map<String, String[]> subKeys,
			String elementListName, String rootElementListName, Map<String, String[]> conjuntos,
			String subElementListName, String subRootElementListName)
	{
		this.childElementName = childElementName;
		this.keys = keys;
		this.subKeys = subKeys;
		this.elementListName = elementListName;
		this.rootElementListName = rootElementListName;
		lista = elementListName != null && elementListName.equals("LISTA");
		subConjuntos = conjuntos;
		this.subElementListName = subElementListName;
		this.subRootElementListName = subRootElementListName;
	}

	/**
	 * @param childElementName
	 *            Nombre del elemento que contiene los datos generales etiquetados
	 * @param keys
	 *            Claves de valores generales etiquetados (determinan el array de datos generales)
	 * @param subKeys
	 *            Claves de las etiquetas que contienen datos de cada elemento de una lista y las
	 *            propias etiquetas
	 */
	public ResultXmlReader(String childElementName, String[] keys,
			Map<String, String[]> subKeys, Map<String, String[]> conjuntos)
	{
		this.childElementName = childElementName;
		this.keys = keys;
		this.subKeys = subKeys;
		// The list names are fixed here but lista keeps its default false, so rows are read from
		// LISTA/LISTA/LINEA inside the response.
		elementListName = "LISTA";
		rootElementListName = "LINEA";
		subConjuntos = conjuntos;
	}

	/**
	 * @param childElementName
	 *            Nombre del elemento que contiene los datos generales etiquetados
	 * @param keys
	 *            Claves de valores etiquetados
	 */
	public ResultXmlReader(String childElementName, String[] keys)
	{
		// No list names and no subKeys, so every key is stored as a plain text value and rootMap
		// gets no list entry.
		this(childElementName, keys, null, null, null);
	}

	/**
	 * @param childElementName
	 *            Nombre del elemento que contiene los datos generales etiquetados
	 * @param keys
	 *            Claves de valores generales etiquetados (determinan el array de datos generales)
	 * @param subKeys
	 *            Claves de las etiquetas que contienen datos de cada elemento de una lista y las
	 *            propias etiquetas
	 */
	public ResultXmlReader(String childElementName, String[] keys,
			Map<String, String[]> subKeys)
	{
		// No list names, so keys found in subKeys get one listener per child tag and no list is
		// built.
		this(childElementName, keys, subKeys, null, null);
	}

	public void setInputStream(InputStream inputStream)
	{
		this.inputStream = inputStream;
	}

	public void setXml(String xml)
	{
		this.xml = xml;
	}

	/**
	 * Builds a fresh listener tree on every call. rootMap is only replaced when a
	 * WS_Taxi/childElementName/response element starts, so a document without one returns the
	 * previous result or null. Any failure is logged with xml and rethrown unchecked.
	 */
	public Map<String, Object> parse()
	{
		try
		{
			RootElement root = getRootElement();

			Xml.parse(inputStream, Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (Exception ex)
		{
			Log.e("ResultXmlReader", "xml : " + xml, ex);
			throw new RuntimeException(ex);
		}

		return rootMap;
	}

	/**
	 * Construye el etiquetado para tratar la respuesta
	 */
	private RootElement getRootElement()
	{
		// Expected shape: WS_Taxi / childElementName / response / one element per key.
		final RootElement root = new RootElement(rootElementName);
		Element item = root.getChild(childElementName).getChild(
				"response");

		item.setStartElementListener(new StartElementListener()
		{
			public void start(Attributes attrs)
			{
				// Created per response element. The list goes into rootMap before any row is read,
				// so rows added to elements later show up there.
				rootMap = new TreeMap<String, Object>();
				if (elementListName != null)
				{
					elements = new ArrayList<Map<String, Object>>();
					rootMap.put(rootElementListName, elements);
				}
			}
		});

		/** Etiquetas de la respuesta */
		for (int i = 0; i < keys.length; i++)
		{
			final String propertyName = keys[i];
			final Element itemParent = item.getChild(propertyName);
			if (elementListName != null && propertyName.equals(elementListName))
			{
				configureListElements(propertyName, itemParent, null, lista,rootElementListName, false);
			}
			else
			{
				Map<String, String[]> tempSubKeys = subKeys;
				if (tempSubKeys != null)
				{
					// A key listed in subKeys is a container: each child tag is read on its own,
					// and a child named like the list becomes a list nested in this key.
					String[] childKeys = tempSubKeys.get(propertyName);
					if (childKeys != null)
					{
						for (int j = 0; j < childKeys.length; j++)
						{
							String propertyChildName = childKeys[j];
							if (propertyChildName.equals(elementListName))
							{
								configureListElements(propertyChildName, itemParent,propertyName,lista, rootElementListName, false);
							}
							else
							{
								itemParent.getChild(propertyChildName).setEndTextElementListener(
										new EndTextElementListener(this, propertyName, propertyChildName, false,false));
							}
						}
					}
					else
					{
						itemParent.setEndTextElementListener(new EndTextElementListener(this, null,
								propertyName, false,false));
					}
				}
				else
				{
					itemParent.setEndTextElementListener(new EndTextElementListener(this, null,
							propertyName, false,false));
				}
			}
		}
		return root;
	}

	/**
	 * Construye el etiquetado para una lista
	 */
	private void configureListElements(String propertyName, final Element itemParent,
			final String parentPropertyName, final boolean lista, String rootElementListName, boolean sublista)
	{
		
		// With lista true, rows sit directly under rootElementListName; otherwise a LISTA wrapper
		// comes first.
		Element itemRootElementList = itemParent.getChild(lista? rootElementListName:"LISTA"); // Lista
		if (sublista)
		{
			// Each start of the sublist's parent creates a new subElements list in the current
			// row. propertyChildName is the field the calling loop set, equal to
			// subElementListName.
			itemParent.setStartElementListener(new SubElementStartElementListener(this, propertyChildName,rootElementListName));
		}
		
		// E.g. lista false and rootElementListName "LINEA" give LISTA/LINEA below itemParent; a
		// root name of "LISTA" stops at one level.
		itemRootElementList = lista||rootElementListName.equals("LISTA") ?itemRootElementList : itemRootElementList.getChild(rootElementListName); // Lista

		
		if (parentPropertyName != null)
		{
			// Rows of a list nested in a response key go through LineaStartElementListener, keyed
			// by that parent key.
			itemRootElementList.setStartElementListener(new LineaStartElementListener(this,parentPropertyName));
		}
		else if (sublista)
		{
			// Each sublist row gets its own map, appended in document order; subElements must
			// already exist from the parent's start.
			itemRootElementList.setStartElementListener(new StartElementListener()
			{
				public void start(Attributes attrs)
				{
					subElementMap = new TreeMap<String, Object>();
					subElements.add(subElementMap);
				}
			});
		}
		else
		{
			Element item = itemRootElementList;
			// Each row gets a new map appended to elements; the column listeners below write into
			// it, and SAX starts the row before its children end.
			item.setStartElementListener(new StartElementListener()
			{
				public void start(Attributes attrs)
				{	
					elementMap = new TreeMap<String, Object>();
					elements.add(elementMap);
				}
			});
		}
		
		// This local keys shadows the field: it holds the row's column names. subKeys must not be
		// null once a list is configured.
		String[] keys = subKeys.get(rootElementListName);
		if (keys != null)
		{
			for (int j = 0; j < keys.length; j++)
			{
				// Written to the field because the recursive call below reads it back.
				propertyChildName = keys[j];
				Map<String, String[]> tempSubConjuntos = subConjuntos;
				if (tempSubConjuntos != null)
				{
					String[] conjuntoKeys = tempSubConjuntos.get(propertyChildName);
					if (conjuntoKeys != null)
					{
						if (subElementListName != null && propertyChildName.equals(subElementListName))
						{
							// A nested list is always configured with lista and sublista true,
							// under subRootElementListName.
							configureListElements(propertyChildName, itemRootElementList.getChild(subElementListName), null, true,subRootElementListName, true);
						}
						else
						{
							// A "*" marker keeps the column as one text value instead of reading
							// its listed child tags.
							if (conjuntoKeys[0].equals("*"))
							{
								itemRootElementList.getChild(propertyChildName).setEndTextElementListener(
										new EndTextElementListener(this, parentPropertyName==null?propertyName:null , propertyChildName, true,true));
							}
							else
							{
								Element itemChild = itemRootElementList.getChild(propertyChildName);
								for (int k = 0; k < conjuntoKeys.length; k++)
								{
									String childName = conjuntoKeys[k];
									itemChild.getChild(childName).setEndTextElementListener(
											new EndTextElementListener(this, propertyChildName, childName,true,false));
								}
							}
						}
					}
					else if(sublista)
					{
						// Columns of a sublist row go into subElementMap, not elementMap.
						itemRootElementList.getChild(propertyChildName).setEndTextElementListener(
								new SubElementEndTextElementListener(this, null, propertyChildName));
					}
					else
					{
						itemRootElementList.getChild(propertyChildName).setEndTextElementListener(
								new EndTextElementListener(this,lista? null:rootElementListName, propertyChildName, true,false));						
					}
				}
				else
				{
					itemRootElementList.getChild(keys[j]).setEndTextElementListener(
							new EndTextElementListener(this, lista? null:rootElementListName, propertyChildName, true,false));
				}
			}
		}
	}
}
