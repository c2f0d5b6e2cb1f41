/*
 * Exercises JsonParseUtils and FaceDetail. Objects are filled from annotated keys and from field
 * names, and arrays are read into NameObject lists. Sections are parsed, with numbers given as
 * text. String arrays and booleans are read loosely.
 */
package com.garbenor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.garbenor.core.NameObject;
import com.garbenor.daka.DakaPresenceInfo;
import com.garbenor.waiqing.face.FaceDetail;

@RunWith(RobolectricTestRunner.class)
public class JsonParseUtilsTest {

	@Test
	public void annotatedKeysAndFieldNamesFillTheItem() throws Exception {
		// time_describe fills the time description through its key mapping, and the unknown key
		// other is ignored.
		DakaPresenceInfo info = JsonParseUtils.buildObject(DakaPresenceInfo.class,
				new JSONObject("{\"name\":\"早班\",\"time_describe\":\"09:00-18:00\",\"other\":1}"));
		assertEquals("早班", info.getName());
		assertEquals("09:00-18:00", info.getPresenceTimeDescription());
		// No key supplies the detail, so it stays null.
		assertNull(info.getPresenceDetail());
	}

	@Test
	public void idAndNameComeFromTheirKeys() throws Exception {
		List<NameObject> list = JsonParseUtils.parseArrays(
				new JSONObject("{\"data\":[{\"id\":7,\"name\":\"广告骚扰\"}]}"), "data", NameObject.class);
		// The numeric id 7 comes back as the string "7".
		assertEquals("7", list.get(0).getId());
		assertEquals("广告骚扰", list.get(0).getName());
	}

	@Test
	public void sectionsParseWithTextNumbersAndArraysOfObjects() throws Exception {
		FaceDetail d = new FaceDetail(new JSONObject("{\"user_info\":{\"id\":\"12\",\"name\":\"王五\"},"
				+ "\"face_info\":{\"status\":1,\"pic_url\":\"a.jpg\"},"
				+ "\"face_op_info\":[{},{}]}"));
		// The id arrives as the text "12" and is read as the number 12.
		assertEquals(12, d.user_info.id);
		assertEquals("王五", d.user_info.name);
		assertEquals("a.jpg", d.face_info.pic_url);
		// Each of the two empty objects still yields an entry.
		assertEquals(2, d.face_op_info.size());
	}

	@Test
	public void stringArraysAndBooleansReadLoosely() throws Exception {
		JSONObject jo = new JSONObject("{\"fun_list\":[\"1\",25],\"a\":\"1\",\"b\":0,\"c\":\"true\"}");
		List<String> funs = JsonParseUtils.parseStringArray(jo, "fun_list");
		// A string and a number in one array both come back as strings.
		assertEquals("[1, 25]", funs.toString());
		// A missing key gives an empty list, not null.
		assertEquals(0, JsonParseUtils.parseStringArray(jo, "missing").size());
		// "1" and "true" read as true and 0 reads as false, whatever the JSON type.
		assertEquals(true, JsonParseUtils.safeGetBoolean(jo, "a"));
		assertEquals(false, JsonParseUtils.safeGetBoolean(jo, "b"));
		assertEquals(true, JsonParseUtils.safeGetBoolean(jo, "c"));
	}
}
