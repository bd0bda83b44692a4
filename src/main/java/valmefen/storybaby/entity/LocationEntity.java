/*
 * Serializable value holder for a place: code, address, coordinates, level and title.
 */
package valmefen.storybaby.entity;

import java.io.Serializable;

public class LocationEntity implements Serializable {
	public String code;
	
	public String address;
	
	public double latitude;
	
	public double longitude;
	
	public int level;
	
	public String title;
}
