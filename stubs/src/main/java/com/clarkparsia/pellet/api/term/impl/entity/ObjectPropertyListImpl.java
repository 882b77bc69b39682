// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.entity.ObjectPropertyListImpl
package com.clarkparsia.pellet.api.term.impl.entity;

import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectPropertyList;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;
import java.util.List;

/**
 * Immutable value of ObjectPropertyList; equal to any ObjectPropertyList with equal components.
 */
public final class ObjectPropertyListImpl extends AbstractTerm implements ObjectPropertyList {

    private final List<ObjectProperty> mArgs;

    public ObjectPropertyListImpl(final List<ObjectProperty> theArgs) {
        mArgs = theArgs == null ? ImmutableList.of() : ImmutableList.copyOf(theArgs);
    }

    @Override
    public List<ObjectProperty> getArgs() {
        return mArgs;
    }

    @Override
    public String getKind() {
        return "ObjectPropertyList";
    }

    @Override
    public ImmutableList<Object> getComponents() {
        return ImmutableList.<Object>of(componentOf(mArgs));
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
