/*
 * Click handler for voice buttons on a FillActivity: it reads the item and its EditText from the
 * clicked view's ViewTag and asks the activity's voice provider to recognise speech for that item,
 * using a UI listener bound to the item's adapter and a text builder seeded with the cursor
 * position.
 */
package com.garbenor.waiqing.ui.a.voice;

import android.view.View;
import android.widget.EditText;

import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;

public class VoiceRecogSimpleClickListener implements View.OnClickListener{

	private FillActivity mActivity;
	
	public VoiceRecogSimpleClickListener(FillActivity activity) {
		super();
		mActivity = activity;
	}

	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		// Views without a ViewTag are ignored, so the same listener can sit on any view.
		if(tag != null && tag instanceof ViewTag){
			ViewTag viewTag = (ViewTag) tag;
			InfoItemAdapter.InfoItem infoItem = viewTag.item;
			InfoItemAdapter adapter = mActivity.findInfoItemAdapter(infoItem.getId());
			
			mActivity.getVoiceRecogProvider().requestVoiceRecog(infoItem.getId(), 
					new VoiceRecogInfoItemUIListener(adapter),new VoiceRecogSimpleTextBuilder(viewTag.getInsertPos()));
			
		}
	}

	public static class ViewTag{
		InfoItemAdapter.InfoItem item;
		EditText et;
		
		public ViewTag(InfoItemAdapter.InfoItem item, EditText et) {
			super();
			this.item = item;
			this.et = et;
		}
		
		/**
		 * Returns the cursor position only for a touch-focusable field whose cursor is not at the
		 * end; for "hello" with the cursor after "he" it returns 2, and with the cursor after "o"
		 * it returns -1.
		 */
		public int getInsertPos(){
			int pos = -1;
			if(et.isFocusableInTouchMode() && et.getSelectionEnd() != et.length()){
				pos = et.getSelectionEnd();
			}
			return pos;
		}
		
	}
}
