/*
 * Registers a list runner for Comment items under the function's VisitMsgGet path. A
 * SimplePullToRefreshPlugin then loads that same path with an empty parameter map and fills the
 * MessageAdapter. The unread count is cleared in onCreate, as the screen opens, not after a load
 * succeeds. Each row is built in code as a vertical LinearLayout of three TextViews, found again
 * by child index. Tapping a row opens ClientVisitDetailActivity with the comment's visit_id as its
 * id extra.
 */
package com.garbenor.waiqing.ui.clientvisit;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.common.pulltorefresh.SimplePullToRefreshPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.ui.a.comment.Comment;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;

/**
 * The latest comments on the visits (the function's comment messages, VisitMsgGet): who commented
 * which client's visit, what and when. Seeing them clears the function's unread count; a comment
 * opens its visit.
 */
public class CommentMessageActivity extends PullToRefreshActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getUrl();
		// The runner's code is the path itself, the same code the plugin's load event uses.
		mEventManager.registerEventRunner(url, new SimpleGetListRunner<Comment>(url, Comment.class));
		setNoResultTextId(R.string.clientvisit_no_comment);
		// Cleared on open, whether or not the list then loads.
		WQApplication.clearFunctionUnread(WUtils.getFunId(this));
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.activity_simple_pulltorefresh;
		ba.mTitleTextStringId = R.string.latest_comments;
		ba.mAddBackButton = true;
	}
	
	private String getUrl(){
		return ClientVisitUtils.getUrlProvider(WUtils.getFunId(this)).VisitMsgGet;
	}

	@Override
	public ListAdapter onCreateAdapter() {
		MessageAdapter adapter = new MessageAdapter();
		// The plugin drives loading for the adapter; its load code must match the runner
		// registered in onCreate.
		registerPlugin(new SimplePullToRefreshPlugin(mPullToRefreshPlugin, adapter).setLoadEventCode(getUrl())
				.setLoadEventParamProvider(new SimplePullToRefreshPlugin.LoadEventParamProvider() {
					@Override
					public Object buildLoadEventParam(SimplePullToRefreshPlugin plugin) {
						// A new, empty map on each load: the request carries no screen-specific
						// filters.
						return new HashMap<String, String>();
					}
				}));
		return adapter;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		if(item instanceof Comment){
			Bundle b = new Bundle();
			// The detail screen reads this as its "id" extra and fetches that visit.
			b.putString("id", ((Comment)item).mPropertys.getStringValue("visit_id"));
			SystemUtils.launchActivity(this, ClientVisitDetailActivity.class, b);
		}
	}
	
	/**
	 * A row: the writer and the visit's client, the comment, its time.
	 */
	private static class MessageAdapter extends SetBaseAdapter<Comment>{

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout ll;
			// A recycled LinearLayout is reused as is; only a new one gets its three TextViews, so
			// the children must stay in the order name, content, time.
			if(convertView instanceof LinearLayout){
				ll = (LinearLayout)convertView;
			}else{
				ll = new LinearLayout(parent.getContext());
				ll.setOrientation(LinearLayout.VERTICAL);
				int padding = WUtils.dipToPixel(12);
				ll.setPadding(padding, padding, padding, padding);
				ll.setBackgroundResource(R.drawable.selector_list_item_bg);
				TextView tvName = new TextView(parent.getContext());
				tvName.setTextColor(0xFF2D7BE5);
				TextView tvContent = new TextView(parent.getContext());
				tvContent.setTextColor(0xFF333333);
				TextView tvTime = new TextView(parent.getContext());
				tvTime.setTextColor(0xFF999999);
				ll.addView(tvName);
				ll.addView(tvContent);
				ll.addView(tvTime);
			}
			Comment c = (Comment)getItem(position);
			// Without a client name the first line is just c.uname; otherwise
			// clientvisit_comment_on is filled with the writer and the client.
			String client = c.mPropertys.getStringValue("name");
			((TextView)ll.getChildAt(0)).setText(client == null || client.length() == 0 ? c.uname
					: WUtils.getString(R.string.clientvisit_comment_on, c.uname, client));
			((TextView)ll.getChildAt(1)).setText(c.content);
			((TextView)ll.getChildAt(2)).setText(DateFormatUtils.formatBarsYMdHm(c.time));
			return ll;
		}
	}
}
