/*
 * Declares two callbacks, each taking one String of data.
 */
package com.garbenor.web;

public interface IJsMethod {
    // 关闭当前JS窗口
    public void closeJsWindow(String data);

    // app功能，打印成功后调用的js方法
    public void printSuccess(String data);
}
