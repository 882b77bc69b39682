/*
 * Rewrites each axiom into a small set of normal forms and hands every result to the Clausifier,
 * tagged with the axiom that was passed to normalize. Rewriting builds simpler axioms and sends
 * each back through accept(this), so the recursion goes on until a SubClassOf reaches a base case
 * or the final fallback in transform. Complex subexpressions get names from auxiliary classes
 * handed out by NormalizationUtilities. Property, characteristic, datatype and rule axioms are
 * forwarded unchanged, while declarations, annotations and assertions produce nothing. Term types
 * with no override are only logged.
 */
package com.clarkparsia.blackout;

import static com.clarkparsia.pellet.api.term.TermFactory.and;
import static com.clarkparsia.pellet.api.term.TermFactory.hasKey;
import static com.clarkparsia.pellet.api.term.TermFactory.max;
import static com.clarkparsia.pellet.api.term.TermFactory.some;
import static com.clarkparsia.pellet.api.term.TermFactory.subClassOf;

import com.clarkparsia.pellet.api.term.axiom.AnnotationPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.AnnotationPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.Asymmetric;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.DataFunctional;
import com.clarkparsia.pellet.api.term.axiom.DataInverseFunctional;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.DatatypeDefinition;
import com.clarkparsia.pellet.api.term.axiom.Declaration;
import com.clarkparsia.pellet.api.term.axiom.DifferentIndividuals;
import com.clarkparsia.pellet.api.term.axiom.DisjointClasses;
import com.clarkparsia.pellet.api.term.axiom.DisjointDataProperties;
import com.clarkparsia.pellet.api.term.axiom.DisjointObjectProperties;
import com.clarkparsia.pellet.api.term.axiom.EntityAnnotation;
import com.clarkparsia.pellet.api.term.axiom.EquivalentClasses;
import com.clarkparsia.pellet.api.term.axiom.EquivalentDataProperties;
import com.clarkparsia.pellet.api.term.axiom.EquivalentObjectProperties;
import com.clarkparsia.pellet.api.term.axiom.HasKey;
import com.clarkparsia.pellet.api.term.axiom.InverseProperties;
import com.clarkparsia.pellet.api.term.axiom.Irreflexive;
import com.clarkparsia.pellet.api.term.axiom.NegativeDataPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.NegativeObjectPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.ObjectFunctional;
import com.clarkparsia.pellet.api.term.axiom.ObjectInverseFunctional;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.Reflexive;
import com.clarkparsia.pellet.api.term.axiom.SameIndividual;
import com.clarkparsia.pellet.api.term.axiom.SubAnnotationPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.SubClassOf;
import com.clarkparsia.pellet.api.term.axiom.SubDataPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyChain;
import com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.Symmetric;
import com.clarkparsia.pellet.api.term.axiom.Transitive;
import com.clarkparsia.pellet.api.term.axiom.TypeAssertion;
import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.clarkparsia.pellet.api.term.builtins.Datatypes;
import com.clarkparsia.pellet.api.term.builtins.Types;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.DataSome;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.ObjectAll;
import com.clarkparsia.pellet.api.term.entity.ObjectAnd;
import com.clarkparsia.pellet.api.term.entity.ObjectMax;
import com.clarkparsia.pellet.api.term.entity.ObjectNot;
import com.clarkparsia.pellet.api.term.entity.ObjectOneOf;
import com.clarkparsia.pellet.api.term.entity.ObjectOr;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectSome;
import com.clarkparsia.pellet.api.term.rule.Rule;
import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitorVoid;
import com.google.common.collect.Sets;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NormalizationVisitor extends BaseTermVisitorVoid {

	/**
	 * Written to only by defaultVisit, for terms that no visit override handles.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(NormalizationVisitor.class);
	public static final String AUX_PREDICATE = "http://blackout.clarkparsia.com#AUX";

	/**
	 * Receives every normalized axiom together with mOriginalAxiom.
	 */
	private final Clausifier mClausifier;

	/**
	 * Supplies both the shape tests used by isBaseCase and transform and the auxiliary classes;
	 * one instance per visitor.
	 */
	private final NormalizationUtilities mNormalizationUtilities = new NormalizationUtilities();

	/**
	 * Shared state: set by normalize and read on every output, including outputs from nested
	 * accept calls, so all pieces derived from one input carry the same source axiom. Visiting an
	 * axiom through accept without normalize tags outputs with whatever was stored last, or null.
	 * Concurrent normalize calls on one instance would overwrite it.
	 */
	private Axiom mOriginalAxiom;


	NormalizationVisitor(final Clausifier theClausifier) {
		mClausifier = theClausifier;
	}

	/**
	 * The source axiom must be stored before accept starts, because the recursive visits read it
	 * when they output.
	 */
	public void normalize(final Axiom axiom) {
		mOriginalAxiom = axiom;
		axiom.accept(this);
	}


	/**
	 * Every normalized piece leaves the visitor through this method, paired with the source axiom.
	 */
	private void outputNormalizedAxiom(final Axiom normalizedAxiom) {
		mClausifier.clausify(normalizedAxiom, mOriginalAxiom);
	}


	/**
	 * Such terms reach the Clausifier in no form, so they add no clauses.
	 */
	@Override
	public void defaultVisit(com.clarkparsia.pellet.api.term.Term term) {
		LOGGER.warn("Unsupported axiom: {}", term.toString());
	}

	@Override
	public void visit(final SubClassOf typedAxiom) {
		// Both sides are simplified first, so the base-case test and transform only ever see
		// simplified expressions.
		final ClassExpression subClass = Types.simplify(typedAxiom.getSub());
		final ClassExpression superClass = Types.simplify(typedAxiom.getSuper());

		// isBaseCase can itself send extra axioms through accept before this branch outputs the
		// axiom.
		if (isBaseCase(subClass, superClass)) {
			outputNormalizedAxiom(subClass.subClassOf(superClass));
		}
		else {
			transform(subClass, superClass);
		}
	}

	/**
	 * Returns true when sub ⊑ super already has a normal shape, chosen by the shape of the sub
	 * class first: an atomic conjunction accepts the widest set of super shapes, existentials
	 * accept fewer, and a oneOf accepts only an atomic conjunction. processMaxCardinality is
	 * called only for its side effects, and the return value is still taken from the shape tests
	 * below.
	 */
	private boolean isBaseCase(final ClassExpression subClass, final ClassExpression superClass) {
		if (mNormalizationUtilities.isAtomicConjunction(subClass)) {
			if (mNormalizationUtilities.isMaxCardinality(superClass)) {
				processMaxCardinality(subClass, superClass);
			}
			return mNormalizationUtilities.isAtomicConjunction(superClass) ||
					mNormalizationUtilities.isObjectSomeWithAtomicFiller(superClass) ||
					mNormalizationUtilities.isDataSome(superClass) ||
					mNormalizationUtilities.isObjectOneOf(superClass) ||
					mNormalizationUtilities.isMaxCardinality(superClass);
		}
		else if (mNormalizationUtilities.isObjectSomeWithAtomicFiller(subClass)) {
			if (mNormalizationUtilities.isMaxCardinality(superClass)) {
				processMaxCardinality(subClass, superClass);
			}
			return mNormalizationUtilities.isAtomicConjunction(superClass) ||
					mNormalizationUtilities.isObjectOneOf(superClass) ||
					mNormalizationUtilities.isMaxCardinality(superClass);
		}
		else if (mNormalizationUtilities.isDataSome(subClass)) {
			if (mNormalizationUtilities.isMaxCardinality(superClass)) {
				processMaxCardinality(subClass, superClass);
			}
			return mNormalizationUtilities.isAtomicConjunction(superClass) ||
					mNormalizationUtilities.isObjectOneOf(superClass) ||
					mNormalizationUtilities.isMaxCardinality(superClass);
		}
		else if (mNormalizationUtilities.isObjectOneOf(subClass)) {
			return mNormalizationUtilities.isAtomicConjunction(superClass);
		}
		// Any other sub class shape is left for transform.
		return false;
	}

	/**
	 * Names an unnamed qualification of an ObjectMax with a fresh class A: C ⊑ ≤2 r.(D ⊔ E) also
	 * yields (D ⊔ E) ⊑ A and C ⊑ ≤2 r.A. A super class that is not an ObjectMax, or has a named
	 * qualification, produces nothing here.
	 */
	private void processMaxCardinality(final ClassExpression subClass, final ClassExpression superClass) {
		if (superClass instanceof ObjectMax) {
			final ObjectMax spc = (ObjectMax) superClass;

			if (!spc.getQualification().isNamed()) {
				final NamedClass newAtomicClass = mNormalizationUtilities.getNewAuxiliaryAtomicClass();
				((Axiom) spc.getQualification().subClassOf(newAtomicClass)).accept(this);
				((Axiom) subClass.subClassOf(max(spc.getProperty(), spc.getCardinality(), newAtomicClass))).accept(this);
			}
		}
	}

	/**
	 * The branches are tested in order and only the first match applies, so super-class rewrites
	 * take priority over sub-class ones. Each branch builds smaller axioms and visits them again.
	 */
	private void transform(final ClassExpression subClass, final ClassExpression superClass) {
		if (mNormalizationUtilities.isObjectAllWithAtomicFiller(superClass)) {
			final ObjectAll objectAllValuesFrom = (ObjectAll) superClass;
			final NamedClass filler = (NamedClass) objectAllValuesFrom.getQualification();
			final ObjectProperty property = objectAllValuesFrom.getProperty();
			// C ⊑ ∀r.B is rewritten as ∃r⁻.C ⊑ B, which moves the universal onto the left side as
			// an existential.
			final ObjectSome newObjectSomeValuesFrom = some(property.inverse(), subClass);  // inverse property
			((Axiom) newObjectSomeValuesFrom.subClassOf(filler)).accept(this);
		}
		else if (mNormalizationUtilities.isObjectAllWithComplexFiller(superClass)) {
			final ObjectAll objectAllValuesFrom = (ObjectAll) superClass;
			final ClassExpression filler = objectAllValuesFrom.getQualification();
			final ObjectProperty property = objectAllValuesFrom.getProperty();
			// C ⊑ ∀r.F with complex F becomes ∃r⁻.C ⊑ A and A ⊑ F, so the existential's filler
			// stays atomic.
			final NamedClass newAtomicClass = mNormalizationUtilities.getNewAuxiliaryAtomicClass();
			final ObjectSome newObjectSomeValuesFrom = some(property.inverse(), subClass);  // inverse property
			((Axiom) newObjectSomeValuesFrom.subClassOf(newAtomicClass)).accept(this);
			((Axiom) newAtomicClass.subClassOf((filler))).accept(this);
		}
		else if (mNormalizationUtilities.isObjectSomeWithComplexFiller(superClass)) {
			final ObjectSome objectSomeValuesFrom = (ObjectSome) superClass;
			final ClassExpression filler = objectSomeValuesFrom.getQualification();
			final ObjectProperty property = objectSomeValuesFrom.getProperty();
			// C ⊑ ∃r.F becomes C ⊑ ∃r.A and A ⊑ F; A stands in for F where F is needed.
			final ClassExpression newAtomicClass = mNormalizationUtilities.getNewAuxiliaryAtomicClass();
			final ObjectSome newObjectSomeValuesFrom = some(property, newAtomicClass);
			((Axiom) subClass.subClassOf(newObjectSomeValuesFrom)).accept(this);
			((Axiom) (newAtomicClass.subClassOf(filler))).accept(this);
		}
		else if (mNormalizationUtilities.isObjectSomeWithComplexFiller(subClass)) {
			final ObjectSome objectSomeValuesFrom = (ObjectSome) subClass;
			final ClassExpression filler = objectSomeValuesFrom.getQualification();
			final ObjectProperty property = objectSomeValuesFrom.getProperty();
			// ∃r.F ⊑ D becomes ∃r.A ⊑ D and F ⊑ A; the auxiliary axiom runs from F to A because
			// the filler is on the left side.
			final ClassExpression newAtomicClass = mNormalizationUtilities.getNewAuxiliaryAtomicClass();
			final ObjectSome newObjectSomeValuesFrom = some(property, newAtomicClass);
			((Axiom) newObjectSomeValuesFrom.subClassOf(superClass)).accept(this);
			((Axiom) filler.subClassOf(newAtomicClass)).accept(this);
		}
		else if (superClass instanceof ObjectAnd) {
			// C ⊑ D1 ⊓ D2 is split into C ⊑ D1 and C ⊑ D2.
			final ObjectAnd objectIntersection = (ObjectAnd) superClass;
			for (final ClassExpression object : objectIntersection.getArgs()) {
				((Axiom) subClass.subClassOf(object)).accept(this);
			}

		}
		else if (subClass instanceof ObjectAnd && !mNormalizationUtilities.isAtomicConjunction(subClass)) {
			// Each unnamed conjunct is replaced by a fresh class: (B ⊓ ∃r.D) ⊑ E yields ∃r.D ⊑ A
			// and (B ⊓ A) ⊑ E. The linked set keeps the conjunct order and drops duplicate
			// conjuncts.
			final ObjectAnd objectIntersection = (ObjectAnd) subClass;
			final Set<ClassExpression> atomicConjuncts = Sets.newLinkedHashSet();
			for (ClassExpression object : objectIntersection.getArgs()) {
				if (object.isNamed()) {
					atomicConjuncts.add(object);
				}
				else {
					ClassExpression newAtomicClass = mNormalizationUtilities.getNewAuxiliaryAtomicClass();
					atomicConjuncts.add(newAtomicClass);
					((Axiom) object.subClassOf(newAtomicClass)).accept(this);
				}
			}
			final ClassExpression newObjectIntersectionOf = and(atomicConjuncts);
			((Axiom) newObjectIntersectionOf.subClassOf(superClass)).accept(this);
		}
		else if (subClass instanceof ObjectOr) {
			// (D1 ⊔ D2) ⊑ C is split into D1 ⊑ C and D2 ⊑ C.
			final ObjectOr objectUnion = (ObjectOr) subClass;

			for (final ClassExpression object : objectUnion.getArgs()) {
				((Axiom) object.subClassOf(superClass)).accept(this);
			}

		}
		else if (superClass instanceof ObjectNot) {
			// C ⊑ ¬D becomes C ⊓ D ⊑ ⊥.
			final ObjectNot objectNegation = (ObjectNot) superClass;

			final ClassExpression negatedClass = objectNegation.getArg();
			final ClassExpression newObjectAnd = and(subClass, negatedClass);
			((Axiom) newObjectAnd.subClassOf(Classes.NOTHING)).accept(this);
		}
		else if (subClass instanceof ObjectOneOf && !(superClass instanceof NamedClass)) {

			// A oneOf with a super class that is not named goes through a fresh class: {a} ⊑ X
			// yields {a} ⊑ A and A ⊑ X.
			final ClassExpression newAtomicClass = mNormalizationUtilities.getNewAuxiliaryAtomicClass();
			((Axiom) subClass.subClassOf(newAtomicClass)).accept(this);
			((Axiom) newAtomicClass.subClassOf(superClass)).accept(this);

		}
		else {
			// Any pair that no branch matched is output as a new SubClassOf built from the
			// simplified sides.
			outputNormalizedAxiom(subClassOf(subClass, superClass));
		}
	}

	@Override
	public void visit(final SubDataPropertyOf typedAxiom) {
		// Property inclusions and chains are output unchanged.
		outputNormalizedAxiom(typedAxiom);
	}

	@Override
	public void visit(final SubObjectPropertyOf typedAxiom) {
		outputNormalizedAxiom(typedAxiom);
	}

	@Override
	public void visit(final SubObjectPropertyChain axiom) {
		outputNormalizedAxiom(axiom);
	}

	@Override
	public void visit(final DataPropertyDomain typedAxiom) {
		final DataProperty property = typedAxiom.getProperty();
		final ClassExpression domain = typedAxiom.getDomain();
		// A data domain D becomes ∃p.⊤ ⊑ D, so it then follows the SubClassOf rules.
		final DataSome newDataSomeValuesFrom = some(property, Datatypes.TOP);
		((Axiom) newDataSomeValuesFrom.subClassOf(domain)).accept(this);
	}

	@Override
	public void visit(final ObjectPropertyDomain typedAxiom) {
		final ObjectProperty property = typedAxiom.getProperty();
		final ClassExpression domain = typedAxiom.getDomain();
		// Same rewrite for object properties: ∃p.⊤ ⊑ D.
		final ObjectSome newObjectSomeValuesFrom = some(property, Classes.THING);
		((Axiom) newObjectSomeValuesFrom.subClassOf(domain)).accept(this);
	}

	@Override
	public void visit(final ObjectPropertyRange typedAxiom) {
		final ObjectProperty property = typedAxiom.getProperty();
		final ClassExpression range = typedAxiom.getRange();
		// A range R becomes ∃p⁻.⊤ ⊑ R: whatever some individual reaches through p belongs to R.
		final ObjectSome newObjectSomeValuesFrom = some(property.inverse(), Classes.THING);
		((Axiom) newObjectSomeValuesFrom.subClassOf(range)).accept(this);
	}

	@Override
	public void visit(final DataPropertyRange typedAxiom) {
		// Data ranges are output unchanged rather than rewritten.
		outputNormalizedAxiom(typedAxiom);
	}

	@Override
	public void visit(final EquivalentClasses typedAxiom) {
		// Equivalence is expressed as a cycle of inclusions in argument order: {A, B, C} gives A ⊑
		// B, B ⊑ C, C ⊑ A, and {A, B} gives A ⊑ B, B ⊑ A. One argument gives A ⊑ A, and none gives
		// nothing.
		final ClassExpression[] args = typedAxiom.getArgs().toArray(new ClassExpression[0]);

		for (int i = 0; i < args.length; i++) {
			if (i < args.length - 1) {
				((Axiom) args[i].subClassOf(args[i + 1])).accept(this);
			}
			else {
				((Axiom) args[i].subClassOf(args[0])).accept(this);
			}
		}
	}

	@Override
	public void visit(final EquivalentObjectProperties typedAxiom) {
		// Same cycle of inclusions, using property inclusions in place of class inclusions.
		final ObjectProperty[] args = new ObjectProperty[typedAxiom.getArgs().size()];
		typedAxiom.getArgs().toArray(args);

		for (int i = 0; i < args.length; i++) {
			if (i < args.length - 1) {
				((Axiom) args[i].subPropertyOf(args[i + 1])).accept(this);
			}
			else {
				((Axiom) args[i].subPropertyOf(args[0])).accept(this);
			}
		}
	}

	@Override
	public void visit(final EquivalentDataProperties typedAxiom) {
		// Same cycle for data properties.
		final DataProperty[] args = new DataProperty[typedAxiom.getArgs().size()];
		typedAxiom.getArgs().toArray(args);

		for (int i = 0; i < args.length; i++) {
			if (i < args.length - 1) {
				((Axiom) args[i].subPropertyOf(args[i + 1])).accept(this);
			}
			else {
				((Axiom) args[i].subPropertyOf(args[0])).accept(this);
			}
		}
	}

	@Override
	public void visit(final DisjointClasses typedAxiom) {
		final ClassExpression[] args = new ClassExpression[typedAxiom.getArgs().size()];
		typedAxiom.getArgs().toArray(args);

		// Every unordered pair becomes Ci ⊓ Cj ⊑ ⊥, so n arguments yield n(n-1)/2 axioms; three
		// classes give three.
		for (int i = 0; i < args.length - 1; i++) {
			for (int j = i + 1; j < args.length; j++) {
				ClassExpression newObjectIntersectionOf = and(args[i], args[j]);
				((Axiom) newObjectIntersectionOf.subClassOf(Classes.NOTHING)).accept(this);
			}
		}
	}

	/**
	 * p inverse of q is expressed as p ⊑ q⁻ and q ⊑ p⁻.
	 */
	@Override
	public void visit(final InverseProperties typedAxiom) {
		((Axiom) typedAxiom.getProperty().subPropertyOf(typedAxiom.getInverseProperty().inverse())).accept(this);
		((Axiom) typedAxiom.getInverseProperty().subPropertyOf(typedAxiom.getProperty().inverse())).accept(this);
	}

	@Override
	public void visit(final HasKey axiom) {
		// HasKey (CE = ({ ope_1 } ... { ope_m } { dp_1 } ... { dp_n})). The ope_i and dp_j denote object and
		// data property expressions respectively.
		if (axiom.getKeyClass() instanceof NamedClass) {
			// A named key class needs no rewriting.
			outputNormalizedAxiom(axiom);
		}
		else {
			// An unnamed key class CE becomes a fresh class A with CE ⊑ A, and the key is then
			// stated on A with the same object and data properties.
			final NamedClass ce = mNormalizationUtilities.getNewAuxiliaryAtomicClass();
			((Axiom) axiom.getKeyClass().subClassOf(ce)).accept(this);
			outputNormalizedAxiom(hasKey(ce, axiom.getObjectProperties(), axiom.getDataProperties()));
		}
	}

	@Override
	public void visit(final DisjointDataProperties axiom) {
		// This axiom and the property characteristic, negative assertion and different-individuals
		// axioms after it are output unchanged.
		outputNormalizedAxiom(axiom);
	}

	@Override
	public void visit(final DisjointObjectProperties axiom) {
		outputNormalizedAxiom(axiom);
	}

	@Override
	public void visit(final Symmetric axiom) {
		outputNormalizedAxiom(axiom);
	}

	@Override
	public void visit(final Asymmetric axiom) {
		outputNormalizedAxiom(axiom);
	}

	@Override
	public void visit(final Reflexive axiom) {
		outputNormalizedAxiom(axiom);
	}

	@Override
	public void visit(final Irreflexive axiom) {
		outputNormalizedAxiom(axiom);
	}

	@Override
	public void visit(final DifferentIndividuals axiom) {
		outputNormalizedAxiom(axiom);
	}

	@Override
	public void visit(final ObjectFunctional axiom) {
		outputNormalizedAxiom(axiom);
	}

	@Override
	public void visit(final DataFunctional axiom) {
		outputNormalizedAxiom(axiom);
	}

	@Override
	public void visit(final DataInverseFunctional axiom) {
		outputNormalizedAxiom(axiom);
	}

	@Override
	public void visit(final ObjectInverseFunctional axiom) {
		outputNormalizedAxiom(axiom);
	}

	@Override
	public void visit(final NegativeObjectPropertyAssertion axiom) {
		outputNormalizedAxiom(axiom);
	}

	@Override
	public void visit(final NegativeDataPropertyAssertion axiom) {
		outputNormalizedAxiom(axiom);
	}

	@Override
	public void visit(final Transitive axiom) {
		outputNormalizedAxiom(axiom);
	}
	@Override
	public void visit(final Declaration declaration) {
		// Ignore declarations
	}

	@Override
	public void visit(final DatatypeDefinition axiom) {
		// Datatype definitions and annotation property axioms are output unchanged.
		outputNormalizedAxiom(axiom);
	}

	@Override
	public void visit(final AnnotationPropertyDomain axiom) {
		outputNormalizedAxiom(axiom);
	}

	@Override
	public void visit(final AnnotationPropertyRange axiom) {
		outputNormalizedAxiom(axiom);
	}

	@Override
	public void visit(SubAnnotationPropertyOf axiom) {
		outputNormalizedAxiom(axiom);
	}

	@Override
	public void visit(final EntityAnnotation axiom) {
		// Annotations are ignored
	}

	@Override
	public void visit(final ObjectPropertyAssertion axiom) {
		// Assertions are not normalized
	}

	@Override
	public void visit(final DataPropertyAssertion axiom) {
		// Assertions are not normalized
	}

	@Override
	public void visit(final TypeAssertion axiom) {
		// Assertions are not normalized
	}

	@Override
	public void visit(final SameIndividual axiom) {
		// Assertions are not normalized
	}

	@Override
	public void visit(final Rule axiom) {
		// Rules are output unchanged.
		outputNormalizedAxiom(axiom);
	}

}
