package com.garbenor.common;

/**
 * Runs items one after another; listeners hear of each item's end.
 */
public class ExecutorManager {

	public interface ExecuteListener<T> {
		public void onExecuteFinish(T item, boolean success);
	}
}
