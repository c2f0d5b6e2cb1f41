/*
 * Runs a camera screen that captures photos and saves two files for each one: a cropped original,
 * and a copy with a watermark overlay. It returns them to the caller either as a batch of single
 * photos or as one puzzle image merged from up to four shots. Intent extras give the context id,
 * the photo limit and the watermark fields, and initData turns these into the overlay text views
 * and the field list. Each capture goes through takePicture, which processes the bitmap in a
 * callback and appends the result to watermarkPhotos or watermarkPuzzles depending on cameraMode.
 * In puzzle mode, puzzlePreview merges the shots on a background thread and opens
 * PuzzlePreviewActivity, whose result onActivityResult forwards before finishing. The camera is
 * started only while hasCameraPermission is true, and PermissionsDelegate checks and requests that
 * permission.
 */
package com.garbenor.waiqing.activity;

import static io.fotoapparat.log.LoggersKt.fileLogger;
import static io.fotoapparat.log.LoggersKt.logcat;
import static io.fotoapparat.log.LoggersKt.loggers;
import static io.fotoapparat.selector.AspectRatioSelectorsKt.standardRatio;
import static io.fotoapparat.selector.FlashSelectorsKt.autoFlash;
import static io.fotoapparat.selector.FlashSelectorsKt.off;
import static io.fotoapparat.selector.FlashSelectorsKt.on;
import static io.fotoapparat.selector.FlashSelectorsKt.torch;
import static io.fotoapparat.selector.FocusModeSelectorsKt.autoFocus;
import static io.fotoapparat.selector.FocusModeSelectorsKt.continuousFocusPicture;
import static io.fotoapparat.selector.FocusModeSelectorsKt.fixed;
import static io.fotoapparat.selector.LensPositionSelectorsKt.back;
import static io.fotoapparat.selector.LensPositionSelectorsKt.front;
import static io.fotoapparat.selector.PreviewFpsRangeSelectorsKt.containsFps;
import static io.fotoapparat.selector.PreviewFpsRangeSelectorsKt.exactFixedFps;
import static io.fotoapparat.selector.PreviewFpsRangeSelectorsKt.highestFps;
import static io.fotoapparat.selector.ResolutionSelectorsKt.highestResolution;
import static io.fotoapparat.selector.SelectorsKt.firstAvailable;
import static io.fotoapparat.selector.SensorSensitivitySelectorsKt.highestSensorSensitivity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.duma.ld.mylibrary.SwitchView;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.ToastManager;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.locate.LocateMockManager;
import com.garbenor.waiqing.ui.a.dialog.PositveButtonDialogClickListener;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.WatermarkGet;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.WatermarkUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.configuration.CameraConfiguration;
import io.fotoapparat.configuration.UpdateConfiguration;
import io.fotoapparat.error.CameraErrorListener;
import io.fotoapparat.exception.camera.CameraException;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.parameter.Zoom;
import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.result.BitmapPhoto;
import io.fotoapparat.result.PhotoResult;
import io.fotoapparat.result.WhenDoneListener;
import io.fotoapparat.result.transformer.ResolutionTransformersKt;
import io.fotoapparat.selector.LensPositionSelectorsKt;
import io.fotoapparat.view.CameraView;
import io.fotoapparat.view.FocusView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements View.OnClickListener so that one onClick dispatches by view id for the back, revoke,
 * done, flash, ratio and focus views. The capture, lens switch, mode switch and zoom label get
 * their own anonymous listeners instead.
 */
public class WatermarkCameraActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Tag for the log line written when a capture callback receives no bitmap.
     */
    private static final String LOGGING_TAG = "Fotoapparat Example";
    public static final int RequestCode_WatermarkCamera = 3002;

    /**
     * Holds only a reference to this activity; its checks run from initData and
     * onRequestPermissionsResult.
     */
    private final PermissionsDelegate permissionsDelegate = new PermissionsDelegate(this);
    /**
     * Gates fotoapparat.start and stop in onStart and onStop. It is set from the check in initData
     * and becomes true when the runtime request is granted.
     */
    private boolean hasCameraPermission;
    /**
     * Built once in initData, after initView, because it renders into cameraView and focusView;
     * every capture, zoom, flash and lens change goes through it.
     */
    private Fotoapparat fotoapparat;
    private Zoom.VariableZoom cameraZoom;
    /**
     * Normalised zoom in the range 0 to 1 passed to fotoapparat.setZoom; the zoom label toggles it
     * between 0 and 0.1.
     */
    private float curZoom = 0.0f;

    /**
     * Camera-mode photos in capture order, capped by maxPhotoCount. backOnClick returns them under
     * the pics extra, and updateCameraUI deletes their cache files and clears the list on every
     * mode change.
     */
    private final List<WatermarkPhoto> watermarkPhotos = new ArrayList<>();
    /**
     * Puzzle shots, at most maxPuzzleCount. Entry i matches slot i in puzzleHints, so revoke
     * removes the last entry and empties the last filled slot.
     */
    private final List<WatermarkPhoto> watermarkPuzzles = new ArrayList<>();

    // 拼图提示
    private final List<String> puzzleHints = new ArrayList<>();
    /**
     * Capture limit in puzzle mode. initPuzzle and the auto-preview check in takePicture use the
     * literal 4 rather than this field, so changing it alone changes only the capture limit.
     */
    private final int maxPuzzleCount = 4;

    // 拍照/拼图模式
    private boolean cameraMode = true;

    // 水印信息接收
    private ArrayList<WatermarkGet.ListDTO> watermarkList;
    /**
     * Backing list of the watermark RecyclerView adapter. initData adds to it, through
     * adapter.addData, each received field whose field_name has no dedicated text view.
     */
    private final List<WatermarkGet.ListDTO> list = new ArrayList<>();

    /**
     * True while puzzlePreview is merging and saving, so a tap on done during that time returns
     * without starting a second merge.
     */
    private boolean isSaving = false;
    private LinearLayout llBolt;
    private ImageView ivBoltOff;
    private ImageView ivBoltAuto;
    private ImageView ivBolt;
    private ImageView ivBoltOn;
    private LinearLayout llBar;
    private TextView tvBar1;
    private TextView tvBar3;
    private TextView tvBar9;
    private TextView tvBarFull;
    private TextView tvTemplate;
    private TextView tvTime;
    private TextView tvLocation;
    private TextView tvName;
    private BaseQuickAdapter<WatermarkGet.ListDTO, BaseViewHolder> adapter;
    /**
     * True while the back lens is active. It starts true to match lensPosition(back()) in
     * createFotoapparat and is flipped on each switch tap.
     */
    boolean activeCameraBack = true;
    /**
     * Context id from the id extra; it is copied onto every WatermarkPhoto and put back into each
     * result intent.
     */
    private String id_2;
    private ImageView back;
    private BaseQuickAdapter<String, BaseViewHolder> puzzleAdapter;
    private ImageView ivBolts;
    /**
     * Width divided by height of the crop applied to each capture, with -1 meaning full screen.
     * setCameraViewAspectRatio writes it and takePicture passes it to the crop.
     */
    private float currentAspectRatio = 3f / 4f; // 初始比例为3:4
    private View capture;
    private ImageView ivBars;
    private ImageView switchCamera;
    private TextView tvRevoke;
    private TextView tvRevokeDivide;
    private TextView tvCount;
    private TextView tvDoneDivide;
    private TextView tvDone;
    private RecyclerView rvPuzzle;
    private LinearLayout llPuzzle;
    private RecyclerView ryViWatermark;
    private TextView zoomLvl;
    /**
     * Default limit, replaced in initData by the maxchoosecount extra, which itself defaults to
     * 30.
     */
    private int maxPhotoCount = 30;
    /**
     * Guards takePicture so no new capture is requested while the previous bitmap is still being
     * handled; the callback clears it on both the null path and the success path.
     */
    private boolean isTaking = false;
    private SwitchView modeSwitch;
    private CameraView cameraView;
    private FocusView focusView;
    /**
     * From the is_open extra. When false, the overlay text views stay hidden and the field list
     * stays empty; the flag is also passed to getWatermarkView for each capture.
     */
    private boolean isOpen;
    /**
     * Used only by fotoapparat.switchTo, so the lens opened at start uses the builder settings in
     * createFotoapparat instead. Each firstAvailable picks the first listed option the device
     * supports; for example, focus tries fixed, then auto, then continuous-picture.
     */
    private final CameraConfiguration cameraConfiguration = CameraConfiguration.builder()
            .photoResolution(standardRatio(
                    highestResolution()
            ))
            .previewFpsRange(firstAvailable(
                    exactFixedFps(20f), containsFps(20f)
            ))
            .focusMode(firstAvailable(
                    fixed(), autoFocus(), continuousFocusPicture()
            ))
            .flash(firstAvailable(
                    off(), autoFlash(), on(), torch()
            ))
    .previewFpsRange(highestFps())
    .sensorSensitivity(highestSensorSensitivity())
    .frameProcessor(new SampleFrameProcessor())
    .build();

    /**
     * Gives BaseActivity the layout id; every findViewById call in initView relies on that layout.
     */
    @Override
    protected void onInitAttribute(BaseAttribute baseAttribute) {
        super.onInitAttribute(baseAttribute);
        baseAttribute.mActivityLayoutId = R.layout.activity_watermark_camera;

    }

    /**
     * Order matters here. initView finds the views; initData needs cameraView and focusView to
     * build fotoapparat; initListener then wires listeners that call fotoapparat.isAvailable.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
        initListener();
    }

    /**
     * Finds every view and sizes cameraView to 3:4, matching the initial currentAspectRatio. It
     * also creates the adapter that shows the watermark fields without a dedicated view.
     */
    @SuppressLint({"WrongViewCast", "NotifyDataSetChanged"})
    private void initView() {
        cameraView = findViewById(R.id.cameraView);
        focusView = findViewById(R.id.focusView);
        capture = findViewById(R.id.capture);
        switchCamera = findViewById(R.id.switchCamera);
        modeSwitch = findViewById(R.id.modeSwitch);

        back = findViewById(R.id.back);
        tvRevoke = findViewById(R.id.tvRevoke);
        tvRevokeDivide = findViewById(R.id.tvRevokeDivide);
        tvCount = findViewById(R.id.tvCount);
        tvDoneDivide = findViewById(R.id.tvDoneDivide);
        tvDone = findViewById(R.id.tvDone);
        rvPuzzle = findViewById(R.id.rvPuzzle);
        llPuzzle = findViewById(R.id.llPuzzle);
        ivBolts = findViewById(R.id.ivBolts);
        llBolt = findViewById(R.id.llBolt);
        ivBoltOff = findViewById(R.id.ivBoltOff);
        ivBoltAuto = findViewById(R.id.ivBoltAuto);
        ivBolt = findViewById(R.id.ivBolt);
        ivBoltOn = findViewById(R.id.ivBoltOn);
        ivBars = findViewById(R.id.ivBars);
        llBar = findViewById(R.id.llBar);
        tvBar1 = findViewById(R.id.tvBar1);
        tvBar3 = findViewById(R.id.tvBar3);
        tvBar9 = findViewById(R.id.tvBar9);
        tvBarFull = findViewById(R.id.tvBarFull);
        tvTemplate = findViewById(R.id.tvTemplate);
        tvTime = findViewById(R.id.tvTime);
        tvLocation = findViewById(R.id.tvLocation);
        tvName = findViewById(R.id.tvName);
        zoomLvl = findViewById(R.id.zoomLvl);
        ryViWatermark = findViewById(R.id.ryViWatermark);

        // 初始配置：3:4比例
        setCameraViewAspectRatio(3f / 4f);

        // Each row shows a field label and its value. When the value is non-empty, the label is
        // limited to half the screen width, which leaves the rest of the row for the value.
        adapter = new BaseQuickAdapter<WatermarkGet.ListDTO, BaseViewHolder>(R.layout.item_watermark, list){

            @Override
            protected void convert(BaseViewHolder baseViewHolder, WatermarkGet.ListDTO listDTO) {
                TextView tvFieldName = baseViewHolder.getView(R.id.tvFieldName);
                TextView tvField = baseViewHolder.getView(R.id.tvField);
                if (!TextUtils.isEmpty(listDTO.field_name_value)) {
                    tvFieldName.setMaxWidth(tvFieldName.getContext().getResources().getDisplayMetrics().widthPixels/2);
                }
                tvFieldName.setText(listDTO.field_name_cn);
                tvField.setText(listDTO.field_name_value);
            }
        };

        ryViWatermark.setAdapter(adapter);
        ryViWatermark.setLayoutManager(new LinearLayoutManager(this));

    }

    /**
     * With permission already held, the preview is shown at once. Without it, a request is sent
     * and the preview is made visible later in onRequestPermissionsResult. fotoapparat is built in
     * both cases so that onStart and the listeners can use it.
     */
    private void initData() {
        hasCameraPermission = permissionsDelegate.hasCameraPermission();

        if (hasCameraPermission) {
            cameraView.setVisibility(View.VISIBLE);
        } else {
            permissionsDelegate.requestCameraPermission();
        }

        fotoapparat = createFotoapparat();

        Intent intent = getIntent();
        if (intent != null) {
            id_2 = intent.getStringExtra("id");
            maxPhotoCount = intent.getIntExtra("maxchoosecount", 30);
            isOpen = intent.getBooleanExtra("is_open", false);
            // The extra must be an ArrayList of ListDTO; when it is missing, watermarkList is null
            // and no overlay is built.
            ArrayList<WatermarkGet.ListDTO> watermarkGets = (ArrayList<WatermarkGet.ListDTO>) intent.getSerializableExtra("watermark_get");
            watermarkList = watermarkGets;
            if (isOpen && watermarkList!=null) {
                for (WatermarkGet.ListDTO listDTO:watermarkList){
                    // field_name must be non-null here, because a switch on a null String throws
                    // NullPointerException.
                    switch (listDTO.field_name){
                        case "templet_name":
                            tvTemplate.setText(listDTO.field_name_value);
                            tvTemplate.setVisibility(View.VISIBLE);
                            break;
                        // Shows the user's name. A user_phone entry that follows sees the
                        // non-empty text and rewrites it as name·phone.
                        case "uid":
                            tvName.setText(WUtils.getSelfName());
                            tvName.setVisibility(View.VISIBLE);
                            break;
                        // If uid came first, tvName already holds the name and becomes name·phone;
                        // otherwise only the phone is shown. If user_phone comes first, a later
                        // uid entry overwrites tvName with the name alone.
                        case "user_phone":
                            if (TextUtils.isEmpty(tvName.getText().toString())) {
                                tvName.setText(WUtils.getSelfPhone());
                            } else {
                                tvName.setText(WUtils.getSelfName() + "·" + WUtils.getSelfPhone());
                            }
                            tvName.setVisibility(View.VISIBLE);
                            break;
                        case "time":
                            // Shows the time when the screen opens; takePicture overwrites it with
                            // each capture time.
                            tvTime.setText(WatermarkUtils.formatTime());
                            tvTime.setVisibility(View.VISIBLE);
                            break;
                        case "location":
                            SpannableStringBuilder builder = new SpannableStringBuilder();
                            // While location mocking is active, the bracketed sham-location label
                            // is prefixed and coloured red. The span runs from 0 to end, so the
                            // space after it and the address keep the default colour; with a
                            // four-character label, end is 6 and the span covers the brackets and
                            // the label.
                            if (LocateMockManager.getInstance().isMocking()) {
                                builder.append("[");
                                builder.append(WUtils.getString(R.string.sham_location));
                                builder.append("]");
                                int end = builder.length();
                                builder.append(" ");
                                builder.setSpan(new ForegroundColorSpan(WUtils.getColor(R.color.location_color_red)), 0, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            }
                            if (!TextUtils.isEmpty(listDTO.field_name_value)) {
                                builder.append(listDTO.field_name_value);
                            }
                            tvLocation.setText(builder);
                            tvLocation.setVisibility(View.VISIBLE);
                            break;
                        // Any other field is listed in the RecyclerView below the overlay lines.
                        default:
                            adapter.addData(listDTO);
                    }
                }
            }
        }
    }

    /**
     * Capture, lens switch, mode switch and zoom get dedicated listeners, and the remaining views
     * route to this activity's onClick. switchCameraOnClick must run after fotoapparat exists
     * because it queries for a front lens.
     */
    private void initListener() {
        takePictureOnClick();
        switchCameraOnClick();
        switchModeOnClick();
        zoomOnClick();
        back.setOnClickListener(this);
        tvRevoke.setOnClickListener(this);
        tvDone.setOnClickListener(this);
        ivBolts.setOnClickListener(this);
        ivBoltOff.setOnClickListener(this);
        ivBoltAuto.setOnClickListener(this);
        ivBolt.setOnClickListener(this);
        ivBoltOn.setOnClickListener(this);
        ivBars.setOnClickListener(this);
        tvBar1.setOnClickListener(this);
        tvBar3.setOnClickListener(this);
        tvBar9.setOnClickListener(this);
        tvBarFull.setOnClickListener(this);
        focusView.setOnClickListener(this);
    }

    /**
     * Opens the back lens into cameraView with a center-crop preview and tap-to-focus through
     * focusView. It logs to logcat and to a file, and shows camera errors as a toast containing
     * the exception text.
     */
    private Fotoapparat createFotoapparat() {
        return Fotoapparat.with(this)
                .into(cameraView)
                .focusView(focusView)
                .previewFpsRange(firstAvailable(
                        exactFixedFps(20f), containsFps(20f)))
                .previewScaleType(ScaleType.CenterCrop)
                .lensPosition(back())
                .frameProcessor(new SampleFrameProcessor())
                .logger(loggers(
                        logcat(),
                        fileLogger(this)
                ))
                .cameraErrorCallback(new CameraErrorListener() { // 添加错误回调
                    @Override
                    public void onError(@NonNull CameraException e) {
                        ToastManager.getInstance().show(e.toString());
                    }
                })
                .build();
    }

    /**
     * Hides the switch button when the device has no front lens; it runs after each start and
     * after each lens switch.
     */
    private void adjustViewsVisibility() {
        if (fotoapparat.isAvailable(front())) {
            switchCamera.setVisibility(View.VISIBLE);
        } else {
            switchCamera.setVisibility(View.GONE);
        }
    }

    private void scaleZoom(float scale) {
        scale = (scale < 1) ? (1 - scale) * -1 : scale - 1;
        float cZoom = this.curZoom + scale;
        if (cZoom < 0 || cZoom > 1) return;
        this.curZoom = cZoom;
        this.fotoapparat.setZoom(this.curZoom);
        int zoomLvl = Math.round(cameraZoom.getMaxZoom() * this.curZoom);
        int zoomRatio = cameraZoom.getZoomRatios().get(zoomLvl);
        float zoomVal = Math.round((zoomRatio / 10f)) / 10f;
        this.zoomLvl.setVisibility(View.VISIBLE);
        this.zoomLvl.setText(String.format(Locale.getDefault(),"%.1f\u00D7", zoomVal));
    }

    private void pointerChanged(int pointer_count) {
        if (pointer_count==0){
            this.zoomLvl.setVisibility(View.GONE);
        }
    }

    // 切换摄像头
    private void switchCameraOnClick() {
        View switchCamera = findViewById(R.id.switchCamera);
        boolean isAvailable = fotoapparat.isAvailable(LensPositionSelectorsKt.front());
        switchCamera.setVisibility(isAvailable ? View.VISIBLE : View.GONE);

        // Without a front lens the button stays hidden and no listener is attached, so it can
        // never switch lenses.
        if (isAvailable) {
            switchCameraOnClick(switchCamera);
        }
    }

    // 闪光灯切换
    private void toggleTorchOnSwitch(int index) {
        // Index 1 to 4 maps to off, auto, on and torch. Each case marks its own icon as selected,
        // shows the same icon on ivBolts, and pushes the flash mode through updateConfiguration.
        // Any other index changes nothing except closing the panel.
        switch (index){
            case 1:
                //关闭
                ivBolts.setImageResource(R.drawable.btn_bolt_off_yes);
                ivBoltOff.setImageResource(R.drawable.btn_bolt_off_yes);
                ivBoltAuto.setImageResource(R.drawable.btn_bolt_auto_no);
                ivBolt.setImageResource(R.drawable.btn_bolt_no);
                ivBoltOn.setImageResource(R.drawable.btn_bolt_on_no);
                fotoapparat.updateConfiguration(
                        UpdateConfiguration.builder().flash(off()).build()
                );
                break;
            case 2:
                //自动
                ivBolts.setImageResource(R.drawable.btn_bolt_auto_yes);
                ivBoltOff.setImageResource(R.drawable.btn_bolt_off_no);
                ivBoltAuto.setImageResource(R.drawable.btn_bolt_auto_yes);
                ivBolt.setImageResource(R.drawable.btn_bolt_no);
                ivBoltOn.setImageResource(R.drawable.btn_bolt_on_no);
                fotoapparat.updateConfiguration(
                        UpdateConfiguration.builder().flash(autoFlash()).build()
                );
                break;
            case 3:
                //开启
                ivBolts.setImageResource(R.drawable.btn_bolt_yes);
                ivBoltOff.setImageResource(R.drawable.btn_bolt_off_no);
                ivBoltAuto.setImageResource(R.drawable.btn_bolt_auto_no);
                ivBolt.setImageResource(R.drawable.btn_bolt_yes);
                ivBoltOn.setImageResource(R.drawable.btn_bolt_on_no);
                fotoapparat.updateConfiguration(
                        UpdateConfiguration.builder().flash(on()).build()
                );
                break;
            case 4:
                //常亮
                ivBolts.setImageResource(R.drawable.btn_bolt_on_yes);
                ivBoltOff.setImageResource(R.drawable.btn_bolt_off_no);
                ivBoltAuto.setImageResource(R.drawable.btn_bolt_auto_no);
                ivBolt.setImageResource(R.drawable.btn_bolt_no);
                ivBoltOn.setImageResource(R.drawable.btn_bolt_on_yes);
                fotoapparat.updateConfiguration(
                        UpdateConfiguration.builder().flash(torch()).build()
                );
                break;
        }
        // Closing the panel restores the two toolbar buttons that onClick hid when it opened the
        // panel.
        llBolt.setVisibility(View.GONE);
        ivBolts.setVisibility(View.VISIBLE);
        ivBars.setVisibility(View.VISIBLE);
    }

    // 拍摄比例切换
    private void proportionOnSwitch(int index) {
        // Index 1 to 4 maps to 1:1, 3:4, 9:16 and full screen. The chosen label gets dark text on
        // the highlight background, and the other labels go back to white text with no background.
        switch (index){
            case 1:
                //1:1
                tvBar1.setTextColor(getResources().getColor(R.color.normal_black));
                tvBar1.setBackground(getResources().getDrawable(R.drawable.bg_r50_ffdd6b));
                tvBar3.setTextColor(getResources().getColor(R.color.white));
                tvBar3.setBackground(null);
                tvBar9.setTextColor(getResources().getColor(R.color.white));
                tvBar9.setBackground(null);
                tvBarFull.setTextColor(getResources().getColor(R.color.white));
                tvBarFull.setBackground(null);
                setCameraViewAspectRatio(1f / 1f); // 1:1比例
                break;
            case 2:
                //3:4
                tvBar1.setTextColor(getResources().getColor(R.color.white));
                tvBar1.setBackground(null);
                tvBar3.setTextColor(getResources().getColor(R.color.normal_black));
                tvBar3.setBackground(getResources().getDrawable(R.drawable.bg_r50_ffdd6b));
                tvBar9.setTextColor(getResources().getColor(R.color.white));
                tvBar9.setBackground(null);
                tvBarFull.setTextColor(getResources().getColor(R.color.white));
                tvBarFull.setBackground(null);
                setCameraViewAspectRatio(3f / 4f); // 3:4比例
                break;
            case 3:
                //9:16
                tvBar1.setTextColor(getResources().getColor(R.color.white));
                tvBar1.setBackground(null);
                tvBar3.setTextColor(getResources().getColor(R.color.white));
                tvBar3.setBackground(null);
                tvBar9.setTextColor(getResources().getColor(R.color.normal_black));
                tvBar9.setBackground(getResources().getDrawable(R.drawable.bg_r50_ffdd6b));
                tvBarFull.setTextColor(getResources().getColor(R.color.white));
                tvBarFull.setBackground(null);
                setCameraViewAspectRatio(9f / 16f); // 9:16比例
                break;
            case 4:
                //全屏
                tvBar1.setTextColor(getResources().getColor(R.color.white));
                tvBar1.setBackground(null);
                tvBar3.setTextColor(getResources().getColor(R.color.white));
                tvBar3.setBackground(null);
                tvBar9.setTextColor(getResources().getColor(R.color.white));
                tvBar9.setBackground(null);
                tvBarFull.setTextColor(getResources().getColor(R.color.normal_black));
                tvBarFull.setBackground(getResources().getDrawable(R.drawable.bg_r50_ffdd6b));
                // The value -1 is stored in currentAspectRatio and is the case
                // setCameraViewAspectRatio checks for; takePicture also passes it to the crop
                // unchanged.
                setCameraViewAspectRatio(-1); // 全屏时特殊处理
                break;
        }
        llBar.setVisibility(View.GONE);
        ivBolts.setVisibility(View.VISIBLE);
        ivBars.setVisibility(View.VISIBLE);
    }

    /**
     * A checked switch means puzzle mode, so cameraMode is the inverse of the switch state. Every
     * change goes through updateCameraUI, which discards camera-mode photos.
     */
    private void switchModeOnClick() {
        modeSwitch.setOnClickCheckedListener(new SwitchView.onClickCheckedListener() {
            @Override
            public void onClick() {
                cameraMode = !modeSwitch.isChecked();
                updateCameraUI();
            }
        });
    }

    /**
     * Each tap on the zoom label toggles the normalised zoom between 0 and 0.1, updates the label
     * text and applies the new value.
     */
    private void zoomOnClick(){
        zoomLvl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (curZoom == 0.0f) {
                    curZoom = 0.1f;
                    zoomLvl.setText("2x");
                } else {
                    curZoom = 0.0f;
                    zoomLvl.setText("1x");
                }
                fotoapparat.setZoom(curZoom);
            }
        });
    }

    /**
     * Deletes the cache files of camera-mode photos, clears that list, then hides the count and
     * action buttons. Entering puzzle mode rebuilds four empty slots, and leaving it hides them.
     * watermarkPuzzles is not touched here; the mode switch is hidden while it holds shots.
     */
    private void updateCameraUI() {
        deleteCache(watermarkPhotos);
        watermarkPhotos.clear();
        tvRevoke.setVisibility(View.GONE);
        tvCount.setVisibility(View.GONE);
        tvDone.setVisibility(View.GONE);
        if (cameraMode) {
            llPuzzle.setVisibility(View.GONE);
        } else {
            initPuzzle();
        }
    }

    /**
     * Removes each photo's cached files through WatermarkUtils; callers clear or discard the list
     * themselves.
     */
    private void deleteCache(List<WatermarkPhoto> list) {
        for (WatermarkPhoto watermarkPhoto : list) {
            WatermarkUtils.deleteCachePhoto(watermarkPhoto);
        }
    }

    // 拼图初始化
    private void initPuzzle() {
        // Four empty strings make four empty slots. takePicture writes "1" into slot n-1, revoke
        // writes "" back, and convert colours each slot by whether its string is empty.
        puzzleHints.clear();
        for (int i = 0; i < 4; i++) {
            puzzleHints.add("");
        }

        // A new adapter over puzzleHints is created and attached each time puzzle mode is entered.
        puzzleAdapter = new BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_puzzle, puzzleHints){

            @Override
            protected void convert(BaseViewHolder baseViewHolder, String puzzleHint) {
                ImageView ivHint = baseViewHolder.getView(R.id.ivHint);
                if(TextUtils.isEmpty(puzzleHint)){
                    ivHint.setImageResource(R.color.puzzle_hint_no);
                }else {
                    ivHint.setImageResource(R.color.puzzle_hint_yes);
                }
            }
        };
        rvPuzzle.setAdapter(puzzleAdapter);
        llPuzzle.setVisibility(View.VISIBLE);
    }

    /**
     * Flips activeCameraBack and switches to the matching lens, applying cameraConfiguration to
     * it, then updates whether the switch button is shown.
     */
    private void switchCameraOnClick(final View switchCameraButton) {
        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //!取反值
                activeCameraBack = !activeCameraBack;
                fotoapparat.switchTo(activeCameraBack? back() : front(), cameraConfiguration);
                adjustViewsVisibility();
            }
        });
    }

    /**
     * Taps beyond the current mode's limit are ignored without feedback: maxPhotoCount applies in
     * camera mode and maxPuzzleCount in puzzle mode.
     */
    private void takePictureOnClick() {
        capture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 限制拍照数量
                if (cameraMode) {
                    if (watermarkPhotos.size() < maxPhotoCount) {
                        takePicture();
                    }
                } else {
                    if (watermarkPuzzles.size() < maxPuzzleCount) {
                        takePicture();
                    }
                }
            }
        });
    }

    /**
     * The photo is decoded at half resolution and handled in whenDone. isTaking keeps later taps
     * out until that callback finishes.
     */
    private void takePicture() {
        if(isTaking) {
            return;
        }
        isTaking = true;
        PhotoResult photoResult = fotoapparat.takePicture();
        photoResult.toBitmap(ResolutionTransformersKt.scaled(0.5f)).whenDone(new WhenDoneListener<BitmapPhoto>() {
            @Override
            public void whenDone(@Nullable BitmapPhoto bitmapPhoto) {
                if (bitmapPhoto == null) {
                    Log.e(LOGGING_TAG, "Couldn't capture photo.");
                    isTaking = false;
                    return;
                }

                // 1. 保存原始照片
                String originalPhotoPath = WatermarkUtils.generatePhotoPath(".jpg");
                // Rotates by the negated rotationDegrees reported with the photo so the bitmap is
                // cropped in its upright orientation.
                Bitmap rotatedBitmap = WatermarkUtils.correctImageOrientation(bitmapPhoto.bitmap, -bitmapPhoto.rotationDegrees);

                // 按比例裁剪原始照片
                Bitmap originalPhotoBitmap = WatermarkUtils.cropBitmapAccordingToAspectRatio(
                        WatermarkCameraActivity.this,
                        rotatedBitmap,
                        currentAspectRatio
                );

                // This file holds the cropped image without a watermark; its path is kept as
                // originalPhoto for the puzzle merge and the result.
                WatermarkUtils.saveBitmapToFile(originalPhotoBitmap, Bitmap.CompressFormat.JPEG, originalPhotoPath);

                // 2. 创建并保存水印版本（基于裁剪后的图片）
                String currentTimeStr = WatermarkUtils.formatTime();
                // Writes the capture time into the overlay, so the on-screen time matches the
                // stamped time; the same string is stored in WatermarkPhoto.time.
                tvTime.setText(currentTimeStr);

                // The watermark view is built from the received fields, the capture time, the
                // current location text and isOpen, then drawn onto the cropped bitmap. Because it
                // is saved to a second path, every capture produces two files.
                Bitmap watermarkedBitmap = WatermarkUtils.addWatermarkToBitmap(
                        originalPhotoBitmap,
                WatermarkUtils.getWatermarkView(WatermarkCameraActivity.this,watermarkList,currentTimeStr,tvLocation.getText().toString(),isOpen)
                );
                String watermarkPhotoPath = WatermarkUtils.generatePhotoPath(".jpg");
                WatermarkUtils.saveBitmapToFile(watermarkedBitmap, Bitmap.CompressFormat.JPEG, watermarkPhotoPath);

                // 构建WatermarkPhoto对象
                WatermarkPhoto watermarkPhoto = new WatermarkPhoto(watermarkPhotoPath);
                watermarkPhoto.dataContextId = id_2;
                watermarkPhoto.originalPhoto = originalPhotoPath;
                watermarkPhoto.time = currentTimeStr;
                watermarkPhoto.location = tvLocation.getText().toString();

                // In camera mode, revoke and done stay hidden and only the count is shown;
                // backOnClick hands the photos back.
                if (cameraMode) {
                    watermarkPhotos.add(watermarkPhoto);
                    tvRevoke.setVisibility(View.GONE);
                    tvRevokeDivide.setVisibility(View.GONE);
                    tvDoneDivide.setVisibility(View.GONE);
                    tvDone.setVisibility(View.GONE);
                    tvCount.setText("已拍：" + watermarkPhotos.size());
                } else {
                    // Marks this shot's slot and hides the mode switch so the mode cannot change
                    // while puzzle shots exist; revoke shows the switch again once all shots are
                    // removed.
                    watermarkPuzzles.add(watermarkPhoto);
                    puzzleAdapter.setData(watermarkPuzzles.size() - 1, "1");
                    modeSwitch.setVisibility(View.INVISIBLE);
                    tvRevoke.setVisibility(View.VISIBLE);
                    tvRevokeDivide.setVisibility(View.VISIBLE);
                    tvDoneDivide.setVisibility(View.VISIBLE);
                    tvDone.setVisibility(View.VISIBLE);
                    tvCount.setText("已拍：" + watermarkPuzzles.size());
                }

                tvCount.setVisibility(View.VISIBLE);

                // 拼图模式满4张图片后自动生成拼图
                if (watermarkPuzzles.size() == 4) {
                    // The fourth shot starts the merge at once. watermarkPuzzles stays empty in
                    // camera mode, so this only fires in puzzle mode.
                    puzzlePreview();
                }
                isTaking = false;
            }
        });
    }

    /**
     * Starts the preview only if permission was already held. On a first grant, the start happens
     * in onRequestPermissionsResult instead.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (hasCameraPermission) {
            fotoapparat.start();
            adjustViewsVisibility();
        }
    }

    /**
     * Matches the start done in onStart or in the permission result, both of which need
     * hasCameraPermission.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (hasCameraPermission) {
            fotoapparat.stop();
        }
    }

    /**
     * PermissionsDelegate decides whether the result counts as a grant. Only a grant starts the
     * camera, shows the preview and updates the switch button; a denial leaves the camera stopped.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean permissionGranted = permissionsDelegate.resultGranted(
                requestCode, permissions, grantResults
        );
        if (permissionGranted) {
            hasCameraPermission = true;
            fotoapparat.start();
            adjustViewsVisibility();
            cameraView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * ivBolts and ivBars each hide both toolbar buttons and open their own panel; choosing an
     * entry calls toggleTorchOnSwitch or proportionOnSwitch, which close the panel again. A tap on
     * focusView closes only the ratio panel.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back) {
            backOnClick();
        } else if (id == R.id.tvDone) {
            puzzlePreview();
        } else if (id == R.id.tvRevoke) {
            revokeOnClick();
        } else if (id == R.id.ivBolts) {
            ivBolts.setVisibility(View.GONE);
            ivBars.setVisibility(View.GONE);
            llBolt.setVisibility(View.VISIBLE);
        } else if (id == R.id.ivBoltOff) {
            toggleTorchOnSwitch(1);
        } else if (id == R.id.ivBoltAuto) {
            toggleTorchOnSwitch(2);
        } else if (id == R.id.ivBolt) {
            toggleTorchOnSwitch(3);
        } else if (id == R.id.ivBoltOn) {
            toggleTorchOnSwitch(4);
        } else if (id == R.id.ivBars) {
            ivBars.setVisibility(View.GONE);
            ivBolts.setVisibility(View.GONE);
            llBar.setVisibility(View.VISIBLE);
        } else if (id == R.id.tvBar1) {
            proportionOnSwitch(1);
        } else if (id == R.id.tvBar3) {
            proportionOnSwitch(2);
        } else if (id == R.id.tvBar9) {
            proportionOnSwitch(3);
        } else if (id == R.id.tvBarFull) {
            proportionOnSwitch(4);
        } else if (id == R.id.focusView) {
            // 点击屏幕重置底部工具栏状态
            if (llBar.getVisibility() == View.VISIBLE) {
                llBar.setVisibility(View.GONE);
                ivBolts.setVisibility(View.VISIBLE);
                ivBars.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * When the puzzle preview returns OK with a pics extra, that photo is wrapped in a one-element
     * list. It is returned under the same id and pics keys as camera mode, and this activity
     * finishes. Any exception, such as one from a null data intent or a wrong extra type, is
     * printed, and the activity stays open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PuzzlePreviewActivity.RequestCode_PuzzlePreview && resultCode == Activity.RESULT_OK) {
            try {
                // 获取返回的数据
                WatermarkPhoto watermarkPhoto = (WatermarkPhoto) data.getSerializableExtra("pics");
                if (watermarkPhoto != null) {
                    // 创建包含返回数据的列表
                    List<WatermarkPhoto> result = new ArrayList<>();
                    result.add(watermarkPhoto);

                    // 创建结果Intent
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("id", id_2);
                    returnIntent.putExtra("pics", new ArrayList<>(result));
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish(); // 关闭当前Activity，返回到源页面
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * In camera mode, the back button returns any photos taken without asking. In puzzle mode with
     * shots, it asks first; on confirm it deletes the shots and finishes without setting a result.
     */
    private void backOnClick() {
        if (cameraMode) {
            if (watermarkPhotos.isEmpty()) {
                finish();
            } else {
                Intent result = new Intent();
                result.putExtra("id", id_2);
                result.putExtra("pics", new ArrayList<>(watermarkPhotos));
                setResult(RESULT_OK, result);
                finish();
            }
        } else {
            if (watermarkPuzzles.isEmpty()) {
                finish();
            } else {
                showYesNoDialog(R.string.dialog_camera_yes_msg, R.string.dialog_camera_no_msg, R.string.dialog_camera_cancel_msg,
                        new PositveButtonDialogClickListener() {
                    @Override
                    public void onPositiveButtonClicked(DialogInterface dialog) {
                        deleteCache(watermarkPuzzles);
                        finish();
                    }
                });
            }
        }
    }

    /**
     * Unlike the back button, system back asks before leaving in both modes whenever photos exist.
     * Confirming deletes them and finishes without setting a result.
     */
    @Override
    public void onBackPressed() {
        if (cameraMode) {
            if (watermarkPhotos.isEmpty()) {
                super.onBackPressed();
            } else {
                showYesNoDialog(R.string.dialog_camera_yes_msg, R.string.dialog_camera_no_msg, R.string.dialog_camera_cancel_msg,
                        new PositveButtonDialogClickListener() {
                            @Override
                            public void onPositiveButtonClicked(DialogInterface dialog) {
                                deleteCache(watermarkPhotos);
                                finish();
                            }
                        });
            }
        } else {
            if (watermarkPuzzles.isEmpty()) {
                super.onBackPressed();
            } else {
                showYesNoDialog(R.string.dialog_camera_yes_msg, R.string.dialog_camera_no_msg, R.string.dialog_camera_cancel_msg,
                        new PositveButtonDialogClickListener() {
                    @Override
                    public void onPositiveButtonClicked(DialogInterface dialog) {
                        deleteCache(watermarkPuzzles);
                        finish();
                    }
                });
            }
        }
    }

    /**
     * Acts only in puzzle mode. The slot is cleared before the removal because its index, size -
     * 1, refers to the list before it shrinks. The last shot's files are then deleted, and when
     * none remain the action buttons hide and the mode switch returns.
     */
    private void revokeOnClick() {
        if (!cameraMode) {
            if (watermarkPuzzles.isEmpty()) {
                return;
            }
            puzzleAdapter.setData(watermarkPuzzles.size() - 1, "");
            WatermarkPhoto watermarkPhoto = watermarkPuzzles.get(watermarkPuzzles.size() - 1);
            watermarkPuzzles.remove(watermarkPhoto);
            WatermarkUtils.deleteCachePhoto(watermarkPhoto);
            tvCount.setText("已拍：" + watermarkPuzzles.size());
            if (watermarkPuzzles.isEmpty()) {
                tvRevoke.setVisibility(View.GONE);
                tvRevokeDivide.setVisibility(View.GONE);
                tvCount.setVisibility(View.GONE);
                tvDoneDivide.setVisibility(View.GONE);
                tvDone.setVisibility(View.GONE);
                modeSwitch.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Called when done is tapped or when the fourth shot arrives. It returns at once if there are
     * no shots or if a merge is already running.
     */
    private void puzzlePreview() {
        if (watermarkPuzzles.isEmpty()) {
            return;
        }
        if(isSaving) {
            return;
        }
        isSaving = true;
        // 显示进度对话框
        showXProgressDialog(getString(R.string.camera_photo_saving));

        // 在后台线程中处理耗时操作
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler mainHandler = new Handler(Looper.getMainLooper());

        executorService.execute(() -> {
            // 合成拼图图像
            Bitmap puzzleBitmap = WatermarkUtils.mergeWatermarkPhotos(watermarkPuzzles);

            // A null merge result ends the attempt without opening the preview.
            if (puzzleBitmap == null) {
                isSaving = false;
                dismissXProgressDialog();
                return;
            }

            // 保存拼图图像
            String puzzlePhotoPath = WatermarkUtils.generatePhotoPath(".jpg");
            WatermarkUtils.saveBitmapToFile(puzzleBitmap, Bitmap.CompressFormat.JPEG, puzzlePhotoPath);

            // 构建拼图WatermarkPhoto对象
            WatermarkPhoto puzzlePhoto = new WatermarkPhoto(puzzlePhotoPath);
            puzzlePhoto.dataContextId = id_2;
            puzzlePhoto.isPuzzle = true;
            // Originals, watermarked ids, times and locations are copied in shot order, so index i
            // of each list describes the same shot.
            for (WatermarkPhoto item : watermarkPuzzles) {
                puzzlePhoto.originalPuzzles.add(item.originalPhoto);
                puzzlePhoto.watermarkPuzzles.add(item.getId());
                puzzlePhoto.timePuzzles.add(item.time);
                puzzlePhoto.locationPuzzles.add(item.location);
            }
            // 在主线程中更新UI
            mainHandler.post(() -> {
                isSaving = false;
                dismissXProgressDialog();
                // 跳转到拼图预览页面
                Bundle bundle = new Bundle();
                bundle.putSerializable("watermark_Puzzle", puzzlePhoto);
                SystemUtils.launchActivityForResult(this, PuzzlePreviewActivity.class, bundle, PuzzlePreviewActivity.RequestCode_PuzzlePreview);
            });
        });
        executorService.shutdown();
    }

    /**
     * Fits the given width-to-height ratio inside the screen: if the screen is relatively wider,
     * the height fills it, and otherwise the width does. For example, on a 1080×2340 screen (ratio
     * about 0.46) with 3:4 (0.75), the width is 1080 and the height is 1080 / 0.75 = 1440; 9:16
     * gives a height of 1920.
     */
    private void setCameraViewAspectRatio(float aspectRatio) {
        // 更新当前比例值
        currentAspectRatio = aspectRatio;

        // 获取屏幕尺寸
        int screenWidth = WatermarkUtils.getScreenWidth(this);
        int screenHeight = WatermarkUtils.getScreenHeight(this);
        float screenRatio = (float) screenWidth / screenHeight;

        // 获取CameraView的布局参数
        ViewGroup.LayoutParams layoutParams = cameraView.getLayoutParams();

        // 全屏特殊处理
        if (currentAspectRatio==-1) {
            // Full screen takes both screen dimensions as they are, without keeping any ratio.
            layoutParams.width = screenWidth;
            layoutParams.height = screenHeight;
        } else {
            if (screenRatio > aspectRatio) {
                // 屏幕更宽，以高度为基准
                layoutParams.height = screenHeight;
                layoutParams.width = (int) (screenHeight * aspectRatio);
            } else {
                // 屏幕更高，以宽度为基准
                layoutParams.width = screenWidth;
                layoutParams.height = (int) (screenWidth / aspectRatio);
            }
        }

        // 应用新的布局参数
        cameraView.setLayoutParams(layoutParams);
    }

    /**
     * Wraps the camera runtime permission for one activity: checking it, requesting it with
     * request code 10, and reading the result.
     */
    static class PermissionsDelegate {

        private static final int REQUEST_CODE = 10;

        private final Activity activity;

        PermissionsDelegate(Activity activity) {
            this.activity = activity;
        }

        boolean hasCameraPermission() {
            int permissionResult = ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.CAMERA
            );
            return permissionResult == PackageManager.PERMISSION_GRANTED;
        }

        void requestCameraPermission() {
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_CODE
            );
        }

        boolean resultGranted(int requestCode,
                              String[] permissions,
                              int[] grantResults) {
            if (requestCode == REQUEST_CODE) {
                // Only the first permission in the result is checked. On a denial the camera
                // permission is asked for again unless the user chose not to be asked, and the
                // no_permission view is shown.
                if (grantResults.length < 1) {
                    return false;
                }
                if (!permissions[0].equals(Manifest.permission.CAMERA)) {
                    return false;
                }
                // The result shows or hides this view, so the activity layout must contain a view
                // with the no_permission id.
                View noPermission = activity.findViewById(R.id.no_permission);
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    noPermission.setVisibility(View.GONE);
                    return true;
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                        requestCameraPermission();
                    }
                    noPermission.setVisibility(View.VISIBLE);
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Empty frame processor, set both in createFotoapparat and in cameraConfiguration; process
     * does nothing with each frame it receives.
     */
    private static class SampleFrameProcessor implements FrameProcessor {
        @Override
        public void process(@NonNull Frame frame) {
        }
    }
}
