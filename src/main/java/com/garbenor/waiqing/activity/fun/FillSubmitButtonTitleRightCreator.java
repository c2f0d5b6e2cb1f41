/*
 * Builds the fill screen's submit button as a text button in the title bar and wraps it in a
 * FillSubmitButtonInterface. A click submits directly, except for function id "114". In that case
 * watermark photos are first processed on a background thread while a progress dialog shows, then
 * handed to the activity before submitting. The button starts disabled and is passed to a
 * registered ViewCheckInfoItemEmptyPlugin. If no view is created, an empty interface that reports
 * itself hidden is returned instead.
 */
package com.garbenor.waiqing.activity.fun;

import android.view.View;
import android.widget.TextView;

import com.garbenor.core.XApplication;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.ui.ViewCheckInfoItemEmptyPlugin;
import com.garbenor.waiqing.ui.ViewHideable;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.WatermarkUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.List;

public class FillSubmitButtonTitleRightCreator implements FillSubmitButtonCreator{
    
    /**
     * Set on each onCreateSubmitButton call and read by the background task that processes the
     * photos.
     */
    private FillActivity mActivity;
    
    @Override
    public FillSubmitButtonInterface onCreateSubmitButton(final FillActivity activity) {
        mActivity = activity;
        TextView textView = onCreateView(activity);
        if (textView != null){
            textView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if ("114".equals(WUtils.getFunId(activity))){
                        WQApplication.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                // The progress dialog is made focusable and shown on the UI thread
                                // before the slow work starts.
                                activity.setIsXProgressFocusable(true);
                                activity.showXProgressDialog(WUtils.getString(R.string.camera_photo_saving));
                                XApplication.runOnBackground(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Runs off the UI thread, and the result is applied back
                                        // on the UI thread. An empty list skips seWatermarkPhoto,
                                        // but requestSubmit is still called.
                                        final List pics = WatermarkUtils.handleWatermarkPhoto(mActivity);
                                        WQApplication.runOnUIThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                activity.dismissXProgressDialog();
                                                if (!pics.isEmpty()){
                                                    activity.seWatermarkPhoto(pics);
                                                }
                                                activity.requestSubmit();
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }else {
                        activity.requestSubmit();
                    }
                }
            });
            // Starts disabled; the same view is then given to the plugin registered next.
            WUtils.setViewEnable(textView, false);
            activity.registerPlugin(new ViewCheckInfoItemEmptyPlugin(textView));
            return new TitleRightSubmitButtonInterface(textView);
        }
        return new EmptyFillSubmitButtonInterface();
    }
    
    /**
     * Subclasses can override this to create the button somewhere else. Returning null gives the
     * empty interface and no click handling.
     */
    protected TextView onCreateView(FillActivity activity){
        return (TextView) activity.getBaseScreen().addTextButtonInTitleRight(R.string.submit);
    }
    
    /**
     * Used when no view exists: isShow always returns false, and setIsShow and setText do nothing.
     */
    public static class EmptyFillSubmitButtonInterface implements FillSubmitButtonInterface{

        @Override
        public boolean isShow() {
            return false;
        }

        @Override
        public void setIsShow(boolean show) {
        }

        @Override
        public void setText(int resid) {
        }
        
    }
    
    /**
     * Visibility handling comes from ViewHideable; this class only adds setText, which casts mView
     * to TextView.
     */
    protected static class TitleRightSubmitButtonInterface extends ViewHideable implements FillSubmitButtonInterface{

        public TitleRightSubmitButtonInterface(View view) {
            super(view);
        }
        
        @Override
        public void setText(int resid) {
            ((TextView)mView).setText(resid);
        }
        
    }
}
