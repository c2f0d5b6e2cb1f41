package com.garbenor.waiqing.ui.a.fieldsitem.photo;

import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.garbenor.adapter.GridAdapterWrapper;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.activity.fun.DetailActivity;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.activity.fun.FillActivity.FillInfoBuilder;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsDataLoader;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.a.fieldsitem.UploadFileSubmitIntercepter;
import com.garbenor.waiqing.ui.a.fieldsitem.ValuesDataContextCreator;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A field of pictures (at most getMaxCount()): its value is the list of their paths or URLs, its
 * PhotoFillItemHandler takes and sends them, and on a detail screen they are shown as a grid.
 */
public class PhotoFieldsItem extends FieldsItem{
	
	private int						mMaxCount = 9;
	private String					mHttpKey;
	private boolean					mUseSettings = true;
	private boolean					mWatermarkCamera;
	private boolean					mCodePhoto;
	private UIParam					mUIParam;
	private PhotoFillItemHandler	mPhotoFillItemHandler;
	
	public PhotoFieldsItem(String id) {
		super(id, WUtils.getString(R.string.picture));
	}
	
	/**
	 * The key of a value kept for the watermark camera of a function (activity tags).
	 */
	public static String formatWaterTagId(String funId,String key){
		return funId + "_" + key;
	}
	
	/**
	 * The value of a photo field holding these pictures.
	 */
	public static DataContext buildFindResult(List<String> photos){
		ArrayList<String> list = photos == null ? new ArrayList<String>() : new ArrayList<String>(photos);
		DataContext dc = new DataContext(TextUtils.join(",", list), String.valueOf(list.size()));
		dc.object = list;
		return dc;
	}
	
	/**
	 * The pictures in a photo field's value (none for null): its list, else its id where the id is
	 * also its text (a comma list); an id that only names the value (a record's "pics" without a
	 * list) holds none.
	 */
	@SuppressWarnings("unchecked")
	public static List<String> getPhotos(DataContext dc){
		List<String> photos = new ArrayList<String>();
		if(dc != null){
			if(dc.object instanceof List){
				for(Object o : (List<Object>)dc.object){
					photos.add(String.valueOf(o));
				}
			}else if(!TextUtils.isEmpty(dc.getId()) && dc.getId().equals(dc.showString)){
				for(String s : dc.getId().split(",")){
					photos.add(s);
				}
			}
		}
		return photos;
	}
	
	/**
	 * The pictures of a JSON list (none for null), its empty entries left out.
	 */
	public static List<String> readPhotos(JSONArray ja){
		List<String> photos = new ArrayList<String>();
		for(int i = 0;ja != null && i < ja.length();i++){
			String s = ja.optString(i);
			if(!TextUtils.isEmpty(s)){
				photos.add(s);
			}
		}
		return photos;
	}
	
	public PhotoFieldsItem setMaxCount(int count){
		mMaxCount = count;
		return this;
	}
	
	public int getMaxCount(){
		return mMaxCount;
	}
	
	public PhotoFieldsItem setHttpKey(String key){
		mHttpKey = key;
		return this;
	}
	
	public String getHttpKey(){
		return mHttpKey == null ? getId() : mHttpKey;
	}
	
	/**
	 * Whether the company's photo settings apply to the field.
	 */
	public PhotoFieldsItem setUseSettings(boolean use){
		mUseSettings = use;
		return this;
	}
	
	public PhotoFieldsItem setWatermarkCamera(boolean watermark){
		mWatermarkCamera = watermark;
		return this;
	}
	
	public PhotoFieldsItem setCodePhoto(boolean code){
		mCodePhoto = code;
		return this;
	}
	
	/**
	 * true: the field's row with the default look.
	 */
	public PhotoFieldsItem setUIParam(boolean use){
		mUIParam = use ? new UIParam() : null;
		return this;
	}
	
	public PhotoFieldsItem setUIParam(UIParam param){
		mUIParam = param;
		return this;
	}
	
	public PhotoFieldsItem setPhotoFillItemHandler(PhotoFillItemHandler handler){
		mPhotoFillItemHandler = handler;
		return this;
	}
	
	@Override
	public PhotoFieldsItem setName(int nameId) {
		super.setName(nameId);
		return this;
	}
	
	/**
	 * Reads the pictures from a record's JSON array (or comma list) under the http key.
	 */
	public PhotoFieldsItem setSimplePhotoValuesDataContextCreator(){
		setValuesDataContextCreator(new ValuesDataContextCreator() {
			@Override
			public DataContext createDataContext(Propertys p) {
				List<String> photos = new ArrayList<String>();
				JSONArray ja = p.getJSONArray(getHttpKey());
				if(ja != null){
					photos = readPhotos(ja);
				}else{
					String s = p.getStringValue(getHttpKey());
					if(!TextUtils.isEmpty(s)){
						for(String path : s.split(",")){
							photos.add(path);
						}
					}
				}
				return buildFindResult(photos);
			}
		});
		return this;
	}
	
	@Override
	protected void onBuildFillItem(FillActivity activity, InfoItemAdapter adapter) {
		PhotoFillItemHandler handler = mPhotoFillItemHandler;
		if(handler == null){
			handler = mWatermarkCamera ? new WatermarkCameraFillActivityPlugin() : new PhotoFillItemHandler();
		}
		handler.setFieldsItem(this);
		UIParam param = mUIParam == null ? new UIParam() : mUIParam;
		param.setMaxCount(mMaxCount).setOnGridItemClickListener(handler);
		if(handler instanceof TextWatcher){
			param.mTextWatcher = (TextWatcher)handler;
		}
		InfoItem item = buildFillInfoItem(activity.getItemUIType()).extra(param);
		FillInfoBuilder builder = getFillInfoBuilder() == null ? 
				new FillInfoBuilder().canEmpty(isCanEmpty()) : getFillInfoBuilder();
		FillActivity.FillItemBuilder fib = new FillActivity.FillItemBuilder(item, builder)
			.idPlugin(handler).httpProvider(handler);
		if(getDataContext() != null){
			fib.defaultFindResult(getDataContext());
		}
		fib.build(adapter, activity);
		UploadFileSubmitIntercepter.register(activity);
		if(mWatermarkCamera && mUseSettings && getFieldsDataLoader() == null){
			setFieldsDataLoader(new WatermarkSettingsLoader(activity));
		}
	}
	
	/**
	 * The company's photo settings of the function (URLUtils.GetPhotoSet: watermark, scene photo,
	 * drafts) and its watermark lines (URLUtils.NewGetWatermark), which the form keeps (its
	 * onEventRunEnd) before the watermark camera's plugin reads them as the fields end loading.
	 */
	private static class WatermarkSettingsLoader extends FieldsDataLoader implements EventManager.OnEventListener{
		
		private int mWaiting;
		
		public WatermarkSettingsLoader(FillActivity activity) {
			super(activity);
		}

		@Override
		public void onLoadFieldsData() {
			AndroidEventManager em = AndroidEventManager.getInstance();
			em.registerEventRunner(URLUtils.GetPhotoSet, new SimpleRunner(URLUtils.GetPhotoSet));
			em.registerEventRunner(URLUtils.NewGetWatermark, new SimpleRunner(URLUtils.NewGetWatermark));
			mWaiting = 2;
			em.addEventListenerOnce(URLUtils.GetPhotoSet, this);
			em.addEventListenerOnce(URLUtils.NewGetWatermark, this);
			HashMap<String, String> values = new HashMap<String, String>();
			values.put("fun_id", WUtils.getFunId(mActivity));
			mActivity.pushEventNoProgress(URLUtils.GetPhotoSet, values);
			mActivity.pushEventNoProgress(URLUtils.NewGetWatermark, new HashMap<String, String>(values));
		}

		@Override
		public void onEventRunEnd(Event event) {
			if(--mWaiting <= 0){
				setLoadFieldsDataEnd();
			}
		}
	}
	
	@Override
	protected InfoItem onBuildInfoItem(ItemUIType type) {
		return super.onBuildInfoItem(type).viewProvider(new PhotoViewProvider());
	}
	
	@Override
	protected void onBuildDetailItems(final DetailActivity activity, List<InfoItem> outItems) {
		final InfoItem item = onBuildInfoItem(activity.getItemUIType());
		UIParam param = mUIParam == null ? new UIParam() : mUIParam;
		// a picture tapped on a detail opens the row's pictures to look at
		param.setOnGridItemClickListener(new GridAdapterWrapper.OnGridItemClickListener() {
			@Override
			public void onGridItemClicked(GridAdapterWrapper adapter, View view, int position) {
				PhotoLookLaunchUtils.launchDetailLookPhotosActivity(activity,
						(String)adapter.getItem(position), getPhotos(item.mFindResult));
			}
		});
		outItems.add(item.extra(param));
	}
}
