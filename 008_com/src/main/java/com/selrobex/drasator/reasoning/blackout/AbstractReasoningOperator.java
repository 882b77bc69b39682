package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.TermType;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScopedDataset;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.ReasoningOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.impl.AbstractUnaryOperator;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.IRI;

import java.util.List;
import java.util.Set;

/**
 *
 * Base class for reasoning operators that perform reasoning given some context.
 *
 */
abstract class AbstractReasoningOperator extends AbstractUnaryOperator implements ReasoningOperator {

	/**
	 * The left part of the operator
	 */
	protected final QueryTerm mSubject;

	/**
	 * The predicate part of the operator
	 */
	protected final QueryTerm mPredicate;

	/**
	 * The right part of the operator
	 */
	protected final QueryTerm mObject;

	/**
	 * The scoped dataset we're working within
	 */
	protected final ScopedDataset mActiveGraph;

	/**
     * The KB where information about classes are stored
	 */
	protected final KnowledgeBase mKB;

	/**
	 * The reasoner state built from the KB
	 */
	protected final BlackoutReasonerState mReasonerState;

	/**
	 * The reasoning type operator we're operating within
	 */
	protected final TermType mOpType;

	/**
	 * The named graph if present.
	 */
	protected final QueryTerm mContext;

	/**
	 * The current solution iterator
	 */
	private SolutionIterator<?> mSolutionIterator;

	/**
	 * The variables for which we provide new values for
	 */
	private final ImmutableSet<Integer> mVars;

	/**
	 * A constructor for unary reasoning operators
	 *
	 *
	 * @param theKB                 the KB containing information about the schema and abox
	 * @param theState              the reasoner state created from the KB
	 * @param theIndex              the ExecutionContext used for resolving data
	 * @param theTerms              the terms for use in reasoning
	 * @param theContext            the named graph term, may be null
	 * @param theScopedDataset            the graph scope
	 * @param theArg   the child operator that provides the left variable input
	 * @param theOpType             the operator type
	 */
	protected AbstractReasoningOperator(KnowledgeBase theKB,
															 BlackoutReasonerState theState,
															 ExecutionContext theIndex,
															 List<QueryTerm> theTerms,
			                             QueryTerm theContext,
															 ScopedDataset theScopedDataset,
															 Operator theArg,
															 TermType theOpType) {
		super(theIndex, theArg);

		int i = 0;
		this.mReasonerState = theState;
		this.mKB = theKB;
		this.mSubject = theTerms.get(i++);
		// Terms hold either subject and object, or subject, predicate and object. With two terms
		// the predicate is null and the object comes from index 1.
		this.mPredicate = theTerms.size() == 3 ? theTerms.get(i++) : null;
		this.mObject = theTerms.get(i);
		this.mActiveGraph = theScopedDataset;
		this.mOpType = theOpType;
		// Starts empty so that the first computeNext pulls a solution from the child.
		this.mSolutionIterator = SolutionIterator.empty();
		mContext = theContext;

		// new solutions contain the variables of the terms and the context plus the child's variables
		final ImmutableSet.Builder<Integer> aBuilder = ImmutableSet.builder();
		// Null and constant terms are skipped, and the set collapses a variable that appears
		// twice, as in ?x p ?x.
		addVar(aBuilder, mSubject);
		addVar(aBuilder, mPredicate);
		addVar(aBuilder, mObject);
		addVar(aBuilder, mContext);

		// left variables
		aBuilder.addAll(theArg.getVars());

		mVars = aBuilder.build();

		// Every solution from createNewSolution has room for all variables in mVars.
		mSolutionFactory = theIndex.getSolutionFactory().variables(mVars);
	}

	/**
	 * Return the id for the vocabulary term with the given IRI
	 *
	 * @param theVocabTerm the vocabulary term to get the id for
	 *
	 * @return the id for the vocabulary term
	 */
	protected long getVocabularyId(final IRI theVocabTerm) {
		// prefer the reasoner state's vocabulary mappings when available
		final Long aId = mReasonerState != null
						? mReasonerState.getVocabularyMappings().inverse().get(theVocabTerm)
						: null;

		// The reasoner state's mapping wins. The execution context's mappings are used when there
		// is no state or the IRI is not mapped.
		if (aId != null) {
			return aId;
		}
		else {
			return getMappings().getID(theVocabTerm);
		}
	}

	@Override
	public Set<Integer> getVars() {
		return mVars;
	}

	/**
	 * Every variable this operator reports is bound in its output.
	 */
	public Set<Integer> getBoundVars() {
		return getVars();
	}

	private final SolutionFactory<?> mSolutionFactory;

	protected Solution createNewSolution() {
		return mSolutionFactory.newSolution();
	}

	protected void addVar(ImmutableSet.Builder<Integer> theBuilder, QueryTerm theVar) {
		if (theVar != null && theVar.isVariable()) {
			theBuilder.add(theVar.getName());
		}
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		checkCanceled();

		try {
			// Loops because one input solution can produce no results. Each exhausted iterator is
			// closed before it is replaced.
			while (!mSolutionIterator.hasNext()) {
				// close current cursor
				mSolutionIterator.close();

				if (!getArg().hasNext()) {
					// there are no more solutions
					return endOfData();
				}

				// get the next solution and evaluate it
				mSolutionIterator = getSolutions(getArg().next());
			}

			return mSolutionIterator.next();
		}
		catch (Exception e) {
			// pass OperatorExceptions and unchecked exceptions through directly
			Throwables.propagateIfPossible(e, OperatorException.class);

			// wrap everything else.
			throw new OperatorException(e);
		}
	}

	/**
	 * Returns the solutions for the operator.  Thrown exceptions will be wrapped as OperatorExceptions.
	 *
	 * @param theSolution the input for the solution
	 *
	 * @return the solutions for the given input
	 *
	 * @throws Exception if computing the solutions fails
	 */
	protected abstract SolutionIterator<?> getSolutions(Solution theSolution) throws Exception;

	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	protected void performReset() throws OperatorException {
		super.performReset();
		// Drops the per-input results so that the next call starts from a fresh child solution.
		mSolutionIterator.close();
		mSolutionIterator = SolutionIterator.empty();
	}

	@Override
	public final void close() {
		// Closes the current results before the superclass close runs.
		mSolutionIterator.close();
		super.close();
	}
}
