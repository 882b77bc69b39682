package com.selrobex.common.io.block;

/**
 * The marks that open and close a block.
 */
public enum Bracket {
	NONE("", ""),
	ROUND("(", ")"),
	SQUARE("[", "]"),
	CURLY("{", "}"),
	ANGLE("<", ">");

	private final String mOpen;

	private final String mClose;

	Bracket(String theOpen, String theClose) {
		mOpen = theOpen;
		mClose = theClose;
	}

	public String open() {
		return mOpen;
	}

	public String close() {
		return mClose;
	}
}
