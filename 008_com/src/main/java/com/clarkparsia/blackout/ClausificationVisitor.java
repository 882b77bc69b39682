/*
 * Translates ontology axioms and rules into clauses, each a head atom with a body of atoms, and
 * passes them one by one to a ClauseHandler. clausify records which axiom the clauses are
 * annotated with, then dispatches to the visit overload for the axiom's runtime type. Every visit
 * method reads mOriginalAxiom, so each relies on clausify having set it first. Each clause is
 * built with the shared ClauseBuilder over the fixed variables x, y and z. Subclass axioms go
 * through getTerms, which turns a class expression into head or body atoms; it invents fresh
 * function terms for head existentials and emits extra clauses for max-cardinality restrictions. A
 * conjunction declared a subclass of Nothing also yields inequality clauses by splitting its
 * conjuncts into a part and its complement.
 */
package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.term.axiom.Asymmetric;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.DataFunctional;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.DifferentIndividuals;
import com.clarkparsia.pellet.api.term.axiom.DisjointDataProperties;
import com.clarkparsia.pellet.api.term.axiom.DisjointObjectProperties;
import com.clarkparsia.pellet.api.term.axiom.HasKey;
import com.clarkparsia.pellet.api.term.axiom.InverseProperties;
import com.clarkparsia.pellet.api.term.axiom.Irreflexive;
import com.clarkparsia.pellet.api.term.axiom.NegativeDataPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.NegativeObjectPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.ObjectFunctional;
import com.clarkparsia.pellet.api.term.axiom.ObjectInverseFunctional;
import com.clarkparsia.pellet.api.term.axiom.Reflexive;
import com.clarkparsia.pellet.api.term.axiom.SubAnnotationPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.SubClassOf;
import com.clarkparsia.pellet.api.term.axiom.SubDataPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyChain;
import com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.Symmetric;
import com.clarkparsia.pellet.api.term.axiom.Transitive;
import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.clarkparsia.pellet.api.term.builtins.Datatypes;
import com.clarkparsia.pellet.api.term.builtins.FunctionAtomRewriter;
import com.clarkparsia.pellet.api.term.builtins.Types;
import com.clarkparsia.pellet.api.term.entity.AnnotationProperty;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataHasValue;
import com.clarkparsia.pellet.api.term.entity.DataMax;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.DataSome;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectAnd;
import com.clarkparsia.pellet.api.term.entity.ObjectHasValue;
import com.clarkparsia.pellet.api.term.entity.ObjectMax;
import com.clarkparsia.pellet.api.term.entity.ObjectOneOf;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectSelf;
import com.clarkparsia.pellet.api.term.entity.ObjectSome;
import com.clarkparsia.pellet.api.term.rule.Rule;
import com.clarkparsia.pellet.api.term.rule.RuleAtom;
import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitorVoid;
import com.clarkparsia.pellet.datatypes.DatatypeReasoner;
import com.clarkparsia.pellet.rules.VariableUtils;
import com.google.common.base.Supplier;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * <p>Transforms ontology axioms into clause form.</p>
 */
final class ClausificationVisitor extends BaseTermVisitorVoid implements Clausifier {

	/**
	 * Reports axioms and rules that are skipped instead of clausified.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ClausificationVisitor.class);

	/**
	 * Receives every clause produced here; outputClause is the only place it is called.
	 */
	private final ClauseHandler mHandler;

	/**
	 * Variable index 0, the subject in most clauses; y and z are indices 1 and 2. The
	 * property-chain clause numbers its variables from 0 like x, and HasKey numbers its shared
	 * value variables from 2 to keep them apart from x and y.
	 */
	private Variable x = TermFactory.variable(0);

	private Variable y = TermFactory.variable(1);

	private Variable z = TermFactory.variable(2);

	/**
	 * Supplies the suffix of each fresh function symbol name. One value is taken per head
	 * existential, so names stay distinct only if the supplier keeps returning distinct strings.
	 */
	private Supplier<String> mAuxiliaryFunctionalTerms;

	/**
	 * The axiom the output clauses are annotated with.
	 */
	private Axiom mOriginalAxiom;

	/**
	 * Built from the datatype reasoner and passed to the term factory whenever a datatype is
	 * turned into datatype or negative datatype atoms.
	 */
	private final FunctionAtomRewriter mFunctionAtomRewriter;

	/**
	 * One builder shared by every clause. Each use starts with reset() so atoms from the previous
	 * clause are not carried over, and ends with buildClause before the next reset. getTerms emits
	 * its side clauses with it too, which works only because visit(SubClassOf) finishes calling
	 * getTerms before it starts its own builder chain.
	 */
	private ClauseBuilder mClauseBuilder = ClauseBuilder.newClause();

	/**
	 * The reasoner is used only to build the function-atom rewriter; the supplier is kept for
	 * naming fresh function symbols.
	 */
	ClausificationVisitor(ClauseHandler theHandler, DatatypeReasoner theReasoner, Supplier<String> theSupplier) {
		mHandler = theHandler;
		mFunctionAtomRewriter = new FunctionAtomRewriter(theReasoner);
		mAuxiliaryFunctionalTerms = theSupplier;
	}

	/**
	 * In some cases, axiom's output clauses are explicitly annotated with a different axiom than <code>theAxiom</code> itself. In these cases, the new annotation should be provided through <code>theOriginalAxiom</code>
	 */
	@Override
	public void clausify(final Axiom theAxiom, Axiom theOriginalAxiom) {
		// Set before dispatch because every visit method annotates its clauses with this field.
		mOriginalAxiom = (theOriginalAxiom != null) ? theOriginalAxiom : theAxiom;
		theAxiom.accept(this);
	}

	private void outputClause(final Clause clause) {
		mHandler.handleClause(clause);
	}

	/**
	 * Takes one value from the supplier per call; a supplier value of "3" gives the name "_f_3".
	 */
	protected String getNewAuxiliaryFunctionalTermName() {
		return "_f_" + mAuxiliaryFunctionalTerms.get();
	}

	public void visit(final SubClassOf axiom) {
		// A nominal subclass becomes ground facts and nothing else is emitted for it.
		if (axiom.getSub() instanceof ObjectOneOf) {
			addABoxAssertions(axiom);
			return;
		}

		// Inequality clauses are added here, and the axiom still falls through to the ordinary
		// clause below.
		if (axiom.getSuper().equals(Classes.NOTHING) && (axiom.getSub() instanceof ObjectAnd)) {
			addDifferentFromClauses(axiom);
		}

		// The head is computed before the body; both speak of x, and head existentials get fresh
		// function terms of x. Either call may also emit side clauses for max restrictions.
		Set<Term> head = getTerms(axiom.getSuper(), false);
		Set<Term> body = getTerms(axiom.getSub(), true);

		// One clause per head atom, each with the whole body: A ⊑ B ⊓ C gives B(x) ← A(x) and C(x)
		// ← A(x), and A ⊑ Nothing gives the constraint Nothing(x) ← A(x). A Thing superclass
		// yields an empty head and no clause; a body containing Nothing(x) is dropped, as Nothing
		// never holds.
		if (!head.isEmpty() && !body.contains(OrtizTermFactory.classAssertion(Classes.NOTHING, x))) {
			for (Term t : head) {
				outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(t).body(body).buildClause());
			}
		}
	}

	public void visit(final SubDataPropertyOf axiom) {
		DataProperty S = axiom.getSub();
		DataProperty R = axiom.getSuper();
		// S(x,y) derives R(x,y); the object and annotation property versions below use the same
		// shape.
		outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.propertyAssertion(R, x, y)).body(OrtizTermFactory.propertyAssertion(S, x, y)).buildClause());
	}

	public void visit(final SubObjectPropertyOf axiom) {
		ObjectProperty S = axiom.getSub();
		ObjectProperty R = axiom.getSuper();
		outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.propertyAssertion(R, x, y)).body(OrtizTermFactory.propertyAssertion(S, x, y)).buildClause());
	}

	public void visit(SubAnnotationPropertyOf axiom) {
		AnnotationProperty S = axiom.getSub();
		AnnotationProperty R = axiom.getSuper();
		outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.propertyAssertion(R, x, y)).body(OrtizTermFactory.propertyAssertion(S, x, y)).buildClause());
	}

	public void visit(final DisjointDataProperties axiom) {
		DataProperty args[] = new DataProperty[axiom.getArgs().size()];
		axiom.getArgs().toArray(args);

		// Each unordered pair is visited once because j starts at i+1, so n properties give
		// n(n-1)/2 clauses (three give three) and fewer than two give none. Each clause derives
		// Nothing(x) when x has the same value y under both properties.
		for (int i = 0; i < args.length - 1; i++) {
			for (int j = i + 1; j < args.length; j++) {
				outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.classAssertion(Classes.NOTHING, x)).body(OrtizTermFactory.propertyAssertion(args[i], x, y), OrtizTermFactory.propertyAssertion(args[j], x, y)).buildClause());
			}
		}
	}

	public void visit(final DisjointObjectProperties axiom) {
		ObjectProperty args[] = new ObjectProperty[axiom.getArgs().size()];
		axiom.getArgs().toArray(args);

		// Same pairing as for data properties: a pair sharing an edge x to y derives Nothing(x).
		for (int i = 0; i < args.length - 1; i++) {
			for (int j = i + 1; j < args.length; j++) {
				outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.classAssertion(Classes.NOTHING, x)).body( OrtizTermFactory.propertyAssertion(args[i], x, y), OrtizTermFactory.propertyAssertion(args[j], x, y)).buildClause());
			}
		}
	}

	public void visit(final DifferentIndividuals axiom) {
		Individual args[] = new Individual[axiom.getArgs().size()];
		axiom.getArgs().toArray(args);

		// Each pair a, b becomes the constraint that a = b derives Nothing(a), one clause per
		// unordered pair.
		for (int i = 0; i < args.length - 1; i++) {
			for (int j = i + 1; j < args.length; j++) {
				outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.classAssertion(Classes.NOTHING, OrtizTermFactory.constant(args[i]))).body(OrtizTermFactory.equalityAssertion(OrtizTermFactory.constant(args[i]), OrtizTermFactory.constant(args[j]))).buildClause());
			}
		}
	}

	public void visit(final DataPropertyRange axiom) {
		DataProperty property = axiom.getProperty();
		Datatype dataType = axiom.getRange();

		List<Term> bodyTerms = Lists.newArrayList();
		bodyTerms.add(OrtizTermFactory.propertyAssertion(property, x, y));
		// The factory returns a collection of atoms stating that y lies outside the range, all
		// added to the body, so R(x,y) with an out-of-range y derives Nothing(x).
		bodyTerms.addAll(OrtizTermFactory.negativeDatatypeAssertion(mFunctionAtomRewriter, dataType, y));

		outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.classAssertion(Classes.NOTHING, x)).body(bodyTerms).buildClause());
	}

	public void visit(final Symmetric axiom) {
		ObjectProperty R = axiom.getProperty();
		// x and y are both universal, so this one clause covers both directions.
		outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.propertyAssertion(R, x, y)).body(OrtizTermFactory.propertyAssertion(R, y, x)).buildClause());
	}

	public void visit(final Asymmetric axiom) {
		ObjectProperty R = axiom.getProperty();
		// An R edge in both directions between x and y derives Nothing(x).
		outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.classAssertion(Classes.NOTHING, x)).body(OrtizTermFactory.propertyAssertion(R, x, y), OrtizTermFactory.propertyAssertion(R, y, x)).buildClause());
	}

	public void visit(final Reflexive axiom) {
		ObjectProperty R = axiom.getProperty();
		// Thing(x) in the body binds x, so R(x,x) is derived for every individual.
		outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.propertyAssertion(R, x, x)).body(OrtizTermFactory.classAssertion(Classes.THING, x)).buildClause());
	}

	public void visit(final Irreflexive axiom) {
		ObjectProperty R = axiom.getProperty();
		// A self-loop under R derives Nothing(x).
		outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.classAssertion(Classes.NOTHING, x)).body(OrtizTermFactory.propertyAssertion(R, x, x)).buildClause());
	}

	public void visit(final ObjectFunctional axiom) {
		ObjectProperty R = axiom.getProperty();
		// Two R-successors of the same x are equated.
		outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.equalityAssertion(y, z)).body( OrtizTermFactory.propertyAssertion(R, x, y), OrtizTermFactory.propertyAssertion(R, x, z)).buildClause());
	}

	public void visit(final DataFunctional axiom) {
		DataProperty R = axiom.getProperty();
		// Data values are not merged; two values that the factory's literal-inequality atom says
		// differ derive Nothing(x) instead.
		outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.classAssertion(Classes.NOTHING, x)).body(OrtizTermFactory.propertyAssertion(R, x, y), OrtizTermFactory.propertyAssertion(R, x, z), OrtizTermFactory.inequalityLiterals(y, z)).buildClause());
	}

	public void visit(final ObjectInverseFunctional axiom) {
		ObjectProperty R = axiom.getProperty();
		// Two subjects sharing an R-successor y are equated.
		outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.equalityAssertion(x, z)).body(OrtizTermFactory.propertyAssertion(R, x, y), OrtizTermFactory.propertyAssertion(R, z, y)).buildClause());
	}

	public void visit(final NegativeObjectPropertyAssertion axiom) {
		ObjectProperty R = axiom.getProperty();

		Term a = OrtizTermFactory.constant(axiom.getSubject());
		Term b = OrtizTermFactory.constant((axiom.getObject()));
		// Ground constraint: if R(a,b) is ever derived, Nothing(a) follows.
		outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.classAssertion(Classes.NOTHING, a)).body(OrtizTermFactory.propertyAssertion(R, a, b)).buildClause());
	}

	public void visit(NegativeDataPropertyAssertion axiom) {
		DataProperty R = axiom.getProperty();

		Term a = OrtizTermFactory.constant(axiom.getSubject());
		Term b = OrtizTermFactory.constant((axiom.getObject()));
		// Same ground constraint as the object case, with b built from the literal.
		outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.classAssertion(Classes.NOTHING, a)).body(OrtizTermFactory.propertyAssertion(R, a, b)).buildClause());
	}

	public void visit(final InverseProperties axiom) {
		ObjectProperty R = axiom.getProperty();
		ObjectProperty S = axiom.getInverseProperty();
		// The clause emitted here is R(x,y) deriving S(y,x).
		outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.propertyAssertion(S, y, x)).body(OrtizTermFactory.propertyAssertion(R, x, y)).buildClause());
	}

	public void visit(Transitive axiom) {
		ObjectProperty R = axiom.getProperty();
		// Two chained R edges x to y and y to z derive R(x,z).
		outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.propertyAssertion(R, x, z)).body(OrtizTermFactory.propertyAssertion(R, x, y), OrtizTermFactory.propertyAssertion(R, y, z)).buildClause());
	}

	public void visit(SubObjectPropertyChain axiom) {
		List<Term> body = new ArrayList<Term>();
		int i = 0;
		for (ObjectProperty op : axiom.getSub()) {
			// The k-th property in the chain links variable k to variable k+1, so after the loop i
			// equals the chain length. R∘T ⊑ S gives S(v0,v2) ← R(v0,v1), T(v1,v2).
			body.add(OrtizTermFactory.propertyAssertion(op, TermFactory.variable(i), TermFactory.variable(i + 1)));
			i++;
		}
		outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.propertyAssertion(axiom.getSuper(), TermFactory.variable(0), TermFactory.variable(i))).body(body).buildClause());
	}

	public void visit(HasKey axiom) {
		Set<Term> body = Sets.newLinkedHashSet();
		// The key class must be Thing or a named class, since anything else fails the cast. With
		// Thing no class atoms are added.
		if (!axiom.getKeyClass().equals(Classes.THING)) {
			body.add(OrtizTermFactory.classAssertion((NamedClass) axiom.getKeyClass(), x));
			body.add(OrtizTermFactory.classAssertion((NamedClass) axiom.getKeyClass(), y));
		}
		// One shared value variable per key property, numbered from 2: object keys first, then
		// data keys. Key class C with object key p and data key d gives x = y ← C(x), C(y),
		// p(x,v2), p(y,v2), d(x,v3), d(y,v3).
		int i = 2;
		for (ObjectProperty op : axiom.getObjectProperties()) {
			body.add(OrtizTermFactory.propertyAssertion(op, x, TermFactory.variable(i)));
			body.add(OrtizTermFactory.propertyAssertion(op, y, TermFactory.variable(i)));
			i++;
		}
		for (DataProperty dp : axiom.getDataProperties()) {
			body.add(OrtizTermFactory.propertyAssertion(dp, x, TermFactory.variable(i)));
			body.add(OrtizTermFactory.propertyAssertion(dp, y, TermFactory.variable(i)));
			i++;
		}

		outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.equalityAssertion(x, y)).body(body).buildClause());
	}

	/**
	 * Turns a class expression into atoms about x, read as a body when isBody is true and as a
	 * head otherwise. Body existentials bind y; head existentials get a fresh function term of x.
	 * Expression types not listed below, and nominals in a body, yield an empty set. Max
	 * restrictions also emit side clauses as they are visited.
	 */
	private Set<Term> getTerms(ClassExpression classExpression, boolean isBody) {
		Set<Term> terms = Sets.newLinkedHashSet();

		// Thing is kept in a body, where it still binds x, but dropped from a head, where Thing(x)
		// would add nothing.
		if (classExpression instanceof NamedClass) {
			if (isBody) {
				terms.add(OrtizTermFactory.classAssertion((NamedClass) classExpression, x));
			}
			else if (!classExpression.equals(Classes.THING)) {
				terms.add(OrtizTermFactory.classAssertion((NamedClass) classExpression, x));
			}
		}
		else if (classExpression instanceof ObjectAnd) {
			ObjectAnd objectAnd = (ObjectAnd) classExpression;
			// Conjunctions flatten recursively; the linked set keeps first-seen order and drops
			// repeated atoms.
			for (ClassExpression object : objectAnd.getArgs()) {
				terms.addAll(getTerms(object, isBody));
			}
		}
		else if (classExpression instanceof ObjectSome) {
			ObjectSome objectSome = (ObjectSome) classExpression;
			// The qualification is cast, so it must be a named class.
			NamedClass filler = (NamedClass) objectSome.getQualification();
			ObjectProperty property = objectSome.getProperty();
			if (isBody) {
				terms.add(OrtizTermFactory.propertyAssertion(property, x, y));
				if (!filler.equals(Classes.THING)) {
					terms.add(OrtizTermFactory.classAssertion(filler, y));
				}
			}
			else {
				// Each head existential gets a new function symbol, so A ⊑ ∃R.B yields
				// R(x,_f_k(x)) and B(_f_k(x)) as separate head atoms sharing that term.
				Term ft = TermFactory.functionalTerm(getNewAuxiliaryFunctionalTermName(), Lists.newArrayList(x));
				terms.add(OrtizTermFactory.propertyAssertion(property, x, ft));
				if (!filler.equals(Classes.THING)) {
					terms.add(OrtizTermFactory.classAssertion(filler, ft));
				}
			}
		}
		else if (classExpression instanceof ObjectHasValue) {
			ObjectHasValue objectHasValue = (ObjectHasValue) classExpression;
			Individual filler = objectHasValue.getValue();
			ObjectProperty property = objectHasValue.getProperty();
			// The individual is used as a constant in place of a variable.
			terms.add(OrtizTermFactory.propertyAssertion(property, x, OrtizTermFactory.constant(filler)));
		}
		else if (classExpression instanceof ObjectSelf) {
			ObjectSelf objectSelf = (ObjectSelf) classExpression;
			ObjectProperty property = objectSelf.getProperty();
			terms.add(OrtizTermFactory.propertyAssertion(property, x, x));
		}
		else if (classExpression instanceof DataSome) {
			DataSome dataSome = (DataSome) classExpression;
			Datatype filler = dataSome.getQualification();
			NamedProperty property = (NamedProperty) dataSome.getProperty();
			if (isBody) {
				terms.add(OrtizTermFactory.propertyAssertion(property, x, y));
				if (!filler.equals(Datatypes.TOP)) {
					// The factory may return several atoms for one datatype, hence addAll.
					terms.addAll(OrtizTermFactory.datatypeAssertion(mFunctionAtomRewriter, filler, y));
				}
			}
			else {
				Term ft = TermFactory.functionalTerm(getNewAuxiliaryFunctionalTermName(), Lists.newArrayList(x));
				if (filler.equals(Datatypes.TOP)) {
					terms.add(OrtizTermFactory.propertyAssertion(property, x, ft));
				}
			}
		}
		else if (classExpression instanceof DataHasValue) {
			DataHasValue dataHasValue = (DataHasValue) classExpression;
			LiteralValue filler = dataHasValue.getValue();
			DataProperty property = dataHasValue.getProperty();
			terms.add(OrtizTermFactory.propertyAssertion(property, x, OrtizTermFactory.constant(filler)));
		}
		else if ((classExpression instanceof ObjectOneOf) && !isBody) {
			ObjectOneOf objectOneOf = (ObjectOneOf) classExpression;
			// x is equated with the first individual the nominal iterates.
			terms.add(OrtizTermFactory.equalityAssertion(x, OrtizTermFactory.constant(objectOneOf.getArgs().iterator().next())));
		}
		else if (classExpression instanceof ObjectMax) {
			ObjectMax objectMax = (ObjectMax) classExpression;
			// The restriction is kept as a single max atom on x. For a named qualification with
			// cardinality 0 or 1, its meaning is also spelled out in a clause annotated with the
			// restriction itself, not with mOriginalAxiom. With 0, an R-successor y in the class
			// derives Nothing(x); with 1, two such successors y and z are equated. Other
			// cardinalities get no such clause.
			Term atom = OrtizTermFactory.maxAssertion(objectMax, x);
			terms.add(atom);
			if (objectMax.getQualification().isNamed()) {
				if (objectMax.getCardinality() == 0) {
					outputClause(mClauseBuilder.reset().original(objectMax).head(OrtizTermFactory.classAssertion(Classes.NOTHING, x)).body(atom, OrtizTermFactory.propertyAssertion(objectMax.getProperty(), x, y), OrtizTermFactory.classAssertion((NamedClass) objectMax.getQualification(), y)).buildClause());
				}
				else if (objectMax.getCardinality() == 1) {
					outputClause(mClauseBuilder.reset().original(objectMax).head(OrtizTermFactory.equalityAssertion(y, z)).body(atom, OrtizTermFactory.propertyAssertion(objectMax.getProperty(), x, y), OrtizTermFactory.classAssertion((NamedClass) objectMax.getQualification(), y), OrtizTermFactory.propertyAssertion(objectMax.getProperty(), x, z), OrtizTermFactory.classAssertion((NamedClass) objectMax.getQualification(), z)).buildClause());
				}
			}
		}
		else if (classExpression instanceof DataMax) {
			DataMax dataMax = (DataMax) classExpression;
			// Same scheme as the object case, but the qualification is not tested for being named.
			// With cardinality 1, values cannot be merged, so two values of the datatype that
			// differ derive Nothing(x).
			Term atom = OrtizTermFactory.maxAssertion(dataMax, x);
			terms.add(atom);
			if (dataMax.getCardinality() == 0) {
				List<Term> bodyTerms = Lists.newArrayList();
				bodyTerms.add(atom);
				bodyTerms.add(OrtizTermFactory.propertyAssertion(dataMax.getProperty(), x, y));
				bodyTerms.addAll(OrtizTermFactory.datatypeAssertion(mFunctionAtomRewriter, dataMax.getQualification(), y));
				outputClause(mClauseBuilder.reset().original(dataMax).head(OrtizTermFactory.classAssertion(Classes.NOTHING, x)).body(bodyTerms).buildClause());
			}
			else if (dataMax.getCardinality() == 1) {
				List<Term> bodyTerms = Lists.newArrayList();
				bodyTerms.add(atom);
				bodyTerms.add(OrtizTermFactory.propertyAssertion(dataMax.getProperty(), x, y));
				bodyTerms.addAll(OrtizTermFactory.datatypeAssertion(mFunctionAtomRewriter, dataMax.getQualification(), y));
				bodyTerms.add(OrtizTermFactory.propertyAssertion(dataMax.getProperty(), x, z));
				bodyTerms.addAll(OrtizTermFactory.datatypeAssertion(mFunctionAtomRewriter, dataMax.getQualification(), z));
				bodyTerms.add(OrtizTermFactory.inequalityLiterals(y, z));
				outputClause(mClauseBuilder.reset().original(dataMax).head(OrtizTermFactory.classAssertion(Classes.NOTHING, x)).body(bodyTerms).buildClause());
			}
		}

		return terms;
	}

	/**
	 * {a1,…,an} ⊑ C becomes the fact C(ai) for each ai, a clause with an empty body. A conjunction
	 * superclass gives one fact per conjunct per individual, each conjunct cast to NamedClass.
	 * Nothing, as the superclass or as a conjunct, emits nothing for that part and logs a warning.
	 * Other superclass types emit nothing.
	 */
	private void addABoxAssertions(SubClassOf axiom) {
		if (axiom.getSub() instanceof ObjectOneOf) {
			if (axiom.getSuper() instanceof NamedClass) {
				if (!axiom.getSuper().equals(Classes.NOTHING)) {
					for (Individual i : ((ObjectOneOf) axiom.getSub()).getArgs()) {
						outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.classAssertion((NamedClass) axiom.getSuper(), OrtizTermFactory.constant(i))).body().buildClause());
					}
				}
				else {
					LOGGER.warn("Ignoring inconsistent axiom: {}", mOriginalAxiom);
				}
			}
			else if (axiom.getSuper() instanceof ObjectAnd) {

				for (ClassExpression c : ((ObjectAnd) axiom.getSuper()).getArgs()) {
					if (!c.equals(Classes.NOTHING)) {
						for (Individual i : ((ObjectOneOf) axiom.getSub()).getArgs()) {
							outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.classAssertion((NamedClass) c, OrtizTermFactory.constant(i))).body().buildClause());
						}
					}
					else {
						LOGGER.warn("Ignoring inconsistent axiom: {}", mOriginalAxiom);
					}
				}
			}
		}
	}

	/**
	 * For A1 ⊓ … ⊓ An ⊑ Nothing, each split of the conjuncts into a part and its complement yields
	 * a clause saying that an x in one part and a y in the other must differ. Part sizes run from
	 * 1 to n/2, since a larger part is the complement of a smaller one: n = 5 gives sizes 1 and 2,
	 * and n = 1 gives none.
	 */
	private void addDifferentFromClauses(SubClassOf axiom) {
		List<ClassExpression> subClasses = new ArrayList<ClassExpression>();

		for (ClassExpression ce : ((ObjectAnd) axiom.getSub()).getArgs()) {
			subClasses.add(ce);
		}

		int size = subClasses.size();

		for (int i = 1; i <= (int) Math.floor(size / 2); i++) {
			addDifferentFromClauses(i, subClasses, axiom);
		}
	}

	private void addDifferentFromClauses(int i, List<ClassExpression> subClasses, SubClassOf axiom) {
		List<ClassExpression> subsets = getSubsets(subClasses, i);
		// A subset equal to a complement already handled is skipped, so a split into two halves of
		// the same size is not emitted a second time in mirrored form.
		Set<ClassExpression> processedComplements = Sets.newLinkedHashSet();

		for (ClassExpression subset : subsets) {
			if (!processedComplements.contains(subset)) {

				ClassExpression complement = getComplement(subset, subClasses);
				processedComplements.add(complement);
				List<Term> conjunct = new ArrayList<Term>();

				// Parts are a single named class or a conjunction of named classes. Their
				// conjuncts become class atoms on x for the part and on y for the complement, so
				// every conjunct must be named.
				if (subset instanceof NamedClass) {
					conjunct.add(OrtizTermFactory.classAssertion((NamedClass) subset, x));
				}
				else if (subset instanceof ObjectAnd) {
					for (ClassExpression ce : ((ObjectAnd) subset).getArgs()) {
						conjunct.add(OrtizTermFactory.classAssertion((NamedClass) ce, x));
					}
				}

				if (complement instanceof NamedClass) {
					conjunct.add(OrtizTermFactory.classAssertion((NamedClass) complement, y));
				}
				else if (complement instanceof ObjectAnd) {
					for (ClassExpression ce : ((ObjectAnd) complement).getArgs()) {
						conjunct.add(OrtizTermFactory.classAssertion((NamedClass) ce, y));
					}
				}
				// The clause derives x ≠ y from the part atoms on x and the complement atoms on y.
				outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(OrtizTermFactory.inequalityAssertion(x, y)).body(conjunct).buildClause());
			}
		}
	}

	/**
	 * Returns every combination of limit elements as one class expression. For limit above 1, the
	 * element at mainIndex is joined with combinations of limit-1 drawn only from later elements,
	 * so no combination repeats. The loop stops at size - newLimit so that enough later elements
	 * remain. [A,B,C] with limit 2 gives B⊓A, C⊓A and C⊓B.
	 */
	private List<ClassExpression> getSubsets(List<ClassExpression> subClasses, int limit) {
		List<ClassExpression> result = new ArrayList<ClassExpression>();
		if (limit == 1) {
			for (ClassExpression conjunct : subClasses) {
				// Size-1 combinations are each passed through and() on their own.
				result.add(com.clarkparsia.pellet.api.term.TermFactory.and(conjunct));
			}
		}
		else {
			int size = subClasses.size();
			int newLimit = limit - 1;
			for (int mainIndex = 0; mainIndex < size - newLimit; mainIndex++) {
				List<ClassExpression> next = new ArrayList<ClassExpression>();
				for (int secondIndex = mainIndex + 1; secondIndex < size; secondIndex++) {
					next.add(subClasses.get(secondIndex));
				}

				for (ClassExpression rest : getSubsets(next, newLimit)) {
					result.add(Types.simplify(rest.and(subClasses.get(mainIndex))));
				}
			}
		}
		return result;
	}

	/**
	 * Joins the conjuncts not in the subset; a named subset is compared by equality, a conjunction
	 * by membership.
	 */
	private ClassExpression getComplement(ClassExpression subset, List<ClassExpression> subClasses) {
		List<ClassExpression> toBeJoined = new ArrayList<ClassExpression>();
		for (ClassExpression ce : subClasses) {
			if (subset instanceof NamedClass) {
				if (!ce.equals(subset)) {
					toBeJoined.add(ce);
				}
			}
			else if (subset instanceof ObjectAnd) {
				if (!((ObjectAnd) subset).contains(ce)) {
					toBeJoined.add(ce);
				}
			}
		}

		return com.clarkparsia.pellet.api.term.TermFactory.and(toBeJoined);
	}

	public void visit(Rule rule) {
		// Rules whose head uses a variable not bound in the body are logged and dropped.
		if (!isSafe(rule)) {
			LOGGER.warn("Unsupported rule, vars in THEN not bound in IF clause: {} ", rule);
			return;
		}

		RuleClausificationVisitor ruleAtomVisitor = new RuleClausificationVisitor();

		try {
			// The body becomes a set of alternative bodies and the head a set of atoms. Each head
			// atom is paired with each body, so 2 bodies and 3 head atoms give 6 clauses. An
			// exception thrown here drops the whole rule with a warning.
			Set<Set<Term>> bodies = ruleAtomVisitor.clausifyBody(rule.getBody());
			Set<Term> headAtoms = ruleAtomVisitor.clausifyHead(rule.getHead());

			for (Term head : headAtoms) {
				for (Set<Term> body : bodies) {
					outputClause(mClauseBuilder.reset().original(mOriginalAxiom).head(head).body(body).buildClause());
				}
			}
		}
		catch (Exception e) {
			LOGGER.warn("Unsupported rule: {} ", rule);
		}
	}

	/**
	 * Returns false when a head atom has a variable outside the union of all body atoms'
	 * variables; a rule with an empty head returns true. The fully qualified Variable is the API's
	 * own type, not the one used for x, y and z.
	 */
	private boolean isSafe(Rule rule) {
		Set<com.clarkparsia.pellet.api.term.entity.Variable> bodyVars = Sets.newHashSet();
		for (RuleAtom atom : rule.getBody()) {
			bodyVars.addAll(VariableUtils.getVars(atom));
		}

		for (RuleAtom atom : rule.getHead()) {
			if (!bodyVars.containsAll(VariableUtils.getVars(atom))) {
				return false;
			}
		}

		return true;
	}
}
