/*
 * Screen of general settings with an auto-locate-on-worktime switch, a world-map switch and a
 * language row. onCreate builds each section, and each switch section is hidden unless
 * FunctionManager reports its key as bought. Each visible switch reads its boolean preference into
 * a field and redraws its icon on every change. The language row opens LanguageSettingActivity,
 * and onResume re-reads the stored language so the label is current when the user comes back.
 */
package com.garbenor.waiqing.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.map.XMap;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQSharedPreferenceDefine;
import com.garbenor.web.XDialog;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.locate.LocateLogger;
import com.garbenor.waiqing.locate.LocateManager;
import com.garbenor.waiqing_core.R;

public class GeneralSettingActivity extends BaseActivity {

    /**
     * Both switch image views are assigned only when their section is shown, and their update
     * methods are reached only from those paths.
     */
    private ImageView mIvSwitchWorldMap;
    private ImageView mIvSwitchAutoLocate;
    private TextView mTvCurrentLanguage;
    /**
     * In-memory copies of the two switch preferences, read once in setup and flipped by the click
     * handlers.
     */
    private boolean mAutoLocateOn;
    private boolean mUseWorldMap;

    @Override
    protected void onInitAttribute(BaseAttribute baseAttribute) {
        super.onInitAttribute(baseAttribute);
        baseAttribute.mTitleTextStringId = R.string.setting_general;
        baseAttribute.mActivityLayoutId = R.layout.activity_general_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupLocateSection();
        setupWorldMapSection();
        // mTvCurrentLanguage must be set here in onCreate because onResume, which runs after it,
        // writes to it.
        setupLanguageEntry();
    }

    /** 语言入口：当前语言展示 + 点击跳语言切换页 */
    private void setupLanguageEntry() {
        mTvCurrentLanguage = (TextView) findViewById(R.id.tvCurrentLanguage);
        findViewById(R.id.flLanguage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SystemUtils.launchActivity(GeneralSettingActivity.this, LanguageSettingActivity.class);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshCurrentLanguage();
    }

    /** 按持久化语言码回显当前选中语言名 */
    private void refreshCurrentLanguage() {
        String lang = WQSharedPreferenceDefine.getStringValue("language",
                LanguageSettingActivity.LANGUAGE_ZH_CN);
        // Any stored code other than en or es shows the Simplified Chinese label, and a missing
        // value defaults to zh_CN with the same result.
        int resId;
        if (LanguageSettingActivity.LANGUAGE_EN.equals(lang)) {
            resId = R.string.language_en;
        } else if (LanguageSettingActivity.LANGUAGE_ES.equals(lang)) {
            resId = R.string.language_es;
        } else {
            resId = R.string.language_zh_cn;
        }
        mTvCurrentLanguage.setText(resId);
    }

    private void setupWorldMapSection() {
        View section = findViewById(R.id.llWorldMapSection);
        // If the key is not bought, the whole section is hidden and the switch view stays unset.
        if (!FunctionManager.getInstance().isBuy("123")) {
            section.setVisibility(View.GONE);
            return;
        }
        mIvSwitchWorldMap = (ImageView) findViewById(R.id.ivSwitchWorldMap);
        mUseWorldMap = WQSharedPreferenceDefine.getBooleanValue("use_world_map", false);
        updateSwitchImage();
        findViewById(R.id.flWorldMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On every tap the field, icon, stored preference and XMap setting are updated in
                // that order, with no confirmation.
                mUseWorldMap = !mUseWorldMap;
                updateSwitchImage();
                WQSharedPreferenceDefine.setBooleanValue(
                        "use_world_map", mUseWorldMap);
                XMap.setUseWorldMap(mUseWorldMap);
            }
        });
    }

    private void updateSwitchImage() {
        mIvSwitchWorldMap.setImageResource(
                mUseWorldMap ? R.drawable.gen2_switch_on : R.drawable.gen2_switch_off);
    }

    private void setupLocateSection() {
        View section = findViewById(R.id.llLocateSection);
        if (!FunctionManager.getInstance().isBuy("4")) {
            section.setVisibility(View.GONE);
            return;
        }
        mIvSwitchAutoLocate = (ImageView) findViewById(R.id.ivSwitchAutoLocate);
        // Defaults to true, so a user who never touched the switch sees it on.
        mAutoLocateOn = WQSharedPreferenceDefine.getBooleanValue(
                "locate_auto_start_on_worktime", true);
        updateAutoLocateSwitchImage();
        findViewById(R.id.flAutoLocate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning the switch off goes through a confirm dialog, while turning it on
                // applies at once.
                if (mAutoLocateOn) {
                    showAutoLocateCloseDialog();
                } else {
                    mAutoLocateOn = true;
                    updateAutoLocateSwitchImage();
                    WQSharedPreferenceDefine.setBooleanValue(
                            "locate_auto_start_on_worktime", true);
                    LocateLogger.log("用户开启\"工作时间自动开始定位\"开关");
                    // The service is started with the same arguments whether the switch goes on or
                    // off, and the preference is written first.
                    LocateManager.startLocateService(null, false, true, null);
                }
            }
        });
    }

    private void updateAutoLocateSwitchImage() {
        mIvSwitchAutoLocate.setImageResource(
                mAutoLocateOn ? R.drawable.gen2_switch_on : R.drawable.gen2_switch_off);
    }

    private void showAutoLocateCloseDialog() {
        XDialog dialog = new XDialog(this);
        dialog.setTitle(getString(R.string.setting_general_auto_locate_close_title));
        dialog.setMessage(getString(R.string.setting_general_auto_locate_close_msg1)
                + "\n\n" + getString(R.string.setting_general_auto_locate_close_msg2));
        dialog.setPositiveButton(getString(R.string.setting_general_auto_locate_close_confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button changes anything; cancel or a touch outside the
                        // dialog leaves the switch on.
                        mAutoLocateOn = false;
                        updateAutoLocateSwitchImage();
                        WQSharedPreferenceDefine.setBooleanValue(
                                "locate_auto_start_on_worktime", false);
                        LocateLogger.log("用户关闭\"工作时间自动开始定位\"开关");
                        LocateManager.startLocateService(null, false, true, null);
                    }
                });
        dialog.setNegativeButton(getString(R.string.cancel), null);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
}
