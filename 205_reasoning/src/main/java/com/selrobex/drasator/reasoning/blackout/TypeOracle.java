/*
 * Assigns an OWL-level kind (class, individual, literal, object, data or annotation property,
 * metaclass, or a predicate shape such as class-to-class) to each subject, predicate and object
 * term of a collection of triple-pattern scans, and throws AmbiguousQueryException when some term
 * stays untyped. inferTypes drives a fixpoint over the scans. For each scan, inferType types the
 * three positions, first from constants (the fixed vocabulary sets, the knowledge base's signature
 * and the index) and otherwise from the kinds already found for the other two positions. Types
 * live in mTermTypes and are never overwritten, so the first kind a term receives is the one it
 * keeps. When the fixpoint stalls with terms untyped, one guess is forced and inference starts
 * again.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.builtins.Datatypes;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.UnaryIndex;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.DrasatorPropertyFunctions;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.OWL;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;

final class TypeOracle {

    /**
     * Kinds for terms. The *_METACLASS values describe an rdf:type object and fix the kind of its
     * subject. The X_TO_Y values describe a predicate by the kinds it links: an
     * OBJECT_PROPERTY_TO_CLASS predicate types its subject OBJECT_PROPERTY and its object CLASS.
     */
    public static enum VariableType {
        CLASS_METACLASS,
        OBJECT_PROPERTY_METACLASS,
        DATA_PROPERTY_METACLASS,
        ANNOTATION_PROPERTY_METACLASS,
        CLASS,
        DATATYPE,
        INDIVIDUAL,
        ANONYMOUS_INDIVIDUAL,
        LITERAL,
        INDIVIDUAL_OR_LITERAL,
        PROPERTY,
        PROPERTY_METACLASS,
        OBJECT_PROPERTY,
        DATA_PROPERTY,
        ANNOTATION_PROPERTY,
        INDIVIDUAL_TO_CLASS,
        IS_A,
        CLASS_TO_CLASS,
        OBJECT_PROPERTY_TO_OBJECT_PROPERTY,
        DATA_PROPERTY_TO_DATA_PROPERTY,
        PROPERTY_TO_PROPERTY,
        PROPERTY_TO_CLASS,
        PROPERTY_TO_CLASS_OR_DATATYPE,
        PROPERTY_TO_DATATYPE,
        OBJECT_PROPERTY_TO_CLASS,
        DATA_PROPERTY_TO_CLASS,
        DATA_PROPERTY_TO_DATATYPE
    }

    /**
     * Sesame's direct subclass and subproperty predicates.
     */
    public static final IRI DIRECTSUBCLASSOF = Values.iri("http://www.openrdf.org/schema/sesame#", "directSubClassOf");

    public static final IRI DIRECTSUBPROPERTYOF = Values.iri("http://www.openrdf.org/schema/sesame#", "directSubPropertyOf");

    /**
     * Objects of rdf:type that make the subject a CLASS.
     */
    private static final Set<IRI> CLASS_METACLASSES_ONLY = Sets.newHashSet(OWL.CLASS);

    /**
     * Holds owl:NamedIndividual, so that IRI is typed CLASS in object position without a
     * knowledge-base lookup.
     */
    private static final Set<IRI> CLASS_ONLY = Sets.newHashSet(OWL.NAMED_INDIVIDUAL);

    /**
     * Object-position constants typed OBJECT_PROPERTY_METACLASS, so a pattern such as ?p rdf:type
     * owl:TransitiveProperty types ?p as OBJECT_PROPERTY.
     */
    private static final Set<IRI> OBJECT_PROPERTY_METACLASSES_ONLY = Sets.newHashSet(OWL.OBJECTPROPERTY,
                                                                                     OWL.TRANSITIVEPROPERTY,
                                                                                     OWL.SYMMETRICPROPERTY,
                                                                                     OWL.ASYMMETRIC,
                                                                                     OWL.REFLEXIVE,
                                                                                     OWL.IRREFLEXIVE,
                                                                                     OWL.INVERSEFUNCTIONALPROPERTY);

    private static final Set<IRI> DATA_PROPERTY_METACLASSES_ONLY = Sets.newHashSet(OWL.DATATYPEPROPERTY);

    private static final Set<IRI> ANNOTATION_PROPERTY_METACLASSES_ONLY = Sets.newHashSet(OWL.ANNOTATIONPROPERTY);

    private static final Set<IRI> IS_A_ONLY = Sets.newHashSet(RDF.TYPE);

    /**
     * Predicates typed INDIVIDUAL_TO_CLASS: their subject becomes INDIVIDUAL and their object
     * CLASS.
     */
    private static final Set<IRI> INDIVIDUAL_TO_CLASS_ONLY = Sets.newHashSet(TypeOp.DIRECT_TYPE,
                                                                             DrasatorPropertyFunctions.directType);

    /**
     * Predicates typed CLASS_TO_CLASS, which types both of their ends as CLASS. Both the TBoxOp
     * and the DrasatorPropertyFunctions spellings are listed, together with the Sesame IRI.
     */
    private static final Set<IRI> CLASS_TO_CLASS_ONLY = Sets.newHashSet(RDFS.SUBCLASSOF,
                                                                        OWL.DISJOINTWITH,
                                                                        OWL.EQUIVALENTCLASS,
                                                                        TBoxOp.DIRECT_SUBCLASSOF,
                                                                        TBoxOp.STRICT_SUBCLASSOF,
                                                                        DrasatorPropertyFunctions.directSubClassOf,
                                                                        DrasatorPropertyFunctions.strictSubClassOf,
                                                                        DIRECTSUBCLASSOF);

    /**
     * OWL.INVERSEOF is also in DATA_PROPERTY_TO_DATA_PROPERTY_ONLY, but getPredicateType tests
     * this set first, so it always yields OBJECT_PROPERTY_TO_OBJECT_PROPERTY.
     */
    private static final Set<IRI> OBJECT_PROPERTY_TO_OBJECT_PROPERTY_ONLY = Sets.newHashSet(OWL.INVERSEOF,
                                                                                            Values.iri(OWL.NAMESPACE, "disjointObjectProperties"));

    private static final Set<IRI> DATA_PROPERTY_TO_DATA_PROPERTY_ONLY = Sets.newHashSet(OWL.INVERSEOF,
                                                                                        Values.iri(OWL.NAMESPACE, "disjointDataProperties"));

    /**
     * Predicates whose two ends are properties. Which kind of property each end is depends on what
     * the other end already is.
     */
    private static final Set<IRI> PROPERTY_TO_PROPERTY_ONLY = Sets.newHashSet(RDFS.SUBPROPERTYOF,
                                                                              OWL.EQUIVALENTPROPERTY,
                                                                              OWL.PROPERTY_DISJOINT_WITH,
                                                                              TBoxOp.DIRECT_SUBPROPERTYOF,
                                                                              TBoxOp.STRICT_SUBPROPERTYOF,
                                                                              DrasatorPropertyFunctions.directSubPropertyOf,
                                                                              DrasatorPropertyFunctions.strictSubPropertyOf,
                                                                              DIRECTSUBPROPERTYOF);

    /**
     * rdfs:domain has a property subject and a class object whatever kind the property is.
     */
    private static final Set<IRI> PROPERTY_TO_CLASS_ONLY = Sets.newHashSet(RDFS.DOMAIN);

    /**
     * rdfs:range has a class or datatype object. inferObjectType chooses between them from the
     * subject's kind.
     */
    private static final Set<IRI> PROPERTY_TO_CLASS_OR_DATATYPE_ONLY = Sets.newHashSet(RDFS.RANGE);

    /**
     * Constants taken as object properties without consulting the knowledge base.
     */
    private static final Set<IRI> OBJECT_PROPERTY_ONLY = Sets.newHashSet(OWL.SAMEAS);

    /**
     * Annotation properties recognised without a knowledge-base lookup. They are tested before the
     * knowledge base is queried.
     */
    private static final Set<IRI> ANNOTATION_PROPERTY_ONLY = Sets.newHashSet(RDFS.LABEL,
                                                                             RDFS.ISDEFINEDBY,
                                                                             OWL.VERSIONINFO,
                                                                             Values.iri(OWL.NAMESPACE, "priorVersion"),
                                                                             Values.iri(OWL.NAMESPACE, "incompatibleWith"),
                                                                             Values.iri(OWL.NAMESPACE, "backwardCompatibleWith"),
                                                                             RDFS.SEEALSO,
                                                                             RDFS.COMMENT,
                                                                             Values.iri(OWL.NAMESPACE, "DeprecatedClass"),
                                                                             Values.iri(OWL.NAMESPACE, "DeprecatedProperty"));

    /**
     * Supplies the class and property signatures used to type constant IRIs.
     */
    private final KnowledgeBase mKB;

    /**
     * Maps values to index IDs and back, and serves the indexes that tell individuals and
     * ABox-only properties apart.
     */
    private final IndexReader mIndexReader;

    /**
     * The result: each term's inferred kind. Entries are only ever added, which lets the progress
     * loops compare sizes.
     */
    private final Map<QueryTerm, VariableType> mTermTypes;

    /**
     * Every term seen untyped at least once, constants included. Its difference with mTermTypes'
     * keys is the set of still-ambiguous terms.
     */
    private final Set<QueryTerm> mTerms;

    TypeOracle(KnowledgeBase theKB, IndexReader theIndexReader) {
        mKB = theKB;
        mIndexReader = theIndexReader;
        mTermTypes = Maps.newHashMap();
        mTerms = Sets.newHashSet();
    }

    Map<QueryTerm, VariableType> inferTypes(Collection<ScanNode> theScans, PlanVarInfo theInfo) throws AmbiguousQueryException {
        int knownTypes;
        do {
            // Entries are never removed or replaced, so an unchanged size after a full pass means
            // no scan learned anything.
            knownTypes = mTermTypes.keySet().size();
            for (ScanNode aScan : theScans) {
                inferType(aScan);
            }
        }
        while (knownTypes != mTermTypes.keySet().size());
        // A live view over both sets. A put into mTermTypes removes the guessed term from it.
        final Set<QueryTerm> theMissingTerms = Sets.difference(mTerms, mTermTypes.keySet());
        if (!theMissingTerms.isEmpty()) {
            // As 006_com's copy does: an untyped predicate is taken for a property (its fact atom asks every property and
            // rdf:type), else an untyped subject, else an untyped object for an individual, one at a time, and the types
            // are inferred again with each guess (in ':alice a ?type' subject and object are typed only by each other).
            for (int i = 0; i < 3; i++) {
                for (ScanNode aScan : theScans) {
                    final QueryTerm aTerm = i == 0 ? aScan.getPredicate() : i == 1 ? aScan.getSubject() : aScan.getObject();
                    if (theMissingTerms.contains(aTerm)) {
                        mTermTypes.put(aTerm, i == 0 ? VariableType.PROPERTY : VariableType.INDIVIDUAL);
                        return inferTypes(theScans, theInfo);
                    }
                }
            }
            // Variables are named through PlanUtil.varToName so the message shows query variable
            // names.
            throw new AmbiguousQueryException(String.format("The variables (%s) have ambiguous types.  ",
                                                            Joiner.on(", ").join(Iterables.transform(theMissingTerms,
                                                                                                     PlanUtil.varToName(theInfo)))));
        }
        // Returns the field itself, so a later inferTypes call on this oracle extends the same
        // map.
        return mTermTypes;
    }

    /**
     * Types the scan's three positions in subject, predicate, object order, repeating until a
     * round adds nothing. Trace for ?x rdfs:subClassOf ?y: in round 1 ?x stays null (predicate
     * untyped), the predicate becomes CLASS_TO_CLASS and ?y becomes CLASS. Round 2 sees the grown
     * map and types ?x as CLASS, and round 3 adds nothing.
     */
    private void inferType(ScanNode theScan) throws AmbiguousQueryException {
        final QueryTerm theSubject = theScan.getSubject();
        final QueryTerm thePredicate = theScan.getPredicate();
        final QueryTerm theObject = theScan.getObject();
        int knownTypes;
        do {
            knownTypes = mTermTypes.keySet().size();
            VariableType theSubjectType = mTermTypes.get(theSubject);
            if (theSubjectType == null) {
                // Recorded before the inference attempt, so a constant that cannot be typed still
                // counts as missing and is eligible for a guess.
                mTerms.add(theSubject);
                theSubjectType = inferSubjectType(theSubject, mTermTypes.get(thePredicate), mTermTypes.get(theObject));
                if (theSubjectType != null) {
                    mTermTypes.put(theSubject, theSubjectType);
                }
            }
            VariableType thePredicateType = mTermTypes.get(thePredicate);
            if (thePredicateType == null) {
                mTerms.add(thePredicate);
                thePredicateType = inferPredicateType(thePredicate, mTermTypes.get(theSubject), mTermTypes.get(theObject));
                if (thePredicateType != null) {
                    mTermTypes.put(thePredicate, thePredicateType);
                }
            }
            VariableType theObjectType = mTermTypes.get(theObject);
            if (theObjectType == null) {
                mTerms.add(theObject);
                theObjectType = inferObjectType(theObject, mTermTypes.get(theSubject), mTermTypes.get(thePredicate));
                if (theObjectType != null) {
                    mTermTypes.put(theObject, theObjectType);
                }
            }
        }
        while (knownTypes != mTermTypes.keySet().size());
    }

    /**
     * A constant's own kind wins. Otherwise the subject is read off the predicate kind, narrowed
     * by the object kind where the predicate alone is not enough.
     */
    private VariableType inferSubjectType(QueryTerm theSubject, VariableType thePredicateType, VariableType theObjectType) {
        if (theSubject.isConstant()) {
            final VariableType result = getSubjectType(theSubject.getValue().value());
            if (result != null) {
                return result;
            }
        }
        // An rdf:type pattern types the subject INDIVIDUAL only when the object is a CLASS. A
        // metaclass object sends it to a later branch.
        if (thePredicateType == VariableType.IS_A && theObjectType == VariableType.CLASS ||
            thePredicateType == VariableType.OBJECT_PROPERTY ||
            thePredicateType == VariableType.DATA_PROPERTY ||
            thePredicateType == VariableType.INDIVIDUAL_TO_CLASS) {
            return VariableType.INDIVIDUAL;
        }
        else if (thePredicateType == VariableType.IS_A && theObjectType == VariableType.CLASS_METACLASS ||
                 thePredicateType == VariableType.CLASS_TO_CLASS) {
            return VariableType.CLASS;
        }
        else if (thePredicateType == VariableType.IS_A && theObjectType == VariableType.OBJECT_PROPERTY_METACLASS ||
                 thePredicateType == VariableType.PROPERTY_TO_PROPERTY && theObjectType == VariableType.OBJECT_PROPERTY ||
                 thePredicateType == VariableType.PROPERTY_TO_CLASS_OR_DATATYPE && theObjectType == VariableType.CLASS ||
                 thePredicateType == VariableType.OBJECT_PROPERTY_TO_CLASS ||
                 thePredicateType == VariableType.OBJECT_PROPERTY_TO_OBJECT_PROPERTY) {
            return VariableType.OBJECT_PROPERTY;
        }
        else if (thePredicateType == VariableType.IS_A && theObjectType == VariableType.DATA_PROPERTY_METACLASS ||
                 thePredicateType == VariableType.PROPERTY_TO_PROPERTY && theObjectType == VariableType.DATA_PROPERTY ||
                 thePredicateType == VariableType.PROPERTY_TO_CLASS_OR_DATATYPE && theObjectType == VariableType.DATATYPE ||
                 thePredicateType == VariableType.DATA_PROPERTY_TO_CLASS ||
                 thePredicateType == VariableType.DATA_PROPERTY_TO_DATA_PROPERTY ||
                 thePredicateType == VariableType.DATA_PROPERTY_TO_DATATYPE) {
            return VariableType.DATA_PROPERTY;
        }
        else if (thePredicateType == VariableType.IS_A && theObjectType == VariableType.ANNOTATION_PROPERTY_METACLASS) {
            return VariableType.ANNOTATION_PROPERTY;
        }
        else if (thePredicateType == VariableType.PROPERTY_TO_PROPERTY || thePredicateType == VariableType.PROPERTY_TO_CLASS ||
                 thePredicateType == VariableType.PROPERTY_TO_CLASS_OR_DATATYPE) {
            // as 006_com's copy does: a property of either kind while the object's kind is unknown
            return VariableType.PROPERTY;
        }
        // null leaves the subject untyped for now. A later round or pass may type it once its
        // neighbours are known.
        return null;
    }

    /**
     * Constants are matched against the fixed sets and the knowledge base first. Otherwise the
     * predicate is inferred mainly from the object's kind, with the subject kind separating the
     * class and property cases.
     */
    private VariableType inferPredicateType(QueryTerm thePredicate, VariableType theSubjectType, VariableType theObjectType) {
        if (thePredicate.isConstant()) {
            final VariableType result = getPredicateType(thePredicate.getValue().value());
            if (result != null) {
                return result;
            }
        }
        // An INDIVIDUAL or LITERAL object settles the predicate regardless of the subject. For ?s
        // ?p :bob with :bob typed INDIVIDUAL, ?p becomes OBJECT_PROPERTY.
        if (theObjectType == VariableType.INDIVIDUAL) {
            return VariableType.OBJECT_PROPERTY;
        }
        else if (theObjectType == VariableType.LITERAL) {
            return VariableType.DATA_PROPERTY;
        }
        else if (theSubjectType == VariableType.INDIVIDUAL && theObjectType == VariableType.CLASS ||
                 theObjectType == VariableType.CLASS_METACLASS ||
                 theObjectType == VariableType.OBJECT_PROPERTY_METACLASS ||
                 theObjectType == VariableType.DATA_PROPERTY_METACLASS) {
            // Reached when the subject is an individual and the object a class, or when the object
            // is one of the three metaclass kinds tested above.
            return VariableType.IS_A;
        }
        else if (theSubjectType == VariableType.CLASS && theObjectType == VariableType.CLASS) {
            return VariableType.CLASS_TO_CLASS;
        }
        else if (theObjectType == VariableType.OBJECT_PROPERTY) {
            return VariableType.OBJECT_PROPERTY_TO_OBJECT_PROPERTY;
        }
        else if (theObjectType == VariableType.DATA_PROPERTY) {
            return VariableType.DATA_PROPERTY_TO_DATA_PROPERTY;
        }
        else if (theSubjectType == VariableType.OBJECT_PROPERTY && theObjectType == VariableType.CLASS) {
            return VariableType.OBJECT_PROPERTY_TO_CLASS;
        }
        else if (theSubjectType == VariableType.DATA_PROPERTY && theObjectType == VariableType.CLASS) {
            return VariableType.DATA_PROPERTY_TO_CLASS;
        }
        else if (theSubjectType == VariableType.DATA_PROPERTY && theObjectType == VariableType.DATATYPE) {
            return VariableType.DATA_PROPERTY_TO_DATATYPE;
        }
        return null;
    }

    /**
     * The object is inferred from the predicate kind, with the subject kind choosing among class,
     * metaclass, property and datatype.
     */
    private VariableType inferObjectType(QueryTerm theObject, VariableType theSubjectType, VariableType thePredicateType) {
        if (theObject.isConstant()) {
            final VariableType result = getObjectType(theObject.getValue().value());
            if (result != null) {
                return result;
            }
            // A constant object of rdf:type that nothing recognises is still taken for a class.
            // For :x rdf:type :Foo, where :Foo is absent from the knowledge base and the index,
            // :Foo becomes CLASS.
            if (thePredicateType == VariableType.IS_A) {
                return VariableType.CLASS;
            }
        }
        // A range is a datatype only when its subject is already known as a DATA_PROPERTY. For
        // example, ?d rdfs:range ?t with ?d typed DATA_PROPERTY types ?t as DATATYPE.
        if (thePredicateType == VariableType.DATA_PROPERTY_TO_DATATYPE || (theSubjectType == VariableType.DATA_PROPERTY && thePredicateType == VariableType.PROPERTY_TO_CLASS_OR_DATATYPE)) {
            return VariableType.DATATYPE;
        }
        else if (thePredicateType == VariableType.DATA_PROPERTY ||
                 thePredicateType == VariableType.ANNOTATION_PROPERTY) {
            return VariableType.LITERAL;
        }
        else if (theSubjectType == VariableType.CLASS && thePredicateType == VariableType.IS_A) {
            return VariableType.CLASS_METACLASS;
        }
        else if (theSubjectType == VariableType.INDIVIDUAL && thePredicateType == VariableType.IS_A ||
                 theSubjectType == VariableType.OBJECT_PROPERTY && thePredicateType == VariableType.PROPERTY_TO_CLASS_OR_DATATYPE ||
                 thePredicateType == VariableType.CLASS_TO_CLASS ||
                 thePredicateType == VariableType.PROPERTY_TO_CLASS ||
                 thePredicateType == VariableType.OBJECT_PROPERTY_TO_CLASS ||
                 thePredicateType == VariableType.DATA_PROPERTY_TO_CLASS ||
                 thePredicateType == VariableType.INDIVIDUAL_TO_CLASS) {
            return VariableType.CLASS;
        }
        else if (theSubjectType == VariableType.OBJECT_PROPERTY && thePredicateType == VariableType.IS_A) {
            return VariableType.OBJECT_PROPERTY_METACLASS;
        }
        else if (theSubjectType == VariableType.DATA_PROPERTY && thePredicateType == VariableType.IS_A) {
            return VariableType.DATA_PROPERTY_METACLASS;
        }
        else if (theSubjectType == VariableType.OBJECT_PROPERTY && thePredicateType == VariableType.PROPERTY_TO_PROPERTY ||
                 theSubjectType == VariableType.OBJECT_PROPERTY && thePredicateType == VariableType.OBJECT_PROPERTY_TO_OBJECT_PROPERTY) {
            return VariableType.OBJECT_PROPERTY;
        }
        else if (theSubjectType == VariableType.DATA_PROPERTY && thePredicateType == VariableType.PROPERTY_TO_PROPERTY ||
                 theSubjectType == VariableType.DATA_PROPERTY && thePredicateType == VariableType.DATA_PROPERTY_TO_DATA_PROPERTY) {
            return VariableType.DATA_PROPERTY;
        }
        else if (thePredicateType == VariableType.OBJECT_PROPERTY) {
            return VariableType.INDIVIDUAL;
        }
        else if (thePredicateType == VariableType.PROPERTY_TO_PROPERTY) {
            return VariableType.PROPERTY;
        }
        return null;
    }

    /**
     * Checks run from most to least specific. Knowledge-base classes, then annotation, object and
     * data properties come first, and any value remaining that occurs in the index is taken for an
     * individual.
     */
    private VariableType getSubjectType(Value theValue) {
        if (isClass(theValue)) {
            return VariableType.CLASS;
        }
        else if (ANNOTATION_PROPERTY_ONLY.contains(theValue)) {
            return VariableType.ANNOTATION_PROPERTY;
        }
        else if (OBJECT_PROPERTY_ONLY.contains(theValue) || isObjectProperty(theValue)) {
            return VariableType.OBJECT_PROPERTY;
        }
        else if (isDataProperty(theValue)) {
            return VariableType.DATA_PROPERTY;
        }
        else if (isSubjectOrObjectInIndex(theValue)) {
            return VariableType.INDIVIDUAL;
        }
        return null;
    }

    /**
     * The fixed vocabulary sets are consulted before the knowledge base. A built-in such as
     * rdfs:subClassOf therefore keeps its fixed kind even if the knowledge base also declares it
     * as a property.
     */
    private VariableType getPredicateType(Value theValue) {
        if (IS_A_ONLY.contains(theValue)) {
            return VariableType.IS_A;
        }
        else if (INDIVIDUAL_TO_CLASS_ONLY.contains(theValue)) {
            return VariableType.INDIVIDUAL_TO_CLASS;
        }
        else if (CLASS_TO_CLASS_ONLY.contains(theValue)) {
            return VariableType.CLASS_TO_CLASS;
        }
        else if (OBJECT_PROPERTY_TO_OBJECT_PROPERTY_ONLY.contains(theValue)) {
            return VariableType.OBJECT_PROPERTY_TO_OBJECT_PROPERTY;
        }
        else if (DATA_PROPERTY_TO_DATA_PROPERTY_ONLY.contains(theValue)) {
            return VariableType.DATA_PROPERTY_TO_DATA_PROPERTY;
        }
        else if (PROPERTY_TO_PROPERTY_ONLY.contains(theValue)) {
            return VariableType.PROPERTY_TO_PROPERTY;
        }
        else if (PROPERTY_TO_CLASS_ONLY.contains(theValue)) {
            return VariableType.PROPERTY_TO_CLASS;
        }
        else if (PROPERTY_TO_CLASS_OR_DATATYPE_ONLY.contains(theValue)) {
            return VariableType.PROPERTY_TO_CLASS_OR_DATATYPE;
        }
        else if (ANNOTATION_PROPERTY_ONLY.contains(theValue) || isAnnotationProperty(theValue)) {
            return VariableType.ANNOTATION_PROPERTY;
        }
        else if (OBJECT_PROPERTY_ONLY.contains(theValue) || isObjectProperty(theValue)) {
            return VariableType.OBJECT_PROPERTY;
        }
        else if (isDataProperty(theValue)) {
            return VariableType.DATA_PROPERTY;
        }
        return null;
    }

    /**
     * Metaclass constants are tested first so that, for example, owl:Class as an object becomes
     * CLASS_METACLASS and never CLASS. Literals are recognised by their Java type alone.
     */
    private VariableType getObjectType(Value theValue) {
        if (CLASS_METACLASSES_ONLY.contains(theValue)) {
            return VariableType.CLASS_METACLASS;
        }
        else if (OBJECT_PROPERTY_METACLASSES_ONLY.contains(theValue)) {
            return VariableType.OBJECT_PROPERTY_METACLASS;
        }
        else if (DATA_PROPERTY_METACLASSES_ONLY.contains(theValue)) {
            return VariableType.DATA_PROPERTY_METACLASS;
        }
        else if (ANNOTATION_PROPERTY_METACLASSES_ONLY.contains(theValue)) {
            return VariableType.ANNOTATION_PROPERTY_METACLASS;
        }
        else if (CLASS_ONLY.contains(theValue) || isClass(theValue)) {
            return VariableType.CLASS;
        }
        else if (isDatatype(theValue)) {
            return VariableType.DATATYPE;
        }
        else if (isLiteral(theValue)) {
            return VariableType.LITERAL;
        }
        else if (ANNOTATION_PROPERTY_ONLY.contains(theValue)) {
            return VariableType.ANNOTATION_PROPERTY;
        }
        else if (OBJECT_PROPERTY_ONLY.contains(theValue) || isObjectProperty(theValue)) {
            return VariableType.OBJECT_PROPERTY;
        }
        else if (isDataProperty(theValue)) {
            return VariableType.DATA_PROPERTY;
        }
        else if (isSubjectOrObjectInIndex(theValue)) {
            return VariableType.INDIVIDUAL;
        }
        return null;
    }

    /**
     * True when the value's ID has entries in the SC or the OC unary index.
     */
    private boolean isSubjectOrObjectInIndex(Value theValue) {
        long theID = mIndexReader.getMappings().getID(theValue);
        // An ID of -3L ends the check with false, without touching any index.
        if (theID == -3L) {
            return false;
        }
        return isSubjectOrObjectInIndex(theID, IndexOrder.SC) ||
               isSubjectOrObjectInIndex(theID, IndexOrder.OC);
    }

    /**
     * Returns false when the reader has no unary index for the requested order.
     */
    private boolean isSubjectOrObjectInIndex(long theID, IndexOrder theIndexOrder) {
        UnaryIndex theIndex = mIndexReader.getUnaryIndex(theIndexOrder);
        if (theIndex == null) {
            return false;
        }

        // Only whether a first entry exists matters. Try-with-resources closes the iterator on
        // every path.
        try (SkippingIterator<?> aIterator = IteratorBuilder.create(mIndexReader, theIndexOrder)
                                                         .first(theID)
                                                         .context(-2L)
                                                         .iterator()) {
            return aIterator.hasNext();
        }
    }

    /**
     * Only Resource values can match. The named class is built from the value's lexical form and
     * looked up in the knowledge base's class set.
     */
    private boolean isClass(Value theValue) {
        if (theValue instanceof Resource) {
            return mKB.getClasses().contains(TermFactory.namedClass(Value.lex(theValue)));
        }
        return false;
    }

    /**
     * Resources are checked against the knowledge base alone. Any other value falls back to the PO
     * index.
     */
    private boolean isObjectProperty(Value theValue) {
        if (theValue instanceof Resource) {
            return mKB.getObjectProperties().contains(TermFactory.namedObjectProperty(Value.lex(theValue)));
        }
        return isObjectPropertyInABox(theValue);
    }

    private boolean isAnnotationProperty(Value theValue) {
        if (theValue instanceof Resource) {
            return mKB.getAnnotationProperties().contains(TermFactory.namedAnnotationProperty(Value.lex(theValue)));
        }
        return false;
    }

    /**
     * Resources are checked against the knowledge base alone. Any other value falls back to the PO
     * index, where a Literal first object marks a data property.
     */
    private boolean isDataProperty(Value theValue) {
        if (theValue instanceof Resource) {
            return mKB.getDataProperties().contains(TermFactory.namedDataProperty(Value.lex(theValue)));
        }
        return isDataPropertyInABox(theValue);
    }

    /**
     * Any value is checked, literals included, by matching its lexical form against the built-in
     * datatypes.
     */
    private boolean isDatatype(Value theValue) {
        final NamedDatatype aDatatype = TermFactory.namedDatatype(Value.lex(theValue));
        return Datatypes.getBuiltIns().contains(aDatatype);
    }

    private boolean isLiteral(Value theValue) {
        return theValue instanceof Literal;
    }

    /**
     * The value counts as an object property when its first PO entry exists and has a non-Literal
     * object. With no entry, it does not count.
     */
    private boolean isObjectPropertyInABox(Value theValue) {
        final Value aObject = firstObjectInABox(theValue);
        return aObject != null && !(aObject instanceof Literal);
    }

    /**
     * Only the first PO entry for the value is examined. The value counts as a data property when
     * that entry's object is a Literal. With no entry, it does not count.
     */
    private boolean isDataPropertyInABox(Value theValue) {
        return firstObjectInABox(theValue) instanceof Literal;
    }

    /**
     * The object of the first PO entry for the value, or null when it has none.
     */
    private Value firstObjectInABox(Value theValue) {
        // The Y component of the first entry is mapped back to a Value through the same mappings
        // used for the lookup ID.
        try (SkippingIterator<BinaryCount> it = IteratorBuilder.create(mIndexReader, IndexOrder.PO)
                                                                .first(mIndexReader.getMappings().getID(theValue))
                                                                .context(-2L)
                                                                .iterator()) {
        if (it.hasNext()) {
            final BinaryCount triple = it.next();
            return mIndexReader.getMappings().getValue(triple.getY());
        }
        return null;
        }
    }
}
