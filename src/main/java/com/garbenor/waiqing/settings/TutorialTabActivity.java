/*
 * Shows the steps for one of two tabs and a button that opens the system's details page for this
 * app. The starting tab comes from the "tab" extra that createIntent sets. showTab marks the
 * matching tab view as selected and formats the steps string with the maker's name and the app's
 * name. RomUtils identifies the maker by matching Build.MANUFACTURER against lists of names.
 */
package com.garbenor.waiqing.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing_core.R;

/**
 * How to keep the app running on this phone's system: tab 0 lets it run in the background, tab 1
 * lets it start by itself; each names the system's settings path and opens the app's settings.
 */
public class TutorialTabActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * The phone's system, told by its maker.
	 */
	public static class RomUtils{

		/**
		 * Each name is compared case-insensitively with the whole manufacturer string, with no
		 * partial matches; it returns false when no name matches.
		 */
		private static boolean isMaker(String... names){
			for(String name : names){
				if(name.equalsIgnoreCase(Build.MANUFACTURER)){
					return true;
				}
			}
			return false;
		}

		public static boolean isHuawei(){
			return isMaker("huawei", "honor");
		}

		public static boolean isOppo(){
			return isMaker("oppo", "realme", "oneplus");
		}

		public static boolean isVivo(){
			return isMaker("vivo", "iqoo");
		}

		public static boolean isMIUI(){
			return isMaker("xiaomi", "redmi");
		}

		/**
		 * The raw manufacturer string, passed into the steps text as it stands.
		 */
		public static String getName(){
			return Build.MANUFACTURER;
		}
	}

	public static Intent createIntent(Context context, int tab){
		Intent intent = new Intent(context, TutorialTabActivity.class);
		intent.putExtra("tab", tab);
		return intent;
	}

	private TextView mTextViewSteps;
	private View[] mTabs;

	@Override
	protected void onInitAttribute(BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mActivityLayoutId = R.layout.start_tutorial_tab_activity;
		baseAttribute.mTitleTextStringId = R.string.start_tutorial_title;
		baseAttribute.mAddBackButton = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTextViewSteps = (TextView) findViewById(R.id.tvSteps);
		// Array order matters: index 0 is the background tab and index 1 is the auto-start tab,
		// matching the tab numbers used by showTab and onClick.
		mTabs = new View[]{findViewById(R.id.tvTabBackground), findViewById(R.id.tvTabAutoStart)};
		for(View tab : mTabs){
			tab.setOnClickListener(this);
		}
		findViewById(R.id.btnSetting).setOnClickListener(this);
		// Falls back to 0 (background) when the extra is missing.
		showTab(getIntent().getIntExtra("tab", 0));
	}

	private void showTab(int tab){
		for(int i = 0; i < mTabs.length; i++){
			mTabs[i].setSelected(i == tab);
		}
		// Any tab value other than 1 shows the background steps. For example, tab 5 shows the
		// background text but selects no tab view. The maker's name and the app's name are the two
		// format arguments.
		mTextViewSteps.setText(getString(tab == 1 ? R.string.start_tutorial_autostart_steps : R.string.start_tutorial_background_steps,
				RomUtils.getName(), getString(R.string.app_name)));
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.btnSetting){
			// The package: URI is built from this app's package name, so the system's details
			// screen opens for this app.
			startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)));
		}else{
			// Only the two tab views and the button carry this listener, so anything that is not
			// the button is a tab.
			showTab(v == mTabs[1] ? 1 : 0);
		}
	}
}
