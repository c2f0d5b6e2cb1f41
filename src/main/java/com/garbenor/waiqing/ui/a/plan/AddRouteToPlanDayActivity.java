/*
 * Adds a route to a patrol plan. On create, the screen registers the calendar plugins and two HTTP
 * event runners, then requests the route's cycle info by route_id. When that reply arrives,
 * onEventRunEnd turns its week, choose_day and unneed_day string arrays into week numbers and
 * millisecond timestamps, and preloads the week view and the multi-time plugin with them. Taps on
 * the week view are forwarded to that same plugin, which is looked up on first use. Submitting
 * merges the screen's input HTTP values with values gathered from plugins, posts them to
 * /Patrol/AddToPlan and finishes on success.
 */
package com.garbenor.waiqing.ui.a.plan;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.impl.SimpleIdRunner;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ActivityValueTransfer;
import com.garbenor.waiqing.activity.choose.ChooseCalendarMultiTimeActivityPlugin;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.OffsetImageSpan;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing.view.CalendarMonthWeekView;
import com.garbenor.waiqing.view.CalendarWeekView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class AddRouteToPlanDayActivity extends FillActivity implements CalendarWeekView.OnSelectedChangeListener{
	
	private CalendarWeekView mCalendarWeekView;
	/**
	 * Cached on the first week check; onChecked relies on the plugin registered in onCreate being
	 * found by getSinglePlugin.
	 */
	private ChooseCalendarMultiTimeActivityPlugin mMultiTimeActivityPlugin;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getEndlessAdapter().setUseLoadMore(false);
		
		CalendarMonthWeekView monthView = (CalendarMonthWeekView) findViewById(R.id.mv);
		// Bounds the month view at the application's fixed system time instead of the device
		// clock.
		monthView.setMinTime(XApplication.getFixSystemTime());
		registerPlugin(new ChooseCalendarMultiTimeActivityPlugin()
				.setCanSelectWeek(true));
		registerPlugin(new HasPlanCalendarViewActivityPlugin(monthView));
		
		getFillSubmitButtonInterface().setText(R.string.sure);
		
		
		// The id runner sends the pushed value under the HTTP key route_id rather than its default
		// key.
		mEventManager.registerEventRunner("/patrol/Patrol/CycleInfo", 
				new SimpleIdRunner("/patrol/Patrol/CycleInfo").setIdHttpKey("route_id"));
		mEventManager.registerEventRunner("/Patrol/AddToPlan", new SimpleRunner("/Patrol/AddToPlan"));
		
		mCalendarWeekView = (CalendarWeekView) findViewById(R.id.weekView);
		mCalendarWeekView.setOnSelectedChangeListener(this);
		
		TextView tvTip = (TextView) findViewById(R.id.tvTip);
		tvTip.setText(buildTipSpan(WUtils.getString(R.string.plan_choose_add_route_tip)));
		
		// This must run after both runners are registered and mCalendarWeekView is assigned,
		// because the reply handler writes into the week view.
		pushEvent("/patrol/Patrol/CycleInfo", ActivityValueTransfer.getInputHttpValue(this, "route_id"));
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mAddBackButton = true;
		baseAttribute.mActivityLayoutId = R.layout.plan_activity_addroutetoplan;
		baseAttribute.mTitleTextStringId = R.string.plan_choose_date;
	}
	
	@Override
	protected boolean onCheckShowSureCancelFillDialog() {
		// Returning false turns off the sure/cancel fill dialog for this screen.
		return false;
	}

	@Override
	protected void onAddFieldsItem() {
		new RouteNameFieldsItem("name").setCanFill(false).addToBuild(this);
		new ChoosePlanPeopleFields("uid", null)
			.setName(R.string.plan_excutor)
			.setValuesDataContextCreator(new RoutePeopleValueDataContextCreator())
			.addToBuild(this);
	}
	
	@Override
	public ItemUIType onGetItemUIType() {
		return ItemUIType.FillVersion2;
	}
	
	private SpannableStringBuilder buildTipSpan(String tip){
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		// A single placeholder character is appended for the icon span to cover.
		ssb.append("#");
		OffsetImageSpan imageSpan = new OffsetImageSpan(XApplication.getApplication(), R.drawable.approval_icon_info, ImageSpan.ALIGN_BASELINE)
				.setYOffset(SystemUtils.dipToPixel(XApplication.getApplication(), 2));
		// The span range is 0 to length while the builder holds only the placeholder, so exactly
		// that one character becomes the icon.
		ssb.setSpan(imageSpan, 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The tip is appended after setSpan, so with SPAN_EXCLUSIVE_EXCLUSIVE it stays outside the
		// image span.
		ssb.append(" " + tip);
		return ssb;
	}
	
	@Override
	protected void submit() {
		HashMap<String, String> values = new HashMap<String, String>();
		values.putAll(ActivityValueTransfer.getInputHttpMapValue(this));
		// Plugin values are added after the input values, so a plugin value replaces an input
		// value with the same key.
		WUtils.buildHttpValuesByPlugin(this, values);
		pushEventSuccessFinish("/Patrol/AddToPlan", R.string.sumbit_success, values);
	}
	
	@Override
	public void onChecked(View v,int position,boolean checked){
		if(mMultiTimeActivityPlugin == null){
			mMultiTimeActivityPlugin = WUtils.getSinglePlugin(this,ChooseCalendarMultiTimeActivityPlugin.class);
		}
		mMultiTimeActivityPlugin.onWeekClicked(v, position);
	}

	@Override
	public void onEventRunEnd(Event evt) {
		super.onEventRunEnd(evt);
		
		// Other event codes get only the base class handling.
		if("/patrol/Patrol/CycleInfo".equals(evt.getStringCode())){
			JSONObject json = evt.findReturnParam(JSONObject.class);
			if(json == null){
				return;
			}
				
			List<Integer> listWeek = null;
			if(json.has("week")){
				List<String> listRealWeek = JsonParseUtils.parseStringArray(json, "week");
				if(listRealWeek != null){
					listWeek = new ArrayList<Integer>();
					for(String s : listRealWeek){
						// Integer.valueOf throws NumberFormatException if an entry is not numeric.
						listWeek.add(Integer.valueOf(s));
					}
				}
			}
			List<Long> listFix = null;
			if(json.has("choose_day")){
				List<String> listRealFix = JsonParseUtils.parseStringArray(json, "choose_day");
				if(listRealFix != null){
					listFix = new ArrayList<Long>();
					for(String s : listRealFix){
						// The server sends seconds and the plugin takes milliseconds, so "60"
						// becomes 60000.
						listFix.add(Long.valueOf(s) * 1000);
					}
				}
			}
			List<Long> listUnNeed = null;
			if(json.has("unneed_day")){
				List<String> listRealUn = JsonParseUtils.parseStringArray(json, "unneed_day");
				if(listRealUn != null){
					listUnNeed = new ArrayList<Long>();
					for(String s : listRealUn){
						listUnNeed.add(Long.valueOf(s) * 1000);
					}
				}
			}
			mCalendarWeekView.addAll(listWeek);
			ChooseCalendarMultiTimeActivityPlugin plugin = WUtils.getSinglePlugin(this, ChooseCalendarMultiTimeActivityPlugin.class);
			if(plugin != null){
				// The second argument is passed as null; fixed days and excluded days come from
				// the reply.
				plugin.set(listFix, null, listUnNeed);
			}
		}
	}
}
