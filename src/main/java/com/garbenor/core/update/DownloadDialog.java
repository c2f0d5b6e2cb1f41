/*
 * Shows a modal progress dialog that starts a download when it is created and displays the
 * percentage until the event ends. onCreate asks the provider for the download Event, then
 * registers one inner handler for both the end callback and the progress updates; dismiss removes
 * it again. The cancel button cancels the event and marks the dialog as canceled. The optional
 * background button only closes the dialog and leaves the download running.
 */
package com.garbenor.core.update;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.OnEventProgressListener;
import com.garbenor.core.XApplication;
import com.garbenor.library.R;

public class DownloadDialog extends Dialog{

    /**
     * Supplies the Event whose run the dialog tracks, plus the title text. download() is called on
     * each onCreate and must return a non-null Event.
     */
    public interface DownloadProvider{
        Event download();
        String getTitle();
    }

    private DownloadProvider mDownloadProvider;
    private ProgressBar mProgressBar;
    private TextView mTextViewPb;
    private Event mDownloadEvent;
    /**
     * Set only by the cancel button, so callers can tell a user cancel apart from a finished
     * download or a move to the background.
     */
    private boolean mIsCanceled;
    
    private boolean mShowBackgroundRunBtn = true;
    
    private EventHandle mEventHandle;
    
    public DownloadDialog(Context context, DownloadProvider downloadProvider) {
        super(context);
        init(downloadProvider);
    }

    public DownloadDialog(Context context, DownloadProvider downloadProvider, int theme) {
        super(context, theme);
        init(downloadProvider);
    }
    
    private void init(DownloadProvider downloadProvider){
        mDownloadProvider = downloadProvider;
        // The layout is set here, before onCreate, so the views looked up there already exist.
        setContentView(R.layout.xlibrary_update_dialog_download);
    }
    
    /**
     * Must be called before the dialog is first shown, since onCreate reads the flag to wire or
     * hide the button.
     */
    public DownloadDialog setShowBackgroundRunBtn(boolean show){
        mShowBackgroundRunBtn = show;
        return this;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEventHandle = new EventHandle();
        
        mProgressBar = (ProgressBar)findViewById(R.id.pb);
        mTextViewPb = (TextView)findViewById(R.id.tvPb);
        
        ((TextView)findViewById(R.id.tvTitle)).setText(mDownloadProvider.getTitle());
        mTextViewPb.setText(XApplication.getApplication().getString(R.string.update_progress, "0%"));
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                AndroidEventManager.getInstance().cancelEvent(mDownloadEvent);
                mIsCanceled = true;
                cancel();
            }
        });
        if (mShowBackgroundRunBtn) {
            findViewById(R.id.btnBackground).setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    cancel();
                }
            });
        }else {
            findViewById(R.id.btnBackground).setVisibility(View.GONE);
        }
        // The back key and outside touches cannot close the dialog; only the two buttons or the
        // end of the event can.
        setCancelable(false);
        
        mDownloadEvent = mDownloadProvider.download();
        mDownloadEvent.addEventListener(mEventHandle);
        AndroidEventManager.getInstance().addEventProgressListener(mDownloadEvent, mEventHandle);
    }

    private class EventHandle implements EventManager.OnEventListener,OnEventProgressListener{
        @Override
        public void onEventRunEnd(Event event) {
            // cancel() leads to dismiss(), which still sees mDownloadEvent and unregisters the
            // handler. Clearing the field afterwards makes later dismiss calls skip the removal.
            cancel();
            mDownloadEvent = null;
        }

        @Override
        public void onEventProgress(Event event, int pos) {
            // pos is used directly as a percentage; for example, 42 sets the bar to 42 and the
            // text to 42%.
            mProgressBar.setProgress(pos);
            mTextViewPb.setText(XApplication.getApplication().getString(R.string.update_progress, pos+"%"));
        }
    }
    
    public boolean isCanceled(){
        return mIsCanceled;
    }
    
    @Override
    public void dismiss() {
        super.dismiss();
        if (mDownloadEvent != null) {
            mDownloadEvent.removeEventListener(mEventHandle);
            AndroidEventManager.getInstance().removeEventProgressListener(mDownloadEvent, mEventHandle);
        }
    }
}
