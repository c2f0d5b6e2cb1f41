/*
 * Fill-form handler for a custom field that combines free text with photos. Typed text is kept as
 * the id and display string of the field's DataContext, while the parent photo handler manages the
 * pictures in the same DataContext. On submit, the parent's photo values are gathered in a scratch
 * Propertys and merged with the text into one JSON object stored under the field's name.
 */
package com.garbenor.waiqing.ui.a.extention.customfields;

import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFillItemHandler;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditAndPhotoCustomFieldsHandler extends PhotoFillItemHandler
	implements TextWatcher{
	
	private CustomFields mFields;
	private Propertys mTempValues = new Propertys();
	
	public EditAndPhotoCustomFieldsHandler(CustomFields cf){
		mFields = cf;
	}
	
	@Override
	public void onBuildFillHttpValue(String id, DataContext result,
			Propertys p) {
		// Cleared first because the scratch holder is reused on every build.
		mTempValues.clear();
		super.onBuildFillHttpValue(id, result, mTempValues);
		JSONObject jo = new JSONObject();
		try {
			jo.put("text", result.getId());
			for(Map.Entry<String, String> e : mTempValues.toMap().entrySet()){
				if(e.getKey().equals(getHttpKey())){
					// The photo value arrives as a JSON array string and is parsed so it nests as
					// an array, not a string.
					jo.put(getHttpKey(), new JSONArray(e.getValue()));
				}else{
					jo.put(e.getKey(), e.getValue());
				}
			}
			p.put(mFields.name, jo);
		} catch (Exception e) {
			// Any failure is only logged, and the field is then left out of p.
			e.printStackTrace();
		}
	}

	@Override
	protected void onSetDataContext() {
		// The value of the pictures keeps the typed text.
		DataContext fr = mActivity.getFindResult(getId());
		String text = fr == null ? "" : fr.getId();
		// Reading the text before the parent call and writing it back afterwards keeps it on
		// whatever DataContext the parent leaves.
		super.onSetDataContext();
		onTextChanged(text, 0, 0, 0);
	}

	@Override
	public boolean onCheckShowCancelFillDialog() {
		DataContext fr = mActivity.getFindResult(getId());
		// Typed text alone is enough to ask before discarding the form.
		return fr == null || TextUtils.isEmpty(fr.getId()) ? 
				super.onCheckShowCancelFillDialog() : true;
	}

	@Override
	public boolean onCheckEmpty(FillActivity activity, DataContext fr) {
		// Non-empty text means the field is filled even without photos; an untouched field has no value.
		return fr == null || TextUtils.isEmpty(fr.getId()) ? 
				super.onCheckEmpty(activity, fr) : false;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Trimmed text becomes both id and display string; a missing DataContext is created with
		// no photos, and the list item's info is updated so a rebuilt row shows the same text.
		String text = String.valueOf(s).trim();
		DataContext fr = mActivity.getFindResult(getId());
		if(fr == null){
			fr = PhotoFieldsItem.buildFindResult(null);
		}
		fr.id = text;
		fr.showString = text;
		mActivity.setDataContext(getId(),fr);
		
		InfoItemAdapter.InfoItem ii = mActivity.findInfoItem(getId());
		if(ii != null){
			ii.mInfo = text;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

}
