/*
 * Converts query terms into blackout terms. Constants become blackout constants or literals
 * according to the type recorded for each term in a shared type map, while variables get
 * sequential blackout variable indexes. Callers pass each term through getTerm, which dispatches
 * on whether the term is constant. State builds up across calls: each distinct query variable is
 * allocated once, and two lists record the query variables and their blackout counterparts in
 * allocation order.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.Term;
import com.clarkparsia.blackout.TermFactory;
import com.clarkparsia.blackout.TermType;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.Variable;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.util.Literals;

import static com.clarkparsia.blackout.TermFactory.constant;
import static com.clarkparsia.blackout.TermFactory.literal;

/**
 * <p>Handles the mapping of query terms back and forth to blackout terms.</p>
 * 
 */
final class BlackoutTermTranslator {
    /**
     * The types of all the terms
     */
    private final Map<QueryTerm, TypeOracle.VariableType> mTermTypes;
    /**
     * The index of the next unused blackout variable
     */
    private int mNextVariableIndex;
    /**
     * Mapping of query variables to blackout variables and a list of the variables seen so far
     */
    private final Map<Variable, Term> mVarsMap;
    /**
     * mVars and mBlackoutVars run in parallel: getNextVariable appends to both together, so
     * position i in one matches position i in the other.
     */
    private final List<QueryTerm> mVars;
    private final List<Term> mBlackoutVars;

    /**
     * The type map is kept by reference, not copied. getConstant switches on the type looked up
     * for each constant, so a constant with no entry makes that switch throw a
     * NullPointerException.
     */
    BlackoutTermTranslator(Map<QueryTerm, TypeOracle.VariableType> theTermTypes) {
        mTermTypes = theTermTypes;
        mVarsMap = Maps.newHashMap();
        mVars = Lists.newArrayList();
        mBlackoutVars = Lists.newArrayList();
    }

    /**
     * Returns the live list, which later getNextVariable calls keep extending.
     */
    public List<Term> getBlackoutVars() {
        return mBlackoutVars;
    }
    
    public List<QueryTerm> getVars() {
        return mVars;
    }
    
    Term getTerm(final QueryTerm theTerm) {
        return theTerm.isConstant() ? getConstant(theTerm) : getNextVariable(theTerm);
    }
    
    /**
     * Picks the blackout term kind from the constant's recorded type; all of the meta-level types
     * collapse to META_PROPERTY.
     */
    Term getConstant(final QueryTerm theVariable) {
        Preconditions.checkArgument(theVariable.isConstant());
        // Read before the switch so that the catch fallback can still build an individual from the
        // value when the literal handling fails.
        String theVariableValue = theVariable.getValue().stringValue();
        switch (mTermTypes.get(theVariable)) {
            case INDIVIDUAL_OR_LITERAL:
            case LITERAL: {
                // try to create a literal
                try {
                    // Under INDIVIDUAL_OR_LITERAL the value may not be a Literal. The failing cast
                    // is then caught by the outer catch, which returns an individual constant
                    // instead.
                    Literal aLit = (Literal) theVariable.getValue();
                    IRI theDatatype = aLit.getDatatype();
                    if (Literals.isLanguageLiteral(aLit)) {
                        return literal(aLit.stringValue(), aLit.getLanguage().get());
                    }
                    else if (theDatatype == null) {
                        // no datatype, so make it an untyped literal
                        return literal(aLit.stringValue());
                    }
                    else {
                        // If the datatype string is not a valid java.net.URI, the literal is kept
                        // but drops its datatype.
                        try {
                            return literal(aLit.stringValue(), new URI(theDatatype.stringValue()));
                        }
                        catch (URISyntaxException e) {
                            // if the datatype is bad just make it an untyped literal
                            return literal(aLit.stringValue());
                        }
                    }
                }
                catch (Exception e) {
                    // if this failed for whatever reason we just make it an individual
                    return constant(theVariableValue, TermType.INDIVIDUAL);
                }
            }
            case ANONYMOUS_INDIVIDUAL:
                return constant(theVariableValue, TermType.ANONYMOUS_INDIVIDUAL);
            case INDIVIDUAL:
                return constant(theVariableValue, TermType.INDIVIDUAL);
            case CLASS:
                return constant(theVariableValue, TermType.CLASS_CONSTANT);
            case PROPERTY:
                return constant(theVariableValue, TermType.PROPERTY_CONSTANT);
            case DATATYPE:
                return constant(theVariableValue, TermType.DATATYPE_CONSTANT);
            case CLASS_TO_CLASS: 
            case PROPERTY_TO_PROPERTY:
            case PROPERTY_METACLASS:
            case CLASS_METACLASS:
            case IS_A:
            case INDIVIDUAL_TO_CLASS: 
            case PROPERTY_TO_CLASS_OR_DATATYPE:
            case PROPERTY_TO_CLASS:
                return constant(theVariableValue, TermType.META_PROPERTY);
            default:
                throw new IllegalStateException("Invalid type for " + theVariable);
        }
    }

    
    /**
     * Example: passing ?x, ?y, then ?x again yields variable(0), variable(1), then variable(0)
     * again, and the lists end up holding [?x, ?y].
     */
    Term getNextVariable(final QueryTerm theVariable) {
        Preconditions.checkArgument(theVariable.isVariable());
        Variable aVar = (Variable)theVariable;
        Term result = mVarsMap.get(aVar);
        if (result == null) {
            // allocate a new blackout variable and remember the mapping
            result = TermFactory.variable(mNextVariableIndex++);
            mVarsMap.put(aVar, result);
            mBlackoutVars.add(result);
            mVars.add(aVar);
        }
        return result;
    }
}
