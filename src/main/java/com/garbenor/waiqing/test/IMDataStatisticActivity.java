/*
 * Reads every stored IMData record from the local database once in onCreate, orders them by id
 * from highest to lowest and shows each one as a two-line text row in a plain list. The list is
 * not refreshed while the screen stays open.
 */
package com.garbenor.waiqing.test;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.db.XDB;
import com.garbenor.im.IMDataStatistic;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Debug screen (TestManager's menu): the IM connection's traffic per day (IMDataStatistic), newest
 * first: the chars read and written.
 */
public class IMDataStatisticActivity extends BaseActivity{

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.traffic_im;
		ba.mActivityLayoutId = R.layout.activity_traffic;
		ba.mAddBackButton = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<IMDataStatistic.IMData> datas = XDB.getInstance().readAll(IMDataStatistic.IMData.class, false);
		Collections.sort(datas, new Comparator<IMDataStatistic.IMData>() {
			@Override
			public int compare(IMDataStatistic.IMData lhs, IMDataStatistic.IMData rhs) {
				// Comparing rhs to lhs reverses the natural order, so the ids come out in
				// descending text order.
				return rhs.getId().compareTo(lhs.getId());
			}
		});
		List<String> lines = new ArrayList<String>();
		for(IMDataStatistic.IMData data : datas){
			// The first line is the id. The second line gives the read count after 收 (received)
			// and the write count after 发 (sent).
			lines.add(data.getId() + "\n收 " + data.getReadBytes() + "  发 " + data.getWriteBytes());
		}
		((ListView)findViewById(R.id.lv)).setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, lines));
	}
}
