package com.garbenor.waiqing.locate;

import com.garbenor.utils.JsonParseUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class LocateInfo implements Serializable{

	static class LocTimes implements Serializable{
		private static final long serialVersionUID = 1L;
		
		long start_time;// 开始时间 ( 值是从当天的零点到当前时间的秒数)
		long end_time; //结束时间 ( 值是从当天的零点到当前时间的秒数)
	}
	
   public static final int Location_No		= 0;
   public static final int Location_need	= 1;
   public static final int Location_Wait	= 2;
   /**
    * The point choice strategy of non-continuous reporting (LocateStrategySupport ids 1..4).
    */
   public static int sDiscontinuousStrategy = 1;
   public int locate_type = 1;//定位SDK类型（1 = 系统自带     2 = 高德）

	public boolean is_clock;//是否设置打卡：0否，1是
	
	/*
   locate_sdk			//定位SDK类型（1 = 系统自带  	2 = 高德  			3 = Google）
   locate_mode			//定位模式（1 = 系统高精度 	2 = 仅GPS）
   reporting_mode		//定位上报模式（1 = 结构化），结构化模式可以排除异常的点。
   reporting_frequency	//上报频率
	*/
	
	public int islocation;//0 不定位,1定位:手机部分唯一参数
   public boolean istoday;
   public String texttime;
   public String textweek;
   public int timeparam;
   public long servertime;//上传时候需要当前服务器时间
   public boolean curve_compensation_point;
   public boolean is_regular_time;// 定时上传
   public long start_time;// 开始时间 ( 值是从当天的零点到当前时间的秒数)
   public long end_time; //结束时间 ( 值是从当天的零点到当前时间的秒数)
   public int reporting_mode;//定位上报模式（1 = 结构化    2 = 普通）

   public boolean onlyGps;
   public int interval;

	private static final long serialVersionUID = 1L;
	
	public LocateInfo(JSONObject json){
		// Reflective parsing runs first. The locate_set values below then override those fields.
		JsonParseUtils.parse(json, this);

		if (json.has("locate_set")) {
			// falls back to the outer object if "locate_set" is not an object
			JSONObject json1 = json;
			try {
				json1 = json.getJSONObject("locate_set");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Missing keys mean clocking enabled, timed upload enabled, SDK 1, not GPS-only,
			// frequency 60, mode 1.
			is_clock = json1.optInt("is_clock", 1) == 1;
			is_regular_time = json1.optInt("is_regular_time", 1) == 1;
			locate_type = json1.optInt("locate_sdk", 1);
			onlyGps = json1.optInt("locate_mode", 1) == 2;
			interval = json1.optInt("reporting_frequency", 60);
			reporting_mode = json1.optInt("reporting_mode", 1);
			if (reporting_mode != 1 && reporting_mode != 2)
				reporting_mode = 1;
			// Mode 1 always forces SDK type 1, whatever locate_sdk said.
			if (reporting_mode == 1) {
				locate_type = 1;
			}
			if (interval <= 0) interval = 60;
			timeparam = interval;
		}else {
			// Without locate_set, the parsed timeparam is scaled by 60.
			timeparam = timeparam * 60;
		}


	}

   public String getUploadTimeShow(){
      return  textweek + "," + texttime;
   }

	@Override
	public String toString() {
		return "islocation:"+this.islocation + " timeparam:"+this.timeparam + " servertime:"+this.servertime + " reporting_mode:"+this.reporting_mode +
				" locate_type:"+this.locate_type + " onlyGps:"+this.onlyGps + " interval:"+this.interval+ " curve_compensation_point:"+this.curve_compensation_point;
	}
	
	
}
