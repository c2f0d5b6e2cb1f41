/*
 * Full-screen text editor that returns its text to the caller. launchForResult passes a
 * DataContext whose showString fills the field at start. onPostCreate then adds the emoji filter,
 * an optional length limit and any EditTextModifierPlugin changes, in that order, before the
 * onAfterEditTextModifier hook runs. Every exit goes through finish, which hides the keyboard and
 * replies RESULT_OK with the trimmed text.
 */
package com.garbenor.waiqing.activity;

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
	
	/**
	 * Intent extra key for the maximum length; a missing extra, or any value of zero or below,
	 * leaves the length unlimited.
	 */
	public static final String Extra_LengthLimit = "lengthlimit";
	
	protected EditText mEditText;
	
	private TabButtonAdapter mTabAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Looked up after super.onCreate, so it relies on the layout named in onInitAttribute
		// already being in place.
		mEditText = findViewById(R.id.et);
		mIsEditTextClickOutSideSwallowTouch = false;
		this.registerEditTextForClickOutSideHideIMM(mEditText);
		
		// The "data" extra may be absent; the field then starts empty.
		DataContext dc = (DataContext) getIntent().getSerializableExtra("data");
		if(dc != null){
			mEditText.setText(dc.showString);
		}
		
		WUtils.setSoftInputVisibleAndResize(this);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Puts the cursor after the text filled in at start, e.g. at index 5 for "hello".
		mEditText.setSelection(mEditText.getText().length());
		
		SystemUtils.addEditTextInputFilter(mEditText, new EmojiInputFilter()); 
		
		int lengthLimit = getIntent().getIntExtra(Extra_LengthLimit, 0);
		if(lengthLimit > 0){
			SystemUtils.addEditTextLengthFilter(mEditText, lengthLimit);
		}
		
		// Plugins run after both filters are added, so they see the finished field setup and may
		// change it.
		for(EditTextModifierPlugin plugin : getPlugins(EditTextModifierPlugin.class)){
			plugin.onModifierEditText(mEditText);
		}
		onAfterEditTextModifier();
	}

	@Override
	protected void onInitAttribute(BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mTitleText = WUtils.getInputTitle(this);
		baseAttribute.mActivityLayoutId = R.layout.activity_edit;
	}
	
	public static void launchForResult(Activity activity,String id,DataContext dc,int requestCode){
		Intent it = new Intent(activity, EditActivity.class);
		it.putExtra("id", id);
		it.putExtra("data", dc);
		activity.startActivityForResult(it, requestCode);
	}
	
	/**
	 * Built on the first call only; its list view gets the same click-outside keyboard handling as
	 * the edit text.
	 */
	public TabButtonAdapter getTabButtonAdapter(){
		if(mTabAdapter == null){
			mTabAdapter = WUtils.initBottomTabUI(this);
			registerEditTextForClickOutSideHideIMM(mTabAdapter.getListView());
		}
		return mTabAdapter;
	}
	
	@Override
	public void onBackPressed() {
		// Back goes through finish, so it also returns the text as RESULT_OK rather than
		// cancelling.
		finish();
	}

	@Override
	public void finish() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		Intent it = new Intent();
		// The trimmed text is passed as both constructor arguments, e.g. "  hi " comes back as
		// "hi" twice.
		String text = SystemUtils.getTrimText(mEditText);
		it.putExtra("result", new DataContext(text, text));
		setResult(RESULT_OK,it);
		super.finish();
	}
	
	public interface EditTextModifierPlugin extends ActivityBasePlugin{
		public void onModifierEditText(EditText editText);
	}
	
	/**
	 * Empty hook for subclasses, called once after every plugin has modified the edit text.
	 */
	protected void onAfterEditTextModifier(){};
	
}
