package com.garbenor.waiqing.function;

/**
 * A plugin registered for one function id (FunctionManager.registerFunIdPlugin,
 * FunctionConfiguration.manageFunIdPlugin) and found again by that id and its type.
 */
public interface FunIdBasePlugin {
}
