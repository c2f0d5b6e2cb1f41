/*
 * Lists a snapshot of TrafficManager's counts, taken once in onCreate, so later requests do not
 * appear until the screen is opened again. isWeb chooses which kind of entry is shown, and
 * subclasses override it to list the other requests.
 */
package com.garbenor.waiqing.test;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Debug screen (TestManager's menu): the web pages loaded so far, each with its loads and the size
 * of their parameters.
 */
public class WebTrafficActivity extends BaseActivity{

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.traffic_web;
		ba.mActivityLayoutId = R.layout.activity_traffic;
		ba.mAddBackButton = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((ListView)findViewById(R.id.lv)).setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, buildLines(TrafficManager.getTraffics(isWeb()))));
	}

	/**
	 * true selects only the entries whose type is the empty string.
	 */
	protected boolean isWeb(){
		return true;
	}

	static List<String> buildLines(List<TrafficManager.Traffic> traffics){
		List<String> lines = new ArrayList<String>();
		for(TrafficManager.Traffic t : traffics){
			// Example: type "", url u, count 3 and 120 bytes give " u" then "3次  120字节" (times,
			// bytes). An empty type leaves a leading space.
			lines.add(t.mType + " " + t.mUrl + "\n" + t.mCount + "次  " + t.mBytes + "字节");
		}
		return lines;
	}
}
