/*
 * Declares the distance function for filter expressions: the base class receives the arity value 3
 * and the string form of the distance IRI, copies go through the copy constructor, and visitors
 * are dispatched to visit(this).
 */
package com.selrobex.drasator.spatial.db.query;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.Function;
import com.selrobex.drasator.plan.filter.functions.UserDefinedFunction;
import com.selrobex.drasator.spatial.Geosparql;
import com.drasator.stark.Value;

final class DistanceFunction extends AbstractFunction implements UserDefinedFunction {

    protected DistanceFunction() {
        super(3, Geosparql.Functions.distance.toString());
    }

    protected DistanceFunction(DistanceFunction theFunction) {
        super(theFunction);
    }

    /**
     * Evaluating this function in a filter gives ValueOrError.Error for any arguments.
     */
    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        return ValueOrError.Error;
    }

    @Override
    public Function copy() {
        return new DistanceFunction(this);
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }
}
