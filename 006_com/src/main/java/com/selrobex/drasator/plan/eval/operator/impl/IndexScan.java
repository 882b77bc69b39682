package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.MutableQuad;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.ScanOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.base.Predicate;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Scans an index and binds the matching quads into a shared solution;
 * takes care of setting up the Scans for the various bound/unbound patterns.</p>
 *
 */
final class IndexScan extends AbstractOperator implements ScanOperator {
	/**
	 * Fills one shared Solution per quad read from the index. Bound positions are written into it
	 * once at construction, and the chosen Scan overwrites only the unbound names.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(IndexScan.class);

	private final Scan mScan;
	private Collection<Integer> mVars;

	// cursor variables for indexes
	protected final Variable mFirstVar, mSecondVar, mThirdVar, mContextVar;

	protected final IndexOrder mOrder;

	// shared mutable solution instance, filled in by the scans
	protected final Solution mMutableSolution;

	// shared mutable skip pivot, used for seeking skips thru indexes
	protected final MutableQuad mSkipQuad;

	private final SkipBy mSkipBy;

	protected long[] mNamedGraphs = null;

	IndexScan(final ExecutionContext theExecutionContext,
	          final IndexOrder theOrder,
	          final int theSortKey,
	          final Variable theSubject,
	          final Variable thePredicate,
	          final Variable theObject,
	          final Variable theContext,
	          final long[] theNamedGraphs) {

		super(theExecutionContext, SortType.by(theSortKey));

		mOrder = theOrder;

		// prepare the index cursor
		mFirstVar = theSubject;
		mSecondVar = thePredicate;
		mThirdVar = theObject;
		mContextVar = theContext;

		// prepare the named graph filter (if needed)
		mNamedGraphs = theNamedGraphs;

		assert PlanUtil.isContextConsistentWithNamedGraphs(theContext, theNamedGraphs);

		// Must be set before createScan, because Scan.skipTo reads mSkipBy and getSortType reports
		// it.
		mSkipBy = getSkipBy(theOrder, theSortKey, theSubject, thePredicate, theObject, theContext);

		mMutableSolution = theExecutionContext.newSolution();

		// Unbound positions stay 0 and bound positions hold their constant, so a skip changes only
		// the mSkipBy position and the other positions keep the pattern's constants.
		mSkipQuad = Quads.mutable(0, 0, 0);

		// datum should only be set if not an unbound variable.
		if (mFirstVar.getValue() != null) {
			mSkipQuad.setX(mFirstVar.getIndex());
		}
		if (mSecondVar.getValue() != null) {
			mSkipQuad.setY(mSecondVar.getIndex());
		}
		if (mThirdVar.getValue() != null) {
			mSkipQuad.setZ(mThirdVar.getIndex());
		}
		if (mContextVar != null && mContextVar.getValue() != null) {
			mSkipQuad.setContext(mContextVar.getIndex());
		}

		if (LOGGER.isDebugEnabled()) {
			// This assertion runs only when assertions are enabled and debug logging is on, so a
			// wrong sort key can pass silently in other setups.
			assert checkSkipping() : "Incorrect sort key " + theSortKey + " for " + this;
		}

		// The Scan constructor calls initIter() and captures mMutableSolution, so the order,
		// variables, named graphs and solution must all be assigned above this line.
		mScan = createScan(theSubject, thePredicate, theObject, theContext);

		// Constants are written once into the shared solution. Scans never clear it, so these
		// values stay in every solution this operator returns.
		setSolutionConstants();
	}

	private SkipBy getSkipBy(IndexOrder theOrder, int theSortKey, Variable theSubject,
	                         Variable thePredicate, Variable theObject, Variable theContext) {

		SkipBy aSkipBy = SkipBy.NONE;

		// If one name sits in several positions, the earlier test wins: X, then Y, then Z. A sort
		// key that matches no position gives NONE.
		if (theSortKey == SortType.UNSORTED.getSingleSortKey()) {
			return SkipBy.NONE;
		} else if (theSortKey == theSubject.getName()) {
			aSkipBy = SkipBy.X;
		} else if (theSortKey == thePredicate.getName()) {
			aSkipBy = SkipBy.Y;
		} else if (theSortKey == theObject.getName()) {
			aSkipBy = SkipBy.Z;
		}

		// For example, with theSortKey naming both the object and the context, a context-first
		// order gives C and any other order keeps Z.
		if (theContext != null && theSortKey == theContext.getName()) {
			if (aSkipBy == SkipBy.NONE) {
				aSkipBy = SkipBy.C;
			}
			else {
				/*
				 * The sort key matches both a triple position and the
				 * context; skip by the context only if the index is
				 * ordered by context first.
				 */
				aSkipBy = theOrder.isContextFirst() ? SkipBy.C : aSkipBy;
			}
		}
		return aSkipBy;
	}

	/**
	 * This checks to make sure a scan can properly skip.  That is, if a scan should skip by X, but X is preceded
	 * in the corresponding index by one or more variables that have no value, we can't skip by X.
	 *
	 * @return True if a scan can properly skip.
	 */
	private boolean checkSkippingWrtIndexOrder() {
		IndexOrder.Field aSkipField = null;
		switch (mSkipBy) {
			case X:
				aSkipField = IndexOrder.Field.S;
				break;
			case Y:
				aSkipField = IndexOrder.Field.P;
				break;
			case Z:
				aSkipField = IndexOrder.Field.O;
				break;
			case C:
				aSkipField = IndexOrder.Field.C;
				break;
			default:
				return true;
		}

		// Example: with fields P, S, O and skipping by X (field S), an unbound predicate returns
		// false before S is reached. A bound predicate lets S be reached and returns true.
		for (int i = 0; i < mOrder.getArity(); i++) {
			final IndexOrder.Field aField = mOrder.getFields()[i];

			// reached the skip field before any unbound variable
			if (aField == aSkipField) {
				return true;
			}

			Variable aVar = getVar(aField);

			// A null variable, such as C with no context variable, never blocks skipping.
			if (aVar != null && !aVar.hasValue()) {
				return false;
			}
		}

		return true;
	}

	private Variable getVar(IndexOrder.Field theField) {
		switch (theField) {
			case S:
				return mFirstVar;
			case P:
				return mSecondVar;
			case O:
				return mThirdVar;
			case C:
				return mContextVar;
		}

		// Reached only for a field outside S, P, O, C. Callers treat null as "not bound" and do
		// not block on it.
		return null;
	}

	/**
	 * Validates mSkipBy against the index order and the named graphs. It runs only from the debug
	 * assertion in the constructor.
	 */
	private boolean checkSkipping() {
		if (mSkipBy == SkipBy.NONE) {
			return true;
		}
		else if (!checkSkippingWrtIndexOrder()) {
			return false;
		}
		else {
			if (!mOrder.isContextFirst()) {
				/*
				 * We trust that the checks we've already done have
				 * filtered out other cases that weren't applicable
				 */
				return mSkipBy != SkipBy.C;
			}
			else if (mNamedGraphs == null || mNamedGraphs.length == 0 || Arrays.equals(mNamedGraphs, ID.NO_CONTEXT_GRAPHS)) {
				/*
				 * No named graphs to scan over, so a context-first index
				 * can't be skipped by the context.
				 */
				return mSkipBy != SkipBy.C;
			}
			else if (mContextVar == null) {
				/*
				 * Should have a context var if we have a context index
				 */
				return false;
			}
			else if (!ID.isWildcard(mNamedGraphs) && mNamedGraphs.length <= 1) {
				/*
				 * A single named graph: the context variable must be that graph.
				 */
				return mContextVar.getIndex() == mNamedGraphs[0];
			}
			else {
				// A wildcard or several named graphs on a context-first order allow skipping only
				// by context.
				return mSkipBy == SkipBy.C;
			}
		}
	}

	protected SkippingIterator<Quad> initIter() {
		return IteratorBuilder.create(mExecutionContext.getReader(), mOrder)
		                      .first(mFirstVar.getIndex())
		                      .second(mSecondVar.getIndex())
		                      .third(mThirdVar.getIndex())
		                      .contexts(mNamedGraphs).iterator();
	}

	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	/**
	 * @return the subject
	 */
	public Variable getSubject() {
		return mFirstVar;
	}

	/**
	 * @return the predicate
	 */
	public Variable getPredicate() {
		return mSecondVar;
	}

	/**
	 * @return the object
	 */
	public Variable getObject() {
		return mThirdVar;
	}

	/**
	 * @return the graph
	 */
	public Variable getContext() {
		return mContextVar;
	}

	/**
	 * Returns the value of mNamedGraphs
	 * @return mNamedGraphs
	 */
	public long[] getNamedGraphs() {
		return mNamedGraphs;
	}

	public IndexOrder getIndexOrder() {
		return mOrder;
	}

	public String toString() {
		return "IndexScan(order=" + mOrder + ", first=" + mFirstVar + ", second=" + mSecondVar + ", third="
		       + mThirdVar + (mContextVar != null ? ", context=" + mContextVar : "") + ")";
	}

	private void setSolutionConstants() {

		final int aSubjName = getSubject().getName();
		final int aPredName = getPredicate().getName();
		final int aObjName = getObject().getName();
		final int aCxtName = (getContext() != null) ? getContext().getName() : -1;

		if (getSubject().hasValue() && aSubjName != -1) {
			mMutableSolution.set(aSubjName, getSubject().getIndex());
		}
		if (getPredicate().hasValue() && aPredName != -1) {
			mMutableSolution.set(aPredName, getPredicate().getIndex());
		}
		if (getObject().hasValue() && aObjName != -1) {
			mMutableSolution.set(aObjName, getObject().getIndex());
		}
		if (getContext() != null) {
			if (getContext().hasValue() && aCxtName != -1) {
				mMutableSolution.set(aCxtName, getContext().getIndex());
			}
		}
	}

	/**
	 * Get the variables for this index scan
	 * 
	 * @return the variables
	 */
	public Collection<Integer> getVars() {
		// Computed on the first call and cached. Later changes to a variable's value are not
		// reflected. Only unbound variables are listed.
		if (mVars == null) {
			mVars = Sets.newHashSetWithExpectedSize(4);
			if (mFirstVar != null) {
				if (!mFirstVar.hasValue()) {
					mVars.add(mFirstVar.getName());
				}
			}
			if (mSecondVar != null) {
				if (!mSecondVar.hasValue()) {
					mVars.add(mSecondVar.getName());
				}
			}
			if (mThirdVar != null) {
				if (!mThirdVar.hasValue()) {
					mVars.add(mThirdVar.getName());
				}
			}
			if (mContextVar != null) {
				if (!mContextVar.hasValue()) {
					mVars.add(mContextVar.getName());
				}
			}
		}

		return mVars;
	}

	@Override
	public SortType getSortType() {
		// The reported order follows mSkipBy, not the sort key given to the constructor.
		switch (mSkipBy) {
			case X:
				return SortType.by(mFirstVar.getName());
			case Y:
				return SortType.by(mSecondVar.getName());
			case Z:
				return SortType.by(mThirdVar.getName());
			case C:
				return SortType.by(mContextVar.getName());
			default:
				return SortType.UNSORTED;
		}
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		checkCanceled();
		if (!mScan.hasNext()) {
			return endOfData();
		}
		else {
			// next() fills mMutableSolution through Scan.set. The same instance is returned on
			// every call, so callers must copy it before advancing. A quad rejected by
			// GenericFilteredScan is still returned, with multiplicity 0.
			mScan.next();
			return mMutableSolution;
		}
	}

	@Override
	public Solution computeSkipTo(final Solution theSoln) throws OperatorException {
		Solution aNext = mScan.skipTo(theSoln);

		// endOfData() is called to mark the operator finished; null is still returned to the
		// caller.
		if (aNext == null) {
			endOfData();
		}

		return aNext;
	}

	/**
	 * Returns an appropriate scan implementation based on the constant variables for the index scan.
	 */
	private Scan createScan(final Variable theSubject,
	                        final Variable thePredicate,
	                        final Variable theObject,
	                        final Variable theContext) {
		Scan aScan = null;

		final boolean aSetContext = (theContext != null && !theContext.hasValue());

		// A pattern that repeats a variable name in an unbound position needs the equality filter.
		// For example (?a, p, ?a) gives GenericFilteredScan(true, false, true, contextUnbound).
		if ((!theSubject.hasValue() && ((theSubject.getName() == thePredicate.getName()) || (theSubject.getName() == theObject.getName())
		             || (theContext != null && theSubject.getName() == theContext.getName())))
		    || (!thePredicate.hasValue() && ((thePredicate.getName() == theSubject.getName())
		         || (thePredicate.getName() == theObject.getName()) || (theContext != null && thePredicate.getName() == theContext.getName())))
		    || (!theObject.hasValue() && ((theObject.getName() == theSubject.getName())
		            || (theObject.getName() == thePredicate.getName()) || (theContext != null && theObject.getName() == theContext.getName())))
		    || (theContext != null && !theContext.hasValue() &&
		        ((theContext.getName() == theSubject.getName()) ||
		         (theContext.getName() == thePredicate.getName()) ||
		         (theContext.getName() == theObject.getName())))) {
			// handle duplicate variables
			return new GenericFilteredScan(!theSubject.hasValue(), !thePredicate.hasValue(), !theObject.hasValue(), aSetContext);
		}

		// Each class name lists the positions it writes. A trailing C is chosen only when a
		// context variable exists and is unbound.
		if (theSubject.hasValue()) {
			if (thePredicate.hasValue()) {
				if (theObject.hasValue()) {
					if (theContext != null && !theContext.hasValue()) {
						aScan = new CScan();
					}
					else {
						aScan = new SingletonIndexScan();
					}
				}
				else {
					aScan = (aSetContext) ? new ZCScan() : new ZScan();
				}
			}
			else if (theObject.hasValue()) {
				aScan = (aSetContext) ? new YCScan() : new YScan();
			}
			else {
				aScan = (aSetContext) ? new YZCScan() : new YZScan();
			}
		}
		else if (thePredicate.hasValue()) {
			if (theObject.hasValue()) {
				aScan = (aSetContext) ? new XCScan() : new XScan();
			}
			else {
				aScan = (aSetContext) ? new XZCScan() : new XZScan();
			}
		}
		else if (theObject.hasValue()) {
			aScan = (aSetContext) ? new XYCScan() : new XYScan();
		}
		else {
			aScan = (aSetContext) ? new XYZCScan() : new XYZScan();
		}

		return aScan;
	}

	/**
	 * Scan implementations used for index scans.
	 * These classes read the index and set the unbound values in the solution.
	 */

	private abstract class Scan extends com.selrobex.drasator.plan.eval.operator.impl.Scan<Quad> {
		Scan() {
			// initIter() runs here, so each Scan opens its own iterator over the outer fields as
			// they are at construction.
			super(initIter(), mMutableSolution);
		}

		@Override
		protected Solution skipTo(Solution theSoln) {

			// Perform a direct lookup and set if we have it; otherwise find the
			// next lowest value
			switch (mSkipBy) {
				case X:
					// Only the mSkipBy position is overwritten; the other positions keep the
					// constants set in the outer constructor.
					mSkipQuad.setX(theSoln.get(mFirstVar.getName()));
					break;
				case Y:
					mSkipQuad.setY(theSoln.get(mSecondVar.getName()));
					break;
				case Z:
					mSkipQuad.setZ(theSoln.get(mThirdVar.getName()));
					break;
				case C:
					mSkipQuad.setContext(theSoln.get(mContextVar.getName()));
					break;
				default:
					// An operator whose mSkipBy is NONE must not be asked to skip.
					throw new IllegalStateException("This scan isn't supposed to skip");
			}

			final Quad aNext = mIter.skipTo(mSkipQuad);

			return setNullableSolution(aNext);
		}

		@Override
		protected void set(Quad theValue) {
			// Reset on every quad because GenericFilteredScan may have set multiplicity 0 for the
			// previous one.
			mMutableSolution.setMultiplicity(1);
			setSolution(theValue);
		}

		protected abstract void setSolution(Quad theTriple);
	}

	/**
	 * This scan is used when a pattern repeats a variable; quads whose repeated
	 * positions hold different values are discarded.
	 */
	private class GenericFilteredScan extends Scan {

		private Predicate<Quad> mFilter;

		private final boolean setX, setY, setZ, setC;

		private GenericFilteredScan(final boolean theSetX,
		                            final boolean theSetY,
		                            final boolean theSetZ,
		                            final boolean theSetC) {
			mFilter = new SameNameFilter();

			setX = theSetX;
			setY = theSetY;
			setZ = theSetZ;
			setC = theSetC;
		}

		@Override
		protected void setSolution(Quad theTriple) {
			// if it passes through the filter, we can return it.
			if (mFilter.apply(theTriple)) {
				if (setX) {
					// solution is the superclass field, given mMutableSolution by the Scan
					// constructor.
					solution.set(mFirstVar.getName(), theTriple.getX());
				}
				if (setY) {
					solution.set(mSecondVar.getName(), theTriple.getY());
				}
				if (setZ) {
					solution.set(mThirdVar.getName(), theTriple.getZ());
				}
				if (setC) {
					solution.set(mContextVar.getName(), theTriple.getContext());
				}
			}
			// if it doesn't make it through the filter discard the solution.
			else {
				// Names keep the previous quad's values. Only the 0 multiplicity marks this
				// solution as discarded.
				mMutableSolution.setMultiplicity(0);
			}
		}
	}

	/**
	 * When we don't scan any indexes, the scan becomes singular, that is, only the constants in
	 * the pattern will be returned if they exist in the data.
	 */
	private class SingletonIndexScan extends Scan {
		/**
		 * Every position is a constant already written into the solution, so a matching quad
		 * changes nothing.
		 */
		@Override
		protected void setSolution(final Quad theTriple) {
			// nothing to do here
		}
	}

	/**
	 * set only c
	 */
	private final class CScan extends Scan {
		@Override
		protected void setSolution(Quad theTriple) {
			mMutableSolution.set(mContextVar.getName(), theTriple.getContext());
		}
	}

	/**
	 * set only x,y,z,c
	 */
	private final class XYZCScan extends Scan {
		@Override
		protected final void setSolution(Quad theTriple) {
			mMutableSolution.set(mFirstVar.getName(), theTriple.getX());
			mMutableSolution.set(mSecondVar.getName(), theTriple.getY());
			mMutableSolution.set(mThirdVar.getName(), theTriple.getZ());
			mMutableSolution.set(mContextVar.getName(), theTriple.getContext());
		}
	}

	/**
	 * set only x,y,z
	 */
	private final class XYZScan extends Scan {
		@Override
		protected final void setSolution(Quad theTriple) {
			mMutableSolution.set(mFirstVar.getName(), theTriple.getX());
			mMutableSolution.set(mSecondVar.getName(), theTriple.getY());
			mMutableSolution.set(mThirdVar.getName(), theTriple.getZ());
		}
	}

	/**
	 * set only x,z,c
	 */
	private final class XZCScan extends Scan {
		@Override
		protected final void setSolution(Quad theTriple) {
			mMutableSolution.set(mFirstVar.getName(), theTriple.getX());
			mMutableSolution.set(mThirdVar.getName(), theTriple.getZ());
			mMutableSolution.set(mContextVar.getName(), theTriple.getContext());
		}
	}

	/**
	 * set only x,z
	 */
	private final class XZScan extends Scan {
		@Override
		protected final void setSolution(Quad theTriple) {
			mMutableSolution.set(mFirstVar.getName(), theTriple.getX());
			mMutableSolution.set(mThirdVar.getName(), theTriple.getZ());
		}
	}

	/**
	 * set only x,y,c
	 */
	private final class XYCScan extends Scan {
		@Override
		protected final void setSolution(Quad theTriple) {
			mMutableSolution.set(mFirstVar.getName(), theTriple.getX());
			mMutableSolution.set(mSecondVar.getName(), theTriple.getY());
			mMutableSolution.set(mContextVar.getName(), theTriple.getContext());
		}
	}

	/**
	 * set only x,y
	 */
	private final class XYScan extends Scan {
		@Override
		protected final void setSolution(Quad theTriple) {
			mMutableSolution.set(mFirstVar.getName(), theTriple.getX());
			mMutableSolution.set(mSecondVar.getName(), theTriple.getY());
		}
	}

	/**
	 * set only y,z,c
	 */
	private final class YZCScan extends Scan {
		@Override
		protected final void setSolution(Quad theTriple) {
			mMutableSolution.set(mSecondVar.getName(), theTriple.getY());
			mMutableSolution.set(mThirdVar.getName(), theTriple.getZ());
			mMutableSolution.set(mContextVar.getName(), theTriple.getContext());
		}
	}

	/**
	 * set only y,z
	 */
	private final class YZScan extends Scan {
		@Override
		protected final void setSolution(Quad theTriple) {
			mMutableSolution.set(mSecondVar.getName(), theTriple.getY());
			mMutableSolution.set(mThirdVar.getName(), theTriple.getZ());
		}
	}

	/**
	 * set only z,c
	 */
	private final class ZCScan extends Scan {
		@Override
		protected final void setSolution(Quad theTriple) {
			mMutableSolution.set(mThirdVar.getName(), theTriple.getZ());
			mMutableSolution.set(mContextVar.getName(), theTriple.getContext());
		}
	}

	/**
	 * set only z
	 */
	private final class ZScan extends Scan {
		@Override
		protected final void setSolution(Quad theTriple) {
			mMutableSolution.set(mThirdVar.getName(), theTriple.getZ());
		}
	}

	/**
	 * set only y,c
	 */
	private final class YCScan extends Scan {
		@Override
		protected final void setSolution(Quad theTriple) {
			mMutableSolution.set(mSecondVar.getName(), theTriple.getY());
			mMutableSolution.set(mContextVar.getName(), theTriple.getContext());
		}
	}

	/**
	 * set only y
	 */
	private final class YScan extends Scan {
		@Override
		protected final void setSolution(Quad theTriple) {
			mMutableSolution.set(mSecondVar.getName(), theTriple.getY());
		}
	}

	/**
	 * set only x,c
	 */
	private final class XCScan extends Scan {
		@Override
		protected void setSolution(Quad theTriple) {
			mMutableSolution.set(mFirstVar.getName(), theTriple.getX());
			mMutableSolution.set(mContextVar.getName(), theTriple.getContext());
		}
	}

	/**
	 * set only x
	 */
	private final class XScan extends Scan {
		@Override
		protected void setSolution(Quad theTriple) {
			mMutableSolution.set(mFirstVar.getName(), theTriple.getX());
		}
	}

	/**
	 * Called when there are two or more 'variables' in a triple pattern that have the same
	 * name, this filter returns true if all 'variables' contain the same value.
	 */
	private class SameNameFilter implements Predicate<Quad> {
		@Override
		public boolean apply(final Quad theQuad) {
			final int fn = mFirstVar.getName();
			final int sn = mSecondVar.getName();
			final int tn = mThirdVar.getName();
			// -1 stands for "no context variable". setSolutionConstants also treats -1 as a name
			// it does not write.
			final int cn = mContextVar == null ? -1 : mContextVar.getName();

			if (!mFirstVar.hasValue()) {
				// (X,X)
				if ((fn == sn & theQuad.getX() != theQuad.getY())) {
					return false;
				}
				//(X,X,X)
				if ((fn == tn & theQuad.getX() != theQuad.getZ())) {
					return false;
				}
				//(X,X,X,X)
				if ((fn == cn & theQuad.getX() != theQuad.getContext())) {
					return false;
				}
			}

			if (!mSecondVar.hasValue()) {
				// (X,X)
				if ((sn == fn & theQuad.getY() != theQuad.getX())) {
					return false;
				}
				//(X,X,X)
				if ((sn == tn & theQuad.getY() != theQuad.getZ())) {
					return false;
				}
				//(X,X,X,X)
				if ((sn == cn & theQuad.getY() != theQuad.getContext())) {
					return false;
				}
			}

			if (!mThirdVar.hasValue()) {
				// (X,X)
				if ((tn == fn & theQuad.getZ() != theQuad.getX())) {
					return false;
				}
				//(X,X,X)
				if ((tn == sn & theQuad.getZ() != theQuad.getY())) {
					return false;
				}
				//(X,X,X,X)
				if ((tn == cn & theQuad.getZ() != theQuad.getContext())) {
					return false;
				}
			}

			// Each unbound position is compared with every other position that has the same name,
			// whether or not that other position is bound.
			if (mContextVar != null && !mContextVar.hasValue()) {
				// (X,X)
				if ((cn == fn & theQuad.getContext() != theQuad.getX())) {
					return false;
				}
				//(X,X,X)
				if ((cn == sn & theQuad.getContext() != theQuad.getY())) {
					return false;
				}
				//(X,X,X,X)
				if ((cn == tn & theQuad.getContext() != theQuad.getZ())) {
					return false;
				}
			}

			return true;
		}
	}
}
