/*
 * Extracts a file name from a URL by decoding it, cutting off the query string and keeping the
 * text after the last slash, with fallbacks when decoding fails.
 */
package com.garbenor.web;

import android.text.TextUtils;

import com.garbenor.utils.FileHelper;

import java.net.URLDecoder;

public class CaseUtils {

	public static String getFileNameFromUrl(String url){
		if(!TextUtils.isEmpty(url)){
			try {
				String decoded = URLDecoder.decode(url, "UTF-8");
				
				String name = decoded.substring(0, decoded.contains("?") ? decoded.indexOf("?") : decoded.length());
				int idx = name.lastIndexOf("/");
				if (idx != -1) {
					return name.substring(idx + 1);
				} else {
					return getFileName(decoded);
				}
			} catch (Exception e) {
				// If decoding throws, e.g. on a lone "%", the retry throws too and the last
				// segment of the undecoded URL before "?" is returned, or "" when it has no slash.
				e.printStackTrace();
				try {
					getFileName(URLDecoder.decode(url, "UTF-8"));
				} catch (Throwable e1) {
					e1.printStackTrace();
					
					String name = url.substring(0, url.contains("?") ? url.indexOf("?") : url.length());
					int idx = name.lastIndexOf("/");
					if (idx != -1) {
						return name.substring(idx + 1);
					}
				}
			}
		}
		return "";
	}
	
	private static String getFileName(String url) {
		// Strips the query both before and after FileHelper.getFileName, and returns null rather
		// than "" when no name results.
		String name = FileHelper.getFileName(url.contains("?") ? url.substring(0, url.indexOf("?")) : url);
        if (!TextUtils.isEmpty(name)) {
            if (name.contains("?")) {
            	return name.substring(0, name.indexOf("?"));
            } else {
                return name;
            }
        } else {
        	return null;
        }
	}
}
