/*
 * Shows a field as a row with its name, a fixed text and an arrow when it has a URL; a tap on the
 * row opens WebViewActivity with that URL and the field's name as title. The same click handler is
 * registered on both paths: when the row is built for a fill screen and when it is built for a
 * detail screen of a FieldsBaseActivity.
 */
package com.garbenor.waiqing.ui.a.fieldsitem;

import android.text.TextUtils;
import android.view.View;

import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.fun.FieldsBaseActivity;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.ui.a.web.WebViewActivity;
import com.garbenor.waiqing.utils.BundleBuilder;

import java.util.List;

/**
 * A field that shows a web page: its row holds the name and the field's text (val); a tap on it
 * opens the page (url) under the field's name. Nothing is filled in it.
 */
public class WebViewFieldsItem extends FieldsItem{

	private final String mUrl;
	private final String mValue;

	public WebViewFieldsItem(String id, String name, String url, String value) {
		super(id, name);
		mUrl = url;
		mValue = value;
		// Always read-only, whatever the caller sets later.
		setCanFill(false);
	}

	@Override
	protected InfoItem onBuildInfoItem(ItemUIType type) {
		InfoItem item = super.onBuildInfoItem(type);
		item.info(mValue);
		// The arrow follows the same test as registerOpenPage, so a row shows an arrow exactly
		// when a tap opens a page.
		item.showArrow(!TextUtils.isEmpty(mUrl));
		return item;
	}

	@Override
	protected void onBuildFillItem(FillActivity activity, InfoItemAdapter adapter) {
		adapter.addItem(buildFillInfoItem(activity.getItemUIType()));
		registerOpenPage(activity);
	}

	@Override
	protected void onBuildInfoItem(BaseActivity activity, ItemUIType type, List<InfoItem> out) {
		super.onBuildInfoItem(activity, type, out);
		// Only a FieldsBaseActivity takes id plugins; on any other activity the row shows but a
		// tap does nothing.
		if(activity instanceof FieldsBaseActivity){
			registerOpenPage((FieldsBaseActivity)activity);
		}
	}

	private void registerOpenPage(final FieldsBaseActivity activity){
		// Null or empty URL: no click handler is registered.
		if(TextUtils.isEmpty(mUrl)){
			return;
		}
		activity.registerIdPlugin(getId(), new FieldsBaseActivity.InfoItemClickHandler() {
			@Override
			public void onHandleInfoItemClicked(InfoItem item, int position, View view) {
				SystemUtils.launchActivity(activity, WebViewActivity.class, new BundleBuilder()
						.putString(WebViewActivity.EXTRA_URL, mUrl)
						.putString(WebViewActivity.EXTRA_TITLE, getName())
						.build());
			}
		});
	}
}
