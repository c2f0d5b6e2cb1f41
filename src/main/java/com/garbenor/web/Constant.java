package com.garbenor.web;

/**
 * @description: 常量
 */
public class Constant {

    /**
     * Intent extra keys. Changing a value breaks any reader still using the old string.
     */
    public static final String Extra_Detail = "detail";
    public static final String Extra_Return = "extra_return";
    public static final String Extra_WebFunId = "web_fun_id";//	功能id

    /**
     *  上传图片	pic
     *  上传音频	voice
     *  上传视频	video
     *  上传即时通讯图片/视频/音频	im
     *  上传头像	avatar
     *  上传文件	files
     */
    public static final String UploadType_Image = "pic";
    /**
     * Upload type strings; each constant pairs with the kinds listed above.
     */
    public static final String UploadType_Voice = "voice";
    public static final String UploadType_Video = "video";
    public static final String UploadType_Im = "im";
    public static final String UploadType_Avatar = "avatar";
    public static final String UploadType_File = "files";
}
