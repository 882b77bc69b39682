/*
 * Evaluates TBox atoms as one step of a query pipeline: for each solution pulled from the argument
 * operator, it resolves the atom's subject, predicate and object either to constants or to
 * reasoner query variables, builds one select query, and turns each result binding into an
 * extended copy of that input solution. computeNext drives the loop, getSolutions picks the query
 * from the predicate (and, where that is ambiguous, from the atom's TermType), processOrtizQuery
 * runs it and writes bound URIs back as dictionary IDs, and the get*Expression helpers build named
 * terms or variables. Results for one input are buffered in an iterator field that computeNext
 * drains before pulling the next input.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.IllegalRewritingException;
import com.clarkparsia.blackout.InvalidQueryException;
import com.clarkparsia.blackout.Term;
import com.clarkparsia.blackout.TermType;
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
import org.openrdf.model.vocabulary.OWL;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.RDFS;
import org.openrdf.model.vocabulary.SESAME;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;

/**
 * Answers TBox atoms by querying the knowledge base for each incoming solution.
 */
final class TBoxOp extends AbstractUnaryOperator implements ReasoningOperator {

    /**
     * Shared by all instances; mapVarToURI uses it to turn names returned by the reasoner back
     * into URIs.
     */
    private static final ValueFactory VF = DrasatorValueFactory.instance();

    /**
     * Every variable here receives the subject URI of each result binding, but only the first one,
     * in the order given to the constructor, is used to build the query.
     */
    private final Set<Variable> mSubjects;

    /**
     * A constant or a variable looked up in each input solution; its value selects which kind of
     * query getSolutions builds.
     */
    private final Variable mPredicate;

    /**
     * Mirrors mSubjects for the object position: the first variable builds the query and all of
     * them receive the bound object URI.
     */
    private final Set<Variable> mObjects;

    /**
     * Created once from mKB in the constructor and reused for every input solution.
     */
    private final QueryEngine mQueryEngine;

    /**
     * Its TermType separates data-property from object-property forms (and, for domain and range,
     * the kind of object) when the predicate alone does not decide.
     */
    private final Term mAtom;

    /**
     * Holds the outputs for the most recent input solution; computeNext must empty it before it
     * asks the argument for more input.
     */
    private Iterator<Solution> mSolutionIteratorForCurrentSubject;

    /**
     * A binding that gives one of these URIs to a subject or object variable is dropped in
     * processOrtizQuery. The field is static, so every instance reads the same set.
     */
    private static final Set<URI> mToPrune = Sets.newHashSet();

    /**
     * Vocabulary URI accepted alongside the Drasator and Sesame forms of the same predicate when
     * choosing the query to build.
     */
    public static final URI DIRECT_SUBCLASSOF = (URI) SesameRDFFactory.INSTANCE.getVocabulary().SPARQL_directSubClassOf.getNode();
    
    /**
     * Accepted with the Drasator and Sesame direct sub-property URIs as the trigger for a
     * directSubPropertyOf query.
     */
    public static final URI DIRECT_SUBPROPERTYOF = (URI) SesameRDFFactory.INSTANCE.getVocabulary().SPARQL_directSubPropertyOf.getNode();

    /**
     * Accepted with the Drasator strict subclass URI as the trigger for a strictSubClassOf query.
     */
    public static final URI STRICT_SUBCLASSOF = (URI) SesameRDFFactory.INSTANCE.getVocabulary().SPARQL_strictSubClassOf.getNode();
    
    /**
     * Accepted with the Drasator strict sub-property URI as the trigger for a strictSubPropertyOf
     * query.
     */
    public static final URI STRICT_SUBPROPERTYOF = (URI) SesameRDFFactory.INSTANCE.getVocabulary().SPARQL_strictSubPropertyOf.getNode();
    
    /**
     * Source of every answer; the query engine is built over it.
     */
    private final KnowledgeBase mKB;

    /**
     * Built through assisted injection. The variable sets are copied into immutable sets, so later
     * changes to the caller's sets do not reach this operator, and the copies keep their iteration
     * order.
     */
    @Inject
    protected TBoxOp(@Assisted KnowledgeBase theKB, @Assisted ExecutionContext theConn, @Assisted final Term theAtom,
            @Assisted("subjects") Set<Variable> theSubject, @Assisted("predicate") Variable thePredicate,
            @Assisted("objects") Set<Variable> theSetOfObjects, @Assisted Operator theArg) {
        super(theConn, theArg);

        mSubjects = ImmutableSet.copyOf(theSubject);
        mPredicate = thePredicate;
        mObjects = ImmutableSet.copyOf(theSetOfObjects);

        // Starting with an empty iterator makes the first computeNext call go straight to the
        // argument operator.
        final List<Solution> solutionsForCurrentSubject = Lists.newArrayList();
        mSolutionIteratorForCurrentSubject = solutionsForCurrentSubject.iterator();

        mKB = theKB;

        mQueryEngine = QueryEngineFactory.createQueryEngine(mKB);

        mAtom = theAtom;
    }

    /**
     * Returns the names of the subject and object variables that are not constants; the predicate
     * is not included. The union counts a variable that is both a subject and an object once.
     */
    public Collection<Integer> getVars() {
        final Set<Integer> aSet = Sets.newHashSet();

        for (Variable aVar : Sets.union(mSubjects, mObjects)) {
            if (!aVar.hasValue()) {
                aSet.add(aVar.getName());
            }
        }

        return aSet;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Solution computeNext() throws OperatorException {
        // Drains the buffer first, then refills it from the next input, and stops only when both
        // are exhausted.
        while (true) {
            if (mSolutionIteratorForCurrentSubject.hasNext()) {
                return mSolutionIteratorForCurrentSubject.next();
            }
            else if (getArg().hasNext()) {
                try {
                    // Every exception raised while building or running the query, checked or not,
                    // is rethrown as an OperatorException, so callers see a single failure type.
                    mSolutionIteratorForCurrentSubject = getSolutions(getArg().next());
                }
                catch (Exception e) {
                    throw new OperatorException(e);
                }

                // Loops because getSolutions can return an empty iterator. It keeps pulling input
                // until a solution is found or the input runs out.
                continue;
            }

            // Reached only when the buffer is empty and the argument has no more solutions.
            return endOfData();
        }
    }

    /**
     * Builds and runs at most one reasoner query for a single input solution. It returns an empty
     * iterator when the subject or object set is empty, when no branch matches the predicate, or
     * when the atom type fits none of the inner cases, because the query then stays null.
     */
    private Iterator<Solution> getSolutions(Solution solution) throws OperatorException, IllegalRewritingException,
            InvalidQueryException, QueryEvaluationException, DrasatorException, MalformedQueryException {
        final Set<Solution> solutions = Sets.newHashSet();

        if (!(mSubjects.isEmpty() || mObjects.isEmpty())) {
            SelectQuery ortizQuery = null;
            Entity subjectExpression = null;
            Entity objectExpression = null;

            // Only one variable per position goes into the query; processOrtizQuery later copies
            // the bound value to the others.
            final Variable subjectVariable = mSubjects.iterator().next();
            final Variable objectVariable = mObjects.iterator().next();

            // A constant is used as is; otherwise the solution's ID for that variable is mapped
            // back to a value. Example: for unbound variable 3 whose solution entry maps to a
            // class URI, the query uses that named class; if the lookup gives null, the helper
            // builds the query variable v3.
            final Value subjValue = subjectVariable.hasValue() ? subjectVariable.getValue() : getMappings().getValue(
                    solution.get(subjectVariable.getName()));
            final Value predicateValue = mPredicate.hasValue() ? mPredicate.getValue() : getMappings().getValue(
                    solution.get(mPredicate.getName()));
            final Value objValue = objectVariable.hasValue() ? objectVariable.getValue() : getMappings().getValue(
                    solution.get(objectVariable.getName()));

            // Class axioms need class expressions on both sides, whether they are named classes or
            // class variables.
            if (predicateValue.equals(RDFS.SUBCLASSOF)) {
                subjectExpression = getClassExpression(subjectVariable, subjValue);
                objectExpression = getClassExpression(objectVariable, objValue);

                ortizQuery = QueryFactory.selectAll().where(((ClassExpression) subjectExpression)
                        .subClassOf((ClassExpression) objectExpression)).build();
            }
            else if (predicateValue.equals(OWL.DISJOINTWITH)) {
                subjectExpression = getClassExpression(subjectVariable, subjValue);
                objectExpression = getClassExpression(objectVariable, objValue);

                ortizQuery = QueryFactory.selectAll().where(((ClassExpression) subjectExpression)
                        .disjointWith((ClassExpression) objectExpression)).build();
            }
            else if (predicateValue.equals(OWL.EQUIVALENTCLASS)) {
                subjectExpression = getClassExpression(subjectVariable, subjValue);
                objectExpression = getClassExpression(objectVariable, objValue);

                ortizQuery = QueryFactory.selectAll().where(((ClassExpression) subjectExpression)
                        .equivalentTo((ClassExpression) objectExpression)).build();
            }
            else if (predicateValue.equals(DrasatorPropertyFunctions.ontology().directSubClassOf) ||
                     predicateValue.equals(SESAME.DIRECTSUBCLASSOF) || predicateValue.equals(DIRECT_SUBCLASSOF)) {
                subjectExpression = getClassExpression(subjectVariable, subjValue);
                objectExpression = getClassExpression(objectVariable, objValue);

                ortizQuery = QueryFactory.selectAll().where(((ClassExpression) subjectExpression)
                        .directSubClassOf((ClassExpression) objectExpression)).build();
            }
            else if (predicateValue.equals(DrasatorPropertyFunctions.ontology().strictSubClassOf) ||
                     predicateValue.equals(STRICT_SUBCLASSOF)) {
                subjectExpression = getClassExpression(subjectVariable, subjValue);
                objectExpression = getClassExpression(objectVariable, objValue);

                ortizQuery = QueryFactory.selectAll().where(((ClassExpression) subjectExpression)
                        .strictSubClassOf((ClassExpression) objectExpression)).build();
            }
            else if (predicateValue.equals(OWL.INVERSEOF)) {
                subjectExpression = getObjectPropertyExpression(subjectVariable, subjValue);
                objectExpression = getObjectPropertyExpression(objectVariable, objValue);

                ortizQuery = QueryFactory.selectAll().where(((ObjectProperty) subjectExpression)
                        .inverseOf((ObjectProperty) objectExpression)).build();

            }
            else if (predicateValue.equals(RDFS.SUBPROPERTYOF)) {
                if (mAtom.getType().equals(TermType.DATA_PROPERTY_TO_DATA_PROPERTY_ASSERTION)) {
                    subjectExpression = getDataPropertyExpression(subjectVariable, subjValue);
                    objectExpression = getDataPropertyExpression(objectVariable, objValue);

                    ortizQuery = QueryFactory.selectAll().where(((DataProperty) subjectExpression)
                            .subPropertyOf((DataProperty) objectExpression)).build();
                }
                else if (mAtom.getType().equals(TermType.OBJECT_PROPERTY_TO_OBJECT_PROPERTY_ASSERTION)) {
                    subjectExpression = getObjectPropertyExpression(subjectVariable, subjValue);
                    objectExpression = getObjectPropertyExpression(objectVariable, objValue);

                    ortizQuery = QueryFactory.selectAll().where(((ObjectProperty) subjectExpression)
                            .subPropertyOf((ObjectProperty) objectExpression)).build();
                }
            }
            else if (predicateValue.equals(DrasatorPropertyFunctions.ontology().directSubPropertyOf) ||
                     predicateValue.equals(SESAME.DIRECTSUBPROPERTYOF) || predicateValue.equals(DIRECT_SUBPROPERTYOF)) {
                if (mAtom.getType().equals(TermType.DATA_PROPERTY_TO_DATA_PROPERTY_ASSERTION)) {
                    subjectExpression = getDataPropertyExpression(subjectVariable, subjValue);
                    objectExpression = getDataPropertyExpression(objectVariable, objValue);

                    ortizQuery = QueryFactory.selectAll().where(((DataProperty) subjectExpression)
                            .directSubPropertyOf((DataProperty) objectExpression)).build();
                }
                else if (mAtom.getType().equals(TermType.OBJECT_PROPERTY_TO_OBJECT_PROPERTY_ASSERTION)) {
                    subjectExpression = getObjectPropertyExpression(subjectVariable, subjValue);
                    objectExpression = getObjectPropertyExpression(objectVariable, objValue);

                    ortizQuery = QueryFactory.selectAll().where(((ObjectProperty) subjectExpression)
                            .directSubPropertyOf((ObjectProperty) objectExpression)).build();
                }
            }
            else if (predicateValue.equals(DrasatorPropertyFunctions.ontology().strictSubPropertyOf) ||
                     predicateValue.equals(STRICT_SUBPROPERTYOF)) {
                if (mAtom.getType().equals(TermType.DATA_PROPERTY_TO_DATA_PROPERTY_ASSERTION)) {
                    subjectExpression = getDataPropertyExpression(subjectVariable, subjValue);
                    objectExpression = getDataPropertyExpression(objectVariable, objValue);

                    ortizQuery = QueryFactory.selectAll().where(((DataProperty) subjectExpression)
                            .strictSubPropertyOf((DataProperty) objectExpression)).build();
                }
                else if (mAtom.getType().equals(TermType.OBJECT_PROPERTY_TO_OBJECT_PROPERTY_ASSERTION)) {
                    subjectExpression = getObjectPropertyExpression(subjectVariable, subjValue);
                    objectExpression = getObjectPropertyExpression(objectVariable, objValue);

                    ortizQuery = QueryFactory.selectAll().where(((ObjectProperty) subjectExpression)
                            .strictSubPropertyOf((ObjectProperty) objectExpression)).build();
                }
            }
            else if (predicateValue.equals(OWL.EQUIVALENTPROPERTY)) {
                if (mAtom.getType().equals(TermType.DATA_PROPERTY_TO_DATA_PROPERTY_ASSERTION)) {
                    subjectExpression = getDataPropertyExpression(subjectVariable, subjValue);
                    objectExpression = getDataPropertyExpression(objectVariable, objValue);

                    ortizQuery = QueryFactory.selectAll().where(((DataProperty) subjectExpression)
                            .equivalentTo((DataProperty) objectExpression)).build();
                }
                else if (mAtom.getType().equals(TermType.OBJECT_PROPERTY_TO_OBJECT_PROPERTY_ASSERTION)) {
                    subjectExpression = getObjectPropertyExpression(subjectVariable, subjValue);
                    objectExpression = getObjectPropertyExpression(objectVariable, objValue);

                    ortizQuery = QueryFactory.selectAll().where(((ObjectProperty) subjectExpression)
                            .equivalentTo((ObjectProperty) objectExpression)).build();
                }
            }
            else if (predicateValue.equals(OWL2.PROPERTY_DISJOINT_WITH)) {
                if (mAtom.getType().equals(TermType.DATA_PROPERTY_TO_DATA_PROPERTY_ASSERTION)) {
                    subjectExpression = getDataPropertyExpression(subjectVariable, subjValue);
                    objectExpression = getDataPropertyExpression(objectVariable, objValue);

                    ortizQuery = QueryFactory.selectAll().where(((DataProperty) subjectExpression)
                            .disjointWith((DataProperty) objectExpression)).build();
                }
                else if (mAtom.getType().equals(TermType.OBJECT_PROPERTY_TO_OBJECT_PROPERTY_ASSERTION)) {
                    subjectExpression = getObjectPropertyExpression(subjectVariable, subjValue);
                    objectExpression = getObjectPropertyExpression(objectVariable, objValue);

                    ortizQuery = QueryFactory.selectAll().where(((ObjectProperty) subjectExpression)
                            .disjointWith((ObjectProperty) objectExpression)).build();
                }
            }
            else if (predicateValue.equals(RDFS.DOMAIN)) {
                if (mAtom.getType().equals(TermType.DATA_PROPERTY_TO_CLASS_ASSERTION)) {
                    subjectExpression = getDataPropertyExpression(subjectVariable, subjValue);
                    objectExpression = getClassExpression(objectVariable, objValue);

                    ortizQuery = QueryFactory.selectAll().where(((DataProperty) subjectExpression)
                            .domain((ClassExpression) objectExpression)).build();
                }
                else if (mAtom.getType().equals(TermType.OBJECT_PROPERTY_TO_CLASS_ASSERTION)) {
                    subjectExpression = getObjectPropertyExpression(subjectVariable, subjValue);
                    objectExpression = getClassExpression(objectVariable, objValue);

                    ortizQuery = QueryFactory.selectAll().where(((ObjectProperty) subjectExpression)
                            .domain((ClassExpression) objectExpression)).build();
                }
            }
            else if (predicateValue.equals(RDFS.RANGE)) {
                if (mAtom.getType().equals(TermType.DATA_PROPERTY_TO_DATATYPE_ASSERTION)) {
                    subjectExpression = getDataPropertyExpression(subjectVariable, subjValue);
                    objectExpression = getDatatypeExpression(objectVariable, objValue);

                    ortizQuery = QueryFactory.selectAll().where(((DataProperty) subjectExpression)
                            .range((Datatype) objectExpression)).build();
                }
                else if (mAtom.getType().equals(TermType.OBJECT_PROPERTY_TO_CLASS_ASSERTION)) {
                    subjectExpression = getObjectPropertyExpression(subjectVariable, subjValue);
                    objectExpression = getClassExpression(objectVariable, objValue);

                    ortizQuery = QueryFactory.selectAll().where(((ObjectProperty) subjectExpression)
                            .range((ClassExpression) objectExpression)).build();
                }
            }
            else if (predicateValue.equals(RDF.TYPE)) {
                if (objValue.equals(OWL.SYMMETRICPROPERTY)) {
                    subjectExpression = getObjectPropertyExpression(subjectVariable, subjValue);

                    ortizQuery = QueryFactory.selectAll().where(((ObjectProperty) subjectExpression).symmetric())
                            .build();
                }
                else if (objValue.equals(OWL2.ASYMMETRIC)) {
                    subjectExpression = getObjectPropertyExpression(subjectVariable, subjValue);

                    ortizQuery = QueryFactory.selectAll()
                            .where(((ObjectProperty) subjectExpression).asymmetric()).build();
                }
                else if (objValue.equals(OWL.TRANSITIVEPROPERTY)) {
                    subjectExpression = getObjectPropertyExpression(subjectVariable, subjValue);

                    ortizQuery = QueryFactory.selectAll().where(((ObjectProperty) subjectExpression).transitive())
                            .build();
                }
                else if (objValue.equals(OWL2.REFLEXIVE)) {
                    subjectExpression = getObjectPropertyExpression(subjectVariable, subjValue);

                    ortizQuery = QueryFactory.selectAll().where(((ObjectProperty) subjectExpression).reflexive())
                            .build();
                }
                else if (objValue.equals(OWL2.IRREFLEXIVE)) {
                    subjectExpression = getObjectPropertyExpression(subjectVariable, subjValue);

                    ortizQuery = QueryFactory.selectAll().where(((ObjectProperty) subjectExpression).irreflexive())
                            .build();
                }
                else if (objValue.equals(OWL2.FUNCTIONALPROPERTY)) {
                    // Functional applies to both data and object properties, so the atom type
                    // decides which; inverse functional below is built only for object properties.
                    if (mAtom.getType().equals(TermType.DATA_PROPERTY_CHARACTERISTIC_ASSERTION)) {
                        subjectExpression = getDataPropertyExpression(subjectVariable, subjValue);

                        ortizQuery = QueryFactory.selectAll().where(((DataProperty) subjectExpression).functional())
                                .build();
                    }
                    else if (mAtom.getType().equals(TermType.OBJECT_PROPERTY_CHARACTERISTIC_ASSERTION)) {
                        subjectExpression = getObjectPropertyExpression(subjectVariable, subjValue);

                        ortizQuery = QueryFactory.selectAll().where(
                                ((ObjectProperty) subjectExpression).functional()).build();
                    }
                }
                else if (objValue.equals(OWL2.INVERSEFUNCTIONALPROPERTY)) {
                    subjectExpression = getObjectPropertyExpression(subjectVariable, subjValue);

                    ortizQuery = QueryFactory.selectAll().where(
                            ((ObjectProperty) subjectExpression).inverseFunctional()).build();
                }
                else if (objValue.equals(OWL2.ANNOTATIONPROPERTY)) {
                    // Asks whether the annotation property is declared; when the subject is a
                    // variable, the reasoner enumerates the declared annotation properties.
                    subjectExpression = getAnnotationPropertyExpression(subjectVariable, subjValue);

                    if (subjectExpression.isVariable()) {
                        ortizQuery = QueryFactory.selectAll().where(
                                ((NamedEntity) subjectExpression).declaration()).build();
                    }
                    else {
                        ortizQuery = QueryFactory.selectAll().where(
                                ((NamedEntity) subjectExpression).declaration()).build();
                    }
                }
            }

            // Runs even when ortizQuery is null; processOrtizQuery then adds nothing.
            processOrtizQuery(solution, solutions, ortizQuery, subjectExpression, objectExpression);
        }

        // The set is hash-based, so output solutions that are equal under Solution's equals are
        // emitted once, in no fixed order.
        return solutions.iterator();
    }

    /**
     * Runs the query and adds one solution per accepted binding to theSolutions. A query with only
     * named terms adds an unchanged copy of the input for each binding, while variables get their
     * bound URIs stored as dictionary IDs.
     */
    private void processOrtizQuery(Solution theSolution, Collection<Solution> theSolutions, SelectQuery theQuery,
            Entity theSubject, Entity theObject) {
        // The input solution is never changed; each output is built from its own copy.
        Solution localSolution = theSolution.copy();

        // A null query means the atom was not recognised, so the input solution produces no
        // output.
        if (theQuery != null) {
            final MappingDictionary aDict = getMappings();
            final ResultSet aResult = mQueryEngine.execute(theQuery);

            for (final Binding binding : aResult) {
                boolean addSolution = true;

                // A fresh copy per binding keeps values from one binding out of the next.
                final Solution newSolution = localSolution.copy();

                // Each URI is null unless its expression is a query variable the binding maps to a
                // named term; when it is null, that position is left as in the input.
                final URI sURI = mapVarToURI(binding, theSubject);
                final URI oURI = mapVarToURI(binding, theObject);

                if (sURI != null) {
                    if (!mToPrune.contains(sURI)) {
                        for (final Variable subject : mSubjects) {
                            // Every subject variable receives the same dictionary ID, so all of
                            // them end up bound to the same URI.
                            newSolution.set(subject.getName(), aDict.getID(sURI));
                        }
                    }
                    else {
                        addSolution = false;
                    }
                }

                // The object is not checked once the subject has already rejected the binding.
                if (addSolution && oURI != null) {
                    if (!mToPrune.contains(oURI)) {
                        for (final Variable object : mObjects) {
                            newSolution.set(object.getName(), aDict.getID(oURI));
                        }
                    }
                    else {
                        addSolution = false;
                    }
                }

                // A rejected binding is skipped rather than emitted with partial values.
                if (!addSolution && (theSubject instanceof
                                             com.clarkparsia.pellet.api.term.entity.Variable
                                     ||
                                     theObject instanceof com.clarkparsia.pellet.api.term.entity.Variable)) {
                    continue;
                }

                theSolutions.add(newSolution);
            }
        }
    }

    /**
     * Returns a URI only when the entity is a reasoner variable and the binding maps it to a named
     * term; named entities, null entities and unnamed results all give null.
     */
    private URI mapVarToURI(Binding theBinding, Entity theVar) {
        if (theVar != null && theVar.isVariable()) {
            com.clarkparsia.pellet.api.term.Term aValue = theBinding
                    .apply((com.clarkparsia.pellet.api.term.entity.Variable) theVar);

            if (aValue != null && aValue.isNamed()) {
                return VF.createURI(((NamedTerm) aValue).getName());
            }

            return null;
        }

        return null;
    }

    /**
     * Turns a known value into a named datatype from its string form; otherwise it makes a
     * datatype variable for the reasoner to bind.
     */
    private Datatype getDatatypeExpression(Variable theVar, Value value) {
        if (value != null) {
            return TermFactory.namedDatatype(value.stringValue());
        }

        return TermFactory.datatypeVariable("v" + theVar);
    }

    /**
     * A known value becomes a named class. Otherwise the class variable is named "v" plus the
     * variable's name, so variable 3 becomes v3.
     */
    private ClassExpression getClassExpression(Variable theVar, Value value) {
        if (value != null) {
            return TermFactory.namedClass(value.stringValue());
        }

        return TermFactory.classVariable("v" + theVar.getName());
    }

    /**
     * Follows the same pattern as the class helper: a named annotation property when the value is
     * known, otherwise a variable such as v3.
     */
    private AnnotationProperty getAnnotationPropertyExpression(Variable theVar, Value value) {
        if (value != null) {
            return TermFactory.namedAnnotationProperty(value.stringValue());
        }

        return TermFactory.annotationPropertyVariable("v" + theVar.getName());
    }

    /**
     * A known value becomes a named object property; otherwise an object-property variable is
     * named "v" plus the variable name.
     */
    private ObjectProperty getObjectPropertyExpression(Variable theVar, Value value) {
        if (value != null) {
            return TermFactory.namedObjectProperty(value.stringValue());
        }

        return TermFactory.objectPropertyVariable("v" + theVar.getName());
    }

    /**
     * A known value becomes a named data property; otherwise a data-property variable is named "v"
     * plus the variable name.
     */
    private DataProperty getDataPropertyExpression(Variable theVar, Value value) {
        if (value != null) {
            return TermFactory.namedDataProperty(value.stringValue());
        }

        return TermFactory.dataPropertyVariable("v" + theVar.getName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void accept(OperatorVisitor theVisitor) {
        // Double dispatch, so visitors can tell this operator apart from other operator types.
        theVisitor.visit(this);
    }

}
