package com.selrobex.drasator.plan.eval;

import com.selrobex.common.base.ProgressReporter;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.eval.profiler.ProfilingResults;
import com.selrobex.drasator.process.ProcessInfo;

import java.util.Optional;

import javax.annotation.Nullable;

/**
 * An {@link ExecutionMonitor} which strictly delegates all methods to another monitor.
 */
public abstract class DelegatingExecutionMonitor implements ExecutionMonitor {

    /**
     * The wrapped monitor; every method here forwards to it unchanged.
     */
    protected final ExecutionMonitor mMonitor;

    public DelegatingExecutionMonitor(final ExecutionMonitor theMonitor) {
        mMonitor = theMonitor;
    }

    @Override
    public void preExecution() {
        mMonitor.preExecution();
    }

    @Override
    public void executionStarted(final Plan thePlan) {
        mMonitor.executionStarted(thePlan);
    }

    @Override
    public void executionProfile(final ProfilingResults results) {
        mMonitor.executionProfile(results);
    }

    @Override
    public void updateMetrics(final QueryMetrics metrics) {
        mMonitor.updateMetrics(metrics);
    }

    @Override
    public String getQueryId() {
        return mMonitor.getQueryId();
    }

    @Override
    public void setTimeout(final long timeout) {
        mMonitor.setTimeout(timeout);
    }

    @Override
    public long getTimeout() {
        return mMonitor.getTimeout();
    }

    @Override
    public void close() {
        // Closing this monitor closes the wrapped one as well.
        mMonitor.close();
    }

    @Override
    public ProcessInfo info() {
        return mMonitor.info();
    }

    @Override
    public Optional<ProgressReporter> reporter() {
        return mMonitor.reporter();
    }

    @Override
    public void check() {
        // Any exception the wrapped monitor throws on cancellation or timeout passes straight
        // through.
        mMonitor.check();
    }

    @Override
    public boolean isCancelled() {
        return mMonitor.isCancelled();
    }

    @Nullable
    @Override
    public String getCancellationMessage() {
        return mMonitor.getCancellationMessage();
    }

    @Override
    public void cancel(final String message) {
        // Cancellation is recorded on the wrapped monitor, so isCancelled() and the message both
        // come from it.
        mMonitor.cancel(message);
    }
}
