/*
 * Shows one city's weather page in a WebView. onCreate sets the title from city_name, registers
 * the runner for the weather URL and pushes the request; onEventRunEnd takes the page URL from the
 * reply and loads it.
 */
package com.garbenor.waiqing.activity.main;

import android.os.Bundle;
import android.webkit.WebView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.http.HttpMapValueBuilder;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing_core.R;

import org.json.JSONObject;

/**
 * The weather of a city ("city_name", from the home screen's weather card): the server's weather
 * page for the city.
 */
public class WeatherActivity extends BaseActivity{

	private WebView mWebView;

	@Override
	protected void onInitAttribute(BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mActivityLayoutId = R.layout.start_weather_activity;
		baseAttribute.mAddBackButton = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String city = getIntent().getStringExtra("city_name");
		// A missing city puts an empty string in the title; the request still goes out.
		mTextViewTitle.setText(getString(R.string.start_weather_title, city == null ? "" : city));
		mWebView = (WebView) findViewById(R.id.webView);
		mEventManager.registerEventRunner(URLUtils.GetWeatherWeb, new SimpleRunner(URLUtils.GetWeatherWeb));
		pushEvent(URLUtils.GetWeatherWeb, new HttpMapValueBuilder().put("city", city).build());
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if(event.isEventCode(URLUtils.GetWeatherWeb) && event.isSuccess()){
			JSONObject jo = event.findReturnParam(JSONObject.class);
			// The url is read from "data" when the reply has that object, else from the top level;
			// a missing url gives optString's empty string.
			JSONObject data = jo.optJSONObject("data");
			mWebView.loadUrl((data == null ? jo : data).optString("url"));
		}
	}
}
