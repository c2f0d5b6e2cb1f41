/*
 * Builds a column definition from JSON and turns its option content, whatever its shape, into one
 * flat JSON array string. fromJson reads the plain fields with defaults and passes content to
 * normalizeOptionContent. That method tries content, then content_options, through tryNormalize.
 * Object forms go through convertNewProtocol, which uses flattenLevelOptions for tree options so
 * each entry carries its parent id.
 */
package com.garbenor.waiqing.ui.a.report.table.model;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义表格字段定义。
 *
 * 兼容处理：
 * - `content`（下拉/单选/多选选项）可能有多种形态：
 *   1) JSON 数组字符串：`[{...}]`
 *   2) 协议对象字符串：{"is_level":0,"options":[{id,name,pid?}...],"level_options":[{...,children:[...]}...]}
 *   3) 已解析的 JSONArray / JSONObject
 *   4) 空字符串 / 不规范格式
 *
 * 这里在 fromJson 阶段做一次 normalize，把 content 统一转为 JSONArray 字符串，
 * 下游只需要 new JSONArray(content) 即可。
 */
public class TableColumn implements Serializable {
	private static final long serialVersionUID = 1L;
	public String col_name;
	public String alias;
	public String type;
	public int is_must;
	public int sort;
	/** 下拉/单选/多选选项（JSON 数组字符串，元素 {"id":"","name":"","pid":""}，pid 仅层级下拉使用） */
	public String content;
	/** 是否已删除，0 为未删除 */
	public int is_deleted;

	public static TableColumn fromJson(JSONObject jo) {
		if (jo == null) {
			return null;
		}
		TableColumn c = new TableColumn();
		c.col_name = jo.optString("col_name", "");
		c.alias = jo.optString("alias", "");
		// A missing type defaults to input.
		c.type = jo.optString("type", "input");
		c.is_must = jo.optInt("is_must", 0);
		c.sort = jo.optInt("sort", 0);
		c.content = normalizeOptionContent(jo);
		c.is_deleted = jo.optInt("is_deleted", 0);
		return c;
	}

	/**
	 * Gives null when neither key yields a usable value. For example, content "" with no
	 * content_options gives null, so downstream code must allow content to be null.
	 */
	private static String normalizeOptionContent(JSONObject jo) {
		Object content = jo.opt("content");
		String normalized = tryNormalize(content);
		if (normalized != null) {
			return normalized;
		}
		// content 无法解析时回退到 content_options
		normalized = tryNormalize(jo.opt("content_options"));
		if (normalized != null) {
			return normalized;
		}
		return null;
	}

	/**
	 * An array is passed through as is. An object goes through convertNewProtocol. A string is
	 * parsed as an array first and then as a protocol object. Any other type, or a failed parse,
	 * gives null.
	 */
	private static String tryNormalize(Object val) {
		if (val == null || val == JSONObject.NULL) {
			return null;
		}
		if (val instanceof JSONArray) {
			return val.toString();
		}
		if (val instanceof JSONObject) {
			try {
				return convertNewProtocol((JSONObject) val);
			} catch (JSONException ignore) {
				return null;
			}
		}
		if (val instanceof String) {
			String s = (String) val;
			if (TextUtils.isEmpty(s)) {
				return null;
			}
			try {
				return new JSONArray(s).toString();
			} catch (JSONException ignore) {
				try {
					return convertNewProtocol(new JSONObject(s));
				} catch (JSONException ignore2) {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * With is_level 1 the tree is flattened; otherwise options is used, and a missing options
	 * array gives "[]". Each entry takes its id from id, value or name, and its name from name or
	 * label. Entries with no id are dropped, and pid is copied only if the key exists. For
	 * example, {"value":"7","label":"Red"} becomes {"id":"7","name":"Red"}.
	 */
	private static String convertNewProtocol(JSONObject root) throws JSONException {
		JSONArray source;
		if (root.optInt("is_level", 0) == 1) {
			source = new JSONArray();
			flattenLevelOptions(root.optJSONArray("level_options"), "0", source);
		} else {
			source = root.optJSONArray("options");
			if (source == null) {
				source = new JSONArray();
			}
		}
		JSONArray normalized = new JSONArray();
		for (int i = 0; i < source.length(); i++) {
			JSONObject option = source.optJSONObject(i);
			if (option == null) {
				continue;
			}
			String id = firstNonEmpty(
					option.optString("id"),
					option.optString("value"),
					option.optString("name"));
			String name = firstNonEmpty(
					option.optString("name"),
					option.optString("label"));
			if (TextUtils.isEmpty(id)) {
				continue;
			}
			JSONObject item = new JSONObject().put("id", id);
			if (!TextUtils.isEmpty(name)) {
				item.put("name", name);
			}
			if (option.has("pid")) {
				item.put("pid", option.optString("pid", "0"));
			}
			normalized.put(item);
		}
		return normalized.toString();
	}

	/**
	 * Walks depth-first, writing each parent before its children, with "0" as the pid of top-level
	 * entries. For example, A (id 1) with child B (id 2) gives [{id 1, pid 0}, {id 2, pid 1}].
	 * Every entry has a pid, so convertNewProtocol keeps it.
	 */
	private static void flattenLevelOptions(JSONArray levelOptions, String parentId, JSONArray output) throws JSONException {
		if (levelOptions == null) {
			return;
		}
		for (int i = 0; i < levelOptions.length(); i++) {
			JSONObject option = levelOptions.optJSONObject(i);
			if (option == null) {
				continue;
			}
			String name = option.optString("name", "");
			String id = firstNonEmpty(
					option.optString("id"),
					option.optString("value"),
					name);
			if (TextUtils.isEmpty(id)) {
				continue;
			}
			JSONObject item = new JSONObject()
					.put("id", id)
					.put("pid", parentId);
			if (!TextUtils.isEmpty(name)) {
				item.put("name", name);
			}
			output.put(item);

			JSONArray children = option.optJSONArray("children");
			if (children != null && children.length() > 0) {
				flattenLevelOptions(children, id, output);
			}
		}
	}

	/**
	 * Returns "" rather than null when every value is empty, so callers can test the result with
	 * TextUtils.isEmpty.
	 */
	private static String firstNonEmpty(String... values) {
		for (String value : values) {
			if (!TextUtils.isEmpty(value)) {
				return value;
			}
		}
		return "";
	}
}
