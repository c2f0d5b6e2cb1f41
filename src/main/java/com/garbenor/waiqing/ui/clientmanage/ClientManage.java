/*
 * Client record filled from JSON: company, coordinates and address, contact details, photos,
 * permissions, the contact from contact_json and a verification status, with helpers for the
 * display name, formatted remark time and verification check.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.text.TextUtils;

import com.garbenor.core.IDObject;
import com.garbenor.core.PicProtocol;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.utils.DateFormatUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 详情信息
 * 
 */
public class ClientManage extends BaseItem {

	private static final long serialVersionUID = 1L;

	public ClientManage(String id) {
		super(id);
	}

	/**
	 * Starts as an empty list, so it is non-null before parsing.
	 */
	@JsonAnnotation(listItem = PicInfo.class)
	List<PicInfo> pics = new ArrayList<PicInfo>();
	public String company;
	/**
	 * lat, lng and location are rewritten together by ChangeLocationPlugin after the user picks a
	 * new place.
	 */
	public double lat;
	public double lng;
	public String location;
	boolean is_can_claim_client;// 是否可以认领该客户
	boolean edit;
	String name;
	String telephone;
	long remark_time;
	String position;
	String remark;
	String web;
	String uid;
	String fax;
	String cellphone;
	String simple;
	String follow_name;
	String visit_num;
	String is_enter;
	int verify_status;
	long create_time;
	String view_range;
	@JsonAnnotation(listItem = Auth.class)
	Auth auth = new Auth();

	@JsonAnnotation(listItem = ClientManageContactsDetailActivity.ContactsDetail.class)
	ClientManageContactsDetailActivity.ContactsDetail contact_json;

	@Override
	public boolean useEditMode() {
		return false;
	}

	/**
	 * Returns "Name - Position" when both are set, the name alone when position is empty, and null
	 * when name is empty even if position is set; for example name "A" and position "B" give "A -
	 * B".
	 */
	public String getName() {
		String name = null;
		if (!TextUtils.isEmpty(this.name) && !TextUtils.isEmpty(this.position)) {
			name = this.name + " - " + this.position;
		} else if (!TextUtils.isEmpty(this.name) && TextUtils.isEmpty(this.position)) {
			name = this.name;
		}
		return name;
	}

	public String getTime() {
		return DateFormatUtils.formatBarsYMdHm(remark_time);
	}
	
	/**
	 * 根据验证状态判断客户是否通过审核
	 * @return 验证状态为0或2时返回true
	 */
	public boolean isVerifyPass(){
		if (verify_status == 0 || verify_status == 2) {
			return true;
		}
		return false;
	}
	
	/**
	 * One photo attached to a client; getPic exposes the pic field through the picture protocol.
	 */
	static class PicInfo extends IDObject implements PicProtocol {

		private static final long serialVersionUID = 1L;
		public PicInfo(String id) {
			super(id);
		}
		String pic;
		String name;
		String location;
		double lat;
		double lng;
		long time;
		@Override
		public String getPic() {
			return pic;
		}

	}
}
