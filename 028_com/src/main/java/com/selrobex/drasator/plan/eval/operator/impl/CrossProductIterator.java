/*
 * Pairs solutions from a left and a right operator within one join key group and emits every pair
 * the SolutionJoiner accepts, in inner, left outer and filtered left outer forms. A caller first
 * calls init with the join key and the head solution of each side, then alternates hasNext and
 * next. hasNext does all the searching and parks the result in mCurrent, which next hands out and
 * clears. The spooling variants keep the right side in a ResetableEquiJoinIterator so it can be
 * replayed for each left solution, while the no-spooling variant makes one pass over it. The inner
 * and leftOuter factory methods choose the variant.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionJoiner;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ValueSolution;

/**
 * Interface for walking through the cross-products of two binding iterators.
 */
interface CrossProductIterator extends CloseableIterator<Solution> {

	/**
	 * Shared state for the variants. Because hasNext fills mCurrent and next only consumes it,
	 * next returns null unless hasNext returned true since the previous next.
	 */
	public static abstract class BaseCrossProductIterator implements CrossProductIterator {
		/**
		 * The solution found by hasNext and not yet returned; null means nothing is pending.
		 */
		Solution mCurrent = null;
		/**
		 * Result of the latest join attempt; the filtered variant stores it here even when its
		 * condition rejects the pair.
		 */
		Solution mTestJoinSolution = null;
		final SolutionJoiner mJoiner;

		BaseCrossProductIterator(SolutionJoiner theJoiner) {
			mJoiner = theJoiner;
		}

		/**
		 * A null result means the two solutions do not combine, and hasNext moves on to the next
		 * right solution. Subclasses override this to add conditions.
		 */
		Solution testJoin(Solution theLeft, Solution theRight) {
			mTestJoinSolution = mJoiner.join(theLeft, theRight);
			return mTestJoinSolution;
		}

		/**
		 * Does no searching: two calls without hasNext between them return the pending solution
		 * and then null.
		 */
		@Override
		public Solution next() throws OperatorException {
			Solution aTmp = mCurrent;
			mCurrent = null;
			return aTmp;
		}
	}

	/**
	 * Nested loop over one key group: for each left solution the spooled right side is replayed
	 * from the start, so 2 left and 3 right solutions yield up to 6 joined solutions.
	 */
	public static class InnerJoinCrossProductIterator extends BaseCrossProductIterator implements CrossProductIterator {
		final LeftEquiJoinKeyIterator mLeftIteration;
		final ResetableEquiJoinIterator<SimpleEquiJoinKeyIterator> mRightSpoolingIteration;

		InnerJoinCrossProductIterator(Operator theLeft, Operator theRight, SolutionSequence.BuilderFactory<?> theBuilderFactory, SolutionJoiner theJoiner) {
			super(theJoiner);

			mLeftIteration = new LeftEquiJoinKeyIterator(theLeft);
			mRightSpoolingIteration = new ResetableEquiJoinIterator<SimpleEquiJoinKeyIterator>(theBuilderFactory,
			                                                                                   new SimpleEquiJoinKeyIterator(theRight));
			Disposables.markCreated(this);
		}

		/**
		 * The finally block closes the right spool even if closing the left side throws.
		 */
		@Override
		public final void close() throws OperatorException {
			Disposables.markReleased(this);
			try {
				mLeftIteration.close();
			}
			finally {
				mRightSpoolingIteration.close();
			}
		}

		@Override
		public boolean hasNext() throws OperatorException {
			if (mCurrent != null)
				return true;

			// The left solution is only peeked, so it stays current while the right side is
			// scanned; moveLeft is what consumes it.
			Solution aLeft = mLeftIteration.peek();
			for (;;) {
				while (mRightSpoolingIteration.hasNext()) {
					Solution aRight = mRightSpoolingIteration.next();
					Solution aJoined = testJoin(aLeft, aRight);
					if (aJoined != null) {
						mCurrent = aJoined;
						return true;
					}
				}
				// Right side exhausted for this left solution: advance the left side, and once
				// that is exhausted too, close both sides and report the end.
				aLeft = moveLeft();
				if (aLeft == null) {
					close();
					return false;
				}
			}
		}

		/**
		 * Consumes the current left solution. If another follows, the right spool is rewound so
		 * that solution sees the whole right group again; otherwise returns null without
		 * rewinding.
		 */
		Solution moveLeft() throws OperatorException {
			mLeftIteration.next();
			Solution aLeft = null;
			if (mLeftIteration.hasNext()) {
				mRightSpoolingIteration.reset();
				aLeft = mLeftIteration.peek();
			}
			return aLeft;
		}

		/**
		 * The spool's source is reset after its key is fixed, so the spool starts over on the
		 * right side it wraps.
		 */
		@Override
		public void init(int theJoinKey, Solution theLeftHead, Solution theRightHead) throws OperatorException {
			mLeftIteration.fixValue(theJoinKey, theLeftHead);
			mRightSpoolingIteration.getSource().fixValue(theJoinKey, theRightHead);
			mRightSpoolingIteration.resetSource();
		}

		@Override
		public Solution lastLeft() {
			return mLeftIteration.last();
		}

		@Override
		public Solution lastRight() {
			return mRightSpoolingIteration.getSource().last();
		}
	}

	/**
	 * Without a spool the right side is read once and cannot be replayed, so only the left
	 * solution current at the first hasNext is paired with the right group. When the right side
	 * runs out, the left side advances once and both sides are closed.
	 */
	public class InnerJoinNoSpoolingCrossProductIterator extends BaseCrossProductIterator implements CrossProductIterator {
		final SimpleEquiJoinKeyIterator mLeftIteration;
		final SimpleEquiJoinKeyIterator mRightIteration;

		InnerJoinNoSpoolingCrossProductIterator(Operator theLeft, Operator theRight, SolutionJoiner theJoiner) {
			super(theJoiner);
			mLeftIteration = new SimpleEquiJoinKeyIterator(theLeft);
			mRightIteration = new SimpleEquiJoinKeyIterator(theRight);
			Disposables.markCreated(this);
		}

		@Override
		public final void close() throws OperatorException {
			Disposables.markReleased(this);
			mLeftIteration.close();
			mRightIteration.close();
		}

		@Override
		public boolean hasNext() throws OperatorException {
			if (mCurrent != null)
				return true;

			Solution aLeft = mLeftIteration.peek();
			while (mRightIteration.hasNext()) {
				Solution aRight = mRightIteration.next();
				Solution aJoined = testJoin(aLeft, aRight);
				if (aJoined != null) {
					mCurrent = aJoined;
					return true;
				}
			}
			mLeftIteration.next();
			close();
			return false;
		}

		@Override
		public void init(int theJoinKey, Solution theLeftHead, Solution theRightHead) throws OperatorException {
			mLeftIteration.fixValue(theJoinKey, theLeftHead);
			mRightIteration.fixValue(theJoinKey, theRightHead);
		}

		@Override
		public Solution lastLeft() {
			return mLeftIteration.last();
		}

		@Override
		public Solution lastRight() {
			return mRightIteration.last();
		}
	}
	
	/**
	 * Every left solution is produced at least once: joined with each matching right solution or,
	 * if none matches, on its own.
	 */
	public class LeftOuterJoinCrossProductIterator extends InnerJoinCrossProductIterator {

		LeftOuterJoinCrossProductIterator(Operator theLeft, Operator theRight, SolutionSequence.BuilderFactory<?> theSolutionSequenceBuilderFactory,
		                                  SolutionJoiner theJoiner) {
			super(theLeft, theRight, theSolutionSequenceBuilderFactory, theJoiner);
		}

		@Override
		public boolean hasNext() throws OperatorException {
			if (mCurrent != null)
				return true;

			Solution aLeft = mLeftIteration.peek();
			for (;;) {
				while (mRightSpoolingIteration.hasNext()) {
					Solution aRight = mRightSpoolingIteration.next();
					Solution aJoined = testJoin(aLeft, aRight);
					if (aJoined != null) {
						mCurrent = aJoined;
						// Marks this left solution as having produced output, so it is not emitted
						// again alone when the right side runs out.
						mLeftIteration.setWasReturned();
						return true;
					}
				}
				// No right solution joined this left one, so it is emitted by itself; on the next
				// call the flag is set and the left side moves on. Example: L1 with no match gives
				// L1 alone, while L2 matching R1 and R2 gives L2+R1 and L2+R2 only.
				if (!mLeftIteration.wasReturned()) {
					mCurrent = mLeftIteration.peek();
					mLeftIteration.setWasReturned();
					return true;
				}
				else {
					aLeft = moveLeft();
					if (aLeft == null) {
						close();
						return false;
					}
				}
			}
		}

	}
	
	/**
	 * A pair that fails the extra condition counts as no match, so a left solution whose every
	 * pair fails is still emitted alone.
	 */
	public class LeftFilteredOuterJoinCrossProductIterator extends  LeftOuterJoinCrossProductIterator {
		private final Expression mFilterCondition;
		private final MappingDictionary mMappings;
	
		LeftFilteredOuterJoinCrossProductIterator(Operator theLeft, Operator theRight, SolutionSequence.BuilderFactory<?> theSolutionSequenceBuilderFactory,
		                                          Expression theFilterCondition, MappingDictionary theDictionary, SolutionJoiner theJoiner) {
			super(theLeft, theRight, theSolutionSequenceBuilderFactory, theJoiner);
			mFilterCondition = theFilterCondition;
			mMappings = theDictionary;
		}
	
		/**
		 * A pair only counts when the condition, evaluated on the joined solution wrapped with
		 * mMappings in a ValueSolution, has a true effective boolean value; a null join or a false
		 * value returns null.
		 */
		@Override
		Solution testJoin(Solution theLeft, Solution theRight) {
			mTestJoinSolution = mJoiner.join(theLeft, theRight);
			if (mTestJoinSolution != null) {
				ValueSolution aValueSolution = new ValueSolution(mTestJoinSolution, mMappings);
				if (EvalUtil.ebv(mFilterCondition.evaluate(aValueSolution)).isTrue()) {
					return mTestJoinSolution;
				}
			}
			return null;
		}
	}

	/**
	 * Left-side iterator that also records whether its current solution has been emitted, for the
	 * left outer variants.
	 */
	final class LeftEquiJoinKeyIterator extends SimpleEquiJoinKeyIterator {
		private boolean mWasReturned = false;

		LeftEquiJoinKeyIterator(Operator theOperator) {
			super(theOperator);
		}

		boolean wasReturned() {
			return mWasReturned;
		}

		void setWasReturned() {
			mWasReturned = true;
		}

		/**
		 * Clears the flag whenever a new solution is recorded, so each left solution starts out
		 * not yet emitted.
		 */
		@Override
		void recordNext(Solution theBinding) {
			super.recordNext(theBinding);
			mWasReturned = false;
		}
	}

	void init(int theJoinKey, Solution theLeftHead, Solution theRightHead) throws OperatorException;

	/**
	 * The spooling variants answer lastRight from the spool's source, not from the spool.
	 */
	Solution lastLeft();

	Solution lastRight();

	/**
	 * With theSpool false the builder factory is ignored and the non-spooling variant is returned.
	 */
	public static CrossProductIterator inner(Operator theLeft, Operator theRight, SolutionJoiner theJoiner,
	                                         SolutionSequence.BuilderFactory<?> theBuilderFactory, boolean theSpool) {
		if (!theSpool) {
			return new InnerJoinNoSpoolingCrossProductIterator(theLeft, theRight, theJoiner);
		}
		return new InnerJoinCrossProductIterator(theLeft, theRight, theBuilderFactory, theJoiner);
	}

	/**
	 * A null theConstraint gives the unfiltered variant, which leaves theMappings unused;
	 * otherwise the constraint is checked on every joined pair.
	 */
	public static CrossProductIterator leftOuter(Operator theLeft, Operator theRight, SolutionJoiner theJoiner,
	                                             Expression theConstraint, MappingDictionary theMappings,
	                                             SolutionSequence.BuilderFactory<?> theBuilderFactory) {
		if (theConstraint != null) {
			return new LeftFilteredOuterJoinCrossProductIterator(theLeft, theRight, theBuilderFactory, theConstraint, theMappings, theJoiner);
		}
		return new LeftOuterJoinCrossProductIterator(theLeft, theRight, theBuilderFactory, theJoiner);
	}
}
