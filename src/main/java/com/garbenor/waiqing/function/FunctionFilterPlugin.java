package com.garbenor.waiqing.function;

/**
 * A function's own rule for leaving it out of the function lists (e.g. no right to see it); true
 * leaves it out.
 */
public interface FunctionFilterPlugin extends FunIdBasePlugin {

	public boolean isFilterFunction(String funId);
}
