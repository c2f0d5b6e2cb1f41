package com.garbenor.waiqing.activity.choose;

import com.garbenor.im.ui.simpleimpl.ChoosePictureActivity;

/**
 * The album picture chooser of the forms and reports: the same screen as the chat's
 * (ChoosePictureActivity: at most "maxchoosecount" pictures, returned as "pics").
 */
public class ChoosePhotoActivity extends ChoosePictureActivity{
}
