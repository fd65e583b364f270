/*
 * Opens a fresh list when its element starts: it creates a new element list, stores it in the
 * reader's root map under the parent property name, and adds a first empty item map for later text
 * listeners to fill, while earlier lists stay in the root map.
 */
package info.jalvorix.taxi.util.http;

import android.sax.StartElementListener;

import java.util.ArrayList;
import java.util.TreeMap;

import org.xml.sax.Attributes;

/**
 * Listener inicio de lista de lineas...
 */
class LineaStartElementListener implements StartElementListener {

    private String parentPropertyName = null;

    private final ResultXmlReader resultXmlReader;

    public LineaStartElementListener( ResultXmlReader resultXmlReader, String parentPropertyName ) {
        this.resultXmlReader = resultXmlReader;
        this.parentPropertyName = parentPropertyName;
    }

    @Override
    public void start( Attributes attrs ) {
        resultXmlReader.elements = new ArrayList<>();
        resultXmlReader.rootMap.put( parentPropertyName, resultXmlReader.elements );
        resultXmlReader.elementMap = new TreeMap<>();
        resultXmlReader.elements.add( resultXmlReader.elementMap );
    }
}
