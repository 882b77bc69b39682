// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.entity.LiteralImpl
package com.clarkparsia.pellet.api.term.impl.entity;

import com.clarkparsia.pellet.api.term.entity.Literal;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;

/**
 * Immutable value of Literal; equal to any Literal with equal components.
 */
public final class LiteralImpl extends AbstractTerm implements Literal {

    private final String mLexicalValue;
    private final NamedDatatype mDatatype;
    private final String mLanguage;

    public LiteralImpl(final String theLexicalValue, final NamedDatatype theDatatype, final String theLanguage) {
        mLexicalValue = theLexicalValue;
        mDatatype = theDatatype;
        mLanguage = theLanguage;
    }

    @Override
    public String getLexicalValue() {
        return mLexicalValue;
    }

    @Override
    public NamedDatatype getDatatype() {
        return mDatatype;
    }

    @Override
    public String getLanguage() {
        return mLanguage;
    }

    public boolean hasLanguage() {
        return mLanguage != null && !mLanguage.isEmpty();
    }

    @Override
    public String getKind() {
        return "Literal";
    }

    @Override
    public ImmutableList<Object> getComponents() {
        return ImmutableList.<Object>of(componentOf(mLexicalValue), componentOf(mDatatype), componentOf(mLanguage));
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
