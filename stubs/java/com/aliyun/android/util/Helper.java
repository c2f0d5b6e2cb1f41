/*
 * Stand-in for the old Aliyun OSS Android SDK (com.aliyun.android.util): request signing.
 */
package com.aliyun.android.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Helper {

	/** Base64 of the HMAC-SHA1 of data under key, both UTF-8. */
	public static String getHmacSha1Signature(String data, String key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return Base64.encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
