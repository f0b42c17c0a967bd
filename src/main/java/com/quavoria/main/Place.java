/*
 * Serializable holder for a named location's coordinates and its address parts.
 */
package com.quavoria.main;

public class Place extends SerializableObject {
	public double latitude;
	public double longitude;
	public String name;
	public String thoroughfare;
	public String subLocality;
	public String city;
	public String postalCode;
	public String subAdministrativeArea;
	public String subThoroughfare;
	public String country;

}
