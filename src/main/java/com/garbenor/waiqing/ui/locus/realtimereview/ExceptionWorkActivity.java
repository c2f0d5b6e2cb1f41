/*
 * A child activity that lists subordinates in an exception state, using data supplied by its
 * parent activity. Pull-to-refresh is turned off. Each time stopLoadingProgressAnimate is called,
 * the adapter is refilled from a parent that implements ExceptionWorkActivityGetDataListener. An
 * empty result shows a no-result message, and registered header plugins are then told to resize.
 * startLoadingProgressAnimate clears the list. Each row shows an avatar, the name with a gray
 * department-duty suffix, the status text, and a phone icon whose click opens a contact dialog.
 */
package com.garbenor.waiqing.ui.locus.realtimereview;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.view.RoundAngleImageView;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.List;

public class ExceptionWorkActivity extends PullToRefreshActivity implements View.OnClickListener,LookSubordinatePlugin.LookSubordinateViewAnimateListener{
	
	//实时轨迹,异常显示界面
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		disableRefresh();
		// Loads the parent's current data as soon as the activity is created.
		stopLoadingProgressAnimate();
	}
	
	//由父界面提供异常数据
	public interface ExceptionWorkActivityGetDataListener{
		/**
		 * Returns the exception records that this activity shows.
		 */
		List<LookSubordinatePlugin.SubordinateLocation> exceptionWorkActivityGetDataFromParent();
	}
	
	@Override
	protected void onInitPullToRefreshPlugin() {
		super.onInitPullToRefreshPlugin();
		// The parent is cast to SearchSubordinateViewTipListener. A parent that does not implement
		// it throws ClassCastException. A null parent leaves the header plugin without a listener.
		registerPlugin(new AutoChangeListHeaderViewPlugin()
				.setMarginListener((SearchSubordinateViewTipListener) getParent()));
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.pulltorefresh;
		mBaseAttribute.mHasTitle = false;
	}
	
	private ExceptionWorkAdapter adapter;
	
	@Override
	public ListAdapter onCreateAdapter() {
		adapter = new ExceptionWorkAdapter();
		// Icon clicks from every row are routed to this activity's onClick.
		adapter.listener = this;
		return adapter;
	}

	@Override
	public void startLoadingProgressAnimate() {
		// Empties the list while the parent reloads data.
		adapter.clear();
	}

	@Override
	public void stopLoadingProgressAnimate() {
		if(getParent() != null && getParent() instanceof ExceptionWorkActivityGetDataListener){
			adapter.replaceAll(((ExceptionWorkActivityGetDataListener) getParent()).exceptionWorkActivityGetDataFromParent());
			
			// An empty list shows the no-result view with the exception-specific message.
			if(adapter.getCount()<=0){
				showNoResultView();
				setNoResultTextId(R.string.locus_realtimereview_noexcptiondata);
			}else{
				hideNoResultView();
			}
		}
		// The header height is updated after the data, since it depends on the parent's
		// selected-user state.
		for(AutoChangeListHeaderViewPlugin item : getPlugins(AutoChangeListHeaderViewPlugin.class)){
			item.stopLoadingProgressAnimate();
		}
	}
	
	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		// Only tags of type LocationUserInfo open the dialog. A null tag fails the instanceof
		// check.
		if(tag != null && tag instanceof LookSubordinatePlugin.LocationUserInfo){
			LookSubordinatePlugin.LocationUserInfo ui = (LookSubordinatePlugin.LocationUserInfo)tag;
			WUtils.showClickContactDialog(this, ui.getId(), ui.phone);
		}
	}
	
	private static class ExceptionWorkAdapter extends SetBaseAdapter<LookSubordinatePlugin.SubordinateLocation>{

		private View.OnClickListener listener;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Each new row is inflated once and given a holder. Recycled rows reuse the holder
			// stored in their tag.
			if (convertView == null) {
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.locus_realtimereview_adapter_offwork);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// The listener is set on every bind, because a recycled holder may show a different
			// record.
			holder.listener = listener;
			holder.update((LookSubordinatePlugin.SubordinateLocation) getItem(position));
			
			return convertView;
		}
		
		public static class ViewHolder extends SimpleViewHolder{
			
			/**
			 * Field initializers run after the superclass constructor, so these lookups happen
			 * once per inflated row.
			 */
			RoundAngleImageView head = (RoundAngleImageView)findView(R.id.head);
			TextView name = (TextView)findView(R.id.name);
			TextView status = (TextView)findView(R.id.status);
			ImageView phoneicon = (ImageView)findView(R.id.icon);
			
			private View.OnClickListener listener;
			
			public ViewHolder(View convertView) {
				super(convertView);
			}

			public void update(LookSubordinatePlugin.SubordinateLocation sublocation) {
				XApplication.setBitmap(head, sublocation.subordinate.getPicUrl(), R.drawable.avatar_user);
				// Department and duty are joined with "-" only when both are present. For example,
				// dept "Sales" and duty "Manager" give "Sales-Manager", while duty alone gives
				// "Manager".
				StringBuffer depduty = 
						new StringBuffer(TextUtils.isEmpty(sublocation.subordinate.statu.dept_name) ? "" : sublocation.subordinate.statu.dept_name);
				if(!TextUtils.isEmpty(sublocation.subordinate.statu.duty_name)){
					if(depduty.length()>0){
						depduty.append("-");
					}
					depduty.append(sublocation.subordinate.statu.duty_name);
				}
				// The name is followed by " (dept-duty)" when that text is not empty. Otherwise
				// the name stands alone.
				SpannableString spanstr = new SpannableString(new StringBuilder(sublocation.subordinate.getName())
					.append(depduty.length()>0 ? " ("+depduty.toString()+")" : "").toString());
				// Both spans cover the text from the end of the name to the end of the string,
				// making the suffix 14dp and gray. With no suffix, start equals end and the spans
				// cover nothing.
				spanstr.setSpan(new AbsoluteSizeSpan(14, true), sublocation.subordinate.getName().length(), spanstr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);  
				spanstr.setSpan(new ForegroundColorSpan(name.getResources().getColor(R.color.gray)), sublocation.subordinate.getName().length(), spanstr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
				name.setText(spanstr);
				status.setText(sublocation.subordinate.statu.text);
				phoneicon.setOnClickListener(listener);
				// The tag carries the subordinate to onClick, which reads its id and phone.
				phoneicon.setTag(sublocation.subordinate);
			}
			
		}
	}
}
