package com.garbenor.waiqing.ui.report;

import android.os.Bundle;

import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.function.UrlProvider;
import com.garbenor.waiqing.ui.offline.OfflineManager;
import com.garbenor.waiqing.utils.WUtils;

/**
 * Fill screen of a report with photos (photo, new photo, compete, display), whose record class is
 * T. It is sent to the function's add path (its UrlProvider's, else the upload path the function
 * registered for offline sending) and, when modifying, to its edit path.
 */
public class ReportFillPhotoActivity<T extends BaseItem> extends ReportFillActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String addCode = getAddEventCode();
		if(addCode != null){
			setFillEventCode(addCode, getModifyEventCode(), "id");
		}
	}
	
	protected String getAddEventCode(){
		String funId = WUtils.getFunId(this);
		FunctionConfiguration fc = FunctionManager.getFunctionConfiguration(funId);
		UrlProvider provider = fc == null ? null : fc.getUrlProvider();
		if(provider != null && provider.getAdd() != null){
			return provider.getAdd();
		}
		return OfflineManager.getInstance().getUploadUrl(funId);
	}
	
	protected String getModifyEventCode(){
		FunctionConfiguration fc = FunctionManager.getFunctionConfiguration(WUtils.getFunId(this));
		UrlProvider provider = fc == null ? null : fc.getUrlProvider();
		return provider == null ? null : provider.getEdit();
	}
}
