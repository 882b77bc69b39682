/*
 * Read-only proof node holding an expression, its proof type, child proofs, named graphs and an
 * optional alternate proof. The constructor works out whether there are children and which axiom
 * matches the expression, so each accessor just returns a stored value.
 */
package com.selrobex.drasator.reasoning;

import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.selrobex.common.openrdf.util.Expression;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Set;

import org.openrdf.model.URI;

final class ImmutableProof extends AbstractProof {

	private final Iterable<Proof> mChildren;
	private final boolean hasChildren;
	private final Expression mExpression;
	private final Axiom mAxiom;
	private final ProofType mType;
	private final Set<URI> mNamedGraphs;
    private final Proof mAlternate;

    public ImmutableProof(final Expression theExpression, final ProofType theType,
                          final Iterable<Proof> theChildren, final Iterable<URI> theNamedGraphs,
                          final Proof theAlternate) {
		mChildren = theChildren;
		// Emptiness is checked once; the children Iterable is kept as given, not copied.
		hasChildren = !Iterables.isEmpty(mChildren);
		mExpression = theExpression;
		// A null expression gives a null axiom; otherwise only the first converted axiom is kept,
		// or null if conversion yields none.
		mAxiom = mExpression == null ? null : Iterables.getFirst(ReasoningUtils.convertToAxioms(mExpression), null);
		mType = theType;
		// Copying into an ImmutableSet drops duplicate graphs and keeps the stored set from
		// changing.
		mNamedGraphs = ImmutableSet.copyOf(theNamedGraphs);
        mAlternate = theAlternate;
	}

	@Override
	public Expression getExpression() {
		return mExpression;
	}

	@Override
	public ProofType getType() {
		return mType;
	}

	@Override
	public Iterable<Proof> getChildren() {
		return mChildren;
	}

	@Override
	public boolean hasChildren() {
		return hasChildren;
	}

	@Override
	protected Axiom getAxiom() {
		return mAxiom;
	}

	@Override
	public Set<URI> getNamedGraphs() {
		return mNamedGraphs;
	}

    @Override
    public Proof getAlternate() {
        return mAlternate;
    }

    @Override
    public boolean hasAlternate() {
        // A proof has an alternate exactly when one was passed in as non-null.
        return mAlternate != null;
    }
}
