/*
 * A tap result for a choice, handed to visitChoice, with success as changed.
 */
package com.zalratec.bookreadpdf.bookreadslideview;

class PassClickResultChoice extends PassClickResult
{
	public PassClickResultChoice(boolean success)
	{
		super(success);
	}

	@Override
	public void acceptVisitor(PassClickResultVisitor visitor)
	{
		visitor.visitChoice(this);
	}
}
