/*
 * Click result that carries text and dispatches itself to the visitor's visitText method.
 */
package com.zalratec.bookreadpdf.bookreadslideview;

class PassClickResultText extends PassClickResult
{
	public final String text;

	public PassClickResultText(boolean success, String text)
	{
		super(success);
		this.text = text;
	}

	@Override
	public void acceptVisitor(PassClickResultVisitor visitor)
	{
		visitor.visitText(this);
	}
}
