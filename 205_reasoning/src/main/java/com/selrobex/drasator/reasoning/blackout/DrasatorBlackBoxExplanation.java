package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.pellet.api.factory.Factory;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.entity.NamedEntity;
import com.clarkparsia.pellet.api.term.entity.NamedIndividual;
import com.clarkparsia.pellet.explanation.impl.BlackBoxExplanation;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.reasoning.ProofType;
import com.selrobex.drasator.reasoning.Proofs;
import com.selrobex.drasator.reasoning.ReasoningUtils;
import com.selrobex.drasator.reasoning.DrasatorExplainer;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;

import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

/**
 * <p>Generate an explanation for a {@link Axiom}'s entailment using a black-box approach.</p>
 *
 * @see DrasatorAxiomExplainer
 */
final class DrasatorBlackBoxExplanation extends BlackBoxExplanation implements DrasatorAxiomExplainer {
	/**
	 * Used only to build IRIs from individual names during ABox expansion.
	 */
	/**
	 * The {@link IndexReader} to use when getting ABox facts.
	 */
	private final IndexReader mABox;

	/**
	 * The TBox
	 */
	private final KnowledgeBase mTBox;

	/**
	 * @param theFactory the knowledge base factory
	 * @param tbox       the TBox used to compute explanations
	 * @param theABox    The abox reader to load additional abox data when needed.
	 */
	public DrasatorBlackBoxExplanation(final Factory<? extends KnowledgeBase> theFactory, final KnowledgeBase tbox, final IndexReader theABox) {
		super((Factory) theFactory);
		mABox = theABox;
		mTBox = tbox;
	}

	/**
	 * An explain implementation that explains the axiom against the TBox and puts together all of the information
	 * we have to produce a {@link ProofType#INFERRED} explanation.
	 *
	 * @param theExpr the expression being explained
	 * @param theAxiom the entailed axiom
	 * @param theOptions ignored
	 */
	@Override
	public Iterable<Proof> explain(final com.drasator.stark.Axiom theExpr, final Axiom theAxiom, final Options theOptions) {
		// Compared by identity against the shared INCONSISTENCY expression. Inconsistencies are
		// never explained.
		if (theExpr == DrasatorExplainer.INCONSISTENCY) {
			throw new UnsupportedOperationException("Cannot explain inconsistency");
		}
		else {
			// The explanation is computed over the TBox and wrapped as a single INFERRED proof, so
			// the list always has one element.
			return ImmutableList.of(Proofs.forExpressions(theExpr, ProofType.INFERRED, ReasoningUtils.convertToExpressions(explain(mTBox, theAxiom))));
		}
	}

	/**
	 * Always true, because explain rejects inconsistencies before reaching this point.
	 */
	protected boolean isInitiallyEntailed(final Axiom theEntailment) {
		//doesn't really matter since we don't allow explanations of inconsistencies...
		return true;
	}

	/**
	 * Adds the superclass's defining axioms first, then ABox statements about the entity.
	 */
	@Override
	protected void addDefiningAxioms(final NamedEntity theEntity, final Set<Axiom> theExpansions) {
		super.addDefiningAxioms(theEntity, theExpansions);

		addABoxAxioms(theEntity, theExpansions);
	}

	/**
	 * Only named individuals are expanded. Statements with the individual as subject or as object
	 * are gathered from all contexts. Any failure is logged, and the entity is simply not expanded
	 * from the ABox.
	 */
	private void addABoxAxioms(final NamedEntity theEntity, final Set<Axiom> theExpansions) {
		if (theEntity instanceof NamedIndividual) {
			try {
				Resource ind = Values.iri(((NamedIndividual) theEntity).getName());

				Iterator<Statement> aStmts = Iterators.concat(Indexes.statements(mABox, ind, null, null, Contexts.ALL),
				                                              Indexes.statements(mABox, null, null, ind, Contexts.ALL));

				Collection<Axiom> theAxioms = ReasoningUtils.convertToAxioms(aStmts);

				theExpansions.addAll(theAxioms);

			}
			catch (Exception e) {
				log.log(Level.WARNING, "Cannot expand " + theEntity, e);
			}
		}
	}
}
