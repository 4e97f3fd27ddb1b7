/*
 * Runs one reference pressure lookup at a time on a background thread and reports the outcome to
 * an Android Handler. A subclass supplies GetRefPressure, which does the blocking fetch;
 * getPressure records the coordinates and starts the worker, which stores the list and posts a
 * MESSAGE_REF_PRESSURE message. mIsUpdating, shared by caller and worker, decides whether that
 * message is still wanted. stopGetPressure clears the flag and interrupts the worker, so a
 * cancelled query posts nothing, and destroy detaches the handler.
 */
package com.sec.android.app.barometer.DataQuery;

import android.os.Handler;
import android.os.Message;

public abstract class RefPressureQuery {

	/*
	 * Interface to get reference pressure data from server
	 */
    public static final int ERROR_TYPE_NO_ERROR      = 0;
    /**
     * Values for arg1 of the result message; 0 means obj holds a valid list.
     */
    public static final int ERROR_TYPE_NLP_OFF       = 10;
    public static final int ERROR_TYPE_NO_NLP        = 11;  
    public static final int ERROR_TYPE_UPDATING      = 12;
    public static final int ERROR_TYPE_NETWORK       = 13;    
    public static final int ERROR_TYPE_TIME_OUT      = 14;
    public static final int ERROR_TYPE_NOT_AVAILABLE = 15;
    public static final int ERROR_TYPE_UNABLE_TO_FIX = 16;
    public static final int MESSAGE_REF_PRESSURE = 1; 
    
    private Handler mHandler = null;
    private double latitude;
    private double longitude;

    private RefDataList refPressure = null;
    private boolean mIsUpdating = false ;
    private volatile Thread task = null;
    
	public RefPressureQuery (Handler hdl) {
		mHandler = hdl;
	}
	abstract RefDataList GetRefPressure(double longitude, double latitude);
	abstract String GetCPName();
	
	/**
	 * Takes latitude first, the reverse of GetRefPressure; while a query is running the call is
	 * ignored, keeps the old coordinates and still returns true.
	 */
	public boolean getPressure(double latitude, double longitude) {
		if (!mIsUpdating) {
			mIsUpdating = true;
			this.longitude = longitude;
			this.latitude = latitude;
			task = new Thread(new GetRefPressure_Run());
			task.start();
		}   
		return true ;
	}

	public void stopGetPressure() {
		if (mIsUpdating) {
			mIsUpdating = false;
			task.interrupt();
		}
	}
	
	private class GetRefPressure_Run implements Runnable  {
		public void run() {
			// Blocks on the network inside the worker thread.
			RefDataList result = GetRefPressure(longitude, latitude);
			// A run that a later getPressure has replaced sends nothing.
			if (task != Thread.currentThread()) return;
			refPressure = result;
			// A null list sends ERROR_TYPE_NETWORK with a null obj; any non-null list, even an
			// empty one, counts as success.
			if (refPressure == null) {
				sendFailMsg(ERROR_TYPE_NETWORK);
			} else {
				sendSuccesMsg();
			}
	    }
	}

	private void sendSuccesMsg()  {
    	// Sends nothing if stopGetPressure already cleared the flag, and clears it either way so
    	// the next getPressure can start a worker.
    	if (mIsUpdating) {
    		sendMsg(MESSAGE_REF_PRESSURE, ERROR_TYPE_NO_ERROR, 0, refPressure);
    	}
        mIsUpdating=false;
	}

	private void sendFailMsg(int errorType)  {
    	if (mIsUpdating) {
    		sendMsg(MESSAGE_REF_PRESSURE, errorType, 0, null);	
    	}
        mIsUpdating=false;
	}
	
    private void sendMsg(int what, int arg1, int arg2, Object obj){
        Message msg = Message.obtain();
	    msg.what = what; 
	    msg.arg1 = arg1;
	    msg.arg2 = arg2;
	    msg.obj = obj;
	    // After destroy, the message is dropped.
	    if (mHandler != null) mHandler.sendMessage(msg);
    }	
    
    protected void destroy() {
    	mHandler = null;
    }
}
