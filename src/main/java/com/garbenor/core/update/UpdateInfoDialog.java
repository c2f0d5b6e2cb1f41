/*
 * Builds its whole view in code: a vertical root holds a hidden title, a scrolling message that
 * fills the spare height, and a row of buttons. Each setter changes one of these views, and a
 * button that is added joins the row at once.
 */
package com.garbenor.core.update;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The dialog telling of a new version: a title, the text of what is new, and up to two buttons.
 * A button calls its listener with the dialog and BUTTON_POSITIVE / BUTTON_NEGATIVE; the listener
 * decides whether the dialog closes.
 */
public class UpdateInfoDialog extends Dialog {

	private final TextView		mTextViewTitle;
	private final TextView		mTextViewMessage;
	private final LinearLayout	mLayoutButtons;

	public UpdateInfoDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 16dp in pixels; at density 2.0 this is 32 px, and the bottom padding is half of that (16
		// px).
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(padding, padding, padding, padding / 2);
		mTextViewTitle = new TextView(context);
		mTextViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		mTextViewTitle.setTypeface(Typeface.DEFAULT_BOLD);
		// The title stays GONE until setTitle is called, so a dialog without a title leaves no gap
		// above the message.
		mTextViewTitle.setVisibility(View.GONE);
		root.addView(mTextViewTitle);
		ScrollView sv = new ScrollView(context);
		mTextViewMessage = new TextView(context);
		mTextViewMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		mTextViewMessage.setPadding(0, padding / 2, 0, padding / 2);
		sv.addView(mTextViewMessage);
		// A height of 0 with weight 1 lets the message take only the spare space and scroll, so
		// the title and buttons stay on screen.
		root.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		mLayoutButtons = new LinearLayout(context);
		mLayoutButtons.setOrientation(LinearLayout.HORIZONTAL);
		root.addView(mLayoutButtons);
		setContentView(root);
	}

	public UpdateInfoDialog setMessage(CharSequence message) {
		mTextViewMessage.setText(message);
		return this;
	}

	/**
	 * Overrides Dialog's title so the text goes into the custom title view and shows it.
	 */
	@Override
	public void setTitle(CharSequence title) {
		mTextViewTitle.setText(title);
		mTextViewTitle.setVisibility(View.VISIBLE);
	}

	public UpdateInfoDialog setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
		addButton(text, listener, DialogInterface.BUTTON_POSITIVE);
		return this;
	}

	public UpdateInfoDialog setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
		addButton(text, listener, DialogInterface.BUTTON_NEGATIVE);
		return this;
	}

	private void addButton(CharSequence text, final DialogInterface.OnClickListener listener, final int which) {
		Button b = new Button(getContext());
		b.setText(text);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a listener, the listener alone decides whether the dialog closes; with no
				// listener, the button just dismisses it.
				if (listener != null) {
					listener.onClick(UpdateInfoDialog.this, which);
				} else {
					dismiss();
				}
			}
		});
		// Width 0 with weight 1 shares the row's width equally among all the buttons.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		// A negative button is put at index 0, so it sits left of the positive one in whatever
		// order they are set.
		if (which == DialogInterface.BUTTON_NEGATIVE) {
			mLayoutButtons.addView(b, 0, lp);
		} else {
			mLayoutButtons.addView(b, lp);
		}
	}
}
