/*
 * Translates plan query terms into Blackout terms. A constant is mapped by the type recorded for
 * it in the given type map, and blank nodes are always anonymous individuals. Each distinct query
 * variable gets its own Blackout variable, numbered from 0 in first-seen order. getVars and
 * getBlackoutVars are parallel lists that grow together, so index i of one corresponds to index i
 * of the other.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.Term;
import com.clarkparsia.blackout.TermFactory;
import com.clarkparsia.blackout.TermType;
import com.selrobex.drasator.plan.QueryTerm;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.vocabs.XSD;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

final class BlackoutTermTranslator {

	/**
	 * Must contain an entry for every non-blank-node constant passed to getConstant, because the
	 * switch runs on the looked-up type.
	 */
	private final Map<QueryTerm, TypeOracle.VariableType> mTermTypes;

	private int mNextVariableIndex;
	private final Map<QueryTerm, Term> mVarsMap;

	private final List<QueryTerm> mVars;
	private final List<Term> mBlackoutVars;

	BlackoutTermTranslator(final Map<QueryTerm, TypeOracle.VariableType> theTermTypes) {
		mTermTypes = theTermTypes;
		mVarsMap = Maps.newHashMap();
		mVars = Lists.newArrayList();
		mBlackoutVars = Lists.newArrayList();
	}

	public List<Term> getBlackoutVars() {
		return mBlackoutVars;
	}

	public List<QueryTerm> getVars() {
		return mVars;
	}

	/**
	 * Constants are translated directly; any other term is sent to getNextVariable, which only
	 * accepts variables.
	 */
	Term getTerm(final QueryTerm theTerm) {
		return theTerm.isConstant()
		       ? getConstant(theTerm)
		       : getNextVariable(theTerm);
	}

	/**
	 * Blank nodes are checked before the type lookup. For literal types, a language literal keeps
	 * its language tag, an xsd:string literal loses its datatype, and any other datatype is kept
	 * only if it parses as a java.net.URI. If the value cannot be read as a literal, the catch
	 * turns it into an individual constant. All meta-level types become META_PROPERTY constants.
	 */
	Term getConstant(final QueryTerm theVariable) {
		Preconditions.checkArgument(theVariable.isConstant());

		final Value aValue = theVariable.getValue().value();
		final String theVariableValue = Value.lex(aValue);

		if (aValue instanceof BNode) {
			return TermFactory.constant(theVariableValue, TermType.ANONYMOUS_INDIVIDUAL);
		}

		switch (mTermTypes.get(theVariable)) {
			case LITERAL:
			case INDIVIDUAL_OR_LITERAL:
				try {
					final Literal aLit = (Literal)aValue;
					final IRI theDatatype = aLit.datatypeIRI();

					if (Literal.isLanguageLiteral(aLit)) {
						return TermFactory.literal(aLit.label(), aLit.lang().get());
					}
					else if (theDatatype.equals(XSD.STRING)) {
						return TermFactory.literal(aLit.label());
					}
					else {
						// check that the datatype is a valid URI
						try {
							return TermFactory.literal(aLit.label(), new URI(theDatatype.toString()));
						}
						catch (final URISyntaxException e) {
							// if this is not a valid type, we simply drop the type
							return TermFactory.literal(aLit.label());
						}
					}
				}
				catch (final Exception e) {
					// a value that is not a literal is treated as an individual
					return TermFactory.constant(theVariableValue, TermType.INDIVIDUAL);
				}
			case ANONYMOUS_INDIVIDUAL:
				return TermFactory.constant(theVariableValue, TermType.ANONYMOUS_INDIVIDUAL);
			case INDIVIDUAL:
				return TermFactory.constant(theVariableValue, TermType.INDIVIDUAL);
			case CLASS:
				return TermFactory.constant(theVariableValue, TermType.CLASS_CONSTANT);
			case PROPERTY:
				return TermFactory.constant(theVariableValue, TermType.PROPERTY_CONSTANT);
			case DATATYPE:
				// pass this into Blackout as a special datatype constant
				return TermFactory.constant(theVariableValue, TermType.DATATYPE_CONSTANT);
			case CLASS_TO_CLASS:
			case PROPERTY_TO_PROPERTY:
			case PROPERTY_METACLASS:
			case CLASS_METACLASS:
			case IS_A:
			case INDIVIDUAL_TO_CLASS:
			case PROPERTY_TO_CLASS_OR_DATATYPE:
			case PROPERTY_TO_CLASS:
				// preserve meta assertion
				return TermFactory.constant(theVariableValue, TermType.META_PROPERTY);
			default:
				throw new IllegalStateException("Invalid type for " + theVariable);
		}
	}

	/**
	 * The same query variable always maps to the same Term. For example, ?x, ?y, ?x give v0, v1,
	 * v0, and the lists then hold [?x, ?y].
	 */
	Term getNextVariable(final QueryTerm theVariable) {
		Preconditions.checkArgument(theVariable.isVariable());

		Term result = mVarsMap.get(theVariable);
		if (result == null) {
			result = TermFactory.variable(mNextVariableIndex++);
			mVarsMap.put(theVariable, result);
			mBlackoutVars.add(result);
			mVars.add(theVariable);
		}
		return result;
	}
}
