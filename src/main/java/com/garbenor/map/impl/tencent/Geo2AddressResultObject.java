/*
 * Nested holder shaped like a reverse-geocode response, with a formatted address, a plain address
 * and its address components.
 */
package com.garbenor.map.impl.tencent;

public class Geo2AddressResultObject {
	public ReverseAddressResult result;
	
	public static class ReverseAddressResult{
		public FormatterAddress formatted_addresses;
		public String address;
		public AddressComponent address_component;
				
		public static class FormatterAddress{
			public String standard_address;
		}
	}
}
