/*
 * Answers rdf:type triple patterns over a reasoning knowledge base and produces subject and type
 * bindings for each incoming argument solution. getSolutions first runs reasoning scans against
 * every candidate type allowed by the operator's TermType (getBoundObjects). For individual type
 * assertions it then adds the asserted types from an unoptimized scan. For direct queries it drops
 * any type that is a stated superclass of another found type. The findings go into a
 * subject-to-types map, which is joined with the argument solution and binds only the variables
 * that came in unbound. Every scan goes through scan, which builds a one-pattern plan over the
 * active graphs and runs it in the shared execution context.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.carrotsearch.hppc.LongSet;
import com.clarkparsia.blackout.TermType;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.rdf.RDFTerm;
import com.clarkparsia.pellet.stark.StarkRDFFactory;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScopedDataset;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutablePlan;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.impl.AbstractUnaryOperator;
import com.selrobex.drasator.plan.eval.operator.impl.Solutions;
import com.selrobex.drasator.plan.filter.Expressions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.OWL;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** 
 * Direct and indirect TypeAssertion
 */
final class TypeOp extends AbstractReasoningOperator {

    /**
     * Predicate node for direct type queries, taken from the SPARQL-DL vocabulary.
     */
    public static final IRI DIRECT_TYPE = StarkRDFFactory.INSTANCE.getPredicate(RDFTerm.SPARQL_directType);
    
    /**
     * When true, getSolutions scans every candidate type even when the object is bound, then
     * prunes each subject's types to those not stated as a superclass of another.
     */
    private final boolean mDirect;

    /**
     * Ids of the resources that are classes or properties rather than individuals; for a type assertion they
     * are no answers as subjects.
     */
    private final LongSet mNonIndividuals;

    /**
     * Argument order follows the superclass constructor; theTerms hold subject then object, which
     * is how copyForArgument rebuilds them from mSubject and mObject.
     */
    TypeOp(boolean isDirect, KnowledgeBase theKB, BlackoutReasonerState theState, ExecutionContext theConn, List<QueryTerm> theTerms,
           QueryTerm theContextVar, ScopedDataset theScopedDataset, Operator theArg, TermType theOpType, LongSet theNonIndividuals) {
        super(theKB, theState, theConn, theTerms, theContextVar, theScopedDataset, theArg, theOpType);
        mDirect = isDirect;
        mNonIndividuals = theNonIndividuals;
    }

    /**
     * Keeps every setting, including the direct flag and the non-individual ids, and swaps only
     * the child operator.
     */
    public AbstractUnaryOperator copyForArgument(Operator theArg) {
        return new TypeOp(mDirect, mKB, mReasonerState, mExecutionContext, Arrays.asList(mSubject, mObject), mContext, mActiveGraph, theArg, mOpType, mNonIndividuals);
    }

    /**
     * An index of 0 stands for an unbound term: a constant or the argument solution supplies the
     * index, and 0 turns the subject into scan variable 0 and leaves aObject null. For example,
     * with the subject bound to 12 and the object unbound, each type found for 12 yields one
     * solution that binds only the object variable.
     */
    @Override
    protected SolutionIterator<?> getSolutions(Solution theArgumentSolution) throws Exception {
        long aSubjectIndex = mSubject.isConstant() ? mSubject.getIndex() : theArgumentSolution.get(mSubject.getName());
        long aObjectIndex = mObject.isConstant() ? mObject.getIndex() : theArgumentSolution.get(mObject.getName());
        
        // Scan the triples for subject to get the types
        QueryTerm aSubject = aSubjectIndex != 0 ? Expressions.constant(getMappings().getValue(aSubjectIndex), aSubjectIndex) : Expressions.variable(0);
        QueryTerm aPredicate = constant(RDF.TYPE);
        QueryTerm aObject = aObjectIndex != 0 ? Expressions.constant(getMappings().getValue(aObjectIndex), aObjectIndex) : null;

        Map<Long, Set<Long>> aSubjectTypesMap = Maps.newHashMap();
        for (QueryTerm aBoundObject : getBoundObjects()) {
            // A bound object restricts the scans to its own type, unless direct types must be computed from all types
            if (aObject != null && !mDirect && aBoundObject.getIndex() != aObject.getIndex()) {
                continue;
            }
            for (Solution aSolution : scan(aSubject, aPredicate, aBoundObject, true)) {
                // With an unbound subject the scan reports it under its variable; a bound subject keys
                // every hit under its own index.
                long aSubKey = aSubject.isConstant() ? aSubject.getIndex() : aSolution.get(aSubject.getName());
                // Class and property ids are dropped only for individual type assertions; a null
                // set filters nothing.
                if (isIndividualType() && mNonIndividuals != null && mNonIndividuals.contains(aSubKey)) {
                    continue;
                }
                // Types are kept in a set, so a type found by several scans counts once per
                // subject.
                aSubjectTypesMap.computeIfAbsent(aSubKey, k -> Sets.newHashSet()).add(aBoundObject.getIndex());
            }
        }
        // The asserted types hold with reasoning too, also those of classes the schema does not name; the scan is not
        // optimized, as reasoning would make it this operator again.
        QueryTerm aTypes = aObject != null && !mDirect ? aObject : Expressions.variable(1);
        // Only individual type assertions get this second pass; for the other kinds an empty list
        // is iterated.
        for (Solution aSolution : isIndividualType() ? scan(aSubject, aPredicate, aTypes, false) : java.util.Collections.<Solution>emptyList()) {
            long aSubKey = aSubject.isConstant() ? aSubject.getIndex() : aSolution.get(aSubject.getName());
            if (mNonIndividuals == null || !mNonIndividuals.contains(aSubKey)) {
                // The type comes from the bound constant when the object was fixed and the query
                // is not direct, otherwise from variable 1.
                aSubjectTypesMap.computeIfAbsent(aSubKey, k -> Sets.newHashSet()).add(aTypes.isConstant() ? aTypes.getIndex() : aSolution.get(aTypes.getName()));
            }
        }
        
        // Pruning runs after both passes, so asserted types also take part in the superclass
        // check.
        if (mDirect) {
            aSubjectTypesMap = pruneIndirectTypes(aSubjectTypesMap);
        }

        List<Solution> aSolutions = new java.util.ArrayList<>();
        for (Map.Entry<Long, Set<Long>> aEntry : aSubjectTypesMap.entrySet()) {
            for (Long aTypeIndex : aEntry.getValue()) {
                // Scans may have gathered other types even with a bound object, and always do so
                // for direct queries, so only the matching type survives. A bound object that is a
                // stated superclass of another type of the subject therefore yields nothing for a
                // direct query.
                if (aObjectIndex == 0 || aObjectIndex == aTypeIndex) {
                    Solution aResult = createNewSolution();
                    // Each result starts from a copy of the argument bindings; only variables that
                    // were unbound receive the new subject or type.
                    Solutions.copy(aResult, theArgumentSolution);
                    if (mSubject.isVariable() && aSubjectIndex == 0) {
                        aResult.set(mSubject.getName(), aEntry.getKey());
                    }
                    if (mObject.isVariable() && aObjectIndex == 0) {
                        aResult.set(mObject.getName(), aTypeIndex);
                    }
                    aSolutions.add(aResult);
                }
            }
        }
                
        return SolutionIterator.of(aSolutions.stream());
    }

    /**
     * Covers plain and direct type assertions about individuals; the class, object property and
     * data property kinds fall outside it.
     */
    private boolean isIndividualType() {
        return mOpType.equals(TermType.TYPE_ASSERTION) || mOpType.equals(TermType.DIRECT_TYPE_ASSERTION);
    }

    /**
     * The index comes from the add call on the mappings for that value.
     */
    private QueryTerm constant(final Value theValue) {
        return Expressions.constant(theValue, getMappings().add(theValue));
    }

    /**
     * The solutions of one scan in the active graphs, optimized (with reasoning) or not; the unbound terms are
     * variables 0 (subject) and 1 (object).
     */
    private List<Solution> scan(final QueryTerm theSubject, final QueryTerm thePredicate, final QueryTerm theObject, final boolean theOptimize) throws Exception {
        IndexReader aReader = getReader();
        // The last argument to selectOrder tells whether the reader holds no more than one
        // context.
        IndexOrder anOrder = PlanUtil.selectOrder(aReader.getOrders(), theSubject, thePredicate, theObject, mContext, SortType.UNSORTED, PlanUtil.NO_INFO, !Indexes.multipleContexts(aReader));

        // With optimization off the sort type is fixed to UNSORTED, and with it on it is left
        // null; the plan runs against the active graph's query dataset.
        Plan aPlan = Plan.create(PlanNodes.scan()
                                          .subject(theSubject).predicate(thePredicate).object(theObject).context(mContext)
                                          .order(anOrder).sortType(theOptimize ? null : SortType.UNSORTED)
                                          .build(), mActiveGraph.getQueryDataset());
        // The same flag goes to executable, so it decides whether the scan runs with reasoning.
        ExecutablePlan aExecutable = mExecutionContext.executable(aPlan, theOptimize);

        List<Solution> aResult = new java.util.ArrayList<>();
        // Each solution is copied into the list, and try-with-resources closes the iterator even
        // when reading throws.
        try (SolutionIterator<? extends Solution> aSolutions = aExecutable.executeChild()) {
            while (aSolutions.hasNext()) {
                aResult.add(aSolutions.next().copy());
            }
        }
        return aResult;
    }

    /**
     * The candidates depend on the op type: knowledge base classes for individual assertions,
     * metaclasses for class assertions, and the matching characteristics for the two property
     * kinds. Any other op type gives an empty set, so getSolutions returns no solutions.
     */
    private Set<QueryTerm> getBoundObjects() {

        Set<IRI> aURIs = Sets.newHashSet();
        
        if (mOpType.equals(TermType.TYPE_ASSERTION) || mOpType.equals(TermType.DIRECT_TYPE_ASSERTION)) {
            aURIs.addAll(ReasoningOperatorUtils.getClasses(mKB));
        }
        else if (mOpType.equals(TermType.CLASS_TYPE_ASSERTION)) {
            aURIs.addAll(ReasoningOperatorUtils.getMetaClass());
        }
        else if (mOpType.equals(TermType.OBJECT_PROPERTY_TYPE_ASSERTION)) {
            aURIs.addAll(ReasoningOperatorUtils.getObjectPropertyCharacteristics());
        }
        else if (mOpType.equals(TermType.DATA_PROPERTY_TYPE_ASSERTION)) {
            aURIs.addAll(ReasoningOperatorUtils.getDataPropertyCharacteristics());
        }
        
        // Each URI becomes a constant holding its dictionary ID, ready for use as a scan object.
        return aURIs.stream().map(this::constant).collect(Collectors.toSet());
    }

    /**
     * Each subject's type set is pruned on its own, with no types shared across subjects.
     */
    private Map<Long, Set<Long>> pruneIndirectTypes(Map<Long, Set<Long>> theSubjectTypesMap) throws Exception {
        Map<Long, Set<Long>> result = Maps.newHashMap();
        for(Long aSubject : theSubjectTypesMap.keySet()) {
            result.put(aSubject, pruneIndirectTypes(theSubjectTypesMap.get(aSubject)));
        }
        
        return result;
    }

    /**
     * A type is dropped when a found type has a stored subClassOf triple to it but no
     * equivalentClass triple to it. Example: types {A, B, C} with A subClassOf B stored gives
     * supers {B} and result {A, C}; if A equivalentClass B is also stored, the difference removes
     * B and all three stay. A type already in supers is not expanded, so its own superclasses
     * enter only through other types.
     */
    private Set<Long> pruneIndirectTypes(Set<Long> theTypes) throws Exception {
        Set<Long> result = Sets.newHashSet();
        
        Set<Long> supers = Sets.newHashSet();
        
        for(Long aType : theTypes) {
            if(!supers.contains(aType)) {
                supers.addAll(Sets.difference(getObjects(aType, RDFS.SUBCLASSOF),
                                              getObjects(aType, OWL.EQUIVALENTCLASS)));
            }
        }
        
        for(Long aType : theTypes) {
            if(!supers.contains(aType)) {
                result.add(aType);
            }
        }
        
        return result;
    }

    /**
     * Objects of the triples with the given type as subject and the given predicate, read from the active graphs;
     * only asserted or stored triples are seen, not a computed closure.
     */
    private Set<Long> getObjects(final long theType, final IRI thePredicate) throws Exception {
        Set<Long> result = Sets.newHashSet();

        QueryTerm aSubject = Expressions.constant(getMappings().getValue(theType), theType);
        QueryTerm aObject = Expressions.variable(1);

        for (Solution aSolution : scan(aSubject, constant(thePredicate), aObject, true)) {
            result.add(aSolution.get(aObject.getName()));
        }
        
        return result;
    }
}
