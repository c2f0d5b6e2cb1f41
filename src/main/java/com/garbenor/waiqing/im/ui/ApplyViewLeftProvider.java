package com.garbenor.waiqing.im.ui;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.im.XMessage;
import com.garbenor.im.ui.ChatActivity;
import com.garbenor.im.ui.messageviewprovider.CommonViewProvider;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.im.MessageApplyItem;
import com.garbenor.waiqing.im.WQMessageUtils;
import com.garbenor.waiqing.ui.approval.ApplyItem;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.HashMap;

import net.tsz.afinal.FinalActivity;

/**
 * Draws the apply cards of one message type that came from someone else: the type, the apply info,
 * the content and the status. The status follows the apply's detail, which the delegate asks for
 * once per apply and keeps; an apply found deleted shows as deleted.
 */
public class ApplyViewLeftProvider extends CommonViewProvider<ApplyViewHolder>{

	/** The status stored in a message whose apply was deleted. */
	private static final String Status_Delete = "100";

	protected int mMsgType;

	private ApplyViewUIDelegate mUIDelegate;

	public ApplyViewLeftProvider(int msgType, ApplyViewUIDelegate delegate) {
		mMsgType = msgType;
		mUIDelegate = delegate;
	}

	@Override
	public boolean acceptHandle(XMessage msg) {
		return !msg.isFromSelf() && msg.getType() == mMsgType;
	}

	@Override
	protected ApplyViewHolder onCreateViewHolder() {
		return new ApplyViewHolder();
	}

	@Override
	protected void onSetViewHolder(View convertView, ApplyViewHolder holder, XMessage msg) {
		super.onSetViewHolder(convertView, holder, msg);
		View view = SystemUtils.inflate(convertView.getContext(), R.layout.message_askleave);
		FinalActivity.initInjectedView(holder, view);
		setContentViewMatchParent(holder);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		holder.mContentView.addView(view, lp);
	}

	@Override
	protected void onSetContentViewBackground(ApplyViewHolder holder, XMessage msg) {
		holder.mContentView.setBackgroundResource(R.drawable.chat_form_green);
	}

	@Override
	protected void onUpdateView(ApplyViewHolder holder, XMessage msg) {
		MessageApplyItem item = WQMessageUtils.getMessageApplyItem(msg);
		if(item != null){
			holder.mTextViewType.setText(item.mTypeContent);
			if(Status_Delete.equals(item.mStatus)){
				setDeleteStatus(holder.mTextViewStatus);
			}else if(mUIDelegate.mMapDeleteIds.containsKey(item.getId())){
				setDeleteStatus(holder.mTextViewStatus);
				item.mStatus = Status_Delete;
				WQMessageUtils.setMessageApplyItem(msg, item);
				msg.updateDB();
			}else{
				item = handleMessageApplyItem(msg, item);
				mUIDelegate.onSetStatus(holder, item);
			}
			mUIDelegate.onSetInfo(holder, item);
		}
	}

	/**
	 * The kept detail's item when it is newer than the message's (setMessageApplyItem), else the
	 * message's; with none kept yet, the detail is asked for and the chat redrawn when it comes.
	 */
	public MessageApplyItem handleMessageApplyItem(XMessage msg, MessageApplyItem item){
		MessageApplyItem newItem = mUIDelegate.mMapIdToMessageApplyItem.get(item.getId());
		if(newItem == null){
			if(!TextUtils.isEmpty(mUIDelegate.mDetailEventCode)){
				mUIDelegate.requestGetDetail(mUIDelegate.mDetailEventCode, item.getId());
			}
		}else{
			item = setMessageApplyItem(msg, item, newItem);
		}
		return item;
	}

	/**
	 * Takes newApplyItem when it supersedes the message's item, and stores it in the message.
	 */
	public MessageApplyItem setMessageApplyItem(XMessage message, MessageApplyItem applyItem,
			MessageApplyItem newApplyItem){
		if(applyItem.needUpdate(newApplyItem)){
			WQMessageUtils.setMessageApplyItem(message, newApplyItem);
			message.updateDB();
			return newApplyItem;
		}
		return applyItem;
	}

	public void setDeleteStatus(TextView tv){
		SystemUtils.setTextColorResId(tv, R.color.gray);
		tv.setText(R.string.message_apply_deleted);
		tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	}

	/**
	 * What an apply event (detail, delete, modify, approve) says of an apply: deleted (its id), or
	 * its new card.
	 */
	public static interface ApplyEventHandler{
		public String isDelete(Event event, BaseActivity activity);

		public MessageApplyItem onCreateMessageApplyItem(Event event, BaseActivity activity);
	}

	/**
	 * A detail that fails with the server's delete error names a deleted apply (the event's id);
	 * a good one gives the card made by the handler it wraps.
	 */
	public static class DetailApplyEventHandler implements ApplyEventHandler{

		private final ApplyEventHandler mCreator;

		public DetailApplyEventHandler(ApplyEventHandler creator) {
			mCreator = creator;
		}

		@Override
		public String isDelete(Event event, BaseActivity activity) {
			if(!event.isSuccess() && WUtils.isDeleteError(event.getFailException())){
				return event.findParam(String.class);
			}
			return null;
		}

		@Override
		public MessageApplyItem onCreateMessageApplyItem(Event event, BaseActivity activity) {
			return mCreator.onCreateMessageApplyItem(event, activity);
		}
	}

	/**
	 * A good delete names the deleted apply (the event's id).
	 */
	public static class DeleteApplyEventHandler implements ApplyEventHandler{

		@Override
		public String isDelete(Event event, BaseActivity activity) {
			if(event.isSuccess()){
				return event.findParam(String.class);
			}
			return null;
		}

		@Override
		public MessageApplyItem onCreateMessageApplyItem(Event event, BaseActivity activity) {
			return null;
		}
	}

	/**
	 * The card of the apply (ApplyItem) that a good event returns.
	 */
	public static class SimpleMessageApplyItemDetailApplyEventHandler implements ApplyEventHandler{

		@Override
		public String isDelete(Event event, BaseActivity activity) {
			return null;
		}

		@Override
		public MessageApplyItem onCreateMessageApplyItem(Event event, BaseActivity activity) {
			if(event.isSuccess()){
				ApplyItem applyItem = event.findReturnParam(ApplyItem.class);
				if(applyItem != null){
					MessageApplyItem item = new MessageApplyItem(applyItem.getId(), applyItem.status,
							applyItem.uname, applyItem.getApplyInfo(), applyItem.getTypeContent(), applyItem.explain);
					item.mMeApproved = applyItem.isMeApproved();
					return item;
				}
			}
			return null;
		}
	}

	/**
	 * Shared by the left and right providers of a type in one chat: the apply event handlers (by
	 * event code, each listened to by the chat screen), the cards of the details that came and the
	 * ids of the applies found deleted.
	 */
	public static class ApplyViewUIDelegate implements BaseActivity.ActivityEventHandler{

		protected ChatActivity mChatActivity;
		protected String mFunId;
		private HashMap<String, String> mMapDeleteIds = new HashMap<String, String>();
		private HashMap<String, MessageApplyItem> mMapIdToMessageApplyItem = new HashMap<String, MessageApplyItem>();
		private HashMap<String, ApplyEventHandler> mMapCodeToApplyEventHandler = new HashMap<String, ApplyEventHandler>();
		private String mDetailEventCode;

		public ApplyViewUIDelegate(ChatActivity activity, String funId) {
			mChatActivity = activity;
			mFunId = funId;
		}

		public ApplyViewUIDelegate setDetailEventCode(String code){
			mDetailEventCode = code;
			return this;
		}

		/**
		 * The chat screen listens to the code's events and hands their ends to this delegate (a code
		 * given again takes the later handler); a function without such an event gives an empty
		 * code, which is left out.
		 */
		public ApplyViewUIDelegate addApplyEventHandler(String code, ApplyEventHandler handler){
			if(!TextUtils.isEmpty(code) && mMapCodeToApplyEventHandler.put(code, handler) == null){
				mChatActivity.registerActivityEventHandlerEx(code, this);
			}
			return this;
		}

		@Override
		public void onHandleEventEnd(Event event, BaseActivity activity) {
			ApplyEventHandler eventHandler = mMapCodeToApplyEventHandler.get(event.getStringCode());
			if(eventHandler == null){
				return;
			}
			String deleteId = eventHandler.isDelete(event, activity);
			if(TextUtils.isEmpty(deleteId)){
				MessageApplyItem item = eventHandler.onCreateMessageApplyItem(event, activity);
				if(item != null){
					// Newer than the card stored in the message.
					item.mUpdateTime = XApplication.getFixSystemTime();
					mMapIdToMessageApplyItem.put(item.getId(), item);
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

		public void requestGetDetail(String code, String id){
			AndroidEventManager.getInstance().pushEventCheckRunning(code, id);
		}

		public void onSetStatus(ApplyViewHolder holder, MessageApplyItem item){
			holder.mTextViewStatus.setText(null);
			holder.mTextViewStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}

		public void onSetInfo(ApplyViewHolder holder, MessageApplyItem item){
			holder.mTextViewApplyInfo.setText(item.mApplyInfo);
			holder.mTextViewContent.setText(item.mContent);
		}
	}
}
