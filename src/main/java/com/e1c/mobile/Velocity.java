/*
 * Estimates per-axis fling velocity from a stream of movement deltas. The first shift or set opens
 * a window. Each shift with a new timestamp halves the stored distance and window age before
 * adding the delta, so recent motion counts most; set replaces the totals instead. The getters
 * divide each axis's distance by its own window and clamp the result to the scaled fling limits.
 */
package com.e1c.mobile;

import android.view.ViewConfiguration;

class Velocity {

	int   mMinFlingVelocity;
	int   mMaxFlingVelocity;

	long  mStartTimeX;
	long  mStartTimeY;
	/**
	 * Timestamp of the latest sample, shared as the end of both axis windows; clear restarts an
	 * axis from here.
	 */
	long  mEndTime;
	float mDX;
	float mDY;
	boolean mStarted;

	Velocity(ViewConfiguration aViewConfig) {
		mMinFlingVelocity = aViewConfig.getScaledMinimumFlingVelocity();
		mMaxFlingVelocity = aViewConfig.getScaledMaximumFlingVelocity();
	}

	void start(long aStartTime) {
		mEndTime = mStartTimeX = mStartTimeY = aStartTime;
		mDX = mDY = 0;
		mStarted = true;
	}

	void stop() {
		mStarted = false;
	}

	void clear(boolean aLastByX) {
		if (aLastByX) {
			mStartTimeX = mEndTime; mDX = 0;
		}
		else {
			mStartTimeY = mEndTime; mDY = 0;
		}
	}

	void shift(long aTime, float aDX, float aDY) {
		if (!mStarted)
			start(aTime);
		else if (aTime != mEndTime) {
			// Halve the accumulated movement and window so older motion weighs less
			mStartTimeX = (mEndTime + mStartTimeX) / 2;
			mDX /= 2;
			mStartTimeY = (mEndTime + mStartTimeY) / 2;
			mDY /= 2;
		}
		// A change of direction restarts accumulation on that axis
		if (mDX < 0 && aDX > 0 || mDX > 0 && aDX < 0) {
			mDX = aDX;
			mStartTimeX = mEndTime;
		}
		else
			mDX += aDX;
		if (mDY < 0 && aDY > 0 || mDY > 0 && aDY < 0) {
			mDY = aDY;
			mStartTimeY = mEndTime;
		}
		else
			mDY += aDY;
		mEndTime = aTime;
	}

	void set(long aTime, float aDX, float aDY) {
		if (!mStarted)
			start(aTime);
		mDX = aDX;
		mDY = aDY;
		mEndTime = aTime;
	}

	float getVelocityX() {
		float result;
		long deltaTime = mEndTime - mStartTimeX;
		if (deltaTime > 0) {
			// For example, mDX of 5 over a window of 10 gives 1000, before clamping.
			result = (2000 * mDX / deltaTime);
		}
		else
			// No time has passed: the fastest fling in the direction moved, or none.
			result = Math.signum(mDX) * mMaxFlingVelocity;
		if (Math.abs(result) > mMaxFlingVelocity)
			result = result > 0 ? mMaxFlingVelocity : -mMaxFlingVelocity;
		// A speed exactly equal to the minimum also becomes zero.
		if (Math.abs(result) <= mMinFlingVelocity)
			result = 0;
		return result;
	}

	float getVelocityY() {
		float result;
		long deltaTime = mEndTime - mStartTimeY;
		if (deltaTime > 0) {
			result = (2000 * mDY / deltaTime);
		}
		else
			result = Math.signum(mDY) * mMaxFlingVelocity;
		if (Math.abs(result) > mMaxFlingVelocity)
			result = result > 0 ? mMaxFlingVelocity : -mMaxFlingVelocity;
		if (Math.abs(result) <= mMinFlingVelocity)
			result = 0;
		return result;
	}

}
