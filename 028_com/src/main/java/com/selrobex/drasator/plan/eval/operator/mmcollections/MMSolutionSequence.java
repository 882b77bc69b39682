/*
 * Stores solutions in a memory-managed array that can be read in several passes. The factory
 * lambda holds the configuration and, once given an OperationTracker, creates a Builder. The
 * Builder allocates the array in initSequence. After preBuild, build either wraps the array in an
 * MMSolutionSequence or returns an empty sequence when no array exists. The solution factory's
 * getSolutionIO is kept as a supplier: one SolutionIO goes to the base builder, and each iterator
 * later gets a fresh one.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.common.collect.ResettableIterator;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.Array;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.array.DefaultArrayImpl;
import com.selrobex.drasator.plan.eval.operator.MultiIterationSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionSequences;
import com.google.errorprone.annotations.MustBeClosed;

import java.util.function.Supplier;

public class MMSolutionSequence extends AbstractMMSolutionSequence<Array> implements MultiIterationSolutionSequence {

	private final Supplier<SolutionIO<Solution>> mIOSupplier;

	private MMSolutionSequence(Array theArray, SolutionIO<Solution> theIO, Supplier<SolutionIO<Solution>> theIOSupplier) {
		super(theArray, theIO);
		mIOSupplier = theIOSupplier;
	}

	public static MultiIterationSolutionSequence.Builder createBuilder(int theSpillingBufferSize, MemoryContext theMemoryContext,
			MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, OperationTracker theTracker, SolutionFactory<?> theSolutionFactory) {
		// The method reference is passed without being called, so the Builder can call
		// getSolutionIO again for each iterator the built sequence hands out.
		return new MMSolutionSequence.Builder(theSolutionFactory::getSolutionIO, theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theTracker);

	}

	@Override
	@MustBeClosed
	public ResettableIterator<Solution> newIterator() {
		assertData();
		// The tape iterator is passed as a supplier rather than created here. Each call takes its
		// own SolutionIO from mIOSupplier instead of sharing the one given to the superclass.
		// @MustBeClosed makes Error Prone require callers to close the returned iterator.
		return new DisposableTapeToSolutionIterator<>(mDataArray::createTapeIterator, mIOSupplier.get());
	}

	public static MultiIterationSolutionSequence.BuilderFactory<?> factory(final int theSpillingBufferSize, final MemoryContext theMemoryContext,
																		   final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, final SolutionFactory<?> theSolutionFactory) {
		// The tracker is left open in the lambda, so each call of the returned factory creates a
		// separate Builder with its own array.
		return (theTracker) -> createBuilder(theSpillingBufferSize, theMemoryContext,
				theMemoryTypeUsageStrategy,
				theTracker,
				theSolutionFactory);
	}

	private static class Builder extends AbstractMMSolutionSequence.Builder<Array> implements MultiIterationSolutionSequence.Builder {

		private final Supplier<SolutionIO<Solution>> mIOSupplier;

		Builder(Supplier<SolutionIO<Solution>> theSolutionIO, int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryType, OperationTracker theTracker) {
			// get() is called once here for the IO the base builder works with; the supplier
			// itself is kept and handed on to the built sequence.
			super(theSolutionIO.get(), theSpillingBufferSize, theMemoryContext, theMemoryType, theTracker);
			mIOSupplier = theSolutionIO;
		}

		@Override
		Array initSequence(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryType, OperationTracker theTracker) {
			Array aArray = new DefaultArrayImpl(theSpillingBufferSize, theMemoryContext, theMemoryType, theTracker);
			// createArray returns an id that gotoArray then selects, so the returned array is
			// already positioned on the newly created array.
			int aId = aArray.createArray();
			aArray.gotoArray(aId);
			return aArray;
		}


		@Override
		public MultiIterationSolutionSequence build() throws OperatorException {
			preBuild();
			// A null mSequence after preBuild yields SolutionSequences.empty() instead of an
			// MMSolutionSequence.
			return mSequence == null ? SolutionSequences.empty() : new MMSolutionSequence(mSequence, mSolutionIO, mIOSupplier);
		}

	}

}
