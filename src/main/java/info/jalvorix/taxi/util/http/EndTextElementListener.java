/*
 * Stores the text of one XML element into the shared maps of a ResultXmlReader when that element
 * ends, always uppercased. The key is the property name, prefixed by the parent name and a dot
 * when a parent is given. subList takes precedence over itemList: a sublist value may open a new
 * item, an item value goes to the current item map, and anything else goes to the root map.
 */
package info.jalvorix.taxi.util.http;

import java.util.TreeMap;

/**
 * Listener de final de datos
 */
class EndTextElementListener implements android.sax.EndTextElementListener {

    private final ResultXmlReader resultXmlReader;

    private boolean itemList;
    private boolean subList;

    private String property;

    private String propertyParent;

    public EndTextElementListener( ResultXmlReader resultXmlReader, String propertyParent,
            String property, boolean itemList, boolean subList ) {
        this.resultXmlReader = resultXmlReader;
        this.property = property;
        this.propertyParent = propertyParent;
        this.itemList = itemList;
        this.subList = subList;
    }

    @Override
    public void end( String body ) {
        // Example: parent CLIENTE and property NOMBRE give the key CLIENTE.NOMBRE, while a null
        // parent gives just NOMBRE.
        String key = ( propertyParent != null ? propertyParent + "." : "" ) + property; //$NON-NLS-1$ //$NON-NLS-2$
        if( subList ) {
            // Un nuevo elemento de la sublista empieza cuando el actual ya tiene este campo
            if( resultXmlReader.elementMap.containsKey( key ) ) {
                resultXmlReader.elementMap = new TreeMap<String, Object>();
                resultXmlReader.elements.add( resultXmlReader.elementMap );
            }
            resultXmlReader.elementMap.put( key, body.toUpperCase() );
        } else if( itemList ) {
            resultXmlReader.elementMap.put( key, body.toUpperCase() );
        } else {
            resultXmlReader.rootMap.put( key, body.toUpperCase() );
        }
    }
}
