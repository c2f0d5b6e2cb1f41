/*
 * Shows the face library as a pull-to-refresh grid of people, four per row, each marked with one
 * of two icons depending on whether a face picture URL is present; tapping a cell opens
 * FaceLibraryDetailActivity. A tip row above the grid shows how many people have not enrolled,
 * taken from the "statistics" object of each successful refresh result, and is hidden when that
 * count is zero or below. The list reloads after approve or delete events and after FACE_LURU_OK.
 * The adapter-wrapping plugin is registered before super.onCreate, and the other plugins and
 * handlers after it.
 */
package com.garbenor.waiqing.face;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garbenor.adapter.GridAdapterWrapper;
import com.garbenor.adapter.HideableAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.RefreshActivityEventHandler;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.fun.ListItemActivity;
import com.garbenor.waiqing.face.plugin.PullToRefreshSearchPlugin;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;

import net.tsz.afinal.FinalActivity;

import org.json.JSONObject;

public class FaceLibraryActivity extends ListItemActivity<FaceLibrary> implements View.OnClickListener{
	
	private HideableAdapterTip hideableAdapterTip;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The wrapper returns a SectionAdapter with the tip section first and the grid second, so
		// the tip always sits above the grid. hideableAdapterTip is assigned only inside this
		// callback.
		registerPlugin(new ListItemActivity.SetAdapterWrapPlugin(){
			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public BaseAdapter onWrapSetAdapter(BaseAdapter adapter) {
				SectionAdapter sectionAdapter = new SectionAdapter();
				sectionAdapter.addSection(hideableAdapterTip = new HideableAdapterTip());
				// Four columns; the 20dp padding, 20dp horizontal gap and 10dp vertical gap are
				// converted to pixels for the device density.
				GridAdapterWrapper gridwarpper =
						new GridAdapterWrapper(adapter,4)
							.setPadding(SystemUtils.dipToPixel(FaceLibraryActivity.this, 20))
							.setHorizontalSpace(SystemUtils.dipToPixel(FaceLibraryActivity.this, 20))
							.setVerticalSpace(SystemUtils.dipToPixel(FaceLibraryActivity.this, 10))
							.setOnGridItemClickListener(new GridAdapterWrapper.OnGridItemClickListener() {
								@Override
								public void onGridItemClicked(
										GridAdapterWrapper adapterWrapper,
										View v, int position) {
									
									// The clicked item is looked up through the grid wrapper using
									// the click position and handed to the detail launcher.
									launchDetailActivity((FaceLibrary)adapterWrapper.getItem(position));
								}
							});
				sectionAdapter.addSection(gridwarpper);
				return sectionAdapter;
			}
		});
		super.onCreate(savedInstanceState);
		FinalActivity.initInjectedView(this);
		
		// The runner for ManageIndex parses list results into FaceLibrary objects;
		// onGetLoadEventCode returns the same code, so list loads go through this runner.
		AndroidEventManager.getInstance().registerEventRunner(FaceURLs.ManageIndex,
				new SimpleGetListRunner(FaceURLs.ManageIndex, FaceLibrary.class));
		
		registerPlugin(new PullToRefreshSearchPlugin());
		
		// Approve and FaceDelete events are tied to the pull-to-refresh plugin, so a change made
		// on another screen reloads this list.
		registerActivityEventHandlerEx(FaceURLs.Approve, new RefreshActivityEventHandler(mPullToRefreshPlugin));
		registerActivityEventHandlerEx(FaceURLs.FaceDelete, new RefreshActivityEventHandler(mPullToRefreshPlugin));
		// FACE_LURU_OK is handled in onEventRunEnd by starting a refresh.
		addAndManageEventListener(FaceEventCode.FACE_LURU_OK);
	}
	
	@Override
	protected SetBaseAdapter<FaceLibrary> onCreateSetAdapter() {
		return new FaceVerifyAdapter();
	}
	
	@Override
	public void onBuildHttpValues(HashMap<String, String> mapValue) {
		super.onBuildHttpValues(mapValue);
		
		// Every list request carries page_type "1" on top of the parameters the base class adds.
		mapValue.put("page_type", "1");
	}

	@Override
	public void onRefreshEventEnd(Event event) {
		super.onRefreshEventEnd(event);
		
		if(event.isSuccess()){
			// Example: a statistics object with no_enter_count 3 shows the tip with 3; a missing
			// no_enter_count gives 0 through optInt and hides it. A missing "statistics" object
			// throws and is swallowed, leaving the tip unchanged.
			JSONObject joResult = event.findReturnParam(JSONObject.class);
			try {
				JSONObject joStatistics = joResult.getJSONObject("statistics");
				int noEnterCount = joStatistics.optInt("no_enter_count");
				hideableAdapterTip.setCount(noEnterCount);
			}catch(Exception e){}
		}
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		
		if(event.getEventCode() == FaceEventCode.FACE_LURU_OK){
			mPullToRefreshPlugin.startRefresh();
		}
	}

	/**
	 * Binds one grid cell: a face-state icon and the person's name, reusing a SimpleViewHolder
	 * stored in the view's tag.
	 */
	private static class FaceVerifyAdapter extends SetBaseAdapter<FaceLibrary>{
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.view_adapter_facelibrary);
				convertView.setTag(new SimpleViewHolder(convertView));
			}
			FaceLibrary faceLibrary = (FaceLibrary) getItem(position);
			SimpleViewHolder viewHolder = (SimpleViewHolder) convertView.getTag();
			// Null or empty pic_url selects face_unluru; any other value selects face_luru.
			viewHolder.setImageResId(R.id.iv_head, TextUtils.isEmpty(faceLibrary.pic_url)?R.drawable.face_unluru:R.drawable.face_luru);
			viewHolder.setText(R.id.name, faceLibrary.name);
			
			
			return convertView;
		}
	}
	
	/**
	 * A one-section adapter for the count tip; it starts hidden and only setCount makes it
	 * visible.
	 */
	private static class HideableAdapterTip extends HideableAdapter{
		
		private int count;
		
		public HideableAdapterTip(){
			setIsShow(false);
		}
		
		public void setCount(int count){
			this.count = count;
			// Zero or negative hides the tip without notifying; a positive count shows it and
			// calls notifyDataSetChanged so the text is rebound with the new number.
			if(count<=0){
				setIsShow(false);
			}else{
				setIsShow(true);
				notifyDataSetChanged();
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				// The view is inflated only once, but the tip text is rewritten on every bind so
				// it always shows the latest count.
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.view_adapter_facelibrary_tip);
			}
			((TextView)convertView.findViewById(R.id.tip)).setText(
					WUtils.getString(R.string.face_library_unluru, this.count));
			return convertView;
		}
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		
		ba.mActivityLayoutId = R.layout.activity_face_simple_pulltorefresh;
		ba.mTitleTextStringId = R.string.face_library;
	}

	@Override
	protected Class<?> getDetailActivityClass(Bundle paramBundle) {
		return FaceLibraryDetailActivity.class;
	}

	@Override
	protected String getAddText() {
		return "";
	}

	@Override
	public String onGetLoadEventCode() {
		return FaceURLs.ManageIndex;
	}
}
