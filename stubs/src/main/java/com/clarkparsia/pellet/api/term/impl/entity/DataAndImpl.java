// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.entity.DataAndImpl
package com.clarkparsia.pellet.api.term.impl.entity;

import com.clarkparsia.pellet.api.term.entity.DataAnd;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;
import java.util.Set;

/**
 * Immutable value of DataAnd; equal to any DataAnd with equal components.
 */
public final class DataAndImpl extends AbstractTerm implements DataAnd {

    private final Set<Datatype> mArgs;

    public DataAndImpl(final Set<Datatype> theArgs) {
        mArgs = theArgs == null ? com.google.common.collect.ImmutableSet.of() : com.google.common.collect.ImmutableSet.copyOf(theArgs);
    }

    @Override
    public Set<Datatype> getArgs() {
        return mArgs;
    }

    @Override
    public String getKind() {
        return "DataAnd";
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
