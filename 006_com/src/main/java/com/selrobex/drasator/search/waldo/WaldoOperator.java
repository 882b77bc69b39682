package com.selrobex.drasator.search.waldo;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.PropertyFunctionPlanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.PropertyFunctionOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.impl.AbstractOperator;
import com.selrobex.drasator.search.InternalSearchResult;
import com.selrobex.drasator.search.InternalSearchResults;
import com.selrobex.drasator.search.SearchIndexConnection;
import com.google.common.base.Function;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * <p>Operator which queries Waldo and returns the matching search results for assignment to the denoted variable</p>
 *
 */
final class WaldoOperator extends AbstractOperator implements PropertyFunctionOperator {

	/**
	 * The node
	 */
	private final PropertyFunctionPlanNode mNode;
	/**
	 * The input to the search; the text to be searched for
	 */
	private String mQuery;

	/**
	 * Search limit
	 */
	private Integer mLimit;
	/**
	 * Search threshold
	 */
	private Double mThreshold;
	/**
	 * Search offset
	 */
	private Integer mOffset;

	private final DocumentSearchable mSearchable;

	private final Solution mSolution;

	private Iterator<Solution> mSolutionsIterator;

	/**
	 * The variables that are in the results
	 */
	private final Collection<Integer> mVars;

	/**
	 * Create a new {@link WaldoOperator}.
	 *
	 * @param theContext the contex used to evaluate this function
	 * @param theSearchConn  the search connection
	 * @param theNode   the node
	 */
	WaldoOperator(ExecutionContext theContext, final SearchIndexConnection theSearchConn, final PropertyFunctionPlanNode theNode) {
		super(theContext, SortType.UNSORTED);

		mSolution = theContext.newSolution();

		mNode = theNode;

		// Objects are read by position: the search text first, then up to three numeric literals
		// whose order the builder's validation has already checked.
		Iterator<Variable> aIter = theNode.getObjects().iterator();

		mQuery = aIter.next()
					  .getValue()
					  .stringValue();

		// A floating-point or decimal second argument is a threshold, and any other is a limit. So
		// the orders accepted are text, threshold, limit, offset and text, limit, offset.
		if (aIter.hasNext()) {
			Value aValue = aIter.next().getValue();

			// try and parse the value of the object, if we have a value.
			if (WaldoPropertyFunction.isValidThresholdType((((Literal)aValue).getDatatype()))) {
				mThreshold = ((Literal) aValue).doubleValue();
			}
			else {
				mLimit = ((Literal) aValue).intValue();
			}
		}

		if (aIter.hasNext()) {
			Value aValue = aIter.next().getValue();
			// After a threshold, the third argument is the limit. After a limit, it is the offset.
			if (mLimit == null) {
				mLimit = ((Literal)aValue).intValue();
			}
			else {
				mOffset = ((Literal)aValue).intValue();
			}
		}

		// A fourth argument only comes after both a threshold and a limit, so it is always the
		// offset.
		if (aIter.hasNext()) {
			Value aValue = aIter.next().getValue();
			mOffset = ((Literal)aValue).intValue();
		}

		mSearchable = new DocumentSearchable(theSearchConn);

		// an explicit limit becomes the default limit of the searchable, otherwise fall back to 50
		if (mLimit != null) {
			mSearchable.setDefaultLimit(mLimit);
		}
		else {
			// Only an explicit limit is pushed into the searchable; 50 is just the limit passed to
			// the search call.
			mLimit = 50;
		}
		
		if (mOffset == null) {
			mOffset = 0;
		}

		if (mThreshold != null) {
			mSearchable.setThreshold(mThreshold);
		}

		// These are the variables bound per result: the result id, the score when a second subject
		// exists, and the context when it is an unbound variable.
		mVars = Sets.newHashSet((int) mNode.getSubjects().get(0).getName());

		if (mNode.getSubjects().size() == 2) {
			mVars.add(mNode.getSubjects().get(1).getName());
		}
		if (mNode.getContext() != null && ! mNode.getContext().hasValue()) {
			mVars.add(mNode.getContext().getName());
		}
	}

	@Override
	protected Solution computeNext() throws OperatorException {

		// This is checked on every row, so a cancelled query stops partway through the results.
		checkCanceled();

		// The search runs on the first row requested, not at construction.
		if (mSolutionsIterator == null) {
			mSolutionsIterator = getSolutions();
		}

		if (mSolutionsIterator.hasNext()) {
			return mSolutionsIterator.next();
		}
		else {
			return endOfData();
		}
	}

	private Iterator<Solution> getSolutions() throws OperatorException {

		try {
			final InternalSearchResults aSearchResults = mSearchable.search(mQuery, mNode.getNamedGraphs(), mOffset, mLimit);

			// Every row is the same mSolution instance, overwritten for each result. Callers must
			// consume or copy it before asking for the next row.
			return Iterators.transform(aSearchResults.iterator(), new Function<InternalSearchResult, Solution>() {
				@Override
				public Solution apply(final InternalSearchResult theObj) {
					List<Variable> aOutputs = mNode.getSubjects();

					mSolution.set(aOutputs.get(0).getName(), theObj.getId());

					if (aOutputs.size() == 2) {
						Literal aScoreLit = DrasatorValueFactory.instance().createLiteral(theObj.getScore());
						// The score literal gets a dictionary id the first time it is seen and
						// reuses that id afterwards.
						long aId = getMappings().getID(aScoreLit);
						// -3 means the score literal has no id yet
						if (aId == -3L) {
							aId = getMappings().add(aScoreLit);
						}

						mSolution.set(aOutputs.get(1).getName(), aId);
					}

					if (mNode.getContext() != null && ! mNode.getContext().hasValue()) {
						mSolution.set(mNode.getContext().getName(), theObj.getNamedGraph());
					}

					return mSolution;
				}
			});

		}
		catch (Exception e) {
			throw new OperatorException(e);
		}
	}

	@Override
	public Collection<Integer> getVars() {
		return mVars;
	}

	@Override
	public void accept(final OperatorVisitor theVisitor){
		theVisitor.visit(this);
	}
}
