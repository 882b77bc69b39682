/*
 * Read access to an equality index: maps a term id to its canonical id or to its equivalent ids,
 * and iterates over or counts the stored equality tuples.
 */
package com.selrobex.drasator.reasoning.equality;

import com.selrobex.common.collect.SkippingIterable;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.drasator.index.IndexException;

public interface EqualityIndexConnection extends SkippingIterable<EqualityTuple> {

	long getCanonical(long theTerm) throws IndexException;

	LongIterator getEquivalents(long theTerm) throws IndexException;

	@Override
	SkippingIterator<EqualityTuple> iterator();

	/**
	 * The number of equality tuples in this index
	 */
	long size();

	void close();

}
