/*
 * Runs a chain of interceptors one after another, letting each pause the calling thread until
 * another thread calls continueExecute or interruptExecute. For each interceptor, startIntercept
 * resets the shared mSuccess and mNotified flags. mNotified records a signal that arrives before
 * the wait begins, so that signal is not lost.
 */
package com.garbenor.core.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HttpEventInterceptHandler {

	private boolean mSuccess = true;
	private Exception mException;
	private List<HttpEventIntercepter> mIntercepters = new ArrayList<>();
	private Object mSync = new Object();
	private long mWaitTime;
	private boolean mNotified;
	
	public void setWaitTime(long t){
		mWaitTime = t;
	}
	
	public void addIntercepter(HttpEventIntercepter i){
		mIntercepters.add(i);
	}
	
	public void continueExecute(HttpEventIntercepter i){
		mSuccess = true;
		synchronized (mSync) {
			mNotified = true;
			mSync.notify();
		}
	}
	
	public void interruptExecute(HttpEventIntercepter i){
		mSuccess = false;
		synchronized (mSync) {
			mNotified = true;
			mSync.notify();
		}
	}
	
	/**
	 * Returns true when the chain was stopped. If an interceptor returns true and then receives
	 * interruptExecute, or gets no signal before the timeout (mWaitTime if positive, otherwise ten
	 * minutes), mSuccess stays false and the loop ends.
	 */
	public boolean startIntercept(){
		for(HttpEventIntercepter i:mIntercepters){
			mSuccess = false;
			synchronized (mSync) {
				mNotified = false;
			}
			if(i.onIntercept()){
				synchronized (mSync) {
					try{
						if(mNotified){
							// Already continued or interrupted, so there is nothing to wait for.
						}else if(mWaitTime > 0){
							mSync.wait(mWaitTime);
						}else{
							mSync.wait(10 * 60 * 1000);
						}
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
				if(mSuccess == false){
					break;
				}
			}else{
				mSuccess = true;
			}
		}
		return mSuccess == false;
	}
	
	public Exception getException(){
		return mException;
	}
	
	public List<HttpEventIntercepter> getIntercepters(){
		return Collections.unmodifiableList(mIntercepters);
	}
	
	public interface HttpEventIntercepter{
		public boolean onIntercept();
	}
}
