package com.selrobex.common.io.block;

/**
 * How a {@link BlockWriter} writes a block: the marks around it, whether its lines are indented and
 * whether lines end after its opening and closing marks.
 */
public final class BlockSpec {

	/**
	 * A block whose lines are indented, with no marks.
	 */
	public static final BlockSpec INDENTED = new BlockSpec(Bracket.NONE, true, false, false);

	private Bracket mMarker;

	private boolean mIndent;

	private boolean mNewLineAfterBegin;

	private boolean mNewLineAfterEnd;

	private final boolean mFrozen;

	private BlockSpec(Bracket theMarker, boolean theIndent, boolean theNewLineAfterBegin, boolean theNewLineAfterEnd) {
		this(theMarker, theIndent, theNewLineAfterBegin, theNewLineAfterEnd, true);
	}

	private BlockSpec(Bracket theMarker, boolean theIndent, boolean theNewLineAfterBegin, boolean theNewLineAfterEnd, boolean theFrozen) {
		mMarker = theMarker;
		mIndent = theIndent;
		mNewLineAfterBegin = theNewLineAfterBegin;
		mNewLineAfterEnd = theNewLineAfterEnd;
		mFrozen = theFrozen;
	}

	/**
	 * A copy that can be changed; the shared specs cannot.
	 */
	public BlockSpec copy() {
		return new BlockSpec(mMarker, mIndent, mNewLineAfterBegin, mNewLineAfterEnd, false);
	}

	private void checkChangeable() {
		if (mFrozen) {
			throw new IllegalStateException("A shared block spec cannot be changed; change a copy");
		}
	}

	public BlockSpec marker(Bracket theMarker) {
		checkChangeable();
		mMarker = theMarker;
		return this;
	}

	public BlockSpec indent(boolean theIndent) {
		checkChangeable();
		mIndent = theIndent;
		return this;
	}

	public BlockSpec newLineAfterBegin(boolean theNewLine) {
		checkChangeable();
		mNewLineAfterBegin = theNewLine;
		return this;
	}

	public BlockSpec newLineAfterEnd(boolean theNewLine) {
		checkChangeable();
		mNewLineAfterEnd = theNewLine;
		return this;
	}

	public Bracket marker() {
		return mMarker;
	}

	public boolean isIndent() {
		return mIndent;
	}

	public boolean isNewLineAfterBegin() {
		return mNewLineAfterBegin;
	}

	public boolean isNewLineAfterEnd() {
		return mNewLineAfterEnd;
	}
}
