package com.garbenor.waiqing.ui.a.extention.customfields;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * After login the app fetches the company's words (/index/getLanguagePack) and puts
 * them for the {variables} of its texts; a variable the company left alone keeps the app's word.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class CustomTextManagerTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
	}

	@Test
	public void companyWordsReplaceTheVariables() throws Exception {
		CustomTextManager ctm = CustomTextManager.getInstance();
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		// the seeded company calls inspections 巡查 where the app says 巡店
		StartTestSupport.waitFor(() -> "巡查记录".equals(ctm.formatCustomText("{xundian}记录")));
		assertEquals("新增客户", ctm.formatCustomText("新增{kehu}"));
	}
}
