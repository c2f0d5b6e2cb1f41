/*
 * Abstract chat settings screen; subclasses supply the chat's source type. It reads the chat id
 * and name from the intent and reacts to info item taps. These toggle new-message notifications
 * locally and on the server, confirm and then clear or sync the chat record, or open the complaint
 * flow with the chat as the report target. A successful record sync ends with a toast.
 */
package com.garbenor.waiqing.im.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.adapter.HideableAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.http.HttpMapValueBuilder;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.im.MessageNotifyManager;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ActivityValueTransfer;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.activity.PullToRefreshTabButtonActivity;
import com.garbenor.waiqing.activity.fun.FieldsBaseActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing_core.R;

public abstract class ChatInfoActivity extends PullToRefreshTabButtonActivity {
	
    protected String mId;
    protected String mName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    // Read before super.onCreate so they are set for any setup the base class runs.
	    mId = getIntent().getStringExtra("id");
	    mName = getIntent().getStringExtra("name");
		super.onCreate(savedInstanceState);
		disableRefresh();
		 mEventManager.registerEventRunner(URLUtils.SetAvoidDisturb, new SimpleRunner(URLUtils.SetAvoidDisturb));
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mTitleTextStringId = R.string.chatinfo;
	}
	
	@Override
	protected void onInfoItemChildViewClicked(InfoItem infoItem, int pos,
			View childView) {
		onInfoItemClicked(infoItem, childView);
	}
	
	public void addComplaintInfoItem(SectionAdapter adapter){
		InfoItemAdapter newMsgAdapter = new InfoItemAdapter();
		newMsgAdapter.addItem(R.string.chatinfo_complaint);
		adapter.addSection(newMsgAdapter);
	}
	
	public InfoItem buildNewMsgNotifyInfoItem(){
		// The switch icon shows the current notify setting for this chat id.
		return buildArrowResId(InfoItem.build(R.string.chatinfo_new_msg_notify), MessageNotifyManager.getInstance().isNotify(mId))
				.childViewClickHandler(new FieldsBaseActivity.InfoItemChildViewClickHandler() {
					@Override
					public void onHandleChildViewClicked(InfoItem infoItem, int pos,
							View childView) {
						onInfoItemClicked(infoItem, childView);
					}
				});
	}
	
	/**
	 * true maps to gen_switch_off and false to gen_switch_on; the click handler passes the new
	 * value with this same mapping.
	 */
	public InfoItem buildArrowResId(InfoItem ii,boolean isNotify){
		ii.arrowResId(isNotify ? R.drawable.gen_switch_off : R.drawable.gen_switch_on);
		return ii;
	}
	
	@Override
	protected void onInfoItemClicked(InfoItem infoItem, View childView) {
		super.onInfoItemClicked(infoItem, childView);
		if(infoItem.equalTextId(R.string.chatinfo_new_msg_notify)){
			// Flips the local setting first, then updates the switch icon and tells the server.
			boolean isNotify = !MessageNotifyManager.getInstance().isNotify(mId);
			MessageNotifyManager.getInstance().setNotify(mId, isNotify);
			buildArrowResId(infoItem, isNotify);
			int type = 1;
			// Maps the from type to the request type: 1 stays 1, 2 becomes 3 and 3 becomes 2; any
			// other value keeps 1.
			switch (getFromType()) {
			case 1:
				type = 1;
				break;
			case 2:
				type = 3;
				break;
			case 3:
				type = 2;
				break;

			default:
				break;
			}
			// operation_type is 0 when notifications are now on and 1 when off; no progress
			// indicator is shown.
			pushEventNoProgress(URLUtils.SetAvoidDisturb, 
					new HttpMapValueBuilder().put("type", String.valueOf(type)).put("data_id", mId).put("operation_type", isNotify ? "0" : "1").build());
			// Redraws the rows so the new switch icon appears.
			invalidateViews();
		}else if(infoItem.equalTextId(R.string.chatinfo_clear_record)){
			showYesNoDialog(R.string.chatinfo_dialog_msg_clear_record, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Messages are deleted only when the positive button is pressed.
					if(which == DialogInterface.BUTTON_POSITIVE){
						pushEvent(EventCode.DB_DeleteMessage, mId);
					}
				}
			});
		}else if(infoItem.equalTextId(R.string.chatinfo_sync_chatrecord)){
			showYesNoDialog(R.string.chatinfo_dialog_msg_sync_chat, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which == DialogInterface.BUTTON_POSITIVE){
						pushEvent(EventCode.HTTP_GetChatRecord,mId,getFromType());
					}
				}
			});
		}else if(infoItem.equalTextId(R.string.chatinfo_complaint)){
			Intent complaint = new Intent(this, ChatComplaintReasonActivity.class);
			DataContext dataContext = new DataContext(mId, mName);
			// Both values travel through the reason screen to the form: report_type is 1 for from
			// type 1 and 2 otherwise, and the chat is the target.
			ActivityValueTransfer.addContinueTransValue(complaint, "report_type", isFromType(1) ? "1" : "2");
			ActivityValueTransfer.addContinueTransValue(complaint, "report_uid", dataContext);
			startActivity(complaint);
		}
	}
	
	public boolean isFromType(int fromType){
		return getFromType() == fromType;
	}
	
	protected abstract int getFromType();
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		// Only a successful chat record fetch shows a toast.
		if(event.getEventCode() == EventCode.HTTP_GetChatRecord && event.isSuccess()){
			mToastManager.show(R.string.chatinfo_sycn_success);
		}
	}
	
	/**
	 * Single text row used as a section label, for example above the complaint reasons.
	 */
	protected static class TextAdapter extends HideableAdapter{
		
		private int mTextId;

		public TextAdapter(int textId) {
			this.mTextId = textId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// The text is set only when the view is created; a recycled view is returned as it is.
			if(convertView == null){
				TextView tv = new TextView(parent.getContext());
				view = tv;
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				SystemUtils.setTextColorResId(tv, R.color.gray);
    			int padding = SystemUtils.dipToPixel(parent.getContext(), 10);
    			int top = SystemUtils.dipToPixel(parent.getContext(), 12);
				tv.setPadding(padding, top, 0, 0);
				tv.setText(mTextId);
			}else{
				view = convertView;
			}
			return view;
		}

	}
}
