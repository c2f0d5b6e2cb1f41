/*
 * Shows the status and the setup button for the setting item chosen in SetAdapter. SetAdapter
 * stores that item's checker and launcher in the static fields before calling launchWetSet.
 * onResume reads them to update the status row and the button, and onDestroy clears them.
 */
package com.garbenor.waiqing.tools;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing_core.R;

public class CheckSetWebPlugin extends ActivityPlugin<BaseActivity> implements View.OnClickListener{

    /**
     * Shared across instances. Null means no item was stored, which hides the status row and shows
     * viewTip instead.
     */
    public static SetAdapter.SetChecker checker;
    public static SetAdapter.SetCheckerLauncher launcher;
    @Override
    protected void onResume() {
        super.onResume();
        TextView tvDes = (TextView) mActivity.findViewById(R.id.item_list_view_check_question_tv_desc);
        ImageView ivStatus = (ImageView) mActivity.findViewById(R.id.item_list_view_check_question_ig);
        if(checker != null){
            ((ViewGroup) tvDes.getParent()).setVisibility(View.VISIBLE);
            // Checked again on every resume, so the status updates each time the screen comes back
            // to the front.
            if (checker.checkSetOk()) {
                ivStatus.setImageResource(R.drawable.gen_icon_b);
                tvDes.setTextColor(0xFF00B578);
                tvDes.setText(R.string.tools_set_tip_set);
            } else {
                ivStatus.setImageResource(R.drawable.gen_icon_c);
                tvDes.setTextColor(0xFFFF6430);
                tvDes.setText(R.string.tools_set_tip_unset);
            }
            mActivity.findViewById(R.id.viewTip).setVisibility(View.GONE);
        }else{
            ((ViewGroup) tvDes.getParent()).setVisibility(View.GONE);
            mActivity.findViewById(R.id.viewTip).setVisibility(View.VISIBLE);
        }

        View btnSetup = mActivity.findViewById(R.id.btnSetup);
        if(launcher != null){
            btnSetup.setVisibility(View.VISIBLE);
        }else{
            btnSetup.setVisibility(View.GONE);
        }
        // The listener is attached in both cases, but the button is visible only when launcher is
        // non-null.
        btnSetup.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so that a later screen opened without a stored item does not show the previous
        // item's status.
        checker = null;
        launcher = null;
    }

    @Override
    public void onClick(View view){
        launcher.doLaunch(mActivity);
    }
}
