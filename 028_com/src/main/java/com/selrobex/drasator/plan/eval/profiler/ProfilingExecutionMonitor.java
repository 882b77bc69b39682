package com.selrobex.drasator.plan.eval.profiler;

import com.selrobex.common.base.ProgressReporter;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.eval.ExecutionMonitor;
import com.selrobex.drasator.plan.eval.QueryMetrics;
import com.selrobex.drasator.process.ProcessInfo;

import java.util.Optional;

import org.slf4j.event.Level;

/**
 * Forwards every call to the wrapped monitor, and also times pre-execution and execution in its
 * own RootProfilerData.
 */
public class ProfilingExecutionMonitor implements ExecutionMonitor {

	private final ExecutionMonitor mMonitor;
	private final RootProfilerData mProfilerData;

	/**
	 * Each monitor starts with fresh root data; getProfilerData exposes it to the rest of the
	 * profiling code.
	 */
	public ProfilingExecutionMonitor(ExecutionMonitor theMonitor) {
		mMonitor = theMonitor;
		mProfilerData = new RootProfilerData();
	}

	@Override
	public Optional<ProgressReporter> reporter() {
		return mMonitor.reporter();
	}

	@Override
	public void cancel(String cause) {
		mMonitor.cancel(cause);
	}

	@Override
	public ProcessInfo info() {
		return mMonitor.info();
	}

	@Override
	public void executionProfile(ProfilingResults theResults) {
		mMonitor.executionProfile(theResults);
	}

	@Override
	public void updateMetrics(QueryMetrics metrics) {
		mMonitor.updateMetrics(metrics);
	}

	@Override
	public void preExecution() {
		// The pre-execution timer runs until executionStarted; the execution timer then runs until
		// close or an exception.
		mMonitor.preExecution();
		mProfilerData.startPreexecution();
	}

	@Override
	public void executionStarted(Plan thePlan) {
		mMonitor.executionStarted(thePlan);
		mProfilerData.stopPreexecution();
		mProfilerData.startExecution();
	}

	@Override
	public void close() {
		mProfilerData.stopExecution();
		mMonitor.close();
	}

	@Override
	public void exceptionTriggered(Throwable theThrowable) {
		mMonitor.exceptionTriggered(theThrowable);
		// The error is recorded before the timer stops, so the profile keeps the failure alongside
		// the elapsed time.
		mProfilerData.setError(theThrowable);
		mProfilerData.stopExecution();
	}

	@Override
	public String getQueryId() {
		return mMonitor.getQueryId();
	}

	@Override
	public void setTimeout(long theTimeout) {
		mMonitor.setTimeout(theTimeout);
	}

	@Override
	public long getTimeout() {
		return mMonitor.getTimeout();
	}

	@Override
	public void check() {
		mMonitor.check();
	}

	@Override
	public boolean isCancelled() {
		return mMonitor.isCancelled();
	}

	@Override
	public String getCancellationMessage() {
		return mMonitor.getCancellationMessage();
	}

	@Override
	public void logQueryMessage(String message, Level level) {
		mMonitor.logQueryMessage(message, level);
	}

	public RootProfilerData getProfilerData() {
		return mProfilerData;
	}
}
