/*
 * Wraps one FunctionConfiguration and, on registerRunners, reads its UrlProvider once and hands
 * each present path to the shared AndroidEventManager. The paths are read at the moment of the
 * call, so the provider has to be set on the configuration before then; a provider set later does
 * not change runners already registered.
 */
package com.garbenor.waiqing.function;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.http.impl.SimpleDeleteRunner;
import com.garbenor.core.http.impl.SimpleGetDetailRunner;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.waiqing.http.SimpleAddRunner;
import com.garbenor.waiqing.http.SimpleModifyRunner;

/**
 * Makes the plain runners of a function's record paths (its UrlProvider's list, detail, add, edit
 * and delete), each registered under its path: records read as the function's item class.
 */
public class SimpleUrlProviderRunnerCreator {
	
	private final FunctionConfiguration mFunctionConfiguration;
	
	public SimpleUrlProviderRunnerCreator(FunctionConfiguration fc){
		mFunctionConfiguration = fc;
	}
	
	/**
	 * Each of the five paths is checked for null on its own, so a provider may leave out any of
	 * them. itemClass goes to the list, detail, add and edit runners; the delete runner gets only
	 * its path.
	 */
	public void registerRunners(Class<?> itemClass){
		UrlProvider provider = mFunctionConfiguration.getUrlProvider();
		// A configuration without a UrlProvider registers nothing.
		if(provider == null){
			return;
		}
		AndroidEventManager em = AndroidEventManager.getInstance();
		if(provider.getList() != null){
			em.registerEventRunner(provider.getList(), new SimpleGetListRunner(provider.getList(), itemClass));
		}
		if(provider.getDetail() != null){
			em.registerEventRunner(provider.getDetail(), new SimpleGetDetailRunner(provider.getDetail(), itemClass));
		}
		if(provider.getAdd() != null){
			em.registerEventRunner(provider.getAdd(), new SimpleAddRunner(provider.getAdd(), itemClass));
		}
		if(provider.getEdit() != null){
			em.registerEventRunner(provider.getEdit(), new SimpleModifyRunner(provider.getEdit(), itemClass)
					.setModifyItemFromParam(true));
		}
		if(provider.getDelete() != null){
			em.registerEventRunner(provider.getDelete(), new SimpleDeleteRunner(provider.getDelete()));
		}
	}
}
