package com.garbenor.waiqing.ui.report;

import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.function.SimpleUrlProviderRunnerCreator;
import com.garbenor.waiqing.function.UrlProvider;

/**
 * A report function made of photos (competitor, visit summary, photo, new photo): it keeps drafts,
 * of its record class (setItemClass, else the class its reflect prefix names), and may run its record paths with plain runners
 * (setUrlProviderRunnerCreator, made once its UrlProvider is set).
 */
public class ReportPhotoFunctionConfiguration extends FunctionConfiguration{
	
	private Class<? extends BaseItem>		mItemClass;
	private SimpleUrlProviderRunnerCreator	mUrlProviderRunnerCreator;

	public ReportPhotoFunctionConfiguration(String funId, Class<?> tabActivityClass) {
		super(funId, tabActivityClass);
		setHasDraft(true);
	}
	
	public ReportPhotoFunctionConfiguration setItemClass(Class<? extends BaseItem> itemClass){
		mItemClass = itemClass;
		return this;
	}
	
	public ReportPhotoFunctionConfiguration setUrlProviderRunnerCreator(SimpleUrlProviderRunnerCreator creator){
		mUrlProviderRunnerCreator = creator;
		creator.registerRunners(getItemClass());
		return this;
	}
	
	@Override
	public FunctionConfiguration setUrlProvider(UrlProvider urlProvider) {
		super.setUrlProvider(urlProvider);
		if(mUrlProviderRunnerCreator != null){
			mUrlProviderRunnerCreator.registerRunners(getItemClass());
		}
		return this;
	}
	
	@SuppressWarnings("unchecked")
	public Class<? extends BaseItem> getItemClass(){
		if(mItemClass != null){
			return mItemClass;
		}
		Class<?> cls = getReflectClass("");
		return cls != null && BaseItem.class.isAssignableFrom(cls) ? (Class<? extends BaseItem>)cls : ReportPhoto.class;
	}
	
	/**
	 * Drafts are kept as records of the function's class.
	 */
	@Override
	public Class<? extends BaseItem> getDraftClass() {
		return hasDraft() ? getItemClass() : null;
	}
}
