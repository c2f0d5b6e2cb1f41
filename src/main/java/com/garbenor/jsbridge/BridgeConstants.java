/*
 * Holds the action names passed across the JavaScript bridge, grouped as system messages,
 * printing, voice, location, files, device pickers and the wq client-visit and activity screens,
 * plus two callback names. Loading the class also runs a static block that registers plugin class
 * names with BridgeWebView, and calling the empty load() forces that registration to happen.
 */
package com.garbenor.jsbridge;

public class BridgeConstants {
    /***********     系统消息   ***************/
    public static final String XB_ACTION_PRINT_LOG = "printLog";//打印日志
    public static final String XB_APP_LAUNCH = "xb_app_launch";//创建app

    public static final String XB_APP_DAKA_ALARM_REFRESH = "xb_daka_alarm_refresh";//打卡时钟刷新

    public static final String XB_FILE_SAVE = "xb_file_save";//保存file

    /**
     * The three printer actions differ by payload form: drawString text, JSON or base64.
     */
    public static final String XB_ACTION_PERFORM_PRINT = "xb_zf_perform_print";//打印drawString
    public static final String XB_ACTION_PRINT_JSON = "xb_zf_print_json";
    public static final String XB_ACTION_PRINT_Base64 = "xb_zf_print_base64";//向打印机发送数据请用base64

    public static final String XB_ACTION_JUMP_CASE_DETAIL = "xb_zf_jump_case_detail";//跳转案件详情
    public static final String XB_ACTION_EVENT = "xb_zf_event";//触发事件


    public static final String XB_ACTION_OCR = "xb_zf_ocr";

    public static final String XB_ACTION_USER_INFORMATION = "xb_user_information";//获得用户信息
    public static final String XB_ACTION_VOICE_CONVERT = "xb_zf_voice_convert";//语音转文字
    public static final String XB_ACTION_EXIT = "xb_zf_exit";//退出h5容器
    public static final String XB_ACTION_START_LOCATION = "xb_zf_start_location";
    /**
     * Voice conversion, like voice recording below, is split into separate start and end actions.
     */
    public static final String XB_ACTION_START_CONVERT_VOICE = "xb_zf_start_convert_voice";
    public static final String XB_ACTION_END_CONVERT_VOICE = "xb_zf_end_convert_voice";

    public static final String XB_ACTION_FILE_OPEN = "xb_file_open";
    public static final String XB_ACTION_NAVIGATE_ROUTE = "xb_navigate_route";
    public static final String XB_ACTION_JUMP_ACTIVITY = "xb_jump_activity";

    public static final String XB_ACTION_CALL = "xb_make_call";
    public static final String XB_ACTION_START_RECORD_VOICE = "xb_start_record_voice";
    public static final String XB_ACTION_END_RECORD_VOICE = "xb_end_record_voice";

    public static final String XB_APP_LOGOUT = "xb_logout";

    public static final String XB_RTSP = "xb_rtsp";

    public static final String XB_JS_ACTION_SCAN = "xb_js_scan";

    public static final String XB_JS_ACTION_PRINT_SUCCESS = "printSuccessCallback";
    public static final String XB_JS_ACTION_CLOSE_WINDOW = "androidCloseWindow";

    /**
     * The field names say DEVICE but the values use the xb_choice_ prefix, so search by value when
     * tracing a picker.
     */
    public static final String XB_DEVICE_CHOICE_FILE = "xb_choice_file";
    public static final String XB_DEVICE_CHOICE_PHOTO = "xb_choice_photo";
    public static final String XB_DEVICE_CHOICE_VIDEO = "xb_choice_video";

    /**
     * Every value from here to the end of the list carries the xb_wq_ prefix.
     */
    public static final String XB_WQ_PREVIEW_FILE = "xb_wq_preview_file";
    public static final String XB_WQ_SELECT_FILE = "xb_wq_select_file";
    public static final String XB_WQ_FACE_VERIFY = "xb_wq_face_verify";
    public static final String XB_WQ_LOCUS_TIME_CHANGE = "xb_wq_locus_time_change";
    public static final String XB_WQ_JS_ACTION_BACK = "xb_wq_js_notify_back";

    /**
     * There is one action per client-visit form or screen, and each value is its field name in
     * lower case.
     */
    public static final String XB_WQ_CLIENTVISIT_SELECT_USER = "xb_wq_clientvisit_select_user";
    public static final String XB_WQ_CLIENTVISIT_SUMMA_ADD = "xb_wq_clientvisit_summa_add";
    public static final String XB_WQ_CLIENTVISIT_MAP_DETAIL = "xb_wq_clientvisit_map_detail";
    public static final String XB_WQ_CLIENTVISIT_PHOTO_ADD = "xb_wq_clientvisit_photo_add";
    public static final String XB_WQ_CLIENTVISIT_SELECT_CLIENT = "xb_wq_clientvisit_select_client";
    public static final String XB_WQ_CLIENTVISIT_CLIENT_ADD = "xb_wq_clientvisit_client_add";
    public static final String XB_WQ_CLIENTVISIT_SALE_ADD = "xb_wq_clientvisit_sale_add";
    public static final String XB_WQ_CLIENTVISIT_STORAGE_ADD = "xb_wq_clientvisit_storage_add";
    public static final String XB_WQ_CLIENTVISIT_ORDER_ADD = "xb_wq_clientvisit_order_add";
    public static final String XB_WQ_CLIENTVISIT_RETURN_ADD = "xb_wq_clientvisit_return_add";
    public static final String XB_WQ_CLIENTVISIT_PAYMENT_ADD = "xb_wq_clientvisit_payment_add";
    public static final String XB_WQ_CLIENTVISIT_EXHIBIT_ADD = "xb_wq_clientvisit_exhibit_add";
    public static final String XB_WQ_CLIENTVISIT_COMPETE_ADD = "xb_wq_clientvisit_compete_add";
    public static final String XB_WQ_CLIENTVISIT_DATE_ADD = "xb_wq_clientvisit_date_add";
    public static final String XB_WQ_CLIENTVISIT_ARRIVAL_ADD = "xb_wq_clientvisit_arrival_add";
    public static final String XB_WQ_CLIENTVISIT_CLIENTDETAIL = "xb_wq_clientvisit_clientdetail";

    /**
     * The activity actions follow the same lower-case copy of the field name.
     */
    public static final String XB_WQ_ACTIVITY_CLIENTDETAIL = "xb_wq_activity_clientdetail";
    public static final String XB_WQ_ACTIVITY_CLIENTVISIT = "xb_wq_activity_clientvisit";
    public static final String XB_WQ_ACTIVITY_SHOPINSPECTION = "xb_wq_activity_shopinspection";
    public static final String XB_WQ_ACTIVITY_CHECKRECORD = "xb_wq_activity_checkrecord";
    public static final String XB_WQ_ACTIVITY_PHOTODETAIL = "xb_wq_activity_photodetail";

    static {
        // Plugin classes are named by string, so the compiler cannot check them, and renaming or
        // moving one leaves a stale name here.
        BridgeWebView.registerHandleModuleName("com.garbenor.waiqing.face.plugin.FaceBaseCustomJSFunPlugin");
        BridgeWebView.registerHandleModuleName("com.garbenor.waiqing.ui.clientvisit.plugin.ClientVisitBaseCustomJSFunPlugin");
        BridgeWebView.registerHandleModuleName("com.garbenor.waiqing.ui.photo.plugin.PhotoBaseCustomJSFunPlugin");
        BridgeWebView.registerHandleModuleName("com.garbenor.waiqing.ui.shopinspection.plugin.ShopInspectionBaseCustomJSFunPlugin");
        BridgeWebView.registerHandleModuleName("com.garbenor.waiqing.ui.daka.plugin.DakaBaseCustomJSFunPlugin");
        BridgeWebView.registerHandleModuleName("com.garbenor.waiqing.ui.clientmanage.plugin.ClientManageBaseCustomJSFunPlugin");
        BridgeWebView.registerHandleModuleName("com.garbenor.waiqing.ui.clientvisit2.plugin.ClientVisit2BaseCustomJSFunPlugin");

    }

    /**
     * Its body is empty; the first call makes the JVM initialize the class, which runs the static
     * registrations once, and if the class is already initialized the call does nothing.
     */
    public static void load(){}
}
