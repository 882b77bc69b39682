/*
 * Wraps a solution table so that each solution read from it, through lookup, compatibleWith or
 * full iteration, has its aggregates finalized against a mapping dictionary at the moment it is
 * handed out. Key attributes, containment, size, emptiness and closing pass straight through to
 * the wrapped table. Also declares the builder interfaces whose build step yields such a table.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.aggregates.AggregatedSolution;
import com.selrobex.drasator.plan.filter.ExpressionEvaluationException;

import java.util.Iterator;

/**
 * <p>A table of {@link AggregatedSolution}s.</p>
 */
public interface AggregateSolutionTable extends SolutionTable {

	/**
	 * Nothing is computed up front: each row is finalized only when a returned iterator reaches
	 * it, and finalizeAggregates runs again every time a row is read.
	 */
	static AggregateSolutionTable lazy(SolutionTable theTable, MappingDictionary theMappings) {
		return new AggregateSolutionTable() {
			@Override
			public Iterator<Solution> lookup(Solution theSoln) throws OperatorException {
				return finalizingIterator(theTable.lookup(theSoln), theMappings);
			}

			@Override
			public Iterator<Solution> compatibleWith(Solution theSoln) throws OperatorException {
				return finalizingIterator(theTable.compatibleWith(theSoln), theMappings);
			}

			@Override
			public int[] getKeyAttributes() {
				return theTable.getKeyAttributes();
			}

			@Override
			public CloseableIterator<Solution> iterator() {
				return finalizingIterator(theTable.iterator(), theMappings);
			}

			@Override
			public boolean contains(Solution theSolution) throws OperatorException {
				// Checks the wrapped table directly, so the probe solution is compared against
				// rows that have not been finalized by this wrapper.
				return theTable.contains(theSolution);
			}
			
			@Override
			public boolean isEmpty() {
				return theTable.isEmpty();
			}
			
			@Override
			public long size() {
				return theTable.size();
			}

			@Override
			public void close() throws OperatorException {
				theTable.close();
			}
		};
	}

	static CloseableIterator<Solution> finalizingIterator(final Iterator<Solution> theBase, final MappingDictionary theMappings) {
		return new CloseableIterator<Solution>() {
			@Override
			public void close() throws RuntimeException {
				// The base is closed only when it is itself closeable; a plain Iterator has
				// nothing to release.
				if (theBase instanceof CloseableIterator) {
					((CloseableIterator<?>) theBase).close();
				}
			}

			@Override
			public boolean hasNext() {
				return theBase.hasNext();
			}

			@Override
			public Solution next() {
				return finalizeAggregates(theBase.next(), theMappings);
			}
		};
	}

	static Solution finalizeAggregates(final Solution theSolution, final MappingDictionary theMappings) {
		// Every row of the wrapped table must be an AggregatedSolution; any other solution type
		// fails here with a ClassCastException.
		AggregatedSolution aNext = (AggregatedSolution) theSolution;
		try {
			aNext.finalizeAggregates(theMappings);
		}
		catch (ExpressionEvaluationException theE) {
			// Rewrapped so the checked evaluation error can leave Iterator.next, which cannot
			// declare checked exceptions.
			throw new OperatorException(theE);
		}
		// The same instance is returned, finalized in place.
		return aNext;
	}
	
	interface AggregateSolutionTableBuilderFactory<B extends AggregateSolutionTableBuilder> extends SolutionTableBuilderFactory<B> {}

	interface AggregateSolutionTableBuilder extends CopyingSolutionSequenceBuilders.TableBuilder {

		@Override
		AggregateSolutionTable build() throws OperatorException;
	}

	interface IterableAggregateSolutionTableBuilder extends AggregateSolutionTableBuilder, CopyingSolutionSequenceBuilders.IterableTableBuilder {}
}
