// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.ObjectProperty
package com.clarkparsia.pellet.api.term.entity;

/**
 * A term of the Pellet API: ObjectProperty.
 */
public interface ObjectProperty extends Property {
    /**
     * @return the named property of this property expression: itself if named, the inverted property if an inverse
     */
    NamedObjectProperty getNamedProperty();

    /**
     * @return the inverse of this property; the inverse of an inverse is the named property
     */
    default ObjectProperty inverse() {
        if (this instanceof InverseObjectProperty) {
            return getNamedProperty();
        }
        if (this instanceof NamedObjectProperty) {
            return com.clarkparsia.pellet.api.term.TermFactory.inverse((NamedObjectProperty) this);
        }
        throw new IllegalStateException("A property variable has no inverse: " + this);
    }

    default com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyOf subPropertyOf(final ObjectProperty theSuper) {
        return com.clarkparsia.pellet.api.term.TermFactory.subObjectPropertyOf(this, theSuper);
    }

    default com.clarkparsia.pellet.api.term.axiom.Symmetric symmetric() {
        return com.clarkparsia.pellet.api.term.TermFactory.symmetric(this);
    }

    default com.clarkparsia.pellet.api.term.axiom.Transitive transitive() {
        return com.clarkparsia.pellet.api.term.TermFactory.transitive(this);
    }

    default com.clarkparsia.pellet.api.term.axiom.ObjectFunctional functional() {
        return com.clarkparsia.pellet.api.term.TermFactory.functional(this);
    }

    default com.clarkparsia.pellet.api.term.axiom.ObjectInverseFunctional inverseFunctional() {
        return com.clarkparsia.pellet.api.term.TermFactory.inverseFunctional(this);
    }

    default com.clarkparsia.pellet.api.term.axiom.Asymmetric asymmetric() {
        return com.clarkparsia.pellet.api.term.TermFactory.asymmetric(this);
    }

    default com.clarkparsia.pellet.api.term.axiom.Reflexive reflexive() {
        return com.clarkparsia.pellet.api.term.TermFactory.reflexive(this);
    }

    default com.clarkparsia.pellet.api.term.axiom.Irreflexive irreflexive() {
        return com.clarkparsia.pellet.api.term.TermFactory.irreflexive(this);
    }

    default com.clarkparsia.pellet.api.term.query.DirectSubObjectPropertyOf directSubPropertyOf(final ObjectProperty theSuper) {
        return com.clarkparsia.pellet.api.term.TermFactory.directSubObjectPropertyOf(this, theSuper);
    }

    default com.clarkparsia.pellet.api.term.query.StrictSubObjectPropertyOf strictSubPropertyOf(final ObjectProperty theSuper) {
        return com.clarkparsia.pellet.api.term.TermFactory.strictSubObjectPropertyOf(this, theSuper);
    }

    default com.clarkparsia.pellet.api.term.axiom.EquivalentObjectProperties equivalentTo(final ObjectProperty theOther) {
        return com.clarkparsia.pellet.api.term.TermFactory.equivalentObjectProperties(this, theOther);
    }

    default com.clarkparsia.pellet.api.term.axiom.DisjointObjectProperties disjointWith(final ObjectProperty theOther) {
        return com.clarkparsia.pellet.api.term.TermFactory.disjointObjectProperties(this, theOther);
    }

    default com.clarkparsia.pellet.api.term.axiom.InverseProperties inverseOf(final ObjectProperty theOther) {
        return com.clarkparsia.pellet.api.term.TermFactory.inverseProperties(this, theOther);
    }

    default com.clarkparsia.pellet.api.term.axiom.ObjectPropertyDomain domain(final ClassExpression theDomain) {
        return com.clarkparsia.pellet.api.term.TermFactory.domain(this, theDomain);
    }

    default com.clarkparsia.pellet.api.term.axiom.ObjectPropertyRange range(final ClassExpression theRange) {
        return com.clarkparsia.pellet.api.term.TermFactory.range(this, theRange);
    }
}
