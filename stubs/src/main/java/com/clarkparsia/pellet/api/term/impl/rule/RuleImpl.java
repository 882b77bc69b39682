// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.rule.RuleImpl
package com.clarkparsia.pellet.api.term.impl.rule;

import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.rule.Rule;
import com.clarkparsia.pellet.api.term.rule.RuleAtom;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;
import java.util.Set;

/**
 * Immutable value of Rule; equal to any Rule with equal components.
 */
public final class RuleImpl extends AbstractTerm implements Rule {

    private final Set<RuleAtom> mBody;
    private final Set<RuleAtom> mHead;

    public RuleImpl(final Set<RuleAtom> theBody, final Set<RuleAtom> theHead) {
        mBody = theBody == null ? com.google.common.collect.ImmutableSet.of() : com.google.common.collect.ImmutableSet.copyOf(theBody);
        mHead = theHead == null ? com.google.common.collect.ImmutableSet.of() : com.google.common.collect.ImmutableSet.copyOf(theHead);
    }

    @Override
    public Set<RuleAtom> getBody() {
        return mBody;
    }

    @Override
    public Set<RuleAtom> getHead() {
        return mHead;
    }

    @Override
    public String getKind() {
        return "Rule";
    }

    @Override
    public ImmutableList<Object> getComponents() {
        return ImmutableList.<Object>of(componentOf(mBody), componentOf(mHead));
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
