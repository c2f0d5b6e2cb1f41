/*
 * Shows one task summary with its comment thread in a single list: a SectionAdapter stacks the
 * summary section above the comment section. Pull-down and load-more both push "/task/finishdet",
 * whose runner posts the summary and task ids and returns the summary, a page of comments and
 * paging data. Adding and deleting comments go through their own events, and onEventRunEnd patches
 * the comment adapter from their results. mSummaId and mReplyId are shared state: the id is
 * refreshed from each loaded summary, and the reply target chosen by a tap is sent with the next
 * comment and then cleared.
 */
package com.garbenor.waiqing.ui.task;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.loopj.android.http.RequestParams;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.LookPhotosActivity;
import com.garbenor.common.pulltorefresh.PullToRefreshPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.http.XHttpException;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.core.http.impl.HttpPageParam;
import com.garbenor.im.ui.simpleimpl.OnChildViewClickListener;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.ui.a.comment.Comment;
import com.garbenor.waiqing.ui.a.comment.CommentAdapter;

import java.util.ArrayList;

import org.json.JSONObject;

public class TaskSummaryLeaderSingleActivity extends BaseCommentActivity<Comment> implements OnChildViewClickListener{

	/**
	 * Read from the "taskid" extra, which lunch never puts, so it is null when the screen is
	 * opened through lunch.
	 */
	protected String mTaskId;
	/**
	 * Sent as the first parameter of all three events. It becomes "0" when the extra is missing
	 * and is replaced by the loaded summary's id after each successful refresh.
	 */
	protected String mSummaId;
	protected TaskSummaryLeaderActivity.TaskSummaryAdapter mTaskSummaryAdapter;
	private boolean mIsShowTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Extras are read before super.onCreate so the fields are already set for any override the
		// base class calls during creation, such as onInitAttribute's use of mIsShowTitle.
		mIsShowTitle = getIntent().getBooleanExtra("showtitle", false);
		mSummaId = getIntent().getStringExtra("summaid");
		mTaskId = getIntent().getStringExtra("taskid");
		super.onCreate(savedInstanceState);
		
		if(!mIsShowTitle){
			setNoResultTextId(R.string.task_summary_no_result);
		}
		
		mEventManager.registerEventRunner("/task/finishdet", new GetSummaryDetailRunner());
		mEventManager.registerEventRunner("/task/addsummacomm", new CommentRunner());
		mEventManager.registerEventRunner("/task/delsummacomm", new CommentDelRunner());
		
		// Without a summary id, "0" is stored so later events still carry a value, and the list
		// shows its empty view with the talk bar hidden.
		if(TextUtils.isEmpty(mSummaId)){
			mSummaId = "0";
			showNoResultView();
			mViewTalk.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.task_activity_summary;
		if(mIsShowTitle){
			ba.mTitleText = getString(R.string.task_summary_whose, getIntent().getStringExtra("name"));
		}
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		SectionAdapter adapter = new SectionAdapter();
		// Added first so the summary sits above the comments in the combined list.
		mTaskSummaryAdapter = new TaskSummaryLeaderActivity.TaskSummaryAdapter(this, this, this, getTaskSummaryAdapterType());
		adapter.addSection(mTaskSummaryAdapter);
		// The comment section is kept in mSetAdapter so that onEventRunEnd can add and remove
		// comments on the same instance the list shows.
		mSetAdapter = onCreateSetAdapter();
		adapter.addSection(mSetAdapter);
		return adapter;
	}
	
	@Override
	public boolean onCheckAdapterEmpty(PullToRefreshPlugin prp) {
		// A loaded summary alone keeps the list from counting as empty, even with no comments.
		if(mTaskSummaryAdapter.getCount() > 0){
			return false;
		}
		return super.onCheckAdapterEmpty(prp);
	}
	
	public String getTaskSummaryAdapterType(){
		return TaskSummaryLeaderActivity.TaskSummaryAdapter.SHOW_REPLY;
	}
	
	@Override
	protected SetBaseAdapter<Comment> onCreateSetAdapter() {
		return new CommentAdapter(this).setBigMode(true);
	}
	
	@Override
	public void onPullDownToRefresh() {
		pushEventRefresh("/task/finishdet", mSummaId, mTaskId);
	}

	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
		// Same event and parameters as a refresh; the runner's addOffset is what separates a next
		// page from a reload.
		pushEventLoad("/task/finishdet", mSummaId, mTaskId);
	}

	@Override
	public void onOneRefreshEventEnd(Event event) {
		super.onOneRefreshEventEnd(event);
		
		if(event.isSuccess()){
			TaskSummaryLeaderActivity.TaskSummary summary = event.findReturnParam(TaskSummaryLeaderActivity.TaskSummary.class);
			// A summary with empty summarize text counts as no result, so the input bar is hidden
			// to block commenting. Otherwise the summary fills its section and the input bar is
			// shown again.
			if(TextUtils.isEmpty(summary.summarize)){
				showNoResultView();
				if(mViewInput.getVisibility() == View.VISIBLE){
					mViewInput.setVisibility(View.GONE);
				}
			}else{
				mTaskSummaryAdapter.replaceAllItem(summary);
				this.mSummaId = summary.getId();
				hideNoResultView();
				if(mViewInput.getVisibility() == View.GONE){
					mViewInput.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	protected void onHandleXHttpException(Event event, XHttpException e) {
		super.onHandleXHttpException(event, e);
		// Only a failed detail load shows this dialog, and its button closes the screen; failed
		// comment events get only the base handling.
		if(event.isEventCode("/task/finishdet")){
			this.showYesNoDialog(getString(R.string.ok), null, e.getMessage(), 0, null, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		}
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if(event.isEventCode("/task/addsummacomm")){
			if(event.isSuccess()){
				// The new comment is appended, the input is reset and mReplyId is cleared so the
				// next message is not sent as a reply.
				Comment comment = event.findReturnParam(Comment.class);
				mSetAdapter.addItem(comment);
				mEdtTalk.setText(null);
				mEdtTalk.setHint(R.string.comment_input_hint);
				this.mReplyId="";
				mInputMethodManager.hideSoftInputFromWindow(mEdtTalk.getWindowToken(), 0);
			}
		}else if(event.isEventCode("/task/delsummacomm")){
			if(event.isSuccess()){
				// Index 1 holds the del_uniqid pushed from the delete dialog. The loop removes
				// only the first comment whose property matches, then stops.
				String comm_id = (String) event.getParamAtIndex(1);
				for(Comment comment : mSetAdapter.getAllItem()){
					if(comm_id.equals(comment.mPropertys.getStringValue("del_uniqid"))){
						mSetAdapter.removeItem(comment);
						break;
					}
				}
			}
		}
	}
	
	@Override
	protected void onSendBtnClicked(String sContent) {
		super.onSendBtnClicked(sContent);
		// mReplyId selects the reply target. It is "" for a plain comment, so the runner omits
		// comm_id. It is "-1" after tapping the summary, and a comment id after tapping that
		// comment's reply button.
		pushEvent("/task/addsummacomm", mSummaId, sContent, mReplyId);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		super.onItemClick(parent, view, position, id);
		
		// Reacts only when the clicked list's tag is a summary and the item is a String path. The
		// photo viewer then opens at that photo with the summary's full pics list.
		Object objTag = parent.getTag();
		Object item;
		if(objTag != null 
				&& objTag instanceof TaskSummaryLeaderActivity.TaskSummary
				&& (item = parent.getItemAtPosition(position)) != null
				&& item instanceof String){
			TaskSummaryLeaderActivity.TaskSummary summary = (TaskSummaryLeaderActivity.TaskSummary) objTag;
			LookPhotosActivity.launch(this, (String) item, (ArrayList<String>) summary.pics);
		}
	}
	
	@Override
    public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvDelete:{
			final Comment comment = (Comment) v.getTag();
			// Only the positive button sends the delete; any other button just closes the dialog.
			showYesNoDialog(R.string.dialog_delete_msg, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which == DialogInterface.BUTTON_POSITIVE){
						pushEvent("/task/delsummacomm", mSummaId, comment.mPropertys.getStringValue("del_uniqid"));
					}
				}
			});
			break;
		}
		case R.id.tvReply:{
			Comment comment = (Comment) v.getTag();
			mEdtTalk.setHint(getString(R.string.reply_hint, comment.uname));
			// Remembers which comment is answered until a send succeeds. Focus is taken before the
			// keyboard is forced open so the keyboard attaches to the input.
			this.mReplyId = comment.getId();
			
			mEdtTalk.requestFocus();
			mInputMethodManager.showSoftInput(mEdtTalk, InputMethodManager.SHOW_FORCED);
			break;
		}
		default:
			super.onClick(v);
			break;
		}
	}
	
	@Override
    public void onChildViewClicked(BaseAdapter adapter, Object item, int viewId, View v) {
		if(item != null && item instanceof TaskSummaryLeaderActivity.TaskSummary){
			TaskSummaryLeaderActivity.TaskSummary summary = (TaskSummaryLeaderActivity.TaskSummary) item;
			mEdtTalk.setHint(getString(R.string.reply_hint, summary.uname));
			// "-1" is non-empty, so CommentRunner sends it as comm_id to mark a reply to the
			// summary itself.
			this.mReplyId = "-1";
			
			mEdtTalk.requestFocus();
			mInputMethodManager.showSoftInput(mEdtTalk, InputMethodManager.SHOW_FORCED);
		}
    }
	
	public static void lunch(Activity activity, String summaId,
			boolean showTitle, String uname){
		Intent it = new Intent(activity, TaskSummaryLeaderSingleActivity.class);
		it.putExtra("summaid", summaId);
		it.putExtra("showtitle", showTitle);
		it.putExtra("name", uname);
		activity.startActivity(it);
	}
	
	public static class CommentRunner extends XHttpRunner{

		@Override
		public void onEventRun(Event event) throws Exception {
			// Parameter indices follow the order of the pushEvent call in onSendBtnClicked:
			// summary id, text, reply id.
			String summa_id = (String) event.getParamAtIndex(0);
			String content = (String) event.getParamAtIndex(1);
			String comm_id = (String) event.getParamAtIndex(2);
			
			RequestParams params = new RequestParams();
			params.add("summa_id", summa_id);
			params.add("content", content);
			if(!TextUtils.isEmpty(comm_id)){
				params.add("comm_id", comm_id);
			}
			
			JSONObject jo = doPost(event, "/task/addsummacomm", params);
			event.addReturnParam(JsonParseUtils.buildObject(Comment.class, jo));
			
			event.setSuccess(true);
		}
		
	}
	
	public static class CommentDelRunner extends XHttpRunner{

		@Override
		public void onEventRun(Event event) throws Exception {
			String summa_id = (String) event.getParamAtIndex(0);
			String comm_id = (String) event.getParamAtIndex(1);
			
			RequestParams params = new RequestParams();
			params.add("summa_id", summa_id);
			// The comment is identified by its del_uniqid property, not by its regular id.
			params.add("del_uniqid", comm_id);
			
			doPost(event, "/task/delsummacomm", params);
			event.setSuccess(true);
		}
		
	}
	
	public static class GetSummaryDetailRunner extends XHttpRunner{

		@Override
		public void onEventRun(Event event) throws Exception {
			String id = (String) event.getParamAtIndex(0);
			String task_id = (String) event.getParamAtIndex(1);
			
			RequestParams params = new RequestParams();
			params.add("id", id);
			params.add("task_id", task_id);
			// Adds the paging offset carried by the event, so refresh and load-more request
			// different pages.
			addOffset(params, event);
			
			JSONObject jsonObject = doPost(event, "/task/finishdet", params);
			// Return values are added in this order: summary, comment list, page data. The
			// activity fetches the summary with findReturnParam by its class.
			event.addReturnParam(JsonParseUtils.buildObject(TaskSummaryLeaderActivity.TaskSummary.class, jsonObject));
			event.addReturnParam(JsonParseUtils.parseArrays(jsonObject, "list", Comment.class));
			event.addReturnParam(new HttpPageParam(jsonObject));
			
			event.setSuccess(true);
		}
		
	}
	
}
