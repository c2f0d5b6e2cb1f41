/*
 * Raises the clock-in alarm prompt, either as a floating window dialog or as a dialog-style
 * activity. launch first brings this app's task to the front and shows a toast. It then tries
 * launchWindow, and only if that returns false does it fall back to the activity form. In both
 * forms the positive button opens the function registered under id "1". The activity form cancels
 * both the up and down notifications when it is destroyed.
 */
package com.garbenor.waiqing.ui.daka;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.garbenor.core.FileLogger;
import com.garbenor.core.ToastManager;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.R;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.DialogActivity;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.function.FunctionInfo;
import com.garbenor.waiqing.ui.a.dialog.WindowDialog;
import com.garbenor.waiqing.utils.WUtils;

import java.util.List;

public class AlarmDakaActivity extends DialogActivity{

	public static void launch(Context context,int res_id){
		
		moveAppToFront(context);
		try {
			ToastManager.getInstance().show(R.string.daka_alarm_tip);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		// The window dialog is tried first. It returns false when the overlay permission is
		// missing or show() throws BadTokenException, and only then is the activity path built.
		// Other exceptions from show() are not caught here.
		if(AlarmDakaActivity.launchWindow(context, res_id)){
			return;
		}
		
		Intent intent = AlarmDakaActivity.buildLaunchIntent(context, AlarmDakaActivity.class);
		// Passes a null title; the message comes from res_id, and the button labels from the go
		// and cancel strings.
		Bundle bundle = AlarmDakaActivity.buildLaunchBundle(null, 
				WUtils.getString(res_id),
				WUtils.getString(R.string.daka_alarm_dialog_go),
				WUtils.getString(R.string.daka_alarm_dialog_cancel));
		intent.putExtras(bundle);
		
		try {
			// Sending through a PendingIntent comes first. If that throws, a direct startActivity
			// is tried. If that also throws, launchWindow is retried, and it can again return
			// false and show nothing.
			PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).send();
		} catch (Throwable e) {
			e.printStackTrace();
			try {
				context.startActivity(intent);
			} catch (Throwable e2) {
				e2.printStackTrace();
				// Fall back to the floating window dialog
				try {
					AlarmDakaActivity.launchWindow(context, res_id);
				} catch (Throwable e1) {
					e1.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Returns true when the window is shown. Returns false if show() fails with BadTokenException.
	 * Returns false when permission is missing, after logging and showing a toast.
	 */
	public static boolean launchWindow(final Context context,int res_id){
		// Without window permission no dialog is built, so the caller sees false and can fall
		// back.
		if(WUtils.isWindowEnable(context)){
			WindowDialog.SimpleDialogCreator simpleDialogCreator = new WindowDialog.SimpleDialogCreator(context);
			simpleDialogCreator.setYes(context.getString(R.string.daka_alarm_dialog_go));
			simpleDialogCreator.setNo(context.getString(R.string.daka_alarm_dialog_cancel));
			simpleDialogCreator.setMessage(WUtils.getString(res_id));
			simpleDialogCreator.setClickListener(new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Only the positive button opens a function; cancel just dismisses.
					if(which == DialogInterface.BUTTON_POSITIVE){
						launchFunctionActivity(context, "1");
					}
				}
			});
			
			WindowDialog windowDialog = simpleDialogCreator.create();
			// Only BadTokenException turns into false; any other failure of show() propagates to
			// launch.
			try {
				windowDialog.show();
			} catch (WindowManager.BadTokenException e1) {
				FileLogger.getInstance("info").log("BadTokenException");
				e1.printStackTrace();
				return false;
			}
			return true;
		}else{
			FileLogger.getInstance("info").log("window_permission_denied");
			ToastManager.getInstance().show(R.string.window_permission_denied);
			return false;
		}
	}

	private static void moveAppToFront(Context context){
		try {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    	// Looks at up to 100 running tasks and moves the first one whose top activity belongs
	    	// to this package. Any failure here is swallowed so that the alarm still proceeds.
	    	List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(100);
	    	for(ActivityManager.RunningTaskInfo info : list){
	    		if(info.topActivity.getPackageName().equals(context.getPackageName())){
	    			if(Build.VERSION.SDK_INT >= 11){
	    				activityManager.moveTaskToFront(info.id, 0);
	    			}
	    			break;
	    		}
	    	}
		} catch (Throwable e) {
			e.printStackTrace();
		}
    }
	
	public static void launchFunctionActivity(Context context,String function_id){
		// The id is resolved through WQApplication; a null FunctionInfo makes the overload below
		// do nothing.
		launchFunctionActivity(context, WQApplication.getFunctionInfo(function_id));
	}
	
	public static void launchFunctionActivity(Context context,FunctionInfo functionInfo){

		// The call is a no-op when either the info or its start class is null. The target receives
		// the id under "fun_id" and is started in a new task.
		if(functionInfo != null){
			Class<?> cls = functionInfo.getStartActivityClass();
			if(cls != null){
				Bundle bundle = new Bundle();
				bundle.putString("fun_id", functionInfo.getId());
				SystemUtils.launchActivityNewTask(context, cls, bundle);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The activity form uses FunUtils rather than this class's own launchFunctionActivity, so
		// the two forms can differ in how they open function "1".
		if(which == DialogInterface.BUTTON_POSITIVE){
			FunUtils.launchFunctionActivity(this,"1");
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both notification ids are cancelled whichever receiver posted, so closing the dialog
		// clears the up and the down alarm alike.
		DakaUtils.cancelUpDakaNotification();
		DakaUtils.cancelDownDakaNotification();
	}
}
