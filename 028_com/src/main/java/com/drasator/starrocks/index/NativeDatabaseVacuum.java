/*
 * Runs a maintenance pass over the indexes of a NativeDatabase as a fork/join task. When the
 * ternary flag is set, each ternary index is flushed and then compacted, one after another, on the
 * task's own thread, with progress reported through the shared Liveness. Then every binary and
 * unary index, plus the context index when the database has one, gets its own VacuumTask, and
 * invokeAll forks them all and waits for them. The single Liveness instance is shared by every
 * subtask for progress reporting and for cancellation.
 */
package com.drasator.starrocks.index;

import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.process.Liveness;
import com.drasator.starrocks.NativeProgressListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ForkJoinTask;

public class NativeDatabaseVacuum extends ForkJoinTask<Void> {

    private final NativeDatabase database;
    /**
     * When false, ternary indexes are left untouched and only the count indexes are vacuumed.
     */
    private final boolean vacuumTernary;

    private final Liveness mLiveness;

    public NativeDatabaseVacuum(NativeDatabase theDatabase, boolean vacuumTernary, Liveness theAlive) {
        database = theDatabase;
        this.vacuumTernary = vacuumTernary;
        mLiveness = theAlive;
    }

    @Override
    protected boolean exec() {
        // The ternary work runs serially and finishes before any count-index task is created.
        if (vacuumTernary) {
            Set<TernaryOrder> ternaryOrders = database.ternaryOrders();
            for (TernaryOrder to : ternaryOrders) {
                NativeIndex<Quad> aTernaryIndex = database.ternaryIndex(to);
                aTernaryIndex.flush();
                aTernaryIndex.compact(NativeProgressListener.wrap(mLiveness));
            }
        }

        Set<BinaryOrder> binaryOrders = database.binaryOrders();
        Set<UnaryOrder> unaryOrders = database.unaryOrders();
        // The capacity covers the binary and unary tasks; the optional context task may grow the
        // list by one.
        List<ForkJoinTask<Void>> vacuumTasks = new ArrayList<>(binaryOrders.size() + unaryOrders.size());

        for (BinaryOrder bo : binaryOrders) {
            vacuumTasks.add(new VacuumTask<>(database.binaryIndex(bo), mLiveness));
        }
        for (UnaryOrder uo : unaryOrders) {
            vacuumTasks.add(new VacuumTask<>(database.unaryIndex(uo), mLiveness));
        }

        if (database.hasContextIndex()) {
            vacuumTasks.add(new VacuumTask<>(database.contextIndex(), mLiveness));
        }

        // ForkJoinTask.invokeAll blocks until every subtask completes and rethrows an exception
        // thrown by any of them.
        invokeAll(vacuumTasks);

        return true;
    }

    @Override
    public Void getRawResult() {
        return null;
    }

    @Override
    protected void setRawResult(Void unused) {

    }

    /**
     * Vacuums one count index in steps, checking this task's own cancellation and the shared
     * Liveness between steps.
     */
    private static class VacuumTask<T> extends ForkJoinTask<Void> {

        private final NativeCountIndex<T> idx;
        private final Liveness mLiveness;

        VacuumTask(NativeCountIndex<T> theIdx, Liveness alive) {
            idx = theIdx;
            mLiveness = alive;
        }

        @Override
        public Void getRawResult() {
            return null;
        }

        @Override
        protected void setRawResult(Void v) {

        }

        @Override
        protected boolean exec() {
            // Before any work, the maximum progress is raised by this index's estimated size, so
            // each parallel task adds its own estimate to the shared total.
            mLiveness.reporter().ifPresent(r -> {
                try {
                    r.incrementMaxProgress(idx.estimatedSize());
                } catch (IOException e) {

                }
            });
            // try-with-resources closes the vacuumer whether the loop finishes, returns early or
            // throws.
            try (DirectCountVacuumer vacuum = idx.openVacuum()) {
                // The loop stops when the vacuumer reports done or the Liveness is cancelled, and
                // true is returned in both cases; only cancellation of this task itself returns
                // false.
                while (!vacuum.isDone() && !mLiveness.isCancelled()) {
                    if (isCancelled()) {
                        return false;
                    }
                    // Each step passes 1024 to vacuumNext and adds the same 1024 to progress.
                    vacuum.vacuumNext(1024L);
                    mLiveness.reporter().ifPresent(r -> r.increment(1024L));
                }
                return true;
            }
        }
    }
}
