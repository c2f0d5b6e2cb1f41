package com.garbenor.waiqing.ui.a.fieldsitem;

import android.view.View;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.activity.fun.FillActivity.FillDataContextHttpValueProvider;
import com.garbenor.waiqing.activity.fun.FillActivity.FillInfoBuilder;
import com.garbenor.waiqing.activity.fun.FillActivity.InfoItemLaunchInfo;
import com.garbenor.waiqing.activity.fun.FillActivity.InfoItemLaunchProvider;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.editactivity.EditActivity;
import com.garbenor.waiqing.utils.WUtils;

/**
 * A field with a name and a value: filled by typing (setUseEdit: a click opens EditActivity), by
 * a chooser (setLaunchProvider), or read-only (setCanFill(false)).
 */
public class SimpleFieldsItem extends FieldsItem{
	
	private boolean								mAutoAddEditLaunchProvider = true;
	private InfoItemLaunchProvider				mLaunchProvider;

	public SimpleFieldsItem(String id) {
		super(id);
	}
	
	public SimpleFieldsItem(String id,int nameId) {
		super(id, WUtils.getString(nameId));
	}
	
	public SimpleFieldsItem(String id,String name) {
		super(id, name);
	}
	
	/**
	 * Whether a row filled by typing opens EditActivity on its own (on by default).
	 */
	public SimpleFieldsItem setAutoAddEditLaunchProvider(boolean auto){
		mAutoAddEditLaunchProvider = auto;
		return this;
	}
	
	@Override
	public SimpleFieldsItem setValuesDataContextCreator(ValuesDataContextCreator creator){
		super.setValuesDataContextCreator(creator);
		return this;
	}
	
	public SimpleFieldsItem setLaunchProvider(InfoItemLaunchProvider provider){
		mLaunchProvider = provider;
		return this;
	}
	
	@Override
	public SimpleFieldsItem setHttpProvider(FillDataContextHttpValueProvider provider){
		super.setHttpProvider(provider);
		return this;
	}
	
	public SimpleFieldsItem setTwoParamHttpProviderAndValuesDataCreator(String idKey,String nameKey){
		setHttpProvider(new FillActivity.TwoParamFillDataContextHttpValueProvider(idKey, nameKey));
		setValuesDataContextCreator(new TwoParamValuesDataContextCreator(idKey, nameKey));
		return this;
	}
	
	@Override
	protected void onBuildFillItem(FillActivity activity, InfoItemAdapter adapter) {
		if(!isCanFill()){
			InfoItem item = buildFillInfoItem(activity.getItemUIType());
			adapter.addItem(item);
			activity.addInfoItemManageAddListener(adapter);
			// the builder's value provider and default, as a fill row takes them
			FillInfoBuilder builder = getFillInfoBuilder() == null ? new FillInfoBuilder() : getFillInfoBuilder();
			FillDataContextHttpValueProvider hp = getHttpProvider() != null ? getHttpProvider() : builder.getHttpProvider();
			if(hp != null){
				activity.registerIdPlugin(getId(), hp);
			}
			DataContext dc = getDataContext() != null ? getDataContext() : builder.getDefaultFindResult();
			if(dc != null){
				activity.setDataContext(getId(), dc);
			}
			return;
		}
		InfoItemLaunchProvider launchProvider = mLaunchProvider;
		if(launchProvider == null && isUseEdit() && mAutoAddEditLaunchProvider){
			launchProvider = new EditInfoItemLaunchProvider();
		}
		FillInfoBuilder builder = getFillInfoBuilder();
		if(builder == null){
			builder = new FillInfoBuilder().canEmpty(isCanEmpty());
		}
		FillActivity.FillItemBuilder fib = new FillActivity.FillItemBuilder(
				buildFillInfoItem(activity.getItemUIType()), builder);
		if(launchProvider != null){
			fib.launchProvider(launchProvider);
		}
		if(getHttpProvider() != null){
			fib.httpProvider(getHttpProvider());
		}
		if(getDataContext() != null){
			fib.defaultFindResult(getDataContext());
		}
		fib.build(adapter, activity);
	}
	
	/**
	 * Types the row's text in EditActivity; its answer comes back as the row's value.
	 */
	public static class EditInfoItemLaunchProvider implements InfoItemLaunchProvider{
		@Override
		public void onLaunch(InfoItemLaunchInfo launchInfo, InfoItem infoItem, View view,
				FillActivity activity) {
			EditActivity.launchForResult(activity, infoItem.mName, launchInfo.mFindResult, launchInfo.mRequestCode);
		}
	}
}
