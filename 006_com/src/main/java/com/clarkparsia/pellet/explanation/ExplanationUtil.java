package com.clarkparsia.pellet.explanation;

import com.clarkparsia.pellet.api.factory.Factory;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.DisjointClasses;
import com.clarkparsia.pellet.api.term.axiom.DisjointUnion;
import com.clarkparsia.pellet.api.term.axiom.EquivalentClasses;
import com.clarkparsia.pellet.api.term.axiom.SubClassOf;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedEntity;
import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitor;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExplanationUtil {

	/**
	 * Keeps only the disjointness, disjoint-union, equivalence and subclass axioms that involve
	 * the class. Every other axiom kind falls to defaultVisit and is rejected.
	 */
	private static class ClassDefiningAxiomChecker extends BaseTermVisitor<Boolean> implements Predicate<Axiom> {

		protected ClassExpression entity;

		public ClassDefiningAxiomChecker(ClassExpression entity) {
			this.entity = entity;
		}

		@Override
		public boolean apply(Axiom term) {
			return term.accept(this);
		}

		@Override
		protected Boolean defaultVisit(Term term) {
			return Boolean.FALSE;
		}

		@Override
		public Boolean visit(DisjointClasses axiom) {
			return axiom.contains(entity);
		}

		@Override
		public Boolean visit(DisjointUnion axiom) {
			return axiom.getUnionClass().equals(entity);
		}

		@Override
		public Boolean visit(EquivalentClasses theAxiom) {
			return theAxiom.contains(entity);
		}

		@Override
		public Boolean visit(SubClassOf axiom) {
			return axiom.getSub().equals(entity) || axiom.getSuper().equals(entity);
		}

	}

	private static final Logger	LOGGER	= LoggerFactory.getLogger(ExplanationUtil.class);

	private static Predicate<Axiom> getDefiningAxiomChecker(NamedEntity entity) {
		if (entity instanceof NamedClass)
			return new ClassDefiningAxiomChecker((NamedClass) entity);

		// Entities other than named classes keep all of their axioms.
		return Predicates.alwaysTrue();
	}

	/**
	 * Returns the axioms of the knowledge base that define, affect, and
	 * constrain the entity. For a named class these are the subclass,
	 * equivalence and disjointness axioms mentioning it; for other entities
	 * all of their axioms are returned.
	 * 
	 * @param kb
	 *            the knowledge base to take the axioms from
	 * @param entity
	 *            the entity whose defining axioms are wanted
	 * @return the defining axioms of the entity
	 */
	public static Iterable<Axiom> getDefiningAxioms(KnowledgeBase kb, NamedEntity entity) {
		// Iterables.filter returns a lazy view, so the predicate runs each time the result is
		// iterated.
		return Iterables.filter(kb.getAxioms(entity), getDefiningAxiomChecker(entity));
	}

	/**
	 * Prune the given explanation so that all the axioms in it are relevant. To
	 * do that, KnowledgeBase is created with the axioms given in the
	 * explanation. Then, each axiom in the set is removed from the KnowledgeBase one at a
	 * time and the reasoner is run. If the concept is unsatisfiable without the
	 * axiom then the axiom is not needed for the concept's unsatisfiability and
	 * is pruned. The axioms that are relevant are put into a new set and returned.
	 * 
	 * @param factory
	 *            a KnowledgeBase factory with appropriate options
	 * @param unsatClass
	 *            the concept that's unsatisfiable
	 * @param explanation
	 *            the initial explanation
	 * @param incremental
	 *            whether to update a single KnowledgeBase instead of creating a
	 *            new one for each axiom
	 * @return a new set of axioms where each axiom is relevant for the
	 *         unsatisfiability of the given concept
	 */
	public Set<Axiom> pruneExplanation(Factory<? extends KnowledgeBase> factory, ClassExpression unsatClass, Set<Axiom> explanation,
			boolean incremental) {
		// This copy is changed while the loop iterates the caller's unchanged set, which avoids
		// modifying a set during its own iteration.
		final Set<Axiom> prunedExpl = new HashSet<Axiom>(explanation);

		// With zero or one axiom there is nothing to prune, so no reasoner is built.
		if (prunedExpl.size() <= 1) {
			return prunedExpl;
		}

		KnowledgeBase reasoner = factory.create();

		// explanations should be small so we should be ok adding all the
		// axioms into memory a couple of times
		reasoner.add(explanation);

		// Pruning still runs. If the class is satisfiable with every axiom, it stays satisfiable
		// after each removal, so all axioms are kept.
		if (reasoner.isSatisfiable(unsatClass)) {
			LOGGER.warn("Explanation incomplete: Concept {} is satisfiable in the explanation {}", unsatClass, explanation);
		}

		// This is a single greedy pass, and the result depends on iteration order. If axioms A and
		// B each imply the same thing, whichever comes first is pruned and the other is kept.
		for (Axiom axiom : explanation) {

			if (incremental) {
				reasoner.remove(axiom);
			} else {
				prunedExpl.remove(axiom);
				reasoner = factory.create();
				reasoner.add(prunedExpl);
			}

			// The class is still unsatisfiable without this axiom, so the axiom is redundant and
			// stays removed.
			if (!reasoner.isSatisfiable(unsatClass)) {
				prunedExpl.remove(axiom);
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace("Pruned {}", axiom);
				}
			} else {
				// The axiom is needed, so it is restored before the next axiom is tested.
				if (incremental) {
					reasoner.add(axiom);
				} else {
					prunedExpl.add(axiom);
				}
			}
		}

		return prunedExpl;
	}
}
