package com;

import com.garbenor.core.EventCode;

/**
 * The trip recording's own events. Each code takes the next shared CODE_INC value at class load.
 */
public class TrackEventCode extends EventCode {

	public static final int TRACK_CLOSE_ACTIVITY = ++CODE_INC;		//关闭行程界面
	public static final int TRACK_LOC_MY = ++CODE_INC;				//地图定位到我
	public static final int TRACK_PAUSE_TIP_CLOSE = ++CODE_INC;		//关闭暂停提示
	public static final int TRACK_EDIT_MONEY = ++CODE_INC;			//修改行程金额
	public static final int TRACK_RECORD_COMPLETE = ++CODE_INC;		//行程记录上传完成
}
