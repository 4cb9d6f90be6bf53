/*
 * A Handler that holds its owner only weakly, so queued messages do not keep the owner alive.
 */
package ycan.ycanmediaplay;

import android.os.Handler;

import java.lang.ref.WeakReference;

public abstract class WeakHandler<T> extends Handler {

	private WeakReference<T> mOwner;

	public WeakHandler(T owner) {
		mOwner = new WeakReference<T>(owner);
	}

	public T getOwner() {
		return mOwner.get();
	}
}
