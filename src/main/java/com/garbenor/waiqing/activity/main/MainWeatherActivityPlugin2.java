/*
 * Fills a weather card on the workbench from the device location. On attach it registers a runner
 * that parses weather responses into WeatherInfo, hides the card, and starts a poll that waits for
 * location permission. The location's city, or a reverse-geocoded city when that is empty, goes
 * into a weather request. The result fills the card and shows it. The icon is picked on a
 * background thread and set on the UI thread, and tapping the card opens WeatherActivity for that
 * city.
 */
package com.garbenor.waiqing.activity.main;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.http.impl.SimpleGetDetailRunner;
import com.garbenor.core.permission.PermissionManager;
import com.garbenor.map.XLocation;
import com.garbenor.map.XLocationManager;
import com.garbenor.map.XRegeocodeAddress;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MainWeatherActivityPlugin2 extends ActivityPlugin<BaseActivity> implements View.OnClickListener,
		XLocationManager.OnGetLocationListener, XLocationManager.OnGetAddressListener, EventManager.OnEventListener {

	/**
	 * onClick casts this to BaseActivity, so the caller must pass one.
	 */
	private Context mContext;
	/**
	 * Holds the last non-empty city sent in a weather request; onClick forwards it to
	 * WeatherActivity.
	 */
	private String cityName;
	private LinearLayout mLinearlayout;
	private TextView mTextViewTemperature;
	private TextView mTextViewWeather;
	private TextView mTextViewStatus;
	private ImageView mImageViewIcon;

	private View viewWorkBench;
	
	public MainWeatherActivityPlugin2(View viewWorkBench, Context context) {
		this.viewWorkBench = viewWorkBench;
		this.mContext = context;
	}

	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		
		// Registered before any request is pushed, so every GetWeatherInfo event is parsed into
		// WeatherInfo.
		AndroidEventManager.getInstance().registerEventRunner(URLUtils.GetWeatherInfo, new SimpleGetDetailRunner(URLUtils.GetWeatherInfo,WeatherInfo.class));

		// Removing first means a second attach cannot leave two polls queued.
		mActivity.removeCallbacks(requestGetLocationRun);
		mActivity.postDelayed(requestGetLocationRun, 300);
		
		mLinearlayout = (LinearLayout) viewWorkBench.findViewById(R.id.llWeather);
		mTextViewTemperature = (TextView) viewWorkBench.findViewById(R.id.tvTemperature);
		mTextViewWeather = (TextView) viewWorkBench.findViewById(R.id.tvWeather);
		mTextViewStatus = (TextView) viewWorkBench.findViewById(R.id.tvStatus);
		mImageViewIcon = (ImageView) viewWorkBench.findViewById(R.id.ivWeatherIcon);
		
		// Hidden at attach; updateWeatherUi fills the views and shows the card.
		mLinearlayout.setVisibility(View.GONE);
	}

	// 等待定位权限后再请求定位
	private Runnable requestGetLocationRun = new Runnable() {
		 
		@Override
		public void run() {
			// Once permission is granted, polling stops and one location request is made.
			// Otherwise it checks again every 2000 ms, until permission arrives or onDestroy
			// removes the callback.
			if (PermissionManager.getInstance().checkLocation(mActivity)) {
				mActivity.removeCallbacks(requestGetLocationRun);
				XLocationManager.requestGetLocation(MainWeatherActivityPlugin2.this, mActivity.getSceneName());
			}else {
				mActivity.postDelayed(requestGetLocationRun, 2000);
			}
		}
	}; 
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Without this the permission poll could keep reposting itself after the activity is gone.
		mActivity.removeCallbacks(requestGetLocationRun);
	}

	/**
	 * A null or empty city is dropped, so cityName keeps its previous value and no request is
	 * sent.
	 */
	private void requestGetWeatherInfo(String city) {
		if (!TextUtils.isEmpty(city)) {
			this.cityName = city;
			Map<String, String> params = new HashMap<String, String>();
			params.put("city", cityName);
			AndroidEventManager.getInstance().pushEventEx(URLUtils.GetWeatherInfo, this, params);
		}
	}

	@Override
	public void onEventRunEnd(Event event) {

		// Other event codes and failed requests are ignored, so the card stays hidden.
		if (event.isEventCode(URLUtils.GetWeatherInfo)) {
			if (event.isSuccess()) {
				WeatherInfo weatherInfo = event.findReturnParam(WeatherInfo.class);
				updateWeatherUi(weatherInfo);
			}
		}
	}

	/**更新天气 UI
	 * @param weatherInfo
	 */
	private void updateWeatherUi(WeatherInfo weatherInfo) {
		// All four fields must be non-empty or the card stays hidden. For example, temp_high "30"
		// and temp_low "22" display as 30, sign, "/", 22, sign. The click listener is set only
		// here, so a tap always has a city to pass on.
		if (!TextUtils.isEmpty(weatherInfo.pic) && !TextUtils.isEmpty(weatherInfo.weather) && !TextUtils.isEmpty(weatherInfo.temp_low) && !TextUtils.isEmpty(weatherInfo.temp_high)) {
			// 跳转界面
			mLinearlayout.setOnClickListener(this);
			mLinearlayout.setVisibility(View.VISIBLE);
			// 温度
			mTextViewTemperature.setText(
					weatherInfo.temp_high + WUtils.getString(R.string.main_weather_temperature_sign) + "/" + 
							weatherInfo.temp_low + WUtils.getString(R.string.main_weather_temperature_sign));
			// 天气
			mTextViewWeather.setText(weatherInfo.weather);
			// 空气质量
			mTextViewStatus.setText(WUtils.getString(R.string.main_air) + weatherInfo.aqi_levnm);
			// 图标
			updateWeatherIcon(weatherInfo.weather);
		}
	}

	/**更新图标
	 */
	private void updateWeatherIcon(final String weather) {
		// The string matching runs on a background thread; updateIcon posts the image change back
		// to the UI thread.
		WQApplication.runOnBackground(new Runnable() {
			@Override
			public void run() {
				// 天气有变化时只取变化前的部分
				if (!TextUtils.isEmpty(weather)) {
					// When the text holds the jump word, only the part before it picks the icon.
					// For example, "X" + jump + "Y" uses "X".
					if (weather.contains(WUtils.getString(R.string.main_weather_jump))) {// 转
						int index = weather.indexOf(WUtils.getString(R.string.main_weather_jump));
						String weatherIcon = weather.substring(0, index);
						updateIconDetail(weatherIcon);
					} else {
						updateIconDetail(weather);
					}
				} else {
					// An empty description falls back to the default icon14.
					updateIcon(R.drawable.weather2_icon14);
				}
			}
		});
	}

	/**
	 * Checks run in order and the first match wins. A text containing both the rain and snow words
	 * gets a rain icon. Within rain, thunder is checked before storm or heavy rain. Text matching
	 * no word gets icon14.
	 */
	private void updateIconDetail(String weather) {
		/**
		 * 雨
		 */
		if (weather.contains(WUtils.getString(R.string.main_weather_rain))) {// 雨
			if (weather.contains(WUtils.getString(R.string.main_weather_thunder_rain))) {
				updateIcon(R.drawable.weather2_icon5);
			} else if (weather.contains(WUtils.getString(R.string.main_weather_storm_rain)) || weather.contains(WUtils.getString(R.string.main_weather_big_rain))) {// 大雨
				updateIcon(R.drawable.weather2_icon6);
			} else {
				updateIcon(R.drawable.weather2_icon4);
			}
		}
		/**
		 * 晴
		 */
		else if (weather.contains(WUtils.getString(R.string.main_weather_sun))) {
			updateIcon(R.drawable.weather2_icon1);
		}
		/**
		 * 多云
		 */
		else if (weather.contains(WUtils.getString(R.string.main_weather_more_cloudy))) {
			updateIcon(R.drawable.weather2_icon2);
		}
		/**
		 * 阴
		 */
		else if (weather.contains(WUtils.getString(R.string.main_weather_cloudy))) {
			updateIcon(R.drawable.weather2_icon3);
		}
		/**
		 * 雪
		 */
		else if (weather.contains(WUtils.getString(R.string.main_weather_snow))) {
			if (weather.contains(WUtils.getString(R.string.main_weather_big_snow)) || weather.contains(WUtils.getString(R.string.main_weather_storm_snow))) {
				updateIcon(R.drawable.weather2_icon8);
			} else {
				updateIcon(R.drawable.weather2_icon7);
			}
		}
		/**
		 * 雾
		*/
		else if (weather.contains(WUtils.getString(R.string.main_weather_fog))) {
			updateIcon(R.drawable.weather2_icon9);
		}
		/**
		 * 沙尘暴
		 */
		else if (weather.contains(WUtils.getString(R.string.main_weather_storm_dust))) {
			updateIcon(R.drawable.weather2_icon10);
		}
		/**
		 * 浮尘
		 */
		else if (weather.contains(WUtils.getString(R.string.main_weather_surface_dust))) {
			updateIcon(R.drawable.weather2_icon11);
		}
		/**
		 * 扬沙
		 */
		else if (weather.contains(WUtils.getString(R.string.main_weather_blowing_dust))) {
			updateIcon(R.drawable.weather2_icon12);
		}
		/**
		 * 霾
		 */
		else if (weather.contains(WUtils.getString(R.string.main_weather_haze))) {
			updateIcon(R.drawable.weather2_icon13);
		}
		else {
			updateIcon(R.drawable.weather2_icon14);
		}
	}

	/**
	 * Called from the background runnable in updateWeatherIcon, so the view change must be posted
	 * to the UI thread.
	 */
	public void updateIcon(final int iconId) {
		WQApplication.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				mImageViewIcon.setImageResource(iconId);
			}
		});
	}


	@Override
	public void onClick(View view) {
		Bundle bundle = new Bundle();
		bundle.putString("city_name", cityName);
		SystemUtils.launchActivity((BaseActivity)mContext, WeatherActivity.class, bundle);
	}

	/**
	 * Filled by the registered runner from the response. Only pic, weather, the two temperatures
	 * and aqi_levnm are read here.
	 */
	private static class WeatherInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		private String pic;// 图标
		private String weather;// 天气
		private String temp_low;
		private String temp_high;
		private String aqi;// 空气质量指数
		private String aqi_levnm;// 空气质量等级名称
		private String aqi_remark;// 空气质量说明
	}

	@Override
	public void onGetLocationFinished(XLocation location, boolean success) {
		// A failed location is dropped with no retry, so the card stays hidden.
		if (success) {
			if (TextUtils.isEmpty(location.getCity())) {

				// An empty city falls back to reverse geocoding the coordinates; the answer
				// arrives in onGetAddressFinished.
				XLocationManager.getInstance().requestGetAddress(
						location.getLatitude(),
						location.getLongitude(),
						this,mActivity.getSceneName());
			} else {
				requestGetWeatherInfo(location.getCity());
			}
		}
	}

	@Override
	public void onGetAddressFinished(XRegeocodeAddress address, boolean success) {
		// On success the geocoded city goes to requestGetWeatherInfo, which drops an empty city;
		// on failure nothing happens.
		if (success) {
			requestGetWeatherInfo(address.getCity());
		}
	}
}
