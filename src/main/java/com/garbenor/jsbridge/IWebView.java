/*
 * Minimal web view abstraction that loads a URL and exposes its Context.
 */
package com.garbenor.jsbridge;

import android.content.Context;

public interface IWebView{

    void loadUrl(String url);

    Context getContext();

}
