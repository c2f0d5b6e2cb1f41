/*
 * Shows incoming verification messages of one configured type as chat rows and keeps each row's
 * status in step with detail events from the server. The provider claims messages from other users
 * of its type and inflates the row layout into the holder. On each update it picks one of three
 * states: deleted, merged with a cached detail item, or waiting while a detail request is sent.
 * The nested delegate holds the state shared across rows: fetched items by id, deleted ids, and a
 * handler for each event code. When an event finishes it stores the result and asks the chat
 * activity to redraw, so rows are updated again with the new caches.
 */
package com.garbenor.waiqing.ui.clientmanage.im;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.im.IMKernel;
import com.garbenor.im.XMessage;
import com.garbenor.im.ui.ChatActivity;
import com.garbenor.im.ui.messageviewprovider.CommonViewProvider;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.HashMap;

import net.tsz.afinal.FinalActivity;

public class DoVerifyViewLeftProvider extends CommonViewProvider<DoVerifyViewHolder> {

	/**
	 * Message type this provider claims, compared with XMessage.getType in acceptHandle.
	 */
	protected int mMsgType;
	
	private DoVerifyViewUIDelegate mUIDelegate;
	/**
	 * Status written onto an item once it is known deleted and saved to the database, so later
	 * updates take the first branch of onUpdateView and do no lookup.
	 */
	private static final String Status_Delete = "100";
	
	public DoVerifyViewLeftProvider(int msgType, DoVerifyViewUIDelegate delegate) {
		mMsgType = msgType;
		mUIDelegate = delegate;
	}
	
	@Override
	public boolean acceptHandle(XMessage msg) {
		return !msg.isFromSelf() && msg.getType() == mMsgType;
	}

	@Override
	protected DoVerifyViewHolder onCreateViewHolder() {
		return new DoVerifyViewHolder();
	}

	@Override
	protected void onSetViewHolder(View convertView, DoVerifyViewHolder holder,
			XMessage msg) {
		super.onSetViewHolder(convertView, holder, msg);
		
		// The row layout is inflated each time a holder is set up, and its views are bound into
		// the holder's fields by injection before it is added full width and centered.
		View view = SystemUtils.inflate(convertView.getContext(),R.layout.message_askleave);
		FinalActivity.initInjectedView(holder, view);
		setContentViewMatchParent(holder);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.CENTER);
		holder.mContentView.addView(view, lp);
	}

	@Override
	protected void onSetContentViewBackground(DoVerifyViewHolder holder,
			XMessage message) {
		holder.mContentView.setBackgroundResource(R.drawable.chat_form_green);
	}

	@Override
	protected void onUpdateView(DoVerifyViewHolder holder, XMessage msg) {
		// The ext object is cast to a DoVerityItem; when it is null the row is left as it is.
		DoVerityItem item = (DoVerityItem) msg.getExtObj();
		if(item != null){
			setTitle(holder.mTextViewType);
			// Checks run in order: already saved as deleted; deleted since the last draw according
			// to the delegate, which is then saved with status "100" so the first check catches it
			// next time; otherwise merged with any cached detail and given its status text.
			if(Status_Delete.equals(item.getStatus())){
				setDeleteStatus(holder.mTextViewStatus);
			}else if(mUIDelegate.mMapDeleteIds.containsKey(item.getId())){
				setDeleteStatus(holder.mTextViewStatus);
				item.setStatus(Status_Delete);
				msg.setExtObj(item);
				msg.updateDB();
			}else{	
				item = handleMessageApplyItem(msg,item);
				mUIDelegate.onSetStatus(holder, item);
			}	
			// The client name is shown in all three branches.
			mUIDelegate.onSetInfo(holder, item);
		}
	}
	
	/**
	 * On a cache miss it returns the item unchanged and sends a detail request, but only if a
	 * detail event code was set; the reply fills the cache and brings a redraw. On a hit it defers
	 * to setMessageApplyItem.
	 */
	public  DoVerityItem handleMessageApplyItem(XMessage msg,DoVerityItem item){
		DoVerityItem messageItem = mUIDelegate.mMapIdTypeToMessageDoVerityItem.get(item.getId());
		if(messageItem == null){
			if(! TextUtils.isEmpty(mUIDelegate.mDetailEventCode)){
				mUIDelegate.requestGetDetail(mUIDelegate.mDetailEventCode, item.getId());
			}				
		}else{
			item = setMessageApplyItem(msg,item,messageItem);
		}
		return item;	
		
	}
	
	/**
	 * The cached item replaces the message's item and is saved only when needUpdate reports a
	 * change; otherwise the message is not written.
	 */
	public DoVerityItem setMessageApplyItem(XMessage msg,DoVerityItem item,DoVerityItem messageItem){
		if(item.needUpdate(messageItem)){
			item = messageItem;
			msg.setExtObj(item);
			msg.updateDB();
		}
		
		return item;
	}
	
	public void setTitle(TextView tv){
		tv.setText(com.garbenor.waiqing.ui.common_module.R.string.clientmanage_verify_title);
	}


	
	/**
	 * Grey "deleted" text; the compound drawables are cleared so no status icon set by onSetStatus
	 * stays next to it.
	 */
	public void setDeleteStatus(TextView tv){
		SystemUtils.setTextColorResId(tv, R.color.gray);
		tv.setText(R.string.message_apply_deleted);
		tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		
	}
	
	/**
	 * Handler for detail events. A failed event with a delete error reports the event's String
	 * parameter as the deleted id; a successful one returns its DoVerityItem result.
	 */
	public static class DetailDoVerifyEventHandler implements DoVerifyEventHandler{

		@Override
		public String isDelete(Event event, BaseActivity activity) {
			if(!event.isSuccess() && WUtils.isDeleteError(event.getFailException())){
				return event.findParam(String.class);
			}
			return null;
		}

		@Override
		public DoVerityItem onCreateMessageApplyItem(Event event, BaseActivity activity) {
			if(event.isSuccess()){
				return event.findReturnParam(DoVerityItem.class);
			}
			return null;
		}
	}
	
	public static class DoVerifyViewUIDelegate implements BaseActivity.ActivityEventHandler{
		
		private ChatActivity mChatActivity;
		/**
		 * Used as a set of deleted ids: each key maps to itself.
		 */
		private HashMap<String,String> mMapDeleteIds = new HashMap<String, String>();
		/**
		 * Fetched detail items keyed by item id, replaced on each successful detail event.
		 */
		private HashMap<String,DoVerityItem> mMapIdTypeToMessageDoVerityItem = new HashMap<String, DoVerityItem>();		
		private HashMap<String,DoVerifyEventHandler> mMapCodeToApplyEventHandler = new HashMap<String, DoVerifyEventHandler>();
		private String mDetailEventCode;	
		
		public DoVerifyViewUIDelegate(ChatActivity activity) {
			mChatActivity = activity;
		}
		
		public DoVerifyViewUIDelegate setDetailEventCode(String code){
			mDetailEventCode = code;
			return this;
		}
		
		/**
		 * Stores the handler for the code, has the activity listen for that code and send its
		 * finished events to this delegate, and returns this for chaining.
		 */
		public DoVerifyViewUIDelegate addApplyEventHandler(String code, DoVerifyEventHandler handler){
			mMapCodeToApplyEventHandler.put(code, handler);
			mChatActivity.addAndManageEventListener(code, false);
			mChatActivity.registerActivityEventHandler(code, this);
			return this;
		}		
		
		@Override
		public void onHandleEventEnd(Event event, BaseActivity activity) {
			DoVerifyEventHandler eventHandler = mMapCodeToApplyEventHandler.get(event.getStringCode());
			String deleteId = eventHandler.isDelete(event, activity);
			// An empty delete id means the item still exists; a non-null result is then stamped
			// with the fixed system time and cached under the id given as the event's first
			// parameter.
			if(TextUtils.isEmpty(deleteId)){
				DoVerityItem doVItem = eventHandler.onCreateMessageApplyItem(event, activity);
				if(doVItem != null){
					doVItem.mUpdateTime = XApplication.getFixSystemTime();
					// requestGetDetail sends the item id as the only parameter, so index 0 is the
					// id the request was made for.
					doVItem.setId((String) event.getParamAtIndex(0));
					mMapIdTypeToMessageDoVerityItem.put(doVItem.getId(), doVItem);	
					redraw(activity);
				}	
			}else{
				mMapDeleteIds.put(deleteId, deleteId);
				redraw(activity);
			}
		}	
		
		public void redraw(BaseActivity activity){
			((ChatActivity)activity).redrawMessage(null);
		}
		
		public void requestGetDetail(String code,String mId){
			// The item id is the only parameter; onHandleEventEnd reads it back at index 0.
			AndroidEventManager.getInstance().pushEventCheckRunning(code, new Object[]{mId});
		}
		
		/**
		 * Status "2" shows passed in green, "3" refused in orange, and "1" pending in blue, with
		 * separate text for when the reviewer uid is the local user. Any other status leaves the
		 * text view as it was. Example: status "1" with a uid other than the local user shows the
		 * waiting text with the reviewer's name.
		 */
		public void onSetStatus(DoVerifyViewHolder holder, DoVerityItem item){
			TextView tv = holder.mTextViewStatus;
			if("2".equals(item.getStatus())){
				tv.setText(R.string.approval_passed);
				tv.setCompoundDrawablePadding(WUtils.dipToPixel(2));
				tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.approval_icon_passed, 0, 0, 0);
				SystemUtils.setTextColorResId(tv, R.color.green);
			}else if("3".equals(item.getStatus())){
				tv.setText(R.string.approval_refuse);
				tv.setCompoundDrawablePadding(WUtils.dipToPixel(2));
				tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.approval_icon_fail, 0, 0, 0);
				SystemUtils.setTextColorResId(tv, R.color.orange);
			}else if("1".equals(item.getStatus())){
				if(!item.getUid().equals(IMKernel.getLocalUser())){
					tv.setText(WUtils.getString(
							com.garbenor.waiqing.ui.common_module.R.string.clientmanage_review_status_waiting,
							item.getUname()));
					tv.setCompoundDrawablePadding(WUtils.dipToPixel(2));
					tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.approval_icon_question, 0, 0, 0);
					SystemUtils.setTextColorResId(tv, R.color.blue);
				}else{
					tv.setText(com.garbenor.waiqing.ui.common_module.R.string.clientmanage_review_status_waiting_self);
					tv.setCompoundDrawablePadding(WUtils.dipToPixel(2));
					tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.approval_icon_question, 0, 0, 0);
					SystemUtils.setTextColorResId(tv, R.color.blue);
				}

			}
		}

		
		
		
		public void onSetInfo(DoVerifyViewHolder holder, DoVerityItem item){
			holder.mTextViewApplyInfo.setText(item.getCliName());
		}
	}
	
	/**
	 * Strategy per event code: a non-empty id from isDelete marks that item deleted; otherwise
	 * onCreateMessageApplyItem gives the item to cache, or null to ignore the event.
	 */
	public interface DoVerifyEventHandler{
		String isDelete(Event event, BaseActivity activity);
		DoVerityItem onCreateMessageApplyItem(Event event, BaseActivity activity);
		
	}

}
