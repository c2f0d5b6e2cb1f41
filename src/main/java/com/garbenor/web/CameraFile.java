/*
 * Builds timestamped file paths for photos and videos. Pictures and videos go under the external
 * DCIM folder, and camera captures go under the app's camera temp folder. Every generated name
 * comes from formatFile, which stamps the current time using one lazily created, shared formatter.
 */
package com.garbenor.web;

import android.os.Environment;

import com.garbenor.core.FilePaths;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraFile {
	/**
	 * Resolved once when the class loads, so later storage changes are not reflected here.
	 */
	public final static String DCIM_FilePath = Environment
			.getExternalStorageDirectory().toString() + "/DCIM";
	
	public static SimpleDateFormat mFormat;

	private static String newPictureName() {
		return "IMG_" + formatFile(".jpg");
	}

	/**
	 * 生成Camera临时文件夹中的文件路径
	 */
	public static String generateCameraFilePath(){
		return FilePaths.getCameraTempFolderPath()+newPictureName();
	}
	
	@Deprecated
	public static String generateCameraTempPath(){
		return FilePaths.getCameraTempFolderPath()+newPictureName();
	}
	
	/**
	 * 生成拍照临时文件路径
	 */
	public static String generateCameraTempFilePath(){
		// The name is fixed, so every call returns the same path and each capture replaces the
		// previous temp file.
		return FilePaths.getCameraTempFolderPath()+"camera_temp.jpg";
	}
	
	public static String generateVideoFilePath(){
		return generateVideoFilePath(".mp4");
	}
	
	public static String generateVideoFilePath(String suffix){
		return DCIM_FilePath+"/video/VID_"+formatFile(suffix);
	}
	
	public static String generatePictureFilePath(){
		return generatePictureFilePath(0);
	}
	
	public static String generatePictureFilePath(int seq){
		return generatePictureFilePath(seq, ".jpg");
	}
	
	public static String getDICMPath(){
		return DCIM_FilePath+"/IMG_"+formatFile(".jpg");
	}
	
	public static String generatePictureFilePath(String suffix){
		return generatePictureFilePath(0, suffix);
	}
	
	public static String generatePictureFilePath(int seq,String suffix){
		return DCIM_FilePath+"/picture/IMG_"+formatFile(seq, suffix);
	}
	
	public static String formatFile(String suffix){
		return formatFile(0,suffix);
	}
	
	public static String formatFile(int seq,String suffix){
		if(mFormat == null){
			mFormat = new SimpleDateFormat("yyMMdd_HHmmsss");
		}
		// Only a positive seq is added, in parentheses before the suffix. Seq 2 with ".jpg" yields
		// the timestamp followed by "(2).jpg", while zero or a negative seq gives the bare
		// timestamp plus the suffix.
		if(seq > 0){
			return String.format("%s(%s)%s", mFormat.format(new Date()),seq,suffix);
		}
		return mFormat.format(new Date())+suffix;
	}
}
