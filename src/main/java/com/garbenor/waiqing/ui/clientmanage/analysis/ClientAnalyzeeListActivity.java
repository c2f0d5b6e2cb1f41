package com.garbenor.waiqing.ui.clientmanage.analysis;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.common.pulltorefresh.SimplePullToRefreshPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ActivityValueTransfer;
import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.ui.clientmanage.ClientManageDistributionTabActivity;
import com.garbenor.waiqing.ui.clientmanage.ClientManageUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * A list of the client analysis: clients (followed, newly added, without sales, by sales) or staff
 * ranks (by followed clients, by new clients, by sales), as a two-column table under a header. What
 * is listed, from which path and with which parameters, comes from the Builder it was started with
 * (buildLaunchBundle).
 */
public class ClientAnalyzeeListActivity extends PullToRefreshActivity implements View.OnClickListener{
	
	/**
	 * What the list shows. The setters keep the request's parameters and the texts; a subclass
	 * names its rows (clients or staff) and the value shown on the right of each.
	 */
	public static abstract class Builder implements Serializable{
		
		private static final long serialVersionUID = 1L;
		
		String mUrl;
		HashMap<String, String> mHttpValues = new HashMap<String, String>();
		String mTitle;
		String mTimeStr;
		String mUserName;
		String mClientTypeName;
		String mHeaderLeft;
		String mHeaderRight;
		/**
		 * Resource ids, given as text.
		 */
		String mHeaderRightColor;
		String mHeaderRightDrawable;
		/**
		 * The response value shown on the right of the header when no header text is set.
		 */
		String mCountKey = "count";
		boolean mDistributionBtn;
		
		public Builder setUrl(String url){
			mUrl = url;
			return this;
		}
		
		public Builder addHttpValue(String key,String value){
			if(!TextUtils.isEmpty(value)){
				mHttpValues.put(key, value);
			}
			return this;
		}
		
		public Builder setTimeStart(String time){
			return addHttpValue("time_start", time);
		}
		
		public Builder setTimeEnd(String time){
			return addHttpValue("time_end", time);
		}
		
		public Builder setTimeStr(String timeStr){
			mTimeStr = timeStr;
			return this;
		}
		
		public Builder setUserIdAndName(String uid,String uname){
			mUserName = uname;
			return addHttpValue("uid", uid);
		}
		
		/**
		 * The client attribute the analysis was made by: httpKey (e.g. cli_level_id) and the
		 * attribute's label (e.g. client level), the value's id and name.
		 */
		public Builder setClientTypeIdAndName(String httpKey,String typeLabel,String id,String name){
			if(!TextUtils.isEmpty(httpKey)){
				addHttpValue(httpKey, id);
			}
			if(!TextUtils.isEmpty(name)){
				mClientTypeName = TextUtils.isEmpty(typeLabel) ? name : typeLabel + ": " + name;
			}
			return this;
		}
		
		public Builder setTitle(String title){
			mTitle = title;
			return this;
		}
		
		public Builder setHeaderLeft(String text){
			mHeaderLeft = text;
			return this;
		}
		
		public Builder setHeaderRight(String text){
			mHeaderRight = text;
			return this;
		}
		
		public Builder setHeaderRightColor(String colorResId){
			mHeaderRightColor = colorResId;
			return this;
		}
		
		/**
		 * A header with a sort drawable sorts the list (descending first) each time it is tapped.
		 */
		public Builder setHeaderRightDrawable(String drawableResId){
			mHeaderRightDrawable = drawableResId;
			return this;
		}
		
		public Builder setCountKey(String key){
			mCountKey = key;
			return this;
		}
		
		/**
		 * Offers to show the listed clients on the distribution map.
		 */
		public Builder setDistributionBtn(){
			mDistributionBtn = true;
			return this;
		}
		
		/**
		 * The title: the given text, after the time and the client attribute when known.
		 */
		void buildTitle(String... parts){
			StringBuilder sb = new StringBuilder();
			for(String part : parts){
				if(!TextUtils.isEmpty(part)){
					if(sb.length() > 0){
						sb.append(" ");
					}
					sb.append(part);
				}
			}
			mTitle = sb.toString();
		}
		
		/**
		 * Whether each row is a client (opens its detail), else a member of staff.
		 */
		abstract boolean isClientRow();
		
		/**
		 * The key of the value shown on the right of each row (null: none).
		 */
		abstract String getValueKey();
	}
	
	public static Bundle buildLaunchBundle(Builder builder){
		Bundle bundle = new Bundle();
		bundle.putSerializable("builder", builder);
		return bundle;
	}
	
	private Builder mBuilder;
	private RowAdapter mAdapter;
	private TextView mTextViewHeaderLeft;
	private TextView mTextViewHeaderRight;
	private boolean mSortDesc = true;
	private SimplePullToRefreshPlugin mLoadPlugin;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mBuilder = (Builder) getIntent().getSerializableExtra("builder");
		super.onCreate(savedInstanceState);
		mTextViewHeaderLeft = (TextView) findViewById(R.id.tvHeaderLeft);
		mTextViewHeaderRight = (TextView) findViewById(R.id.tvHeaderRight);
		mTextViewHeaderLeft.setText(mBuilder.mHeaderLeft);
		mTextViewHeaderRight.setText(mBuilder.mHeaderRight);
		if(!TextUtils.isEmpty(mBuilder.mHeaderRightColor)){
			mTextViewHeaderRight.setTextColor(getResources().getColor(Integer.parseInt(mBuilder.mHeaderRightColor)));
		}
		if(!TextUtils.isEmpty(mBuilder.mHeaderRightDrawable)){
			mTextViewHeaderRight.setCompoundDrawablesWithIntrinsicBounds(0, 0, Integer.parseInt(mBuilder.mHeaderRightDrawable), 0);
			mTextViewHeaderRight.setOnClickListener(this);
			mBuilder.mHttpValues.put("sort", "2");
		}
		if(mBuilder.mDistributionBtn){
			addTextButtonInTitleRight(R.string.distribution);
		}
		
		mEventManager.registerEventRunner(mBuilder.mUrl, new SimpleGetListRunner(mBuilder.mUrl, BaseItem.class));
		mLoadPlugin = new SimplePullToRefreshPlugin(mPullToRefreshPlugin, mAdapter).setLoadEventCode(mBuilder.mUrl)
				.setLoadEventParamProvider(new SimplePullToRefreshPlugin.LoadEventParamProvider() {
					@Override
					public Object buildLoadEventParam(SimplePullToRefreshPlugin plugin) {
						return new HashMap<String, String>(mBuilder.mHttpValues);
					}
				});
		registerPlugin(mLoadPlugin);
		addAndManageEventListener(mBuilder.mUrl);
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mAddBackButton = true;
		ba.mTitleText = mBuilder.mTitle;
		ba.mActivityLayoutId = R.layout.clientmanage_activity_analyzee_list;
	}
	
	@Override
	public android.widget.ListAdapter onCreateAdapter() {
		return mAdapter = new RowAdapter();
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		// Without a header text, the header shows the count the server gives for the list.
		if(event.isEventCode(mBuilder.mUrl) && event.isSuccess() && TextUtils.isEmpty(mBuilder.mHeaderRight)){
			JSONObject jo = event.findReturnParam(JSONObject.class);
			if(jo != null){
				mTextViewHeaderRight.setText(jo.optString(mBuilder.mCountKey));
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v == mTextViewHeaderRight){
			mSortDesc = !mSortDesc;
			mBuilder.mHttpValues.put("sort", mSortDesc ? "2" : "1");
			startRefresh();
		}
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		Bundle bundle = new Bundle();
		ActivityValueTransfer.addAllHttpMapValue(bundle, mBuilder.mHttpValues);
		SystemUtils.launchActivity(this, ClientManageDistributionTabActivity.class, bundle);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		if(item instanceof BaseItem && mBuilder.isClientRow()){
			BaseItem row = (BaseItem) item;
			ClientManageUtils.launchDetailActivity(this, WUtils.getFunId(this), row.getId(), 
					row.mPropertys.getStringValue("company"));
		}
	}
	
	private class RowAdapter extends SetBaseAdapter<BaseItem>{
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.clientmanage_adapter_analyzee);
			}
			BaseItem row = (BaseItem) getItem(position);
			String name = row.mPropertys.getStringValue(mBuilder.isClientRow() ? "company" : "name");
			((TextView) convertView.findViewById(R.id.tvName)).setText(name);
			String valueKey = mBuilder.getValueKey();
			((TextView) convertView.findViewById(R.id.tvInfo)).setText(valueKey == null ? null : row.mPropertys.getStringValue(valueKey));
			return convertView;
		}
	}
}
