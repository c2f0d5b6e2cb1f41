/*
 * Shows users and departments with their client-visit counts, on top of the base user-look screen.
 * onCreate listens for the visit-list event and registers a GetRunner for the branch event. The
 * runner parses each reply both as ClientVisitUser rows and as a ClientVisitSetup, which it adds
 * to the event; onHandleSetUpInfo expects that setup type and writes its totals into the
 * CountAdapter header. ClientVisitUserAdapter draws each row. UserViewHolder and mMaxIdLoader mark
 * rows whose star_max_id is not yet read, and updateReadInfo copies that id into the stored read
 * state.
 */
package com.garbenor.waiqing.ui.clientvisit;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.adapter.HideableAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.ui.ReadInfo;
import com.garbenor.waiqing.adapter.BaseUserAdapter;
import com.garbenor.waiqing.activity.BaseUserLookActivity;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;
import com.garbenor.waiqing.activity.BaseUserSetupActivity;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

public class ClientVisitUserActivity extends BaseUserLookActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addAndManageEventListener(ClientVisitUtils.getUrlProvider(WUtils.getFunId(this)).ClientVisitList);
		mEventManager.registerEventRunner(getExcuteEventCode(),
				new GetRunner(ClientVisitUtils.getUrlProvider(WUtils.getFunId(this)).ClientVisitBranch));
	}
	
	public static class GetRunner extends BaseUserMultiLevelActivity.SimpleMultiLevelHttpRunner{

		public GetRunner(String eventcode) {
			super(eventcode, ClientVisitUser.class);
		}
		
		@Override
		protected boolean onHandleReturnParam(Event event, JSONObject jsonObject) throws Exception {
			boolean result = super.onHandleReturnParam(event, jsonObject);
			ClientVisitSetup setup = JsonParseUtils.parseAll(jsonObject, new ClientVisitSetup());
			event.addReturnParam(setup);
			return result;
		}
	}
	
	@Override
	protected String onGetExcuteEventCode() {
		// This must match the code the runner was registered under in onCreate, because
		// onEventRunEnd compares against this value to tell branch replies from list replies.
		return ClientVisitUtils.getUrlProvider(WUtils.getFunId(this)).ClientVisitBranch;
	}
	
	@Override
	protected HideableAdapter onCreateCountAdapter() {
		// Every position of this adapter gets the same inflated view, which holds the statistic
		// header.
		CountAdapter ca = new CountAdapter(this);
		ca.hideArrow();
		return ca;
	}
	
	@Override
	protected SetupAdapter onCreateSetupAdapter() {
		return new SetupAdapter(this,R.string.clientvisit_setup_tip);
	}

	@Override
	public Class<? extends Activity> getSetupActivity() {
		return ClientVisitSetupActivity.class;
	}
	
	@Override
	protected BaseUserAdapter onCreateUserAdapter() {
		return new ClientVisitUserAdapter();
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if(event.isEventCode(ClientVisitUtils.getUrlProvider(WUtils.getFunId(this)).ClientVisitList)){
			handleListEvent(event);
		}else if(event.isEventCode(onGetExcuteEventCode())){
			if(event.isSuccess()){
				BaseUserSetupActivity.SetupInfo info = event.findReturnParam(BaseUserSetupActivity.SetupInfo.class);
				if(info != null){
					// The tab state is only touched when the first event parameter is null or
					// empty, which TextUtils.isEmpty treats alike; that parameter must be a String
					// or null for the cast. If setup users exist, every tab is enabled; otherwise
					// only the analysis tab is disabled.
					if(TextUtils.isEmpty((String)event.getParamAtIndex(0))){
						if(info.getSetupUsers().size() > 0){
							getTabButtonAdapter().setAllEnable(true);
						}else{
							getTabButtonAdapter().setEnableItem(R.string.clientvisit_analysis, false);
						}
					}
				}
			}
		}
	}
	
	@Override
	protected void onInitSetupTipView(View v) {
		super.onInitSetupTipView(v);
		ClientVisitUtils.initSetupTipView(v);
	}
	
	@Override
	protected void onHandleSetUpInfo(BaseUserSetupActivity.SetupInfo info) {
		super.onHandleSetUpInfo(info);
		// The cast assumes the info is the ClientVisitSetup attached by GetRunner. The count
		// header is updated only if it has been created.
		ClientVisitSetup cvs = (ClientVisitSetup)info;
		if(mCountAdapter != null){
			((CountAdapter)mCountAdapter).setValue(cvs);
		}
	}
	
	protected class ClientVisitUserAdapter extends BaseUserAdapter{
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// buildConvertView reuses or inflates the row layout, and the holder is read back from
			// the view's tag.
			view = buildConvertView(UserViewHolder.class, view, parent.getContext(), R.layout.clientvisit_adapter_userlook);
			final UserViewHolder holder = (UserViewHolder)view.getTag();
			ClientVisitUser user = (ClientVisitUser)getItem(position);
			// Department rows have no avatar or info line. When users are shown, they get a
			// visit-count badge, green when the count is above 0 and grey at 0, and the name is
			// indented 56dp. Otherwise the badge and new mark are hidden, the loader binding is
			// dropped, and the indent is 8dp.
			if(user.isDept()){
				holder.mViewAvatar.setVisibility(View.GONE);
				holder.mTextViewInfo.setVisibility(View.GONE);
				
				if(isShowUser()){
					holder.mViewFinishInfo.setVisibility(View.VISIBLE);
					holder.mTextViewFinishNum.setText(String.valueOf(user.visit_num));
					mMaxIdLoader.bindView(holder, user);
					if(user.visit_num > 0){
						holder.mTextViewFinishNum.setBackgroundResource(R.drawable.visit_icon_new_green);
					}else{
						holder.mTextViewFinishNum.setBackgroundResource(R.drawable.visit_icon_new_grey);
					}
					WUtils.setViewMarginLeft(holder.mViewInfo, SystemUtils.dipToPixel(parent.getContext(), 56));
				}else{
					holder.mViewFinishInfo.setVisibility(View.GONE);
					holder.mImageViewHasNew.setVisibility(View.GONE);
					mMaxIdLoader.removeBindView(holder);
					WUtils.setViewMarginLeft(holder.mViewInfo, SystemUtils.dipToPixel(parent.getContext(), 8));
				}
			}else{
				holder.mViewAvatar.setVisibility(View.VISIBLE);
				
				holder.mViewFinishInfo.setVisibility(View.GONE);
				holder.mImageViewHasNew.setVisibility(View.GONE);
				
				// The logged-in user's own row never shows the star mark and is unbound from the
				// loader. Every other person row is bound so the loader can mark it.
				if(IMKernel.isLocalUser(user.getId())){
					holder.mImageViewHasNewAvatar.setVisibility(View.GONE);
					mMaxIdLoader.removeBindView(holder);
				}else{
					mMaxIdLoader.bindView(holder, user);
				}
				
				XApplication.setBitmap(holder.mImageViewAvatar,
						user.avatar,
						R.drawable.avatar_user);
				holder.mTextViewInfo.setVisibility(View.VISIBLE);
				// A count above 0 is shown in green as the formatted today-count string; 0 or less
				// shows the gray no-visit text.
				if(user.visit_num > 0){
					SystemUtils.setTextColorResId(holder.mTextViewInfo, R.color.green);
					holder.mTextViewInfo.setText(getString(R.string.clientvisit_today_count,user.visit_num));
				}else{
					SystemUtils.setTextColorResId(holder.mTextViewInfo, R.color.gray);
					holder.mTextViewInfo.setText(R.string.clientvisit_today_no);
				}
				
				WUtils.setViewMarginLeft(holder.mViewInfo, SystemUtils.dipToPixel(parent.getContext(), 56));
			}
			
			// Selection state and name are applied to department and person rows alike, after the
			// branch.
			updateSelectStatus(user, holder.mTextViewName, view);
			holder.mTextViewName.setText(user.getName());
			return view;
		}
		
	}
	
	@Override
	public Class<?> getItemClass() {
		return ClientVisitUser.class;
	}

	/**
	 * Row model filled from the list JSON. isDept, getNum and getInfo return the inherited isdept,
	 * num and duty_name fields.
	 */
	static class ClientVisitUser extends BaseUserLook{
		private static final long serialVersionUID = 1L;

		public ClientVisitUser(String id) {
			super(id);
		}

		public long star_max_id;
		public int visit_num;
		public boolean is_finish;
		/**
		 * Gives the JSON parser the element type of the list, which Java generics do not keep at
		 * runtime.
		 */
		@JsonAnnotation(listItem=String.class)
		public List<String> parents = new ArrayList<String>();
		public int set_num;
		
		@Override
		public boolean isDept() {
			return isdept;
		}

		@Override
		public int getNum() {
			return num;
		}

		@Override
		public String getInfo() {
			return duty_name;
		}
	}
	/**
	 * Header showing the visit statistics. Its single view is inflated once in the constructor and
	 * is kept for the adapter's lifetime.
	 */
	public static class CountAdapter extends HideableAdapter implements View.OnClickListener{
		View mConvertView;
		public CountAdapter(BaseActivity activity){
			mConvertView = SystemUtils.inflate(activity,R.layout.clientvisit_adapter_statistic);
			mConvertView.findViewById(R.id.viewStatistic).setOnClickListener(this);
		}
		public void hideBottomSeperator(){
			mConvertView.findViewById(R.id.viewSeperator).setVisibility(View.GONE);
		}
		public void hideArrow(){
			mConvertView.findViewById(R.id.ivArrow).setVisibility(View.GONE);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return mConvertView;
		}
		
		public void setValue(ClientVisitSetup cvsetup){
			TextView tvCollectName = (TextView)mConvertView.findViewById(R.id.tvCollectName);
			tvCollectName.setText(cvsetup.collect_name);
			// The collect-name line is hidden when collect_name is null or empty. The time, new
			// and star texts are set as given.
			tvCollectName.setVisibility(TextUtils.isEmpty(cvsetup.collect_name) ? View.GONE : View.VISIBLE);
			((TextView)mConvertView.findViewById(R.id.tvTime)).setText(cvsetup.collect_time);
			((TextView)mConvertView.findViewById(R.id.tvNew)).setText(cvsetup.collect_new);
			((TextView)mConvertView.findViewById(R.id.tvImportant)).setText(cvsetup.collect_star);
		}
		
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.viewStatistic){
				
			}
		}
	}
	
	/**
	 * Fields are matched to layout views by the id name in each ViewInject annotation.
	 */
	static class UserViewHolder extends BaseViewHolder{
		@ViewInject(idString="ivAvatar")
		public ImageView mImageViewAvatar;
		@ViewInject(idString="tvName")
		public TextView mTextViewName;
		@ViewInject(idString="tvInfo")
		public TextView mTextViewInfo;
		
		@ViewInject(idString="tvFinishNum")
		public TextView mTextViewFinishNum;
		@ViewInject(idString="viewAvatar")
		public View mViewAvatar;
		@ViewInject(idString="viewFinishInfo")
		public View mViewFinishInfo;
		@ViewInject(idString="viewInfo")
		public View mViewInfo;
		@ViewInject(idString="ivHasNew")
		public ImageView mImageViewHasNew;
		@ViewInject(idString="ivHasNewAvatar")
		public ImageView mImageViewHasNewAvatar;
		
		@Override
		public void setHasNew(BaseUserLook user,UserReadInfo info){
			ClientVisitUser  cu = (ClientVisitUser)user;
			int res;
			if(ReadInfo.hasRead(cu.star_max_id, info.mReadedStarId)){
				res = R.drawable.promotion_unread;
			}else{
				res = R.drawable.visit_icon_star_yellow;
			}
			
			if(user.isDept()){
				mImageViewHasNew.setVisibility(View.VISIBLE);
				mImageViewHasNew.setImageResource(res);
			}else{
				mImageViewHasNewAvatar.setVisibility(View.VISIBLE);
				mImageViewHasNewAvatar.setImageResource(res);
			}
		}
		
		@Override
		public void setHasNewEmpty(){
			mImageViewHasNew.setVisibility(View.GONE);
			mImageViewHasNewAvatar.setVisibility(View.GONE);
		}
	}
	
	@Override
	public UserReadInfo updateReadInfo(BaseUser user, UserReadInfo ri,String maxid) {
		// The star id is written into the read record before the base method runs, so the record
		// it returns already carries it.
		ri.mReadedStarId = ((ClientVisitUser)user).star_max_id;
		return super.updateReadInfo(user, ri,maxid);
	}

	@Override
	public void onHideTabButtonView() {
	}
}
