/*
 * Picks and builds an iterator builder for one index order of an IndexReader. Orders the reader
 * does not store get a GroupingIteratorBuilder, and order C gets a context-only builder. Ternary,
 * binary and unary orders get a context-first or context-last builder, and the context-first ones
 * also receive a context builder made by a recursive call with order C. Callers narrow the
 * returned builder with first, second, third, context or contexts, then call iterator().
 */
package com.selrobex.drasator.index;

import com.selrobex.common.collect.SkippingIterator;

/**
 * <p>Interface for building index iterators with a configurable prefix.</p>
 */
public interface IteratorBuilder<T extends SupportsContext> {

	static <T extends SupportsContext> IteratorBuilder<T> create(IndexReader theReader, IndexOrder theOrder) {
		// Shortest form: counts are required and the default backend cache setting applies.
		return create(theReader, theOrder, CountsRequired.Yes, NaryIndex.DEFAULT_CACHE_SETTING);
	}
	
	static <T extends SupportsContext> IteratorBuilder<T> create(IndexReader theReader, IndexOrder theOrder, CountsRequired theCounts) {
		return create(theReader, theOrder, theCounts, NaryIndex.DEFAULT_CACHE_SETTING);
	}
	
	@SuppressWarnings("unchecked")
	static <T extends SupportsContext> IteratorBuilder<T> create(IndexReader theReader, IndexOrder theOrder, CountsRequired theCounts, BackendCache theCache) {
		// An order the reader does not hold is not rejected; it is served by grouping over the
		// stored data instead.
		if (!theReader.getOrders().contains(theOrder)) {
			return new GroupingIteratorBuilder<T>(theReader, theOrder, theCounts, theCache);
		}
		
		
		final boolean anIsContextFirst = theOrder.isContextFirst();

		// The same single-context value is handed to every concrete builder below.
		final long aSingleContext = theReader.getSingleContext();
		
		if (theOrder == IndexOrder.C) {
			// The concrete builders have fixed element types, so the result is cast through the
			// raw type to T; this is why the method suppresses unchecked warnings.
			return (IteratorBuilder<T>) (IteratorBuilder) new IteratorBuilders.ContextIterBuilder(theReader, theReader.getContextIndex(), aSingleContext, theCache);
		}

		// This recursive call with order C ends at the branch above, or at the grouping fallback
		// if the reader lacks C. Only the context-first builders receive its result.
		IteratorBuilder<ContextCount> aContextIteratorBuilder = IteratorBuilder.create(theReader, IndexOrder.C, CountsRequired.No, theCache);


		if (theOrder.isTernary()) {
			TernaryIndex aIndex = theReader.getTernaryIndex(theOrder);

			if (anIsContextFirst) {
				return (IteratorBuilder<T>) (IteratorBuilder) new IteratorBuilders.ContextFirstTernaryBuilder(theReader, aIndex, aContextIteratorBuilder, aSingleContext, theCache);
			}
			else {
				return (IteratorBuilder<T>) (IteratorBuilder) new IteratorBuilders.ContextLastTernaryBuilder(theReader, aIndex, aSingleContext, theCache);
			}
		}
		else if (theOrder.isBinary()) {
			BinaryIndex aIndex = theReader.getBinaryIndex(theOrder);

			if (anIsContextFirst) {
				return (IteratorBuilder<T>) (IteratorBuilder) new IteratorBuilders.ContextFirstBinaryBuilder(theReader, aIndex, aContextIteratorBuilder, aSingleContext, theCache);
			}
			else {
				return (IteratorBuilder<T>) (IteratorBuilder) new IteratorBuilders.ContextLastBinaryBuilder(theReader, aIndex, aSingleContext, theCache);
			}
		}
		else if (theOrder.isUnary()) {
			UnaryIndex aIndex = theReader.getUnaryIndex(theOrder);

			if (anIsContextFirst) {
				return (IteratorBuilder<T>) (IteratorBuilder) new IteratorBuilders.ContextFirstUnaryBuilder(theReader, aIndex, aContextIteratorBuilder, aSingleContext, theCache);
			}
			else {
				return (IteratorBuilder<T>) (IteratorBuilder) new IteratorBuilders.ContextLastUnaryBuilder(theReader, aIndex, aSingleContext, theCache);
			}
		}

		// Reached only when the order is none of ternary, binary or unary.
		throw new IllegalStateException("Unrecognized index order: " + theOrder);
	}

	enum CountsRequired {
		Yes, No;
	}
	
	SkippingIterator<T> iterator();

	IteratorBuilder<T> first(long theFirst);

	IteratorBuilder<T> second(long theSecond);

	IteratorBuilder<T> third(long theThird);

	IteratorBuilder<T> context(long theContext);
	
	IteratorBuilder<T> contexts(long[] theContexts);
}
