/*
 * A pickup place with all of Lugar's behaviour, reading its map keys under the RECOGIDA prefix.
 */
package info.jalvorix.taxi.persist.misc;

@SuppressWarnings("serial")
public class Recogida extends Lugar {

	@Override
	protected String preffix() {
		return "RECOGIDA";
	}

	
}
