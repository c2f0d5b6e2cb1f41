/*
 * Builds a list screen whose first section is a tab bar and whose second section shows the chosen
 * tab's list. onCreateAdapter, run during the superclass setup, reads the subclass's
 * configuration. It fills the tab adapter and the load plugin with the same loaders in the same
 * order, and the two are joined through loader ids. onCreate may then put a search box in the
 * title, whose edits mark the current tab for reload, and at the end it picks a tab, which starts
 * the first load.
 */
package com.garbenor.waiqing.ui.a.tab;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;

/**
 * A list screen of tabs (its configuration's loaders), with a search box in its title when the
 * configuration asks: typing reloads the current tab.
 */
public abstract class SimpleTabActivity extends PullToRefreshActivity{

	private TabActivityConfiguration mTabActivityConfiguration;
	private TabLoadActivityPlugin mTabLoadActivityPlugin;
	private SimpleTabAdapter mTabAdapter;
	private EditText mEditText;
	
	protected abstract TabActivityConfiguration onCreateTabActivityConfiguration();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The box is made before super.onCreate, so getEditText is not null for code that runs
		// during that setup.
		mEditText = new EditText(this);
		mEditText.setSingleLine();
		super.onCreate(savedInstanceState);
		// The configuration and the tab adapter are set only in onCreateAdapter, so this line
		// relies on super.onCreate having called it.
		if(mTabActivityConfiguration.isUseTitleSearch() && getViewTitle() instanceof ViewGroup){
			if(getTextViewTitle() != null){
				getTextViewTitle().setVisibility(android.view.View.GONE);
			}
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			// Keeps 48dp clear at each side of the title, e.g. 96px at density 2.
			lp.leftMargin = lp.rightMargin = (int)(48 * getResources().getDisplayMetrics().density);
			((ViewGroup)getViewTitle()).addView(mEditText, lp);
			mEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Only the shown tab is reset. Other tabs keep what they loaded until they are
					// marked themselves.
					TabLoadActivityPlugin.TabLoader loader = mTabLoadActivityPlugin.getCurrentTabLoader();
					if(loader != null){
						mTabLoadActivityPlugin.setNeedRefresh(loader.getId());
					}
				}
			});
		}
		// Choosing the first tab reaches the load plugin as a TabChangePlugin, which starts its
		// first refresh.
		mTabAdapter.initTab();
	}
	
	public EditText getEditText(){
		return mEditText;
	}
	
	public SimpleTabAdapter getTabAdapter(){
		return mTabAdapter;
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		mTabActivityConfiguration = onCreateTabActivityConfiguration();
		TabAdapterCreator creator = mTabActivityConfiguration.getTabAdapterCreator();
		mTabAdapter = creator != null ? creator.onCreateTabAdapter(this) : new SimpleTabAdapter(this);
		mTabLoadActivityPlugin = new TabLoadActivityPlugin();
		for(TabLoadActivityPlugin.TabLoader loader : mTabActivityConfiguration.getTabLoaders()){
			mTabAdapter.addTab(loader.getId(), loader.getName());
			mTabLoadActivityPlugin.addTabLoader(loader);
		}
		// Registered so that the tab adapter's getPlugins(TabChangePlugin) lookup finds it on each
		// tab change.
		registerPlugin(mTabLoadActivityPlugin);
		// The tab bar is the first section; createWithSectionAdapter adds the content section
		// after it.
		SectionAdapter sa = new SectionAdapter();
		sa.addSection(mTabAdapter);
		mTabLoadActivityPlugin.createWithSectionAdapter(sa);
		return sa;
	}
}
