package com.selrobex.tx.api.impl;

import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.Transactions;
import com.selrobex.tx.api.TxState;
import com.selrobex.tx.api.event.TransactionEvent;
import com.selrobex.tx.api.logging.TxLog;
import com.selrobex.tx.api.logging.TxLogRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A transaction moves through its states and tells its listeners of each step.
 */
public class DefaultTransactionTest {

    /**
     * A log that keeps the types of the records appended to it.
     */
    private static final class RecordingLog implements TxLog {
        final List<TxLogRecord.RecordType> mTypes = new ArrayList<>();

        @Override
        public boolean append(final TxLogRecord theRecord) {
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
        newTransaction(new ArrayList<>()).commit();
    }
}
