package com.selrobex.drasator.plan.eval.service.list;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Streams;
import com.selrobex.common.collect.LongIterators;
import com.selrobex.common.primitives.CloseableLongIterator;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.google.common.collect.AbstractIterator;
import com.drasator.stark.Value;
import com.drasator.stark.vocabs.RDF;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Simple iterator for iterating over the members of a given RDF list
 */
public abstract class ListFunctionIterator extends AbstractIterator<Solution> implements SolutionIterator<Solution> {
	/**
	 * The current & required execution context
	 */
	protected final ExecutionContext mContext;
	/**
	 * The sort type for iterated results
	 */
	protected final SortType mSortType;
	/**
	 * The input, list parameter
	 */
	protected final QueryTerm mList;
	/**
	 * The ID to use for the "rdf:first"
	 */
	protected final long mFirst;
	/**
	 * The ID to use for the "rdf:rest"
	 */
	protected final long mRest;
	/**
	 * The ID to use for the "rdf:nil"
	 */
	protected final long mNil;
	/**
	 * The current head of the list
	 */
	protected long mCurrHead;
	/**
	 * The generated solution
	 */
	protected final Solution mSolution;
	/**
	 * The input and output parameters
	 */
	protected final List<QueryTerm> mParams;
	
	/**
	 * Looks up or adds the IDs for rdf:first, rdf:rest and rdf:nil. A variable list starts with
	 * nil as its head, and a constant list starts at its own ID.
	 */
	public ListFunctionIterator(final ExecutionContext theContext, final SortType theSortType, final QueryTerm theList,
			final List<QueryTerm> theParams, final Supplier<Solution> theSolutionInitializer) {
		mContext = theContext;
		mSortType = theSortType;
		mList = theList;
		mParams = theParams;
		mFirst = mContext.getMappings().add(RDF.FIRST);
		mRest = mContext.getMappings().add(RDF.REST);
		mNil = mContext.getMappings().add(RDF.NIL);

		// If the list param is a variable, just use nil as the current head.
		// Otherwise get the ID of the input list param to use as the current head.
		mCurrHead = theList.isVariable() ? mNil : mContext.getMappings().getID(theList.getValue().value());
		mSolution = theSolutionInitializer.get();
	}

	@Override
	public SortType getSortType() {
		return mSortType;
	}
	
	/**
	 * Holds no resources of its own, so there is nothing to release.
	 */
	@Override
	public void close() throws RuntimeException {

	}

	protected Value list() {
		return mList.getValue().value();
	}

	/**
	 * Object 0 acts as a wildcard, so this returns every object of the subject and property in any
	 * graph. The caller must close the result.
	 */
	protected CloseableLongIterator objectsOf(final long theSubject, final long theProp) {
		final CloseableIterator<Quad> aQuads = Indexes.find(mContext.getReader(), theSubject, theProp, 0, ID.ALL_GRAPHS);
		return LongIterators.fromIterator(aQuads, Quad::getZ);
	}

	/**
	 * Constants are dropped and repeated variables collapse into one entry.
	 */
	static Set<Integer> extractVars(final Collection<QueryTerm> theTerms) {
		return theTerms.stream()
		               .filter(QueryTerm::isVariable)
		               .map(QueryTerm::getName)
		               .collect(Collectors.toSet());
	}
	/**
	 * Perform a deep copy of each solution so downstream iterators are not working off of the same Solution instance.
	 * @param theIterator the iterator to squeeze and copy
	 * @return the newly created iterator
	 */
	static SolutionIterator<Solution> squeeze(SolutionIterator<Solution> theIterator){
		// Every solution is drained and copied into memory before anything is returned. Any
		// exception while draining yields an empty iterator rather than a partial result.
		try {
			List<Solution> elements = Streams.stream(theIterator).map(Solution::copy).collect(Collectors.toList());
			return SolutionIterator.of(elements.stream());
		}catch (Exception e){
			return SolutionIterator.empty();
		}
	}
}
