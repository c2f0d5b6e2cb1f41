/*
 * Shows one day's check-in records for a user, taken from the "uid" extra or else the local user.
 * A month calendar picks the day, a sectioned list shows the records and plugin-supplied entries,
 * and a map shows where each check-in happened. onCreate wires the calendar listeners and
 * registers the event runners, then calls refresh. refresh pushes /attendance/daydet for the
 * selected day, and /presence/calendar/getInfo for its month when that month is not yet in
 * mGetMonth. onEventRunEnd fills the adapters, presence panel, markers and calendar marks. Taps on
 * a record row open the remark, photo or abnormal-handling screens.
 */
package com.garbenor.waiqing.ui.daka;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.haibin.calendarview.CalendarLayout;
import com.haibin.calendarview.CalendarView;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.core.http.impl.SimpleItemBaseRunner;
import com.garbenor.daka.DakaPresenceInfo;
import com.garbenor.im.IMKernel;
import com.garbenor.map.XBitmapDescriptorFactory;
import com.garbenor.map.XCameraUpdateFactory;
import com.garbenor.map.XLatLng;
import com.garbenor.map.XLatLngBounds;
import com.garbenor.map.XMarkerOptions;
import com.garbenor.utils.DateUtils;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.R;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.LookPhotosActivity2;
import com.garbenor.waiqing.adapter.wrapper.EmptyViewAdapterWrapper;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.map.XMapActivity;
import com.garbenor.waiqing.model.IdAndName;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.ui.daka.dakainterface.DakaRelationFunctionPlugin;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing.view.XCalendarMonthWeekView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own list item listener and as the calendar's select, intercept, month-change and
 * week-change listener, so every day the calendar selects drives a reload through refresh().
 */
public class CheckInRecordDetailActivity extends XMapActivity implements ListView.OnItemClickListener,
CalendarView.OnCalendarSelectListener,CalendarView.OnCalendarInterceptListener,CalendarView.OnMonthChangeListener,CalendarView.OnWeekChangeListener {

	/**
	 * First list section: the day's CheckInRecord rows, already filtered by mClockInType in its
	 * replaceAll.
	 */
	private CheckInRecordAdapter mAdapter;
	/**
	 * One adapter per plugin whose list key is non-empty, built in the same order as the keys
	 * given to the day runner; onEventRunEnd pairs them with return params 1, 2, … by that order.
	 */
	private List<OtherInfoAdapter> mOtherInfoAdapters = new ArrayList<CheckInRecordDetailActivity.OtherInfoAdapter>();
	private CalendarLayout mCalendarLayout;
	private CalendarView mCalendarView;
	private ImageView mCollapse;
	private TextView tvPresenceTitle;
	private TextView tvPresenceTime;
	private TextView tvPresenceDetail;
	private LinearLayout llPresenceInfo;
	/**
	 * Set from "clockin_type" on every successful day response, before mAdapter.replaceAll runs,
	 * because that filter reads it.
	 */
	private String mClockInType;//打卡类型
	private boolean mIsTuneOff=false;
	
	/**
	 * Month keys in yyyyMM form that count as loaded; refresh, onMonthChange and onWeekChange skip
	 * the calendar request for a key already in the list.
	 */
	private List<String> mGetMonth=new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCalendarView = findViewById(R.id.calendarView);
		mCollapse = findViewById(R.id.activity_daka_detail_iv_collapse);
		llPresenceInfo = findViewById(R.id.ll_presence_info);
		tvPresenceTitle = findViewById(R.id.presence_title);
		tvPresenceTime = findViewById(R.id.presence_time);
		tvPresenceDetail = findViewById(R.id.presence_detail);
		mCalendarLayout = findViewById(R.id.calendar_layout);
		mCalendarView.setOnCalendarSelectListener(this);
		mCalendarView.setOnMonthChangeListener(this);
		mCalendarView.setOnWeekChangeListener(this);
		
		// The extra is in seconds, as the multiply by 1000 shows; for example 86400 becomes
		// 86,400,000 ms. A value of 0 or less leaves the calendar on its own default day.
		long time = getIntent().getLongExtra("time",
				XApplication.getFixSystemTime());
		if(time > 0){
			Calendar calendar=Calendar.getInstance();
			calendar.setTimeInMillis(time * 1000l);
			// Calendar.MONTH is zero-based while the calendar view takes months 1 to 12, hence the
			// +1 (MONTH 0 becomes 1).
			mCalendarView.scrollToCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DAY_OF_MONTH));
		}

		ListView lv = (ListView) findViewById(R.id.lv);
		WUtils.initListView(lv);

		SectionAdapter sectionAdapter = new SectionAdapter();
		mAdapter = new CheckInRecordAdapter();
		sectionAdapter.addSection(mAdapter);

		// Parses the day response into CheckInRecord items; each plugin key added below makes the
		// runner also parse that array as IdAndName items, returned after the main list.
		SimpleItemBaseRunner baseRunner = new SimpleGetListRunner(
				"/attendance/daydet", CheckInRecord.class);

		for (DakaRelationFunctionPlugin plugin : FunctionManager
				.getFunIdPlugins(WUtils.getFunId(this),
						DakaRelationFunctionPlugin.class)) {
			String key = plugin.getDayRecordDetailListKey();
			// A plugin with an empty key gets neither a parser entry nor a list section, so it
			// never shifts the return-param indices.
			if (!TextUtils.isEmpty(key)) {
				baseRunner.addListItemClass(key, IdAndName.class);
				OtherInfoAdapter oa = new OtherInfoAdapter(plugin);
				mOtherInfoAdapters.add(oa);
				sectionAdapter.addSection(oa);
			}
		}

		// Both runners must be registered before refresh() at the end of onCreate pushes these
		// codes.
		mEventManager.registerEventRunner("/presence/calendar/getInfo", new SimpleGetListRunner("/presence/calendar/getInfo", XCalendarMonthWeekView.CalendarRecordData.class));
		mEventManager.registerEventRunner(
				"/attendance/daydet",
				baseRunner);
		
		// Results for these codes reach onEventRunEnd, which updates the calendar marks and the
		// remark text.
		addAndManageEventListener("/presence/calendar/getInfo");
		addAndManageEventListener("/attendance/explain");

		lv.setOnItemClickListener(this);

		// Shows the no-result text when every section is empty.
		EmptyViewAdapterWrapper emptyViewAdapterWrapper = new EmptyViewAdapterWrapper(
				this, sectionAdapter);
		emptyViewAdapterWrapper.setEmptyText(WUtils
				.buildNoResult(getString(R.string.check_detail)));
		lv.setAdapter(emptyViewAdapterWrapper);
		mCalendarView.setOnCalendarInterceptListener(this);
		mCollapse.setOnClickListener(this);
		// Keeps the collapse arrow in step when the calendar is expanded or collapsed by dragging
		// as well as by the button in onClick.
		mCalendarView.setOnViewChangeListener(new CalendarView.OnViewChangeListener() {
			@Override
			public void onViewChange(boolean isExpand) {
				if (isExpand){
					mCollapse.setImageResource(R.drawable.calandar_up);
				}else{
					mCollapse.setImageResource(R.drawable.calandar_dowm);
				}
			}
		});//展开或收起日历监听
		// Runs after scrollToCalendar, so the first request is for the day passed in the intent.
		refresh();
	}
	
	@Override
	protected void setUpMapIfNeeded() {
		// Rotation, compass and tilt are switched off so the markers are always viewed flat and
		// unrotated.
		super.setUpMapIfNeeded();
		/**
		 * 地图手势
		 */
		getMap().getUiSettings().setRotateGesturesEnabled(false);//地图禁止旋转手势
		getMap().getUiSettings().setCompassEnabled(false);
		getMap().getUiSettings().setTiltGesturesEnabled(false);
	}
	
	@Override
	protected void onInitAttribute(BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mActivityLayoutId = R.layout.daka_day_detail_activity;//该Activity实际所显示的布局的id
	}

	@Override
	public void onClick(View v) {
		// The base class handles its own views first; only the collapse arrow is handled here,
		// switching the calendar between month and week view and flipping the arrow image.
		super.onClick(v);
		int viewId = v.getId();
		if(viewId == R.id.activity_daka_detail_iv_collapse){//折叠日历
			if (mCalendarLayout.isExpand())
			{//展开状态
				mCalendarLayout.shrink();
				mCollapse.setImageResource(R.drawable.calandar_dowm);
			}else{
				mCalendarLayout.expand();
				mCollapse.setImageResource(R.drawable.calandar_up);
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloads the day when the screen comes back, so remarks or abnormal items changed in
		// screens launched from here show up.
		refresh();
	}
	
	/**
	 * time is in seconds since the epoch; onCreate multiplies it by 1000.
	 */
	public static void launch(Activity activity,long time){
		Intent intent = new Intent(activity, CheckInRecordDetailActivity.class);
		intent.putExtra("time", time);
		activity.startActivity(intent);
	}
	
	/**
	 * Opens the same day for another user; the "uid" extra is read by getUserId_2 and decides
	 * whether remarks and abnormal badges can be edited.
	 */
	public static void launch(Activity activity,long time,String user_id){
		Intent intent = new Intent(activity, CheckInRecordDetailActivity.class);
		intent.putExtra("time", time);
		intent.putExtra("uid", user_id);
		activity.startActivity(intent);
	}

	/**
	 * Converts the selected day from milliseconds to seconds, so a day at 86,400,000 ms is sent as
	 * day_time "86400", and sets the title to that date before requesting it.
	 */
	public void refresh() {
		long currentTime = mCalendarView.getSelectedCalendar().getTimeInMillis()/1000;
		Map<String, String> params = new HashMap<String, String>();
		params.put("day_time", currentTime + "");
		String user = getUserId_2();
		// The uid is left out of the day request only when getUserId_2 gives an empty string.
		if(!TextUtils.isEmpty(user)){
			params.put("uid", user);
		}
		mTextViewTitle.setText(DateFormatUtils.format(currentTime, DateFormatUtils.getYMd())
				+ getString(R.string.check_work_record));
		pushEvent("/attendance/daydet", params);

		// The month key is a four-digit year followed by a two-digit month, the same form that
		// mGetMonth holds.
		String month= DateFormatUtils.format(currentTime,  DateFormatUtils.getDateFormat("yyyyMM"));
		if (!mGetMonth.contains(month)){
			params = new HashMap<String, String>();
			params.put("month", month);
			params.put("uid", getUserId_2());
			pushEvent("/presence/calendar/getInfo",params);
		}
	}

	/**
	 * Prefers the "uid" extra and falls back to IMKernel.getLocalUser() when it is missing or
	 * empty.
	 */
	public String getUserId_2(){
		String user = getIntent().getStringExtra("uid");
		if(TextUtils.isEmpty(user)){
			user = IMKernel.getLocalUser();
		}
		return user;
	}

	private int getMarkerRes(int type) {
		if ("2".equals(mClockInType)) {
			if (type == 1) {
				return R.drawable.check_map_4t_1;
			} else if (type == 2) {
				return R.drawable.check_map_4t_4;
			} else if (type == 3) {
				return R.drawable.check_map_4t_2;
			}
			return R.drawable.check_map_4t_3;
		} else {
			if (type == 1) {
				return R.drawable.check_map_out;
			}
			return R.drawable.check_map_out;
		}
	}

	private String getMarkerTextStr(int type, long time) {// 多时段打卡
		String markerTextStartWithFirstLine = DateFormatUtils.format(time, DateFormatUtils.getHm()) + "\n";
		if ("2".equals(mClockInType)) {
			if (type == 1) {
				return markerTextStartWithFirstLine + WUtils.getString(R.string.daka_shangban_morning);
			} else if (type == 2) {
				return markerTextStartWithFirstLine + WUtils.getString(R.string.daka_xiaban_afternoon);
			} else if (type == 3) {
				return markerTextStartWithFirstLine + WUtils.getString(R.string.daka_xiaban_morning);
			} else {
				return markerTextStartWithFirstLine + WUtils.getString(R.string.daka_shangban_afternoon);
			}
		} else {
			if(type==1){
				return markerTextStartWithFirstLine + WUtils.getString(R.string.daka_shangban);
			}else {
				return markerTextStartWithFirstLine + WUtils.getString(R.string.daka_xiaban);
			}
		}
	}

	private View getMarkerView(CheckInRecord record, int type, long time) {
		return WUtils.markerText(this, record.getCanonicalName(), R.drawable.check_map_out);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only plugin rows (IdAndName) open a detail screen; record rows and the empty-view row do
		// nothing here. The function id comes from the viewArrow tag that OtherInfoAdapter.getView
		// sets.
		Object obj = parent.getItemAtPosition(position);
		if (obj != null && obj instanceof IdAndName) {
			IdAndName item = (IdAndName) obj;
			Bundle bundle = new Bundle();
			bundle.putString("id", item.id);

			FunUtils.launchDetailActivity(this,
					(String) view.findViewById(R.id.viewArrow).getTag(),
					bundle);
		}
	}

	/**
	 * Binds one record per row and handles taps on its remark, photo and abnormal badge itself.
	 * The abnormal icons and backgrounds are loaded once, on first need, and shared by every row.
	 */
	private class CheckInRecordAdapter extends SetBaseAdapter<CheckInRecord>
			implements View.OnClickListener {

		Drawable mAbnormalOne;
		Drawable mAbnormalBgOne;

		Drawable mAbnormalTwo;
		Drawable mAbnormalBgTwo;

		Drawable mAbnormalThree;
		Drawable mAbnormalBgThree;

		Drawable mAbnormalBgFour;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Click listeners are attached only when a row is inflated; recycled rows keep them,
			// and the per-row data travels in view tags that are refreshed on each bind.
			if (convertView == null) {
				convertView = SystemUtils.inflate(parent.getContext(),
						R.layout.daka_day_detail_item);
				convertView.findViewById(R.id.tvRemark).setOnClickListener(
						this);
				TextView tvName = (TextView) convertView
						.findViewById(R.id.tvName);
				WUtils.setTextViewBold(tvName);
				convertView.findViewById(R.id.viewPic).setOnClickListener(this);
			}

			CheckInRecord item = (CheckInRecord) getItem(position);
			SimpleViewHolder holder = SimpleViewHolder.get(convertView);

			SpannableStringBuilder sb = new SpannableStringBuilder();
			sb.append(item.getCanonicalName());

			// When face recognition failed and the status is not tune-off, the location-error
			// fragment is removed from the status text and the face-error text is appended.
			String showString = DakaUtils.statusToShowString(item.status,item.is_click_rang);
			if(!item.is_facerecognition_pass && !showString.equals(WUtils.getString(R.string.tune_off))){//比对错误
				showString = showString.replace(WUtils.getString(R.string.daka_loc_error_p),"") + WUtils.getString(R.string.daka_face_error);
			}
			if (!TextUtils.isEmpty(showString)) {
				int start = sb.length();
				// Appends the status in parentheses and colours only that suffix, from start to
				// the new end.
				sb.append("(").append(showString).append(")");
				// mIsTuneOff follows the row bound most recently until a remark is tapped, when it
				// is set from that row's record. The remark launch and the /attendance/explain
				// result both read it.
				if(showString.equals(WUtils.getString(R.string.tune_off))){//禁休（调休）
					mIsTuneOff = true;
					sb.setSpan(new ForegroundColorSpan(Color.argb(0xff,0x69,0xB4,0x14)), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//设置字符颜色
				}else {
					mIsTuneOff = false;
					sb.setSpan(new ForegroundColorSpan(DakaUtils.getStatusToShowStringColor(item.status,item.is_click_rang,item.is_facerecognition_pass)),
							start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			holder.setText(R.id.tvName, sb);

			// The location line is hidden when there is no location text or the status is
			// tune-off.
			if (TextUtils.isEmpty(item.location) || DakaUtils.isTuneOff(item.status)) {
				holder.hide(R.id.viewLocation);
			} else {
				holder.show(R.id.viewLocation);
				TextView tvLocation = (TextView) holder
						.findView(R.id.tvLocation);

				// A Wi-Fi check-in shows the Wi-Fi label whatever the location_type.
				if (item.is_wifi_clockin) {
					tvLocation.setText(item.location + "("
							+ WUtils.getString(R.string.daka_day_detail_wifi)
							+ ")");
				} else {

					// Type 5 appends the sham-location label in red. For example, a 4-character
					// location plus a 4-character label "(xx)" gives a span from 4 to 8.
					if (item.location_type == 5) {
						String sLocation = getString(R.string.sham_location);
						StringBuffer stringBuffer = new StringBuffer();
						stringBuffer.append("(").append(sLocation).append(")");
						SpannableStringBuilder ssb = new SpannableStringBuilder(item.location);
						int start = ssb.length();
						ssb.append(stringBuffer);
						int end = stringBuffer.length() + start;
						ssb.setSpan(
								new ForegroundColorSpan(Color.RED),
								start,
								end,
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置字体颜色为红色
						tvLocation.setText(ssb);
					}else if(!TextUtils.isEmpty(item.location)){
						String shamLocation = getString(R.string.sham_location);
						// If the location text already contains the sham-location label, only its
						// first occurrence is painted red.
						if (item.location.contains(shamLocation)) {
							int index = item.location.indexOf(shamLocation);
							SpannableStringBuilder ssb = new SpannableStringBuilder(item.location);
							int end = shamLocation.length() + index;
							ssb.setSpan(
									new ForegroundColorSpan(Color.RED),
									index,
									end,
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置字体颜色为红色
							tvLocation.setText(ssb);
						} else {
							tvLocation.setText(item.location);
						}
					}else {
						tvLocation.setText(item.location);
					}
				}
			}

			// Shows the first photo as a thumbnail with a "1/N" counter, for example "1/3" for
			// three photos. The whole list is kept in the tag for the viewer.
			if (WUtils.isCollectionEmpty(item.pics)) {
				holder.hide(R.id.viewPic);
			} else {
				View view = holder.findView(R.id.viewPic);
				view.setVisibility(View.VISIBLE);
				view.setTag(item.pics);
				WQApplication.setThumbBitmap(
						(ImageView) holder.findView(R.id.ivPic),
						item.pics.get(0), R.drawable.default_add_photo);
				holder.setText(R.id.tvPic, "1/" + item.pics.size());
			}

			TextView tvRemark = (TextView) holder.findView(R.id.tvRemark);
			tvRemark.setHint(tvRemark.getResources().getString(R.string.daka_day_detail_remark_hint));

			// The user's own records make the remark tappable by tagging it with the record and
			// showing the hint. For another user the remark is only shown, and it is hidden when
			// empty.
			if (IMKernel.isLocalUser(getUserId_2())) {
				tvRemark.setText(item.explain);
				tvRemark.setTag(item);
			}else {
				holder.setTextEmptyGone(R.id.tvRemark,item.explain);
			}

			TextView tvHandleAbnormal = (TextView) holder.findView(R.id.daka_day_detail_item_tv_abnormal);
			// The badge appears only when abnormal_type is non-empty and not "0", the record is
			// the user's own, and function "108" is bought. Types "1" to "4" each get their own
			// background, icon and text colour.
			if (!TextUtils.isEmpty(item.abnormal_type)
					&& !"0".equals(item.abnormal_type)
					&& IMKernel.isLocalUser(getUserId_2())
					&& FunctionManager.getInstance().isBuy("108")) {
				tvHandleAbnormal.setVisibility(View.VISIBLE);

				tvHandleAbnormal.setOnClickListener(this);
				tvHandleAbnormal.setTag(item);

				if ("1".equals(item.abnormal_type)) {
					if (mAbnormalBgFour == null) {
						mAbnormalBgFour = ContextCompat.getDrawable(parent.getContext(),R.drawable.daka_shape_abnormal_bg_four);
					}
					tvHandleAbnormal.setBackgroundDrawable(mAbnormalBgFour);
					// Type "1" shows no icon, only its background and colour.
					tvHandleAbnormal.setCompoundDrawablesWithIntrinsicBounds(null,null, null, null);
					tvHandleAbnormal.setTextColor(
							ContextCompat.getColor(parent.getContext(),R.color.daka_abnormal_tv_color_four));

				} else if("2".equals(item.abnormal_type)) {
					if (mAbnormalOne == null){
						mAbnormalOne = ContextCompat.getDrawable(parent.getContext(),R.drawable.daka_abnormal_icon_one);
					}
					if (mAbnormalBgOne == null){
						mAbnormalBgOne = ContextCompat.getDrawable(parent.getContext(),R.drawable.daka_shape_abnormal_bg_two);
					}
					tvHandleAbnormal.setBackgroundDrawable(mAbnormalBgOne);
					tvHandleAbnormal.setCompoundDrawablesWithIntrinsicBounds(mAbnormalOne,null, null, null);
					tvHandleAbnormal.setTextColor(
							ContextCompat.getColor(parent.getContext(),R.color.daka_abnormal_tv_color_two));

				} else if("3".equals(item.abnormal_type)) {
					if (mAbnormalTwo == null){
						mAbnormalTwo = ContextCompat.getDrawable(parent.getContext(),R.drawable.daka_abnormal_icon_three);
					}
					if (mAbnormalBgTwo == null){
						mAbnormalBgTwo = ContextCompat.getDrawable(parent.getContext(),R.drawable.daka_shape_abnormal_bg_one);
					}
					tvHandleAbnormal.setBackgroundDrawable(mAbnormalBgTwo);
					tvHandleAbnormal.setCompoundDrawablesWithIntrinsicBounds(mAbnormalTwo,null, null, null);
					tvHandleAbnormal.setTextColor(
							ContextCompat.getColor(parent.getContext(),R.color.daka_abnormal_tv_color_one));

				} else if("4".equals(item.abnormal_type)){
					if (mAbnormalThree == null){
						mAbnormalThree = ContextCompat.getDrawable(parent.getContext(),R.drawable.daka_abnormal_icon_two);
					}
					if (mAbnormalBgThree == null){
						mAbnormalBgThree = ContextCompat.getDrawable(parent.getContext(),R.drawable.daka_shape_abnormal_bg_three);
					}
					tvHandleAbnormal.setBackgroundDrawable(mAbnormalBgThree);
					tvHandleAbnormal.setCompoundDrawablesWithIntrinsicBounds(mAbnormalThree,null, null, null);
					tvHandleAbnormal.setTextColor(
							ContextCompat.getColor(parent.getContext(),R.color.daka_abnormal_tv_color_three));

				}
			}else {
				tvHandleAbnormal.setVisibility(View.GONE);
			}

			return convertView;
		}

		@SuppressWarnings({ "unused", "unchecked" })
		@Override
		public <T extends CheckInRecord> void replaceAll(Collection<T> collection) {
			Collection<T> c = new ArrayList<T>();

			for (T type : collection) {
				if (!TextUtils.isEmpty(
						DakaUtils.getDakaTypeDesc(type.type,mClockInType))) {//just show mClockInType's collection
					c.add(type);
				}
			}
			super.replaceAll(c);
		}

		@Override
		public void onClick(View v) {
			// Each tappable view carries its data in its tag: the record for the remark and the
			// badge, the photo list for the picture.
			Object obj = v.getTag();
			int viewId = v.getId();
			if (viewId == R.id.tvRemark) {
				if (obj != null && obj instanceof CheckInRecord) {
					if (IMKernel.isLocalUser(getUserId_2())) {
						CheckInRecord item = (CheckInRecord) obj;
						// Recomputes mIsTuneOff from the tapped record. The explain screen
						// receives it, and the later /attendance/explain result reads it to decide
						// how many records to update.
						mIsTuneOff = WUtils.getString(R.string.tune_off).equals(
								DakaUtils.statusToShowString(item.status,item.is_click_rang));
						CheckInRecordExplainActivity.launch(CheckInRecordDetailActivity.this, item,mIsTuneOff);
					}
				}
			} else if (viewId == R.id.viewPic) {
				if (obj != null && obj instanceof List<?>) {
					List<String> pics = (List<String>) obj;
					// Opens the viewer on the first photo, passing a new list built from the
					// tagged one.
					LookPhotosActivity2.launch(CheckInRecordDetailActivity.this, pics.get(0), new ArrayList<String>(pics));
				}
			}else if (viewId == R.id.daka_day_detail_item_tv_abnormal){//处理异常
				if (obj instanceof CheckInRecord){
					CheckInRecord record = (CheckInRecord) obj;

					// Type "1" opens the fill form with the record id and the selected day in
					// seconds. Other types open the existing abnormal detail. Both screens are
					// found by class name, and a missing class is only printed.
					if ("1".equals(record.abnormal_type)){//未填写
						try {
							Bundle bundle = new Bundle();

							bundle.putString("fun_id", "108");
							bundle.putString("presence_id", record.getId());
							//去填写时，选中日期传到异常申请
							bundle.putLong("abnormal_time",mCalendarView.getSelectedCalendar().getTimeInMillis()/1000);

							Class clz = Class.forName("com.garbenor.waiqing.ui.approval.abnormal.AbnormalFillActivity");
							SystemUtils.launchActivity(CheckInRecordDetailActivity.this, clz, bundle);

						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}
					}else {
						try {
							Bundle bundle = new Bundle();

							bundle.putString("fun_id", "108");
							bundle.putString("id", record.getId());
							bundle.putBoolean("fromAbnormalRecord",true);

							Class clz = Class.forName("com.garbenor.waiqing.ui.approval.abnormal.AbnormalDetailActivity");
							SystemUtils.launchActivity(CheckInRecordDetailActivity.this, clz, bundle);

						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if (event.isEventCode("/attendance/daydet")) {
			if (event.isSuccess()) {
				JSONObject jsonObject = event.findReturnParam(JSONObject.class);
				// Must come before mAdapter.replaceAll below, whose filter depends on it.
				mClockInType = WUtils.safeGetString(jsonObject, "clockin_type");

				// Plugin lists are read from return index 1 onward, one per OtherInfoAdapter in
				// creation order.
				int index = 1;
				List<CheckInRecord> list = event.findReturnParam(List.class);
				JSONObject presenceObject = jsonObject.optJSONObject("presence_info");
				// The panel is shown only when presence_info is present. A parse failure is
				// swallowed, which leaves the panel as it was.
				if (presenceObject != null) {
					try {
						DakaPresenceInfo dakaPresenceInfo = JsonParseUtils.buildObject(DakaPresenceInfo.class, presenceObject);
						llPresenceInfo.setVisibility(View.VISIBLE);
						tvPresenceTitle.setText(dakaPresenceInfo.getName());
						// Time and detail lines are shown or hidden together, depending only on
						// the time description.
						if (TextUtils.isEmpty(dakaPresenceInfo.getPresenceTimeDescription())){
							tvPresenceTime.setVisibility(View.GONE);
							tvPresenceDetail.setVisibility(View.GONE);
						}else {
							tvPresenceTime.setVisibility(View.VISIBLE);
							tvPresenceDetail.setVisibility(View.VISIBLE);
							tvPresenceTime.setText(getString(R.string.daka_record_presence_info_time,dakaPresenceInfo.getPresenceTimeDescription()));
							tvPresenceDetail.setText(getString(R.string.daka_record_presence_info_detail,dakaPresenceInfo.getPresenceDetail()));
						}
					} catch (Exception e) {
					}
				}else {
					llPresenceInfo.setVisibility(View.GONE);
				}


				// With a null list, neither the adapters nor the map are touched, so the previous
				// day's content stays.
				if (list != null) {
					mAdapter.replaceAll(list);
					for (OtherInfoAdapter adapter : mOtherInfoAdapters) {
						adapter.replaceAll((List) event.getReturnParamAtIndex(index));
						index++;
					}
				}
				
				if(list != null){
					clear();
					
					List<XLatLng> listLatLng=new ArrayList<XLatLng>();
					
					for(CheckInRecord cir : list){
						// Only records with a positive check-in time and positive lat and lng get
						// a marker; zero or negative coordinates are skipped.
						if(cir.checkin>0&&cir.lat>0&&cir.lng>0){
							listLatLng.add(new XLatLng(cir.lat,cir.lng));
							getMap().addMarker(
									new XMarkerOptions()
											.icon(XBitmapDescriptorFactory
													.fromView(
															getMarkerView(cir,cir.type,cir.checkin))
													)
											.position(
													new XLatLng(cir.lat, cir.lng)));
						}
					}
					// Fits the camera to all markers with 10 dp padding. With no markers the
					// camera stays where it was.
					if (listLatLng.size()>0) {
						XLatLngBounds latLngBounds=new XLatLngBounds(listLatLng);
						getMap().moveCamera(XCameraUpdateFactory.newLatLngBounds(
								latLngBounds, WUtils.dipToPixel(10)));
					}
				}
				
			}
		}else if (event.isEventCode("/attendance/explain")) {
			if (event.isSuccess()) {
				// Param 0 is the record id and param 1 the new text, in the order they were
				// pushed.
				String id = (String) event.getParamAtIndex(0);
				String explain = (String) event.getParamAtIndex(1);
				//禁休时修改全部打卡记录的说明
				if (mIsTuneOff){
					// In tune-off mode the same text is written to every record, not only to the
					// one that was tapped.
					List<CheckInRecord> recordList = mAdapter.getAllItem();

					for (CheckInRecord record : recordList){
						record.explain = explain;
					}

					mAdapter.notifyDataSetChanged();

				}else {
					// Otherwise only the record with that id changes; an id not in the adapter is
					// ignored.
					CheckInRecord item = (CheckInRecord) mAdapter.getItemById(id);
					if (item != null) {
						item.explain = explain;
						mAdapter.notifyDataSetChanged();
					}
				}

			}
		}else if (event.isEventCode("/presence/calendar/getInfo")) {
			if (event.isSuccess()) {
				Map<String, String>map = event.findParam(HashMap.class);
				// The month that was requested, taken from the pushed params, decides which month
				// gets the blank marks.
				String month = map.get("month");
				String selectedMonth= DateFormatUtils.format(
						mCalendarView.getSelectedCalendar().getTimeInMillis()/1000,
						DateFormatUtils.getDateFormat("yyyyMM"));
				// Stores the month of the currently selected day, which is what refresh checks
				// next time.
				mGetMonth.add(selectedMonth);
				JSONObject jsonObject = event.findReturnParam(JSONObject.class);
				// Without "data" no marks are added. presence_type defaults to "" and then never
				// matches "1".
				if (jsonObject.has("data")) {
					String presenceType=jsonObject.optString("presence_type","");
					try {
						List<XCalendarMonthWeekView.CalendarRecordData> recordData=JsonParseUtils.parseArrays(jsonObject.getJSONArray("data"), XCalendarMonthWeekView.CalendarRecordData.class);
						refreshCalendar(recordData,presenceType,month);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Builds calendar marks keyed by the mark's toString(), so a later entry for the same day
	 * replaces an earlier one, then hands the whole map to the view.
	 */
	private void refreshCalendar(List<XCalendarMonthWeekView.CalendarRecordData> recordData,String presenceType,String month) {
		Map<String, com.haibin.calendarview.Calendar> map = new HashMap<>();
		com.haibin.calendarview.Calendar calendar=null;
		for (XCalendarMonthWeekView.CalendarRecordData data : recordData) {
			if (!TextUtils.isEmpty(data.day)){

				try {
					// Splits a yyyyMMdd day into year, month 1 to 12 and day. An unparsable entry
					// is printed and skipped.
					Date date=new SimpleDateFormat("yyyyMMdd").parse(data.day);
					String year=new SimpleDateFormat("yyyy").format(date);
					String mouth=new SimpleDateFormat("MM").format(date);
					String day=new SimpleDateFormat("dd").format(date);
					// Abnormal days get one colour and normal days the other.
					int color=data.is_abnormal ? 0xffeb5757 :0xff418bca;
					calendar = getSchemeCalendar(data,Integer.parseInt(year), Integer.parseInt(mouth), Integer.parseInt(day), color);
					map.put(getSchemeCalendar(data,Integer.parseInt(year), Integer.parseInt(mouth), Integer.parseInt(day), color).toString()
							, calendar);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// For presence type "1", marks with a blank " " scheme and colour -1 fill the rest of the
		// month, starting the day after the last parsed entry. For example, a last entry on day 28
		// of a 31-day month adds days 29, 30 and 31; with no entries the fill starts at day 1.
		if (presenceType.equals("1")){

			//为当月剩余日期补上空标记
			try {
				Date date=new SimpleDateFormat("yyyyMM").parse(month);
				String year=new SimpleDateFormat("yyyy").format(date);
				String mouth=new SimpleDateFormat("MM").format(date);
				long time=new SimpleDateFormat("yyyyMM").parse(month).getTime();

				long monthLastDay=DateUtils.getMonthLastDay(time);

				Calendar monthCalendar=Calendar.getInstance();
				monthCalendar.setTimeInMillis(monthLastDay);
				if (calendar==null){
					long monthFirstDay=DateUtils.getMonthFirstDay(time);
					Calendar monthfirCalendar=Calendar.getInstance();
					monthfirCalendar.setTimeInMillis(monthFirstDay);
					calendar=getSchemeCalendar(" ",Integer.parseInt(year),Integer.parseInt(mouth),monthfirCalendar.get(Calendar.DATE),-1);
					map.put(calendar.toString(),calendar);
				}
				while (true){
					// Stops once the next day would pass the month's last day, taken from
					// DateUtils.getMonthLastDay.
					int nextDay=calendar.getDay()+1;
					if (nextDay<=monthCalendar.get(Calendar.DATE)){
						calendar=getSchemeCalendar(" ",Integer.parseInt(year),Integer.parseInt(mouth),nextDay,-1);
						map.put(calendar.toString(),calendar);
					}else {
						break;
					}
				}

			} catch (ParseException e) {
				e.printStackTrace();
			}

		}

		mCalendarView.addSchemeDate(map);
	}

	/**
	 * Takes the mark text from the record's getSchema(); the overload below takes it as a string.
	 */
	private com.haibin.calendarview.Calendar getSchemeCalendar(XCalendarMonthWeekView.CalendarRecordData data, int year, int month, int day, int color) {
		com.haibin.calendarview.Calendar calendar = new com.haibin.calendarview.Calendar();
		calendar.setYear(year);
		calendar.setMonth(month);
		calendar.setDay(day);
		calendar.setSchemeColor(color);//如果单独标记颜色、则会使用这个颜色
		calendar.setScheme(data.getSchema());
		return calendar;

	}

	/**
	 * Used for the blank " " fill marks, whose trimmed scheme is empty so that onCalendarIntercept
	 * can block them.
	 */
	private com.haibin.calendarview.Calendar getSchemeCalendar(String string, int year, int month, int day, int color) {
		com.haibin.calendarview.Calendar calendar = new com.haibin.calendarview.Calendar();
		calendar.setYear(year);
		calendar.setMonth(month);
		calendar.setDay(day);
		calendar.setSchemeColor(color);//如果单独标记颜色、则会使用这个颜色
		calendar.setScheme(string);
		return calendar;

	}

	/**
	 * One section per plugin. Rows reuse the record layout with the arrow shown and the photo and
	 * remark hidden. The title is the function name plus the plugin's type name in blue, and the
	 * location line shows the item's "remark" property.
	 */
	private class OtherInfoAdapter extends SetBaseAdapter<IdAndName> {

		DakaRelationFunctionPlugin mPlugin;

		public OtherInfoAdapter(DakaRelationFunctionPlugin plugin) {
			mPlugin = plugin;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = SystemUtils.inflate(parent.getContext(),
						R.layout.daka_day_detail_item);
				SimpleViewHolder holder = SimpleViewHolder.get(convertView);
				holder.show(R.id.viewArrow);
				holder.hide(R.id.viewPic);
				holder.hide(R.id.tvRemark);
				holder.setImageResId(R.id.ivLocation, R.drawable.gen2_icon_time2);
			}
			IdAndName item = (IdAndName) getItem(position);

			SimpleViewHolder holder = SimpleViewHolder.get(convertView);
			SpannableStringBuilder sb = new SpannableStringBuilder();
			sb.append(FunUtils.getFunName(mPlugin.getFunId()));
			// onItemClick reads this tag to know which function's detail screen to open.
			holder.findView(R.id.viewArrow).setTag(mPlugin.getFunId());
			String showString = mPlugin.getDayRecordDetailTypename(item);
			if (!TextUtils.isEmpty(showString)) {
				int start = sb.length();
				sb.append("(").append(showString).append(")");
				sb.setSpan(
						new ForegroundColorSpan(Color.argb(0xff, 0x35, 0x87,
								0xd9)), start, sb.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置字体颜色为天蓝色
			}
			holder.setText(R.id.tvName, sb);

			holder.setText(R.id.tvLocation, item.mPropertys.getStringValue("remark"));
			return convertView;
		}

	}

	@Override
	public void onCalendarOutOfRange(com.haibin.calendarview.Calendar calendar) {
	}

	/**
	 * Every selection, clicked or not, reloads the day and possibly its month.
	 */
	@Override
	public void onCalendarSelect(com.haibin.calendarview.Calendar calendar,
			boolean isClick) {
		refresh();
	}

	@Override
	public boolean onCalendarIntercept(com.haibin.calendarview.Calendar calendar) {

		// A future day whose scheme is only blanks, such as a fill mark from refreshCalendar,
		// returns true and cannot be selected. Other days fall through to false.
		if(calendar.hasScheme()){
			if (calendar.getTimeInMillis()>Calendar.getInstance().getTimeInMillis()){
				return TextUtils.isEmpty(calendar.getScheme().trim());//标记内容空取消可点击事件
			}
		}

		if (calendar.getTimeInMillis() >= Calendar.getInstance().getTimeInMillis()) {
			calendar.isCurrentDay();
		}
		return false;
	}

	@Override
	public void onCalendarInterceptClick(com.haibin.calendarview.Calendar calendar, boolean isClick) {//点击不可选日期时提示
		// Called for days onCalendarIntercept blocked; it only shows a tip.
		ToastManager.getInstance().show(R.string.daka_calendar_click_tips);
	}

	@Override
	public void onMonthChange(int i, int j) {

			// i is the year and j the month. The key must match the yyyyMM form used by refresh,
			// or mGetMonth lookups would miss and the same month would be requested again.
			String month=String.valueOf(i)+DakaUtils.convertMonth(j);
			if (!mGetMonth.contains(month)){
				Map<String, String> params = new HashMap<>();
				params.put("month",month);
				params.put("uid", getUserId_2());
				pushEvent("/presence/calendar/getInfo",params);
			}

	}

	@Override
	public void onWeekChange(List<com.haibin.calendarview.Calendar> list) {//切换展开周，折叠日历的方式监听
		// A shown week can span two months, so each day's month is checked and requested when it
		// is not yet in mGetMonth.
		for (com.haibin.calendarview.Calendar calendar:list){
			String month= DateFormatUtils.format(calendar.getTimeInMillis()/1000,  DateFormatUtils.getDateFormat("yyyyMM"));
			if (!mGetMonth.contains(month)){
				Map<String, String> params = new HashMap<String, String>();
				params.put("month",month);
				params.put("uid", getUserId_2());
				pushEvent("/presence/calendar/getInfo",params);
			}
		}


	}



}
