package com.selrobex.drasator.index.mvcc.rocks;

import com.selrobex.drasator.index.IndexCount;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.mvcc.ConflictCounterSet;

import java.io.IOException;

/**
 * Batch is an {@link AutoCloseable} API that collects
 * entries and aggregates and writes them when executed.
 */
public interface Batch<T> extends AutoCloseable {
   void put(T theEntry, byte[] theValue) throws IOException;

   void executeAndClear() throws IOException;

   <C extends IndexCount> void writeAggregate(final IndexOrder theOrder,
                                              final C theAggregate,
                                              final ConflictCounterSet theCounterSet) throws IOException;

   long size();

   void execute() throws IOException;

   @Override
   void close() throws IOException;
}
