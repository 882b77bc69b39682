// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.axiom.HasKeyImpl
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.axiom.HasKey;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;
import java.util.Set;

/**
 * Immutable value of HasKey; equal to any HasKey with equal components.
 */
public final class HasKeyImpl extends AbstractTerm implements HasKey {

    private final ClassExpression mKeyClass;
    private final Set<ObjectProperty> mObjectProperties;
    private final Set<DataProperty> mDataProperties;

    public HasKeyImpl(final ClassExpression theKeyClass, final Set<ObjectProperty> theObjectProperties, final Set<DataProperty> theDataProperties) {
        mKeyClass = theKeyClass;
        mObjectProperties = theObjectProperties == null ? com.google.common.collect.ImmutableSet.of() : com.google.common.collect.ImmutableSet.copyOf(theObjectProperties);
        mDataProperties = theDataProperties == null ? com.google.common.collect.ImmutableSet.of() : com.google.common.collect.ImmutableSet.copyOf(theDataProperties);
    }

    @Override
    public ClassExpression getKeyClass() {
        return mKeyClass;
    }

    @Override
    public Set<ObjectProperty> getObjectProperties() {
        return mObjectProperties;
    }

    @Override
    public Set<DataProperty> getDataProperties() {
        return mDataProperties;
    }

    @Override
    public String getKind() {
        return "HasKey";
    }

    @Override
    public ImmutableList<Object> getComponents() {
        return ImmutableList.<Object>of(componentOf(mKeyClass), componentOf(mObjectProperties), componentOf(mDataProperties));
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
