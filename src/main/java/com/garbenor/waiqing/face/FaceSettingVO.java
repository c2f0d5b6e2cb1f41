/*
 * Holds face settings: a status, a message, and switches for login and attendance.
 */
package com.garbenor.waiqing.face;

public class FaceSettingVO {
	int status;
	String msg;
	//开启后，登录时需要人脸识别
	boolean loginIsUse;
	//开启后，打卡时需要人脸识别
	boolean attendanceIsUse;
}
