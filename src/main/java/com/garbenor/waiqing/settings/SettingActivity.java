/*
 * Builds the settings screen as one sectioned list. From top to bottom it holds a spacer, the
 * local user's header row, an info item for message notifications and one for "about", an optional
 * feedback section, an update item showing the current version, a spacer and a logout bar. Clicks
 * are routed by the row's item object: the strings "head" and "LoginOut" come from the two inner
 * adapters, and info items are matched by their text resource id. The occupation line is filled
 * from the local user's card at creation and again whenever a user-detail HTTP event for that user
 * succeeds. Registered LoginOutBtnPlugin plugins may override the logout button text and the
 * confirm message.
 */
package com.garbenor.waiqing.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.BlankAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.XApplication;
import com.garbenor.im.IMKernel;
import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.LoginActivity;
import com.garbenor.waiqing.activity.PullToRefreshTabButtonActivity;
import com.garbenor.waiqing.activity.main.FeedBackActivityPlugin;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.model.UserDetail;
import com.garbenor.waiqing_core.R;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class SettingActivity extends PullToRefreshTabButtonActivity{
	
	/**
	 * Read only in onCreateAdapter, so it must be set before the list's adapter is built for the
	 * feedback section to appear.
	 */
	public static boolean ShowFeedback;
	
	/**
	 * Item id of the single header row; the logout row uses 21335.
	 */
	private static final int USER_INFO_ITEM_ID = 21334;
	
	SectionAdapter mSectionAdapter;
	
	/**
	 * These three fields are injected from the header row's layout when UserInfoAdapter is
	 * constructed in onCreateAdapter, so they stay null until then.
	 */
	@ViewInject(idString="userAdavar")
	ImageView mImageViewUserAvatar;
	@ViewInject(idString="tvName")
	TextView mTextViewName;
	@ViewInject(idString="tvOccupation")
	TextView mTextViewOccupation;
	
	/**
	 * Text resource ids that tag the info items; onCreateAdapter adds items with them and
	 * onInfoItemClicked compares against them, so they must be assigned before either runs.
	 */
	private int mInfoItemMessageNotifyId;
	private int mInfoItemAboutId;
	private int mInfoItemCheckUpdateId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The settings list is not pull-refreshable.
		disableRefresh();
		
		// Shows whatever card is loaded for the local user right away; updateUI ignores a null
		// result, and a later HTTP_GetUserDetail event can replace the text.
		UserDetail ud = (UserDetail) VCardProvider.getInstance().loadVCard(IMKernel.getLocalUser(), false);
		updateUI(ud);
		VCardProvider.getInstance().setAvatar(mImageViewUserAvatar, IMKernel.getLocalUser());
		VCardProvider.getInstance().setName(mTextViewName, IMKernel.getLocalUser());
		// Subscribes to user-detail results so that onEventRunEnd can refresh the occupation line.
		addAndManageEventListener(WQEventCode.HTTP_GetUserDetail);
		
		findViewById(R.id.prlv).setBackgroundColor(getResources().getColor(R.color.bg_setting_color));
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		
		ba.mTitleTextStringId = R.string.setting;
		mInfoItemMessageNotifyId = R.string.setting_new_message_notify;
		mInfoItemAboutId = R.string.setting_about;
		mInfoItemCheckUpdateId = R.string.setting_check_update;
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		mSectionAdapter = new SectionAdapter();
		// Each BlankAdapter is a spacer row whose height is converted from dp to pixels (14 dp
		// here, 30 dp before the logout bar).
		mSectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 14)));
		mSectionAdapter.addSection(new UserInfoAdapter(this));
		
		InfoItemAdapter infoAdapter = new InfoItemAdapter();
		infoAdapter.addItem(mInfoItemMessageNotifyId);
		mSectionAdapter.addSection(infoAdapter);
		
		infoAdapter = new InfoItemAdapter();
		infoAdapter.addItem(mInfoItemAboutId);
		mSectionAdapter.addSection(infoAdapter);
		// The feedback section adds its own 14 dp spacer. Its InfoItemAdapter is passed to
		// FeedBackActivityPlugin with no items added here.
		if(ShowFeedback){
			infoAdapter = new InfoItemAdapter();
			mSectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 14)));
			registerPlugin(new FeedBackActivityPlugin(infoAdapter,false));
			mSectionAdapter.addSection(infoAdapter);
		}
		infoAdapter = new InfoItemAdapter();
		// The update row's extra text is the "current version" string followed directly by the
		// app's version name.
		String showString = XApplication.getApplication().getString(R.string.update_cur_version) + SystemUtils.getVersionName(this);
		infoAdapter.addItem(mInfoItemCheckUpdateId,showString, true);
		mSectionAdapter.addSection(infoAdapter);
		
		mSectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 30)));
		mSectionAdapter.addSection(new LoginOutAdapter(this));
		
		return mSectionAdapter;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		// Rows are identified by the Object that their adapter's getItem returns: "head" opens the
		// profile editor, and "LoginOut" asks for confirmation.
		if("head".equals(item)){
			SystemUtils.launchActivity(this, SettingUserInfoActivity.class);
		}else if("LoginOut".equals(item)){
			String msg = null;
			// The first plugin that returns a non-empty message wins. If none does, or none is
			// registered, the default string resource is used.
			for(LoginOutBtnPlugin p : getPlugins(LoginOutBtnPlugin.class)){
				msg = p.getDialogMsg();
				if(!TextUtils.isEmpty(msg)){
					break;
				}
			}
			if(TextUtils.isEmpty(msg)){
				msg = getString(R.string.setting_login_out_dialog_msg);
			}
			showYesNoDialog(R.string.ok, R.string.cancel, msg, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the positive button acts. It logs out, fires LoginActivityLaunched, and
					// then opens the login screen, in that order.
					if(which == DialogInterface.BUTTON_POSITIVE){
						WQApplication.logout();
						mEventManager.runEvent(EventCode.LoginActivityLaunched);
						SystemUtils.launchActivity(SettingActivity.this, LoginActivity.class);
					}
				}
			});
		}
	}
	
	@Override
	protected void onInfoItemClicked(InfoItemAdapter.InfoItem item, View view) {
		super.onInfoItemClicked(item, view);
		// Info items are told apart by the text resource id they were created with, not by their
		// position.
		if(item.equalTextId(mInfoItemCheckUpdateId)){
			// Resets the download helper's background flag before a check that is started from
			// this screen.
			DownloadHelper.setRunningBackground(false);
			new CheckUpdate(this).check(true);
		}else if(item.equalTextId(mInfoItemAboutId)){
			SystemUtils.launchActivity(this, SettingAboutActivity.class);
		}else if(item.equalTextId(mInfoItemMessageNotifyId)){
			SystemUtils.launchActivity(this, SettingNewMessageNotifyActivity.class);
		}
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		if(code == WQEventCode.HTTP_GetUserDetail){
			// The event's first parameter must equal the local user, so details fetched for any
			// other user never overwrite this screen.
			if(event.isSuccess() && 
					IMKernel.getLocalUser().equals(event.getParamAtIndex(0))){
				updateUI(event.findReturnParam(UserDetail.class));
			}
		}
	}
	
	/**
	 * Only the occupation text changes here; a null detail leaves the current text as it is.
	 */
	protected void updateUI(UserDetail ud){
		if(ud != null){
			mTextViewOccupation.setText(ud.getInfo());
		}
	}
	
	/**
	 * A single header row that is inflated once and returned for every getView call. Its item is
	 * "head", and the convert view passed in is ignored.
	 */
	static class UserInfoAdapter extends BaseAdapter{

		View mConvertView;
		public UserInfoAdapter(Context context){
			mConvertView = SystemUtils.inflate(context, R.layout.setting_adapter_user_info);
			// Injects the row's views into the activity's @ViewInject fields, because the context
			// passed in is the activity itself.
			FinalActivity.initInjectedView(context, mConvertView);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return mConvertView;
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return "head";
		}

		@Override
		public long getItemId(int position) {
			return USER_INFO_ITEM_ID;
		}
		
	}
	
	/**
	 * Lets a plugin replace the logout button's text and the confirm message; an empty or null
	 * return falls back to the defaults.
	 */
	public interface LoginOutBtnPlugin extends ActivityBasePlugin{
		public String getBtnText();
		public String getDialogMsg();
	}
	
	/**
	 * Not static, because it calls the enclosing activity's getPlugins. Like UserInfoAdapter, it
	 * holds one fixed row, and its item is "LoginOut".
	 */
	class LoginOutAdapter extends BaseAdapter{
		
		View mConvertView;
		
		public LoginOutAdapter(Context context) {
			mConvertView = SystemUtils.inflate(context, R.layout.setting_adapter_login_out_bar);
			String text = null;
			// The first plugin with non-empty button text sets the label; otherwise the layout's
			// own text stays.
			for(LoginOutBtnPlugin p : getPlugins(LoginOutBtnPlugin.class)){
				text = p.getBtnText();
				if(!TextUtils.isEmpty(text)){
					break;
				}
			}
			if(!TextUtils.isEmpty(text)){
				TextView tv = (TextView)mConvertView.findViewById(R.id.btn);
				tv.setText(text);
			}
			FinalActivity.initInjectedView(context, mConvertView);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return mConvertView;
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return "LoginOut";
		}

		@Override
		public long getItemId(int position) {
			return 21335;
		}
	}
}
