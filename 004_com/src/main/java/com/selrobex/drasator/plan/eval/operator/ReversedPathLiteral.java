/*
 * Wraps a path's edge array so that getEdges walks it from the last edge to the first. The hash
 * also differs from that of a forward path over the same edges.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.google.common.collect.AbstractIterator;

/**
 * <p>Literal path object whose edges are iterated in reverse order</p>
 *
 */
public class ReversedPathLiteral extends PathLiteral {
    public ReversedPathLiteral(Solution[] theEdges) {
        super(theEdges);
    }

    @Override
    public Iterable<Solution> getEdges() {
        // Each call builds a fresh iterator; for three edges it yields indices 2, 1, 0, and an
        // empty array ends at once because the index starts at -1.
        return () -> new AbstractIterator<Solution>() {

            int index = mEdges.length - 1;

            @Override
            protected Solution computeNext() {
                return index < 0 ? endOfData() : mEdges[index--];
            }
        };
    }

    @Override
    public int hashCode() {
        return ReversedPathLiteral.class.hashCode() * 1013 ^ 1009 * super.hashCode();
    }
}
