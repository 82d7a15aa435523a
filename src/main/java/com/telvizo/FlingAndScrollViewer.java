package com.telvizo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A row of full-size pages, one shown at a time. A fling or swipe moves one page in its direction
 * and reports the new page's index to the listener.
 */
public class FlingAndScrollViewer extends ViewGroup {

	/** Told the index of the page that a fling or swipe moved to */
	public interface onViewChangedEvent {
		void onViewChange(int currentViewIndex);
	}

	private onViewChangedEvent mListener;
	private int mCurrentView = 0;
	private float mDownX;
	private final int mTouchSlop;

	public FlingAndScrollViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnViewChangedEvent(onViewChangedEvent listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
		scrollTo(mCurrentView * width, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			return true;
		case MotionEvent.ACTION_UP:
			float dx = event.getX() - mDownX;
			if (dx < -mTouchSlop && mCurrentView < getChildCount() - 1) {
				showView(mCurrentView + 1);
			} else if (dx > mTouchSlop && mCurrentView > 0) {
				showView(mCurrentView - 1);
			}
			return true;
		default:
			return true;
		}
	}

	private void showView(int index) {
		mCurrentView = index;
		scrollTo(index * getWidth(), 0);
		if (mListener != null) {
			mListener.onViewChange(index);
		}
	}
}
