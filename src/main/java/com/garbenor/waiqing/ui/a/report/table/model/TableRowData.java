/*
 * Keeps one table row as an insertion-ordered map from column name to value, and converts it to
 * and from JSONObject. fromJSONObject turns top-level JSON arrays into ArrayList so pic cells can
 * be iterated and replaced, and stores JSONObject.NULL as null. toJSONObject reverses this: null
 * becomes JSONObject.NULL and any Iterable becomes a JSONArray.
 */
package com.garbenor.waiqing.ui.a.report.table.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 自定义表格“一行数据”的内存模型。
 *
 * - 以列名为 key，列值统一以 Object 存储（文本/数字、选择项、图片路径列表等）。
 *
 * 关于 pic 列的存储约定：
 * - pic 列单元格保存路径列表，可包含多张图片。
 * - 本地路径与远端 URL 都允许在列表中夹杂出现，提交前由 {@link com.garbenor.waiqing.ui.a.report.table.TableUploadSubmitIntercepter}
 *   统一批量上传，并把本地路径替换成服务端返回的 URL。
 */
public class TableRowData implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * LinkedHashMap makes toJSONObject visit the columns in the order they were first put.
	 */
	private final LinkedHashMap<String, Object> mValues = new LinkedHashMap<>();

	/**
	 * Null column names are ignored, so the map never holds a null key, and get with null gives
	 * null.
	 */
	public void put(String colName, Object value) {
		if (colName == null) {
			return;
		}
		mValues.put(colName, value);
	}

	public Object get(String colName) {
		if (colName == null) {
			return null;
		}
		return mValues.get(colName);
	}

	public Object remove(String colName) {
		return mValues.remove(colName);
	}

	public Set<String> keySet() {
		return mValues.keySet();
	}

	public boolean containsKey(String colName) {
		return mValues.containsKey(colName);
	}

	public int size() {
		return mValues.size();
	}

	public JSONObject toJSONObject() {
		JSONObject jo = new JSONObject();
		for (Map.Entry<String, Object> entry : mValues.entrySet()) {
			String key = entry.getKey();
			Object val = entry.getValue();
			try {
				if (val == null) {
					jo.put(key, JSONObject.NULL);
					continue;
				}
				// Each element is put as is, with null elements written as JSONObject.NULL, so a
				// pic list becomes an array of strings.
				if (val instanceof Iterable<?>) {
					JSONArray array = new JSONArray();
					for (Object item : (Iterable<?>) val) {
						array.put(item == null ? JSONObject.NULL : item);
					}
					jo.put(key, array);
					continue;
				}
				jo.put(key, val);
			} catch (Exception e) {
				try {
					jo.put(key, String.valueOf(val));
				} catch (Exception ignore) {
				}
			}
		}
		return jo;
	}

	public static TableRowData fromJSONObject(JSONObject jo) {
		TableRowData data = new TableRowData();
		if (jo == null) {
			return data;
		}
		Iterator<String> keys = jo.keys();

		while (keys.hasNext()) {
			String key = keys.next();
			Object val = jo.opt(key);
			// Only top-level arrays are copied into lists. Nested objects and other values are
			// stored as JSON returned them.
			if (val instanceof JSONArray) {
				JSONArray array = (JSONArray) val;
				ArrayList<Object> list = new ArrayList<>(array.length());
				for (int i = 0; i < array.length(); i++) {
					list.add(array.opt(i));
				}
				data.put(key, list);
			} else {
				// JSONObject.NULL 存为 null
				data.put(key, val == JSONObject.NULL ? null : val);
			}
		}
		return data;
	}
}
