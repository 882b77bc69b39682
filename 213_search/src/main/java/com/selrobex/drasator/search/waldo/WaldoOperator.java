/*
 * Evaluates a text-match plan node by running one search over the index connection and turning
 * each hit into a solution. The constructor reads the literal objects in order (query, then
 * threshold or limit, then limit or offset, then offset) and fills in defaults. computeNext runs
 * the search on its first call, and the lazy transform binds values as the caller pulls each
 * result. Every result is written into the single reused Solution, so a solution kept by the
 * caller is overwritten by the next one.
 */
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

final class WaldoOperator extends AbstractOperator implements PropertyFunctionOperator {
	private final PropertyFunctionPlanNode mNode;
	
	private String mQuery;
	private Integer mLimit;
	private Double mThreshold;
	private Integer mOffset;
	
	private final DocumentSearchable mSearchable;
	
	private final Solution mSolution;
	
	private Iterator<Solution> mSolutionsIterator;
	
	private final Collection<Integer> mVars;

	/**
	 * Constructor
	 */
	WaldoOperator(ExecutionContext theContext,
	              SearchIndexConnection theSearchConn,
	              PropertyFunctionPlanNode theNode) {
		super(theContext, SortType.UNSORTED);
		mSolution = theContext.newSolution();
		mNode = theNode;
		
		final Iterator<Variable> aIter = theNode.getObjects().iterator();
		
		// The first object is the query text, taken as the literal's string value.
		mQuery = aIter.next().getValue().stringValue();
		
		if (aIter.hasNext()) {
			Value aValue = aIter.next().getValue();
			// is it a threshold (floating point or decimal)?
			if (WaldoPropertyFunction.isValidThresholdType(((Literal)aValue).getDatatype())) {
				mThreshold = ((Literal)aValue).doubleValue();
			}
			else {
				mLimit = ((Literal)aValue).intValue();
			}
		}
		// A third object is the limit if the second was a threshold, and the offset otherwise:
		// ("q", 10, 5) gives limit 10 and offset 5, while ("q", 0.5, 10) gives threshold 0.5 and
		// limit 10.
		if (aIter.hasNext()) {
			Value aValue = aIter.next().getValue();
			if (mLimit == null) {
				mLimit = ((Literal)aValue).intValue();
			}
			else {
				mOffset = ((Literal)aValue).intValue();	
			}
		}
		if (aIter.hasNext()) {
			Value aValue = aIter.next().getValue();
			mOffset = ((Literal)aValue).intValue();
		}
		
		mSearchable = new DocumentSearchable(theSearchConn);
		
		// Only an explicit limit is set as the searchable's default; otherwise mLimit becomes 50
		// and is passed straight to search.
		if (mLimit != null) {
			mSearchable.setDefaultLimit(mLimit);
		}
		else {
			mLimit = 50;
		}
		if (mOffset == null) {
			mOffset = 0;
		}
		if (mThreshold != null) {
			mSearchable.setThreshold(mThreshold);
		}
		
		// Output variables are the result, an optional score, and the context variable when the
		// graph is unbound; getVars reports this set.
		mVars = Sets.newHashSet(mNode.getSubjects().get(0).getName());
		if (mNode.getSubjects().size() == 2) {
			 mVars.add(mNode.getSubjects().get(1).getName());
		 }
		if (mNode.getContext() != null && !mNode.getContext().hasValue()) {
			mVars.add(mNode.getContext()
			               .getName());
		}
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		checkCanceled();
		// The search is deferred to the first pull, so an operator that is never read never
		// queries the index.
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
			final InternalSearchResults results = mSearchable.search(mQuery, mNode.getNamedGraphs(), mOffset, mLimit);
			return Iterators.transform(results.iterator(), new Function<InternalSearchResult, Solution>() {
				@Override
				public Solution apply(InternalSearchResult theObj) {
					
					final List<Variable> outputs = mNode.getSubjects();
					
					mSolution.set(outputs.get(0).getName(), theObj.getId());
					
					if (outputs.size() == 2) {
						final Literal scoreLit = DrasatorValueFactory.instance().createLiteral(theObj.getScore());
						
						// The score is turned into a dictionary literal so it can be bound by id
						// like any other value, and a new score is added on demand.
						long scoreId = getMappings().getID(scoreLit);
						
						// -3 means the literal has no id yet
						if (scoreId == -3L) {
							scoreId = getMappings().add(scoreLit);
						}
						
						mSolution.set(outputs.get(1).getName(),
                          scoreId);
					}
					
					// Same test as in the constructor, so the graph is bound only when it was
					// counted among the output variables.
					if (mNode.getContext() != null && !mNode.getContext().hasValue()) {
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
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}
}
