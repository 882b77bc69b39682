// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.axiom.EquivalentClassesImpl
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.axiom.EquivalentClasses;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;
import java.util.Set;

/**
 * Immutable value of EquivalentClasses; equal to any EquivalentClasses with equal components.
 */
public final class EquivalentClassesImpl extends AbstractTerm implements EquivalentClasses {

    private final Set<ClassExpression> mArgs;

    public EquivalentClassesImpl(final Set<ClassExpression> theArgs) {
        mArgs = theArgs == null ? com.google.common.collect.ImmutableSet.of() : com.google.common.collect.ImmutableSet.copyOf(theArgs);
    }

    @Override
    public Set<ClassExpression> getArgs() {
        return mArgs;
    }

    @Override
    public String getKind() {
        return "EquivalentClasses";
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
