/*
 * Singleton that builds a fixed voice configuration, serializes it to JSON and AES-encrypts it,
 * and decrypts strings with the same key.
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
	
    /**
     * Returns the encrypted JSON of a config with voiceConvertType "0" and the voice credentials
     * and socket address set here; getDecryptStr reverses it with the same key.
     */
    public String getEncrypt(){
		WebConfig config1 = new WebConfig();
    	config1.voiceConvertType = "0";
		WebConfig.VoiceConfig config2 = new WebConfig.VoiceConfig();
		config2.appId = "YOUR_APP_ID";
		config2.appKey = "YOUR_APP_KEY";
		config2.appSecret = "YOUR_APP_SECRET";
		config2.socketUrl = "http://tmallgenie.audio.aliplus.com:9092/";
		config1.voiceConfig = config2;
		
		return AesUtil.encrypt("YOUR_AES_KEY", JsonParseUtils.itemToJSONObject(config1).toString());
    }
    
    public String getDecryptStr(String data){
		
		return AesUtil.decrypt("YOUR_AES_KEY", data);
    }
}
