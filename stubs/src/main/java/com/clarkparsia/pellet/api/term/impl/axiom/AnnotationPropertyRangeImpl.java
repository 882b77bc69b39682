// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.axiom.AnnotationPropertyRangeImpl
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.axiom.AnnotationPropertyRange;
import com.clarkparsia.pellet.api.term.entity.AnnotationProperty;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;

/**
 * Immutable value of AnnotationPropertyRange; equal to any AnnotationPropertyRange with equal components.
 */
public final class AnnotationPropertyRangeImpl extends AbstractTerm implements AnnotationPropertyRange {

    private final AnnotationProperty mProperty;
    private final Term mRange;

    public AnnotationPropertyRangeImpl(final AnnotationProperty theProperty, final Term theRange) {
        mProperty = theProperty;
        mRange = theRange;
    }

    @Override
    public AnnotationProperty getProperty() {
        return mProperty;
    }

    @Override
    public Term getRange() {
        return mRange;
    }

    @Override
    public String getKind() {
        return "AnnotationPropertyRange";
    }

    @Override
    public ImmutableList<Object> getComponents() {
        return ImmutableList.<Object>of(componentOf(mProperty), componentOf(mRange));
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
