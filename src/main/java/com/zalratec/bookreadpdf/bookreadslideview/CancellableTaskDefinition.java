/*
 * Contract for background work that produces a Result from Params and can be cancelled and then
 * cleaned up.
 */
package com.zalratec.bookreadpdf.bookreadslideview;

public interface CancellableTaskDefinition<Params, Result>
{
	abstract Result doInBackground(Params ... params);
	abstract void   doCancel();
	abstract void   doCleanup();
}
