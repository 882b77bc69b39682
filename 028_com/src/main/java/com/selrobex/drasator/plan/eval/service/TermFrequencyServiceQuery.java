/*
 * Answers a statistics scan of the form term–frequency, where the scan subject is the term and the
 * object variable receives the count. Subclasses choose the provider, which is created on the
 * first evaluate and then cached. evaluate handles three cases. A constant term yields one
 * solution holding its count. A term variable supplied by the argument is resolved for each
 * argument solution: a single count when bound, or every term's count when unbound. Otherwise
 * every term's frequency is returned and the argument is ignored.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Stream;

/**
 * An abstract service query implementation that provides statistics for individual terms (predicates, graphs, etc).
 * I.e., abstracts over the concept of getting the frequency of a predicate, or class, or graph from the statistics
 * of the graph.
 */
abstract class TermFrequencyServiceQuery extends PlanNodeBodyServiceQuery {

    final QueryTerm mTerm;
    final int mFrequencyVar;
    private TermFrequencyProvider mFrequencyProvider;

    TermFrequencyServiceQuery(IRI theServiceIRI, ScanNode theFrequencyScan) {
        super(theServiceIRI, theFrequencyScan);
        // Throws IllegalArgumentException when the scan object is a constant, since the count must
        // be written into a variable.
        Preconditions.checkArgument(theFrequencyScan.getObject().isVariable(),
                      "Frequency term must be a variable but got " + theFrequencyScan.getObject());
        mTerm = theFrequencyScan.getSubject();
        mFrequencyVar = theFrequencyScan.getObject().getName();
    }

    @Override
    public Set<Integer> getRequiredUnboundOutputs() {
        // A variable term is declared as a required unbound output. A constant term needs none.
        return mTerm.isVariable() ? Collections.singleton(mTerm.getName()) : Collections.emptySet();
    }

    private TermFrequencyProvider getFrequencyService(ExecutionContext theContext) {
        // Once created, the provider is shared by every later evaluation of this query object,
        // along with any state it keeps, such as the cached rdf:type statistics.
        if (mFrequencyProvider != null) {
            return mFrequencyProvider;
        }
        return mFrequencyProvider = createFrequencyProvider(theContext);
    }

    abstract TermFrequencyProvider createFrequencyProvider(ExecutionContext theContext);


    @Override
    public SolutionIterator evaluate(ExecutionContext theContext, Operator theArg, PlanVarInfo theVarInfo) throws OperatorException {
        final TermFrequencyProvider aFrequencyProvider = getFrequencyService(theContext);
        final MappingDictionary aDictionary = theContext.getMappings();
        if (mTerm.isConstant()) {
            final Solution aSoln = theContext.getSolutionFactory()
                .variables(Collections.singleton(mFrequencyVar))
                .newSolution();
            // For a constant term the dictionary ID comes from getIndex. For example, a predicate
            // with ID 7 and statistics size 120 yields one solution binding the frequency variable
            // to the ID of the literal 120.
            Literal aCount = Values.literal(aFrequencyProvider.getFrequency(mTerm.getIndex(),
                                                                                   theContext));
            aSoln.set(mFrequencyVar, aDictionary.add(aCount));
            return SolutionIterator.of(aSoln);
        }
        else if (theArg != null && theArg.getVars().contains(mTerm.getName())) {
            final Solution aSoln = theContext.getSolutionFactory()
                .variables(ImmutableSet.of(mTerm.getName(), mFrequencyVar))
                .newSolution();
            return SolutionIterator.flatten(Streams.stream(theArg)
                                                   .map(s -> {
                                                       // An ID of 0 marks the term variable as unbound in
                                                       // this argument solution.
                                                       long aTerm = s.get(mTerm.getName());
                                                       if (aTerm != 0) {
                                                           // Term is bound, just compute the frequency
                                                           Literal aCount = Values.literal(aFrequencyProvider.getFrequency(aTerm, theContext));
                                                           // The single solution is overwritten for each
                                                           // argument solution. Only the term and the count are
                                                           // emitted; other argument bindings are not carried
                                                           // over.
                                                           aSoln.set(mTerm.getName(), aTerm);
                                                           aSoln.set(mFrequencyVar, aDictionary.add(aCount));
                                                           return Stream.of(aSoln);
                                                       }
                                                       // An unbound term expands to the full frequency
                                                       // stream, so one argument solution can produce many
                                                       // rows.
                                                       return aFrequencyProvider.getFrequencies(mTerm.getName(),
                                                                                                mFrequencyVar,
                                                                                                theContext);
                                                   }));
        }
        else {
            // Reached when there is no argument or it lacks the term variable. All frequencies are
            // returned unfiltered.
            return SolutionIterator.of(aFrequencyProvider.getFrequencies(mTerm.getName(),
                                                                         mFrequencyVar,
                                                                         theContext));
        }
    }
}
