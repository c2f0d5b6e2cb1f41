/*
 * Contract for listeners that receive the MainActivity through an onCreate callback.
 */
package com.garbenor.waiqing.activity.main;

import com.garbenor.core.module.AppBaseListener;

public interface MainActivityOnCreateUIPlugin extends AppBaseListener {

    public void onCreate(MainActivity activity);
}
