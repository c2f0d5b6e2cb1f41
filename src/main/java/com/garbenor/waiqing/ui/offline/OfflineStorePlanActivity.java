/*
 * Shows offline store-visit plan records in two sections, records waiting to be uploaded and
 * today's plan, each under a sticky header. A SectionAdapter stacks a hideable header, the
 * pending-upload set adapter, a "today" header and the today adapter, in that order.
 * StorePlanOfflineUploadDataHandler reads the pending uploads and today's stored plan records from
 * OfflineManager and moves anything dated today into the today list on the main thread. It then
 * keeps both adapters and the header in step as uploads change or are deleted. RecordAdapter draws
 * each row from the record's status, plan type and offline upload state, and mDayTimeMillSeconds
 * fixes "today" once when the screen is created.
 */
package com.garbenor.waiqing.ui.offline;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.garbenor.adapter.HideableAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.adapter.StickyHeader;
import com.garbenor.common.CheckNoResultItemObserver;
import com.garbenor.core.XApplication;
import com.garbenor.core.db.XDB;
import com.garbenor.im.IMKernel;
import com.garbenor.im.ui.simpleimpl.OnChildViewClickListener;
import com.garbenor.utils.DateUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.activity.fun.ListItemActivity;
import com.garbenor.waiqing.activity.fun.SimpleItemAdapter;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.ui.a.draft.DraftGroup;
import com.garbenor.waiqing.ui.report.PatrolParams;
import com.garbenor.waiqing.ui.shopinspection.Record;
import com.garbenor.waiqing.ui.shopinspection.ShopInspectionFillActivity;
import com.garbenor.waiqing.ui.shopinspection.ShopInspectionUtils;
import com.garbenor.waiqing.ui.shopinspection.StoreBaseItem;
import com.garbenor.waiqing.ui.shopinspection.StoreSignActivity;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.tsz.afinal.FinalActivity;

public class OfflineStorePlanActivity extends ListItemActivity<Record> implements OnChildViewClickListener{

	/**
	 * Today's stored plan records keyed by id, rebuilt on every read of upload data. A deleted
	 * upload can then fall back to the stored plan record instead of vanishing. Access is
	 * synchronized on the map itself because the read path posts its adapter update to the main
	 * thread, which suggests it runs on another thread.
	 */
	private HashMap<String, Record> mTodayPlanRecords = new HashMap<String, Record>();
	private RecordAdapter	mTodayRecordAdapter;
	private HideableAdapter	mHistoryUploadHeaderAdapter;
	/**
	 * Fixed time taken once at creation. It decides which records count as today and supplies the
	 * day used for sign-in and new fill screens.
	 */
	private long			mDayTimeMillSeconds;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the day is already known to anything the base setup calls.
		mDayTimeMillSeconds = XApplication.getFixSystemTime();

		super.onCreate(savedInstanceState);
		
		addTextButtonInTitleRight(R.string.shopinspection_unplan);
		// mTodayRecordAdapter is only created in onCreateAdapter, so this line relies on
		// super.onCreate having built the adapters. The today section is added to the empty check
		// alongside the base adapter.
		getAdapterEmptyChecker().addCheckAdapter(mTodayRecordAdapter);
		mTodayRecordAdapter.registerItemObserver(new CheckNoResultItemObserver(mPullToRefreshPlugin));
		
		// Supplies pending upload data and change callbacks, which are what fill both sections.
		registerPlugin(new StorePlanOfflineUploadDataHandler());
	}

	@Override
	protected String getAddAdapterText() {
		return null;
	}
	
	@Override
	public String onGetLoadEventCode() {
		return null;
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		SectionAdapter sectionAdapter = new SectionAdapter();
		
		// Keeps a reference to the first header so updateHeaderAdapter can hide it while nothing
		// is waiting to upload.
		sectionAdapter.addSection(mHistoryUploadHeaderAdapter = new HeaderAdapter(R.string.offline_storeplan_wait_upload));
		sectionAdapter.addSection(onCreateSetAdapter());
		
		sectionAdapter.addSection(new HeaderAdapter(R.string.today));
		// Built with the local user's id, so RecordAdapter's IMKernel.isLocalUser check passes and
		// the register button can appear on unfinished rows.
		mTodayRecordAdapter = new OfflineTodayRecordAdapter(IMKernel.getLocalUser());
		mTodayRecordAdapter.setActivity(this);
		mTodayRecordAdapter.setOnChildViewClickListener(this);
		sectionAdapter.addSection(mTodayRecordAdapter);
		
		return sectionAdapter;
	}
	
	@Override
	protected void onLaunchOfflineModifyActivity(Record record) {
		// Records already uploaded cannot be opened for editing; only records not yet uploaded
		// reach the base behaviour.
		if(!OfflineManager.getInstance().isRecordUploaded(record.getId())){
			super.onLaunchOfflineModifyActivity(record);
		}
	}

	@Override
	protected SetBaseAdapter<Record> onCreateSetAdapter() {
		// Also stored as the base class's mSetAdapter, which the upload handler and
		// updateHeaderAdapter treat as the pending-upload section.
		mSetAdapter = new RecordAdapter(IMKernel.getLocalUser());
		return mSetAdapter;
	}
	
	protected void updateHeaderAdapter(){
		// The header is visible only while the pending section has at least one row.
		mHistoryUploadHeaderAdapter.setIsShow(mSetAdapter.getCount() > 0);
	}
	
	@Override
	protected void onInitLaunchFillActivityBundle(Bundle bundle) {
		super.onInitLaunchFillActivityBundle(bundle);
		Record record = (Record) bundle.getSerializable("data");
		if(record != null){
			// A record with no plan_type is treated as a today record and filled with today's time
			// and plan type 1. Otherwise the record id is parsed as the time and plan_type as the
			// type. For example, plan_type "2" gives planType 2, and a non-numeric id gives
			// whatever SystemUtils.safeParseLong returns.
			boolean bTodayRecord = TextUtils.isEmpty(record.plan_type);
			bundle = ShopInspectionUtils.buildFillBundle(bundle, record.getId(), bTodayRecord ? mDayTimeMillSeconds : SystemUtils.safeParseLong(record.getId()), record.cli_id, IMKernel.getLocalUser());
			int planType = bTodayRecord ? 1 : SystemUtils.safeParseInt(record.plan_type);
			ShopInspectionUtils.buildFillPlanType(bundle, planType);
		}
	}
	
	@Override
	public void onChildViewClicked(BaseAdapter adapter, Object item, int viewId, View view) {
		// Only the register button is handled. It opens StoreSignActivity with type "1" and
		// store-plan parameters built from the record id, today's zero-clock seconds, and the
		// client id and name.
		if(viewId == R.id.btRegister){
			Record record = (Record) item;
			SystemUtils.launchActivity(this, StoreSignActivity.class, 
					StoreSignActivity.buildLaunchBudle("1", record, 
							PatrolParams.createStorePlanParams(record.getId(), WUtils.getDayZeroClockSecond(mDayTimeMillSeconds),
									record.cli_id, record.cli_name), true));
		}
	}
	
	@Override
	protected Class<?> getFillActivityClass() {
		return ShopInspectionFillActivity.class;
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		Bundle bundle = new Bundle();
		// The new bundle has no "data" entry, so only the base setup applies before the plan-out
		// bundle is built for an unplanned visit.
		onInitLaunchFillActivityBundle(bundle);
		SystemUtils.launchActivity(this, getFillActivityClass(), ShopInspectionUtils.buildFillPlanOutBundle(bundle));
	}

	/**
	 * Today-section rows differ from pending rows in two ways. Unfinished rows never show the
	 * delete or error views, and uploaded rows get an uploaded tag with the register button
	 * hidden.
	 */
	private static class OfflineTodayRecordAdapter extends RecordAdapter{
		
		public OfflineTodayRecordAdapter(String uid) {
			super(uid);
		}
		
		@Override
		public void onUpdateView(final ViewHolder vh, Record item, View convertView, ViewGroup parent) {
			super.onUpdateView(vh, item, convertView, parent);
			if("1".equals(item.status)){
				View viewDelete = convertView.findViewById(R.id.btnDelete);
				View viewError = convertView.findViewById(R.id.tvError);
				viewDelete.setVisibility(View.GONE);
				viewError.setVisibility(View.GONE);
			}
			// This replaces the whole title text, so any return or unplanned icon set by the base
			// view is dropped for uploaded records.
			if(OfflineManager.getInstance().isRecordUploaded(item.getId())){
				SpannableStringBuilder ssb = new SpannableStringBuilder();
				ssb.append("#");
				ssb.setSpan(new ImageSpan(parent.getContext(), R.drawable.off_tag_uploaded, 1), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.append(" ").append(item.cli_name);
				vh.mTextViewType.setText(ssb);
				vh.mButtonRegister.setVisibility(View.GONE);
				// Focusable is set on both branches because rows are recycled and must not keep
				// the previous record's state.
				vh.mTextViewType.setFocusable(true);
			}else{
				vh.mTextViewType.setFocusable(false);
			}
		}
	}
	
	/**
	 * One text row per header, with its text fixed by a string resource. Every view type is
	 * reported as sticky, and the sticky view is simply getView again.
	 */
	private static class HeaderAdapter extends HideableAdapter implements StickyHeader{
		
		private int mResId;
		
		public HeaderAdapter(int resId){
			mResId = resId;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context context = parent.getContext();
			// A recycled view is returned untouched because the header text never varies by
			// position.
			if(convertView == null){
				TextView tv = new TextView(context);
				tv.setText(mResId);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				tv.setMinHeight(SystemUtils.dipToPixel(context, 30));
				SystemUtils.setTextColorResId(tv, R.color.gray);
				tv.setGravity(Gravity.CENTER_VERTICAL);
				tv.setBackgroundResource(R.drawable.gen_list_withe);
				tv.setPadding(SystemUtils.dipToPixel(context, 7), 0, 0, 0);
				convertView = tv;
			}
			
			
			return convertView;
		}
		
		@Override
		public boolean isItemViewTypeSticky(int viewType) {
			return true;
		}
		@Override
		public View getStickyHeaderView(View convertView, int viewType, int index, ViewGroup parent) {
			return getView(index, convertView, parent);
		}
	}
	
	/**
	 * The field initializers run after super(view) returns, so findView can already search the
	 * row; the fields must exist in R.layout.storeplan_adapter_store.
	 */
	static class ViewHolder extends SimpleViewHolder{
		public TextView mTextViewType = (TextView)findView(R.id.tvType);
		public TextView mTextViewTime = (TextView)findView(R.id.tvTime);
		public TextView mTextViewInfo = (TextView)findView(R.id.tvInfo);
		public TextView mTextViewStatus = (TextView)findView(R.id.tvStatus);
		public View		mButtonRegister = findView(R.id.btRegister);

		public ViewHolder(View view){
			super(view);
		}
	}
	
	static class RecordAdapter extends SimpleItemAdapter<Record> implements View.OnClickListener{
		private String				mUid;
		private long				mDayTime;
		private OnChildViewClickListener	mListener;
		/**
		 * Draft groups for the current day, keyed by id. setStoreItemPublicValue looks them up
		 * with getDraftId, so the key format must match it.
		 */
		public HashMap<String, DraftGroup>	mMapIdToDraft;
		
		public RecordAdapter(String uid) {
			mUid = uid;
		}
		
		public void setOnChildViewClickListener(OnChildViewClickListener listener){
			mListener = listener;
		}
		
		public void setDayTime(long time){
			mDayTime = time;
			
			// The LIKE pattern "%" plus the day time matches ids that end with that time. This is
			// the id-then-time form that getDraftId produces; id "42" with time 86400 gives
			// "4286400".
			mMapIdToDraft = XDB.getInstance().readAllToMapIdLike("store_draft", "%" + mDayTime, true);
			
			notifyDataSetChanged();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Record item = getItem(position);
			ViewHolder vh;
			// The row is inflated and its holder built and injected only once per new view;
			// recycled views reuse the holder stored in the tag.
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.storeplan_adapter_store);
				vh = new ViewHolder(convertView);
				FinalActivity.initInjectedView(vh, convertView);
				convertView.setTag(vh);
			}else{
				vh = (ViewHolder) convertView.getTag();
			}
			onUpdateView(vh, item, convertView, parent);
			return convertView;
		}
		
		/**
		 * Every field that a later branch may change is reset first, since recycled rows otherwise
		 * keep the previous record's visibility, text and line limit.
		 */
		public void onUpdateView(ViewHolder vh, Record item, View convertView, ViewGroup parent){
			vh.mTextViewTime.setText(null);
			vh.mTextViewInfo.setText(null);
			vh.mTextViewInfo.setMaxLines(Integer.MAX_VALUE);
			vh.mTextViewTime.setVisibility(View.VISIBLE);
			vh.mTextViewInfo.setVisibility(View.VISIBLE);
			vh.mButtonRegister.setVisibility(View.GONE);
			SystemUtils.setTextColorResId(vh.mTextViewInfo, R.color.gray);
			
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			
			// A "#" placeholder is covered by an ImageSpan and followed by a space. A non-zero
			// last_lost_time wins over plan type "2", so a row shows at most one of these icons.
			if(item.last_lost_time != 0){
				ssb.append("#");
				ssb.setSpan(new ImageSpan(parent.getContext(), R.drawable.tour_return, 1), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.append(" ");
			}else if("2".equals(item.plan_type)){
				ssb.append("#");
				ssb.setSpan(new ImageSpan(parent.getContext(), R.drawable.tour_unplanned, 1), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.append(" ");
			}

			if(!TextUtils.isEmpty(item.cli_name)){
				ssb.append(item.cli_name);
			}
			vh.mTextViewType.setText(ssb);
			// The status branches are "1" unfinished (time and info hidden), "2" completed (time
			// and counts), "3" lost (remark up to two lines), and any other value. In offline
			// mode, statuses "2", "3" and any other value clear the status text and icon and get
			// an upload-state icon before the title instead.
			setStatus(vh.mTextViewStatus, item.status);
			vh.mTextViewStatus.setVisibility(View.VISIBLE);
			if("1".equals(item.status)){
				vh.mTextViewTime.setVisibility(View.GONE);
				vh.mTextViewInfo.setVisibility(View.GONE);
				// Only the local user's own plan offers the register button, and the status label
				// is hidden in its place. The record is stored as the button tag for onClick.
				if(IMKernel.isLocalUser(mUid)){
					vh.mButtonRegister.setVisibility(View.VISIBLE);
					vh.mButtonRegister.setOnClickListener(this);
					vh.mButtonRegister.setTag(item);
					vh.mTextViewStatus.setVisibility(View.GONE);
				}else{
					vh.mButtonRegister.setVisibility(View.GONE);
				}
			}else if("2".equals(item.status)){
				setStoreItemPublicValue(vh, item, mDayTime, mMapIdToDraft);
				
				if(isOfflineMode()){
					// This runs after setStatus, so clearing the status drawable and text on the
					// next lines really removes what setStatus just set.
					setOfflineStatus(item, vh.mTextViewType, convertView);
					vh.mTextViewStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					vh.mTextViewStatus.setText(null);
				}
			}else if("3".equals(item.status)){
				vh.mTextViewTime.setVisibility(View.GONE);
				if(!TextUtils.isEmpty(item.lost_remark)){
					vh.mTextViewInfo.setMaxLines(2);
					vh.mTextViewInfo.setText(XApplication.getApplication().getString(R.string.store_plan_lost_remark, item.lost_remark));
				}
				if(isOfflineMode()){
					setOfflineStatus(item, vh.mTextViewType, convertView);
					vh.mTextViewStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					vh.mTextViewStatus.setText(null);
				}
			}else{
				if(isOfflineMode()){
					setOfflineStatus(item, vh.mTextViewType, convertView);
					vh.mTextViewStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					vh.mTextViewStatus.setText(null);
				}
			}
		}
		
		public boolean isOfflineMode(){
			// Without an activity the adapter never treats itself as offline.
			return mActivity == null ? false : WUtils.isOfflineMode(mActivity);
		}
		
		protected void setOfflineStatus(Record item, TextView tvType, View convertView){
			// Nothing happens when isDraft() is true. The title, error and delete views are looked
			// up on the row itself, and nothing is done unless both the title and delete views
			// exist.
			if(!isDraft()){
				View viewDelete = convertView.findViewById(R.id.btnDelete);
				TextView tvError = (TextView) convertView.findViewById(R.id.tvError);
				TextView tvStatus = (TextView) convertView.findViewById(R.id.tvType);
				if(tvStatus != null && viewDelete != null){
					// The delete and error views start hidden; updateOfflineStatus shows them
					// again only for a failed upload.
					viewDelete.setVisibility(View.GONE);
					if(tvError != null){
						tvError.setVisibility(View.GONE);
					}
					updateOfflineStatus(item, tvStatus, tvError, viewDelete);
				}
			}
		}

		protected void updateOfflineStatus(BaseItem item, TextView tvType, TextView tvError, View viewDelete){
			OfflineUploadData data = getOfflineUploadData(item);
			// When no plugin returns upload data for the item, the title is left as it was.
			if(data != null){
				SpannableStringBuilder ssb = new SpannableStringBuilder();
				int result = generateOfflineStatusIcon(tvError, viewDelete, item, data);
				// A result of 0 adds no icon; that can only happen if an override of
				// onHandleErrorText returns 0.
				if(result != 0){
					ssb.append("#");
					ssb.setSpan(new ImageSpan(tvType.getContext(), result, 1), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					ssb.append(" ");
				}
				// The upload-state icon is placed before the existing title, which may already
				// hold a return or unplanned icon.
				ssb.append(tvType.getText());
				tvType.setText(ssb);
			}
		}
		
		public OfflineUploadData getOfflineUploadData(BaseItem item){
			OfflineUploadData data = null;
			// Only the first registered OfflineListItemActivityPlugin is consulted; the loop
			// breaks after its answer, even when that answer is null.
			for(OfflineListItemActivityPlugin p : mActivity.getPlugins(OfflineListItemActivityPlugin.class)){
				data = p.getOfflineUploadData(item);
				break;
			}
			return data;
		}
		
		protected final int generateOfflineStatusIcon(TextView tvError, View viewDelete, BaseItem item, OfflineUploadData data){
			int result;
			
			// Precedence is uploading first, then waiting (no error text), then failed. Only the
			// failed case wires the delete view to the activity's delete listener, with the item
			// as its tag.
			if(OfflineManager.getInstance().isDataUploading(mActivity.getParentFunId(), data.getId())){
				result = R.drawable.off_tag_uploading;
			}else{
				if(TextUtils.isEmpty(data.mUploadError)){
					result = R.drawable.off_tag_upload;
				}else{
					if(viewDelete != null){
						viewDelete.setFocusable(false);
						mActivity.setDeleteClickListener(viewDelete);
						viewDelete.setTag(item);
					}
					result = onHandleErrorText(tvError, viewDelete, item, data);
				}
			}
			
			return result;
		}
		
		/**
		 * Default failure display, which subclasses may override. It shows the delete view and the
		 * upload error message and returns the error tag icon.
		 */
		protected int onHandleErrorText(TextView tvError, View viewDelete, BaseItem item, OfflineUploadData data){
			if(viewDelete != null){
				viewDelete.setVisibility(View.VISIBLE);
			}
			if(tvError != null){
				tvError.setVisibility(View.VISIBLE);
				tvError.setText(data.mUploadError);
			}
			return R.drawable.off_tag_wrong;
		}
		
		@Override
		public void onClick(View v) {
			// Register clicks are forwarded with the record taken from the button tag, and only
			// when a listener has been set.
			if(v.getId() == R.id.btRegister && mListener != null){
				mListener.onChildViewClicked(this, v.getTag(), v.getId(), v);
			}
		}
		
		@Override
		public <T extends Record> void replaceAll(Collection<T> collection) {
			mListObject.clear();
			if(collection != null){
				mListObject.addAll(collection);
			}
			notifyDataSetChanged();
		}
	}
	
	/**
	 * The item id is followed directly by the time with no separator, matching the LIKE pattern in
	 * setDayTime.
	 */
	public static String getDraftId(StoreBaseItem item, long time){
		return new StringBuilder().append(item.getId()).append(time).toString();
	}
	
	/**
	 * Any status other than "1" or "2", including null, is shown as lost.
	 */
	public static void setStatus(TextView tvStatus, String status){
		if("1".equals(status)){
			tvStatus.setText(R.string.uncomplete);
			SystemUtils.setTextColorResId(tvStatus, R.color.orange);
			tvStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tour_icon_un, 0, 0, 0);
		}else if("2".equals(status)){
			tvStatus.setText(R.string.completed);
			SystemUtils.setTextColorResId(tvStatus, R.color.green);
			tvStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tour_icon_finish, 0, 0, 0);
		}else{
			tvStatus.setText(R.string.store_plan_lost_states);
			SystemUtils.setTextColorResId(tvStatus, R.color.blue);
			tvStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tour_icon_miss, 0, 0, 0);
		}
	}
	
	/**
	 * Fills the time line and the counts line of a row. The time line reads "arrive ~ leave
	 * (duration)", with each missing end replaced by a light-red placeholder, and the duration is
	 * added only when both times are set.
	 */
	public static void setStoreItemPublicValue(ViewHolder vh, StoreBaseItem item, long mDayTime, HashMap<String, DraftGroup>	mapIdToDraft){
		Context context = vh.mTextViewInfo.getContext();
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		if(item.arrive_shop_time != 0){
			ssb.append(DateFormatUtils.format(item.arrive_shop_time, DateFormatUtils.getHm()));
			ssb.append(" ").append(context.getString(R.string.shopinspection_arrive_store));
		}else{
			SpannableStringBuilder s = new SpannableStringBuilder(context.getString(R.string.store_plan_arrival_no_register));
			s.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.light_red)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.append(s);
		}
		
		ssb.append(" ~ ");
		if(item.leave_shop_time != 0){
			ssb.append(DateFormatUtils.format(item.leave_shop_time, DateFormatUtils.getHm()));
			ssb.append(" ").append(context.getString(R.string.shopinspection_leave_store));
		}else{
			SpannableStringBuilder s = new SpannableStringBuilder(context.getString(R.string.store_plan_leave_no_register));
			s.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.light_red)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.append(s);
		}
		
		if(item.arrive_shop_time != 0 && item.leave_shop_time != 0){
			ssb.append("(").append(WUtils.getTimeQuantum(item.arrive_shop_time,item.leave_shop_time)).append(")");
		}
		vh.mTextViewTime.setText(ssb);

		
		ssb = new SpannableStringBuilder();
		// Each non-zero count is appended followed by ", ", and zero counts are skipped. The
		// trailing separator is removed at the end.
		if (item.order_num != 0){
			ssb.append(context.getString(R.string.store_plan_order, item.order_num)).append(", ");
			
		}
		if (item.storage_num != 0){
			ssb.append(context.getString(R.string.store_plan_storage, item.storage_num)).append(", ");
		}
		if (item.daysale_num != 0){
			ssb.append(context.getString(R.string.store_plan_daysale, item.daysale_num)).append(", ");
		}
		if (item.return_num != 0){
			ssb.append(context.getString(R.string.store_plan_return, item.return_num)).append(", ");
		}
		if (item.arrival_num != 0){
			ssb.append(context.getString(R.string.store_plan_arrival, item.arrival_num)).append(", ");
		}
		if (item.date_num != 0){
			ssb.append(context.getString(R.string.store_plan_date, item.date_num)).append(", ");
		}
		if (item.exhibit_num != 0){
			ssb.append(context.getString(R.string.report_display_chenlie_tab) + item.exhibit_num).append(", ");
		}
		if (item.compete_num != 0){
			ssb.append(context.getString(R.string.store_plan_compete, item.compete_num)).append(", ");
		}
		if (item.photo_num != 0){
			ssb.append(context.getString(R.string.photo) + item.photo_num).append(", ");
		}
		if (item.summa_num != 0){
			ssb.append(context.getString(R.string.store_plan_summa, item.summa_num)).append(", ");
		}
		if(mapIdToDraft != null){
			DraftGroup draftGroup = mapIdToDraft.get(getDraftId(item, mDayTime));
			if(draftGroup != null){
				int count = draftGroup.getDraftCount();
				if(count > 0){
					int index = ssb.length();
					ssb.append(context.getString(R.string.draft)).append(String.valueOf(count)).append(", ");
					// The red span ends two characters before the end so it covers the draft label
					// and number but not the ", " after them.
					ssb.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.red)), index, ssb.length() - 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		// Each entry ends with ", ", so a length over 1 means at least one entry. The last two
		// characters are cut off; with only photo_num 3, "<photo>3, " becomes "<photo>3".
		if(ssb.length() > 1){
			vh.mTextViewInfo.setVisibility(View.VISIBLE);
			vh.mTextViewInfo.setText(ssb.subSequence(0, ssb.length()-2));
		}else{
			vh.mTextViewInfo.setText("");
			vh.mTextViewInfo.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Merges pending uploads with today's stored plan and keeps both sections updated as upload
	 * data is changed or deleted.
	 */
	private class StorePlanOfflineUploadDataHandler extends OfflineListItemActivityPlugin.SimpleOfflineUploadDataHandlePlugin<Record>{
		
		@Override
		public List<Record> readOfflineUploadDatas(HashMap<String, String> httpValues) {
			// Starts from every pending upload record; the records that are left after today's
			// items are moved out are returned for the pending section.
			List<Record> records = super.readOfflineUploadDatas(httpValues);
			
			RequestParams rp = new RequestParams();
			// Today's stored plan records are read with today's zero-clock seconds passed as the
			// "id" parameter.
			rp.add("id", String.valueOf(WUtils.getDayZeroClockSecond(mDayTimeMillSeconds)));
			List<Record> todayRecords = OfflineManager.getInstance().readDatas(Record.class, rp);
			final List<Record> fixTodays = new ArrayList<Record>();
			synchronized (mTodayPlanRecords) {
				mTodayPlanRecords.clear();
				if(todayRecords != null){
					for(Record r : todayRecords){
						// When a stored plan record is also pending, the pending copy is moved
						// into the today list so it is not shown twice. Either way the stored copy
						// is kept in mTodayPlanRecords under its id.
						int index = records.indexOf(r);
						if(index >= 0){
							fixTodays.add(records.remove(index));
						}else{
							fixTodays.add(r);
						}
						mTodayPlanRecords.put(r.getId(), r);
					}
				}
				
				// Pending uploads dated today move to the today section
				for(Iterator<? extends Record> it = records.iterator();it.hasNext();){
					Record r = it.next();
					// Assumes every pending record has upload data under its id and that the
					// "time" value is in seconds, so it is multiplied by 1000 for the day
					// comparison.
					OfflineUploadData data = getOfflineUploadDatas().get(r.getId());
					long time = SystemUtils.safeParseLong(data.mHttpValues.get("time"));
					if(DateUtils.isDateDayEqual(time * 1000, mDayTimeMillSeconds)){
						// Each match is inserted at index 0, so these rows appear ahead of today's
						// plan rows and in reverse of their pending-list order.
						fixTodays.add(0, r);
						it.remove();
					}
				}
			}

			// The today adapter is updated on the main thread; the returned list goes back to the
			// caller for the pending section.
			XApplication.getMainThreadHandler().post(new Runnable() {
				
				@Override
				public void run() {
					mTodayRecordAdapter.replaceAll(fixTodays);
				}
			});
			return records;
		}
		
		@Override
		public void onOfflineUploadDataChanged() {
			updateHeaderAdapter();
			// The "all upload" tab is enabled only while at least one upload is pending.
			mTabButtonAdapter.setEnableItem(R.string.all_upload, getOfflineUploadDatas().size() > 0);
		}
		
		@Override
		public void onOfflineUploadDataUpdated(OfflineUploadData data) {
			getOfflineUploadDatas().put(data.getId(), data);
			Record item = OfflineManager.getInstance().uploadDataToItem(getParentFunId(), data, getItemClass());
			if(item != null){
				long time = SystemUtils.safeParseLong(data.mHttpValues.get("time"));
				if(DateUtils.isDateDayEqual(time * 1000, mDayTimeMillSeconds)){
					// An upload dated today goes to the top of the today list. Otherwise, a
					// matching row in the today list is updated in place, and only when there is
					// none is the item placed at the top of the pending list. The header and tab
					// are refreshed only when this method inserts or updates a row through one of
					// the two updateOrInsertItem calls.
					mTodayRecordAdapter.updateOrInsertItem(0, item);
					onOfflineUploadDataChanged();
				}else{
					if(!mTodayRecordAdapter.updateItem(item)){
						mSetAdapter.updateOrInsertItem(0, item);
						onOfflineUploadDataChanged();
					}
				}
			}
		}
		
		@Override
		public void onOfflineUploadDataDeleted(String id) {
			getOfflineUploadDatas().remove(id);
			// When the id was not in the pending section, it was shown in the today section. A
			// stored plan record then gets its stored version back, and any other row is removed.
			if(mSetAdapter.removeItemById(id) == null){
				synchronized (mTodayPlanRecords) {
					if(mTodayPlanRecords.containsKey(id)){
						mTodayRecordAdapter.updateItem(mTodayPlanRecords.get(id));
					}else{
						mTodayRecordAdapter.removeItemById(id);
					}
				}
			}
			onOfflineUploadDataChanged();
		}
	}

}
