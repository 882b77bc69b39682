/*
 * Every reasoning query builds a fresh Closure from the axioms as they are now, so answers follow
 * later additions and removals, but each call redoes the structural classification. Consistency,
 * satisfiability, entailment and realization all read that Closure's told hierarchy, told
 * disjoints, same-individual links and type sets. Explanation reruns the entailment checker on new
 * knowledge bases built from subsets of the axioms. The four boxes hold no axioms themselves: each
 * filters the one axiom collection by kind and keeps its own map of explanations, and adding or
 * removing through a box goes through to the knowledge base.
 */
package com.clarkparsia.pellet.tableau;

import com.clarkparsia.pellet.api.exceptions.InconsistentOntologyException;
import com.clarkparsia.pellet.api.factory.Factory;
import com.clarkparsia.pellet.api.kb.Expressivity;
import com.clarkparsia.pellet.api.kb.ReasoningTask;
import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.axiom.Assertion;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.DifferentIndividuals;
import com.clarkparsia.pellet.api.term.axiom.Functional;
import com.clarkparsia.pellet.api.term.axiom.InverseProperties;
import com.clarkparsia.pellet.api.term.axiom.ObjectInverseFunctional;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.PropertyAxiom;
import com.clarkparsia.pellet.api.term.axiom.PropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.PropertyRange;
import com.clarkparsia.pellet.api.term.axiom.SameIndividual;
import com.clarkparsia.pellet.api.term.axiom.SubClassOf;
import com.clarkparsia.pellet.api.term.axiom.SubDataPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.Symmetric;
import com.clarkparsia.pellet.api.term.axiom.Transitive;
import com.clarkparsia.pellet.api.term.axiom.TypeAssertion;
import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.ObjectNot;
import com.clarkparsia.pellet.api.term.entity.ObjectOneOf;
import com.clarkparsia.pellet.api.term.entity.ObjectOr;
import com.clarkparsia.pellet.api.term.entity.ObjectSome;
import com.clarkparsia.pellet.api.term.entity.Property;
import com.clarkparsia.pellet.api.term.entity.CardinalityRestriction;
import com.clarkparsia.pellet.api.term.rule.Rule;
import com.clarkparsia.pellet.classifier.Classifier;
import com.clarkparsia.pellet.classifier.Realizer;
import com.clarkparsia.pellet.explanation.impl.BlackBoxExplanation;
import com.clarkparsia.pellet.classifier.impl.StructuralClassifier;
import com.clarkparsia.pellet.hierarchy.Hierarchy;
import com.clarkparsia.pellet.hierarchy.HierarchyNode;
import com.clarkparsia.pellet.hierarchy.HierarchyUtils;
import com.clarkparsia.pellet.impl.DefaultKnowledgeBase;
import com.clarkparsia.pellet.tableau.abox.ABox;
import com.clarkparsia.pellet.tableau.rbox.RBox;
import com.clarkparsia.pellet.tableau.rbox.Role;
import com.clarkparsia.pellet.tableau.rule.RuleBox;
import com.clarkparsia.pellet.tableau.tbox.TBox;
import com.selrobex.common.base.Options;
import com.selrobex.common.timer.Timer;
import com.selrobex.common.timer.Timers;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The knowledge base of the DL mode. Its axioms are split into an ABox (assertions), an RBox (property axioms), a
 * RuleBox (rules) and a TBox (the other axioms). Its reasoning is computed from the told class hierarchy of a
 * {@link StructuralClassifier}: the types of each individual (its stated types, the domains and ranges of the
 * properties it is linked by, and all their superclasses, shared by the individuals stated the same) must hold no
 * two disjoint classes and not owl:Nothing, and individuals stated different must not be stated the same.
 */
public class DefaultTableauKB extends DefaultKnowledgeBase implements TableauKB {

	/**
	 * Timers keyed by a reasoning task's enum name; getTimer and isConsistent use the same key.
	 */
	private final Timers mTimers = new Timers();

	/**
	 * Tasks that have been run, in the order first recorded. CONSISTENCY is recorded in a finally
	 * block, so it is added even when the check throws.
	 */
	private final Set<ReasoningTask> mPerformed = Collections.synchronizedSet(new LinkedHashSet<>());

	/**
	 * Created once per knowledge base; each box re-reads the axioms on every call, so none of them
	 * needs updating when axioms change.
	 */
	private final ABoxImpl mABox = new ABoxImpl();

	private final RBoxImpl mRBox = new RBoxImpl();

	private final TBoxImpl mTBox = new TBoxImpl();

	private final RuleBoxImpl mRuleBox = new RuleBoxImpl();

	public DefaultTableauKB(final Options theOptions) {
		super(theOptions);
	}

	@Override
	public DefaultTableauKB copy() {
		// The copy gets the same options and axioms, but its boxes start with no recorded
		// explanations, so each of its axioms explains itself.
		final DefaultTableauKB aKB = new DefaultTableauKB(options);
		aKB.add(getAxioms());
		return aKB;
	}

	@Override
	public ABox getABox() {
		return mABox;
	}

	@Override
	public RBox getRBox() {
		return mRBox;
	}

	@Override
	public TBox getTBox() {
		return mTBox;
	}

	@Override
	public RuleBox getRuleBox() {
		return mRuleBox;
	}

	@Override
	public Timers getTimers() {
		return mTimers;
	}

	@Override
	public Timer getTimer(final ReasoningTask theTask) {
		return mTimers.getTimer(theTask.name());
	}

	@Override
	public void ensureConsistency() throws InconsistentOntologyException {
		// Unlike isConsistent, this neither times the check nor records CONSISTENCY as performed.
		final String aReason = inconsistency(new Closure());
		if (aReason != null) {
			throw new InconsistentOntologyException(aReason);
		}
	}

	@Override
	public boolean isConsistent() {
		// Started before the try, so the finally block always stops a running timer.
		final Timer aTimer = mTimers.startTimer(ReasoningTask.CONSISTENCY.name());
		try {
			return inconsistency(new Closure()) == null;
		}
		finally {
			aTimer.stop();
			mPerformed.add(ReasoningTask.CONSISTENCY);
		}
	}

	@Override
	public boolean isSatisfiable(final ClassExpression theClass) {
		if (!(theClass instanceof NamedClass)) {
			throw new UnsupportedOperationException("Satisfiability is computed for named classes only: " + theClass);
		}
		final Closure aClosure = new Closure();
		// A class absent from the told hierarchy has no stated superclasses or disjoints, so it is
		// satisfiable unless it is owl:Nothing itself. A known class is satisfiable when its told
		// superclasses, plus owl:Nothing if it sits on the bottom node, hold neither owl:Nothing
		// nor two classes stated disjoint.
		return aClosure.mHierarchy.contains((NamedClass) theClass) ? aClosure.isSatisfiable(aClosure.superClasses((NamedClass) theClass))
		                                                           : !theClass.equals(Classes.NOTHING);
	}

	@Override
	public boolean perform(final ReasoningTask theTask) {
		// CONSISTENCY returns the check's own result, which isConsistent has already recorded.
		// Classification and realization return true once their call finishes; the classifier used
		// here is a new one and its hierarchy is not kept. A task value not listed falls through
		// the switch and is recorded with no work done.
		switch (theTask) {
			case CONSISTENCY:
				return isConsistent();
			case CLASSIFICATION:
				getClassifier().classify();
				break;
			case REALIZATION:
				getRealizer().realize();
				break;
		}
		mPerformed.add(theTask);
		return true;
	}

	@Override
	public boolean isPerformed(final ReasoningTask theTask) {
		return mPerformed.contains(theTask);
	}

	@Override
	public Expressivity getExpressivity() {
		// One construct is added per matching axiom kind, and repeated matches add the same
		// construct again.
		final Expressivity aExpressivity = new Expressivity();
		for (Axiom aAxiom : getAxioms()) {
			if (aAxiom instanceof SubObjectPropertyOf || aAxiom instanceof SubDataPropertyOf) {
				aExpressivity.add(Expressivity.Construct.H);
			}
			if (aAxiom instanceof Transitive) {
				aExpressivity.add(Expressivity.Construct.PLUS);
			}
			if (aAxiom instanceof InverseProperties) {
				aExpressivity.add(Expressivity.Construct.I);
			}
			if (aAxiom instanceof Functional || aAxiom instanceof ObjectInverseFunctional) {
				aExpressivity.add(Expressivity.Construct.F);
			}
			// Since && binds tighter than ||, this reads: a SubDataPropertyOf, or a property axiom
			// whose property is a DataProperty.
			if (aAxiom instanceof SubDataPropertyOf || aAxiom instanceof PropertyAxiom && ((PropertyAxiom) aAxiom).getProperty() instanceof DataProperty) {
				aExpressivity.add(Expressivity.Construct.D);
			}
			if (aAxiom instanceof SubClassOf) {
				final ClassExpression aSuper = ((SubClassOf) aAxiom).getSuper();
				final ClassExpression aSub = ((SubClassOf) aAxiom).getSub();
				// Only the top-level expression of each side is tested. For example, SubClassOf(A,
				// ObjectSome(p, B)) adds E, but a restriction nested inside another expression
				// adds nothing.
				for (ClassExpression aExpr : new ClassExpression[] { aSub, aSuper }) {
					if (aExpr instanceof ObjectNot) {
						aExpressivity.add(Expressivity.Construct.C);
					}
					if (aExpr instanceof ObjectOr) {
						aExpressivity.add(Expressivity.Construct.U);
					}
					if (aExpr instanceof ObjectSome) {
						aExpressivity.add(Expressivity.Construct.E);
					}
					if (aExpr instanceof ObjectOneOf) {
						aExpressivity.add(Expressivity.Construct.O);
					}
					if (aExpr instanceof CardinalityRestriction) {
						aExpressivity.add(Expressivity.Construct.Q);
					}
				}
			}
		}
		return aExpressivity;
	}

	@Override
	public Classifier getClassifier() {
		// A new classifier over this knowledge base each call; nothing is cached between calls.
		return new StructuralClassifier(this);
	}

	@Override
	public Realizer getRealizer() {
		return new Realizer() {
			@Override
			public void realize() {
				final Closure aClosure = new Closure();
				// Individuals with a type entry are realized first, then those merged into another
				// by SameIndividual. Those merged individuals are not keys of mTypes, but realize
				// resolves them to their representative's types.
				for (Individual aInd : aClosure.mTypes.keySet()) {
					aClosure.realize(aInd);
				}
				for (Individual aInd : aClosure.mSame.keySet()) {
					aClosure.realize(aInd);
				}
				mPerformed.add(ReasoningTask.REALIZATION);
			}

			@Override
			public void realize(final Individual theInd) {
				// Builds a whole new Closure for the one individual and, unlike realize(), does
				// not record REALIZATION.
				new Closure().realize(theInd);
			}
		};
	}

	@Override
	public TableauEntailmentChecker getEntailmentChecker() {
		return theAxiom -> {
			// A stated axiom is entailed without building a Closure.
			if (contains(theAxiom)) {
				return true;
			}
			final Closure aClosure = new Closure();
			if (inconsistency(aClosure) != null) {
				// an inconsistent knowledge base entails every axiom
				return true;
			}
			// Only a subclass axiom between two named classes and a type assertion with a named
			// class are decided. Any other axiom that is not stated is reported as not entailed.
			if (theAxiom instanceof SubClassOf && ((SubClassOf) theAxiom).getSub() instanceof NamedClass
			    && ((SubClassOf) theAxiom).getSuper() instanceof NamedClass) {
				final NamedClass aSub = (NamedClass) ((SubClassOf) theAxiom).getSub();
				// For example, with A subclass of B and B subclass of C stated, C is among A's
				// told ancestors, so SubClassOf(A, C) is entailed.
				return aClosure.mHierarchy.contains(aSub) && aClosure.superClasses(aSub).contains(((SubClassOf) theAxiom).getSuper());
			}
			if (theAxiom instanceof TypeAssertion && ((TypeAssertion) theAxiom).getType() instanceof NamedClass) {
				// types resolves same-individual links, so a type asserted for a is entailed for b
				// once SameIndividual(a, b) is stated.
				return aClosure.types(((TypeAssertion) theAxiom).getIndividual()).contains(((TypeAssertion) theAxiom).getType());
			}
			return false;
		};
	}

	/**
	 * A justification found by black-box explanation over knowledge bases of this kind, asking their entailment
	 * checker; empty if the axiom is not entailed.
	 */
	@Override
	public Set<Axiom> explain(final Axiom theAxiom) {
		return new BlackBoxExplanation((Factory) TableauKnowledgeBaseFactory.getInstance()) {
			@Override
			protected boolean isEntailed(final Iterable<? extends Axiom> theAxioms, final Axiom theEntailment) {
				// Each test builds a new knowledge base with this one's options from just the
				// given axioms, so entailment is judged on that subset alone.
				final TableauKB aKB = TableauKnowledgeBaseFactory.getInstance().create(options);
				aKB.add(theAxioms);
				return aKB.getEntailmentChecker().isEntailed(theEntailment);
			}
		}.explain(this, theAxiom);
	}

	/**
	 * @return why the knowledge base is inconsistent, or null if it is consistent
	 */
	private String inconsistency(final Closure theClosure) {
		// The type sets are checked first and the first failing individual is reported. Only after
		// that are the DifferentIndividuals axioms checked.
		for (Map.Entry<Individual, Set<NamedClass>> aEntry : theClosure.mTypes.entrySet()) {
			if (!theClosure.isSatisfiable(aEntry.getValue())) {
				return aEntry.getKey() + " has the types " + aEntry.getValue() + ", which have no common instance";
			}
		}
		for (Axiom aAxiom : getAxioms()) {
			if (aAxiom instanceof DifferentIndividuals) {
				final Set<Individual> aSeen = Sets.newHashSet();
				for (Individual aInd : ((DifferentIndividuals) aAxiom).getArgs()) {
					// Arguments are compared by representative. SameIndividual(a, b) with
					// DifferentIndividuals(a, b, c) fails at b, since same(b) is a. A repeated
					// argument such as DifferentIndividuals(a, a) fails the same way.
					if (!aSeen.add(theClosure.same(aInd))) {
						return aAxiom + " states different individuals that are stated the same";
					}
				}
			}
		}
		return null;
	}

	/**
	 * The told class hierarchy and disjoint classes, and the types of the individuals, computed once from the axioms
	 * as they are.
	 */
	private final class Closure {

		/**
		 * The told hierarchy of a StructuralClassifier. It is separate from getClassHierarchy(),
		 * which realize writes into.
		 */
		private final Hierarchy<NamedClass> mHierarchy;

		/**
		 * Class to its told disjoint classes; a class with no entry gives null.
		 */
		private final Map<NamedClass, Set<NamedClass>> mDisjoints;

		/**
		 * Individual to the individual it was merged into. Representatives are never keys, so
		 * following links from any individual ends at its representative.
		 */
		private final Map<Individual, Individual> mSame = new HashMap<>();

		/**
		 * Keys are representatives only. Each value is the upward-closed set of named types, in
		 * insertion order.
		 */
		private final Map<Individual, Set<NamedClass>> mTypes = new HashMap<>();

		private Closure() {
			final StructuralClassifier aClassifier = new StructuralClassifier(DefaultTableauKB.this);
			mHierarchy = aClassifier.classify();
			mDisjoints = aClassifier.getToldDisjoints();

			// Read once and reused by both passes below and by the domain and range scan.
			final Collection<Axiom> aAxioms = getAxioms();
			// Every SameIndividual axiom is processed before any type is added, so that addType
			// files types under the final representative and no type is left under an individual
			// merged away later.
			for (Axiom aAxiom : aAxioms) {
				if (aAxiom instanceof SameIndividual) {
					Individual aFirst = null;
					for (Individual aInd : ((SameIndividual) aAxiom).getArgs()) {
						if (aFirst == null) {
							// The representative of the first argument becomes the group's
							// representative, and each later argument's representative is linked
							// to it. For example, SameIndividual(a, b) gives b→a; then
							// SameIndividual(c, b) gives a→c, so same(b) is c.
							aFirst = same(aInd);
						}
						else if (!same(aInd).equals(aFirst)) {
							mSame.put(same(aInd), aFirst);
						}
					}
				}
			}
			for (Axiom aAxiom : aAxioms) {
				if (aAxiom instanceof TypeAssertion) {
					addType(((TypeAssertion) aAxiom).getIndividual(), ((TypeAssertion) aAxiom).getType());
				}
				else if (aAxiom instanceof ObjectPropertyAssertion) {
					final ObjectPropertyAssertion aAssertion = (ObjectPropertyAssertion) aAxiom;
					// Both ends get an entry even with no types, so they are still checked by
					// inconsistency and visited by realize.
					mTypes.computeIfAbsent(same(aAssertion.getSubject()), k -> new LinkedHashSet<>());
					mTypes.computeIfAbsent(same(aAssertion.getObject()), k -> new LinkedHashSet<>());
					// Every axiom is scanned once per property assertion, collecting the stated
					// domains and ranges of its property.
					for (Axiom aPropAxiom : aAxioms) {
						if (aPropAxiom instanceof PropertyDomain && aAssertion.getProperty().equals(((PropertyDomain) aPropAxiom).getProperty())) {
							addType(aAssertion.getSubject(), ((PropertyDomain) aPropAxiom).getDomain());
						}
						if (aPropAxiom instanceof PropertyRange && aAssertion.getProperty().equals(((PropertyRange) aPropAxiom).getProperty())
						    && ((PropertyRange) aPropAxiom).getRange() instanceof ClassExpression) {
							addType(aAssertion.getObject(), (ClassExpression) ((PropertyRange) aPropAxiom).getRange());
						}
					}
				}
			}
		}

		private Individual same(final Individual theInd) {
			Individual aInd = theInd;
			// Each link runs from one representative to a different one, so links never form a
			// cycle and this loop ends.
			while (mSame.containsKey(aInd)) {
				aInd = mSame.get(aInd);
			}
			return aInd;
		}

		private void addType(final Individual theInd, final ClassExpression theType) {
			// The entry is created even when the type adds nothing, so an individual typed only by
			// a complex expression is still known.
			final Set<NamedClass> aTypes = mTypes.computeIfAbsent(same(theInd), k -> new LinkedHashSet<>());
			if (theType instanceof NamedClass) {
				// All told superclasses are stored, so the type set is closed upward. Complex
				// expressions add no classes.
				aTypes.addAll(superClasses((NamedClass) theType));
			}
		}

		/**
		 * @return the class and all the classes above it in the told hierarchy
		 */
		private Set<NamedClass> superClasses(final NamedClass theClass) {
			final HierarchyNode<NamedClass> aNode = mHierarchy.get(theClass);
			if (aNode == null) {
				// A class unknown to the told hierarchy has only itself as a superclass.
				return ImmutableSet.of(theClass);
			}
			final Set<NamedClass> aResult = new LinkedHashSet<>();
			for (HierarchyNode<NamedClass> aAncestor : HierarchyUtils.ancestors(aNode)) {
				aResult.addAll(aAncestor.getElements());
			}
			// Classes merged into the bottom node gain owl:Nothing, so isSatisfiable rejects them.
			if (aNode.isBottom()) {
				aResult.add(Classes.NOTHING);
			}
			return aResult;
		}

		/**
		 * @return false if the classes hold owl:Nothing or two classes stated disjoint
		 */
		private boolean isSatisfiable(final Set<NamedClass> theClasses) {
			if (theClasses.contains(Classes.NOTHING)) {
				return false;
			}
			// For example, if mDisjoints maps A to a set holding B, then {A, B, Thing} fails at A.
			// A class's own disjoints are tested against the whole set, including the class
			// itself.
			for (NamedClass aClass : theClasses) {
				final Set<NamedClass> aDisjoints = mDisjoints.get(aClass);
				if (aDisjoints != null && !Collections.disjoint(aDisjoints, theClasses)) {
					return false;
				}
			}
			return true;
		}

		private Set<NamedClass> types(final Individual theInd) {
			// An individual with no entry gets an empty set rather than null.
			return mTypes.getOrDefault(same(theInd), ImmutableSet.of());
		}

		/**
		 * Records the individual in the {@link Realizer#INSTANCES} of the hierarchy nodes of its types.
		 */
		private void realize(final Individual theInd) {
			// Writes into the knowledge base's class hierarchy, not the Closure's told one; a type
			// without a node there is skipped. Because the type set is closed upward, the
			// individual is recorded at ancestor nodes as well.
			final Hierarchy<NamedClass> aHierarchy = getClassHierarchy();
			for (NamedClass aType : types(theInd)) {
				final HierarchyNode<NamedClass> aNode = aHierarchy.get(aType);
				if (aNode != null) {
					Set<Individual> aInstances = aNode.getData(Realizer.INSTANCES);
					// Each node's instance set is created on the first individual recorded for it.
					if (aInstances == null) {
						aInstances = new LinkedHashSet<>();
						aNode.setData(Realizer.INSTANCES, aInstances);
					}
					aInstances.add(theInd);
				}
			}
		}
	}

	/**
	 * A box: a view of the axioms of the knowledge base of one kind, with the explanations given when they were added.
	 */
	private abstract class AxiomBox<A extends Axiom> implements Box<A> {

		/**
		 * Axiom to every explanation it was added with. Adding the same axiom with different
		 * explanations keeps all of them, in insertion order.
		 */
		private final Map<A, Set<Set<Axiom>>> mExplanations = new HashMap<>();

		private final Class<A> mType;

		private final Predicate<Axiom> mKind;

		private AxiomBox(final Class<A> theType, final Predicate<Axiom> theKind) {
			mType = theType;
			mKind = theKind;
		}

		@Override
		public TableauKB getKB() {
			return DefaultTableauKB.this;
		}

		@Override
		public Collection<A> getAxioms() {
			// Builds a new list on each call, so it is a snapshot of the matching axioms at that
			// moment.
			return DefaultTableauKB.this.getAxioms().stream().filter(mKind).map(mType::cast).collect(Collectors.toList());
		}

		@Override
		public boolean add(final A theAxiom) {
			// An axiom added without an explanation is recorded as explaining itself.
			return add(theAxiom, ImmutableSet.of(theAxiom));
		}

		@Override
		public synchronized boolean add(final A theAxiom, final Set<Axiom> theExplanation) {
			// An axiom of the wrong kind throws before anything is recorded or added.
			if (!mKind.test(theAxiom)) {
				throw new IllegalArgumentException(theAxiom + " does not belong in this box");
			}
			// The explanation is recorded before the knowledge base add, whatever that add
			// returns.
			mExplanations.computeIfAbsent(theAxiom, k -> new LinkedHashSet<>()).add(theExplanation);
			return DefaultTableauKB.this.add(theAxiom);
		}

		@Override
		public synchronized boolean remove(final A theAxiom) {
			// Removing an axiom drops all its recorded explanations, even if the removal itself
			// returns false.
			mExplanations.remove(theAxiom);
			return DefaultTableauKB.this.remove(Collections.singleton(theAxiom));
		}

		@Override
		public Set<Axiom> getAxiomExplanation(final A theAxiom) {
			final Set<Set<Axiom>> aExplanations = getAxiomExplanations(theAxiom);
			// The first explanation in insertion order; the result is empty only when the axiom is
			// not contained.
			return aExplanations.isEmpty() ? ImmutableSet.of() : aExplanations.iterator().next();
		}

		@Override
		public synchronized Set<Set<Axiom>> getAxiomExplanations(final A theAxiom) {
			// An axiom that is not contained has no explanation, even if one is still recorded for
			// it until prepare runs.
			if (!contains(theAxiom)) {
				return ImmutableSet.of();
			}
			final Set<Set<Axiom>> aExplanations = mExplanations.get(theAxiom);
			// an axiom added to the knowledge base directly explains itself
			return aExplanations == null ? ImmutableSet.of(ImmutableSet.of(theAxiom)) : Collections.unmodifiableSet(aExplanations);
		}

		@Override
		public synchronized void prepare() {
			// drop the explanations of axioms removed from the knowledge base since
			mExplanations.keySet().removeIf(aAxiom -> !contains(aAxiom));
		}
	}

	private static boolean isRBoxAxiom(final Axiom theAxiom) {
		// Besides property axioms, sub-property and inverse-property axioms belong to the RBox.
		// The TBox predicate excludes assertions, rules and these, so any axiom matching none of
		// them lands in the TBox.
		return theAxiom instanceof PropertyAxiom || theAxiom instanceof SubObjectPropertyOf || theAxiom instanceof SubDataPropertyOf
		       || theAxiom instanceof InverseProperties;
	}

	private final class ABoxImpl extends AxiomBox<Axiom> implements ABox {
		private ABoxImpl() {
			// Typed as Axiom, with the kind enforced only by the predicate, so add accepts any
			// Assertion.
			super(Axiom.class, aAxiom -> aAxiom instanceof Assertion);
		}

		@Override
		public boolean isConsistent() {
			// Runs the whole knowledge base's check, which also records CONSISTENCY.
			return DefaultTableauKB.this.isConsistent();
		}
	}

	private final class TBoxImpl extends AxiomBox<Axiom> implements TBox {
		private TBoxImpl() {
			super(Axiom.class, aAxiom -> !(aAxiom instanceof Assertion) && !(aAxiom instanceof Rule) && !isRBoxAxiom(aAxiom));
		}
	}

	private final class RuleBoxImpl extends AxiomBox<Rule> implements RuleBox {
		private RuleBoxImpl() {
			super(Rule.class, aAxiom -> aAxiom instanceof Rule);
		}
	}

	private final class RBoxImpl extends AxiomBox<Axiom> implements RBox {
		private RBoxImpl() {
			super(Axiom.class, DefaultTableauKB::isRBoxAxiom);
		}

		@Override
		public Role getRole(final Property theProperty) {
			// A new role on each call; roles for the same property are equal, since equality goes
			// by property only.
			return new RoleImpl(theProperty);
		}

		@Override
		public Collection<Role> getRoles() {
			// Roles for the object properties come first, then the data properties; the set drops
			// any duplicates by property.
			final Set<Role> aRoles = new LinkedHashSet<>();
			getObjectProperties().forEach(aProp -> aRoles.add(new RoleImpl(aProp)));
			getDataProperties().forEach(aProp -> aRoles.add(new RoleImpl(aProp)));
			return aRoles;
		}
	}

	/**
	 * A property with what the RBox states about it.
	 */
	private final class RoleImpl implements Role {

		private final Property mProperty;

		private RoleImpl(final Property theProperty) {
			mProperty = theProperty;
		}

		/**
		 * RBox axioms of the given type that are property axioms on this property. A type that is
		 * never a PropertyAxiom always yields an empty set.
		 */
		private <T extends Axiom> Set<T> axioms(final Class<T> theType) {
			return mRBox.getAxioms().stream()
			            .filter(theType::isInstance)
			            .map(theType::cast)
			            .filter(aAxiom -> aAxiom instanceof PropertyAxiom && mProperty.equals(((PropertyAxiom) aAxiom).getProperty()))
			            .collect(Collectors.toCollection(LinkedHashSet::new));
		}

		@Override
		public Property getName() {
			return mProperty;
		}

		@Override
		public boolean isDatatypeRole() {
			return mProperty instanceof DataProperty;
		}

		@Override
		public boolean isFunctional() {
			return !axioms(Functional.class).isEmpty();
		}

		@Override
		public boolean isInverseFunctional() {
			return !axioms(ObjectInverseFunctional.class).isEmpty();
		}

		@Override
		public boolean isTransitive() {
			return !axioms(Transitive.class).isEmpty();
		}

		@Override
		public boolean isSymmetric() {
			return !axioms(Symmetric.class).isEmpty();
		}

		@Override
		public Set<ClassExpression> getDomains() {
			return axioms(PropertyDomain.class).stream().map(PropertyDomain::getDomain).collect(Collectors.toCollection(LinkedHashSet::new));
		}

		@Override
		public Set<Term> getRanges() {
			// Typed as Term because a range may be a data range as well as a class.
			return axioms(PropertyRange.class).stream().map(PropertyRange::getRange).collect(Collectors.toCollection(LinkedHashSet::new));
		}

		@Override
		public Set<Role> getSuperRoles() {
			// Only super properties stated directly are returned. For example, with p under q and
			// q under r, the roles above p are q alone.
			final Set<Role> aSupers = new LinkedHashSet<>();
			for (Axiom aAxiom : mRBox.getAxioms()) {
				if (aAxiom instanceof SubObjectPropertyOf && mProperty.equals(((SubObjectPropertyOf) aAxiom).getSub())) {
					aSupers.add(new RoleImpl(((SubObjectPropertyOf) aAxiom).getSuper()));
				}
				else if (aAxiom instanceof SubDataPropertyOf && mProperty.equals(((SubDataPropertyOf) aAxiom).getSub())) {
					aSupers.add(new RoleImpl(((SubDataPropertyOf) aAxiom).getSuper()));
				}
			}
			return aSupers;
		}

		@Override
		public boolean equals(final Object theObj) {
			// Compares by property only, matching hashCode below, so roles can be used as set
			// elements.
			return theObj instanceof RoleImpl && ((RoleImpl) theObj).mProperty.equals(mProperty);
		}

		@Override
		public int hashCode() {
			return mProperty.hashCode();
		}

		@Override
		public String toString() {
			return "Role(" + mProperty + ")";
		}
	}
}
