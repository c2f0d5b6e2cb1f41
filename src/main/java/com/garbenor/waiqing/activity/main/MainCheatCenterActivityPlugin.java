/*
 * On attach, reads a stored flag that defaults to false. When it is set, the cheat-center view
 * opens a web activity on click, and four child views start spinning forever, each at its own
 * speed. When it is unset, the entry is hidden instead. onDestroy cancels the spins so they do not
 * keep running after the activity ends.
 */
package com.garbenor.waiqing.activity.main;

import android.os.Bundle;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.nineoldandroids.animation.ObjectAnimator;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQSharedPreferenceDefine;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

public class MainCheatCenterActivityPlugin extends ActivityPlugin<BaseActivity> {
	private View viewWorkBench;
	public MainCheatCenterActivityPlugin(View viewWorkBench){
		this.viewWorkBench = viewWorkBench;
	}

	private ObjectAnimator rotationAnimator1;
	private ObjectAnimator rotationAnimator2;
	private ObjectAnimator rotationAnimator3;
	private ObjectAnimator rotationAnimator4;
	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		
		// A missing preference reads as false, so the entry stays hidden unless the flag was
		// stored as true.
		if (WQSharedPreferenceDefine.getBooleanValue("showpreventioncheatcenter", false)) {
			viewWorkBench.findViewById(R.id.cheatCenter).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						Bundle bundle = new Bundle();
						bundle.putString("url", "/antiCheating");
						bundle.putString("title", WUtils.getString(R.string.main_cheat_center));
						bundle.putBoolean("checkx5", false);
						bundle.putBoolean("useh5back", false);

						// The activity class is looked up by name only when clicked; if it cannot
						// be found, the stack trace is printed and nothing opens.
						Class<?> weexCls = Class.forName("com.garbenor.web.XWebViewActivity");
						SystemUtils.launchActivity(mActivity, weexCls, bundle);
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}
			});

			// Going from 360 to 0 spins the view counterclockwise. With the linear interpolator
			// and infinite repeat it turns at a steady rate. One full turn takes 2000, 3000, 4000
			// and 5000 ms for views 1 to 4, so each spins slower than the last.
			rotationAnimator1 = ObjectAnimator.ofFloat(viewWorkBench.findViewById(R.id.cheatCenter1), "rotation", 360, 0);
			rotationAnimator1.setDuration(2000);
			rotationAnimator1.setRepeatCount(ObjectAnimator.INFINITE);
			rotationAnimator1.setInterpolator(new LinearInterpolator());
			rotationAnimator1.start();
			rotationAnimator2 = ObjectAnimator.ofFloat(viewWorkBench.findViewById(R.id.cheatCenter2), "rotation", 360, 0);
			rotationAnimator2.setDuration(3000);
			rotationAnimator2.setRepeatCount(ObjectAnimator.INFINITE);
			rotationAnimator2.setInterpolator(new LinearInterpolator());
			rotationAnimator2.start();
			rotationAnimator3 = ObjectAnimator.ofFloat(viewWorkBench.findViewById(R.id.cheatCenter3), "rotation", 360, 0);
			rotationAnimator3.setDuration(4000);
			rotationAnimator3.setRepeatCount(ObjectAnimator.INFINITE);
			rotationAnimator3.setInterpolator(new LinearInterpolator());
			rotationAnimator3.start();
			rotationAnimator4 = ObjectAnimator.ofFloat(viewWorkBench.findViewById(R.id.cheatCenter4), "rotation",360, 0);
			rotationAnimator4.setDuration(5000);
			rotationAnimator4.setRepeatCount(ObjectAnimator.INFINITE);
			rotationAnimator4.setInterpolator(new LinearInterpolator());
			rotationAnimator4.start();
		}else{
			viewWorkBench.findViewById(R.id.cheatCenter).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// All four animators are assigned together in the flag branch, so checking the first one
		// is enough. They stay null when the entry was hidden.
		if (rotationAnimator1 != null) {
			rotationAnimator1.cancel();
			rotationAnimator2.cancel();
			rotationAnimator3.cancel();
			rotationAnimator4.cancel();
		}
	}
}
