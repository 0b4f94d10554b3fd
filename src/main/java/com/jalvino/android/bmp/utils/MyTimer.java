package com.jalvino.android.bmp.utils;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

/**
 * Countdown driven by a Handler on the thread that created the instance. Calling start again
 * cancels any pending tick first.
 */
public abstract class MyTimer {

    /**
     * Elapsed realtime in millis when the countdown should stop.
     */
    private long mStopTimeInFuture;

    /**
     * The interval in millis that the user receives callbacks
     */
    private long mCountdownInterval;

    private static final int MSG = 1;

    private boolean mStarted = false;

    /**
     * Cancel the countdown.
     */
    public final void cancel() {
        // Dropping the queued message is what stops further ticks. Cancel does not call onFinish.
        mHandler.removeMessages(MSG);
        mStarted = false;
    }

    public void start(long millisInFuture, long countDownInterval) {
        if(mStarted) {
            cancel();
        }
        mCountdownInterval = countDownInterval;
        // A zero or negative duration calls onFinish at once, inside start, with no onTick call.
        if(millisInFuture <= 0) {
            cancel();
            onFinish();
        } else {
            mStarted = true;
            mStopTimeInFuture = SystemClock.elapsedRealtime() + millisInFuture;
            // The first tick is posted right away, so onTick first gets nearly the full duration.
            mHandler.sendMessage(mHandler.obtainMessage(MSG));
        }
    }

    /**
     * Callback fired on regular interval.
     * @param millisUntilFinished The amount of time until finished.
     */
    public abstract void onTick(long millisUntilFinished);

    /**
     * Callback fired when the time is up.
     */
    public abstract void onFinish();

    public boolean isStarted() {
        return mStarted;
    }

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            synchronized (MyTimer.this) {
                // Measured against elapsedRealtime, so changing the wall clock does not move the
                // deadline.
                final long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();

                if (millisLeft <= 0) {
                    cancel();
                    onFinish();
                } else if (millisLeft < mCountdownInterval) {
                    // no tick, just delay until done
                    sendMessageDelayed(obtainMessage(MSG), millisLeft);
                }
                else {
                    final long lastTickStart = SystemClock.elapsedRealtime();
                    onTick(millisLeft);

                    // take into account user's onTick taking time to execute
                    long delay = lastTickStart + mCountdownInterval - SystemClock.elapsedRealtime();

                    // special case: user's onTick took more than interval to
                    // complete, skip to next interval
                    while (delay < 0) delay += mCountdownInterval;

                    // With a 1000 ms interval and an onTick that takes 2300 ms, delay goes -1300,
                    // then -300, then 700, so ticks stay on the interval grid.
                    sendMessageDelayed(obtainMessage(MSG), delay);
                }
            }
        }
    };
}
