package com.garbenor.waiqing.ui.a.filteritem;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.garbenor.adapter.HideableAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.BaseScreen;
import com.garbenor.core.Creator;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.fun.Find2Activity;
import com.garbenor.waiqing.activity.fun.FindActivityParent;
import com.garbenor.waiqing.activity.fun.FindActivityShower;
import com.garbenor.waiqing.activity.fun.FindSourceInterface;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing_core.R;

import java.io.Serializable;

/**
 * How the find screen of a function looks and is shown: each filter item's options under a
 * header with its name, a click on an option chooses it, the title's "OK" ends the find. A list
 * screen gets a find button in its title; the find screen is shown by the screen's host (a
 * FindActivityParent) or, standalone, opened for a result that carries the chosen filter data
 * under "data".
 */
public class FindStyle {
	
	public static final int RequestCode_Find = 2400;
	
	public static final String Extra_FilterData = "data";
	
	/**
	 * A plugin of a list screen that supplies the shower of its find screen.
	 */
	public static interface FindActivityShowerCreator extends ActivityBasePlugin{
		public FindActivityShower onCreateFindActivityShower();
	}

	protected FindSourceInterface	mFindSourceInterface;
	private View					mListFindButton;
	
	public void setFindSourceInterface(FindSourceInterface findSource){
		mFindSourceInterface = findSource;
	}
	
	public FindSourceInterface getFindSourceInterface(){
		return mFindSourceInterface;
	}
	
	public void onInitBaseAttribute(BaseActivity.BaseAttribute ba){
		ba.mAddBackButton = true;
	}
	
	/**
	 * Adds the "OK" that ends the find.
	 */
	public void onFindActivityCreate(final Activity activity, SlidingMenu slidingMenu, Bitmap aboveImage){
		if(activity instanceof BaseActivity){
			View ok = ((BaseActivity)activity).addTextButtonInTitleRight(R.string.ok);
			if(ok != null){
				ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onFindOk(activity);
					}
				});
			}
		}
	}
	
	/**
	 * Hosted, the host takes the find on; standalone, the chosen data goes back as the result.
	 */
	protected void onFindOk(Activity activity){
		if(Find2Activity.getFindActivityParent(activity) != null){
			if(mFindSourceInterface != null){
				mFindSourceInterface.findFinish();
			}
		}else if(activity instanceof Find2Activity){
			Intent data = new Intent();
			data.putExtra(Extra_FilterData, (Serializable)((Find2Activity)activity).getFilterDatas());
			activity.setResult(Activity.RESULT_OK, data);
			activity.finish();
		}
	}
	
	/**
	 * Rows of an option adapter choose their option when clicked, and show the chosen one.
	 */
	public InfoItemAdapter createInfoItemAdapter(BaseActivity activity, final FilterItem filterItem){
		return new InfoItemAdapter(){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				final InfoItemAdapter.InfoItem item = (InfoItemAdapter.InfoItem)getItem(position);
				v.setSelected(isSelected(item));
				v.setBackgroundColor(isSelected(item) ? 0xFFE3EEFC : 0xFFFFFFFF);
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						filterItem.findItemChoosed(item);
					}
				});
				return v;
			}
			
			// the row's own click chooses: a list's item click (LinearListView) would take its place
			@Override
			public boolean isEnabled(int position) {
				return false;
			}
		};
	}
	
	/**
	 * The header showing the item's name, above its options; it hides with them.
	 */
	public BaseAdapter onCreateHeadAdapter(final InfoItemAdapter adapter, BaseActivity activity, final FilterItem filterItem){
		SectionAdapter sa = new SectionAdapter();
		sa.addSection(new HideableAdapter() {
			@Override
			public int getCount() {
				return adapter.isShow() && isShow() ? 1 : 0;
			}

			@Override
			public Object getItem(int position) {
				return filterItem;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public boolean isEnabled(int position) {
				return false;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = new TextView(parent.getContext());
				int padding = SystemUtils.dipToPixel(parent.getContext(), 12);
				tv.setPadding(padding, padding, padding, padding / 2);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
				tv.setTextColor(0xFF888888);
				tv.setText(filterItem.getName());
				return tv;
			}
		});
		sa.addSection(adapter);
		return sa;
	}
	
	/**
	 * A style may show a time item its own way; false leaves it to the item.
	 */
	public boolean onBuildTimeItem(SimpleFilterItem timeFilterItem, InfoItemAdapter adapter){
		return false;
	}
	
	/**
	 * The list's find button: the view made by the screen's "FindButton" creator (a host's button),
	 * else an image button on the right of the title.
	 */
	@SuppressWarnings("unchecked")
	public void addListActivityFindButton(BaseScreen baseScreen, final FindActivityShower shower){
		Creator<View, Void> creator = baseScreen.getInterfaceHelper().getInterface(Creator.class, "FindButton");
		mListFindButton = creator == null ? null : creator.createObject(null);
		if(mListFindButton == null){
			mListFindButton = baseScreen.addImageButtonInTitleRight(R.drawable.nav2_btn_filter);
		}
		if(mListFindButton != null){
			mListFindButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shower.showFindActivity(new Bundle());
				}
			});
		}
	}
	
	public void hideListActivityFindButton(){
		if(mListFindButton != null){
			mListFindButton.setVisibility(View.GONE);
		}
	}
	
	public void showListActivityFindButton(){
		if(mListFindButton != null){
			mListFindButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The screen's own shower (a FindActivityShowerCreator plugin), else its host's, else the
	 * standalone find screen for a result.
	 */
	public FindActivityShower getFindActivityShower(final Activity activity){
		if(activity instanceof BaseActivity){
			for(FindActivityShowerCreator creator : ((BaseActivity)activity).getPlugins(FindActivityShowerCreator.class)){
				FindActivityShower shower = creator.onCreateFindActivityShower();
				if(shower != null){
					return shower;
				}
			}
		}
		return new FindActivityShower() {
			@Override
			public void showFindActivity(Bundle bundle) {
				if(bundle == null){
					bundle = new Bundle();
				}
				onInitFindBundle(bundle);
				if(activity.getParent() instanceof FindActivityParent){
					Find2Activity.show(activity, bundle);
				}else{
					Bundle b = new Bundle();
					if(activity.getIntent().getExtras() != null){
						b.putAll(activity.getIntent().getExtras());
					}
					b.putAll(bundle);
					SystemUtils.launchActivityForResult(activity, Find2Activity.class, b, RequestCode_Find);
				}
			}
		};
	}
	
	protected void onInitFindBundle(Bundle bundle){
	}
}
