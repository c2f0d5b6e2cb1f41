/*
 * Lets the user pick one of three languages and apply it. Tapping a row only changes mPendingLang
 * and moves the check mark, and nothing is stored until the title-bar OK button is pressed. OK
 * then writes the code under "language", switches LocaleManager and notifies CustomTextManager. It
 * then asks, in the newly chosen language, whether to log in again. Leaving the page without OK
 * keeps the stored language unchanged.
 */
package com.garbenor.waiqing.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.locale.LocaleManager;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQSharedPreferenceDefine;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomTextManager;
import com.garbenor.waiqing_core.R;

/**
 * App 内语言切换页：选中语言后点 OK 落 key "language"，切换 LocaleManager 并提示重新登录。
 */
public class LanguageSettingActivity extends BaseActivity {

    /**
     * These codes are the values stored under "language", and GeneralSettingActivity compares
     * against them to label the current choice.
     */
    public static final String LANGUAGE_ZH_CN = "zh_CN";
    public static final String LANGUAGE_EN = "en";
    public static final String LANGUAGE_ES = "es";

    private ImageView mIvCheckZh;
    private ImageView mIvCheckEn;
    private ImageView mIvCheckEs;
    /** 待确认的语言（未持久化，点右上 OK 才落库） */
    private String mPendingLang;

    @Override
    protected void onInitAttribute(BaseAttribute baseAttribute) {
        super.onInitAttribute(baseAttribute);
        baseAttribute.mTitleTextStringId = R.string.setting_general_language;
        baseAttribute.mActivityLayoutId = R.layout.activity_setting_language;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addTextButtonInTitleRight(R.string.ok);

        mIvCheckZh = (ImageView) findViewById(R.id.ivCheckZh);
        mIvCheckEn = (ImageView) findViewById(R.id.ivCheckEn);
        mIvCheckEs = (ImageView) findViewById(R.id.ivCheckEs);

        findViewById(R.id.flLanguageZh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLanguage(LANGUAGE_ZH_CN);
            }
        });
        findViewById(R.id.flLanguageEn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLanguage(LANGUAGE_EN);
            }
        });
        findViewById(R.id.flLanguageEs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLanguage(LANGUAGE_ES);
            }
        });

        // Starts from the stored language, defaulting to zh_CN, so the saved choice is checked
        // when the page opens.
        mPendingLang = WQSharedPreferenceDefine.getStringValue(
                "language", LANGUAGE_ZH_CN);
        updateCheckedState(mPendingLang);
    }

    private void selectLanguage(String lang) {
        mPendingLang = lang;
        updateCheckedState(mPendingLang);
    }

    /**
     * Exactly one mark is visible when lang is one of the three codes, and any other value hides
     * all three; INVISIBLE keeps each mark's space in the row.
     */
    private void updateCheckedState(String lang) {
        mIvCheckZh.setVisibility(LANGUAGE_ZH_CN.equals(lang) ? View.VISIBLE : View.INVISIBLE);
        mIvCheckEn.setVisibility(LANGUAGE_EN.equals(lang) ? View.VISIBLE : View.INVISIBLE);
        mIvCheckEs.setVisibility(LANGUAGE_ES.equals(lang) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onTitleRightButtonClicked(View v) {
        super.onTitleRightButtonClicked(v);
        // 顺序：先落 SP + LocaleManager.setCurrent → 通知自定义字段语种已变 → 弹确认 → 后台 logout → 跳登录页
        WQSharedPreferenceDefine.setStringValue(
                "language", mPendingLang);
        LocaleManager.setCurrent(mPendingLang);
        CustomTextManager.getInstance().onLanguageChanged();
        // 弹框文案跟随新选语种（setCurrent 后 wrap 取新语种的 context）
        final Context langCtx = LocaleManager.wrap(this);
        showYesNoDialog(langCtx.getString(R.string.ok), langCtx.getString(R.string.cancel),
                langCtx.getString(R.string.language_change_relogin_tip), 0, null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any button other than positive keeps the saved language and only closes
                        // this page.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // logout runs off the main thread, and only after it returns is the
                            // login screen launched back on the UI thread.
                            WQApplication.runOnBackground(new Runnable() {
                                @Override
                                public void run() {
                                    WQApplication.logout();
                                    WQApplication.runOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            WQApplication.launchLoginNewTask();
                                        }
                                    });
                                }
                            });
                        } else {
                            // 不重新登录：语言已保存，只关闭本页
                            finish();
                        }
                    }
                });
    }

}
