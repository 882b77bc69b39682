/*
 * Wraps SPARQL query text and its query type as a constraint. The one-argument constructor gets
 * the type from the text through SPARQLUtil.getType. The constraint becomes two statements on a
 * new blank node: the text as an ICVVocab.query literal and an rdf:type of ICVVocab.Constraint.
 */
package com.selrobex.drasator.icv;

import com.selrobex.common.rdf.query.SPARQLUtil;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;

import java.util.Set;

final class SPARQLConstraint extends AbstractConstraint implements Constraint {

	private final String mQuery;

	private final SPARQLUtil.QueryType mType;

	SPARQLConstraint(final String theQuery) {
		this(theQuery, SPARQLUtil.getType(theQuery));
	}

	SPARQLConstraint(final String theQuery, final SPARQLUtil.QueryType theType) {
		// A null query or type makes Preconditions throw NullPointerException at construction.
		Preconditions.checkNotNull(theQuery);
		Preconditions.checkNotNull(theType);

		mQuery = theQuery;
		mType = theType;
	}

	@Override
	public Set<Statement> toStatements() {
		final Set<Statement> aStmts = Sets.newHashSet();

		// A fresh blank node on each call gives each result its own subject.
		final Resource aSubj = Values.bnode();

		aStmts.add(Values.statement(aSubj, ICVVocab.query, Values.literal(mQuery)));
		aStmts.add(Values.statement(aSubj, RDF.TYPE, ICVVocab.Constraint));

		return aStmts;
	}

	@Override
	public String toString(final Namespaces theNamespaces) {
		return MoreObjects.toStringHelper(this)
		                  .addValue(mQuery)
		                  .toString();
	}

	public String getQuery() {
		return mQuery;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		SPARQLConstraint that = (SPARQLConstraint) o;

		// Both the text and the type must match for two constraints to be equal.
		return mQuery.equals(that.mQuery) && mType == that.mType;
	}

	@Override
	public int hashCode() {
		// The hash is built from the same two fields that equals compares, so equal objects hash
		// alike.
		return mQuery.hashCode() + mType.hashCode();
	}

	@Override
	public SPARQLConstraint copy() {
		// Passes the stored type, so the copy skips getting it again from the text.
		return new SPARQLConstraint(mQuery, mType);
	}
}
