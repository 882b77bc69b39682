/*
 * Returns the context of a statement argument. Every context Values.isDefaultGraph accepts is
 * mapped to one cached default-graph result, and any other context is returned as is.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.google.common.collect.Lists;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

/**
 * An expression that returns the named graph of a triple/statement.
 *
 */
public final class Graph extends AbstractFunction implements RDFTermFunction {

    private static final ValueOrError DEFAULT_GRAPH  = ValueOrError.General.of(Values.DEFAULT_GRAPH);

    public Graph() {
        // Arity one, registered under two names.
        super(1, "tag:drasator:api:functions:graph", "tag:drasator:api:graph");
    }

    public Graph(Expression theArg) {
        this();
        setArgs(Lists.newArrayList(theArg));
    }

    private Graph(Graph theExpr) {
        super(theExpr);
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        // An argument that is not a statement gives an error.
        if (!assertStatement(theArgs[0])) {
            return ValueOrError.Error;
        }

        Resource graph = ((Statement) theArgs[0]).context();
        // A default-graph context returns the cached DEFAULT_GRAPH result rather than the
        // statement's own context object, so all default contexts are reported alike.
        return Values.isDefaultGraph(graph) ? DEFAULT_GRAPH : ValueOrError.General.of(graph);
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(Graph.this);
    }

    @Override
    public Graph copy() {
        return new Graph(Graph.this);
    }
}
