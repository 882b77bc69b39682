package com.selrobex.drasator.reasoning.api;

import java.util.Arrays;

/**
 * Represents the type of reasoning that is enabled/disabled.
 */
public enum ReasoningType {

	/**
	 * No reasoning
	 */
	NONE,

	/**
	 * Enable RDFS reasoning
	 */
	RDFS,

	/**
	 * Enable QL reasoning
	 */
	QL,

	/**
	 * Enable EL reasoning
	 */
	EL,

	/**
	 * Enable RL reasoning
	 */
	RL,

	/**
	 * Enable DL reasoning
	 */
	DL,

	/**
	 * Enable SL reasoning
	 */
	SL;

	/**
	 * Comma-separated names of all reasoning types
	 */
	public static String labels() {
		// Arrays.toString gives "[NONE, RDFS, QL, EL, RL, DL, SL]". Dropping the first and last
		// character removes the brackets.
		String aStr = Arrays.toString(values());
		return aStr.substring(1, aStr.length() - 1);
	}
}
