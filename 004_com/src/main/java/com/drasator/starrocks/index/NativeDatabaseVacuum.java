/*
 * Vacuums a native database's indexes as a ForkJoinTask. If vacuumTernary is set, each ternary
 * index is compacted first on the calling thread. Then one subtask is built for each binary and
 * unary index, plus one for the context index if there is one. All subtasks run in parallel
 * through invokeAll, and the task returns only after they finish.
 */
package com.drasator.starrocks.index;

import com.selrobex.drasator.index.ContextCount;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ForkJoinTask;

/**
 * Vacuums all the Ternary/Binary/Unary indexes in a {@link NativeDatabase}.
 *
 * <p>
 * By default this task will vacuum all binary and unary indexes.  If {@code vacuumTernary} is
 * true, then all the ternary indexes will be compacted.
 * </p>
 */
public class NativeDatabaseVacuum extends ForkJoinTask<Void> {

    private final NativeDatabase database;
    private final boolean vacuumTernary;

    public NativeDatabaseVacuum(NativeDatabase theDatabase, boolean vacuumTernary) {
        this.database = theDatabase;
        this.vacuumTernary = vacuumTernary;
    }

    @Override
    protected boolean exec() {
        if (vacuumTernary) {
            final Set<TernaryOrder> ternaryOrders = database.ternaryOrders();
            for (TernaryOrder to : ternaryOrders) {
                // Ternary compaction runs one index after another, with wait passed as false,
                // before any vacuum subtask is created.
                database.ternaryIndex(to).compact(false);
            }
        }
        final Set<BinaryOrder> binaryOrders = database.binaryOrders();
        final Set<UnaryOrder> unaryOrders = database.unaryOrders();
        // The initial capacity covers binary and unary indexes; the list grows by one if a context
        // index is added.
        final List<ForkJoinTask<Void>> vacuumTasks = new ArrayList<>(binaryOrders.size() + unaryOrders.size());
        for (BinaryOrder bo : binaryOrders) {
            vacuumTasks.add(new VacuumTask<>(database.binaryIndex(bo)));
        }

        for (UnaryOrder uo : unaryOrders) {
            vacuumTasks.add(new VacuumTask<>(database.unaryIndex(uo)));
        }

        if (database.hasContextIndex()) {
            final NativeCountIndex<ContextCount> ctxIdx = database.contextIndex();
            vacuumTasks.add(new VacuumTask<>(ctxIdx));
        }

        // invokeAll forks the subtasks and waits for them all; an exception in any one of them is
        // rethrown here.
        invokeAll(vacuumTasks);

        return true;

    }

    /**
     * The task yields no value, so the raw result is always null and setRawResult ignores its
     * argument.
     */
    @Override
    public Void getRawResult() {
        return null;
    }

    @Override
    protected void setRawResult(Void value) {
    }

    /**
     * Vacuums a single count index in steps until its vacuumer reports it is done.
     */
    private static class VacuumTask<T> extends ForkJoinTask<Void> {

        private final NativeCountIndex<T> idx;

        VacuumTask(NativeCountIndex<T> theIdx) {
            idx = theIdx;
        }

        @Override
        public Void getRawResult() {
            return null;
        }

        @Override
        protected void setRawResult(Void value) {

        }

        @Override
        protected boolean exec() {
            // try-with-resources closes the vacuumer on every exit path, including cancellation
            // and exceptions.
            try(final DirectCountVacuumer vacuum = idx.openVacuum()) {
                 while(!vacuum.isDone()) {
                     if (isCancelled()) {
                         // Cancellation is checked between steps, so a cancelled task stops after
                         // at most one more step of 1024.
                         return false;
                     }
                     vacuum.vacuumNext(1024L);
                 }

                 return true;
            }
        }
    }
}
