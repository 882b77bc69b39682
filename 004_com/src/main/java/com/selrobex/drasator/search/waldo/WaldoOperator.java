package com.selrobex.drasator.search.waldo;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.PropertyFunctionPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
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
import com.selrobex.drasator.search.SearchIndexOptions;
import com.selrobex.drasator.search.Searchable;
import com.google.common.base.Function;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * Operator which evaluates a full-text search property function.
 */
final class WaldoOperator extends AbstractOperator implements PropertyFunctionOperator {

	/**
	 * Plan node being translated and evaluated.
	 */
	private final PropertyFunctionPlanNode mNode;

	/**
	 * Search text
	 */
	private String mQuery;

	/**
	 * Max number of results to retrieve
	 */
	private Integer mLimit;

	/**
	 * Minimum score require to include in results.
	 */
	private Double mThreshold;

	/**
	 * Offset of results to retrieve
	 */
	private Integer mOffset;

	/**
	 * Object which services our search needs
	 */
	private final Searchable mSearchable;

	/**
	 * Solution used to convey results to downstream operators
	 */
	private final Solution mSolution;

	/**
	 * Current state of iterator over all solutions
	 */
	private Iterator<Solution> mSolutionsIterator;

	/**
	 * Variables found in our solution
	 */
	private final Set<Integer> mVars;


	/**
	 * Arguments come in the order checked by WaldoPropertyFunction: query, then threshold or
	 * limit, then limit or offset, then offset. ("foo", 0.5, 10, 20) gives threshold 0.5, limit
	 * 10, offset 20. ("foo", 10, 20) gives limit 10, offset 20.
	 */
	WaldoOperator(final ExecutionContext theContext,
	              final SearchIndexConnection theSearchConn,
	              final PropertyFunctionPlanNode theNode) {
		super(theContext, SortType.UNSORTED);

		mNode = theNode;

		Iterator<QueryTerm> iter = theNode.getObjects().iterator();

		// first term is query, ready for translation
		mQuery = iter.next().getValue().stringValue();

		// then we have a limit or threshold,
		// we decide between the two based on the datatype, which is known
		// to be a numeric by the time we get here.
		if (iter.hasNext()) {
			final Value value = iter.next().getValue();
			if (WaldoPropertyFunction.isValidThresholdType(((Literal)value).getDatatype())) {
				mThreshold = ((Literal)value).doubleValue();
			}
			else {
				mLimit = ((Literal)value).intValue();
			}
		}

		// next is limit, if we haven't already seen it
		if (iter.hasNext()) {
			final Value value = iter.next().getValue();
			// After a threshold this value is the limit. After a limit it is the offset.
			if (mLimit == null) {
				mLimit = ((Literal)value).intValue();
			}
			else {
				mOffset = ((Literal)value).intValue();
			}
		}

		// offset, the only thing left to go
		if (iter.hasNext()) {
			final Value value = iter.next().getValue();
			mOffset = ((Literal)value).intValue();
		}

		mSearchable = theSearchConn.searchable(theContext.getOptions());
		if (mLimit != null) {
			// An explicit limit also becomes the searchable's default limit. Without one, the
			// limit comes from the DEFAULT_LIMIT option of the context.
			mSearchable.setDefaultLimit(mLimit);
		}
		else {
			mLimit = theContext.get(SearchIndexOptions.DEFAULT_LIMIT);
		}

		if (mOffset == null) {
			mOffset = 0;
		}

		if (mThreshold != null) {
			mSearchable.setThreshold(mThreshold);
		}

		// outputs
		mVars = Sets.newHashSet(mNode.getSubjects().get(0).getName());
		// The optional second subject receives the score.
		if (mNode.getSubjects().size() == 2) {
			mVars.add(mNode.getSubjects().get(1).getName());
		}

		// in case the binding is a variable
		if (mNode.getContext() != null && mNode.getContext().isConstant() == false) {
			mVars.add(mNode.getContext().getName());
		}

		// A single Solution instance is returned for every result. Each result overwrites its
		// bindings.
		mSolution = theContext.getSolutionFactory()
		                      .variables(mVars)
		                      .newSolution();
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		checkCanceled();

		// The search runs lazily on the first pull. It runs again after performReset clears the
		// iterator.
		if (mSolutionsIterator == null) {
			mSolutionsIterator = getSolutions();
		}

		if (mSolutionsIterator.hasNext()) {
			return mSolutionsIterator.next();
		}

		return endOfData();
	}

	private Iterator<Solution> getSolutions() throws OperatorException {
		try {
			// Only the graph ids of the node's active scope are searched.
			long[] namedGraphs = mExecutionContext.getCachedActiveGraph().lookup(mNode.getScope(), mExecutionContext.getMappings());
			final InternalSearchResults results = mSearchable.search(mQuery, namedGraphs, mOffset, mLimit);
			return Iterators.transform(results.iterator(), new Function<InternalSearchResult, Solution>() {
				@Override
				public Solution apply(final InternalSearchResult theObj) {
					List<QueryTerm> outputs = mNode.getSubjects();

					mSolution.set(outputs.get(0).getName(), theObj.getId());

					if (outputs.size() == 2) {
						// A score is bound by id, so a score literal missing from the mappings is
						// added before binding.
						Literal scoreLit = DrasatorValueFactory.instance().createLiteral(theObj.getScore());
						long scoreId = getMappings().getID(scoreLit);
						// -3 marks a value not yet present in the mappings
						if (scoreId == -3L) {
							scoreId = getMappings().add(scoreLit);
						}
						mSolution.set(outputs.get(1).getName(), scoreId);
					}

					// A constant context needs no output. Only a variable context gets each
					// result's graph id.
					if (mNode.getContext() != null && !mNode.getContext().isConstant()) {
						mSolution.set(mNode.getContext().getName(), theObj.getNamedGraph());
					}

					return mSolution;
				}
			});
		}
		catch (Exception e) {
			// Every exception, including runtime ones, surfaces as an OperatorException.
			throw new OperatorException(e);
		}
	}

	public Set<Integer> getVars() {
		return mVars;
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	protected void performReset() throws OperatorException {
		// Dropping the iterator makes the next computeNext run the search again.
		mSolutionsIterator = null;
	}
}
