/*
 * Builds a text dump of every live thread from the platform ThreadMXBean. Each thread gets a
 * header with its name, id, state and the lock it waits on. Then come its stack frames, each with
 * the monitors locked at that frame, and, when asked for and supported, the ownable synchronizers
 * it holds.
 */
package com.selrobex.common.util;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * Text dumps of the JVM's threads.
 */
public final class ThreadDump {

	private ThreadDump() {
		throw new AssertionError();
	}

	/**
	 * A dump of all the threads with their full stacks, and (if asked) the locks they hold
	 */
	public static String defaultDump(final boolean theWithLocks) {
		final ThreadMXBean aBean = ManagementFactory.getThreadMXBean();
		// Lock details are requested only when asked for and supported by the JVM, because asking
		// for unsupported ones makes dumpAllThreads throw.
		final boolean aMonitors = theWithLocks && aBean.isObjectMonitorUsageSupported();
		final boolean aSynchronizers = theWithLocks && aBean.isSynchronizerUsageSupported();
		final StringBuilder aBuilder = new StringBuilder();
		for (ThreadInfo aInfo : aBean.dumpAllThreads(aMonitors, aSynchronizers)) {
			aBuilder.append('"').append(aInfo.getThreadName()).append("\" id=").append(aInfo.getThreadId())
			        .append(' ').append(aInfo.getThreadState());
			if (aInfo.getLockName() != null) {
				aBuilder.append(" on ").append(aInfo.getLockName());
			}
			if (aInfo.getLockOwnerName() != null) {
				aBuilder.append(" owned by \"").append(aInfo.getLockOwnerName()).append('"');
			}
			aBuilder.append('\n');
			final StackTraceElement[] aStack = aInfo.getStackTrace();
			for (int i = 0; i < aStack.length; i++) {
				aBuilder.append("\tat ").append(aStack[i]).append('\n');
				for (MonitorInfo aMonitor : aInfo.getLockedMonitors()) {
					// A monitor's locked stack depth is the index of the frame that locked it, so
					// each monitor is printed under that frame.
					if (aMonitor.getLockedStackDepth() == i) {
						aBuilder.append("\t- locked ").append(aMonitor).append('\n');
					}
				}
			}
			if (aSynchronizers) {
				for (LockInfo aLock : aInfo.getLockedSynchronizers()) {
					aBuilder.append("\t- holds ").append(aLock).append('\n');
				}
			}
			aBuilder.append('\n');
		}
		return aBuilder.toString();
	}
}
