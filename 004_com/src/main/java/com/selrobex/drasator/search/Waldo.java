package com.selrobex.drasator.search;

import org.apache.lucene.analysis.standard.StandardAnalyzer;

/**
 * Configuration for Drasator Index
 */
public final class Waldo {

	// Indexing format Version
	public static final int WALDO_INDEX_VERSION = 2;
	
	// Constant class
	private Waldo() {
		// Also fails reflective instantiation, since this class only holds constants.
		throw new AssertionError();
	}
	
	public static final AnalyzerFactory DEFAULT_ANALYZER_FACTORY = StandardAnalyzer::new;
}
