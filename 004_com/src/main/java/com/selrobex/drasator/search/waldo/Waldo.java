package com.selrobex.drasator.search.waldo;

import com.selrobex.drasator.search.AnalyzerFactory;

import org.apache.lucene.analysis.standard.StandardAnalyzer;

/**
 * Defines constants and defaults for using the Waldo search index.
 */
public final class Waldo {

	/**
	 * Current index version.
	 */
	public static final int WALDO_INDEX_VERSION = 3;

	/**
	 * Private ctor
	 */
	private Waldo() { throw new AssertionError(); }	

	/**
	 * Each get builds a new StandardAnalyzer, so no analyzer instance is shared between
	 * searchables.
	 */
	public static final AnalyzerFactory DEFAULT_ANALYZER_FACTORY = StandardAnalyzer::new;
}
