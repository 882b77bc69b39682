/*
 * Turns the id rows produced by the base iteration into Quads of ids, without converting them to
 * values unless validation is asked for. The base class reads the subject, predicate, object and
 * context ids of each solution and calls createStatement. It skips any row for which
 * createStatement returns null. A context of -1 stands for an ignored graph.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;

/**
 * Provides an iterator of Quads over the results of an operator, using the
 * supplied MappingDictionary, optionally validating the subject, predicate
 * and graph values.
 */
public final class OpBasedQuadIteration extends OpBasedAbstractStatementIteration<Quad> {
    public enum Validate {
        SUBJECT,
        PREDICATE,
        GRAPH
    }

    private final boolean mValidateSubject;
    private final boolean mValidatePredicate;
    private final boolean mValidateGraph;

    public OpBasedQuadIteration(final SolutionIterator<?> theOp,
                                final MappingDictionary theDict,
                                final PlanVarInfo theVarInfo,
                                final boolean theIncludeContext) {
        // Uses no validation, so only the id checks in createStatement apply.
        this(theOp, theDict, theVarInfo, false, false, false, theIncludeContext);
    }

    public OpBasedQuadIteration(final SolutionIterator<?> theOp,
                                final MappingDictionary theDict,
                                final PlanVarInfo theVarInfo,
                                final boolean theValidateSubject,
                                final boolean theValidatePredicate,
                                final boolean theValidateGraph,
                                final boolean theIncludeContext) {
        super(theOp, theDict, theVarInfo, theIncludeContext);
        mValidateSubject = theValidateSubject;
        mValidatePredicate = theValidatePredicate;
        mValidateGraph = theValidateGraph;
    }

    @Override
    protected Quad createStatement(final long theSubject,
                                   final long thePredicate,
                                   final long theObject,
                                   final long theContext) {
        try {
            // Every id must be positive, so a 0 (unbound) rejects the row. The context may also be
            // -1 when it is ignored. For example, subject 5, predicate 7, object 9 and context -1
            // pass, and a quad is built with context -1.
            if (theSubject > 0 && thePredicate > 0 && theObject > 0 && (theContext > 0 || theContext == -1)) {
                // Each validation flag costs a dictionary lookup per row. A failed check drops the
                // row instead of raising an error.
                if (mValidateSubject && !(mDict.getValue(theSubject) instanceof Resource)) {
                    return null;
                }
                if (mValidatePredicate && !(mDict.getValue(thePredicate) instanceof IRI)) {
                    return null;
                }
                // The graph check is skipped when the context is ignored, since -1 has no value to
                // look up.
                if (mValidateGraph && theContext != -1 && !(mDict.getValue(theContext) instanceof Resource)) {
                    return null;
                }
                return Quads.create(theSubject, thePredicate, theObject, theContext);
            }
        }
        catch (IllegalArgumentException e) {
            // A dictionary lookup that throws IllegalArgumentException aborts the iteration with
            // an OperatorException carrying the original message.
            throw new OperatorException(String.format("Unable to get value during query evaluation, the error was '%s'.\n" +
                    "This is likely cause by malformed literal values, such as '5'^^xsd:int, which were inserted with 'strict-parsing' disabled.",e.getMessage()));
        }

        return null;
    }
}
