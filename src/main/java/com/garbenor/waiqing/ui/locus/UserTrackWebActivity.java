/*
 * Opens a web page for the day selected through the activity's plugins. On creation it requests
 * the page URL with the plugin-built HTTP values; on each refresh it calls the page's switchDay
 * script with the current day instead of loading the page again.
 */
package com.garbenor.waiqing.ui.locus;

import android.os.Bundle;

import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.ui.RefreshActivityPlugin;
import com.garbenor.waiqing.ui.analyze.BusinessAnalysisSubActivity;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;

public class UserTrackWebActivity extends BusinessAnalysisSubActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        HashMap<String, String> hashMap = WUtils.buildHttpValuesByPlugin(this);
        // The value under "day_time" is also sent as "time"; when "day_time" is absent, neither
        // key carries a day.
        if (hashMap.containsKey("day_time")) {
        	hashMap.put("time", hashMap.get("day_time"));
		}
    	pushEvent(WQEventCode.Http_GetWebViewUrl, 
    			"/web/page/StaffMileage",hashMap);
        
        this.registerPlugin(new RefreshActivityPlugin() {
            
            public void onRefresh() {
            	
            	HashMap<String, String> hashMap = WUtils.buildHttpValuesByPlugin(UserTrackWebActivity.this);
            	
            	// The day is put into the script unquoted, so it is read as a JavaScript literal;
            	// a missing "day_time" yields switchDay(null).
            	String js = "javascript:switchDay("+hashMap.get("day_time")+")";
            	mWebView.loadUrl(js);
            }
        });
        
    }
}
