package com.selrobex.drasator.spatial.db.query;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.Function;
import com.selrobex.drasator.plan.filter.functions.UserDefinedFunction;
import com.selrobex.drasator.spatial.Geosparql;
import com.drasator.stark.Value;

/**
 * Filter function registered under the GeoSPARQL relate IRI, with three arguments.
 */
final class RelateFunction extends AbstractFunction implements UserDefinedFunction {

    /**
     * The arity of 3 and the IRI are what the function registry matches calls against.
     */
    protected RelateFunction() {
        super(3, Geosparql.Functions.relate.toString());
    }

    protected RelateFunction(final RelateFunction theFunction) {
        super(theFunction);
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        return ValueOrError.Error;
    }

    @Override
    public Function copy() {
        // Copies carry the same arity and IRI through the copy constructor.
        return new RelateFunction(this);
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }
}
