// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.axiom.DataInverseFunctionalImpl
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.axiom.DataInverseFunctional;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;

/**
 * Immutable value of DataInverseFunctional; equal to any DataInverseFunctional with equal components.
 */
public final class DataInverseFunctionalImpl extends AbstractTerm implements DataInverseFunctional {

    private final DataProperty mProperty;

    public DataInverseFunctionalImpl(final DataProperty theProperty) {
        mProperty = theProperty;
    }

    @Override
    public DataProperty getProperty() {
        return mProperty;
    }

    @Override
    public String getKind() {
        return "DataInverseFunctional";
    }

    @Override
    public ImmutableList<Object> getComponents() {
        return ImmutableList.<Object>of(componentOf(mProperty));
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
