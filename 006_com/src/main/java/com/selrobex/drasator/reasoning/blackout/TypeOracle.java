/*
 * Assigns a role (class, property, individual, literal, datatype, or a kind of predicate) to each
 * variable of a set of triple scans. Bound values are classified by themselves first, using fixed
 * vocabulary URI sets, the Pellet knowledge base's declared classes and properties, and lookups in
 * the triple index. Unbound variables then take types from the other two positions of the same
 * scan. inferTypes repeats this propagation over all scans until no new type appears, then forces
 * a guess for one untyped variable and starts over. The type map lives in the instance and carries
 * over between calls.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.builtins.Datatypes;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.openrdf.util.OWL2;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.UnaryIndex;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.DrasatorPropertyFunctions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.RDFS;
import org.openrdf.model.vocabulary.SESAME;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one type map per instance; inferTypes fills it in place and returns it, so a later call
 * starts from the types already found.
 */
final class TypeOracle {

	/**
	 * The first nine constants describe a term; the rest describe what a predicate links. PROPERTY
	 * is used both for a property named as subject or object and for an ordinary predicate.
	 */
	enum VariableType {

		/**
		 * Given to owl:Class as an object, and to the object of rdf:type when the subject is a
		 * CLASS.
		 */
		CLASS_METACLASS,

		/**
		 * Given to the URIs in PROPERTY_METACLASSES_ONLY as objects, and to the object of rdf:type
		 * when the subject is a PROPERTY.
		 */
		PROPERTY_METACLASS,

		CLASS,

		DATATYPE,

		/**
		 * Object of rdfs:range. Once assigned it stays, because a variable is only typed while its
		 * map entry is empty.
		 */
		CLASS_OR_DATATYPE,

		INDIVIDUAL,

		LITERAL,

		/**
		 * Object of a predicate typed PROPERTY, which may be a resource or a literal.
		 */
		INDIVIDUAL_OR_LITERAL,

		PROPERTY,


		/**
		 * x type Class
		 */
		INDIVIDUAL_TO_CLASS,

		/**
		 * rdf:type as a predicate; its subject and object are then decided by each other, e.g. an
		 * object of type CLASS gives a subject of type INDIVIDUAL.
		 */
		IS_A,

		/**
		 * SubClassOf
		 */
		CLASS_TO_CLASS,

		/**
		 * SubPropertyOf, InverseOf
		 */
		PROPERTY_TO_PROPERTY,

		PROPERTY_TO_CLASS,

		/**
		 * Only ever inferred, from a PROPERTY subject and a DATATYPE object; getPredicateType maps
		 * no bound value to it.
		 */
		PROPERTY_TO_DATATYPE,

		PROPERTY_TO_CLASS_OR_DATATYPE;

	}

	/**
	 * Checked first in getObjectType, so owl:Class as an object yields CLASS_METACLASS rather than
	 * CLASS.
	 */
	private static final Set<URI> CLASS_METACLASSES_ONLY = Sets.newHashSet(OWL2.CLASS);

	/**
	 * Holds owl:NamedIndividual, which getObjectType types CLASS, so in (?x rdf:type
	 * owl:NamedIndividual) ?x becomes an INDIVIDUAL.
	 */
	private static final Set<URI> CLASS_ONLY = Sets.newHashSet(OWL2.NAMED_INDIVIDUAL);

	private static final Set<URI> PROPERTY_METACLASSES_ONLY = Sets.newHashSet(OWL2.OBJECTPROPERTY, OWL2.DATATYPEPROPERTY, OWL2.ANNOTATIONPROPERTY, OWL2.TRANSITIVEPROPERTY,
	                                                                           OWL2.SYMMETRICPROPERTY, OWL2.ASYMMETRIC, OWL2.REFLEXIVE, OWL2.IRREFLEXIVE,
	                                                                           OWL2.FUNCTIONALPROPERTY, OWL2.INVERSEFUNCTIONALPROPERTY);

	private static final Set<URI> IS_A_ONLY = Sets.newHashSet(RDF.TYPE);

	/**
	 * Predicates from an individual to its direct types, mapped to INDIVIDUAL_TO_CLASS.
	 */
	private static final Set<URI> INDIVIDUAL_TO_CLASS_ONLY = Sets.newHashSet(TypeOp.DIRECT_TYPE, DrasatorPropertyFunctions.ontology().directType);

	private static final Set<URI> CLASS_TO_CLASS_ONLY = Sets.newHashSet(RDFS.SUBCLASSOF, OWL2.DISJOINTWITH, OWL2.EQUIVALENTCLASS, TBoxOp.DIRECT_SUBCLASSOF, TBoxOp.STRICT_SUBCLASSOF,
	                                                                    DrasatorPropertyFunctions.ontology().directSubClassOf, DrasatorPropertyFunctions.ontology().strictSubClassOf,
	                                                                    SESAME.DIRECTSUBCLASSOF);

	private static final Set<URI> PROPERTY_TO_PROPERTY_ONLY = Sets.newHashSet(OWL2.INVERSEOF, OWL2.DISJOINT_OBJECT_PROPERTIES, OWL2.DISJOINT_DATA_PROPERTIES, RDFS.SUBPROPERTYOF,
	                                                                           OWL2.EQUIVALENTPROPERTY, OWL2.PROPERTY_DISJOINT_WITH, TBoxOp.DIRECT_SUBPROPERTYOF, TBoxOp.STRICT_SUBPROPERTYOF,
	                                                                           DrasatorPropertyFunctions.ontology().directSubPropertyOf, DrasatorPropertyFunctions.ontology().strictSubPropertyOf,
	                                                                           SESAME.DIRECTSUBPROPERTYOF);

	private static final Set<URI> PROPERTY_TO_CLASS_ONLY = Sets.newHashSet(RDFS.DOMAIN);

	private static final Set<URI> PROPERTY_TO_CLASS_OR_DATATYPE_ONLY = Sets.newHashSet(RDFS.RANGE);

	/**
	 * Vocabulary URIs typed PROPERTY in any bound position; getPredicateType tests this set only
	 * after the more specific predicate sets.
	 */
	private static final Set<URI> PROPERTY_ONLY = Sets.newHashSet(OWL2.SAMEAS, RDFS.LABEL, RDFS.ISDEFINEDBY, OWL2.VERSIONINFO, OWL2.PRIORVERSION, OWL2.INCOMPATIBLEWITH, OWL2.BACKWARDCOMPATIBLEWITH, RDFS.SEEALSO, RDFS.COMMENT, OWL2.DEPRECATED, OWL2.DEPRECATEDCLASS, OWL2.DEPRECATEDPROPERTY);

	private final KnowledgeBase mKB;

	private final IndexReader mIndexReader;

	/**
	 * Result map; entries are only added, never replaced, and it is not cleared between inferTypes
	 * calls.
	 */
	private final Map<Variable, VariableType> mTermTypes;

	/**
	 * Untyped variables met in subject position during the current call; with mPredicates and
	 * mObjects it yields the still-missing variables and the fallback guess.
	 */
	private final Set<Variable> mSubjects;

	private final Set<Variable> mPredicates;

	private final Set<Variable> mObjects;

	TypeOracle(final KnowledgeBase theKB, final IndexReader theIndexReader) {
		mKB = theKB;
		mIndexReader = theIndexReader;
		mTermTypes = Maps.newHashMap();
		mSubjects = Sets.newHashSet();
		mPredicates = Sets.newHashSet();
		mObjects = Sets.newHashSet();
	}

	/**
	 * Example: for scans (?x ?q ?c) and (?c rdf:type owl:Class), the first pass types only ?c
	 * (CLASS), and the second adds nothing. ?q is then guessed PROPERTY, and the recursive call
	 * gives ?x INDIVIDUAL.
	 */
	Map<Variable, VariableType> inferTypes(final Collection<ScanNode> theScans, final PlanVarInfo theInfo) throws AmbiguousQueryException {
		mSubjects.clear();
		mPredicates.clear();
		mObjects.clear();

		int knownTypes;
		// Passes repeat because a type found in a later scan can decide a variable in an earlier
		// one; the loop stops when a full pass adds no entry.
		do {
			knownTypes = mTermTypes.keySet().size();

			for (final ScanNode aScan : theScans) {
				inferType(aScan);
			}

		} while (knownTypes != mTermTypes.keySet().size());

		// Variables seen in some position during this call that still lack a type.
		final Set<Variable> theMissingTerms = Sets.difference(Sets.union(mSubjects, Sets.union(mPredicates, mObjects)), mTermTypes.keySet());

		// Only one variable is guessed per round, so the guess can be propagated before any other
		// variable is guessed.
		if (!theMissingTerms.isEmpty()) {
			/* If any of the remain variables is a predicate, assume it is a property; otherwise
			 * take some other guess. */
			Variable aVariable = getMissingVariable(theMissingTerms, mPredicates);

			if (aVariable != null) {
				mTermTypes.put(aVariable, VariableType.PROPERTY);
				LOGGER.debug("The type of variable " + PlanUtil.varToName(theInfo).apply(aVariable) + " is ambiguous; it will be assumed to be " + VariableType.PROPERTY + ".");
			}
			else {
				/* If any of the remaining variables are subjects, assume it is an individual */
				aVariable = getMissingVariable(theMissingTerms, mSubjects);
				if (aVariable != null) {
					mTermTypes.put(aVariable, VariableType.INDIVIDUAL);
					LOGGER.warn("The type of variable " + PlanUtil.varToName(theInfo).apply(aVariable) + " is ambiguous; it will be assumed to be " + VariableType.INDIVIDUAL + ".");
				}
				else {
					// Every missing variable lies in at least one position set, so when none is a
					// predicate or subject, some missing variable is an object and this lookup
					// finds it.
					aVariable = getMissingVariable(theMissingTerms, mObjects);
					mTermTypes.put(aVariable, VariableType.INDIVIDUAL);
					LOGGER.warn("The type of variable " + PlanUtil.varToName(theInfo).apply(aVariable) + " is ambiguous; it will be assumed to be " + VariableType.INDIVIDUAL + ".");
				}
			}

			// Each guess adds a new entry, so over a finite set of variables the recursion ends;
			// the recursive call clears the position sets and propagates the guess.
			return inferTypes(theScans, theInfo);
		}

		return mTermTypes;
	}


	/**
	 * Returns the first missing variable, in the set's iteration order, that also appears in the
	 * given position set, or null if there is none.
	 */
	private Variable getMissingVariable(final Set<Variable> theMissingTerms, final Set<Variable> theTermsByPosition) {
		for (final Variable aVariable : theMissingTerms) {
			if (theTermsByPosition.contains(aVariable)) {
				return aVariable;
			}
		}

		return null;
	}



	/**
	 * Runs the three position rules for one scan until a round adds nothing. Example: (?x ?p
	 * owl:Class) needs three rounds: the object becomes CLASS_METACLASS, then ?p becomes IS_A,
	 * then ?x becomes CLASS.
	 */
	private void inferType(final ScanNode theScan) throws AmbiguousQueryException {
		final Variable theSubject = theScan.getSubject();
		final Variable thePredicate = theScan.getPredicate();
		final Variable theObject = theScan.getObject();

		int knownTypes;

		do {
			knownTypes = mTermTypes.keySet().size();


			VariableType theSubjectType = mTermTypes.get(theSubject);
			if (theSubjectType == null) {
				// Positions are recorded only while a variable is untyped, because they serve only
				// to find missing variables and pick guesses.
				mSubjects.add(theSubject);
				theSubjectType = inferSubjectType(theSubject, mTermTypes.get(thePredicate), mTermTypes.get(theObject));
				if (theSubjectType != null) {
					mTermTypes.put(theSubject, theSubjectType);
				}
			}

			VariableType thePredicateType = mTermTypes.get(thePredicate);
			if (thePredicateType == null) {
				mPredicates.add(thePredicate);
				thePredicateType = inferPredicateType(thePredicate, mTermTypes.get(theSubject), mTermTypes.get(theObject));
				if (thePredicateType != null) {
					mTermTypes.put(thePredicate, thePredicateType);
				}
			}

			VariableType theObjectType = mTermTypes.get(theObject);
			if (theObjectType == null) {
				mObjects.add(theObject);
				theObjectType = inferObjectType(theObject, mTermTypes.get(theSubject), mTermTypes.get(thePredicate));
				if (theObjectType != null) {
					mTermTypes.put(theObject, theObjectType);
				}
			}

		} while (knownTypes != mTermTypes.keySet().size());
	}

	/**
	 * A bound value is classified by itself first; only when that gives null, or the variable is
	 * unbound, do the neighbour types decide.
	 */
	private VariableType inferSubjectType(final Variable theSubject, final VariableType thePredicateType, final VariableType theObjectType) {
		if (theSubject.hasValue()) {
			final VariableType result = getSubjectType(theSubject.getValue());
			if (result != null) {
				return result;
			}
		}

		// Checks return on the first match. A subject is an INDIVIDUAL for rdf:type with a CLASS
		// object, a CLASS for rdf:type with owl:Class, and an INDIVIDUAL for any PROPERTY
		// predicate.
		if (((thePredicateType == VariableType.IS_A && theObjectType == VariableType.CLASS)) ||
		    thePredicateType == VariableType.PROPERTY ||
		    thePredicateType == VariableType.INDIVIDUAL_TO_CLASS) {
			return VariableType.INDIVIDUAL;
		}
		else if (((thePredicateType == VariableType.IS_A && theObjectType == VariableType.CLASS_METACLASS) ||
		          thePredicateType == VariableType.CLASS_TO_CLASS)) {
			return VariableType.CLASS;
		}
		else if (((thePredicateType == VariableType.IS_A && theObjectType == VariableType.PROPERTY_METACLASS) ||
		          thePredicateType == VariableType.PROPERTY_TO_PROPERTY ||
		          thePredicateType == VariableType.PROPERTY_TO_CLASS_OR_DATATYPE ||
		          thePredicateType == VariableType.PROPERTY_TO_CLASS ||
		          thePredicateType == VariableType.PROPERTY_TO_DATATYPE)) {
			return VariableType.PROPERTY;
		}
		else {
			return null;
		}
	}

	private VariableType inferPredicateType(final Variable thePredicate, final VariableType theSubjectType, final VariableType theObjectType) {
		if (thePredicate.hasValue()) {
			final VariableType result = getPredicateType(thePredicate.getValue());
			if (result != null) {
				return result;
			}
		}

		// The object check comes first, so (?a ?p ?b) with ?b INDIVIDUAL types ?p PROPERTY
		// whatever ?a is.
		if (theObjectType == VariableType.INDIVIDUAL || theObjectType == VariableType.LITERAL || theObjectType == VariableType.INDIVIDUAL_OR_LITERAL) {
			return VariableType.PROPERTY;
		}
		else if (((theSubjectType == VariableType.INDIVIDUAL && theObjectType == VariableType.CLASS) ||
		          theObjectType == VariableType.CLASS_METACLASS || theObjectType == VariableType.PROPERTY_METACLASS)) {
			return VariableType.IS_A;
		}
		else if (theSubjectType == VariableType.CLASS && theObjectType == VariableType.CLASS) {
			return VariableType.CLASS_TO_CLASS;
		}
		else if (theObjectType == VariableType.PROPERTY) {
			return VariableType.PROPERTY_TO_PROPERTY;
		}
		else if (theSubjectType == VariableType.PROPERTY && theObjectType == VariableType.CLASS) {
			return VariableType.PROPERTY_TO_CLASS;
		}
		else if (theSubjectType == VariableType.PROPERTY && theObjectType == VariableType.DATATYPE) {
			return VariableType.PROPERTY_TO_DATATYPE;
		}
		else {
			return null;
		}
	}

	private VariableType inferObjectType(final Variable theObject, final VariableType theSubjectType, final VariableType thePredicateType) {
		if (theObject.hasValue()) {
			final VariableType result = getObjectType(theObject.getValue());
			if (result != null) {
				return result;
			}
		}

		// A PROPERTY predicate leaves the object open as INDIVIDUAL_OR_LITERAL; rdf:type after an
		// INDIVIDUAL or INDIVIDUAL_OR_LITERAL subject gives a CLASS object.
		if (thePredicateType == VariableType.PROPERTY_TO_DATATYPE) {
			return VariableType.DATATYPE;
		}
		else if (thePredicateType == VariableType.PROPERTY) {
			return VariableType.INDIVIDUAL_OR_LITERAL;
		}
		else if ((theSubjectType == VariableType.CLASS && thePredicateType == VariableType.IS_A)) {
			return VariableType.CLASS_METACLASS;
		}
		else if (((theSubjectType == VariableType.INDIVIDUAL && thePredicateType == VariableType.IS_A)) ||
		         (theSubjectType == VariableType.INDIVIDUAL_OR_LITERAL && thePredicateType == VariableType.IS_A) ||
		         thePredicateType == VariableType.PROPERTY_TO_CLASS || thePredicateType == VariableType.CLASS_TO_CLASS ||
		         thePredicateType == VariableType.PROPERTY_TO_CLASS || thePredicateType == VariableType.INDIVIDUAL_TO_CLASS) {
			return VariableType.CLASS;
		}
		else if (theSubjectType == VariableType.PROPERTY && thePredicateType == VariableType.IS_A) {
			return VariableType.PROPERTY_METACLASS;
		}
		else if (thePredicateType == VariableType.PROPERTY_TO_PROPERTY) {
			return VariableType.PROPERTY;
		}
		else if (thePredicateType == VariableType.PROPERTY_TO_CLASS_OR_DATATYPE) {
			return VariableType.CLASS_OR_DATATYPE;
		}
		else {
			return null;
		}
	}

	/**
	 * Returns null when the value is neither a known class, a listed or declared property, nor a
	 * term outside OWL2.all() found in the index; the neighbour rules then decide.
	 */
	private VariableType getSubjectType(final Value theValue) {
		if (isClass(theValue)) {
			return VariableType.CLASS;
		}
		else if (PROPERTY_ONLY.contains(theValue) || isObjectProperty(theValue) || isDataProperty(theValue)) {
			return VariableType.PROPERTY;
		}
		else if (!OWL2.all().contains(theValue) && isSubjectOrObjectInIndex(theValue)) {
			return VariableType.INDIVIDUAL;
		}

		return null;
	}

	/**
	 * The fixed predicate sets are tested before property declarations, so rdfs:subClassOf becomes
	 * CLASS_TO_CLASS even if the knowledge base also declares it a property.
	 */
	private VariableType getPredicateType(final Value theValue) {
		if (IS_A_ONLY.contains(theValue)) {
			return VariableType.IS_A;
		}
		else if (INDIVIDUAL_TO_CLASS_ONLY.contains(theValue)) {
			return VariableType.INDIVIDUAL_TO_CLASS;
		}
		else if (CLASS_TO_CLASS_ONLY.contains(theValue)) {
			return VariableType.CLASS_TO_CLASS;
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
		else if (PROPERTY_ONLY.contains(theValue) || isObjectProperty(theValue) || isDataProperty(theValue)) {
			return VariableType.PROPERTY;
		}
		else {
			return null;
		}
	}

	/**
	 * Order settles overlaps: metaclass URIs win over class membership, and classes and datatypes
	 * are tested before literals and properties. INDIVIDUAL comes last and needs an index hit.
	 */
	private VariableType getObjectType(final Value theValue) {
		if (CLASS_METACLASSES_ONLY.contains(theValue)) {
			return VariableType.CLASS_METACLASS;
		}
		else if (PROPERTY_METACLASSES_ONLY.contains(theValue)) {
			return VariableType.PROPERTY_METACLASS;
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
		else if (PROPERTY_ONLY.contains(theValue) || isObjectProperty(theValue) || isDataProperty(theValue)) {
			return VariableType.PROPERTY;
		}
		else if (!OWL2.all().contains(theValue) && isSubjectOrObjectInIndex(theValue)) {
			return VariableType.INDIVIDUAL;
		}

		return null;
	}

	private boolean isSubjectOrObjectInIndex(final Value theValue) {
		// An ID of -3 from the mappings makes the value count as absent without reading the index.
		final long theID = mIndexReader.getMappings().getID(theValue);
		if (theID == -3) {
			return false;
		}

		// The OC order is read only if the SC order has no entry.
		return isSubjectOrObjectInIndex(theID, IndexOrder.SC) || isSubjectOrObjectInIndex(theID, IndexOrder.OC);
	}

	private boolean isSubjectOrObjectInIndex(final long theID, final IndexOrder theIndexOrder) {
		final UnaryIndex theIndex = mIndexReader.getUnaryIndex(theIndexOrder);
		// A missing unary index for this order counts as having no entry.
		if (theIndex == null) {
			return false;
		}

		// Only whether the iterator starting at this ID yields anything is checked; no entry is
		// read.
		return IteratorBuilder.create(mIndexReader, theIndexOrder).first(theID).context(-2).iterator().hasNext();
	}

	/**
	 * Looks up the value's string form as a named class in the knowledge base; a literal never
	 * counts as a class.
	 */
	private boolean isClass(final Value theValue) {
		if (theValue instanceof Resource) {
			return mKB.getClasses().contains(TermFactory.namedClass(theValue.stringValue()));
		}
		else {
			return false;
		}
	}

	/**
	 * A resource is checked against the declared object properties; any other value falls back to
	 * the index.
	 */
	private boolean isObjectProperty(final Value theValue) {
		if (theValue instanceof Resource) {
			return mKB.getObjectProperties().contains(TermFactory.namedObjectProperty(theValue.stringValue()));
		}
		else {
			return isObjectPropertyInABox(theValue);
		}
	}

	private boolean isAnnotationProperty(final Value theValue) {
		if (theValue instanceof Resource) {
			return mKB.getAnnotationProperties().contains(TermFactory.namedAnnotationProperty(theValue.stringValue()));
		}
		else {
			return false;
		}
	}

	/**
	 * A resource is checked against the declared data properties; any other value falls back to
	 * the index.
	 */
	private boolean isDataProperty(final Value theValue) {
		if (theValue instanceof Resource) {
			return mKB.getDataProperties().contains(TermFactory.namedDataProperty(theValue.stringValue()));
		}
		else {
			return isDataPropertyInABox(theValue);
		}
	}

	/**
	 * Compares only against the built-in datatypes, so a datatype IRI not among them is not typed
	 * DATATYPE here.
	 */
	private boolean isDatatype(final Value theValue) {
		final NamedDatatype aDatatype = TermFactory.namedDatatype(theValue.stringValue());
		return Datatypes.getBuiltIns().contains(aDatatype);
	}

	private boolean isLiteral(final Value theValue) {
		return (theValue instanceof Literal);
	}

	/**
	 * Reads only the first entry in PO order for the value's ID. A non-literal object there marks
	 * an object property, and no entry gives false.
	 */
	private boolean isObjectPropertyInABox(final Value theValue) {
		final SkippingIterator<BinaryCount> it = IteratorBuilder.create(mIndexReader, IndexOrder.PO)
		                                                        .first(mIndexReader.getMappings().getID(theValue))
		                                                        .context(-2)
		                                                        .iterator();
		if (it.hasNext()) {
			final BinaryCount triple = it.next();
			return !(mIndexReader.getMappings().getValue(triple.getY()) instanceof Literal);
		}
		else {
			return false;
		}
	}

	private boolean isDataPropertyInABox(final Value theValue) {
		// Only the first entry in PO order for this value is examined. A literal object means a
		// data property, and no entry means false.
		final SkippingIterator<BinaryCount> it = IteratorBuilder.create(mIndexReader, IndexOrder.PO)
		                                                        .first(mIndexReader.getMappings().getID(theValue))
		                                                        .context(-2)
		                                                        .iterator();
		return it.hasNext() && (mIndexReader.getMappings().getValue(it.next().getY()) instanceof Literal);
	}

	/**
	 * Used for the guess messages in inferTypes: a predicate guess logs at debug level, subject
	 * and object guesses at warn.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(TypeOracle.class);
}
