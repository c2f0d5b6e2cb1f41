package com.garbenor.waiqing.ui.clientmanage;

import android.text.TextUtils;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.ui.a.fieldsitem.TwoParamValuesDataContextCreator;

/**
 * The client of a record (its id and name under the given keys), with the client itself as the
 * value's item (name and the record's cli_lat, cli_lng and cli_location) for the row's actions.
 */
public class ClientManageTwoParamValuesDataContextCreator extends TwoParamValuesDataContextCreator {

	private String mIdKey;
	private String mNameKey;
	
	public ClientManageTwoParamValuesDataContextCreator(String idKey, String nameKey) {
		super(idKey, nameKey);
		mIdKey = idKey;
		mNameKey = nameKey;
	}

	@Override
	public DataContext createDataContext(Propertys p) {
		DataContext dc = super.createDataContext(p);
		String id = p.getStringValue(mIdKey);
		if(!TextUtils.isEmpty(id)){
			Company company = new Company(id);
			company.company = p.getStringValue(mNameKey);
			company.lat = p.getDoubleValue("cli_lat");
			company.lng = p.getDoubleValue("cli_lng");
			company.location = p.getStringValue("cli_location");
			dc.setItem(company);
		}
		return dc;
	}
}
