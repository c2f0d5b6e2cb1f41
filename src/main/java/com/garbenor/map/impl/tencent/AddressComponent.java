/*
 * Plain holder for the address parts of a reverse-geocode result.
 */
package com.garbenor.map.impl.tencent;

public class AddressComponent {
	
	public String city;
	public String province;
	public String street;
	public String street_number;
	public String district;
	
}
