package com.selrobex.common.io.block;

import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Writes blocks as text: each line of an indented block starts with one more indentation, and a block's
 * opening and closing marks stand at the indentation of the text around it.
 */
public class TextBlockWriter extends BlockWriter {

	private static final String DEFAULT_INDENT = "  ";

	private final String mIndent;

	private final Deque<BlockSpec> mBlocks = new ArrayDeque<>();

	private int mIndentLevel = 0;

	private boolean mAtLineStart = true;

	public TextBlockWriter(Writer theWriter) {
		this(theWriter, DEFAULT_INDENT);
	}

	public TextBlockWriter(Writer theWriter, String theIndent) {
		super(theWriter);
		mIndent = theIndent;
	}

	@Override
	public void beginBlock(BlockSpec theSpec) {
		print(theSpec.marker().open());
		if (theSpec.isNewLineAfterBegin()) {
			println();
		}
		if (theSpec.isIndent()) {
			mIndentLevel++;
		}
		mBlocks.push(theSpec);
	}

	@Override
	public void endBlock() {
		if (mBlocks.isEmpty()) {
			throw new IllegalStateException("No block to end");
		}
		final BlockSpec aSpec = mBlocks.pop();
		if (aSpec.isIndent()) {
			mIndentLevel--;
		}
		final String aClose = aSpec.marker().close();
		if (!aClose.isEmpty()) {
			if (!mAtLineStart && aSpec.isNewLineAfterBegin()) {
				println();
			}
			print(aClose);
		}
		if (aSpec.isNewLineAfterEnd() && !mAtLineStart) {
			println();
		}
	}

	/**
	 * Ends the line through {@link #write(int)}, so that the next line is indented.
	 */
	@Override
	public void println() {
		synchronized (lock) {
			print(System.lineSeparator());
		}
	}

	/**
	 * All text goes through here: indentation is written before the first char of each line.
	 */
	@Override
	public void write(int theChar) {
		synchronized (lock) {
			if (theChar == '\n') {
				super.write(theChar);
				mAtLineStart = true;
				return;
			}
			if (mAtLineStart && theChar != '\r') {
				for (int i = 0; i < mIndentLevel; i++) {
					super.write(mIndent, 0, mIndent.length());
				}
				mAtLineStart = false;
			}
			super.write(theChar);
		}
	}

	@Override
	public void write(char[] theChars, int theOffset, int theLength) {
		synchronized (lock) {
			for (int i = theOffset; i < theOffset + theLength; i++) {
				write(theChars[i]);
			}
		}
	}

	@Override
	public void write(String theString, int theOffset, int theLength) {
		synchronized (lock) {
			for (int i = theOffset; i < theOffset + theLength; i++) {
				write(theString.charAt(i));
			}
		}
	}
}
