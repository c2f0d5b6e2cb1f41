/*
 * Shows one task's details from a TaskDetail passed in the intent extra "detail". It builds
 * read-only rows for the client, the description, the end time, a leaders grid and a workers grid.
 * When the local user is not among the task's users, it also adds a progress section. There,
 * TabAdapter's three tabs (not seen, to be completed, completed) choose which user list
 * TaskProgressAdapter shows. Pull-down refresh re-fetches through GetRunner, and onUpdateBaseItem
 * then pushes the new data into those adapters. Leads also get delete and modify buttons, and
 * reminder or chat clicks on progress rows come back through onChildViewClicked.
 */
package com.garbenor.waiqing.ui.task;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.garbenor.adapter.GridAdapterWrapper;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.core.http.impl.SimpleDeleteRunner;
import com.garbenor.im.IMKernel;
import com.garbenor.im.ui.ActivityType;
import com.garbenor.im.ui.simpleimpl.OnChildViewClickListener;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.activity.fun.DetailActivity;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.ui.a.fieldsitem.BlankFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.DividerFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.multiline.MultiLineEditFieldsItem;
import com.garbenor.waiqing.ui.a.tab.SimpleTabAdapter;
import com.garbenor.waiqing.ui.a.tab.Tab2UIProvider;
import com.garbenor.waiqing.ui.clientmanage.ClientFieldsItem;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

public class TaskDetailActivity extends DetailActivity{
	/**
	 * Taken from the intent's detail in onCreate; it is the key for refresh requests and for
	 * reminders.
	 */
	private String mId;
	/**
	 * Replaced by every TaskDetail that reaches onUpdateBaseItem, so click handlers always see the
	 * latest data.
	 */
	private TaskDetail mDetail;
	
	/**
	 * Inside the tab group this is the summary tab's label; otherwise it is a TextView attached to
	 * no layout, so text set on it shows nothing.
	 */
	private TextView mTextView;
	
	private TabAdapter mTabAdapter;
	
	/**
	 * Both grid adapters are created only in the field items' onBuildDetailItems and stay null
	 * until then.
	 */
	private TaskFillActivity.WorkersAdapter mWorkersAdapter;
	private TaskFillActivity.WorkersAdapter mLeadersAdapter;
	
	private TaskProgressAdapter mTaskProgressAdapter;
	
	/**
	 * Adds to Task the user lists filled from the JSON keys named in each JsonAnnotation, plus the
	 * lead flags and the summary id.
	 */
	public static class TaskDetail extends Task{
		private static final long serialVersionUID = 1L;

		public TaskDetail(String id) {
			super(id);
		}
		
		/**
		 * Scans only taskUsers, not leadUser, comparing each id with the local user's id; an empty
		 * list gives false.
		 */
		public boolean isAssignToMe(){
			String userid = IMKernel.getLocalUser();
			for(BaseUser user : taskUsers){
				if(user.getId().equals(userid)){
					return true;
				}
			}
			return false;
		}
		
		@JsonAnnotation(jsonKey="lead_user",listItem=BaseUser.class)
		List<BaseUser> leadUser = new ArrayList<BaseUser>();
		@JsonAnnotation(jsonKey="task_user",listItem=BaseUser.class)
		List<BaseUser> taskUsers = new ArrayList<BaseUser>();
		
		@JsonAnnotation(jsonKey="no_view",listItem=BaseUser.class)
		List<BaseUser> noViewUsers = new ArrayList<BaseUser>();
		@JsonAnnotation(jsonKey="will",listItem=BaseUser.class)
		List<BaseUser> willUsers = new ArrayList<BaseUser>();
		@JsonAnnotation(jsonKey="finish",listItem=BaseUser.class)
		List<BaseUser> finishUsers = new ArrayList<BaseUser>();
		
		/**
		 * is_lead decides whether the delete and modify buttons are added and whether progress
		 * rows show remind and chat.
		 */
		public boolean is_lead;
		public boolean is_sub_lead;
		
		/**
		 * Empty when no summary exists yet; TaskDetailTabActivity uses this to choose the summary
		 * screen.
		 */
		public String summa_id;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Starts in the hidden first-load state; the delayed runnable at the end of onCreate
		// clears it.
		setIsHideViewFirstLoad(true);
        boolean isNew = false;
		// With no "detail" extra, a detail with a random UUID lets setup proceed, and the activity
		// finishes after super.onCreate; the rest of onCreate still runs on that object.
		if((mDetail = (TaskDetail)getIntent().getSerializableExtra("detail")) == null){
        	mDetail = new TaskDetail(UUID.randomUUID().toString());
        	isNew = true;
        }
        // No refresh on create, because the intent already carries the data.
        setIsCreateRefresh(false);
        mId = mDetail.getId();
		
		// mDetail and mId are assigned before this call, so the field builders, which read
		// mDetail, see it if they run during it.
		super.onCreate(savedInstanceState);
		
		if(isNew){
			finish();
		}
		
		// Only task leads get the delete and modify buttons.
		if(mDetail.is_lead){
			mTabButtonAdapter.addItem(R.string.delete, R.drawable.tab2_btn_del, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(mDetail != null){
							showYesNoDialog(R.string.dialog_delete_msg, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch(which){
									case DialogInterface.BUTTON_POSITIVE:
										// The runner for "/task/del" is registered later in
										// onCreate, before any click can fire this.
										pushEventSuccessFinish("/task/del", R.string.toast_delete_success, mDetail.getId());
										break;
									}
								}
							});
						}
					}
				});
			
			mTabButtonAdapter.addItem(R.string.modify, R.drawable.tab_btn_edit, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					launchFillActivity();
				}
			});
		}
		
		// "/hold/task/det" serves pull-down refresh, "/task/del" the delete button and
		// "/task/notice" the remind dialog.
		mEventManager.registerEventRunner("/hold/task/det", new GetRunner());
		mEventManager.registerEventRunner("/task/del", new SimpleDeleteRunner("/task/del"));
		mEventManager.registerEventRunner("/task/notice", new TaskNotifyRunner());
		
		// The parent is the tab group; child 1 of its viewTab is the summary tab, whose label gets
		// the finished count.
		if(getParent() == null){
			mTextView = new TextView(this);
		}else{
			LinearLayout linearLayout = (LinearLayout)getParent().findViewById(R.id.viewTab);
			mTextView = (TextView)linearLayout.getChildAt(1).findViewById(R.id.tv);
		}
		// Binding the intent's detail here takes the place of a first network load, since create
		// refresh is off.
		updateBaseItem(mDetail);
		// leave the first-load state shortly after the detail has been bound
		postDelayed(new Runnable() {
			@Override
			public void run() {
				setIsHideViewFirstLoad(false);
				mPullToRefreshPlugin.onFirstLoadSuccess();
			}
		}, 10);
	}
	
	@Override
	public void onPullDownToRefresh() {
		// The runner registered for this code posts the id and returns a freshly parsed
		// TaskDetail.
		pushEventRefresh("/hold/task/det", mId);
	}
	
	@Override
	public ItemUIType onGetItemUIType() {
		return ItemUIType.DetailVersion2;
	}

	@Override
	public void onAddFieldsItem() {
		setUseCustomFields();

		super.onAddFieldsItem();
		
		new ClientFieldsItem().setCanEmpty(true).addToBuild(this);
		new MultiLineEditFieldsItem("content",R.string.task_describe).setSimpleValuesDataContextCreator().addToBuild(this);
		// Uses the fill screen's end-time creator, so both screens present the date the same way.
		new SimpleFieldsItem("end_time",R.string.task_last_date).setValuesDataContextCreator(TaskFillActivity.buildEndTimeValuesDataContextCreator()).addToBuild(this);
		// Contributes nothing to fill screens; on detail it adds a spacer row, then a grid of the
		// task's leaders.
		new FieldsItem("user") {
			
			@Override
			public void onBuildFillItem(FillActivity a, InfoItemAdapter ada) {
			}
			
			@Override
			protected void onBuildDetailItems(DetailActivity a, List<InfoItemAdapter.InfoItem> outItems) {
				new BlankFieldsItem().buildDetailItems(a, getInfoItemAdapter());
				GridAdapterWrapper gaw = new GridAdapterWrapper(mLeadersAdapter = new TaskFillActivity.WorkersAdapter(), 5);
				// Read-only grid: no add cell, and item clicks go to the activity.
				mLeadersAdapter.setIsAdd(false);
				gaw.setOnGridItemClickListener(a);
				a.addAdapterToSection(new WorkerGroupAdapter(a, gaw,false,getName()));
			}
		}.setName(R.string.task_people_zhipai).addToBuild(this);
		// Grid of the assigned workers, built the same way as the leaders grid but without the
		// spacer.
		new FieldsItem("uid") {
			
			@Override
			public void onBuildFillItem(FillActivity a, InfoItemAdapter ada) {
			}
			
			@Override
			protected void onBuildDetailItems(DetailActivity a, List<InfoItemAdapter.InfoItem> outItems) {
				GridAdapterWrapper gaw = new GridAdapterWrapper(mWorkersAdapter = new TaskFillActivity.WorkersAdapter(), 5);
				mWorkersAdapter.setIsAdd(false);
				gaw.setOnGridItemClickListener(a);
				a.addAdapterToSection(new WorkerGroupAdapter(a, gaw,false,getName()));
			}
		}.setName(R.string.task_worker).addToBuild(this);
		// Added at the bottom; when the local user is assigned, no progress section is built and
		// mTabAdapter and mTaskProgressAdapter stay null.
		new FieldsItem("execute_info") {
			
			@Override
			public void onBuildFillItem(FillActivity a, InfoItemAdapter ada) {
			}
			
			@Override
			protected void onBuildDetailItems(DetailActivity a, List<InfoItemAdapter.InfoItem> outItems) {
				if(!mDetail.isAssignToMe()){
					new DividerFieldsItem(getId()+"_progress").setName(R.string.task_progress).buildDetailItems(a, getInfoItemAdapter());
					a.addAdapterToSection(mTabAdapter = new TabAdapter(a));
					mTaskProgressAdapter = new TaskProgressAdapter(a,mDetail.is_lead);
					a.addAdapterToSection(mTaskProgressAdapter);
				}
			}
		}.addToBuildBottom(this);
	}
	
	@Override
	protected void onUpdateBaseItem(BaseItem item) {
		super.onUpdateBaseItem(item);
		
		if(item instanceof TaskDetail){
			TaskDetail td = (TaskDetail)item;
			mDetail = td;
			// Relies on the field items having been built, which is where these two adapters are
			// assigned.
			mWorkersAdapter.replaceAll(mDetail.taskUsers);
			mLeadersAdapter.replaceAll(mDetail.leadUser);
			// Returns under the same condition that skipped building the tab and progress
			// adapters, so those null fields are never touched.
			if(mDetail.isAssignToMe()){
				return;
			}
			mTabAdapter.setValue(td);
			// The finished count goes on the summary label only for multi-person tasks; an empty
			// person_num or "1" leaves the label as it was.
			if(!TextUtils.isEmpty(td.person_num) && !"1".equals(td.person_num)){
				mTextView.setText(getString(R.string.task_summary_num,td.finish_num));
			}
		}
	}

	/**
	 * Expects its parameters in the order task id, then user id, matching pushEvent in
	 * onChildViewClicked; success is set only after doPost returns without throwing.
	 */
	private static class TaskNotifyRunner extends XHttpRunner{
		
		@Override
		public void onEventRun(Event event) throws Exception {
			final String task_id = (String)event.getParamAtIndex(0);
			final String uid = (String)event.getParamAtIndex(1);
			RequestParams rp = new RequestParams();
			rp.add("task_id", task_id);
			rp.add("uid", uid);
			doPost(event, "/task/notice", rp);
			event.setSuccess(true);
		}
	}
	
	/**
	 * Package-visible so TaskDetailTabActivity can register the same runner. Parameter 0 is the
	 * task id; an optional Boolean becomes is_view, with true passed as WUtils' second argument,
	 * and view_sub_lead is always "1".
	 */
	static class GetRunner extends XHttpRunner{
		
		@Override
		public void onEventRun(Event event) throws Exception {
			String id = (String)event.getParamAtIndex(0);
			Boolean isview = event.findParam(Boolean.class);
			RequestParams rp = new RequestParams();
			rp.add("id", id);
			rp.add("is_view",WUtils.booleanToHttpValue(isview, true));
			rp.add("view_sub_lead","1");
			JSONObject jsonObject = doPost(event, "/hold/task/det", rp);
			// The requested id is written into the response before parsing, so the built
			// TaskDetail carries that id.
			jsonObject.put("id", id);
			TaskDetail detail = JsonParseUtils.buildObject(TaskDetail.class, jsonObject);
			event.addReturnParam(detail);
			event.setSuccess(true);
		}
	}

	/**
	 * Remind and chat taps from TaskProgressAdapter rows arrive here with the row's BaseUser as
	 * the tag and the button's view id.
	 */
	@Override
	public void onChildViewClicked(BaseAdapter adapter, Object tag,
			int viewId, View view) {
		super.onChildViewClicked(adapter, tag, viewId, view);
		
		if(tag != null){
			if(tag instanceof BaseUser){
				final BaseUser user = (BaseUser)tag;
				if(viewId == R.id.tvRemind){
					showYesNoDialog(R.string.yes, R.string.no, R.string.task_dialog_remind_msg, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch(which){
								case DialogInterface.BUTTON_POSITIVE:
									// This is the only case, so no break is needed.
									pushEvent("/task/notice", mId,user.getId());
							}
						}
					});
				}else if(viewId == R.id.tvChat){
					// Opens a chat of type 1 with the tapped user.
					ActivityType.launchChatActivity(this, 1, user.getId(), user.getName());
				}
			}
		}
	}

	/**
	 * Tab indices 0, 1 and 2 map to state codes 1, 2 and 3 and to the noView, will and finish
	 * lists. It holds no rows; replaceAll forwards to the enclosing activity's
	 * mTaskProgressAdapter.
	 */
	protected class TabAdapter extends SimpleTabAdapter{

		public TabAdapter(BaseActivity activity) {
			super(activity, R.layout.common_tab2_container);
			setTabUIProvider(new Tab2UIProvider());
			addTab(R.string.task_not_see_num);
			addTab(R.string.task_tobe_completed_num);
			addTab(R.string.task_completed_num);
			initTab();
		}
		
		public TaskDetail mTaskDetail;
		
		/**
		 * For a one-person task the tabs are hidden and the first non-empty list is shown; for
		 * example, no non-viewers and one pending user gives state 2. Otherwise the counts are
		 * refreshed and the current tab reloaded, or tab 0 is chosen when none is selected yet
		 * (-1).
		 */
		public void setValue(TaskDetail td){
			mTaskDetail = td;
			if(td != null){
				if("1".equals(td.person_num)){
					setIsShow(false);
					if(mTaskDetail.noViewUsers.size() > 0){
						replaceAll(mTaskDetail.noViewUsers,1);
					}else if(mTaskDetail.willUsers.size() > 0 ){
						replaceAll(mTaskDetail.willUsers,2);
					}else{
						replaceAll(mTaskDetail.finishUsers,3);
					}
				}else{
					setIsShow(true);
					updateTabNumber();
					if(mCurrentTab == -1){
						changeTab(0);
					}else{
						if(mCurrentTab == 0){
							replaceAll(mTaskDetail.noViewUsers,1);
						}else if(mCurrentTab == 1){
							replaceAll(mTaskDetail.willUsers,2);
						}else if(mCurrentTab == 2){
							replaceAll(mTaskDetail.finishUsers,3);
						}
					}
				}
			}
		}
		
		/**
		 * Each tab label is formatted with its list's size, for example 2 not seen, 3 to be
		 * completed and 1 completed.
		 */
		public void updateTabNumber(){
			Context context = XApplication.getApplication();
			setText(0, context.getString(R.string.task_not_see_num , mTaskDetail.noViewUsers.size()));
			setText(1, context.getString(R.string.task_tobe_completed_num, mTaskDetail.willUsers.size()));
			setText(2, context.getString(R.string.task_completed_num, mTaskDetail.finishUsers.size()));
		}
		
		@Override
		protected void onTabChanged(int index) {
			super.onTabChanged(index);
			if(mTaskDetail != null){
				if(index == 0){
					replaceAll(mTaskDetail.noViewUsers,1);
				}else if(index == 1){
					replaceAll(mTaskDetail.willUsers,2);
				}else{
					replaceAll(mTaskDetail.finishUsers,3);
				}
			}
		}
		
		public void replaceAll(Collection<BaseUser> list,int type){
			if(mTaskProgressAdapter != null){
				mTaskProgressAdapter.replaceAll(list, type);
			}
		}
	}
	
	/**
	 * Each row shows one user, formatted by the state code from the last replaceAll: 1 not seen, 2
	 * not finished, any other value finished. Remind and chat appear only in states 1 and 2 and
	 * only when the viewer is a lead.
	 */
	protected static class TaskProgressAdapter extends SetBaseAdapter<BaseUser> implements View.OnClickListener{
		private OnChildViewClickListener mChildViewClickListener;
		private int mStates;
		private boolean mIsLeader;
		
		public TaskProgressAdapter(OnChildViewClickListener listener, boolean isLeader){
			mChildViewClickListener = listener;
			mIsLeader = isLeader;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse their ViewHolder; new rows get its fields injected by the
			// idString names.
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.task_completed_state_item);
				holder = new ViewHolder();
				FinalActivity.initInjectedView(holder, convertView);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			final BaseUser user = (BaseUser)getItem(position);
			if(mStates == 1){// mTaskDetail.noViewUsers
				SpannableStringBuilder builder = new SpannableStringBuilder();
				builder.append(user.getName()).append("\n");
				// The status span starts after the newline, so only the second line is gray and at
				// 80% size.
				int start = builder.length();
				builder.append(WUtils.getString(R.string.task_item_not_see));
                builder.setSpan(WUtils.buildForegroundColorSpan(R.color.gray),start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new RelativeSizeSpan(0.8f),start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.mTextViewName.setText(builder);
				
				holder.mTextViewRemind.setVisibility(View.VISIBLE);
				holder.mTextViewChat.setVisibility(View.VISIBLE);
				
				// Listeners and tags are set on every bind, because a recycled row may still carry
				// another user.
				holder.mTextViewRemind.setOnClickListener(this);
				holder.mTextViewChat.setOnClickListener(this);

				holder.mTextViewRemind.setTag(user);
				holder.mTextViewChat.setTag(user);
				
			}else if(mStates == 2){//mTaskDetail.willUsers
				SpannableStringBuilder builder = new SpannableStringBuilder();
				builder.append(user.getName()).append("\n");
				int start = builder.length();
				builder.append(WUtils.getString(R.string.task_item_not_finish));
                builder.setSpan(WUtils.buildForegroundColorSpan(R.color.gray),start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new RelativeSizeSpan(0.8f),start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.mTextViewName.setText(builder);
			
                holder.mTextViewRemind.setVisibility(View.VISIBLE);
				holder.mTextViewChat.setVisibility(View.VISIBLE);
				
				holder.mTextViewRemind.setOnClickListener(this);
				holder.mTextViewChat.setOnClickListener(this);

				holder.mTextViewRemind.setTag(user);
				holder.mTextViewChat.setTag(user);
				
			}else{//mTaskDetail.finishUsers
				holder.mTextViewName.setText(parent.getContext().getString(R.string.task_item_finish, user.getName()));
				
				// Finished rows hide both buttons; any tag left from an earlier binding stays but
				// cannot be tapped.
				holder.mTextViewRemind.setVisibility(View.GONE);
				holder.mTextViewChat.setVisibility(View.GONE);
			}
			
			// Non-leads never see the buttons, whatever the state.
			if(!mIsLeader){
				holder.mTextViewRemind.setVisibility(View.GONE);
				holder.mTextViewChat.setVisibility(View.GONE);
			}
			
			return convertView;
		}

		public <T extends BaseUser> void replaceAll(Collection<T> collection,int states) {
			// The state is stored before the list is replaced, so rows drawn for the new list use
			// the new state.
			mStates = states;
			replaceAll(collection);
		}

		@Override
		public void onClick(View v) {
			// Passes the view's id and its BaseUser tag, which lets the activity tell tvRemind
			// from tvChat.
			mChildViewClickListener.onChildViewClicked(this, v.getTag(), v.getId(), v);
		}
	}
	
	protected static class ViewHolder {
		@ViewInject(idString="tvName")
		public TextView mTextViewName;
		@ViewInject(idString="tvRemind")
		public TextView mTextViewRemind;
		@ViewInject(idString="tvChat")
		public TextView mTextViewChat;
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		// The toast shows only when the notice request completed without an exception.
		if(event.isEventCode("/task/notice") && event.isSuccess()){
			mToastManager.show(R.string.task_remind_success);
		}
	}

}
