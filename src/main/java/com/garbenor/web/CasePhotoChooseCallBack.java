/*
 * Callback for photo choosing that receives the chosen files with their activity, and is told when
 * the dialog closes.
 */
package com.garbenor.web;

import android.app.Activity;

import com.garbenor.common.choose.ChooseCallbackInterface;
import com.garbenor.file.FileInfo;

import java.util.List;

public interface CasePhotoChooseCallBack extends ChooseCallbackInterface{
	public void onPhotoChoosed(Activity activity,List<FileInfo> listPhotos);
	public void onDialogDismiss();
}
