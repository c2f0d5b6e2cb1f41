/*
 * Shows a pull-to-refresh list of client visits. Each row is a head view made by an AdapterUpdater
 * with a body below it holding the summary, photos and location. onCreate registers the list
 * loader and handlers that update, delete, reload or change comment counts on rows when modify,
 * delete, add and comment events arrive. onInitPullToRefreshPlugin picks one of three modes from
 * the intent: one client's visit records, a "new add" list, or a general list that may be filtered
 * by user. Clicking a row's name opens that client's visit records and passes on only the
 * time-range request values.
 */
package com.garbenor.waiqing.ui.clientvisit;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.linearlistview.LinearListView;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.DeleteItemActivityEventHandler;
import com.garbenor.common.pulltorefresh.RefreshActivityEventHandler;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.Listener;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ActivityValueTransfer;
import com.garbenor.waiqing.activity.fun.ListItemActivity;
import com.garbenor.waiqing.activity.fun.SimpleItemAdapter;
import com.garbenor.waiqing.adapter.GraySeperatorAdapterWrapper;
import com.garbenor.waiqing.ui.CopyHelper;
import com.garbenor.waiqing.ui.InputHttpValueActivityPlugin;
import com.garbenor.waiqing.ui.SimpleHttpParamActivityPlugin;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.ui.clientvisit.CommentsTabButtonActivityPlugin;
import com.garbenor.waiqing.ui.a.common_modules.ClientRecordListItemActivityPlugin;
import com.garbenor.waiqing.ui.a.common_modules.CommonUtils;
import com.garbenor.waiqing.ui.clientvisit.LaunchFillTabButtonActivityPlugin;
import com.garbenor.waiqing.ui.a.common_modules.NewAddListItemActivityPlugin;
import com.garbenor.waiqing.ui.a.common_modules.SimpleNoResultTextProvider;
import com.garbenor.waiqing.ui.a.common_modules.UserListItemActivityPlugin;
import com.garbenor.waiqing.ui.a.fieldsitem.list.ListTypeUtils;
import com.garbenor.waiqing.ui.a.filteritem.FindActivityBundleInitShower;
import com.garbenor.waiqing.ui.a.filteritem.FindStyle;
import com.garbenor.waiqing.activity.choose.TimeMenuActivityPlugin;
import com.garbenor.waiqing.ui.ItemRefreshActivityEventHandler;
import com.garbenor.waiqing.ui.a.pulltorefresh.UpdateItemActivityEventHandler;
import com.garbenor.waiqing.ui.a.viewbuilder.AdapterUpdater;
import com.garbenor.waiqing.ui.a.viewbuilder.AdapterUpdaterCreator;
import com.garbenor.waiqing.ui.clientmanage.plugin.ClientWorkListItemHeadUpdater;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.offline.OfflineListItemActivityPlugin;
import com.garbenor.waiqing.utils.OffsetImageSpan;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 *
 * 客户跟进列表
 *
 */
public class ClientVisitActivity extends ListItemActivity<ClientVisit>
		implements OfflineListItemActivityPlugin.OfflineStatusTextViewProvider,
		OfflineListItemActivityPlugin.OfflineDeleteBtnShower{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The URL set is chosen by function id. onGetLoadEventCode looks it up again the same way,
		// so both must give the same ClientVisitList code.
		ClientVisitURL url = ClientVisitUtils.getUrlProvider(WUtils.getFunId(this));
		// Registers a runner for the list code that fetches the list and parses its entries as
		// ClientVisit.
		AndroidEventManager.getInstance().registerEventRunner(url.ClientVisitList,
				new SimpleGetListRunner(url.ClientVisitList, ClientVisit.class));
		// The handler gets the set adapter and the ClientVisit class, so a finished modify event
		// can update the matching row in place.
		registerActivityEventHandlerEx(url.ClientVisitModify, new UpdateItemActivityEventHandler(
				mSetAdapter, ClientVisit.class));
		registerActivityEventHandlerEx(url.ClientVisitDelete, new DeleteItemActivityEventHandler(mSetAdapter));
		// A new visit is not inserted by hand; the add event makes the pull-to-refresh plugin
		// reload the list.
		registerActivityEventHandlerEx(url.ClientVisitAdd, new RefreshActivityEventHandler(mPullToRefreshPlugin));
		registerActivityEventHandlerEx(url.ClientVisitComment,new ItemRefreshActivityEventHandler<ClientVisit>(mSetAdapter){
			@Override
			protected boolean onRefresh(ClientVisit clientVisit, Event event) {
				// Adds one to the row's comment count, which the head line prints as the number of
				// reviews.
				clientVisit.addTotalCommCount(1);
				return true;
			}
		});
		// Mirrors the add-comment handler with -1. This one sets its id key to "visit_id"; the
		// add-comment handler keeps its default key.
		registerActivityEventHandlerEx(url.ClientVisitCommentDel,
				new ItemRefreshActivityEventHandler<ClientVisit>(mSetAdapter){
					@Override
					protected boolean onRefresh(ClientVisit clientVisit, Event event) {
						clientVisit.addTotalCommCount(-1);
						return true;
					}
				}.setIdHttpKey("visit_id"));
		
		// The comments tab and the time choices are added only when the caller sets "add_time".
		// addChooseTimeItem runs after the time plugin is registered.
		if(getIntent().getBooleanExtra("add_time", false)){
			registerPlugin(new CommentsTabButtonActivityPlugin(getTabButtonAdapter())
					.setCommentActivityClass(CommentMessageActivity.class));
			registerPlugin(ClientVisitUtils.addChooseTimes(this, new TimeMenuActivityPlugin(null)));
			getTabButtonAdapter().addChooseTimeItem();
		}
		// Registered in every mode, labelled with the add-visit string.
		registerPlugin(new LaunchFillTabButtonActivityPlugin(getTabButtonAdapter())
				.setAddStringId(R.string.clientvisit_add));
	}

	@Override
	protected Class<?> getDetailActivityClass(Bundle bundle) {
		return ClientVisitDetailActivity.class;
	}

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.activity_simple_pulltorefresh;
	}
	
	@Override
	protected void onInitPullToRefreshPlugin() {
		super.onInitPullToRefreshPlugin();
		setNoResultTextProvider(new SimpleNoResultTextProvider());
		// The draft and saved adapters get the same gray-separator wrapper with a gray top, so
		// both kinds of rows are spaced alike.
		registerPlugin(new DraftAdapterWrapPlugin() {
			@Override
			public BaseAdapter onWrapDraftAdapter(BaseAdapter adapter) {
				return new GraySeperatorAdapterWrapper(adapter).setHandleContentView(false).setTopGray(true);
			}
		});
		registerPlugin(new SetAdapterWrapPlugin() {
			@Override
			public BaseAdapter onWrapSetAdapter(BaseAdapter adapter) {
				return new GraySeperatorAdapterWrapper(adapter).setHandleContentView(false).setTopGray(true);
			}
		});
		
		// Exactly one of three modes applies. The first shows visits of the client whose id
		// arrives as "cli_id".
		if(ClientVisitUtils.isVisitRecord(this)){
			//从客户详情页来看拜访记录
			String cli_id = getIntent().getStringExtra("cli_id");
			setAdapterUpdaterCreator(new AdapterUpdaterCreator<ClientVisit, ClientVisitAdapter>() {
				@Override
				public AdapterUpdater<ClientVisit, ClientVisitAdapter> onCreateAdapterUpdater(BaseActivity activity) {
					// Replaces the default head with the client-work head, whose time text shows a
					// star icon for starred visits.
					return new ClientWorkListItemHeadUpdater<ClientVisit>(activity)
							.setTimeTextSetter(new ClientWorkListItemHeadUpdater.TextSetter<ClientVisit>() {
								@Override
								public boolean onSetText(TextView tv, ClientVisit t) {
									if(t.is_star){
										tv.setCompoundDrawablesWithIntrinsicBounds(
												R.drawable.visit_icon_star_yellow, 0, 0, 0);
									}else{
										// Rows are recycled, so the star has to be cleared for
										// unstarred visits or an old one would stay visible.
										tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
									}
									return false;
								}
							});
				}
			});
			
			// The find screen gets "from_record" in its bundle, and the same flag is also put on
			// this activity's intent.
			FindStyle findStyle = getFunctionConfiguration().getFindStyle();
			findStyle.addListActivityFindButton(getBaseScreen(), 
					new FindActivityBundleInitShower(
						findStyle.getFindActivityShower(this), new Listener<Bundle>() {
				@Override
				public void onListenCallback(Bundle t) {
					t.putBoolean("from_record", true);
				}
			}));
			getIntent().putExtra("from_record", true);
			
			// The time tab button is turned off in this mode.
			registerPlugin(new ClientRecordListItemActivityPlugin<ClientVisit>(cli_id)
					.setHasTimeTabBtn(false));
		}else if(ClientVisitUtils.isShowNewAdd(this)){
			// The "new add" mode sends uid as "-1" with its requests.
			registerPlugin(new SimpleHttpParamActivityPlugin("uid", "-1"));
			registerPlugin(new NewAddListItemActivityPlugin<ClientVisit>());
		}else{
			// getParent() is null only when this activity is not embedded in a parent activity, so
			// only a standalone list adds its own find button.
			if(getParent() == null){
				FindStyle findStyle = getFunctionConfiguration().getFindStyle();
				findStyle.addListActivityFindButton(getBaseScreen(), 
						new FindActivityBundleInitShower(
							findStyle.getFindActivityShower(this), new Listener<Bundle>() {
					@Override
					public void onListenCallback(Bundle t) {
						t.putBoolean("from_user", true);
					}
				}));
				getIntent().putExtra("from_user", true);
			}
			// The user filter is added only online and only when a non-empty "uid" extra was
			// passed.
			if(!WUtils.isOfflineMode(this)){
				String uid = getIntent().getStringExtra("uid");
				if(!TextUtils.isEmpty(uid)){
					registerPlugin(new UserListItemActivityPlugin<ClientVisit>(uid));
				}
			}
		}
		
		// Registered in all three modes.
		registerPlugin(new InputHttpValueActivityPlugin());
	}

	@Override
	public String onGetLoadEventCode() {
		return ClientVisitUtils.getUrlProvider(WUtils.getFunId(this)).ClientVisitList;
	}

	@Override
	protected SetBaseAdapter<ClientVisit> onCreateSetAdapter() {
		// Uses the creator set in record mode if there is one. Otherwise the default head is used,
		// and it shows the visit count only when not offline.
		AdapterUpdaterCreator<ClientVisit, ClientVisitAdapter> creator = getAdapterUpdaterCreator();
		AdapterUpdater<ClientVisit, ClientVisitAdapter> updater = null;
		if(creator != null){
			updater = creator.onCreateAdapterUpdater(this);
		}
		if(updater == null){
			updater = new ClientVisitHeadAdapter(!WUtils.isOfflineMode(this));
		}
		return new ClientVisitAdapter(updater);
	}

	@Override
	protected SetBaseAdapter onCreateDraftAdapter() {
		// Draft rows always use the default head with the visit count hidden.
		return new ClientVisitAdapter(new ClientVisitHeadAdapter(false));
	}
	
	/**
	 * Each row is a vertical LinearLayout. Child 0 is the head from mHeadUpdater, and the body
	 * inflated from clientvisit_adapter follows it.
	 */
	protected class ClientVisitAdapter extends SimpleItemAdapter<ClientVisit>{

		private AdapterUpdater<ClientVisit, ClientVisitAdapter> mHeadUpdater;
		
		public ClientVisitAdapter(AdapterUpdater<ClientVisit, ClientVisitAdapter> updater) {
			mHeadUpdater = updater;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ClientVisit visit = (ClientVisit) getItem(position);
			ClientViewHolder holder = null;
			// Builds a new row: first the head, then the body, then the holder stored as the tag.
			if(convertView == null){
				LinearLayout ll = new LinearLayout(parent.getContext());
				convertView = ll;
				ll.setOrientation(LinearLayout.VERTICAL);
				ll.setBackgroundResource(R.drawable.selector_list_item_bg);
				ll.setPadding(0, 0, 0, WUtils.dipToPixel(15));
				// -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the head fills the width and
				// wraps its height.
				ll.addView(mHeadUpdater.getView(visit, this, position, null, ll),
						new LinearLayout.LayoutParams(-1, -2));
				WUtils.inflate(parent.getContext(), R.layout.clientvisit_adapter, ll);
				holder = new ClientViewHolder();
				// Fills the holder fields by matching their idString values to views in the row.
				FinalActivity.initInjectedView(holder, convertView);
				CopyHelper.setCopyable(holder.mTextViewSummary);
				convertView.setTag(holder);
			}else{
				ViewGroup vg = (ViewGroup)convertView;
				holder = (ClientViewHolder)convertView.getTag();
				// A recycled row reuses child 0 as the head, so the head must stay the first child
				// added.
				mHeadUpdater.getView(visit, this, position, vg.getChildAt(0), vg);
			}
			
			// The label is the custom alias of "summary", or the default summary string if there
			// is none. For example, alias "Notes" with an empty summary gives "Notes:" followed by
			// the no-fill string.
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			ssb.append(getCustomFieldsAlias(visit, "summary", 
					getString(R.string.clientvisit_summary)))
			.append(":");
			if(TextUtils.isEmpty(visit.summary)){
				ssb.append(getString(R.string.no_fill));
			}else{
				ssb.append(visit.summary);
			}
			holder.mTextViewSummary.setText(ssb);
			
			ListTypeUtils.updateListPhotoUI(holder.mListViewPhotos, visit.photo);
			
			CommonUtils.setLocation(holder.mTextViewLocation, visit.visit_location);
			return convertView;
		}
		
	}
	
	/**
	 * The field ids must match views in clientvisit_adapter, or injection leaves those fields
	 * null.
	 */
	private static class ClientViewHolder{
		@ViewInject(idString="tvSummary")
		public TextView mTextViewSummary;
		@ViewInject(idString="llvPhotos")
		public LinearListView mListViewPhotos;
		@ViewInject(idString="tvLocation")
		public TextView mTextViewLocation;
	}
	
	/**
	 * Builds the head: a name line with draft marker, star, name and visit count, and an info line
	 * with user, time and comment count.
	 */
	private class ClientVisitHeadAdapter implements AdapterUpdater<ClientVisit, ClientVisitAdapter>{

		private boolean mIsShowNumber;
		
		public ClientVisitHeadAdapter(boolean isShowNumber) {
			mIsShowNumber = isShowNumber;
		}
		
		@Override
		public View getView(ClientVisit t, ClientVisitAdapter adapter, int index, View convertView, ViewGroup parent) {
			if(convertView == null){
				// The click listener and the hidden unread icon are set only when the view is
				// first inflated; recycled heads keep them.
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.clientvisit_list_item_head);
				SimpleViewHolder holder = SimpleViewHolder.get(convertView);
				holder.findView(R.id.tvName).setOnClickListener(ClientVisitActivity.this);
				holder.hide(R.id.ivUnread);
			}
			SimpleViewHolder holder = SimpleViewHolder.get(convertView);
			
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			if(adapter.isDraft()){
				// For drafts, the builder is replaced by the draft marker string, so everything
				// after it is appended behind the marker.
				ssb = WUtils.buildDraftShowString();
			}
			if(t.is_star){
				// The "#" is a one-character placeholder drawn as the star image. With a draft
				// prefix of length n, the span covers n to n+1.
				int start = ssb.length();
				ssb.append("#");
				ssb.setSpan(new OffsetImageSpan(parent.getContext(), R.drawable.visit_icon_star_yellow, 1)
						.setYOffset(SystemUtils.dipToPixel(parent.getContext(), 1)), 
						start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			// An empty name shows "no client chosen" only on drafts; saved rows then show no name
			// text.
			if(TextUtils.isEmpty(t.name)){
				if(adapter.isDraft()){
					ssb.append(WUtils.getString(R.string.no_choose_client));
				}
			}else{
				ssb.append(t.name);
			}
			// Appends the visit count in gray at 0.8 size, then a space and a "#" drawn as a gray
			// arrow image.
			if(mIsShowNumber){
				ssb.append(" ");
				int start = ssb.length();
				ssb.append(getString(R.string.clientvisit_visit_num, t.visit_num));
				ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray)), start, 
						ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.setSpan(new RelativeSizeSpan(0.8f), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				ssb.append(" ");
				start = ssb.length(); 
				ssb.append("#");
				ssb.setSpan(new OffsetImageSpan(parent.getContext(), R.drawable.gen_arrow_gray, 1)
						.setYOffset(SystemUtils.dipToPixel(parent.getContext(), 1)), 
						start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
			TextView tvName = (TextView)holder.findView(R.id.tvName);
			tvName.setText(ssb);
			// The visit is stored on the name view so onClick can read it back from the tag.
			tvName.setTag(t);
			
			TextView mTextViewInfo = (TextView)holder.findView(R.id.tvUserName);
			StringBuilder sb = new StringBuilder();
			// Draft and offline rows show the current user's name instead of t.uname.
			if(adapter.isDraftOrOffline()){
				sb.append(WUtils.getSelfName());
			}else{
				sb.append(t.uname);
			}
			sb.append(", ").append(t.getTimeShow());
			// Shown only when the count is above zero. For example, 3 gives ", 3" followed by the
			// "tiao" and "dianping" strings.
			if(t.getTotalCommCount() > 0){
				sb.append(", ").append(t.getTotalCommCount())
				.append(WUtils.getString(R.string.tiao)).append(WUtils.getString(R.string.dianping));
			}
			mTextViewInfo.setText(sb);
			return convertView;
		}
		
	}

	@Override
	public int getOfflineStatusTextViewId() {
		// Offline status text is shown in the row's name view.
		return R.id.tvName;
	}
	
	@Override
	public boolean isOfflineDeleteBtnAlwaysShow() {
		return true;
	}
	
	@Override
	public void onClick(View v) {
		// In record mode a name click does nothing, because the list already holds one client's
		// visits.
		if(v.getId() == R.id.tvName){
			if(!ClientVisitUtils.isVisitRecord(this)){
				ClientVisit clientVisit = (ClientVisit) v.getTag();
				HashMap<String, String> httpValues = buildHttpValues();
				HashMap<String, String> timeValues = new HashMap<String, String>();
				// Keeps only keys that contain "time_start" or "time_end". From {time_start, uid,
				// time_end} only the two time keys are passed on.
				httpValues.keySet().forEach(key -> {
			        if( key.contains("time_start") || key.contains("time_end" )){
			        	timeValues.put(key, httpValues.get(key));
			        }
			    });
				Bundle bundle = new Bundle();
				// The time values are added to the bundle under "httpValues" for the record list
				// that is launched.
				ActivityValueTransfer.addContinueTransValue(bundle, "httpValues", timeValues);
				ClientVisitUtils.launchClientVisitRecordActivity(this, WUtils.getFunId(this),
						clientVisit.cli_id, clientVisit.name,bundle);
			}
		}else{
			super.onClick(v);
		}
	}
	
	@Override
	protected String getAddText() {
		return null;
	}
	
	@Override
	public boolean isListCustomFields() {
		return true;
	}
	
}
