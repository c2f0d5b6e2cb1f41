/*
 * Hosts a task's screens as two title tabs in a view pager, keyed by the "id" intent extra. It
 * fetches the task through TaskDetailActivity's GetRunner, then rebuilds both tabs from the
 * result. The detail tab always opens TaskDetailActivity with the parsed detail. The summary tab
 * opens the summary fill, detail or list screen, depending on assignment, lead flag, person count
 * and summary id. It also listens for "/hold/task/add" and rebuilds when this same task is saved
 * elsewhere.
 */
package com.garbenor.waiqing.ui.task;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.waiqing.activity.TitleTabViewPagerActivityGroup;

import java.util.HashMap;

public class TaskDetailTabActivity extends TitleTabViewPagerActivityGroup{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// finish() does not return by itself, so leave onCreate right after it.
		if(TextUtils.isEmpty(getIntent().getStringExtra("id"))){
			finish();
			return;
		}
		// Title labels shown before the load; they are removed when the result arrives.
		addTabWidget(getString(R.string.task_detail));
		addTabWidget(getString(R.string.task_summary));
		findViewById(R.id.ivIndicator).setVisibility(View.GONE);
		// Registered on the shared manager, because the fetch is pushed from this group rather
		// than from a child.
		AndroidEventManager.getInstance().registerEventRunner("/hold/task/det", new TaskDetailActivity.GetRunner());
		// Paired with the removal in onDestroy.
		AndroidEventManager.getInstance().addEventListener("/hold/task/add", this);
		requestGetDetail();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AndroidEventManager.getInstance().removeEventListener("/hold/task/add", this);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mActivityLayoutId = R.layout.activity_viewpager_titletab;
	}

	protected void requestGetDetail(){
		showXProgressDialog();
		AndroidEventManager.getInstance().pushEventEx("/hold/task/det", this, getIntent().getStringExtra("id"));
	}
	
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		requestGetDetail();
		completeRefresh();
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		if(event.isEventCode("/hold/task/det")){
			onRefreshEventEnd(event);
			if(event.isSuccess()){
				// Old intents, titles, tab views and child activities are cleared first, so
				// initTab adds exactly two tabs each time.
				mIntents.clear();
				mTitles.clear();
				mTabWidget.removeAllViews();
				getLocalActivityManager().removeAllActivities();
				// The indicator stays hidden until real tabs exist.
				findViewById(R.id.ivIndicator).setVisibility(View.VISIBLE);
				TaskDetailActivity.TaskDetail detail = event.findReturnParam(TaskDetailActivity.TaskDetail.class);
				initTab(detail);
			}
		}else if(event.isEventCode("/hold/task/add") && event.isSuccess()){
			HashMap<?, ?> param = event.findParam(HashMap.class);
			// A non-empty "id" in the request map marks an edit of an existing task; only an edit
			// of this task rebuilds the tabs.
			if(!TextUtils.isEmpty((String)param.get("id"))){
				TaskDetailActivity.TaskDetail detail = event.findReturnParam(TaskDetailActivity.TaskDetail.class);
				if(detail.getId().equals(getIntent().getStringExtra("id"))){
					mIntents.clear();
					mTitles.clear();
					mTabWidget.removeAllViews();
					mViewPager.setAdapter(null);
					getLocalActivityManager().removeAllActivities();
					initTab(detail);
				}
			}
		}
	}
	
	public static void launchActivity(Activity activity,String taskId,int current){
		Intent intent = new Intent(activity, TaskDetailTabActivity.class);
		// The "id" extra is required; onCreate finishes at once without it.
		intent.putExtra("id", taskId);
		intent.putExtra("page", current);
		activity.startActivity(intent);
	}

	private void initTab(TaskDetailActivity.TaskDetail detail){
		if(detail != null){
			Intent intentDetail = new Intent(this, TaskDetailActivity.class);
			intentDetail.putExtra("detail", detail);
			addTab(getString(R.string.task_detail), intentDetail);
	
			Intent intent = null;
			boolean isAssignToMe = detail.isAssignToMe();
			// Assigned users without a summary get the fill screen. Otherwise assigned non-leads
			// get the summary detail. Everyone else gets the summary detail when a one-person task
			// has a summary, and the summary list in all other cases.
			if(TextUtils.isEmpty(detail.summa_id) && isAssignToMe){
				intent = new Intent(this, TaskSummaryFillActivity.class);
				intent.putExtra("taskid", detail.getId());
			}
			if(intent == null){
				if(isAssignToMe && !detail.is_lead){
					if(TextUtils.isEmpty(detail.summa_id)){
						intent = new Intent(this,TaskSummaryFillActivity.class);
						intent.putExtra("taskid", detail.getId());
					}else{
						intent = new Intent(this,TaskSummaryDetailActivity.class);
						intent.putExtra("taskid", detail.getId());
						intent.putExtra("summaid", detail.summa_id);
					}
				}else{
					if("1".equals(detail.person_num)){
						if(TextUtils.isEmpty(detail.summa_id)){
							intent = new Intent(this,TaskSummaryListActivity.class);
						}else{
							intent = new Intent(this,TaskSummaryDetailActivity.class);
							intent.putExtra("summaid", detail.summa_id);
							intent.putExtra("taskid", detail.getId());
						}
					}else{
						intent = new Intent(this,TaskSummaryListActivity.class);
					}
				}
			}
			addTab(getString(R.string.task_summary), intent);
			initViewPager();
		}
	}

	@Override
	public boolean isDirectLoad() {
		// Returns false to the base class's isDirectLoad check.
		return false;
	}
}
