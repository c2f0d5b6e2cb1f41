/*
 * Working replacement for LightCompressor (com.abedelazizshe.lightcompressorlibrary): where the
 * compressed video is written (file name in the folder saveAt).
 */
package com.abedelazizshe.lightcompressorlibrary.config;

public class StorageConfiguration {

	public final String fileName;
	public final String saveAt;
	public final boolean isExternal;

	public StorageConfiguration(String fileName, String saveAt, boolean isExternal) {
		this.fileName = fileName;
		this.saveAt = saveAt;
		this.isExternal = isExternal;
	}
}
