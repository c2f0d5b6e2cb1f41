/*
 * Static helpers for web-function activities: reading the function id from the launch intent,
 * launching a registered function, wrapping serializable detail data in a Bundle, hashing text to
 * SHA-1 hex, and offering route planning. requestRoutePlanning builds an optional track entry and
 * one navigation intent per map app, and keeps only the intents a resolver check accepts. It then
 * starts the only candidate, shows a chooser dialog, or falls back to a geo: intent or a dialog of
 * web links. intentList and itemList are filled in step, so a list position picks the matching
 * intent.
 */
package com.garbenor.web.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.map.XLatLng;
import com.garbenor.map.XLocation;
import com.garbenor.map.XLocationManager;
import com.garbenor.waiqing.WQSharedPreferenceDefine;
import com.garbenor.waiqing.activity.LoginFinishPlugin;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.web.R;
import com.garbenor.web.WebManager;
import com.garbenor.web.fun.FunctionInfo;

import java.io.Serializable;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WebUtils {
	
    /**
     * Returns null when the activity has no intent or the intent has no web_fun_id extra.
     */
    public static String getFunId(Activity activity){ 
    	Intent intent = activity.getIntent();
    	String funId = null;
    	if (intent!=null) {
    		funId = intent.getStringExtra("web_fun_id");
		}
    	return funId;
    }
    
    /**
     * Looks up the function registered under actionId and hands the activity, id and extras to its
     * launcher; an unknown id does nothing and reports nothing.
     */
    public static void launchFunActivity(Activity activity,String actionId,Bundle... extras){
    	FunctionInfo functionInfo = WebManager.getInstance().getFunctionInfo(actionId);
    	if(functionInfo != null){
    		functionInfo.funLauncher.launch(activity, actionId, extras);
    	}
    }
    
    public static void requestRoutePlanning(BaseActivity activity,XLocation currentLocation,XLocation clientLatlng,String clientName){
    	ArrayList<Intent> intentList = new ArrayList<Intent>();
		ArrayList<Map<String, Object>> itemList = new ArrayList<Map<String,Object>>();
		// Any exception on the way, such as a null clientLatlng or a malformed intent URI, is
		// caught and printed, and then no activity starts and no dialog shows.
		try {
			//轨迹回顾
			if(WQSharedPreferenceDefine.getBooleanValue("is_need_reimbursement", false)){
				// The track entry is added only when the is_need_reimbursement preference is on,
				// and it is always first, which the chooser's position-0 check relies on.
				Intent intent = new Intent(activity,Class.forName("com.garbenor.waiqing.track.activity.TrackRealtimeActivity"));
				// isRequestRoute marks this intent as the track entry for the chooser.
				intent.putExtra("isRequestRoute", true);
				intent.putExtra("isNavigation", true);
				intent.putExtra("toLocation", new XLatLng(clientLatlng.getLatitude(),clientLatlng.getLongitude()));
				intent.putExtra("toDesc", clientName);
				intentList.add(intent);
				
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("pic", R.drawable.tour_app_track);
				map.put("name", WUtils.getString(R.string.map_track));
				itemList.add(map);
			}
			
			//百度地图
			StringBuffer baiduStr = new StringBuffer();
			// The text is an intent: URI whose #Intent;...;end part parseUri turns into scheme and
			// target package; with no current location the origin clause and its & are left out
			// and only the destination is given.
			baiduStr.append("intent://map/direction?");
			if(currentLocation!=null){
				// Place names pass through Uri.encode so spaces or reserved characters in them do
				// not break the query parameters.
				baiduStr.append("origin=latlng:"+currentLocation.getLatitude()+","+currentLocation.getLongitude()+"|name:"+Uri.encode(XLocationManager.getLocationDesc(currentLocation))).append("&");
			}
			baiduStr.append("destination=latlng:"+clientLatlng.getLatitude()+","+clientLatlng.getLongitude()+"|name:"+Uri.encode(clientName));
			baiduStr.append("&mode=driving&coord_type=gcj02&src=ExampleSoft|ExampleApp#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");

			final Intent baiduIntent = Intent.parseUri(baiduStr.toString(), 0);
			
			//高德地图
			StringBuffer aMapStringBuffer = new StringBuffer();
			aMapStringBuffer.append("androidamap://route?sourceApplication=ExampleSoft");
			if(currentLocation!=null){
				// Start fields are added only with a current location; the destination fields
				// always follow.
				aMapStringBuffer.append("&slat="+currentLocation.getLatitude()+"&slon="+currentLocation.getLongitude()+"&sname="+Uri.encode(XLocationManager.getLocationDesc(currentLocation)));
			}
			aMapStringBuffer.append("&dlat="+clientLatlng.getLatitude()+"&dlon="+clientLatlng.getLongitude()+"&dname="+Uri.encode(clientName)+"&dev=0&m=0&t=0&showType=1");
			final String aMapUriString = aMapStringBuffer.toString();
			final Intent aMapIntent = new Intent("android.intent.action.VIEW", android.net.Uri.parse(aMapUriString));
			aMapIntent.setPackage("com.autonavi.minimap");
			
			//腾讯地图
			StringBuffer stringBuffer = new StringBuffer("qqmap://map/routeplan?type=drive");
			if(currentLocation!=null){
				// %f with six decimals, so 31.2 becomes "31.200000".
				stringBuffer.append(String.format(Locale.US, "&fromcoord=%f,%f",currentLocation.getLatitude(),currentLocation.getLongitude()));
			}
			stringBuffer.append("&to=" + Uri.encode(clientName));
			stringBuffer.append(String.format(Locale.US, "&tocoord=%f,%f", clientLatlng.getLatitude(), clientLatlng.getLongitude()));  
			stringBuffer.append(String.format("&referer=%s", "YOUR_TENCENT_MAP_KEY"));
			
			Intent tencentIntent = new Intent("android.intent.action.VIEW", android.net.Uri.parse(stringBuffer.toString()));
			tencentIntent.setPackage("com.tencent.map");
			
			// Each map intent is kept only when WUtils.queryAppInfo accepts it for this activity,
			// and the order of these checks sets the order in the chooser, after the track entry.
			if(WUtils.queryAppInfo(aMapIntent, activity)){
				intentList.add(aMapIntent);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("pic", R.drawable.tour_app_gaode);
				map.put("name", WUtils.getString(R.string.map_amap));
				itemList.add(map);
			}
			
			if(WUtils.queryAppInfo(baiduIntent, activity)){
				intentList.add(baiduIntent);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("pic", R.drawable.tour_app_baidu);
				map.put("name", WUtils.getString(R.string.map_baidu));
				itemList.add(map);
			}
			
			if(WUtils.queryAppInfo(tencentIntent, activity)){
				intentList.add(tencentIntent);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("pic", R.drawable.tour_app_tencent);
				map.put("name", WUtils.getString(R.string.map_tencent));
				itemList.add(map);
			}
			
			// If no candidate was accepted, a plain geo: URI with just the destination is tried,
			// e.g. "geo:31.2,121.5"; if nothing accepts that either, a dialog offers two web pages
			// instead.
			if(intentList.size()==0){
				Uri uri = Uri.parse("geo:"+clientLatlng.getLatitude()+","+clientLatlng.getLongitude());
				Intent intent = new Intent("android.intent.action.VIEW",uri);
				if(WUtils.queryAppInfo(intent, activity)){
					activity.startActivity(intent);
				}else{
					final Dialog dialog = new Dialog(activity, R.style.dialog);
					View.OnClickListener onClickListener = new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Only btnOK closes this dialog; tapping either page link leaves it
							// open.
							if(v.getId() == R.id.btnOK){
								dialog.cancel();
							}else if(v.getId() == R.id.layout_amap){
								WUtils.openViewUrl(activity, "http://mobile.amap.com/");
							}else if(v.getId() == R.id.layout_baidu){
								WUtils.openViewUrl(activity, "http://map.baidu.com/zt/client/index/");
							}
						}
					};
					
					dialog.setContentView(R.layout.dialog_mapapp);
					dialog.findViewById(R.id.btnOK).setOnClickListener(onClickListener);
					dialog.findViewById(R.id.layout_amap).setOnClickListener(onClickListener);
					dialog.findViewById(R.id.layout_baidu).setOnClickListener(onClickListener);
					dialog.show();
					// Taps outside the dialog do not dismiss it; btnOK cancels it.
					dialog.setCanceledOnTouchOutside(false);
				}
			}else if(intentList.size()==1){
				// A single candidate starts at once, even the track entry, without the event step
				// the chooser uses for it.
				activity.startActivity(intentList.get(0));
			}else if(intentList.size() > 1 && itemList.size() > 1){
				final Dialog dialog = new Dialog(activity, R.style.dialog);
				dialog.setContentView(R.layout.dialog_mapchoose);
				dialog.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});
				
				final ListView listView = (ListView)dialog.findViewById(R.id.list_map);
				// SimpleAdapter binds each entry's pic drawable id to map_pic and its name text to
				// map_name.
				listView.setAdapter(new SimpleAdapter(activity,
						itemList, 
						R.layout.dialog_adapter_map_item, 
						new String[]{"pic","name"}, 
						new int[]{R.id.map_pic,R.id.map_name}));
				
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
						// The track entry, listed first when shown, does not launch at once: it pushes the
						// track face config event and starts the intent only after event 7021 finishes.
						if(position == 0 && intentList.get(0).getBooleanExtra("isRequestRoute", false)){//轨迹
							AndroidEventManager.getInstance().pushEvent(LoginFinishPlugin.getTrackFaceConfigEventCode());
							// The listener fires once, on the first TRACK_JUDGE_STATUS_PASS run
							// end; until that event ends, the track activity does not start and
							// the dialog stays open.
							AndroidEventManager.getInstance().addEventListenerOnce(LoginFinishPlugin.TRACK_JUDGE_STATUS_PASS, new EventManager.OnEventListener(){
			        			@Override
			        			public void onEventRunEnd(Event event){
			        				activity.startActivity(intentList.get(position));
			        				dialog.dismiss();
			        			}
			        		});
						}else{
							activity.startActivity(intentList.get(position));
							dialog.dismiss();
						}
					}
				});
				dialog.show();
				dialog.setCanceledOnTouchOutside(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public static Bundle buildDetailBundle(Serializable data){
    	return buildDetailBundle(null, data);
    }
    
    /**
     * A null bundle gets a new one; an existing bundle is filled in place and returned, with any
     * earlier "detail" value replaced.
     */
    public static Bundle buildDetailBundle(Bundle bundle,Serializable data){
    	if(bundle == null){
    		bundle = new Bundle();
    	}
    	bundle.putSerializable("detail", data);
    	return bundle;
    }
    
    
    /**
     * SHA1加密
     */
    public static String encryptBySHA1(String info) {
        try {  
            MessageDigest digest = MessageDigest.getInstance("SHA-1");  
            // getBytes uses the platform default charset; a null info throws here, which the catch
            // turns into an empty-string result.
            digest.update(info.getBytes());
            byte messageDigest[] = digest.digest(); 
            StringBuilder hexString = new StringBuilder(); 
            // 字节数组转换为 十六进制 数  
            for (int i = 0; i < messageDigest.length; i++) {  
            	// & 0xFF turns the signed byte into 0..255, so -1 gives "ff" rather than
            	// "ffffffff".
            	String shaHex = Integer.toHexString(messageDigest[i] & 0xFF);  
                // Single-digit values get a leading zero, e.g. 0x0A gives "0a", so the 20-byte
                // digest always yields 40 hex characters.
                if (shaHex.length() == 1){
                	hexString.append('0').append(shaHex);}  
                else
            	   hexString.append(shaHex);    
            }  
            
            return hexString.toString();  
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
        // Reached only after an exception; callers get the empty string, not null.
        return "";  
    }
}
