package com.garbenor.waiqing.ui.report;

import android.text.TextUtils;

import com.garbenor.utils.JsonAnnotation;
import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupFieldsItem;

import java.util.List;

/**
 * A business report (order, storage, sales, returns...) as a row: who made it and when, the client,
 * and the goods it is about (mer_id, merchandise with its standard and picture). As a goods row of
 * a report (a group of its form) it gives the row's custom fields.
 */
public class Report extends BaseItem implements InfoItemGroupFieldsItem.SubDataProtocol{

	private static final long serialVersionUID = 1L;

	public String name;
	public String uid;
	@JsonAnnotation(jsonKey = "uname,user_name")
	public String uname;
	public String avatar;
	public long time;
	public String cli_id;
	public String client_work_num;
	public String location;
	public String remark;

	public String mer_id;
	@JsonAnnotation(jsonKey = "merchandise,mer_name")
	public String merchandise;
	public String mer_standard;
	public String mer_pic;

	private boolean mIsDraft;

	public Report(String id) {
		super(id);
	}

	/**
	 * Whether the record is a draft kept on the phone (its list marks the drafts it reads), not a
	 * record of the server.
	 */
	public boolean isDraft() {
		return mIsDraft;
	}
	
	public void setIsDraft(boolean isDraft) {
		mIsDraft = isDraft;
	}

	/**
	 * The goods with its standard, e.g. "矿泉水  550ml*24"; "" when it has neither.
	 */
	public String getDeclaredGoods() {
		if (TextUtils.isEmpty(merchandise) && TextUtils.isEmpty(mer_standard)) {
			return "";
		}
		return (merchandise == null ? "" : merchandise) + "  " + (mer_standard == null ? "" : mer_standard);
	}

	@Override
	public List<CustomFields> getCustomFields() {
		return ext_field;
	}
}
