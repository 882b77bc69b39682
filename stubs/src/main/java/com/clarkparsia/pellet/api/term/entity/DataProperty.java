// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.DataProperty
package com.clarkparsia.pellet.api.term.entity;

/**
 * A term of the Pellet API: DataProperty.
 */
public interface DataProperty extends Property {
    /**
     * @return the axiom that this property is a subproperty of the given one
     */
    default com.clarkparsia.pellet.api.term.axiom.SubDataPropertyOf subPropertyOf(final DataProperty theSuper) {
        return com.clarkparsia.pellet.api.term.TermFactory.subDataPropertyOf(this, theSuper);
    }

    default com.clarkparsia.pellet.api.term.axiom.DataFunctional functional() {
        return com.clarkparsia.pellet.api.term.TermFactory.functional(this);
    }

    default com.clarkparsia.pellet.api.term.axiom.DataInverseFunctional inverseFunctional() {
        return com.clarkparsia.pellet.api.term.TermFactory.inverseFunctional(this);
    }
}
