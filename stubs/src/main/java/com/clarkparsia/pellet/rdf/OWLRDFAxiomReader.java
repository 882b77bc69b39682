// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.rdf.OWLRDFAxiomReader
package com.clarkparsia.pellet.rdf;

import com.clarkparsia.pellet.api.io.OntologyReaderOptions;
import com.clarkparsia.pellet.api.kb.AxiomStore;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.Declaration;
import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.clarkparsia.pellet.api.term.builtins.Datatypes;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.Literal;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedDataProperty;
import com.clarkparsia.pellet.api.term.entity.NamedEntity;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.selrobex.common.base.Options;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Reads axioms from RDF by the mapping of OWL 2 to RDF graphs: declarations, class axioms with class expressions in
 * blank nodes and RDF lists, property axioms and characteristics, keys, chains, and, if the options ask for them,
 * assertions about individuals. Whether a property is a data property comes from its declaration, from the store
 * given, from its range or from literal values.
 */
final class OWLRDFAxiomReader implements RDFAxiomReader {

    private static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

    private static final String RDFS = "http://www.w3.org/2000/01/rdf-schema#";

    private static final String OWL = "http://www.w3.org/2002/07/owl#";

    private static final String XSD = "http://www.w3.org/2001/XMLSchema#";

    private static final String TYPE = RDF + "type";

    private static final String RULE = "tag:drasator:api:rule:";

    private static final Set<String> CHARACTERISTICS = ImmutableSet.of(OWL + "FunctionalProperty", OWL + "InverseFunctionalProperty",
                                                                       OWL + "TransitiveProperty", OWL + "SymmetricProperty",
                                                                       OWL + "AsymmetricProperty", OWL + "ReflexiveProperty",
                                                                       OWL + "IrreflexiveProperty");

    private final Options mOptions;

    private final AxiomStore mStore;

    OWLRDFAxiomReader(final Options theOptions) {
        this(theOptions, null);
    }

    OWLRDFAxiomReader(final Options theOptions, final AxiomStore theStore) {
        mOptions = theOptions;
        mStore = theStore;
    }

    /**
     * @return true if assertions about individuals are read: the options ask for them and for all axioms, not only
     * the schema
     */
    private boolean readIndividuals() {
        return mOptions.get(OntologyReaderOptions.READ_INDIVIDUALS) && mOptions.get(OntologyReaderOptions.SCOPE) != OntologyReaderOptions.Scope.SCHEMA;
    }

    /**
     * A node of the graph read, independent of the RDF library.
     */
    private static final class Node {

        final char mKind;

        final String mLabel;

        final String mDatatype;

        final String mLanguage;

        Node(final char theKind, final String theLabel, final String theDatatype, final String theLanguage) {
            mKind = theKind;
            mLabel = theLabel;
            mDatatype = theDatatype;
            mLanguage = theLanguage;
        }

        boolean isURI() {
            return mKind == 'u';
        }

        boolean isBlank() {
            return mKind == 'b';
        }

        boolean isLiteral() {
            return mKind == 'l';
        }

        boolean isVariable() {
            return mKind == 'v';
        }

        @Override
        public boolean equals(final Object theObject) {
            if (!(theObject instanceof Node)) {
                return false;
            }
            final Node aNode = (Node) theObject;
            return mKind == aNode.mKind && mLabel.equals(aNode.mLabel) && Objects.equals(mDatatype, aNode.mDatatype)
                   && Objects.equals(mLanguage, aNode.mLanguage);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mKind, mLabel, mDatatype, mLanguage);
        }

        @Override
        public String toString() {
            return mLabel;
        }
    }

    @Override
    public <T, N, R extends N, U extends R, I extends Iterator<T>> void read(final AbstractRDFInput<?, T, N, R, U, I> theInput,
                                                                            final RDFAxiomHandler theHandler) {
        final AbstractRDFFactory<T, N, R, U> aFactory = theInput.getFactory();
        final ListMultimap<Node, Map.Entry<String, Node>> aBySubject = ArrayListMultimap.create();
        final I aTriples = theInput.find(null, null, null);
        try {
            while (aTriples.hasNext()) {
                final T aTriple = aTriples.next();
                final U aPredicate = aFactory.getTriplePredicate(aTriple);
                // a variable predicate is named with a leading '?'
                final String aPredicateLabel = (aFactory.isVariable(aPredicate) ? "?" : "") + aFactory.getLabel(aPredicate);
                aBySubject.put(node(aFactory, aFactory.getTripleSubject(aTriple)),
                               Maps.immutableEntry(aPredicateLabel, node(aFactory, aFactory.getTripleObject(aTriple))));
            }
        }
        finally {
            theInput.close(aTriples);
        }
        new Graph(aBySubject, theHandler).read();
    }

    private static <N> Node node(final AbstractRDFFactory<?, N, ?, ?> theFactory, final N theNode) {
        if (theFactory.isVariable(theNode)) {
            return new Node('v', theFactory.getLabel(theNode), null, null);
        }
        if (theFactory.isLiteral(theNode)) {
            return new Node('l', theFactory.getLabel(theNode), theFactory.getLiteralDatatype(theNode), theFactory.getLiteralLanguage(theNode));
        }
        return new Node(theFactory.isBlank(theNode) ? 'b' : 'u', theFactory.getLabel(theNode), null, null);
    }

    /**
     * The reading of one graph.
     */
    private final class Graph {

        private final ListMultimap<Node, Map.Entry<String, Node>> mTriples;

        private final RDFAxiomHandler mHandler;

        private final Set<String> mClasses = Sets.newHashSet();

        private final Set<String> mObjectProperties = Sets.newHashSet();

        private final Set<String> mDataProperties = Sets.newHashSet();

        private final Set<String> mAnnotationProperties = Sets.newHashSet();

        private final Set<String> mDatatypes = Sets.newHashSet();

        private final Set<NamedEntity> mEntities = Sets.newLinkedHashSet();

        Graph(final ListMultimap<Node, Map.Entry<String, Node>> theTriples, final RDFAxiomHandler theHandler) {
            mTriples = theTriples;
            mHandler = theHandler;
        }

        private List<Node> objects(final Node theSubject, final String thePredicate) {
            final List<Node> aObjects = Lists.newArrayList();
            for (Map.Entry<String, Node> aEntry : mTriples.get(theSubject)) {
                if (aEntry.getKey().equals(thePredicate)) {
                    aObjects.add(aEntry.getValue());
                }
            }
            return aObjects;
        }

        private Node object(final Node theSubject, final String thePredicate) {
            final List<Node> aObjects = objects(theSubject, thePredicate);
            return aObjects.isEmpty() ? null : aObjects.get(0);
        }

        private List<Node> list(final Node theList) {
            final List<Node> aElements = Lists.newArrayList();
            Node aNode = theList;
            final Set<Node> aSeen = Sets.newHashSet();
            while (aNode != null && !(aNode.isURI() && aNode.mLabel.equals(RDF + "nil")) && aSeen.add(aNode)) {
                final Node aFirst = object(aNode, RDF + "first");
                if (aFirst == null) {
                    break;
                }
                aElements.add(aFirst);
                aNode = object(aNode, RDF + "rest");
            }
            return aElements;
        }

        void read() {
            // the kinds of the entities, from their declarations and from the store
            for (Node aSubject : mTriples.keySet()) {
                if (!aSubject.isURI()) {
                    continue;
                }
                for (Node aType : objects(aSubject, TYPE)) {
                    final String aKind = aType.mLabel;
                    if (aKind.equals(OWL + "Class") || aKind.equals(RDFS + "Class")) {
                        mClasses.add(aSubject.mLabel);
                    }
                    else if (aKind.equals(OWL + "ObjectProperty") || CHARACTERISTICS.contains(aKind) && !aKind.equals(OWL + "FunctionalProperty")) {
                        mObjectProperties.add(aSubject.mLabel);
                    }
                    else if (aKind.equals(OWL + "DatatypeProperty")) {
                        mDataProperties.add(aSubject.mLabel);
                    }
                    else if (aKind.equals(OWL + "AnnotationProperty")) {
                        mAnnotationProperties.add(aSubject.mLabel);
                    }
                    else if (aKind.equals(RDFS + "Datatype")) {
                        mDatatypes.add(aSubject.mLabel);
                    }
                }
                for (Node aRange : objects(aSubject, RDFS + "range")) {
                    if (aRange.isURI() && isDatatype(aRange.mLabel)) {
                        mDataProperties.add(aSubject.mLabel);
                    }
                }
            }
            if (mStore != null) {
                for (Axiom aAxiom : mStore.getAxioms()) {
                    if (aAxiom instanceof Declaration && ((Declaration) aAxiom).getEntity() instanceof NamedDataProperty) {
                        mDataProperties.add(((NamedDataProperty) ((Declaration) aAxiom).getEntity()).getName());
                    }
                }
            }
            for (Map.Entry<Node, Map.Entry<String, Node>> aTriple : mTriples.entries()) {
                if (aTriple.getValue().getValue().isLiteral() && !aTriple.getKey().isLiteral() && !isVocabulary(aTriple.getValue().getKey())
                    && !mAnnotationProperties.contains(aTriple.getValue().getKey()) && !mObjectProperties.contains(aTriple.getValue().getKey())) {
                    mDataProperties.add(aTriple.getValue().getKey());
                }
            }
            mObjectProperties.removeAll(mDataProperties);

            for (Map.Entry<Node, Map.Entry<String, Node>> aTriple : Lists.newArrayList(mTriples.entries())) {
                try {
                    triple(aTriple.getKey(), aTriple.getValue().getKey(), aTriple.getValue().getValue());
                }
                catch (IllegalArgumentException e) {
                    // a triple that is no well-formed part of an axiom encodes none
                }
            }

            final OntologyReaderOptions.DeclarationHandling aDeclarations = mOptions.get(OntologyReaderOptions.DECLARATION_HANDLING);
            if (aDeclarations == OntologyReaderOptions.DeclarationHandling.CREATE_ALL) {
                for (NamedEntity aEntity : mEntities) {
                    mHandler.handle(TermFactory.declaration(aEntity));
                }
            }
        }

        private boolean isDatatype(final String theURI) {
            return theURI.startsWith(XSD) || mDatatypes.contains(theURI) || theURI.equals(RDFS + "Literal")
                   || theURI.equals(RDF + "PlainLiteral") || theURI.equals(RDF + "langString") || theURI.equals(RDF + "XMLLiteral")
                   || theURI.equals(OWL + "real") || theURI.equals(OWL + "rational");
        }

        private boolean isVocabulary(final String theURI) {
            return theURI.startsWith(RDF) || theURI.startsWith(RDFS) || theURI.startsWith(OWL);
        }

        private boolean isDataProperty(final Node theProperty) {
            return theProperty.isURI() && mDataProperties.contains(theProperty.mLabel);
        }

        private void emit(final Axiom theAxiom) {
            mHandler.handle(theAxiom);
        }

        private void triple(final Node theSubject, final String thePredicate, final Node theObject) {
            final boolean aIndividuals = readIndividuals();
            final boolean aDeclare = mOptions.get(OntologyReaderOptions.DECLARATION_HANDLING) != OntologyReaderOptions.DeclarationHandling.CREATE_NONE;

            if (thePredicate.equals(TYPE)) {
                final String aType = theObject.mLabel;
                if (theSubject.isURI() && (aType.equals(OWL + "Class") || aType.equals(RDFS + "Class"))) {
                    if (aDeclare) {
                        emit(TermFactory.declaration(namedClass(theSubject.mLabel)));
                    }
                }
                else if (theSubject.isURI() && (aType.equals(OWL + "ObjectProperty") || aType.equals(OWL + "DatatypeProperty") || aType.equals(OWL + "AnnotationProperty"))) {
                    if (aDeclare) {
                        emit(TermFactory.declaration(property(theSubject)));
                    }
                }
                else if (theSubject.isURI() && aType.equals(RDFS + "Datatype")) {
                    if (aDeclare) {
                        emit(TermFactory.declaration(named(TermFactory.namedDatatype(theSubject.mLabel))));
                    }
                }
                else if (theSubject.isURI() && aType.equals(OWL + "NamedIndividual")) {
                    if (aDeclare && aIndividuals) {
                        emit(TermFactory.declaration(named(TermFactory.namedIndividual(theSubject.mLabel))));
                    }
                }
                else if (CHARACTERISTICS.contains(aType)) {
                    characteristic(theSubject, aType);
                }
                else if (aType.equals(OWL + "AllDisjointClasses")) {
                    emit(TermFactory.disjointClasses(classes(list(object(theSubject, OWL + "members")))));
                }
                else if (aType.equals(OWL + "AllDifferent")) {
                    final Node aMembers = object(theSubject, OWL + "members") != null ? object(theSubject, OWL + "members") : object(theSubject, OWL + "distinctMembers");
                    if (aIndividuals) {
                        emit(TermFactory.differentFrom(individuals(list(aMembers))));
                    }
                }
                else if (aType.equals(OWL + "AllDisjointProperties")) {
                    final List<Node> aMembers = list(object(theSubject, OWL + "members"));
                    if (!aMembers.isEmpty() && isDataProperty(aMembers.get(0))) {
                        emit(TermFactory.disjointDataProperties(dataProperties(aMembers)));
                    }
                    else {
                        emit(TermFactory.disjointObjectProperties(objectProperties(aMembers)));
                    }
                }
                else if ((!isVocabulary(aType) || aType.equals(OWL + "Thing") || aType.equals(OWL + "Nothing")) && !theSubject.isLiteral() && aIndividuals
                         && !isPartOfExpression(theSubject)) {
                    emit(TermFactory.type(individual(theSubject), classExpression(theObject)));
                }
                return;
            }

            switch (thePredicate) {
                case RDFS + "subClassOf":
                    emit(TermFactory.subClassOf(classExpression(theSubject), classExpression(theObject)));
                    return;
                case OWL + "equivalentClass":
                    if (theSubject.isURI() && isDatatype(theSubject.mLabel)) {
                        emit(TermFactory.datatypeDefinition(named(TermFactory.namedDatatype(theSubject.mLabel)), dataRange(theObject)));
                    }
                    else {
                        emit(TermFactory.equivalentClasses(classExpression(theSubject), classExpression(theObject)));
                    }
                    return;
                case OWL + "disjointWith":
                    emit(TermFactory.disjointClasses(classExpression(theSubject), classExpression(theObject)));
                    return;
                case OWL + "disjointUnionOf":
                    emit(TermFactory.disjointUnion(namedClass(theSubject.mLabel), ImmutableSet.copyOf(classes(list(theObject)))));
                    return;
                case RDFS + "subPropertyOf":
                    if (isDataProperty(theSubject)) {
                        emit(TermFactory.subDataPropertyOf(dataProperty(theSubject), dataProperty(theObject)));
                    }
                    else if (mAnnotationProperties.contains(theSubject.mLabel)) {
                        emit(TermFactory.subAnnotationPropertyOf(named(TermFactory.namedAnnotationProperty(theSubject.mLabel)),
                                                                 named(TermFactory.namedAnnotationProperty(theObject.mLabel))));
                    }
                    else {
                        emit(TermFactory.subObjectPropertyOf(objectProperty(theSubject), objectProperty(theObject)));
                    }
                    return;
                case OWL + "equivalentProperty":
                    if (isDataProperty(theSubject)) {
                        emit(TermFactory.equivalentDataProperties(dataProperty(theSubject), dataProperty(theObject)));
                    }
                    else {
                        emit(TermFactory.equivalentObjectProperties(objectProperty(theSubject), objectProperty(theObject)));
                    }
                    return;
                case OWL + "propertyDisjointWith":
                    if (isDataProperty(theSubject)) {
                        emit(TermFactory.disjointDataProperties(dataProperty(theSubject), dataProperty(theObject)));
                    }
                    else {
                        emit(TermFactory.disjointObjectProperties(objectProperty(theSubject), objectProperty(theObject)));
                    }
                    return;
                case OWL + "inverseOf":
                    if (theSubject.isURI()) {
                        emit(TermFactory.inverseProperties(objectProperty(theSubject), objectProperty(theObject)));
                    }
                    return;
                case RDFS + "domain":
                    if (mAnnotationProperties.contains(theSubject.mLabel)) {
                        return;
                    }
                    if (isDataProperty(theSubject)) {
                        emit(TermFactory.domain(dataProperty(theSubject), classExpression(theObject)));
                    }
                    else {
                        emit(TermFactory.domain(objectProperty(theSubject), classExpression(theObject)));
                    }
                    return;
                case RDFS + "range":
                    if (mAnnotationProperties.contains(theSubject.mLabel)) {
                        return;
                    }
                    if (isDataProperty(theSubject)) {
                        emit(TermFactory.range(dataProperty(theSubject), dataRange(theObject)));
                    }
                    else {
                        emit(TermFactory.range(objectProperty(theSubject), classExpression(theObject)));
                    }
                    return;
                case OWL + "propertyChainAxiom":
                    emit(TermFactory.subPropertyChain(objectProperties(list(theObject)), objectProperty(theSubject)));
                    return;
                case OWL + "hasKey":
                    final List<ObjectProperty> aObjectKeys = Lists.newArrayList();
                    final List<DataProperty> aDataKeys = Lists.newArrayList();
                    for (Node aKey : list(theObject)) {
                        if (isDataProperty(aKey)) {
                            aDataKeys.add(dataProperty(aKey));
                        }
                        else {
                            aObjectKeys.add(objectProperty(aKey));
                        }
                    }
                    emit(TermFactory.hasKey(classExpression(theSubject), ImmutableSet.copyOf(aObjectKeys), ImmutableSet.copyOf(aDataKeys)));
                    return;
                case OWL + "sameAs":
                    if (readIndividuals()) {
                        emit(TermFactory.sameAs(individual(theSubject), individual(theObject)));
                    }
                    return;
                case OWL + "differentFrom":
                    if (readIndividuals()) {
                        emit(TermFactory.differentFrom(individual(theSubject), individual(theObject)));
                    }
                    return;
                default:
                    break;
            }

            if (isVocabulary(thePredicate) || mAnnotationProperties.contains(thePredicate) || !readIndividuals()
                || theSubject.isLiteral() || isPartOfExpression(theSubject)) {
                return;
            }
            if (thePredicate.startsWith("?")) {
                final String aName = thePredicate.substring(1);
                if (theObject.isLiteral()) {
                    emit(TermFactory.assertion(individual(theSubject), TermFactory.dataPropertyVariable(aName), literal(theObject)));
                }
                else {
                    emit(TermFactory.assertion(individual(theSubject), TermFactory.objectPropertyVariable(aName), individual(theObject)));
                }
                return;
            }
            if (theObject.isLiteral() || (theObject.isVariable() && mDataProperties.contains(thePredicate))) {
                emit(TermFactory.assertion(individual(theSubject), named(TermFactory.namedDataProperty(thePredicate)), literal(theObject)));
            }
            else {
                emit(TermFactory.assertion(individual(theSubject), named(TermFactory.namedObjectProperty(thePredicate)), individual(theObject)));
            }
        }

        /**
         * Blank nodes that are class expressions, lists or axiom nodes encode no individuals; nor do rule nodes (a
         * {@code rule:SPARQLRule} with its {@code rule:content}), which encode no axiom either.
         */
        private boolean isPartOfExpression(final Node theNode) {
            if (!theNode.isBlank()) {
                return false;
            }
            for (Map.Entry<String, Node> aEntry : mTriples.get(theNode)) {
                final String aPredicate = aEntry.getKey();
                if (aPredicate.startsWith(OWL) || aPredicate.equals(RDF + "first") || aPredicate.equals(RDF + "rest")
                    || (aPredicate.equals(TYPE) && (isVocabulary(aEntry.getValue().mLabel) || aEntry.getValue().mLabel.startsWith(RULE)))) {
                    return true;
                }
            }
            return false;
        }

        private void characteristic(final Node theProperty, final String theType) {
            final boolean aData = isDataProperty(theProperty);
            switch (theType.substring(OWL.length())) {
                case "FunctionalProperty":
                    emit(aData ? TermFactory.functional(dataProperty(theProperty)) : TermFactory.functional(objectProperty(theProperty)));
                    break;
                case "InverseFunctionalProperty":
                    emit(aData ? TermFactory.inverseFunctional(dataProperty(theProperty)) : TermFactory.inverseFunctional(objectProperty(theProperty)));
                    break;
                case "TransitiveProperty":
                    emit(TermFactory.transitive(objectProperty(theProperty)));
                    break;
                case "SymmetricProperty":
                    emit(TermFactory.symmetric(objectProperty(theProperty)));
                    break;
                case "AsymmetricProperty":
                    emit(TermFactory.asymmetric(objectProperty(theProperty)));
                    break;
                case "ReflexiveProperty":
                    emit(TermFactory.reflexive(objectProperty(theProperty)));
                    break;
                default:
                    emit(TermFactory.irreflexive(objectProperty(theProperty)));
                    break;
            }
        }

        private <E extends NamedEntity> E named(final E theEntity) {
            mEntities.add(theEntity);
            return theEntity;
        }

        private NamedClass namedClass(final String theURI) {
            return named(TermFactory.namedClass(theURI));
        }

        private NamedEntity property(final Node theProperty) {
            if (mAnnotationProperties.contains(theProperty.mLabel)) {
                return named(TermFactory.namedAnnotationProperty(theProperty.mLabel));
            }
            return isDataProperty(theProperty) ? named(TermFactory.namedDataProperty(theProperty.mLabel))
                                               : named(TermFactory.namedObjectProperty(theProperty.mLabel));
        }

        private ObjectProperty objectProperty(final Node theNode) {
            if (theNode.isVariable()) {
                return TermFactory.objectPropertyVariable(theNode.mLabel);
            }
            if (theNode.isBlank()) {
                final Node aInverse = object(theNode, OWL + "inverseOf");
                if (aInverse == null) {
                    throw new IllegalArgumentException("Not an object property: " + theNode);
                }
                return objectProperty(aInverse).inverse();
            }
            if (theNode.isLiteral()) {
                throw new IllegalArgumentException("Not an object property: " + theNode);
            }
            return named(TermFactory.namedObjectProperty(theNode.mLabel));
        }

        private DataProperty dataProperty(final Node theNode) {
            if (theNode.isVariable()) {
                return TermFactory.dataPropertyVariable(theNode.mLabel);
            }
            if (!theNode.isURI()) {
                throw new IllegalArgumentException("Not a data property: " + theNode);
            }
            return named(TermFactory.namedDataProperty(theNode.mLabel));
        }

        private List<ObjectProperty> objectProperties(final List<Node> theNodes) {
            final List<ObjectProperty> aResult = Lists.newArrayList();
            for (Node aNode : theNodes) {
                aResult.add(objectProperty(aNode));
            }
            return aResult;
        }

        private List<DataProperty> dataProperties(final List<Node> theNodes) {
            final List<DataProperty> aResult = Lists.newArrayList();
            for (Node aNode : theNodes) {
                aResult.add(dataProperty(aNode));
            }
            return aResult;
        }

        private Individual individual(final Node theNode) {
            if (theNode.isVariable()) {
                return TermFactory.individualVariable(theNode.mLabel);
            }
            if (theNode.isBlank()) {
                return TermFactory.anonymousIndividual(theNode.mLabel);
            }
            if (theNode.isLiteral()) {
                throw new IllegalArgumentException("Not an individual: " + theNode);
            }
            return named(TermFactory.namedIndividual(theNode.mLabel));
        }

        private List<Individual> individuals(final List<Node> theNodes) {
            final List<Individual> aResult = Lists.newArrayList();
            for (Node aNode : theNodes) {
                aResult.add(individual(aNode));
            }
            return aResult;
        }

        private LiteralValue literal(final Node theNode) {
            if (theNode.isVariable()) {
                return TermFactory.literalVariable(theNode.mLabel);
            }
            return literalConstant(theNode);
        }

        private Literal literalConstant(final Node theNode) {
            if (!theNode.isLiteral()) {
                throw new IllegalArgumentException("Not a literal: " + theNode);
            }
            if (theNode.mLanguage != null && !theNode.mLanguage.isEmpty()) {
                return TermFactory.literal(theNode.mLabel, theNode.mLanguage);
            }
            return theNode.mDatatype == null ? TermFactory.literal(theNode.mLabel)
                                             : TermFactory.literal(theNode.mLabel, TermFactory.namedDatatype(theNode.mDatatype));
        }

        private List<ClassExpression> classes(final List<Node> theNodes) {
            final List<ClassExpression> aResult = Lists.newArrayList();
            for (Node aNode : theNodes) {
                aResult.add(classExpression(aNode));
            }
            return aResult;
        }

        private ClassExpression classExpression(final Node theNode) {
            if (theNode.isVariable()) {
                return TermFactory.classVariable(theNode.mLabel);
            }
            if (theNode.isURI()) {
                return namedClass(theNode.mLabel);
            }
            if (theNode.isLiteral()) {
                throw new IllegalArgumentException("Not a class: " + theNode);
            }

            Node aList;
            if ((aList = object(theNode, OWL + "intersectionOf")) != null) {
                return TermFactory.and(classes(list(aList)));
            }
            if ((aList = object(theNode, OWL + "unionOf")) != null) {
                return TermFactory.or(classes(list(aList)));
            }
            if ((aList = object(theNode, OWL + "oneOf")) != null) {
                return TermFactory.oneOf(individuals(list(aList)));
            }
            final Node aComplement = object(theNode, OWL + "complementOf");
            if (aComplement != null) {
                return TermFactory.not(classExpression(aComplement));
            }

            final Node aProperty = object(theNode, OWL + "onProperty");
            if (aProperty == null) {
                throw new IllegalArgumentException("Not a class expression: " + theNode);
            }
            final boolean aData = isDataProperty(aProperty) || dataFiller(theNode);
            Node aFiller;
            if ((aFiller = object(theNode, OWL + "someValuesFrom")) != null) {
                return aData ? TermFactory.some(dataProperty(aProperty), dataRange(aFiller))
                             : TermFactory.some(objectProperty(aProperty), classExpression(aFiller));
            }
            if ((aFiller = object(theNode, OWL + "allValuesFrom")) != null) {
                return aData ? TermFactory.all(dataProperty(aProperty), dataRange(aFiller))
                             : TermFactory.all(objectProperty(aProperty), classExpression(aFiller));
            }
            if ((aFiller = object(theNode, OWL + "hasValue")) != null) {
                return aFiller.isLiteral() ? TermFactory.hasValue(dataProperty(aProperty), literalConstant(aFiller))
                                           : TermFactory.hasValue(objectProperty(aProperty), individual(aFiller));
            }
            if (object(theNode, OWL + "hasSelf") != null) {
                return TermFactory.self(objectProperty(aProperty));
            }
            final Node aOnClass = object(theNode, OWL + "onClass");
            final Node aOnRange = object(theNode, OWL + "onDataRange");
            for (String aKind : new String[] { "min", "max", "" }) {
                final Node aCardinality = object(theNode, OWL + (aKind.isEmpty() ? "c" : aKind + "C") + "ardinality") != null
                                          ? object(theNode, OWL + (aKind.isEmpty() ? "c" : aKind + "C") + "ardinality")
                                          : object(theNode, OWL + (aKind.isEmpty() ? "q" : aKind + "Q") + "ualifiedCardinality");
                if (aCardinality == null) {
                    continue;
                }
                final int aCount = Integer.parseInt(aCardinality.mLabel.trim());
                if (aData || aOnRange != null) {
                    final Datatype aRange = aOnRange != null ? dataRange(aOnRange) : Datatypes.TOP;
                    final DataProperty aDataProperty = dataProperty(aProperty);
                    return aKind.equals("min") ? TermFactory.min(aDataProperty, aCount, aRange)
                           : aKind.equals("max") ? TermFactory.max(aDataProperty, aCount, aRange)
                           : TermFactory.exactly(aDataProperty, aCount, aRange);
                }
                final ClassExpression aQualification = aOnClass != null ? classExpression(aOnClass) : Classes.THING;
                final ObjectProperty aObjectProperty = objectProperty(aProperty);
                return aKind.equals("min") ? TermFactory.min(aObjectProperty, aCount, aQualification)
                       : aKind.equals("max") ? TermFactory.max(aObjectProperty, aCount, aQualification)
                       : TermFactory.exactly(aObjectProperty, aCount, aQualification);
            }
            throw new IllegalArgumentException("Not a class expression: " + theNode);
        }

        private boolean dataFiller(final Node theRestriction) {
            for (String aPredicate : new String[] { OWL + "someValuesFrom", OWL + "allValuesFrom" }) {
                final Node aFiller = object(theRestriction, aPredicate);
                if (aFiller != null && (aFiller.isURI() ? isDatatype(aFiller.mLabel) : object(aFiller, OWL + "onDatatype") != null
                                                                                       || object(aFiller, OWL + "datatypeComplementOf") != null)) {
                    return true;
                }
            }
            return object(theRestriction, OWL + "onDataRange") != null;
        }

        private Datatype dataRange(final Node theNode) {
            if (theNode.isURI()) {
                return named(TermFactory.namedDatatype(theNode.mLabel));
            }
            Node aList;
            if ((aList = object(theNode, OWL + "intersectionOf")) != null) {
                return TermFactory.dataAnd(dataRanges(list(aList)));
            }
            if ((aList = object(theNode, OWL + "unionOf")) != null) {
                return TermFactory.dataOr(dataRanges(list(aList)));
            }
            if ((aList = object(theNode, OWL + "oneOf")) != null) {
                final List<Literal> aLiterals = Lists.newArrayList();
                for (Node aNode : list(aList)) {
                    aLiterals.add(literalConstant(aNode));
                }
                return TermFactory.dataOneOf(aLiterals);
            }
            final Node aComplement = object(theNode, OWL + "datatypeComplementOf");
            if (aComplement != null) {
                return TermFactory.dataNot(dataRange(aComplement));
            }
            final Node aBase = object(theNode, OWL + "onDatatype");
            if (aBase != null) {
                final Map<String, Literal> aFacets = Maps.newLinkedHashMap();
                for (Node aRestriction : list(object(theNode, OWL + "withRestrictions"))) {
                    for (Map.Entry<String, Node> aEntry : mTriples.get(aRestriction)) {
                        aFacets.put(aEntry.getKey(), literalConstant(aEntry.getValue()));
                    }
                }
                return TermFactory.restrictedDatatype(named(TermFactory.namedDatatype(aBase.mLabel)), aFacets);
            }
            throw new IllegalArgumentException("Not a data range: " + theNode);
        }

        private List<Datatype> dataRanges(final List<Node> theNodes) {
            final List<Datatype> aResult = Lists.newArrayList();
            for (Node aNode : theNodes) {
                aResult.add(dataRange(aNode));
            }
            return aResult;
        }
    }
}
