/*
 * Wraps an AsyncTask so that a cancel racing with a start is resolved under one lock. The
 * background run marks itself started unless a cancel came first. cancelAndWait blocks only on a
 * run that has started. doCleanup follows either a normal finish or a cancel.
 */
package com.zalratec.bookreadpdf.bookreadslideview;

import android.os.AsyncTask;

import java.util.concurrent.CountDownLatch;

/**
 * Runs a CancellableTaskDefinition on the AsyncTask executor. cancelAndWait returns only once a
 * run that has already started is over, so the caller may reuse the bitmap the task draws into.
 */
public class CancellableAsyncTask<Params, Result> {
	private final CancellableTaskDefinition<Params, Result> mTask;
	private final AsyncTask<Params, Void, Result> mAsyncTask;
	private final CountDownLatch mDone = new CountDownLatch(1);
	/**
	 * mStarted and mCancelled are read and written only while holding this object's lock.
	 */
	private boolean mStarted = false;
	private boolean mCancelled = false;

	public CancellableAsyncTask(final CancellableTaskDefinition<Params, Result> task) {
		if (task == null)
			throw new IllegalArgumentException();
		mTask = task;
		mAsyncTask = new AsyncTask<Params, Void, Result>() {
			@Override
			protected Result doInBackground(Params... params) {
				synchronized (CancellableAsyncTask.this) {
					// A cancel that comes first skips the work; mDone is then never counted down,
					// but cancelAndWait saw mStarted false and does not wait.
					if (mCancelled)
						return null;
					mStarted = true;
				}
				try {
					return mTask.doInBackground(params);
				} finally {
					// Counted down in finally, so a waiter is released even if the task throws.
					mDone.countDown();
				}
			}

			@Override
			protected void onPreExecute() {
				CancellableAsyncTask.this.onPreExecute();
			}

			@Override
			protected void onPostExecute(Result result) {
				CancellableAsyncTask.this.onPostExecute(result);
				mTask.doCleanup();
			}

			@Override
			protected void onCancelled(Result result) {
				// AsyncTask calls onCancelled instead of onPostExecute after cancel, so cleanup is
				// also done here.
				mTask.doCleanup();
			}
		};
	}

	public void execute(Params... params) {
		mAsyncTask.execute(params);
	}

	public void cancelAndWait() {
		boolean started;
		synchronized (this) {
			mCancelled = true;
			started = mStarted;
		}
		// Passing false means the thread is not interrupted; doCancel asks the task to stop.
		mAsyncTask.cancel(false);
		mTask.doCancel();
		if (started) {
			try {
				mDone.await();
			} catch (InterruptedException e) {
				// Restores the interrupt flag that await cleared; the wait ends early.
				Thread.currentThread().interrupt();
			}
		}
	}

	public void onPreExecute() {
	}

	public void onPostExecute(Result result) {
	}
}
