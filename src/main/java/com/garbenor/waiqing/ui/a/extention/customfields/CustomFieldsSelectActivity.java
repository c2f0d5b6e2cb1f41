/*
 * Shows the options of a select or multiselect custom field as a pickable list and returns the
 * choice. The field arrives as the Serializable "custom_fields" extra, and its content is a JSON
 * array parsed into Type rows that are handed to the base multi-level activity as top-level
 * children. Both the single-select path and the OK button end through handleChooseResult(false).
 */
package com.garbenor.waiqing.ui.a.extention.customfields;

import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import android.os.Bundle;
import android.view.View;

import com.garbenor.core.XApplication;
import com.garbenor.utils.JsonImplementation;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;
import com.garbenor.waiqing.adapter.BaseUserAdapter;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CustomFieldsSelectActivity extends BaseUserMultiLevelActivity{
	
	/**
	 * istype decides isDept, so flagged rows are handled by the base activity the way it handles
	 * departments.
	 */
	@JsonImplementation(idJsonKey="id,uid")
	private static class Type extends BaseUser{
		private static final long serialVersionUID = 1L;
		
		boolean istype;
		
		public Type(String id) throws JSONException {
			super(id);
		}
		
		@Override
		public boolean isDept() {
			return istype;
		}
		
		@Override
		public String getInfo() {
			return "";
		}
	}
	
	private CustomFields mFields;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate so that overrides such as isMultiChoose already see the field
		// if the base setup calls them.
		mFields = (CustomFields) getIntent().getSerializableExtra("custom_fields");
		
		super.onCreate(savedInstanceState);
		
		// Without the extra the screen closes at once.
		if(mFields == null){
			finish();
		}else{
			disableRefresh();
			// Rows are handed over only if the whole content array parses; otherwise the error is
			// printed and nothing is passed to handleDeptChilds.
			try {
				List<Type> datas = new ArrayList<CustomFieldsSelectActivity.Type>();
				JSONArray ja = new JSONArray(mFields.content);
				for(int i=0,size=ja.length();i<size;i++){
					datas.add(JsonParseUtils.buildObject(Type.class,ja.getJSONObject(i)));
				}
				handleInputData();
				handleDeptChilds(false, "", datas);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected BaseUserAdapter onCreateUserAdapter() {
		BaseUserAdapter adapter = super.onCreateUserAdapter();
		adapter.setShowAvatar(false);
		return adapter;
	}

	@Override
	public boolean isChooseBarImageMode() {
		return false;
	}
	
	@Override
	public Class<?> getItemClass() {
		return Type.class;
	}
	
	@Override
	protected void onHandleSingleSelect() {
		handleChooseResult(false);
	}
	
	@Override
	protected void onOKBtnClick(View v) {
		handleChooseResult(false);
	}
	
	@Override
	public boolean isNoItem(BaseUser user) {
		// The "no" entry is recognised by its display name matching the clientmanage_no string.
		String sNo = XApplication.getApplication().getString(R.string.clientmanage_no);
		return sNo.equals(user.getName());
	}
	
	@Override
	protected int initLeftWidth() {
		return SystemUtils.dipToPixel(this, 125);
	}
	
	@Override
	public boolean isMultiChoose() {
		// Multiple choice is used only for type "multiselect", and it is false when no field was
		// given.
		return mFields != null ? "multiselect".equals(mFields.type) : false;
	}
}
