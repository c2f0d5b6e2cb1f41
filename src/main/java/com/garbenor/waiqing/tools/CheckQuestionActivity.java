/*
 * Runs a one-tap self-check of the app's network path and runtime settings, and shows the results
 * in two expandable lists with a wave-style progress view. Tapping the start button resets both
 * lists and starts one worker thread. That thread probes the network, resolves the server entry
 * through the event manager, then checks each permission in a fixed order, pausing between steps.
 * It reports each result as a Message to mHandler, which updates the counters, rows and summary on
 * the main thread. The config checks in the thread must stay in the same order as the rows built
 * by getConfigData, because each result is paired with the next row from an iterator.
 */
package com.garbenor.waiqing.tools;

import android.Manifest;
import android.app.AppOpsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.linearlistview.LinearListView;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.FileLogger;
import com.garbenor.core.http.impl.SimpleGetDetailRunner;
import com.garbenor.core.permission.PermissionManager;
import com.garbenor.core.update.UpdateInfo;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.WQSharedPreferenceDefine;
import com.garbenor.waiqing.model.ServerInfo;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing.view.ExpandableLayout;
import com.garbenor.waiqing.view.WaveView;
import com.garbenor.waiqing_core.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 检测问题主页
 */
public class CheckQuestionActivity extends BaseActivity {

    /**
     * Message codes used in msg.what. CHECK_CURRENT_NETWORK also serves as the row index of the
     * single network item, and CHECK_CURRENT_API is sent in arg1, where it ends up as each row's
     * checkStatus.
     */
    private static final int CHECK_CURRENT_NETWORK = 0;
    private static final int CHECK_CURRENT_XUNZHI = 1;
    private static final int CHECK_CURRENT_API = 2;
    private static final int CHECK_CONFIG = 3;
    private static final int CHECK_PERMISSION_START = 100;
    private static final int CHECK_PERMISSION_COMPLETE = 101;

    /**
     * Pause in milliseconds between worker steps. Without the MIUI-only rows a full run sleeps 7
     * times (7 s) after the network probes, and with them 9 times (9 s).
     */
    private static final int SLEEP_TIME = 1000;
    /**
     * Counters that are changed only inside mHandler, so only the main thread writes them.
     * hasCheckedNum drives the progress, errorNum counts every failed item, and configErrorNum
     * counts only the failed config rows.
     */
    private int hasCheckedNum = 0;
    private int errorNum = 0;
    private int configErrorNum = 0;


    private TextView mTvStartCheck;
    private LinearLayout mLLCompleteSuccess;
    private LinearLayout mLLCompleteError;
    private TextView mTvErrorNumber;
    private TextView mTvPhone;
    private TextView mTvPhone_;
    private ExpandableLayout mNetworkExpand;
    private ExpandableLayout mConfigExpand;

    CheckAdapter mNetworkAdapter;
    CheckAdapter mConfigAdapter;
    private WaveView mWaveView;

    private ImageView mIvStatus;
    private TextView mTvCallTips;
    /**
     * Set when the network item fails. checkComplete uses it to choose which call-tip text to
     * show.
     */
    private boolean hasServerAbnormal=false;
    /**
     * Allowed addresses, filled once in onCreate by setupXunzhiIpList and setupServerIpList. The
     * worker thread reads them only after the user taps start.
     */
    private List<String> mXunZhiIpList=new ArrayList<>();
    private List<String> mServerIpList=new ArrayList<>();
    /**
     * Taken from the launching intent and true by default. When false, the config rows are hidden,
     * the worker skips every permission check and the progress total counts only the network list.
     */
    private Boolean needCheckConfig=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An intent that does not carry this extra leaves the default of true, so the config
        // checks run.
        needCheckConfig=getIntent().getBooleanExtra("needCheckConfig",true);
        mTvStartCheck=findViewById(R.id.activity_check_question_tv_check);
        mLLCompleteSuccess=findViewById(R.id.activity_check_question_ll_complete);
        mLLCompleteError=findViewById(R.id.activity_check_question_ll_error);
        mTvErrorNumber=findViewById(R.id.activity_check_question_tv_error_num);
        mTvPhone=findViewById(R.id.activity_check_question_tv_phone);
        mTvPhone_=findViewById(R.id.activity_check_question_tv_phone_);
        mNetworkExpand=findViewById(R.id.activity_check_question_network_expand);
        mConfigExpand=findViewById(R.id.activity_check_question_config_expand);
        mWaveView=findViewById(R.id.activity_check_question_wave_view);
        mIvStatus=findViewById(R.id.activity_check_question_iv_status);
        mTvCallTips=findViewById(R.id.activity_check_question_tv_call_tip);
        LinearListView listNetWork = findViewById(R.id.activity_check_question_list_network);
        LinearListView listconfig = findViewById(R.id.activity_check_question_list_config);
        // Both adapters are assigned inside the setAdapter calls, so they already exist when the
        // initial rows are added just below.
        listNetWork.setAdapter(mNetworkAdapter=new CheckAdapter());
        listconfig.setAdapter(mConfigAdapter=new CheckAdapter());
        mNetworkAdapter.addAll(getNetworkData());
        mConfigAdapter.addAll(getConfigData());
        mIvStatus.setImageResource(R.drawable.tools_vector);
        mTvStartCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAllCheck();
            }
        });
        // The header TextViews are looked up here, before any click can start a check, because the
        // handler and checkComplete write to them directly.
        tvGroupNetwork = mNetworkExpand.getHeaderLayout().findViewById(R.id.expand_view_check_header_name);
        tvGroupSubNetwork = mNetworkExpand.getHeaderLayout().findViewById(R.id.expand_view_check_header_sub_name);
        tvGroupNetwork.setText(WUtils.getString(R.string.tools_check_network_));
        tvGroupConfig = mConfigExpand.getHeaderLayout().findViewById(R.id.expand_view_check_header_name);
        tvGroupConfig.setText(WUtils.getString(R.string.tools_check_config));
        // Clicks on the network header are turned off. The config header keeps its default
        // behavior.
        mNetworkExpand.setCanClickHeader(false);
        if (needCheckConfig){
            mConfigExpand.setVisibility(View.VISIBLE);
        }else {
            mConfigExpand.setVisibility(View.GONE);
        }
        // Registers a GET runner for the check-update URL, keyed by that same complete URL, with
        // the shared event manager. It returns UpdateInfo objects.
        AndroidEventManager.getInstance().registerEventRunner(URLUtils.getCompleteUrl(URLUtils.CheckUpdate),
                new SimpleGetDetailRunner(URLUtils.getCompleteUrl(URLUtils.CheckUpdate),
                        UpdateInfo.class));
        mTvPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                call();
            }
        });
        mTvPhone_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                call();
            }
        });
        // The allowed-IP lists are only appended to, here, so each new activity instance starts
        // with one copy of each list.
        setupXunzhiIpList();
        setupServerIpList();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onInitAttribute(BaseAttribute ba) {
        super.onInitAttribute(ba);
        ba.mActivityLayoutId = R.layout.activity_check_question;
        ba.mTitleTextStringId = R.string.tools_check_question;
    }


    /**
     * Only forwards to the base class. The checks in this screen call runEvent synchronously on
     * the worker thread and do not rely on this callback.
     */
    @Override
    public void onEventRunEnd(Event evt) {
        super.onEventRunEnd(evt);
    }

    private TextView tvGroupNetwork;
    private TextView tvGroupConfig;
    private TextView tvGroupSubNetwork;

    /**
     * Gives the wave view the integer percentage from getProgress.
     */
    private void updateProgress() {
        mWaveView.setPercent(getProgress());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The wave view is resumed and paused only on API 19 and above. On older releases it gets
        // neither call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWaveView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWaveView.onPause();
        }
    }

    //拨号
    private void call() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_DIAL);
        // Opens the dialer with a fixed number already filled in and does not place the call. Both
        // phone TextViews use this.
        intent.setData(Uri.parse("tel:4000000000"));
        startActivity(intent);
    }

    /**
     * Runs on the main thread after CHECK_PERMISSION_COMPLETE. It turns the start button back on
     * as "check again" and shows either the error panel with errorNum or the success panel.
     */
    private void checkComplete() {
        WUtils.setViewEnable(mTvStartCheck, true);
        mTvStartCheck.setText(WUtils.getString(R.string.tools_check_again));
        if (errorNum > 0) {
            mLLCompleteError.setVisibility(View.VISIBLE);
            mLLCompleteSuccess.setVisibility(View.GONE);
            mTvErrorNumber.setText(WUtils.getString(R.string.tools_format_check_error, String.valueOf(errorNum)));
            mIvStatus.setImageResource(R.drawable.tools_error_outline);
        } else {
            mLLCompleteError.setVisibility(View.GONE);
            mLLCompleteSuccess.setVisibility(View.VISIBLE);
            mIvStatus.setImageResource(R.drawable.tools_done);
        }
        // The tip text depends only on whether the network item failed, not on the config
        // failures.
        mTvCallTips.setText(hasServerAbnormal?WUtils.getString(R.string.tools_check_tip_one_):WUtils.getString(R.string.tools_check_tip_one));
        // Only when a config row failed is the config header replaced with an HTML-formatted text
        // that includes the failure count. startAllCheck puts back the plain header title on the
        // next run.
        if (configErrorNum>0){
            String group = WUtils.getString(R.string.tools_check_config);
            String check_error = WUtils.getString(R.string.tools_format_check_error_,String.valueOf(configErrorNum));
            tvGroupConfig.setText(Html.fromHtml(WUtils.getString(R.string.tools_format_check_tip,group,check_error)));
        }
    }

    //开始全项检测
    private void startAllCheck() {
        // The rows are rebuilt from scratch so that results from the previous run are cleared. The
        // counters are not reset here; that happens when the handler receives
        // CHECK_PERMISSION_START.
        mNetworkAdapter.replaceAll(getNetworkData());
        mConfigAdapter.replaceAll(getConfigData());
        tvGroupConfig.setText(WUtils.getString(R.string.tools_check_config));
        mLLCompleteError.setVisibility(View.GONE);
        mLLCompleteSuccess.setVisibility(View.GONE);
        // All probes block (DNS, ping, socket, HTTP), so they run on a new background thread. The
        // thread touches the UI only by sending messages to mHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The reset message is sent first, so counters and header texts are cleared on the
                // main thread before any result message can arrive.
                Message msg2 = Message.obtain();
                msg2.what = CHECK_PERMISSION_START;
                mHandler.sendMessage(msg2);
                //检查网络
                StringBuilder bufferString = new StringBuilder();
                String currentNetworkName = formatNetworkState(CheckQuestionActivity.this);
                // A00 depends on matching the exact not-connected strings that formatNetworkState
                // returns. Changing those literals without changing this check would quietly stop
                // A00 from ever being reported.
                if("网络未连接".equals(currentNetworkName)||"当前没有网络".equals(currentNetworkName)){
                    bufferString.append("A00").append(",");
                }
                // A01 means the host name did not resolve. A02 means it resolved to an address
                // that is not in mXunZhiIpList.
                InetAddress address = NetworkUtils.getIpInetAddress(getXunZhiDomainUrl());
                if (address == null) {
                    bufferString.append("A01").append(",");
                } else {
                    String currentXunzhiIp = address.getHostAddress();
                    if (!mXunZhiIpList.contains(currentXunzhiIp)) {
                        bufferString.append("A02").append(",");
                    }
                }
                // A03 is a plain DNS check against a public host name, separate from the app's own
                // servers.
                boolean dnsSuccess=NetworkUtils.isAvailableByDns("www.baidu.com");
                if (!dnsSuccess){
                    bufferString.append("A03").append(",");
                }
                // Ping and the port-80 probe both use the address from getXunZhiIp, not the one
                // just resolved, so a system property can redirect them.
                boolean pingSuccess = NetworkUtils.isAvailableByPing(getXunZhiIp());
                if (!pingSuccess) {
                    bufferString.append("A04").append(",");
                }
                boolean portSuccess = NetworkUtils.isPortOpen(getXunZhiIp(), 80);
                if (!portSuccess) {
                    bufferString.append("A05").append(",");
                }
                // Runs the server-lookup event synchronously with the saved company name and
                // false. If it fails, A06 is reported and every server-side probe below is
                // skipped.
                String companyName = WQSharedPreferenceDefine.getStringValue("com_name", "");
                Event responseEvent = AndroidEventManager.getInstance().runEvent("/special/getapi", new Object[]{companyName, false});
                if (!responseEvent.isSuccess()) {
                    bufferString.append("A06").append(",");
                } else {
                    ServerInfo info = responseEvent.findReturnParam(ServerInfo.class);
                    // getDomainNameUrl returns an empty string for a null URL. Resolving that
                    // empty name is expected to give null, which leads to A10.
                    String serverAddressString = getDomainNameUrl(info.url);
                    InetAddress serverAddress = NetworkUtils.getIpInetAddress(serverAddressString);
                    if (serverAddress != null) {
                        // The resolved server address passes if the returned url_ip is the
                        // loopback literal, if it equals the resolved address, or if url_ip is
                        // empty and the address is in mServerIpList. Anything else is reported as
                        // A09, and no further server probes run.
                        if ("127.0.0.1".equals(info.url_ip) || serverAddress.getHostAddress().equals(info.url_ip) || (TextUtils.isEmpty(info.url_ip) && mServerIpList.contains(serverAddress.getHostAddress()))) {
                            if (!NetworkUtils.isAvailableByPing(serverAddress.getHostAddress())) {
                                bufferString.append("A07").append(",");
                            }
                            // The port starts at 80, becomes 443 for an https URL, and becomes 81
                            // if the text "81" appears anywhere in the URL. The last rule wins, so
                            // an https URL containing "81" is probed on port 81.
                            int port = 80;
                            if (info.url.startsWith("https")) {
                                port = 443;
                            }
                            if (info.url.contains("81")) {
                                port = 81;
                            }
                            if (!NetworkUtils.isPortOpen(serverAddress.getHostAddress(), port)) {
                                bufferString.append("A08").append(",");
                            }
                            // A runner is registered under the server URL itself and then run
                            // synchronously with no parameters. A missing Object result is
                            // reported as A11.
                            AndroidEventManager.getInstance().registerEventRunner(info.url, new SimpleGetDetailRunner(info.url,
                                    Object.class));
                            Event serverResponseEvent = AndroidEventManager.getInstance().runEvent(info.url, new Object[0]);
                            Object apiResponseObject = serverResponseEvent.findReturnParam(Object.class);
                            if (apiResponseObject == null) {
                                bufferString.append("A11").append(",");
                            }
                        } else {//解析的IP与返回里的IP不同
                            bufferString.append("A09").append(",");
                        }
                    } else {
                        bufferString.append("A10").append(",");
                    }
                }

                // The single network result is sent with what set to CHECK_CURRENT_NETWORK. arg2
                // is 1 for failure, with the code list as text, or 0 for success, with the success
                // string as text.
                Message msg = Message.obtain();
                msg.arg1 = CHECK_CURRENT_API;
                msg.what = CHECK_CURRENT_NETWORK;
                if (bufferString.length() > 0) {
                    msg.arg2 = 1;//未通过
                    // Cuts off the final comma. This is safe because the builder is only non-empty
                    // after at least one "code," pair has been added.
                    msg.obj = bufferString.substring(0, bufferString.length() - 1);
                } else {
                    msg.arg2 = 0;
                    msg.obj = WUtils.getString(R.string.tools_network_connect_success);
                }
                mHandler.sendMessage(msg);
                try {
                    // An interruption is logged and otherwise ignored, so the run goes on to the
                    // next step.
                    Thread.sleep(SLEEP_TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Without config checks, the complete message is sent right away. The handler then
                // sets hasCheckedNum to the network count, so progress reaches 100.
                if(!needCheckConfig){
                    Message msg4 = Message.obtain();
                    msg4.what = CHECK_PERMISSION_COMPLETE;
                    mHandler.sendMessage(msg4);
                }else{
                    // The iterator walks the rows that startAllCheck put in with replaceAll. Each
                    // next() below must match the order of getConfigData: storage, camera, audio,
                    // overlay window, then the two rows used only when RomUtil.isMiui() is true,
                    // then GPS. The two RomUtil.isMiui() checks must agree, or next() runs past
                    // the end.
                    Iterator<CheckData> configIterator = mConfigAdapter.getAllItem().iterator();
                    try {
                        Thread.sleep(SLEEP_TIME);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    boolean readAndWritePermission = PermissionManager.getInstance().checkPermissions(CheckQuestionActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    // Storage passes only if both read and write external-storage permissions are
                    // granted.
                    mHandler.sendMessage(getPermissionMessage(readAndWritePermission, configIterator.next()));

                    try {
                        Thread.sleep(SLEEP_TIME);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    boolean cameraPermission = PermissionManager.getInstance().checkPermissions(CheckQuestionActivity.this, Manifest.permission.CAMERA);
                    mHandler.sendMessage(getPermissionMessage(cameraPermission, configIterator.next()));

                    // The camera and audio steps are separated by two back-to-back pauses, so
                    // audio is reported two seconds after camera.
                    try {
                        Thread.sleep(SLEEP_TIME);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    try {
                        Thread.sleep(SLEEP_TIME);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    boolean audioPermission = PermissionManager.getInstance().checkPermissions(CheckQuestionActivity.this, Manifest.permission.RECORD_AUDIO);
                    mHandler.sendMessage(getPermissionMessage(audioPermission, configIterator.next()));


                    try {
                        Thread.sleep(SLEEP_TIME);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The overlay-window row is decided by WUtils.isWindowEnable. The next two
                    // steps run only under the same RomUtil.isMiui() condition that added their
                    // rows in getConfigData.
                    mHandler.sendMessage(getPermissionMessage(WUtils.isWindowEnable(CheckQuestionActivity.this), configIterator.next()));
                    if (RomUtil.isMiui()) {
                        try {
                            Thread.sleep(SLEEP_TIME);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        mHandler.sendMessage(getPermissionMessage(canBackgroundStart(CheckQuestionActivity.this), configIterator.next()));

                        try {
                            Thread.sleep(SLEEP_TIME);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        mHandler.sendMessage(getPermissionMessage(canShowLockView(CheckQuestionActivity.this), configIterator.next()));
                    }
                    try {
                        Thread.sleep(SLEEP_TIME);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // GPS is the last row. It passes when SystemUtils.isGPSEnable reports the
                    // provider is enabled, not on a permission grant.
                    mHandler.sendMessage(getPermissionMessage(SystemUtils.isGPSEnable(CheckQuestionActivity.this), configIterator.next()));
                    // The complete message is sent right after the GPS result. Both are queued on
                    // the same handler in order, so the GPS row is updated before checkComplete
                    // runs.
                    Message msg4 = Message.obtain();
                    msg4.what = CHECK_PERMISSION_COMPLETE;
                    mHandler.sendMessage(msg4);
                }
            }
        }).start();
    }


    //handler处理检测结果的回调
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Handles four cases: the network result, the reset at start, completion, and, in the
            // final branch, every config result, which carries what set to CHECK_CONFIG. The
            // handler was created on the activity's construction thread without a looper argument,
            // so these updates run on the main thread.
            if (msg.what == CHECK_CURRENT_NETWORK) {
                hasCheckedNum++;
                if (msg.arg2 == 1) {
                    errorNum++;
                    hasServerAbnormal=true;
                }
                updateProgress();
                // msg.what is 0 here, so it doubles as the index of the only network row. If
                // getNetworkData ever puts a different row first, this would update the wrong one.
                CheckData networkData = (CheckData) mNetworkAdapter.getItem(msg.what);
                if (networkData != null) {
                    networkData.checkShowResultStr = (String) msg.obj;
                    // checkStatus is set from arg1 (always CHECK_CURRENT_API, stored as "2"), and
                    // checkResult is "0" for pass or "1" for fail, as the adapter reads them.
                    networkData.checkStatus = String.valueOf(msg.arg1);
                    networkData.checkResult = String.valueOf(msg.arg2);
                    mNetworkAdapter.notifyDataSetChanged();
                    // The network header shows either success, or failure with its icon plus a
                    // visible sub-line listing the error codes.
                    if (msg.arg2 == 0) {
                        tvGroupNetwork.setText(WUtils.getString(R.string.tools_network_connect_success));
                        tvGroupNetwork.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tools_check_complete, 0, 0, 0);
                        tvGroupSubNetwork.setVisibility(View.GONE);
                        tvGroupSubNetwork.setText("");
                    } else {
                        tvGroupNetwork.setText(WUtils.getString(R.string.tools_network_connect_fail));
                        tvGroupNetwork.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tools_check_error, 0, 0, 0);
                        tvGroupSubNetwork.setVisibility(View.VISIBLE);
                        tvGroupSubNetwork.setText(WUtils.getString(R.string.tools_format_network_connect_fail_tips,(String) msg.obj));
                    }
                }
            } else if (msg.what == CHECK_PERMISSION_START) {
                // Clears all run state before any result is counted, hides the status icon, and
                // disables the start button so that a second run cannot begin while one is in
                // progress.
                hasServerAbnormal=false;
                mWaveView.setHiddenPercent(false);
                hasCheckedNum = 0;
                errorNum = 0;
                configErrorNum=0;
                mIvStatus.setVisibility(View.INVISIBLE);
                WUtils.setViewEnable(mTvStartCheck, false);
                mTvStartCheck.setText(WUtils.getString(R.string.tools_checking));
                tvGroupNetwork.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                tvGroupNetwork.setText(WUtils.getString(R.string.tools_check_network_));
                tvGroupSubNetwork.setVisibility(View.GONE);
                tvGroupSubNetwork.setText("");
            } else if(msg.what == CHECK_PERMISSION_COMPLETE){
                mWaveView.setHiddenPercent(true);
                mIvStatus.setVisibility(View.VISIBLE);
                if (needCheckConfig){
                    // Forces the count to the full total so the final progress is exactly 100,
                    // whatever was counted along the way.
                    hasCheckedNum = mConfigAdapter.getCount()+mNetworkAdapter.getCount();
                }else{
                    hasCheckedNum=mNetworkAdapter.getCount();
                }
                updateProgress();
                checkComplete();
            }else {
                // Each config message adds one to the checked count. A failure adds one to both
                // errorNum and configErrorNum. For example, a failing camera row and a failing GPS
                // row leave both counts at 2, if the network passed.
                hasCheckedNum++;
                if (msg.arg2 == 1) {
                    errorNum++;
                    configErrorNum++;
                }
                updateProgress();
                // Config messages always carry a MessageObj from getPermissionMessage. On a
                // failure its str is null, so the row's result text is cleared.
                MessageObj messageObj = (MessageObj) msg.obj;
                CheckData configData = messageObj.data;
                if (configData != null) {
                    configData.checkShowResultStr = messageObj.str;
                    configData.checkStatus = String.valueOf(msg.arg1);
                    configData.checkResult = String.valueOf(msg.arg2);
                    mConfigAdapter.notifyDataSetChanged();
                }
            }
            // Returning false lets the Handler go on to its own handleMessage, which this
            // anonymous Handler does not override.
            return false;
        }
    });

    /**
     * Pairs a config row with the text to show for it, so one Message can carry both in obj.
     */
    public static class MessageObj {
        public String str;
        public CheckData data;
    }

    /**
     * Builds a config result message: what is CHECK_CONFIG, arg1 is CHECK_CURRENT_API, and arg2 is
     * 0 when the check passed or 1 when it failed. Only a passing check gets the "has been set"
     * text.
     */
    private Message getPermissionMessage(boolean permission, CheckData configData) {
        Message msg = Message.obtain();
        msg.arg1 = CHECK_CURRENT_API;
        msg.what = CHECK_CONFIG;
        MessageObj messageObj = new MessageObj();
        messageObj.data = configData;
        if (permission) {
            msg.arg2 = 0;
            messageObj.str = WUtils.getString(R.string.tools_permission_has_been_set);
        } else {
            msg.arg2 = 1;
        }
        msg.obj = messageObj;
        return msg;
    }

    /**
     * Percentage of items finished over the total rows shown. With config rows and no
     * RomUtil.isMiui() rows the total is 1 + 5 = 6, so after the network result progress is
     * (int)(1/6 × 100) = 16. The network list always has one row, so the divisor is never zero.
     */
    private int getProgress() {
        float progress = 0;
        if (needCheckConfig){
            progress = ((float) hasCheckedNum) / (mConfigAdapter.getCount()+mNetworkAdapter.getCount());
        }else {
            progress = ((float) hasCheckedNum) /(mNetworkAdapter.getCount());
        }
        // The cast drops the fraction rather than rounding. For example, 5 of 7 gives 71.
        return (int) (progress * 100);
    }

    /***
     *组装检测列表
     */
    public List<CheckData> getNetworkData() {
        // Builds the single network row. Its position 0 is what the handler relies on when it
        // looks the row up by msg.what.
        List<CheckData> checkDataList = new ArrayList<>();
        CheckData pjsipData = new CheckData();
        pjsipData.checkName = WUtils.getString(R.string.tools_check_network);
        pjsipData.checkType = "0";
        pjsipData.checkStatus = "0";
        checkDataList.add(pjsipData);
        return checkDataList;
    }

    /**
     * Builds the config rows in the order the worker thread checks them: four fixed rows, two more
     * when RomUtil.isMiui() is true, and GPS last. That gives 5 or 7 rows. Each starts with type
     * "1" and status "0".
     */
    public static List<CheckData> getConfigData() {
        List<CheckData> checkDataList = new ArrayList<>();
        CheckData permisionData0 = new CheckData();
        permisionData0.checkName = WUtils.getString(R.string.tools_check_storage_permission);
        permisionData0.checkDescribe = WUtils.getString(R.string.tools_check_storage_permission_tips);
        permisionData0.checkType = "1";
        permisionData0.checkStatus = "0";
        checkDataList.add(permisionData0);

        CheckData permisionData1 = new CheckData();
        permisionData1.checkName = WUtils.getString(R.string.tools_check_camera_permission);
        permisionData1.checkDescribe = WUtils.getString(R.string.tools_check_camera_permission_tips);
        permisionData1.checkType = "1";
        permisionData1.checkStatus = "0";
        checkDataList.add(permisionData1);

        CheckData permisionData10 = new CheckData();
        permisionData10.checkName = WUtils.getString(R.string.tools_check_record_permission);
        permisionData10.checkDescribe = WUtils.getString(R.string.tools_check_record_permission_tips);
        permisionData10.checkType = "1";
        permisionData10.checkStatus = "0";
        checkDataList.add(permisionData10);

        CheckData permisionData9 = new CheckData();
        permisionData9.checkName = WUtils.getString(R.string.tools_check_dialog_permission);
        permisionData9.checkDescribe = WUtils.getString(R.string.tools_check_dialog_permission_tips);
        permisionData9.checkType = "1";
        permisionData9.checkStatus = "0";
        checkDataList.add(permisionData9);
        // This condition must agree with the RomUtil.isMiui() branch in startAllCheck, because
        // both decide how many rows exist and how many results are sent.
        if (RomUtil.isMiui()) {
            CheckData permisionData2 = new CheckData();
            permisionData2.checkName = WUtils.getString(R.string.tools_check_background_dialog_permission);
            permisionData2.checkDescribe = WUtils.getString(R.string.tools_check_background_dialog_permission_tips);
            permisionData2.checkType = "1";
            permisionData2.checkStatus = "0";
            checkDataList.add(permisionData2);

            CheckData sessionData10 = new CheckData();
            sessionData10.checkName = WUtils.getString(R.string.tools_check_lock_permission);
            sessionData10.checkDescribe = WUtils.getString(R.string.tools_check_lock_permission_tips);
            sessionData10.checkType = "1";
            sessionData10.checkStatus = "0";
            checkDataList.add(sessionData10);


        }

        // The GPS row must stay last, because the worker sends its result after all the others.
        CheckData locationPermissionData = new CheckData();
        locationPermissionData.checkName = WUtils.getString(R.string.tools_check_gps_permission);
        locationPermissionData.checkDescribe = WUtils.getString(R.string.tools_check_gps_permission_tips);
        locationPermissionData.checkType = "1";
        locationPermissionData.checkStatus = "0";
        checkDataList.add(locationPermissionData);

        return checkDataList;
    }

    /**
     * Calls the hidden AppOpsManager.checkOpNoThrow through reflection, with a numeric op code,
     * this process's uid and the package name. It passes only when the call returns MODE_ALLOWED.
     */
    private boolean canBackgroundStart(Context context) {
        AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        try {
            int op = 10021;
            Method method = ops.getClass().getMethod("checkOpNoThrow", new Class[]{int.class, int.class, String.class});
            Integer result = (Integer) method.invoke(ops, op, Process.myUid(), context.getPackageName());
            // Unboxing the Integer result assumes a non-null return. Any reflection or unboxing
            // exception falls through to the catch and returns false.
            return result == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /***
     * 网络连接状态
     */
    public static String formatNetworkState(Context context) {
        // Starts from the no-network string, which is returned unchanged when there is no
        // ConnectivityManager or no available active network.
        String status="当前没有网络";
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager==null){
            return status;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Wi-Fi that is connected or connecting wins even when the active network is mobile.
        if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {
            NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiInfo != null) {
                NetworkInfo.State state = wifiInfo.getState();
                if (state != null) {
                    if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                        status="当前网络wifi";
                        return status;
                    }
                }
            }
            // Mobile info with a non-null state always returns from inside this block. The
            // not-connected string further down is reached only when the mobile info or its state
            // is null.
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo != null) {
                NetworkInfo.State state = networkInfo.getState();
                String strSubTypeName = networkInfo.getSubtypeName();
                if (state != null) {
                    if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                        // The generation label comes from the active network's subtype.
                        // strSubTypeName, from the mobile NetworkInfo, is used only in the default
                        // branch.
                        int networkType = activeNetworkInfo.getSubtype();
                        switch (networkType) {
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                                status="联通2G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                                status="移动2G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                                status="3G网络";
                                break;
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                                status="电信2G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                status="电信3G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                            case TelephonyManager.NETWORK_TYPE_IDEN:
                                status="2G网络";
                                break;
                            case TelephonyManager.NETWORK_TYPE_LTE:
                                status="4G网络";
                                break;
                            case TelephonyManager.NETWORK_TYPE_NR:
                                status="5G网络";
                                break;
                            // Unknown subtypes are sorted by subtype name. Three third-generation
                            // names get one label and everything else gets the generic mobile
                            // label.
                            default:
                                if (strSubTypeName.equalsIgnoreCase("TD-SCDMA")
                                        || strSubTypeName.equalsIgnoreCase("WCDMA")
                                        || strSubTypeName.equalsIgnoreCase("CDMA2000")) {
                                    status="3G网络2";
                                }else{
                                    status="移动网络";
                                }
                                break;
                        }
                    }else{
                        status="网络未连接";
                    }
                    return status;
                }
            }
            // Reached when the active network is available but neither Wi-Fi nor a readable mobile
            // state is found.
            status="网络未连接";
        }
        return status;
    }


    /**
     * Below API 23 this always returns true. On newer releases it is true only when the power
     * manager exists and reports the package as exempt, and each outcome is written to the
     * "locate" file log.
     */
    private boolean isIgnoringBatteryOptimizations() {
        boolean isIgnoring = false;
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
                FileLogger.getInstance("locate").log("问题检测：未关闭电池优化");
            } else {
                if (powerManager != null) {
                    isIgnoring = true;
                    FileLogger.getInstance("locate").log("问题检测：已关闭电池优化");
                } else {
                    FileLogger.getInstance("locate").log("问题检测：无法判断电池优化");
                }
            }
        } else {
            isIgnoring = true;
        }
        return isIgnoring;
    }


    /**
     * False when the device has no Bluetooth adapter, otherwise the adapter's enabled state.
     */
    private boolean isBluetoothOpen() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null)
            return false;
        else
            return bluetoothAdapter.isEnabled();
    }


    //获取锁屏显示的权限
    public static boolean canShowLockView(Context context) {
        // Below API 19 appOpsManager stays null. The reflective call then throws, the catch
        // handles it, and the method returns false.
        AppOpsManager appOpsManager = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        }
        try {
            int OP_SHOW_WHEN_LOCKED = 10020;
            // Uses the same reflective checkOpNoThrow call as canBackgroundStart, with a different
            // numeric op code. It passes only on MODE_ALLOWED, and any exception gives false.
            Method method = appOpsManager.getClass().getMethod("checkOpNoThrow", new Class[]{int.class, int.class, String.class});
            Integer result = (Integer) method.invoke(appOpsManager, OP_SHOW_WHEN_LOCKED, Process.myUid(), context.getPackageName());
            return result == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Picks the signaling host by testing the complete base URL from URLUtils against known host
     * names in order, returning the first one that matches. If none match, it falls back to the
     * first host. getXunZhiIp uses the same order.
     */
    private String getXunZhiDomainUrl() {

        String xunZhiApi = URLUtils.getCompleteUrl("");
        if (xunZhiApi.contains("sip.vendor.example")) {
            return "sip.vendor.example";
        } else if (xunZhiApi.contains("test.vendor.example")) {
            return "test.vendor.example";
        } else if (xunZhiApi.contains("demo.vendor.example")) {
            return "demo.vendor.example";
        } else if (xunZhiApi.contains("dev.vendor.example")) {
            return "dev.vendor.example";
        } else if (xunZhiApi.contains("regionsip.vendor.example")) {
            return "regionsip.vendor.example";
        } else if (xunZhiApi.contains("stage.vendor.example")) {
            return "stage.vendor.example";
        }

        return "sip.vendor.example";
    }

    /**
     * Checks known API host names first and returns the first match. Otherwise it returns the text
     * between the first "//" and the next "/", or the whole remainder if there is no further
     * slash. Without "//" the result is an empty string.
     */
    private String getDomainNameUrl(String url){
        if (url == null) {
            return "";
        }
        if (url.contains("api.vendor.example")) {
            return "api.vendor.example";
        } else if (url.contains("api3.vendor.example")) {
            return "api3.vendor.example";
        } else if (url.contains("api5.vendor.example")) {
            return "api5.vendor.example";
        } else if (url.contains("api8.vendor.example")) {
            return "api8.vendor.example";
        } else if (url.contains("api7.vendor.example")) {
            return "api7.vendor.example";
        } else if (url.contains("cms9.vendor.example")) {
            return "cms9.vendor.example";
        } else if (url.contains("regionapi.vendor.example")) {
            return "regionapi.vendor.example";
        }else if(url.contains("gateway.partner.example")){
            return "gateway.partner.example";
        }
        else if (url.contains("//")) {
            // split keeps only element 1, so the scheme is dropped and any later "//" in the path
            // is left out.
            String temp = url.split("//")[1];
            if (temp.contains("/")) {
                return temp.substring(0, temp.indexOf("/"));
            }
            return temp;
        } else {
            return "";
        }
    }

    /**
     * Gives the address that the ping and port-80 probes use. A set system property overrides the
     * host-based choice below.
     */
    private String getXunZhiIp() {
        // the setting waiqing.sipip names the address instead (runs and tests: this machine)
        String ip = System.getProperty("waiqing.sipip");
        if (ip != null) {
            return ip;
        }
        // Tests the base URL against the same host names, in the same order, as
        // getXunZhiDomainUrl, so the ping target stays consistent with the name that was resolved.
        // Some different hosts map to the same address.
        String xunZhiApi = URLUtils.getCompleteUrl("");
        if (xunZhiApi.contains("sip.vendor.example")) {
            return "203.0.113.1";
        } else if (xunZhiApi.contains("test.vendor.example")) {
            return "203.0.113.2";
        } else if (xunZhiApi.contains("demo.vendor.example")) {
            return "203.0.113.3";
        } else if (xunZhiApi.contains("dev.vendor.example")) {
            return "203.0.113.2";
        } else if (xunZhiApi.contains("regionsip.vendor.example")) {
            return "203.0.113.4";
        } else if (xunZhiApi.contains("stage.vendor.example")) {
            return "203.0.113.2";
        }

        return "203.0.113.1";
    }

    /**
     * The addresses that the resolved signaling host may point to. If it resolves to any other
     * address, A02 is reported.
     */
    private void setupXunzhiIpList() {
        mXunZhiIpList.add("203.0.113.5");
        mXunZhiIpList.add("203.0.113.2");
        mXunZhiIpList.add("203.0.113.3");
        mXunZhiIpList.add("203.0.113.4");
        mXunZhiIpList.add("203.0.113.1");
    }


    /**
     * Accepted server addresses, used only when the lookup result has an empty url_ip and the
     * resolved server address must be found in this list.
     */
    private void setupServerIpList() {
        mServerIpList.add("203.0.113.6");
        mServerIpList.add("203.0.113.7");
        mServerIpList.add("203.0.113.8");
        mServerIpList.add("203.0.113.9");
        mServerIpList.add("203.0.113.10");
        mServerIpList.add("203.0.113.5");
        mServerIpList.add("203.0.113.2");
        mServerIpList.add("203.0.113.3");
    }


    //判断是否关闭系统省电模式
    private boolean isCloseSavePower() {
        // True when the system is not in power-save mode, as reported by PowerManagerUtils.
        return !PowerManagerUtils.isPowerSaveMode(this);
    }

    /**
     * Reads the op number from a public AppOpsManager field found by reflection, then calls
     * checkOpNoThrow with it for this uid and package. Any failure, including a missing field, is
     * silently turned into false.
     */
    public boolean isAllowAutoStart(Context context, String PkgName) {
        AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        try {
            Field opField = AppOpsManager.class.getField("OP_BACKGROUND_START_ACTIVITY");
            opField.setAccessible(true);
            int OP_BACKGROUND_START_ACTIVITY = (int) opField.get(ops);
            Method method = ops.getClass().getMethod("checkOpNoThrow", new Class[]{int.class, int.class, String.class});
            int result = (int) method.invoke(ops, OP_BACKGROUND_START_ACTIVITY, Process.myUid(), context.getPackageName());
            return result == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {}
        return false;
    }

    /**
     * Returns the application label from its string resource id. If the label has no resource id
     * (labelRes 0) or the lookup fails, the exception is logged and null is returned.
     */
    public String getAppName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Always returns an empty string.
     */
    private String getServerIp(){
        return "";
    }
}
