package com.garbenor.waiqing.ui.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.activity.main.FunctionCardButtonInfo;
import com.garbenor.waiqing.activity.main.FunctionCardProvider;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.function.template.TempletListActivity;
import com.garbenor.waiqing.ui.report.ReportDetailActivity;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.newphoto.NewPhoto;
import com.garbenor.waiqing.ui.newphoto.NewPhotoActivity;
import com.garbenor.waiqing.ui.newphoto.NewPhotoDetailActivity;
import com.garbenor.waiqing.ui.newphoto.NewPhotoFillActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/**
 * A photo report: taken at a client with its type, remark and pictures, submitted
 * (/photo/add), then read back in its detail (/photo/detail).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class PhotoReportTest {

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

	@Test
	public void submittedPhotoReportShowsInItsDetail() throws Exception {
		submitAndReadBack(mBase, PhotoFillActivity.class, "18", "/photo/add", PhotoDetailActivity.class);
	}

	/** The new photo function records the same way (/takepictures/record/add and its detail). */
	@Test
	public void submittedNewPhotoRecordShowsInItsDetail() throws Exception {
		submitAndReadBack(mBase, NewPhotoFillActivity.class, "114", "/takepictures/record/add", NewPhotoDetailActivity.class);
	}

	/** The watermark settings not to be had (the server busy), a record is still made. */
	@Test
	public void aNewPhotoRecordIsMadeWithoutTheWatermarkSettings() throws Exception {
		StubServer.get().route("/takepictures/watermark/getSet", r -> {
			throw new StubServer.ApiError(1, "busy");
		});
		submitAndReadBack(mBase, NewPhotoFillActivity.class, "114", "/takepictures/record/add", NewPhotoDetailActivity.class);
	}

	/** The home card's 新拍照 has the function's template chosen first, and the form is titled by it. */
	@Test
	public void theNewPhotoCardOpensTheFormOfTheChosenTemplate() throws Exception {
		BaseActivity home = StartTestSupport.open(Robolectric.buildActivity(BaseActivity.class));
		cardButtons(home).get(0).mOnClickListener.onClick(null);
		NewPhotoFillActivity f = formOfTheTemplate(home);
		assertEquals("新增新拍照模板", f.getTextViewTitle().getText().toString());
	}

	/** With drafts on (is_use_draft), a form saved as a draft is a row of 拍照记录 and reopens from it. */
	@Test
	public void aNewPhotoDraftIsListedAndReopens() throws Exception {
		JsonObject set = StubServer.get().store().collection("photo_sets").get(0);
		set.addProperty("is_use_draft", 1);
		BaseActivity home = StartTestSupport.open(Robolectric.buildActivity(BaseActivity.class));
		List<FunctionCardButtonInfo> buttons = cardButtons(home);
		buttons.get(0).mOnClickListener.onClick(null);
		NewPhotoFillActivity f = formOfTheTemplate(home);
		TabButtonAdapter tabs = f.getTabButtonAdapter();
		TabButtonAdapter.TabButtonInfo save = tabs.findTabButtonInfo(R.string.draft_save);
		StartTestSupport.waitFor(() -> tabs.getVisibleItems().contains(save));
		set.addProperty("is_use_draft", 0);
		f.setDataContextUpdateUI("remark", new DataContext("门头已换新", "门头已换新"));
		tabs.performTabButtonClick(save, 0, null);
		buttons.get(1).mOnClickListener.onClick(null);
		NewPhotoActivity list = StartTestSupport.open(Robolectric.buildActivity(NewPhotoActivity.class, StartTestSupport.nextStarted()));
		final NewPhoto[] draft = new NewPhoto[1];
		StartTestSupport.waitFor(() -> {
			ListAdapter rows = list.getListView().getAdapter();
			for (int n = 0; rows != null && n < rows.getCount(); n++) {
				if (rows.getItem(n) instanceof NewPhoto && ((NewPhoto) rows.getItem(n)).isDraft()) {
					rows.getView(n, null, list.getListView());
					draft[0] = (NewPhoto) rows.getItem(n);
				}
			}
			return draft[0] != null;
		});
		list.onItemClick(null, draft[0], null);
		NewPhotoFillActivity b = formOfTheTemplate(list);
		assertEquals("门头已换新", b.getDataContext("remark").showString);
		b.getDraftHandler().deleteDraft(NewPhoto.class, draft[0].getId());
	}

	private static List<FunctionCardButtonInfo> cardButtons(BaseActivity home) {
		List<FunctionCardButtonInfo> buttons = new ArrayList<FunctionCardButtonInfo>();
		FunctionManager.getFunIdPlugins("114", FunctionCardProvider.class).get(0).onCreateFunctionCardButtonInfo("114", home, buttons);
		return buttons;
	}

	/** The form a screen opens through the template list (a new record's, a draft's). */
	private static NewPhotoFillActivity formOfTheTemplate(Activity from) throws Exception {
		Intent list = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(list, TempletListActivity.class));
		TempletListActivity t = StartTestSupport.open(Robolectric.buildActivity(TempletListActivity.class, list));
		// the function's one template in use is taken at once (photos need no face check)
		StartTestSupport.waitFor(() -> t.isFinishing());
		shadowOf(from).receiveResult(list, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
		return StartTestSupport.open(Robolectric.buildActivity(NewPhotoFillActivity.class, StartTestSupport.nextStarted()));
	}

	/**
	 * A report taken at a client with its type, remark and one picture, submitted on the function's fill
	 * screen (addPath), then read back on its detail screen.
	 */
	private static void submitAndReadBack(String base, Class<? extends FillActivity> fill, String funId, String addPath,
			Class<? extends ReportDetailActivity> detailScreen) throws Exception {
		Intent intent = new Intent(WQApplication.getApplication(), fill).putExtra("fun_id", funId);
		final FillActivity f = Robolectric.buildActivity(fill, intent).setup().get();
		f.setDataContextUpdateUI("photo_type_id", new DataContext("1", "门头照"));
		f.setDataContextUpdateUI("cli_id", new DataContext("501", "华联超市（朝阳店）"));
		f.setDataContextUpdateUI("remark", new DataContext("门头已换新", "门头已换新"));
		f.setDataContextUpdateUI("photo", PhotoFieldsItem.buildFindResult(Arrays.asList(base + "/files/1/door.jpg")));
		final Event[] added = new Event[1];
		AndroidEventManager.getInstance().addEventListenerOnce(addPath, e -> added[0] = e);
		assertTrue(f.requestSubmit());
		StartTestSupport.waitFor(() -> f.isFinishing());
		assertTrue(added[0].isSuccess());
		String id = added[0].findReturnParam(JSONObject.class).getJSONObject("data").getString("id");
		Intent detail = new Intent(WQApplication.getApplication(), detailScreen)
				.putExtra("id", id).putExtra("fun_id", funId);
		final ReportDetailActivity d = Robolectric.buildActivity(detailScreen, detail).setup().get();
		StartTestSupport.waitFor(() -> d.getDataContext("remark") != null);
		assertEquals("门头已换新", d.getDataContext("remark").showString);
		assertEquals("门头照", d.getDataContext("photo_type_id").showString);
		assertEquals(1, PhotoFieldsItem.getPhotos(d.getDataContext("photo")).size());
	}
}
