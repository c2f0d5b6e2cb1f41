/*
 * Relative paths of the face-recognition endpoints. ManageIndex, Detail, FaceDelete and Approve
 * also serve as event codes: the activities register runners under them or listen for them, so
 * each constant identifies both a request and its completion event.
 */
package com.garbenor.waiqing.face;

public class FaceURLs {
    public static final String SettingIndex = "/facerecognition/setting/index";
	public static final String ManageIndex = "/facerecognition/manage/index";
	
    public static final String FaceEnter = "/facerecognition/face/enter";
    public static final String FaceJudge = "/facerecognition/face/judge";
    public static final String CompareFaceAdvance = "/facerecognition/face/CompareFaceAdvance";
    public static final String Detail = "/facerecognition/face/detail";
    public static final String OpList = "/facerecognition/op/list";
    public static final String Approve = "/facerecognition/approve/approve";
    public static final String FaceDelete = "/facerecognition/manage/delete";
    /**
     * 修正考勤状态
     */
    public static final String AttendanceFixStatus = "/facerecognition/attendance/fixStatus";
    
    // 活体检测
    public static final String DetectLiving = "/facerecognition/face/detectLiving";
}
