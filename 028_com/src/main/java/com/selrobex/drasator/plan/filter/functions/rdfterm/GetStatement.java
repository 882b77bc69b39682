/*
 * Builds an RDF statement from subject, predicate, object and optional context expressions
 * evaluated against the current solution. evaluate checks each position in order and returns an
 * error at the first bad one. evaluateContext supplies the context: the default context when only
 * three arguments exist, otherwise a value read through a cursor or by plain evaluation.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.Function;
import com.google.common.collect.Lists;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.impl.StatementImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class GetStatement extends AbstractExpression implements RDFTermFunction {
    /**
     * Shared result for both the three-argument case and the -1 id case, so no wrapper is built
     * per row.
     */
    private static final ValueOrError DEFAULT_CONTEXT = ValueOrError.General.of(Contexts.DEFAULT);

    public GetStatement() {
        super(Collections.emptyList());
    }

    /**
     * Argument order is subject, predicate, object, and evaluate reads them by that position.
     */
    public GetStatement(QueryTerm subject, QueryTerm predicate, QueryTerm object) {
        this();
        setArgs(Lists.newArrayList(subject, predicate, object));
    }

    public GetStatement(QueryTerm subject, QueryTerm predicate, QueryTerm object, QueryTerm context) {
        this();
        setArgs(Lists.newArrayList(subject, predicate, object, context));
    }

    private GetStatement(GetStatement copy) {
        super(copy);
    }

    @Override
    public ValueOrError evaluate(ValueSolution valueSoln) {
        // Arguments are indexed directly without a count check, so at least three must be set. The
        // subject must be a Resource and the predicate an IRI, while the object may be any value.
        ValueOrError subject = mArgs.get(0).evaluate(valueSoln);
        if (subject.isError() || !(subject.value() instanceof Resource)) {
            return ValueOrError.Error;
        }

        ValueOrError predicate = mArgs.get(1).evaluate(valueSoln);
        if (predicate.isError() || !(predicate.value() instanceof IRI)) {
            return ValueOrError.Error;
        }

        ValueOrError object = mArgs.get(2).evaluate(valueSoln);
        if (object.isError()) {
            return ValueOrError.Error;
        }

        // The context is resolved last, so a bad subject, predicate or object returns before any
        // context lookup. A resolved context must still be a Resource.
        final ValueOrError context = evaluateContext(valueSoln);
        if (context.isError() || !(context.value() instanceof Resource)) {
            return ValueOrError.Error;
        }

        return ValueOrError.General.of(new StatementImpl((Resource) subject.value(), (IRI) predicate.value(), object.value(), (Resource) context.value()));
    }

    private ValueOrError evaluateContext(ValueSolution valueSoln) {
        // With three arguments there is no context expression, so the default context is used.
        if (mArgs.size() < 4) {
            return DEFAULT_CONTEXT;
        }

        Expression contextExpr = mArgs.get(3);

        // A context that can provide a long is read straight from the raw bindings through a
        // cursor instead of being evaluated. The cursor carries either a ready value or a
        // dictionary id.
        if (contextExpr instanceof ProvidesLong) {
            final Solution.VariableCursor cursor = new Solution.VariableCursor();

            ((ProvidesLong) contextExpr).readValue(cursor, valueSoln.getBindings());

            // A value already on the cursor takes priority over its id.
            if (cursor.value != null) {
                return ValueOrError.General.of(cursor.value);
            }

            // an id of -1 falls back to the default context
            if (cursor.valueID == -1L) {
                return DEFAULT_CONTEXT;
            }

            // an id of 0 is an error
            if (cursor.valueID == 0L) {
                return ValueOrError.Error;
            }

            // Any other id is looked up in the dictionary, and evaluate then checks that the
            // result is a Resource.
            return ValueOrError.General.of(valueSoln.getDictionary().getValue(cursor.valueID));
        }

        // Context expressions that cannot provide a long are evaluated normally.
        return contextExpr.evaluate(valueSoln);
    }

    @Override
    public String getName() {
        return "tag:drasator:api:functions:GetStatement";
    }

    @Override
    public List<String> getNames() {
        // Both names map to this function; getName returns the first.
        return Arrays.asList("tag:drasator:api:functions:GetStatement", "tag:drasator:api:GetStatement");
    }



    @Override
    public Function copy() {
        return new GetStatement(this);
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }
}
