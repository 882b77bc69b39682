// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.axiom.InversePropertiesImpl
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.axiom.InverseProperties;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;

/**
 * Immutable value of InverseProperties; equal to any InverseProperties with equal components.
 */
public final class InversePropertiesImpl extends AbstractTerm implements InverseProperties {

    private final ObjectProperty mProperty;
    private final ObjectProperty mInverseProperty;

    public InversePropertiesImpl(final ObjectProperty theProperty, final ObjectProperty theInverseProperty) {
        mProperty = theProperty;
        mInverseProperty = theInverseProperty;
    }

    @Override
    public ObjectProperty getProperty() {
        return mProperty;
    }

    @Override
    public ObjectProperty getInverseProperty() {
        return mInverseProperty;
    }

    @Override
    public String getKind() {
        return "InverseProperties";
    }

    @Override
    public ImmutableList<Object> getComponents() {
        return ImmutableList.<Object>of(componentOf(mProperty), componentOf(mInverseProperty));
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
