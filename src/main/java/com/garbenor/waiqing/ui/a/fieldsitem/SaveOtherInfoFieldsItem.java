package com.garbenor.waiqing.ui.a.fieldsitem;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;

import java.util.Map;

/**
 * Keeps values a form doesn't show (a record's other values, e.g. a goods row's price and remark
 * on the order's confirm screen, or what the confirm screen handed back to the order's form) and
 * sends them with the form's values: into the group's row for a field of a group. No row of its
 * own.
 */
public class SaveOtherInfoFieldsItem extends FieldsItem{
	
	private boolean mCover;

	public SaveOtherInfoFieldsItem(String id) {
		super(id);
		setCanEmpty(true);
	}
	
	/**
	 * The values to keep; cover: they replace the values already built under the same keys, else
	 * they only add those missing.
	 */
	public SaveOtherInfoFieldsItem setDataContext(Propertys values, boolean cover){
		mCover = cover;
		setDataContext(new DataContext("", "", new Propertys(values.toMap())));
		return this;
	}
	
	@Override
	protected void onBuildFillItem(FillActivity activity, InfoItemAdapter adapter) {
		if(getDataContext() != null){
			activity.setDataContext(getId(), getDataContext());
		}
		if(activity.getIdPlugins(getId(), SaveOtherInfoHttpValueProvider.class).isEmpty()){
			activity.registerIdPlugin(getId(), new SaveOtherInfoHttpValueProvider(mCover));
		}
	}
	
	/**
	 * Puts the kept values (the DataContext's Propertys) into the values being built.
	 */
	public static class SaveOtherInfoHttpValueProvider implements FillActivity.FillDataContextHttpValueProvider{
		
		private final boolean mCover;
		
		public SaveOtherInfoHttpValueProvider(boolean cover){
			mCover = cover;
		}
		
		@Override
		public void onBuildFillHttpValue(String id, DataContext dc, Propertys values) {
			if(!(dc.object instanceof Propertys)){
				return;
			}
			for(Map.Entry<String, String> e : ((Propertys)dc.object).toMap().entrySet()){
				if(mCover || !values.hasValue(e.getKey())){
					values.put(e.getKey(), e.getValue());
				}
			}
		}
	}
}
