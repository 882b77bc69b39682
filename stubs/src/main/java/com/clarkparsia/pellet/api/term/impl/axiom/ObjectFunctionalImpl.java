// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.axiom.ObjectFunctionalImpl
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.axiom.ObjectFunctional;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;

/**
 * Immutable value of ObjectFunctional; equal to any ObjectFunctional with equal components.
 */
public final class ObjectFunctionalImpl extends AbstractTerm implements ObjectFunctional {

    private final ObjectProperty mProperty;

    public ObjectFunctionalImpl(final ObjectProperty theProperty) {
        mProperty = theProperty;
    }

    @Override
    public ObjectProperty getProperty() {
        return mProperty;
    }

    @Override
    public String getKind() {
        return "ObjectFunctional";
    }

    @Override
    public ImmutableList<Object> getComponents() {
        return ImmutableList.<Object>of(componentOf(mProperty));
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
