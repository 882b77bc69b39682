package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.BinaryCounts;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.MutableBinaryCount;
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

import java.util.Collection;

/**
 * Scans a pair index, where each row carries two values x and y, an optional context and a count
 * that becomes the solution multiplicity.
 */
final class BinaryIndexScan extends AbstractScanOperator {

	protected final Variable mFirstVar;
	protected final Variable mSecondVar;
	protected final Variable mContextVar;
	protected final IndexOrder mOrder;
	private Collection<Integer> mVars;
	private final long[] mNamedGraphs;
	private final Scan mScan;
	private final Solution mSolution;
	/**
	 * if skipping, the quad that is the target of the next skip
	 */
	protected MutableBinaryCount mSkipQuad = null;
	/**
	 * What this scan should skip by, if anything
	 */
	private final ScanOperator.SkipBy mSkipBy;

	BinaryIndexScan(final ExecutionContext theIndex, final IndexOrder theOrder, final int theSortKey, final Variable theSubject, final Variable thePredicate, final Variable theObject, final Variable theContext, final long[] theNamedGraphs)
			throws OperatorException {

		super(theIndex, SortType.by(theSortKey));

		mSolution = theIndex.newSolution();

		// match the order to the variables
		Variable aFirstVar,// the variable corresponding to the first value in the pair
						 aSecondVar; // the variable corresponding to the second value in the pair

		// Maps the index order to the pattern variables for x and y. For SO/OS orders, x is the
		// object and y is the subject.
		switch(theOrder) {
			case SP:
			case SPC:
			case PS:
			case PSC:
				aFirstVar = theSubject;
				aSecondVar = thePredicate;
				break;
			case SO:
			case SOC:
			case OS:
			case OSC:
				aFirstVar = theObject;
				aSecondVar = theSubject;
				break;
			case PO:
			case POC:
			case OP:
			case OPC:
				aFirstVar = thePredicate;
				aSecondVar = theObject;
				break;
			default:
				throw new AssertionError("Invalid binary order: " + theOrder);
		}
		mOrder = theOrder;
		mFirstVar = aFirstVar;
		mSecondVar = aSecondVar;
		mContextVar = theContext;
		mNamedGraphs = theNamedGraphs;

		mSkipBy = getSkipBy(theOrder, theSortKey, aFirstVar, aSecondVar, theContext);

		assert PlanUtil.isContextConsistentWithNamedGraphs(theContext, theNamedGraphs);

		// The skip target starts at zeros, and constant x/y values are written in once. A skip
		// then moves only the sorted field and keeps the constants.
		mSkipQuad = BinaryCounts.mutable(0, 0, 0);
		if (mFirstVar.getValue() != null) {
			mSkipQuad.setX(mFirstVar.getIndex());
		}
		if (mSecondVar.getValue() != null) {
			mSkipQuad.setY(mSecondVar.getIndex());
		}

		// Condition below + quad access forces scanning every row as we cannot specify x or y or context arguments to the scan.
		if ((!theSubject.hasValue() && (theSubject.getName() == thePredicate.getName() || theSubject.getName() == theObject.getName() || theContext != null && theSubject.getName() == theContext.getName()))
			|| (!thePredicate.hasValue() && (thePredicate.getName() == theSubject.getName() || thePredicate.getName() == theObject.getName() || theContext != null && thePredicate.getName() == theContext.getName()))
			|| (!theObject.hasValue() && (theObject.getName() == theSubject.getName() || theObject.getName() == thePredicate.getName() || theContext != null && theObject.getName() == theContext.getName()))
			|| (theContext != null && !theContext.hasValue() && (theContext.getName() == theSubject.getName() || theContext.getName() == thePredicate.getName() || theContext.getName() == theObject
			.getName()))) {
			// Filtering generic scan!
			mScan = new GenericFilteredScan(!mFirstVar.hasValue(), !mSecondVar.hasValue(),
					(theContext != null && theContext.getName() < 0));
		}
		else if (aFirstVar.getName() < 0) {
			if (aSecondVar.getName() < 0) {
				if (theContext != null && theContext.getName() >= 0) {
					mScan = new EmptyScanC();
				}
				else {
					mScan = new EmptyScan();
				}
			}
			else {
				if (theContext != null && theContext.getName() >= 0) {
					mScan = new YCScan();
				}
				else {
					mScan = new YScan();
				}
			}
		}
		else {
			if (aSecondVar.getName() < 0) {
				if (theContext != null && theContext.getName() >= 0) {
					mScan = new XCScan();
				}
				else {
					mScan = new XScan();
				}
			}
			else {
				if (theContext != null && theContext.getName() >= 0) {
					mScan = new XYCScan();
				}
				else {
					mScan = new XYScan();
				}
			}
		}

		initIter();

		// Writes bound positions that carry a variable name into the shared solution before any
		// row is read.
		setSolutionConstants();
	}

	/**
	 * Get what the scan should skip by.
	 * <p/>
	 * If the scan is sorted (sort key is not {@link SortType#UNSORTED unsorted}) then the scan can skip, and it
	 * skips by the thing it is sorted by, with x preferred over y; c is used when neither matches or when the
	 * index order has the context first.
	 *
	 * @param theOrder   the index order
	 * @param theSortKey the sort key
	 * @param theFirst   the first thing it is sorted by
	 * @param theSecond  the second thing it is sorted by
	 * @param theContext the third thing it is sorted by
	 * @return the thing to skip by
	 */
	private SkipBy getSkipBy(IndexOrder theOrder, int theSortKey, Variable theFirst, Variable theSecond, Variable theContext) {
		SkipBy aSkipBy = SkipBy.NONE;

		// An unsorted scan cannot skip at all.
		if (theSortKey == SortType.UNSORTED.getSingleSortKey()) {
			return SkipBy.NONE;
		}
		else if (theSortKey == theFirst.getName()) {
			aSkipBy = SkipBy.X;
		}
		else if (theSortKey == theSecond.getName()) {
			aSkipBy = SkipBy.Y;
		}

		// When the sort key is both x or y and the context, context wins only if the order puts
		// context first. For example, a context-last order keeps X.
		if (theContext != null && theSortKey == theContext.getName()) {
			if (aSkipBy == SkipBy.NONE) {
				aSkipBy = SkipBy.C;
			}
			else {
				// graphs is index order dependent, so we can only skip by graphs if it in the first key
				aSkipBy = theOrder.isContextFirst() ? SkipBy.C : aSkipBy;
			}
		}

		return aSkipBy;
	}

	private void setSolutionConstants() {
		int aSubjName = getSubject().getName();
		int aPredName = getPredicate().getName();
		int aCxtName = getContext() != null ? getContext().getName() : -1;

		if (getSubject().hasValue() && aSubjName != -1) {
			mSolution.set(aSubjName, getSubject().getIndex());
		}
		if (getPredicate().hasValue() && aPredName != -1) {
			mSolution.set(aPredName, getPredicate().getIndex());
		}
		if (getContext() != null && getContext().hasValue() && aCxtName != -1) {
			mSolution.set(aCxtName, getContext().getIndex());
		}
	}

	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public IndexOrder getIndexOrder() {
		return mOrder;
	}

	/**
	 * These getters return the x/y pair, not triple positions. For SO orders getSubject() yields
	 * the object variable and getPredicate() the subject.
	 */
	@Override
	public Variable getSubject() {
		return mFirstVar;
	}

	@Override
	public Variable getPredicate() {
		return mSecondVar;
	}

	@Override
	public Variable getObject() {
		return null;
	}

	@Override
	public Variable getContext() {
		return mContextVar;
	}

	@Override
	public long[] getNamedGraphs() {
		return mNamedGraphs;
	}

	@Override
	public Collection<Integer> getVars() {
		// Built lazily and cached; it lists only variables without a value.
		if (mVars == null) {
			mVars = Sets.newHashSetWithExpectedSize(3);
			if (mFirstVar != null && !mFirstVar.hasValue()) {
				mVars.add(mFirstVar.getName());
			}
			if (mSecondVar != null && !mSecondVar.hasValue()) {
				mVars.add(mSecondVar.getName());
			}
			if (mContextVar != null && !mContextVar.hasValue()) {
				mVars.add(mContextVar.getName());
			}
		}
		return mVars;
	}

	@Override
	public String toString() {
		return "BinaryIndexScan(order=" + mOrder + ", first=" + mFirstVar +
				", second=" + mSecondVar + (mContextVar != null ? ", context=" + mContextVar : "") +
				")";
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		checkCanceled();

		if (!mScan.hasNext()) {
			return endOfData();
		}

		mScan.next();

		// The shared solution is returned, holding the values of the row just read by mScan.
		return mSolution;
	}

	@Override
	public Solution computeSkipTo(final Solution theSoln) throws OperatorException {
		// A null from skipTo means the scan is exhausted. endOfData() marks the operator finished,
		// and null is still returned.
		Solution aNext = mScan.skipTo(theSoln);
		if (aNext == null) {
			endOfData();
		}
		return aNext;
	}

	private abstract class Scan extends com.selrobex.drasator.plan.eval.operator.impl.Scan<BinaryCount> {

		protected Scan() throws OperatorException {
			super(initIter(), mSolution);
		}

		@Override
		public void set(final BinaryCount theQuad) {
			// The pair's count becomes the multiplicity before the row's values are written.
			solution.setMultiplicity(theQuad.getCount());
			setSolution(theQuad);
		}

		@Override
		protected Solution skipTo(final Solution theSoln) throws OperatorException {
			// Only the sorted field of mSkipQuad changes. The other fields keep their constants or
			// earlier skip values. Calling this on a NONE scan throws.
			switch (mSkipBy) {
				case X:
					mSkipQuad.setX(theSoln.get(mFirstVar.getName()));
					break;
				case Y:
					mSkipQuad.setY(theSoln.get(mSecondVar.getName()));
					break;
				case C:
					mSkipQuad.setContext(theSoln.get(mContextVar.getName()));
					break;
				default:
					throw new IllegalStateException("This scan isn't supposed to skip");
			}
			BinaryCount aNext = mIter.skipTo(mSkipQuad);
			return setNullableSolution(aNext);
		}

		protected abstract void setSolution(final BinaryCount theQuad);
	}

	private class XScan extends Scan {

		protected XScan() throws OperatorException {
			super();
		}

		@Override
		protected void setSolution(final BinaryCount theQuad) {
			solution.set(mFirstVar.getName(), theQuad.getX());
		}

	}

	private class XCScan extends Scan {

		protected XCScan() throws OperatorException {
			super();
		}

		@Override
		public void setSolution(final BinaryCount theQuad) {
			solution.set(mFirstVar.getName(), theQuad.getX());
			solution.set(mContextVar.getName(), theQuad.getContext());
		}
	}

	private class YScan extends Scan {

		protected YScan() throws OperatorException {
			super();
		}

		@Override
		public void setSolution(final BinaryCount theQuad) {
			solution.set(mSecondVar.getName(), theQuad.getY());
		}
	}

	private class YCScan extends Scan {

		protected YCScan() throws OperatorException {
			super();
		}

		@Override
		public void setSolution(final BinaryCount theQuad) {
			solution.set(mSecondVar.getName(), theQuad.getY());
			solution.set(mContextVar.getName(), theQuad.getContext());
		}
	}

	private class XYScan extends Scan {

		protected XYScan() throws OperatorException {
			super();
		}

		@Override
		public void setSolution(final BinaryCount theQuad) {
			solution.set(mFirstVar.getName(), theQuad.getX());
			solution.set(mSecondVar.getName(), theQuad.getY());
		}
	}

	private class XYCScan extends Scan {

		protected XYCScan() throws OperatorException {
			super();
		}

		@Override
		public void setSolution(final BinaryCount theQuad) {
			solution.set(mFirstVar.getName(), theQuad.getX());
			solution.set(mSecondVar.getName(), theQuad.getY());
			solution.set(mContextVar.getName(), theQuad.getContext());
		}
	}

	private class EmptyScan extends Scan {

		protected EmptyScan() throws OperatorException {
			super();
		}

		@Override
		public void setSolution(final BinaryCount theTriple) {
			// no-op
		}
	}

	private class EmptyScanC extends Scan {

		protected EmptyScanC() throws OperatorException {
			super();
		}

		@Override
		public void setSolution(final BinaryCount theTriple) {
			solution.set(mContextVar.getName(), theTriple.getContext());
		}
	}

	private SkippingIterator<BinaryCount> initIter() throws OperatorException {
		IteratorBuilder<BinaryCount> aBuilder = IteratorBuilder.create(getReader(), mOrder);

		// For these orders the builder is given the subject before the object.
		boolean aReverted = mOrder == IndexOrder.SO || mOrder == IndexOrder.OS || mOrder == IndexOrder.SOC || mOrder == IndexOrder.OSC;

		if (aReverted) {
			aBuilder.first(mSecondVar.getIndex()).second(mFirstVar.getIndex());
		}
		else {
			aBuilder.first(mFirstVar.getIndex()).second(mSecondVar.getIndex());
		}

		// Named graphs restrict which contexts the iterator returns.
		aBuilder.contexts(mNamedGraphs);

		return aBuilder.iterator();
	}

	private class GenericFilteredScan extends Scan {
		private Predicate<BinaryCount> mFilter = new SameNameFilter();
		private final boolean setX;
		private final boolean setY;
		private final boolean setC;

		private GenericFilteredScan(final boolean theSetX, final boolean theSetY, final boolean theSetC) throws OperatorException {
			super();
			setX = theSetX;
			setY = theSetY;
			setC = theSetC;
		}

		@Override
		protected void setSolution(BinaryCount theTriple) {
			if (mFilter.apply(theTriple)) {
				if (setX) {
					solution.set(mFirstVar.getName(), theTriple.getX());
				}
				if (setY) {
					solution.set(mSecondVar.getName(), theTriple.getY());
				}
				if (setC) {
					solution.set(mContextVar.getName(), theTriple.getContext());
				}
			}
			else {
				// A rejected row is still returned but with multiplicity 0. Consumers such as
				// BindOp drop zero-multiplicity solutions.
				solution.setMultiplicity(0);
			}
		}

	}

	private class SameNameFilter implements Predicate<BinaryCount> {

		@Override
		public boolean apply(final BinaryCount theQuad) {
			int fn = mFirstVar.getName();
			int sn = mSecondVar.getName();
			// -1 stands for a missing context.
			int cn = mContextVar == null ? -1 : mContextVar.getName();

            /*
             * Columns bound to the same unbound variable must hold the same value,
             * otherwise the quad is rejected.
             */
			if (!mFirstVar.hasValue()) {
				// Example: ?x p ?x with x=7 and y=9 is rejected, while x=7 and y=7 passes.
				if (fn == sn & theQuad.getX() != theQuad.getY()) {
					return false;
				}
				if (fn == cn & theQuad.getX() != theQuad.getContext()) {
					return false;
				}
			}
			if (!mSecondVar.hasValue()) {
				if (sn == fn & theQuad.getY() != theQuad.getX()) {
					return false;
				}
				if (sn == cn & theQuad.getY() != theQuad.getContext()) {
					return false;
				}
			}
			if (mContextVar != null && !mContextVar.hasValue()) {
				if (cn == fn & theQuad.getContext() != theQuad.getX()) {
					return false;
				}
				if (cn == sn & theQuad.getContext() != theQuad.getY()) {
					return false;
				}
			}
			return true;
		}
	}
}
