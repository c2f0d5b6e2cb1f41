package com.garbenor.waiqing.ui.a.customfields;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * Inflates the plain widgets (android.widget) of a layout and puts the company's custom texts in
 * their text and hint: placeholders ({fun:ID}, {variable}) written in the layout are replaced.
 * Other views are left to the inflater.
 */
public class LayoutInflateCustomTextFactory implements LayoutInflater.Factory{

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		if(name.indexOf('.') >= 0){
			return null;
		}
		View v;
		try {
			v = LayoutInflater.from(context).createView(context, name, "android.widget.", attrs);
		} catch (Exception e) {
			return null;
		}
		if(v instanceof TextView){
			TextView tv = (TextView)v;
			CharSequence text = tv.getText();
			if(text instanceof String){
				String s = ResourcesWrapper.format((String)text);
				if(s != text){
					tv.setText(s);
				}
			}
			CharSequence hint = tv.getHint();
			if(hint instanceof String){
				String s = ResourcesWrapper.format((String)hint);
				if(s != hint){
					tv.setHint(s);
				}
			}
		}
		return v;
	}
}
