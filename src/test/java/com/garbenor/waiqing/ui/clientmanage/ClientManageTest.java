package com.garbenor.waiqing.ui.clientmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garbenor.core.XApplication;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.ui.a.draft.DraftFillTest;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.clientvisit.ClientVisitFillActivity;
import com.garbenor.waiqing.ui.clientvisit.ClientVisitTest;
import com.garbenor.waiqing.ui.report.order.OrderActivity;
import com.garbenor.waiqing.ui.report.order.OrderConfirmActivity;
import com.garbenor.waiqing.ui.report.order.OrderFillActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/**
 * The client function (fun 9) against the stub server, registered as the home
 * screen's function registry does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class ClientManageTest {

	private final List<ActivityController<?>> mControllers = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		WQApplication.registerFunctionInfo(R.string.fun_clientmanage, 0, 0, new ClientManageFunctionConfiguration("9").setTemplateId("1"));
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : mControllers) {
			c.pause().stop().destroy();
		}
		StartTestSupport.tearDown();
		StubServer.stop();
	}

	/** The client's detail, its button tapped: the screen it starts. */
	private Intent tapOnDetail(String id, int button) throws Exception {
		ClientManageDetailActivity d = open(ClientManageDetailActivity.class, new Intent().putExtra("id", id));
		StartTestSupport.waitFor(() -> d.getItem() != null);
		d.onTabButtonClicked(new com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter.TabButtonInfo(d.getString(button), 0));
		return StartTestSupport.nextStarted();
	}

	private <T extends android.app.Activity> T open(Class<T> cls, Intent intent) {
		if (!intent.hasExtra("fun_id")) {
			intent.putExtra("fun_id", "9");
		}
		ActivityController<T> c = Robolectric.buildActivity(cls, intent.setClass(XApplication.getApplication(), cls));
		mControllers.add(c);
		return c.setup().get();
	}

	private static List<String> companies(ClientManageActivity a) {
		List<String> out = new ArrayList<String>();
		for (ClientManage c : a.getSetAdapter().getAllItem()) {
			out.add(c.company);
		}
		return out;
	}

	/** The list shows the user's own clients (the look range's default), newest first, with their total. */
	@Test
	public void listShowsTheUsersClientsNewestFirst() throws Exception {
		ClientManageActivity a = open(ClientManageActivity.class, new Intent());
		StartTestSupport.waitFor(() -> a.getSetAdapter().getCount() == 2);
		assertEquals("[物美便利店（海淀店）, 华联超市（朝阳店）]", companies(a).toString());
		assertEquals(a.getString(R.string.clientmanage_total_info, 2),
				((TextView) a.findViewById(R.id.tvTotalInfo)).getText().toString());
	}

	/** A map place of an H5 page (xb_wq_clientvisit_client_add) becomes a client linked to the place. */
	@Test
	public void clientAddedFromAPlaceIsLinkedToIt() throws Exception {
		com.garbenor.web.XWebViewActivity page = open(com.garbenor.web.XWebViewActivity.class,
				new Intent().putExtra(com.garbenor.web.XWebViewActivity.Extra_Url, StubServer.get().baseUrl() + "/files/bridge.html"));
		new com.garbenor.jsbridge.BridgePage(StubServer.get().baseUrl(), bridgeView(page.getWindow().getDecorView()), "xb_wq_clientvisit_client_add",
				"{\"name\":\"永辉超市（望京店）\",\"location\":\"北京市朝阳区望京街10号\",\"lat\":39.99,\"lng\":116.47,\"poiId\":\"B000A1\"}");
		Intent fill = StartTestSupport.nextStarted();
		ClientManageFillActivity f = open(ClientManageFillActivity.class, fill);
		StartTestSupport.waitFor(() -> f.findInfoItem("name") != null && f.getDataContext("name") != null);
		assertEquals("永辉超市（望京店）", f.getDataContext("name").getId());
		submit(f);
		StartTestSupport.waitFor(() -> !StubServer.get().store().collection("clientele_poi").isEmpty());
		com.google.gson.JsonObject link = StubServer.get().store().collection("clientele_poi").get(0);
		assertEquals("B000A1", link.get("poiId").getAsString());
		// the client the form added
		ClientManageActivity a = open(ClientManageActivity.class, new Intent());
		StartTestSupport.waitFor(() -> a.getSetAdapter().getCount() == 3);
		assertEquals(link.get("clienteleId").getAsString(), a.getSetAdapter().getAllItem().get(0).getId());
	}

	private static com.garbenor.jsbridge.BridgeWebView bridgeView(View v) {
		if (v instanceof com.garbenor.jsbridge.BridgeWebView) {
			return (com.garbenor.jsbridge.BridgeWebView) v;
		}
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
			com.garbenor.jsbridge.BridgeWebView w = bridgeView(((android.view.ViewGroup) v).getChildAt(i));
			if (w != null) {
				return w;
			}
		}
		return null;
	}

	/** The intent the function starts its screen with (the start adds the function's request values). */
	private Intent launched(String funId, Class<?> cls) throws Exception {
		FunctionManager.getFunctionConfiguration(funId).launchActivity(open(ClientManageActivity.class, new Intent()), cls, null);
		return StartTestSupport.nextStarted();
	}

	/** Fills the client form of the function with the name (and what else it needs) and submits it. */
	private void addClient(String funId, String name) throws Exception {
		ClientManageFillActivity f = open(ClientManageFillActivity.class, launched(funId, ClientManageFillActivity.class));
		// the form is built once the function's fields are known (/index/field)
		StartTestSupport.waitFor(() -> f.findEmptyInfoItemId() != null);
		assertFalse("the name is required", f.requestSubmit());
		f.setDataContext("name", new DataContext(name, name));
		submit(f);
	}

	/** Fills what the client form still needs and submits it. */
	private static void submit(ClientManageFillActivity f) throws Exception {
		String empty;
		while ((empty = f.findEmptyInfoItemId()) != null) {
			f.setDataContext(empty, new DataContext("x", "x"));
		}
		assertTrue(f.requestSubmit());
		// the form asks to be sure
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartTestSupport.waitFor(() -> f.isFinishing());
	}

	/**
	 * A client without its name is refused; filled in, it is added and kept by the server, with
	 * the company's own field (ext_1, named by its alias, not required) shown on its detail and its edit.
	 */
	@Test
	public void addClientNeedsItsName() throws Exception {
		ClientManageFillActivity f = open(ClientManageFillActivity.class, launched("9", ClientManageFillActivity.class));
		StartTestSupport.waitFor(() -> f.findEmptyInfoItemId() != null);
		assertEquals("营业面积", f.findInfoItem("ext_1").mName);
		// the field is typed on the editor
		f.requestLaunchInfoItem("ext_1", null);
		assertTrue(StartTestSupport.isOf(StartTestSupport.nextStarted(), com.garbenor.waiqing.editactivity.EditActivity.class));
		assertFalse("the name is required", f.requestSubmit());
		f.setDataContext("name", new DataContext("永辉超市（望京店）", "永辉超市（望京店）"));
		f.setDataContext("ext_2", new DataContext("1", "连锁"));
		assertEquals(null, f.findEmptyInfoItemId());
		f.setDataContext("ext_1", new DataContext("120平方米", "120平方米"));
		submit(f);
		// the server keeps it: it heads the user's list
		ClientManageActivity a = open(ClientManageActivity.class, new Intent());
		StartTestSupport.waitFor(() -> a.getSetAdapter().getCount() == 3);
		assertEquals("永辉超市（望京店）", companies(a).get(0));
		ClientManageDetailActivity d = open(ClientManageDetailActivity.class, new Intent().putExtra("id", a.getSetAdapter().getAllItem().get(0).getId()));
		StartTestSupport.waitFor(() -> d.getItem() != null && d.findInfoItem("ext_1") != null);
		assertEquals("营业面积", d.findInfoItem("ext_1").mName);
		assertEquals("120平方米", d.findInfoItem("ext_1").mInfo);
		d.onTabButtonClicked(new com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter.TabButtonInfo(d.getString(R.string.edit), 0));
		ClientManageFillActivity edit = open(ClientManageFillActivity.class, StartTestSupport.nextStarted());
		StartTestSupport.waitFor(() -> "120平方米".equals(edit.getDataContextShowString("ext_1")));
	}

	/**
	 * A new client's follower is the adder; one added for another follower (王五, from the organisation chooser) is his, added by
	 * the user; its 门店性质 picked as 单店 reads 单店 on its detail.
	 */
	@Test
	public void clientAddedForAnotherIsHisWithItsOptionNamed() throws Exception {
		ClientManageFillActivity f = open(ClientManageFillActivity.class, launched("9", ClientManageFillActivity.class));
		StartTestSupport.waitFor(() -> f.findInfoItem("ext_2") != null);
		// the adder follows a new client by default
		assertEquals("李四", f.getDataContextShowString("follow_id"));
		f.setDataContext("name", new DataContext("永辉超市（望京店）", "永辉超市（望京店）"));
		f.setDataContext("follow_id", new DataContext("10003", "王五"));
		f.setDataContext("ext_2", new DataContext("2", "单店"));
		submit(f);
		com.google.gson.JsonObject c = StubServer.get().store().collection("clients").stream()
				.filter(o -> "永辉超市（望京店）".equals(o.get("company").getAsString())).findFirst().get();
		assertEquals("10003", c.get("uid").getAsString());
		assertEquals("10002", c.get("create_uid").getAsString());
		ClientManageDetailActivity d = open(ClientManageDetailActivity.class, new Intent().putExtra("id", c.get("id").getAsString()));
		StartTestSupport.waitFor(() -> d.getItem() != null && d.findInfoItem("ext_2") != null && d.findInfoItem("ext_2").mInfo != null);
		assertEquals("单店", d.findInfoItem("ext_2").mInfo);
	}

	/** A client added with its contact: the detail shows the contact (its 电话 its own) and the client's 公司电话. */
	@Test
	public void clientAddedWithItsContactShowsIt() throws Exception {
		ClientManageFillActivity f = open(ClientManageFillActivity.class, launched("9", ClientManageFillActivity.class));
		StartTestSupport.waitFor(() -> f.findInfoItem("ext_2") != null);
		f.setDataContext("name", new DataContext("永辉超市（望京店）", "永辉超市（望京店）"));
		f.setDataContext("telephone", new DataContext("010-64000010", "010-64000010"));
		f.setDataContext("contact_json-name", new DataContext("王经理", "王经理"));
		f.setDataContext("contact_json-telephone", new DataContext("010-64000011", "010-64000011"));
		submit(f);
		ClientManageActivity a = open(ClientManageActivity.class, new Intent());
		StartTestSupport.waitFor(() -> a.getSetAdapter().getCount() == 3);
		ClientManageDetailActivity d = open(ClientManageDetailActivity.class, new Intent().putExtra("id", a.getSetAdapter().getAllItem().get(0).getId()));
		StartTestSupport.waitFor(() -> d.getItem() != null && d.findInfoItem("contact_json-name") != null && d.findInfoItem("contact_json-name").mInfo != null);
		assertEquals("王经理", d.findInfoItem("contact_json-name").mInfo);
		assertEquals("010-64000011", d.findInfoItem("contact_json-telephone").mInfo);
		assertEquals("010-64000010", d.findInfoItem("telephone").mInfo);
	}

	/** A client's 编辑 shows its contact in the contact rows. */
	@Test
	public void clientEditShowsItsContact() throws Exception {
		ClientManageFillActivity f = open(ClientManageFillActivity.class, tapOnDetail("502", R.string.edit));
		StartTestSupport.waitFor(() -> f.findInfoItem("contact_json-name") != null);
		assertEquals("陈经理", f.findInfoItem("contact_json-name").mInfo);
		assertEquals("13911110002", f.findInfoItem("contact_json-cellphone").mInfo);
	}

	/** The home card's 客户填写 (the follower not to be moved) shows the adder as the follower and posts him. */
	@Test
	public void cardFillShowsAndPostsTheAdderAsFollower() throws Exception {
		com.garbenor.core.BaseActivity home = StartTestSupport.open(Robolectric.buildActivity(com.garbenor.core.BaseActivity.class));
		List<com.garbenor.waiqing.activity.main.FunctionCardButtonInfo> buttons = new ArrayList<com.garbenor.waiqing.activity.main.FunctionCardButtonInfo>();
		FunctionManager.getFunIdPlugins("9", com.garbenor.waiqing.activity.main.FunctionCardProvider.class).get(0).onCreateFunctionCardButtonInfo("9", home, buttons);
		buttons.get(0).mOnClickListener.onClick(null);
		Intent fill = StartTestSupport.nextStarted();
		assertFalse(fill.getBooleanExtra("move_client", true));
		ClientManageFillActivity f = open(ClientManageFillActivity.class, fill);
		StartTestSupport.waitFor(() -> f.findInfoItem("ext_2") != null);
		assertEquals("李四", f.findInfoItem("follow_id").mInfo);
		assertEquals("10002", f.buildHttpValues().get("uid"));
	}

	/** The client form is titled by its function: 客户填写 from the home card, the modify title from a client's detail. */
	@Test
	@Config(qualifiers = "zh-rCN")
	public void clientFormIsTitledByItsFunction() throws Exception {
		com.garbenor.core.BaseActivity home = StartTestSupport.open(Robolectric.buildActivity(com.garbenor.core.BaseActivity.class));
		List<com.garbenor.waiqing.activity.main.FunctionCardButtonInfo> buttons = new ArrayList<com.garbenor.waiqing.activity.main.FunctionCardButtonInfo>();
		FunctionManager.getFunIdPlugins("9", com.garbenor.waiqing.activity.main.FunctionCardProvider.class).get(0).onCreateFunctionCardButtonInfo("9", home, buttons);
		buttons.get(0).mOnClickListener.onClick(null);
		assertEquals("客户填写", open(ClientManageFillActivity.class, StartTestSupport.nextStarted()).getTextViewTitle().getText().toString());
		assertEquals("修改客户", open(ClientManageFillActivity.class, tapOnDetail("501", R.string.edit)).getTextViewTitle().getText().toString());
	}

	/** The farmer function keeps its clients apart from the other clients (/farmer/clientele/...). */
	@Test
	public void farmerClientsAreKeptApart() throws Exception {
		WQApplication.registerFunctionInfo(R.string.fun_farmer, 0, 0, new com.garbenor.waiqing.ui.farmer.FarmerFunctionConfiguration("47"));
		addClient("47", "张家养殖场");
		ClientManageActivity a = open(ClientManageActivity.class, new Intent().putExtra("fun_id", "47"));
		StartTestSupport.waitFor(() -> a.getSetAdapter().getCount() == 1);
		assertEquals("[张家养殖场]", companies(a).toString());
	}

	/** The newly added clients of the user and the subordinates; a row opens the client's detail tabs. */
	@Test
	public void newlyAddedClientsOpenTheirDetail() throws Exception {
		ClientManageNewAddActivity a = open(ClientManageNewAddActivity.class, new Intent().putExtra("plan_type", 1).putExtra("number", "2"));
		StartTestSupport.waitFor(() -> a.getSetAdapter().getCount() == 2);
		a.onItemClick(null, a.getSetAdapter().getItem(0), null);
		Intent detail = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(detail, ClientManageDetailTabActivity.class));
		assertEquals("502", detail.getStringExtra("id"));
	}

	/** Picking a client inside a form: the client list of the chooser returns the tapped one. */
	@Test
	public void companyChooserReturnsTheTappedClient() throws Exception {
		CompanyActivity a = open(CompanyActivity.class, new Intent().putExtra("parent_fun_id", "8"));
		StartTestSupport.waitFor(() -> a.mClientManageAdapter.getCount() == 2);
		Company c = (Company) a.mClientManageAdapter.getItem(1);
		assertEquals("华联超市（朝阳店）", c.company);
		a.onItemClick(null, c, null);
		assertTrue(a.isFinishing());
		DataContext result = (DataContext) shadowOf(a).getResultIntent().getSerializableExtra("result");
		assertEquals("501", result.getId());
	}

	/** The duplicate check lists the clients whose name holds the text typed, with their followers. */
	@Test
	public void checkRepeatFindsClientsByName() throws Exception {
		ClientManageCheckRepeatActivity a = open(ClientManageCheckRepeatActivity.class, new Intent());
		((EditText) a.findViewById(com.garbenor.waiqing_core.R.id.etSearch)).setText("华联超市");
		a.findViewById(com.garbenor.waiqing_core.R.id.btnSearch).performClick();
		android.widget.ListAdapter list = a.getListView().getAdapter();
		StartTestSupport.waitFor(() -> list.getCount() > 1);
		int at = 0;
		while (list.getItem(at) == null) {
			at++;
		}
		View row = list.getView(at, null, a.getListView());
		assertEquals("华联超市（朝阳店）", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.tvInfo)).getText().toString().endsWith("李四"));
	}

	/** The open sea lists the clients nobody follows; one claimed on its detail leaves the pool. */
	@Test
	public void openSeaClientClaimedLeavesThePool() throws Exception {
		ClientOpenSeaActivity a = open(ClientOpenSeaActivity.class, new Intent());
		StartTestSupport.waitFor(() -> a.getSetAdapter().getCount() == 1);
		assertEquals("天津家乐福（河西店）", a.getSetAdapter().getAllItem().get(0).company);
		a.onItemClick(null, a.getSetAdapter().getItem(0), null);
		ClientManageDetailActivity d = open(ClientManageDetailActivity.class, StartTestSupport.nextStarted());
		com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter.TabButtonInfo claim = d.getTabButtonAdapter().findTabButtonInfo(d.getString(R.string.clientmanage_claim));
		// shown once the record and the client's fields have both come
		StartTestSupport.waitFor(() -> claim.isVisible());
		d.getTabButtonAdapter().performTabButtonClick(claim, 0, null);
		StartTestSupport.waitFor(() -> d.isFinishing() && a.getSetAdapter().getCount() == 0);
	}

	/** The client's tabs: the detail shows the client (its name as title), the contacts page its contacts. */
	@Test
	public void detailShowsTheClient() throws Exception {
		// the detail is the first page of the client's tabs (a LocalActivityManager, see hostChildScreens)
		com.garbenor.waiqing.ui.locus.TeamLocationTest.hostChildScreens();
		ClientManageDetailTabActivity t = open(ClientManageDetailTabActivity.class, new Intent().putExtra("id", "501"));
		StartTestSupport.waitFor(() -> t.getActivity(0) != null);
		ClientManageDetailActivity d = (ClientManageDetailActivity) t.getActivity(0);
		StartTestSupport.waitFor(() -> d.getItem() != null);
		assertEquals("华联超市（朝阳店）", d.getTitle().toString());
		assertEquals("刘店长", ((ClientManage) d.getItem()).name);
		// the company phone's call button offers to call it
		android.widget.ListAdapter rows = d.getListView().getAdapter();
		int at = 0;
		while (rows.getItem(at) != d.findInfoItem("telephone")) {
			at++;
		}
		View call = lastImage(rows.getView(at, null, d.getListView()));
		assertEquals(View.VISIBLE, call.getVisibility());
		call.performClick();
		assertTrue(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		// the second page lists the client's contacts, none of another client
		t.onPageSelected(1);
		ClientManageContactsActivity c = (ClientManageContactsActivity) t.getActivity(1);
		StartTestSupport.waitFor(() -> contactsOf(c).size() >= 2);
		assertEquals("[华联超市（朝阳店）, 华联超市（朝阳店）]", contactsOf(c).toString());
		// a contact's detail counts its client's visits (the visit function adds the row)
		StubServer.get().store().bought.add("8");
		WQApplication.registerFunctionInfo(R.string.fun_clientvisit, 0, 0, new com.garbenor.waiqing.ui.clientvisit.ClientVisitFunctionConfiguration("8").setHasDraft(true));
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		ClientManageContactsDetailActivity cd = open(ClientManageContactsDetailActivity.class, new Intent().putExtra("id", "602"));
		StartTestSupport.waitFor(() -> cd.getItem() != null);
		assertEquals(cd.getString(R.string.clientvisit_visit_times, "3"), cd.getDataContextShowString("new_visit_num"));
	}

	public static View lastImage(View v) {
		View found = v instanceof android.widget.ImageView ? v : null;
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
			View c = lastImage(((android.view.ViewGroup) v).getChildAt(i));
			found = c == null ? found : c;
		}
		return found;
	}

	private static List<String> contactsOf(com.garbenor.waiqing.ui.clientmanage.ClientAddressBooksActivity a) {
		List<String> out = new ArrayList<String>();
		android.widget.ListAdapter list = a.getListView().getAdapter();
		for (int i = 0; list != null && i < list.getCount(); i++) {
			if (list.getItem(i) instanceof ClientAddressBooksActivity.Adb) {
				out.add(((ClientAddressBooksActivity.Adb) list.getItem(i)).company);
			}
		}
		return out;
	}

	/**
	 * The client contacts address book lists the contacts and opens one; a contact made the
	 * major one is the contact its client shows.
	 */
	@Test
	public void addressBookContactBecomesTheClientsMajorContact() throws Exception {
		com.garbenor.waiqing.addressbooks.ClientAddressBooksActivity book = open(com.garbenor.waiqing.addressbooks.ClientAddressBooksActivity.class, new Intent());
		android.widget.ListAdapter list = book.getListView().getAdapter();
		StartTestSupport.waitFor(() -> list.getCount() >= 4);
		int at = 0;
		while (!(list.getItem(at) instanceof com.garbenor.waiqing.addressbooks.ClientAddressBooksActivity.Adb)) {
			at++;
		}
		book.onItemClick(null, list.getItem(at), null);
		assertTrue(StartTestSupport.isOf(StartTestSupport.nextStarted(), ClientManageContactsDetailActivity.class));

		ClientManageContactsDetailActivity c = open(ClientManageContactsDetailActivity.class, new Intent().putExtra("id", "602"));
		StartTestSupport.waitFor(() -> c.getItem() != null);
		assertEquals("华联超市（朝阳店）", ((ClientManageContactsDetailActivity.ContactsDetail) c.getItem()).company);
		c.onTabButtonClicked(new com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter.TabButtonInfo(c.getString(R.string.clientmanage_set_major), 0));
		ClientManageDetailActivity d = open(ClientManageDetailActivity.class, new Intent().putExtra("id", "501"));
		StartTestSupport.waitFor(() -> d.getItem() != null && "马采购".equals(((ClientManage) d.getItem()).name));
	}

	/** The analysis page loads; its follow-up link opens the list of the clients followed, whose rows open their client. */
	@Test
	public void analysisFollowListOpensTheClients() throws Exception {
		// the analysis page of the server (/web/tab/clianalyzee) loads
		com.garbenor.waiqing.ui.clientmanage.analysis.ClientManageAnalysisActivity page = open(com.garbenor.waiqing.ui.clientmanage.analysis.ClientManageAnalysisActivity.class, new Intent());
		org.robolectric.shadows.ShadowWebView web = shadowOf((android.webkit.WebView) page.findViewById(com.garbenor.waiqing_core.R.id.wb));
		StartTestSupport.waitFor(() -> web.getLastLoadedUrl() != null);
		java.net.URL url = new java.net.URL(web.getLastLoadedUrl());
		assertTrue(url.toString(), url.getPath().endsWith("/web/tab/clianalyzee") && url.getQuery().contains("fun_id=9"));
		assertTrue(new String(url.openStream().readAllBytes(), "UTF-8").contains("<html>"));
		ClientManageActivity a = open(ClientManageActivity.class, new Intent());
		// its own list has come before the follow list, which reads the same path as plain rows, asks for it
		StartTestSupport.waitFor(() -> a.getSetAdapter().getCount() == 2);
		assertTrue(((ClientManageFunctionConfiguration) FunctionManager.getFunctionConfiguration("9"))
				.onOverrideUrlLoading(a, "xbwq://navigate.native.cli_follow_list?uid=10002&uname=李四"));
		Intent list = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(list, com.garbenor.waiqing.ui.clientmanage.analysis.ClientAnalyzeeListActivity.class));
		com.garbenor.waiqing.ui.clientmanage.analysis.ClientAnalyzeeListActivity l = open(com.garbenor.waiqing.ui.clientmanage.analysis.ClientAnalyzeeListActivity.class, list);
		android.widget.ListAdapter rows = l.getListView().getAdapter();
		StartTestSupport.waitFor(() -> rows.getCount() >= 2 && rows.getItem(1) != null);
		int at = 0;
		while (rows.getItem(at) == null) {
			at++;
		}
		l.onItemClick(null, rows.getItem(at), null);
		Intent detail = StartTestSupport.nextStarted();
		assertEquals("502", detail.getStringExtra("id"));
	}

	/** A client's location moved from the list: the place picked is kept for the client (/client/clientele/editlocation). */
	@Test
	public void clientLocationIsMovedToThePlacePicked() throws Exception {
		ClientManageActivity a = open(ClientManageActivity.class, new Intent());
		StartTestSupport.waitFor(() -> a.getSetAdapter().getCount() == 2);
		ChangeLocationPlugin move = a.getPlugins(ChangeLocationPlugin.class).iterator().next();
		move.changeLocation(a.getSetAdapter().getAllItem().get(1));
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertTrue(StartTestSupport.isOf(pick, com.garbenor.waiqing.ui.a.fieldsitem.ChooseLocationActivity.class));
		DataContext place = new DataContext("北京市朝阳区望京街10号");
		place.setItem(new com.garbenor.waiqing.SerializableLatLng(39.99, 116.47));
		shadowOf(a).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().putExtra("result", place));
		ClientManageDetailActivity d = open(ClientManageDetailActivity.class, new Intent().putExtra("id", "501"));
		StartTestSupport.waitFor(() -> d.getItem() != null && "北京市朝阳区望京街10号".equals(((ClientManage) d.getItem()).location));
		// the client's location screen shows it on the map and moves it again
		ClientManageLookLocationActivity l = open(ClientManageLookLocationActivity.class, new Intent().putExtra("data", d.getItem()));
		assertEquals("北京市朝阳区望京街10号", ((TextView) l.findViewById(R.id.tvCompanyAddr)).getText().toString());
		l.findViewById(R.id.tvChange).performClick();
		assertTrue(StartTestSupport.isOf(shadowOf(l).getNextStartedActivityForResult().intent, com.garbenor.waiqing.ui.a.fieldsitem.ChooseLocationActivity.class));
	}

	/** The client's route, two map apps on the phone: the first one tapped opens at the client's place. */
	@Test
	public void theRouteOpensInTheMapAppTapped() throws Exception {
		android.content.pm.PackageManager pm = XApplication.getApplication().getPackageManager();
		for (String[] app : new String[][] {{"com.autonavi.minimap", "androidamap"}, {"com.tencent.map", "qqmap"}}) {
			android.content.ComponentName map = new android.content.ComponentName(app[0], app[0] + ".Main");
			shadowOf(pm).addActivityIfNotPresent(map);
			android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
			filter.addDataScheme(app[1]);
			shadowOf(pm).addIntentFilterForActivity(map, filter);
		}
		ClientManage client = new ClientManage("501");
		client.lat = 39.99;
		client.lng = 116.47;
		client.location = "北京市朝阳区望京街10号3#楼";
		ClientManageLookLocationActivity l = open(ClientManageLookLocationActivity.class, new Intent().putExtra("data", client));
		l.findViewById(R.id.tvNavigate).performClick();
		((android.widget.ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_map)).performItemClick(null, 0, 0);
		Intent route = shadowOf(l).getNextStartedActivity();
		assertEquals("com.autonavi.minimap", route.getPackage());
		assertEquals(client.location, route.getData().getQueryParameter("dname"));
	}

	/** A photo deleted from the client's photos (with edit rights) leaves the others, as the server keeps them. */
	@Test
	public void deletedPhotoLeavesTheOthers() throws Exception {
		Auth auth = new Auth();
		auth.edit = true;
		ArrayList<ClientManage.PicInfo> pics = new ArrayList<ClientManage.PicInfo>();
		for (String id : new String[] {"p1", "p2"}) {
			ClientManage.PicInfo p = new ClientManage.PicInfo(id);
			p.pic = "http://127.0.0.1/" + id + ".jpg";
			pics.add(p);
		}
		ClientManageLookPhotosActivity a = open(ClientManageLookPhotosActivity.class,
				new Intent().putExtras(ClientManageLookPhotosActivity.buildLaunchBundle("501", auth, null, pics)));
		android.view.ViewGroup right = (android.view.ViewGroup) a.findViewById(R.id.core_title_right);
		// the delete button (the add button is put before it)
		right.getChildAt(1).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartTestSupport.waitFor(() -> a.getPicProvider().size() == 1);
		assertEquals("http://127.0.0.1/p2.jpg", a.getPicProvider().get(0).getPic());
	}

	/** Two photos taken with the camera from the client's detail are each stored with its own url. */
	@Test
	public void cameraPhotosAreEachStored() throws Exception {
		ClientManageLookPhotosActivity a = open(ClientManageLookPhotosActivity.class, tapOnDetail("501", R.string.photo));
		int before = a.getPicProvider().size();
		for (int color : new int[] {android.graphics.Color.RED, android.graphics.Color.BLUE}) {
			((android.view.ViewGroup) a.findViewById(R.id.core_title_right)).getChildAt(0).performClick();
			Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
			android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
			photo.eraseColor(color);
			try (java.io.FileOutputStream out = new java.io.FileOutputStream(a.getCameraSaveFilePath())) {
				photo.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
			}
			int count = a.getPicProvider().size() + 1;
			shadowOf(a).receiveResult(camera, android.app.Activity.RESULT_OK, null);
			// the photo's preview: used
			StartTestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
			Intent preview = shadowOf(a).getNextStartedActivityForResult().intent;
			com.garbenor.waiqing.activity.choose.ChoosePhotoCameraActivity p = open(com.garbenor.waiqing.activity.choose.ChoosePhotoCameraActivity.class, preview);
			p.findViewById(com.garbenor.waiqing_core.R.id.btnUse).performClick();
			shadowOf(a).receiveResult(preview, android.app.Activity.RESULT_OK, shadowOf(p).getResultIntent());
			StartTestSupport.waitFor(() -> a.getPicProvider().size() == count);
		}
		String first = a.getPicProvider().get(before).getPic();
		String second = a.getPicProvider().get(before + 1).getPic();
		assertFalse(first, first.equals(second));
		assertFalse(java.util.Arrays.equals(new java.net.URL(first).openStream().readAllBytes(), new java.net.URL(second).openStream().readAllBytes()));
	}

	/**
	 * The nearby clients are those within reach of where the phone is (the screen's fix, near 物美), not of
	 * an earlier fix (near 华联), shown on the map.
	 */
	@Test
	public void nearbyClientsAreThoseWithinReach() throws Exception {
		com.garbenor.map.XLocationManager.mLastLocation = new com.garbenor.web.map.SimpleLocation(39.9073, 116.4543);
		try {
			ClientManageNearbyActivity m = open(ClientManageNearbyActivity.class, new Intent());
			android.widget.ListView list = (android.widget.ListView) m.findViewById(R.id.lvClient);
			StartTestSupport.waitFor(() -> {
				android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
				fix.setLatitude(39.9821);
				fix.setLongitude(116.3100);
				fix.setAccuracy(20);
				fix.setTime(System.currentTimeMillis());
				shadowOf((android.location.LocationManager) m.getApplicationContext().getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
				return list.getAdapter().getCount() == 1 && "物美便利店（海淀店）".equals(((Company) list.getAdapter().getItem(0)).company);
			});
		} finally {
			com.garbenor.map.XLocationManager.mLastLocation = null;
		}
	}

	/** The terminal function (fun 101) keeps its clients apart from the other clients. */
	@Test
	public void terminalClientsAreKeptApart() throws Exception {
		WQApplication.registerFunctionInfo(R.string.fun_terminal, 0, 0, new com.garbenor.waiqing.ui.clientterminal.TerminalClientFunctionConfiguration("101").setTemplateId("1"));
		addClient("101", "社区便利店");
		// the function's client tabs
		com.garbenor.waiqing.ui.locus.TeamLocationTest.hostChildScreens();
		ClientManageTabActivity t = open(ClientManageTabActivity.class, launched("101", ClientManageTabActivity.class));
		StartTestSupport.waitFor(() -> t.getActivity(0) != null);
		ClientManageActivity a = (ClientManageActivity) t.getActivity(0);
		StartTestSupport.waitFor(() -> a.getSetAdapter().getCount() > 0);
		assertEquals("[社区便利店]", companies(a).toString());
	}

	/** Work started from a client: the visit opens its form for the client once the visit limit allows it. */
	@Test
	public void doWorkStartsAVisitForTheClient() throws Exception {
		Intent visit = visitOf("501");
		assertEquals("501", visit.getStringExtra("cli_id"));
		assertEquals("8", visit.getStringExtra("fun_id"));
	}

	/** A visit started from a client keeps no client in its draft: continued, it shows none and asks for one. */
	@Test
	@Config(qualifiers = "zh-rCN")
	public void aVisitDraftStartedFromAClientIsContinuedWithoutIt() throws Exception {
		ClientVisitFillActivity f = open(ClientVisitFillActivity.class, visitOf("501"));
		f.setDataContext("summary", new DataContext("冷柜缺货", "冷柜缺货"));
		DraftFillTest.saveDraft(f);
		ClientVisitFillActivity b = ClientVisitTest.continueFromList("冷柜缺货");
		assertTrue(android.text.TextUtils.isEmpty(b.findInfoItem("cli_id").mInfo));
		assertEquals(null, b.getDataContextId("cli_id"));
		assertEquals("cli_id", b.findEmptyInfoItemId());
	}

	/** The client's 开展工作, its first work (the visit) tapped: the visit's form started for it. */
	private Intent visitOf(String client) throws Exception {
		// the visit and the inspection are bought; the visit offers its work when it loads at the login
		StubServer.get().store().bought.add("8");
		StubServer.get().store().bought.add("25");
		WQApplication.registerFunctionInfo(R.string.fun_clientvisit, 0, 0, new com.garbenor.waiqing.ui.clientvisit.ClientVisitFunctionConfiguration("8").setHasDraft(true));
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		ClientManageDetailDoWorkActivity w = open(ClientManageDetailDoWorkActivity.class, tapOnDetail(client, R.string.clientmanage_do_work));
		android.widget.ListAdapter works = ((com.garbenor.adapter.GridAdapterWrapper) ((android.widget.ListView) w.findViewById(R.id.lv)).getAdapter()).getWrappedAdapter();
		// the visit leads the client's works
		assertEquals("8", ((com.garbenor.waiqing.function.FunctionInfo) works.getItem(0)).getId());
		w.onGridItemClicked(null, null, 0);
		return StartTestSupport.nextStarted();
	}

	/** An order started from a client keeps no client in its draft: continued, it shows none, and goes on with one chosen. */
	@Test
	@Config(qualifiers = "zh-rCN")
	public void anOrderDraftStartedFromAClientIsContinuedWithoutIt() throws Exception {
		ClientManageDetailDoWorkActivity w = open(ClientManageDetailDoWorkActivity.class, tapOnDetail("502", R.string.clientmanage_do_work));
		android.widget.ListAdapter works = ((com.garbenor.adapter.GridAdapterWrapper) ((android.widget.ListView) w.findViewById(R.id.lv)).getAdapter()).getWrappedAdapter();
		int order = 0;
		while (!"12".equals(((com.garbenor.waiqing.function.FunctionInfo) works.getItem(order)).getId())) {
			order++;
		}
		w.onGridItemClicked(null, null, order);
		OrderFillActivity f = open(OrderFillActivity.class, StartTestSupport.nextStarted());
		assertEquals("物美便利店（海淀店）", f.findInfoItem("cli_id").mInfo);
		com.garbenor.waiqing.ui.a.draft.DraftFillTest.addGoods(f, new com.garbenor.waiqing.ui.report.goods.Goods("801", "矿泉水"));
		DraftFillTest.saveDraft(f);
		// the order list's draft row
		OrderActivity list = open(OrderActivity.class, new Intent().putExtra("fun_id", "12"));
		list.onItemClick(null, com.garbenor.waiqing.ui.a.draft.DraftFillTest.draftRow(list.getListView(), com.garbenor.waiqing.ui.report.order.Order.class), null);
		OrderFillActivity b = open(OrderFillActivity.class, StartTestSupport.nextStarted());
		assertTrue(android.text.TextUtils.isEmpty(b.findInfoItem("cli_id").mInfo));
		b.setDataContextUpdateUI("cli_id", new DataContext("502", "物美便利店（海淀店）"));
		assertTrue(b.requestSubmit());
		assertTrue(StartTestSupport.isOf(StartTestSupport.nextStarted(), OrderConfirmActivity.class));
	}

	/** The back office gives the clients two date ranges: 合作期 with its time, required; 促销档期 of days, not required. */
	private static void giveDateRanges() {
		com.google.gson.JsonObject fields = ((com.google.gson.JsonObject) org.robolectric.util.ReflectionHelpers.getField(StubServer.get().store(), "seed"))
				.getAsJsonObject("fields").getAsJsonObject("9");
		fields.getAsJsonArray("list").add(com.google.gson.JsonParser.parseString("{\"name\": \"ext_3\", \"alias\": \"合作期\", \"type\": \"time_range\", "
				+ "\"content_type\": \"2\", \"is_must\": true, \"is_use\": true, \"is_system\": false}"));
		fields.getAsJsonArray("list").add(com.google.gson.JsonParser.parseString("{\"name\": \"ext_4\", \"alias\": \"促销档期\", \"type\": \"time_range\", "
				+ "\"content_type\": \"1\", \"is_must\": false, \"is_use\": true, \"is_system\": false}"));
		fields.addProperty("servertime", 1766000000);
	}

	/** The new client form with the date ranges, its name and 门店性质 filled. */
	private ClientManageFillActivity addWithDateRanges() throws Exception {
		giveDateRanges();
		ClientManageFillActivity f = open(ClientManageFillActivity.class, launched("9", ClientManageFillActivity.class));
		StartTestSupport.waitFor(() -> f.findInfoItem("ext_4-start") != null);
		f.setDataContext("name", new DataContext("永辉超市（望京店）", "永辉超市（望京店）"));
		f.setDataContext("ext_2", new DataContext("1", "连锁"));
		return f;
	}

	/** The range's row tapped and its pickers given the day (of September 2027) and, with a time, the time. */
	private static void pick(ClientManageFillActivity f, String row, String day, String... time) {
		f.requestLaunchInfoItem(row, null);
		com.garbenor.waiqing.ui.approval.askleave.AskLeaveFillTest.pick(com.garbenor.waiqing.ui.approval.askleave.AskLeaveFillTest.DAY, "2027", "9月", day);
		if (time.length > 0) {
			com.garbenor.waiqing.ui.approval.askleave.AskLeaveFillTest.pick(com.garbenor.waiqing.ui.approval.askleave.AskLeaveFillTest.TIME, time);
		}
	}

	/** The stored client's range (its field's value: start and end in seconds). */
	private static org.json.JSONObject range(String field) throws Exception {
		com.google.gson.JsonObject c = StubServer.get().store().collection("clients").stream()
				.filter(o -> "永辉超市（望京店）".equals(o.get("company").getAsString())).findFirst().get();
		return new org.json.JSONObject(c.get(field).getAsString());
	}

	private static long at(int day, int hour) {
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.clear();
		c.set(2027, java.util.Calendar.SEPTEMBER, day, hour, 0);
		return c.getTimeInMillis() / 1000;
	}

	/** The new client's detail opened from the list. */
	private ClientManageDetailActivity newClientsDetail() throws Exception {
		ClientManageActivity a = open(ClientManageActivity.class, new Intent());
		StartTestSupport.waitFor(() -> a.getSetAdapter().getCount() == 3);
		ClientManageDetailActivity d = open(ClientManageDetailActivity.class, new Intent().putExtra("id", a.getSetAdapter().getAllItem().get(0).getId()));
		StartTestSupport.waitFor(() -> d.getItem() != null && d.findInfoItem("ext_4-end") != null);
		return d;
	}

	/**
	 * The company's date ranges picked on a new client (合作期 09-23 09:00 to 09-26 18:00, 促销档期 09-01 to
	 * 09-07) are kept each under its field as its start and end, shown on the detail and on 编辑; 编辑 moving 合作期's end
	 * to 09-30 17:00 keeps it.
	 */
	@Test
	@Config(qualifiers = "zh-rCN")
	public void dateRangesAreKeptShownAndChangedByEdit() throws Exception {
		ClientManageFillActivity f = addWithDateRanges();
		pick(f, "ext_3-start", "23", "09", "00");
		pick(f, "ext_3-end", "26", "18", "00");
		pick(f, "ext_4-start", "1");
		pick(f, "ext_4-end", "7");
		submit(f);
		assertEquals(at(23, 9), range("ext_3").getLong("start"));
		assertEquals(at(26, 18), range("ext_3").getLong("end"));
		assertEquals(at(1, 0), range("ext_4").getLong("start"));
		ClientManageDetailActivity d = newClientsDetail();
		assertEquals("2027年09月23日 09:00", d.findInfoItem("ext_3-start").mInfo);
		assertEquals("2027年09月26日 18:00", d.findInfoItem("ext_3-end").mInfo);
		assertEquals("2027年09月07日", d.findInfoItem("ext_4-end").mInfo);
		d.onTabButtonClicked(new com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter.TabButtonInfo(d.getString(R.string.edit), 0));
		ClientManageFillActivity edit = open(ClientManageFillActivity.class, StartTestSupport.nextStarted());
		StartTestSupport.waitFor(() -> edit.findInfoItem("ext_3-end") != null && "2027年09月26日 18:00".equals(edit.findInfoItem("ext_3-end").mInfo));
		assertEquals("2027年09月23日 09:00", edit.findInfoItem("ext_3-start").mInfo);
		pick(edit, "ext_3-end", "30", "17", "00");
		submit(edit);
		assertEquals("修改成功", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(at(23, 9), range("ext_3").getLong("start"));
		assertEquals(at(30, 17), range("ext_3").getLong("end"));
	}

	/** The required 合作期 is asked for; the optional 促销档期 may stay empty: the client is added, its detail shows none. */
	@Test
	@Config(qualifiers = "zh-rCN")
	public void anOptionalDateRangeMayStayEmpty() throws Exception {
		ClientManageFillActivity f = addWithDateRanges();
		assertFalse(f.requestSubmit());
		assertEquals("请填写合作期开始时间", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		pick(f, "ext_3-start", "23", "09", "00");
		pick(f, "ext_3-end", "26", "18", "00");
		assertEquals(null, f.findEmptyInfoItemId());
		submit(f);
		ClientManageDetailActivity d = newClientsDetail();
		assertEquals("2027年09月26日 18:00", d.findInfoItem("ext_3-end").mInfo);
		assertTrue(android.text.TextUtils.isEmpty(d.findInfoItem("ext_4-start").mInfo));
		assertTrue(android.text.TextUtils.isEmpty(d.findInfoItem("ext_4-end").mInfo));
	}

	/**
	 * The camera of 店内照片's "+" closed without a picture, then a picture taken with the camera from 门头照片's
	 * "+" (the form's business-card import has a camera too): 门头照片 holds it, 店内照片 stays empty and 提交 adds the client.
	 */
	@Test
	@Config(qualifiers = "zh-rCN")
	public void aCameraClosedOnOnePictureRowLeavesItEmpty() throws Exception {
		for (String field : new String[] {"{\"name\": \"ext_3\", \"alias\": \"门头照片\"", "{\"name\": \"ext_4\", \"alias\": \"店内照片\""}) {
			((com.google.gson.JsonObject) org.robolectric.util.ReflectionHelpers.getField(StubServer.get().store(), "seed")).getAsJsonObject("fields")
					.getAsJsonObject("9").getAsJsonArray("list").add(com.google.gson.JsonParser.parseString(field
					+ ", \"type\": \"pic\", \"is_must\": false, \"is_use\": true, \"is_system\": false}"));
		}
		ClientManageFillActivity f = open(ClientManageFillActivity.class, launched("9", ClientManageFillActivity.class));
		StartTestSupport.waitFor(() -> f.findInfoItem("ext_4") != null);
		((View) ClientVisitTest.plus(com.garbenor.waiqing.aliyun.OssObjectTaskTest.row(f, "ext_4")).getParent()).performClick();
		shadowOf(f).receiveResult(shadowOf(f).getNextStartedActivity(), android.app.Activity.RESULT_CANCELED, null);
		ClientVisitTest.takePicture(f, ClientVisitTest.plus(com.garbenor.waiqing.aliyun.OssObjectTaskTest.row(f, "ext_3")));
		assertEquals(1, com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem.getPhotos(f.getDataContext("ext_3")).size());
		assertEquals(0, com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem.getPhotos(f.getDataContext("ext_4")).size());
		f.setDataContext("name", new DataContext("永辉超市（望京店）", "永辉超市（望京店）"));
		submit(f);
		assertEquals("添加成功", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}
}
