package com.garbenor.waiqing.ui.a.table;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.ListView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.waiqing.R;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.utils.ChooseYMDateBar;
import com.garbenor.waiqing.utils.WUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * A screen of one table (mTableView) over a month bar at the bottom (mChooseDateBar). The table's
 * rows load from the event set by setSimpleInfo (its runner is the screen's), with the screen's
 * request values (its HttpParamActivityPlugins, the month among them, then onBuildHttpValues),
 * when the screen opens and whenever another month is chosen. No rows show the no-result text.
 */
public abstract class TableBaseActivity extends BaseActivity implements ChooseYMDateBar.OnChooseDateListener{

	protected TableView				mTableView;
	protected ChooseYMDateBar		mChooseDateBar;
	protected TableSetAdapter<?>	mAdapter;
	protected String				mNoResultText;
	private String					mEventCode;

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.table_base_activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTableView = (TableView) findViewById(R.id.lv);
		TabButtonAdapter tabAdapter = WUtils.initBottomTabUI(this);
		mChooseDateBar = new ChooseYMDateBar().create(this, tabAdapter, this);
	}

	/**
	 * The event the table loads from, the table and its no-result text.
	 */
	public void setSimpleInfo(String eventCode, TableSetAdapter<?> adapter, String noResultText){
		mEventCode = eventCode;
		mAdapter = adapter;
		mNoResultText = noResultText;
		mTableView.setTableSetAdapter(adapter);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		load();
	}

	/**
	 * Adds the screen's own values to each request.
	 */
	public void onBuildHttpValues(HashMap<String, String> values){
	}

	protected void load(){
		if(mEventCode != null){
			HashMap<String, String> values = WUtils.buildHttpValuesByPlugin(this);
			onBuildHttpValues(values);
			pushEvent(mEventCode, values);
		}
	}

	/**
	 * Another month was chosen: the table loads again.
	 */
	@Override
	public void onDateChanged(long time) {
		load();
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if(mEventCode != null && mEventCode.equals(event.getStringCode())){
			if(event.isSuccess()){
				onGetEventSuccess(event);
			}else{
				getBaseScreen().showFailView();
			}
		}
	}

	/**
	 * The load succeeded: its list becomes the table's rows.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void onGetEventSuccess(Event event){
		List list = event.findReturnParam(List.class);
		((TableSetAdapter) mAdapter).replaceAll(list == null ? Collections.emptyList() : (Collection) list);
		if(mAdapter.getRowCount() > 0){
			getBaseScreen().hideFailView();
		}else{
			getBaseScreen().setFailText(mNoResultText);
			getBaseScreen().showFailView();
		}
	}

	/**
	 * The list that shows a TableSetAdapter (through a TableAdapter), with its first columns
	 * fixed.
	 */
	public static class TableView extends ListView{

		private int				mFixedColumns = 1;
		private TableAdapter	mTableAdapter;

		public TableView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public void setTableSetAdapter(TableSetAdapter<?> adapter){
			mTableAdapter = new TableAdapter(adapter);
			mTableAdapter.setNumberOfFixedColumns(mFixedColumns);
			setAdapter(mTableAdapter);
		}

		/**
		 * How many columns, from the row-name column on, stay in place while the others scroll.
		 */
		public void setNumberOfFixedColumns(int count){
			mFixedColumns = count;
			if(mTableAdapter != null){
				mTableAdapter.setNumberOfFixedColumns(count);
			}
		}
	}
}
