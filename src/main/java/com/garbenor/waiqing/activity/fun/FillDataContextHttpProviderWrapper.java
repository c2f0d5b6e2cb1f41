/*
 * Abstract base for a fill value provider that holds another provider, so subclasses can build on
 * it or delegate to it.
 */
package com.garbenor.waiqing.activity.fun;

import com.garbenor.waiqing.activity.fun.FillActivity.FillDataContextHttpValueProvider;

public abstract class FillDataContextHttpProviderWrapper implements FillDataContextHttpValueProvider{
	
	protected FillDataContextHttpValueProvider mWrapper;

	public FillDataContextHttpProviderWrapper(FillDataContextHttpValueProvider wrapper){
		mWrapper = wrapper;
	}
}
