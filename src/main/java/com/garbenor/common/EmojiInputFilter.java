package com.garbenor.common;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Drops emoji from typed or pasted text: characters outside the basic plane (surrogate pairs),
 * the other-symbol characters and the emoji presentation selector.
 */
public class EmojiInputFilter implements InputFilter {

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		StringBuilder sb = null;
		for (int i = start; i < end; i++) {
			char c = source.charAt(i);
			if (isEmoji(c)) {
				if (sb == null) {
					sb = new StringBuilder(source.subSequence(start, i));
				}
			} else if (sb != null) {
				sb.append(c);
			}
		}
		return sb == null ? null : sb.toString();
	}

	private static boolean isEmoji(char c) {
		int type = Character.getType(c);
		return type == Character.SURROGATE || type == Character.OTHER_SYMBOL || c == 0xfe0f || c == 0x200d;
	}
}
