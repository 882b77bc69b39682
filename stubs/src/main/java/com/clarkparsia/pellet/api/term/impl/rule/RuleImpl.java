// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.rule.RuleImpl
package com.clarkparsia.pellet.api.term.impl.rule;

import com.clarkparsia.pellet.api.term.TermCollection;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.rule.Rule;
import com.clarkparsia.pellet.api.term.rule.RuleAtom;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;

/**
 * Immutable value of Rule; equal to any Rule with equal components.
 */
public final class RuleImpl extends AbstractTerm implements Rule {

    private final TermCollection<RuleAtom> mBody;
    private final TermCollection<RuleAtom> mHead;

    public RuleImpl(final TermCollection<RuleAtom> theBody, final TermCollection<RuleAtom> theHead) {
        mBody = theBody;
        mHead = theHead;
    }

    @Override
    public TermCollection<RuleAtom> getBody() {
        return mBody;
    }

    @Override
    public TermCollection<RuleAtom> getHead() {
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
