/*
 * Wraps a rule written in SPARQL rule syntax as a constraint whose violations are the bindings
 * that satisfy the rule body but not its head. The select query is built once in the constructor
 * and returned by toQuery, while toStatements writes the original rule text out as RDF.
 */
package com.selrobex.drasator.icv;

import com.clarkparsia.pellet.api.query.QueryFactory;
import com.clarkparsia.pellet.api.query.SelectQuery;
import com.clarkparsia.pellet.api.term.TermCollection;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.clarkparsia.pellet.api.term.rule.Rule;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.reasoning.rule.RuleVocab;
import com.selrobex.drasator.reasoning.rule.SPARQLRuleSyntaxParser;
import com.google.common.base.Objects;
import com.google.common.collect.Sets;

import java.util.Set;

import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.query.MalformedQueryException;

/**
 * <p>Represents a SPARQL-based Rule representation as a Constraint for Ortiz algorithm.</p>
 */
final class RuleConstraint extends AbstractConstraint implements Constraint {

	/**
	 * For creating anything new we need a value factory, so create one here.
	 */
	private static final ValueFactory VF = DrasatorValueFactory.instance();

	/**
	 * The SPARQL query for this constraint
	 */
	private final String mQuery;

	private final String mRuleStr;

	private final Rule mRule;

	RuleConstraint(final String theRuleStr) throws MalformedQueryException {
		// Parsing happens here, so malformed rule text fails with MalformedQueryException before
		// any field is set.
		this(theRuleStr, new SPARQLRuleSyntaxParser().parseRule(theRuleStr));
	}

	RuleConstraint(final String theRuleStr, final Rule theRule) {
		mRuleStr = theRuleStr;
		mRule = theRule;
		// The query selects everything where the body matches and a negated conjunction of the
		// head does not, so each row is one binding that breaks the rule.
		mQuery = ((SelectQuery) QueryFactory.selectAll()
		                                    .where(queryAnd(mRule.getBody()),
		                                           TermFactory.queryNot(queryAnd(mRule.getHead())))
		                                    .build()).toString();

	}

	private static QueryAtom queryAnd(final TermCollection theAtoms) {
		// A single atom is used as it is instead of being wrapped in a one-element And; larger
		// collections become a conjunction.
		return (QueryAtom) (theAtoms.size() == 1 ? theAtoms.iterator().next() : TermFactory.queryAnd(theAtoms));
	}

	@Override
	Set<Statement> toStatements() {
		Set<Statement> aStmts = Sets.newHashSet();

		// A fresh blank node is made on each call, so two calls give statements with different
		// subjects.
		Resource aSubj = VF.createBNode();

		aStmts.add(VF.createStatement(aSubj,
		                              RuleVocab.ontology().content,
		                              VF.createLiteral(mRuleStr)));

		aStmts.add(VF.createStatement(aSubj,
		                              RDF.TYPE,
		                              RuleVocab.ontology().SPARQLRule));

		return aStmts;
	}

	@Override
	public String toString(final Iterable<Namespace> theNamespaces) {
		return Objects.toStringHelper(this)
		              .addValue(mRuleStr)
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

		RuleConstraint that = (RuleConstraint) o;

		// Equality compares the parsed rules, not the rule strings.
		return mRule.equals(that.mRule);
	}

	@Override
	public int hashCode() {
		return mQuery.hashCode();
	}

	@Override
	public RuleConstraint copy() {
		// The copy shares the same Rule object and rebuilds the query string from it.
		return new RuleConstraint(mRuleStr, mRule);
	}

	@Override
	public boolean supportsViolationBindings() {
		return true;
	}
}
