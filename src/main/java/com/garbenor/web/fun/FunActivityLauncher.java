/*
 * Starts a fixed Activity class for a function id, putting the id into the Intent under two extra
 * keys and adding any extra bundles.
 */
package com.garbenor.web.fun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FunActivityLauncher implements FunLauncher{

	Class<? extends Activity> mFunActivity;
	
	public FunActivityLauncher(Class<? extends Activity> actClass){
		mFunActivity = actClass;
	}
	
	@Override
	public void launch(Activity act, String funId, Bundle... bundles) {
		Intent intent = new Intent(act, mFunActivity);
		intent.putExtra("fun_id", funId);
		intent.putExtra("web_fun_id", funId);
		for(Bundle bundle : bundles){
			
			// Bundles are merged in order, so a later bundle can overwrite fun_id or web_fun_id.
			intent.putExtras(bundle);
		}
		act.startActivity(intent);
	}

}
