// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.axiom.DisjointObjectPropertiesImpl
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.axiom.DisjointObjectProperties;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;
import java.util.Set;

/**
 * Immutable value of DisjointObjectProperties; equal to any DisjointObjectProperties with equal components.
 */
public final class DisjointObjectPropertiesImpl extends AbstractTerm implements DisjointObjectProperties {

    private final Set<ObjectProperty> mArgs;

    public DisjointObjectPropertiesImpl(final Set<ObjectProperty> theArgs) {
        mArgs = theArgs == null ? com.google.common.collect.ImmutableSet.of() : com.google.common.collect.ImmutableSet.copyOf(theArgs);
    }

    @Override
    public Set<ObjectProperty> getArgs() {
        return mArgs;
    }

    @Override
    public String getKind() {
        return "DisjointObjectProperties";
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
