/*
 * Builds the login screen's agreement line and gates the OK button on it. On attach, the plugin
 * turns the agreement sentence into a spannable with two underlined link ranges that open web
 * pages, plus a span over the whole text. It disables the OK button and clears the checkbox image.
 * Later clicks on the checkbox image or the text go through onClick, which flips the checkbox and
 * enables OK only while it is selected.
 */
package com.garbenor.waiqing.activity.plugin;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

public class LoginWithAgreePlugin extends ActivityPlugin<BaseActivity> implements OnClickListener {

    @Override
    protected void onAttachActivity(final BaseActivity baseActivity) {
        super.onAttachActivity(baseActivity);
        // Stores a flag in shared preferences when the plugin attaches; nothing else in this file
        // reads it.
        SharedPreferenceDefine.setBooleanValue("start_from_login", true);
        TextView textView = (TextView) baseActivity.findViewById(R.id.tv_agree);
        final String userText = WUtils.getString(R.string.login_user_agreement_short);
        final String privText = WUtils.getString(R.string.login_privacy_policy_short);
        // Precondition: the formatted template must contain both short texts, or indexOf gives -1
        // and setSpan rejects the range.
        String fullText = WUtils.getString(R.string.login_agree_full_template, userText, privText);
        SpannableString spannable = new SpannableString(fullText);
        int userStart = fullText.indexOf(userText);
        int userEnd = userStart + userText.length();
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Both link spans draw in the same fixed colour with an underline so they stand
                // out from the surrounding sentence.
                ds.setColor(0xFF096DD9);
                ds.setUnderlineText(true);
            }

            @Override
            public void onClick(View widget) {
                // The debug flag picks the test or the production portal page, then type=2 is
                // appended for this link; the privacy link below uses type=1.
                String url = (SystemUtils.isDebug() ? "http://test.portal.example/portal/privateInfo/index"
                        : "http://admin.portal.example/portal/privateInfo/index").concat("?type=2");
                XApplication.getApplication().jumpToWeb(mActivity, url, userText);
            }
        }, userStart, userEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 为隐私政策添加点击事件
        int privStart = fullText.indexOf(privText);
        int privEnd = privStart + privText.length();
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(0xFF096DD9);
                ds.setUnderlineText(true);
            }

            @Override
            public void onClick(View widget) {
                String url = (SystemUtils.isDebug() ? "http://test.portal.example/portal/privateInfo/index"
                        : "http://admin.portal.example/portal/privateInfo/index").concat("?type=1");
                XApplication.getApplication().jumpToWeb(mActivity, url, privText);
            }
        }, privStart, privEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Clicking anywhere else in the text toggles the agree checkbox
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
            }

            @Override
            public void onClick(View widget) {
                // The widget passed in is tv_agree, so the id check in onClick accepts it and
                // toggles the checkbox.
                LoginWithAgreePlugin.this.onClick(widget);
            }
        }, 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannable);
        // Without LinkMovementMethod the TextView would not send touches to the ClickableSpans,
        // and no link would respond.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        View view = baseActivity.findViewById(R.id.btnOK);
        // OK starts disabled and is enabled only by onClick once the box is checked.
        WUtils.setViewEnable(view, false);

        mActivity.findViewById(R.id.img_agree).setSelected(false);
        mActivity.findViewById(R.id.img_agree).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_agree || v.getId() == R.id.tv_agree) {
            View view = mActivity.findViewById(R.id.img_agree);
            ((ImageView) view).setImageResource(view.isSelected() ? R.drawable.gen2_icon_check_gray : R.drawable.gen2_icon_check);
            view.setSelected(!view.isSelected());
            WUtils.setViewEnable(mActivity.findViewById(R.id.btnOK), view.isSelected());
        }
    }

}
