/*
 * Shows a full-screen camera overlay in its own window above the host activity or its open dialog,
 * takes one photo with Fotoapparat, saves it to the path given at construction and reports back
 * through the host's onActivityResult with the given request code. onAttachActivity builds the
 * window, checks or requests camera access, creates the Fotoapparat instance, wires the capture,
 * lens-switch, torch and back controls, and then starts the camera. The camera is started only
 * once hasCameraPermission is true, either in onStart or later when a permission result grants
 * access. selectBestX picks the photo resolution both when the camera is built and on each lens
 * switch. Both a finished save and the back button end in destroy, which stops the camera, removes
 * the window and detaches the plugin, once.
 */
package com.garbenor.waiqing.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.duma.ld.mylibrary.SwitchView;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.ToastManager;
import com.garbenor.utils.SystemUtils;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.configuration.CameraConfiguration;
import io.fotoapparat.configuration.UpdateConfiguration;
import io.fotoapparat.error.CameraErrorListener;
import io.fotoapparat.exception.camera.CameraException;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.parameter.Zoom;
import io.fotoapparat.result.PhotoResult;
import io.fotoapparat.result.WhenDoneListener;
import io.fotoapparat.view.CameraView;
import io.fotoapparat.view.FocusView;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import static io.fotoapparat.selector.FlashSelectorsKt.off;
import static io.fotoapparat.selector.FlashSelectorsKt.torch;
import static io.fotoapparat.selector.FocusModeSelectorsKt.autoFocus;
import static io.fotoapparat.selector.FocusModeSelectorsKt.continuousFocusPicture;
import static io.fotoapparat.selector.FocusModeSelectorsKt.fixed;
import static io.fotoapparat.selector.LensPositionSelectorsKt.back;
import static io.fotoapparat.selector.LensPositionSelectorsKt.front;
import static io.fotoapparat.selector.PreviewFpsRangeSelectorsKt.highestFps;
import static io.fotoapparat.selector.SelectorsKt.firstAvailable;
import static io.fotoapparat.selector.SensorSensitivitySelectorsKt.highestSensorSensitivity;

public class CameraFotoapparatPlugin extends ActivityPlugin<BaseActivity> implements BaseActivity.RequestPermissionsListener{

    /**
     * Zoom level in the 0 to 1 range that scaleZoom accumulates step by step.
     */
    private float curZoom = 0;
    private CameraView cameraView;
    private FocusView focusView;
    private View capture;
    private TextView zoomLvl;
    private View switchCamera;
    /**
     * Starts true to match the back() lens given to the builder; each switch-button click flips it
     * before choosing the next lens.
     */
    boolean activeCameraBack = true;

    /**
     * Applied on each lens switch. It uses the same resolution rule as createFotoapparat, focus
     * falls back from continuous-picture to auto to fixed, and flash prefers off, so a newly
     * switched lens starts with the torch off.
     */
    private CameraConfiguration cameraConfiguration = CameraConfiguration.builder()
            .photoResolution(new Function1<Iterable<Resolution>, Resolution>() {
                @Override
                public Resolution invoke(Iterable<Resolution> resolutions) {
                    return selectBestX(resolutions);
                }
            })
            .focusMode(firstAvailable(
                    continuousFocusPicture(),
                    autoFocus(),
                    fixed()
            ))
            .flash(firstAvailable(
                    off(),
                    torch()
            ))
            .previewFpsRange(highestFps())
            .sensorSensitivity(highestSensorSensitivity())
            .build();

    private Fotoapparat fotoapparat;
    private Zoom.VariableZoom cameraZoom;

    /**
     * resultGranted ignores other request codes and empty results, and only looks at the first
     * permission. A denial requests the camera permission again, unless the user chose not to be
     * asked, and shows the no_permission view of the activity.
     */
    public static class PermissionsDelegate {

        /**
         * Results carrying any other request code are ignored by resultGranted.
         */
        private static final int REQUEST_CODE = 10;
        private final Activity activity;

        PermissionsDelegate(Activity activity) {
            this.activity = activity;
        }

        boolean hasCameraPermission() {
            int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
            return result == PackageManager.PERMISSION_GRANTED;
        }

        void requestCameraPermission() {
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_CODE
            );
        }

        boolean resultGranted(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE) return false;
            if (grantResults.length < 1) return false;

            if (!permissions[0].equals(Manifest.permission.CAMERA)) return false;

            final View no_permission = activity.findViewById(com.garbenor.waiqing_core.R.id.no_permission);
            final boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;

            if (granted) {
                no_permission.setVisibility(View.GONE);
                return true;
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                    requestCameraPermission();
                }
                no_permission.setVisibility(View.VISIBLE);
                return false;
            }
        }
    }

    private CameraActivity.PermissionsDelegate permissionsDelegate;
    /**
     * onStart and onStop touch Fotoapparat only while this is true; onRequestPermissionsResult
     * sets it once access is granted.
     */
    private boolean hasCameraPermission;

    private String path;
    private int requestCode;
    private ViewGroup parent;
    /**
     * Set by the first destroy so a second call, for example back pressed while a save is
     * finishing, returns early instead of removing the window again.
     */
    private boolean destroyed;

    public CameraFotoapparatPlugin(String path, int requestCode) {
        this.path = path;
        this.requestCode = requestCode;
    }

    @Override
    protected void onAttachActivity(BaseActivity baseActivity) {
        super.onAttachActivity(baseActivity);

        permissionsDelegate = new CameraActivity.PermissionsDelegate(baseActivity);

        // The layout is inflated without a parent and shown as a separate window rather than added
        // to the activity's view tree.
        parent = (ViewGroup) SystemUtils.inflate(baseActivity, com.garbenor.waiqing_core.R.layout.activity_camera);
        IBinder windowToken;
        // An attached-dialog window needs the token of the window it sits on; using the open
        // dialog's token stacks the overlay above that dialog instead of beneath it.
        if(baseActivity.getShowingDialog() == null){
            windowToken = baseActivity.getWindow().getDecorView().getWindowToken();
        } else {
            windowToken = baseActivity.getShowingDialog().getWindow().getDecorView().getWindowToken();
        }
        WindowManager.LayoutParams param = new WindowManager.LayoutParams();
        param.width = WindowManager.LayoutParams.MATCH_PARENT;
        param.height = WindowManager.LayoutParams.MATCH_PARENT;
        param.token = windowToken;
        param.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        // Not focusable, so key input stays with the window below; not touch-modal, so touches
        // outside the overlay's bounds pass to the windows behind it.
        param.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        wm.addView(parent, param);


        cameraView = parent.findViewById(com.garbenor.waiqing_core.R.id.cameraView);
        focusView = parent.findViewById(com.garbenor.waiqing_core.R.id.focusView);
        capture = parent.findViewById(com.garbenor.waiqing_core.R.id.capture);
        zoomLvl = parent.findViewById(com.garbenor.waiqing_core.R.id.zoomLvl);
        switchCamera = parent.findViewById(com.garbenor.waiqing_core.R.id.switchCamera);

        // Without access the camera view keeps its layout visibility and a request is made; the
        // result arrives in onRequestPermissionsResult.
        hasCameraPermission = permissionsDelegate.hasCameraPermission();
        if (hasCameraPermission) {
            cameraView.setVisibility(View.VISIBLE);
        } else {
            permissionsDelegate.requestCameraPermission();
        }

        // Fotoapparat must exist before switchCameraOnClick asks whether a front lens exists, and
        // onStart comes last so the camera starts only after every control is wired.
        fotoapparat = createFotoapparat();
        takePictureOnClick();
        switchCameraOnClick();
        toggleTorchOnSwitch();

        final View backView = parent.findViewById(com.garbenor.waiqing_core.R.id.back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                destroy();
            }
        });

        onStart();
    }

    private void destroy() {
        if (destroyed) return;
        destroyed = true;
        // Stops the camera before its preview view is taken out of the window manager; onStop
        // skips this if access was never granted.
        onStop();
        parent.setVisibility(View.GONE);
        WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        wm.removeView(parent);
        mActivity.removePlugin(this);
    }

    /**
     * Binds the preview and focus views, starts on the back lens with CenterInside scaling, and
     * reports camera errors only as a toast of the exception text.
     */
    private Fotoapparat createFotoapparat() {
        return Fotoapparat.with(mActivity)
                .into(cameraView)
                .focusView(focusView)
                .photoResolution(new Function1<Iterable<Resolution>, Resolution>() {
                    @Override
                    public Resolution invoke(Iterable<Resolution> resolutions) {
                        return selectBestX(resolutions);
                    }
                })
                .previewScaleType(ScaleType.CenterInside)
                .lensPosition(back())
                .cameraErrorCallback(new CameraErrorListener() {
                    @Override
                    public void onError(CameraException e) {
                        ToastManager.getInstance().show(e.toString());
                    }
                })
                .build();
    }

    /**
     * The switch button is shown only when a front lens exists; onStart and each lens switch
     * refresh this.
     */
    private void adjustViewsVisibility() {
        if (fotoapparat.isAvailable(front())) {
            switchCamera.setVisibility(View.VISIBLE);
        } else {
            switchCamera.setVisibility(View.GONE);
        }
    }


    /**
     * Both branches give diff = scaleFactor - 1. Example: curZoom 0.2 and scaleFactor 1.15 give
     * diff 0.15 and zoom 0.35; a factor of 0.9 would give 0.1 instead.
     */
    private void scaleZoom(float scaleFactor) {

        float diff;
        if (scaleFactor < 1) {
            diff = (1f - scaleFactor) * -1;
        } else {
            diff = scaleFactor - 1f;
        }

        float zoom = curZoom + diff;

        // A step that would leave the 0 to 1 range is dropped whole, not clamped, so curZoom keeps
        // its old value.
        if (zoom < 0 || zoom > 1) {
            return;
        }

        curZoom = zoom;
        fotoapparat.setZoom(zoom);

        int maxZoom = cameraZoom.getMaxZoom();
        // Maps the fraction onto an index into the ratio list. Example: maxZoom 30 and zoom 0.35
        // give round(10.5) = 11.
        int value = Math.round(maxZoom * zoom);
        List<Integer> ratios = cameraZoom.getZoomRatios();
        // Divides the ratio by 100 and rounds it to one decimal; a ratio of 235 gives round(23.5)
        // = 24, then 2.4, shown as "2.4×".
        float zoomRatio = Math.round(ratios.get(value) / 10f) / 10f;

        zoomLvl.setVisibility(View.VISIBLE);
        zoomLvl.setText(String.format(Locale.getDefault(), "%.1f×", zoomRatio));

    }

    /**
     * Hides the zoom label once no finger remains on the screen.
     */
    private void pointerChanged(int pointers) {
        if (pointers == 0) {
            zoomLvl.setVisibility(View.GONE);
        }
    }

    private void switchCameraOnClick() {
        // Looks up the same view as the switchCamera field; when no front lens exists the button
        // is hidden and gets no click listener.
        final View switchCamera = parent.findViewById(com.garbenor.waiqing_core.R.id.switchCamera);

        final boolean hasFrontCamera = fotoapparat.isAvailable(front());

        switchCamera.setVisibility(hasFrontCamera ? View.VISIBLE : View.GONE);

        if (hasFrontCamera) {
            switchCameraOnClick(switchCamera);
        }
    }

    private void toggleTorchOnSwitch() {
        final SwitchView torchSwitch = parent.findViewById(com.garbenor.waiqing_core.R.id.torchSwitch);

        torchSwitch.setOnClickCheckedListener(new SwitchView.onClickCheckedListener() {

            @Override
            public void onClick() {
                // Reads the switch state at click time and sends only the flash change, leaving
                // the rest of the configuration as it is.
                UpdateConfiguration updateConfiguration =
                        UpdateConfiguration.builder()
                                .flash(torchSwitch.isChecked() ? torch() : off())
                                .build();

                fotoapparat.updateConfiguration(updateConfiguration);
            }
        });
    }

    private void switchCameraOnClick(final View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped first so the ternary below picks the lens being switched to.
                activeCameraBack = !activeCameraBack;

                fotoapparat.switchTo(
                        activeCameraBack ? back() : front(),
                        cameraConfiguration
                );

                // Fotoapparat now refers to the new lens, so front-lens availability is checked
                // again.
                adjustViewsVisibility();

                // One 500 ms linear turn of the button about its own centre.
                RotateAnimation rotateAnim = new RotateAnimation(0.0f, 359.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnim.setDuration(500);
                rotateAnim.setInterpolator(new LinearInterpolator());

                view.startAnimation(rotateAnim);

                final SwitchView torchSwitch = parent.findViewById(com.garbenor.waiqing_core.R.id.torchSwitch);
                // The torch switch is hidden for the front lens; when returning to the back lens
                // it is reset to unchecked, because cameraConfiguration prefers flash off.
                if (!activeCameraBack) {
                    torchSwitch.setVisibility(View.GONE);
                } else {
                    torchSwitch.setVisibility(View.VISIBLE);
                    torchSwitch.setChecked(false);
                }


            }
        });
    }

    private void takePictureOnClick() {
        capture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePicture();
            }
        });
    }

    /**
     * The photo is written to the path given in the constructor. Once saving completes, the host's
     * onActivityResult receives the request code, RESULT_OK (RESULT_CANCELED if saving failed)
     * and an empty Intent, so the caller
     * reads the file at its own path.
     */
    private void takePicture() {
        PhotoResult photoResult = fotoapparat.takePicture();

        // Saving runs asynchronously; the result is reported and the overlay closed only from the
        // completion callback.
        photoResult.saveToFile(new File(getSavePath())).whenDone(new WhenDoneListener<Unit>() {
            @Override
            public void whenDone(Unit unit) {
                // getDeclaredMethod sees only a class's own declarations, so the loop walks up
                // from the host's runtime class; Activity declares onActivityResult, so the search
                // ends there at the latest.
                Class clazz =mActivity.getClass();
                Method protectedMethod = null;
                // onActivityResult is protected, so look it up through the class hierarchy
                while (clazz != null) {
                    try {
                        protectedMethod = clazz.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                        break;
                    } catch (NoSuchMethodException e) {
                        clazz = clazz.getSuperclass();
                    }
                }
                if (protectedMethod != null) {
                    try {
                        protectedMethod.setAccessible(true);
                        // The host receives the request code from the constructor and an empty
                        // Intent; it must read the photo from the path it supplied.
                        protectedMethod.invoke(mActivity, requestCode, unit != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
                // The overlay closes whether or not the callback was found or threw.
                destroy();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (hasCameraPermission) {
            fotoapparat.start();
            adjustViewsVisibility();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (hasCameraPermission) {
            fotoapparat.stop();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (!permissionsDelegate.resultGranted(requestCode, permissions, grantResults)) return;

        hasCameraPermission = true;

        fotoapparat.start();
        adjustViewsVisibility();

        // Makes the preview visible, which onAttachActivity did only when access was already held.
        cameraView.setVisibility(View.VISIBLE);
    }

    private String getSavePath() {
        return path;
    }

    /**
     * Keeps sizes with more than 1100×1100 and fewer than 3300×3300 pixels, scoring each by how
     * far height/width is from 3/4. Example: 1600×1200, 2048×1536 and 3264×2448 all score 0 and
     * are sorted by area; index (3 - 1) / 2 = 1 returns 2048×1536.
     */
    private static Resolution selectBestX(Iterable<Resolution> resolutions) {
        Iterator<Resolution> iterator = resolutions.iterator();
        HashMap<Resolution, Float> resolutionFloatHashMap = new HashMap<>();
        while (iterator.hasNext()) {
            Resolution next = iterator.next();
            // Both bounds are exclusive: 1,210,000 and 10,890,000 pixels. A size reported with
            // height larger than width scores about 0.58 and is never picked in the first pass.
            if (next.width * next.height > 1100 * 1100 && next.width * next.height < 3300 * 3300) {
                resolutionFloatHashMap.put(next, Math.abs(next.height * 1.0f / next.width - 3 / 4f));
            }
        }

        List<Resolution> suitList = new ArrayList<>();
        for (Resolution resolution : resolutionFloatHashMap.keySet()) {
            // A score under 0.01 means the aspect ratio is within 1% of 3:4.
            if (resolutionFloatHashMap.get(resolution) < 0.01) {
                suitList.add(resolution);
            }
        }

        if (suitList.size() > 0) {
            Collections.sort(suitList, new Comparator<Resolution>() {
                @Override
                public int compare(Resolution o1, Resolution o2) {
                    // Areas here are below 10,890,000, so the subtraction cannot overflow.
                    return o1.height * o1.width - o2.height * o2.width;
                }
            });

            // Returns the middle size by area, or the lower of the two middle sizes when the count
            // is even.
            return suitList.get((suitList.size() - 1) / 2);
        } else {
            //都不符合，那就选宽高比例最接近的
            Resolution best = null;
            // Fallback: picks the in-range size whose aspect ratio comes nearest to 3:4; if no
            // size passed the pixel bounds, the map is empty and null is returned.
            float min = Integer.MAX_VALUE;
            for (Resolution resolution : resolutionFloatHashMap.keySet()) {
                Float value = resolutionFloatHashMap.get(resolution);
                if (value < min) {
                    min = value;
                    best = resolution;
                }
            }

            return best;
        }
    }

}
