/*
 * Declares the area function for filter expressions: the base class receives the arity value 2 and
 * the string form of the area IRI, copies go through the copy constructor, and visitors are
 * dispatched to visit(this).
 */
package com.selrobex.drasator.spatial.db.query;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.Function;
import com.selrobex.drasator.plan.filter.functions.UserDefinedFunction;
import com.selrobex.drasator.spatial.Geosparql;
import com.drasator.stark.Value;

final class AreaFunction extends AbstractFunction implements UserDefinedFunction {

    protected AreaFunction() {
        super(2, Geosparql.Functions.area.toString());
    }

    protected AreaFunction(AreaFunction theFunction) {
        super(theFunction);
    }

    /**
     * Evaluating this function in a filter gives ValueOrError.Error, whatever arguments are
     * passed.
     */
    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        return ValueOrError.Error;
    }

    @Override
    public Function copy() {
        return new AreaFunction(this);
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }
}
