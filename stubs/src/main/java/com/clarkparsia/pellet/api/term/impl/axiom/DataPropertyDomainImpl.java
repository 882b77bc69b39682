// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.axiom.DataPropertyDomainImpl
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.axiom.DataPropertyDomain;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;

/**
 * Immutable value of DataPropertyDomain; equal to any DataPropertyDomain with equal components.
 */
public final class DataPropertyDomainImpl extends AbstractTerm implements DataPropertyDomain {

    private final DataProperty mProperty;
    private final ClassExpression mDomain;

    public DataPropertyDomainImpl(final DataProperty theProperty, final ClassExpression theDomain) {
        mProperty = theProperty;
        mDomain = theDomain;
    }

    @Override
    public DataProperty getProperty() {
        return mProperty;
    }

    @Override
    public ClassExpression getDomain() {
        return mDomain;
    }

    @Override
    public String getKind() {
        return "DataPropertyDomain";
    }

    @Override
    public ImmutableList<Object> getComponents() {
        return ImmutableList.<Object>of(componentOf(mProperty), componentOf(mDomain));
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
