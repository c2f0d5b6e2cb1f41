package com.garbenor.core;

/**
 * SharedPreferences Key 常量集中定义
 */
public final class SPKeys {
    private SPKeys() {}

    /**
     * Each value is the literal key stored in SharedPreferences. Renaming the Java constant is
     * harmless, but changing the string orphans data already saved under the old key.
     */
    public static final String LOCATE_MOCK_MOCKING = "LOCATEMOCKMANAGER_MOCKING";
    /**
     * Keys are case-sensitive, so this mixed-case spelling and the upper-case one above are
     * separate entries.
     */
    public static final String LOCATE_MOCK_CONTINUOUS = "LocateMockManager_CONTINUOUS";
    public static final String LOCATE_MOCK_CONTINUOUS_TIME = "LocateMockManager_CONTINUOUS_TIME";
    public static final String MOCK_IS_CHECK = "is_check_mock";
    public static final String MOCK_IS_FROM_NET = "is_from_net";

    // ==================== 任务/工作 ====================
    public static final String SP_AUTO_DAKA = "auto_daka";
    /**
     * Short generic strings such as "records", "hour" or "view_type" have no feature prefix. Any
     * other code writing the same string to the same preferences file shares one entry with it.
     */
    public static final String AUTO_DAKA_RECORDS = "records";


    // ==================== 地理位置 ====================
    public static final String LOCATE_AUTO_START_ON_WORKTIME = "locate_auto_start_on_worktime";


    // ==================== 轨迹 ====================
    public static final String TRACK_AUTO_PAUSE = "track_auto_pause";
    public static final String TRACK_AUTO_PAUSE_VALUE = "track_auto_pause_value";
    public static final String TRACK_AUTO_END_TIME = "track_auto_end_time";
    public static final String TRACK_FILTER_POINT_JS = "TrackService_FilterPoint_Js";


    // ==================== 代理 ====================
    public static final String PROXY_IP = "proxy_ip";
    public static final String PROXY_PORT = "proxy_port";


    // ==================== 功能/设置 ====================
    public static final String FUN_FAVORITES = "fun_favorites";
    public static final String FUN_FAV_TIME = "fun_fav_time";


    // ==================== 上报 ====================
    public static final String REPORT_VER = "report_ver";


    // ==================== 异常追踪 ====================
    public static final String UNUSUAL_START_TIME = "Unusual_start_time";


    // ==================== 权限 ====================
    public static final String PERMISSION_LOCATION_FIRST = "location_permission_first";
    public static final String PERMISSION_PHONE_FIRST = "phone_permission_first";


    // ==================== 人脸识别 ====================
    public static final String FACE_ATTENDANCE_IS_USE = "attendance_is_use";
    public static final String FACE_LOGIN_IS_USE = "login_is_use";
    public static final String FACE_TAKE_PICTURES_IS_USE = "take_pictures_is_use";
    public static final String FACE_DRIVING_IS_USE = "driving_is_use";
    public static final String FACE_LOGIN_JUDGE_STATUS = "login_judge_status";
    public static final String FACE_JUDGE_STATUS = "judge_status";
    public static final String FACE_TAKE_PICTURES_JUDGE_STATUS = "take_pictures_judge_status";
    public static final String FACE_DRIVING_JUDGE_STATUS = "driving_judge_status";
    public static final String FACE_RANDOM_CHECK_TIPS_SHOWN = "face_random_check_tips_shown";
    public static final String FACE_LOGIN_OPEN_TIME = "login_open_time";


    // ==================== Setup Helper 设置助手 ====================
    public static final String SETUP_HELPER_STATES = "setup_helper_states";
    public static final String SETUP_HELPER_REMIND_TIMESTAMP = "setup_helper_remind_timestamp";
    public static final String SETUP_HELPER_REPEAT_REMIND_ENABLED = "setup_helper_repeat_remind_enabled";
    public static final String SETUP_HELPER_REPEAT_REMIND_MINUTES = "setup_helper_repeat_remind_minutes";
    public static final String SETUP_HELPER_REQUIRE_MANUAL_CONFIRM = "setup_helper_require_manual_confirm";


    // ==================== 其他 ====================
    public static final String IM_LOGIN_TIME = "im_login_time";
    public static final String LOGIN_TIME = "login_time";
    public static final String START_FROM_LOGIN = "start_from_login";
    public static final String PUSH_START_TIME = "push_start_time";
    public static final String UPDATE_LAST_CANCEL_TIME = "last_cancel_update_time";
    public static final String UPLOAD_ERROR = "upload_error";
    public static final String UPLOAD_DUMP_FILE_PROJECT_ID = "upload_dump_file_project_id";
    public static final String FUNCTION2_SHOW_SET_TIP2 = "function2_show_set_tip2";
    public static final String SYS_TYPE = "sysType";
    public static final String CONFIG_CHECK_GUIDE_SHOW = "ConfigCheckPlugin_guideShow";
    public static final String GOODS_CLIENT_MODE = "goods_client_mode";
    public static final String FUN_INTRO_FIELD = "fun_intro_field";
    public static final String FUN_INTRO_URL = "fun_intro_url";
    public static final String RETURN_FILL_CORRELATION_CLIENT_ORDER = "return_fill_correlation_client_order";


    // ==================== 离岗统计 ====================
    public static final String OFFDUTY_STATISTIC = "offduty_statistic";

    // ==================== 访问配置 ====================
    public static final String VISIT_IS_USING_FLEXIBLE_VISIT = "is_using_flexible_visit";

    // ==================== 商店/方案 ====================
    public static final String SHOP_VIEW_TYPE = "view_type";
    public static final String SHOP_USE_PLAN = "use_plan";
    public static final String SHOP_PLAN_AUTH = "plan_auth";

    // ==================== 权限 ====================
    public static final String PERMISSION_CAMERA_FIRST = "camera_permission_first";
    public static final String PERMISSION_STORAGE_FIRST = "storage_permission_first";
    public static final String PERMISSION_BLUETOOTH_FIRST = "bluetooth_permission_first";
    public static final String PERMISSION_CONTACTS_FIRST = "contacts_permission_first";
    public static final String PERMISSION_AUDIO_FIRST = "audio_permission_first";

    // ==================== 错误冷却 ====================
    public static final String ERROR_COOLDOWN_PREFIX = "error_cooldown_";

    // ==================== X5 网页 ====================
    public static final String X5_INSTALL_PREFIX = "install_x5_";

    // ==================== 休假 ====================
    public static final String VACATION_IS_ANNUAL = "is_annual";
    public static final String VACATION_IS_OT_LEAVE = "is_otleave";
    public static final String VACATION_OTLEAVE_TYPE = "otleave_type";
    public static final String VACATION_ANNUAL_LEAVE = "annual_leave";
    public static final String VACATION_ANNUAL_LEAVE_VALID = "annual_leave_valid";
    public static final String VACATION_OT_LEAVE = "ot_leave";
    public static final String VACATION_HOUR = "hour";
    /**
     * Key strings mix snake_case and camelCase. Copy them exactly and never normalise them, or
     * existing values will no longer be found.
     */
    public static final String VACATION_ANNUAL_HOUR = "annualHour";
    public static final String VACATION_SUBMIT_LIMIT_SWITCH = "submitLimitSwitch";
    public static final String VACATION_SUBMIT_LIMIT_HOUR = "submitLimitHour";

    // ==================== 轨迹上报 ====================
    public static final String TRACK_REPORTING_FREQUENCY = "track_reporting_frequency";

    // ==================== 上报视图类型 ====================
    public static final String REPORT_VIEW_SUFFIX_DAILY = "daily_look_view_type";
    public static final String REPORT_VIEW_SUFFIX_WEEKLY = "weekly_look_view_type";
    public static final String REPORT_VIEW_SUFFIX_MONTHLY = "month_look_view_type";

    // ==================== 崩溃日志 ====================
    public static final String CRASH_UPLOADED_SIG_DATE = "crash_uploaded_sig_date";

    // ==================== 流量 ====================
    public static final String WATCH_TRAFFIC = "watch_traffic";
}
