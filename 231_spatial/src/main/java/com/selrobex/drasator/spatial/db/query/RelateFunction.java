/*
 * Filter function with three arguments: two shape literals and a relation IRI. It parses both
 * shapes, names their spatial relation as one of equals, contains, disjoint, within or intersects,
 * and returns true only when that name equals the third argument. A non-literal argument or an
 * unparseable shape gives an error value rather than false.
 */
package com.selrobex.drasator.spatial.db.query;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.Function;
import com.selrobex.drasator.plan.filter.functions.UserDefinedFunction;
import com.selrobex.drasator.spatial.Geosparql;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;

import java.text.ParseException;

import org.locationtech.spatial4j.shape.Shape;
import org.locationtech.spatial4j.shape.SpatialRelation;

final class RelateFunction extends AbstractFunction implements UserDefinedFunction {

    protected RelateFunction() {
        // Declares an arity of three.
        super(3, Geosparql.Functions.relate.toString());
    }

    protected RelateFunction(final RelateFunction theFunction) {
        super(theFunction);
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        // Two shape literals; the shape of a feature's IRI is in the spatial index, which only the property
        // function reads.
        if (!assertLiteral(theArgs[0]) || !assertLiteral(theArgs[1])) {
            return ValueOrError.Error;
        }

        try {
            final Shape aShape = WithinFunction.shape(theArgs[0]);
            final Shape aOther = WithinFunction.shape(theArgs[1]);
            // The relation is measured from the first shape toward the second. For a point inside
            // a polygon, (point, polygon) gives WITHIN and (polygon, point) gives CONTAINS.
            final SpatialRelation aRelate = aShape.relate(aOther);

            // As DrasatorSpatialRelateConcurrentFilter names the relation, equal shapes first
            final IRI aRelation = aShape.equals(aOther) ? Geosparql.equals
                                  : aRelate == SpatialRelation.CONTAINS ? Geosparql.contains
                                  : aRelate == SpatialRelation.DISJOINT ? Geosparql.disjoint
                                  : aRelate == SpatialRelation.WITHIN ? Geosparql.within
                                  : Geosparql.intersects;
            // The IRI is compared with the raw third argument, so a third argument that is not
            // that exact IRI yields false rather than an error.
            return ValueOrError.Boolean.of(aRelation.equals(theArgs[2]));
        }
        catch (ParseException e) {
            // A shape literal that cannot be parsed gives an error value rather than false.
            return ValueOrError.Error;
        }
    }

    @Override
    public Function copy() {
        return new RelateFunction(this);
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }
}
