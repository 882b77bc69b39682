package com.selrobex.drasator.reasoning.blackout;

public enum RecursiveReasoningMode {
	// 1) Should we do any sort of reasoning in the presence
	//    of recursive axioms?
	NONE,
	// 2) If we are attempting to do some reasoning, should we
	//    allow for property paths to be used?
	PROPERTY_PATHS;
	
	/**
	 * This is a mutable global shared by all callers. It defaults to PROPERTY_PATHS.
	 */
	public static RecursiveReasoningMode CURRENT = PROPERTY_PATHS;
}
