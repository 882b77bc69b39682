package com.selrobex.drasator.plan.eval.service;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.stream.Stream;

/**
 * A provider of frequency statistics for terms (predicates, classes, graphs) in the dataset.
 */
interface TermFrequencyProvider {

    /**
     * Get a stream of solutions with two variables each: one for each term (predicate, class, etc), one
     * for the number of instances of that term in the data.
     *
     * @param theTermVar the variable that should receive each term as it is returned by the range
     * @param theFrequencyVar the variable that should receive the count for that term
     * @param theContext the execution context
     */
    Stream<Solution> getFrequencies(int theTermVar, int theFrequencyVar, ExecutionContext theContext);

    /**
     * Frequency of a single term given by its dictionary id. Unlike getFrequencies, it returns the
     * raw count, not a dictionary id.
     */
    long getFrequency(long theTerm, ExecutionContext theContext);
}
