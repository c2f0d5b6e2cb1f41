/*
 * Shows a pull-to-refresh list of {id, name} options loaded from the server and returns the one
 * tapped. The "url" extra is both the event code and the request address. onCreate registers a
 * GetRunner under it and starts a refresh, and each pull-down pushes the same code, so the
 * runner's parsed list is what the list shows. A tapped IdAndName row finishes with RESULT_OK and
 * a DataContext holding its id and name. buildChooseItemLaunchProvider lets a fill row open this
 * screen with the url already set.
 */
package com.garbenor.waiqing.activity.fun;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.SimplePullToRefreshActivity;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.model.IdAndName;
import com.garbenor.waiqing.utils.WUtils;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

import java.util.List;

/**
 * Picks one of the options the server lists under the "url" extra ({id, name} items); the choice
 * goes back as the "result" DataContext (id and name).
 */
public class ChooseItemActivity extends SimplePullToRefreshActivity<IdAndName>{
	
	private String mUrl;
	
	/**
	 * A row's chooser opening this screen on the options of url.
	 */
	public static FillActivity.InfoItemLaunchProvider buildChooseItemLaunchProvider(String url){
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		return new FillActivity.LaunchActivityInfoItemLaunchProvider(ChooseItemActivity.class).setBundle(bundle);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// mUrl is read before super.onCreate, so it is already set for the runner registration and
		// the refresh that follow.
		mUrl = getIntent().getStringExtra("url");
		super.onCreate(savedInstanceState);
		mEventManager.registerEventRunner(mUrl, new GetRunner(mUrl));
		startRefresh();
	}
	
	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		// The title comes from the "id" extra, which holds the name of the row that opened the
		// chooser.
		ba.mTitleText = getIntent().getStringExtra("id");
		ba.mAddBackButton = true;
	}
	
	@Override
	public void onPullDownToRefresh() {
		pushEventRefresh(mUrl);
	}

	@Override
	protected SetBaseAdapter<IdAndName> onCreateSetAdapter() {
		return new SetBaseAdapter<IdAndName>() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = new TextView(parent.getContext());
				// The 15dp padding is converted to pixels so rows keep the same size on any screen
				// density.
				int pad = WUtils.dipToPixel(15);
				tv.setPadding(pad, pad, pad, pad);
				tv.setTextColor(0xff333333);
				tv.setText(((IdAndName)getItem(position)).getName());
				return tv;
			}
		};
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		// Only IdAndName items end the screen; any other item reaches only the base handler.
		if(item instanceof IdAndName){
			IdAndName ian = (IdAndName)item;
			Intent data = new Intent();
			data.putExtra("result", new DataContext(ian.getId(), ian.getName()));
			setResult(RESULT_OK, data);
			finish();
		}
	}
	
	/**
	 * Gets the options of its url (under "data", else "list").
	 */
	public static class GetRunner extends XHttpRunner{
		private String mUrl;
		
		public GetRunner(String url){
			mUrl = url;
		}

		@Override
		public void onEventRun(Event event) throws Exception {
			// The request is posted with no parameters. The options are read from the "data" array
			// when the response has that key, else from "list". For example,
			// {"list":[{"id":"1","name":"A"}]} yields one IdAndName.
			JSONObject jo = doPost(event, mUrl, new RequestParams());
			List<IdAndName> items = JsonParseUtils.parseArrays(jo, jo.has("data") ? "data" : "list", IdAndName.class);
			event.addReturnParam(items);
			event.setSuccess(true);
		}
	}
}
