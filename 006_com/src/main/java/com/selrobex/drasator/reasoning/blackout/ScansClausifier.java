/*
 * Translates a collection of triple-pattern scans into a blackout conjunctive query. clausify
 * resets the per-call fields and asks the TypeOracle for the kind of every query term, folding
 * specific property kinds into general ones. getClause then turns each scan into at most one atom,
 * chosen by the kind of its predicate. Constants become typed blackout constants, and variables
 * become blackout variables numbered in first-seen order, which also fixes the head order. While
 * atoms are added, flags mark TBox, ABox and hybrid cases, and the result is null when the atoms
 * do not match the scans one to one.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.QueryBuilder;
import com.clarkparsia.blackout.Term;
import com.clarkparsia.blackout.TermFactory;
import com.clarkparsia.blackout.TermType;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.DrasatorPropertyFunctions;
import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.net.URISyntaxException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.OWL;
import com.drasator.stark.Values;
import com.drasator.stark.Value;
import com.drasator.stark.vocabs.RDFS;

/**
 * <p>
 * This class is responsible for going from a set of IndexScan nodes to a conjunctive query
 * </p>
 */
final class ScansClausifier {
    /** Sesame's direct type predicate */
    private static final IRI SESAME_DIRECT_TYPE = Values.iri("http://www.openrdf.org/schema/sesame#", "directType");
    /** the oracle for inferring variables' types */
    private final TypeOracle mOracle;
    /** the inferred types */
    private final Map<QueryTerm, TypeOracle.VariableType> mTermTypes;
    /** next index for unique blackout variable names */
    private int mNextVariableIndex;
    /** mapping between Drasator variables and blackout grammar variables */
    private final BiMap<QueryTerm, Term> mVarsMap;
    /** stores variables in order (to be used for the selection clause) */
    private final List<Term> mBlackoutVars;
    /** set of the atoms forming the body of the conjunctive query */
    private final Set<Term> mBodyTerms;
    /** Does the query mention any TBox atoms */
    private boolean mTBox = false;
    /** Does the query mention any ABox atoms */
    private boolean mABox = false;
    /** Does the query mention both ABox and TBox atoms */
    private boolean mHybrid = false;

    /**
     * Handed to the oracle on each clausify call and not read anywhere else here.
     */
    private final PlanVarInfo mPlanVarInfo;

    /**
     * The oracle and the containers are created once and then cleared and refilled by clausify, so
     * an instance can serve successive calls but only holds the state of the latest one.
     */
    ScansClausifier(final KnowledgeBase theKB, final IndexReader theIndexReader, final PlanVarInfo theInfo) {
        mOracle = new TypeOracle(theKB, theIndexReader);
        mTermTypes = Maps.newHashMap();
        mVarsMap = HashBiMap.create();
        mBodyTerms = Sets.newHashSet();
        mBlackoutVars = Lists.newArrayList();
        mPlanVarInfo = theInfo;
    }

    QueryClausificationResult clausify(final Collection<ScanNode> theScans)
            throws AmbiguousQueryException, UnsupportedQueryException {
        // Every field filled while clausifying is reset first, so variable numbering restarts at 0
        // and no flags, atoms or head variables carry over from an earlier call.
        mNextVariableIndex = 0;
        mTBox = false;
        mABox = false;
        mHybrid = false;
        mTermTypes.clear();
        mVarsMap.clear();
        mBodyTerms.clear();
        mBlackoutVars.clear();
        // Types are normalised before any dispatch, so getClause and getConstant only ever see the
        // general property kinds; a DATA_PROPERTY predicate, for example, is stored as PROPERTY.
        mOracle.inferTypes(theScans, mPlanVarInfo).forEach((theTerm, theType) -> mTermTypes.put(theTerm, general(theType)));
        return getClause(theScans);
    }

    /**
     * The oracle tells object, data and annotation properties apart; the atoms built here (and the plan nodes made of
     * them) take the general property kinds.
     */
    private static TypeOracle.VariableType general(final TypeOracle.VariableType theType) {
        // Kinds with no general counterpart, such as CLASS or INDIVIDUAL, are returned unchanged.
        switch (theType) {
            case OBJECT_PROPERTY:
            case DATA_PROPERTY:
            case ANNOTATION_PROPERTY:
                return TypeOracle.VariableType.PROPERTY;
            case OBJECT_PROPERTY_METACLASS:
            case DATA_PROPERTY_METACLASS:
            case ANNOTATION_PROPERTY_METACLASS:
                return TypeOracle.VariableType.PROPERTY_METACLASS;
            case OBJECT_PROPERTY_TO_OBJECT_PROPERTY:
            case DATA_PROPERTY_TO_DATA_PROPERTY:
                return TypeOracle.VariableType.PROPERTY_TO_PROPERTY;
            case OBJECT_PROPERTY_TO_CLASS:
            case DATA_PROPERTY_TO_CLASS:
                return TypeOracle.VariableType.PROPERTY_TO_CLASS;
            case DATA_PROPERTY_TO_DATATYPE:
                return TypeOracle.VariableType.PROPERTY_TO_DATATYPE;
            default:
                return theType;
        }
    }

    private QueryClausificationResult getClause(final Collection<ScanNode> theScans)
      throws UnsupportedQueryException {
        // i counts the scans processed and is compared with the number of atoms once all scans are
        // done.
        int i = 0;

        for (final ScanNode aNode : theScans) {

            i++;

            final QueryTerm theSubject = aNode.getSubject();
            final QueryTerm thePredicate = aNode.getPredicate();
            final QueryTerm theObject = aNode.getObject();

            // Dispatch depends on the predicate's kind only, and the handlers examine the subject
            // and object kinds themselves. A predicate kind outside these cases, the metaclass
            // kinds included, aborts with IllegalStateException.
            switch (mTermTypes.get(thePredicate)) {
                case PROPERTY:
                    processProperty(theSubject, thePredicate, theObject);
                    break;
                case IS_A:
                case INDIVIDUAL_TO_CLASS:
                    processIndividualToClass(theSubject, thePredicate, theObject);
                    break;
                case CLASS_TO_CLASS:
                    processClassToClass(theSubject, thePredicate, theObject);
                    break;
                case PROPERTY_TO_PROPERTY:
                    processPropertyToProperty(theSubject, thePredicate, theObject);
                    break;
                case PROPERTY_TO_CLASS:
                case PROPERTY_TO_DATATYPE:
                case PROPERTY_TO_CLASS_OR_DATATYPE:
                    processPropertyToClassOrDatatype(theSubject, thePredicate, theObject);
                    break;
                default:
                    throw new IllegalStateException("Invalid type for " + thePredicate);
            }
        }

        // mBodyTerms is a set, so the sizes match only if every scan added exactly one atom and no
        // two atoms are equal. A scan that a handler skips, such as a property-to-property pattern
        // whose subject is not a property, or two scans giving the same atom, make the count fall
        // short. Three scans yielding two distinct atoms therefore return null instead of a
        // partial query.
        return (i == mBodyTerms.size()) ? new QueryClausificationResult(QueryBuilder.newQuery(theScans)
                                                                                    .headArgs(mBlackoutVars)
                                                                                    .body(mBodyTerms)
                                                                                    .build(),
                                                                        getVarsInOrder(),
                                                                        mTBox,
                                                                        mABox,
                                                                        mHybrid) : null;
    }

    /**
     * Head variables come out in first-seen order. The inverse lookup is well defined because each
     * blackout variable is created for exactly one Drasator variable.
     */
    private List<QueryTerm> getVarsInOrder() {
        List<QueryTerm> result = Lists.newArrayList();

        for (final Term aBlackoutVariable : mBlackoutVars) {
            result.add(mVarsMap.inverse()
                               .get(aBlackoutVariable));
        }

        return result;
    }

    private void processProperty(final QueryTerm theSubject, final QueryTerm thePredicate, final QueryTerm theObject) {

        // Terms are created in subject, predicate, object order, which fixes the order in which
        // new variables are numbered and so the head order.
        Term theSubjectTerm = theSubject.isConstant() ? getConstant(theSubject) : getNextVariable(theSubject);
        Term thePredicateTerm = thePredicate.isConstant() ? getConstant(thePredicate) : getNextVariable(thePredicate);
        Term theObjectTerm = theObject.isConstant() ? getConstant(theObject) : getNextVariable(theObject);

        // A constant predicate's term name becomes the atom's name, with subject and object as its
        // two arguments. A variable predicate gives a generic three-argument FACT atom that keeps
        // the predicate as a variable instead. This handler sets none of the TBox, ABox or hybrid
        // flags.
        if (thePredicate.isConstant()) {
            mBodyTerms.add(TermFactory.atom(thePredicateTerm.getName(),
                                            TermType.PROPERTY_ASSERTION,
                                            theSubjectTerm,
                                            theObjectTerm));
        }
        else {
            mBodyTerms.add(TermFactory.atom("FACT",
                                            TermType.FACT_PROPERTY_ASSERTION,
                                            theSubjectTerm,
                                            thePredicateTerm,
                                            theObjectTerm));
        }
    }

    private void processIndividualToClass(final QueryTerm theSubject, final QueryTerm thePredicate, final QueryTerm theObject)
            throws UnsupportedQueryException {
        // Only a constant predicate is handled; a variable predicate makes the whole query
        // unsupported.
        if (thePredicate.isConstant()) {

            Term theSubjectTerm = theSubject.isConstant() ? getConstant(theSubject) : getNextVariable(theSubject);
            Term thePredicateTerm = getConstant(thePredicate);
            Term theObjectTerm = theObject.isConstant() ? getConstant(theObject) : getNextVariable(theObject);
            Value thePredicateValue = thePredicate.getValue().value();
            // The object's value is read only for a constant object and stays null otherwise; it
            // is used only in branches where the object is constant.
            Value theObjectValue = theObject.isConstant() ? theObject.getValue().value() : null;

            // The branch follows the kind of the object. A class sets mABox when it is constant
            // and mHybrid when it is a variable, while either metaclass kind sets mTBox.
            if (mTermTypes.get(theObject) == TypeOracle.VariableType.CLASS) {
                // rdf:type to a class
                if (theObject.isConstant()) {
                    // A constant class gives a class assertion named after the class. When the
                    // predicate is one of the three direct-type predicates (Drasator's own, the
                    // Sesame one, or TypeOp's), it gives a DIRECT_TYPE atom whose second argument
                    // is the class instead.
                    mABox = true;
                    // class is known
                    if (!thePredicateValue.equals(DrasatorPropertyFunctions.directType)
                        && !thePredicateValue.equals(SESAME_DIRECT_TYPE) && !thePredicateValue.equals(TypeOp.DIRECT_TYPE)) {
                        // type assertion - owl:NamedIndividual treated as owl:Thing
                        if (theObjectValue.equals(OWL.NAMED_INDIVIDUAL)) {
                            mBodyTerms.add(TermFactory.atom(OWL.THING.toString(),
                                                            TermType.CLASS_ASSERTION,
                                                            theSubjectTerm));
                        }
                        else {
                            mBodyTerms.add(TermFactory.atom(theObjectTerm.getName(),
                                                            TermType.CLASS_ASSERTION,
                                                            theSubjectTerm));
                        }

                    }
                    else {
                        // direct type - owl:NamedIndividual treated as a direct type of owl:Thing
                        if (theObjectValue.equals(OWL.NAMED_INDIVIDUAL)) {
                            mBodyTerms.add(TermFactory.atom("DIRECT_TYPE",
                                                            TermType.DIRECT_TYPE_ASSERTION,
                                                            theSubjectTerm,
                                                            TermFactory.constant(OWL.THING.toString(),
                                                                                 TermType.CLASS_CONSTANT)));
                        }
                        else {
                            mBodyTerms.add(TermFactory.atom("DIRECT_TYPE",
                                                            TermType.DIRECT_TYPE_ASSERTION,
                                                            theSubjectTerm,
                                                            theObjectTerm));
                        }
                    }
                }
                else {
                    // With the class a variable, the class has to stay as a second argument, so
                    // generic TYPE and DIRECT_TYPE atoms are used instead of an atom named after
                    // the class.
                    mHybrid = true;
                    // class is unknown - need to distinguish between direct types and types
                    if (thePredicateValue.equals(DrasatorPropertyFunctions.directType)
                        || thePredicateValue.equals(SESAME_DIRECT_TYPE) || thePredicateValue.equals(TypeOp.DIRECT_TYPE)) {
                        // direct type
                        mBodyTerms.add(TermFactory.atom("DIRECT_TYPE",
                                                        TermType.DIRECT_TYPE_ASSERTION,
                                                        theSubjectTerm,
                                                        theObjectTerm));
                    }
                    else {
                        // type assertion
                        mBodyTerms.add(TermFactory.atom("TYPE",
                                                        TermType.TYPE_ASSERTION,
                                                        theSubjectTerm,
                                                        theObjectTerm));
                    }
                }
            }
            else if (mTermTypes.get(theObject) == TypeOracle.VariableType.CLASS_METACLASS) {
                // rdf:type to a metaclass

                // metaclasses are not influenced by the ABox
                mTBox = true;

                // For a known class metaclass the object itself is left out of the atom, which
                // only states that the subject is a subclass of owl:Thing; in OWL that holds for
                // every class.
                if (theObject.isConstant()) {
                    // metaclass is known
                    mBodyTerms.add(TermFactory.atom("TBOX",
                                                    TermType.CLASS_TO_CLASS_ASSERTION,
                                                    theSubjectTerm,
                                                    TermFactory.constant(RDFS.SUBCLASSOF.toString(),
                                                                         TermType.META_PROPERTY),
                                                    TermFactory.constant(OWL.THING.toString(),
                                                                         TermType.CLASS_CONSTANT)));
                }
                else {
                    // metaclass is not known
                    mBodyTerms.add(TermFactory.atom("TYPE",
                                                    TermType.CLASS_TYPE_ASSERTION,
                                                    theSubjectTerm,
                                                    theObjectTerm));
                }
            }
            else if (mTermTypes.get(theObject) == TypeOracle.VariableType.PROPERTY_METACLASS) {
                // rdf:type to a property metaclass

                mTBox = true;

                // Unlike the class metaclass case, a known property metaclass keeps both the
                // predicate and the object in its TBOX atom.
                if (theObject.isConstant()) {
                    // metaclass is known
                    mBodyTerms.add(TermFactory.atom("TBOX",
                                                    TermType.PROPERTY_CHARACTERISTIC_ASSERTION,
                                                    theSubjectTerm,
                                                    thePredicateTerm,
                                                    theObjectTerm));
                }
                else {
                    // metaclass is not known
                    mBodyTerms.add(TermFactory.atom("TYPE",
                                                    TermType.PROPERTY_TYPE_ASSERTION,
                                                    theSubjectTerm,
                                                    theObjectTerm));
                }
            }
            else {
                // other object types are not included in the conjunctive query
            }
        }
        else {
            // the type predicate is not known
            throw new UnsupportedQueryException();
        }
    }

    private void processClassToClass(final QueryTerm theSubject, final QueryTerm thePredicate, final QueryTerm theObject) {
        addTBoxAtom(TermType.CLASS_TO_CLASS_ASSERTION, theSubject, thePredicate, theObject);
    }

    /**
     * An atom is emitted only when both ends are properties. Otherwise the scan adds nothing, and
     * getClause returns null.
     */
    private void processPropertyToProperty(final QueryTerm theSubject, final QueryTerm thePredicate, final QueryTerm theObject) {

        if (mTermTypes.get(theSubject) == TypeOracle.VariableType.PROPERTY
            && mTermTypes.get(theObject) == TypeOracle.VariableType.PROPERTY) {
            addTBoxAtom(TermType.PROPERTY_TO_PROPERTY_ASSERTION, theSubject, thePredicate, theObject);
        }
    }

    private void processPropertyToClassOrDatatype(final QueryTerm theSubject,
                                                  final QueryTerm thePredicate,
                                                  final QueryTerm theObject) {

        // mTBox is set even when the subject is not a property and no atom is added; in that case
        // the scan still makes getClause return null.
        mTBox = true;

        if (mTermTypes.get(theSubject) == TypeOracle.VariableType.PROPERTY) {
            addTBoxAtom(TermType.PROPERTY_TO_CLASS_OR_DATATYPE_ASSERTION, theSubject, thePredicate, theObject);
        }
    }

    private void addTBoxAtom(final TermType theAtomType,
                             final QueryTerm theSubject,
                             final QueryTerm thePredicate,
                             final QueryTerm theObject) {
        // A variable predicate adds no atom and leaves mTBox as it was, so such a scan also makes
        // the size check in getClause fail.
        if (thePredicate.isConstant()) {
            mTBox = true;

            Term theSubjectTerm = theSubject.isConstant() ? getConstant(theSubject) : getNextVariable(theSubject);
            Term thePredicateTerm = getConstant(thePredicate);
            Term theObjectTerm = theObject.isConstant() ? getConstant(theObject) : getNextVariable(theObject);

            mBodyTerms.add(TermFactory.atom("TBOX", theAtomType, theSubjectTerm, thePredicateTerm, theObjectTerm));
        }
    }

    /**
     * Build a corresponding term for a Drasator variable
     *
     * @param theVariable the Drasator variable to be built
     * @return result
     */
    private Term getConstant(final QueryTerm theVariable) {

        // Only constants are accepted. The value's lexical form is the name used for most of the
        // constants built below.
        Preconditions.checkArgument(theVariable.isConstant());

        final String theVariableValue = Value.lex(theVariable.getValue().value());

        // The blackout constant kind is chosen from the term's own inferred kind. Every
        // predicate-position kind, from IS_A through the metaclass kinds, becomes a META_PROPERTY
        // constant.
        switch (mTermTypes.get(theVariable)) {
            case PROPERTY:
                return TermFactory.constant(theVariableValue, TermType.PROPERTY_CONSTANT);
            case IS_A:
            case INDIVIDUAL_TO_CLASS:
            case CLASS_TO_CLASS:
            case PROPERTY_TO_PROPERTY:
            case PROPERTY_TO_CLASS:
            case PROPERTY_TO_DATATYPE:
            case PROPERTY_TO_CLASS_OR_DATATYPE:
            case PROPERTY_METACLASS:
            case CLASS_METACLASS:
                return TermFactory.constant(theVariableValue, TermType.META_PROPERTY);
            case INDIVIDUAL_OR_LITERAL:
            case LITERAL:
                // A value that is not a Literal fails the cast, and the outer catch turns it into
                // an individual constant; this is how an INDIVIDUAL_OR_LITERAL term holding an IRI
                // is handled.
                try {
                    final Literal theLiteral = (Literal) theVariable.getValue().value();
                    final String theLanguage = theLiteral.lang().orElse(null);
                    // When a language tag is present, the datatype is never consulted. With
                    // neither a tag nor a datatype, a plain literal is built.
                    final IRI theDatatype = theLanguage != null ? null : theLiteral.datatypeIRI();

                    if (theDatatype == null) {
                        // plain or language literal
                        return theLanguage != null ? TermFactory.literal(theLiteral.label(), theLanguage) : TermFactory.literal(theLiteral.label());
                    }

                    // The datatype is passed as a java.net.URI. If its text is not a valid URI,
                    // the datatype is dropped and a plain literal is built.
                    try {
                        return TermFactory.literal(theLiteral.label(), new java.net.URI(theDatatype.toString()));
                    }
                    catch (URISyntaxException e) {
                        // unknown datatype
                        return TermFactory.literal(theLiteral.label());
                    }
                }
                catch (Exception e) {
                    // individual
                    return TermFactory.constant(theVariableValue, TermType.INDIVIDUAL);
                }
            case INDIVIDUAL:
                return TermFactory.constant(theVariableValue, TermType.INDIVIDUAL);
            case CLASS:
                return TermFactory.constant(theVariableValue, TermType.CLASS_CONSTANT);
            case DATATYPE:
                return TermFactory.constant(theVariableValue, TermType.DATATYPE_CONSTANT);
            default:
                throw new IllegalStateException("Invalid type for " + theVariable);
        }
    }

    /**
     * Build a corresponding term for a Drasator variable
     *
     * @param theVariable the Drasator variable to be built
     * @return result the corresponding Blackout variable
     */
    private Term getNextVariable(final QueryTerm theVariable) {

        Preconditions.checkArgument(!theVariable.isConstant());

        // A Drasator variable that has already been seen gets back its existing term, so all
        // occurrences of one query variable share one blackout variable and the joins between
        // atoms are kept.
        Term result = mVarsMap.get(theVariable);

        // create a new variable and update the mapping
        if (result == null) {
            // Indexes are given out as 0, 1, 2, … in first-seen order within one clausify call. A
            // repeated Drasator variable reuses its term, so mBlackoutVars lists each variable
            // once.
            result = TermFactory.variable(mNextVariableIndex++);
            mVarsMap.put(theVariable, result);
            mBlackoutVars.add(result);
        }

        return result;
    }
}
