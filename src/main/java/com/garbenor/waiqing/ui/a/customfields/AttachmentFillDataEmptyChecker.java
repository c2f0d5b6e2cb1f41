/*
 * Treats an attachment value in fill data as empty when its key holds no JSON array or an array
 * with zero entries.
 */
package com.garbenor.waiqing.ui.a.customfields;

import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.ui.a.fieldsitem.FillDataEmptyChecker;

import org.json.JSONArray;

public class AttachmentFillDataEmptyChecker implements FillDataEmptyChecker {

    /**
     * Key of the attachment array inside the fill data.
     */
    private String mKey;

    public AttachmentFillDataEmptyChecker(String key){
        mKey = key;
    }

    @Override
    public boolean onCheckEmpty(Propertys fillData) {
        JSONArray array = fillData.getJSONArray(mKey);
        if (null == array || array.length() <= 0) {
            return true;
        }
        return false;
    }
}
