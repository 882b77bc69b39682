/*
 * Adapts an operator's solutions to BindingSets, one per result row. computeNext takes the next
 * solution and converts it with asBindingSet. When the solution's multiplicity exceeds one, the
 * same binding is queued and returned that many times in total before the operator is asked again.
 * A value comes straight from the cursor when the cursor holds one, and otherwise from the
 * dictionary by ID. The dictionary's cache flag is true only for the first CACHE_LIMIT converted
 * solutions.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.rdf.query.BindingSetIterator;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.eval.ExecutionException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.google.common.collect.AbstractIterator;
import com.drasator.stark.Value;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.impl.MapBindingSet;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

/**
 * A BindingSetIteration which operates over an {@link SolutionIterator}.
 * <p>
 * Converts {@link Solution}s into {@link BindingSet}.
 */
public final class OpBasedBindingSetIteration extends AbstractIterator<BindingSet> implements BindingSetIterator, CloseableIterator<BindingSet> {

	/**
	 * Read from a system property, defaulting to 1000000. With the default, the 1,000,001st
	 * converted solution sees mCount equal to 1000000, fails the test and passes false as the
	 * cache flag.
	 */
	private static final int CACHE_LIMIT = SystemUtil.getPropertyAsInt("com.selrobex.drasator.plan.eval.operator.cache.limit", 1000000);

	/**
	 * The underlying operator we're getting values from
	 */
	private final SolutionIterator<?> mOp;

	private Iterator<BindingSet> mMultiplicityBinding;

	private final List<String> mBindingNames;

	private final MappingDictionary mDict;

	private final PlanVarInfo mVarInfo;

	private int mCount = 0;

	/**
	 * Create a new OpBasedBindingSetIteration
	 *
	 * @param theOp            the operator we're getting values from
	 * @param theBindingNames  the names of the bindings
	 * @param theDict          the dictionary for looking up the values
	 * @param theVarInfo       a mapping of names to variable IDs
	 */
	public OpBasedBindingSetIteration(final SolutionIterator theOp, final List<String> theBindingNames, final MappingDictionary theDict, final PlanVarInfo theVarInfo) {
		super();
		mOp = theOp;
		mBindingNames = theBindingNames;
		mDict = theDict;
		mVarInfo = theVarInfo;
		Disposables.markCreated(this);
	}

	@Nonnull
	public List<String> variables() {
		return mBindingNames;
	}

	@Override
	public void close() throws ExecutionException {
		Disposables.markReleased(this);
		mOp.close();
	}

	@Override
	protected BindingSet computeNext() throws ExecutionException {
		// Drains the remaining repeats of the previous multi-multiplicity solution before pulling
		// a new one.
		if (mMultiplicityBinding != null && mMultiplicityBinding.hasNext()) {
			return mMultiplicityBinding.next();
		}
		else if (mOp.hasNext()) {
			final Solution aSoln = mOp.next();

			long aMultiplicity = aSoln.getMultiplicity();
			BindingSet aBinding = asBindingSet(aSoln);
			if (aMultiplicity > 1) {
				// With multiplicity 3, this iterator yields the same BindingSet instance three
				// times: this call returns the first, and the next two calls return the rest.
				mMultiplicityBinding = Stream.generate(() -> aBinding).limit(aMultiplicity).iterator();
				return mMultiplicityBinding.next();
			}

			return aBinding;
		}
		else {
			return endOfData();
		}
	}

	protected BindingSet asBindingSet(Solution theSolution) {
		boolean useCache = mCount++ < CACHE_LIMIT;
		MapBindingSet aBinding = new MapBindingSet();
		theSolution.forEach(theCursor -> {
			if (theCursor.value != null) {
				aBinding.add(mVarInfo.getName(theCursor.name), theCursor.value);
			}
			else if (theCursor.valueID != 0L) {
				Value aValue = mDict.getValue(theCursor.valueID, useCache);
				if (aValue != null) {
					aBinding.add(mVarInfo.getName(theCursor.name), aValue);
				}
			}
		});

		return aBinding;
	}
}
