package com.garbenor.waiqing.adapter;

/**
 * Hands a FieldsBuilder the InfoItemAdapter to build into instead of a new one.
 */
public interface InfoItemAdapterCreator {
	public InfoItemAdapter onCreateInfoItemAdapter();
}
