/*
 * Holds a voice conversion type and nested voice credentials with a socket URL, which
 * JsonAnnotation maps from the "voiceConfig" key.
 */
package com.garbenor.web.data;

import com.garbenor.utils.JsonAnnotation;

public class WebConfig {

    public String voiceConvertType;

    @JsonAnnotation(jsonKey = "voiceConfig", listItem = VoiceConfig.class)
    public VoiceConfig voiceConfig;

    public static class VoiceConfig {
        public String appId;
        public String appKey;
        public String appSecret;
        public String socketUrl;
    }
}
