/*
 * Models one order report built from a server JSON object, and turns its approval, verification
 * and delivery data into one timeline of ApprovalInfo entries. The JSON constructor hands the
 * object to JsonParseUtils.parseAll, copies cli_name into name, then builds the nested
 * OrderApprovalProcessDetail and PrintFields from the same object. While its process list is
 * parsed, the detail appends a verification entry and, depending on delivery_status, delivery and
 * arrival entries. These added entries carry status strings prefixed with "verify_" or
 * "delivery_", so isVerify and isDeliveryStatus can tell them apart from ordinary approval steps.
 */
package com.garbenor.waiqing.ui.report.order;

import android.text.TextUtils;

import com.garbenor.core.XApplication;
import com.garbenor.im.IMKernel;
import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.model.IdAndName;
import com.garbenor.waiqing.model.UserDetail;
import com.garbenor.waiqing.ui.approval.ApprovalInfo;
import com.garbenor.waiqing.ui.approval.ApprovalItemBase;
import com.garbenor.waiqing.ui.approval.ApprovalProcessDetail;
import com.garbenor.waiqing.ui.clientmanage.plugin.ClientWorkListItemHeadUpdater;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.Report;
import com.garbenor.waiqing.utils.WUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderCfy extends Report implements ApprovalItemBase,
		ClientWorkListItemHeadUpdater.ClientBusinessItemProtocol, Serializable {

	private static final long serialVersionUID = 1L;
	
	public String 	order_code;
	public String 	cli_location;
	public String 	cli_major_cellphone;
	public String 	total_num;
	public String 	total_price;
	public String 	payment_status;
	public String 	status;

	public String 	no_pay_money;
	public String 	pay_money;
	public String 	pay_status;
	
	public String 	cli_name;
	public String approval_id;
	public String 	approval_name;
	public boolean self_is_approved;
	
	public String 	u_tel;
	
	public String 	is_verify;
	public int 	is_shipment ;
	public boolean is_have_barcode_all ;
	
	public boolean is_show_payment;
	
	public OrderApprovalProcessDetail apd;
	public String delivery_status;
	public String delivery_id;
	public String delivery_name;
	public String delivery_time;
	public boolean is_deliver_goods;
	public String bind_name;
	
	public PrintFields print_fields;

	public OrderCfy(String id) {
		super(id);
	}
	
	
	public String getBriefInfo() {
		return XApplication.getApplication().getString(R.string.report_order_total, total_num, WUtils.formatPrice(total_price));
	}

	public OrderCfy(JSONObject jobj) throws JSONException{
		// The id comes from "id" when present, otherwise from "data_group"; if neither key exists,
		// getString throws and no object is built.
		super(jobj.getString(jobj.has("id")?"id":"data_group"));
		JsonParseUtils.parseAll(jobj, this);
		name = cli_name;
		// Both nested builds share one catch, so a failure while building apd also skips
		// print_fields; either can stay null, which is why callers such as isMeApproved and
		// setStatus check apd.
		try {
			apd = JsonParseUtils.buildObject(OrderApprovalProcessDetail.class, jobj);
			
			// 解析打印信息
			print_fields = JsonParseUtils.buildObject(PrintFields.class, jobj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public ApprovalProcessDetail getProcessDetail() {
		return apd;
	}
	
	/**
	 * The order's own self_is_approved flag wins; only when it is false is the approval detail
	 * asked, and with no detail the answer is false.
	 */
	public boolean isMeApproved() {
		if(self_is_approved){
			return true;
		}
		if(apd!=null){
			return apd.isSelfApproved();
		}
		return false;
	}
	
	@Override
	public void setStatus(String status) {
		this.status = status;
		if(apd!=null){
			apd.status = status;
		}
	}

	@Override
	public String getUserAvatar() {
		return avatar;
	}

	@Override
	public String getUserId() {
		return uid;
	}

	@Override
	public CharSequence getUserName() {
		return uname;
	}

	@Override
	public String getBusinessNum() {
		return client_work_num;
	}

	@Override
	public long getBusinessTime() {
		return time;
	}
	
	/**
	 * Extends the generic approval detail with delivery data, so that the process list it builds
	 * also shows verification, shipment and arrival steps after the normal approval entries.
	 */
	static class OrderApprovalProcessDetail extends ApprovalProcessDetail{
		
		private static final long serialVersionUID = 1L;
		
		public String delivery_status;
		public String delivery_id;
		public String delivery_name;
		public String delivery_time;
		public String arrival_time;//到货时间
		public String delivery_tel;
		
		@JsonAnnotation(jsonKey="delivery_list",listItem=DeliveryItem.class)
	    public List<DeliveryItem> mDeliveryItem = new ArrayList<DeliveryItem>();

		@Override
		public void onParseProcessList(JSONObject jo) throws JSONException {
			// The base entries are parsed first, so the verification and delivery entries added
			// below always follow them in process_list.
			super.onParseProcessList(jo);
			
			String verifyStatus = WUtils.safeGetString(jo, "is_verify");
			// A verification step is added only when is_verify is non-empty; for is_verify "2" its
			// status becomes "verify_2".
			if(!TextUtils.isEmpty(verifyStatus)){
				JSONObject info_array = new JSONObject();
				info_array.put("time", WUtils.safeGetString(jo, "verify_time"));
				info_array.put("status", fixVerifyStatus(verifyStatus));
				info_array.put("remark", WUtils.safeGetString(jo, "verify_remark"));
				ApprovalInfo ai = new ApprovalInfo(info_array);
				process_list.add(ai);
			}
			
			String string = WUtils.safeGetString(jo, "delivery_status");
			// Status "3" adds only the shipment entries, while "1" adds the shipment entries and
			// then an arrival entry; any other value adds neither.
			if("3".equals(string)){//已发货
				buildDeliveryStatus();
			}else if("1".equals(string)){
				buildDeliveryStatus();
				buildArrivalStatus();
			}
		}
		
		/**
		 * Adds, for each delivery item, one apply entry when the item has an apply record, plus
		 * one delivery-person entry unless that record's status is "1" or unknown. Every entry
		 * uses the shipment time and the status "delivery_3".
		 */
		public void buildDeliveryStatus() throws JSONException{
			JSONObject jobjDelivery = new JSONObject();
			jobjDelivery.put("time", delivery_time);
			jobjDelivery.put("status", fixDeliveryStatus("3"));
			
			if(!WUtils.isCollectionEmpty(mDeliveryItem)){
				int count = mDeliveryItem.size();
				for(int i=0;i<count;i++){
					DeliveryItem deliveryItem = mDeliveryItem.get(i);
					ApprovalInfo ai = new ApprovalInfo(jobjDelivery);
					StringBuilder sb = new StringBuilder();
					IdAndName idn = null;
					// When the item was reassigned (new_name set), the apply entry is keyed to the
					// new user's id, otherwise to the original uid; its name is filled in below
					// only for apply statuses "1" to "3".
					if(!TextUtils.isEmpty(deliveryItem.new_name)){
						idn = new IdAndName(deliveryItem.new_uid,sb.toString());
					}else{
						idn = new IdAndName(deliveryItem.uid,sb.toString());
					}
					if(deliveryItem.mDeliveryApplyItem!=null){
						idn.mPropertys.put("pics", getJSONArrayByList(deliveryItem.mDeliveryApplyItem.apply_pic));
						idn.mPropertys.put("remark", deliveryItem.mDeliveryApplyItem.apply_remark);
						
						if(TextUtils.equals(deliveryItem.mDeliveryApplyItem.status,"1")){
							idn.setName(fixWoString(deliveryItem.name,deliveryItem.uid)+"  "+WUtils.getString(R.string.report_apply_delivery_apply)+"  "+WUtils.getString(R.string.report_order_verify_wait));
						}else if(TextUtils.equals(deliveryItem.mDeliveryApplyItem.status,"2")){
							idn.setName(fixWoString(deliveryItem.name,deliveryItem.uid)+"  "+WUtils.getString(R.string.report_apply_delivery_apply)+"  "+deliveryItem.mDeliveryApplyItem.approve_name+
									"  "+WUtils.getString(R.string.report_order_verify_pass));
						}else if(TextUtils.equals(deliveryItem.mDeliveryApplyItem.status,"3")){
							idn.setName(fixWoString(deliveryItem.name,deliveryItem.uid)+"  "+WUtils.getString(R.string.report_apply_delivery_apply)+"    "+deliveryItem.mDeliveryApplyItem.approve_name+
									"  "+WUtils.getString(R.string.report_order_verify_no_pass));
						}
						
						ai.user.add(idn);
						process_list.add(ai);
						
						// An approved ("2") or rejected ("3") application also yields a
						// delivery-person entry; it names the original person and, after a
						// reassignment, the new one.
						if(TextUtils.equals(deliveryItem.mDeliveryApplyItem.status,"2")){
							ApprovalInfo aiDelivery = new ApprovalInfo(jobjDelivery);
							sb.append(fixWoString(deliveryItem.name, deliveryItem.uid)+"  ");
							if(!TextUtils.isEmpty(deliveryItem.new_name)){
								sb.append(WUtils.getString(R.string.report_apply_delivery_modify));
								sb.append("  ");
								sb.append(fixWoString(deliveryItem.new_name,deliveryItem.new_uid)+"  ");
							}
							// This entry is keyed to the order-level delivery_id rather than to
							// the item's uid.
							idn = new IdAndName(delivery_id, sb.toString());
							aiDelivery.user.add(idn);
							process_list.add(aiDelivery);
						}else if(TextUtils.equals(deliveryItem.mDeliveryApplyItem.status,"3")){
							ApprovalInfo aiDelivery = new ApprovalInfo(jobjDelivery);
							sb.append(fixWoString(deliveryItem.name, deliveryItem.uid)+"  ");
							if(!TextUtils.isEmpty(deliveryItem.new_name)){
								sb.append(WUtils.getString(R.string.report_apply_delivery_modify));
								sb.append("  ");
								sb.append(fixWoString(deliveryItem.new_name,deliveryItem.new_uid)+"  ");
							}else{
								sb.append(WUtils.getString(R.string.report_order_delivery_status_3));
							}
							idn = new IdAndName(delivery_id, sb.toString());
							aiDelivery.user.add(idn);
							process_list.add(aiDelivery);
						}
					}else{
						// With no apply record the item yields only the delivery-person entry,
						// labelled with the delivery status text unless it was reassigned.
						ApprovalInfo aiDelivery = new ApprovalInfo(jobjDelivery);
						sb.append(fixWoString(deliveryItem.name, deliveryItem.uid)+"  ");
						if(!TextUtils.isEmpty(deliveryItem.new_name)){
							sb.append(WUtils.getString(R.string.report_apply_delivery_modify));
							sb.append("  ");
							sb.append(fixWoString(deliveryItem.new_name,deliveryItem.new_uid)+"  ");
						}else{
							sb.append(WUtils.getString(R.string.report_order_delivery_status_3));
						}
						idn = new IdAndName(delivery_id, sb.toString());
						aiDelivery.user.add(idn);
						process_list.add(aiDelivery);
					}
					
					// The phone number goes only on the last IdAndName built in the final loop
					// pass: the delivery-person entry when one was made, otherwise the apply
					// entry. The delivery_tel from the response is preferred over the cached vCard
					// phone.
					if(i==count-1){
						
						//优先使用接口返回的发货人信息
						if(TextUtils.isEmpty(delivery_tel)){
							UserDetail user = (UserDetail) VCardProvider.getInstance().getCache(idn.getId());
							if(user!=null){
								idn.mPropertys.put("tel", user.phone);
							}
						}else{
							idn.mPropertys.put("tel", delivery_tel);
						}
					}
				}
			}
		}
		
		/**
		 * An empty name yields "" even for the local user; otherwise the local user's name is
		 * replaced by the R.string.ning text.
		 */
		static String fixWoString(String str,String id){
			if(TextUtils.isEmpty(str)){
				return "";
			}
			return IMKernel.isLocalUser(id)?WUtils.getString(R.string.ning):str;
		}
		
		/**
		 * Null or empty input yields an empty JSONArray rather than null, so the "pics" property
		 * is always an array.
		 */
		static JSONArray  getJSONArrayByList(List<?> strs){
			JSONArray array = new JSONArray();
			if(strs==null||strs.isEmpty()){
				return array;
			}else{
				for(Object obj : strs){
					array.put(obj);
				}
			}
			return array;
		}
		
		/**
		 * Adds one arrival entry with status "delivery_1", keyed to delivery_id and carrying
		 * delivery_name and delivery_tel.
		 */
		public void buildArrivalStatus() throws JSONException{
			JSONObject jobjDelivery = new JSONObject();
			jobjDelivery.put("time", arrival_time);
			jobjDelivery.put("status", fixDeliveryStatus("1"));
			ApprovalInfo ai = new ApprovalInfo(jobjDelivery);
			IdAndName idn = new IdAndName(delivery_id, delivery_name);
			idn.mPropertys.put("tel", delivery_tel);
			ai.user.add(idn);
			process_list.add(ai);
		}
		
		@Override
		public boolean canModifyNextApprover() {
			// Only edit mode 2 allows the next approver to be changed.
			return editmode==2;
		}
	}
	
	static class DeliveryItem implements Serializable{
		
		private static final long serialVersionUID = 1L;
		
		public String uid;
		public String name;
		public String new_uid;
		public String new_name;
		
		public String time;
		public String tel;

		/**
		 * The apply record is read from the "apply_list" key; it stays null when missing, which
		 * sends buildDeliveryStatus down its no-application branch.
		 */
		@JsonAnnotation(jsonKey="apply_list",listItem=DeliveryApplyItem.class)
		public DeliveryApplyItem mDeliveryApplyItem;
	}
	
	static class DeliveryApplyItem implements Serializable{

		private static final long serialVersionUID = 1L;
		
		//申请状态：1 待审批，2 审批通过，3 审批不通过
		public String status;
		public String apply_remark;
		@JsonAnnotation(jsonKey="apply_pic",listItem=String.class)
		public List<String> apply_pic = new ArrayList<String>();
		public String apply_name;
		public String approve_name;
		public String time;
		
	}

	/**
	 * For is_verify "1" this returns "verify_1"; isVerify recognises it by the prefix alone.
	 */
	public static String fixVerifyStatus(String is_verify){
		return "verify_"+is_verify;
	}
	
	public static boolean isVerify(ApprovalInfo ai){
		return ai.status.startsWith("verify_");
	}
	
	public static String fixDeliveryStatus(String delivery_status){
		return "delivery_"+delivery_status;
	}
	
	public static boolean isDeliveryStatus(ApprovalInfo ai){
		return ai.status.startsWith("delivery_");
	}
	
	/**
	 * True only when the order is shipped (status "3") and the recorded delivery person is the
	 * local user.
	 */
	public boolean isSelfDelivery(){
		return "3".equals(delivery_status)&&IMKernel.isLocalUser(delivery_id);
	}
	
	public double getUnpayMoney(){
		// Unpaid amount is total minus paid, for example total_price "100.5" and pay_money "40"
		// give 60.5.
		return WUtils.safeParseDouble(total_price) - WUtils.safeParseDouble(pay_money);
	}
	
	/*------打印信息-------*/
	
	public static class PrintFields implements Serializable{

		public List<Fields> heading;
		public List<Fields> footer;

		/**
		 * The "print_fields" object must exist, because getJSONObject throws before the try;
		 * failures while parsing heading or footer are only printed and leave that list null.
		 */
		public PrintFields(JSONObject jb) throws JSONException {
			JSONObject printObject = jb.getJSONObject("print_fields");
			try {
				heading = JsonParseUtils.parseArrays(printObject,"heading",Fields.class);
				footer = JsonParseUtils.parseArrays(printObject,"footer",Fields.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * One label and value pair shown in the printed header or footer.
		 */
		public static class Fields implements Serializable{
			public String value;
			public String name;
		}
	}
}
