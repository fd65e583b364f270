/*
 * Whenever its element opens, creates a fresh sub-element list on the reader and files it in the
 * reader's current element map, so that later entry listeners append to that new list.
 */
package info.jalvorix.taxi.util.http;

import android.sax.StartElementListener;

import java.util.ArrayList;
import java.util.Map;

import org.xml.sax.Attributes;

class SubElementStartElementListener implements StartElementListener
{
	private String propertyName = null;
	private String rootElementListName = null;
	
	private final ResultXmlReader  resultXmlReader;
	
	public SubElementStartElementListener(ResultXmlReader  resultXmlReader, 
			String propertyName, String rootElementListName)
	{
		this.resultXmlReader = resultXmlReader;
		this.propertyName = propertyName;
		this.rootElementListName = rootElementListName;
	}

	public void start(Attributes attrs)
	{
		resultXmlReader.subElements = new ArrayList<Map<String, Object>>();
		// The key joins the two names with a dot, and elementMap must already hold the current
		// list entry.
		resultXmlReader.elementMap.put(propertyName+"."+rootElementListName, resultXmlReader.subElements);
	}
}
