package com.garbenor.web.utils;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;

public class  FileMimeUtils {
	/**
	 * Extension-to-MIME table, null until the first getFileMime call fills it; getFileExt on its
	 * own never touches it.
	 */
	private static HashMap<String, String> sFileExtToMimeMap;
	
	
	public static String getFileMime(String filename){
		initFileExtToMimeMap();
		String ext = getFileExt(filename);
		// Locale.US keeps lowercasing independent of the device locale, so "JPG" becomes "jpg" and
		// matches the table.
		String mime = sFileExtToMimeMap.get(ext.toLowerCase(Locale.US));
		// A null lookup falls back to the wildcard type, whether the extension is unknown or empty
		// (no extension found).
		if(TextUtils.isEmpty(mime)){
			mime = "*/*";
		}
		return mime;
	}
	
	/**
	 * Returns the text after the last dot, or "" for a null or empty name, a name whose only dot
	 * is its first character, or an extension longer than four characters.
	 */
	public static String getFileExt(String filename){
		if(!TextUtils.isEmpty(filename)){
			int index =  filename.lastIndexOf(".");
			// index > 0 rejects a leading dot, as in ".profile"; index > length - 6 allows at most
			// four characters after the dot: "photo.jpeg" (length 10, dot at 5, 5 > 4) gives
			// "jpeg", while "a.abcde" (length 7, dot at 1, 1 > 1 fails) gives "". A trailing dot,
			// as in "name.", yields "".
			if(index > 0 && index > filename.length() - 6){
				return filename.substring(index + 1);
			}
		}
		return "";
	}
	
	private static void initFileExtToMimeMap() {
        // Filled once; later calls reuse the same map.
        if (sFileExtToMimeMap == null) {

            sFileExtToMimeMap = new HashMap<String, String>();
            // Keys are lowercase and have no leading dot, so they must match what getFileExt
            // returns, lowercased.
            sFileExtToMimeMap.put("3gp", "video/3gpp");
            sFileExtToMimeMap.put("apk", "application/vnd.android.package-archive");
            sFileExtToMimeMap.put("asf", "video/x-ms-asf");
            sFileExtToMimeMap.put("avi", "video/x-msvideo");
            sFileExtToMimeMap.put("bin", "application/octet-stream");
            sFileExtToMimeMap.put("bmp", "image/bmp");
            sFileExtToMimeMap.put("c", "text/plain");
            sFileExtToMimeMap.put("class", "application/octet-stream");
            sFileExtToMimeMap.put("conf", "text/plain");
            sFileExtToMimeMap.put("cpp", "text/plain");
            sFileExtToMimeMap.put("doc", "application/msword");
            sFileExtToMimeMap.put("docx", "application/msword");
            sFileExtToMimeMap.put("exe", "application/octet-stream");
            sFileExtToMimeMap.put("gif", "image/gif");
            sFileExtToMimeMap.put("gtar", "application/x-gtar");
            sFileExtToMimeMap.put("gz", "application/x-gzip");
            sFileExtToMimeMap.put("h", "text/plain");
            sFileExtToMimeMap.put("htm", "text/html");
            sFileExtToMimeMap.put("html", "text/html");
            sFileExtToMimeMap.put("jar", "application/java-archive");
            sFileExtToMimeMap.put("java", "text/plain");
            sFileExtToMimeMap.put("jpeg", "image/jpeg");
            sFileExtToMimeMap.put("jpg", "image/jpeg");
            sFileExtToMimeMap.put("js", "application/x-javascript");
            sFileExtToMimeMap.put("log", "text/plain");
            sFileExtToMimeMap.put("m3u", "audio/x-mpegurl");
            sFileExtToMimeMap.put("m4a", "audio/mp4a-latm");
            sFileExtToMimeMap.put("m4b", "audio/mp4a-latm");
            sFileExtToMimeMap.put("m4p", "audio/mp4a-latm");
            sFileExtToMimeMap.put("m4u", "video/vnd.mpegurl");
            sFileExtToMimeMap.put("m4v", "video/x-m4v");
            sFileExtToMimeMap.put("mov", "video/quicktime");
            sFileExtToMimeMap.put("mp2", "audio/x-mpeg");
            sFileExtToMimeMap.put("mp3", "audio/x-mpeg");
            sFileExtToMimeMap.put("mp4", "video/mp4");
            sFileExtToMimeMap.put("mpc", "application/vnd.mpohun.certificate");
            sFileExtToMimeMap.put("mpe", "video/mpeg");
            sFileExtToMimeMap.put("mpeg", "video/mpeg");
            sFileExtToMimeMap.put("mpg", "video/mpeg");
            sFileExtToMimeMap.put("mpg4", "video/mp4");
            sFileExtToMimeMap.put("mpga", "audio/mpeg");
            sFileExtToMimeMap.put("msg", "application/vnd.ms-outlook");
            sFileExtToMimeMap.put("ogg", "audio/ogg");
            sFileExtToMimeMap.put("pdf", "application/pdf");
            sFileExtToMimeMap.put("png", "image/png");
            sFileExtToMimeMap.put("pps", "application/vnd.ms-powerpoint");
            sFileExtToMimeMap.put("ppt", "application/vnd.ms-powerpoint");
            sFileExtToMimeMap.put("prop", "text/plain");
            sFileExtToMimeMap.put("rar", "application/x-rar-compressed");
            sFileExtToMimeMap.put("rc", "text/plain");
            sFileExtToMimeMap.put("rmvb", "audio/x-pn-realaudio");
            sFileExtToMimeMap.put("rtf", "application/rtf");
            sFileExtToMimeMap.put("sh", "text/plain");
            sFileExtToMimeMap.put("tar", "application/x-tar");
            sFileExtToMimeMap.put("tgz", "application/x-compressed");
            sFileExtToMimeMap.put("txt", "text/plain");
            sFileExtToMimeMap.put("wav", "audio/x-wav");
            sFileExtToMimeMap.put("wma", "audio/x-ms-wma");
            sFileExtToMimeMap.put("wmv", "audio/x-ms-wmv");
            sFileExtToMimeMap.put("wps", "application/vnd.ms-works");
            sFileExtToMimeMap.put("xml", "text/plain");
            sFileExtToMimeMap.put("z", "application/x-compress");
            sFileExtToMimeMap.put("zip", "application/zip");
        }
    }
	
}
