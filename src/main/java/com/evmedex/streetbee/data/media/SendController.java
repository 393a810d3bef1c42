/*
 * Drives a sequence of asynchronous steps from its own thread. It calls ISendController.send with
 * count 0, 1, 2 and so on, and after each call that returns true it blocks until resume or dispose
 * is called. The listener can therefore start async work and let that work's completion callback
 * advance the loop. Returning false ends the loop, and dispose stops it.
 */
package com.evmedex.streetbee.data.media;

import android.util.Log;

public class SendController implements Runnable {
    protected static final String TAG = SendController.class.getName();
    protected Thread mThread;
    protected boolean mRun = true;
    protected boolean mNeedWait = false;
    protected ISendController mListener;

    public SendController(ISendController listener) {
        mListener = listener;
    }

    public void setISendController(ISendController listener) {
        mListener = listener;
    }

    public void run() {
        Log.v(TAG, "Running");
        try {
            int count = 0;
            while (mRun) {
                synchronized (this) {
                    // Set before send, so a resume that arrives before the wait below clears it
                    // and the thread does not block forever.
                    mNeedWait = true;
                }
                if (!mListener.send(this, count)) {
                    return;
                }
                count++;
                synchronized (this) {
                    if (mNeedWait) {
                        wait();
                    }
                }
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        Log.v(TAG, "Disposing");
    }

    public void start() {
        Log.v(TAG, "Starting");
        // The thread is only created the first time, so later calls to start do nothing.
        if (mThread == null) {
            mThread = new Thread(this, TAG);
            mThread.start();
        }
    }

    synchronized void resume() {
        Log.v(TAG, "Resume");
        mNeedWait = false;
        notify();
    }

    synchronized void dispose() {
        Log.v(TAG, "Dispose");
        // Wakes the waiting thread, which then sees mRun false and leaves the loop without another
        // send.
        mRun = false;
        resume();
    }

    public static interface ISendController {

        public boolean send(SendController controller, int count);

    }

}
