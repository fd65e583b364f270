/*
 * Holds a latitude and longitude as floats, so double inputs are narrowed when stored, and offers
 * exact comparison, component-wise addition and cloning.
 */
package zalraVik.Utilities;

public class Coordinate implements Cloneable {
	private float fLatitude;
	private float fLongitude;
	
	public Coordinate() {
		fLatitude = 0;
		fLongitude = 0;
	}

	public Coordinate(double dLatitude, double dLongitude) {
		this();
		set(dLatitude, dLongitude);
	}
	
	public Coordinate(float fLatitude, float fLongitude) {
		set(fLatitude, fLongitude);
	}

	/**
	 * Exact float comparison; a null argument is never equal.
	 */
	public boolean equal(Coordinate oCoordinate) { return (oCoordinate != null && oCoordinate.getLatitude() == fLatitude && oCoordinate.getLongitude() == fLongitude); }	
	public boolean equal(float fLatitude, float fLongitude) { return equal(new Coordinate(fLatitude, fLongitude)); }

	public float getLatitude() { return fLatitude; }
	public float getLongitude() { return fLongitude; }
	
	public void set(double dLatitude, double dLongitude) { set((float)dLatitude, (float)dLongitude); }
	public void set(float fLatitude, float fLongitude) {
		this.fLatitude = fLatitude;
		this.fLongitude = fLongitude;
	}
	public void setLatitude(float fLatitude) { this.fLatitude = fLatitude; }
	public void setLongitude(float fLongitude) { this.fLongitude = fLongitude; }
	
	public static Coordinate add(Coordinate oCoordinate1, Coordinate oCoordinate2) {
		// Adds latitudes and longitudes separately; if either argument is null the result is (0,
		// 0), not null.
		return ((oCoordinate1 != null && oCoordinate2 != null) ? new Coordinate(oCoordinate1.getLatitude() + oCoordinate2.getLatitude(), oCoordinate1.getLongitude() + oCoordinate2.getLongitude()) : new Coordinate());
	}
	
	@Override
	public Coordinate clone() {
		Coordinate oCoordinate = null;

		try {
			oCoordinate = (Coordinate)super.clone();
		} catch (Exception e) {}

		return oCoordinate;
	}
}
