/*
 * Shows a pull-to-refresh list of company news and opens a detail screen for the tapped item. The
 * list request registered under DynamicList parses the answer's "data" array into Dynamic objects,
 * which the refresh plugin loads into DynamicAdapter. Creating the screen also clears the unread
 * count of the news conversation in the recent chats.
 */
package com.garbenor.waiqing.dynamic;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.common.pulltorefresh.SimplePullToRefreshPlugin;
import com.garbenor.core.IDObject;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.im.recentchat.RecentChatManager;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing_core.R;

/**
 * The company news ("dynamic" notices), newest first; one opens in NoticeDynamicDetailActivity.
 * Opening the list reads the news conversation's unread messages.
 */
public class NoticeDynamicActivity extends PullToRefreshActivity{

	/**
	 * The path serves both as the event code and as the address of the list request.
	 */
	public static final String DynamicList = "/dynamic/dynamic/list";

	private DynamicAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNoResultTextId(R.string.notice_dynamic_no_result);
		// The entries are read from the "data" key of the answer.
		mEventManager.registerEventRunner(DynamicList, new SimpleGetListRunner(DynamicList, Dynamic.class).jsonListKey("data"));
		// mAdapter comes from onCreateAdapter, which must have run before this line.
		registerPlugin(new SimplePullToRefreshPlugin(mPullToRefreshPlugin, mAdapter).setLoadEventCode(DynamicList));
		// Each opening of the list resets the news conversation's unread count, whether or not the
		// load succeeds.
		RecentChatManager.getInstance().clearUnreadMessageCount(NoticeDynamicManager.Id);
	}

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.notice_dynamic;
		ba.mActivityLayoutId = R.layout.activity_simple_pulltorefresh;
		ba.mAddBackButton = true;
	}

	@Override
	public ListAdapter onCreateAdapter() {
		return mAdapter = new DynamicAdapter();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		if(item instanceof Dynamic){
			Intent intent = new Intent(this, NoticeDynamicDetailActivity.class);
			// The tapped item is handed on whole under "data" for the detail screen.
			intent.putExtra("data", (Dynamic)item);
			startActivity(intent);
		}
	}

	/**
	 * One piece of news: its page (url), and how it may be shared (share_url; share_status "0" not
	 * at all, "2" the page is told of a share; share_type the platforms allowed).
	 */
	public static class Dynamic extends IDObject{

		private static final long serialVersionUID = 1L;

		public String title;
		public String describe;
		public String url;
		public String pic;
		public String share_url;
		public String share_status;
		public String share_type;
		/**
		 * A time of 0 or less shows no time in the row.
		 */
		public long time;

		public Dynamic(String id) {
			super(id);
		}
	}

	private static class DynamicAdapter extends SetBaseAdapter<Dynamic>{

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.adapter_notice_dynamic);
			}
			// A time of 0 or less leaves the time text empty instead of formatting it.
			Dynamic d = (Dynamic)getItem(position);
			((TextView)convertView.findViewById(R.id.tvTitle)).setText(d.title);
			((TextView)convertView.findViewById(R.id.tvContent)).setText(d.describe);
			((TextView)convertView.findViewById(R.id.tvTime)).setText(d.time > 0 ? DateFormatUtils.formatBarsYMdHms(d.time) : "");
			// An empty or null describe hides the content line, so the row shows only its title
			// and time.
			convertView.findViewById(R.id.tvContent).setVisibility(TextUtils.isEmpty(d.describe) ? View.GONE : View.VISIBLE);
			return convertView;
		}
	}
}
