/*
 * Loads a function's custom field definitions, caches them in XDB and turns each field into a
 * FieldsItem. Requests are pushed as HTTP_GetCustomFields events with parameters [funId,
 * OfflineEventParam, templateId, extra map]. GetRunner answers offline requests from the cache
 * only. Online requests get a fresh post when the cache is missing or stale; otherwise they get
 * the cached group at once while it is refreshed in the background. Field types map to creators
 * registered in the constructor, with a simple creator as the fallback. While a fill form builds a
 * field, a plugin wrap replaces its value provider with one that copies the value into "ext_field"
 * during offline builds.
 */
package com.garbenor.waiqing.ui.a.extention.customfields;

import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.draft.DraftUploadManager;
import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.db.XDB;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.fun.FieldsBaseActivity;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.offline.OfflineEventParam;
import com.garbenor.waiqing.ui.offline.OfflineManager;
import com.garbenor.waiqing.utils.WUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomFieldsManager {
	
	/**
	 * Cache format version; GetRunner drops any cached group whose mVersion is lower than this and
	 * fetches it again.
	 */
	public static int Version = 2;
	
	/**
	 * Created eagerly, so the runner and creator registrations run once, when the class is first
	 * initialised.
	 */
	private static CustomFieldsManager sInstance = new CustomFieldsManager();
	
	public static CustomFieldsManager getInstance(){
		return sInstance;
	}
	
	public interface CustomFieldsItemCreator{
		FieldsItem onCreateCustomFieldsItem(CustomFields cf,String fieldsid);
	}
	
	/**
	 * Keyed by CustomFields.type; registering a type a second time replaces the earlier creator.
	 */
	private HashMap<String, CustomFieldsItemCreator> mMapTypeToCustomFieldsItemCreator = new HashMap<String, CustomFieldsManager.CustomFieldsItemCreator>();
	/**
	 * Used for every type that has no registered creator.
	 */
	private SimpleCustomFieldsItemCreator mDefaultCustomFieldsCreator = new SimpleCustomFieldsItemCreator();
	
	private CustomFieldsManager(){
		// Binds the event code to GetRunner, so every requestCustomFields and loadCustomFields
		// push is served by it.
		AndroidEventManager.getInstance().registerEventRunner(WQEventCode.HTTP_GetCustomFields, new GetRunner());
		
		registerCustomFieldsItemCreator("pic_and_textarea", new PicTextCustomFieldsItemCreator());
		registerCustomFieldsItemCreator("line", new DividerCustomFieldsItemCreator());
		registerCustomFieldsItemCreator("pic", new PicCustomFieldsItemCreator());
		registerCustomFieldsItemCreator("time_range", new StartAndEndTimeCustomFieldsItemCreator());
		registerCustomFieldsItemCreator("location", new AutoGetLocationCustomFieldsItemCreator());
		registerCustomFieldsItemCreator("table", new com.garbenor.waiqing.ui.a.customfields.TableCustomFieldsItemCreator());
		registerCustomFieldsItemCreator("attachment", new com.garbenor.waiqing.ui.a.customfields.AttachmentCustomFieldsItemCreator());
	}
	
	public void requestCustomFields(String id,BaseActivity activity){
		// Only the id and the offline param are sent, with no template id or extra map; the
		// activity takes the place of the listener used by the other overloads.
		AndroidEventManager.getInstance().pushEventEx(WQEventCode.HTTP_GetCustomFields, 
				activity, new Object[]{id,new OfflineEventParam(activity)});
	}
	
	/**
	 * The fields of a function's template (templateId may be empty), with extra request values;
	 * listener is told when the request ends (its code is getEventCode()).
	 */
	public Event requestCustomFields(String funId,String templateId,BaseActivity activity,EventManager.OnEventListener listener){
		return requestCustomFields(funId, templateId, activity, listener, null);
	}
	
	public Event requestCustomFields(String funId,String templateId,BaseActivity activity,EventManager.OnEventListener listener,HashMap<String, String> params){
		// The order matters: GetRunner reads funId at index 0, templateId at 2 and the extra map
		// at 3, and index 1 carries the OfflineEventParam.
		return AndroidEventManager.getInstance().pushEventEx(WQEventCode.HTTP_GetCustomFields, 
				listener, new Object[]{funId,new OfflineEventParam(activity),templateId,params});
	}
	
	public static int getEventCode(){
		return WQEventCode.HTTP_GetCustomFields;
	}
	
	/**
	 * The fields of a function's template, asked for outside a screen (no offline answer).
	 */
	public Event loadCustomFields(String funId,String templateId,EventManager.OnEventListener listener){
		return AndroidEventManager.getInstance().pushEventEx(WQEventCode.HTTP_GetCustomFields, 
				listener, new Object[]{funId,null,templateId,null});
	}
	
	/**
	 * How a draft keeps the photos of a custom field: a photo field ("pic") as a JSON array of
	 * paths or addresses, a text-and-photos field ("pic_and_textarea") as an object with its text
	 * and that array under the field's name. Null for other fields.
	 */
	public DraftUploadManager.PhotoProvider createPhotoProvider(CustomFields cf){
		// Comparing from the literal side means a field with a null type simply gets no provider.
		if("pic".equals(cf.type)){
			return new ArrayPhotoProvider(false);
		}else if("pic_and_textarea".equals(cf.type)){
			return new ArrayPhotoProvider(true);
		}
		return null;
	}
	
	/**
	 * mInObject selects the text-and-photos layout, where the array sits inside an object under
	 * the same key as the field value.
	 */
	private static class ArrayPhotoProvider implements DraftUploadManager.PhotoProvider{
		
		private final boolean mInObject;
		
		ArrayPhotoProvider(boolean inObject){
			mInObject = inObject;
		}
		
		@Override
		public List<String> getPhotos(String key, Propertys fillData) {
			// A new list is returned even for empty or unparsable values, so callers get an empty
			// list rather than null.
			List<String> photos = new java.util.ArrayList<String>();
			try{
				JSONArray ja = readArray(key, fillData);
				// The null check covers an empty stored value; in object mode optJSONArray also
				// returns null when the key is absent or is not an array.
				for(int i = 0; ja != null && i < ja.length(); ++i){
					photos.add(ja.getString(i));
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return photos;
		}
		
		private JSONArray readArray(String key, Propertys fillData) throws Exception{
			String val = fillData.getStringValue(key);
			if(TextUtils.isEmpty(val)){
				return null;
			}
			return mInObject ? new JSONObject(val).optJSONArray(key) : new JSONArray(val);
		}

		@Override
		public void setPhotos(String key, Propertys fillData, JSONArray array) {
			try{
				// Only each element's "url" is kept. An element without one throws before anything
				// is written, so the stored value stays unchanged.
				JSONArray urls = new JSONArray();
				for(int i = 0; i < array.length(); ++i){
					urls.put(array.getJSONObject(i).getString("url"));
				}
				if(mInObject){
					String val = fillData.getStringValue(key);
					// The existing object is reused so that its other keys, such as the text,
					// survive; only the array under key is replaced.
					JSONObject jo = TextUtils.isEmpty(val) ? new JSONObject() : new JSONObject(val);
					jo.put(key, urls);
					fillData.put(key, jo.toString());
				}else{
					fillData.put(key, urls.toString());
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	public List<CustomFields> getCacheCustomFields(String id){
		// GetRunner stores groups under funId or funId + "_" + templateId, so that is the id to
		// pass here.
		CustomFieldsGroup cf = XDB.getInstance().readById(id, CustomFieldsGroup.class, true);
		// A missing group yields an immutable empty list instead of null.
		return cf == null ? Collections.<CustomFields>emptyList() : cf.mCustomFields;
	}
	
	public static CustomFields findCustomFieldsByName(List<CustomFields> cfs,String name){
		if(cfs != null){
			for(CustomFields cf : cfs){
				// TextUtils.equals treats two nulls as equal, so a null name matches a field with
				// no name; the first match wins.
				if(TextUtils.equals(cf.name, name)){
					return cf;
				}
			}
		}
		return null;
	}

	public void registerCustomFieldsItemCreator(String type,CustomFieldsItemCreator creator){
		mMapTypeToCustomFieldsItemCreator.put(type, creator);
	}
	public CustomFieldsItemCreator getCustomFieldsItemCreator(String type){
		CustomFieldsItemCreator creator = mMapTypeToCustomFieldsItemCreator.get(type);
		return creator == null ? mDefaultCustomFieldsCreator : creator;
	}
	
	/**
	 * The wrap is active only while the form builds the field, so only providers requested for
	 * fieldsId during this build get the offline wrapper.
	 */
	public void addCustomFields(FillActivity activity,InfoItemAdapter adapter,CustomFields cf,String fieldsId){
		OfflineCustomFieldsFillDataContextProviderWrap wrap = new OfflineCustomFieldsFillDataContextProviderWrap(fieldsId, cf,activity);
		// The wrap has to be started before the item is built, because the provider it replaces is
		// requested during onBuildFieldsItem.
		activity.startWrapPlugin(wrap);
		
		FieldsItem fi = createCustomFieldsItem(cf, fieldsId);
		activity.onBuildFieldsItem(fi, adapter);
		
		// Ends the wrap so that later builds no longer pass through it.
		activity.stopWrapPlugin(wrap);
	}
	public List<InfoItemAdapter.InfoItem> buildInfoItems(BaseActivity activity,CustomFields cf,ItemUIType itemType){
		// The field name serves as the fieldsId, since no form id is involved here.
		FieldsItem fi = createCustomFieldsItem(cf, cf.name);
		return fi.buildInfoItems(activity, itemType);
	}
	
	public FieldsItem createCustomFieldsItem(CustomFields cf,String fieldsid){
		CustomFieldsItemCreator creator = getCustomFieldsItemCreator(cf.type);
		FieldsItem fi = creator.onCreateCustomFieldsItem(cf, fieldsid);
		// Set after creation so that every item carries its definition, whatever the creator did.
		fi.setCustomFields(cf);
		return fi;
	}
	
	/**
	 * Appends cf as a JSON object with the value under "val" and without "content", unless
	 * "ext_field" already has an entry with that name; the first value written for a name is kept.
	 */
	private void buildCustomFieldsJsonArray(Propertys pro,CustomFields cf,String val){
		JSONArray jaExt = pro.getJSONArray("ext_field");
		if(jaExt == null){
			jaExt = new JSONArray();
		}
		//for offline 
		boolean bHasField = false;
		for(int i=0,size = jaExt.length();i<size;i++){
			try {
				// An entry without a string "name" throws and is skipped by the catch, so the scan
				// goes on to the next one.
				if(jaExt.getJSONObject(i).getString("name").equals(cf.name)){
					bHasField = true;
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if(!bHasField){
			JSONObject jo = WUtils.itemToJsonObject(cf);
			WUtils.safePut(jo, "val", val);
			jo.remove("content");
			jaExt.put(jo);
			// Putting the array back covers the case where pro had no "ext_field" yet.
			pro.put("ext_field", jaExt);
		}
	}
	
	private class GetRunner extends XHttpRunner{

		@Override
		public void onEventRun(final Event event) throws Exception {
			final String funId = (String) event.getParamAtIndex(0);
			final String templateId = (String) event.getParamAtIndex(2);
			@SuppressWarnings("unchecked")
			final HashMap<String, String> params = (HashMap<String, String>) event.getParamAtIndex(3);
			// For example, funId "12" with templateId "5" gives "12_5", while an empty templateId
			// gives just "12".
			final String fieldsId = TextUtils.isEmpty(templateId) ? funId : funId + "_" + templateId;
			CustomFieldsGroup cfg = XDB.getInstance().readById(fieldsId, CustomFieldsGroup.class, true);
			// Offline requests never reach the network: with no cached group the event gets
			// neither a return value nor success.
			if(OfflineManager.getInstance().isOfflineRequest(event)){
				if(cfg != null){
					event.addReturnParam(cfg);
					event.setSuccess(true);
				}
			}else{
				// A "useCache" value of "0" in the extra map forces a fresh fetch, just as an
				// older cache version does.
				if(cfg != null && (cfg.mVersion < Version || (params != null && "0".equals(params.get("useCache"))))){
					//版本不对，直接重新请求
					cfg = null;
				}
				
				String update_time;
				if(cfg == null){
					// Zero is sent when there is nothing cached; otherwise the cached servertime
					// is sent, and the background refresh stores only replies flagged is_update.
					update_time = "0";
				}else{
					update_time = String.valueOf(cfg.servertime);
				}
				final RequestParams rp = new RequestParams();
				rp.add("fun_id", funId);
				rp.add("update_time", update_time);
				if(!TextUtils.isEmpty(templateId)){
					rp.add("templet_id", templateId);
				}
				if(params != null){
					for(Map.Entry<String, String> e : params.entrySet()){
						rp.add(e.getKey(), e.getValue());
					}
				}
				if(cfg == null){
					// A failing doPost throws out of onEventRun before setSuccess, and nothing is
					// cached.
					JSONObject jo = doPost(event, "/index/field", rp);
					cfg = new CustomFieldsGroup(fieldsId, jo);
					XDB.getInstance().updateOrInsert(cfg, true);
					
					event.addReturnParam(cfg);
					event.setSuccess(true);
				}else{
					// The cached group is answered at once. The refresh below only updates XDB, so
					// callers see new fields on a later request.
					event.addReturnParam(cfg);
					event.setSuccess(true);
					XApplication.runOnBackground(new Runnable() {
						
						@Override
						public void run() {
							try {
								JSONObject jo = doPost(event, "/index/field", rp);
								// A reply without is_update, or with it false, leaves the cache as
								// it is; errors are only printed.
								if(jo.has("is_update") && jo.getBoolean("is_update")){
									CustomFieldsGroup cfg = new CustomFieldsGroup(fieldsId, jo);
									XDB.getInstance().updateOrInsert(cfg, true);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
		}
		
	}
	
	/**
	 * Runs the wrapped provider first, then, for offline builds and drafts only, copies a non-empty
	 * value into "ext_field".
	 */
	static class OfflineCustomFieldsDataContextProviderWrapper implements FillActivity.FillDataContextHttpValueProvider{
		
		private CustomFields mFields;
		private FillActivity mActivity;
		private FillActivity.FillDataContextHttpValueProvider mProvider;
		
		public OfflineCustomFieldsDataContextProviderWrapper(FillActivity activity,CustomFields fields,FillActivity.FillDataContextHttpValueProvider provider) {
			mFields = fields;
			mProvider = provider;
			mActivity = activity;
		}

		@Override
		public void onBuildFillHttpValue(String id, DataContext res, Propertys pro) {
			// The wrapped provider runs first so that pro already holds this field's value when it
			// is read below.
			mProvider.onBuildFillHttpValue(id, res, pro);
			
			String val;
			if(mFields.isSelect()){//特殊处理
				JSONArray jaVal = new JSONArray();
				
				// Ids in res and names in showString are comma-joined and paired by position:
				// "3,7" with "A,B" gives [{"id":"3","name":"A"},{"id":"7","name":"B"}]. If there
				// are fewer names than ids, the catch stops the loop and keeps only the pairs
				// already built.
				String infos = res.getId();
				String names = res.showString;
				if(!TextUtils.isEmpty(infos) && !TextUtils.isEmpty(names)){
					try {
						String[] infos_arr = infos.split(",");
						String[] names_arr = names.split(",");
						if(infos_arr != null && infos_arr.length > 0){
							for(int i=0;i<infos_arr.length;i++){
								JSONObject joItem = new JSONObject();
								joItem.put("id", infos_arr[i]);
								joItem.put("name", names_arr[i]);
								jaVal.put(joItem);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// An empty array becomes null so that nothing is copied.
				val = jaVal.length() > 0 ? jaVal.toString() : null;
			}else{
				val = pro.getStringValue(mFields.name);
			}
			// The copy happens only during offline builds, and an empty value never creates an
			// entry.
			if(mActivity.isBuildingOffline() && !TextUtils.isEmpty(val)){
				CustomFieldsManager manager = CustomFieldsManager.getInstance();
				manager.buildCustomFieldsJsonArray(pro, mFields, val);
			}
		}
	}
	
	static class OfflineCustomFieldsFillDataContextProviderWrap implements FieldsBaseActivity.PluginWrapCallback{
		
		String mId;
		FillActivity mActivity;
		CustomFields mFields;
		
		public OfflineCustomFieldsFillDataContextProviderWrap(String id,CustomFields f,FillActivity activity){
			mId = id;
			mFields = f;
			mActivity = activity;
		}

		@Override
		public Object onWrapPlugin(String id, Class<?> cls, Object obj) {
			// Only a value-provider request for this wrap's own id is replaced; every other
			// request gets null.
			if(mId.equals(id)){
				if(cls == FillActivity.FillDataContextHttpValueProvider.class){
					OfflineCustomFieldsDataContextProviderWrapper wrap = 
							new OfflineCustomFieldsDataContextProviderWrapper(mActivity,
									mFields, (FillActivity.FillDataContextHttpValueProvider) obj);
					return wrap;
				}
			}
			return null;
		}
	}
}
