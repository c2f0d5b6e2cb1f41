package com.garbenor.waiqing.ui.report.compete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.View;
import android.widget.ImageView;
import android.widget.EditText;
import android.app.AlertDialog;

import com.garbenor.common.LookPhotosActivity;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.fun.FillPhotoLookActivity;
import com.garbenor.waiqing.aliyun.OssObjectTaskTest;
import com.garbenor.waiqing.ui.approval.askleave.AskLeaveFillTest;
import com.garbenor.waiqing.ui.a.draft.DraftFillTest;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsManager;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;
import com.garbenor.waiqing.ui.a.report.table.TableFieldsItem;
import com.garbenor.waiqing.ui.a.report.table.TableFillActivityPlugin;
import com.garbenor.waiqing.ui.a.report.table.TableRowEditActivity;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.ui.clientmanage.ClientManageTest;
import com.garbenor.waiqing.ui.clientvisit.ClientVisitTest;
import com.garbenor.waiqing.ui.daka.Daka2ActivityTest;
import com.garbenor.waiqing_core.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.linearlistview.LinearListView;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

/**
 * A competitor report submitted (/reportups/competeadd); a new one copies the last
 * submission (/reportdetail/competedetail with is_for_last) without its pictures.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class, qualifiers = "zh-rCN")
public class CompeteFillActivityTest {

	private String mBase;

	@Before
	public void setUp() throws Exception {
		mBase = StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
		StubServer.stop();
	}

	private static CompeteFillActivity open() {
		Intent intent = new Intent(WQApplication.getApplication(), CompeteFillActivity.class).putExtra("fun_id", "23");
		return Robolectric.buildActivity(CompeteFillActivity.class, intent).setup().get();
	}

	/** The back office gives the competitor reports these fields (each as /index/field lists it): a form opened after they are kept. */
	private static CompeteFillActivity withFields(String... list) throws Exception {
		JsonObject fields = ((JsonObject) ReflectionHelpers.getField(StubServer.get().store(), "seed")).getAsJsonObject("fields").getAsJsonObject("23");
		for (String field : list) {
			fields.getAsJsonArray("list").add(JsonParser.parseString(field));
		}
		fields.addProperty("servertime", 1766000000);
		// a form opened asks for the fields again; a form opened after they are kept shows the new ones
		open();
		String last = JsonParser.parseString(list[list.length - 1]).getAsJsonObject().get("name").getAsString();
		StartTestSupport.waitFor(() -> CustomFieldsManager.findCustomFieldsByName(CustomFieldsManager.getInstance().getCacheCustomFields("23"), last) != null);
		final CompeteFillActivity f = open();
		StartTestSupport.waitFor(() -> f.findInfoItem(last) != null);
		return f;
	}

	/** The report's client (华联) and brand (康师傅) given on the form. */
	private static void forHualianAndKangshifu(CompeteFillActivity f) {
		f.setDataContextUpdateUI("cli_id", new DataContext("501", "华联超市（朝阳店）"));
		f.setDataContextUpdateUI("brand", new DataContext("康师傅", "康师傅"));
	}

	@Test
	public void aNewReportCopiesTheLastSubmissionWithoutItsPictures() throws Exception {
		final CompeteFillActivity f = open();
		forHualianAndKangshifu(f);
		f.setDataContextUpdateUI("pics", PhotoFieldsItem.buildFindResult(Arrays.asList(mBase + "/files/1/rival.jpg")));
		assertTrue(f.requestSubmit());
		StartTestSupport.waitFor(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));

		final CompeteFillActivity next = open();
		// the copy button is put first in the tab bar a moment after the screen opens
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		assertEquals("复制上次记录", ((TabButtonAdapter.TabButtonInfo) next.getTabButtonAdapter().getItem(0)).getId());
		next.getTabButtonAdapter().performTabButtonClick((TabButtonAdapter.TabButtonInfo) next.getTabButtonAdapter().getItem(0), 0, null);
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartTestSupport.waitFor(() -> next.getDataContext("brand") != null && "康师傅".equals(next.getDataContext("brand").getId()));
		assertEquals("501", next.getDataContext("cli_id").getId());
		assertEquals("华联超市（朝阳店）", next.getDataContext("cli_id").showString);
		assertTrue(PhotoFieldsItem.getPhotos(next.getDataContext("pics")).isEmpty());
	}
	// the company's table field of the competitor reports (fun 23's fields, /index/field) is
	// built on the form, a row is filled on the row editor and stored with the report
	@Test
	public void theCompanysTableFieldIsBuiltFilledAndStored() throws Exception {
		final CompeteFillActivity f = formWithRow();
		assertTrue(f.requestSubmit());
		assertRowStored();
	}

	// a draft with a table row, continued from the list, shows the row and sends it
	@Test
	public void aContinuedDraftShowsAndSendsItsTableRow() throws Exception {
		final CompeteFillActivity f = formWithRow();
		DraftFillTest.saveDraft(f);
		final CompeteFillActivity b = continuedDraft();
		StartTestSupport.waitFor(() -> b.getFieldsItem("rival_rows") instanceof TableFieldsItem);
		assertEquals(1, ((TableFieldsItem) b.getFieldsItem("rival_rows")).getRowCount());
		assertTrue(b.requestSubmit());
		assertRowStored();
	}

	/** A form for 华联 and 康师傅 with a row (红烧牛肉面, 4.5) added to its table field on its row editor. */
	private static CompeteFillActivity formWithRow() throws Exception {
		final CompeteFillActivity f = open();
		StartTestSupport.waitFor(() -> f.getFieldsItem("rival_rows") instanceof TableFieldsItem);
		forHualianAndKangshifu(f);
		f.getPlugins(TableFillActivityPlugin.class).iterator().next().onAddRowClick();
		Intent edit = StartTestSupport.nextStarted();
		TableRowEditActivity row = Robolectric.buildActivity(TableRowEditActivity.class, edit).setup().get();
		row.setDataContextUpdateUI("goods", new DataContext("红烧牛肉面", "红烧牛肉面"));
		row.setDataContextUpdateUI("price", new DataContext("4.5", "4.5"));
		assertTrue(row.requestSubmit());
		shadowOf(f).receiveResult(edit, Activity.RESULT_OK, shadowOf(row).getResultIntent());
		return f;
	}

	/** The draft's row in the competitor list tapped: its form. */
	private static CompeteFillActivity continuedDraft() throws Exception {
		CompeteActivity list = Robolectric.buildActivity(CompeteActivity.class,
				new Intent(WQApplication.getApplication(), CompeteActivity.class).putExtra("fun_id", "23")).setup().get();
		list.onItemClick(null, DraftFillTest.draftRow(list.getListView(), Compete.class), null);
		return Robolectric.buildActivity(CompeteFillActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
	}

	/** The competitor list's latest report, as stored. */
	private static JSONObject latestReport() throws Exception {
		return ((JSONObject) StartTestSupport.post("/reportlist/competelist").getReturnParamAtIndex(0)).getJSONArray("list").getJSONObject(0);
	}

	/** Once submitted, the stored report's table field holds that row. */
	private static void assertRowStored() throws Exception {
		StartTestSupport.waitFor(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject stored = latestReport();
		JSONObject cells = new JSONArray(stored.getString("rival_rows")).getJSONObject(0);
		assertEquals("红烧牛肉面", cells.getString("goods"));
		assertEquals("4.5", cells.getString("price"));
	}

	// the detail shows the company's table field with its stored rows
	@Test
	public void theDetailShowsTheTableFieldsStoredRows() throws Exception {
		String id = ((JSONObject) StartTestSupport.post("/reportups/competeadd", "cli_id", "501", "brand", "康师傅",
				"rival_rows", "[{\"goods\":\"红烧牛肉面\",\"price\":\"4.5\"},{\"goods\":\"老坛酸菜面\",\"price\":\"5\"}]")
				.getReturnParamAtIndex(0)).getString("id");
		final CompeteDetailActivity d = Robolectric.buildActivity(CompeteDetailActivity.class,
				new Intent(WQApplication.getApplication(), CompeteDetailActivity.class).putExtra("fun_id", "23").putExtra("id", id)).setup().get();
		StartTestSupport.waitFor(() -> d.getFieldsItem("rival_rows") instanceof TableFieldsItem
				&& ((TableFieldsItem) d.getFieldsItem("rival_rows")).getRowCount() == 2);
		TableFieldsItem table = (TableFieldsItem) d.getFieldsItem("rival_rows");
		assertEquals("竞品价格", table.getName());
		assertEquals("红烧牛肉面", table.getRow(0).get("goods"));
		assertEquals("5", table.getRow(1).get("price"));
	}

	// the back office gives the competitor reports an attachment field; two files kept
	// in a draft are listed when it is continued from the list, and sent with one added then
	@Test
	public void aContinuedDraftListsItsAttachmentsAndSendsThemWithAnAddedOne() throws Exception {
		final CompeteFillActivity f = withFields("{\"name\": \"ext_1\", \"alias\": \"附件\", \"type\": \"attachment\", "
				+ "\"is_must\": false, \"is_use\": true, \"is_system\": false}");
		forHualianAndKangshifu(f);
		OssObjectTaskTest.pickAttachment(f, "ext_1", "报价单.txt");
		OssObjectTaskTest.pickAttachment(f, "ext_1", "价目表.txt");
		DraftFillTest.saveDraft(f);
		final CompeteFillActivity b = continuedDraft();
		StartTestSupport.waitFor(() -> b.findInfoItem("ext_1") != null);
		assertEquals(2, ((LinearListView) OssObjectTaskTest.row(b, "ext_1").findViewById(R.id.gvAttachments)).getChildCount());
		OssObjectTaskTest.pickAttachment(b, "ext_1", "合同.txt");
		assertTrue(b.requestSubmit());
		StartTestSupport.waitFor(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
		JSONArray sent = new JSONArray(latestReport().getString("ext_1"));
		assertEquals(3, sent.length());
		assertEquals("报价单.txt", sent.getJSONObject(0).getString("filename"));
		assertTrue(sent.getJSONObject(0).getString("url").startsWith("http"));
	}

	/** A report stored with a picture taken in the company's picture field 现场照片 (ext_2), opened on its detail. */
	private static CompeteDetailActivity detailWithPicture() throws Exception {
		final CompeteFillActivity f = withFields("{\"name\": \"ext_2\", \"alias\": \"现场照片\", \"type\": \"pic\", "
				+ "\"is_must\": false, \"is_use\": true, \"is_system\": false}");
		f.setDataContextUpdateUI("cli_id", new DataContext("502", "物美便利店（海淀店）"));
		f.setDataContextUpdateUI("brand", new DataContext("康师傅", "康师傅"));
		ClientVisitTest.takePicture(f, ClientVisitTest.plus(OssObjectTaskTest.row(f, "ext_2")));
		assertTrue(f.requestSubmit());
		StartTestSupport.waitFor(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
		final CompeteDetailActivity d = Robolectric.buildActivity(CompeteDetailActivity.class,
				new Intent(WQApplication.getApplication(), CompeteDetailActivity.class).putExtra("fun_id", "23").putExtra("id", latestReport().getString("id"))).setup().get();
		StartTestSupport.waitFor(() -> d.findInfoItem("ext_2") != null);
		return d;
	}

	// the company's picture field of a record reopened for 修改 shows the record's picture,
	// and 提交 sends it again with one taken then
	@Test
	public void aModifiedRecordShowsAndSendsItsCompanyPictures() throws Exception {
		final CompeteDetailActivity d = detailWithPicture();
		String url = new JSONArray(latestReport().getString("ext_2")).getString(0);
		d.getTabButtonAdapter().performTabButtonClick(d.getTabButtonAdapter().findTabButtonInfo(R.string.modify), 0, null);
		final CompeteFillActivity m = Robolectric.buildActivity(CompeteFillActivity.class, shadowOf(d).getNextStartedActivity()).setup().get();
		StartTestSupport.waitFor(() -> m.findInfoItem("ext_2") != null);
		assertEquals(Arrays.asList(url), PhotoFieldsItem.getPhotos(m.getDataContext("ext_2")));
		ClientVisitTest.takePicture(m, ClientVisitTest.plus(OssObjectTaskTest.row(m, "ext_2")));
		assertTrue(m.requestSubmit());
		StartTestSupport.waitFor(() -> m.isFinishing());
		JSONArray sent = new JSONArray(latestReport().getString("ext_2"));
		assertEquals(2, sent.length());
		assertEquals(url, sent.getString(0));
		assertTrue(sent.getString(1).startsWith("http"));
	}

	// the company's fields (上架渠道, 发现日期, 竞品等级) filled in a draft show their values when it is
	// continued from the list, and are sent
	@Test
	public void aContinuedDraftShowsAndSendsItsCompanyFields() throws Exception {
		final CompeteFillActivity f = withFields(
				"{\"name\": \"ext_7\", \"alias\": \"上架渠道\", \"type\": \"select\", \"content\": \"[{\\\"id\\\": \\\"1\\\", \\\"name\\\": \\\"商超\\\"}]\", \"is_must\": false, \"is_use\": true, \"is_system\": false}",
				"{\"name\": \"ext_8\", \"alias\": \"发现日期\", \"type\": \"date\", \"is_must\": false, \"is_use\": true, \"is_system\": false}",
				"{\"name\": \"ext_10\", \"alias\": \"竞品等级\", \"type\": \"select\", \"content\": \"[{\\\"id\\\": \\\"11\\\", \\\"name\\\": \\\"A类\\\"}]\", \"is_must\": true, \"is_use\": true, \"is_system\": false}");
		f.setDataContextUpdateUI("cli_id", new DataContext("501", "华联超市（朝阳店）"));
		f.setDataContextUpdateUI("brand", new DataContext("东鹏特饮", "东鹏特饮"));
		f.setDataContextUpdateUI("ext_7", new DataContext("1", "商超"));
		f.requestLaunchInfoItem("ext_8", null);
		AskLeaveFillTest.pick(AskLeaveFillTest.DAY, "2026", "12月", "19");
		f.setDataContextUpdateUI("ext_10", new DataContext("11", "A类"));
		DraftFillTest.saveDraft(f);
		final CompeteFillActivity b = continuedDraft();
		StartTestSupport.waitFor(() -> b.findInfoItem("ext_10") != null);
		assertEquals("商超", b.getDataContextShowString("ext_7"));
		assertEquals("2026-12-19", b.getDataContextShowString("ext_8"));
		assertEquals("A类", b.getDataContextShowString("ext_10"));
		assertTrue(b.requestSubmit());
		StartTestSupport.waitFor(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject stored = latestReport();
		assertEquals("11", stored.getString("ext_10"));
		assertEquals(f.getDataContext("ext_8").getId(), stored.getString("ext_8"));
	}

	// the first of two pictures of the company's picture field tapped opens it; taken away there
	// (删除), it leaves the row and 提交 sends the other alone
	@Test
	public void aPictureTakenAwayOnTheFormIsNotSent() throws Exception {
		final CompeteFillActivity f = withFields("{\"name\": \"ext_2\", \"alias\": \"现场照片\", \"type\": \"pic\", "
				+ "\"is_must\": false, \"is_use\": true, \"is_system\": false}");
		f.setDataContextUpdateUI("cli_id", new DataContext("502", "物美便利店（海淀店）"));
		f.setDataContextUpdateUI("brand", new DataContext("康师傅", "康师傅"));
		ClientVisitTest.takePicture(f, ClientVisitTest.plus(OssObjectTaskTest.row(f, "ext_2")));
		ClientVisitTest.takePicture(f, ClientVisitTest.plus(OssObjectTaskTest.row(f, "ext_2")));
		String second = PhotoFieldsItem.getPhotos(f.getDataContext("ext_2")).get(1);
		// the grid's first cell (the "+" is the third of its line)
		((ViewGroup) ClientVisitTest.plus(OssObjectTaskTest.row(f, "ext_2")).getParent().getParent()).getChildAt(0).performClick();
		Intent look = StartTestSupport.nextStarted();
		ActivityController<FillPhotoLookActivity> lc = Robolectric.buildActivity(FillPhotoLookActivity.class, look).setup();
		lc.get().getBaseScreen().getViewTitleRight().performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// its back (as a screen above the form, it closes)
		lc.get().finish();
		shadowOf(f).receiveResult(look, Activity.RESULT_OK, shadowOf(lc.get()).getResultIntent());
		assertEquals(Arrays.asList(second), PhotoFieldsItem.getPhotos(f.getDataContext("ext_2")));
		assertTrue(f.requestSubmit());
		StartTestSupport.waitFor(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, new JSONArray(latestReport().getString("ext_2")).length());
	}

	// a stored picture is drawn on the record's detail, and tapped opens to be looked at
	@Test
	public void theDetailDrawsAStoredPictureAndOpensIt() throws Exception {
		final ImageView iv = (ImageView) ClientManageTest.lastImage(OssObjectTaskTest.row(detailWithPicture(), "ext_2"));
		StartTestSupport.waitFor(() -> iv.getDrawable() != null);
		((View) iv.getParent()).performClick();
		Intent look = StartTestSupport.nextStarted();
		assertEquals(LookPhotosActivity.class.getName(), look.getComponent().getClassName());
		assertEquals(new JSONArray(latestReport().getString("ext_2")).getString(0), look.getStringExtra("pic"));
	}

	// the text typed in the company's text-and-photos field (现场说明) stays in its box when a
	// picture is taken then, and is sent as the field's text beside the picture
	@Test
	public void aTextAndPhotosFieldSendsItsTypedTextWithItsPicture() throws Exception {
		final CompeteFillActivity f = withFields("{\"name\": \"ext_3\", \"alias\": \"现场说明\", \"type\": \"pic_and_textarea\", "
				+ "\"is_must\": false, \"is_use\": true, \"is_system\": false}");
		forHualianAndKangshifu(f);
		View row = OssObjectTaskTest.row(f, "ext_3");
		((EditText) row.findViewById(R.id.et)).setText("货架在入口处");
		// the row's grid takes taps once rebuilt, on the next loop of a shown row
		((LinearListView) row.findViewById(R.id.llv)).changeNow();
		ClientVisitTest.takePicture(f, ClientVisitTest.plus(row));
		assertEquals("货架在入口处", ((EditText) OssObjectTaskTest.row(f, "ext_3").findViewById(R.id.et)).getText().toString());
		assertTrue(f.requestSubmit());
		StartTestSupport.waitFor(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject sent = new JSONObject(latestReport().getString("ext_3"));
		assertEquals("货架在入口处", sent.getString("text"));
		assertTrue(sent.getJSONArray("ext_3").getString(0).startsWith("http"));
	}

	// a draft keeps no company location (门店位置): continued where the phone is then, it shows and
	// sends that place, not the one it was saved at
	@Test
	public void aContinuedDraftLocatesItsCompanyLocationAfresh() throws Exception {
		final CompeteFillActivity f = withFields("{\"name\": \"ext_11\", \"alias\": \"门店位置\", \"type\": \"location\", "
				+ "\"is_must\": true, \"is_use\": true, \"is_system\": false}");
		forHualianAndKangshifu(f);
		StartTestSupport.waitFor(() -> { Daka2ActivityTest.deviceFix(39.9073, 116.4543); return String.valueOf(f.getDataContextShowString("ext_11")).startsWith("北京"); });
		DraftFillTest.saveDraft(f);
		final CompeteFillActivity b = continuedDraft();
		StartTestSupport.waitFor(() -> { Daka2ActivityTest.deviceFix(31.2304, 121.4737); return String.valueOf(b.getDataContextShowString("ext_11")).startsWith("上海"); });
		assertTrue(b.requestSubmit());
		StartTestSupport.waitFor(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(new JSONObject(latestReport().getString("ext_11")).getString("location").startsWith("上海"));
	}

	// the company's text-and-photos field (现场说明) made required and left untouched while the
	// client and brand are given: 提交 asks for it until text is typed in it
	@Test
	public void aRequiredTextAndPhotosFieldIsAskedForUntilFilled() throws Exception {
		final CompeteFillActivity f = withFields("{\"name\": \"ext_3\", \"alias\": \"现场说明\", \"type\": \"pic_and_textarea\", "
				+ "\"is_must\": true, \"is_use\": true, \"is_system\": false}");
		forHualianAndKangshifu(f);
		assertFalse(f.requestSubmit());
		assertEquals("请填写现场说明", ShadowToast.getTextOfLatestToast());
		((EditText) OssObjectTaskTest.row(f, "ext_3").findViewById(R.id.et)).setText("货架在入口处");
		assertTrue(f.requestSubmit());
		StartTestSupport.waitFor(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("货架在入口处", new JSONObject(latestReport().getString("ext_3")).getString("text"));
	}
}
