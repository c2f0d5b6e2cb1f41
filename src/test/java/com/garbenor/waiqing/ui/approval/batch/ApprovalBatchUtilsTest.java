package com.garbenor.waiqing.ui.approval.batch;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.garbenor.waiqing.R;

@RunWith(RobolectricTestRunner.class)
public class ApprovalBatchUtilsTest {

	@Test
	public void joinsNonEmptyIdsUpToTheLimit() {
		assertEquals("a,b", ApprovalBatchUtils.joinIds(Arrays.asList("a", "", null, "b", "c"), 2));
		assertEquals("", ApprovalBatchUtils.joinIds(Collections.<String>emptyList(), ApprovalBatchUtils.MAX_BATCH));
		assertEquals("外勤", RuntimeEnvironment.getApplication().getString(R.string.app_name));
	}
}
