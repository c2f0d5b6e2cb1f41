/*
 * Holds one approval record. process_list lists the steps, each an ApprovalInfo whose last user is
 * treated as the actual approver. After JSON parsing, onJsonParseEnd first builds a single step
 * from flat fields when the list is empty, then puts a submitter entry at the front. The query
 * methods read status "2" as waiting and "1" as passed, and compare approvers with the local user
 * through IMKernel.
 */
package com.garbenor.waiqing.ui.approval;

import android.text.TextUtils;

import com.garbenor.im.IMKernel;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.waiqing.model.IdAndName;
import com.garbenor.waiqing.utils.WUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ApprovalProcessDetail implements Serializable{

	private static final long serialVersionUID = 1L;
	
	public String id;
	public String uid;
	public String uname;
	public String status;
	public int editmode; // 1：可自由修改，2：可修改下一个审批人
	public boolean is_show_next_approve = true;

	@JsonAnnotation(listItem = ApprovalInfo.class)
	public List<ApprovalInfo> process_list = new ArrayList<ApprovalInfo>();

	@JsonAnnotation(listItem=ProcessDet.class)
	public List<ProcessDet> process_det = new ArrayList<ProcessDet>();
	
	/**
	 * onParseProcessList runs first. A flat record with an approval_id therefore ends as two
	 * entries: the submitter at index 0 and the approver at index 1.
	 */
	public void onJsonParseEnd(JSONObject jobj) throws JSONException {
		onParseProcessList(jobj);
		if (!TextUtils.isEmpty(uname) || process_list.size() > 0) { // 在审批列表前添加提交人
			JSONObject json = new JSONObject();
			json.put("time", getSubmitTime(jobj));
			ApprovalInfo approvalInfo = new ApprovalInfo(json);
			// The submitter entry carries only the submit time and the uid/uname pair.
			approvalInfo.user.add(new IdAndName(uid, uname));
			process_list.add(0, approvalInfo);
		}
	}
	
	/**
	 * Tries time_modified, then time_create, then time; a result of 0 moves to the next key.
	 * Example: time_modified 0 and time_create 1500 returns 1500.
	 */
	public long getSubmitTime(JSONObject jobj) throws JSONException{
		long lastModifyTime = WUtils.safeGetLong(jobj, "time_modified");
		if (lastModifyTime == 0) {
			lastModifyTime = WUtils.safeGetLong(jobj, "time_create");
		}
		if (lastModifyTime == 0) {
			lastModifyTime = WUtils.safeGetLong(jobj, "time");
		}
		return lastModifyTime;
	}

	/**
	 * Acts only when parsing left the list empty. It builds one step from top-level fields, and
	 * only if approval_id is non-empty.
	 */
	public void onParseProcessList(JSONObject jobj) throws JSONException {
		if (process_list.size() <= 0) {
			String approvalId = WUtils.safeGetString(jobj, "approval_id");
			if (!TextUtils.isEmpty(approvalId)) {
				JSONObject json = new JSONObject();
				json.put("time", WUtils.safeGetString(jobj, "time_approval"));
				json.put("status", WUtils.safeGetString(jobj, "status"));
				json.put("remark", WUtils.safeGetString(jobj, "approve_remark"));
				ApprovalInfo approvalInfo = new ApprovalInfo(json);
				approvalInfo.user.add(new IdAndName(approvalId, WUtils.safeGetString(jobj, "approval_name")));
				process_list.add(approvalInfo);
			}
		}
	}
	
	/**
	 * The earliest step in list order whose status is "2".
	 */
	public ApprovalInfo getFirstWaitApproval(){
		 if(process_list != null){
			 for(ApprovalInfo info : process_list){
				 if("2".equals(info.status)){
					 return info;
				 }
			 }
		 }
		 return null;
	}
	
	/**
	 * Returns the step just before the first one whose last user has this id. Returns null when no
	 * step matches or when the match is the first step.
	 */
	public ApprovalInfo getPrevApprovalInfo(String Id){
		if(process_list != null){
			ApprovalInfo lastApprovalInfo = null;
			
			for(ApprovalInfo info : process_list){
				IdAndName lastItem = WUtils.getLastItem(info.user);
				if(lastItem != null && TextUtils.equals(Id, lastItem.id)){
					return lastApprovalInfo;
				}
				lastApprovalInfo = info;
			}
		}
		return null;
	}
	
	public ApprovalInfo getLastApprovalInfo(){
		 return WUtils.getLastItem(process_list);
	}
	
	public void removeLastApprovalInfo(){
		WUtils.removeLastItem(process_list);
	}
	
	// 是否是自已需要审批
	public boolean isSelfCurrentApproval(){
		// The record itself must be waiting, and the first waiting step's last user must be the
		// local user.
		if("2".equals(status)){
		    ApprovalInfo firstWaitApproval = getFirstWaitApproval();
			if(firstWaitApproval != null && "2".equals(firstWaitApproval.status)){
				IdAndName realApproval = WUtils.getLastItem(firstWaitApproval.user);
				return IMKernel.isLocalUser(realApproval.id);
			}
		}
		return false;
	}
	
	// 是否有自已需要审批的节点
	public boolean isSelfNeedApproval(){
		// Unlike isSelfCurrentApproval, this looks at every waiting step, not just the first.
		for(ApprovalInfo info : process_list){
			if("2".equals(info.status)){
				IdAndName realApproval = WUtils.getLastItem(info.user);
				if(IMKernel.isLocalUser(realApproval.id)){
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean isSelfApproved(){
		if("2".equals(status) && process_list != null){
			 int size = process_list.size();
			 // Walks from the end, so the newest step whose last user is local decides. The result
			 // is true only if that step passed; steps with no user are skipped.
			 for (int i = size - 1; i >= 0; i--) {
				 ApprovalInfo approvalInfo = process_list.get(i);
				 IdAndName realApproval = WUtils.getLastItem(approvalInfo.user);
				 if(realApproval != null){
					 if(IMKernel.isLocalUser(realApproval.id)){
						 return 	"1".equals(approvalInfo.status);
					 }
				 }
			 }
		}
		return false;
	}
	
	public boolean isSelfLastApproval(){
		ApprovalInfo approvalInfo = WUtils.getLastItem(process_list);
		// True only if the last step is waiting, its last user is local, and it is the same object
		// as the first waiting step, meaning no earlier step is still waiting.
		if(approvalInfo != null && "2".equals(approvalInfo.status)){
			IdAndName realApproval = WUtils.getLastItem(approvalInfo.user);
			 if(realApproval != null){
				 if(IMKernel.isLocalUser(realApproval.id)){
					 ApprovalInfo waitApprovalInfo = getFirstWaitApproval();
					 return waitApprovalInfo == approvalInfo;
				 }
			 }
		}else{
			return false;
		}
		return false;
	}
	
	/**
	 * 是否可以自由修改
	 */
	public boolean canModify(){
		return editmode == 1;
	}
	
	/**
	 * 是否可以修改下一个审批人
	 */
	public boolean canModifyNextApprover(){
		int size = process_list.size();
		if(size > 1){ // 至少有两个审批节点
			 // Checks the step before last. Example: [submitter, A passed by me, B waiting] has
			 // size 3, so index 1, A, is checked; editmode must also be 2.
			 ApprovalInfo approvalInfo = process_list.get(size - 2);
			 if("1".equals(approvalInfo.status)){
				 IdAndName realApproval = WUtils.getLastItem(approvalInfo.user);
				 if(realApproval != null){
					 if(IMKernel.isLocalUser(realApproval.id) && editmode == 2){
						 return true;
					 }
				 }
			 }
		}
		return false;
	}

}
