/*
 * Tests a DefaultTransaction through begin, commit and rollback, with RecordingLog in place of a
 * real transaction log. newTransaction builds a transaction whose first argument is a lambda
 * returning true for any transaction. It subscribes a listener that records the simple class name
 * of each posted event, so tests can check the order of events. The last test makes the Complete
 * record's write fail after a mocked resource has prepared. It checks that the transaction still
 * counts as committed and that no Rollback record was written.
 */
package com.selrobex.tx.api.impl;

import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.PrepareResult;
import com.selrobex.tx.api.ResourceTransaction;
import com.selrobex.tx.api.Transactions;
import com.selrobex.tx.api.TxState;
import com.selrobex.tx.api.event.TransactionEvent;
import com.selrobex.tx.api.logging.TxLog;
import com.selrobex.tx.api.logging.TxLogRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * A transaction moves through its states and tells its listeners of each step.
 */
public class DefaultTransactionTest {

    /**
     * A log that keeps the types of the records appended to it.
     */
    private static final class RecordingLog implements TxLog {
        final List<TxLogRecord.RecordType> mTypes = new ArrayList<>();

        /**
         * The type of record whose write fails, or null.
         */
        TxLogRecord.RecordType mFailOn;

        @Override
        public boolean append(final TxLogRecord theRecord) throws IOException {
            // Only records of the chosen type fail, and they throw before being added, so mTypes
            // lists just the writes that succeeded.
            if (theRecord.getType() == mFailOn) {
                throw new IOException("disk full");
            }
            mTypes.add(theRecord.getType());
            return true;
        }

        @Override
        public void flush() {
            // records are kept in memory
        }

        @Override
        public void close() {
            // nothing to release
        }
    }

    private static DefaultTransaction newTransaction(final List<String> theEvents) {
        final DefaultTransaction aTx = new DefaultTransaction(theTx -> true, new RecordingLog(), DefaultTransactionStatus.FACTORY.create());
        // Each posted TransactionEvent is recorded by its simple class name, such as
        // TransactionCommitEvent.
        Transactions.listenFor(aTx, TransactionEvent.class, (Consumer<TransactionEvent>) theEvent -> theEvents.add(theEvent.getClass().getSimpleName()));
        return aTx;
    }

    @Test
    public void commitPassesThroughPrepareAndPostsEachStep() throws Exception {
        final List<String> aEvents = new ArrayList<>();
        final DefaultTransaction aTx = newTransaction(aEvents);
        assertEquals(TxState.Inactive, aTx.getState());

        aTx.begin();
        assertEquals(TxState.Active, aTx.getState());

        aTx.commit();
        assertEquals(TxState.Committed, aTx.getState());
        // Only the first five events are compared, so events posted after TransactionCompleteEvent
        // do not affect this test.
        assertEquals(List.of("TransactionBeginEvent", "TransactionStartEvent", "TransactionPrepareEvent",
                             "TransactionCommitEvent", "TransactionCompleteEvent"),
                     aEvents.subList(0, 5));
    }

    @Test
    public void rollbackEndsRolledBack() throws Exception {
        final List<String> aEvents = new ArrayList<>();
        final DefaultTransaction aTx = newTransaction(aEvents);
        aTx.begin();
        aTx.rollback();

        assertEquals(TxState.Rolledback, aTx.getState());
        assertEquals(true, aEvents.contains("TransactionRollbackEvent"));
    }

    @Test(expected = IllegalTransactionStateException.class)
    public void commitBeforeBeginIsRefused() throws Exception {
        // A transaction that was never begun is still Inactive, and commit from that state must
        // throw.
        newTransaction(new ArrayList<>()).commit();
    }

    @Test
    public void failedCompleteRecordAfterEveryResourceCommittedLeavesTheTransactionCommitted() throws Exception {
        final RecordingLog aLog = new RecordingLog();
        aLog.mFailOn = TxLogRecord.RecordType.Complete;
        final DefaultTransaction aTx = new DefaultTransaction(theTx -> true, aLog, DefaultTransactionStatus.FACTORY.create());
        final ResourceTransaction aResource = mock(ResourceTransaction.class);
        // The mocked resource has resource id {1} and id 7 and reports a successful prepare, so
        // commit proceeds beyond the prepare step.
        when(aResource.getResourceId()).thenReturn(new byte[] { 1 });
        when(aResource.getId()).thenReturn(7L);
        when(aResource.prepare(any())).thenReturn(PrepareResult.success());

        aTx.begin();
        aTx.join(aResource);
        try {
            // The failing Complete write must surface as a FatalException, but it must not turn
            // the outcome into a rollback.
            aTx.commit();
            fail("the failed log write is reported");
        }
        catch (FatalException theE) {
            // the resource committed, only the log write failed
        }

        assertEquals(TxState.Committed, aTx.getState());
        // The recorded types serve as the assertion message, so a failure shows every record that
        // was written.
        assertFalse(aLog.mTypes.toString(), aLog.mTypes.contains(TxLogRecord.RecordType.Rollback));
    }
}
