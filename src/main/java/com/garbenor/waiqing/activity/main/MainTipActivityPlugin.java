/*
 * Drives three tip banners on the main screen and the location-consent flow. On attach it runs the
 * clone check, wires the clicks, registers for four events and requests locate info.
 * onHandleEventEnd acts on the locate result: islocation 2 asks for consent, 1 starts the locate
 * service, and a failed request starts the service with null. onResume fetches the info again
 * after an AppBackground event and refreshes the GPS and auto-start banners. mLocateInfo is shared
 * state that must be set before showAgreeDialog runs, because the dialog message starts with its
 * upload time.
 */
package com.garbenor.waiqing.activity.main;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.FileLogger;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.AppCloneCheckManager;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.WQUserSharedPreferenceDefine;
import com.garbenor.waiqing.locate.LocateInfo;
import com.garbenor.waiqing.locate.LocateManager;
import com.garbenor.waiqing.locate.LocateService;
import com.garbenor.waiqing.settings.TutorialTabActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

public class MainTipActivityPlugin extends ActivityPlugin<BaseActivity> 
		implements View.OnClickListener,BaseActivity.ActivityEventHandler{
	
	private View mViewMIUI;
	private View mViewGPS;
	private View mViewLocus;
	/**
	 * Set by the AppBackground event and cleared on the next onResume, so each return to the
	 * foreground triggers one new fetch.
	 */
	private boolean isToForceground;

	/**
	 * Last locate info received; null until the first successful HTTP_GetLocateInfo.
	 */
	private LocateInfo mLocateInfo;
	
	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);

		AppCloneCheckManager.getInstance().checkAndShowNotice(activity);
		
		mViewLocus = activity.findViewById(R.id.viewLocus);
		mViewGPS = activity.findViewById(R.id.viewGPS);
		mViewMIUI = activity.findViewById(R.id.viewMIUI);
		
		mViewLocus.setVisibility(View.GONE);
		
		activity.findViewById(R.id.btnAgree).setOnClickListener(this);
		activity.findViewById(R.id.btnClose).setOnClickListener(this);
		
		mViewGPS.setVisibility(View.GONE);
		mViewMIUI.setOnClickListener(this);
		mViewGPS.setOnClickListener(this);
		
		activity.registerActivityEventHandler(WQEventCode.HTTP_GetLocateInfo, this);
		activity.registerActivityEventHandlerEx(WQEventCode.Notify_UploadLocation, this);
		activity.registerActivityEventHandlerEx(URLUtils.AgreeLocus, this);
		activity.registerActivityEventHandlerEx(EventCode.AppBackground, this);
		
		FileLogger.getInstance( "locate" ).log( "MainTipActivity onAttachActivity GetLocateInfo" );
		// The result arrives in onHandleEventEnd, which decides between the consent dialog and
		// starting the locate service.
		activity.pushEventNoProgress(WQEventCode.HTTP_GetLocateInfo);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if ( isToForceground ) {
			isToForceground = false;
			FileLogger.getInstance( "locate" ).log( "MainTipActivity onResume GetLocateInfo" );
			mActivity.pushEventNoProgress( WQEventCode.HTTP_GetLocateInfo );
		}
		
		// The GPS banner is reconsidered only when LocateService.UseLocate is set; otherwise it
		// keeps its current visibility.
		if ( LocateService.UseLocate ) {
			if ( SystemUtils.isGPSEnable( mActivity ) ) {
				mViewGPS.setVisibility( View.GONE );
			} else {
				mViewGPS.setVisibility( View.VISIBLE );
			}
		}
		
		// The auto-start banner takes priority: showing it hides the GPS banner, so at most one of
		// the two is visible after onResume.
		if (!WUtils.canAutoStart()) {
			mViewMIUI.setVisibility(View.VISIBLE);
			mViewGPS.setVisibility(View.GONE);
		} else {
			mViewMIUI.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if ( id == R.id.btnAgree ) {
			showAgreeDialog();
		} else if ( id == R.id.btnClose ) {
			mViewGPS.setVisibility( View.GONE );
			// Besides hiding the banner, this stores "gpstip" as false; onResume can still show
			// the banner again when UseLocate is set and GPS is off.
			WQUserSharedPreferenceDefine.setBoolValue( "gpstip", false);
		} else if ( id == R.id.viewMIUI ) {
			
			// The flag records whether the vendor auto-start screen was opened; otherwise the
			// tutorial opens on tab 1.
			boolean flag = false;
			if ( WUtils.isXiaoMi() && WUtils.canAutoStartCheckComponent()) {
				WUtils.launchXiaoMiAutoStart(mActivity);
				flag = true;
			}
			if ( !flag ) {
				mActivity.startActivity(TutorialTabActivity.createIntent(mActivity, 1));
			}
		}else if (id == R.id.viewGPS){
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS); 
			mActivity.startActivity(intent); 
		}
	}

	@Override
	public void onHandleEventEnd(Event event, BaseActivity activity) {
		// AgreeLocus is matched with isEventCode before the integer codes are compared.
		if ( event.isEventCode( URLUtils.AgreeLocus ) ) {
			if ( event.isSuccess() ) {
				mViewLocus.setVisibility( View.GONE );
			}
		} else {
			int code = event.getEventCode();
			if ( code == WQEventCode.HTTP_GetLocateInfo ) {
				if ( event.isSuccess() ) {
					mLocateInfo = event.findReturnParam( LocateInfo.class );
					// islocation 2 means consent is needed; if showing the dialog throws, the
					// banner is shown instead.
					if ( mLocateInfo.islocation == 2 ) {
						try {
							showAgreeDialog();
						} catch ( Exception e ) {
							e.printStackTrace();
							mViewLocus.setVisibility( View.VISIBLE );
						}
					} else {
						if ( mLocateInfo.islocation == 1 ) {
							LocateManager.startLocateService( mLocateInfo );
						}
						mViewLocus.setVisibility( View.GONE );
					}
				} else {
					// A failed fetch still starts the locate service, with null info.
					LocateManager.startLocateService( null );
				}
			} else if ( code == WQEventCode.Notify_UploadLocation ) {
				LocateInfo info = event.findParam( LocateInfo.class );
				// Upload notifications are ignored until a first fetch has succeeded; after that
				// each one replaces the stored info and sets the banner from it.
				if(mLocateInfo !=null){
					mLocateInfo = info;
					if ( mLocateInfo.islocation == 2 ) {
						mViewLocus.setVisibility( View.VISIBLE );
					} else {
						mViewLocus.setVisibility( View.GONE );
					}
				}
			}else if(code == EventCode.AppBackground){
				isToForceground = true;
			}
		}
	}

	/**
	 * Requires mLocateInfo to be non-null. The positive button pushes AgreeLocus, any other button
	 * shows the banner, and the dialog cannot be dismissed without a choice.
	 */
	protected void showAgreeDialog() {
		Dialog dlg = mActivity.showYesNoDialog(
				WUtils.getString(R.string.approval_agree),
				WUtils.getString(R.string.approval_disagree),
				mLocateInfo.getUploadTimeShow()+"\n"+
				WUtils.getString(R.string.home_common_dialog_agree_msg),
				0,
				WUtils.getString(R.string.home_common_dialog_agree_title), 
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == Dialog.BUTTON_POSITIVE){
							mActivity.pushEvent(URLUtils.AgreeLocus);
						}else{
							mViewLocus.setVisibility(View.VISIBLE);
						}
					}
				});
		dlg.setCancelable(false);
		dlg.setCanceledOnTouchOutside(false);
	}
}
