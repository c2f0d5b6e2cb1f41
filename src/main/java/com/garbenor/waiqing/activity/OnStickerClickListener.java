/*
 * One callback for each sticker action: editor, top, delete, using.
 */
package com.garbenor.waiqing.activity;

public interface OnStickerClickListener {
    void onEditor();

    void onTop();

    void onDelete();

    void onUsing();
}
