/*
 * Flags a field's row as being recognised while speech for that field is recognised, and redraws
 * the row when the flag turns on and off.
 */
package com.garbenor.waiqing.ui.a.voice;

import com.garbenor.waiqing.adapter.InfoItemAdapter;

/**
 * Marks the field's row while its speech is recognised ("voice_recoging" extra) and redraws it.
 */
public class VoiceRecogInfoItemUIListener implements VoiceRecogListener{
	
	private InfoItemAdapter mAdapter;
	
	public VoiceRecogInfoItemUIListener(InfoItemAdapter adapter){
		mAdapter = adapter;
	}

	@Override
	public void onVoiceRecogStarted(String id) {
		update(id, true);
	}

	@Override
	public void onVoiceRecogStoped(String id) {
		update(id, false);
	}
	
	/**
	 * Does nothing for a null adapter or an id the adapter does not know. Only the matching row is
	 * redrawn.
	 */
	private void update(String id,boolean recoging){
		if(mAdapter != null){
			InfoItemAdapter.InfoItem item = mAdapter.findInfoItemById(id);
			if(item != null){
				item.setExtra("voice_recoging", recoging);
				mAdapter.notifyItemChanged(item);
			}
		}
	}
}
