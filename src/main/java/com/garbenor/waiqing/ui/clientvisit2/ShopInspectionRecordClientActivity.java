/*
 * Shows a pull-to-refresh list of visit records, either for one client or, when opened through
 * lunchActivityForCold, for cold visits. The static launchers put request parameters and client
 * details into the intent. onCreate reads them and registers the runner for the visit-list
 * endpoint. It then adds a refresh plugin whose load parameters are built from the intent's
 * httpValues. onInitPullToRefreshPlugin adds either a cold header plugin or a client header
 * plugin, and the client header's text is rewritten from the returned PlanStatistic after each
 * refresh. The inner adapter draws each ClientVisit2 row, and onItemClick opens a web page picked
 * by the row's status, process type and follower.
 */
package com.garbenor.waiqing.ui.clientvisit2;

import android.app.Activity;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.common.pulltorefresh.SimplePullToRefreshPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.adapter.GraySeperatorAdapterWrapper;
import com.garbenor.waiqing.ui.a.draft.DraftGroupValueLoaderActivityPlugin;
import com.garbenor.waiqing.ui.a.plan.PlanStatistic;
import com.garbenor.waiqing.ui.clientmanage.ClientManageUtils;
import com.garbenor.waiqing.ui.clientmanage.plugin.ClientWorkListActivityPlugin;
import com.garbenor.waiqing.ui.clientvisit2.entity.ClientVisit2;
import com.garbenor.waiqing.ui.clientvisit2.http.ClientVisitHistoryGetListRunner;
import com.garbenor.waiqing.ui.clientvisit2.plugin.ColdHeadListActivityPlugin;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.web.XWebViewActivity;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class ShopInspectionRecordClientActivity extends PullToRefreshActivity {
	
	/**
	 * Client whose visits are listed, read from the "id" extra; the cold launcher does not set it,
	 * so it stays null there.
	 */
	private String cli_id;
	
	private ShopInspectionHistoryAdapter mShopInspectionHistoryAdapter;

    /**
     * Only created on the non-cold path, so it stays null for cold lists; the refresh callback
     * checks for that.
     */
    private ClientWorkListActivityPlugin mClientBusinessPlugin;

	
	/**
	 * Opens the client path: isCold is absent from the bundle and so reads as false in onCreate.
	 */
	public static void lunchActivity(Activity activity, String cli_id,String cli_name,HashMap<String, String> httpValues){
		Bundle bundle = new Bundle();
		bundle.putSerializable("httpValues", httpValues);
		bundle.putString("id", cli_id);
        bundle.putString("cli_name", cli_name);
		SystemUtils.launchActivity(activity, ShopInspectionRecordClientActivity.class, bundle);
	}
	
	/**
	 * With the record list's filter values (FindStyle.Extra_FilterData).
	 */
	public static void lunchActivity(Activity activity, String cli_id,String cli_name,HashMap<String, String> httpValues,
			HashMap<String, com.garbenor.waiqing.DataContext> filterDatas){
		Bundle bundle = new Bundle();
		bundle.putSerializable("httpValues", httpValues);
		bundle.putString("id", cli_id);
        bundle.putString("cli_name", cli_name);
        bundle.putSerializable(com.garbenor.waiqing.ui.a.filteritem.FindStyle.Extra_FilterData, filterDatas);
		SystemUtils.launchActivity(activity, ShopInspectionRecordClientActivity.class, bundle);
	}

    private boolean isCold;
    private int coldVisitTimes;
    /**
     * The count is boxed into the bundle, and onCreate reads it back with getIntExtra, which
     * defaults to 0 when the extra is missing.
     */
    public static void lunchActivityForCold(Activity activity,int historicalColdVisitTimes,HashMap<String, String> httpValues){
        Bundle bundle = new Bundle();
        bundle.putSerializable("httpValues", httpValues);
        bundle.putSerializable("historicalColdVisitTimes", historicalColdVisitTimes);
        bundle.putSerializable("isCold", true);
        SystemUtils.launchActivity(activity, ShopInspectionRecordClientActivity.class, bundle);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These intent values are read before super.onCreate, so they are ready for
		// onInitPullToRefreshPlugin, which reads isCold, coldVisitTimes and cli_id.
		cli_id = getIntent().getStringExtra("id");
        isCold = getIntent().getBooleanExtra("isCold",false);
        coldVisitTimes = getIntent().getIntExtra("historicalColdVisitTimes",0);
		super.onCreate(savedInstanceState);
		
		mEventManager.registerEventRunner("/api/actual-visit/find-actual-visit-list", new ClientVisitHistoryGetListRunner("/api/actual-visit/find-actual-visit-list"));
		
		setNoResultTextId(R.string.clientmanage_no_visit);
		
		// The adapter handed over here must already have been set by onCreateAdapter, or the
		// plugin receives null.
		SimplePullToRefreshPlugin plugin = new SimplePullToRefreshPlugin(mPullToRefreshPlugin, mShopInspectionHistoryAdapter){
		    @Override
		    public void onOneRefreshEventEnd(Event event) {
		        super.onOneRefreshEventEnd(event);
		        if(mClientBusinessPlugin !=null) {

		            PlanStatistic planStatistic = event.findReturnParam(PlanStatistic.class);
		            TextView tv = mClientBusinessPlugin.getBusinessInfoTextView();
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
                    // The first argument is the sum of planned and temporary visits. For example,
                    // 5 planned, 2 temporary and 1 missed format as 7, 5, 2, 1.
                    tv.setText(WUtils.getString(R.string.plan_summary_detail, (planStatistic.plannedActualVisitTimes + planStatistic.temporaryVisitTimes),
                            planStatistic.plannedActualVisitTimes,
                            planStatistic.temporaryVisitTimes,
                            planStatistic.missedVisitTimes));
                }
		    }
		}.setLoadEventCode("/api/actual-visit/find-actual-visit-list");
		plugin.setLoadEventParamProvider(activityPlugin -> {
			Map<String, String> param = new HashMap<String, String>();
            // is_going=1 is sent only when the intent carries set_going=true, which none of the
            // launchers here set.
            if (getIntent().getBooleanExtra("set_going", false)) {
                param.put("is_going", "1");
            }
			@SuppressWarnings("unchecked")
			Map<String, String> paramOut = (Map<String, String>) getIntent().getSerializableExtra("httpValues");
			// httpValues is added after is_going, so a caller's own is_going entry overrides the
			// flag. Every launcher here puts httpValues into the bundle.
			param.putAll(paramOut);
			return param;
		});
		registerPlugin(plugin);
	}
	
	@Override
	protected void onInitAttribute(BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mTitleTextStringId = R.string.clientvisit_history_record;
		baseAttribute.mActivityLayoutId = R.layout.activity_simple_pulltorefresh;
	}
	
	@Override
	protected void onInitPullToRefreshPlugin() {
		super.onInitPullToRefreshPlugin();
        if (isCold) {
            registerPlugin(new ColdHeadListActivityPlugin(coldVisitTimes));
        }else {
            // A "name" extra takes priority; the launchers here only set "cli_name", which is the
            // fallback when "name" is empty.
            String clientName = getIntent().getStringExtra("name");
            if( TextUtils.isEmpty(clientName) ){
                clientName = getIntent().getStringExtra("cli_name");
            }
            mClientBusinessPlugin = new ClientWorkListActivityPlugin(ClientManageUtils.getAssociatedClientFunId(WUtils.getFunId(this)), cli_id,clientName){
                // Only a tap on ivIcon opens the client detail page; super is not called, so other
                // clicks on this plugin do nothing.
                @Override
                public void onClick(View v) {
                    if(v.getId()==R.id.ivIcon) {
                        ClientManageUtils.launchDetailActivityFromVisitNew(mActivity, mClientFunId, mClientId, mClientName);
                    }
                }
            };
            mClientBusinessPlugin.setCheckAuth(false);
            mClientBusinessPlugin.setWorkText(getString(R.string.shopinspection));
            registerPlugin(mClientBusinessPlugin);
            // The name is passed again after registration, as well as through the constructor.
            mClientBusinessPlugin.setClientName(clientName);
            mClientBusinessPlugin.hideBottomSeperator();
        }
	}

	@Override
	public ListAdapter onCreateAdapter() {
		// The inner adapter is assigned inside the wrapper call so the refresh plugin in onCreate
		// can fill it, while the list shows the wrapped version with gray separators.
		return new GraySeperatorAdapterWrapper(mShopInspectionHistoryAdapter = new ShopInspectionHistoryAdapter(this)).setHandleContentView(false).setTopGray(true);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent,item,view);
		// Route by status. MISSED opens the missed-visit page by schedule id. FINISHED opens the
		// detail page: simple and cold visits go by actual visit id, other types by client and
		// schedule id. Any other status opens a read-only detail when another user follows the
		// visit; otherwise it opens the visit page itself. Pages opened with launchForResult use
		// request code 100.
		if(item instanceof ClientVisit2){
            ClientVisit2 clientVisit2 = (ClientVisit2) item;
			if(clientVisit2.visitStatus.equals("MISSED")){
				XWebViewActivity.launch(this, String.format("/visit/miss/detail/%s", clientVisit2.visitDetailScheduleId));
			}else {
				if(clientVisit2.visitStatus.equals("FINISHED")){
				    if(clientVisit2.visitProcessType.equals("SIMPLE_VISIT")
                        ||clientVisit2.visitProcessType.equals("COLD_VISIT")){
                        XWebViewActivity.launchForResult(this, String.format("/visit/detail/%s", clientVisit2.actualVisitId),100);
                    }else {
                        XWebViewActivity.launchForResult(this, String.format("/visit/detail/%s/%s", clientVisit2.clienteleId, clientVisit2.visitDetailScheduleId), 100);
                    }
				}else {
                    if (!IMKernel.isLocalUser(clientVisit2.followerUserId)) {
                        XWebViewActivity.launch(this, String.format("/visit/detail/%s", clientVisit2.actualVisitId));
                    } else {
                        XWebViewActivity.launchForResult(this, String.format("/visit/%s/%s", clientVisit2.clienteleId, clientVisit2.visitDetailScheduleId), 100);
                    }
                }
			}
		}
	}

	class ShopInspectionHistoryAdapter extends SetBaseAdapter<ClientVisit2>{
		/**
		 * Built with the "store_draft" group; getView here does not read it.
		 */
		DraftGroupValueLoaderActivityPlugin mDraftGroupValueLoader;
		
		public ShopInspectionHistoryAdapter(BaseActivity activity){
		    mDraftGroupValueLoader = new DraftGroupValueLoaderActivityPlugin(activity, "store_draft");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A recycled row reuses the ViewHolder stored in its tag, so views are looked up only
			// once per inflated row.
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.clientvisit_two_adapter);
				holder = new ViewHolder();
				FinalActivity.initInjectedView(holder, convertView);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			ClientVisit2 clientVisit2 = (ClientVisit2) getItem(position);
			StringBuffer stringBuffer = new StringBuffer();
			// When no follower name is set, a fixed placeholder is shown instead. The sign-in time
			// and its suffix are added only when arrivalSignInTime is set.
			if(TextUtils.isEmpty(clientVisit2.followerUserName)){
				stringBuffer.append("空");
			}else{
				stringBuffer.append(clientVisit2.followerUserName);
			}
			if(!TextUtils.isEmpty(clientVisit2.arrivalSignInTime)){
				stringBuffer.append(",  ").append(clientVisit2.arrivalSignInTime);
				if(clientVisit2.visitProcessType.equals("COLD_VISIT")){
                    stringBuffer.append(WUtils.getString(R.string.submit));
                }else{
                    stringBuffer.append(WUtils.getString(R.string.visit));
                }

			}
			holder.tvName.setText(stringBuffer);
			holder.tvFlag.setText(clientVisit2.getFlag());
			// The count and arrow views are hidden on every bind, so recycled rows never keep them
			// visible.
			holder.tvNum.setVisibility(View.GONE);
			holder.tvNumArrow.setVisibility(View.GONE);
			holder.tvSubmitInfo.setVisibility(View.GONE);
			
			boolean show = false;
			SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
			if(!TextUtils.isEmpty(clientVisit2.arrivalTime)){
				// Only the part after the first space is shown, e.g. "day 09:30:00" gives
				// "09:30:00". The value must contain a space or indexing [1] throws.
				String arrivals[] = clientVisit2.arrivalTime.split(" ");
				stringBuilder.append(String.format("签到 %s ~ ", arrivals[1]));
				show = true;
			}
			if(!TextUtils.isEmpty(clientVisit2.departureTime)){
				stringBuilder.append(String.format("签退 %s(用时 %s 分钟)", clientVisit2.departureTime,clientVisit2.stayDuration));
				show = true;
			}else{
				if(!TextUtils.isEmpty(clientVisit2.arrivalTime)){
					stringBuilder.append("未签退");
					// The span covers the last three characters, which are exactly the
					// three-character text just added, so only that text is colored.
					stringBuilder.setSpan(new ForegroundColorSpan(0xffda674c), 
							stringBuilder.length()-3, stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					show = true;
				}
			}
			// Ends the sign-in/out line, then resets show so it now tracks only whether a
			// deviation part was added.
			if(show){
				stringBuilder.append("\n");
				show = false;
			}
			// A deviation is listed only when its distance text is present and its exceeded flag
			// is true.
			if(!TextUtils.isEmpty(clientVisit2.arrivalDistance) && clientVisit2.arrivalSignInisDistanceExceeded){
				stringBuilder.append(String.format("签到偏差 %sm  ", clientVisit2.arrivalDistance));
				show = true;
			}
			if(!TextUtils.isEmpty(clientVisit2.departureDistance) && clientVisit2.departureSignOutIsDistanceExceeded){
				stringBuilder.append(String.format("签退偏差 %sm", clientVisit2.departureDistance));
				show = true;
			}
			if(clientVisit2.orderNumbers > 0){
				// A line break is needed only after deviation text, since the check-in line
				// already ends with one.
				if(show){
					stringBuilder.append("\n");
				}
				stringBuilder.append(String.format("订单 %s 个，订单金额 %s元", clientVisit2.orderNumbers,clientVisit2.orderAmount));
			}
			
			// When nothing was appended, both the separator and the summary are hidden, leaving
			// just the name and flag.
			holder.tvSummaryLine.setVisibility(stringBuilder.length() > 0 ? View.VISIBLE : View.GONE);
			holder.tvSummary.setVisibility(stringBuilder.length() > 0 ? View.VISIBLE : View.GONE);
			holder.tvSummary.setText(stringBuilder);
			holder.tvName.forceLayout();
			return convertView;
		}
		
		/**
		 * FinalActivity.initInjectedView fills these fields by matching each idString to a view in
		 * the inflated row layout.
		 */
		private class ViewHolder{
			@ViewInject(idString="tvName")
			public TextView tvName;
			@ViewInject(idString="tvFlag")
			public TextView tvFlag;
			@ViewInject(idString="tvNum")
			public TextView tvNum;
			@ViewInject(idString="tvNumArrow")
			public ImageView tvNumArrow;
			@ViewInject(idString="tvSummary")
			public TextView tvSummary;
			@ViewInject(idString="tvSubmitInfo")
			public TextView tvSubmitInfo;
			@ViewInject(idString="tvSummary_line")
			public View tvSummaryLine;
		}
	}
}
