// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.entity.InverseObjectPropertyImpl
package com.clarkparsia.pellet.api.term.impl.entity;

import com.clarkparsia.pellet.api.term.entity.InverseObjectProperty;
import com.clarkparsia.pellet.api.term.entity.NamedObjectProperty;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;

/**
 * Immutable value of InverseObjectProperty; equal to any InverseObjectProperty with equal components.
 */
public final class InverseObjectPropertyImpl extends AbstractTerm implements InverseObjectProperty {

    private final NamedObjectProperty mNamedProperty;

    public InverseObjectPropertyImpl(final NamedObjectProperty theNamedProperty) {
        mNamedProperty = theNamedProperty;
    }

    @Override
    public NamedObjectProperty getNamedProperty() {
        return mNamedProperty;
    }

    @Override
    public String getKind() {
        return "InverseObjectProperty";
    }

    @Override
    public ImmutableList<Object> getComponents() {
        return ImmutableList.<Object>of(componentOf(mNamedProperty));
    }

    @Override
    public <T> T accept(final TermVisitor<T> theVisitor) {
        return theVisitor.visit(this);
    }

    @Override
    public void accept(final TermVisitorVoid theVisitor) {
        theVisitor.visit(this);
    }
}
