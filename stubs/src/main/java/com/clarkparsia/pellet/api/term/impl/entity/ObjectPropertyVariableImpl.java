// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.entity.ObjectPropertyVariableImpl
package com.clarkparsia.pellet.api.term.impl.entity;

import com.clarkparsia.pellet.api.term.entity.NamedObjectProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectPropertyVariable;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;

/**
 * Immutable value of ObjectPropertyVariable; equal to any ObjectPropertyVariable with equal components.
 */
public final class ObjectPropertyVariableImpl extends AbstractTerm implements ObjectPropertyVariable {

    private final String mName;

    public ObjectPropertyVariableImpl(final String theName) {
        mName = theName;
    }

    @Override
    public String getName() {
        return mName;
    }

    /**
     * A variable stands for no particular property.
     */
    @Override
    public NamedObjectProperty getNamedProperty() {
        return null;
    }

    @Override
    public String getKind() {
        return "ObjectPropertyVariable";
    }

    @Override
    public ImmutableList<Object> getComponents() {
        return ImmutableList.<Object>of(componentOf(mName));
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
