/*
 * Answers rdf:type patterns by scanning the index once per candidate class and grouping the
 * matches by subject. getSolutions resolves subject and object IDs from fixed values or the
 * incoming solution, and getBoundObjects picks the candidate classes from the operator's term
 * type. When the operator is direct, pruneIndirectTypes drops each type found among the
 * superclasses of another type of the same subject. It uses getSuperClasses and
 * getEquivalentClasses, each of which runs its own single-pattern scan. Results are copies of the
 * incoming solution with the free subject and object filled in.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.TermType;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.sesame.SesameRDFFactory;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.openrdf.util.OWL2;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.ExecutionException;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.RDFS;

final class TypeOp extends AbstractReasoningOperator {

	/**
	 * Vocabulary node for the SPARQL direct-type predicate, taken from the Sesame factory.
	 */
	public final static URI DIRECT_TYPE = SesameRDFFactory.INSTANCE.getVocabulary().SPARQL_directType.getNode();
	
	/**
	 * When true, each subject keeps only its most specific types; it is set once by the
	 * constructor.
	 */
	private final boolean mDirect;
	
	/**
	 * All arguments are assisted, so a factory supplies them per use; the parent gets null between
	 * subject and object because every scan here fixes the predicate to rdf:type.
	 */
	@Inject
			protected TypeOp(@Assisted boolean isDirect, @Assisted KnowledgeBase theKB, @Assisted ExecutionContext theConn, 
			@Assisted("subject") Variable theSubject, @Assisted("object") Variable theObject, @Assisted List<Long> theContexts, @Assisted Operator theArg, @Assisted TermType theOpType) {
		super(theKB, theConn, theSubject, null, theObject, theContexts, theArg, theOpType);
		mDirect = isDirect;
	}

	@Override
	protected Iterator<Solution> getSolutions(final Solution solution)
			throws Exception {
		Set<Solution> solutions = Sets.newHashSet();
		// A fixed value takes precedence over the incoming binding; an index of 0 is treated as
		// unbound by the subject setup and the object filter below.
		long aSubjectIndex = mSubject.hasValue() ? mSubject.getIndex() : solution.get(mSubject.getName());
		long aObjectIndex = mObject.hasValue() ? mObject.getIndex() : solution.get(mObject.getName());

		// A zero subject index gives an unbound variable, so each scan returns every subject of
		// the class; otherwise the scan is pinned to one subject.
		Variable aSubject = aSubjectIndex != 0 ? Variable.of(getMappings().getValue(aSubjectIndex), aSubjectIndex) : Variable.of((int) 0);
		Variable aPredicate = Variable.of(RDF.TYPE, getMappings().getID(RDF.TYPE));
		Set<Variable> aBoundObjects = getBoundObjects();
		Map<Long, Set<Long>> aSubjectTypesMap = Maps.newHashMap();
		// One scan per candidate class: with candidates {A, B} and an unbound subject there are
		// two scans, and a subject typed with both ends up mapped to both class IDs.
		for (Variable aBoundObject : aBoundObjects) {
			IndexOrder anOrder = PlanUtil.selectOrder(getReader().getOrders(), aSubject, aPredicate, aBoundObject,
					mContext, PlanUtil.NO_INFO, -1, mContextsLongs);
			
			PlanNode aScanNode = PlanNodes.scan()
					                         .subject(aSubject)
					                         .predicate(aPredicate)
					                         .object(aBoundObject)
					                         .context(mContext)
					                         .order(anOrder)
					                         .activeGraph(mContextsLongs)
					                         .build();
			Iteration<Solution, ExecutionException> aSolutions = mExecutionContext.exec(Plan.create(aScanNode));
			while (aSolutions.hasNext()) {
				Solution aSolution = aSolutions.next();
				// With a pinned subject its own ID is the key; otherwise column 0 of the scan row
				// holds the matched subject.
				long aSubKey = aSubject.hasValue() ? aSubject.getIndex() : aSolution.get(0);
				Set<Long> aSubTypes = aSubjectTypesMap.get(aSubKey);
				if (aSubTypes == null) {
					aSubTypes = Sets.newHashSet();
					aSubjectTypesMap.put(aSubKey, aSubTypes);
				}
				
				aSubTypes.add(aBoundObject.getIndex());
			}
		}
		
		// Pruning runs after all scans so it sees every type of a subject at once.
		if (mDirect) {
			aSubjectTypesMap = pruneIndirectTypes(aSubjectTypesMap);
		}
		for (Long aSubjectKey : aSubjectTypesMap.keySet()) {
			for (Long aTypeIndex : aSubjectTypesMap.get(aSubjectKey)) {
				// An object index of 0 lets every type through; otherwise only the type equal to
				// the object ID yields a row.
				if (aObjectIndex == 0 || aObjectIndex == aTypeIndex) {
					// Each row works on a copy so the incoming solution stays intact for the other
					// rows.
					Solution new_solution = solution.copy();
					if (!aSubject.hasValue()) {
						new_solution.set(mSubject.getName(), aSubjectKey);
					}
					if (!mObject.hasValue()) {
						new_solution.set(mObject.getName(), aTypeIndex);
					}
					// A hash set collapses duplicate rows, and the order of the returned iterator
					// is not fixed.
					solutions.add(new_solution);
				}
			}
		}
		return solutions.iterator();
	}
	
	private Set<Variable> getBoundObjects() {
		Set<URI> aURIs = Sets.newHashSet();
		// Term types other than these four leave the set empty, so getSolutions runs no scan and
		// returns nothing.
		if (mOpType.equals(TermType.TYPE_ASSERTION) || mOpType.equals(TermType.DIRECT_TYPE_ASSERTION)){
			aURIs.addAll(ReasoningOperatorUtils.getClasses(mKB));
		}
		else if (mOpType.equals(TermType.CLASS_TYPE_ASSERTION)){
			aURIs.addAll(ReasoningOperatorUtils.getMetaClass());
		}
		else if (mOpType.equals(TermType.PROPERTY_TYPE_ASSERTION)){
			aURIs.addAll(ReasoningOperatorUtils.getObjectPropertyCharacteristics());
			aURIs.addAll(ReasoningOperatorUtils.getDataPropertyCharacteristics());
		}
		return Sets.newHashSet(Collections2.transform(aURIs, new Function<URI, Variable>() {
			@Override
			@Nullable
			public Variable apply(@Nullable final URI input) {
				// Each URI is paired with its dictionary ID so the scan can match on it.
				return Variable.of(input, getMappings().getID(input));
			}
		}));
	}
	
	/**
	 * Applies the per-set pruning to each subject's types, building a new map rather than changing
	 * the argument.
	 */
	private Map<Long, Set<Long>> pruneIndirectTypes(Map<Long, Set<Long>> theSubjectTypesMap) throws ExecutionException {
		Map<Long, Set<Long>> result = Maps.newHashMap();
		for (Long aSubject : theSubjectTypesMap.keySet()) {
			result.put(aSubject, pruneIndirectTypes(theSubjectTypesMap.get(aSubject)));
		}
		return result;
	}
	
	/**
	 * Example: types {A, B} with A subClassOf B gives supers {B} and result {A}; a type already
	 * collected as a super is not expanded itself.
	 */
	private Set<Long> pruneIndirectTypes(Set<Long> theTypes) throws ExecutionException {
		Set<Long> result = Sets.newHashSet();
		Set<Long> supers = Sets.newHashSet();
		for (Long aType : theTypes) {
			if (!supers.contains(aType)) {
				// Removing the equivalent classes keeps a type from pruning a class it is
				// equivalent to, since such a class can also appear among its superclasses.
				supers.addAll(Sets.difference(getSuperClasses(aType), getEquivalentClasses(aType)));
			}
		}
		
		for (Long aType : theTypes) {
			if (!supers.contains(aType)) {
				result.add(aType);
			}
		}
				
		return result;
	}

	private Set<Long> getEquivalentClasses(long theType) throws ExecutionException {
		Set<Long> result = Sets.newHashSet();
		Value aSubjectValue = getMappings().getValue(theType);
		Variable aSubject = Variable.of(aSubjectValue, getMappings().getID(aSubjectValue));
		Variable aPredicate = Variable.of(OWL2.EQUIVALENTCLASS, getMappings().getID(OWL2.EQUIVALENTCLASS));
		// The object is left unbound, so column 0 of each row is an equivalent class ID.
		Variable aObject = Variable.of((int) 0);
		IndexOrder anOrder = PlanUtil.selectOrder(getReader().getOrders(), aSubject, aPredicate, aObject, mContext,
				PlanUtil.NO_INFO, -1, mContextsLongs);
		
		PlanNode aScanNode = PlanNodes.scan()
				                         .subject(aSubject)
				                         .predicate(aPredicate)
				                         .object(aObject)
				                         .context(mContext)
				                         .order(anOrder)
				                         .activeGraph(mContextsLongs)
				                         .build();
		Iteration<Solution, ExecutionException> aSolutions = mExecutionContext.exec(Plan.create(aScanNode));
		while (aSolutions.hasNext()) {
			Long aTypeIndex = aSolutions.next().get(0);
			result.add(aTypeIndex);
		}
		return result;
	}

	private Set<Long> getSuperClasses(long theType) throws ExecutionException {
		Set<Long> result = Sets.newHashSet();
		Value aSubjectValue = getMappings().getValue(theType);
		Variable aSubject = Variable.of(aSubjectValue, getMappings().getID(aSubjectValue));
		Variable aPredicate = Variable.of(RDFS.SUBCLASSOF, getMappings().getID(RDFS.SUBCLASSOF));
		// The object is left unbound, so column 0 of each row is a superclass ID taken from the
		// subClassOf triples.
		Variable aObject = Variable.of((int) 0);
		IndexOrder anOrder = PlanUtil.selectOrder(getReader().getOrders(), aSubject, aPredicate, aObject, mContext,
				PlanUtil.NO_INFO, -1, mContextsLongs);
		
		PlanNode aScanNode = PlanNodes.scan()
				                         .subject(aSubject)
				                         .predicate(aPredicate)
				                         .object(aObject)
				                         .context(mContext)
				                         .order(anOrder)
				                         .activeGraph(mContextsLongs)
				                         .build();
		Iteration<Solution, ExecutionException> aSolutions = mExecutionContext.exec(Plan.create(aScanNode));
		while (aSolutions.hasNext()) {
			Long aTypeIndex = aSolutions.next().get(0);
			result.add(aTypeIndex);
		}
		return result;
	}
}
