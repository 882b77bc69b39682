// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.AbstractTerm
package com.clarkparsia.pellet.api.term.impl;

import com.clarkparsia.pellet.api.term.Term;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Objects;

/**
 * Base of the term values: a term is its kind and its components, and two terms are equal when both are (variables
 * of one name are equal, whatever their kind).
 */
public abstract class AbstractTerm implements Term {

    private int mHashCode;

    /**
     * @return the name of the kind of the term, e.g. SubClassOf
     */
    public abstract String getKind();

    /**
     * @return the components of the term in order: terms, collections of terms, names and numbers
     */
    public abstract ImmutableList<Object> getComponents();

    /**
     * A component as it is compared; absent components (a literal without language) are kept as the empty string.
     */
    protected static Object componentOf(final Object theObject) {
        return theObject == null ? "" : theObject;
    }

    /**
     * The kind a term is compared by: a variable is its name, whatever kind of entity it stands for.
     */
    private String identityKind() {
        return this instanceof com.clarkparsia.pellet.api.term.entity.Variable ? "Variable" : getKind();
    }

    @Override
    public boolean equals(final Object theObject) {
        if (this == theObject) {
            return true;
        }
        if (!(theObject instanceof AbstractTerm)) {
            return false;
        }
        final AbstractTerm aTerm = (AbstractTerm) theObject;
        return hashCode() == aTerm.hashCode() && identityKind().equals(aTerm.identityKind()) && getComponents().equals(aTerm.getComponents());
    }

    @Override
    public int hashCode() {
        if (mHashCode == 0) {
            mHashCode = Objects.hash(identityKind(), getComponents());
        }
        return mHashCode;
    }

    /**
     * Named terms print as their name, other terms in functional syntax, e.g. SubClassOf(A B).
     */
    @Override
    public String toString() {
        final ImmutableList<Object> aComponents = getComponents();
        if (this instanceof com.clarkparsia.pellet.api.term.NamedTerm && aComponents.size() == 1) {
            return String.valueOf(aComponents.get(0));
        }
        final StringBuilder aBuilder = new StringBuilder(getKind()).append('(');
        boolean aFirst = true;
        for (Object aComponent : aComponents) {
            if (!aFirst) {
                aBuilder.append(' ');
            }
            aFirst = false;
            if (aComponent instanceof Collection) {
                Joiner.on(' ').appendTo(aBuilder, (Collection<?>) aComponent);
            }
            else {
                aBuilder.append(aComponent);
            }
        }
        return aBuilder.append(')').toString();
    }
}
