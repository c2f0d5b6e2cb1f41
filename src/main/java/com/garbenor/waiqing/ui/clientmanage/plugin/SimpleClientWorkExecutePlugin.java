package com.garbenor.waiqing.ui.clientmanage.plugin;

/**
 * Offers the given work function for every client, for verified clients only.
 */
public class SimpleClientWorkExecutePlugin implements ClientWorkExecutePlugin {

	private String mWorkFunId;
	
	public SimpleClientWorkExecutePlugin(String workFunId){
		mWorkFunId = workFunId;
	}
	
	@Override
	public String getExecuteWorkFunId(String clientFunId) {
		return mWorkFunId;
	}

	@Override
	public boolean ignoreVerify() {
		return false;
	}

	@Override
	public Class<?> getExecuteWorkActivityClass(String clientFunId) {
		return null;
	}
}
