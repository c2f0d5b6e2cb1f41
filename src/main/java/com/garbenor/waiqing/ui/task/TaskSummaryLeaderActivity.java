/*
 * Lists the summaries submitted for one task, page by page, and writes the finished count into a
 * tab label. Pull-down and load-more both push /task/finishlist with the task id from the intent.
 * The runner posts that id with paging parameters and returns the count, the parsed list and the
 * page data, in that order. Tapping a row's reply-count label opens the single-summary screen, and
 * tapping a photo opens the photo viewer. The nested TaskSummaryAdapter is shared with that single
 * screen, which uses its other label modes.
 */
package com.garbenor.waiqing.ui.task;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.LookPhotosActivity;
import com.garbenor.common.pulltorefresh.SimplePullToRefreshActivity;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.http.XHttpException;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.core.http.impl.HttpPageParam;
import com.garbenor.im.ui.simpleimpl.OnChildViewClickListener;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.adapter.PhotoAdapter;
import com.garbenor.waiqing.ui.CopyHelper;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

public class TaskSummaryLeaderActivity extends SimplePullToRefreshActivity<TaskSummaryLeaderActivity.TaskSummary> implements OnChildViewClickListener{
	
	private String mId;
	private TextView mTextView;
	private int mFinishNum;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Task id sent with every list request.
		mId = getIntent().getStringExtra("id");
		
		setNoResultTextId(R.string.task_summary_no_result);
		
		// Registered before any refresh is pushed, so list events have a runner.
		mEventManager.registerEventRunner("/task/finishlist", new GetSummaryListRunner());
		
		WUtils.initBottomTabUI(this);
		// Standalone, a detached TextView takes the count, so the later setText needs no null
		// check. Inside a parent, the label is the second child of the parent's viewTab.
		if(getParent() == null){
			mTextView = new TextView(this);
		}else{
			LinearLayout linearLayout = (LinearLayout) getParent().findViewById(R.id.viewTab);
			mTextView = (TextView) linearLayout.getChildAt(1).findViewById(R.id.tv);
		}
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		
		ba.mActivityLayoutId = R.layout.activity_simple_pulltorefresh_tab_btn;
	}
	
	@Override
	protected SetBaseAdapter<TaskSummary> onCreateSetAdapter() {
		// This activity serves as context, child-click listener and item-click listener. Rows show
		// the reply count.
		return new TaskSummaryAdapter(this, this, this, TaskSummaryAdapter.SHOW_REPLY_NUM);
	}
	
	@Override
	public void onPullDownToRefresh() {
		pushEventRefresh("/task/finishlist", mId);
	}
	
	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
		pushEventLoad("/task/finishlist", mId);
	}
	
	@Override
	public void onOneRefreshEventEnd(Event event) {
		super.onOneRefreshEventEnd(event);
		if(event.isSuccess()){
			// Index 0 is finish_num, which the runner adds first. The Integer cast depends on that
			// order.
			mFinishNum = (Integer) event.getReturnParamAtIndex(0);
			// For example, a finish_num of 3 is formatted into the task_summary_num string.
			mTextView.setText(getString(R.string.task_summary_num, mFinishNum));
		}
	}
	
	@Override
	protected void onHandleXHttpException(Event event, XHttpException e) {
		super.onHandleXHttpException(event, e);
		// Only list failures open this dialog with the server message. Its listener finishes the
		// screen.
		if(event.isEventCode("/task/finishlist")){
			this.showYesNoDialog(getString(R.string.ok), null, e.getMessage(), 0, null, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		}
	}
	
	@Override
    public void onChildViewClicked(BaseAdapter adapter, Object item, int viewId, View v) {
		// The item is the summary the adapter stored as the reply label's tag.
		if(item != null && item instanceof TaskSummary){
			TaskSummary summary = (TaskSummary) item;
			// Opens the detail screen with its title shown, naming the summary's author.
			TaskSummaryLeaderSingleActivity.lunch(this, summary.getId(), true, summary.uname);
		}
    }
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		super.onItemClick(parent, view, position, id);
		
		// Only AdapterViews tagged with a TaskSummary, as each photo grid is in getView, reach the
		// viewer, and only when the clicked item is a picture string.
		Object objTag = parent.getTag();
		Object item;
		if(objTag != null 
				&& objTag instanceof TaskSummary
				&& (item = parent.getItemAtPosition(position)) != null
				&& item instanceof String){
			TaskSummary summary = (TaskSummary) objTag;
			// Opens the viewer at the tapped picture, with all of the summary's pictures.
			LookPhotosActivity.launch(this, (String) item, (ArrayList<String>) summary.pics);
		}
	}
	
	private static class GetSummaryListRunner extends XHttpRunner{

		@Override
		public void onEventRun(Event event) throws Exception {
			String task_id = (String) event.getParamAtIndex(0);
			
			RequestParams params = new RequestParams();
			params.add("task_id", task_id);
			// Adds paging parameters from the event, so refresh and load-more share this runner.
			addOffset(params, event);
			
			JSONObject jo = doPost(event, "/task/finishlist", params);
			
			// Return order is count, list, then page data. onOneRefreshEventEnd reads the count at
			// index 0.
			event.addReturnParam(jo.getInt("finish_num"));
			event.addReturnParam(JsonParseUtils.parseArrays(jo, "list", TaskSummary.class));
			event.addReturnParam(new HttpPageParam(jo));
			
			event.setSuccess(true);
		}
		
	}
	
	/**
	 * Fields are package-private, so both activities and the adapter read them directly.
	 */
	public static class TaskSummary extends BaseItem{

		private static final long serialVersionUID = 1L;
		
		String summarize;
		String uname;
		
		long time;
		
		/**
		 * The annotation gives the parser the element type of the list. The field starts as an
		 * empty list, so getView's size check has a list to read.
		 */
		@JsonAnnotation(listItem = String.class)
		List<String> pics = new ArrayList<String>();
		String comm_num;
		String avatar;
		String uid;
		
		public TaskSummary(String id) {
			super(id);
		}
		
	}
	
	/**
	 * Row views, bound by idString from task_adapter_tasksummaryleader.
	 */
	private static class ViewHolder{
		@ViewInject(idString = "ivAvatar")
		ImageView mImageViewAvatar;
		@ViewInject(idString = "gvPics")
		GridView mGridViewPic;
		@ViewInject(idString = "tvName")
		TextView mTextViewName;
		@ViewInject(idString = "tvTime")
		TextView mTextViewTime;
		@ViewInject(idString = "tvContent")
		TextView mTextViewContent;
		@ViewInject(idString = "tvReply")
		TextView mTextViewReply;
	}
	
	/**
	 * Binds summary rows. The reply label has three modes, and its clicks are passed to the
	 * child-click listener with the summary attached.
	 */
	protected static class TaskSummaryAdapter extends SetBaseAdapter<TaskSummary> implements View.OnClickListener{
		
		public static final String SHOW_REPLY = "1";		//显示回复
		public static final String SHOW_REPLY_NUM = "2";	//显示回复数
		public static final String SHOW_MODIFY = "3";		//显示修改
		private Context context;
		private OnChildViewClickListener mChildViewClickListener;
		private AdapterView.OnItemClickListener mOnItemClickListener;
		/**
		 * Compared with the SHOW_ constants. Any value other than SHOW_REPLY or SHOW_REPLY_NUM
		 * takes the modify branch.
		 */
		private String mType;
		
		public TaskSummaryAdapter(Context context,OnChildViewClickListener childViewClickListener,AdapterView.OnItemClickListener onItemClickListener, String type) {
			super();
			this.context = context;
			this.mChildViewClickListener = childViewClickListener;
			this.mOnItemClickListener = onItemClickListener;
			this.mType = type;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			// Inflates and binds views only for new rows. Recycled rows reuse the holder kept in
			// the tag.
			if(convertView == null){
				convertView = SystemUtils.inflate(context, R.layout.task_adapter_tasksummaryleader);
				vh = new ViewHolder();
				FinalActivity.initInjectedView(vh, convertView);
				// Runs once per inflated row, since recycled rows keep the setting.
				CopyHelper.setCopyable(vh.mTextViewContent);
				convertView.setTag(vh);
			}else{
				vh = (ViewHolder) convertView.getTag();
			}
			TaskSummary summary = (TaskSummary) getItem(position);
			XApplication.setBitmap(vh.mImageViewAvatar, summary.avatar, R.drawable.avatar_user);
			
			vh.mTextViewName.setText(summary.uname);
			vh.mTextViewTime.setText(DateFormatUtils.formatBarsYMdHm(summary.time));
			vh.mTextViewContent.setText(summary.summarize);
			
			// Each bind gives the grid a fresh PhotoAdapter. The summary becomes the grid's tag so
			// onItemClick can find the full picture list.
			if(summary.pics.size() > 0){
				vh.mGridViewPic.setVisibility(View.VISIBLE);
				PhotoAdapter pa = new PhotoAdapter();
				vh.mGridViewPic.setAdapter(pa);
				vh.mGridViewPic.setOnItemClickListener(this.mOnItemClickListener);
				vh.mGridViewPic.setTag(summary);
				pa.addAll(summary.pics);
			}else{
				// Hidden rather than emptied, so a recycled row shows no pictures from an earlier
				// summary.
				vh.mGridViewPic.setVisibility(View.GONE);
			}
			
			if(mType.equals(SHOW_REPLY)){
				vh.mTextViewReply.setText(R.string.reply);
				vh.mTextViewReply.setCompoundDrawablesWithIntrinsicBounds(
						context.getResources().getDrawable(R.drawable.visit_comment_reply),
						null, null, null);
				vh.mTextViewReply.setCompoundDrawablePadding(SystemUtils.dipToPixel(context, 2));
			}else if(mType.equals(SHOW_REPLY_NUM)){
				// The reply count string comes from the server as is, with a gray arrow on the
				// right.
				vh.mTextViewReply.setText(context.getString(R.string.task_summary_reply_num, summary.comm_num));
				vh.mTextViewReply.setCompoundDrawablesWithIntrinsicBounds( 
						null, 
						null, 
						context.getResources().getDrawable(R.drawable.gen_arrow_gray), 
						null);
				vh.mTextViewReply.setCompoundDrawablePadding(SystemUtils.dipToPixel(context, 4));
			}else{
				vh.mTextViewReply.setText(R.string.task_summary_modify);
				vh.mTextViewReply.setCompoundDrawablesWithIntrinsicBounds(
						context.getResources().getDrawable(R.drawable.task_comment_edit), 
						null, 
						null, 
						null);
				vh.mTextViewReply.setCompoundDrawablePadding(SystemUtils.dipToPixel(context, 2));
			}
			// One listener serves every row. The tag set next tells onClick which summary was
			// tapped.
			vh.mTextViewReply.setOnClickListener(this);
			vh.mTextViewReply.setTag(summary);
			return convertView;
		}

		@Override
		public void onClick(View v) {
			// Passes the tag as the item and the view id as viewId.
			this.mChildViewClickListener.onChildViewClicked(this, v.getTag(), v.getId(), v);
		}

		/**
		 * Leaves exactly one summary in the list. The single-summary screen uses it for its header
		 * section.
		 */
		public void replaceAllItem(TaskSummary summary){
			this.mListObject.clear();
			this.mListObject.add(summary);
			notifyDataSetChanged();
		}
		
	}
	
}
