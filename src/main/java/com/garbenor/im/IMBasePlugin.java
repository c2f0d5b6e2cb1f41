package com.garbenor.im;

/**
 * A part working on the IM connection: made by an IMServicePlugin manager when the user is logged in
 * to the IM host, released when the connection closes.
 */
public abstract class IMBasePlugin {

	private IMKernel mKernel;

	void onInitial(IMKernel kernel){
		mKernel = kernel;
		onInitial();
	}

	void onRelease(){
		mKernel = null;
		onReleased();
	}

	protected void onInitial(){
	}

	protected void onReleased(){
	}

	/**
	 * Sends one stanza to the IM host; false when the connection is gone.
	 */
	protected boolean sendStanza(String stanza){
		IMKernel kernel = mKernel;
		return kernel != null && kernel.sendStanza(stanza);
	}
}
