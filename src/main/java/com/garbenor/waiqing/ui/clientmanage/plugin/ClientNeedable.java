package com.garbenor.waiqing.ui.clientmanage.plugin;

/**
 * A function configuration whose records belong to clients: it names the client function (9, 47,
 * 101...) its clients come from.
 */
public interface ClientNeedable {
	public String getClientFunId();
}
