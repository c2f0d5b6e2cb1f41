/*
 * Debounces search input on a pull-to-refresh screen: each text change or search-key press
 * schedules the activity's refresh 700 ms later on the main thread, replacing any refresh still
 * waiting. The search text is not handed to the refresh directly. When request parameters are
 * gathered, onAddHttpParam adds the field's current text as "keyword".
 */
package com.garbenor.waiqing.face.plugin;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing.ui.HttpParamActivityPlugin;

import java.util.HashMap;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class PullToRefreshSearchPlugin extends ActivityPlugin<PullToRefreshActivity> implements HttpParamActivityPlugin {


    @ViewInject(idString = "searchEditText")
    private EditText searchEditText;

    private Runnable mPendingSearch;

    @Override
    protected void onAttachActivity(PullToRefreshActivity activity) {
        super.onAttachActivity(activity);
        // Fills the annotated searchEditText from the activity's view tree, so this must run
        // before the listeners below touch the field.
        FinalActivity.initInjectedView(this, activity.getWindow().getDecorView());
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                performSearch(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchEditText.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key goes through the same delayed path as typing; returning true
                // consumes it, while other actions fall through to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH){
                    performSearch(searchEditText.getText().toString());
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Typing "abc" quickly calls this three times; each call removes the prior runnable, so only
     * the last runs, 700 ms after the final keystroke.
     */
    private void performSearch(String keyword){
        if (mPendingSearch != null) {
            XApplication.getMainThreadHandler().removeCallbacks(mPendingSearch);
        }
        mPendingSearch = new Runnable() {
            
            @Override
            public void run() {
                mActivity.startRefresh();
            }
        };
        XApplication.getMainThreadHandler().postDelayed(mPendingSearch, 700);
    }

    @Override
    public void onAddHttpParam(HashMap<String, String> params) {
        // Reads the text at request time, so the latest input is sent.
        params.put("keyword", searchEditText.getText().toString());
    }
}
