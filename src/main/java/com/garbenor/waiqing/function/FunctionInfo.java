package com.garbenor.waiqing.function;

/**
 * A function the app can open: its id, name, icon, the folder icon that picks its card colours,
 * and its configuration (the class started first is the configuration's tab class).
 */
public class FunctionInfo {
	final String mId;
	public final int mNameResId;
	public final int mResId;
	public final int mFolderIcon;
	final FunctionConfiguration mFunctionConfiguration;

	public FunctionInfo(int nameResId, int resId, int folderIcon, FunctionConfiguration configuration) {
		mId = configuration.getFunId();
		mNameResId = nameResId;
		mResId = resId;
		mFolderIcon = folderIcon;
		mFunctionConfiguration = configuration;
	}

	public String getId(){
		return mId;
	}

	public FunctionConfiguration getFunctionConfiguration(){
		return mFunctionConfiguration;
	}

	public Class<?> getStartActivityClass(){
		return mFunctionConfiguration.getStartActivityClass();
	}

	public int getFolderIcon(){
		return mFolderIcon;
	}
}
