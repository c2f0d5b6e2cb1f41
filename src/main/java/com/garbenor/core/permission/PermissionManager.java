/*
 * Keeps one shared list of Android runtime permissions, reports whether they or given ones are
 * granted, and asks the user for missing ones. Before each request, a plugin is registered on the
 * BaseActivity, or the existing one reused, and it stores the listener and the request code. The
 * platform result reaches that plugin, which first has the manager log each entry and then passes
 * the result to the listener. The check-and-request helpers return true only when everything is
 * already granted; otherwise they start a request and return false, so the caller acts on the
 * listener later. All requests share one code and one plugin per activity, so a newer request
 * replaces the listener of an older one.
 */
package com.garbenor.core.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.FileLogger;
import com.garbenor.library.R;
import com.garbenor.utils.OpenFileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限管理器
 */
public class PermissionManager {

    /**
     * Tagged "permission" and echoed to logcat; only the result handler writes to it.
     */
    private FileLogger mLogger = FileLogger.getInstance("permission").setLogcat(true);

    /**
     * Every request made here uses this code, so the plugin's code check passes for all of them
     * alike.
     */
    private static final int RequestCode = 110;

    /**
     * Created on the first getInstance call, without any locking.
     */
    private static PermissionManager instance;
    /**
     * Walked by checkPermission and mirrored into permissionsArray; addPermission can add a name
     * that is already in it.
     */
    private ArrayList<String> permissions = new ArrayList<>();

    // 由于requestPermission 没有传入permissions参数，所以预先做成数组，不用每次都new
    private String[] permissionsArray;

    public static PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }
        return instance;
    }

    /**
     * Seven defaults, then the array is built so requestPermission can use it straight away.
     */
    private PermissionManager() {
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        permissions.add(Manifest.permission.WAKE_LOCK);

        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS);

        rebuildPermissionsArray();
    }

    /**
     * Null or empty names are skipped by TextUtils.isEmpty and the rest are appended as given; the
     * array is rebuilt every time so later requests include the new names.
     */
    public PermissionManager addPermission(String... permission) {
        for (String p : permission) {
            if (!TextUtils.isEmpty(p)) {
                permissions.add(p);
            }
        }
        rebuildPermissionsArray();
        return this;
    }

    /**
     * Must follow any change to the list, or requestPermission would send the old set.
     */
    private void rebuildPermissionsArray() {
        permissionsArray = new String[permissions.size()];
        permissions.toArray(permissionsArray);
    }

    /**
     * Stops at the first name that is not granted, so true means the whole stored list is granted;
     * an empty list gives true.
     */
    public boolean checkPermission(Context context) {
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The parameter hides the field, so only the given names are checked; calling with no names
     * returns true.
     */
    public boolean checkPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The dialog appears only when the platform says a rationale should be shown for write
     * storage. Any button dismisses it, and only the positive one opens settings, with any failure
     * printed and dropped.
     */
    public void shouldShowRequestPermissionRationaleWriteStorage(BaseActivity activity) {
        boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (shouldShowRequestPermissionRationale) {
            activity.showYesNoDialog(R.string.settings_go, R.string.permission_wirte_stoage_tip, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (which ==DialogInterface.BUTTON_POSITIVE){
                        try {
                            OpenFileUtils.openSettings(activity);
                        } catch (Throwable e){
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Unlike checkPermissions it does not stop early and returns every missing name in argument
     * order, e.g. CAMERA granted and RECORD_AUDIO not gives [RECORD_AUDIO]; an empty list means
     * all are granted.
     */
    public List<String> checkPermissions2(Activity context, String... permissions) {
        List<String> list = new ArrayList<>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                list.add(permission);
            }
        }
        return list;
    }

    /**
     * Requests the whole stored list with no listener, so the answer is only logged.
     */
    public void checkAndRequestPermission(BaseActivity activity) {
        if (!checkPermission(activity)) {
            requestPermission(activity, null);
        }
    }

    /**
     * False means a request was started and its answer will reach the listener later.
     */
    public boolean checkAndRequestPermission(BaseActivity activity, RequestPermissionsListener listener) {
        if (!checkPermission(activity)) {
            requestPermission(activity, listener);
            return false;
        }
        return true;
    }

    public boolean checkPhoneStatus(BaseActivity activity, RequestPermissionsListener listener) {
        return checkAndRequestPermissions(activity, listener, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Only checks; never asks.
     */
    public boolean checkWriteStorage(BaseActivity activity) {
        return checkPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public boolean checkStorage(BaseActivity activity) {
        return checkStorage(activity, null);
    }

    public boolean checkStorage(BaseActivity activity, RequestPermissionsListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            return checkAndRequestPermissions(activity, listener, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }else {
            return checkAndRequestPermissions(activity, listener, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Asks for storage access when missing; true when it is there already.
     */
    public boolean checkAndRequestStorageStatus(BaseActivity activity, RequestPermissionsListener listener) {
        return checkStorage(activity, listener);
    }

    public boolean checkRecordAudio(BaseActivity activity) {
        return checkRecordAudio(activity, null);
    }

    public boolean checkRecordAudio(BaseActivity activity, RequestPermissionsListener listener) {
        // Both audio settings and recording must be granted for true.
        return checkAndRequestPermissions(activity, listener, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO);
    }

    public boolean checkRecordVideo(BaseActivity activity) {
        return checkRecordVideo(activity, null);
    }

    public boolean checkRecordVideo(BaseActivity activity, RequestPermissionsListener listener) {
        // Camera plus both audio permissions, one more than checkCameraAndAudio.
        return checkAndRequestPermissions(activity, listener, Manifest.permission.CAMERA, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * True when the app may locate (fine and coarse location granted); asks nothing.
     */
    public boolean checkLocation(Context context) {
        return checkPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public boolean checkAndRequestLocation(BaseActivity activity) {
        return checkAndRequestLocation(activity, null);
    }

    /**
     * Fine and coarse location are requested together; false until both are granted.
     */
    public boolean checkAndRequestLocation(BaseActivity activity, RequestPermissionsListener listener) {
        return checkAndRequestPermissions(activity, listener, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public boolean checkCamera(BaseActivity activity) {
        return checkCamera(activity, null);
    }

    public boolean checkCamera(BaseActivity activity, RequestPermissionsListener listener) {
        return checkAndRequestPermissions(activity, listener, Manifest.permission.CAMERA);
    }

    public boolean checkCameraAndAudio(BaseActivity activity, RequestPermissionsListener listener) {
        // Leaves out MODIFY_AUDIO_SETTINGS, unlike checkRecordVideo.
        return checkAndRequestPermissions(activity, listener, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * A null array gives false with no request; an empty one gives true because nothing is found
     * missing.
     */
    public boolean checkAndRequestPermissions(BaseActivity activity, String... permissions) {
        if (permissions == null) {
            return false;
        }
        if (checkPermissions(activity, permissions)) {
            return true;
        } else {
            requestPermissions(activity, permissions);
            return false;
        }
    }

    /**
     * Same rules as the overload above, but the listener is stored with the request.
     */
    public boolean checkAndRequestPermissions(BaseActivity activity, RequestPermissionsListener listener, String... permissions) {
        if (permissions == null) {
            return false;
        }
        if (checkPermissions(activity, permissions)) {
            return true;
        } else {
            requestPermissions(activity, permissions, listener);
            return false;
        }
    }

    /**
     * The plugin is set up before asking so the callback finds this listener; the full stored
     * array is sent, already granted names included.
     */
    public void requestPermission(BaseActivity activity, RequestPermissionsListener listener) {
        PermissionsResultPlugin.register(activity).setRequestPermissionsListener(listener)
                .setRequestCode(RequestCode);
        ActivityCompat.requestPermissions(activity, permissionsArray, RequestCode);
    }

    public void requestPermissions(BaseActivity activity, String[] permissions) {
        requestPermissions(activity, permissions, null);
    }

    public void requestPermissions(BaseActivity activity, String[] permissions, RequestPermissionsListener listener) {
        // Null or empty input registers nothing and asks nothing.
        if (permissions == null || permissions.length <= 0) {
            return;
        }
        PermissionsResultPlugin.register(activity).setRequestPermissionsListener(listener)
                .setRequestCode(RequestCode);
        // The request goes through the activity's dialog context.
        ActivityCompat.requestPermissions(activity.getDialogContext(), permissions, RequestCode);
    }

    /**
     * Results with another code are ignored. Each name is logged with its result
     * (PERMISSION_GRANTED or PERMISSION_DENIED), so grantResults must be at least as long as
     * permissions. A throwable from the rationale query is printed and dropped so the loop goes
     * on.
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == RequestCode) {
            int length = permissions.length;
            for (int i = 0; i < length; i++) {
                String permission = permissions[i];
                int result = grantResults[i];
                mLogger.log("permission:%s, result:%s", permission, result);
                try {
                    ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Subclasses override the Ok and No hooks instead of reading the raw arrays.
     */
    public static class SimpleRequestPermissionsListener implements RequestPermissionsListener {

        @Override
        public void onRequestPermissionsResult(BaseActivity activity, int requestCode, String[] permissions, int[] grantResults) {
            // Example: CAMERA granted and RECORD_AUDIO denied calls No for RECORD_AUDIO and
            // returns without Ok; all granted calls Ok with the whole array. Empty arrays reach
            // neither hook, because hasResult stays false.
            boolean hasResult = false;
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    hasResult = true;
                } else {
                    onRequestPermissionsResultNo(activity, permission);
                    return;
                }
            }
            if (hasResult){
                onRequestPermissionsResultOk(activity, permissions);
            }
        }

        /**
         * By default only the first name is passed on; overriding this overload gives access to
         * all of them.
         */
        protected void onRequestPermissionsResultOk(BaseActivity activity, String[] permissions) {
            onRequestPermissionsResultOk(activity, permissions[0]);
        }

        protected void onRequestPermissionsResultOk(BaseActivity activity, String permission) {
        }

        protected void onRequestPermissionsResultNo(BaseActivity activity, String permission) {
        }

    }

    /**
     * One per activity, found through an id tag, holding the code and listener of the latest
     * request.
     */
    private static class PermissionsResultPlugin extends ActivityPlugin<BaseActivity> implements BaseActivity.RequestPermissionsListener {

        private int mRequestCode;
        /**
         * May be null, in which case results are only logged.
         */
        private RequestPermissionsListener mRequestPermissionsListener;

        /**
         * The first call for an activity creates the plugin, registers it so the activity forwards
         * results to it, and stores it under the class-name tag. Later calls find it there and
         * reuse it instead of adding another.
         */
        public static PermissionsResultPlugin register(BaseActivity activity) {
            String tag = PermissionsResultPlugin.class.getName();
            PermissionsResultPlugin plugin = (PermissionsResultPlugin) activity.getIdTag(tag);
            if (plugin == null) {
                plugin = new PermissionsResultPlugin();
                activity.registerPlugin(plugin);
                activity.setIdTag(tag, plugin);
            }
            return plugin;
        }

        public PermissionsResultPlugin setRequestCode(int requestCode) {
            mRequestCode = requestCode;
            return this;
        }

        public PermissionsResultPlugin setRequestPermissionsListener(RequestPermissionsListener listener) {
            mRequestPermissionsListener = listener;
            return this;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            // Logging runs before the listener. The listener is not cleared afterwards, so it
            // stays set until the next request replaces it.
            if (mRequestCode == requestCode) {
                PermissionManager.getInstance().onRequestPermissionsResult(mActivity, requestCode, permissions, grantResults);
                if (mRequestPermissionsListener != null) {
                    mRequestPermissionsListener.onRequestPermissionsResult(mActivity, requestCode, permissions, grantResults);
                }
            }
        }

    }

    /**
     * Gets the activity along with the raw name and result arrays, which match by index.
     */
    public interface RequestPermissionsListener {

        void onRequestPermissionsResult(BaseActivity activity, int requestCode, String[] permissions, int[] grantResults);

    }

}
