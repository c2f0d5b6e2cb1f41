/*
 * Formats a comma-separated value for an info item by grouping entries that share the text before
 * their last hyphen, e.g. "A-1,A-2,B" becomes "B，A-1、2". Entries without a hyphen come first, in
 * input order; groups follow in the map's key order.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.text.TextUtils;
import android.widget.TextView;

import com.garbenor.waiqing.adapter.InfoItemAdapter;

import java.util.Collection;

import org.apache.commons.collections4.map.MultiValueMap;

public class CombineDisplayer implements InfoItemAdapter.InfoItemDisplayer{
	
	public CombineDisplayer(){
	}

	@Override
	public boolean displayInfo(TextView textView, CharSequence convert, InfoItemAdapter.InfoItem item) {
		if(TextUtils.isEmpty(convert)){
			return false;
		}
		String[] strs = String.valueOf(convert).split(",");
		if(strs!=null && strs.length>0){
			StringBuffer buffer = new StringBuffer();
			MultiValueMap<String, String> multiValueMap = new MultiValueMap<String, String>();
			for (String str : strs) {
				// lastIndexOf makes "x-y-z" key "x-y" with value "z".
				int index = str.lastIndexOf("-");
				if(index>=0){
					String key = str.substring(0,index);
					String value = str.substring(index+1);
					multiValueMap.put(key, value);
				}else{
					buffer.append(str).append("，");
				}
			}
			
			for (String key : multiValueMap.keySet()) {
				Collection<String> collection = multiValueMap.getCollection(key);
				StringBuffer strbf = new StringBuffer();
				strbf.append(key).append("-");
				for (String s : collection) {
					strbf.append(s).append("、");
				}
				// Cuts the trailing 、 left after the last value.
				buffer.append(strbf.substring(0, strbf.length() - 1)).append("，");
			}
			
			// When nothing was produced it returns false without touching the text view; otherwise
			// the final full-width comma is trimmed.
			if(buffer.length()>0){
				textView.setText(buffer.substring(0,buffer.length()-1));
				return true;
			}
		}
		return false;
	}
}
