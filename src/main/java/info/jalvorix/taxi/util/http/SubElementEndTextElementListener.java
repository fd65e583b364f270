/*
 * Writes a closed element's text, upper-cased, into the reader's current sub-element map, which
 * the reader's own start listener replaces for each sub-list entry before this runs.
 */
package info.jalvorix.taxi.util.http;

class SubElementEndTextElementListener implements android.sax.EndTextElementListener
{
	private final ResultXmlReader resultXmlReader;
	private String property;
	private String propertyParent;

	public SubElementEndTextElementListener(ResultXmlReader resultXmlReader, String propertyParent, String property)
	{
		this.resultXmlReader = resultXmlReader;
		this.property = property;
		this.propertyParent = propertyParent;
	}

	public void end(String body)
	{
		// The key is "parent.property", or the bare property name when the parent is null.
		String key = (propertyParent != null ? propertyParent + "." : "")
				+ property;
		resultXmlReader.subElementMap.put(key, body.toUpperCase());
	}
}
