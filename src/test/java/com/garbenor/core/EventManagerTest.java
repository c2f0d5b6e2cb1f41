/*
 * Tests AndroidEventManager, the process-wide singleton. pushEventEx runs a runner on a background
 * thread and delivers its end to listeners on the main thread. An equal push made while the first
 * is still running joins that event. runEvent runs synchronously and turns a runner's exception
 * into a failed event. A listener added with addEventListenerOnce hears only one end. The latch in
 * the first test holds the runner open so the duplicate push happens mid-run.
 */
package com.garbenor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class EventManagerTest {

	/**
	 * Same polling as elsewhere: up to 200 rounds of a 10 ms sleep followed by idling the main
	 * looper, stopping once count ends have arrived.
	 */
	private static void idleUntil(List<Event> ended, int count) throws InterruptedException {
		for (int i = 0; i < 200 && ended.size() < count; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void pushedEventRunsInBackgroundAndEndsOnMainThread() throws Exception {
		AndroidEventManager em = AndroidEventManager.getInstance();
		final CountDownLatch release = new CountDownLatch(1);
		final List<Thread> runThreads = new ArrayList<Thread>();
		// The runner records its thread and waits on the latch for up to 5 s, so the event is
		// still running during the second push.
		em.registerEventRunner("/test/echo", new EventManager.OnEventRunner() {
			@Override
			public void onEventRun(Event event) throws Exception {
				runThreads.add(Thread.currentThread());
				release.await(5, TimeUnit.SECONDS);
				event.addReturnParam("echo:" + event.getParamAtIndex(0));
				event.setSuccess(true);
			}
		});
		final List<Event> ended = new ArrayList<Event>();
		final List<Thread> endThreads = new ArrayList<Thread>();
		EventManager.OnEventListener listener = new EventManager.OnEventListener() {
			@Override
			public void onEventRunEnd(Event event) {
				ended.add(event);
				endThreads.add(Thread.currentThread());
			}
		};
		Event e1 = em.pushEventEx("/test/echo", listener, "a");
		// an equal push while the first runs joins it
		Event e2 = em.pushEventEx("/test/echo", listener, "a");
		// The same code with equal params returns the running Event instead of starting another
		// run, so only one end is expected.
		assertSame(e1, e2);
		assertTrue(em.isEventRunning("/test/echo", "a"));
		release.countDown();
		idleUntil(ended, 1);

		// Two pushes, one run, one end.
		assertEquals(1, ended.size());
		assertTrue(e1.isSuccess());
		assertEquals("echo:a", e1.findReturnParam(String.class));
		// The runner ran off the main thread, while the listener was called on the main looper's
		// thread.
		assertFalse(runThreads.get(0) == Looper.getMainLooper().getThread());
		assertSame(Looper.getMainLooper().getThread(), endThreads.get(0));
		assertFalse(em.isEventRunning("/test/echo", "a"));
	}

	@Test
	public void runnerExceptionFailsEventAndOnceListenerIsToldOnce() throws Exception {
		AndroidEventManager em = AndroidEventManager.getInstance();
		// A freshly generated code keeps this runner and listener from clashing with other
		// registrations on the shared singleton.
		final int code = EventCode.generateEventCode();
		em.registerEventRunner(code, new EventManager.OnEventRunner() {
			@Override
			public void onEventRun(Event event) throws Exception {
				throw new XException("bad " + event.getParamAtIndex(0));
			}
		});
		final List<Event> ended = new ArrayList<Event>();
		em.addEventListenerOnce(code, new EventManager.OnEventListener() {
			@Override
			public void onEventRunEnd(Event event) {
				ended.add(event);
			}
		});
		// runEvent returns only after the runner has run. The thrown XException becomes the fail
		// exception, and its message becomes the fail message, for example "bad x".
		Event e = em.runEvent(code, "x");
		assertFalse(e.isSuccess());
		assertNotNull(e.getFailException());
		assertEquals("bad x", e.getFailMessage());
		assertEquals(code, e.getEventCode());
		em.runEvent(code, "y");
		// Ends are posted to the main looper, so the count is only final after idling. The
		// once-listener has been removed by then, so the "y" run adds nothing.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ended.size());
		assertEquals("x", ended.get(0).getParamAtIndex(0));
	}
}
