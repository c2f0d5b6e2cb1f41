/*
 * Connects named calls from a web page in a BridgeWebView to native code. registerAll and register
 * bind a fixed list of names, and registerCustomFun binds the annotated public methods of a plugin
 * object. Every incoming call goes through dispatchFunction, which logs it, stores the page's
 * callback under the function name, and then runs a plugin method or forwards the call to the
 * INativeMethod. Results come back later through callBackToJsData, which finds the stored callback
 * by the same name, so native code must reply with the exact name it was called with.
 * unRegisterAll removes both sets of handlers and drops the plugin references.
 */
package com.garbenor.web;

import android.text.TextUtils;
import android.util.Log;

import com.garbenor.common.jsbridge.BaseCustomJSFunPlugin;
import com.garbenor.common.web.NativeMethod;
import com.garbenor.common.web.ValueCallback;
import com.garbenor.common.web.WebNativeMethodAnnotation;
import com.garbenor.core.FileLogger;
import com.garbenor.jsbridge.BridgeHandler;
import com.garbenor.jsbridge.BridgeUtil;
import com.garbenor.jsbridge.BridgeWebView;
import com.garbenor.jsbridge.CallBackFunction;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeMethodHelper implements NativeMethod {
    private BridgeWebView mWebView;
    /**
     * Holds the latest page callback for each function name. A second call with the same name
     * before the reply replaces the first, so the earlier callback never gets an answer.
     */
    private Map<String, CallBackFunction> mFuncMap;
    /**
     * Plugin handlers keyed by the annotation's funName. dispatchFunction checks this map before
     * its switch, so a plugin name equal to a built-in name takes precedence.
     */
    private Map<String, CustomMethodHandler> mCustomMethodHandlers = new HashMap<>();
    /**
     * Names bound through register, kept so that unRegisterAll can unbind them. Calling register
     * twice with the same name adds that name twice.
     */
    private List<String> mRegisteredNames = new ArrayList<String>();
    private INativeMethod nativeMethod;

    public NativeMethodHelper(BridgeWebView mWebView, INativeMethod nativeMethod) {
        this.mWebView = mWebView;
        this.nativeMethod = nativeMethod;
        // The map is created once here and never reassigned in this class, so the null checks in
        // putFuncMap and getCallFunc pass.
        mFuncMap = new HashMap<String, CallBackFunction>();
    }

    public void registerAll() {
        // With either one missing, nothing is bound and nothing is reported.
        if (mWebView == null || nativeMethod == null) {
            return;
        }
        List<String> functionArray = new ArrayList<String>();
        // Each name here has a matching case in dispatchFunction. A new name also needs a case
        // there; without one it is bound but does nothing when called.
        functionArray.add("xb_choice_photo");
        functionArray.add("xb_choice_video");
        functionArray.add("xb_choice_file");
        functionArray.add("xb_zf_perform_print");
        functionArray.add("xb_zf_print_json");
        functionArray.add("xb_zf_print_base64");
        functionArray.add("xb_zf_voice_convert");
        functionArray.add("xb_zf_jump_case_detail");
        functionArray.add("xb_zf_start_location");
        functionArray.add("xb_zf_exit");
        functionArray.add("xb_zf_start_convert_voice");
        functionArray.add("xb_zf_end_convert_voice");
        functionArray.add("xb_zf_ocr");

        functionArray.add("xb_jump_activity");
        functionArray.add("xb_user_information");

        //导航
        functionArray.add("xb_navigate_route");
        functionArray.add("xb_zf_event");

        functionArray.add("xb_start_record_voice");
        functionArray.add("xb_end_record_voice");

        functionArray.add("xb_js_scan");
        functionArray.add("printLog");
        functionArray.add("xb_make_call");
        functionArray.add("xb_file_save");
        functionArray.add("xb_file_open");
        functionArray.add("xb_rtsp");
        functionArray.add("xb_app_launch");
        functionArray.add("xb_logout");
        functionArray.add("xb_daka_alarm_refresh");


        register(functionArray);
    }

    public void register(List<String> functionNames) {
        // funcName is final so each anonymous handler captures its own name and dispatches under
        // it.
        for (final String funcName : functionNames) {
            mRegisteredNames.add(funcName);
            mWebView.registerHandler(funcName, new BridgeHandler() {
                @Override
                public void handler(String data, CallBackFunction function) {
                    dispatchFunction(data, function, funcName);
                }
            });
        }
    }

    public void registerCustomFun(BaseCustomJSFunPlugin custom) throws Exception {
        Class<?> cls = custom.getClass();
        // getMethods returns only public methods, inherited ones included, so an annotated
        // non-public method is never bound.
        Method[] methods = cls.getMethods();
        for (Method method : methods) {
            WebNativeMethodAnnotation methodAnnotation = method.getAnnotation(WebNativeMethodAnnotation.class);
            if (methodAnnotation != null) {
                final String funName = methodAnnotation.funName();
                // Methods whose annotation has an empty funName are skipped. A later method with
                // the same funName replaces the earlier map entry and binds the name again.
                if (!TextUtils.isEmpty(funName)) {
                    mCustomMethodHandlers.put(funName, new CustomMethodHandler(custom, method));
                    mWebView.registerHandler(funName, new BridgeHandler() {
                        @Override
                        public void handler(String data, CallBackFunction function) {
                            dispatchFunction(data, function, funName);
                        }
                    });
                }
            }
        }
    }

    public void unRegisterAll() {
        for (String funcName : mRegisteredNames) {
            mWebView.unregisterHandler(funcName);
        }
        for (Map.Entry<String, CustomMethodHandler> entry : mCustomMethodHandlers.entrySet()) {
            mWebView.unregisterHandler(entry.getKey());
            // release nulls the plugin object and method, so the handler cannot invoke anything
            // afterwards.
            CustomMethodHandler customMethodHandler = entry.getValue();
            customMethodHandler.release();
        }
    }

    private void putFuncMap(String funcName, CallBackFunction function) {
        if (null != mFuncMap) {
            mFuncMap.put(funcName, function);
        }
    }

    private CallBackFunction getCallFunc(String funcName) {
        CallBackFunction function = null;
        if (null != mFuncMap) {
            function = mFuncMap.get(funcName);
        }
        return function;
    }

    /**
     * 每次方法调用时把funcName对应的CallBackFunction存起来，回调到H5时按funcName取出
     *
     * @param data
     * @param function
     * @param funcName
     */
    private void dispatchFunction(String data, CallBackFunction function,
                                  String funcName) {
        FileLogger.getInstance("web").log(funcName + " params:" + data);

        // The callback is stored before the native method runs, so a reply sent synchronously from
        // inside that method still finds it.
        putFuncMap(funcName, function);
        if (mCustomMethodHandlers.containsKey(funcName)) {
            CustomMethodHandler handler = mCustomMethodHandlers.get(funcName);
            handler.handle(data);
            return;
        }
        switch (funcName) {
            case "xb_choice_photo":
                nativeMethod.choicePhoto(data);
                break;
            case "xb_choice_video":
                nativeMethod.choiceVideo(data);
                break;
            case "xb_choice_file":
                // choiceFile, voiceConvert, startLocation, exit and the other argument-free calls
                // ignore the page's data.
                nativeMethod.choiceFile();
                break;
            case "xb_zf_perform_print":
                // The first argument tells the three print names apart: 0 for xb_zf_perform_print,
                // 1 for xb_zf_print_json and 2 for xb_zf_print_base64.
                nativeMethod.performPrint(0, data);
                break;
            case "xb_zf_print_json":
                nativeMethod.performPrint(1, data);
                break;
            case "xb_zf_print_base64":
                nativeMethod.performPrint(2, data);
                break;
            case "xb_zf_voice_convert":
                nativeMethod.voiceConvert();
                break;
            case "xb_zf_jump_case_detail":
                nativeMethod.jumpCaseDetail(data);
                break;
            case "xb_zf_start_location":
                nativeMethod.startLocation();
                break;
            case "xb_zf_exit":
                nativeMethod.exit();
                break;
            case "xb_zf_start_convert_voice":
                nativeMethod.startConvertVoice();
                break;
            case "xb_zf_end_convert_voice":
                nativeMethod.stopConvertVoice();
                break;
            case "xb_zf_ocr":
                nativeMethod.startOCR(data);
                break;
            case "xb_jump_activity":
                nativeMethod.jumpActivity(data);
                break;
            case "xb_user_information":
                nativeMethod.loginUserInformation(data);
                break;
            case "xb_navigate_route":
                nativeMethod.requestNavigateRoute(data);
                break;
            case "xb_zf_event":
                nativeMethod.jsEvent(data);
                break;
            case "xb_daka_alarm_refresh":
                nativeMethod.refreshDakaAlarm();
                break;
            case "xb_start_record_voice":
                nativeMethod.startRecordVoice(data);
                break;
            case "xb_end_record_voice":
                nativeMethod.endRecordVoice(data);
                break;
            case "xb_js_scan":
                nativeMethod.scanQRCode(data);
                break;
            case "printLog":
                nativeMethod.printLog(data);
                break;
            case "xb_make_call":
                nativeMethod.makeACall(data);
                break;
            case "xb_file_save":
                nativeMethod.saveFile(data);
                break;
            case "xb_file_open":
                nativeMethod.fileView(data);
                break;

            case "xb_rtsp":
                nativeMethod.playRtsp(data);
                break;
            case "xb_app_launch":
                nativeMethod.launchApp(data);
                break;
            case "xb_logout":
                nativeMethod.logOutApp();
                break;
            // An unknown name runs nothing, but its callback stays stored from the putFuncMap call
            // above.
            default:
                break;
        }
    }

    /**
     * callBackToJsData,回调到H5界面
     *
     * @param funcValue 方法名，例如 xb_zf_perform_print
     * @param content   result
     */
    @Override
    public void callBackToJsData(String funcValue, String content) {
        // Code 0 is the success value, and callBackFailToJsData passes -1. Only the wrapped
        // replies in the switch below carry the code.
        callBackToJsData(0, funcValue, content);
    }

    public void callBackFailToJsData(String funcValue, String content) {
        callBackToJsData(-1, funcValue, content);
    }

    @Override
    public void callBackToJsData(int code, String funcValue, String content) {
        // The entry is not removed after a reply, so a later reply under the same name reuses this
        // callback.
        CallBackFunction function = getCallFunc(funcValue);
        Log.e("------->returnToJs", funcValue + ":" + content + ":" + function);
        // Results for the three choice names are kept out of the file log. They are still written
        // to Log.e above.
        if (!funcValue.equals("xb_choice_photo") && !funcValue.equals("xb_choice_video") && !funcValue.equals("xb_choice_file")) {
            FileLogger.getInstance("web").log(funcValue + " result:" + content);
        }

        // If the page never made this call, there is no callback and the reply is dropped after
        // logging.
        if (function == null) {
            return;
        }
        // For these six names nothing is sent back, even when a callback is stored.
        switch (funcValue) {// 不用需要通知
            case "xb_zf_perform_print":
            case "xb_zf_exit":
            case "xb_zf_jump_case_detail":
            case "xb_jump_activity":
            case "xb_user_information":
            case "xb_zf_end_convert_voice":
                break;
            case "xb_zf_start_convert_voice":
            case "xb_start_record_voice":
            case "xb_end_record_voice":
            case "xb_zf_voice_convert":
            case "xb_choice_photo":
            case "xb_choice_video":
            case "xb_choice_file":
                // The reply is wrapped together with the code. For example,
                // callBackFailToJsData("xb_choice_photo", text) passes code -1 and text to
                // convertCallback2String, and the page receives that string.
                function.onCallBack(BridgeUtil.convertCallback2String(code, content));
                break;
            default:// 没法处理的，交给H5去定义
                // The content goes to the page unchanged, and the code is dropped.
                function.onCallBack(content);
                break;
        }
    }

    @Override
    public void getLocalStorage(final String key, final ValueCallback callback) {
        // The key is placed between single quotes in the script, so it must not contain a single
        // quote. The value arrives asynchronously from the web view.
        mWebView.evaluateJavascript("window.localStorage.getItem('" + key + "');", new com.tencent.smtt.sdk.ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // The URL is read when the value arrives, so it is the page shown at that moment.
                callback.onReceiveValue(mWebView.getUrl(), key, value);
            }
        });
    }

    /**
     * Pairs a plugin object with one of its annotated methods so dispatchFunction can invoke it by
     * name.
     */
    private static class CustomMethodHandler {
        private Object obj;
        private Method method;

        public CustomMethodHandler(Object obj, Method method) {
            this.obj = obj;
            this.method = method;
        }

        public void handle(String data) {
            try {
                // A one-String-argument call is tried first. Any exception, including one thrown
                // by the method itself, leads to a second try with no arguments. If that also
                // fails, the stack trace is printed and nothing else happens.
                method.invoke(obj, data);
            } catch (Exception e) {
                try {
                    method.invoke(obj);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }

        public void release() {
            obj = null;
            method = null;
        }
    }
}
