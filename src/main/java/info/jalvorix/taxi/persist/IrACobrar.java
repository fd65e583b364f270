/*
 * Holds static charging state: the cobrar and cobrarBOxLite flags, plus the NI110 importe and
 * suplemento amounts, with hayImportes marking whether amounts are present. setCobrar is the one
 * setter with logic: while offNI110 is true it ignores requests to turn cobrar on, and turning
 * cobrar off also clears hayImportes. To block charging, setOffNI110(true) must be called before
 * setCobrar.
 */
package info.jalvorix.taxi.persist;

import info.jalvorix.taxi.util.error.Log;

/**
 * Datos del servicio
 *
 */
public class IrACobrar {

	private static final String TAG = "IrACobrar";
	private static boolean cobrar = false;
	private static boolean cobrarBOxLite = false;
	private static boolean hayImportes = false; //NITAX 110
	private static double importeNitaxNI110 = 0d; //NITAX 110
	private static double suplementoNitasxNI110 = 0d; //NITAX 110
	/**
	 * Starts false, so setCobrar(true) takes effect until this flag is set.
	 */
	private static boolean offNI110 = false;  //NITAX 110 Flag para que no se active cobrar
	

	public static boolean isOffNI110() {
		return offNI110;
	}

	public static void setOffNI110(boolean offNI110) {
		IrACobrar.offNI110 = offNI110;
	}

	public static boolean isHayImportes() {
		return hayImportes;
	}

	public static void setHayImportes(boolean hayImportes) {
		IrACobrar.hayImportes = hayImportes;
	}

	public static double getImporteNitaxNI110() {

		Log.w(TAG, "getImporte nitax ni 110: " + importeNitaxNI110);
		return importeNitaxNI110;
	}

	public static void setImporteNitaxNI110(double _importe) {
		Log.w(TAG, "setImporte nitax ni 110: " + _importe);

		IrACobrar.importeNitaxNI110 = _importe;
	}

	public static double getSuplementoNitasxNI110() {
		Log.w(TAG, "getSuplento nitax ni 110: " + suplementoNitasxNI110);

		return suplementoNitasxNI110;
	}

	public static void setSuplementoNitasxNI110(double suplementoNitasxNI110) {
		Log.w(TAG, "setSuplento nitax ni 110: " + suplementoNitasxNI110);

		IrACobrar.suplementoNitasxNI110 = suplementoNitasxNI110;
	}

	public static boolean isCobrar() {
		return cobrar;
	}

	public static void setCobrar(boolean _cobrar) {
		// The condition fails only when offNI110 and _cobrar are both true, and then the call does
		// nothing. With offNI110 true, setCobrar(false) still applies, and setCobrar(true) is
		// dropped.
		if ( (isOffNI110() && _cobrar) == false ) {
			cobrar = _cobrar;
			Log.w("IrAcobrar", "setCobrar: " + _cobrar);

			// Only hayImportes is reset; the importe and suplemento amounts keep their last
			// values.
			if ( !_cobrar ) {
				// si se vuelve de cobrar
				setHayImportes(false);
			}
		}
	}
	
	/**
	 * Si se pulsa cobrar en la app
	 */
	public static boolean isCobrarBOxLite() {
		return cobrarBOxLite;
	}

	public static void setCobrarBOxLite(boolean cobrarBOxLite) {
		IrACobrar.cobrarBOxLite = cobrarBOxLite;
	}
}
