package com.selrobex.common.io.block;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * A {@link PrintWriter} that writes nested blocks, e.g. indented or in brackets.
 */
public abstract class BlockWriter extends PrintWriter {

	protected BlockWriter(Writer theWriter) {
		super(theWriter);
	}

	/**
	 * Starts an indented block.
	 */
	public void beginBlock() {
		beginBlock(BlockSpec.INDENTED);
	}

	/**
	 * Starts a block written as the spec says; blocks nest.
	 */
	public abstract void beginBlock(BlockSpec theSpec);

	/**
	 * Ends the innermost block.
	 */
	public abstract void endBlock();

	/**
	 * Writes one space.
	 */
	public void printSpace() {
		print(' ');
	}
}
