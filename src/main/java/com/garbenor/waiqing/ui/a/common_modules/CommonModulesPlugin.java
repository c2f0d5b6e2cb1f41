/*
 * Fills the app's module table in one static initializer. Each registration hands WQApplication a
 * function id, a name string, a home icon, a folder icon, and either a target Activity or a
 * FunctionConfiguration that carries the Activity plus options such as drafts, templates and
 * reflection prefixes. The same block pairs ids with solid icons through FunUtils and seeds
 * CustomTextManager with default variable strings. It also wires OfflineManager: download handlers
 * by data class, HTTP providers by request path, upload providers and paths by function id, and
 * three download-screen providers. The nested providers supply those screens, and the order
 * purchase one adds an ActivityPlugin that reacts to client choices on resume.
 */
package com.garbenor.waiqing.ui.a.common_modules;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.fun.PerspectiveTab3Activity;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomTextManager;
import com.garbenor.waiqing.ui.offline.ChooseOfflinePurchaseClientActivity;
import com.garbenor.waiqing.ui.offline.CompanyDownloadFileHandler;
import com.garbenor.waiqing.ui.offline.GoodsPurchaseDownloadFileHandler;
import com.garbenor.waiqing.ui.offline.GoodsXmlDownloadFileHandler;
import com.garbenor.waiqing.ui.offline.LookOfflineClientPurchaseRecordActivity;
import com.garbenor.waiqing.ui.offline.OrderOfflineUploadDataProvider;
import com.garbenor.waiqing.ui.approval.common.ApprovalCommon;
import com.garbenor.waiqing.ui.approval.common.ApprovalCommonActivity;
import com.garbenor.waiqing.ui.approval.common.ApprovalCommonFunctionConfiguration;
import com.garbenor.waiqing.ui.approval.askleave.AskLeave;
import com.garbenor.waiqing.ui.approval.askleave.AskLeaveActivity;
import com.garbenor.waiqing.ui.approval.travel.TravelActivity;
import com.garbenor.waiqing.ui.approval.overtime.OverTimeActivity;
import com.garbenor.waiqing.ui.approval.rest.RestActivity;
import com.garbenor.waiqing.ui.workreport.WorkReportStatisticTabActivity2;
import com.garbenor.waiqing.ui.clientmanage.ClientManageFunctionConfiguration;
import com.garbenor.waiqing.ui.clientmanage.ClientManageUtils;
import com.garbenor.waiqing.ui.clientmanage.Company;
import com.garbenor.waiqing.ui.clientterminal.TerminalClientFunctionConfiguration;
import com.garbenor.waiqing.ui.clientterminal.TerminalOrderFunctionConfiguration;
import com.garbenor.waiqing.ui.clientterminal.TerminalVisitFunctionConfiguration;
import com.garbenor.waiqing.ui.clientvisit.ClientVisitFunctionConfiguration;
import com.garbenor.waiqing.ui.clientvisit.ClientVisitUtils;
import com.garbenor.waiqing.ui.clientvisit2.PlanVisitFunctionConfiguration;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.farmer.FarmerFunctionConfiguration;
import com.garbenor.waiqing.ui.farmer.FarmerVisitFunctionConfiguration;
import com.garbenor.waiqing.ui.farmerpig.FarmerpigFunctionConfiguration;
import com.garbenor.waiqing.ui.newphoto.NewPhoto;
import com.garbenor.waiqing.ui.newphoto.NewPhotoFunctionConfiguration;
import com.garbenor.waiqing.ui.offline.HttpCacheDataOfflineHttpProvider;
import com.garbenor.waiqing.ui.offline.OfflineActivity;
import com.garbenor.waiqing.ui.offline.OfflineActivityCallback;
import com.garbenor.waiqing.ui.offline.OfflineDataDownloadUICustomProtocol;
import com.garbenor.waiqing.ui.offline.OfflineDataDownloadUIProvider;
import com.garbenor.waiqing.ui.offline.OfflineFunctionActivity;
import com.garbenor.waiqing.ui.offline.OfflineManager;
import com.garbenor.waiqing.ui.photo.Photo;
import com.garbenor.waiqing.ui.photo.PhotoFunctionConfiguration;
import com.garbenor.waiqing.ui.promotion.promotioninspection.PromotionInspectionActivity;
import com.garbenor.waiqing.ui.promotion.promotioninspection.PromotionInspectionFunctionConfiguration;
import com.garbenor.waiqing.ui.promotion.promotionmanage.PromotionManageActivity;
import com.garbenor.waiqing.ui.report.GoodsPurchaseRecordsActivity;
import com.garbenor.waiqing.ui.report.ReportPhotoFunctionConfiguration;
import com.garbenor.waiqing.ui.report.arrival.Arrival;
import com.garbenor.waiqing.ui.report.arrival.ArrivalFunctionConfiguration;
import com.garbenor.waiqing.ui.report.arrival.ArrivalTabActivity;
import com.garbenor.waiqing.ui.report.compete.Compete;
import com.garbenor.waiqing.ui.report.date.Date;
import com.garbenor.waiqing.ui.report.date.DateFunctionConfiguration;
import com.garbenor.waiqing.ui.report.display.DisplayFunctionConfiguration;
import com.garbenor.waiqing.ui.report.goods.Goods;
import com.garbenor.waiqing.ui.report.goods.GoodsActivity;
import com.garbenor.waiqing.ui.report.goods.GoodsFunctionConfiguration;
import com.garbenor.waiqing.ui.report.order.OrderFunctionConfiguration;
import com.garbenor.waiqing.ui.report.payment.PaymentFunctionConfiguration;
import com.garbenor.waiqing.ui.report.payment.PaymentTabActivity;
import com.garbenor.waiqing.ui.report.returns.Returns;
import com.garbenor.waiqing.ui.report.returns.ReturnsFunctionConfiguration;
import com.garbenor.waiqing.ui.report.sale.Sale;
import com.garbenor.waiqing.ui.report.sale.SaleFunctionConfiguration;
import com.garbenor.waiqing.ui.report.storage.Storage;
import com.garbenor.waiqing.ui.report.storage.StorageFunctionConfiguration;
import com.garbenor.waiqing.ui.report.summary.Summary;
import com.garbenor.waiqing.ui.shopinspection.ShopInspectionFunctionConfiguration;
import com.garbenor.waiqing.ui.shopinspection.ShopInspectionTabActivity;
import com.garbenor.waiqing.ui.shopinspection.reportdetail.StorePlanReportDetailTabActivity;
import com.garbenor.waiqing.utils.WUtils;

/**
 * All work happens in the static block, which Java runs once, when the class is first initialized.
 * Reading the String constants below does not trigger it, because compile-time constants are
 * inlined where they are used. Something else must cause initialization before any of these
 * registrations exist.
 */
public class CommonModulesPlugin {
	
	/**
	 * These five constants repeat literal ids passed to the registrations below, and the icon
	 * calls use them; a changed value must be changed in both places, or the solid icon is keyed
	 * to a different id than the function.
	 */
	public final static String FunId_TerminalVisit = "102";
	public static final String FunId_Farmer = "47";
	public static final String FunId_ReportPayment = "100"; 
	public static final String FunId_Terminal = "101";
	public static final String FunId_TerminalOrder = "103";

	static{
		// This overload takes the id inside the configuration, so name, icon and folder icon come
		// first; setReflectPrefix gets ApprovalCommon's fully qualified class name as a string,
		// not the class itself.
		WQApplication.registerFunctionInfo(R.string.fun_approval_common, R.drawable.main2_icon_2, 
				R.drawable.main_floder_1, 
				new ApprovalCommonFunctionConfiguration("106", ApprovalCommonActivity.class)
				.setReflectPrefix(ApprovalCommon.class.getName())
				.setUseSimpleRemoteUI(true, 0));
		// leave, travel, overtime and rest: the punch screen's floating button opens their lists (a
		// leave request opens its AskLeaveDetailActivity)
		WQApplication.registerFunctionInfo(R.string.fun_leave, R.drawable.main2_icon_2, R.drawable.main_floder_1,
				new FunctionConfiguration("2", AskLeaveActivity.class).setReflectPrefix(AskLeave.class.getName()));
		// This overload takes the id first and a bare Activity class instead of a configuration,
		// so travel, overtime and rest get no draft, template or reflection settings; they use
		// daka_func_icon drawables rather than main2 icons.
		WQApplication.registerFunctionInfo("3", R.string.fun_travel, R.drawable.daka_func_icon_chuchai,
				R.drawable.main_floder_1, TravelActivity.class);
		WQApplication.registerFunctionInfo("104", R.string.fun_overtime, R.drawable.daka_func_icon_jiaban,
				R.drawable.main_floder_1, OverTimeActivity.class);
		WQApplication.registerFunctionInfo("107", R.string.fun_rest, R.drawable.daka_func_icon_tiaoxiu,
				R.drawable.main_floder_1, RestActivity.class);
		// daily, weekly and monthly work reports: their submission statistics, a tab a template of the
		// work reports' type ("3")
		String[] workReports = { "35", "36", "37" };
		// Three parallel arrays are read with the same index and bounded by workReports.length, so
		// names and icons need at least as many entries or the loop throws
		// ArrayIndexOutOfBoundsException; at i = 1 it registers "36" with fun_weekly and
		// main2_icon_solid_36.
		int[] workReportNames = { R.string.fun_daily, R.string.fun_weekly, R.string.fun_monthly };
		int[] workReportIcons = { R.drawable.main2_icon_solid_35, R.drawable.main2_icon_solid_36, R.drawable.main2_icon_solid_37 };
		for (int i = 0; i < workReports.length; i++) {
			// Each pass builds a fresh configuration for the same statistics Activity, so the
			// three ids share one screen and differ only in id, name and icon.
			WQApplication.registerFunctionInfo(workReportNames[i], workReportIcons[i], R.drawable.main_floder_1,
					new FunctionConfiguration(workReports[i], WorkReportStatisticTabActivity2.class).setTemplateId("3"));
		}
		// Ids "8", "112" and "113" all use fun_clientvisit as their name; only "8" enables drafts,
		// and "113" has its own plan icon.
		WQApplication.registerFunctionInfo(R.string.fun_clientvisit, R.drawable.main2_icon_8, 
				R.drawable.main_floder_4, 
				new ClientVisitFunctionConfiguration("8")
				.setHasDraft(true)
				.setUseSimpleRemoteUI(true, R.string.visit));
		// The fully qualified name is needed because clientvisit2 has a class with the same simple
		// name as the imported clientvisit configuration used for "8".
		WQApplication.registerFunctionInfo(R.string.fun_clientvisit, R.drawable.main2_icon_8,
				R.drawable.main_floder_4,
				new com.garbenor.waiqing.ui.clientvisit2.ClientVisitFunctionConfiguration("112")
				.setUseSimpleRemoteUI(true, R.string.visit));
		WQApplication.registerFunctionInfo(R.string.fun_clientvisit, R.drawable.main2_icon_visitplan,
				R.drawable.main_floder_4,
				new PlanVisitFunctionConfiguration("113"));
		// Client management "9" and terminal clients "101" both set template id "1"; "9" is also
		// the id handed to ClientManageUtils.getUrlProvider when the offline client list path is
		// registered further down.
		WQApplication.registerFunctionInfo(R.string.fun_clientmanage, R.drawable.main2_icon_9, 
				R.drawable.main_floder_4, 
				new ClientManageFunctionConfiguration("9")
				.setUseSimpleRemoteUI(true, R.string.customer)
				.setTemplateId("1"));
		WQApplication.registerFunctionInfo(R.string.fun_terminal, R.drawable.main2_icon_9_1, 
				R.drawable.main_floder_6, 
				new TerminalClientFunctionConfiguration("101")
				.setTemplateId("1"));
	
		// Terminal visit, like client visit "8" and farmer visit "51", enables drafts; terminal
		// entries sit under folder icon main_floder_6, farmer ones under main_floder_4.
		WQApplication.registerFunctionInfo(R.string.fun_terminal_visit, R.drawable.main2_icon_8_1, 
				R.drawable.main_floder_6, 
				new TerminalVisitFunctionConfiguration("102").setHasDraft(true));
		WQApplication.registerFunctionInfo(R.string.fun_terminal_order, R.drawable.main2_icon_12_1,
				R.drawable.main_floder_6, 
				new TerminalOrderFunctionConfiguration("103"));
		WQApplication.registerFunctionInfo(R.string.fun_farmer_visit, R.drawable.main2_icon_51, 
				R.drawable.main_floder_4, 
				new FarmerVisitFunctionConfiguration("51").setHasDraft(true));
		WQApplication.registerFunctionInfo(R.string.fun_farmer, R.drawable.main2_icon_47, 
				R.drawable.main_floder_4, 
				new FarmerFunctionConfiguration("47"));
		WQApplication.registerFunctionInfo(R.string.fun_farmerpig, R.drawable.main2_icon_52, 
				R.drawable.main_floder_4, 
				new FarmerpigFunctionConfiguration("52"));
		// Ids "18" and "114" both open PerspectiveTab3Activity with the same home icon. They
		// differ in configuration class and reflection prefix, and only "114" sets template "6";
		// each has its own upload path in the table at the end.
		WQApplication.registerFunctionInfo(R.string.fun_cameraupload, R.drawable.main2_icon_18, 
				R.drawable.main_floder_2, 
				new PhotoFunctionConfiguration("18", PerspectiveTab3Activity.class)
				.setReflectPrefix(Photo.class.getName())
				.setUseSimpleRemoteUI(true, R.string.photograph));
		WQApplication.registerFunctionInfo(R.string.fun_newcameraupload, R.drawable.main2_icon_18,
				R.drawable.main_floder_2,
				new NewPhotoFunctionConfiguration("114", PerspectiveTab3Activity.class)
				.setReflectPrefix(NewPhoto.class.getName())
				.setUseSimpleRemoteUI(true, R.string.photograph)
						.setTemplateId("6"));
		// Order "12" is the only id that gets an upload data provider from OfflineManager below,
		// on top of its upload path.
		WQApplication.registerFunctionInfo(R.string.fun_reportorder, R.drawable.main2_icon_12, 
				R.drawable.main_floder_5, 
				new OrderFunctionConfiguration("12").setUseSimpleRemoteUI(true, R.string.report_tag_order));
		// Goods "30" has its own GoodsActivity and no upload path or solid icon here; its Goods
		// class is also the download key of the goods XML handler registered below.
		WQApplication.registerFunctionInfo(R.string.fun_goods, R.drawable.main2_icon_30, 
				R.drawable.main_floder_5, 
				new GoodsFunctionConfiguration("30", GoodsActivity.class)
				.setUseSimpleRemoteUI(true, R.string.goods));
		// Storage, sale, returns and date share PerspectiveTab3Activity and set a short name id
		// next to the full name; each passes its own class name string as reflection prefix.
		WQApplication.registerFunctionInfo(R.string.fun_reportstorage, R.drawable.main2_icon_13, 
				R.drawable.main_floder_5, 
				new StorageFunctionConfiguration("13", PerspectiveTab3Activity.class)
				.setReflectPrefix(Storage.class.getName())
				.setShortNameId(R.string.report_storage)
				.setUseSimpleRemoteUI(true, R.string.report_storage));
		WQApplication.registerFunctionInfo(R.string.fun_reportsale, R.drawable.main2_icon_14, 
				R.drawable.main_floder_5, 
				new SaleFunctionConfiguration("14", PerspectiveTab3Activity.class)
				.setShortNameId(R.string.xiaoliang)
				.setReflectPrefix(Sale.class.getName()));
		// Arrival and payment "100" get their own tab Activities rather than
		// PerspectiveTab3Activity.
		WQApplication.registerFunctionInfo(R.string.fun_reportarrival, R.drawable.main2_icon_16, 
				R.drawable.main_floder_5, 
				new ArrivalFunctionConfiguration("16", ArrivalTabActivity.class)
				.setReflectPrefix(Arrival.class.getName()));
		WQApplication.registerFunctionInfo(R.string.fun_reportreturns, R.drawable.main2_icon_15, 
				R.drawable.main_floder_5, 
				new ReturnsFunctionConfiguration("15", PerspectiveTab3Activity.class)
				.setShortNameId(R.string.report_returns)
				.setReflectPrefix(Returns.class.getName()));
		WQApplication.registerFunctionInfo(R.string.fun_reportdate, R.drawable.main2_icon_17, 
				R.drawable.main_floder_5, 
				new DateFunctionConfiguration("17", PerspectiveTab3Activity.class)
				.setShortNameId(R.string.report_date_short_name)
				.setReflectPrefix(Date.class.getName()));
		WQApplication.registerFunctionInfo(R.string.fun_chenlie, R.drawable.main2_icon_22, 
				R.drawable.main_floder_5, 
				new DisplayFunctionConfiguration("22", PerspectiveTab3Activity.class));
		// Ids "23" and "29" both use ReportPhotoFunctionConfiguration and the same home icon, with
		// the Compete and Summary prefixes; only "23" sets a short name, a remote UI label and an
		// upload path.
		WQApplication.registerFunctionInfo(R.string.fun_jingpin, R.drawable.main2_icon_23, 
				R.drawable.main_floder_5, 
				new ReportPhotoFunctionConfiguration("23", PerspectiveTab3Activity.class)
				.setReflectPrefix(Compete.class.getName())
				.setShortNameId(R.string.report_compete)
				.setUseSimpleRemoteUI(true, R.string.report_compete));
		WQApplication.registerFunctionInfo(R.string.fun_reportvisitsummary, R.drawable.main2_icon_23, 
				R.drawable.main_floder_5, 
				new ReportPhotoFunctionConfiguration("29", PerspectiveTab3Activity.class)
				.setReflectPrefix(Summary.class.getName()));
		
		WQApplication.registerFunctionInfo(R.string.fun_report_payment, R.drawable.main2_icon_53, 
				R.drawable.main_floder_5, 
				new PaymentFunctionConfiguration("100", PaymentTabActivity.class));
		
		// Offline function "32" and offline data "33" are plain Activity registrations in the same
		// folder, main_floder_1, as the approval entries.
		WQApplication.registerFunctionInfo("32", R.string.offline_function, R.drawable.main2_icon_32, 
				R.drawable.main_floder_1, 
				OfflineFunctionActivity.class);
		WQApplication.registerFunctionInfo("33", R.string.offline_data, R.drawable.main2_icon_33, 
				R.drawable.main_floder_1, 
				OfflineActivity.class);
	
		// Promotion manage uses the base FunctionConfiguration; both promotion ids enable drafts
		// and share the promotion_short label, which "39" also passes to setUseSimpleRemoteUI.
		WQApplication.registerFunctionInfo(R.string.fun_promotionmanage, R.drawable.main2_icon_38, 
				R.drawable.main_floder_5, 
				new FunctionConfiguration("38", PromotionManageActivity.class)
				.setShortNameId(R.string.promotion_short)
				.setHasDraft(true));
		WQApplication.registerFunctionInfo(R.string.fun_promotioninspection, R.drawable.main2_icon_39, 
				R.drawable.main_floder_5, 
				new PromotionInspectionFunctionConfiguration("39", PromotionInspectionActivity.class)
				.setHasDraft(true)
				.setUseSimpleRemoteUI(true, R.string.promotion_short));
		WQApplication.registerFunctionInfo(R.string.fun_shopinspection, R.drawable.main2_icon_25, 
				R.drawable.main_floder_5, 
				new ShopInspectionFunctionConfiguration("25", ShopInspectionTabActivity.class)
				.setUseSimpleRemoteUI(true, 0));
		// Ids "25", "26", "29", "30", "32" and "33" get no entry in the solid icon list below.
		WQApplication.registerFunctionInfo("26", R.string.fun_report_detail, R.drawable.main2_icon_26, 
				R.drawable.main_floder_5, StorePlanReportDetailTabActivity.class);
		// 图标
		FunUtils.addSolidFunIcon("106", R.drawable.main2_icon_solid_105);
		// Some ids reuse another entry's drawable: "112" and terminal visit use solid_8, terminal
		// uses solid_9, terminal order uses solid_12, "114" uses solid_18; "106" uses solid_105
		// and payment uses solid_53.
		FunUtils.addSolidFunIcon("8", R.drawable.main2_icon_solid_8);
		FunUtils.addSolidFunIcon("112", R.drawable.main2_icon_solid_8);
		FunUtils.addSolidFunIcon("113", R.drawable.main2_icon_solid_visitplan);
		FunUtils.addSolidFunIcon("9", R.drawable.main2_icon_solid_9);
		FunUtils.addSolidFunIcon("12", R.drawable.main2_icon_solid_12);
		FunUtils.addSolidFunIcon("13", R.drawable.main2_icon_solid_13);
		FunUtils.addSolidFunIcon("14", R.drawable.main2_icon_solid_14);
		FunUtils.addSolidFunIcon("15", R.drawable.main2_icon_solid_15);
		FunUtils.addSolidFunIcon("16", R.drawable.main2_icon_solid_16);
		FunUtils.addSolidFunIcon("17", R.drawable.main2_icon_solid_17);
		FunUtils.addSolidFunIcon("18", R.drawable.main2_icon_solid_18);
		FunUtils.addSolidFunIcon("22", R.drawable.main2_icon_solid_22);
		FunUtils.addSolidFunIcon("23", R.drawable.main2_icon_solid_23);
		FunUtils.addSolidFunIcon("38", R.drawable.main2_icon_solid_38);
		FunUtils.addSolidFunIcon("39", R.drawable.main2_icon_solid_39);
		FunUtils.addSolidFunIcon("52", R.drawable.main2_icon_solid_52);
		FunUtils.addSolidFunIcon("47", R.drawable.main2_icon_solid_47);
		FunUtils.addSolidFunIcon("51", R.drawable.main2_icon_solid_51);
		FunUtils.addSolidFunIcon(FunId_ReportPayment, R.drawable.main2_icon_solid_53);
		
		FunUtils.addSolidFunIcon(FunId_Terminal, R.drawable.main2_icon_solid_9);
		FunUtils.addSolidFunIcon(FunId_TerminalVisit, R.drawable.main2_icon_solid_8);
		FunUtils.addSolidFunIcon(FunId_TerminalOrder, R.drawable.main2_icon_solid_12);
		FunUtils.addSolidFunIcon("114", R.drawable.main2_icon_solid_18);
		// Each line hands CustomTextManager a variable key and the string resource it falls back
		// to; keys are plain strings, so a lookup must use the same spelling, such as "kehu" for
		// var_client.
		CustomTextManager.getInstance().addVarDefaultStringId("kehu", R.string.var_client);
		CustomTextManager.getInstance().addVarDefaultStringId("baifang", R.string.var_visit);
		CustomTextManager.getInstance().addVarDefaultStringId("shangpin", R.string.var_goods);
		CustomTextManager.getInstance().addVarDefaultStringId("dingdan", R.string.var_order);
		CustomTextManager.getInstance().addVarDefaultStringId("jinhuo", R.string.var_jinhuo);
		CustomTextManager.getInstance().addVarDefaultStringId("kucun", R.string.var_storage);
		CustomTextManager.getInstance().addVarDefaultStringId("xiaoliang", R.string.var_sale);
		CustomTextManager.getInstance().addVarDefaultStringId("tuihuo", R.string.var_return);
		CustomTextManager.getInstance().addVarDefaultStringId("daohuo", R.string.var_arrival);
		CustomTextManager.getInstance().addVarDefaultStringId("dinghuo", R.string.var_order_goods);
		CustomTextManager.getInstance().addVarDefaultStringId("shengchanriqi", R.string.var_production_date);
		CustomTextManager.getInstance().addVarDefaultStringId("linqishangpin", R.string.var_date_goods);
		CustomTextManager.getInstance().addVarDefaultStringId("daodianqiandao", R.string.var_arrival_sign);
		CustomTextManager.getInstance().addVarDefaultStringId("lidianqiantui", R.string.var_leave_sign);
		CustomTextManager.getInstance().addVarDefaultStringId("quyu", R.string.var_region);
		CustomTextManager.getInstance().addVarDefaultStringId("daodian", R.string.var_arrival_store);
		CustomTextManager.getInstance().addVarDefaultStringId("lidian", R.string.var_leave_store);
		CustomTextManager.getInstance().addVarDefaultStringId("xundian", R.string.var_xundian);
		CustomTextManager.getInstance().addVarDefaultStringId("linqi", R.string.var_linqi);
		CustomTextManager.getInstance().addVarDefaultStringId("chenlie", R.string.var_chenlie);
		CustomTextManager.getInstance().addVarDefaultStringId("jingpin", R.string.var_jingpin);
		CustomTextManager.getInstance().addVarDefaultStringId("paizhao", R.string.var_paizhao);
		CustomTextManager.getInstance().addVarDefaultStringId("shenqing", R.string.var_shenqing);
		CustomTextManager.getInstance().addVarDefaultStringId("baoxiao", R.string.var_baoxiao);
		CustomTextManager.getInstance().addVarDefaultStringId("shizheng", R.string.var_shizheng);
		CustomTextManager.getInstance().addVarDefaultStringId("huikuan", R.string.var_huikuan);
		
		// One CompanyDownloadFileHandler instance is registered under two keys: as download
		// handler for the Company class and as offline HTTP provider for the client list path from
		// the "9" URL provider.
		CompanyDownloadFileHandler companyDownloadFileHandler = new CompanyDownloadFileHandler();
		OfflineManager om = OfflineManager.getInstance();
		om.registerDownloadFileHandler(Company.class, companyDownloadFileHandler);
		om.registerOfflineHttpProvider(ClientManageUtils.getUrlProvider("9").ClientList, companyDownloadFileHandler);
		
		// The goods handler is keyed once by the Goods class and six times by path; a goods
		// request path not listed here gets no offline provider from this block.
		GoodsXmlDownloadFileHandler goodsDownloadFileHandler = new GoodsXmlDownloadFileHandler();
		om.registerDownloadFileHandler(Goods.class, goodsDownloadFileHandler);
		om.registerOfflineHttpProvider("/report/goods", goodsDownloadFileHandler);
		om.registerOfflineHttpProvider("/report/searchgoods", goodsDownloadFileHandler);
		om.registerOfflineHttpProvider("/report/scan", goodsDownloadFileHandler);
		om.registerOfflineHttpProvider("/report/goodscliprice", goodsDownloadFileHandler);
		om.registerOfflineHttpProvider("/report/warehouse", goodsDownloadFileHandler);
		om.registerOfflineHttpProvider("/report/goodsinfo", goodsDownloadFileHandler);
		// 采购
		GoodsPurchaseDownloadFileHandler purchaseDownloadFileHandler = new GoodsPurchaseDownloadFileHandler();
		// The purchase handler is keyed by the nested GoodsPurchaseRecords class, the same class
		// OrderPurchaseOfflineUIProvider returns as its download item, and by the clistock and
		// goodsrecord paths.
		om.registerDownloadFileHandler(GoodsPurchaseRecordsActivity.GoodsPurchaseRecords.class, purchaseDownloadFileHandler);
		// Order id "12" gets both this upload data provider and an upload path further down.
		om.registerUploadDataProvider("12", new OrderOfflineUploadDataProvider());
		om.registerOfflineHttpProvider("/report/clistock", purchaseDownloadFileHandler);
		// One HttpCacheDataOfflineHttpProvider instance serves both the leader path from URLUtils
		// and the photo type list path.
		HttpCacheDataOfflineHttpProvider httpCacheDataOfflineHttpProvider = new HttpCacheDataOfflineHttpProvider();
		om.registerOfflineHttpProvider(URLUtils.Leader, httpCacheDataOfflineHttpProvider);	// 缓存领导者数据
		om.registerOfflineHttpProvider("/photo/typelist", httpCacheDataOfflineHttpProvider);	// 图像分类
		om.registerOfflineHttpProvider("/report/goodsrecord", purchaseDownloadFileHandler); // 商品采购记录
		// The download-screen providers are keyed by path. "/offline/downclientorder" is also the
		// key whose download time OrderPurchaseOfflineUIProvider reads and the one its
		// ActivityPlugin asks to refresh, so all three strings must stay equal.
		om.registerOfflineDataDownloadUIProvider("/offline/downclient", new ClientOfflinePlugin());
		om.registerOfflineDataDownloadUIProvider("/offline/downgoods", new GoodsOfflinePlugin());
		om.registerOfflineDataDownloadUIProvider("/offline/downclientorder", new OrderPurchaseOfflineUIProvider());
		// Upload paths are keyed by the same string ids used in the registrations above; "8" takes
		// its path from the client visit URL provider, while the rest are literal paths. An id
		// with no entry here, such as "39", gets no upload path from this block.
		om.registerUploadUrl("8", ClientVisitUtils.getUrlProvider("8").ClientVisitAdd);
		om.registerUploadUrl("12", "/reportups/orderadd");
		om.registerUploadUrl("13", "/reportups/storageadd");
		om.registerUploadUrl("14", "/reportups/daysaleadd");
		om.registerUploadUrl("16", "/reportups/arrivaladd");
		om.registerUploadUrl("15", "/reportups/returnadd");
		om.registerUploadUrl("17", "/reportups/dateadd");
		om.registerUploadUrl("22", "/reportups/exhibitadd");
		om.registerUploadUrl("23", "/reportups/competeadd");
		om.registerUploadUrl("18", "/photo/add");
		om.registerUploadUrl("114", "/takepictures/record/add");
	}

	/**
	 * Offers the client list for offline download. isShowDialogItem returns true unconditionally,
	 * both names come from one string resource read on each call, and the item class Company
	 * matches the key the company handler is registered under.
	 */
	private static class ClientOfflinePlugin implements OfflineDataDownloadUIProvider{

		@Override
		public boolean isShowDialogItem() {
			return true;
		}

		@Override
		public CharSequence getName() {
			return WUtils.getString(R.string.offline_clientlist_data);
		}

		@Override
		public CharSequence getDialogName() {
			return getName();
		}

		@Override
		public Class<?> getDownloadItemClass() {
			return Company.class;
		}
	}
	
	/**
	 * Same shape as ClientOfflinePlugin, for goods data; its item class Goods matches the key of
	 * the goods XML handler.
	 */
	private static class GoodsOfflinePlugin implements OfflineDataDownloadUIProvider{

		@Override
		public boolean isShowDialogItem() {
			return true;
		}

		@Override
		public CharSequence getName() {
			return WUtils.getString(R.string.offline_goods_data);
		}

		@Override
		public CharSequence getDialogName() {
			return getName();
		}

		@Override
		public Class<?> getDownloadItemClass() {
			return Goods.class;
		}
	}
	
	/**
	 * Download-screen provider for the purchase records of chosen clients. It is listed only while
	 * a client is chosen, supplies a custom view whose manage button it listens to itself, and
	 * registers an ActivityPlugin so a new choice rebuilds the screen.
	 */
	private static class OrderPurchaseOfflineUIProvider implements OfflineDataDownloadUIProvider
														,OfflineDataDownloadUICustomProtocol
														,View.OnClickListener{

		/**
		 * Request code for launching the client chooser; the chooser's outcome is read back from
		 * ChooseOfflinePurchaseClientActivity in OrderPurchaseOfflineActivityPlugin.onResume
		 * rather than through this code.
		 */
		private int RequestCode_ChooseClient = 200;
		
		@Override
		public boolean isShowDialogItem() {
			// The count is read from ChooseOfflinePurchaseClientActivity on each call, so the item
			// appears once at least one client is chosen and a count of 0 hides it.
			return ChooseOfflinePurchaseClientActivity.readChoosePurchaseClientCount() > 0;
		}

		@Override
		public CharSequence getName() {
			return WUtils.getString(R.string.report_purchase_records);
		}

		@Override
		public CharSequence getDialogName() {
			return getName();
		}

		@Override
		public Class<?> getDownloadItemClass() {
			return GoodsPurchaseRecordsActivity.GoodsPurchaseRecords.class;
		}

		/**
		 * Each call registers a new plugin holding the callback on the given activity, then
		 * inflates the layout and routes btManage clicks to this provider's onClick; calling it
		 * twice for one activity registers two plugins.
		 */
		@Override
		public View getCustomView(BaseActivity activity,
				OfflineActivityCallback callback) {
			activity.registerPlugin(new OrderPurchaseOfflineActivityPlugin(callback));
			View v = SystemUtils.inflate(activity, R.layout.order_purchase_offline_data_download);
			v.findViewById(R.id.btManage).setOnClickListener(this);
			return v;
		}

		@Override
		public void onUpdateView(BaseActivity activity, View contentView) {
			// A download time of 0 for this path hides the record area. Any other value shows it,
			// with the chosen client count formatted into offline_client_stock_record_number.
			View viewRecordManage = contentView.findViewById(R.id.viewRecordManage);
			long time = OfflineManager.getInstance().getDownloadDataTime("/offline/downclientorder");
			if(time == 0){
				viewRecordManage.setVisibility(View.GONE);
			}else{
				viewRecordManage.setVisibility(View.VISIBLE);
				TextView tvRecordNumber = (TextView) contentView.findViewById(R.id.tvRecordNumber);
				tvRecordNumber.setText(activity.getString(R.string.offline_client_stock_record_number,
						ChooseOfflinePurchaseClientActivity.readChoosePurchaseClientCount()));
			}
		}

		@Override
		public boolean onUpdateBtnClicked(BaseActivity activity, View contentView) {
			if(ChooseOfflinePurchaseClientActivity.readChoosePurchaseClientCount() > 0){
				return false;
			}
			SystemUtils.launchActivityForResult(activity, 
					ChooseOfflinePurchaseClientActivity.class, RequestCode_ChooseClient);
			return true;
		}

		@Override
		public void onClick(View view) {
			// Only btManage is handled. The view's context is cast to Activity, so the layout must
			// be inflated with an Activity context, and the record screen gets the flag
			// offline=true.
			if(view.getId() == R.id.btManage){
				Bundle bundle = new Bundle();
				bundle.putBoolean("offline", true);
				SystemUtils.launchActivity((Activity) view.getContext(), LookOfflineClientPurchaseRecordActivity.class, bundle);
			}
		}
	}
	
	/**
	 * Attached to the download screen; it asks for the purchase download list to be rebuilt when
	 * the chosen clients have changed by the time the screen resumes.
	 */
	private static class OrderPurchaseOfflineActivityPlugin extends ActivityPlugin<BaseActivity>{
		/**
		 * Last chosen-client string seen; it starts null, so the first non-empty value read on
		 * resume counts as a change.
		 */
		private String mCurrentChooseClientIds;
		private OfflineActivityCallback mCallback;
		
		/**
		 * The callback is kept so that onResume can ask the offline screen to rebuild the entry
		 * for the order purchase download path.
		 */
		public OrderPurchaseOfflineActivityPlugin(OfflineActivityCallback callback) {
			mCallback = callback;
		}
		
		@Override
		protected void onResume() {
			super.onResume();
			// Empty or null ids never trigger a refresh and leave the stored value as it is. For
			// example, a resume reading "a" refreshes, a later resume reading "a" does nothing,
			// and one reading "b" refreshes again.
			String ids = ChooseOfflinePurchaseClientActivity.readChoosePurchaseClient();
			if(!TextUtils.isEmpty(ids) && !TextUtils.equals(ids, mCurrentChooseClientIds)){
				mCurrentChooseClientIds = ids;
				// 重新生成下载列表
				mCallback.requestUpdateUI("/offline/downclientorder");
			}
		}
	}
}
