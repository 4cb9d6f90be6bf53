package com.zalratec.bookreadpdf.bookreadslideview;

/**
 * Result of a tap passed to a page; each kind hands itself to the matching visitor method.
 */
abstract class PassClickResult
{
	/**
	 * For a choice result, this is the success flag passed in.
	 */
	public final boolean changed;

	public PassClickResult(boolean changed)
	{
		this.changed = changed;
	}

	public abstract void acceptVisitor(PassClickResultVisitor visitor);
}
