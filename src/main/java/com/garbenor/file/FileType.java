/*
 * Maps file names or extensions to one of four type strings used as FileInfo.type, and falls back
 * to the generic file type.
 */
package com.garbenor.file;

import com.garbenor.utils.FileHelper;

import java.io.File;

public class FileType {

	public static final String Type_Photo = "photo";
	public static final String Type_Video = "video";
	public static final String Type_Audio = "audio";
	public static final String Type_File = "file";
	
	
	public static String guessTypeByPath(String path){
		String filename = new File(path).getName();
		return guessType(FileHelper.getFileExt(filename, null));
	}
	
	public static String guessType(String ext){
		if(ext == null){
			return Type_File;
		}
		// Case and surrounding spaces are ignored, so " JPG " becomes "jpg" and maps to
		// Type_Photo.
		ext = ext.trim().toLowerCase();
		if("mp4".equals(ext) || "3gp".equals(ext)){
			return Type_Video;
		}else if("png".equals(ext) || "jpg".equals(ext) 
				|| "jpeg".equals(ext) || "gif".equals(ext)){
			return Type_Photo;
		}else if("amr".equals(ext) || "wav".equals(ext) || "mp3".equals(ext)){
			return Type_Audio;
		}else{
			// Any unlisted extension, such as "pdf", counts as a generic file.
			return Type_File;
		}
	}
}
