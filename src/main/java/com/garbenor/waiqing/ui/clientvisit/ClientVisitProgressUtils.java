/*
 * Provides static helpers for the follow-up field. They read the edit permission from JSON and
 * convert between a comma-separated id string and lists of IdAndName. They also join option names
 * for the tip text and choose the field label. Null inputs return false, an empty set, an empty
 * list or "" instead of throwing, and blank ids or names are skipped when strings are built.
 */
package com.garbenor.waiqing.ui.clientvisit;

import com.garbenor.waiqing.model.IdAndName;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * 跟进表单字段（progress_ids）工具类。
 *
 * <ul>
 *   <li>字段功能开关 key：{@code field_cli_progress_ids_enabled}（默认 1）</li>
 *   <li>机构设置开关 key：{@code client_visit_setting_allow_edit_progress}（默认 0）</li>
 *   <li>两者均为 1 时编辑拜访允许编辑跟进表单</li>
 *   <li>选中的 ID 以逗号分隔</li>
 * </ul>
 */
public final class ClientVisitProgressUtils {

    public static final String KEY_FIELD_PROGRESS_ENABLED = "field_cli_progress_ids_enabled";
    public static final String KEY_ALLOW_EDIT_PROGRESS = "client_visit_setting_allow_edit_progress";

    private static final String SEPARATOR = ",";
    private static final String SEPARATOR_NAME = "、";

    private ClientVisitProgressUtils() {
        // 工具类
    }

    /**
     * 解析"编辑拜访时跟进表单"开关。
     * 两者均 == 1 才返回 true。
     */
    public static boolean isAllowEditProgress(JSONObject validate) {
        if (validate == null) {
            return false;
        }
        // Missing keys take their defaults, so {} gives 1 and 0 and returns false, while
        // {"client_visit_setting_allow_edit_progress":1} alone returns true.
        int fieldEnable = validate.optInt(KEY_FIELD_PROGRESS_ENABLED, 1);
        int allowEdit = validate.optInt(KEY_ALLOW_EDIT_PROGRESS, 0);
        return fieldEnable == 1 && allowEdit == 1;
    }

    /**
     * 解析逗号分隔的 ID 字符串为 Set。
     */
    public static Set<String> parseProgressIds(String ids) {
        Set<String> out = new HashSet<>();
        if (ids == null) {
            return out;
        }
        // Each part is trimmed and empty parts are skipped, so "a, b,,c " gives {a, b, c}; ""
        // gives an empty set, and duplicate ids collapse.
        String[] arr = ids.split(SEPARATOR);
        for (String s : arr) {
            String t = s.trim();
            if (t.length() > 0) {
                out.add(t);
            }
        }
        return out;
    }

    /**
     * 将选中列表拼回逗号分隔 ID 串。空列表返回空字符串。
     */
    public static String joinSelectedIds(List<IdAndName> selected) {
        if (selected == null || selected.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (IdAndName item : selected) {
            // Blank ids are skipped but the rest are appended untrimmed, so [a, " ", b] gives
            // "a,b".
            if (item == null || item.id == null || item.id.trim().length() == 0) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(SEPARATOR);
            }
            sb.append(item.id);
        }
        return sb.toString();
    }

    /**
     * 把当前选中 ID 映射回 {@link IdAndName}。
     * 顺序按 {@code options} 原顺序。
     */
    public static List<IdAndName> filterSelected(List<IdAndName> options, Set<String> ids) {
        List<IdAndName> out = new ArrayList<>();
        // With a null or empty id set, nothing is selected.
        if (options == null || ids == null || ids.isEmpty()) {
            return out;
        }
        for (IdAndName item : options) {
            // The result follows the order of options; if the same option appears twice in the
            // list, it is added twice.
            if (item == null || item.id == null) {
                continue;
            }
            if (ids.contains(item.id)) {
                out.add(item);
            }
        }
        return out;
    }

    /**
     * 多条目用「、」拼接名称，用于多选提示文案。
     */
    public static String joinNamesByDun(List<IdAndName> selected) {
        if (selected == null || selected.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (IdAndName item : selected) {
            // Names are joined with the Chinese enumeration comma, so [A, B] gives "A、B"; blank
            // names are skipped.
            if (item == null || item.name == null || item.name.trim().length() == 0) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(SEPARATOR_NAME);
            }
            sb.append(item.name);
        }
        return sb.toString();
    }

    /**
     * 取字段标题：传入标题非空白时使用，否则回退默认。
     */
    public static String resolveProgressLabel(String fieldLabel, String defaultLabel) {
        // A non-blank label is returned as given, without trimming.
        if (fieldLabel == null || fieldLabel.trim().length() == 0) {
            return defaultLabel;
        }
        return fieldLabel;
    }
}
