/*
 * doWork takes no input and returns without doing anything.
 */
package com.garbenor.waiqing.ui.daka;

public class RemindWorker {
    public void doWork() {
    }
}
