/*
 * Holds integer coordinates; the constructor stores nothing and every other method is native.
 */
package info.jalvorix.taxi.util.maps;

public class GeoPoint
{
    public GeoPoint(int latitude, int longitude) {}

    public native int getLatitudeE6();
    public native int getLongitudeE6();

    public native int hashCode();

    public native String toString();

    public native boolean equals(Object o);
}
