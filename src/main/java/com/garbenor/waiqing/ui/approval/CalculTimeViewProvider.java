/*
 * Draws one editable calculated-time row for an InfoItemAdapter. A recycled view is reused only
 * when it is this layout; otherwise a new one is inflated. Each bind first detaches the text
 * watchers left by the row drawn before, then puts the item's text, and only then attaches new
 * watchers. A value watcher stores what is typed back into the item and into the enclosing
 * FillActivity, which it finds by unwrapping the context.
 */
package com.garbenor.waiqing.ui.approval;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing_core.R;

/**
 * The row of a calculated length of time (a leave's length): the name, the length typed in
 * (etInfo, with the field's input type and text watchers; what is typed is the row's value), the
 * length as shown (tvInfo, through the row's displayer) and a tip line under them
 * (field_calcul_time_view_provider_tv_tip, hidden until a subclass shows one).
 */
public class CalculTimeViewProvider implements InfoItemAdapter.FillItemViewProvider {

	@Override
	public View getView(int position, final InfoItemAdapter.InfoItem item, View convertView, ViewGroup parent,
			InfoItemAdapter adapter) {
		View view = convertView;
		// A recycled view from another provider's layout has a different root id, so it is not
		// reused.
		if (view == null || view.getId() != R.id.field_calcul_time_view_provider) {
			view = SystemUtils.inflate(parent.getContext(), R.layout.field_calcul_time_view_provider);
		}
		TextView tvName = (TextView) view.findViewById(R.id.tvName);
		tvName.setText(item.mName);
		tvName.setTextColor(adapter.getNameColorProvider().getNameColor(item.isMustFit()));
		TextView tvInfo = (TextView) view.findViewById(R.id.tvInfo);
		// The displayer returns true when it has filled tvInfo itself; with no displayer, or on
		// false, the raw info text is shown.
		if (item.mDisplayer == null || !item.mDisplayer.displayInfo(tvInfo, item.mInfo, item)) {
			tvInfo.setText(item.mInfo);
		}
		view.findViewById(R.id.field_calcul_time_view_provider_tv_tip).setVisibility(View.GONE);

		EditText et = (EditText) view.findViewById(R.id.etInfo);
		// the watchers of the row drawn before are taken off before the text is put
		Object old = et.getTag();
		// The tag holds the array stored by an earlier bind. Without removing it, setText below
		// would fire the old row's watchers and write this item's text into that other item.
		if (old instanceof TextWatcher[]) {
			for (TextWatcher w : (TextWatcher[]) old) {
				et.removeTextChangedListener(w);
			}
		}
		et.setOnFocusChangeListener(null);
		// No watcher is attached at this point, so putting the item's own text triggers neither
		// the value watcher nor the builder's watchers.
		et.setText(item.mInfo);
		et.setEnabled(item.isFillItem() && adapter.isEnable());
		FieldsItem.InfoItemBuilder builder = item.mInfoItemBuilder instanceof FieldsItem.InfoItemBuilder
				? (FieldsItem.InfoItemBuilder) item.mInfoItemBuilder : null;
		if (builder != null && builder.mEditInputType != 0) {
			et.setInputType(builder.mEditInputType);
		}
		final Context context = parent.getContext();
		TextWatcher valueWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				FillActivity activity = findFillActivity(context);
				String text = s.toString();
				// Text equal to the stored value returns early, so nothing is written and the
				// emptiness check does not run again.
				if (TextUtils.equals(text, item.mInfo)) {
					return;
				}
				item.mInfo = text;
				if (activity != null) {
					FillActivity.InfoItemLaunchInfo info = activity.getInfoItemLaunchInfo(item.getId());
					if (info != null) {
						// The typed text becomes the item's find result, used as both values of
						// the DataContext.
						info.mFindResult = new DataContext(text, text);
					}
					activity.checkInfoItemEmpty();
				}
			}
		};
		// n is 0 when there is no FieldsItem builder or it has no extra watchers. The value
		// watcher takes slot 0 and is added first. With two builder watchers the array holds 3.
		int n = builder == null || builder.mEditTextWatchers == null ? 0 : builder.mEditTextWatchers.size();
		TextWatcher[] watchers = new TextWatcher[n + 1];
		watchers[0] = valueWatcher;
		for (int i = 0; i < n; i++) {
			watchers[i + 1] = builder.mEditTextWatchers.get(i);
		}
		for (TextWatcher w : watchers) {
			et.addTextChangedListener(w);
		}
		// Kept so the next bind of this recycled view can remove exactly these watchers.
		et.setTag(watchers);
		return view;
	}

	static FillActivity findFillActivity(Context context) {
		// Unwraps nested wrappers such as a theme wrapper until a FillActivity is found. It
		// returns null once a context that is not a wrapper is reached.
		while (context instanceof ContextWrapper) {
			if (context instanceof FillActivity) {
				return (FillActivity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}
}
