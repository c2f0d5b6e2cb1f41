/*
 * Robolectric tests for PullToRefreshActivity, where a SimplePullToRefreshPlugin loads pages
 * through an event runner registered on the activity's own event manager. NamesActivity's runner
 * answers in two steps. It picks the step by whether the event carries an XHttpPagination param,
 * so the first load and the next-page load get different pages. EmptyActivity swaps in a runner
 * that blocks on a static latch and returns an empty list. This lets the test look at the hidden
 * list before the first load ends. waitFor keeps idling the main looper so that load ends posted
 * from background threads reach the UI before each check.
 */
package com.garbenor.common.pulltorefresh;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.XHttpPagination;
import com.garbenor.core.http.impl.HttpPageParam;
import com.garbenor.library.R;

/** The list screen the list jobs rest on: the refresh fills the adapter, the loading row adds the next page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class PullToRefreshActivityTest {

	/**
	 * The plugin built at the end of onCreate takes mAdapter. The tests read it afterwards, so it
	 * must already have been assigned in onCreateAdapter during super.onCreate.
	 */
	public static class NamesActivity extends PullToRefreshActivity {
		SetBaseAdapter<String> mAdapter;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The code passed to setLoadEventCode below is the same one, which is how the plugin's
			// loads reach this runner.
			mEventManager.registerEventRunner("/test/names", new EventManager.OnEventRunner() {
				@Override
				public void onEventRun(Event event) throws Exception {
					// With no pagination param this is the first load: two names, then a page
					// param with hasmore true. The next-page load carries a param and gets one
					// name with hasmore false, so the adapter ends with three items and stops
					// asking.
					XHttpPagination page = event.findParam(XHttpPagination.class);
					if (page == null) {
						event.addReturnParam(Arrays.asList("甲", "乙"));
						event.addReturnParam(new HttpPageParam(new JSONObject("{\"offset\":\"2\",\"hasmore\":true}")));
					} else {
						event.addReturnParam(Arrays.asList("丙"));
						event.addReturnParam(new HttpPageParam(new JSONObject("{\"hasmore\":false}")));
					}
					event.setSuccess(true);
				}
			});
			registerPlugin(new SimplePullToRefreshPlugin(mPullToRefreshPlugin, mAdapter).setLoadEventCode("/test/names"));
		}

		@Override
		protected void onInitAttribute(BaseAttribute ba) {
			super.onInitAttribute(ba);
			ba.mActivityLayoutId = R.layout.activity_simple_pulltorefresh;
		}

		@Override
		public ListAdapter onCreateAdapter() {
			// getView ignores convertView and builds a new TextView for every row, which is enough
			// for text lookups in the tests.
			return mAdapter = new SetBaseAdapter<String>() {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					TextView tv = new TextView(parent.getContext());
					tv.setText((String) getItem(position));
					return tv;
				}
			};
		}
	}

	/** A screen whose list stays hidden until its first load, asked before it is created; its load waits for the test. */
	public static class EmptyActivity extends NamesActivity {
		/**
		 * The latch is static with a count of one, so a single countDown opens it for every
		 * EmptyActivity in the process, and it stays open.
		 */
		static final java.util.concurrent.CountDownLatch sRelease = new java.util.concurrent.CountDownLatch(1);

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			setIsHideViewFirstLoad(true);
			super.onCreate(savedInstanceState);
			setNoResultText("没有名单");
			// Registered under the same code after super.onCreate. The second test expects this
			// empty answer, not NamesActivity's names, to reach the list.
			mEventManager.registerEventRunner("/test/names", new EventManager.OnEventRunner() {
				@Override
				public void onEventRun(Event event) throws Exception {
					// Blocks the runner's thread until the test counts the latch down, so the
					// first load is still running while the test checks visibility.
					sRelease.await();
					event.addReturnParam(new java.util.ArrayList<String>());
					event.addReturnParam(new HttpPageParam(new JSONObject("{\"hasmore\":false}")));
					event.setSuccess(true);
				}
			});
		}
	}

	/**
	 * Depth-first search of the view tree for the first TextView whose text equals the string;
	 * contentEquals also matches styled CharSequence text.
	 */
	private static TextView findText(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return (TextView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView tv = findText(((ViewGroup) v).getChildAt(i), text);
				if (tv != null) {
					return tv;
				}
			}
		}
		return null;
	}

	/**
	 * Makes up to 100 attempts about 20 ms apart, roughly two seconds in all. Each attempt idles
	 * the main looper, then runs the check. Only AssertionError is retried; any other exception
	 * from the check propagates at once.
	 */
	private static void waitFor(Runnable check) throws InterruptedException {
		AssertionError last = null;
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				check.run();
				return;
			} catch (AssertionError e) {
				last = e;
			}
			Thread.sleep(20);
		}
		// Reached only after all 100 attempts failed, so last holds the final assertion failure.
		throw last;
	}

	// 25
	@Test
	public void refreshFillsTheListAndTheLastRowLoadsTheNextPage() throws Exception {
		final NamesActivity a = Robolectric.buildActivity(NamesActivity.class).setup().get();
		// the list shows the loading row after the first page, which loads the second one
		waitFor(new Runnable() {
			public void run() {
				assertEquals(Arrays.asList("甲", "乙", "丙"), a.mAdapter.getAllItem());
			}
		});
		// no loading row once the last page says there is no more
		assertEquals(3, a.getPullToRefreshPlugin().getEndlessAdapter().getCount());
	}

	// 25
	@Test
	public void anEmptyAnswerShowsTheScreensNoResultTextAndTheListOnceLoaded() throws Exception {
		final EmptyActivity a = Robolectric.buildActivity(EmptyActivity.class).setup().get();
		// the flag was set before the screen made its list: hidden while the first load runs
		assertEquals(View.GONE, a.getRefreshView().getVisibility());
		// Lets the blocked runner finish, so the first load can end with its empty list.
		EmptyActivity.sRelease.countDown();
		waitFor(new Runnable() {
			public void run() {
				// Searches the whole window for the text set through setNoResultText in
				// EmptyActivity.onCreate.
				TextView tv = findText(a.getWindow().getDecorView(), "没有名单");
				org.junit.Assert.assertNotNull(tv);
				assertEquals(View.VISIBLE, tv.getVisibility());
			}
		});
		assertEquals(View.VISIBLE, a.getRefreshView().getVisibility());
	}
}
