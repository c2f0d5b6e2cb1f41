package com.garbenor.waiqing.ui.a.fieldsitem.dataconvert;

import com.garbenor.waiqing.activity.fun.UserAndDepartFillFindResultToHttpProvider;

/**
 * The chosen users' ids under the user key and the chosen departments' ids under the department
 * key, comma separated (the form engine's UserAndDepartFillFindResultToHttpProvider under the name
 * that the fill screens beside UserAndDeptValuesDataContextCreator use).
 */
public class UserAndDeptFillDataContextToHttpProvider extends UserAndDepartFillFindResultToHttpProvider {

	public UserAndDeptFillDataContextToHttpProvider(String uidHttpKey, String deptHttpKey) {
		super(uidHttpKey, deptHttpKey);
	}
}
