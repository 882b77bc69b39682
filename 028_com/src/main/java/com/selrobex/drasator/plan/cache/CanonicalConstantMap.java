package com.selrobex.drasator.plan.cache;

import com.selrobex.common.base.Functional;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;

import java.util.Collections;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * Gives each distinct constant a canonical constant, numbered by one shared counter in first-seen
 * order. Queries that differ only in constants then get equal canonical plans. IRIs become
 * tag:drasator:api:N and the literal form is the literal N. For example, the first IRI becomes
 * tag:drasator:api:0.
 */
class CanonicalConstantMap implements UnaryOperator<Constant> {

	private static final Set<IRI> SPECIAL_PREDICATES = Collections.singleton(RDF.TYPE);

	// canonical form of a constant is used to make plans independent to the actual constants
	// use invertible map to be able to turn the canonical form back into original form
	private final BiMap<Constant, Constant> mOrig2canVarMap = HashBiMap.create();

	private int mCanonicalCounter = 0;

	private static Constant canonicalURI(Constant theTerm, int theCanonicalCounter) {
		// rdf:type is kept as itself. The counter has still been advanced, so the next constant
		// skips a number.
		if (SPECIAL_PREDICATES.contains(theTerm.getValue().value())) {
			return theTerm;
		}
		return Expressions.constant(Values.iri("tag:drasator:api:" + theCanonicalCounter));
	}

	private static Constant canonicalLiteral(int theCanonicalCounter) {
		return Expressions.constant(Values.literal(theCanonicalCounter));
	}

	@Override
	public Constant apply(Constant theToBeReplaced) {
		Constant aCanonical = mOrig2canVarMap.get(theToBeReplaced);
		if (aCanonical != null) {
			return aCanonical;
		}
		if (theToBeReplaced.getValue().value() instanceof Literal) {
			aCanonical = canonicalLiteral(mCanonicalCounter++);
		}
		else {
			aCanonical = canonicalURI(theToBeReplaced, mCanonicalCounter++);
		}
		// Canonical values are unique because each comes from a fresh counter value, which keeps
		// the BiMap put from failing.
		mOrig2canVarMap.put(theToBeReplaced, aCanonical);
		return aCanonical;
	}

	/**
	 * Returns an operator that replaces the input constant with its canonical version
	 */
	UnaryOperator<Constant> getCanonicalizer() {
		// This only looks up constants already registered by apply and never adds new ones.
		return Functional.wrapPartialWithIdentity(mOrig2canVarMap)::apply;
	}

	/**
	 * Returns an operator that replaces a canonical constant with its original value, and identity for anything else
	 */
	UnaryOperator<Constant> getDecanonicalizer() {
		return Functional.wrapPartialWithIdentity(mOrig2canVarMap.inverse())::apply;
	}
}
