// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.query.QueryNotImpl
package com.clarkparsia.pellet.api.term.impl.query;

import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.clarkparsia.pellet.api.term.query.QueryNot;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;

/**
 * Immutable value of QueryNot; equal to any QueryNot with equal components.
 */
public final class QueryNotImpl extends AbstractTerm implements QueryNot {

    private final QueryAtom mArg;

    public QueryNotImpl(final QueryAtom theArg) {
        mArg = theArg;
    }

    @Override
    public QueryAtom getArg() {
        return mArg;
    }

    @Override
    public String getKind() {
        return "QueryNot";
    }

    @Override
    public ImmutableList<Object> getComponents() {
        return ImmutableList.<Object>of(componentOf(mArg));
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
