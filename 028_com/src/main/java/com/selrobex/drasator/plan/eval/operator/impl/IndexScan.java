/*
 * Answers one quad pattern (subject, predicate, object, optional context) by reading an index in a
 * given order and binding the pattern's variable positions into one shared mutable solution. The
 * constructor writes the constant terms into the skip target, checks the skip field against the
 * index order, then lets createScan pick a variant. The variant depends on which positions are
 * constant, whether the context must be bound, and whether a variable repeats. Each variant copies
 * only its variable fields from the current quad, so computeNext and computeSkipTo hand back the
 * same mMutableSolution object, overwritten on every call. Iterators come from initIter, which
 * narrows the graphs to a constant context or returns an empty iterator.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.MutableQuad;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.ScanOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.base.Preconditions;

import java.util.Arrays;

/**
 * Scan an index for {@link MutableQuad}s.
 *
 */
final class IndexScan extends AbstractScanOperator<MutableQuad> {

	/**
	 * The index scanner
	 */
	private final Scan<Quad> mScan;

	/**
	 * Query terms for the quad elements: X, Y, Z
	 */
	private final QueryTerm mFirstVar, mSecondVar, mThirdVar;

	/* package */IndexScan(ExecutionContext theExecutionContext, IndexOrder theOrder, int theSortKey, QueryTerm theSubject, QueryTerm thePredicate, QueryTerm theObject, QueryTerm theContext, long[] theNamedGraphs) {
		// The skip target quad is created here and its constant positions are filled in below, so
		// that a later skip only has to overwrite the single skipped field.
		super(theExecutionContext, SortType.by(theSortKey), vars(theSubject, thePredicate, theObject, theContext), theContext, theOrder, theNamedGraphs, determineSkipBy(theSortKey, theSubject, thePredicate, theObject, theContext), Quads.mutable(0L, 0L, 0L));

		mFirstVar = theSubject;
		mSecondVar = thePredicate;
		mThirdVar = theObject;

		// Runs after the three term fields are assigned because checkSkippingWrtIndexOrder reads
		// them; a mismatch makes checkState throw IllegalStateException and no operator is built.
		Preconditions.checkState(checkSkippingWrtIndexOrder(),
		                         "Incorrect sort key " + theSortKey + " for " + this +
		                         ", please report to the support");

		// Constants are copied into the skip target once, here; InternalScan.skipTo changes only
		// the skip field, so these values stay in every target it builds.
		if (mFirstVar.isConstant()) {
			mSkipTarget.setX(mFirstVar.getIndex());
		}
		if (mSecondVar.isConstant()) {
			mSkipTarget.setY(mSecondVar.getIndex());
		}
		if (mThirdVar.isConstant()) {
			mSkipTarget.setZ(mThirdVar.getIndex());
		}
		if (mContextVar != null && mContextVar.isConstant()) {
			mSkipTarget.setContext(mContextVar.getIndex());
		}

		// Built last, since the scan variants read the term fields and the skip settings prepared
		// above.
		mScan = createScan(mFirstVar, mSecondVar, mThirdVar, mContextVar);
	}

	/**
	 * Keeps this operator's index order, single sort key and execution context; only the terms
	 * change, and the active graphs are recomputed from the new context term.
	 */
	IndexScan copyForTerms(QueryTerm theSubject, QueryTerm thePredicate, QueryTerm theObject, QueryTerm theContext) {
		return new IndexScan(mExecutionContext, mOrder, mSortType.getSingleSortKey(), theSubject, thePredicate, theObject, theContext, getNewActiveGraph(theContext));
	}

	/**
	 * Check that the skip pattern invokes an index scan with a variable range on the same location as the skipping is
	 * supposed to operate on.
	 *
	 * @return  true IFF skipping pattern is correct, given the index order
	 */
	private boolean checkSkippingWrtIndexOrder() {
		// Walks the index fields in index order and needs the skip field to be the first one that
		// is not a bound constant. Example: order P,S,O,C with a constant predicate and skip by X:
		// P is constant and not C, so the loop moves on, and S is the skip field and a variable,
		// giving true; skipping by Z instead meets variable S first and returns false.
		if (mSkipBy == ScanOperator.SkipBy.NONE) {
			return true;
		}

		IndexOrder.Field aSkipField = getSkipField();

		for (IndexOrder.Field aField : mOrder.getFields()) {
			QueryTerm aTerm = getQueryTerm(aField);

			if (aField == aSkipField) {
				return aTerm != null && aTerm.isVariable();
			}
			else if (aTerm == null || aTerm.isVariable()) {
				return aField == IndexOrder.Field.C;
			}
			else if (aField == IndexOrder.Field.C) {
				return mContextVar.getIndex() == getSingleContext();
			}
		}

		// can this ever happen?
		return true;
	}

	/**
	 * Maps the skip axis to the index field it moves along: X to S, Y to P, Z to O, C to C; any
	 * other value yields null, which no index field equals.
	 */
	private IndexOrder.Field getSkipField() {
		switch (mSkipBy) {
			case X: return IndexOrder.Field.S;
			case Y: return IndexOrder.Field.P;
			case Z: return IndexOrder.Field.O;
			case C: return IndexOrder.Field.C;
		}
		return null;
	}

	/**
	 * The C case returns mContextVar, which can be null; callers treat null like a variable, as an
	 * unbound position.
	 */
	private QueryTerm getQueryTerm(IndexOrder.Field theField) {
		switch (theField) {
			case S: return mFirstVar;
			case P: return mSecondVar;
			case O: return mThirdVar;
			case C: return mContextVar;
		}
		throw new IllegalArgumentException("Wrong index order field: " + theField);
	}

	private long getSingleContext() {
		// Example: graphs {7} give 7, graphs {7, 9} or null give -3.
		return (mNamedGraphs != null && mNamedGraphs.length == 1 && !ID.isWildcard(mNamedGraphs))? mNamedGraphs[0] : -3l;
	}

	private SkippingIterator<Quad> initIter() {
		long[] aActiveGraphs = mNamedGraphs;
		// A constant context narrows the graphs to that one graph. Example: graphs {3, 8} with
		// constant context 5 give an empty iterator, while context 8 scans only {8}.
		// Arrays.binarySearch assumes mNamedGraphs is sorted ascending.
		if (mContextVar != null && mContextVar.isConstant()) {
			if (!ID.isWildcard(aActiveGraphs) && Arrays.binarySearch(aActiveGraphs, mContextVar.getIndex()) < 0) {
				return SkippingIterators.emptyIterator();
			}
			else {
				aActiveGraphs = new long[] {mContextVar.getIndex()};
			}
		}

		// Each call builds a fresh iterator and fetches a new cancellation point from the
		// context's supplier.
		return IteratorBuilder.create(mExecutionContext.getReader(), mOrder, mExecutionContext.getCancellationPointSupplier().get())
		                      .first(mFirstVar.getIndex())
		                      .second(mSecondVar.getIndex())
		                      .third(mThirdVar.getIndex())
		                      .contexts(aActiveGraphs)
		                      .iterator();
	}

	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public QueryTerm getSubject() {
		return mFirstVar;
	}

	@Override
	public QueryTerm getPredicate() {
		return mSecondVar;
	}

	@Override
	public QueryTerm getObject() {
		return mThirdVar;
	}

	@Override
	public QueryTerm getContext() {
		return mContextVar;
	}

	@Override
	public long[] getNamedGraphs() {
		return mNamedGraphs;
	}

	@Override
	public IndexOrder getIndexOrder() {
		return mOrder;
	}

	@Override
	public String toString() {
		return "IndexScan(order=" + mOrder
		       + ", first=" + mFirstVar
		       + ", second=" + mSecondVar
		       + ", third=" + mThirdVar
		       + ((mContextVar != null)? ", context=" + mContextVar : "")
		       + ")";
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		// next() is called only for its effect; the bound values are read back from
		// mMutableSolution.
		if (!mScan.hasNext()) {
			return endOfData();
		}
		mScan.next();
		return mMutableSolution;
	}

	@Override
	public Solution computeSkipTo(Solution theSoln) throws OperatorException {
		// A null from the scan means no quad at or after the target; endOfData marks the operator
		// finished and the null is still returned.
		Solution aNext = mScan.skipTo(theSoln);
		if (aNext == null) {
			endOfData();
		}
		return aNext;
	}

	@Override
	protected void performReset() throws OperatorException {
		mScan.reset();
	}

	@Override
	public void close() {
		// The superclass is closed first, then the scan and its iterator.
		super.close();
		mScan.close();
	}

	/**
	 * Create an appropriate scan for the term trinity
	 *
	 * @return  the desired scan
	 */
	private Scan<Quad> createScan(QueryTerm theSubject, QueryTerm thePredicate, QueryTerm theObject, QueryTerm theContext) {
		// The context has to be bound into the solution only when a context term exists and is a
		// variable.
		final boolean aSetContext = theContext != null && !theContext.isConstant();

		// Term names are ints compared with ==; a pattern is routed to the filtering scan when any
		// variable term shares its name with another term. Example: ?x p ?x has a variable subject
		// whose name equals the object's, so SameVarTernaryScan drops quads whose X and Z differ.
		if ((!theSubject.isConstant() && (theSubject.getName() == thePredicate.getName() ||
		                                  theSubject.getName() == theObject.getName() ||
		                                  (theContext != null && theSubject.getName() == theContext.getName()))) ||
		    (!thePredicate.isConstant() && (thePredicate.getName() == theSubject.getName() ||
		                                    thePredicate.getName() == theObject.getName() ||
		                                    (theContext != null && thePredicate.getName() == theContext.getName()))) ||
		    (!theObject.isConstant() && (theObject.getName() == theSubject.getName() ||
		                                 theObject.getName() == thePredicate.getName() ||
		                                 (theContext != null && theObject.getName() == theContext.getName()))) ||
		    (theContext != null && !theContext.isConstant() && (theContext.getName() == theSubject.getName() ||
		                                                        theContext.getName() == thePredicate.getName() ||
		                                                        theContext.getName() == theObject.getName()))){

			return new SameVarTernaryScan(!theSubject.isConstant(), !thePredicate.isConstant(), !theObject.isConstant(), aSetContext);
		}

		// Each variant's name lists the positions it binds, so constant positions are never
		// written into the solution. Example: constant subject and predicate, variable object and
		// variable context give ZCScan.
		final InternalScan aScan;

		if (theSubject.isConstant()) {
			if (thePredicate.isConstant()) {
				if (theObject.isConstant()) {
					// Every position is fixed, so nothing is bound; each matching quad only yields
					// a solution with its multiplicity.
					if (theContext == null || theContext.isConstant()) {
						aScan = new SingletonIndexScan();
					}
					else {
						aScan = new CScan();
					}
				}
				else {
					aScan = (aSetContext)? new ZCScan() : new ZScan();
				}
			}
			else if (theObject.isConstant()) {
				aScan = (aSetContext)? new YCScan() : new YScan();
			}
			else {
				aScan = (aSetContext)? new YZCScan() : new YZScan();
			}
		}
		else if (thePredicate.isConstant()) {
			if (theObject.isConstant()) {
				aScan = (aSetContext)? new XCScan() : new XScan();
			}
			else {
				aScan = (aSetContext)? new XZCScan() : new XZScan();
			}
		}
		else if (theObject.isConstant()) {
			aScan = (aSetContext)? new XYCScan() : new XYScan();
		}
		else {
			aScan = (aSetContext)? new XYZCScan() : new XYZScan();
		}

		return aScan;
	}

	/**
	 * Base class for the different skipping scans.  In particular, we need to be able to fetch/set different fields.
	 */
	private abstract class InternalScan extends Scan<Quad> {

		/**
		 * Create a new {@link InternalScan}.
		 */
		InternalScan() {
			// The iterator is supplied through initIter, so it reflects the narrowed graphs and
			// the current cancellation point.
			super(() -> initIter(), mMutableSolution);
		}


		@Override
		protected Solution skipTo(Solution theSoln) {
			// skipTo can come before any next call, so the iterator may not exist yet.
			if (mIter == null) {
				mIter = initIter();
			}
			// Only the skip field is taken from the incoming solution. Example: skip by Y with the
			// predicate variable bound to 42 sets Y to 42 and leaves the constant fields set by
			// the constructor untouched.
			switch (mSkipBy) {
				case X: mSkipTarget.setX(theSoln.get(mFirstVar.getName())); break;
				case Y: mSkipTarget.setY(theSoln.get(mSecondVar.getName())); break;
				case Z: mSkipTarget.setZ(theSoln.get(mThirdVar.getName())); break;
				case C: mSkipTarget.setContext(theSoln.get(mContextVar.getName())); break;
				default: throw createSkippingUnsupportedException();
			}
			checkContextOnSkipTarget();
			return setNullableSolution(mIter.skipTo(mSkipTarget));
		}

		@Override
		protected void set(Quad theValue) {
			// Multiplicity is reset to 1 for every quad before the subclass writes its variable
			// fields.
			mMutableSolution.setMultiplicity(1l);
			setSolution(theValue);
		}

		protected abstract void setSolution(Quad theTriple);
	}

	/**
	 * X binds the subject variable to the quad's X; like every variant below, it writes only the
	 * positions its name lists.
	 */
	private final class XScan extends InternalScan {
		XScan() {
		}

		@Override
		protected void setSolution(Quad theTriple) {
			mMutableSolution.set(mFirstVar.getName(), theTriple.getX());
		}
	}

	/**
	 * Binds the subject variable and the context variable.
	 */
	private final class XCScan extends InternalScan {
		XCScan() {
		}

		@Override
		protected void setSolution(Quad theTriple) {
			mMutableSolution.set(mFirstVar.getName(), theTriple.getX());
			mMutableSolution.set(mContextVar.getName(), theTriple.getContext());
		}
	}

	/**
	 * Binds only the predicate variable.
	 */
	private final class YScan extends InternalScan {
		YScan() {
		}

		@Override
		protected final void setSolution(Quad theTriple) {
			mMutableSolution.set(mSecondVar.getName(), theTriple.getY());
		}
	}

	private final class YCScan extends InternalScan {
		YCScan() {
		}

		@Override
		protected final void setSolution(Quad theTriple) {
			mMutableSolution.set(mSecondVar.getName(), theTriple.getY());
			mMutableSolution.set(mContextVar.getName(), theTriple.getContext());
		}
	}

	/**
	 * Binds only the object variable.
	 */
	private final class ZScan extends InternalScan {
		ZScan() {
		}

		@Override
		protected final void setSolution(Quad theTriple) {
			mMutableSolution.set(mThirdVar.getName(), theTriple.getZ());
		}
	}

	private final class ZCScan extends InternalScan {
		ZCScan() {
		}

		@Override
		protected final void setSolution(Quad theTriple) {
			mMutableSolution.set(mThirdVar.getName(), theTriple.getZ());
			mMutableSolution.set(mContextVar.getName(), theTriple.getContext());
		}
	}

	/**
	 * Binds the predicate and object variables; subject is constant and there is no context to
	 * bind.
	 */
	private final class YZScan extends InternalScan {
		YZScan() {
		}

		@Override
		protected final void setSolution(Quad theTriple) {
			mMutableSolution.set(mSecondVar.getName(), theTriple.getY());
			mMutableSolution.set(mThirdVar.getName(), theTriple.getZ());
		}
	}

	private final class YZCScan extends InternalScan {
		YZCScan() {
		}

		@Override
		protected final void setSolution(Quad theTriple) {
			mMutableSolution.set(mSecondVar.getName(), theTriple.getY());
			mMutableSolution.set(mThirdVar.getName(), theTriple.getZ());
			mMutableSolution.set(mContextVar.getName(), theTriple.getContext());
		}
	}

	private final class XYScan extends InternalScan {
		XYScan() {
		}

		@Override
		protected final void setSolution(Quad theTriple) {
			mMutableSolution.set(mFirstVar.getName(), theTriple.getX());
			mMutableSolution.set(mSecondVar.getName(), theTriple.getY());
		}
	}

	private final class XYCScan extends InternalScan {
		XYCScan() {
		}

		@Override
		protected final void setSolution(Quad theTriple) {
			mMutableSolution.set(mFirstVar.getName(), theTriple.getX());
			mMutableSolution.set(mSecondVar.getName(), theTriple.getY());
			mMutableSolution.set(mContextVar.getName(), theTriple.getContext());
		}
	}

	private final class XZScan extends InternalScan {
		XZScan() {
		}

		@Override
		protected final void setSolution(Quad theTriple) {
			mMutableSolution.set(mFirstVar.getName(), theTriple.getX());
			mMutableSolution.set(mThirdVar.getName(), theTriple.getZ());
		}
	}

	private final class XZCScan extends InternalScan {
		XZCScan() {
		}

		@Override
		protected final void setSolution(Quad theTriple) {
			mMutableSolution.set(mFirstVar.getName(), theTriple.getX());
			mMutableSolution.set(mThirdVar.getName(), theTriple.getZ());
			mMutableSolution.set(mContextVar.getName(), theTriple.getContext());
		}
	}

	/**
	 * Binds the subject, predicate and object variables; the context is constant or absent.
	 */
	private final class XYZScan extends InternalScan {
		XYZScan() {
		}

		@Override
		protected final void setSolution(Quad theTriple) {
			mMutableSolution.set(mFirstVar.getName(), theTriple.getX());
			mMutableSolution.set(mSecondVar.getName(), theTriple.getY());
			mMutableSolution.set(mThirdVar.getName(), theTriple.getZ());
		}
	}

	/**
	 * All four positions are variables, so every field of the quad is copied.
	 */
	private final class XYZCScan extends InternalScan {
		XYZCScan() {
		}

		@Override
		protected final void setSolution(Quad theTriple) {
			mMutableSolution.set(mFirstVar.getName(), theTriple.getX());
			mMutableSolution.set(mSecondVar.getName(), theTriple.getY());
			mMutableSolution.set(mThirdVar.getName(), theTriple.getZ());
			mMutableSolution.set(mContextVar.getName(), theTriple.getContext());
		}
	}

	/**
	 * Chosen when subject, predicate and object are constant but the context is a variable.
	 */
	private final class CScan extends InternalScan {

		@Override
		protected void setSolution(Quad theTriple) {
			mMutableSolution.set(mContextVar.getName(), theTriple.getContext());
		}
	}

	/**
	 * Used when every position is fixed, so the scan only tells whether matching quads exist and
	 * how many.
	 */
	private class SingletonIndexScan extends InternalScan {
		SingletonIndexScan() {
		}

		@Override
		protected void setSolution(Quad theTriple) {
			// nothing to do
		}
	}

	/**
	 * Scan for patterns in which the same variable occurs in more than one position; quads whose values differ in
	 * those positions are filtered out.
	 */
	private class SameVarTernaryScan extends GenericFilteredScan<Quad> {

		/**
		 * Each flag is true when that position is a variable, and only flagged positions are
		 * written into the solution.
		 */
		private final boolean setX;
		private final boolean setY;
		private final boolean setZ;
		private final boolean setC;

		SameVarTernaryScan(boolean theSetX, boolean theSetY, boolean theSetZ, boolean theSetC) {
			// The skip axis is passed on so the filtered scan can ask getSkipTarget for the
			// matching target.
			super(() -> initIter(), mMutableSolution, mSkipBy);
			setX = theSetX;
			setY = theSetY;
			setZ = theSetZ;
			setC = theSetC;
		}

		@Override
		boolean checkFilterCondition(Quad theQuad) {
			final int fn = mFirstVar.getName();
			final int sn = mSecondVar.getName();
			final int tn = mThirdVar.getName();
			// cn is -1 when there is no context term.
			final int cn = (mContextVar == null)? -1 : mContextVar.getName();

			if (!mFirstVar.isConstant()){
				// The non-short-circuit & evaluates both sides, which gives the same result as &&
				// here. Example: for ?a ?b ?a, quad (5, 7, 5) passes and quad (5, 7, 6) fails the
				// fn == tn check.
				if ((fn == sn) & (theQuad.getX() != theQuad.getY())) {
					return false;
				}
				if ((fn == tn) & (theQuad.getX() != theQuad.getZ())) {
					return false;
				}
				if ((fn == cn) & (theQuad.getX() != theQuad.getContext())) {
					return false;
				}
			}

			if (!mSecondVar.isConstant()) {
				if ((sn == fn) & (theQuad.getY() != theQuad.getX())) {
					return false;
				}
				if ((sn == tn) & (theQuad.getY() != theQuad.getZ())) {
					return false;
				}
				if ((sn == cn) & (theQuad.getY() != theQuad.getContext())) {
					return false;
				}
			}

			if (!mThirdVar.isConstant()) {
				if ((tn == fn) & (theQuad.getZ() != theQuad.getX())) {
					return false;
				}
				if ((tn == sn) & (theQuad.getZ() != theQuad.getY())) {
					return false;
				}
				if ((tn == cn) & (theQuad.getZ() != theQuad.getContext())) {
					return false;
				}
			}

			// The context checks run only when the context is a variable term, which also keeps
			// mContextVar from being dereferenced when it is null.
			if (mContextVar != null && !mContextVar.isConstant()) {
				if ((cn == fn) & (theQuad.getContext() != theQuad.getX())) {
					return false;
				}
				if ((cn == sn) & (theQuad.getContext() != theQuad.getY())) {
					return false;
				}
				if ((cn == tn) & (theQuad.getContext() != theQuad.getZ())) {
					return false;
				}
			}

			return true;
		}

		@Override
		Quad getSkipTarget(Solution theSoln, ScanOperator.SkipBy theSkipBy) {
			final int fn = mFirstVar.getName();
			final int sn = mSecondVar.getName();
			final int tn = mThirdVar.getName();
			final int cn = (mContextVar == null)? -1 : mContextVar.getName();

			// The skipped value is also copied into the first other position that shares the same
			// variable name, so the target respects the equality the filter enforces. Example: ?x
			// p ?x skipping by X with ?x bound to 10 sets both X and Z to 10.
			switch (theSkipBy) {
				case X:
					mSkipTarget.setX(theSoln.get(mFirstVar.getName()));
					if (fn == sn) {
						mSkipTarget.setY(theSoln.get(mFirstVar.getName()));
					}
					else if (fn == tn) {
						mSkipTarget.setZ(theSoln.get(mFirstVar.getName()));
					}
					else if (fn == cn) {
						mSkipTarget.setContext(theSoln.get(mFirstVar.getName()));
					}
					break;
				case Y:
					mSkipTarget.setY(theSoln.get(mSecondVar.getName()));
					if (sn == fn) {
						mSkipTarget.setX(theSoln.get(mSecondVar.getName()));
					}
					else if (sn == tn) {
						mSkipTarget.setZ(theSoln.get(mSecondVar.getName()));
					}
					else if (sn == cn) {
						mSkipTarget.setContext(theSoln.get(mSecondVar.getName()));
					}
					break;
				case Z:
					mSkipTarget.setZ(theSoln.get(mThirdVar.getName()));
					if (tn == fn) {
						mSkipTarget.setX(theSoln.get(mThirdVar.getName()));
					}
					else if (tn == sn) {
						mSkipTarget.setY(theSoln.get(mThirdVar.getName()));
					}
					else if (tn == cn) {
						mSkipTarget.setContext(theSoln.get(mThirdVar.getName()));
					}
					break;
				case C:
					mSkipTarget.setContext(theSoln.get(mContextVar.getName()));
					if (cn == fn) {
						mSkipTarget.setX(theSoln.get(mContextVar.getName()));
					}
					else if (cn == sn) {
						mSkipTarget.setY(theSoln.get(mContextVar.getName()));
					}
					else if (cn == tn) {
						mSkipTarget.setZ(theSoln.get(mContextVar.getName()));
					}
					break;
				default: throw createSkippingUnsupportedException();
			}

			// The shared skip target is returned, so its constant positions from the constructor
			// stay in place between skips.
			return mSkipTarget;
		}

		@Override
		void elementToSolution(Quad theQuad) {
			// A repeated variable is written once per occurrence; the values are equal because
			// checkFilterCondition accepted the quad.
			if (setX) {
				solution.set(mFirstVar.getName(), theQuad.getX());
			}
			if (setY) {
				solution.set(mSecondVar.getName(), theQuad.getY());
			}
			if (setZ) {
				solution.set(mThirdVar.getName(), theQuad.getZ());
			}
			if (setC) {
				solution.set(mContextVar.getName(), theQuad.getContext());
			}
			// Multiplicity is set after the bindings, so each accepted quad counts once.
			solution.setMultiplicity(1L);
		}
	}
}
