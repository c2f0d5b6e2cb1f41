/*
 * Gives a TextView a long-click listener that puts its text on the system clipboard as plain text
 * with no label, then shows a success toast.
 */
package com.garbenor.waiqing.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.garbenor.core.ToastManager;
import com.garbenor.waiqing_core.R;

/**
 * A long press on a text copies it to the clipboard.
 */
public class CopyHelper {

	public static void setCopyable(final TextView textView){
		textView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				ClipboardManager cm = (ClipboardManager)v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
				// The text is read at press time, so the view's current text is what gets copied.
				cm.setPrimaryClip(ClipData.newPlainText(null, textView.getText()));
				ToastManager.getInstance(v.getContext()).show(R.string.lists_copy_success);
				// Returning true consumes the long press.
				return true;
			}
		});
	}
}
