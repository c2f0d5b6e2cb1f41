/*
 * Declares native calls for page scripts: JSON replies to named callbacks, optionally tied to a
 * thread id, and asynchronous local-storage reads.
 */
package com.garbenor.common.web;

//管理Native方法: 用来给js调
public interface NativeMethod {

    void callBackToJsData(String callBack, String jsonData);

    void callBackToJsData(int threadId, String callBack, String jsonData);

    void getLocalStorage(String key, ValueCallback valueCallback);

}
