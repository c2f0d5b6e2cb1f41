package com.garbenor.waiqing.ui.offline;

import com.garbenor.core.IDObject;

import java.util.HashMap;

/**
 * A report filled offline and kept until it is sent: the values the form would have posted
 * (mHttpValues, with its own id under "id") and the error of the last failed sending.
 */
public class OfflineUploadData extends IDObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The key of the values that lists (a JSON array) the keys whose values are pictures.
	 */
	public static final String KEY_PicHttpName = "offline_pic_keys";

	public final String						mFunId;
	public final HashMap<String, String>	mHttpValues;
	public String							mUploadError;

	public OfflineUploadData(String id, String funId, HashMap<String, String> httpValues) {
		super(id);
		mFunId = funId;
		mHttpValues = httpValues == null ? new HashMap<String, String>() : httpValues;
		mHttpValues.put("id", id);
	}
}
