/*
 * Wraps the app's Resources so that strings read through it have the company's placeholders filled
 * in. getString and getText both go through format, and the form with format arguments fills the
 * placeholders before String.format runs.
 */
package com.garbenor.waiqing.ui.a.customfields;

import android.content.res.Resources;
import android.text.TextUtils;

import com.garbenor.waiqing.ui.a.extention.customfields.CustomTextManager;

/**
 * The app's resources with the company's custom texts: a string holding placeholders ({fun:ID},
 * {variable}) comes back with them replaced (CustomTextManager.formatCustomText).
 */
public class ResourcesWrapper extends Resources{

	@SuppressWarnings("deprecation")
	public ResourcesWrapper(Resources res) {
		// Builds on the same assets, metrics and configuration as res, so lookups give the same
		// raw values.
		super(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration());
	}

	@Override
	public CharSequence getText(int id) throws NotFoundException {
		CharSequence text = super.getText(id);
		// Only plain String text is formatted; styled text comes back untouched.
		if(text instanceof String){
			return format((String)text);
		}
		return text;
	}

	@Override
	public String getString(int id) throws NotFoundException {
		return format(super.getString(id));
	}

	@Override
	public String getString(int id, Object... formatArgs) throws NotFoundException {
		return String.format(getString(id), formatArgs);
	}
	
	static String format(String s){
		// Returns the very same instance when there is nothing to replace, which
		// LayoutInflateCustomTextFactory checks with != to skip setText.
		if(TextUtils.isEmpty(s) || s.indexOf('{') < 0){
			return s;
		}
		return CustomTextManager.getInstance().formatCustomText(s);
	}
}
