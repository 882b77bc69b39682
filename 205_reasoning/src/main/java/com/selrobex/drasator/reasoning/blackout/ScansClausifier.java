/*
 * Turns a collection of scans, each a subject/predicate/object pattern of index variables, into a
 * blackout query. clausify clears all per-call state and fills mTermTypes from the TypeOracle;
 * getClause then picks a handler for each scan from its predicate's inferred type, and each
 * handler adds at most one atom to mBodyTerms. Bound values become constant or literal terms
 * through getConstant, and unbound variables become numbered blackout variables through
 * getNextVariable. The TBox, ABox and hybrid flags record which kinds of atoms were produced.
 * Every call clears and refills the same fields, so calls on one instance must not overlap.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.QueryBuilder;
import com.clarkparsia.blackout.Term;
import com.clarkparsia.blackout.TermFactory;
import com.clarkparsia.blackout.TermType;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.selrobex.common.openrdf.util.OWL2;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.PlanVarInfo;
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

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.RDFS;
import org.openrdf.model.vocabulary.SESAME;

/**
 * <p>An operation which transforms a set of {@link ScanNode}s, and returns a corresponding {@link QueryClausificationResult}.</p>
 *
 */
final class ScansClausifier {

	/**
	 * The oracle used to infer types
	 */
	private final TypeOracle mOracle;

	/**
	 * The variable -> variable type map
	 */
	private final Map<Variable, TypeOracle.VariableType> mTermTypes;

	/**
	 * Index of the next blackout variable; clausify resets it to 0, so the first unbound variable
	 * met gets index 0, the next 1, and so on.
	 */
	private int mNextVariableIndex;

	/**
	 * A map from index variables to blackout variables
	 */
	private final BiMap<Variable, Term> mVarsMap;

	/**
	 * Blackout variables in creation order; they become the head arguments, and getVarsInOrder
	 * maps them back by position, so the two lists stay aligned.
	 */
	private final List<Term> mBlackoutVars;
	/**
	 * Being a set, it collapses identical atoms from different scans, and the size check at the
	 * end of getClause depends on that.
	 */
	private final Set<Term> mBodyTerms;
	/**
	 * These flags are set to true while processing and cleared by clausify.
	 */
	private boolean mTBox = false;
	/**
	 * mABox is set when an individual-to-class scan names a constant class, and mHybrid when the
	 * class is itself a variable.
	 */
	private boolean mABox = false;
	private boolean mHybrid = false;

	/**
	 * Passed to the oracle again on each clausify call, so types are re-inferred for every scan
	 * collection.
	 */
	private final PlanVarInfo mPlanVarInfo;

	ScansClausifier(final KnowledgeBase theKB, final IndexReader theIndexReader, PlanVarInfo theInfo) {
		mOracle = new TypeOracle(theKB, theIndexReader);
		mTermTypes = Maps.newHashMap();
		mVarsMap = HashBiMap.create();
		mBodyTerms = Sets.newHashSet();
		mBlackoutVars = Lists.newArrayList();
		mPlanVarInfo = theInfo;
	}

	/**
	 * Everything is cleared before types are inferred, and types must be in place before
	 * getClause, because every handler and getConstant reads mTermTypes. Otherwise stale types,
	 * variables or flags from an earlier call would leak into this result.
	 */
	QueryClausificationResult clausify(Collection<ScanNode> theScans) throws AmbiguousQueryException, UnsupportedQueryException {
		mNextVariableIndex = 0;
		mTermTypes.clear();
		mVarsMap.clear();
		mBodyTerms.clear();
		mBlackoutVars.clear();
		mTBox = false;
		mABox = false;
		mHybrid = false;

		mTermTypes.putAll(mOracle.inferTypes(theScans, mPlanVarInfo));

		return getClause(theScans);
	}

	/**
	 * Returns null rather than throwing when some scan produced no atom of its own; an unbound
	 * predicate in an individual-to-class scan throws UnsupportedQueryException instead.
	 */
	private QueryClausificationResult getClause(Collection<ScanNode> theScans) throws UnsupportedQueryException {
		int scanCount = 0;
		for (ScanNode aNode : theScans) {
			scanCount++;
			Variable theSubject = aNode.getSubject();
			Variable thePredicate = aNode.getPredicate();
			Variable theObject = aNode.getObject();

			// A predicate with no inferred type gives null here, and switching on a null enum
			// throws NullPointerException rather than reaching default.
			switch (mTermTypes.get(thePredicate)) {
				case OBJECT_PROPERTY:
				case DATA_PROPERTY:
				case ANNOTATION_PROPERTY: {
					processProperty(theSubject, thePredicate, theObject);
					// continue moves on to the next scan; each case ends this way, so there is no
					// fall-through into the next handler.
					continue;
				}
				case IS_A:
				case INDIVIDUAL_TO_CLASS: {
					processIndividualToClass(theSubject, thePredicate, theObject);
					continue;
				}
				case CLASS_TO_CLASS: {
					processClassToClass(theSubject, thePredicate, theObject);
					continue;
				}
				case PROPERTY_TO_PROPERTY:
				case OBJECT_PROPERTY_TO_OBJECT_PROPERTY:
				case DATA_PROPERTY_TO_DATA_PROPERTY: {
					processPropertyToProperty(theSubject, thePredicate, theObject);
					continue;
				}
				case PROPERTY_TO_CLASS_OR_DATATYPE: {
					processPropertyToClassOrDatatype(theSubject, thePredicate, theObject);
					continue;
				}
				case PROPERTY_TO_CLASS:
				case OBJECT_PROPERTY_TO_CLASS:
				case DATA_PROPERTY_TO_CLASS: {
					processPropertyToClass(theSubject, thePredicate, theObject);
					continue;
				}
				case DATA_PROPERTY_TO_DATATYPE: {
					processDataPropertyToDatatype(theSubject, thePredicate, theObject);
					continue;
				}
				default: {
					throw new IllegalStateException("Invalid type for " + thePredicate);
				}
			}
		}

		// A query is built only when the number of distinct atoms equals the number of scans. For
		// example, two scans that both yield P(x0, x1) leave one atom for two scans, which gives
		// null; so does a scan whose handler added nothing, such as property-to-property with
		// mismatched subject and object types.
		return (scanCount == mBodyTerms.size())
				? new QueryClausificationResult(QueryBuilder
				                                        .newQuery(theScans)
				                                        .headArgs(mBlackoutVars)
				                                        .body(mBodyTerms)
				                                        .build(),
				                                        getVarsInOrder(), mTBox, mABox, mHybrid)
				: null;
	}

	/**
	 * Maps each blackout variable back to its index variable in head order; for scans (?s :p ?o)
	 * then (?o :q ?t), the result is [?s, ?o, ?t].
	 */
	private List<Variable> getVarsInOrder() {
		List<Variable> result = Lists.newArrayList();
		for (Term aBlackoutVariable : mBlackoutVars) {
			result.add(mVarsMap.inverse().get(aBlackoutVariable));
		}
		return result;
	}

	private void processProperty(final Variable theSubject, final Variable thePredicate, final Variable theObject) {
		// Terms are made in subject, predicate, object order, so variable numbering follows that
		// order across the scans; for (?s :p ?o), ?s becomes 0 and ?o becomes 1.
		Term theSubjectTerm = theSubject.hasValue() ? getConstant(theSubject) : getNextVariable(theSubject);
		Term thePredicateTerm = thePredicate.hasValue() ? getConstant(thePredicate) : getNextVariable(thePredicate);
		Term theObjectTerm = theObject.hasValue() ? getConstant(theObject) : getNextVariable(theObject);

		// With a bound predicate, the property IRI names a two-argument atom. With an unbound
		// predicate, a generic FACT atom carries the predicate variable as its middle argument.
		// getClause only calls this for the three property types, so one branch always adds an
		// atom.
		if (thePredicate.hasValue()) {
			if (mTermTypes.get(thePredicate) == TypeOracle.VariableType.OBJECT_PROPERTY) {
				mBodyTerms.add(TermFactory.atom(thePredicateTerm.getName(), TermType.OBJECT_PROPERTY_ASSERTION, new Term[]{theSubjectTerm, theObjectTerm}));
			}
			else if (mTermTypes.get(thePredicate) == TypeOracle.VariableType.DATA_PROPERTY) {
				mBodyTerms.add(TermFactory.atom(thePredicateTerm.getName(), TermType.DATA_PROPERTY_ASSERTION, new Term[]{theSubjectTerm, theObjectTerm}));
			}
			else if (mTermTypes.get(thePredicate) == TypeOracle.VariableType.ANNOTATION_PROPERTY) {
				mBodyTerms.add(TermFactory.atom(thePredicateTerm.getName(), TermType.ANNOTATION_PROPERTY_ASSERTION, new Term[]{theSubjectTerm, theObjectTerm}));
			}
		}
		else {
			if (mTermTypes.get(thePredicate) == TypeOracle.VariableType.OBJECT_PROPERTY) {
				mBodyTerms.add(TermFactory.atom("FACT", TermType.FACT_OBJECT_PROPERTY_ASSERTION, new Term[]{theSubjectTerm, thePredicateTerm, theObjectTerm}));
			}
			else if (mTermTypes.get(thePredicate) == TypeOracle.VariableType.DATA_PROPERTY) {
				mBodyTerms.add(TermFactory.atom("FACT", TermType.FACT_DATA_PROPERTY_ASSERTION, new Term[]{theSubjectTerm, thePredicateTerm, theObjectTerm}));
			}
			else if (mTermTypes.get(thePredicate) == TypeOracle.VariableType.ANNOTATION_PROPERTY) {
				mBodyTerms.add(TermFactory.atom("FACT", TermType.FACT_ANNOTATION_PROPERTY_ASSERTION, new Term[]{theSubjectTerm, thePredicateTerm, theObjectTerm}));
			}
		}
	}

	/**
	 * Only a bound predicate is supported here. The handler is chosen by the inferred type of the
	 * object, and an object type matching none of the branches adds no atom, which makes getClause
	 * return null.
	 */
	private void processIndividualToClass(final Variable theSubject, final Variable thePredicate, final Variable theObject) throws UnsupportedQueryException {
		if (thePredicate.hasValue()) {
			Term theSubjectTerm = theSubject.hasValue() ? getConstant(theSubject) : getNextVariable(theSubject);
			Term thePredicateTerm = getConstant(thePredicate);
			Term theObjectTerm = theObject.hasValue() ? getConstant(theObject) : getNextVariable(theObject);

			Value thePredicateValue = thePredicate.getValue();
			// theObjectValue is null when the object is unbound, and it is only dereferenced
			// inside the hasValue branches below.
			Value theObjectValue = theObject.getValue();

			if (mTermTypes.get(theObject) == TypeOracle.VariableType.CLASS) {
				if (theObject.hasValue()) {
					mABox = true;
					// Three predicates all mean direct type: the Drasator property function,
					// Sesame's directType, and TypeOp's own constant.
					if (thePredicateValue.equals(DrasatorPropertyFunctions.ontology().directType) || thePredicateValue.equals(SESAME.DIRECTTYPE) || thePredicateValue.equals(TypeOp.DIRECT_TYPE)) {
						// owl:NamedIndividual is replaced by owl:Thing as the class, so asking for
						// named individuals becomes asking for instances of Thing.
						if (theObjectValue.equals(OWL2.NAMED_INDIVIDUAL)) {
							mBodyTerms.add(TermFactory.atom("DIRECT_TYPE", TermType.DIRECT_TYPE_ASSERTION, new Term[]{theSubjectTerm, TermFactory.constant(OWL2.THING.stringValue(), TermType.CLASS_CONSTANT)}));
						}
						else {
							mBodyTerms.add(TermFactory.atom("DIRECT_TYPE", TermType.DIRECT_TYPE_ASSERTION, new Term[]{theSubjectTerm, theObjectTerm}));
						}
					}
					else {
						if (theObjectValue.equals(OWL2.NAMED_INDIVIDUAL)) {
							mBodyTerms.add(TermFactory.atom(OWL2.THING.stringValue(), TermType.CLASS_ASSERTION, new Term[]{theSubjectTerm}));
						}
						else {
							mBodyTerms.add(TermFactory.atom(theObjectTerm.getName(), TermType.CLASS_ASSERTION, new Term[]{theSubjectTerm}));
						}
					}
				}
				else {
					// With a class variable, the atom keeps the variable as an argument instead of
					// naming the class, and the query is flagged as hybrid.
					mHybrid = true;
					if (thePredicateValue.equals(DrasatorPropertyFunctions.ontology().directType) || thePredicateValue.equals(SESAME.DIRECTTYPE) || thePredicateValue.equals(TypeOp.DIRECT_TYPE)) {
						mBodyTerms.add(TermFactory.atom("DIRECT_TYPE", TermType.DIRECT_TYPE_ASSERTION, new Term[]{theSubjectTerm, theObjectTerm}));
					}
					else {
						mBodyTerms.add(TermFactory.atom("TYPE", TermType.TYPE_ASSERTION, new Term[]{theSubjectTerm, theObjectTerm}));
					}
				}
			}
			else if (mTermTypes.get(theObject) == TypeOracle.VariableType.CLASS_METACLASS) {
				// A bound metaclass object is rewritten as subject rdfs:subClassOf owl:Thing; the
				// object constant itself is not used in that atom.
				mTBox = true;
				if (theObject.hasValue()) {
					mBodyTerms.add(TermFactory.atom("TBOX", TermType.CLASS_TO_CLASS_ASSERTION, new Term[]{theSubjectTerm, TermFactory.constant(RDFS.SUBCLASSOF.stringValue(), TermType.META_PROPERTY), TermFactory.constant(OWL2.THING.stringValue(), TermType.CLASS_CONSTANT)}));
				}
				else {
					mBodyTerms.add(TermFactory.atom("TYPE", TermType.CLASS_TYPE_ASSERTION, new Term[]{theSubjectTerm, theObjectTerm}));
				}
			}
			else if (mTermTypes.get(theObject) == TypeOracle.VariableType.OBJECT_PROPERTY_METACLASS) {
				mTBox = true;
				if (theObject.hasValue()) {
					// The listed property characteristics stay as an argument of a characteristic
					// atom; any other bound metaclass becomes subject rdfs:subPropertyOf
					// owl:topObjectProperty.
					if (theObjectValue.equals(OWL2.SYMMETRICPROPERTY) || theObjectValue.equals(OWL2.ASYMMETRIC) || theObjectValue.equals(OWL2.TRANSITIVEPROPERTY) || theObjectValue.equals(OWL2.REFLEXIVE) || theObjectValue.equals(OWL2.IRREFLEXIVE) || theObjectValue.equals(OWL2.FUNCTIONALPROPERTY) || theObjectValue.equals(OWL2.INVERSEFUNCTIONALPROPERTY)) {
						mBodyTerms.add(TermFactory.atom("TBOX", TermType.OBJECT_PROPERTY_CHARACTERISTIC_ASSERTION, new Term[]{theSubjectTerm, thePredicateTerm, theObjectTerm}));
					}
					else {
						mBodyTerms.add(TermFactory.atom("TBOX", TermType.OBJECT_PROPERTY_TO_OBJECT_PROPERTY_ASSERTION, new Term[]{theSubjectTerm, TermFactory.constant(RDFS.SUBPROPERTYOF.stringValue(), TermType.META_PROPERTY), TermFactory.constant(OWL2.TOP_OBJECT_PROPERTY.stringValue(), TermType.PROPERTY_CONSTANT)}));
					}
				}
				else {
					mBodyTerms.add(TermFactory.atom("TYPE", TermType.OBJECT_PROPERTY_TYPE_ASSERTION, new Term[]{theSubjectTerm, theObjectTerm}));
				}
			}
			else if (mTermTypes.get(theObject) == TypeOracle.VariableType.DATA_PROPERTY_METACLASS) {
				mTBox = true;
				if (theObject.hasValue()) {
					// Only owl:FunctionalProperty is kept as a data property characteristic; any
					// other bound metaclass becomes a subproperty of owl:topDataProperty.
					if (theObjectValue.equals(OWL2.FUNCTIONALPROPERTY)) {
						mBodyTerms.add(TermFactory.atom("TBOX", TermType.DATA_PROPERTY_CHARACTERISTIC_ASSERTION, new Term[]{theSubjectTerm, thePredicateTerm, theObjectTerm}));
					}
					else {
						mBodyTerms.add(TermFactory.atom("TBOX", TermType.DATA_PROPERTY_TO_DATA_PROPERTY_ASSERTION, new Term[]{theSubjectTerm, TermFactory.constant(RDFS.SUBPROPERTYOF.stringValue(), TermType.META_PROPERTY), TermFactory.constant(OWL2.TOP_DATA_PROPERTY.stringValue(), TermType.PROPERTY_CONSTANT)}));
					}
				}
				else {
					mBodyTerms.add(TermFactory.atom("TYPE", TermType.DATA_PROPERTY_TYPE_ASSERTION, new Term[]{theSubjectTerm, theObjectTerm}));
				}
			}
			else if (mTermTypes.get(theObject) == TypeOracle.VariableType.ANNOTATION_PROPERTY_METACLASS) {
				// Annotation property metaclass scans produce this one atom shape whether or not
				// the object is bound.
				mTBox = true;
				mBodyTerms.add(TermFactory.atom("TBOX", TermType.ANNOTATION_PROPERTY_TYPE_ASSERTION, new Term[]{theSubjectTerm, thePredicateTerm, theObjectTerm}));
			}
		}
		else {
			throw new UnsupportedQueryException();
		}
	}

	private void processClassToClass(final Variable theSubject, final Variable thePredicate, final Variable theObject) {
		addTBoxAtom(TermType.CLASS_TO_CLASS_ASSERTION, theSubject, thePredicate, theObject);
	}

	/**
	 * Only pairs of the same property kind produce an atom; mixed or other types add nothing, and
	 * getClause then returns null.
	 */
	private void processPropertyToProperty(final Variable theSubject, final Variable thePredicate, final Variable theObject) {
		if (mTermTypes.get(theSubject) == TypeOracle.VariableType.OBJECT_PROPERTY && mTermTypes.get(theObject) == TypeOracle.VariableType.OBJECT_PROPERTY) {
			addTBoxAtom(TermType.OBJECT_PROPERTY_TO_OBJECT_PROPERTY_ASSERTION, theSubject, thePredicate, theObject);
		}
		else if (mTermTypes.get(theSubject) == TypeOracle.VariableType.DATA_PROPERTY && mTermTypes.get(theObject) == TypeOracle.VariableType.DATA_PROPERTY) {
			addTBoxAtom(TermType.DATA_PROPERTY_TO_DATA_PROPERTY_ASSERTION, theSubject, thePredicate, theObject);
		}
	}

	/**
	 * mTBox is set even when no branch adds an atom. An object-property subject is delegated
	 * without checking the object type, while a data-property subject chooses between class and
	 * datatype by the object's type.
	 */
	private void processPropertyToClassOrDatatype(final Variable theSubject, final Variable thePredicate, final Variable theObject) {
		mTBox = true;
		if (mTermTypes.get(theSubject) == TypeOracle.VariableType.OBJECT_PROPERTY) {
			processPropertyToClass(theSubject, thePredicate, theObject);
		}
		else if (mTermTypes.get(theSubject) == TypeOracle.VariableType.DATA_PROPERTY) {
			if (mTermTypes.get(theObject) == TypeOracle.VariableType.CLASS) {
				processPropertyToClass(theSubject, thePredicate, theObject);
			}
			else if (mTermTypes.get(theObject) == TypeOracle.VariableType.DATATYPE) {
				processDataPropertyToDatatype(theSubject, thePredicate, theObject);
			}
		}
	}

	private void processPropertyToClass(final Variable theSubject, final Variable thePredicate, final Variable theObject) {
		if (mTermTypes.get(theSubject) == TypeOracle.VariableType.OBJECT_PROPERTY) {
			addTBoxAtom(TermType.OBJECT_PROPERTY_TO_CLASS_ASSERTION, theSubject, thePredicate, theObject);
		}
		else if (mTermTypes.get(theSubject) == TypeOracle.VariableType.DATA_PROPERTY) {
			addTBoxAtom(TermType.DATA_PROPERTY_TO_CLASS_ASSERTION, theSubject, thePredicate, theObject);
		}
	}

	private void processDataPropertyToDatatype(final Variable theSubject, final Variable thePredicate, final Variable theObject) {
		addTBoxAtom(TermType.DATA_PROPERTY_TO_DATATYPE_ASSERTION, theSubject, thePredicate, theObject);
	}

	/**
	 * An unbound predicate adds no atom and leaves mTBox untouched, so the scan count check in
	 * getClause turns that case into a null result.
	 */
	private void addTBoxAtom(final TermType theAtomType, final Variable theSubject, final Variable thePredicate, final Variable theObject) {

		if (thePredicate.hasValue()) {
			mTBox = true;

			Term theSubjectTerm = theSubject.hasValue() ? getConstant(theSubject) : getNextVariable(theSubject);
			Term thePredicateTerm = getConstant(thePredicate);
			Term theObjectTerm = theObject.hasValue() ? getConstant(theObject) : getNextVariable(theObject);

			mBodyTerms.add(TermFactory.atom("TBOX", theAtomType, new Term[]{theSubjectTerm, thePredicateTerm, theObjectTerm}));
		}
	}

	/**
	 * Maps the inferred type of a bound variable to a term kind: properties become property
	 * constants, and every predicate-like or metaclass type becomes a META_PROPERTY constant.
	 */
	private Term getConstant(final Variable theVariable) {
		Preconditions.checkArgument(theVariable.hasValue());

		String theVariableValue = theVariable.getValue().stringValue();
		switch (mTermTypes.get(theVariable)) {
			case OBJECT_PROPERTY:
			case DATA_PROPERTY:
			case ANNOTATION_PROPERTY:
				return TermFactory.constant(theVariableValue, TermType.PROPERTY_CONSTANT);
			case IS_A:
			case INDIVIDUAL_TO_CLASS:
			case CLASS_TO_CLASS:
			case PROPERTY_TO_PROPERTY:
			case OBJECT_PROPERTY_TO_OBJECT_PROPERTY:
			case DATA_PROPERTY_TO_DATA_PROPERTY:
			case PROPERTY_TO_CLASS_OR_DATATYPE:
			case PROPERTY_TO_CLASS:
			case OBJECT_PROPERTY_TO_CLASS:
			case DATA_PROPERTY_TO_CLASS:
			case OBJECT_PROPERTY_METACLASS:
			case DATA_PROPERTY_METACLASS:
			case ANNOTATION_PROPERTY_METACLASS:
			case CLASS_METACLASS:
				return TermFactory.constant(theVariableValue, TermType.META_PROPERTY);
			case INDIVIDUAL:
				return TermFactory.constant(theVariableValue, TermType.INDIVIDUAL);
			case CLASS:
				return TermFactory.constant(theVariableValue, TermType.CLASS_CONSTANT);
			case LITERAL:
				// A datatype takes precedence over a language tag. A datatype IRI that
				// java.net.URI cannot parse falls back to a plain literal, so the lexical form is
				// kept and only the type is lost.
				Literal theLiteral = (Literal) theVariable.getValue();
				String theLanguage = theLiteral.getLanguage();
				URI theDatatype = theLiteral.getDatatype();
				if (theDatatype != null) {
					try {
						return TermFactory.literal(theLiteral.stringValue(), new java.net.URI(theDatatype.stringValue()));
					} catch (URISyntaxException e) {
						return TermFactory.literal(theLiteral.stringValue());
					}
				}
				else if (theLanguage != null) {
					return TermFactory.literal(theLiteral.stringValue(), theLanguage);
				}
				else {
					return TermFactory.literal(theLiteral.stringValue());
				}
			case DATATYPE:
				return TermFactory.constant(theVariableValue, TermType.DATATYPE_CONSTANT);
			default:
				throw new IllegalStateException("Invalid type for " + theVariable);
		}
	}

	/**
	 * Looking the index variable up in mVarsMap first means a variable shared by several scans
	 * gets one blackout variable, which is how joins carry over. For example, ?x in two scans puts
	 * variable 0 in both atoms and once in the head.
	 */
	private Term getNextVariable(final Variable theVariable) {
		Preconditions.checkArgument(!theVariable.hasValue());
		Term result = mVarsMap.get(theVariable);
		if (result == null) {
			result = TermFactory.variable(mNextVariableIndex++);
			mVarsMap.put(theVariable, result);
			mBlackoutVars.add(result);
		}
		return result;
	}
}
