package com.garbenor.core.mock;

/**
 * Mock hook 标记接口，实现按接口类型注册到 {@link MockHooksRegistry}。
 */
public interface MockHooks {}
