package com.selrobex.drasator.index.dictionary;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.dht.dictionary.ValueIO;
import com.selrobex.drasator.index.io.IndexBackup;
import com.drasator.stark.Value;

import java.io.PrintStream;

/**
 * A base interface for writing-only version of MappingDictionary,
 * which can serve as an in-memory builder for MappingDictionaries.
 *
 */
public interface MappingDictionaryBuilder extends ValueMapper, Disposable {

    /**
     * Adds a value with the given ID.
     *
     * @param theValue a {@link Value} instance
     * @param theID            the ID of the value to add
     * @throws IllegalArgumentException if id is already in use
     */

    void add(Value theValue, long theID) throws IllegalArgumentException;

    /**
     * Returns a <b>new</b> MappingDictionary instance, which contains all values, added with the help of this builder
     * instance. After calling this method, the current builder instance can be considered dead and must be never be used,
     * since the IDs assigned to values during {@link MappingDictionaryBuilder#add(com.drasator.stark.Value) add()} call,
     * might be invalid for the returned dictionary instance.
     *
     * @return the mapping dictionary on success
     */
    MappingDictionary build();

    /**
     * Returns the value io used in the dictionary
     *
     * @return the value io used with the dictionary
     */
    ValueIO getValueIO();

    /**
     * Load operation for IndexBackup. Loads all index backup's values ALONG WITH IDs.
     * Implementors of MappingDictionaryBuilder interface <b>must</b> take this into account and assign IDs according to declarations given by theBackup
     * parameter.
     * @param theBackup {@link IndexBackup} instance, need to be restored.
     * @param theOutput {@link PrintStream} instance to print progress report to (if implementors' side it required)
     * @param theCancellationPoint {@link CancellationPoint} instance to check periodically in order to support cancellation of the long-running operation.
     */
    default void loadDictionary(final IndexBackup theBackup, final PrintStream theOutput, final CancellationPoint theCancellationPoint) {
        // The backup's value count is the progress maximum and also picks the reporting interval.
        final long aCount = theBackup.getValueCount();
        // Reports every 1% above a million values and every 10% otherwise: 2,000,000 values report
        // every 20,000 entries, 500 values every 50.
        final ProgressMonitor aMonitor = ProgressMonitor.builder("Restoring Dictionary")
                                                                  .maxProgress(aCount)
                                                                  .output(theOutput)
                                                                  .reportIntervalPercent(aCount > 1_000_000 ? 1 : 10)
                                                                  .build();
        // try-with-resources closes the backup's iterator even when the cancellation check or an
        // add throws.
        try (final CloseableIterator<ObjectLongCursor<Value>> aEntries = theBackup.getValues()) {
            // Calls go through the implementing instance, so its own add(Value, long) override
            // handles each entry.
            MappingDictionaryBuilder aDictionaryBuilder = this;
            while (aEntries.hasNext()){
                final ObjectLongCursor<Value> aEntry = aEntries.next();
                final long aId = aEntry.value;
                final Value entry = aEntry.key;
                // The backup's ID is passed through unchanged; implementations must store the
                // value under exactly this ID.
                aDictionaryBuilder.add(entry, aId);
                aMonitor.increment(1);
                // Cancellation is checked after each entry, so a cancelled restore leaves the
                // entries added so far in the builder.
                theCancellationPoint.check();
            }
            // The monitor is stopped only when every entry was loaded; on an exception it is left
            // running.
            aMonitor.stop();
        } catch (Exception theE) {
            // Checked exceptions from the iterator, adds or cancellation are passed to
            // Utilities.rethrow so this method needs no throws clause.
            throw Utilities.rethrow(theE);
        }
    }

    /**
     * Does nothing by default; builders that hold resources override it.
     */
    @Override
    default void dispose() {
    }
}
