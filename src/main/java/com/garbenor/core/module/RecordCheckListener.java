package com.garbenor.core.module;

/**
 * Asked before a recording starts; false stops it.
 */
public interface RecordCheckListener extends AppBaseListener {
	public boolean onRecordCheck();
}
