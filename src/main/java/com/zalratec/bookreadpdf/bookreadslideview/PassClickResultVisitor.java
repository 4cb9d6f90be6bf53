/*
 * Double-dispatch target for click results: each result subclass calls the one method that matches
 * its own type.
 */
package com.zalratec.bookreadpdf.bookreadslideview;

abstract class PassClickResultVisitor
{
	public abstract void visitText(PassClickResultText result);
	public abstract void visitChoice(PassClickResultChoice result);
	public abstract void visitSignature(PassClickResultSignature result);
}
