package com.garbenor.im.ui;

import com.garbenor.core.ActivityBasePlugin;

/**
 * A function's part of a chat's send area, registered with the chat screen as its plugin.
 */
public interface SendPlugin extends ActivityBasePlugin{
}
