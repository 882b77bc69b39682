/*
 * Answers schema-level triple patterns (subclass, subproperty, equivalence, disjointness, inverse,
 * property characteristics through rdf:type, domain and range) by turning each pattern into Pellet
 * select queries against a knowledge base. computeNext pulls input solutions from the argument
 * operator. For each one, getSolutions resolves subject, predicate and object from constants or
 * from the solution's dictionary IDs and builds one or more queries. processOrtizQueries and
 * processOrtizQuery then run each query and emit copies of the input extended with the IDs of the
 * URIs it binds. Rows for one input are buffered in mSolutionIteratorForCurrentSubject, which
 * computeNext drains before pulling the next input.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.IllegalRewritingException;
import com.clarkparsia.blackout.InvalidQueryException;
import com.clarkparsia.blackout.Term;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.query.Binding;
import com.clarkparsia.pellet.api.query.QueryEngine;
import com.clarkparsia.pellet.api.query.QueryEngineFactory;
import com.clarkparsia.pellet.api.query.QueryFactory;
import com.clarkparsia.pellet.api.query.ResultSet;
import com.clarkparsia.pellet.api.query.SelectQuery;
import com.clarkparsia.pellet.api.term.NamedTerm;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.entity.AnnotationProperty;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.entity.NamedEntity;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.sesame.SesameRDFFactory;
import com.selrobex.common.openrdf.util.OWL2;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.DrasatorPropertyFunctions;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.ReasoningOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.impl.AbstractUnaryOperator;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.RDFS;
import org.openrdf.model.vocabulary.SESAME;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;

/**
 * <p>
 * Calculates answers to queries involving T(Box),such as
 * C subClassOf D, or P subPropertyOf R
 * </p>
 *
 * <p>
 * The operator uses the Pellet query engine interface to do this.
 * </p>
 */
final class TBoxOp extends AbstractUnaryOperator implements ReasoningOperator {

	/**
	 * the value factory
	 */
	private static final ValueFactory VF = DrasatorValueFactory.instance();
	/**
	 * possible subjects
	 */
	private final Set<Variable> mSubjects;
	/**
	 * the predicate
	 */
	private final Variable mPredicate;
	/**
	 * possible objects
	 */
	private final Set<Variable> mObjects;
	/**
	 * the query engine
	 */
	private final QueryEngine mQueryEngine;
	/**
	 * the atom that generates the answers
	 */
	private final Term mAtom;
	/**
	 * the current solutions that we have not provided yet.
	 */
	private Iterator<Solution> mSolutionIteratorForCurrentSubject;
	/**
	 * Terms that are to be ignored in the answers
	 */
	private static final Set<URI> mToPrune = Sets.newHashSet();
	/**
	 * a nonstandard predicate
	 */
	public static final URI DIRECT_SUBCLASSOF = SesameRDFFactory.INSTANCE.getVocabulary().SPARQL_directSubClassOf.getNode();
	/**
	 * a nonstandard predicate
	 */
	public static final URI DIRECT_SUBPROPERTYOF = SesameRDFFactory.INSTANCE.getVocabulary().SPARQL_directSubPropertyOf.getNode();
	/**
	 * a nonstandard predicate
	 */
	public static final URI STRICT_SUBCLASSOF = SesameRDFFactory.INSTANCE.getVocabulary().SPARQL_strictSubClassOf.getNode();
	/**
	 * a nonstandard predicate
	 */
	public static final URI STRICT_SUBPROPERTYOF = SesameRDFFactory.INSTANCE.getVocabulary().SPARQL_strictSubPropertyOf.getNode();
	/**
	 * the backend KB that is queried
	 */
	private final KnowledgeBase mKB;
	/**
	 * the predicate valid for class expressions
	 */
	private static final Set<URI> CLASS_TO_CLASS_PREDICATE = Sets.newHashSet(RDFS.SUBCLASSOF,
																			 OWL2.DISJOINTWITH,
																			 OWL2.EQUIVALENTCLASS,
																			 DIRECT_SUBCLASSOF,
																			 SESAME.DIRECTSUBCLASSOF,
																			 STRICT_SUBCLASSOF,
																			 DrasatorPropertyFunctions.ontology()
																					 .directSubClassOf,
																			 DrasatorPropertyFunctions.ontology()
																					 .strictSubClassOf);
	/**
	 * predicates valid for property expressions
	 */
	private static final Set<URI> PROPERTY_TO_PROPERTY_PREDICATE = Sets.newHashSet(RDFS.SUBPROPERTYOF,
																				   DrasatorPropertyFunctions.ontology()
																						   .directSubPropertyOf,
																				   SESAME.DIRECTSUBPROPERTYOF,
																				   DIRECT_SUBPROPERTYOF,
																				   DrasatorPropertyFunctions.ontology()
																						   .strictSubPropertyOf,
																				   STRICT_SUBPROPERTYOF,
																				   OWL2.EQUIVALENTPROPERTY,
																				   OWL2.PROPERTY_DISJOINT_WITH,
																				   OWL2.INVERSEOF);

	/**
	 * Constructor
	 */
	@Inject
	protected TBoxOp(@Assisted KnowledgeBase theKB, @Assisted final ExecutionContext theConn,
	                 @Assisted Term theAtom,
	                 @Assisted("subjects") Set<Variable> theSubject,
	                 @Assisted("predicate") Variable thePredicate,
	                 @Assisted("objects") Set<Variable> theSetOfObjects,
	                 @Assisted Operator theArg) {
		// The argument operator handed to the superclass supplies the input solutions that
		// computeNext reads through getArg().
		super(theConn, theArg);

		// Immutable copies keep the iteration order fixed, so the first subject and object
		// variable picked in getSolutions is the same for every input solution.
		mSubjects = ImmutableSet.copyOf(theSubject);
		mPredicate = thePredicate;
		mObjects = ImmutableSet.copyOf(theSetOfObjects);

		// Starting with an empty iterator makes the first computeNext call fall through to pulling
		// an input solution.
		List<Solution> solutionsForCurrentSubject = Lists.newArrayList();
		mSolutionIteratorForCurrentSubject = solutionsForCurrentSubject.iterator();

		mKB = theKB;
		// One query engine is created per operator and reused for the queries of every input
		// solution.
		mQueryEngine = QueryEngineFactory.createQueryEngine(mKB);
		mAtom = theAtom;
	}

	/**
	 * @see com.selrobex.drasator.plan.eval.operator.ReasoningOperator#getVars()
	 */
	@Override
	public Collection<Integer> getVars() {

		// Only variables without a constant value are reported, so a pattern whose subject and
		// object are both constants yields an empty set; the predicate variable is never included.
		Set<Integer> vars = Sets.newHashSet();
		for (Variable variable : Sets.union(mSubjects, mObjects)) {
			if (!variable.hasValue()) {
				vars.add(variable.getName());
			}
		}
		return vars;
	}

	@Override
	protected Solution computeNext() throws OperatorException {

		// Rows already computed for the current input are handed out one per call before any
		// further input is read.
		if (mSolutionIteratorForCurrentSubject.hasNext()) {
			Solution dummy = mSolutionIteratorForCurrentSubject.next();
			return dummy;
		}
		else if (getArg().hasNext()) {
			try {
				do {
					// Each assignment replaces the buffer, which is already exhausted at this
					// point, with the rows for the next input solution.
					mSolutionIteratorForCurrentSubject = getSolutions(getArg().next());
				} while (!mSolutionIteratorForCurrentSubject.hasNext() && getArg().hasNext());
			}
			catch (Exception e) {
				// Checked exceptions from the query engine and the Drasator layer all reach the
				// caller as OperatorException.
				throw new OperatorException(e);
			}
			// Each new input solution refills the iterator, and this call then returns its first
			// row. Inputs without rows are skipped until one yields rows or the input ends.
			return computeNext();
		}
		else {
			// Reached only when the buffer is empty and the argument operator has no more input.
			return endOfData();
		}
	}

	/**
	 * Builds the Pellet queries for the given input solution and returns the extended solutions.
	 */
	private Iterator<Solution> getSolutions(final Solution solution)
			throws OperatorException,
			       IllegalRewritingException,
			       InvalidQueryException,
			       QueryEvaluationException,
			       DrasatorException,
			       MalformedQueryException {


		// Collecting into a set keeps equal rows once; output order then follows the set's
		// iteration order, not the query result order.
		Set<Solution> solutions = Sets.newHashSet();

		boolean dataProperty = false;
		boolean objectProperty = false;

		// With no subject or no object variable, no query is built and the empty iterator below is
		// returned, so the input solution produces no output at all.
		if (!mSubjects.isEmpty() && !mObjects.isEmpty()) {
			List<SelectQuery> ortizQueries = Lists.newArrayList();
			List<Entity> ortizSubjectValues = Lists.newArrayList();
			List<Entity> ortizObjectValues = Lists.newArrayList();
			SelectQuery ortizQuery;

			// Only the first variable of each set feeds the query; processOrtizQuery later writes
			// the same bound value into every variable of the set.
			Variable s = mSubjects.iterator().next();
			Variable o = mObjects.iterator().next();

			// A constant variable supplies its own value; otherwise the ID stored in the solution
			// is turned back into an RDF value through the mapping dictionary. A null value makes
			// the expression helpers below produce a Pellet variable instead of a named entity.
			Value subjValue = s.hasValue() ? s.getValue() : getMappings().getValue(solution.get(s.getName()));
			Value predicateValue =
					mPredicate.hasValue() ? mPredicate.getValue() : getMappings().getValue(solution.get(mPredicate.getName()));
			Value objValue = o.hasValue() ? o.getValue() : getMappings().getValue(solution.get(o.getName()));

			// Each class predicate maps to exactly one class-axiom query. The three
			// direct-subclass URIs are treated as synonyms, and so are the two strict ones.
			if (CLASS_TO_CLASS_PREDICATE.contains(predicateValue)) {
				ClassExpression ortizSubjectValue = getClassExpression(s, subjValue),
						ortizObjectValue = getClassExpression(o, objValue);

				ortizQuery = null;
				if (predicateValue.equals(RDFS.SUBCLASSOF)) {
					ortizQuery = QueryFactory.selectAll()
							.where(ortizSubjectValue.subClassOf(ortizObjectValue))
							.build();
				}
				else if (predicateValue.equals(OWL2.DISJOINTWITH)) {
					ortizQuery = QueryFactory.selectAll()
							.where(ortizSubjectValue.disjointWith(ortizObjectValue))
							.build();
				}
				else if (predicateValue.equals(OWL2.EQUIVALENTCLASS)) {
					ortizQuery = QueryFactory.selectAll()
							.where(ortizSubjectValue.equivalentTo(ortizObjectValue))
							.build();
				}
				else if (predicateValue.equals(DrasatorPropertyFunctions.ontology().directSubClassOf) ||
						 predicateValue.equals(SESAME.DIRECTSUBCLASSOF) ||
						 predicateValue.equals(DIRECT_SUBCLASSOF)) {
					ortizQuery = QueryFactory.selectAll()
							.where(ortizSubjectValue.directSubClassOf(ortizObjectValue))
							.build();
				}
				else if (predicateValue.equals(DrasatorPropertyFunctions.ontology().strictSubClassOf) ||
						 predicateValue.equals(STRICT_SUBCLASSOF)) {
					ortizQuery = QueryFactory.selectAll()
							.where(ortizSubjectValue.strictSubClassOf(ortizObjectValue))
							.build();

				}
				ortizQueries.add(ortizQuery);
				ortizSubjectValues.add(ortizSubjectValue);
				ortizObjectValues.add(ortizObjectValue);

			}
			// This test is a plain if, not else-if, so the rdf:type, domain and range branches
			// chain off it. A class predicate such as rdfs:subClassOf fails it, matches none of
			// those branches, and keeps only its class query. Whether a property entity is a data
			// or an object property is unknown, so both readings are built and filtered below.
			if (PROPERTY_TO_PROPERTY_PREDICATE.contains(predicateValue)) {
				DataProperty ortizSubjectDP = getDataPropertyExpression(s, subjValue);
				DataProperty ortizObjectDP = getDataPropertyExpression(o, objValue);

				ObjectProperty ortizSubjectOP = getObjectPropertyExpression(s, subjValue);
				ObjectProperty ortizObjectOP = getObjectPropertyExpression(o, objValue);
				SelectQuery ortizDPQuery = null, ortizOPQuery = null;

				if (predicateValue.equals(RDFS.SUBPROPERTYOF)) {
					ortizDPQuery = QueryFactory.selectAll()
							.where(ortizSubjectDP.subPropertyOf(ortizObjectDP))
							.build();
					ortizOPQuery = QueryFactory.selectAll()
							.where(ortizSubjectOP.subPropertyOf(ortizObjectOP))
							.build();
				}
				else if (predicateValue.equals(DrasatorPropertyFunctions.ontology().directSubPropertyOf) ||
						 predicateValue.equals(SESAME.DIRECTSUBPROPERTYOF) ||
						 predicateValue.equals(DIRECT_SUBPROPERTYOF)) {
					ortizDPQuery = QueryFactory.selectAll()
							.where(ortizSubjectDP.directSubPropertyOf(ortizObjectDP))
							.build();
					ortizOPQuery = QueryFactory.selectAll()
							.where(ortizSubjectOP.directSubPropertyOf(ortizObjectOP))
							.build();
				}

				else if (predicateValue.equals(DrasatorPropertyFunctions.ontology().strictSubPropertyOf) ||
						 predicateValue.equals(STRICT_SUBPROPERTYOF)) {
					ortizDPQuery = QueryFactory.selectAll()
							.where(ortizSubjectDP.strictSubPropertyOf(ortizObjectDP))
							.build();
					ortizOPQuery = QueryFactory.selectAll()
							.where(ortizSubjectOP.strictSubPropertyOf(ortizObjectOP))
							.build();
				}

				else if (predicateValue.equals(OWL2.EQUIVALENTPROPERTY)) {
					ortizDPQuery = QueryFactory.selectAll()
							.where(ortizSubjectDP.equivalentTo(ortizObjectDP))
							.build();
					ortizOPQuery = QueryFactory.selectAll()
							.where(ortizSubjectOP.equivalentTo(ortizObjectOP))
							.build();
				}

				else if (predicateValue.equals(OWL2.PROPERTY_DISJOINT_WITH)) {
					ortizDPQuery = QueryFactory.selectAll()
							.where(ortizSubjectDP.disjointWith(ortizObjectDP))
							.build();
					ortizOPQuery = QueryFactory.selectAll()
							.where(ortizSubjectOP.disjointWith(ortizObjectOP))
							.build();
				}


				// inverseOf exists only for object properties, so the data-property query stays
				// null and only the object-property reading can be kept.
				if (predicateValue.equals(OWL2.INVERSEOF)) {
					ortizOPQuery = QueryFactory.selectAll()
							.where(ortizSubjectOP.inverseOf(ortizObjectOP))
							.build();
				}


				// The data-property reading is dropped when the KB's object properties contain the
				// subject or the object entity, and the object-property reading is dropped in the
				// mirrored case. Example: for a subject named ex:p that the KB lists as an object
				// property, only the object-property query is run.
				if (ortizDPQuery != null && !mKB.getObjectProperties().contains(ortizSubjectOP) &&
				    !mKB.getObjectProperties().contains(ortizObjectOP)) {
					ortizSubjectValues.add(ortizSubjectDP);
					ortizObjectValues.add(ortizObjectDP);
					ortizQueries.add(ortizDPQuery);
				}
				if (ortizOPQuery != null && !mKB.getDataProperties().contains(ortizSubjectDP) &&
				    !mKB.getDataProperties().contains(ortizObjectDP)) {
					ortizSubjectValues.add(ortizSubjectOP);
					ortizObjectValues.add(ortizObjectOP);
					ortizQueries.add(ortizOPQuery);
				}
			}
			else if (predicateValue.equals(RDF.TYPE)) {
				// Only the subject is queried, through a declaration query; the object slot is
				// null, so processOrtizQuery binds no object variable for this query.
				if (objValue.equals(OWL2.ANNOTATIONPROPERTY)) {
					AnnotationProperty ortizSubjectValue = getAnnotationPropertyExpression(s, subjValue);
					SelectQuery ortizDPQuery = QueryFactory.selectAll().where(((NamedEntity) ortizSubjectValue).declaration()).build();
					ortizSubjectValues.add(ortizSubjectValue);
					ortizObjectValues.add(null);
					ortizQueries.add(ortizDPQuery);
				}

				else {
					DataProperty ortizSubjectDP = getDataPropertyExpression(s, subjValue);
					ObjectProperty ortizSubjectOP = getObjectPropertyExpression(s, subjValue);
					SelectQuery ortizDPQuery = null, ortizOPQuery = null;

					// Functionality applies to both property kinds, so both queries are built. The
					// other characteristics are object-property only. Membership in
					// owl:ObjectProperty or owl:DatatypeProperty is tested as being a subproperty
					// of the matching top property. An object value not listed here leaves both
					// queries null, so nothing is added.
					if (objValue.equals(OWL2.FUNCTIONALPROPERTY)) {
						ortizDPQuery = QueryFactory.selectAll()
								.where(ortizSubjectDP.functional()).build();
						ortizOPQuery = QueryFactory.selectAll()
								.where(ortizSubjectOP.functional()).build();
					}
					else if (objValue.equals(OWL2.OBJECTPROPERTY)) {
						ortizOPQuery = QueryFactory.selectAll()
								.where(ortizSubjectOP.subPropertyOf(
										TermFactory.namedObjectProperty(OWL2.TOP_OBJECT_PROPERTY.stringValue()))).build();

					}
					else if (objValue.equals(OWL2.DATATYPEPROPERTY)) {
						ortizDPQuery = QueryFactory.selectAll()
								.where(ortizSubjectDP.subPropertyOf(
										TermFactory.namedDataProperty(OWL2.TOP_DATA_PROPERTY.stringValue()))).build();
					}
					else if (objValue.equals(OWL2.SYMMETRICPROPERTY)) {
						ortizOPQuery = QueryFactory.selectAll()
								.where(ortizSubjectOP.symmetric()).build();
					}
					else if (objValue.equals(OWL2.ASYMMETRIC)) {
						ortizOPQuery = QueryFactory.selectAll()
								.where(ortizSubjectOP.asymmetric()).build();
					}
					else if (objValue.equals(OWL2.TRANSITIVEPROPERTY)) {
						ortizOPQuery = QueryFactory.selectAll()
								.where(ortizSubjectOP.transitive()).build();
					}
					else if (objValue.equals(OWL2.REFLEXIVE)) {
						ortizOPQuery = QueryFactory.selectAll()
								.where(ortizSubjectOP.reflexive()).build();
					}
					else if (objValue.equals(OWL2.IRREFLEXIVE)) {
						ortizOPQuery = QueryFactory.selectAll()
								.where(ortizSubjectOP.irreflexive()).build();
					}
					else if (objValue.equals(OWL2.INVERSEFUNCTIONALPROPERTY)) {
						ortizOPQuery = QueryFactory.selectAll()
								.where(ortizSubjectOP.inverseFunctional()).build();
					}
					// Type checks filter on the subject alone, because the object is a vocabulary
					// term and not a property.
					if (ortizDPQuery != null && !mKB.getObjectProperties().contains(ortizSubjectOP)) {
						ortizSubjectValues.add(ortizSubjectDP);
						ortizObjectValues.add(null);
						ortizQueries.add(ortizDPQuery);

					}
					if (ortizOPQuery != null && !mKB.getDataProperties().contains(ortizSubjectDP)) {
						ortizSubjectValues.add(ortizSubjectOP);
						ortizObjectValues.add(null);
						ortizQueries.add(ortizOPQuery);
					}
				}
			}

			else if (predicateValue.equals(RDFS.DOMAIN)) {
				// Domain uses the same class expression for both readings; each reading is
				// filtered only by the subject's declared kind.
				DataProperty ortizSubjectDP = getDataPropertyExpression(s, subjValue);
				ObjectProperty ortizSubjectOP = getObjectPropertyExpression(s, subjValue);
				ClassExpression ortizObjectValue = getClassExpression(o, objValue);
				SelectQuery ortizDPQuery = QueryFactory.selectAll()
						.where(ortizSubjectDP.domain(ortizObjectValue)).build();
				SelectQuery ortizOPQuery = QueryFactory.selectAll()
						.where(ortizSubjectOP.domain(ortizObjectValue)).build();
				if (!mKB.getObjectProperties().contains(ortizSubjectOP)) {
					ortizSubjectValues.add(ortizSubjectDP);
					ortizObjectValues.add(ortizObjectValue);
					ortizQueries.add(ortizDPQuery);
				}
				if (!mKB.getDataProperties().contains(ortizSubjectDP)) {
					ortizSubjectValues.add(ortizSubjectOP);
					ortizObjectValues.add(ortizObjectValue);
					ortizQueries.add(ortizOPQuery);
				}
			}

			else if (predicateValue.equals(RDFS.RANGE)) {
				DataProperty ortizSubjectDP = getDataPropertyExpression(s, subjValue);
				ObjectProperty ortizSubjectOP = getObjectPropertyExpression(s, subjValue);
				Datatype ortizObjectDP = getDatatypeExpression(o, objValue);
				ClassExpression ortizObjectOP = getClassExpression(o, objValue);

				SelectQuery ortizDPQuery = QueryFactory.selectAll()
						.where(ortizSubjectDP.range(ortizObjectDP)).build();
				SelectQuery ortizOPQuery = QueryFactory.selectAll()
						.where(ortizSubjectOP.range(ortizObjectOP)).build();

				// The data reading is also dropped when the object is a declared class, since a
				// data-property range is a datatype. The object reading is dropped only when the
				// subject is a declared data property.
				if (!mKB.getObjectProperties().contains(ortizSubjectOP) &&
				    !mKB.getClasses().contains(ortizObjectOP)) {

					ortizSubjectValues.add(ortizSubjectDP);
					ortizObjectValues.add(ortizObjectDP);
					ortizQueries.add(ortizDPQuery);
				}
				if (!mKB.getDataProperties().contains(ortizSubjectDP)) {
					ortizSubjectValues.add(ortizSubjectOP);
					ortizObjectValues.add(ortizObjectOP);
					ortizQueries.add(ortizOPQuery);
				}
			}


			// The three lists are parallel: index i of each list belongs to the same query. The
			// object list holds null for the rdf:type queries.
			processOrtizQueries(solution, solutions, ortizQueries, ortizSubjectValues, ortizObjectValues);
		}

		// An empty iterator here makes computeNext move on to the next input solution.
		return solutions.iterator();
	}

	/**
	 * Runs each query with its subject and object entity at the same position in the lists.
	 */
	private void processOrtizQueries(Solution theSolution,
	                                 Collection<Solution> theSolutions,
	                                 List<SelectQuery> theQueries,
	                                 List<Entity> theSubjects,
	                                 List<Entity> theObjects) {

		// Queries run in the order they were added, and each adds its rows to the same output
		// collection.
		for (int i = 0; i < theQueries.size(); i++) {
			processOrtizQuery(theSolution, theSolutions, theQueries.get(i),
			                  theSubjects.get(i),
			                  theObjects.get(i));
		}

	}

	/**
	 * Executes the query and adds a copy of the input solution, extended with the bound
	 * subject and object values, for every result.
	 */
	private void processOrtizQuery(Solution theSolution,
	                               Collection<Solution> theSolutions,
	                               SelectQuery theQuery,
	                               Entity theSubject,
	                               Entity theObject) {
		// The input copy itself is never changed; each result binding gets its own further copy,
		// so rows do not share state.
		Solution localSolution = theSolution.copy();
		if (theQuery != null) {
			MappingDictionary mappingDictionary = getMappings();
			ResultSet results = mQueryEngine.execute(theQuery);
			for (Binding binding : results) {
				boolean addSolution = true;
				Solution newSolution = localSolution.copy();
				// mapVarToURI returns null for named entities and for a null object slot, so only
				// slots that were Pellet variables are written back.
				URI sURI = mapVarToURI(binding, theSubject);
				URI oURI = mapVarToURI(binding, theObject);
				if (sURI != null) {
					// A bound URI listed in mToPrune marks the row as not to be added, rather than
					// leaving that variable unset.
					if (!mToPrune.contains(sURI)) {
						for (Variable subject : mSubjects) {
							// Every variable in the subject set receives the same dictionary ID
							// for the bound URI.
							newSolution.set(subject.getName(), mappingDictionary.getID(sURI));
						}
					}
					else {
						addSolution = false;
					}
				}
				if (addSolution && (oURI != null)) {
					if (!mToPrune.contains(oURI)) {
						for (Variable object : mObjects) {
							newSolution.set(object.getName(), mappingDictionary.getID(oURI));
						}
					}
					else {
						addSolution = false;
					}
				}
				// When both slots are named entities, nothing is bound and every returned binding
				// adds an unchanged copy of the input. Example: with ex:A and ex:B both constants,
				// an entailed subClassOf check passes the input solution through.
				if (addSolution || !((theSubject instanceof com.clarkparsia.pellet.api.term.entity.Variable) ||
				                     (theObject instanceof com.clarkparsia.pellet.api.term.entity.Variable))) {
					// a pruned value bound to a variable is not added
					theSolutions.add(newSolution);
				}
			}
		}

	}

	/**
	 * Returns the URI bound to the given variable entity, or null if the entity is not a variable
	 * or is not bound to a named term.
	 */
	private URI mapVarToURI(Binding theBinding, Entity theVar) {

		// A null entity, which is the object slot of the rdf:type queries, and a named entity both
		// yield null.
		if (theVar != null && theVar.isVariable()) {
			com.clarkparsia.pellet.api.term.Term term = theBinding.apply((com.clarkparsia.pellet.api.term.entity.Variable) theVar);
			if (term != null && term.isNamed()) {
				// Only named terms become URIs, built from the term name through the shared value
				// factory; an unnamed term yields null, and that slot is left unset.
				return VF.createURI(((NamedTerm) term).getName());
			}
			else {
				return null;
			}
		}
		return null;
	}

	/**
	 * A non-null value becomes a named datatype from its string form; a null value becomes a
	 * datatype variable.
	 */
	private Datatype getDatatypeExpression(Variable theVar, Value value) {
		if (value != null) {
			return TermFactory.namedDatatype(value.stringValue());
		}
		else {
			return TermFactory.datatypeVariable("v" + theVar);
		}
	}

	/**
	 * A null value becomes a class variable named after the operator variable. For example,
	 * variable name 3 gives "v3", which keeps subject and object variables distinct within one
	 * query.
	 */
	private ClassExpression getClassExpression(Variable theVar, Value value) {
		if (value != null) {
			return TermFactory.namedClass(value.stringValue());
		}
		else {
			return TermFactory.classVariable("v" + theVar.getName());
		}
	}

	/**
	 * A constant gives a named annotation property; otherwise an annotation-property variable
	 * named with the same "v" prefix is created for the declaration query.
	 */
	private AnnotationProperty getAnnotationPropertyExpression(Variable theVar, Value value) {
		if (value != null) {
			return TermFactory.namedAnnotationProperty(value.stringValue());
		}
		else {
			return TermFactory.annotationPropertyVariable("v" + theVar.getName());
		}
	}


	/**
	 * Follows the same rule as the class helper. The object-property and data-property helpers
	 * give the same variable name for one operator variable, so either reading binds the same
	 * slot.
	 */
	private ObjectProperty getObjectPropertyExpression(Variable theVar, Value value) {
		if (value != null) {
			return TermFactory.namedObjectProperty(value.stringValue());
		}
		else {
			return TermFactory.objectPropertyVariable("v" + theVar.getName());
		}
	}

	/**
	 * A named data property is built from the value's string form, so the KB containment checks in
	 * getSolutions can compare it with the declared data properties.
	 */
	private DataProperty getDataPropertyExpression(Variable theVar, Value value) {
		if (value != null) {
			return TermFactory.namedDataProperty(value.stringValue());
		}
		else {
			return TermFactory.dataPropertyVariable("v" + theVar.getName());
		}
	}

	/**
	 * Visitors receive this operator directly; no child is visited here.
	 */
	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);

	}

	@Override
	public String toString() {
		// Shows the subject set, predicate and object set, which is enough to tell TBox operators
		// apart in a printed plan.
		return "TBoxOp(" + mSubjects + " " + mPredicate + " " + mObjects + ")";
	}

}
