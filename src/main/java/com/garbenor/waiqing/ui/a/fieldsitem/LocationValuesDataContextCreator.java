/*
 * Reads the location text and lat/lng from fixed property keys into a DataContext whose id and
 * show string are both that text.
 */
package com.garbenor.waiqing.ui.a.fieldsitem;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.SerializableLatLng;
import com.garbenor.waiqing.utils.WUtils;

public class LocationValuesDataContextCreator implements ValuesDataContextCreator{

	@Override
	public DataContext createDataContext(Propertys p) {
		String location = p.getStringValue("location");
		double lat = p.getDoubleValue("lat");
		double lng = p.getDoubleValue("lng");
		
		DataContext result = new DataContext(location,location);
		// Coordinates are attached only when isLocationEffective accepts them. Otherwise object
		// stays unset and only the text is kept.
		if(WUtils.isLocationEffective(lat, lng)){
			result.object = new SerializableLatLng(lat, lng);
		}
		return result;
	}
}
