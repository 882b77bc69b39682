// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.axiom.DisjointUnionImpl
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.axiom.DisjointUnion;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;
import java.util.Set;

/**
 * Immutable value of DisjointUnion; equal to any DisjointUnion with equal components.
 */
public final class DisjointUnionImpl extends AbstractTerm implements DisjointUnion {

    private final NamedClass mUnionClass;
    private final Set<ClassExpression> mArgs;

    public DisjointUnionImpl(final NamedClass theUnionClass, final Set<ClassExpression> theArgs) {
        mUnionClass = theUnionClass;
        mArgs = theArgs == null ? com.google.common.collect.ImmutableSet.of() : com.google.common.collect.ImmutableSet.copyOf(theArgs);
    }

    @Override
    public NamedClass getUnionClass() {
        return mUnionClass;
    }

    @Override
    public Set<ClassExpression> getArgs() {
        return mArgs;
    }

    @Override
    public String getKind() {
        return "DisjointUnion";
    }

    @Override
    public ImmutableList<Object> getComponents() {
        return ImmutableList.<Object>of(componentOf(mUnionClass), componentOf(mArgs));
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
