package com.clarkparsia.blackout;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * QueryBuilder is a fluent builder for creating and instantiating new query clauses with specific content.  It is
 * helpful to create queries where the structure is (mostly) unknown.
 */
public final class QueryBuilder<T> {
	/**
	 * The body list belongs to the builder; body() replaces its contents rather than appending.
	 */
	private final List<Term> mBody;
	/**
	 * The head stays null until headArgs is called and is passed on as is.
	 */
	private Term mHead;

	private Clause mMain;
	private Clause mSide;

	private T mOriginal;

	private QueryBuilder() {
		mBody = Lists.newArrayList();
	}

	public static <T> QueryBuilder<T> newQuery() {
		return new QueryBuilder<T>();
	}

	public static <T> QueryBuilder<T> newQuery(T theOriginal) {
		return new QueryBuilder<T>().original(theOriginal);
	}

	private QueryBuilder<T> original(T theOriginal) {
		mOriginal = theOriginal;

		return this;
	}

	public QueryBuilder<T> headArgs(List<? extends Term> theArgs) {
		// The arguments are copied, so later changes to the caller's list do not change the head.
		mHead = TermFactory.queryHead(ImmutableList.copyOf(theArgs));

		return this;
	}

	public QueryBuilder<T> headArgs(Term... theArgs) {
		mHead = TermFactory.queryHead(ImmutableList.copyOf(theArgs));

		return this;
	}

	/**
	 * Set the contents of the query body to be the provided list of atoms.  The current body is cleared and the
	 * provided atoms are added to it.
	 *
	 * @param theBodyAtoms the atoms to use as the body
	 * @return this builder, to maintain a fluent interface
	 */
	public QueryBuilder<T> body(Collection<Term> theBodyAtoms) {
		mBody.clear();
		mBody.addAll(theBodyAtoms);

		return this;
	}

	public QueryBuilder<T> body(Term... theTerm) {
		mBody.clear();
		mBody.addAll(Arrays.asList(theTerm));

		return this;
	}

	public QueryBuilder<T> mainPremise(Clause theMain) {
		mMain = theMain;

		return this;
	}

	public QueryBuilder<T> sidePremise(Clause theSide) {
		mSide = theSide;

		return this;
	}

	/**
	 * Build the clause without renaming its variables.
	 * 
	 * @return a new clause without variable renaming
	 */
	public Clause buildNoRename() {
		return getClause(mBody, mHead, false);
	}

	/**
	 * Build the clause and rename the variables so they are unique to this clause.
	 * @return a new clause with variable renaming
	 */
	public Clause build() {
		return getClause(mBody, mHead, true);
	}

	private Clause getClause(final List<Term> theBody, final Term theHead, boolean doRename) {
		Clause aClause;

		// Order of precedence: an original object wins, then a main and side premise pair; both
		// premises must be set, otherwise a plain clause is built.
		if (mOriginal != null) {
			aClause = new ObjectClauseImpl<T>(theBody, theHead, mOriginal);
		}
		else if (mMain != null && mSide != null) {
			aClause = new InferredClauseImpl(theBody, theHead, mMain, mSide);
		}
		else {
			aClause = new ClauseImpl(theBody, theHead);
		}

		// build gives the clause variables unique to it, while buildNoRename keeps the names as
		// given.
		return doRename
		       ? 	ClauseUtilities.renameVariables(aClause)
		       : 	aClause;
	}

}
