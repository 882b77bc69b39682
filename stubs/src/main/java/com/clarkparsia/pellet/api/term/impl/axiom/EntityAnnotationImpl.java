// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.axiom.EntityAnnotationImpl
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.axiom.EntityAnnotation;
import com.clarkparsia.pellet.api.term.entity.AnnotationProperty;
import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;

/**
 * Immutable value of EntityAnnotation; equal to any EntityAnnotation with equal components.
 */
public final class EntityAnnotationImpl extends AbstractTerm implements EntityAnnotation {

    private final Entity mSubject;
    private final AnnotationProperty mProperty;
    private final Entity mObject;

    public EntityAnnotationImpl(final Entity theSubject, final AnnotationProperty theProperty, final Entity theObject) {
        mSubject = theSubject;
        mProperty = theProperty;
        mObject = theObject;
    }

    @Override
    public Entity getSubject() {
        return mSubject;
    }

    @Override
    public AnnotationProperty getProperty() {
        return mProperty;
    }

    @Override
    public Entity getObject() {
        return mObject;
    }

    @Override
    public String getKind() {
        return "EntityAnnotation";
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
