package com.garbenor.waiqing.ui.clientmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.ui.clientmanage.scan.ScanSelectInfoActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;


/**
 * Scanning a business card into a client: the photo is uploaded, its words come from
 * the card recognition (/common/baseData/wordRecognition, the OCR stand-in) and the lines the
 * user keeps go to the client form's fields they look like.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class ScanImportTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void cardWordsFillTheClientFields() throws Exception {
		File card = new File(RuntimeEnvironment.getApplication().getCacheDir(), "card.png");
		FileOutputStream out = new FileOutputStream(card);
		Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		ScanSelectInfoActivity a = Robolectric.buildActivity(ScanSelectInfoActivity.class).setup().get();
		ScanImportActivityPlugin scan = a.getPlugins(ScanImportActivityPlugin.class).iterator().next();
		scan.requestScan();
		scan.onPictureChoosed(card.getAbsolutePath(), null);
		StartTestSupport.waitFor(() -> a.getScanSelectAdapter().getCount() == 5);

		// the title line is not kept
		a.onItemClick(null, null, a.getScanSelectAdapter().getAllItem().indexOf("销售经理"), 0);
		a.onClick(a.findViewById(com.garbenor.waiqing_core.R.id.btnOK));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		HashMap<String, Propertys> values = (HashMap<String, Propertys>) shadowOf(a).getResultIntent().getSerializableExtra("default_values");
		assertEquals("华联商贸有限公司", values.get("name").getStringValue("company"));
		assertEquals("张伟", values.get("contact_json-name").getStringValue("name"));
		assertEquals("13812345678", values.get("contact_json-cellphone").getStringValue("cellphone"));
		assertEquals("zhangwei@hualian.cn", values.get("contact_json-email").getStringValue("email"));
		assertFalse(values.containsKey("contact_json-position"));
	}

	// on the client form, the card's lines kept fill the contact's rows
	@Test
	public void cardFillsTheClientFormsContactRows() throws Exception {
		WQApplication.registerFunctionInfo(com.garbenor.waiqing.ui.common_module.R.string.fun_clientmanage, 0, 0, new ClientManageFunctionConfiguration("9").setTemplateId("1"));
		File card = new File(RuntimeEnvironment.getApplication().getCacheDir(), "card.png");
		FileOutputStream out = new FileOutputStream(card);
		Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		ClientManageFillActivity f = Robolectric.buildActivity(ClientManageFillActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ClientManageFillActivity.class).putExtra("fun_id", "9")).setup().get();
		StartTestSupport.waitFor(() -> f.findInfoItem("ext_2") != null);
		ScanImportActivityPlugin scan = f.getPlugins(ScanImportActivityPlugin.class).iterator().next();
		scan.requestScan();
		scan.onPictureChoosed(card.getAbsolutePath(), null);
		final Intent[] select = new Intent[1];
		StartTestSupport.waitFor(() -> {
			ShadowActivity.IntentForResult i = shadowOf(f).getNextStartedActivityForResult();
			select[0] = i != null && StartTestSupport.isOf(i.intent, ScanSelectInfoActivity.class) ? i.intent : select[0];
			return select[0] != null;
		});
		ScanSelectInfoActivity a = Robolectric.buildActivity(ScanSelectInfoActivity.class, select[0]).setup().get();
		a.onClick(a.findViewById(com.garbenor.waiqing_core.R.id.btnOK));
		shadowOf(f).receiveResult(select[0], Activity.RESULT_OK, shadowOf(a).getResultIntent());
		assertEquals("张伟", f.getDataContextShowString("contact_json-name"));
		assertEquals("13812345678", f.getDataContextShowString("contact_json-cellphone"));
		assertEquals("zhangwei@hualian.cn", f.getDataContextShowString("contact_json-email"));
	}
}
