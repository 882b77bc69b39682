// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.axiom.ObjectPropertyAssertionImpl
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyAssertion;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;

/**
 * Immutable value of ObjectPropertyAssertion; equal to any ObjectPropertyAssertion with equal components.
 */
public final class ObjectPropertyAssertionImpl extends AbstractTerm implements ObjectPropertyAssertion {

    private final Individual mSubject;
    private final ObjectProperty mProperty;
    private final Individual mObject;

    public ObjectPropertyAssertionImpl(final Individual theSubject, final ObjectProperty theProperty, final Individual theObject) {
        mSubject = theSubject;
        mProperty = theProperty;
        mObject = theObject;
    }

    @Override
    public Individual getSubject() {
        return mSubject;
    }

    @Override
    public ObjectProperty getProperty() {
        return mProperty;
    }

    @Override
    public Individual getObject() {
        return mObject;
    }

    @Override
    public String getKind() {
        return "ObjectPropertyAssertion";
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
