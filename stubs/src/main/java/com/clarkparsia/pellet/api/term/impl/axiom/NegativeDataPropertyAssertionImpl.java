// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.axiom.NegativeDataPropertyAssertionImpl
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.axiom.NegativeDataPropertyAssertion;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;

/**
 * Immutable value of NegativeDataPropertyAssertion; equal to any NegativeDataPropertyAssertion with equal components.
 */
public final class NegativeDataPropertyAssertionImpl extends AbstractTerm implements NegativeDataPropertyAssertion {

    private final Individual mSubject;
    private final DataProperty mProperty;
    private final LiteralValue mObject;

    public NegativeDataPropertyAssertionImpl(final Individual theSubject, final DataProperty theProperty, final LiteralValue theObject) {
        mSubject = theSubject;
        mProperty = theProperty;
        mObject = theObject;
    }

    @Override
    public Individual getSubject() {
        return mSubject;
    }

    @Override
    public DataProperty getProperty() {
        return mProperty;
    }

    @Override
    public LiteralValue getObject() {
        return mObject;
    }

    @Override
    public String getKind() {
        return "NegativeDataPropertyAssertion";
    }

    @Override
    public ImmutableList<Object> getComponents() {
        return ImmutableList.<Object>of(componentOf(mSubject), componentOf(mProperty), componentOf(mObject));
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
