/*
 * Declares a closeable first-in, first-out queue of primitive long values.
 */
package com.selrobex.drasator.plan.eval.operator;

public interface LongFIFOQueue extends AutoCloseable {
    void add(long theValue);

    long poll();

    boolean isEmpty();

    @Override
    void close();

    void clear();    
}
