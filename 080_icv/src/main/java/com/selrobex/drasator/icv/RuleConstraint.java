/*
 * Wraps rule text as a constraint and turns it into two statements on a new blank node: the text
 * as a RuleVocab.content literal and an rdf:type of RuleVocab.SPARQLRule. Equality, hashing and
 * copying depend only on that text.
 */
package com.selrobex.drasator.icv;

import com.selrobex.common.rdf.model.RuleVocab;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Sets;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.query.MalformedQuery;
import com.drasator.stark.vocabs.RDF;

import java.util.Set;

final class RuleConstraint extends AbstractConstraint implements Constraint {

	private final String mRuleStr;

	RuleConstraint(final String theRuleStr) throws MalformedQuery {
		mRuleStr = theRuleStr;
	}

	public String getRule() {
		return mRuleStr;
	}

	@Override
	public Set<Statement> toStatements() {
		final Set<Statement> aStmts = Sets.newHashSet();

		// A new blank node is made on each call, so two calls return sets whose subjects differ
		// and which are not equal.
		final Resource aSubj = Values.bnode();

		aStmts.add(Values.statement(aSubj, RuleVocab.content, Values.literal(mRuleStr)));
		aStmts.add(Values.statement(aSubj, RDF.TYPE, RuleVocab.SPARQLRule));

		return aStmts;
	}

	@Override
	public String toString(final Namespaces theNamespaces) {
		return MoreObjects.toStringHelper(this)
                      .addValue(mRuleStr)
                      .toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		RuleConstraint that = (RuleConstraint) o;

		// Two rule constraints are equal exactly when their rule strings match.
		return mRuleStr.equals(that.mRuleStr);
	}

	@Override
	public int hashCode() {
		return mRuleStr.hashCode();
	}

	@Override
	public RuleConstraint copy() {
		// The copy shares the same String, which cannot change.
		return new RuleConstraint(mRuleStr);
	}
}
