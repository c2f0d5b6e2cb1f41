package com.garbenor.waiqing.ui.report.returns;

import android.text.TextUtils;

import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.ui.approval.ApprovalInfo;
import com.garbenor.waiqing.ui.approval.ApprovalItemBase;
import com.garbenor.waiqing.ui.approval.ApprovalProcessDetail;
import com.garbenor.waiqing.ui.report.Report;
import com.garbenor.waiqing.utils.WUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A returns report (fun 15): goods a client returns, each row with its count (mer_num) and price
 * (mer_price). A report read with its approval (status, process_list, is_verify) goes through
 * approval as an order does, its verify step (is_verify: 0 refused, 1 passed, 2 waiting) after the
 * approvers.
 */
public class Returns extends Report implements ApprovalItemBase{

	private static final long serialVersionUID = 1L;

	public String mer_num;
	public String mer_price;
	public String status;
	public ReturnsApprovalProcessDetail apd;

	public Returns(String id) {
		super(id);
	}
	
	@Override
	public void onJsonParseEnd(JSONObject json) {
		super.onJsonParseEnd(json);
		if(json.has("status") || json.has("process_list")){
			apd = JsonParseUtils.buildObject(ReturnsApprovalProcessDetail.class, json);
		}
	}
	
	@Override
	public ApprovalProcessDetail getProcessDetail() {
		return apd;
	}
	
	@Override
	public void setStatus(String status) {
		this.status = status;
		if(apd != null){
			apd.status = status;
		}
	}
	
	/**
	 * The status of a verify step: 2 gives "verify_2".
	 */
	public static String fixVerifyStatus(int is_verify){
		return "verify_" + is_verify;
	}
	
	public static boolean isVerify(ApprovalInfo ai){
		return ai.status != null && ai.status.startsWith("verify_");
	}
	
	/**
	 * The approval of a returns report, with its verify step (is_verify) after the approvers.
	 */
	public static class ReturnsApprovalProcessDetail extends ApprovalProcessDetail{
		
		private static final long serialVersionUID = 1L;
		
		@Override
		public void onParseProcessList(JSONObject jo) throws JSONException {
			super.onParseProcessList(jo);
			String verifyStatus = WUtils.safeGetString(jo, "is_verify");
			if(!TextUtils.isEmpty(verifyStatus)){
				JSONObject info = new JSONObject();
				info.put("time", WUtils.safeGetString(jo, "verify_time"));
				info.put("status", "verify_" + verifyStatus);
				info.put("remark", WUtils.safeGetString(jo, "verify_remark"));
				process_list.add(new ApprovalInfo(info));
			}
		}
	}
}
