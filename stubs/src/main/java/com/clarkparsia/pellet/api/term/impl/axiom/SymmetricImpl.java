// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.axiom.SymmetricImpl
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.axiom.Symmetric;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;

/**
 * Immutable value of Symmetric; equal to any Symmetric with equal components.
 */
public final class SymmetricImpl extends AbstractTerm implements Symmetric {

    private final ObjectProperty mProperty;

    public SymmetricImpl(final ObjectProperty theProperty) {
        mProperty = theProperty;
    }

    @Override
    public ObjectProperty getProperty() {
        return mProperty;
    }

    @Override
    public String getKind() {
        return "Symmetric";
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
