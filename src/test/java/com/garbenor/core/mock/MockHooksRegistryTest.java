package com.garbenor.core.mock;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.garbenor.core.debug.MockSwitch;
import com.garbenor.waiqing.mock.DebugMockBridge;
import com.garbenor.waiqing.ui.daka.autopunch.mock.AutoDakaMockHooks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.garbenor.core.XApplication;

/**
 * The auto-punch mock hooks pass real values through until a hook is installed for the exact
 * type; without MockInfra on the class path the bridge installs nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class MockHooksRegistryTest {

	@Test
	public void installedHookReplacesPassthroughUntilUninstalled() {
		DebugMockBridge.tryInstall(RuntimeEnvironment.getApplication());
		AutoDakaMockHooks hooks = MockHooksRegistry.get(AutoDakaMockHooks.class, AutoDakaMockHooks.NOOP);
		assertSame(AutoDakaMockHooks.NOOP, hooks);
		assertTrue(hooks.overrideIsInFence(true));
		assertTrue(MockSwitch.AUTO_DAKA);

		AutoDakaMockHooks failing = new AutoDakaMockHooks() {
			@Override public boolean shouldStartAuxService() { return false; }
			@Override public boolean overrideIsMocking(boolean actual) { return true; }
			@Override public boolean overrideIsInFence(boolean actual) { return false; }
			@Override public boolean overrideHasPunched(int type, boolean actual) { return true; }
			@Override public boolean overrideHttpDakaSuccess(boolean actual) { return false; }
			@Override public boolean shouldSynthesizeSuccessPunch() { return false; }
		};
		MockHooksRegistry.install(AutoDakaMockHooks.class, failing);
		assertFalse(MockHooksRegistry.get(AutoDakaMockHooks.class, AutoDakaMockHooks.NOOP).overrideHttpDakaSuccess(true));
		MockHooksRegistry.uninstall(AutoDakaMockHooks.class);
		assertSame(AutoDakaMockHooks.NOOP, MockHooksRegistry.get(AutoDakaMockHooks.class, AutoDakaMockHooks.NOOP));
	}
}
