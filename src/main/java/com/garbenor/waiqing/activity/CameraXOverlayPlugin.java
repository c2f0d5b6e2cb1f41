/*
 * Shows a full-screen CameraX preview as an overlay window above the current activity or its open
 * dialog, and hands a captured photo back through the activity's onActivityResult.
 * onAttachActivity inflates the layout, adds it to the WindowManager, wires the capture,
 * lens-switch, torch and back controls, and binds the back lens once camera permission is present.
 * When permission is missing it asks for it, and onRequestPermissionsResult binds the camera after
 * a grant. A successful capture writes to the path given to the constructor, calls
 * onActivityResult with the constructor's request code and RESULT_OK, then runs destroy, which
 * unbinds the camera, removes the overlay and detaches the plugin.
 */
package com.garbenor.waiqing.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.duma.ld.mylibrary.SwitchView;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.camera.CameraXHelper;
import com.garbenor.waiqing_core.R;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CameraXOverlayPlugin extends ActivityPlugin<BaseActivity> implements BaseActivity.RequestPermissionsListener {
	private static final String TAG = "CameraXOverlayPlugin";
	/**
	 * File the capture is written to; getSavePath returns it unchanged.
	 */
	private final String path;
	/**
	 * Passed as the request code to the activity's onActivityResult after a capture.
	 */
	private final int requestCode;

	public CameraXOverlayPlugin(String path, int requestCode){
		this.path = path;
		this.requestCode = requestCode;
	}

	private ViewGroup parent;
	private PreviewView previewView;
	private View focusView;
	private TextView zoomLvl;
	private View switchCamera;
	private View capture;
	private boolean hasCameraPermission;
	private CameraXHelper mCamera;
	private CameraActivity.PermissionsDelegate permissionsDelegate;

	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		permissionsDelegate = new CameraActivity.PermissionsDelegate(activity);
		parent = (ViewGroup) SystemUtils.inflate(activity, R.layout.activity_camera);
		// An attached-dialog window must be anchored to a parent window token, so the overlay is
		// stacked on an open dialog when one exists and on the activity's own window otherwise.
		IBinder binder = activity.getShowingDialog() == null ? activity.getWindow().getDecorView().getWindowToken() : activity.getShowingDialog().getWindow().getDecorView().getWindowToken();
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		params.token = binder;
		params.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		// Not focusable and not touch-modal, so touches outside the overlay's bounds pass to the
		// window behind it and key events are not taken by the overlay.
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		WindowManager windowManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(parent, params);
		previewView = parent.findViewById(R.id.cameraView);
		focusView = parent.findViewById(R.id.focusView);
		capture = parent.findViewById(R.id.capture);
		zoomLvl = parent.<TextView>findViewById(R.id.zoomLvl);
		switchCamera = parent.findViewById(R.id.switchCamera);

		// The camera is bound only after permission is confirmed; otherwise binding is deferred to
		// onRequestPermissionsResult.
		hasCameraPermission = permissionsDelegate.hasCameraPermission();
		mCamera = new CameraXHelper(mActivity, previewView);
		if (hasCameraPermission) {
			previewView.setVisibility(View.VISIBLE);
			mCamera.bindCamera(CameraSelector.LENS_FACING_BACK);
		} else {
			permissionsDelegate.requestCameraPermission();
		}
		takePictureOnClick();
		switchCameraOnClick();
		toggleTorchOnSwitch();
		parent.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				destroy();
			}
		});
	}

	/**
	 * Unbinds the camera before the view is removed, then detaches this plugin from the activity,
	 * so the overlay is torn down and the plugin is released.
	 */
	private void destroy() {
		if(mCamera != null){
			mCamera.unbind();
		}
		parent.setVisibility(View.GONE);
		WindowManager windowManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
		windowManager.removeView(parent);
		mActivity.removePlugin(this);
	}

	private void switchCameraOnClick() {
		switchCameraOnClick(switchCamera);
	}
	private void toggleTorchOnSwitch() {
		final SwitchView torchSwitch = parent.findViewById(R.id.torchSwitch);
        torchSwitch.setOnClickCheckedListener(new SwitchView.onClickCheckedListener() {
            @Override
            public void onClick() {
                // Passes the switch's new checked state straight to the torch.
                mCamera.enableTorch(torchSwitch.isChecked());
            }
        });
	}

	/**
	 * Tracks which lens is active alongside the helper's own switchLens toggle; it starts true
	 * because the first bind uses the back lens.
	 */
	boolean activeCameraBack = true;
	private void switchCameraOnClick(final View view) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activeCameraBack = !activeCameraBack;
				mCamera.switchLens();

				// Spins the switch button one full turn (0 to 359 degrees) around its centre over
				// 500 ms at constant speed.
				RotateAnimation animation =new RotateAnimation(0, 359,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				animation.setDuration(500);
				animation.setInterpolator(new LinearInterpolator());
				view.startAnimation(animation);
				SwitchView torchSwitch = parent.findViewById(R.id.torchSwitch);
				// The torch control is hidden while the front lens is active, and reset to
				// unchecked when the back lens returns.
				if (!activeCameraBack) {
                    torchSwitch.setVisibility(View.GONE);
                } else {
				    torchSwitch.setVisibility(View.VISIBLE);
                    torchSwitch.setChecked(false);
                }
			}
		});
	}


    // Take a picture with the selected camera when the capture button is clicked.
	// The flash is turned off before capturing.
	private void takePictureOnClick() {
		capture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePicture();
			}
		});
	}

	private void takePicture() {
		mCamera.setFlashMode(ImageCapture.FLASH_MODE_OFF);
		File file = new File(getSavePath());
		// The first callback runs after the file is written; the second callback does nothing.
		mCamera.takePictureToFile(file, new Runnable() {
			@Override
			public void run() {
				Class clazz = ((BaseActivity)mActivity).getClass();
				Method method = null;
				// Walks up from the activity's runtime class until some class declares
				// onActivityResult; the loop ends with the first match, or with null if none
				// declares it.
				while (clazz != null) {
					try {
						method = clazz.getDeclaredMethod("onActivityResult",
								int.class, int.class, Intent.class);
					} catch (NoSuchMethodException e) {
						clazz = clazz.getSuperclass();
						continue;
					}
					break;
				}
				if (method != null) {
					try {
						// Needed because onActivityResult may be declared protected, which
						// reflection would otherwise refuse to call from here.
						method.setAccessible(true);
						method.invoke(mActivity, requestCode,
								Activity.RESULT_OK, new Intent());
					} catch (IllegalAccessException | InvocationTargetException e) {
						Log.e(TAG, "invoke onActivityResult failed", e);
					}
				}
				// Runs whether or not the invocation succeeded, so the overlay always closes after
				// a capture.
				destroy();
			}
		}, new Runnable() {
			@Override
			public void run() {

			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Binds the back lens only when the delegate reports that the camera permission was
		// granted for its request.
		if (permissionsDelegate.resultGranted(requestCode, permissions, grantResults)) {
			hasCameraPermission = true;
			previewView.setVisibility(View.VISIBLE);
			mCamera.bindCamera(CameraSelector.LENS_FACING_BACK);
		}
	}

	private String getSavePath() {
		return this.path;
	}

	/**
	 * Wraps the check, request and result handling for the camera permission on one activity.
	 */
	public static class PermissionsDelegate {

		/**
		 * Request code that resultGranted uses to pick out its own permission results.
		 */
		private static final int REQUEST_CODE = 10;
		private final Activity activity;

		PermissionsDelegate(Activity activity) {
			this.activity = activity;
		}

		boolean hasCameraPermission() {
			int permissionState = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
			return permissionState == PackageManager.PERMISSION_GRANTED;
		}

		void requestCameraPermission() {
			ActivityCompat.requestPermissions(
					activity,
					new String[] {Manifest.permission.CAMERA},
					REQUEST_CODE);
		}

		/**
		 * Only the first permission and result are examined, and only when the request code is 10.
		 * A denial requests the permission again and shows the no-permission view; a grant hides
		 * that view and returns true.
		 */
		boolean resultGranted(int requestCode, String[] permissions, int[] grantResults) {
			if (requestCode != REQUEST_CODE) {
				return false;
			}
			if (grantResults.length < 1) {
				return false;
			}
			if (!permissions[0].equals(Manifest.permission.CAMERA)) {
				return false;
			}
			View no_permission = activity.findViewById(R.id.no_permission);
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				no_permission.setVisibility(View.GONE);
				return true;
			} else {
				requestCameraPermission();
				no_permission.setVisibility(View.VISIBLE);
				return false;
			}
		}
	}
}
