package com.garbenor.waiqing.ui.a.fieldsitem.dialog;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.utils.WUtils;

/**
 * A typed field of a dialog form: a box with the given hint, whose text is the field's value as
 * it is typed (the submit button follows whether a required one is still empty).
 */
public class DialogEditTextFillViewProvider implements InfoItemAdapter.FillItemViewProvider{
	
	private int mHintResId;
	
	public DialogEditTextFillViewProvider(int hintResId){
		mHintResId = hintResId;
	}

	@Override
	public View getView(int position, final InfoItem item, View convertView, ViewGroup parent,
			InfoItemAdapter adapter) {
		final Context context = parent.getContext();
		EditText et = new EditText(context);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
				WUtils.dipToPixel(90));
		et.setLayoutParams(lp);
		et.setGravity(Gravity.TOP | Gravity.LEFT);
		et.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		et.setTextColor(Color.DKGRAY);
		et.setBackgroundColor(0xfff5f5f5);
		et.setPadding(WUtils.dipToPixel(20), WUtils.dipToPixel(8), WUtils.dipToPixel(20), WUtils.dipToPixel(8));
		et.setHint(mHintResId);
		et.setText(item.mInfo);
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The value is kept without redrawing the list, so the box keeps its focus.
				String text = s.toString();
				DataContext dc = new DataContext(text, text);
				item.mInfo = text;
				item.mFindResult = dc;
				if(context instanceof FillActivity){
					FillActivity activity = (FillActivity)context;
					activity.getAllDataContext().put(item.getId(), dc);
					activity.checkInfoItemEmpty();
				}
			}
		});
		return et;
	}
}
