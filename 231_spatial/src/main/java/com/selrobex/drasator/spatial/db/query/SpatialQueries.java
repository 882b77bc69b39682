/*
 * Static helpers used to validate spatial property-function arguments. They resolve unit values
 * through a fixed map, check latitude and longitude ranges, recognise wktLiteral-typed constants,
 * and check relation IRIs. The assert methods throw IllegalStateException on bad input.
 */
package com.selrobex.drasator.spatial.db.query;

import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.spatial.DistanceUnit;
import com.selrobex.drasator.spatial.Geosparql;
import com.selrobex.drasator.spatial.QUDT;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import java.util.Map;
import java.util.Set;

/**
 * <p>Utility class for spatial queries, capabilities, etc</p>
 */
final class SpatialQueries {

    /**
     * Map of supported units
     */
    private static final Map<Value, DistanceUnit> UNITS = ImmutableMap.<Value,DistanceUnit>builder()
            .put(Geosparql.Units.degree, DistanceUnit.Degree)
            .put(Geosparql.Units.meter, DistanceUnit.Meter)
            .put(Geosparql.Units.radian, DistanceUnit.Radian)
            .put(QUDT.Centimeter, DistanceUnit.Centimeter)
            .put(QUDT.Foot, DistanceUnit.Foot)
            .put(QUDT.Inch, DistanceUnit.Inch)
            .put(QUDT.Kilometer, DistanceUnit.Kilometer)
            .put(QUDT.Meter, DistanceUnit.Meter)
            .put(QUDT.Yard, DistanceUnit.Yard)
            .put(QUDT.Mile, DistanceUnit.Mile).build();

    /**
     * The list of supported relations
     */
    private static final Set<Value> RELATIONS = Sets.newHashSet(Geosparql.equals,
            Geosparql.within,
            Geosparql.disjoint,
            Geosparql.contains,
            Geosparql.intersects);

    private SpatialQueries() {
        // Throwing here blocks instantiation even through reflection.
        throw new AssertionError();
    }

    static boolean isUnit(Value theValue) {
        // Both Geosparql.Units.meter and QUDT.Meter map to DistanceUnit.Meter, so either value
        // passes this check.
        return UNITS.containsKey(theValue);
    }

    static DistanceUnit toUnit(Value theValue) {
        // Returns null for any value that is not in UNITS.
        return UNITS.get(theValue);
    }

    static boolean isValidLongitude(Value theValue) {
        // Casts without checking, so a non-literal value throws ClassCastException; the callers
        // below first check that the value is a Literal.
        double aLong = Literal.doubleValue((Literal) theValue);

        // Both bounds are inclusive: 180 is valid and 180.5 is not.
        return aLong >= -180 && aLong <= 180;
    }

    static boolean isValidLatitude(Value theValue) {
        double aLat = Literal.doubleValue((Literal) theValue);

        return aLat >= -90 && aLat <= 90;
    }

    static boolean isWktLiteral(QueryTerm theQueryTerm) {
        final ValueOrError aVal = theQueryTerm.getValue();

        // A variable or a non-constant term yields false, and so does a literal of any datatype
        // other than wktLiteral.
        return theQueryTerm.isConstant()
                && aVal.value() instanceof Literal
                && Geosparql.wktLiteral.equals(((Literal) aVal.value()).datatypeIRI());
    }

    static void assertValidLatitude(QueryTerm theQueryTerm) {
        assertValidLatitude(theQueryTerm, false);
    }

    static void assertValidLatitudeOrVariable(QueryTerm theQueryTerm) {
        assertValidLatitude(theQueryTerm, true);
    }

    private static void assertValidLatitude(QueryTerm theQueryTerm, boolean isVariableAllowed) {
        // With isVariableAllowed true a variable passes without checks; otherwise a variable is
        // rejected outright.
        if (theQueryTerm.isVariable()) {
            if (isVariableAllowed) {
                return;
            }
            throw new IllegalStateException("Latitude cannot be a variable");
        }

        Value aVal = theQueryTerm.getValue().value();

        // Only literals are range checked, so a constant IRI passes unchecked; a value of -91
        // throws.
        if ((aVal instanceof Literal)  && !SpatialQueries.isValidLatitude(aVal)) {
            throw new IllegalStateException("Latitude must be a double value between -90 & 90: " + aVal);
        }
    }

    static void assertValidLongitude(QueryTerm theQueryTerm) {
        assertValidLongitude(theQueryTerm, false);
    }

    static void assertValidLongitudeOrVariable(QueryTerm theQueryTerm) {
        assertValidLongitude(theQueryTerm, true);
    }

    private static void assertValidLongitude(QueryTerm theQueryTerm, boolean isVariableAllowed) {
        if (theQueryTerm.isVariable()) {
            if (isVariableAllowed) {
                return;
            }
            throw new IllegalStateException("Longitude cannot be a variable");
        }

        Value aVal = theQueryTerm.getValue().value();

        if ((aVal instanceof Literal) && !SpatialQueries.isValidLongitude(aVal)) {
            throw new IllegalStateException("Longitude must be a double value between -180 & 180: " + aVal);
        }
    }

    static void assertWktLiteralTypeOrNotLiteral(QueryTerm theTerm) {
        // Lets variables, non-literal constants and wktLiteral-typed literals through; any other
        // constant literal, such as a plain string, throws.
        if (theTerm.isConstant() &&
                theTerm.getValue().value() instanceof Literal &&
                !SpatialQueries.isWktLiteral(theTerm)) {
            throw new IllegalStateException("Expected a variable, a geometry or a wktLiteral typed literal but got: " + theTerm);
        }
    }

    static void assertValidRelation(Value theValue) {
        // Only the five Geosparql relation IRIs in RELATIONS are accepted, compared by Value
        // equality.
        if (!RELATIONS.contains(theValue)) {
            throw new IllegalStateException("Invalid spatial relation: " + theValue);
        }
    }
}
