package com.garbenor.waiqing.ui.daka.autopunch.mock;

import com.garbenor.core.mock.MockHooks;

/**
 * Test overrides for the auto-daka flow.
 *
 * <p>{@link #NOOP} passes every actual value through unchanged.
 */
public interface AutoDakaMockHooks extends MockHooks {

    /**
     * Passthrough implementation: returns the actual values unchanged.
     */
    AutoDakaMockHooks NOOP = new AutoDakaMockHooks() {
        @Override public boolean shouldStartAuxService() { return true; }
        @Override public boolean overrideIsMocking(boolean actual) { return actual; }
        @Override public boolean overrideIsInFence(boolean actual) { return actual; }
        @Override public boolean overrideHasPunched(int type, boolean actual) { return actual; }
        @Override public boolean overrideHttpDakaSuccess(boolean actual) { return actual; }
        @Override public boolean shouldSynthesizeSuccessPunch() { return false; }
    };

    /**
     * @return whether the auxiliary service should be started
     */
    boolean shouldStartAuxService();

    /**
     * @param realIsMocking the actual mocking state
     */
    boolean overrideIsMocking(boolean realIsMocking);

    /**
     * @param realIsInFence true when the location is inside the fence
     */
    boolean overrideIsInFence(boolean realIsInFence);

    /**
     * @param type           punch type
     * @param realHasPunched the actual "already punched" flag
     */
    boolean overrideHasPunched(int type, boolean realHasPunched);

    /**
     * @param realSuccess the actual result of the daka request
     */
    boolean overrideHttpDakaSuccess(boolean realSuccess);

    /**
     * @return whether a successful punch record should be synthesized
     */
    boolean shouldSynthesizeSuccessPunch();
}
