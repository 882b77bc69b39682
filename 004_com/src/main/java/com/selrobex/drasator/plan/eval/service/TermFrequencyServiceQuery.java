/*
 * Answers a term-frequency service pattern: the subject of the scan is the term and its object is
 * the variable that receives a count. Evaluation takes one of three paths. A constant term gives
 * one solution. A term variable bound by the argument gives the count for each argument solution.
 * Otherwise the provider returns every term with its frequency. Subclasses supply the provider,
 * which is created on first use and kept.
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
import com.google.common.collect.ImmutableList;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;

import java.util.Collections;
import java.util.stream.Stream;

/**
 * Base class for any service query that takes a term as input and returns an associated frequency.
 */
abstract class TermFrequencyServiceQuery extends PlanNodeBodyServiceQuery {

    final QueryTerm mTerm;

    final int mFrequencyVar;

    private TermFrequencyProvider mFrequencyProvider;

    TermFrequencyServiceQuery(IRI theServiceIRI, ScanNode theFrequencyScan) {
        super(theServiceIRI, theFrequencyScan);
        // A constant in the frequency position fails here with an IllegalArgumentException.
        Preconditions.checkArgument(theFrequencyScan.getObject().isVariable(), "Frequency term must be a variable but got " + theFrequencyScan.getObject());
        mTerm = theFrequencyScan.getSubject();
        mFrequencyVar = theFrequencyScan.getObject().getName();
    }

    private TermFrequencyProvider getFrequencyService(ExecutionContext theContext) {
        if (mFrequencyProvider != null) {
            return mFrequencyProvider;
        }

        // The first evaluation's context builds the provider, and later evaluations reuse it, even
        // with another context.
        return mFrequencyProvider = createFrequencyProvider(theContext);
    }

    abstract TermFrequencyProvider createFrequencyProvider(ExecutionContext theContext);



    @Override
    public SolutionIterator evaluate(ExecutionContext theContext, Operator theArg, PlanVarInfo theVarInfo) throws OperatorException {
        TermFrequencyProvider aFrequencyProvider = getFrequencyService(theContext);
        MappingDictionary aDictionary = theContext.getMappings();

        // For a constant term, getIndex gives its dictionary ID, which is passed straight to the
        // provider.
        if (mTerm.isConstant()) {
            Solution aSoln = theContext.getSolutionFactory().variables(Collections.singleton(mFrequencyVar)).newSolution();
            Literal aCount = Values.literal(aFrequencyProvider.getFrequency(mTerm.getIndex(), theContext));
            // The count literal is added to the dictionary, because solutions hold IDs and not
            // values.
            aSoln.set(mFrequencyVar, aDictionary.add(aCount));

            return SolutionIterator.of(aSoln);
        }
        else if (theArg != null && theArg.getVars().contains(mTerm.getName())) {
            // One solution object is reused and overwritten for every argument solution. Each
            // result carries only the term and the frequency; other argument variables are not
            // copied.
            Solution aSoln = theContext.getSolutionFactory().variables(ImmutableList.of(mTerm.getName(), mFrequencyVar)).newSolution();
            return SolutionIterator.flatten(
                    Streams.stream(theArg)
                        .map(s -> {

                            long aTerm = s.get(mTerm.getName());
                            // 0 means the term is unbound in this solution
                            if (aTerm != 0L) {
                                Literal aCount = Values.literal(aFrequencyProvider.getFrequency(aTerm, theContext));
                                aSoln.set(mTerm.getName(), aTerm);
                                aSoln.set(mFrequencyVar, aDictionary.add(aCount));
                                return Stream.of(aSoln);
                            } else {
                                // An unbound term in one argument solution expands into the full
                                // list of term frequencies.
                                return aFrequencyProvider.getFrequencies(mTerm.getName(), mFrequencyVar, theContext);
                            }

                        })
            );
        }
        else {
            // This path is taken when there is no argument, or when the argument does not bind the
            // term variable; every frequency the provider has is returned.
            return SolutionIterator.of(aFrequencyProvider.getFrequencies(mTerm.getName(), mFrequencyVar, theContext));
        }
    }

}
