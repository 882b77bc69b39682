package com.selrobex.drasator.search;

import java.util.function.Supplier;

import org.apache.lucene.analysis.Analyzer;

/**
 * A funcitonal interface for generating {@link org.apache.lucene.analysis.Analyzer} instances to use with the index.  Because
 * (unfortunately) {@link org.apache.lucene.analysis.Analyzer} instances are not thread safe, we need to provide a particular
 * analyzer instance to each new {@link SearchIndexConnection} that is opened, even though they can be safely shared across indexes.
 */
public interface AnalyzerFactory extends Supplier<Analyzer> {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Analyzer get();

}
