/*
 * Declares an app listener hook that plays an RTSP stream given a URL and account settings.
 */
package com.garbenor.web;

import com.garbenor.core.module.AppBaseListener;

public interface RtspVideoPlayerIntercepter extends AppBaseListener {
    /**
     * rtsp播放器来播放
     */
    boolean play(String url,String account,boolean isTls,String p1,String p2,String p3);
}
