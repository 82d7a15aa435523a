package com.telvizo.mobilemeter;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the UI thread every period milliseconds, from start until stop. */
public class Blink {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final int mPeriod;
	private final Runnable mTask;
	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			mTask.run();
			mHandler.postDelayed(this, mPeriod);
		}
	};

	public Blink(int period, Runnable task) {
		mPeriod = period;
		mTask = task;
	}

	public void start() {
		mHandler.postDelayed(mTick, mPeriod);
	}

	public void stop() {
		mHandler.removeCallbacks(mTick);
	}
}
