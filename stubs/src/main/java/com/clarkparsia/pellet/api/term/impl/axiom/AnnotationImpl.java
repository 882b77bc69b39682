// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.axiom.AnnotationImpl
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.axiom.Annotation;
import com.clarkparsia.pellet.api.term.entity.AnnotationProperty;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;

/**
 * Immutable value of Annotation; equal to any Annotation with equal components.
 */
public final class AnnotationImpl extends AbstractTerm implements Annotation {

    private final AnnotationProperty mProperty;
    private final Term mValue;

    public AnnotationImpl(final AnnotationProperty theProperty, final Term theValue) {
        mProperty = theProperty;
        mValue = theValue;
    }

    @Override
    public AnnotationProperty getProperty() {
        return mProperty;
    }

    @Override
    public Term getValue() {
        return mValue;
    }

    @Override
    public String getKind() {
        return "Annotation";
    }

    @Override
    public ImmutableList<Object> getComponents() {
        return ImmutableList.<Object>of(componentOf(mProperty), componentOf(mValue));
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
