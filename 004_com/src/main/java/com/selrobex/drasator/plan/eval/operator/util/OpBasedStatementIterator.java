/*
 * Converts each id row produced by the base iteration into a Statement by looking up the subject,
 * predicate, object and optional context values in the mapping dictionary. The base class skips
 * any row for which createStatement returns null. fromExecutablePlan inspects the plan tree to
 * decide whether a context is read. It then executes the plan, so closing the iterator closes that
 * operator.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.DescribePlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.eval.ExecutablePlan;
import com.selrobex.drasator.plan.eval.ExecutablePlans;
import com.selrobex.drasator.plan.eval.ExecutionException;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.impl.ImmutableNamespaces;

import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * Provides an iterator of Statements over the results of an operator, using
 * the supplied MappingDictionary to convert the ids to values.
 */
public class OpBasedStatementIterator extends OpBasedAbstractStatementIteration<Statement> implements StatementIterator {

    public OpBasedStatementIterator(final SolutionIterator<?> theOp,
                                    final MappingDictionary theDict,
                                    final PlanVarInfo theVarInfo,
                                    final boolean theIncludeContext) {
        super(theOp, theDict, theVarInfo, theIncludeContext);
    }

    /**
     * Create a new OpBasedStatementIterator from the given executable plan,
     * which must result in a graph such as from a DESCRIBE or a CONSTRUCT query.
     *
     * @param thePlan           The ExecutablePlan
     * @return                  The OpBasedStatementIterator
     */
    public static OpBasedStatementIterator fromExecutablePlan(ExecutablePlan thePlan) {
        // Context is read by default, unless the visitor below finds a projection node.
        MutableBoolean aIncludeContext = new MutableBoolean(true);
        thePlan.getPlan().getNode().accept(new BasePlanNodeVisitor() {
            @Override
            public void visit(ProjectionPlanNode theNode) {
                // A projection of three variables (subject, predicate, object) drops the context.
                // Four or more keeps it.
                aIncludeContext.setValue(theNode.getProjection().getProjectedVariables().size() > 3);
            }

            @Override
            public void visit(DescribePlanNode theNode) {
                // A DESCRIBE node always keeps the context.
                aIncludeContext.setValue(true);
            }
        });

        // The plan is executed here, and the resulting operator is closed when this iterator is
        // closed.
        return new OpBasedStatementIterator(thePlan.execute(), ExecutablePlans.getMappings(thePlan),
                thePlan.getPlan().getVarInfo(), aIncludeContext.booleanValue());
    }

    @Override
    protected Statement createStatement(final long theSubject,
                                        final long thePredicate,
                                        final long theObject,
                                        final long theContext) throws ExecutionException {
        try {
            Value aSubj = mDict.getValue(theSubject);
            Value aPred = mDict.getValue(thePredicate);
            Value aObj = mDict.getValue(theObject);
            // A context of -1 means the context is ignored, so no value is looked up and the
            // statement gets a null context.
            Value aContext = theContext == -1 ? null : mDict.getValue(theContext);

            // The subject must be a Resource, the predicate an IRI and the object any value that
            // was found. The context must be absent or a Resource. Any other row returns null and
            // is skipped.
            if (aSubj instanceof Resource && aPred instanceof IRI && aObj != null && (aContext == null || aContext instanceof Resource)) {
                return Values.statement((Resource) aSubj, (IRI) aPred, aObj, (Resource) aContext);
            }

            return null;
        }
        catch (IllegalArgumentException e) {
            // An IllegalArgumentException from a lookup becomes an ExecutionException that keeps
            // the original message.
            throw new ExecutionException(String.format("Unable to get value during query evaluation, the error was '%s'.\n" +
                    "This is likely cause by malformed literal values, such as '5'^^xsd:int, which were inserted with 'strict-parsing' disabled.",e.getMessage()));
        }
    }

    @Override
    public Namespaces namespaces() throws ExecutionException {
        // No namespace prefixes are carried over, so callers always get an empty set.
        return ImmutableNamespaces.empty();
    }
}
