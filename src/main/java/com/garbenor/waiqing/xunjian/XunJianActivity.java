/*
 * Web view screen that opens the page path passed in the url extra. The launch helper fills in the
 * extras, and onCreate supplies the record page when no url was given.
 */
package com.garbenor.waiqing.xunjian;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garbenor.web.XWebViewActivity;

public class XunJianActivity extends XWebViewActivity{

	public static void launch(Context context,String fragUrl,Bundle... bundles){
		Intent intent = new Intent(context, XunJianActivity.class);
		intent.putExtra("url",  fragUrl);
		intent.putExtra("web_fun_id",  "0");
		// Bundles are merged after the defaults, so a bundle that carries url or web_fun_id
		// replaces them.
		for(Bundle bundle : bundles){
			intent.putExtras(bundle);
		}
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Put into the intent before super.onCreate runs, so the extra is already there when the
		// base class starts.
		if(!getIntent().hasExtra("url")){
			getIntent().putExtra("url", "/verb-schedule/record");
		}
		super.onCreate(savedInstanceState);
	}
	
}
