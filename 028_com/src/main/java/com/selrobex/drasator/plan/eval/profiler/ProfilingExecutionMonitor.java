package com.selrobex.drasator.plan.eval.profiler;

import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.drasator.plan.eval.ExecutionMonitor;
import com.selrobex.drasator.plan.eval.operator.Operator;

import java.util.function.Supplier;

/**
 * Forwards every call to the wrapped monitor, and also times pre-execution and execution in its
 * own RootProfilerData.
 */
public class ProfilingExecutionMonitor implements ExecutionMonitor {

	private final ExecutionMonitor mMonitor;
	private final RootProfilerData mProfilerData;

	/**
	 * Operators running now: nested plans (sub-queries, services) report to the same monitor, and only the
	 * outermost one starts and stops the execution timer.
	 */
	private int mRunning = 0;

	/**
	 * The monitor may be null (no monitor to forward to).
	 */
	public ProfilingExecutionMonitor(ExecutionMonitor theMonitor, RootProfilerData theProfilerData) {
		mMonitor = theMonitor;
		mProfilerData = theProfilerData;
	}

	@Override
	public Supplier<CancellationPoint> getCancellationPointSupplier() {
		return mMonitor != null ? mMonitor.getCancellationPointSupplier() : ExecutionMonitor.super.getCancellationPointSupplier();
	}

	/**
	 * The pre-execution timer runs until the first operator starts; the execution timer then runs until it ends
	 * or an exception.
	 */
	public void preExecution() {
		mProfilerData.startPreexecution();
	}

	@Override
	public void executionStarted(Operator theOperator) {
		if (mMonitor != null) {
			mMonitor.executionStarted(theOperator);
		}
		if (mRunning++ == 0) {
			mProfilerData.stopPreexecution();
			mProfilerData.startExecution();
		}
	}

	@Override
	public void executionEnded(Operator theOperator) {
		if (--mRunning == 0) {
			mProfilerData.stopExecution();
		}
		if (mMonitor != null) {
			mMonitor.executionEnded(theOperator);
		}
	}

	public void exceptionTriggered(Throwable theThrowable) {
		// The error is recorded before the timer stops, so the profile keeps the failure alongside
		// the elapsed time.
		mProfilerData.setError(theThrowable);
		mProfilerData.stopPreexecution();
		mProfilerData.stopExecution();
	}

	public RootProfilerData getProfilerData() {
		return mProfilerData;
	}
}
