/*
 * Adds or edits a client record through a form whose fields come from the current function's
 * configuration. onCreate registers the scan and phone-contact import plugins, the
 * submit-confirmation and id-parameter plugins, and one AddRunner for each of the add and modify
 * URLs, using the URL as the event code. Intent extras such as name, location, coordinates and
 * cellphone prefill the matching fields as each field is built, and both import paths overwrite
 * fields by id. On submit, the form values are pushed under the add or modify URL, the runner
 * posts them and returns the parsed ClientManage and Company, and server error ids 11001, 11002,
 * 11003 and 10291 get specific dialogs or field pruning.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.XHttpException;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.SerializableLatLng;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.ui.ModifyIdProviderHttpParamActivityPlugin;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.SureSubmitDialogSubmitIntercepter;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class ClientManageFillActivity extends FillActivity 
	implements PhoneAdbImportActivityPlugin.OnImportListener,
		ScanImportActivityPlugin.OnScanImportListener{
	
	public final static String EXTRA_TAB_BUTTON_TYPE = "tab_button_type";
	
	/**
	 * Values for the EXTRA_TAB_BUTTON_TYPE extra.
	 */
	public static final String TAB_BUTTON_TYPE_SCAN = "scan";
	public final static String TAB_BUTTON_TYPE_ADB = "adb";
	
	public final static int REQUEST_CODE_SCAN_CARD = 3001;
	public final static int REQUEST_CODE_PICK_CONTACT = 2235;
	
	/**
	 * Prefill values copied from the launching intent in onCreate and applied in
	 * onBuildFieldsItem; each is null when its extra is absent.
	 */
	private String name,location,cellphone;
	/**
	 * Both default to 0 when the extras are missing and are only used together with a non-empty
	 * location.
	 */
	private double lat,lng;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		// The title depends on whether the screen is modifying an existing record or adding a new
		// one.
		setTitle(FunUtils.getFillTitleByFunId(this, isModify()));
		
		registerPlugin(new ScanImportActivityPlugin(mTabButtonAdapter)
			.setNameId(R.string.clientmanage_scan_vcard)
			.setOnScanImportListener(this));
		
		registerPlugin(new PhoneAdbImportActivityPlugin(mTabButtonAdapter)
		.setNameId(R.string.clientmanage_adb_import)
		.setOnImportListener(this));
		
		registerPlugin(new SureSubmitDialogSubmitIntercepter());
		registerPlugin(new ModifyIdProviderHttpParamActivityPlugin());
		
		// The event code and the runner's post target are the same URL, so the events pushed by
		// pushAddEvent and pushModifyEvent reach the matching runner.
		mEventManager.registerEventRunner(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).ClientManageAdd, new AddRunner(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).ClientManageAdd));
		mEventManager.registerEventRunner(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).ClientManageModify, new AddRunner(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).ClientManageModify));
		
		Intent intent = getIntent();
		if(intent != null){
			name = intent.getStringExtra("name");
			location = intent.getStringExtra("location");
			lat = intent.getDoubleExtra("lat", 0);
			lng = intent.getDoubleExtra("lng", 0);
			cellphone = intent.getStringExtra("cellphone");
		}
	}
	
	/**
	 * Opens the screen for an existing client: the whole record goes in as "data" along with its
	 * move_client right. A null clientManage starts the screen with no extras.
	 */
	public static void launch(Activity activity,ClientManage clientManage){
		Intent it = new Intent(activity,ClientManageFillActivity.class);
		if(clientManage != null){
			it.putExtra("data", clientManage);
			if(clientManage.auth != null){
				it.putExtra("move_client", clientManage.auth.move_client);
			}
		}
		activity.startActivity(it);
	}
	
	/**
	 * Adds a client under the function of the calling screen.
	 */
	public static void launch(Activity activity,Auth auth){
		// Uses the function id of the calling screen.
		launch(activity, WUtils.getFunId(activity), auth);
	}
	
	/**
	 * Nothing starts when buildLaunchBundle returns null, that is, when auth is null or does not
	 * allow adding.
	 */
	public static void launch(Activity activity,String funId,Auth auth){
		Bundle bundle = buildLaunchBundle(auth);
		if(bundle != null){
			Intent it = new Intent(activity,ClientManageFillActivity.class);
			bundle.putString("fun_id", funId);
			it.putExtras(bundle);
			activity.startActivity(it);
		}
	}
	
	/**
	 * Returns null silently for a null auth, and returns null with a toast when auth.add is false.
	 * Only an auth with the add right yields a bundle, which carries move_client.
	 */
	public static Bundle buildLaunchBundle(Auth auth){
		Bundle bundle = null;
		if(auth != null){
			if(auth.add){
				bundle = new Bundle();
				bundle.putBoolean("move_client", auth.move_client);
			}else{
				ToastManager.getInstance(XApplication.getApplication()).show(R.string.clientmanage_can_not_add);
			}
		}
		return bundle;
	}
	
	@Override
	public void onAddFieldsItem() {
		// The function configuration for this screen's fun id decides which fields the form
		// contains.
		FunctionManager.getFunctionConfiguration(WUtils.getFunId(this)).onCreateFillFieldsItem(this);
	}
	
	@Override
	public ItemUIType onGetItemUIType() {
    	return ItemUIType.FillVersion2;
    }

	@Override
	protected void pushAddEvent() {
		// The event is keyed by the add URL and carries the values built from the fill providers.
		pushEventSuccessFinish(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).ClientManageAdd, R.string.toast_add_success, buildHttpValuesByFillProvider());
	}

	@Override
	protected void pushModifyEvent() {
		pushEventSuccessFinish(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).ClientManageModify, R.string.toast_modify_success, buildHttpValuesByFillProvider());
	}

	@Override
	protected void onHandleXHttpException(Event event, XHttpException e) {
		// Add and modify errors share one handler, and the isAdd flag only changes the dialog
		// title. Errors from any other event go to the default handling.
		if(event.isEventCode(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).ClientManageAdd)){
			onHandleXHttpException(event, e, true);
		}else if(event.isEventCode(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).ClientManageModify)){
			onHandleXHttpException(event, e, false);
		}else {
			super.onHandleXHttpException(event, e);
		}
	}
	
	@Override
	public void onInfoItemAdded(InfoItemAdapter infoItemAdapter,InfoItemAdapter.InfoItem item) {
		// 限制客户电话的长度
		if ("contact_json-cellphone".equals(item.getId())) {
			item.editInputFilter(WUtils.buildLengthInputFilter(15));
		}
		super.onInfoItemAdded(infoItemAdapter, item);
	}
	
	private void onHandleXHttpException(Event event, XHttpException e,final boolean isAdd) {
		if(e instanceof XHttpException){
			// 11001 means the client duplicates an existing one: the reply carries that client's
			// id, and the dialog offers to open it.
			if(e.getErrorId() == 11001){
				JSONObject jo = e.getJSONObjectWrapper().getJSONObject();
				final String id = jo.optString("id");
				// The name comes from the submitted parameters, not from the server reply.
				String name = new RequestParams(event.findParam(HashMap.class)).getUrlParams("name");
				if(id != null){
					showYesNoDialog(
							getString(R.string.close),
							getString(R.string.clientmanage_client_look_the_customer),
							e.getMessage(),
							0,
							isAdd? getString(R.string.clientmanage_client_cannot_add):getString(R.string.clientmanage_client_cannot_modify),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Only the negative button opens the existing client's detail
									// screen with the reply id and the submitted name; the other
									// button just closes the dialog.
									if(which == DialogInterface.BUTTON_NEGATIVE){
										SystemUtils.launchIDAndNameActivity(ClientManageFillActivity.this, ClientManageDetailActivity.class, id, name);
									}
								}
							});
				}
			}else if(e.getErrorId() == 11002 || e.getErrorId() == 11003){
				// For 11002 and 11003 the server message is shown with a close button only, and no
				// listener is attached.
				showYesNoDialog(
						getString(R.string.close),
						null,
						e.getMessage(),
						0,
						isAdd? getString(R.string.clientmanage_client_cannot_add):getString(R.string.clientmanage_client_cannot_modify),
						null);
			}else if(e.getErrorId() == 10291){
				// 10291 reports invalid selections, which are pruned from the form.
				onHandleExceptionChoose(event, e);
			}else{
				super.onHandleXHttpException(event, e);
			}
		}
	}
	
	/**
	 * 服务器返回的msg中列出了各字段无效的id，把这些id及对应的显示值和用户从字段的值中移除。
	 * @param event
	 * @param e
	 */
	protected void onHandleExceptionChoose(Event event,XHttpException e) {
		// The reply's "msg" field is itself JSON text mapping each field id to a comma-separated
		// list of invalid ids. For example, if a field holds ids "a,b,c" shown as "A,B,C" and msg
		// is {"f":"b"}, the lists become [a,c] and [A,C].
		try {
			JSONObject msgJsonObject = e.getJSONObjectWrapper().getJSONObject();
			String msg = msgJsonObject.optString("msg");
			msgJsonObject = new JSONObject(msg);
			
			List<FieldsItem> list = getAllFieldsItem();
			for(FieldsItem item : list){
				if(msgJsonObject.has(item.getId())){
					DataContext dc = getDataContext(item.getId());
					if(dc != null){
						String[] ids = dc.getId().split(",");
						String[] showStrings = dc.showString.split(",");
						String[] invalidIds = msgJsonObject.getString(item.getId()).split(",");
						// Arrays.asList returns a fixed-size list, so copies are made to allow
						// removal. The original ids array stays intact for matching.
						List<String> newIds = new ArrayList<String>(Arrays.asList(ids));
						List<String> newShowStrings = new ArrayList<String>(Arrays.asList(showStrings));
						List<BaseUser> newBaseUsers = (List<BaseUser>) dc.getItems(BaseUser.class);
						for(String invalidId : invalidIds){
							// Matching runs against the original ids, but the index is looked up
							// in the shrinking list so that ids and show strings stay aligned
							// position by position.
							for(int i=0;i<ids.length;i++){
								if(invalidId.equals(ids[i])){
									int index = newIds.indexOf(invalidId);
									newIds.remove(index);
									newShowStrings.remove(index);
									if(newBaseUsers != null){
										for(BaseUser baseUser : newBaseUsers){
											if(baseUser.getId().equals(invalidId)){
												// The loop breaks right after the removal, so
												// iteration never continues over the modified list.
												newBaseUsers.remove(baseUser);
												break;
											}
										}
									}
								}
							}
						}
						// The pruned lists are written back into the same DataContext and pushed
						// to the field so the form shows the remaining selections.
						dc.id = WUtils.arrayToHttpValue(newIds);
						dc.showString = WUtils.arrayToHttpValue(newShowStrings);
						dc.setItem(newBaseUsers);
						updateItem(item.getId(), dc);
					}
				}
			}
		} catch (Exception e1) {
			// A parse failure stops pruning at that point and leaves the fields already updated as
			// they are.
			e1.printStackTrace();
		}finally{
			// Runs in finally, so the default error handling happens whether or not pruning
			// succeeds.
			super.onHandleXHttpException(event, e);
		}
	}
	
	@Override
	public void onPhoneContactImported(HashMap<String, Propertys> propertys) {
		// Map keys are field ids, and keys with no matching field are skipped. The empty check
		// runs after every field has been updated.
		Set<Map.Entry<String, Propertys>> entrySet = propertys.entrySet();
		for(Map.Entry<String, Propertys> entry : entrySet){
			FieldsItem item = getFieldsItem(entry.getKey());
			if(item != null){
				item.updateFieldsItemValue(this, entry.getValue());
			}
		}
		checkInfoItemEmpty();
	}
	
	@Override
	public void onScanImported(HashMap<String, Propertys> propertys) {
		// Applies scanned values the same way as phone-contact imports.
		Set<Map.Entry<String, Propertys>> entrySet = propertys.entrySet();
		for(Map.Entry<String, Propertys> entry : entrySet){
			FieldsItem item = getFieldsItem(entry.getKey());
			if(item != null){
				item.updateFieldsItemValue(this, entry.getValue());
			}
		}
		checkInfoItemEmpty();
	}
	
	@Override
	public void onBuildFieldsItem(FieldsItem item,InfoItemAdapter infoItemAdapter) {
		super.onBuildFieldsItem(item, infoItemAdapter);
		// Only non-empty prefill values are applied, with the same string used as both the value
		// and the displayed text.
		if(item.getId().equals("name") && !TextUtils.isEmpty(name)){
			updateItem(item.getId(), new DataContext(name, name));
		}else if(item.getId().equals("location") && !TextUtils.isEmpty(location)){
			DataContext dataContext = new DataContext(location, location);
			// The location field also carries the coordinates from the intent, which are 0 when
			// they were not supplied.
			dataContext.setItem(new SerializableLatLng(lat, lng, location));
			updateItem(item.getId(), dataContext);
		}else if(item.getId().equals("contact_json-cellphone") && !TextUtils.isEmpty(cellphone)){
			updateItem(item.getId(), new DataContext(cellphone, cellphone));
		}
	}
	
	@Override
	protected void onBuildHttpValues(HashMap<String, String> httpValues) {
		// Only delegates; nothing extra is added to the submitted values.
		super.onBuildHttpValues(httpValues);
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
	}

	private static class AddRunner extends SimpleRunner{
		
		public AddRunner(String url) {
            super(url);
        }
		
		@Override
		public void onEventRun(Event event) throws Exception {
			// The submitted values are the HashMap parameter attached to the event.
			RequestParams requestParams = new RequestParams(event.findParam(HashMap.class));
			JSONObject jo = doPost(event,mUrl, requestParams);
			// When the submitted values include an id, it is copied into the reply so the parsed
			// ClientManage carries it.
			if(!TextUtils.isEmpty(requestParams.getUrlParams("id"))){
				jo.put("id", requestParams.getUrlParams("id"));
			}
			
            // getInt throws when status is missing, so the exception leaves onEventRun and the
            // event is not marked successful.
            int status = jo.getInt("status");
            ClientManage clientManage = JsonParseUtils.buildObject(ClientManage.class, jo);
            // 联系人的职位、姓名和电话从contact_json中取
            if(clientManage.contact_json != null){
            	// These copies overwrite the top-level fields only when contact_json was parsed.
            	clientManage.position = clientManage.contact_json.position;
            	clientManage.name = clientManage.contact_json.name;
	            clientManage.cellphone = clientManage.contact_json.cellphone;
            }
            // Company is parsed from the same reply JSON as the client.
            Company company = JsonParseUtils.buildObject(Company.class, jo);
            
            // Return parameters are added in the order status, client, company.
            event.addReturnParam(status);
            event.addReturnParam(clientManage);
            event.addReturnParam(company);
            event.setSuccess(true);
		}
	}
}
