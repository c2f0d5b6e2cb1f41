package com.garbenor.waiqing.face;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.garbenor.adapter.BlankAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.common.jsbridge.BaseCustomJSFunPlugin;
import com.garbenor.common.jsbridge.CustomJSFunPluginCreatorPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.daka.DakaClassPunch;
import com.garbenor.daka.DakaInfo;
import com.garbenor.daka.DakaInterruptPlugin;
import com.garbenor.im.IMNotice;
import com.garbenor.im.IMNoticePlugin;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.main.MoreActivity;
import com.garbenor.waiqing.activity.main.MoreActivityAddInfoItemPlugin;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.face.http.FaceStatisticsCountRunner;
import com.garbenor.waiqing.face.plugin.DakaActivityPlugin;
import com.garbenor.waiqing.face.plugin.FaceBaseCustomJSFunPlugin;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.settings.MoreTabBasePlugin;
import com.garbenor.waiqing.settings.MoreTabLoadPlugin;
import com.garbenor.waiqing.ui.daka.Daka2Activity;
import com.garbenor.waiqing.utils.WUtils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class FaceFunctionConfiguration extends FunctionConfiguration
implements EventManager.OnEventListener,IMNoticePlugin,CustomJSFunPluginCreatorPlugin {

	static{
		// Registers function "111" once, when the class loads. The plugins below attach to the
		// same id.
		WQApplication.registerFunctionInfo(R.string.fun_face,R.drawable.main2_icon_21,R.drawable.main_floder_2,
				new FaceFunctionConfiguration("111",FaceActivity.class));
	}
	
	/**
	 * Request code passed to lauchFaceVertify; the verify result returns under it.
	 */
	public static final Integer FaceVertifyResult = 9876;
	
	private final String FaceUnreadTip = "FaceUnreadTip";
	private int unreadNumber = 0;
	/**
	 * Weak references, so this long-lived configuration does not keep the More screen's adapter or
	 * plugin alive.
	 */
	private WeakReference<MoreActivity.MoreAdapter> moreAdapterSoftReference;
	private FaceSettingVO faceSetting;
	private WeakReference<MoreTabLoadPlugin> moreTabLoadPluginReference;
	
	public FaceFunctionConfiguration(String id, Class<?> cls) {
		super(id, cls);
		
		// Registered at construction, before onMainTabLoadFinish or the IM notice delay can push
		// this event.
		AndroidEventManager.getInstance().registerEventRunner(getFaceStatisticsCountEvent(), new FaceStatisticsCountRunner());
	}
		
	/** The pages' face check (xb_wq_face_verify). */
	@Override
	public BaseCustomJSFunPlugin create(BaseActivity activity) {
		return new FaceBaseCustomJSFunPlugin();
	}

	@Override
	protected void onLoad() {
		super.onLoad();
		manageAppPlugin(this);
		manageFunIdPlugin("111", new MoreActivityAddInfoItemPlugin(){
			@Override
			public void onConfig(SectionAdapter sectionAdapter, MoreActivity activity) {
				sectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(activity, 10)));
				MoreActivity.MoreAdapter faceAdapter = new MoreActivity.MoreAdapter();
				
				if (FaceManager.canManageFace()) {
					// Shows the last known unread count. onEventRunEnd updates it later.
					faceAdapter.addItem(new InfoItemWithClick(WUtils.getString(R.string.face_manage)).nameIcon(R.drawable.face_user_gear).extra(unreadNumber));
				}
				faceAdapter.addItem(new InfoItemWithClick(WUtils.getString(R.string.face_person_set)).nameIcon(R.drawable.face_viewfinder));
				
				// Kept so onEventRunEnd can update the badge on this item.
				moreAdapterSoftReference = new WeakReference<MoreActivity.MoreAdapter>(faceAdapter);
				sectionAdapter.addSection(faceAdapter);
			}
		});
		manageFunIdPlugin("111", new MoreTabBasePlugin(){
			@Override
			public void onMainTabLoadFinish(MoreTabLoadPlugin plugin) {
				if (FaceManager.canManageFace()) {
					moreTabLoadPluginReference = new WeakReference<MoreTabLoadPlugin>(plugin);
					plugin.addUnreadNumberTipItem(FaceUnreadTip);
					
					AndroidEventManager.getInstance().pushEventEx(getFaceStatisticsCountEvent(), FaceFunctionConfiguration.this);
				}else{
					// Cleared when the user cannot manage faces, so onEventRunEnd skips the tab
					// badge.
					moreTabLoadPluginReference = null;
				}
				
			}
		});
		manageFunIdPlugin("111", new DakaInterruptPlugin(){

			@Override
			public void classSummaryRunnerOnEventRunInterrupt(Event event,
					XHttpRunner runner) {
				try {
					 
					// A missing attendance_is_use or login_is_use reads as 0, which counts as off.
					JSONObject json = runner.doPost(event, "/facerecognition/setting/index", new RequestParams());
					FaceSettingVO faceSetting = new FaceSettingVO();
					faceSetting.attendanceIsUse = json.optInt("attendance_is_use",0) == 1;
					faceSetting.loginIsUse = json.optInt("login_is_use",0) == 1;
					
					json = runner.doPost(event, "/facerecognition/face/judge", new RequestParams());
					// A missing judge_status defaults to 3, the case that prompts face enrollment
					// below.
					faceSetting.status = json.getJSONObject("data").optInt("judge_status",3);
					faceSetting.msg = json.getJSONObject("data").optString("msg");
					event.addReturnParam(faceSetting);
				} catch (Exception e) {
					// Marks the event failed before rethrowing, so the end handler shows no dialog
					// and caches no setting.
					event.setSuccess(false);
					throw new RuntimeException(e);
				}
			}

			@Override
			public void classSummaryRunnerOnEventRunEndInterrupt(Event event,
					final BaseActivity activity) {
				if(event.isSuccess()){
					final FaceSettingVO faceSetting = event.findReturnParam(FaceSettingVO.class);
					// Cached here for requestDakaInterrupt, which reads it when a punch is
					// requested.
					FaceFunctionConfiguration.this.faceSetting = faceSetting;
					// Status 3 offers enrollment. Status 0 means the enrolled face is awaiting
					// review, and confirming closes the screen.
					if(faceSetting.attendanceIsUse && faceSetting.status == 3){
						FaceXDialog dialog = new FaceXDialog(activity);
						dialog.setMessage(TextUtils.isEmpty(faceSetting.msg) ? "管理员已开启人脸识别打卡，请先录入人脸再打卡" : faceSetting.msg);
						dialog.setPositiveButton("开始录入", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								FaceCameraActivity.lauchFaceLuru(activity);
							}
						});
						dialog.show();
					} else if(faceSetting.attendanceIsUse && faceSetting.status == 0){
						FaceXDialog dialog = new FaceXDialog(activity);
						dialog.setMessage(TextUtils.isEmpty(faceSetting.msg) ? "您录入的人脸管理员尚未审核，请与管理员沟通，审核通过后，再打卡" : faceSetting.msg);
						dialog.setNegativeButton("确认", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								activity.finish();
							}
						});
						dialog.show();
					}
				}
				
			}

			@Override
			public boolean requestDakaInterrupt(Daka2Activity activity,
					DakaClassPunch classPunch) {
				// When face attendance is off, returns false and does nothing else.
				if(faceSetting.attendanceIsUse == false)
					return false;
				// Registers the plugin only once, then hands the punch data to every instance for
				// use after verification.
				if(activity.getPlugins(DakaActivityPlugin.class).size() <= 0 )
					activity.registerPlugin(new DakaActivityPlugin());
				
				for (DakaActivityPlugin plugin : activity.getPlugins(DakaActivityPlugin.class)) {
					plugin.setClassPunch(classPunch);
				}
				
				FaceCameraActivity.lauchFaceVertify(activity,"attendance",FaceVertifyResult);
				return true;
			}

			public void showClassSummary(DakaInfo.DakaInfoSummary summary,
					Daka2Activity activity) {
				ImageView line = (ImageView) activity.findViewById(R.id.lineFaceError);
				line.setVisibility(View.VISIBLE);
				TextView tvSummaryFaceError = (TextView) activity.findViewById(R.id.tvSummaryFaceError); 
				tvSummaryFaceError.setVisibility(View.VISIBLE);
				tvSummaryFaceError.setText(WUtils.getString(R.string.face_daka_exception, summary.getFacerecognitionErrorNum()));
				// The error count is tappable only when it is above zero.
				tvSummaryFaceError.setEnabled(summary.getFacerecognitionErrorNum() > 0);
				
			}
		
		});
	}

	@Override
	public void onUnLoad() {
		super.onUnLoad();
	}

	private String getFaceStatisticsCountEvent(){
		return "/facerecognition/manage/index_FaceStatisticsCount";
	}
	@Override
	public void onEventRunEnd(Event event) {
		if (event.isEventCode(getFaceStatisticsCountEvent())) {
			if(event.isSuccess()){
				// The unread count is the runner's second return parameter.
				unreadNumber = (Integer) event.getReturnParamAtIndex(1);
				if (moreTabLoadPluginReference != null && moreTabLoadPluginReference.get() != null) {
					moreTabLoadPluginReference.get().setUnreadNumber(FaceUnreadTip, unreadNumber);
				}
				if (moreAdapterSoftReference != null && moreAdapterSoftReference.get() != null) {
					MoreActivity.MoreAdapter adapter = moreAdapterSoftReference.get();
					try {
						// The item is found by its title string, the same id used when it was
						// added. The item is absent when the user cannot manage faces, and the
						// exception is swallowed.
						InfoItemAdapter.InfoItem item = adapter.getItemById(WUtils.getString(R.string.face_manage));
						((InfoItemWithClick)item).extra(unreadNumber);
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
					}
				}
			}
		}
	}
	public static class InfoItemWithClick extends InfoItemAdapter.InfoItem implements MoreActivity.ItemClickInterface{

		public InfoItemWithClick(String id) {
			super(id);
		}

		@Override
		public void onItemClick(MoreActivity activity, InfoItemAdapter.InfoItem infoItem) {
			// Item ids are the localized titles, so dispatch compares against the same strings.
			if (infoItem.getId().equals(WUtils.getString(R.string.face_manage))) {
				SystemUtils.launchActivity(activity,FaceGlobalSetActivity.class);
			} else if(infoItem.getId().equals(WUtils.getString(R.string.face_person_set))){
				Bundle bl = new Bundle();
				bl.putString("from", "set");
				SystemUtils.launchActivity(activity,FaceLibraryDetailActivity.class,bl);
			}
		}
		
	}

	private Runnable delay = new Runnable() {
		
		@Override
		public void run() {
			AndroidEventManager.getInstance().pushEventEx(getFaceStatisticsCountEvent(), FaceFunctionConfiguration.this);
		}
	};
	
	@Override
	public void onHandleIMNotice(IMNotice imNotice) {
		if("face_recognition_wait_approve".equals(imNotice.mType)){
			// Removing before reposting means a burst of notices causes one refresh, 1000 ms after
			// the last one.
			XApplication.getMainThreadHandler().removeCallbacks(delay);
			XApplication.getMainThreadHandler().postDelayed(delay, 1000);
		}
	}
}
