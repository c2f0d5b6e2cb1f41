/*
 * Bridges calls from a client-visit web page to native Android screens and sends each outcome back
 * to the page under the same function name it was invoked with. Every public method parses a JSON
 * string from the page and starts an activity with a request code taken from a block this instance
 * reserves. onActivityResult maps those codes back to JS callbacks. Choosing a user takes two
 * steps: the request pushes an HTTP_GetAuth event, and onActivityEventEnd opens the chooser once
 * that event completes. The report-screen methods share startActivityWithParams, which opens
 * either a fill screen or its detail counterpart.
 */
package com.garbenor.waiqing.ui.clientvisit2.plugin;

import android.content.Intent;
import android.os.Bundle;

import com.garbenor.common.web.WebNativeMethodAnnotation;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.im.IMKernel;
import com.garbenor.waiqing.ActivityValueTransfer;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.choose.SubordinateActivity;
import com.garbenor.waiqing.activity.fun.ViewTypeUtils;
import com.garbenor.waiqing.addressbooks.OrgActivity;
import com.garbenor.waiqing.model.Auth;
import com.garbenor.waiqing.ui.InputHttpValueActivityPlugin;
import com.garbenor.waiqing.ui.clientmanage.ClientManage;
import com.garbenor.waiqing.ui.clientmanage.ClientManageLookLocationActivity;
import com.garbenor.waiqing.ui.clientmanage.ClientManageUtils;
import com.garbenor.waiqing.ui.clientmanage.Company;
import com.garbenor.waiqing.ui.clientmanage.CompanyChooseTabActivity;
import com.garbenor.waiqing.ui.clientvisit.plugin.ClientVisitBaseCustomJSFunPlugin;
import com.garbenor.waiqing.ui.clientvisit2.SelectClientActivity;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.photo.PhotoFillActivity;
import com.garbenor.waiqing.ui.report.PatrolParams;
import com.garbenor.waiqing.ui.report.ReportFillActivity;
import com.garbenor.waiqing.ui.report.arrival.ArrivalFillActivity;
import com.garbenor.waiqing.ui.report.compete.CompeteFillActivity;
import com.garbenor.waiqing.ui.report.date.DateFillActivity;
import com.garbenor.waiqing.ui.report.display.DisplayFillActivity;
import com.garbenor.waiqing.ui.report.order.OrderFillActivity;
import com.garbenor.waiqing.ui.report.payment.PaymentFillActivity;
import com.garbenor.waiqing.ui.report.returns.ReturnsFillActivity;
import com.garbenor.waiqing.ui.report.sale.SaleFillActivity;
import com.garbenor.waiqing.ui.report.storage.StorageFillActivity;
import com.garbenor.waiqing.ui.report.summary.SummaryFillActivity;
import com.garbenor.waiqing.ui.shopinspection.ChildModuleFieldsItem;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.web.SuperWebViewActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing OnActivityEventEndPlugin lets onActivityEventEnd receive the completion of the
 * HTTP_GetAuth event registered in onAttachActivity; the superclass supplies mActivity and
 * mNativeMethodHelper.
 */
public class ClientVisit2BaseCustomJSFunPlugin extends ClientVisitBaseCustomJSFunPlugin implements BaseActivity.OnActivityEventEndPlugin {

    /**
     * Module label passed to every bridge annotation in this class, so all these functions are
     * grouped under one module.
     */
    private static final String MODULE_NAME = "新客户拜访";
    /**
     * Each field reads the shared counter and then increments it, so the thirteen codes of one
     * instance are consecutive and distinct, and each new instance reserves a fresh block;
     * onActivityResult tells the screens apart only by these values.
     */
    private final int REQUEST_CODE_SELECT_USER = SuperWebViewActivity.REQUEST_BASE_CODE++;//选择用户
    private final int REQUEST_CODE_SELECT_CLIENT = SuperWebViewActivity.REQUEST_BASE_CODE++;//选择客户
    //订单
    private final int REQUEST_CODE_ORDER_ADD = SuperWebViewActivity.REQUEST_BASE_CODE++;
    //陈列
    private final int REQUEST_CODE_EXHIBIT_ADD = SuperWebViewActivity.REQUEST_BASE_CODE++;
    //竞品
    private final int REQUEST_CODE_COMPETE_ADD = SuperWebViewActivity.REQUEST_BASE_CODE++;
    //收款
    private final int REQUEST_CODE_PAYMENT_ADD = SuperWebViewActivity.REQUEST_BASE_CODE++;
    //跟进
    private final int REQUEST_CODE_SUMMA_ADD = SuperWebViewActivity.REQUEST_BASE_CODE++;
    //拍照
    private final int REQUEST_CODE_PHOTO_ADD = SuperWebViewActivity.REQUEST_BASE_CODE++;
    //库存
    private final int REQUEST_CODE_STORAGE_ADD = SuperWebViewActivity.REQUEST_BASE_CODE++;
    //到货
    private final int REQUEST_CODE_ARRIVAL_ADD = SuperWebViewActivity.REQUEST_BASE_CODE++;
    //退货
    private final int REQUEST_CODE_RETURN_ADD = SuperWebViewActivity.REQUEST_BASE_CODE++;
    //销量
    private final int REQUEST_CODE_SALE_ADD = SuperWebViewActivity.REQUEST_BASE_CODE++;
    //日期录入
    private final int REQUEST_CODE_DATE_ADD = SuperWebViewActivity.REQUEST_BASE_CODE++;


    @Override
    protected void onAttachActivity(BaseActivity activity) {
        super.onAttachActivity(activity);
        // Without this registration the auth request's completion would not reach
        // onActivityEventEnd, and the user chooser would never open.
        mActivity.addAndManageEventListener(WQEventCode.HTTP_GetAuth);
    }

//选择用户
    @WebNativeMethodAnnotation(funName = "xb_wq_clientvisit_select_user",moduleName = MODULE_NAME)
    public void launchSelectUserActivity(String param) {
        try {
            JSONObject jsonObject = new JSONObject(param);

            // title is required: getString throws when it is absent, so the toast is shown and no
            // auth request is sent.
            String title = jsonObject.getString("title");

            // Only the first entry of data is used as the preselected user; a missing or empty
            // array leaves data null and the chooser opens with nothing selected.
            DataContext data = null;
            if(jsonObject.has("data")){
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                if (jsonArray.length() > 0) {
                    JSONObject object = jsonArray.getJSONObject(0);
                    data = new DataContext(object.optString("id"), object.optString("name"));
                }
            }
            // The order of this array matters because onActivityEventEnd reads the title by index
            // 2 and finds the DataContext and JSONObject by type. The event is kept so its
            // completion can be recognised; a second call before the first completes replaces it,
            // and only the latest request opens a chooser.
            getAuthEvent = mActivity.pushEvent(WQEventCode.HTTP_GetAuth, new Object[]{"113", "", title, data, jsonObject});

        } catch (JSONException e) {
            e.printStackTrace();
            ToastManager.getInstance().show(R.string.web_params_error);
        }
    }

//选择客户
    @WebNativeMethodAnnotation(funName = "xb_wq_clientvisit_select_client",moduleName = MODULE_NAME)
    public void launchSelectClientActivity(String param){
        try {
            JSONObject jsonObject = new JSONObject(param);

            // multichoose defaults to false, so a page that omits it gets the single-choice
            // company screen.
            boolean flag = jsonObject.optBoolean("multichoose", false);
            if( flag ) {
                // In both branches a param without a data key opens no screen, and this class then
                // sends no callback for xb_wq_clientvisit_select_client.
                if(jsonObject.has("data")){
                    Intent intent = new Intent(mActivity, SelectClientActivity.class);

                    ArrayList<Company> dataList = new ArrayList<>();
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    if (jsonArray.length() > 0) {
                        // Every entry becomes a preselected Company carrying id and name; for
                        // example two entries give a list of two companies passed as the data
                        // extra.
                        for (int i =0 ;i< jsonArray.length();i ++){
                            JSONObject jsonObject1 = jsonArray.getJSONObject(i);

                            Company company = new Company(jsonObject1.optString("id"));
                            company.company = jsonObject1.optString("name");
                            dataList.add(company);
                        }
                    }

                    intent.putExtra("parent_fun_id", "112");
                    intent.putExtra("fun_id", "112");

                    intent.putExtra("data", dataList);//传递已选择的
                    intent.putExtra("useOp", false);
                    intent.putExtra("template_choosed", true);
                    HashMap<String, String> params = new HashMap<>();
                    // A uid that is present but JSON null counts as absent, so the chooser falls
                    // back to the logged-in IM user.
                    if( jsonObject.has("uid") && !jsonObject.isNull("uid") ){
                        params.put("choose_uid", jsonObject.optString("uid"));
                    }else{
                        params.put("choose_uid", IMKernel.getLocalUser());
                    }
                    ActivityValueTransfer.addAllHttpMapValue(intent, params);
                    mActivity.startActivityForResult(intent, REQUEST_CODE_SELECT_CLIENT);

                }
            }else{
                if(jsonObject.has("data")){
                    Intent intent = new Intent(mActivity, CompanyChooseTabActivity.class);

                    DataContext data = null;
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    // Single choice keeps only the first entry's id, without its name, as the
                    // preselection.
                    if (jsonArray.length() > 0) {
                        JSONObject object = jsonArray.getJSONObject(0);
                        data = new DataContext(object.optString("id"));
                    }

                    intent.putExtra("parent_fun_id", "8");
                    intent.putExtra("fun_id", "9");

                    if( data != null ){
                        intent.putExtra("data", data);
                    }
                    // Both branches share one request code, which is why the result handler has to
                    // accept either a list or a single Company.
                    mActivity.startActivityForResult(intent, REQUEST_CODE_SELECT_CLIENT);

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ToastManager.getInstance().show(R.string.web_params_error);
        }
    }

//客户地图详情
//lat latitude   lng longitude
    @WebNativeMethodAnnotation(funName = "xb_wq_clientvisit_map_detail",moduleName = MODULE_NAME)
    public void launchClientMapDetailActivity(String param){
        try {
            JSONObject jsonObject = new JSONObject(param);

            ClientManage clientManage = new ClientManage("0");
            clientManage.company = jsonObject.optString("name");
            // optDouble yields NaN when lat or lng is missing or not numeric, and the map screen
            // receives that NaN unchanged.
            clientManage.lat = jsonObject.optDouble("lat");
            clientManage.lng = jsonObject.optDouble("lng");
            clientManage.location = jsonObject.optString("location");
            ClientManageLookLocationActivity.launchUnChange(mActivity, clientManage);

        } catch (JSONException e) {
            e.printStackTrace();
            ToastManager.getInstance().show(R.string.web_params_error);
        }
    }

//订单
    @WebNativeMethodAnnotation(funName = "xb_wq_clientvisit_order_add",moduleName = MODULE_NAME)
    public void orderAddActivity(String param){
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If param is not valid JSON, jsonObject stays null and the else branch runs; there the
        // second parse fails and the parameter-error toast is shown. With an id the detail screen
        // opens under fun ids 112/112; without one the fill screen opens under fun id 12 and the
        // default parent 25.
        if( jsonObject != null && jsonObject.has("id") ){
            startActivityWithParams(param, OrderFillActivity.class,REQUEST_CODE_ORDER_ADD, "112","112");
        }else{
            startActivityWithParams(param, OrderFillActivity.class,REQUEST_CODE_ORDER_ADD, "12");
        }
    }

//陈列
    @WebNativeMethodAnnotation(funName = "xb_wq_clientvisit_exhibit_add",moduleName = MODULE_NAME)
    public void exhibitAddActivity(String param){
        // Like the other add methods below, this differs only in screen class, request code and
        // fun id, and always uses the default parent fun id 25.
        startActivityWithParams(param, DisplayFillActivity.class,REQUEST_CODE_EXHIBIT_ADD, "22");
    }
//竞品
    @WebNativeMethodAnnotation(funName = "xb_wq_clientvisit_compete_add",moduleName = MODULE_NAME)
    public void competeAddActivity(String param){
        startActivityWithParams(param, CompeteFillActivity.class,REQUEST_CODE_COMPETE_ADD, "23");
    }
//收款
    @WebNativeMethodAnnotation(funName = "xb_wq_clientvisit_payment_add",moduleName = MODULE_NAME)
    public void paymentAddActivity(String param){
        startActivityWithParams(param, PaymentFillActivity.class,REQUEST_CODE_PAYMENT_ADD, "100");
    }
//跟进
    @WebNativeMethodAnnotation(funName = "xb_wq_clientvisit_summa_add",moduleName = MODULE_NAME)
    public void summaAddActivity(String param){
        startActivityWithParams(param, SummaryFillActivity.class,REQUEST_CODE_SUMMA_ADD, "29");
    }
//拍照
    @WebNativeMethodAnnotation(funName = "xb_wq_clientvisit_photo_add",moduleName = MODULE_NAME)
    public void photoAddActivity(String param){
        startActivityWithParams(param, PhotoFillActivity.class,REQUEST_CODE_PHOTO_ADD, "18");
    }
//库存
    @WebNativeMethodAnnotation(funName = "xb_wq_clientvisit_storage_add",moduleName = MODULE_NAME)
    public void storageAddActivity(String param){
        startActivityWithParams(param, StorageFillActivity.class,REQUEST_CODE_STORAGE_ADD, "13");
    }
//到货
    @WebNativeMethodAnnotation(funName = "xb_wq_clientvisit_arrival_add",moduleName = MODULE_NAME)
    public void arrivalAddActivity(String param){
        startActivityWithParams(param, ArrivalFillActivity.class,REQUEST_CODE_ARRIVAL_ADD, "16");
    }
//退货
    @WebNativeMethodAnnotation(funName = "xb_wq_clientvisit_return_add",moduleName = MODULE_NAME)
    public void returnAddActivity(String param){
        startActivityWithParams(param, ReturnsFillActivity.class,REQUEST_CODE_RETURN_ADD, "15");
    }
//销量
    @WebNativeMethodAnnotation(funName = "xb_wq_clientvisit_sale_add",moduleName = MODULE_NAME)
    public void saleAddActivity(String param){
        startActivityWithParams(param, SaleFillActivity.class,REQUEST_CODE_SALE_ADD, "14");
    }
//日期录入
    @WebNativeMethodAnnotation(funName = "xb_wq_clientvisit_date_add",moduleName = MODULE_NAME)
    public void dateAddActivity(String param){
        startActivityWithParams(param, DateFillActivity.class,REQUEST_CODE_DATE_ADD, "17");
    }

//客户详情
//id
    @WebNativeMethodAnnotation(funName = "xb_wq_clientvisit_clientdetail",moduleName = MODULE_NAME)
    public void clientDetailActivity(String param){
        try {
            JSONObject jsonObject = new JSONObject(param);
            // id is required; without it the toast is shown and the detail screen is not opened.
            String id = jsonObject.getString("id");
            ClientManageUtils.launchDetailActivityFromVisitNew(mActivity, "9", id, "");
        } catch (JSONException e) {
            e.printStackTrace();
            ToastManager.getInstance().show(R.string.web_params_error);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass is called first so it can handle request codes of its own; the checks
        // below only react to the codes reserved by this instance.
        super.onActivityResult(requestCode, resultCode, data);

        // No branch reads resultCode, so a cancelled screen is handled the same way as a completed
        // one.
        if( requestCode == REQUEST_CODE_SELECT_USER ){
            DataContext dataContext = WUtils.getReturnDataContext(data);

            // Builds {"data":[{"id":...,"name":...}]} holding one user. Each put has its own try,
            // so a failure while filling the entry still sends the callback with whatever the
            // array holds.
            JSONObject jsonData = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id",dataContext.getId());
                jsonObject.put("name",dataContext.showString);
                jsonArray.put(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                jsonData.put("data",jsonArray);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mNativeMethodHelper.callBackToJsData("xb_wq_clientvisit_select_user",jsonData.toString());
        }
        else if( requestCode == REQUEST_CODE_SELECT_CLIENT ){
            DataContext data1 = WUtils.getReturnDataContext(data);

            // Multi-choice returns a List and single choice returns one Company. The single one is
            // wrapped, so JS always receives the same {"data":[...]} shape. A backed-out chooser
            // returns no data, and JS receives an empty list.
            if( data1 == null ) {
                mNativeMethodHelper.callBackToJsData("xb_wq_clientvisit_select_client", toJsonData(Collections.emptyList()).toString());
            }else if( data1.getObject() instanceof List ) {
                mNativeMethodHelper.callBackToJsData("xb_wq_clientvisit_select_client", toJsonData((List<Company>) data1.getObject()).toString());
            }else{
                Company company = (Company)data1.getObject();
                mNativeMethodHelper.callBackToJsData("xb_wq_clientvisit_select_client", toJsonData(Collections.singletonList(company)).toString());
            }
        }
        else if( requestCode == REQUEST_CODE_ORDER_ADD ){
            // The add screens return nothing to the page: "{}" is sent whenever the screen closes,
            // whether or not the user saved, so JS only learns that it may refresh.
            mNativeMethodHelper.callBackToJsData("xb_wq_clientvisit_order_add", "{}");
        }
        else if( requestCode == REQUEST_CODE_EXHIBIT_ADD ){
            mNativeMethodHelper.callBackToJsData("xb_wq_clientvisit_exhibit_add", "{}");
        }
        else if( requestCode == REQUEST_CODE_COMPETE_ADD ){
            mNativeMethodHelper.callBackToJsData("xb_wq_clientvisit_compete_add", "{}");
        }
        else if( requestCode == REQUEST_CODE_PAYMENT_ADD ){
            mNativeMethodHelper.callBackToJsData("xb_wq_clientvisit_payment_add", "{}");
        }
        else if( requestCode == REQUEST_CODE_SUMMA_ADD ){
            mNativeMethodHelper.callBackToJsData("xb_wq_clientvisit_summa_add", "{}");
        }
        else if( requestCode == REQUEST_CODE_PHOTO_ADD ){
            mNativeMethodHelper.callBackToJsData("xb_wq_clientvisit_photo_add", "{}");
        }
        else if( requestCode == REQUEST_CODE_STORAGE_ADD ){
            mNativeMethodHelper.callBackToJsData("xb_wq_clientvisit_storage_add", "{}");
        }
        else if( requestCode == REQUEST_CODE_ARRIVAL_ADD ){
            mNativeMethodHelper.callBackToJsData("xb_wq_clientvisit_arrival_add", "{}");
        }
        else if( requestCode == REQUEST_CODE_RETURN_ADD ){
            mNativeMethodHelper.callBackToJsData("xb_wq_clientvisit_return_add", "{}");
        }
        else if( requestCode == REQUEST_CODE_SALE_ADD ){
            mNativeMethodHelper.callBackToJsData("xb_wq_clientvisit_sale_add", "{}");
        }
        else if( requestCode == REQUEST_CODE_DATE_ADD ){
            mNativeMethodHelper.callBackToJsData("xb_wq_clientvisit_date_add", "{}");
        }
    }

    /**
     * Converts companies into the {"data":[...]} shape the page expects, renaming the property
     * keys lat, lng, location and templet_id to latitude, longitude, address and templateId.
     */
    private JSONObject toJsonData(List<Company> listData) {

        JSONObject jsonData = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        listData.forEach(action -> {
            // The try sits inside the lambda, so a JSONException on one company drops only that
            // entry and the rest are still sent.
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id",action.getId());
                jsonObject.put("name", action.getName());
                jsonObject.put("latitude",action.getPropertys().getStringValue("lat"));
                jsonObject.put("longitude",action.getPropertys().getStringValue("lng"));
                jsonObject.put("address",action.getPropertys().getStringValue("location"));
                jsonObject.put("templateId",action.getPropertys().getStringValue("templet_id"));
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        try {
            jsonData.put("data", jsonArray);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An empty list yields {"data":[]}, which is what a backed-out client chooser reports.
        return jsonData;
    }

    /**
     * The pending HTTP_GetAuth event from launchSelectUserActivity; it is null when no user-choice
     * request is waiting.
     */
    private Event getAuthEvent;

    @Override
    public void onActivityEventEnd(Event event) {
        // Identity comparison ensures that only this plugin's own auth request, and not other
        // HTTP_GetAuth completions, opens the chooser.
        if( event == getAuthEvent ){
            if( getAuthEvent.isSuccess() ){
                // The returned Auth's view type selects the chooser: types that need the full view
                // get the organisation tree, while others get the subordinate list with isadd set.
                int type = event.findReturnParam(Auth.class).getViewType();
                Class<?> chooseCls;
                Bundle bundle = new Bundle();
                if (ViewTypeUtils.needAllLookType(type)) {
                    chooseCls = OrgActivity.class;
                }else {
                    chooseCls = SubordinateActivity.class;
                    bundle.putBoolean("isadd", true);
                }
                bundle.putString("fun_id", "113");
                // Both choosers receive fun id 113, an auth_type of 5 as an HTTP map value, and
                // the InputHttpValueActivityPlugin class name.
                ActivityValueTransfer.addHttpMapValue(bundle, "auth_type", 5);
                ActivityValueTransfer.addPluginClassName(bundle, InputHttpValueActivityPlugin.class);
                // data is null when the page sent no preselection; it is then left out of the
                // intent.
                DataContext data = event.findParam(DataContext.class);
                JSONObject jsonObject = event.findParam(JSONObject.class);

                Intent intent = new Intent(mActivity, chooseCls);
                // The choose settings must be written into the bundle before putExtras, because
                // putExtras copies the bundle's contents at that moment and later changes would
                // not reach the intent.
                WUtils.buildChooseBundle(bundle,jsonObject.optBoolean("multichoose",false));
                intent.putExtras(bundle);
                // Index 2 is the title placed in the event params by launchSelectUserActivity.
                intent.putExtra("title",(String)event.getParamAtIndex(2));
                if (data != null) {
                    intent.putExtra("data", data);
                }
                mActivity.startActivityForResult(intent, REQUEST_CODE_SELECT_USER);

            }
            // The field is cleared whether the request succeeded or failed, so a repeated
            // completion is ignored; on failure nothing opens and the page gets no callback.
            getAuthEvent = null;
        }
    }

    /**
     * Overload for the plain add screens, supplying the default parent fun id 25.
     */
    private void startActivityWithParams(String param, Class<?> cls,int requestCode,String fun_id) {
        startActivityWithParams(param,cls,requestCode,fun_id,"25");
    }

    private void startActivityWithParams(String param, Class<?> cls, int requestCode, String fun_id,String parent_fun_id) {

        try {
            JSONObject jsonObject = new JSONObject(param);
            // client_id, client_name and new_visit_id are all read with getString, so missing any
            // one of them throws and ends in the toast without opening a screen.
            String client_id = jsonObject.getString("client_id");
            // The plan time is the fixed system time divided by 1000 with integer division;
            // plan_type defaults to 0 when absent, and data_type is forced to 4 and also passed as
            // the data_Type extra.
            PatrolParams params = PatrolParams.createStorePlanParams("",
                    XApplication.getFixSystemTime()/1000, jsonObject.getString("client_id"), jsonObject.getString("client_name"));
            params.plan_type = jsonObject.optInt("plan_type");
            params.patrol_setting_id = "";
            params.data_type = 4;

            Bundle bundle = new Bundle();
            if (jsonObject.has("id")) {//跳转详情页面
                bundle.putString("id",jsonObject.optString("id"));
                // An existing record opens its detail screen by swapping Fill for Detail in the
                // fully qualified name; for example ...order.OrderFillActivity becomes
                // ...order.OrderDetailActivity. Every occurrence is replaced, including any in the
                // package path.
                cls = Class.forName(cls.getName().replace("Fill","Detail"));
            }

            Intent intent = new Intent(mActivity, cls);
            intent.putExtra("fun_id", fun_id);
            intent.putExtra("data_Type", params.data_type);
            intent.putExtra("parent_fun_id", parent_fun_id);
            intent.putExtra("patrol", params);
            intent.putExtra(ReportFillActivity.Draft_Hide, true);
            // The patrol parameters are passed twice: once as a plain extra for the opened screen,
            // and once as a continued value for screens opened after it.
            ActivityValueTransfer.addContinueTransValue(intent,"patrol", params);

            Bundle patrolBundle = new Bundle();
            // These plugin class names travel as continued values, so they are attached beyond the
            // screen opened here.
            ActivityValueTransfer.addPluginClassName(patrolBundle, ChildModuleFieldsItem.ChildActivityPlugin.class);
            ActivityValueTransfer.addPluginClassName(patrolBundle, InputHttpValueActivityPlugin.class);
            ActivityValueTransfer.addContinueTransValue(intent, patrolBundle);
            // new_visit_id goes into the same bundle as id, which is copied onto the intent only
            // at the end, so both must be added before that putExtras call.
            ActivityValueTransfer.addHttpMapValue(bundle, "new_visit_id", jsonObject.getString("new_visit_id"));
            // uid carries the client id, not a user id.
            intent.putExtra("uid", client_id);


            intent.putExtras(bundle);
            mActivity.startActivityForResult(intent,requestCode);
        } catch (JSONException e) {
            e.printStackTrace();
            ToastManager.getInstance().show(R.string.web_params_error);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

    }

}
