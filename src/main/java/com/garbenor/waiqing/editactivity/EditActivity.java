/*
 * A single-field text editor that gives its text back to the caller. launchForResult puts the
 * title under "id" and the starting DataContext under "data"; onInitAttribute turns the title into
 * the screen title, onCreate fills the field, and onPostCreate adds the emoji filter, an optional
 * length limit and any EditTextModifierPlugin changes. finish always returns RESULT_OK with the
 * text from SystemUtils.getTrimText, and Back goes through finish too, so leaving by Back also
 * counts as a result.
 */
package com.garbenor.waiqing.editactivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.garbenor.common.EmojiInputFilter;
import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.baseui.WQScreen;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

public class EditActivity extends BaseActivity implements WQScreen.OfflineKeepTitle{
	
	public static interface EditTextModifierPlugin extends ActivityBasePlugin{
		public void onModifierEditText(EditText editText);
	}
	
	/**
	 * Intent extra key for the maximum text length; a missing value reads as 0, and 0 or less
	 * means no length filter.
	 */
	public static final String Extra_LengthLimit = "lengthlimit";

	protected TabButtonAdapter mTabAdapter;
	protected EditText mEditText;
	
	@Override
	protected void onInitAttribute(BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		// The title comes from the "id" extra that launchForResult stores.
		baseAttribute.mTitleText = getIntent().getStringExtra("id");
		baseAttribute.mActivityLayoutId = R.layout.activity_edit;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTabAdapter = WUtils.initBottomTabUI(this);
		
		mEditText = (EditText) findViewById(R.id.et);
		mIsEditTextClickOutSideSwallowTouch = false;
		registerEditTextForClickOutSideHideIMM(mEditText);
		registerEditTextForClickOutSideHideIMM(findViewById(R.id.hlv));
		
		// Without a "data" extra the field starts empty.
		DataContext result = (DataContext) getIntent().getSerializableExtra("data");
		if(result != null){
			mEditText.setText(result.showString);
		}
		
		WUtils.setSoftInputVisibleAndResize(this);
	}
	
	/**
	 * Hook for subclasses, called last in onPostCreate after every plugin has changed the field.
	 */
	protected void onAfterEditTextModifier(){
		
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Moves the cursor to the end of the text, e.g. to position 3 for "abc".
		mEditText.setSelection(mEditText.getText().length());
		SystemUtils.addEditTextInputFilter(mEditText, new EmojiInputFilter());
		
		// For example, a value of 50 adds a 50-character length filter, and the default of 0 skips
		// it.
		int lengthLimit = getIntent().getIntExtra(Extra_LengthLimit, 0);
		if(lengthLimit > 0){
			SystemUtils.addEditTextLengthFilter(mEditText, lengthLimit);
		}
		// Plugins run after the built-in filters, so they see the field with emoji and length
		// filters already set.
		for(EditTextModifierPlugin p : getPlugins(EditTextModifierPlugin.class)){
			p.onModifierEditText(mEditText);
		}
		onAfterEditTextModifier();
	}

	public static void launchForResult(Activity activity,String title, DataContext context,int requestCode){
		Intent i = new Intent(activity, EditActivity.class);
		i.putExtra("id", title);
		i.putExtra("data", context);
		activity.startActivityForResult(i, requestCode);
	}
	
	@Override
	public void onBackPressed() {
		// Skips the default Back handling and goes straight to finish, which sets the result.
		finish();
	}

	@Override
	public void finish() {
		// The soft keyboard is hidden before the screen closes.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		
		Intent data = new Intent();
		String text = SystemUtils.getTrimText(mEditText);
		// The same text is passed as both DataContext arguments, and the caller reads it from the
		// "result" extra.
		data.putExtra("result", new DataContext(text, text));
		setResult(RESULT_OK, data);
		super.finish();
	}
	
}
