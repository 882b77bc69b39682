// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.axiom.DisjointClassesImpl
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.axiom.DisjointClasses;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;
import java.util.Set;

/**
 * Immutable value of DisjointClasses; equal to any DisjointClasses with equal components.
 */
public final class DisjointClassesImpl extends AbstractTerm implements DisjointClasses {

    private final Set<ClassExpression> mArgs;

    public DisjointClassesImpl(final Set<ClassExpression> theArgs) {
        mArgs = theArgs == null ? com.google.common.collect.ImmutableSet.of() : com.google.common.collect.ImmutableSet.copyOf(theArgs);
    }

    @Override
    public Set<ClassExpression> getArgs() {
        return mArgs;
    }

    @Override
    public String getKind() {
        return "DisjointClasses";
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
