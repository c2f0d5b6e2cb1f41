package com.garbenor.core.mock;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.garbenor.core.debug.MockSwitch;
import com.garbenor.waiqing.mock.DebugMockBridge;
import com.garbenor.waiqing.ui.daka.autopunch.mock.AutoDakaMockHooks;

/** Job 23.4: the mock switch and hooks; without MockInfra in the build, installing mocks does nothing. */
@RunWith(RobolectricTestRunner.class)
public class MockHooksRegistryTest {

	@Test
	public void hooksFallBackToThePassThroughUntilInstalled() {
		assertTrue(MockSwitch.AUTO_DAKA);
		DebugMockBridge.tryInstall(RuntimeEnvironment.getApplication());
		AutoDakaMockHooks hooks = MockHooksRegistry.get(AutoDakaMockHooks.class, AutoDakaMockHooks.NOOP);
		assertSame(AutoDakaMockHooks.NOOP, hooks);
		assertFalse(hooks.overrideIsInFence(false));

		AutoDakaMockHooks inFence = new AutoDakaMockHooks() {
			public boolean shouldStartAuxService() { return false; }
			public boolean overrideIsMocking(boolean actual) { return false; }
			public boolean overrideIsInFence(boolean actual) { return true; }
			public boolean overrideHasPunched(int type, boolean actual) { return actual; }
			public boolean overrideHttpDakaSuccess(boolean actual) { return actual; }
			public boolean shouldSynthesizeSuccessPunch() { return false; }
		};
		MockHooksRegistry.install(AutoDakaMockHooks.class, inFence);
		assertTrue(MockHooksRegistry.get(AutoDakaMockHooks.class, AutoDakaMockHooks.NOOP).overrideIsInFence(false));
		MockHooksRegistry.uninstall(AutoDakaMockHooks.class);
		assertSame(AutoDakaMockHooks.NOOP, MockHooksRegistry.get(AutoDakaMockHooks.class, AutoDakaMockHooks.NOOP));
	}
}
