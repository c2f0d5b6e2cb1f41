package com.garbenor.waiqing.function;

/**
 * Gives a function's "fill" text in place of the default one (null: no add button).
 */
public interface FillTextCreator {
	CharSequence onCreateFillText(boolean single);
}
