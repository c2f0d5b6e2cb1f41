package com.garbenor.waiqing.ui.a.tabbutton;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;

import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.List;

import it.sephiroth.android.library.widget.HListView;

/**
 * The tab bar with at most MaxShowCount buttons: when more are shown, the first ones stay and
 * the rest are combined under a "more" button that lists them (with their combine icon and text
 * colour, under the combine menu title).
 */
public class TabButtonAdapterImplVersion2 extends TabButtonAdapterImpl{
	
	public static final int MaxShowCount = 4;
	
	private final TabButtonInfo mMoreInfo;

	public TabButtonAdapterImplVersion2(Activity activity, HListView listView) {
		super(activity, listView);
		mMoreInfo = new TabButtonInfo(WUtils.getString(R.string.more), 0);
		mMoreInfo.setClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCombineMenu();
			}
		});
	}
	
	private boolean isCombine(){
		return getVisibleItems().size() > MaxShowCount;
	}
	
	@Override
	public int getCount() {
		return isCombine() ? MaxShowCount : super.getCount();
	}
	
	@Override
	public Object getItem(int position) {
		if(isCombine() && position == MaxShowCount - 1){
			return mMoreInfo;
		}
		return super.getItem(position);
	}
	
	public List<TabButtonInfo> getCombineItems(){
		List<TabButtonInfo> list = getVisibleItems();
		return list.subList(MaxShowCount - 1, list.size());
	}
	
	private void showCombineMenu(){
		final List<TabButtonInfo> items = getCombineItems();
		CharSequence[] names = new CharSequence[items.size()];
		for(int i = 0; i < names.length; ++i){
			TabButtonInfo info = items.get(i);
			SpannableString s = new SpannableString(info.getName());
			if(info.mCombineTextColor != 0){
				s.setSpan(new ForegroundColorSpan(info.mCombineTextColor), 0, s.length(), 0);
			}
			names[i] = s;
		}
		new AlertDialog.Builder(mContext)
			.setTitle(getAutoCombineMenuTitle())
			.setItems(names, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					TabButtonInfo info = items.get(which);
					performTabButtonClick(info, MaxShowCount - 1 + which, null);
				}
			})
			.show();
	}
	
	@Override
	protected View onCreateButtonView(TabButtonInfo info, int position, ViewGroup parent) {
		return super.onCreateButtonView(info, position, parent);
	}
}
