/*
 * Builds a non-cancelable alert from a shared layout with a title, a message and up to two text
 * buttons, configured through chainable setters. Labels and listeners must be set before show,
 * because show reads the button and title texts at that moment to hide empty ones and widen the
 * remaining button. Clicks only forward BUTTON_POSITIVE or BUTTON_NEGATIVE to the given listener,
 * and dismissing is left to that listener.
 */
package com.garbenor.waiqing.face;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FaceXDialog extends Dialog {

    private TextView mTextViewTitle;
    private TextView mTextViewMessage;
    private TextView mBtnPositive;
    private TextView mBtnNegative;

    public FaceXDialog(Context context) {
        super(context, com.garbenor.waiqing_core.R.style.dialog);
        setContentView(com.garbenor.waiqing_core.R.layout.xdialog);
        // The views are looked up once here, and every setter works on these cached references.
        mTextViewTitle = (TextView) findViewById(com.garbenor.waiqing_core.R.id.tvTitle);
        mTextViewMessage = (TextView) findViewById(com.garbenor.waiqing_core.R.id.tvMessage);
        mBtnPositive = (TextView) findViewById(com.garbenor.waiqing_core.R.id.btnOK);
        mBtnNegative = (TextView) findViewById(com.garbenor.waiqing_core.R.id.btnCancel);

        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    public FaceXDialog setMessage(CharSequence message) {
        mTextViewMessage.setText(message);
        return this;
    }

    /**
     * Takes a string resource id, not a number to display.
     */
    public FaceXDialog setMessage(int id) {
        mTextViewMessage.setText(id);
        return this;
    }

    public FaceXDialog setPositiveButton(String label, final DialogInterface.OnClickListener listener) {
        mBtnPositive.setText(label);
        mBtnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener the label is still set, so the button shows but does
                // nothing when tapped.
                if (listener != null) {
                    listener.onClick(FaceXDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
            }
        });
        return this;
    }

    public FaceXDialog setNegativeButton(String label, final DialogInterface.OnClickListener listener) {
        mBtnNegative.setText(label);
        mBtnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(FaceXDialog.this, DialogInterface.BUTTON_NEGATIVE);
                }
            }
        });
        return this;
    }

    /**
     * Same as the two-argument version, plus a text color given as a packed ARGB int.
     */
    public FaceXDialog setNegativeButton(String label, int color, final DialogInterface.OnClickListener listener) {
        mBtnNegative.setText(label);
        mBtnNegative.setTextColor(color);
        mBtnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(FaceXDialog.this, DialogInterface.BUTTON_NEGATIVE);
                }
            }
        });
        return this;
    }

    @Override
    public void setTitle(CharSequence title) {
        mTextViewTitle.setText(title);
    }

    @Override
    public void show() {
        // If both labels are empty only this branch runs, so the negative button is hidden and the
        // empty positive button stays at full width.
        if (TextUtils.isEmpty(mBtnNegative.getText())) {
            mBtnNegative.setVisibility(View.GONE);
            // The cast requires the buttons to sit in a LinearLayout. Weight 0 with MATCH_PARENT
            // lets the one visible button fill the row instead of sharing it by weight.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mBtnPositive.getLayoutParams();
            params.weight = 0;
            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            mBtnPositive.setLayoutParams(params);
        } else if (TextUtils.isEmpty(mBtnPositive.getText())) {
            mBtnPositive.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mBtnNegative.getLayoutParams();
            params.weight = 0;
            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            mBtnNegative.setLayoutParams(params);
        }
        if (TextUtils.isEmpty(mTextViewTitle.getText())) {
            mTextViewTitle.setVisibility(View.GONE);
        } else {
            // With a title present the message is set to 16sp; without one the layout's own size
            // is kept.
            mTextViewMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }
        super.show();
    }

}
