/*
 * Holds a static activate flag, false by default, and a test string that starts empty, both shared
 * by every caller in the process.
 */
package info.jalvorix.taxi.persist;

/**
 * Recoger los datos
 *
 */
public class BeanTest {
	private static boolean activate;

	private static String test = "";

	public static String getTest() {
		return test;
	}

	public static void setTest(String _test) {
		test = _test;
	}

	public static boolean isActivate() {
		return activate;
	}

	public static void setActivate(boolean _activate) {
		activate = _activate;
	}
}
