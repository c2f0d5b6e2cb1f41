package com.garbenor.utils;

import android.text.TextUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills plain objects from JSON by their fields. A field is read from the key of its
 * {@link JsonAnnotation} (the first of several keys present), else from its own name; keys
 * missing or null in the JSON leave the field as it is. Static and final fields are skipped.
 */
public class JsonParseUtils {

	/**
	 * Builds an item of clazz. A constructor taking the JSONObject parses it by itself. Otherwise
	 * the no-argument constructor or the one taking the id (from {@link JsonImplementation}'s
	 * keys, "id" by default) is used, the id is set, and then all fields of the class and its
	 * superclasses are parsed, and the item may finish in its onJsonParseEnd(JSONObject). Null when
	 * the class can't be built.
	 */
	public static <T> T buildObject(Class<T> clazz, JSONObject jo) {
		if (jo == null || clazz == null) {
			return null;
		}
		try {
			Constructor<T> c = findConstructor(clazz, JSONObject.class);
			if (c != null) {
				return c.newInstance(jo);
			}
			String id = getString(jo, getIdKeys(clazz));
			T item;
			if ((c = findConstructor(clazz)) != null) {
				item = c.newInstance();
			} else if ((c = findConstructor(clazz, String.class)) != null) {
				item = c.newInstance(id == null ? "" : id);
			} else {
				return null;
			}
			if (id != null) {
				setId(item, id);
			}
			parseAll(jo, item);
			onJsonParseEnd(item, jo);
			return item;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * An item whose class (or a superclass) has a method onJsonParseEnd(JSONObject) finishes its
	 * parse there, with the JSON it was built from.
	 */
	private static void onJsonParseEnd(Object item, JSONObject jo) throws Exception {
		for (Class<?> cls = item.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
			try {
				Method m = cls.getDeclaredMethod("onJsonParseEnd", JSONObject.class);
				m.setAccessible(true);
				m.invoke(item, jo);
				return;
			} catch (NoSuchMethodException e) {
				// not declared here: its superclass may
			}
		}
	}

	/**
	 * Parses the fields declared by the item's own class (not its superclasses).
	 */
	public static void parse(JSONObject jo, Object item) {
		if (jo == null || item == null) {
			return;
		}
		parseFields(jo, item, item.getClass());
	}

	/**
	 * Parses the fields of the item's class and of all its superclasses; returns the item.
	 */
	public static <T> T parseAll(JSONObject jo, T item) {
		if (jo == null || item == null) {
			return item;
		}
		for (Class<?> cls = item.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
			parseFields(jo, item, cls);
		}
		return item;
	}

	/**
	 * The items of the array under key, built as clazz; an empty list when the key is missing.
	 */
	public static <T> List<T> parseArrays(JSONObject jo, String key, Class<T> clazz) {
		List<T> list = new ArrayList<T>();
		parseArrays(jo, list, key, clazz);
		return list;
	}

	public static <T> void parseArrays(JSONObject jo, List<T> list, String key, Class<T> clazz) {
		if (jo == null) {
			return;
		}
		parseArrays(getJSONArray(jo, key), list, clazz);
	}

	public static <T> List<T> parseArrays(JSONArray ja, Class<T> clazz) {
		List<T> list = new ArrayList<T>();
		parseArrays(ja, list, clazz);
		return list;
	}

	/**
	 * Adds the items of ja, built as clazz, to list. Items that can't be built are left out.
	 */
	@SuppressWarnings("unchecked")
	public static <T> void parseArrays(JSONArray ja, List<T> list, Class<T> clazz) {
		if (ja == null || list == null) {
			return;
		}
		for (int i = 0; i < ja.length(); i++) {
			Object v = ja.opt(i);
			if (v == null || v == JSONObject.NULL) {
				continue;
			}
			Object item = clazz == null || clazz == Object.class ? v : convert(v, clazz, null);
			if (item != null) {
				list.add((T) item);
			}
		}
	}

	public static List<String> parseStringArray(JSONObject jo, String key) {
		return parseArrays(jo, key, String.class);
	}

	/**
	 * The object under key; a string value holding a JSON object is parsed. Null when there is none.
	 */
	public static JSONObject getJSONObject(JSONObject jo, String key) {
		Object v = jo == null ? null : jo.opt(key);
		return (JSONObject) convert(v, JSONObject.class, null);
	}

	/**
	 * The array under key; a string value holding a JSON array is parsed. Null when there is none.
	 */
	public static JSONArray getJSONArray(JSONObject jo, String key) {
		Object v = jo == null ? null : jo.opt(key);
		return (JSONArray) convert(v, JSONArray.class, null);
	}

	/**
	 * true for true, "true", or a number (or numeric text) other than 0.
	 */
	public static boolean safeGetBoolean(JSONObject jo, String key) {
		Object v = jo == null ? null : jo.opt(key);
		Boolean b = (Boolean) convert(v, Boolean.class, null);
		return b != null && b;
	}

	/**
	 * Puts every non-null value of jo, as text, into map (a new one when null) and returns it.
	 */
	public static HashMap<String, String> safePutJsonObjectToMap(HashMap<String, String> map, JSONObject jo) {
		if (map == null) {
			map = new HashMap<String, String>();
		}
		if (jo != null) {
			Iterator<String> it = jo.keys();
			while (it.hasNext()) {
				String k = it.next();
				if (!jo.isNull(k)) {
					map.put(k, jo.opt(k).toString());
				}
			}
		}
		return map;
	}

	/**
	 * Puts every entry of map into jo (a new one when null) and returns it.
	 */
	public static JSONObject safePutMapToJsonObject(JSONObject jo, Map<String, ?> map) {
		if (jo == null) {
			jo = new JSONObject();
		}
		if (map != null) {
			for (Map.Entry<String, ?> e : map.entrySet()) {
				try {
					jo.put(e.getKey(), e.getValue());
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}
		}
		return jo;
	}

	/**
	 * The fields of the item and of its superclasses as JSON, under the first key of their
	 * annotation or their name; null values are left out. Lists become arrays, other objects
	 * nested JSON objects.
	 */
	public static JSONObject itemToJSONObject(Object item) {
		JSONObject jo = new JSONObject();
		if (item == null) {
			return jo;
		}
		for (Class<?> cls = item.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
			for (Field f : cls.getDeclaredFields()) {
				int m = f.getModifiers();
				if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) {
					continue;
				}
				JsonAnnotation a = f.getAnnotation(JsonAnnotation.class);
				if (a != null && a.buildItem()) {
					continue;
				}
				String key = getKeys(f, a)[0];
				if (jo.has(key)) {
					continue;
				}
				try {
					f.setAccessible(true);
					Object v = toJsonValue(f.get(item));
					if (v != null) {
						jo.put(key, v);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return jo;
	}

	private static Object toJsonValue(Object v) {
		if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean
				|| v instanceof JSONObject || v instanceof JSONArray || v instanceof Character) {
			return v;
		}
		if (v instanceof Enum) {
			return ((Enum<?>) v).name();
		}
		if (v instanceof Collection) {
			JSONArray ja = new JSONArray();
			for (Object o : (Collection<?>) v) {
				ja.put(toJsonValue(o));
			}
			return ja;
		}
		if (v.getClass().isArray()) {
			JSONArray ja = new JSONArray();
			for (int i = 0; i < Array.getLength(v); i++) {
				ja.put(toJsonValue(Array.get(v, i)));
			}
			return ja;
		}
		if (v instanceof Map) {
			JSONObject jo = new JSONObject();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				try {
					jo.put(String.valueOf(e.getKey()), toJsonValue(e.getValue()));
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}
			return jo;
		}
		return itemToJSONObject(v);
	}

	private static void parseFields(JSONObject jo, Object item, Class<?> cls) {
		for (Field f : cls.getDeclaredFields()) {
			int m = f.getModifiers();
			if (Modifier.isStatic(m) || Modifier.isFinal(m) || f.isSynthetic()) {
				continue;
			}
			JsonAnnotation a = f.getAnnotation(JsonAnnotation.class);
			try {
				f.setAccessible(true);
				if (a != null && a.buildItem()) {
					Class<?> type = a.listItem() == Object.class ? f.getType() : a.listItem();
					Object v = buildObject(type, jo);
					if (v != null) {
						f.set(item, v);
					}
					continue;
				}
				String key = null;
				for (String k : getKeys(f, a)) {
					if (jo.has(k) && !jo.isNull(k)) {
						key = k;
						break;
					}
				}
				if (key == null) {
					continue;
				}
				Class<?> itemClass = a == null ? Object.class : a.listItem();
				if (itemClass == Object.class) {
					itemClass = getListItemClass(f);
				}
				Object v = convert(jo.get(key), f.getType(), itemClass);
				if (v != null) {
					f.set(item, v);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static String[] getKeys(Field f, JsonAnnotation a) {
		if (a != null && !TextUtils.isEmpty(a.jsonKey())) {
			List<String> keys = new ArrayList<String>();
			for (String k : a.jsonKey().split(",")) {
				if (!TextUtils.isEmpty(k.trim())) {
					keys.add(k.trim());
				}
			}
			if (keys.size() > 0) {
				return keys.toArray(new String[keys.size()]);
			}
		}
		return new String[] { f.getName() };
	}

	private static Class<?> getListItemClass(Field f) {
		Type t = f.getGenericType();
		if (t instanceof ParameterizedType) {
			Type[] args = ((ParameterizedType) t).getActualTypeArguments();
			if (args.length == 1 && args[0] instanceof Class) {
				return (Class<?>) args[0];
			}
		}
		return Object.class;
	}

	/**
	 * v as an instance of type; null when it can't be converted.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convert(Object v, Class<?> type, Class<?> itemClass) {
		if (v == null || v == JSONObject.NULL) {
			return null;
		}
		if (type.isInstance(v) && !(v instanceof JSONArray && Collection.class.isAssignableFrom(type))) {
			return v;
		}
		if (type == String.class || type == CharSequence.class) {
			return v.toString();
		}
		if (type == boolean.class || type == Boolean.class) {
			if (v instanceof Boolean) {
				return v;
			}
			if (v instanceof Number) {
				return ((Number) v).doubleValue() != 0;
			}
			String s = v.toString().trim();
			if ("true".equalsIgnoreCase(s)) {
				return true;
			}
			if ("false".equalsIgnoreCase(s) || s.length() == 0) {
				return false;
			}
			Double d = toDouble(s);
			return d != null ? d != 0 : null;
		}
		if (type.isPrimitive() || Number.class.isAssignableFrom(type)) {
			Number n;
			if (v instanceof Number) {
				n = (Number) v;
			} else if (v instanceof Boolean) {
				n = (Boolean) v ? 1 : 0;
			} else {
				String s = v.toString().trim();
				if (s.length() == 0) {
					return null;
				}
				try {
					n = Long.parseLong(s);
				} catch (NumberFormatException e) {
					n = toDouble(s);
				}
				if (n == null) {
					return null;
				}
			}
			if (type == int.class || type == Integer.class) {
				return n.intValue();
			} else if (type == long.class || type == Long.class) {
				return n.longValue();
			} else if (type == double.class || type == Double.class) {
				return n.doubleValue();
			} else if (type == float.class || type == Float.class) {
				return n.floatValue();
			} else if (type == short.class || type == Short.class) {
				return n.shortValue();
			} else if (type == byte.class || type == Byte.class) {
				return n.byteValue();
			}
			return null;
		}
		if (type == char.class || type == Character.class) {
			String s = v.toString();
			return s.length() > 0 ? s.charAt(0) : null;
		}
		if (v instanceof String) {
			String s = ((String) v).trim();
			try {
				if (s.startsWith("{")) {
					v = new JSONObject(s);
				} else if (s.startsWith("[")) {
					v = new JSONArray(s);
				}
			} catch (JSONException e) {
				return null;
			}
			if (type.isInstance(v) && !(v instanceof JSONArray && Collection.class.isAssignableFrom(type))) {
				return v;
			}
		}
		if (type.isEnum()) {
			try {
				return Enum.valueOf((Class<Enum>) type, v.toString());
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
		if (v instanceof JSONArray) {
			JSONArray ja = (JSONArray) v;
			if (type.isArray()) {
				Class<?> ct = type.getComponentType();
				Object array = Array.newInstance(ct, ja.length());
				for (int i = 0; i < ja.length(); i++) {
					Object o = convert(ja.opt(i), ct, null);
					if (o != null) {
						Array.set(array, i, o);
					}
				}
				return array;
			}
			if (type.isAssignableFrom(ArrayList.class)) {
				List list = new ArrayList();
				parseArrays(ja, list, (Class) itemClass);
				return list;
			}
			if (Collection.class.isAssignableFrom(type) && !type.isInterface()
					&& !Modifier.isAbstract(type.getModifiers())) {
				try {
					Collection c = (Collection) type.newInstance();
					List list = new ArrayList();
					parseArrays(ja, list, (Class) itemClass);
					c.addAll(list);
					return c;
				} catch (Exception e) {
					return null;
				}
			}
			return null;
		}
		if (v instanceof JSONObject) {
			JSONObject jo = (JSONObject) v;
			if (type.isAssignableFrom(HashMap.class)) {
				return safePutJsonObjectToMap(null, jo);
			}
			if (type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
				return null;
			}
			return buildObject(type, jo);
		}
		return null;
	}

	private static Double toDouble(String s) {
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String[] getIdKeys(Class<?> clazz) {
		for (Class<?> cls = clazz; cls != null; cls = cls.getSuperclass()) {
			JsonImplementation impl = cls.getAnnotation(JsonImplementation.class);
			if (impl != null) {
				return impl.idJsonKey().split(",");
			}
		}
		return new String[] { "id" };
	}

	private static String getString(JSONObject jo, String[] keys) {
		for (String k : keys) {
			k = k.trim();
			if (jo.has(k) && !jo.isNull(k)) {
				return jo.opt(k).toString();
			}
		}
		return null;
	}

	private static void setId(Object item, String id) {
		try {
			Method m = item.getClass().getMethod("setId", String.class);
			m.invoke(item, id);
		} catch (NoSuchMethodException e) {
			// not an item with an id
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> Constructor<T> findConstructor(Class<T> clazz, Class<?>... params) {
		for (Constructor<?> c : clazz.getDeclaredConstructors()) {
			Class<?>[] types = c.getParameterTypes();
			if (types.length == params.length) {
				boolean same = true;
				for (int i = 0; i < types.length; i++) {
					same &= types[i] == params[i];
				}
				if (same) {
					c.setAccessible(true);
					return (Constructor<T>) c;
				}
			}
		}
		return null;
	}
}
