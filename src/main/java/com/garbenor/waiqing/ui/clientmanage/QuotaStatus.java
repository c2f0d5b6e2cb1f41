/*
 * Client quota state read from JSON. When enabled is 1, a status of normal or near selects the
 * soft dialog, and full, over or paused selects the block dialog.
 */
package com.garbenor.waiqing.ui.clientmanage;

import java.io.Serializable;

import org.json.JSONObject;

/** 客户配额状态。 */
public class QuotaStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed so that limit stays null unless onJsonParseEnd finds a present, non-null value.
     */
    public Integer limit;
    public int current;
    public String status;
    public String soft_msg;
    public String block_msg;
    public int enabled;

    /** JSON 解析结束后调用，limit 仅在存在且非 null 时赋值。 */
    private void onJsonParseEnd(JSONObject json) {
        if (json != null && json.has("limit") && !json.isNull("limit")) {
            limit = json.optInt("limit");
        }
    }

    /**
     * Any other status, or an enabled value other than 1, makes both checks return false.
     */
    public boolean shouldShowSoftDialog() {
        return enabled == 1 && ("normal".equals(status) || "near".equals(status));
    }

    public boolean shouldShowBlockDialog() {
        return enabled == 1 && ("full".equals(status) || "over".equals(status) || "paused".equals(status));
    }
}
