/*
 * Builds a voice configuration, serializes it as JSON and AES-encrypts it with a fixed key, and
 * decrypts strings with that same key; one shared instance serves both.
 */
package com.garbenor.web;

import com.garbenor.utils.JsonParseUtils;
import com.garbenor.web.data.WebConfig;
import com.garbenor.web.encrypter.AesUtil;

public class CaseWebConfig {
	
	private static final CaseWebConfig mInstance = new CaseWebConfig();
    
    public static CaseWebConfig getInstance(){
        return mInstance;
    }
	
	private 	CaseWebConfig(){
		
	}
	
    public String getEncrypt(){
		// Fills in conversion type "0", the voice credentials and the socket address on each call,
		// so every call encrypts the same field values.
		WebConfig config = new WebConfig();
    	config.voiceConvertType = "0";
		WebConfig.VoiceConfig voiceConfig = new WebConfig.VoiceConfig();
		voiceConfig.appId = "YOUR_APP_ID";
		voiceConfig.appKey = "YOUR_APP_KEY";
		voiceConfig.appSecret = "YOUR_APP_SECRET";
		voiceConfig.socketUrl = "http://tmallgenie.audio.aliplus.com:9092/";
		config.voiceConfig = voiceConfig;
		
		return AesUtil.encrypt("YOUR_AES_KEY", JsonParseUtils.itemToJSONObject(config).toString());
    }
    
    public String getDecryptStr(String data){
		
		// Only output encrypted under the same key as getEncrypt can be decrypted here.
		return AesUtil.decrypt("YOUR_AES_KEY", data);
    }
}
