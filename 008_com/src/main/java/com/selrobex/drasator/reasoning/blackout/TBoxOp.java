/*
 * Answers one schema triple pattern (subject, predicate, object) from a reasoner knowledge base,
 * once for each solution of the argument operator. computeNext pulls argument solutions one at a
 * time and asks getSolutions for their answers. getSolutions picks reasoner query atoms from the
 * predicate's dictionary id and the term type, then runs them as one select query.
 * preserveArgBindings merges each answer with the argument bindings and, if present, a graph
 * variable. The per-argument iterator keeps state between computeNext calls, and performReset
 * clears it. A single output solution is overwritten for every answer, so each returned solution
 * must be consumed before the next one is requested.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.TermType;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.query.QueryFactory;
import com.clarkparsia.pellet.api.query.SelectQuery;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyRange;
import com.clarkparsia.pellet.api.term.entity.AnnotationProperty;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.NamedEntity;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.clarkparsia.pellet.rdf.RDFTerm;
import com.clarkparsia.pellet.stark.StarkRDFFactory;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.DrasatorPropertyFunctions;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.ReasoningOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.impl.AbstractUnaryOperator;
import com.selrobex.drasator.plan.eval.operator.impl.Solutions;
import com.selrobex.drasator.reasoning.pellet.PelletUtils;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.drasator.stark.IRI;
import com.drasator.stark.OWL;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An operator over the TBox of the KnowledgeBase. Used to evaluate triple patterns
 * involving owl:Class, rdfs:subClassOf, etc.
 *
 */
class TBoxOp extends AbstractUnaryOperator implements ReasoningOperator {

	private static final Logger LOGGER = LoggerFactory.getLogger(TBoxOp.class);

	/**
	 * Schema variable
	 */
	private final QueryTerm mSubject;

	/**
	 * Some schema predicate
	 */
	private final QueryTerm mPredicate;

	/**
	 * Schema term variable
	 */
	private final QueryTerm mObject;

	/**
	 * Solutions computed for the current argument solution
	 */
	private Iterator<Solution> mSolutionIteratorForCurrentSubject;

	/**
	 * Matched in getSolutions together with the other direct-subclass and direct-subproperty IRIs,
	 * so any of these ids produces the same direct axiom.
	 */
	public static final IRI DIRECT_SUBCLASSOF = StarkRDFFactory.INSTANCE.getPredicate(RDFTerm.SPARQL_directSubClassOf);
	public static final IRI DIRECT_SUBPROPERTYOF = StarkRDFFactory.INSTANCE.getPredicate(RDFTerm.SPARQL_directSubPropertyOf);

	/**
	 * Matched together with the matching DrasatorPropertyFunctions IRIs, so either id produces a
	 * strict subclass or strict subproperty axiom.
	 */
	public static final IRI STRICT_SUBCLASSOF = StarkRDFFactory.INSTANCE.getPredicate(RDFTerm.SPARQL_strictSubClassOf);
	public static final IRI STRICT_SUBPROPERTYOF = StarkRDFFactory.INSTANCE.getPredicate(RDFTerm.SPARQL_strictSubPropertyOf);

	/**
	 * Runs the schema queries, and its object-property, data-property and class sets decide which
	 * of the paired data and object atoms are kept.
	 */
	private final KnowledgeBase mKB;

	/**
	 * Chooses class-to-class or property-to-property handling when the predicate is not rdf:type.
	 */
	private final TermType mTermType;

	/**
	 * Supplies preferred vocabulary ids and the schema graphs used to bind the graph variable;
	 * getVocabularyId accepts null here.
	 */
	private final BlackoutReasonerState mReasonerState;

	/**
	 * Reused for every merged answer, or null when no merging is needed.
	 */
	private final Solution mSolution;

	/**
	 * The graph variable (GRAPH ?g) that the argument does not bind, else null. Each answer binds it to
	 * each schema graph the reasoner reads the schema from.
	 */
	private final QueryTerm mContext;

	/**
	 * theTerms must hold at least three entries, in subject, predicate, object order.
	 */
	protected TBoxOp(final KnowledgeBase theKB, BlackoutReasonerState theState, final ExecutionContext theConn, final List<QueryTerm> theTerms, final QueryTerm theContext, final Operator theArg, final TermType theTermType) {
		super(theConn, theArg);

		mReasonerState = theState;
		// The graph term is kept only if it is a variable the argument leaves unbound; if the
		// argument binds it, its value simply passes through the copied argument solution.
		mContext = theContext != null && theContext.isVariable() && !theArg.getVars().contains(theContext.getName()) ? theContext : null;

		mSubject = theTerms.get(0);
		mPredicate = theTerms.get(1);
		mObject = theTerms.get(2);

		// Starting with an empty iterator makes the first computeNext pull from the argument.
		mSolutionIteratorForCurrentSubject = ImmutableSet.<Solution>of().iterator();

		mKB = theKB;
		mTermType = theTermType;

		// The predicate is left out even when it is a variable; its value only selects which query
		// is built.
		final ImmutableSet.Builder<Integer> varsBuilder = ImmutableSet.<Integer>builder();
		if (mSubject.isVariable()) {
			varsBuilder.add(mSubject.getName());
		}
		if (mObject.isVariable()) {
			varsBuilder.add(mObject.getName());
		}
		if (mContext != null) {
			varsBuilder.add(mContext.getName());
		}

		final Set<Integer> vars = varsBuilder.build();

		// One reusable output solution covers this operator's variables plus the argument's. It
		// stays null when the argument binds nothing and there is no graph variable, and then
		// reasoner results are passed through unchanged.
		if (!theArg.getVars().isEmpty() || mContext != null) {
			// Sized for this operator's variables plus the argument's, because preserveArgBindings
			// copies both into it.
			mSolution = mExecutionContext.getSolutionFactory().variables(Sets.union(vars, theArg.getVars())).newSolution();
		} else {
			mSolution = null;
		}
	}
	/**
	 * Builds a fresh operator with the same terms, so the copy gets its own output solution and an
	 * empty answer iterator.
	 */
	public AbstractUnaryOperator copyForArgument(final Operator theArg) {
		return new TBoxOp(mKB, mReasonerState, mExecutionContext, Arrays.asList(mSubject, mPredicate, mObject), mContext, theArg, mTermType);
	}

	@Override
	public Set<Integer> getVars() {
		final ImmutableSet.Builder<Integer> builder = ImmutableSet.<Integer>builder();

		if (!mSubject.isConstant()) {
			builder.add(mSubject.getName());
		}

		if (!mObject.isConstant()) {
			builder.add(mObject.getName());
		}

		if (mContext != null) {
			builder.add(mContext.getName());
		}

		builder.addAll(mArg.getVars());

		return builder.build();
	}

	/**
	 * Reports every variable of getVars as bound.
	 */
	public Set<Integer> getBoundVars() {
		return getVars();
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		checkCanceled();

		// Loops because an argument solution can have no answers. For example, if the argument
		// yields A with no answers and then B with two, the first call skips A and returns B's
		// first answer.
		while (!mSolutionIteratorForCurrentSubject.hasNext()) {
			if (!getArg().hasNext()) {
				return endOfData();
			}

			mSolutionIteratorForCurrentSubject = getSolutions(getArg().next());
		}

		return mSolutionIteratorForCurrentSubject.next();
	}

	/**
	 * Prefers the id from the reasoner state's vocabulary map, looked up through its inverse from
	 * IRI to id, and falls back to the shared dictionary when there is no state or no entry.
	 */
	private long getVocabularyId(IRI theVocabTerm) {
		Long vocabId = (mReasonerState != null) ? mReasonerState.getVocabularyMappings().inverse().get(theVocabTerm) : null;

		if (vocabId != null) {
			return vocabId;
		}

		return getMappings().getID(theVocabTerm);
	}

	private Iterator<Solution> getSolutions(final Solution theArgSolution) {
		final MappingDictionary aDictionary = getMappings();
		final Solution aSolution = theArgSolution;

		final QueryTerm subject = mSubject;
		final QueryTerm object = mObject;

		// A constant predicate gives its own index; a variable predicate must already be bound by
		// the argument solution.
		long id = mPredicate.isConstant() ? mPredicate.getIndex() : aSolution.get(mPredicate.getName());

		final List<QueryAtom> queries = Lists.newArrayList();

		final long rdfType = getVocabularyId(RDF.TYPE);

		// For rdf:type, the object's id picks the kind of declaration or characteristic axiom to
		// ask for.
		if (id == rdfType) {
			long type = object.isConstant() ? object.getIndex() : aSolution.get(object.getName());

			if (type == getVocabularyId(OWL.CLASS)) {
				ClassExpression subjectClass = PelletUtils.mapToEntity(subject, aSolution, aDictionary, ClassExpression.class);

				queries.add(((NamedEntity) subjectClass).declaration());
			}
			else if (type == getVocabularyId(OWL.ANNOTATIONPROPERTY)) {
				AnnotationProperty subjectAnnotation = PelletUtils.mapToEntity(subject, aSolution, aDictionary, AnnotationProperty.class);

				queries.add(((NamedEntity) subjectAnnotation).declaration());
			}
			else {
				// The pattern does not say whether the subject is a data or an object property, so
				// it is mapped as both.
				DataProperty subjectDP = PelletUtils.mapToEntity(subject, aSolution, aDictionary, DataProperty.class);
				ObjectProperty subjectOP = PelletUtils.mapToEntity(subject, aSolution, aDictionary, ObjectProperty.class);

				Object dataAxiom = null;
				Object objectAxiom = null;

				// Functional applies to both kinds, so both atoms are built; the other
				// characteristics are object-only.
				if (type == getVocabularyId(OWL.FUNCTIONALPROPERTY)) {
					dataAxiom = subjectDP.functional();
					objectAxiom = subjectOP.functional();
				}
				else if (type == getVocabularyId(OWL.OBJECTPROPERTY)) {
					objectAxiom = ((NamedEntity) subjectOP).declaration();
				}
				else if (type == getVocabularyId(OWL.DATATYPEPROPERTY)) {
					dataAxiom = ((NamedEntity) subjectDP).declaration();
				}
				else if (type == getVocabularyId(OWL.SYMMETRICPROPERTY)) {
					objectAxiom = subjectOP.symmetric();
				}
				else if (type == getVocabularyId(OWL.ASYMMETRIC)) {
					objectAxiom = subjectOP.asymmetric();
				}
				else if (type == getVocabularyId(OWL.TRANSITIVEPROPERTY)) {
					objectAxiom = subjectOP.transitive();
				}
				else if (type == getVocabularyId(OWL.REFLEXIVE)) {
					objectAxiom = subjectOP.reflexive();
				}
				else if (type == getVocabularyId(OWL.IRREFLEXIVE)){
					objectAxiom = subjectOP.irreflexive();
				}
				else if (type == getVocabularyId(OWL.INVERSEFUNCTIONALPROPERTY)) {
					objectAxiom = subjectOP.inverseFunctional();
				}

				// The data atom is dropped when the KB knows the subject as an object property,
				// and the object atom when it knows it as a data property. A subject of unknown
				// kind keeps both, and they are joined with OR further down.
				if (dataAxiom != null && !mKB.getObjectProperties().contains(subjectOP)) {
					((List) queries).add(dataAxiom);
				}
				if (objectAxiom != null && !mKB.getDataProperties().contains(subjectDP)) {
					((List) queries).add(objectAxiom);
				}
			}
		}
		else if (mTermType == TermType.CLASS_TO_CLASS_ASSERTION) {
			ClassExpression subjectClass = PelletUtils.mapToEntity(subject, aSolution, aDictionary, ClassExpression.class);
			ClassExpression objectClass = PelletUtils.mapToEntity(object, aSolution, aDictionary, ClassExpression.class);

			if (id == getVocabularyId(RDFS.SUBCLASSOF)) {
				queries.add(subjectClass.subClassOf(objectClass));
			}
			else if (id == getVocabularyId(OWL.DISJOINTWITH)) {
				queries.add(subjectClass.disjointWith(objectClass));
			}
			else if (id == getVocabularyId(OWL.EQUIVALENTCLASS)) {
				queries.add(subjectClass.equivalentTo(objectClass));
			}
			else if (id == getVocabularyId(DrasatorPropertyFunctions.directSubClassOf) || id == getVocabularyId(TypeOracle.DIRECTSUBCLASSOF) || id == getVocabularyId(DIRECT_SUBCLASSOF)) {
				queries.add(subjectClass.directSubClassOf(objectClass));
			}
			else if (id == getVocabularyId(DrasatorPropertyFunctions.strictSubClassOf) || id == getVocabularyId(STRICT_SUBCLASSOF)) {
				queries.add(subjectClass.strictSubClassOf(objectClass));
			}
			else {
				// An unsupported predicate fails the whole query and includes the predicate's
				// dictionary value in the message.
				throw new UnsupportedOperationException("Predicate: " + getMappings().getValue(id));
			}
		}
		else if (mTermType == TermType.PROPERTY_TO_PROPERTY_ASSERTION) {
			DataProperty subjectDP = PelletUtils.mapToEntity(subject, aSolution, aDictionary, DataProperty.class);
			DataProperty objectDP = PelletUtils.mapToEntity(object, aSolution, aDictionary, DataProperty.class);

			ObjectProperty subjectOP = PelletUtils.mapToEntity(subject, aSolution, aDictionary, ObjectProperty.class);
			ObjectProperty objectOP = PelletUtils.mapToEntity(object, aSolution, aDictionary, ObjectProperty.class);

			Object dataAxiom = null;
			Object objectAxiom = null;

			// Each predicate builds both a data and an object variant, and the checks below keep
			// only the plausible ones.
			if (id == getVocabularyId(RDFS.SUBPROPERTYOF)) {
				dataAxiom = subjectDP.subPropertyOf(objectDP);
				objectAxiom = subjectOP.subPropertyOf(objectOP);
			}
			else if (id == getVocabularyId(DrasatorPropertyFunctions.directSubPropertyOf) || id == getVocabularyId(TypeOracle.DIRECTSUBPROPERTYOF) || id == getVocabularyId(DIRECT_SUBPROPERTYOF)) {
				dataAxiom = subjectDP.directSubPropertyOf(objectDP);
				objectAxiom = subjectOP.directSubPropertyOf(objectOP);
			}
			else if (id == getVocabularyId(DrasatorPropertyFunctions.strictSubPropertyOf) || id == getVocabularyId(STRICT_SUBPROPERTYOF)) {
				dataAxiom = subjectDP.strictSubPropertyOf(objectDP);
				objectAxiom = subjectOP.strictSubPropertyOf(objectOP);
			}
			else if (id == getVocabularyId(OWL.EQUIVALENTPROPERTY)) {
				dataAxiom = subjectDP.equivalentTo(objectDP);
				objectAxiom = subjectOP.equivalentTo(objectOP);
			}
			else if (id == getVocabularyId(OWL.PROPERTY_DISJOINT_WITH)) {
				dataAxiom = subjectDP.disjointWith(objectDP);
				objectAxiom = subjectOP.disjointWith(objectOP);
			}

			// inverseOf exists only for object properties, so dataAxiom stays null and only the
			// object atom can be added.
			if (id == getVocabularyId(OWL.INVERSEOF)) {
				objectAxiom = subjectOP.inverseOf(objectOP);
			}

			// Here both subject and object are checked: one known object property on either side
			// rules out the data variant.
			if (dataAxiom != null && !mKB.getObjectProperties().contains(subjectOP) && !mKB.getObjectProperties().contains(objectOP)) {
				((List) queries).add(dataAxiom);
			}
			if (objectAxiom != null && !mKB.getDataProperties().contains(subjectDP) && !mKB.getDataProperties().contains(objectDP)) {
				((List) queries).add(objectAxiom);
			}
		}
		else if (id == getVocabularyId(RDFS.DOMAIN)) {
			DataProperty subjectDP = PelletUtils.mapToEntity(subject, aSolution, aDictionary, DataProperty.class);
			ObjectProperty subjectOP = PelletUtils.mapToEntity(subject, aSolution, aDictionary, ObjectProperty.class);

			ClassExpression objectClass = PelletUtils.mapToEntity(object, aSolution, aDictionary, ClassExpression.class);

			// The domain is a class for both property kinds, so the same object class is used
			// twice.
			DataPropertyDomain dataDomain = subjectDP.domain(objectClass);
			ObjectPropertyDomain objectDomain = subjectOP.domain(objectClass);

			if (!mKB.getObjectProperties().contains(subjectOP)) {
				((List) queries).add(dataDomain);
			}
			if (!mKB.getDataProperties().contains(subjectDP)) {
				((List) queries).add(objectDomain);
			}
		}
		else if (id == getVocabularyId(RDFS.RANGE)) {
			DataProperty subjectDP = PelletUtils.mapToEntity(subject, aSolution, aDictionary, DataProperty.class);
			ObjectProperty subjectOP = PelletUtils.mapToEntity(subject, aSolution, aDictionary, ObjectProperty.class);

			Datatype objectDatatype = PelletUtils.mapToEntity(object, aSolution, aDictionary, Datatype.class);

			ClassExpression objectClass = PelletUtils.mapToEntity(object, aSolution, aDictionary, ClassExpression.class);

			// A data range takes a datatype and an object range takes a class, so the object is
			// mapped both ways.
			DataPropertyRange dataRange = subjectDP.range(objectDatatype);
			ObjectPropertyRange objectRange = subjectOP.range(objectClass);

			// The data range is also dropped when the object is a known class, since a data
			// property's range cannot be a class.
			if (!mKB.getObjectProperties().contains(subjectOP) && !mKB.getClasses().contains(objectClass)) {
				((List) queries).add(dataRange);
			}

			if (!mKB.getDataProperties().contains(subjectDP)) {
				((List) queries).add(objectRange);
			}
		}

		// One atom is used as it is; several, for example data and object functional atoms for an
		// unknown property, become a disjunction.
		final QueryAtom queryBody = queries.size() == 1 ? Iterables.getOnlyElement(queries) : TermFactory.queryOr(queries);

		// selectAll returns every variable of the atom, which the mapping dictionary then turns
		// back into ids.
		final SelectQuery query = QueryFactory.selectAll().where(queryBody).build();

		final Iterator<Solution> pelletSolutions = PelletUtils.executeQuery(query, mKB, getMappings(), getExecutionContext());

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("schema query:\n{}", query);
		}

		// Reasoner answers carry only the pattern's variables, so the argument bindings have to be
		// merged back in.
		return preserveArgBindings(pelletSolutions, aSolution);
	}

	/**
	 * Preserve the bindings for the variables in the parent solution sequence by copying
	 * the parent solution into each solution from this operator.
	 *
	 * @param thePelletSolutions  Solution sequence from this operator
	 * @param theArgSolution current parent solution
	 * @return the solutions including the parent bindings
	 */
	private Iterator<Solution> preserveArgBindings(final Iterator<Solution> thePelletSolutions, final Solution theArgSolution) {
		// With no output solution there are no argument bindings or graph variable to add, so
		// answers pass through unchanged.
		if (mSolution == null) {
			return thePelletSolutions;
		}

		if (mContext != null) {
			// Each answer is repeated once per schema graph. For example, 2 answers and 3 graphs
			// give 6 results, all of them the same reused object.
			return Iterators.concat(Iterators.transform(thePelletSolutions, s -> Iterators.transform(mReasonerState.getSchemaGraphs().iterator(), g -> {
				// The answer is copied first and the argument solution second, so argument values
				// win on any shared variable; the graph id is set last.
				Solutions.copy(mSolution, s);
				Solutions.copy(mSolution, theArgSolution);
				mSolution.set(mContext.getName(), getMappings().getID(g));

				return mSolution;
			})));
		}

		return Iterators.transform(thePelletSolutions, s -> {
			// An empty answer means the pattern held with no new bindings, so the argument
			// solution itself is returned.
			if (s.size() == 0) {
				return theArgSolution;
			}

			Solutions.copy(mSolution, s);
			Solutions.copy(mSolution, theArgSolution);

			return mSolution;
		});
	}

	/**
	 * Double dispatch, so visitors can treat this operator as its own type.
	 */
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	protected void performReset() throws OperatorException {
		super.performReset();

		// Drops answers still pending for the old argument solution, so the next computeNext pulls
		// from the restarted argument.
		mSolutionIteratorForCurrentSubject = ImmutableSet.<Solution>of().iterator();
	}

	@Override
	public String toString() {
		// The graph variable is not shown.
		return "TBoxOp(" + mSubject + " " + mPredicate + " " + mObject + ")";
	}
}
