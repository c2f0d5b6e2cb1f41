/*
 * Shows a pull-to-refresh list of inspection records below a summary header, loaded through the
 * "/patrol/Patrol/NewRecordList" event with request parameters built from the activity's
 * registered plugins. onCreate registers the load runner, tabs and time menu right away, while the
 * template-check callback adds the plan search interceptor, the filter button and the
 * filter-receiving plugins whenever it answers. Each finished refresh passes its returned JSON to
 * HeadAdapter, whose header reads the selected time menu index and the current date filter.
 * Choosing a new time range clears the list, hides the header and reloads. Tapping a record opens
 * the fill screen, and tapping a client or user in plan search opens that one's records.
 */
package com.garbenor.waiqing.ui.shopinspection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.HideableAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.common.pulltorefresh.OnItemClickPlugin;
import com.garbenor.common.pulltorefresh.SimplePullToRefreshPlugin;
import com.garbenor.core.ActivityLaunchManager;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.Listener;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ActivityValueTransfer;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.activity.PullToRefreshTabButtonActivity;
import com.garbenor.waiqing.activity.fun.ActivityFindReceiver;
import com.garbenor.waiqing.activity.fun.FindReceiver;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.function.template.TemplateActivityInterface;
import com.garbenor.waiqing.model.IdAndName;
import com.garbenor.waiqing.ui.a.filteritem.FilterItem;
import com.garbenor.waiqing.ui.a.filteritem.FindStyle;
import com.garbenor.waiqing.ui.a.filteritem.TimeFilterItem;
import com.garbenor.waiqing.activity.choose.TimeMenuActivityPlugin;
import com.garbenor.waiqing.ui.a.plan.PlanSearchActivity;
import com.garbenor.waiqing.ui.SimpleRefreshActivityPlugin;
import com.garbenor.waiqing.ui.clientmanage.ClientManageUtils;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.BundleBuilder;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

public class ShopInspectionRecordActivity extends PullToRefreshTabButtonActivity 
	implements SimplePullToRefreshPlugin.LoadEventParamProvider,TimeMenuActivityPlugin.OnChooseTimeListener{
	
	/**
	 * Second section of the list adapter, assigned in onCreateAdapter; it must already be non-null
	 * when onCreate hands it to the load plugin and the sign handler.
	 */
	private ShopInspectionRecordAdapter mShopInspectionRecordAdapter;
	/**
	 * First section of the list adapter, so the summary is always the top row; it is only made
	 * visible after a refresh returns a JSON object.
	 */
	private HeadAdapter mHeadAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The load plugin below uses this same event code, which ties every list load to this
		// request with rows parsed into ShopInspectionRecord.
		mEventManager.registerEventRunner("/patrol/Patrol/NewRecordList",
				new SimpleGetListRunner<ShopInspectionRecord>(
						"/patrol/Patrol/NewRecordList", ShopInspectionRecord.class));
		// The client function id is used only to ask whether a template exists.
		final String clientFunId = ClientManageUtils.getAssociatedClientFunId(WUtils.getFunId(this));
		// Everything in this callback runs only when the template check calls back, which may be
		// after onCreate has finished. The IdAndName list it receives is not read.
		getInterface(TemplateActivityInterface.class).checkHasTemplate(this, clientFunId, new Listener<List<IdAndName>>() {
			
			@Override
			public void onListenCallback(List<IdAndName> argObject) {
				
				// Redirect plan search launches that did not come from this screen
				ActivityLaunchManager.LaunchIntercepter2 interceptor = new ActivityLaunchManager.LaunchIntercepter2() {
					
					@Override
					public boolean onInterceptLaunchActivity(Intent intent, Activity context,
							int requestCode) {
						// A PlanSearchActivity launch without from_intercept true is swallowed
						// (true is returned) and replaced by launchPlanSearchActivity. That bundle
						// sets the flag, so the relaunch passes through instead of looping.
						String className = intent.getComponent().getClassName();
						if(className.equals(PlanSearchActivity.class.getName())){
							if(intent.getBooleanExtra("from_intercept", false)){
								return false;
							}else{
								launchPlanSearchActivity();
								return true;
							}
						}
						return false;
					}
				};
				// The interceptor is registered on the shared ActivityLaunchManager, so the plugin
				// below removes it in onDestroy. Otherwise it would keep redirecting plan searches
				// after this screen is gone.
				ActivityLaunchManager.getInstance().registerLaunchIntercepter2(interceptor);
				
				FunctionConfiguration funConfiguration = FunctionManager.getFunctionConfiguration(WUtils.getFunId(ShopInspectionRecordActivity.this));
				ArrayList<FilterItem> arrayFilterItem = new ArrayList<FilterItem>();
				funConfiguration.onCreateFilterItems(ShopInspectionRecordActivity.this, arrayFilterItem);
				registerPlugin(new ActivityPlugin<BaseActivity>(){
					
					@Override
					protected void onDestroy() {
						super.onDestroy();
						ActivityLaunchManager.getInstance().unregisterLaunchIntercepter2(interceptor);
					}
				});
				// FindStyle chooses which filter screen opens, and the filter button always passes
				// from_template true to it.
				final FindStyle findStyle = funConfiguration.getFindStyle();
				addImageButtonInTitleRight(R.drawable.nav2_btn_filter_w).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						findStyle.getFindActivityShower(ShopInspectionRecordActivity.this)
								.showFindActivity(new BundleBuilder().putBoolean("from_template", true).build());
					}
				});
				// Sets from_template on this screen's own intent as well, matching the flag sent
				// to the filter screen, before ActivityFindReceiver is registered.
				getIntent().putExtra("from_template", true);
				registerPlugin(new ActivityFindReceiver());
				registerPlugin(new SimpleRefreshActivityPlugin(mPullToRefreshPlugin));
			}
		});
		setIsHideViewFirstLoad(true);
		setNoResultTextId(R.string.shopinspection_record_no_result);
		// Fills mShopInspectionRecordAdapter from the load event and asks this activity, as
		// LoadEventParamProvider, for the request parameters of each load.
		registerPlugin(new SimplePullToRefreshPlugin(mPullToRefreshPlugin, mShopInspectionRecordAdapter)
				.setLoadEventCode("/patrol/Patrol/NewRecordList")
				.setLoadEventParamProvider(this));
		// View type 3 gets no analysis tab. Any other value adds it before the add tab, so the
		// order is analysis, then add.
		if(WUtils.getViewType(this) != 3){
			mTabButtonAdapter.addItem(R.string.shopinspection_data_analyze,
					R.drawable.tab_btn_visit, new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							SystemUtils.launchActivity(ShopInspectionRecordActivity.this, ShopInspectionAnalysisActivity.class);
						}
					});
		}
		mTabButtonAdapter.addItem(R.string.shopinspection_record_add, R.drawable.tab_btn_plus, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SystemUtils.launchActivity(ShopInspectionRecordActivity.this, ShopInspectionFillActivity.class,
						ShopInspectionUtils.buildFillPlanOutBundle(null));
				
			}
		});
		// The time menu sends its chosen range under the keys start_time and end_time and reports
		// changes through onTimeChoosed.
		registerPlugin(ShopInspectionUtils.addChooseTimes(this, new TimeMenuActivityPlugin(this))
			.setStartAndEndTimeHttpKey("start_time", "end_time"));
		// "/Patrol/Sign" activity events go to a handler bound to the record adapter.
		registerActivityEventHandlerEx("/Patrol/Sign", 
				new ShopInspectionRecordItemRefreshActivityEventHandler(mShopInspectionRecordAdapter));
	}


	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mActivityLayoutId = R.layout.activity_simple_pulltorefresh;
	}

	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		// The title button calls the same launcher the interceptor uses, so its from_intercept
		// flag lets it through.
		launchPlanSearchActivity();
	}
	
	/**
	 * Builds the plan search bundle. from_intercept true gets it past the interceptor,
	 * "/Patrol/SearchList" serves as both the event code and the URL, the current view type is
	 * sent as plan_type, and PlanSearchItemClickPlugin is attached to handle clicks there.
	 */
	private void launchPlanSearchActivity(){
		Bundle b = new Bundle();
		b.putBoolean("from_intercept", true);
		b.putString("code", "/Patrol/SearchList");
		b.putString("url", "/Patrol/SearchList");
		b.putInt("plan_type", WUtils.getViewType(this));
		b.putBoolean("show_user_name", false);
		ActivityValueTransfer.addPluginClassName(b, PlanSearchItemClickPlugin.class);
		SystemUtils.launchActivity(this, PlanSearchActivity.class, b);
	}

	@Override
	public ListAdapter onCreateAdapter() {
		final SectionAdapter adapter = new SectionAdapter();
		adapter.addSection(mHeadAdapter = new HeadAdapter(this));
		adapter.addSection(mShopInspectionRecordAdapter = new ShopInspectionRecordAdapter(this));
		return adapter;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		// Only record rows open the fill screen; the header row's item is not a
		// ShopInspectionRecord, so it gets only the base handling.
		if(item instanceof ShopInspectionRecord){
			final ShopInspectionRecord data = (ShopInspectionRecord) item;
			// The fill bundle carries the record id, time, client id and user id, and
			// patrol_setting_id is then added on top.
			SystemUtils.launchActivity(this, ShopInspectionFillActivity.class,
					ShopInspectionUtils.buildPatrolSettingId(
							ShopInspectionUtils.buildFillBundle(data.getId(),data.time,data.cli_id,data.uid), data.patrol_setting_id));
		}
	}

	@Override
	public Object buildLoadEventParam(SimplePullToRefreshPlugin plugin) {
		// Parameters are gathered from the activity's plugins, so the chosen start_time and
		// end_time and any filters go with every load.
		return WUtils.buildHttpValuesByPlugin(this);
	}
	
	@Override
	public void onOneRefreshEventEnd(Event event) {
		super.onOneRefreshEventEnd(event);
		// When the refresh returns a JSON summary, the header is shown and filled. setIsShow runs
		// before parsing, so a parse failure is only logged and leaves the header visible with its
		// previous values.
		final JSONObject object = event.findReturnParam(JSONObject.class);
		if(object != null){
			try {
				mHeadAdapter.setIsShow(true);
				mHeadAdapter.setValue(JsonParseUtils.buildObject(Info.class, object));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onTimeChoosed(long start_time, long end_time) {
		// Clearing the rows and hiding the header first keeps the previous range's rows and totals
		// off screen while the new range loads.
		mShopInspectionRecordAdapter.clear();
		mHeadAdapter.setIsShow(false);
		startRefresh();
	}
	
	/**
	 * Single-row section that always returns the one view inflated in its constructor, ignoring
	 * position and convertView.
	 */
	public static class HeadAdapter extends HideableAdapter{
		@ViewInject(idString = "layoutHead")
		View mLayoutHead;
		@ViewInject(idString = "layoutTime")
		View mLayoutTime;
		View mConvertView;
		ShopInspectionRecordActivity mActivity;
		TimeMenuActivityPlugin mTimeMenuActivityPlugin;
		public HeadAdapter(ShopInspectionRecordActivity activity) {
			mActivity = activity;
			mConvertView = SystemUtils.inflate(activity, R.layout.shopinspection_adapter_head);
			FinalActivity.initInjectedView(this, mConvertView);
			// The time layout starts hidden, and setValue decides which of the two layouts is
			// visible.
			mLayoutTime.setVisibility(View.GONE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return mConvertView;
		}
		
		public void setValue(Info info){
			// The time menu plugin is looked up on the first setValue and cached; onCreate
			// registers it, so the lookup relies on that registration.
			if(mTimeMenuActivityPlugin == null){
				mTimeMenuActivityPlugin =  WUtils.getSinglePlugin(mActivity, TimeMenuActivityPlugin.class);
			}
			int timeIndex = mTimeMenuActivityPlugin.getSelectIndex();
			// An index of 0 or below shows the head layout with the count and money. An empty
			// total_price shows "0.00" with no currency suffix; otherwise total_price is followed
			// by the yuan string. A positive index shows the time layout, whose label is
			// timeIndexToString, then the count text, then ":  ".
			if(timeIndex <= 0){
				mLayoutTime.setVisibility(View.GONE);
				mLayoutHead.setVisibility(View.VISIBLE);
				((TextView) mConvertView.findViewById(R.id.tvNum)).setText(info.num + "");
				((TextView) mConvertView.findViewById(R.id.tvMoney)).setText(
						TextUtils.isEmpty(info.total_price) ? "0.00" : info.total_price + WUtils.getString(R.string.yuan));
			}else{
				mLayoutHead.setVisibility(View.GONE);
				mLayoutTime.setVisibility(View.VISIBLE);
				((TextView) mConvertView.findViewById(R.id.tvTimeX)).setText(
						ShopInspectionUtils.timeIndexToString(mTimeMenuActivityPlugin) + WUtils.getString(R.string.shopinspection_num) + ":  ");
				((TextView) mConvertView.findViewById(R.id.tvNumX)).setText(info.num + "");
				
			}
			// The date label is refreshed in both branches.
			setDateContent((TextView)mConvertView.findViewById(R.id.tvCollectName),(TextView)mConvertView.findViewById(R.id.tvTime));
		}

		/**
		 * Uses the first filter item whose id is "user_time" or "time". Without a FindReceiver or
		 * such an item, both views keep their text. With no filter data, it shows today and
		 * today's date, taken from the fixed system time converted to seconds.
		 */
		private void setDateContent(TextView tvCollectName,TextView tvTime) {
		
			FindReceiver plugin = WUtils.getSinglePlugin(mActivity, FindReceiver.class);
			if(null!=plugin){
				for (FilterItem filterItem : plugin.getAllFilterItems()) {
					if("user_time".equals(filterItem.getId())
							||"time".equals(filterItem.getId())){
					
						DataContext dateData = filterItem.getCurrentFilterData();
						if(null==dateData){
							tvCollectName.setText(R.string.today);
							tvTime.setText(DateFormatUtils.format(XApplication.getFixSystemTime()/1000, 
									DateFormatUtils.getDateFormat("yyyy-MM-dd")));
							return;
						}
						tvCollectName.setText(TimeFilterItem.idToString(dateData.getId()));
						
						StringBuilder dateTime = new StringBuilder();
						String timeStart = DateFormatUtils.format(dateData.getStartTime(),
								DateFormatUtils.getDateFormat("yyyy-MM-dd"));
						String timeEnd =  DateFormatUtils.format(dateData.getEndTime(),
								DateFormatUtils.getDateFormat("yyyy-MM-dd"));

						// A zero start is left out of the text but still compared. When the two
						// formatted days are equal, only one date shows; when they differ, a line
						// break and the end date follow.
						if(dateData.getStartTime()!=0){
							dateTime.append(timeStart);
						}
						if (!timeStart.equals(timeEnd)) {
							dateTime.append("\n");
							dateTime.append(timeEnd);
						}
						tvTime.setText(dateTime.toString());  
						return;
					}
				}
			}
			
		}
			
		
	}
	
	/**
	 * Summary filled from the refresh JSON; num is the count shown in either header layout.
	 */
	private static class Info{
		String total_price;
		int num;
	}
	/**
	 * Attached to plan search through the launch bundle, so it runs inside that screen and takes
	 * its Activity from the clicked view's context. It returns true for client and user rows to
	 * mark them handled, and false for any other item.
	 */
	private static class PlanSearchItemClickPlugin implements OnItemClickPlugin{

		@Override
		public boolean onItemClicked(AdapterView<?> parent, Object item,View view) {
			Activity activity = (Activity) view.getContext();
			if(item instanceof PlanSearchActivity.Client){
				PlanSearchActivity.Client client = (PlanSearchActivity.Client) item;
				SystemUtils.launchActivity(activity, ShopInspectionRecordClientActivity.class,
						ShopInspectionUtils.buildClientBundle(client.getId(), client.name, 0));
				return true;
			}else if(item instanceof PlanSearchActivity.User){
				PlanSearchActivity.User user = (PlanSearchActivity.User) item;
				// A chosen user opens that user's record list by id and name.
				SystemUtils.launchIDAndNameActivity(activity, 
						ShopInspectionRecordUserActivity.class,user.getId(),user.name);
				return true;
			}
			return false;
		}
		
	}
}
