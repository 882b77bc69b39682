// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.axiom.ObjectPropertyRangeImpl
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyRange;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;

/**
 * Immutable value of ObjectPropertyRange; equal to any ObjectPropertyRange with equal components.
 */
public final class ObjectPropertyRangeImpl extends AbstractTerm implements ObjectPropertyRange {

    private final ObjectProperty mProperty;
    private final ClassExpression mRange;

    public ObjectPropertyRangeImpl(final ObjectProperty theProperty, final ClassExpression theRange) {
        mProperty = theProperty;
        mRange = theRange;
    }

    @Override
    public ObjectProperty getProperty() {
        return mProperty;
    }

    @Override
    public ClassExpression getRange() {
        return mRange;
    }

    @Override
    public String getKind() {
        return "ObjectPropertyRange";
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
