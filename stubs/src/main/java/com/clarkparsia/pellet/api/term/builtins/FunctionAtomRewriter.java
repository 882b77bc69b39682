// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.builtins.FunctionAtomRewriter
package com.clarkparsia.pellet.api.term.builtins;

import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.entity.DataAnd;
import com.clarkparsia.pellet.api.term.entity.DataNot;
import com.clarkparsia.pellet.api.term.entity.DataOneOf;
import com.clarkparsia.pellet.api.term.entity.DataOr;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.Literal;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;
import com.clarkparsia.pellet.api.term.entity.RestrictedDatatype;
import com.clarkparsia.pellet.api.term.function.Expression;
import com.clarkparsia.pellet.api.term.function.FilterAtom;
import com.clarkparsia.pellet.api.term.function.Function;
import com.clarkparsia.pellet.api.term.query.DatatypeAtom;
import com.clarkparsia.pellet.datatypes.DatatypeReasoner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

/**
 * Rewrites datatype atoms, which say that a literal is in a data range, into filters over the literal.
 */
public final class FunctionAtomRewriter {

    /**
     * The SPARQL function giving the datatype of a literal.
     */
    public static final Function DATATYPE = TermFactory.function("datatype");

    /**
     * The SPARQL function telling whether a term is a literal.
     */
    public static final Function IS_LITERAL = TermFactory.function("isLiteral");

    private final DatatypeReasoner mReasoner;

    public FunctionAtomRewriter(final DatatypeReasoner theReasoner) {
        mReasoner = theReasoner;
    }

    /**
     * @param theAtom the datatype atom
     * @param thePositive true for a filter that holds when the literal is in the range, false for one that holds when
     *                    it is not
     * @return the filter, or null if the data range has a part no filter expresses (an unknown datatype or facet)
     */
    public FilterAtom rewrite(final DatatypeAtom theAtom, final boolean thePositive) {
        final Expression aExpression = expression(theAtom.getDatatype(), theAtom.getValue());
        if (aExpression == null) {
            return null;
        }
        return TermFactory.filter(thePositive ? aExpression : eval(Functions.NOT, aExpression));
    }

    private Expression expression(final Datatype theRange, final LiteralValue theValue) {
        if (theRange instanceof NamedDatatype) {
            final NamedDatatype aDatatype = (NamedDatatype) theRange;
            if (Datatypes.TOP.equals(aDatatype)) {
                return eval(IS_LITERAL, theValue);
            }
            final Datatype aDefinition = mReasoner == null ? null : mReasoner.getDefinition(aDatatype);
            if (aDefinition != null) {
                return expression(aDefinition, theValue);
            }
            if (mReasoner != null && !mReasoner.isSupported(aDatatype)) {
                return null;
            }
            return eval(Functions.EQUAL, eval(DATATYPE, theValue), aDatatype);
        }
        else if (theRange instanceof DataAnd) {
            return combine(Functions.AND, ((DataAnd) theRange).getArgs(), theValue);
        }
        else if (theRange instanceof DataOr) {
            return combine(Functions.OR, ((DataOr) theRange).getArgs(), theValue);
        }
        else if (theRange instanceof DataNot) {
            final Expression aArg = expression(((DataNot) theRange).getArg(), theValue);
            return aArg == null ? null : eval(Functions.NOT, aArg);
        }
        else if (theRange instanceof DataOneOf) {
            final List<Expression> aEquals = Lists.newArrayList();
            for (Literal aLiteral : ((DataOneOf) theRange).getArgs()) {
                aEquals.add(eval(Functions.EQUAL, theValue, aLiteral));
            }
            return aEquals.size() == 1 ? aEquals.get(0) : TermFactory.eval(Functions.OR, aEquals);
        }
        else if (theRange instanceof RestrictedDatatype) {
            final RestrictedDatatype aRestricted = (RestrictedDatatype) theRange;
            final List<Expression> aParts = Lists.newArrayList();
            final Expression aBase = expression(aRestricted.getDatatype(), theValue);
            if (aBase == null) {
                return null;
            }
            aParts.add(aBase);
            for (Map.Entry<String, Literal> aFacet : aRestricted.getFacets().entrySet()) {
                final Function aComparison = facet(aFacet.getKey());
                if (aComparison == null) {
                    return null;
                }
                aParts.add(eval(aComparison, theValue, aFacet.getValue()));
            }
            return aParts.size() == 1 ? aBase : TermFactory.eval(Functions.AND, aParts);
        }
        return null;
    }

    private Expression combine(final Functions theFunction, final Iterable<Datatype> theRanges, final LiteralValue theValue) {
        final List<Expression> aArgs = Lists.newArrayList();
        for (Datatype aRange : theRanges) {
            final Expression aArg = expression(aRange, theValue);
            if (aArg == null) {
                return null;
            }
            aArgs.add(aArg);
        }
        return aArgs.size() == 1 ? aArgs.get(0) : TermFactory.eval(theFunction, aArgs);
    }

    /**
     * @return the comparison of a facet, by the local name or IRI of the facet, or null for facets without one
     */
    private static Function facet(final String theFacet) {
        final String aName = theFacet.substring(Math.max(theFacet.lastIndexOf('#'), theFacet.lastIndexOf('/')) + 1);
        switch (aName) {
            case "minInclusive":
                return Functions.GREATER_THAN_OR_EQUAL;
            case "minExclusive":
                return Functions.GREATER_THAN;
            case "maxInclusive":
                return Functions.LESS_THAN_OR_EQUAL;
            case "maxExclusive":
                return Functions.LESS_THAN;
            case "pattern":
                return Functions.MATCHES;
            default:
                return null;
        }
    }

    private static Expression eval(final Function theFunction, final Expression... theArgs) {
        return TermFactory.eval(theFunction, ImmutableList.copyOf(theArgs));
    }
}
