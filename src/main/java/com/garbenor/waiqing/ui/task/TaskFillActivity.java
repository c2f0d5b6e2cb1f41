/*
 * Builds the task form: an optional client row, a multi-line description, a date picker for the
 * end time and two people fields. The users chosen for each people field are also shown in a
 * five-column grid, linked to its field through mMapAdapterToId. Picking in the organisation
 * screen, or tapping a person's cell, replaces the field's data context, and onSetDataContext
 * copies its users into the matching grid. Adding and changing both post the form's values to the
 * same path through AddRunner; a change also sends the task id.
 */
package com.garbenor.waiqing.ui.task;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.adapter.GridAdapterWrapper;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.activity.fun.DetailActivity;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.addressbooks.OrgActivity;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.ui.a.fieldsitem.ChooseTimeInfoItemLaunchProvider;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.TimeValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.ValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.dataconvert.UserAndDeptFillDataContextToHttpProvider;
import com.garbenor.waiqing.ui.a.fieldsitem.multiline.MultiLineEditFieldsItem;
import com.garbenor.waiqing.ui.clientmanage.ClientFieldsItem;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Makes a task, or changes one (its TaskDetail as "data"): its client, description and last day,
 * who leads it (指派人, "lead_uid") and who does it (执行人, "uid"), the people chosen from the
 * organisation (OrgActivity) into grids (the last cell adds, a person's cell takes them off).
 * Posted to /hold/task/add (with the task's id when changed), which answers the task's detail
 * (TaskDetailTabActivity shows a changed task again).
 */
public class TaskFillActivity extends FillActivity implements GridAdapterWrapper.OnGridItemClickListener {

	/**
	 * Each grid adapter maps to the field id it shows ("lead_uid" or "uid"). Entries are added
	 * while the people fields are built, and are read when a data context is set or a cell is
	 * clicked.
	 */
	private final Map<WorkersAdapter, String> mMapAdapterToId = new HashMap<WorkersAdapter, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Drafts are not read for this screen; the flag is set before super.onCreate runs.
		mReadDraft = false;
		super.onCreate(savedInstanceState);
		// Both pushAddEvent and pushModifyEvent push this one path.
		mEventManager.registerEventRunner("/hold/task/add", new AddRunner());
	}

	/**
	 * The task's last day (end_time, seconds) as a date.
	 */
	public static ValuesDataContextCreator buildEndTimeValuesDataContextCreator() {
		return new TimeValuesDataContextCreator("end_time").setDateFormat(DateFormatUtils.getBarsYMd());
	}

	@Override
	protected void onAddFieldsItem() {
		// Called before super.onAddFieldsItem, so it is in effect while the base fields are added.
		setUseCustomFields();
		super.onAddFieldsItem();
		new ClientFieldsItem().setCanEmpty(true).addToBuild(this);
		new MultiLineEditFieldsItem("content", R.string.task_describe).setSimpleValuesDataContextCreator().addToBuild(this);
		new SimpleFieldsItem("end_time", R.string.task_last_date)
				.setValuesDataContextCreator(buildEndTimeValuesDataContextCreator())
				.setLaunchProvider(new ChooseTimeInfoItemLaunchProvider(DateFormatUtils.getBarsYMd(), false))
				.addToBuild(this);
		new PeopleFieldsItem("lead_uid").setName(R.string.task_people_zhipai).addToBuild(this);
		new PeopleFieldsItem("uid").setName(R.string.task_worker).addToBuild(this);
	}

	/**
	 * A task being changed: its leaders and assignees go into their grids.
	 */
	@Override
	protected void onSetDraftOrModifyData(Serializable data) {
		super.onSetDraftOrModifyData(data);
		if (data instanceof TaskDetailActivity.TaskDetail) {
			TaskDetailActivity.TaskDetail detail = (TaskDetailActivity.TaskDetail) data;
			setDataContextUpdateUI("lead_uid", buildPeople(detail.leadUser));
			setDataContextUpdateUI("uid", buildPeople(detail.taskUsers));
		}
	}

	/**
	 * Joins the user ids with commas as the field's value and keeps a copy of the list as its
	 * items. For example, ids 3 and 7 give "3,7"; an empty list gives an empty value. users must
	 * not be null.
	 */
	static DataContext buildPeople(List<BaseUser> users) {
		StringBuilder ids = new StringBuilder();
		for (BaseUser u : users) {
			ids.append(ids.length() > 0 ? "," : "").append(u.getId());
		}
		DataContext dc = new DataContext(ids.toString());
		// The list is copied, so later changes to the caller's list do not reach this data
		// context.
		List<BaseUser> list = new ArrayList<BaseUser>(users);
		dc.setItem(list);
		return dc;
	}

	@Override
	public void onSetDataContext(String id, DataContext dc) {
		super.onSetDataContext(id, dc);
		for (Map.Entry<WorkersAdapter, String> e : mMapAdapterToId.entrySet()) {
			if (e.getValue().equals(id)) {
				// A null data context, or one without users, empties the grid instead of leaving
				// the old people in it.
				List<BaseUser> users = dc == null ? null : dc.getItems(BaseUser.class);
				e.getKey().replaceAll(users == null ? new ArrayList<BaseUser>() : users);
			}
		}
	}

	@Override
	public void onGridItemClicked(GridAdapterWrapper adapter, View view, int position) {
		// Only WorkersAdapter instances are wrapped in this class, so the cast holds for grids
		// built by PeopleFieldsItem.
		WorkersAdapter workers = (WorkersAdapter) adapter.getWrappedAdapter();
		String id = mMapAdapterToId.get(workers);
		Object item = workers.getItem(position);
		// A person's cell rebuilds the field without that user; remove drops only the first equal
		// entry.
		if (item instanceof BaseUser) {
			List<BaseUser> users = new ArrayList<BaseUser>(workers.getAllItem());
			users.remove(item);
			setDataContextUpdateUI(id, buildPeople(users));
		} else if (id != null) {
			requestLaunchInfoItem(id, view);
		}
	}

	@Override
	protected void pushAddEvent() {
		pushEventSuccessFinish("/hold/task/add", R.string.sumbit_success, buildHttpValuesByFillProvider());
	}

	@Override
	protected void pushModifyEvent() {
		HashMap<String, String> values = buildHttpValuesByFillProvider();
		// getModifyDataOrDraft must be a TaskDetail here; any other type fails the cast.
		values.put("id", ((TaskDetailActivity.TaskDetail) getModifyDataOrDraft()).getId());
		pushEventSuccessFinish("/hold/task/add", R.string.toast_modify_success, values);
	}

	/**
	 * A group of the task's people: chosen from the organisation, shown in a grid of five.
	 */
	private class PeopleFieldsItem extends FieldsItem {

		PeopleFieldsItem(String id) {
			super(id);
		}

		@Override
		public void onBuildFillItem(FillActivity a, InfoItemAdapter ada) {
			Bundle b = new Bundle();
			// OrgActivity is opened in choosing mode, and more than one person may be picked.
			b.putBoolean("choose", true);
			b.putBoolean("multichoose", true);
			new FillItemBuilder(InfoItemAdapter.InfoItem.build(getId(), getName()), new FillInfoBuilder()
					.launchProvider(new LaunchActivityInfoItemLaunchProvider(OrgActivity.class).setBundle(b))
					.httpProvider(new UserAndDeptFillDataContextToHttpProvider(getId(), "")))
					.build(a);
			// A new grid is made each time the item is built and registered under this field's id.
			// It has five columns, and its clicks go to the activity.
			WorkersAdapter workers = new WorkersAdapter();
			mMapAdapterToId.put(workers, getId());
			GridAdapterWrapper gaw = new GridAdapterWrapper(workers, 5);
			gaw.setOnGridItemClickListener(TaskFillActivity.this);
			a.addAdapterToSection(new WorkerGroupAdapter(a, gaw, true, getName()));
		}

		@Override
		protected void onBuildDetailItems(DetailActivity a, List<InfoItemAdapter.InfoItem> outItems) {
		}
	}

	/**
	 * The people of a task in grid cells (avatar and name), with a last cell to add people unless
	 * setIsAdd(false).
	 */
	public static class WorkersAdapter extends SetBaseAdapter<BaseUser> {

		private boolean mIsAdd = true;

		public void setIsAdd(boolean isAdd) {
			mIsAdd = isAdd;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// The add cell counts as one extra position: for example, 3 people give 4 cells, or 3
			// after setIsAdd(false).
			return super.getCount() + (mIsAdd ? 1 : 0);
		}

		@Override
		public Object getItem(int position) {
			// Positions past the list, which means the add cell, return null; getView and
			// onGridItemClicked use that to tell it apart.
			return position < mListObject.size() ? mListObject.get(position) : null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new cell is built on every call; convertView is not reused.
			LinearLayout cell = new LinearLayout(parent.getContext());
			cell.setOrientation(LinearLayout.VERTICAL);
			cell.setGravity(Gravity.CENTER_HORIZONTAL);
			cell.setPadding(0, WUtils.dipToPixel(8), 0, WUtils.dipToPixel(8));
			ImageView iv = new ImageView(parent.getContext());
			int size = WUtils.dipToPixel(40);
			cell.addView(iv, new LinearLayout.LayoutParams(size, size));
			TextView tv = new TextView(parent.getContext());
			tv.setSingleLine();
			tv.setGravity(Gravity.CENTER);
			cell.addView(tv);
			Object item = getItem(position);
			if (item instanceof BaseUser) {
				BaseUser user = (BaseUser) item;
				XApplication.setBitmap(iv, user.getPicUrl(), R.drawable.avatar_user);
				tv.setText(user.getName());
			} else {
				// The add cell shows only the plus icon, with empty text.
				iv.setImageResource(R.drawable.tab_btn_plus);
			}
			return cell;
		}
	}

	/**
	 * Posts the task (the event's values) and answers its detail.
	 */
	private static class AddRunner extends XHttpRunner {
		@SuppressWarnings("unchecked")
		@Override
		public void onEventRun(Event event) throws Exception {
			// The event's values map is sent as the POST body. The JSON reply is parsed into a
			// TaskDetail and returned, and success is set only when neither the post nor the
			// parsing threw.
			HashMap<String, String> values = event.findParam(HashMap.class);
			JSONObject jo = doPost(event, "/hold/task/add", new RequestParams(values));
			event.addReturnParam(JsonParseUtils.buildObject(TaskDetailActivity.TaskDetail.class, jo));
			event.setSuccess(true);
		}
	}
}
