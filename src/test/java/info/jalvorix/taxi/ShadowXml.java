package info.jalvorix.taxi;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * En Robolectric Xml.parse llega al analizador nativo (Expat) y falla; aquí se lee con el analizador
 * SAX de la JDK. Registrada en robolectric.properties.
 */
@Implements(Xml.class)
public class ShadowXml {

	/**
	 * Xml.parse(InputStream, Encoding, ContentHandler), el que usan ResultXmlReader y
	 * EntityXmlReader.
	 */
	@Implementation
	protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler)
			throws IOException, SAXException {
		try {
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			final XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(contentHandler);
			final InputSource source = new InputSource(in);
			source.setEncoding(encoding.name().replace('_', '-'));
			reader.parse(source);
		} catch (ParserConfigurationException ex) {
			throw new SAXException(ex);
		}
	}
}
