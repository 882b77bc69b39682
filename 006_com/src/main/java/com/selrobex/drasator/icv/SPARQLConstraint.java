package com.selrobex.drasator.icv;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;

import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.vocabulary.RDF;

/**
 * <p>Represents a SPARQL-based Constraint for Ortiz algorithm.</p>
 */
final class SPARQLConstraint extends AbstractConstraint implements Constraint {

	/**
	 * For creating anything new we need a value factory, so create one here.
	 */
	private static final ValueFactory VF = DrasatorValueFactory.instance();

	/**
	 * The SPARQL query for this constraint
	 */
	private final String mQuery;

	private final SPARQLUtil.QueryType mType;

	/**
	 * Create a new SPARQLConstraint with the specified query, its type is detected from the query string.
	 *
	 * @param theQuery the query of the constraint, i.e. "ASK { ?person a Person . ?person hasName ?name }"
	 */
	SPARQLConstraint(final String theQuery) {
		// The query type is taken from the query text itself.
		this(theQuery, SPARQLUtil.getType(theQuery));
	}

	SPARQLConstraint(final String theQuery, final SPARQLUtil.QueryType theType) {
		//We can't have null queries or types
		Preconditions.checkNotNull(theQuery);
		Preconditions.checkNotNull(theType);

		mQuery = theQuery;
		mType = theType;
	}

	@Override
	Set<Statement> toStatements() {
		Set<Statement> aStmts = Sets.newHashSet();

		// A new blank node is created on every call, so repeated calls yield statements with
		// different subjects.
		Resource aSubj = VF.createBNode();

		aStmts.add(VF.createStatement(aSubj,
		                              ICVVocab.ontology().query,
		                              VF.createLiteral(mQuery)));

		aStmts.add(VF.createStatement(aSubj,
		                              RDF.TYPE,
		                              ICVVocab.ontology().Constraint));

		return aStmts;
	}

	@Override
	public String toString(final Iterable<Namespace> theNamespaces) {
		return Objects.toStringHelper(this)
		              .addValue(mQuery)
		              .toString();
	}

	@Override
	String toQuery() {
		return mQuery;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		SPARQLConstraint that = (SPARQLConstraint) o;

		// The same text with an explicitly given, different type is treated as a different
		// constraint.
		return mQuery.equals(that.mQuery) && mType == that.mType;
	}

	@Override
	public int hashCode() {
		// Built from the same two fields as equals, so equal constraints hash the same.
		return mQuery.hashCode() + mType.hashCode();
	}

	@Override
	public SPARQLConstraint copy() {
		return new SPARQLConstraint(mQuery, mType);
	}

	@Override
	public boolean supportsViolationBindings() {
		// Only SELECT queries return binding rows. ASK and other query forms cannot report which
		// bindings violate.
		return mType == SPARQLUtil.QueryType.SELECT;
	}
}
