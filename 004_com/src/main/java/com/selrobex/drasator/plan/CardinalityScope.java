/*
 * Extends the algebraic visitor's scope with a cardinality coefficient that is 1 unless the
 * two-argument constructor supplies another value. The field is neither private nor final, so code
 * in this package can change it later.
 */
package com.selrobex.drasator.plan;

import java.util.Set;

/**
 * <p>A scope representation that contains an additional cardinality coefficient value.</p>
 *
 */
final class CardinalityScope extends AlgebraicBaseVisitor.Scope {

    double mCardinalityCoefficient = 1D;

    CardinalityScope(Set<PlanNode> theNodes) {
        super(theNodes);
    }

    CardinalityScope(Set<PlanNode> theNodes, double theCoefficient) {
        super(theNodes);
        mCardinalityCoefficient = theCoefficient;
    }

    double getCardinalityCoefficient() {
        return mCardinalityCoefficient;
    }
}
