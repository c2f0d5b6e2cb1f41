/*
 * An AppBaseListener manager that receives one isAuto flag through onHttpLoginGet.
 */
package com.garbenor.core.module;

public interface HttpLoginGetPlugin extends AppBaseListener {
	public void onHttpLoginGet(boolean isAuto);
}
