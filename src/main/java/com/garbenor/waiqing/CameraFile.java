package com.garbenor.waiqing;

import android.os.Environment;

import com.garbenor.core.FilePaths;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Names and places of the pictures the camera takes: kept ones go to the phone's pictures
 * (DCIM/Camera), the others to the app's camera folder.
 */
public class CameraFile {
	
	/**
	 * The time now as a file name with the extension, e.g. "20261216_094512.jpg".
	 */
	public static String formatFile(String ext){
		return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ext;
	}
	
	public static String generatePictureFilePath(){
		return generatePictureFilePath(0);
	}
	
	/**
	 * A new file in the phone's pictures; order tells apart pictures taken in the same second.
	 */
	public static String generatePictureFilePath(int order){
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		String name = order > 0 ? formatFile("_" + order + ".jpg") : formatFile(".jpg");
		return new File(dir, "IMG_" + name).getAbsolutePath();
	}
	
	public static String generateCameraFilePath(){
		return FilePaths.getCameraTempFolderPath() + formatFile(".jpg");
	}
}
