/*
 * Perspective tab screen whose tab content is ClientManageNearbyActivity. It adds a gray info
 * label with an icon on the left of the title bar. While the screen exists it listens for results
 * of the "/clientele/nearby" event and shows the client count there. The count is drawn in black
 * within the sentence.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.fun.PerspectiveTab2Activity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import org.json.JSONObject;

public class ClientManageDistributionTabActivity extends PerspectiveTab2Activity{

	private TextView mTextViewInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The label is created with a placeholder string. It is then restyled: margins, gray 16sp
		// text, no background, and the nav icon on its left. Its text is cleared until the first
		// nearby result arrives.
		mTextViewInfo = (TextView)WUtils.addTextButtonInTitleLeft(mRelativeLayoutTitle, R.string.app_name);
        RelativeLayout.LayoutParams p = (android.widget.RelativeLayout.LayoutParams) mTextViewInfo.getLayoutParams();
        p.leftMargin = SystemUtils.dipToPixel(this, 35);
        p.rightMargin = SystemUtils.dipToPixel(this, 35);
        mTextViewInfo.setLayoutParams(p);
        SystemUtils.setTextColorResId(mTextViewInfo, R.color.gray);
        mTextViewInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mTextViewInfo.setText(null);
        mTextViewInfo.setBackgroundResource(0);
        mTextViewInfo.setCompoundDrawablePadding(SystemUtils.dipToPixel(this, 2));
        mTextViewInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.manage_nav_icon, 0, 0, 0);
        
		// Paired with the removal in onDestroy so the destroyed screen stops receiving results.
		AndroidEventManager.getInstance().addEventListener("/clientele/nearby", this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AndroidEventManager.getInstance().removeEventListener("/clientele/nearby", this);
	}

	@Override
	protected void onInitTab(boolean bLeaderPerspective) {
		mTabClass = ClientManageNearbyActivity.class;
	}
	
	@Override
	protected void requestGetAuth() {
		// No auth request is made. The view type comes straight from the intent and defaults to 3
		// when absent.
		handleViewType(getIntent().getIntExtra("view_type", 3));
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if(event.isEventCode("/clientele/nearby")
				&& event.isSuccess()){
			JSONObject jo = event.findReturnParam(JSONObject.class);
			// "is_all" picks the complete-count or incomplete-count wording. Both strings are
			// formatted with count_num.
			boolean is_all = WUtils.safeGetBoolean(jo, "is_all");
			int count_num = WUtils.safeGetInt(jo, "count_num");
			
			String s = getString(is_all?R.string.clientmanage_nearby_total_client:R.string.clientmanage_nearby_total_client_no_complete, count_num);
			String sub = String.valueOf(count_num);
			SpannableStringBuilder ssb = new SpannableStringBuilder(s);
			// The span covers the first occurrence of the number's text. For count_num 12 it
			// colors the first "12" in the formatted sentence. If the number is not found (pos
			// -1), the text is shown without a span.
			int pos = s.indexOf(sub);
			if(pos >= 0){
				ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.normal_black));
                ssb.setSpan(span, pos, pos + sub.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			mTextViewInfo.setText(ssb);
		}
	}
}
