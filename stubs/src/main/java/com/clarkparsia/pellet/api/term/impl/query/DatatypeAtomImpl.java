// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.query.DatatypeAtomImpl
package com.clarkparsia.pellet.api.term.impl.query;

import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.query.DatatypeAtom;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;

/**
 * Immutable value of DatatypeAtom; equal to any DatatypeAtom with equal components.
 */
public final class DatatypeAtomImpl extends AbstractTerm implements DatatypeAtom {

    private final Datatype mDatatype;
    private final LiteralValue mValue;

    public DatatypeAtomImpl(final Datatype theDatatype, final LiteralValue theValue) {
        mDatatype = theDatatype;
        mValue = theValue;
    }

    @Override
    public Datatype getDatatype() {
        return mDatatype;
    }

    @Override
    public LiteralValue getValue() {
        return mValue;
    }

    @Override
    public String getKind() {
        return "DatatypeAtom";
    }

    @Override
    public ImmutableList<Object> getComponents() {
        return ImmutableList.<Object>of(componentOf(mDatatype), componentOf(mValue));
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
