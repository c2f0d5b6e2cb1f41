/*
 * A web activity that prepares a local core package for the QbSdk library from the app's assets.
 * Both static helpers pick the package file by the first supported ABI and look for it under a tbs
 * folder in the cache directory. checkLocalTbsFile copies the file there if it is absent and,
 * through this activity's onSuccess, loads a fixed page. install copies the file if needed, passes
 * it to QbSdk.installLocalTbsCore, waits three seconds and reports the outcome to the activity
 * group.
 */
package com.garbenor.web;

import android.os.Build;
import android.os.Bundle;

import com.tencent.smtt.sdk.QbSdk;
import com.garbenor.core.FileLogger;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;

import com.garbenor.web.utils.FileUtils;

import java.io.File;

public class X5InstallActivity extends XWebViewActivity implements FileUtils.FileOperateCallback {

    public static String X5Arm64v8aFilePath = "tbs_core_046279_20231225193004_nolog_fs_obfs_arm64-v8a_release.apk";
    public static String X5ArmeabiFilePath = "tbs_core_046250_20230614184645_nolog_fs_obfs_armeabi_release.apk";
    public static String X5FilePath = XApplication.getApplication().getCacheDir().getPath() + File.separator + "tbs" + File.separator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the fixed page at once; onSuccess loads it again after a copy or check.
        loadJumpUrl("http://debugtbs.qq.com");
    }

    public static String  checkLocalTbsFile(X5InstallActivity activity){
        String abi = Build.SUPPORTED_ABIS[0];
        String targetName = X5ArmeabiFilePath;
        // For example, "arm64-v8a" or "x86_64" selects the 64-bit file, while "armeabi-v7a" keeps
        // the armeabi one.
        if(abi.equals("arm64-v8a")||abi.contains("64")){
            targetName = X5Arm64v8aFilePath;
        }
        String targetPath = X5FilePath+targetName;
        File file = new File(targetPath);
        if(file.exists()){
            // If the file is already present, onSuccess is called directly and no progress dialog
            // is shown.
            activity.onSuccess();
        }else{
            activity.showXProgressDialog("复制中...");
            // The callback is stored in the shared FileUtils instance, replacing any callback set
            // earlier. It must be set before copying so the result reaches this activity.
            FileUtils.getInstance().setFileOperateCallback(activity);
            FileUtils.getInstance().copyAssetsToSD(targetName,targetPath);
        }
        // Returns the target path whether or not the copy has finished.
        return targetPath;
    }

    public static void install(X5WebLoadActivityGroup activityGroup){
        String abi = Build.SUPPORTED_ABIS[0];
        String targetName = X5ArmeabiFilePath;
        if(abi.equals("arm64-v8a")||abi.contains("64")){
            targetName = X5Arm64v8aFilePath;
        }
        String targetPath = X5FilePath+targetName;
        File file = new File(targetPath);
        if(file.exists()){
            QbSdk.installLocalTbsCore(XApplication.getApplication(), 46011, targetPath);
            try {
                // Fixed wait after installLocalTbsCore. An interruption only ends the wait early.
                Thread.sleep(3000);
            } catch (InterruptedException e) {

            }
            // Success is reported whenever the file exists; the install call's outcome is not
            // checked here.
            activityGroup.endCheck(true);
        }else{
            FileUtils.getInstance().setFileOperateCallback(new FileUtils.FileOperateCallback() {
                @Override
                public void onSuccess() {
                    QbSdk.installLocalTbsCore(XApplication.getApplication(), 46011, targetPath);
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {

                    }
                    activityGroup.endCheck(true);
                }

                @Override
                public void onFailed(String message) {
                    // A copy failure reports false without attempting the install.
                    activityGroup.endCheck(false);
                }
            });
            FileUtils.getInstance().copyAssetsToSD(targetName,targetPath);
        }
    }

    @Override
    public boolean useH5Back() {
        return false;
    }

    @Override
    protected void initPage() {

    }



    @Override
    public void onSuccess() {
        dismissXProgressDialog();
        FileLogger.getInstance("x5").log("launch go  "+"http://debugtbs.qq.com");
        loadJumpUrl("http://debugtbs.qq.com");
    }

    @Override
    public void onFailed(String message) {
        ToastManager.getInstance().show(message);
    }

}
