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
}
