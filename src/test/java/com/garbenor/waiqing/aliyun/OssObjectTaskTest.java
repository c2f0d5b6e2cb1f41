package com.garbenor.waiqing.aliyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.aliyun.android.oss.OSSException;
import com.aliyun.android.oss.model.OSSObject;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.waiqing.Constant;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.fun.FieldsBaseActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.http.PostFileRunner;
import com.garbenor.waiqing.ui.approval.common.ApprovalCommonDetailActivity;
import com.garbenor.waiqing.ui.approval.common.ApprovalCommonFillActivity;
import com.garbenor.waiqing_core.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.linearlistview.LinearListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.apache.http.HttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

/** An attachment goes to OSS (through its stand-in) and comes back the same. */
@RunWith(RobolectricTestRunner.class)
public class OssObjectTaskTest {

	@Test
	public void uploadedFileIsStoredUnderItsKeyAndDownloadsTheSame() throws Exception {
		File dir = Files.createTempDirectory("oss").toFile();
		System.setProperty("oss.store.dir", dir.getAbsolutePath());
		File f = File.createTempFile("att", ".txt");
		FileOutputStream out = new FileOutputStream(f);
		out.write("附件内容".getBytes("UTF-8"));
		out.close();

		Event event = new Event("upload", new Object[0]);
		UploadObjectTask up = new UploadObjectTask("bucket", "a/att.txt", "text/plain", f.getAbsolutePath(), event);
		up.initKey("id", "key");
		assertNotNull(up.getResult());
		assertEquals(100, event.getProgress());

		final ByteArrayOutputStream got = new ByteArrayOutputStream();
		BaseDownloadObjectTask down = new BaseDownloadObjectTask("bucket", "a/att.txt") {
			@Override
			public OSSObject getResult() throws OSSException {
				HttpResponse res = execute();
				try {
					InputStream in = res.getEntity().getContent();
					byte[] buf = new byte[1024];
					for (int rc; (rc = in.read(buf)) != -1;) {
						got.write(buf, 0, rc);
					}
				} catch (Exception e) {
					throw new OSSException(e);
				}
				return new OSSObject(getBucketName(), getObjectKey());
			}
		};
		down.initKey("id", "key");
		down.getResult();
		assertEquals("附件内容", got.toString("UTF-8"));
		System.clearProperty("oss.store.dir");
	}

	// a form's attachment ("6") goes up by the app's upload event (its object named by
	// /api/fileSpace/allocateUploadSpace) and comes down by that object name to the path asked
	@Test
	public void anAttachmentGoesUpToOssAndComesDownByItsObjectName() throws Exception {
		File dir = Files.createTempDirectory("oss").toFile();
		System.setProperty("oss.store.dir", dir.getAbsolutePath());
		try {
			StartTestSupport.useStubServer();
			assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
			File f = File.createTempFile("report", ".txt");
			Files.write(f.toPath(), "附件内容".getBytes("UTF-8"));
			Event up = AndroidEventManager.getInstance().runEvent(EventCode.HTTP_PostFile, Constant.UploadType_Attachment, f.getAbsolutePath());
			assertTrue(up.getFailMessage(), up.isSuccess());
			String objectName = ((PostFileRunner.FileInfoProvider) up.getReturnParamAtIndex(2)).objetName();
			assertTrue(objectName, objectName.endsWith("/" + f.getName()));
			assertEquals("附件内容", new String(Files.readAllBytes(new File(dir, objectName).toPath()), "UTF-8"));

			Event down = AndroidEventManager.getInstance().runEvent(WQEventCode.HTTP_DownloadForObjectName, objectName, f.getAbsolutePath() + ".down");
			assertTrue(down.getFailMessage(), down.isSuccess());
			// saved to the path it was asked to, which the attachment's viewer opens
			assertEquals("附件内容", new String(Files.readAllBytes(new File(f.getAbsolutePath() + ".down").toPath()), "UTF-8"));
		} finally {
			System.clearProperty("oss.store.dir");
			StartTestSupport.tearDown();
		}
	}

	// a form's attachment field (the generic approval's, as the stub gives it) takes a
	// picked file; submitted, the server keeps its JSON; the detail lists it and a tap downloads it
	@Test
	public void anAttachmentPickedOnAFormIsSubmittedListedAndDownloaded() throws Exception {
		System.setProperty("oss.store.dir", Files.createTempDirectory("oss").toFile().getAbsolutePath());
		try {
			StartTestSupport.useStubServer();
			StartTestSupport.agreePrivacyPolicy();
			assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
			ApprovalCommonFillActivity fill = Robolectric.buildActivity(ApprovalCommonFillActivity.class,
					new Intent().putExtra("fun_id", "106")).setup().get();
			StartTestSupport.waitFor(() -> fill.findInfoItem("ext_2") != null);
			// the row shows its field's name, as the form's other rows do
			assertEquals("附件", name(row(fill, "ext_2")));
			File f = pickAttachment(fill, "ext_2", "报价单.txt");
			fill.setDataContext("ext_1", new DataContext("外出采购", "外出采购"));
			fill.setDataContext("approval_id", new DataContext("10001", "张经理"));
			assertTrue(fill.requestSubmit());
			StartTestSupport.waitFor(() -> fill.isFinishing());

			List<JsonObject> sent = StubServer.get().store().collection("approvals");
			JsonObject a = sent.get(sent.size() - 1);
			JsonObject att = JsonParser.parseString(a.get("ext_2").getAsString()).getAsJsonArray().get(0).getAsJsonObject();
			assertEquals("报价单.txt", att.get("filename").getAsString());
			assertEquals(f.length(), att.get("size").getAsLong());
			assertTrue(att.get("objectName").getAsString().endsWith("/报价单.txt") && att.has("url"));

			ApprovalCommonDetailActivity d = Robolectric.buildActivity(ApprovalCommonDetailActivity.class,
					new Intent().putExtra("fun_id", "106").putExtra("id", a.get("id").getAsString())).setup().get();
			StartTestSupport.waitFor(() -> d.findInfoItem("ext_2") != null && d.findInfoItem("ext_2").mDataContext != null);
			assertEquals("附件", name(row(d, "ext_2")));
			LinearListView list = (LinearListView) row(d, "ext_2").findViewById(R.id.gvAttachments);
			assertEquals("报价单.txt", ((TextView) list.getChildAt(0).findViewById(R.id.tvFileName)).getText().toString());
			list.getChildAt(0).performClick();
			// shown once downloaded by its object name
			StartTestSupport.waitFor(() -> shadowOf(d).peekNextStartedActivity() != null);
			assertEquals(Intent.ACTION_VIEW, shadowOf(d).getNextStartedActivity().getAction());
		} finally {
			System.clearProperty("oss.store.dir");
			StartTestSupport.tearDown();
			StubServer.stop();
		}
	}

	private static String name(View row) {
		TextView tv = (TextView) row.findViewById(R.id.tvName);
		return tv == null ? null : tv.getText().toString();
	}

	/** A file of the name picked on the attachment field's row (its add button, the document picker). */
	public static File pickAttachment(FieldsBaseActivity a, String id, String fileName) throws Exception {
		row(a, id).findViewById(R.id.tvAddAttachment).performClick();
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
		File f = new File(a.getFilesDir(), fileName);
		Files.write(f.toPath(), "附件内容".getBytes("UTF-8"));
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(FileProvider.getUriForFile(a, a.getString(R.string.account_file_authority), f)));
		return f;
	}

	public static View row(FieldsBaseActivity a, String id) {
		InfoItemAdapter adapter = a.findInfoItemAdapter(id);
		return adapter.getView(adapter.getAllItem().indexOf(a.findInfoItem(id)), null, new FrameLayout(a));
	}
}
