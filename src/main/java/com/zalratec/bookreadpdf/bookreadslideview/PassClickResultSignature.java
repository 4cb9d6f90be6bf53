/*
 * Click result that carries a signature state and hands itself to the visitor through
 * visitSignature.
 */
package com.zalratec.bookreadpdf.bookreadslideview;

class PassClickResultSignature extends PassClickResult
{
	public final SignatureState state;

	public PassClickResultSignature(boolean success, int state)
	{
		super(success);
		// The int is an ordinal into SignatureState, so it must lie between 0 and values().length
		// - 1 or the lookup throws.
		this.state = SignatureState.values()[state];
	}

	@Override
	public void acceptVisitor(PassClickResultVisitor visitor)
	{
		visitor.visitSignature(this);
	}
}
