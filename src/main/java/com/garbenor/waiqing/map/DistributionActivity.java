package com.garbenor.waiqing.map;

import android.app.Activity;
import android.content.Intent;

import java.io.Serializable;

/**
 * The distribution's launch and result: the search screen is started with its configuration in
 * the intent, and a picked item goes back to the caller under "result".
 */
public class DistributionActivity {

	public static final String EXTRA_CONFIGURATION = "distribution_configuration";

	@SuppressWarnings("unchecked")
	public static <T extends DistributionItem> DistributionConfiguration<T> getConfiguration(Activity activity) {
		return (DistributionConfiguration<T>) activity.getIntent().getSerializableExtra(EXTRA_CONFIGURATION);
	}

	public static void returnDistributionCompany(Activity activity, DistributionItem item, DistributionConfiguration<?> configuration) {
		Intent intent = new Intent();
		intent.putExtra("result", (Serializable) item);
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}
}
