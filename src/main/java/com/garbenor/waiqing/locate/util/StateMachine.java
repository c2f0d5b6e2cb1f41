/*
 * Runs a string-keyed state machine on an Android Handler, so every message, including the start,
 * stop, halt and timeout commands, is handled on the given Looper's thread and dispatched to the
 * current IState. Subclasses create states through getStateById, and both the outer class and the
 * handler cache them by id. transitionTo only records a destination, which the handler applies
 * after the current message finishes. start must come before any message is handled, and stop ends
 * in an internal stop state that marks the machine stopped again.
 */
package com.garbenor.waiqing.locate.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;

public abstract class StateMachine {

	
	private String mName;
	private SmHandler mSmHandler;
	/**
	 * Cache of states requested through transitionTo, kept for the machine's lifetime, separate
	 * from the handler's cache, which is cleared on stop.
	 */
	private HashMap<String, IState> mMapStateIds;
	
	public StateMachine(String name,Looper looper,String initialStateId) {
		initStateMachine(name, looper, initialStateId);
    }
    
    private void initStateMachine(String name,Looper looper,String initialStateId) {
        mName = name;
        mSmHandler = new SmHandler(looper, this);
        mSmHandler.setInitialStateId(initialStateId);
        mMapStateIds = new HashMap<String, IState>();
    }
    
    /**
     * Read only when the start command is handled, so a change while running takes effect on the
     * next start.
     */
    public void setInitialState(String stateId){
    	mSmHandler.setInitialStateId(stateId);
    }
    
    public void start() {
        mSmHandler.start();
    }
    
    public void stop(){
    	mSmHandler.stop();
    }
    
    public void halt(){
    	mSmHandler.halt();
    }
    
    public void timeout(){
    	mSmHandler.timeout();
    }
    
    public String getCurrentStateId(){
    	// Null while stopped, so once quitting completes the internal "Stop" state's name is not
    	// reported.
    	return mSmHandler.isStopped()?null:mSmHandler.getCurrentStateId();
    }
    
    public final String getName(){
    	return mName;
    }
    
    /**
     * Only records the destination; the switch happens after the handler finishes the message in
     * progress, so two calls within one message keep only the last target.
     */
    public void transitionTo(String stateId){
    	IState state = mMapStateIds.get(stateId);
    	if(state == null){
    		state = getStateById(stateId);
    		mMapStateIds.put(stateId, state);
    	}
        mSmHandler.transitionTo(state);
    }
    
    protected Message obtainMessage(int what){
    	return mSmHandler.obtainMessage(what);
    }
    
    protected Message obtainMessage(int what,Object obj){
    	return mSmHandler.obtainMessage(what,obj);
    }
    
	public void sendMessage(int what){
		if(mSmHandler != null){
			mSmHandler.sendMessage(obtainMessage(what));
		}
	}
    
    protected void sendMessage(int what,Object obj){
    	if(mSmHandler != null){
    		mSmHandler.sendMessage(obtainMessage(what, obj));
    	}
    }
    
    protected void sendMessage(Message msg) {
    	if(mSmHandler != null){
    		mSmHandler.sendMessage(msg);
    	}
    }
    
    /**
     * Must return a state for the id; a null return makes the start command or transitionTo throw
     * IllegalArgumentException.
     */
    protected abstract IState getStateById(String stateId);
    
    /**
     * Called on the handler thread when the current state's processMessage returns false; does
     * nothing by default.
     */
    protected void unhandledMessage(Message msg){} 
    
    /**
     * 状态机的消息处理，默认为停止状态，调用start后进入初始状态
     */
	private static class SmHandler extends Handler{
		
		/**
		 * Commands are matched on both the negative code and the private token object, so an
		 * ordinary message reusing one of these what values still reaches processMessage.
		 */
		private static final int SM_START_CMD = -1;
		private static final int SM_HALT_CMD = -2;
		private static final int SM_QUIT_CMD = -3;
		private static final int SM_TIMEOUT_CMD = -4;
		
		/**
		 * True until start and again once the stop state is reached; while true, handleMessage
		 * drops every message.
		 */
		private boolean mHasQuit = true;

		private static final Object mSmHandlerObj = new Object();
		
		private StateMachine mSm;
        private IState mCurrentState;
        private IState mDestState;
		
		private String mInitialStateId;
		
		private IState mStopState = new StopState();
		
		private HashMap<String, IState> mMapStateIds = new HashMap<String, IState>();
		 
		private SmHandler(Looper looper,StateMachine sm) {
			super(looper);
			mSm = sm;
		}
	
        private boolean isStopped(){
        	return mHasQuit;
        }
        
        private String getCurrentStateId(){
        	return mCurrentState != null ? mCurrentState.getName() : null;
        }
        
        /**
         * A second start while running is ignored; the flag is cleared before the start command is
         * queued, so handleMessage will accept that command.
         */
        private void start(){
        	if(mHasQuit){
        		mHasQuit = false;
        		Message msg = this.obtainMessage(SM_START_CMD, mSmHandlerObj);
        		sendMessage(msg);
        	}
        }
        
        private void stop(){
        	Message msg = this.obtainMessage(SM_QUIT_CMD, mSmHandlerObj);
        	// Placed at the front of the queue so it is handled before waiting messages; if the
        	// machine is already stopped it is dropped.
        	sendMessageAtFrontOfQueue(msg);
        }
        
        private void timeout(){
        	Message msg = this.obtainMessage(SM_TIMEOUT_CMD, mSmHandlerObj);
        	sendMessage(msg);
        }
        
        
        private void halt(){
        	Message msg = this.obtainMessage(SM_HALT_CMD, mSmHandlerObj);
        	sendMessage(msg);
        }
        
        private void setInitialStateId(String initialStateId){
        	mInitialStateId = initialStateId;
        }
        
		private IState getStateById(String stateId) {
			IState state = mMapStateIds.get(stateId);
			if(state == null){
				state = mSm.getStateById(stateId);
				if(state == null){
					throw new IllegalArgumentException("can't create state for state id " + stateId);
				}
				mMapStateIds.put(stateId, state);
			}
			return state;
		}

		private void transitionTo(IState state) {
            if (state == null) {
                throw new IllegalArgumentException("transitionTo state must be non null");
            }
            mDestState = state;
        }
		
        /**
         * With a pending destination, exits the current state, enters the new one and clears the
         * request; reaching the stop state then resets the quit flag and the handler's cache.
         */
        private void performTransitions() {
            IState destState = mDestState;
            
            if (destState != null && mCurrentState != null) {
                mCurrentState.onExit();
                mCurrentState = mDestState;
                mDestState = null;
                mCurrentState.onEnter();
            }

            if(destState != null){
            	if(destState == mStopState){
            		cleanupAfterQuitting();
            	}
            }
        }
        
        private void cleanupAfterQuitting() {
            mDestState = null;
            mHasQuit = true;
            mMapStateIds.clear();
        }
        
        private final boolean isStart(Message msg){
        	return msg.what == SM_START_CMD && msg.obj == mSmHandlerObj;
        }
        
        private final boolean isQuit(Message msg){
        	return msg.what == SM_QUIT_CMD && msg.obj == mSmHandlerObj;
        }

        private final boolean isTimeout(Message msg){
        	return msg.what == SM_TIMEOUT_CMD && msg.obj == mSmHandlerObj;
        }
        
        private final boolean isHalt(Message msg){
        	return msg.what == SM_HALT_CMD && msg.obj == mSmHandlerObj;
        }

		@Override
		public void handleMessage(Message msg) {
			if(mHasQuit){
				return;
			}
			if(isStart(msg)){
				/**
				 * 初始进入状态
				 */
				IState state = getStateById(mInitialStateId);
				mCurrentState = state;
				mCurrentState.onEnter();
			}else if(isQuit(msg)){
				transitionTo(mStopState);
			}else if(isTimeout(msg)){
				mCurrentState.onTimeout();
			}else if(isHalt(msg)){
				mCurrentState.onHalt();
			}else{
				// A state returns false to pass the message on to unhandledMessage.
				if(!mCurrentState.processMessage(msg)){
					mSm.unhandledMessage(msg);
				}
			}
			performTransitions();
		}

		private class StopState implements IState{

			@Override
			public void onEnter() {
			}

			@Override
			public void onExit() {
			}

			@Override
			public boolean processMessage(Message msg) {
				return false;
			}

			@Override
			public void onHalt() {
			}

			@Override
			public void onResume() {
			}

			@Override
			public void onTimeout() {
			}

			@Override
			public String getName() {
				return "Stop";
			}
			
		}
	}
}
