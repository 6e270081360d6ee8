/*
 * Holds a map position as two integers in millionths of a degree (E6 units), with value equality
 * on both coordinates and text forms that put longitude before latitude.
 */
package com.fenvalio.android.maps;

public class GeoPoint
{

	private int latitudeE6;
	private int longitudeE6; 
	
    public GeoPoint(int latitudeE6, int longitudeE6) 
    {
    	this.latitudeE6 = latitudeE6;
    	this.longitudeE6 = longitudeE6;
    }
    
    public int getLatitudeE6()
    {
    	return latitudeE6;	
    }
    
    public int getLongitudeE6()
    {
    	return longitudeE6;	
    }
    
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj.getClass() != getClass()) {
            return false;
        }
        GeoPoint that = (GeoPoint)obj;
        return (that.latitudeE6 == this.latitudeE6 &&
                that.longitudeE6 == this.longitudeE6);
    }
    
    public int hashCode() {
        // Hashes the "lon,lat" text, so points that are equal under equals() produce the same
        // string and therefore the same hash.
        return this.toString().hashCode();
    }
    
    public String toString()
    {
    	StringBuilder builder = new StringBuilder();
		builder.append(this.longitudeE6).append(",").append(this.latitudeE6);
		return builder.toString();
    }

    final String toDegreesString() {
        // Example: a longitudeE6 of 12345678 becomes 12.345678 degrees; the output puts longitude
        // first, then latitude.
        double lon = (double) longitudeE6 / 1E6;
        double lat = (double) latitudeE6 / 1E6;
        StringBuilder builder = new StringBuilder();
		builder.append(Double.toString(lon)).append(",").append((Double.toString(lat)));
		return builder.toString();
    }
}
