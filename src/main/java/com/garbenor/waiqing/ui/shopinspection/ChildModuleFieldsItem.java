package com.garbenor.waiqing.ui.shopinspection;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.utils.SystemUtils;
import com.garbenor.core.ToastManager;
import com.garbenor.waiqing.ActivityValueTransfer;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.ui.HttpParamActivityPlugin;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.PatrolParams;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One child module of a store inspection (a report of another function, funId: order, storage,
 * photo...). Its cell in the module grid (icon and name, marked when required) opens the
 * function's fill screen for the store, handed the inspection (PatrolParams, "patrol" extra) and
 * ChildActivityPlugin; it opens once the inspection is signed in (the sign field) and the
 * inspection lets the module open (SignFieldsItem.CheckModuleCanLauncherPlugin).
 * When the inspection's detail names a report of the module (its fill mode key, e.g. "order_id"),
 * the module gets a row below the grid with the detail's values (the value showers); the row opens
 * the report (its list when the module has a list launch, else its detail). A report of the module
 * added, modified or deleted (the watched event codes) refreshes the inspection.
 */
public class ChildModuleFieldsItem extends FieldsItem {

	/**
	 * Gives the screen a launch opens (null: none), and may add to its bundle.
	 */
	public static interface LaunchProvider{
		public Class<?> getActivityClass(Bundle retBundle);
	}

	public static class SimpleLaunchProvider implements LaunchProvider{
		private final Class<?> mClass;

		public SimpleLaunchProvider(Class<?> cls){
			mClass = cls;
		}

		@Override
		public Class<?> getActivityClass(Bundle retBundle) {
			return mClass;
		}
	}

	/**
	 * One value of the module's row, read from the inspection's detail; null or empty: not shown.
	 */
	public static interface ValueShower{
		public CharSequence getShowValue(Propertys p);
	}

	public static class NumberValueShower implements ValueShower{
		protected final String mKey;

		public NumberValueShower(String key){
			mKey = key;
		}

		@Override
		public CharSequence getShowValue(Propertys p) {
			String value = p.getStringValue(mKey);
			return TextUtils.isEmpty(value) || "0".equals(value) ? null : value;
		}
	}

	public static class PriceValueShower extends NumberValueShower{
		public PriceValueShower(String key){
			super(key);
		}

		@Override
		public CharSequence getShowValue(Propertys p) {
			CharSequence value = super.getShowValue(p);
			return value == null ? null : "¥" + value;
		}
	}

	public static class PhotoNumberValueShower extends NumberValueShower{
		public PhotoNumberValueShower(String key){
			super(key);
		}

		@Override
		public CharSequence getShowValue(Propertys p) {
			CharSequence value = super.getShowValue(p);
			return value == null ? null : WUtils.getString(R.string.shopinspection_photo_num, value);
		}
	}

	public static class ChildModuleFieldsItemBuilder{
		String					mFillMode;
		String					mName;
		int						mIcon;
		boolean					mHasDraft;
		Class<?>				mFillActivityClass;
		LaunchProvider			mFillActivityLaunchProvider;
		LaunchProvider			mListActivityLaunchProvider;
		List<ValueShower>		mValueShowers = new ArrayList<ValueShower>();
		List<String>			mWatchEventCodes = new ArrayList<String>();

		/**
		 * The key of the inspection's detail that holds the id of the module's report.
		 */
		public ChildModuleFieldsItemBuilder setFillMode(String key){
			mFillMode = key;
			return this;
		}

		public ChildModuleFieldsItemBuilder setName(String name){
			mName = name;
			return this;
		}

		public ChildModuleFieldsItemBuilder setIcon(int icon){
			mIcon = icon;
			return this;
		}

		public ChildModuleFieldsItemBuilder setHasDraft(boolean hasDraft){
			mHasDraft = hasDraft;
			return this;
		}

		public ChildModuleFieldsItemBuilder setFillActivityClass(Class<?> cls){
			mFillActivityClass = cls;
			return this;
		}

		public ChildModuleFieldsItemBuilder setFillActivityLaunchProvider(LaunchProvider provider){
			mFillActivityLaunchProvider = provider;
			return this;
		}

		public ChildModuleFieldsItemBuilder setListActivityLaunchProvider(LaunchProvider provider){
			mListActivityLaunchProvider = provider;
			return this;
		}

		public ChildModuleFieldsItemBuilder addValueShower(ValueShower shower){
			mValueShowers.add(shower);
			return this;
		}

		public ChildModuleFieldsItemBuilder addWatchEventCode(String code){
			mWatchEventCodes.add(code);
			return this;
		}
	}

	/**
	 * Put on a child report's screen (by class name): its requests carry the inspection of the
	 * "patrol" extra, so the report is kept as a part of it.
	 */
	public static class ChildActivityPlugin extends ActivityPlugin<BaseActivity> implements HttpParamActivityPlugin{
		@Override
		public void onAddHttpParam(HashMap<String, String> values) {
			PatrolParams params = (PatrolParams) mActivity.getIntent().getSerializableExtra(PatrolParams.Extra_Intent);
			if(params != null){
				ShopInspectionUtils.patrolParamsToHashMap(params, values);
			}
		}
	}

	private final String								mSignId;
	private final ShopInspectionFillActivity			mActivity;
	private final ChildModuleFieldsItemBuilder			mBuilder;
	private final ShopInspectionFillActivity.ChildModuleInfoShower mShower;
	private final boolean								mIsMust;

	public ChildModuleFieldsItem(String funId, String signId, ShopInspectionFillActivity activity,
			ChildModuleFieldsItemBuilder builder, ShopInspectionFillActivity.ChildModuleInfoShower shower, boolean isMust) {
		super(funId, TextUtils.isEmpty(builder.mName) ? FunUtils.getFunName(funId) : builder.mName);
		mSignId = signId;
		mActivity = activity;
		mBuilder = builder;
		mShower = shower;
		mIsMust = isMust;
		setCanEmpty(true);
	}

	@Override
	protected void onBuildFillItem(FillActivity activity, InfoItemAdapter adapter) {
		InfoItemAdapter.InfoItem item = buildFillInfoItem(activity.getItemUIType())
				.viewProvider(new GridCellViewProvider());
		new FillActivity.FillItemBuilder(item)
				.launchProvider(new FillActivity.InfoItemLaunchProvider() {
					@Override
					public void onLaunch(FillActivity.InfoItemLaunchInfo launchInfo, InfoItemAdapter.InfoItem infoItem,
							View view, FillActivity activity) {
						launchFill();
					}
				})
				.build(adapter, activity);
		FillActivity.InfoItemLaunchInfo li = activity.getInfoItemLaunchInfo(getId());
		if(li != null){
			li.mCanEmpty = true;
		}
		for(String code : mBuilder.mWatchEventCodes){
			activity.registerActivityEventHandlerEx(code, new BaseActivity.ActivityEventHandler() {
				@Override
				public void onHandleEventEnd(Event event, BaseActivity a) {
					if(event.isSuccess()){
						mActivity.startRefresh();
					}
				}
			});
		}
	}

	@Override
	protected boolean onUpdateFieldsItemValue(ItemUIType type, Propertys p) {
		String reportId = mBuilder.mFillMode == null ? null : p.getStringValue(mBuilder.mFillMode);
		if(TextUtils.isEmpty(reportId) || "0".equals(reportId)){
			mShower.removeChildModuleInfo(getId());
			return true;
		}
		StringBuilder sb = new StringBuilder();
		for(ValueShower shower : mBuilder.mValueShowers){
			CharSequence value = shower.getShowValue(p);
			if(!TextUtils.isEmpty(value)){
				if(sb.length() > 0){
					sb.append("  ");
				}
				sb.append(value);
			}
		}
		final String id = reportId;
		mShower.addChildModuleInfo(new ShopInspectionFillActivity.ChildModuleInfo(getId(), getName())
				.setInfo(sb)
				.setHasData(true)
				.setLaunchProvider(new ShopInspectionFillActivity.ChildModuleInfoLaunchProvider() {
					@Override
					public void onLaunchChildModuleInfo(ShopInspectionFillActivity.ChildModuleInfo info) {
						launchReport(id);
					}
				}));
		return true;
	}

	/**
	 * The inspection is signed in: its sign field has a value.
	 */
	private boolean isSigned(){
		return !mActivity.checkEmpty(mSignId);
	}

	private boolean canLaunch(){
		if(!isSigned()){
			ToastManager.getInstance().show(R.string.shopinspection_flow_0);
			return false;
		}
		for(SignFieldsItem.CheckModuleCanLauncherPlugin p : mActivity.getPlugins(SignFieldsItem.CheckModuleCanLauncherPlugin.class)){
			if(!p.checkModuleCanLauncher(getId())){
				return false;
			}
		}
		return true;
	}

	private Bundle buildChildBundle(){
		Bundle bundle = new Bundle();
		bundle.putSerializable(PatrolParams.Extra_Intent, mActivity.getPatrolParams());
		bundle.putString("cli_id", mActivity.getCliId());
		bundle.putString("cli_name", mActivity.getCliName());
		ActivityValueTransfer.addPluginClassName(bundle, ChildActivityPlugin.class);
		return bundle;
	}

	void launchFill(){
		if(!canLaunch()){
			return;
		}
		Bundle bundle = buildChildBundle();
		Class<?> cls = mBuilder.mFillActivityClass;
		if(cls == null && mBuilder.mFillActivityLaunchProvider != null){
			cls = mBuilder.mFillActivityLaunchProvider.getActivityClass(bundle);
		}
		if(cls == null){
			cls = FunctionManager.getFunctionConfiguration(getId()).getFillActivityClass();
		}
		if(cls != null){
			FunUtils.launchActivity(mActivity, getId(), cls, bundle);
		}
	}

	void launchReport(String reportId){
		Bundle bundle = buildChildBundle();
		if(mBuilder.mListActivityLaunchProvider != null){
			Class<?> cls = mBuilder.mListActivityLaunchProvider.getActivityClass(bundle);
			if(cls != null){
				FunUtils.launchActivity(mActivity, getId(), cls, bundle);
			}
			return;
		}
		bundle.putString("id", reportId);
		FunUtils.launchDetailActivity(mActivity, getId(), bundle);
	}

	/**
	 * The module's cell: its icon above its name, the name marked when the module is required.
	 */
	private class GridCellViewProvider implements InfoItemAdapter.FillItemViewProvider{
		@Override
		public View getView(int position, InfoItemAdapter.InfoItem item, View convertView, ViewGroup parent,
				InfoItemAdapter adapter) {
			TextView tv = convertView instanceof TextView ? (TextView) convertView : null;
			if(tv == null){
				tv = new TextView(parent.getContext());
				tv.setGravity(Gravity.CENTER);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
				tv.setCompoundDrawablePadding(SystemUtils.dipToPixel(parent.getContext(), 6));
				int p = SystemUtils.dipToPixel(parent.getContext(), 12);
				tv.setPadding(0, p, 0, p);
				SystemUtils.setTextColorResId(tv, R.color.normal_black);
			}
			tv.setCompoundDrawablesWithIntrinsicBounds(0, mBuilder.mIcon, 0, 0);
			tv.setText(mIsMust ? getName() + "*" : getName());
			return tv;
		}
	}
}
