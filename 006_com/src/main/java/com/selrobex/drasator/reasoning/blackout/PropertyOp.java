/*
 * Answers a property assertion goal of three query terms from the stored index, once for each
 * incoming argument solution. The subject, predicate and object are first resolved to index
 * values, taken from constants or from the argument solution. The code then builds a list of
 * candidate predicates: the bound one, or, for an unbound predicate under a
 * FACT_PROPERTY_ASSERTION op, every object, data and annotation property of the knowledge base
 * plus rdf:type. One index scan plan is built and executed per candidate. Each scan row becomes a
 * new solution that starts from the argument solution's bindings, and the per-candidate streams
 * are flattened into one iterator.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.TermType;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScopedDataset;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.impl.Solutions;
import com.selrobex.drasator.plan.filter.Expressions;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.openrdf.model.IRI;
import org.openrdf.model.vocabulary.RDF;

/**
 * A planner operator that computes solutions to a blackout PROPERTY_ASSERTION goal.
 * <p/>
 * The following are some examples where this operator may be used:
 * <pre>
 * ?s ?p ?o
 * ?s <http://example.org#prop> ?o
 * <http://example.org#Alice> <http://example.org#prop> ?o
 * <http://example.org#Alice> ?p <http://example.org#Bob>
 * <http://example.org#Alice> ?p ?o
 * ?s <http://example.org#prop> <http://example.org#Bob>
 * <http://example.org#Alice> <http://example.org#prop> <http://example.org#Bob>
 * </pre>
 *
 */
final class PropertyOp extends AbstractReasoningOperator {
    /**
     * Create a new operator to retrieve all solutions to the specified goal, using the given reasoning info and
     * derivation operations.
     */
    protected PropertyOp(KnowledgeBase theKB, BlackoutReasonerState theState, ExecutionContext theConn, List<QueryTerm> theTerms, QueryTerm theContextVar, ScopedDataset theScopedDataset, Operator theArg, TermType theOpType) {
        super(theKB, theState, theConn, theTerms, theContextVar, theScopedDataset, theArg, theOpType);
    }

    @Override
    protected SolutionIterator<?> getSolutions(Solution theArgumentSolution) throws Exception {
        // A goal variable the argument solution leaves at index 0 is treated below as unbound and
        // becomes a scan variable. Any nonzero index becomes a constant carrying its mapped value.
        long aSubjectIndex = mSubject.isConstant() ? mSubject.getIndex() : theArgumentSolution.get(mSubject.getName());
        long aPredicateIndex = mPredicate.isConstant() ? mPredicate.getIndex() : theArgumentSolution.get(mPredicate.getName());
        long aObjectIndex = mObject.isConstant() ? mObject.getIndex() : theArgumentSolution.get(mObject.getName());

        IndexReader aReader = getReader();

        // the SPARQL goal is made up of 3 variables: ?s ?p ?o
        // for the scan to work, each variable name needs to be unique, we cannot reuse the variable name for the goal
        QueryTerm aSubject = aSubjectIndex != 0
                             ? Expressions.constant(getMappings().getValue(aSubjectIndex), aSubjectIndex)
                             : Expressions.variable(0);

        // Scan variables are numbered in the order the unbound positions occur. With subject and
        // object both unbound they are 0 and 1; with only the object unbound it is 0. The helper
        // reads the scan row columns back using this same numbering.
        QueryTerm aObject = aObjectIndex != 0
                            ? Expressions.constant(getMappings().getValue(aObjectIndex), aObjectIndex)
                            : aSubject.isConstant() ? Expressions.variable(0) : Expressions.variable(1);

        // An unbound predicate never becomes a scan variable. Each candidate predicate is scanned
        // as a constant, so the predicate binding later comes from the candidate rather than from
        // the scan row.
        Stream<QueryTerm> aBoundPredicates = getBoundPredicates(aPredicateIndex);

        Stream<Stream<Solution>> aSolutionStream = aBoundPredicates.map(
                thePredicate -> getSolutions(aReader, aSubject, thePredicate, aObject, theArgumentSolution));

        // The per-predicate streams are consumed one after another. When there are no candidate
        // predicates the result is empty.
        return SolutionIterator.flatten(aSolutionStream);
    }

    private Stream<Solution> getSolutions(IndexReader theReader, QueryTerm theSubject, QueryTerm thePredicate, QueryTerm theObject, Solution theArgumentSolution) {
        // Picks an index order for this pattern with no required sort. The last flag is true when
        // the reader does not hold multiple contexts.
        IndexOrder anOrder = PlanUtil.selectOrder(theReader.getOrders(),
                                                  theSubject,
                                                  thePredicate,
                                                  theObject,
                                                  mContext,
                                                  SortType.UNSORTED,
                                                  PlanUtil.NO_INFO,
                                                  !Indexes.multipleContexts(theReader));

        Plan aPlan = Plan.create(PlanNodes.scan()
                                          .subject(theSubject)
                                          .predicate(thePredicate)
                                          .object(theObject)
                                          .context(mContext)
                                          .order(anOrder)
                                          .build(), mActiveGraph.getQueryDataset());

        SolutionIterator<? extends Solution> aSolutions = mExecutionContext.exec(aPlan);

        // Closing the returned stream closes the scan iterator through the onClose hook, so
        // callers must close it to release the scan.
        return (Stream) Streams.stream(aSolutions)
                      .map(theSolution -> {
                          Solution aResult = createNewSolution();
                          Solutions.copy(aResult, theArgumentSolution);

                          // The scan row's multiplicity is set on the result after the argument
                          // bindings are copied.
                          aResult.setMultiplicity(theSolution.getMultiplicity());

                          if (!mPredicate.isConstant()) {
                              // This is set even when the argument solution already bound the
                              // predicate; in that case the candidate carries that same index.
                              aResult.set(mPredicate.getName(), thePredicate.getIndex());
                          }

                          if (!theSubject.isConstant()) {
                              // When the subject was a scan variable it is in column 0 and the
                              // object, if unbound, is in column 1.
                              aResult.set(mSubject.getName(), theSolution.get(0));

                              if (!theObject.isConstant()) {
                                  aResult.set(mObject.getName(), theSolution.get(1));
                              }
                          }
                          else if (!theObject.isConstant()) {
                              // With a constant subject, the only scan variable is the object, so
                              // it sits in column 0.
                              aResult.set(mObject.getName(), theSolution.get(0));
                          }

                          return aResult;
                      })
                      .onClose(((CloseableIterator) aSolutions)::close);
    }

    /**
     * For any op type other than FACT_PROPERTY_ASSERTION, an unbound predicate yields no
     * candidates and therefore no solutions.
     */
    private Stream<QueryTerm> getBoundPredicates(long thePredicateIndex) {
        if (thePredicateIndex != 0) {
            return Collections.singleton(Expressions.constant(getMappings().getValue(thePredicateIndex), thePredicateIndex)).stream();
        }

        // The hash set drops an IRI that is listed under more than one property kind, so each
        // predicate is scanned once.
        Set<IRI> aURIs = Sets.newHashSet();

        if (mOpType.equals(TermType.FACT_PROPERTY_ASSERTION)) {
            aURIs.addAll(ReasoningOperatorUtils.getObjectProperties(mKB));
            aURIs.addAll(ReasoningOperatorUtils.getDataProperties(mKB));
            aURIs.addAll(ReasoningOperatorUtils.getAnnotationProperties(mKB));
            aURIs.add(RDF.TYPE);
        }

        // Each IRI is mapped to its index id so the scan can use it as a constant.
        return aURIs.stream().map(theURI -> Expressions.constant(theURI, getMappings().getID(theURI)));
    }
}
