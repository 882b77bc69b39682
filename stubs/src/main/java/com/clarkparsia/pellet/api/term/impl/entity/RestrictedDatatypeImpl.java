// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.entity.RestrictedDatatypeImpl
package com.clarkparsia.pellet.api.term.impl.entity;

import com.clarkparsia.pellet.api.term.entity.Literal;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;
import com.clarkparsia.pellet.api.term.entity.RestrictedDatatype;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;
import java.util.Map;

/**
 * Immutable value of RestrictedDatatype; equal to any RestrictedDatatype with equal components.
 */
public final class RestrictedDatatypeImpl extends AbstractTerm implements RestrictedDatatype {

    private final NamedDatatype mDatatype;
    private final Map<String, Literal> mFacets;

    public RestrictedDatatypeImpl(final NamedDatatype theDatatype, final Map<String, Literal> theFacets) {
        mDatatype = theDatatype;
        mFacets = theFacets == null ? com.google.common.collect.ImmutableMap.of() : com.google.common.collect.ImmutableMap.copyOf(theFacets);
    }

    @Override
    public NamedDatatype getDatatype() {
        return mDatatype;
    }

    @Override
    public Map<String, Literal> getFacets() {
        return mFacets;
    }

    @Override
    public String getKind() {
        return "RestrictedDatatype";
    }

    @Override
    public ImmutableList<Object> getComponents() {
        return ImmutableList.<Object>of(componentOf(mDatatype), componentOf(mFacets));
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
