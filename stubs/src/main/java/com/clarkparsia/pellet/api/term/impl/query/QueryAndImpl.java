// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.query.QueryAndImpl
package com.clarkparsia.pellet.api.term.impl.query;

import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.query.QueryAnd;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;
import java.util.List;

/**
 * Immutable value of QueryAnd; equal to any QueryAnd with equal components.
 */
public final class QueryAndImpl extends AbstractTerm implements QueryAnd {

    private final List<QueryAtom> mArgs;

    public QueryAndImpl(final List<QueryAtom> theArgs) {
        mArgs = theArgs == null ? ImmutableList.of() : ImmutableList.copyOf(theArgs);
    }

    @Override
    public List<QueryAtom> getArgs() {
        return mArgs;
    }

    @Override
    public String getKind() {
        return "QueryAnd";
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
