/*
 * Fetches the company's check settings with a POST and passes them to SetupHelperConfigManager.
 * The reply may carry the fields at its root or inside a data object. Each missing field falls
 * back to the SetupHelperConfig default, and the reminder interval is clamped to 5 through 1440
 * minutes before the config is built. Since every exception is caught here, the outcome is
 * reported only through event.setSuccess.
 */
package com.garbenor.waiqing.setupassistant;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;

import org.json.JSONObject;

/**
 * 核对设置（requireManualConfirm / repeatRemindEnabled / repeatRemindMinutes）拉取 Runner。
 *
 * <p>返回示例（兼容根层或 data 包裹两种形态）：</p>
 * <pre>
 * {"requireManualConfirm": false, "repeatRemindEnabled": true, "repeatRemindMinutes": 30}
 * </pre>
 *
 * <p>成功后调用 {@link SetupHelperConfigManager#updateConfig} 更新配置。</p>
 */
public class SetupHelperConfigFetchRunner extends XHttpRunner {

    @Override
    public void onEventRun(Event event) throws Exception {
        try {
            RequestParams params = new RequestParams();
            // Sends the request body as a JSON stream, and the params carry no fields.
            params.setUseJsonStreamer(true);
            JSONObject ret = doPost(event,
                    "/api/phoneHelper/getCompanySetting", params);
            if (ret == null) {
                SetupHelperLogger.getInstance().warn("config fetch ret null");
                event.setSuccess(false);
                return;
            }
            // 兼容两种返回结构：根层直接字段 / data 包裹
            JSONObject body = ret.optJSONObject("data");
            // If data is absent or not a JSON object, the root itself is read, so both reply
            // shapes are parsed the same way.
            if (body == null) {
                body = ret;
            }
            boolean requireManual = body.optBoolean("requireManualConfirm",
                    SetupHelperConfig.REQUIRE_MANUAL_CONFIRM_DEFAULT);
            boolean repeatRemindEnabled = body.optBoolean("repeatRemindEnabled",
                    SetupHelperConfig.REPEAT_REMIND_ENABLED_DEFAULT);
            int repeatRemindMinutesRaw = body.optInt("repeatRemindMinutes",
                    SetupHelperConfig.REPEAT_REMIND_DEFAULT_MINUTES);
            // Example: a raw 2 becomes 5 and a raw 2000 becomes 1440. The raw value is still
            // logged next to the clamped one.
            int repeatRemindMinutes = SetupHelperConfig.withClampedRepeatRemindMinutes(repeatRemindMinutesRaw);

            SetupHelperConfig cfg = new SetupHelperConfig(requireManual, repeatRemindEnabled, repeatRemindMinutes);
            // Only a fully parsed config reaches the manager. A null reply or an exception makes
            // no update call at all.
            SetupHelperConfigManager.getInstance().updateConfig(cfg);
            SetupHelperLogger.getInstance().log("fetch ok"
                    + " D=" + requireManual
                    + " D7=" + repeatRemindEnabled
                    + " D8raw=" + repeatRemindMinutesRaw
                    + " D8clamped=" + repeatRemindMinutes);
            event.setSuccess(true);
        } catch (Exception e) {
            SetupHelperLogger.getInstance().warn("config fetch failed: " + e.getMessage());
            event.setSuccess(false);
        }
    }
}
