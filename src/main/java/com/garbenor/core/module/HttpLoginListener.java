package com.garbenor.core.module;

import com.garbenor.core.Event;

import org.json.JSONObject;

/**
 * Told by XApplication.notifyHttpLogin after a successful http login, with the login json.
 */
public interface HttpLoginListener extends AppBaseListener {
	public void onHttpLogined(Event event, JSONObject json);
}
