// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.axiom.DatatypeDefinitionImpl
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.axiom.DatatypeDefinition;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;

/**
 * Immutable value of DatatypeDefinition; equal to any DatatypeDefinition with equal components.
 */
public final class DatatypeDefinitionImpl extends AbstractTerm implements DatatypeDefinition {

    private final NamedDatatype mDatatype;
    private final Datatype mDefinition;

    public DatatypeDefinitionImpl(final NamedDatatype theDatatype, final Datatype theDefinition) {
        mDatatype = theDatatype;
        mDefinition = theDefinition;
    }

    @Override
    public NamedDatatype getDatatype() {
        return mDatatype;
    }

    @Override
    public Datatype getDefinition() {
        return mDefinition;
    }

    @Override
    public String getKind() {
        return "DatatypeDefinition";
    }

    @Override
    public ImmutableList<Object> getComponents() {
        return ImmutableList.<Object>of(componentOf(mDatatype), componentOf(mDefinition));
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
