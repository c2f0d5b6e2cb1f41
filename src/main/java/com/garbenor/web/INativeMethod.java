/*
 * Declares the operations the app exposes, each returning void. Most take one String whose
 * contents each implementation interprets, such as the JSON with maxTime for startRecordVoice.
 * Several take no argument, and performPrint takes an int code, 1 or 2 per its comment, plus a
 * String.
 */
package com.garbenor.web;

public interface INativeMethod {

    // app限时跳转功能，用于跳转到APP的指定位置
    public void jumpActivity(String data);

    // app选择文件功能
    public void choiceFile();

    // app打印日志功能
    public void printLog(String data);

    // app退出功能，用于JS调用APP退出当前窗口
    public void exit();

    // app设置登录用户信息，用于在页面加载完成时候调用，获取一些js中需要的参数以及user_id
    public void loginUserInformation(String data);

    // 发起通话功能，用于通过页面的电话号码直接一键拨打电话
    public void makeACall(String data);

    // 请求导航功能，获取目的地之后，调用APP本地导航
    public void requestNavigateRoute(String jsonObject);

    // app打开网络视频流功能，用于播放rtsp格式子协议
    public void playRtsp(String data);

    /**
     * app录制语音功能
     *
     * @param param 该参数是一个json，应该包含一个参数maxTime，表示最大录制时间
     */
    public void startRecordVoice(String param);

    // app结束录制语音功能
    public void endRecordVoice(String param);

    // app文件夹预览功能
    public void fileView(String data);

    /**
     * 录音转文字相关function
     */
    public void voiceConvert();

    /**
     * app语音转文字相关
     */
    public void stopConvertVoice();

    /**
     * Takes no argument, like stopConvertVoice above.
     */
    public void startConvertVoice();

    /**
     * app当前位置上报获取
     */
    public void startLocation();

    // app ocr获取
    public void startOCR(String param);

    // js事件通知
    public void jsEvent(String param);

    // app记录功能刷新
    public void refreshDakaAlarm();

    // app结案功能通知
    public void jumpCaseDetail(String param);

    /**
     * 选择照片和视频
     */
    public void choicePhoto(String callback);

    /**
     * Takes a callback String, matching choicePhoto.
     */
    public void choiceVideo(String callback);

    // app打开图片、视频、文件保存列表功能
    public void saveFile(String fileName);

    // app打开扫码功能
    public void scanQRCode(String param);

    // 通知会议应用离开会议
    public void logOutApp();

    /**
     * Though declared without public, it is public like every interface method.
     */
    void launchApp(String data);

    /**
     * 1：位置pushwindow
     * 2：拍照pushwindow
     */
    void performPrint(int type, String param);
}
