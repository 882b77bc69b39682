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

    default com.clarkparsia.pellet.api.term.query.DirectSubDataPropertyOf directSubPropertyOf(final DataProperty theSuper) {
        return com.clarkparsia.pellet.api.term.TermFactory.directSubDataPropertyOf(this, theSuper);
    }

    default com.clarkparsia.pellet.api.term.query.StrictSubDataPropertyOf strictSubPropertyOf(final DataProperty theSuper) {
        return com.clarkparsia.pellet.api.term.TermFactory.strictSubDataPropertyOf(this, theSuper);
    }

    default com.clarkparsia.pellet.api.term.axiom.EquivalentDataProperties equivalentTo(final DataProperty theOther) {
        return com.clarkparsia.pellet.api.term.TermFactory.equivalentDataProperties(this, theOther);
    }

    default com.clarkparsia.pellet.api.term.axiom.DisjointDataProperties disjointWith(final DataProperty theOther) {
        return com.clarkparsia.pellet.api.term.TermFactory.disjointDataProperties(this, theOther);
    }

    default com.clarkparsia.pellet.api.term.axiom.DataPropertyDomain domain(final ClassExpression theDomain) {
        return com.clarkparsia.pellet.api.term.TermFactory.domain(this, theDomain);
    }

    default com.clarkparsia.pellet.api.term.axiom.DataPropertyRange range(final Datatype theRange) {
        return com.clarkparsia.pellet.api.term.TermFactory.range(this, theRange);
    }
}
