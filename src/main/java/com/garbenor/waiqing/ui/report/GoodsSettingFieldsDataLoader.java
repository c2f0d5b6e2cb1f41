/*
 * Shares one "/more/setting/get" request among all loaders of an activity through two id tags on
 * it. While the request runs, Tag_Waiting holds the loaders waiting for it; once it ends,
 * Tag_ShowPic holds the result. The first loader starts the request, later ones join the list, and
 * any that come after the result end at once. On the response each waiting loader is ended and its
 * row redrawn, so isShowPic then gives the stored value.
 */
package com.garbenor.waiqing.ui.report;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.ui.a.common_modules.CommonUtils;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsDataLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Loads, once per form, whether the company shows goods pictures (/more/setting/get, common
 * setting "4"); the goods rows of the form wait for it and then show the pictures or not
 * (isShowPic).
 */
public class GoodsSettingFieldsDataLoader extends FieldsDataLoader{
	
	private static final String Tag_ShowPic = "goods_setting_show_pic";
	private static final String Tag_Waiting = "goods_setting_waiting";
	private static final String Event_Setting = "/more/setting/get";

	public GoodsSettingFieldsDataLoader(FillActivity activity) {
		super(activity);
	}
	
	/**
	 * Whether the form's goods rows show the goods' picture (false until the setting came).
	 */
	public static boolean isShowPic(BaseActivity activity){
		// Boolean.TRUE.equals makes a null activity, a missing tag (not loaded yet) and false all
		// read as false.
		return activity != null && Boolean.TRUE.equals(activity.getIdTag(Tag_ShowPic));
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onLoadFieldsData() {
		// Any stored value, true or false, means the setting has come.
		if(mActivity.getIdTag(Tag_ShowPic) != null){
			setLoadFieldsDataEnd();
			return;
		}
		List<GoodsSettingFieldsDataLoader> waiting = (List<GoodsSettingFieldsDataLoader>)mActivity.getIdTag(Tag_Waiting);
		if(waiting != null){
			waiting.add(this);
			return;
		}
		final List<GoodsSettingFieldsDataLoader> loaders = new ArrayList<GoodsSettingFieldsDataLoader>();
		loaders.add(this);
		// The list is stored before the request goes out, so loaders starting meanwhile join it
		// rather than sending a second request.
		mActivity.setIdTag(Tag_Waiting, loaders);
		AndroidEventManager.getInstance().registerEventRunner(Event_Setting, new SimpleRunner(Event_Setting));
		mActivity.pushEventNoProgress(Event_Setting, CommonUtils.buildGoodsPicComSettingParams())
			.addEventListener(new EventManager.OnEventListener() {
				@Override
				public void onEventRunEnd(Event event) {
					// A failed request stores false, and because the tag is then set, later
					// loaders end at once with no new request.
					boolean show = event.isSuccess() && CommonUtils.getComSetting(event.findReturnParam(JSONObject.class), "4");
					mActivity.setIdTag(Tag_ShowPic, show);
					mActivity.setIdTag(Tag_Waiting, null);
					for(GoodsSettingFieldsDataLoader l : loaders){
						l.setLoadFieldsDataEnd();
						mActivity.notifyInfoItemChanged(l.mFieldsItem.getId());
					}
				}
			});
	}
}
