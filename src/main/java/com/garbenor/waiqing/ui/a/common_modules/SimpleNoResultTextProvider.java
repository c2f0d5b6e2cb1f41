package com.garbenor.waiqing.ui.a.common_modules;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.ui.NoResultTextProvider;
import com.garbenor.waiqing_core.R;

/**
 * "No" followed by the screen's title, e.g. for a visit list titled 拜访 the list says 暂无拜访.
 */
public class SimpleNoResultTextProvider implements NoResultTextProvider{

	@Override
	public CharSequence onBuildNoResultText(BaseActivity activity) {
		CharSequence title = activity.getTextViewTitle() == null ? null : activity.getTextViewTitle().getText();
		return activity.getString(R.string.no_result_prefix) + (title == null ? "" : title);
	}
}
