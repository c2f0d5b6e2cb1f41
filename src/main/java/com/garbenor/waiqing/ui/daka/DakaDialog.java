/*
 * Runs the punch submission dialog. It shows a live clock, the punch status, the current address,
 * a photo list and an explanation field, and decides whether the OK button is enabled. A handler
 * tick every 500 ms works out the time status from the punch's time ranges and the location status
 * from the configured sites, then updates the status text, whether photos are required, and the OK
 * state. On OK, the dialog collects local file paths from the activity's plugins and either
 * uploads them, with the upload-finish callback calling doSubmit, or submits straight away.
 * doSubmit builds the request map and pushes it to FillActivity. The context must be a
 * FillActivity, and setListAdapter must be called before onCreate.
 */
package com.garbenor.waiqing.ui.daka;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.core.FileLogger;
import com.garbenor.core.XApplication;
import com.garbenor.daka.DakaClassPunch;
import com.garbenor.daka.DakaInfo;
import com.garbenor.daka.DakaPunchStatus;
import com.garbenor.map.MapUtils;
import com.garbenor.map.XLatLng;
import com.garbenor.map.XLocation;
import com.garbenor.map.XLocationManager;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.R;
import com.garbenor.waiqing.UploadFileHandler;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.XUploadFileActivityPlugin;
import com.garbenor.waiqing.ui.a.dialog.BaseDialog;
import com.garbenor.waiqing.ui.a.fieldsitem.UploadFileSubmitIntercepter;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing.view.AdjustHeightListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class DakaDialog extends BaseDialog {
    /**
     * Created on the constructing thread's looper. Both the clock tick and the auto-close runnable
     * are posted here, and onStop removes both.
     */
    private final Handler mHandler = new Handler();
    private Context mContext;
    /**
     * Time status for the current second, or null when no time range contains it. It is recomputed
     * on every tick and read by the OK-button and explanation rules.
     */
    private DakaPunchStatus punchStatusWithTime;
    private XLocation currentLocation;
    private XLocationManager.OnGetLocationListener onGetLocationListener;
    private TextView tvPunchStatus;
    private TextView tvLocationStatus;
    private TextView tvAddress;
    private TextView tvDesc;
    private View pbAddressIndicator;
    private ImageView ivAddressRefresh;
    private FillActivity mActivity;
    private ListAdapter listAdapter;
    private TextView tvDate;
    private DakaInfo dakaInfo;
    private DakaClassPunch punch;
    private EditText etExplain;
    private TextView btnOK;
    private ImageView ivClose;
    /**
     * When true, the address gets a wifi tip suffix and doSubmit also sends is_wifi_clockin plus
     * the coordinates and address.
     */
    private boolean beaconMode = false;
    private boolean needCleanPhoto = true;
    /**
     * Time in millis when the photo timer last started. 0 means no photo has been counted yet, so
     * both the auto-close runnable and the timeout check in doSubmit do nothing.
     */
    private long lastPhotoTime = 0;
    private boolean isAutoCloseEnabled = false;
    /**
     * Minutes allowed between taking a photo and submitting. It stays 1 unless a presence submit
     * limit is configured.
     */
    private int minute = 1;
    
    /**
     * Posted minute*60000 ms after a photo. It checks the elapsed time again before closing.
     * Example: minute=2, photo at T, run at T+120000 gives 120000 >= 120000, so the dialog is
     * dismissed and the timeout message is shown.
     */
    private final Runnable autoCloseRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAutoCloseEnabled && lastPhotoTime != 0) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastPhotoTime >= minute * 60000L) {
                    DakaDialog.this.dismiss();
                    mActivity.showYesNoDialog(R.string.ok, 0, R.string.daka_timeout_message, null);
                }
            }
        }
    };

    public DakaDialog(Context context) {
        super(context);
    }

    /**
     * Only the first presence submit limit entry is read, and its switch must equal "on" to enable
     * auto-close. A null or empty list leaves auto-close off with 1 minute. daka must not be null.
     */
    public DakaDialog(Context context, XLocation xLocation,DakaInfo daka,DakaClassPunch punch) {
        this(context);
        this.mContext = context;
        this.currentLocation = xLocation;
        this.dakaInfo = daka;
        this.punch=punch;
      if (daka.getPresenceSubmitLimit()!=null&&!daka.getPresenceSubmitLimit().isEmpty()){
        isAutoCloseEnabled = "on".equals(daka.getPresenceSubmitLimit().get(0).getSwitchX());
        minute = daka.getPresenceSubmitLimit().get(0).getMinute();
      }
    }

    public void setNeedCleanPhoto(boolean needCleanPhoto) {
        this.needCleanPhoto = needCleanPhoto;
    }

    public void setListAdapter(ListAdapter listAdapter) {
        this.listAdapter = listAdapter;
    }
    
	/**
	 * Uses the same parsing as the constructor. A null or empty limit list keeps the previous
	 * isAutoCloseEnabled and minute values; it does not reset them.
	 */
	public void setDakaInfo(DakaInfo dakaInfo) {
		this.dakaInfo = dakaInfo;
	      if (dakaInfo.getPresenceSubmitLimit()!=null&&!dakaInfo.getPresenceSubmitLimit().isEmpty()){
		        isAutoCloseEnabled = "on".equals(dakaInfo.getPresenceSubmitLimit().get(0).getSwitchX());
		        minute = dakaInfo.getPresenceSubmitLimit().get(0).getMinute();
		      }
	}
    
    /**
     * Does nothing when no listener is set. Otherwise it requests a fix with a 20000 ms timeout
     * under the activity's scene name. The result goes to the listener; this method does not touch
     * any views.
     */
    private void requestLocation() {
        FileLogger.getInstance("locate_view").log("dakadialog requestLocation ："+onGetLocationListener);
        if (onGetLocationListener != null) {
            XLocationManager.requestGetLocation(onGetLocationListener,
                    new XLocationManager.LocateParamBuilder().setAutoClear(true).setAutoClearFirstLocation(false).setTimeOut(20000),mActivity.getSceneName());
        }
    }

    public void onBeaconChanged(boolean beaconed) {
        this.beaconMode = beaconed;
    }
    
    /**
     * Hides the spinner in both branches. On null, the text is cleared but the visibility is left
     * alone, so after a refresh click the address can stay INVISIBLE. The new location feeds the
     * location check on the next tick.
     */
    public void onLocationUpdated(XLocation xLocation) {
        pbAddressIndicator.setVisibility(View.GONE);
        this.currentLocation = xLocation;
        if (currentLocation != null) {
            tvAddress.setVisibility(View.VISIBLE);
            tvAddress.setText(WUtils.getLocationDescCheckMock(xLocation) + (beaconMode ? "(" + mContext.getString(R.string.daka_wifi_tips) + ")" : ""));
        } else {
            tvAddress.setText(null);
        }
    }

    public void setOnGetLocationListener(XLocationManager.OnGetLocationListener onGetLocationListener) {
        this.onGetLocationListener = onGetLocationListener;
    }

    public void setBeaconMode(boolean beaconMode) {
        this.beaconMode = beaconMode;
    }

    /**
     * Passes photoChanged=true, so each new photo restarts the auto-close timer even if one is
     * already pending.
     */
    public void onPhotoChanged() {
        updateBtnOKStatus(true);
    }

    /**
     * Called on every explanation edit and once from onCreate. It starts the timer only if none
     * has started yet (lastPhotoTime == 0).
     */
    public void updateBtnOKStatus() {
        updateBtnOKStatus(false);
    }

    /**
     * Works out OK enablement in stages. updateExplanationFieldStatus then recomputes it from
     * scratch and adds the explanation rule, so its outcome is the final state. Example:
     * locationErrorCanClick true, location outside all sites, photos optional gives a disabled
     * button.
     */
    private void updateBtnOKStatus(boolean photoChanged) {
        boolean locationError = validatePunchStatusLocationException();
        // Looks up the photo item with id "pics". listAdapter must be a SectionAdapter.
        InfoItemAdapter.InfoItem it = InfoItemAdapter.findInfoItemById(((SectionAdapter) listAdapter), "pics");
        if (it != null) {
            int count = ((FillActivity) mContext).getPhotoCount();
            // The timer starts only when at least one photo exists. Example: with minute=1, a
            // photo at 10:00:00 schedules the runnable for 10:01:00, and an earlier pending run is
            // removed first.
            if (count > 0 && isAutoCloseEnabled && (photoChanged || lastPhotoTime == 0)){
                lastPhotoTime = System.currentTimeMillis();
                mHandler.removeCallbacks(autoCloseRunnable);
                mHandler.postDelayed(autoCloseRunnable, minute * 60000L);
            }
            // 对位置错误的处理
            if (dakaInfo.locationErrorCanClick) {
                // 位置错误时不可提交，同时考虑照片必填情况
                WUtils.setViewEnable(btnOK, !locationError && (!it.isMustFit() || count > 0));
            }else {
                // 只考虑照片必填情况
                WUtils.setViewEnable(btnOK, !it.isMustFit() || count > 0);
            }
            // 对时间错误的处理
            if (btnOK.isEnabled() && dakaInfo.timeErrorCanClick) {
                // 时间错误时且不可提交,直接设为不可用
                boolean timeError = punchStatusWithTime == DakaPunchStatus.TIME_ERROR;
                WUtils.setViewEnable(btnOK, !timeError);
            }
        }
        // 更新说明字段状态
        updateExplanationFieldStatus(locationError, punchStatusWithTime, it);
    }
    // 特殊字段管理（说明字段）
    private void updateExplanationFieldStatus(boolean locationError,DakaPunchStatus timeError, InfoItemAdapter.InfoItem it) {
        // 对位置错误的处理
        if (dakaInfo.locationErrorCanClick) {
            if (it != null) {
                // 位置错误时不可提交，同时考虑照片必填情况
                int count = ((FillActivity) mContext).getPhotoCount();
                WUtils.setViewEnable(btnOK, !locationError && (!it.isMustFit() || count > 0));
            }else{
                // With no photo item, only the location rule can block submission.
                WUtils.setViewEnable(btnOK, !locationError);
            }
        }else {
            if (it != null) {
                // 只考虑照片必填情况
                int count = ((FillActivity) mContext).getPhotoCount();
                WUtils.setViewEnable(btnOK, !it.isMustFit() || count > 0);
            }else{
                // 没有照片字段时可提交
                WUtils.setViewEnable(btnOK, true);
            }
        }
        // 对时间错误的处理
        if (btnOK.isEnabled() && dakaInfo.timeErrorCanClick) {
            // 时间错误时且不可提交,直接设为不可用
            boolean timeerror = timeError == DakaPunchStatus.TIME_ERROR;
            WUtils.setViewEnable(btnOK, !timeerror);
        }
        // 说明字段
        String etExplainstr= etExplain.getText().toString().trim();
        // Example: timeErrorReasonRequired true, status TIME_ERROR, explanation "  ". Trimmed, the
        // text is empty, so OK is disabled and the label turns red.
        if ((dakaInfo.locationErrorReasonRequired && locationError) || (dakaInfo.timeErrorReasonRequired && timeError == DakaPunchStatus.TIME_ERROR) ) {
            // 需要填写异常说明时，说明字段为红色
            tvDesc.setTextColor(mContext.getResources().getColor(R.color.red));
            if (btnOK.isEnabled()) {
                // 需要填写说明时，说明不能为空
                boolean isEmpty = etExplainstr.isEmpty();
                WUtils.setViewEnable(btnOK, !isEmpty);
            }
        }else {
            // 无需说明时为正常颜色
            tvDesc.setTextColor(mContext.getResources().getColor(R.color.normal_black));
        }
    }
    
    @Override
    protected void onSetContentView() {
        setContentView(R.layout.daka2_dialog);
    }
    @Override
    protected View onCreateBtnOK() {
        return null;
    }
    @Override
    protected View onCreateBtnCancel() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // The cast needs the context to be a FillActivity. Views are bound before
        // updateBtnOKStatus runs below, which reads btnOK, etExplain and tvDesc.
        super.onCreate(savedInstanceState);
        mActivity = (FillActivity) mContext;
        setCanceledOnTouchOutside(false);
        tvPunchStatus=(TextView) findViewById(R.id.tvTip);
        tvLocationStatus=(TextView) findViewById(R.id.tvTipLocation);
        tvAddress = (TextView) findViewById(R.id.tvAddress);
        pbAddressIndicator = findViewById(R.id.pbRefresh);
        ivAddressRefresh = (ImageView) findViewById(R.id.ivRefresh);
        tvDate = (TextView) findViewById(R.id.tvTime);
        etExplain =(EditText) findViewById(R.id.daka_dialog_input_et_explain);
        btnOK = (TextView) findViewById(R.id.btnOK);
        ivClose = (ImageView) findViewById(R.id.ivClose);
        tvDesc = (TextView) findViewById(R.id.tv_desc);
        AdjustHeightListView lvPhotos = (AdjustHeightListView) findViewById(R.id.lvPhoto);
        lvPhotos.setAdapter(listAdapter);

        ivClose.setOnClickListener(this);
        ivAddressRefresh.setOnClickListener(this);
        btnOK.setOnClickListener(this);
        etExplain.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateBtnOKStatus();
            }
        });
        // Sets the first OK state before the clock has ticked. punchStatusWithTime is still null
        // here, so time rules take effect from the first tick onward.
        updateBtnOKStatus();
        if (currentLocation != null) {
            onLocationUpdated(currentLocation);
        }
        // Clears any existing "pics" photos so each opening starts empty, unless
        // setNeedCleanPhoto(false) was called.
        if (needCleanPhoto) {
            mActivity.replacePhotos("pics", null);
        }
        // Starts the clock loop; the first update runs on the next handler message.
        mHandler.post(timeUpdateRunnable);

      // Only the first XUploadFileActivityPlugin is used, and its finish callback triggers
      // doSubmit. If no plugin exists, the field stays null.
      Collection<XUploadFileActivityPlugin> plugins = mActivity.getPlugins(XUploadFileActivityPlugin.class);
        if (!plugins.isEmpty()){
          xUploadFileActivityPlugin = plugins.iterator().next();
          // 上传完成后提交打卡
          xUploadFileActivityPlugin.setOnUploadListener(new UploadFileHandler.OnUploadListener() {
            @Override
            public void onUploadFinish() {
              doSubmit();
            }
          });
        }
      
    }
  private XUploadFileActivityPlugin xUploadFileActivityPlugin;
  
    /**
     * Stops both runnables, detaches the upload listener and cancels the upload. An upload that
     * finishes after the dialog stops therefore no longer reaches doSubmit.
     */
    @Override
    protected void onStop() {
        super.onStop();
        mHandler.removeCallbacks(timeUpdateRunnable);
        mHandler.removeCallbacks(autoCloseRunnable);
      if (xUploadFileActivityPlugin != null) {
        xUploadFileActivityPlugin.setOnUploadListener(null);
        xUploadFileActivityPlugin.cancelUpload();
      }
    }

  @Override
    public void onClick(View v) {
        super.onClick(v);
        if (ivClose == v) {
            dismiss();
        } else if (ivAddressRefresh == v) {
            // Shows the spinner and hides the address until onLocationUpdated supplies the next
            // result.
            pbAddressIndicator.setVisibility(View.VISIBLE);
            tvAddress.setVisibility(View.INVISIBLE);
            requestLocation();
        } else if (btnOK == v) {
            // OK does nothing at all while the activity reports a mock location.
            if (!mActivity.checkCurrentLocationIsMock()) {
        
              // 收集尚未上传的本地文件
              List<UploadFileHandler.FileInfo> list = new ArrayList<>();
              for (UploadFileSubmitIntercepter.UploadFilePlugin p :
                  mActivity.getPlugins(UploadFileSubmitIntercepter.UploadFilePlugin.class)) {
                Collection<String> paths = p.getUploadFiles();
                if (paths!=null){
                  for (String s:paths){
                    // Paths starting with "http" count as already uploaded and are skipped. Plain
                    // paths are wrapped with type "3", while FileInfo objects from the Ex plugins
                    // below keep their own type.
                    if (!s.startsWith("http")){
                      list.add(new UploadFileHandler.FileInfo(s, "3"));
                    }
                  }
                }
              }
              for (UploadFileSubmitIntercepter.UploadFilePluginEx p :
                  mActivity.getPlugins(UploadFileSubmitIntercepter.UploadFilePluginEx.class)) {
                Collection<UploadFileHandler.FileInfo> paths = p.getUploadFiles();
                if (paths != null) {
                  for (UploadFileHandler.FileInfo fileInfo : paths) {
                    if (!fileInfo.mPath.startsWith("http")) {
                      list.add(fileInfo);
                    }
                  }
                }
              }
              // If an upload is already running, the click does nothing more. Submission then
              // happens when that upload calls onUploadFinish.
              if (!list.isEmpty()) {
                if (!xUploadFileActivityPlugin.isUploading()) {
                  xUploadFileActivityPlugin.setFileInfo(list);
                  xUploadFileActivityPlugin.requestUpload();
                }
              } else {
                doSubmit();
              }
            }
        }
    }


    private void doSubmit() {
      // The timeout is checked again because the upload can take a while. Example: minute=1, photo
      // at 10:00:00, upload finishes at 10:01:05 gives 65000 >= 60000, so the dialog closes with
      // the message and nothing is sent.
      if (isAutoCloseEnabled && lastPhotoTime != 0) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastPhotoTime >= minute * 60000L) {
          dismiss();
          mActivity.showYesNoDialog(R.string.ok, 0, R.string.daka_timeout_message,
                                    null);
          return;
        }
      }
      HashMap<String, String> map = ((FillActivity) mContext).buildHttpValuesByFillProvider();
      String explain = etExplain.getText().toString().trim();
      map.put("click_data_id", punch.getPunchGroup().getPunchGroupId());
      map.put("explain", explain);
      map.put("type", String.valueOf(punch.getType()));
      // "0" when the location check reports an exception, "1" otherwise. The check is recomputed
      // here against the current location.
      map.put("is_rang_normal",validatePunchStatusLocationException()?"0":"1");

      // Reads currentLocation directly, so in beacon mode a location must already be set.
      if (beaconMode){
        map.put("is_wifi_clockin","1");
        map.put("lat", String.valueOf(currentLocation.getLatitude()));
        map.put("lng", String.valueOf(currentLocation.getLongitude()));
        map.put("location", currentLocation.getAddress());
      }

      ((FillActivity) mContext).pushEvent(WQEventCode.HTTP_Daka, map);
      // Closes after pushing the event, so a second submit cannot come from this dialog instance.
      dismiss();
    }

    /**
     * Reschedules itself every 500 ms until onStop removes it. The half-second period keeps the
     * seconds display and status current.
     */
    private Runnable timeUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            onTimeElapse();
            mHandler.postDelayed(timeUpdateRunnable, 500);
        }
    };

    private void onTimeElapse() {
        // Uses the application-provided time for the clock and the range checks, while the
        // auto-close logic uses System.currentTimeMillis. Ranges are compared in seconds.
        long millis = XApplication.getFixSystemTime();
        updateTvDateView(millis);
        updatePunchStatusView(millis / 1000);
    }

    private void updateTvDateView(long millis) {
        Calendar calendarToday = Calendar.getInstance();
        calendarToday.setTimeInMillis(millis);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so the weeks array needs seven entries
        // starting with Sunday. Example: Wednesday is 4, which reads weeks[3].
        int whichDay = calendarToday.get(Calendar.DAY_OF_WEEK);
        String[] weeks = XApplication.getApplication().getResources().getStringArray(R.array.weeks);
        String rs = DateFormatUtils.format(millis / 1000, DateFormatUtils.getHms()) + " " + weeks[whichDay - 1];
        tvDate.setText(rs);
    }

    /**
     * Example: location exception plus TIME_ERROR gives the location-error string followed by ","
     * and TIME_ERROR's name, not the dedicated time-error string, which is only used when time is
     * the sole problem.
     */
    private void updatePunchStatusView(long seconds) {
        // 时间校验异常
        punchStatusWithTime = validatePunchStatusWithTime(seconds);
        // 位置校验异常
        boolean locationException = validatePunchStatusLocationException();
        // 如果位置和时间都正常，则直接显示正常
        if (!locationException && punchStatusWithTime == null) {
            tvPunchStatus.setText(R.string.daka_status_normal);
            SystemUtils.setTextColorResId(tvPunchStatus, R.color.green);
        } else {
            SystemUtils.setTextColorResId(tvPunchStatus, R.color.orange);
            String status = null;
            if (locationException) {
                status = WUtils.getString(R.string.daka_status_loc_error);
            }
            if (punchStatusWithTime != null) {
                if (status == null) {
                    status = punchStatusWithTime == DakaPunchStatus.TIME_ERROR ? WUtils.getString(R.string.daka_status_time_error)
                            : punchStatusWithTime.getName();
                } else {
                    status = status + "," + punchStatusWithTime.getName();
                }
            }
            tvPunchStatus.setText(status);
        }
        String statusmessage = getStatusMessage(locationException);
        if (TextUtils.isEmpty(statusmessage)) {
            tvLocationStatus.setVisibility(View.INVISIBLE);
        } else {
            tvLocationStatus.setText(statusmessage);
            tvLocationStatus.setVisibility(View.VISIBLE);
        }
        InfoItemAdapter.InfoItem it = InfoItemAdapter.findInfoItemById(((SectionAdapter) listAdapter),
                "pics");
        // Photos become required by an error only through isPicFieldRequired. The adapter is
        // refreshed and OK is recomputed only when the required flag actually changes, while the
        // explanation rules below run on every tick.
        boolean mustphoto = locationException || punchStatusWithTime != null;
        // 照片字段必填状态变化且上下文是FillActivity时才执行逻辑
         if (it != null && it.isMustFit()!=isPicFieldRequired(mustphoto)) {
             it.updateMustFit(isPicFieldRequired(mustphoto));
             ((SectionAdapter) listAdapter).notifyDataSetChanged();
             if (mContext instanceof FillActivity) {
                 int count = ((FillActivity) mContext).getPhotoCount();
                 if (dakaInfo.locationErrorCanClick) {
                     // 位置错误时不可提交，同时考虑照片必填情况
                     WUtils.setViewEnable(btnOK, !locationException && (!it.isMustFit() || count > 0));
                 }else {
                     // 只考虑照片必填情况
                     WUtils.setViewEnable(btnOK, !it.isMustFit() || count > 0);
                 }
                 // 对时间错误的处理
                 if (btnOK.isEnabled() && dakaInfo.timeErrorCanClick) {
                     // 时间错误时且不可提交,直接设为不可用
                     boolean timeError = punchStatusWithTime == DakaPunchStatus.TIME_ERROR;
                     WUtils.setViewEnable(btnOK, !timeError);
                 }
             }
         }
         updateExplanationFieldStatus(locationException,punchStatusWithTime, it);
    }

    /**
     * Checks in order: both blocked, location blocked, time blocked. Each case applies only when
     * its CanClick flag is set, and null hides the tip line.
     */
    private String getStatusMessage(boolean locationException) {
        if (locationException && dakaInfo.locationErrorCanClick && punchStatusWithTime != null && punchStatusWithTime == DakaPunchStatus.TIME_ERROR
                && dakaInfo.timeErrorCanClick) {
            return "\u4f4d\u7f6e\u548c\u65f6\u95f4\u5f02\u5e38\u65f6\u7981\u6b62\u6253\u5361";
        } else if (locationException && dakaInfo.locationErrorCanClick) {
            return "\u4f4d\u7f6e\u5f02\u5e38\u65f6\u7981\u6b62\u6253\u5361";
        } else if (punchStatusWithTime != null && punchStatusWithTime == DakaPunchStatus.TIME_ERROR
                && dakaInfo.timeErrorCanClick) {
            return "\u65f6\u95f4\u5f02\u5e38\u65f6\u7981\u6b62\u6253\u5361";
        }
        return null;
    }

    /**
     * The parameter holds seconds. The first range that contains it, inclusive at both ends, wins,
     * and its range type is parsed by DakaPunchStatus.fromString.
     */
    private DakaPunchStatus validatePunchStatusWithTime(long millis) {
        for (DakaClassPunch.DakaClassPunchTimeRange timeRange : punch.getTimeRangeList()) {
            if (millis >= timeRange.getStartTime() && millis <= timeRange.getEndTime()) {
                return DakaPunchStatus.fromString(timeRange.getRangeType());
            }
        }
        // 当前没有有效的时间范围
        return null;
    }

    /**
     * true means a location exception. When the place is restricted, a null location counts as an
     * exception. A travel punch is never an exception, and neither is a point inside any polygon
     * site or within range of any circular site. An empty site list gives true.
     */
    private boolean validatePunchStatusLocationException() {
        if (!punch.isPlaceRestricted()){
            // 不限制打卡地点
            return false;
        }
        if (currentLocation != null) {
            //差旅打卡，忽略地点限制
            if (dakaInfo.isTravel){
                return false;
            }

            XLatLng xLatLng = new XLatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            for (DakaInfo.DakaSite dakaSite : dakaInfo.getSites()) {
                //多边形区域，按照多边形区域计算
                if (dakaSite.isPolygon()){
                    if (MapUtils.isPointInPolygon(xLatLng,dakaSite.getPolygons())){
                        return false;
                    }else {
                        continue;
                    }
                }
                //圆形区域，按照距离计算
                double distance = WUtils.calculateLocationDistance(currentLocation.getLatitude(), currentLocation.getLongitude(), dakaSite.getLat(),dakaSite.getLng());
                // The distance from calculateLocationDistance is compared directly with the site's
                // range, with both ends inclusive.
                if (distance <= dakaSite.getRange()) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Option 1 requires photos only when a status error exists, option 2 always requires them, and
     * any other value never does.
     */
    private boolean isPicFieldRequired(boolean isPunchStatusError){
        if (dakaInfo.getPicFieldOption() == 1 && isPunchStatusError ) {
            return true;
        }else if (dakaInfo.getPicFieldOption() == 2){
            return true;
        } else {
            return false;
        }
    }
    
    public DakaClassPunch getPunch() {
        return punch;
    }
}
