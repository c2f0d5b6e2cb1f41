/*
 * Copies a chat message event's sender, content and named attributes into plain public fields, so
 * readers need nothing from the Smack event once the constructor has run; isType compares only the
 * copied type attribute.
 */
package com.garbenor.im;

import android.text.TextUtils;

import java.util.HashMap;

import org.jivesoftware.smack.packet.MessageEvent;

public class IMNotice {
	
	public String mFromId;
	public String mFromName;
	public String mType;
	public String mSubType;
	public String mContent;
	public long mTime;
	public HashMap<String,String> mAttributes = new HashMap<String, String>();
	
	public IMNotice(String from,String fromName,MessageEvent me){
		mFromId = from;
		mFromName = fromName;
		
		mType = me.mAttris.getAttributeValue("type");
		mSubType = me.mAttris.getAttributeValue("subtype");
		mContent = me.getContent();
		
		mAttributes = new HashMap<String, String>();
		// Every attribute name is copied, subtype and type included; a repeated name keeps the
		// last value put.
		for(String name : me.mAttris.getAttributeNames()){
			mAttributes.put(name, me.mAttris.getAttributeValue(name));
		}
	}
	
	public boolean isType(String type){
		// TextUtils.equals treats two nulls as equal, so isType(null) is true when the type value
		// is null.
		return TextUtils.equals(type, mType);
	}
}
