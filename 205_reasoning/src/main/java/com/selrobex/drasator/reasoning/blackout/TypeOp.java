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

/** 
 * Direct and indirect TypeAssertion
 */
final class TypeOp extends AbstractReasoningOperator {

    /**
     * Predicate node for direct type queries, taken from the SPARQL vocabulary of the Sesame
     * factory.
     */
    public static final URI DIRECT_TYPE = (URI)SesameRDFFactory.INSTANCE.getVocabulary().SPARQL_directType.getNode();
    
    /**
     * True keeps only the most specific types of each subject; false reports every type the scans
     * find.
     */
    private final boolean mDirect;
    
    @Inject
    protected TypeOp(@Assisted boolean isDirect, @Assisted KnowledgeBase theKB, @Assisted ExecutionContext theConn, 
                     @Assisted("subject") Variable theSubject, @Assisted("object") Variable theObject, @Assisted List<Long> theContexts, 
                     @Assisted Operator theArg, @Assisted TermType theOpType) {
        // The predicate is passed as null because every scan here fixes it to rdf:type itself.
        super(theKB, theConn, theSubject, null, theObject, theContexts, theArg, theOpType);
        mDirect = isDirect;
    }

    @Override
    protected Iterator<Solution> getSolutions(Solution solution) throws Exception {

        Set<Solution> solutions = Sets.newHashSet();

        // An index of 0 means the term is unbound both in the operator and in the incoming
        // solution.
        long aSubjectIndex = mSubject.hasValue() ? mSubject.getIndex() : solution.get(mSubject.getName());
        long aObjectIndex = mObject.hasValue() ? mObject.getIndex() : solution.get(mObject.getName());
        
        // Scan the triples for subject to get the types
        Variable aSubject = (aSubjectIndex != 0) ? Variable.of(getMappings().getValue(aSubjectIndex), aSubjectIndex) : Variable.of(0);
        Variable aPredicate = Variable.of(RDF.TYPE, getMappings().getID(RDF.TYPE));

        // Each candidate type gets its own rdf:type scan, so an empty candidate set yields no
        // solutions.
        Set<Variable> aBoundObjects = getBoundObjects();
        Map<Long, Set<Long>> aSubjectTypesMap = Maps.newHashMap();
        for (Variable aBoundObject : aBoundObjects) {

            IndexOrder anOrder = 
                PlanUtil.selectOrder(getReader().getOrders(), aSubject, aPredicate, aBoundObject, 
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
    
            while(aSolutions.hasNext()) {
                Solution aSolution = aSolutions.next();
                // With an unbound subject the scan reports it in slot 0; a bound subject keys
                // every hit under its own index.
                long aSubKey = aSubject.hasValue() ? aSubject.getIndex() : aSolution.get(0);
                Set<Long> aSubTypes = aSubjectTypesMap.get(aSubKey);
                if (aSubTypes == null) {
                    aSubTypes = Sets.newHashSet();
                    aSubjectTypesMap.put(aSubKey, aSubTypes);
                }
                aSubTypes.add(aBoundObject.getIndex());
            }
        }
        
        // Pruning runs on the full type set of each subject before the object filter, so a
        // requested type that is a superclass of another found type is dropped in direct mode.
        if(mDirect) {
            aSubjectTypesMap = pruneIndirectTypes(aSubjectTypesMap);
        }
        
        for(Long aSubjectKey : aSubjectTypesMap.keySet()) {
            for(Long aTypeIndex : aSubjectTypesMap.get(aSubjectKey)) {
                // An unbound object takes every found type; a bound one passes only its exact
                // index.
                if(aObjectIndex == 0 || aObjectIndex == aTypeIndex) {
                    Solution new_solution = solution.copy(); 
                    // Only variables that were unbound are written, so bindings in the input
                    // solution are not overwritten.
                    if (!aSubject.hasValue()) {
                        new_solution.set(mSubject.getName(), aSubjectKey);
                    }
                    if (!mObject.hasValue()) {
                        new_solution.set(mObject.getName(), aTypeIndex);
                    }
                    // Collected in a set, so duplicate bindings collapse and the output order is
                    // unspecified.
                    solutions.add(new_solution);
                }
            }
        }
                
        return solutions.iterator();
    }

    private Set<Variable> getBoundObjects() {

        Set<URI> aURIs = Sets.newHashSet();
        
        // The candidate types depend on the operator type; any other type leaves the set empty.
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
        
        return Sets.newHashSet(Collections2.transform(aURIs, new Function<URI, Variable>() {
            @Nullable
            @Override
            public Variable apply(@Nullable URI input) {
                // Each URI becomes a bound variable holding its dictionary ID, ready for use as a
                // scan object.
                return Variable.of(input, getMappings().getID(input));
            }
        }));        
    }

    private Map<Long, Set<Long>> pruneIndirectTypes(Map<Long, Set<Long>> theSubjectTypesMap)
            throws ExecutionException {
        Map<Long, Set<Long>> result = Maps.newHashMap();
        for(Long aSubject : theSubjectTypesMap.keySet()) {
            result.put(aSubject, pruneIndirectTypes(theSubjectTypesMap.get(aSubject)));
        }
        
        return result;
    }

    /**
     * A type is dropped when it is a superclass of another type of the same subject. For example,
     * with types {5, 7}, superclasses of 5 = {7, 9} and no equivalents, supers becomes {7, 9} and
     * the result is {5}.
     */
    private Set<Long> pruneIndirectTypes(Set<Long> theTypes) throws ExecutionException {
        Set<Long> result = Sets.newHashSet();
        
        Set<Long> supers = Sets.newHashSet();
        
        // A type already known as a superclass is not expanded again.
        for(Long aType : theTypes) {
            if(!supers.contains(aType)) {
                // Equivalent classes are removed from the superclasses, so two equivalent types do
                // not prune each other. If 5 and 7 are equivalent and each lists the other as a
                // superclass, both are kept.
                supers.addAll(Sets.difference(getSuperClasses(aType), getEquivalentClasses(aType)));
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
     * Objects of owl:equivalentClass triples whose subject is the given type, read from the active
     * graphs.
     */
    private Set<Long> getEquivalentClasses(final long theType) throws ExecutionException {
        Set<Long> result = Sets.newHashSet();
        
        // The index is turned back into a value so the scan can bind the subject by value and ID.
        Value aSubjectValue = getMappings().getValue(theType);
        Variable aSubject = Variable.of(aSubjectValue, getMappings().getID(aSubjectValue));
        Variable aPredicate = Variable.of(OWL2.EQUIVALENTCLASS, getMappings().getID(OWL2.EQUIVALENTCLASS));
        Variable aObject = Variable.of(0);
        
        IndexOrder anOrder = 
                PlanUtil.selectOrder(getReader().getOrders(), aSubject, aPredicate, aObject, 
                                     mContext, PlanUtil.NO_INFO, -1, mContextsLongs);
        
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
            Solution aSolution = aSolutions.next();
            Long aTypeIndex = aSolution.get(0);
            result.add(aTypeIndex);
        }
        
        return result;
    }
    

    /**
     * Objects of rdfs:subClassOf triples whose subject is the given type; only asserted or stored
     * triples are seen, not a computed closure.
     */
    private Set<Long> getSuperClasses(final long theType) throws ExecutionException {
        Set<Long> result = Sets.newHashSet();
        
        Value aSubjectValue = getMappings().getValue(theType);
        Variable aSubject = Variable.of(aSubjectValue, getMappings().getID(aSubjectValue));
        Variable aPredicate = Variable.of(RDFS.SUBCLASSOF, getMappings().getID(RDFS.SUBCLASSOF));
        Variable aObject = Variable.of(0);
        
        IndexOrder anOrder = 
                PlanUtil.selectOrder(getReader().getOrders(), aSubject, aPredicate, aObject, 
                                     mContext, PlanUtil.NO_INFO, -1, mContextsLongs);
        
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
            Solution aSolution = aSolutions.next();
            // The only unbound term is the object, so it is the value in slot 0.
            Long aTypeIndex = aSolution.get(0);
            result.add(aTypeIndex);
        }
        
        return result;
    }
}
