/*
 * Reports host and JVM figures through the platform MXBeans: uptime, heap and non-heap memory, an
 * OS and Java version string, and process CPU usage. CPU usage is the only stateful figure. It
 * compares the current sample with the one kept from the previous call, and its method is
 * synchronized so concurrent callers update that pair together.
 */
package com.selrobex.drasator.watchdog.impl;

import com.selrobex.common.memory.MemoryPools;
import com.selrobex.drasator.DrasatorVersion;
import com.selrobex.drasator.watchdog.DrasatorDBMSMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;

public class DrasatorDBMSBeanImpl implements DrasatorDBMSMXBean {
	private final OperatingSystemMXBean mOperatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
	private final RuntimeMXBean mRuntimeMXBean = ManagementFactory.getRuntimeMXBean();
	private final MemoryMXBean mMemoryMXBean = ManagementFactory.getMemoryMXBean();

	private final int mAvailableProcessors = mOperatingSystemMXBean.getAvailableProcessors();
	/**
	 * Zero means no sample has been taken yet, which makes getCpuUsage take a baseline first.
	 */
	private long mLastSystemTime = 0;
	private long mLastProcessCpuTime = 0;

	private final String mHome;

	public DrasatorDBMSBeanImpl(String theHome) {
		mHome = theHome;
	}

	@Override
	public long getUptime() {
		return mRuntimeMXBean.getUptime();
	}

	@Override
	public String getHome() {
		return mHome;
	}

	@Override
	public long getHeapUsed() {
		return mMemoryMXBean.getHeapMemoryUsage().getUsed();
	}

	@Override
	public long getHeapMax() {
		return mMemoryMXBean.getHeapMemoryUsage().getMax();
	}

	@Override
	public long getHeapAllocated() {
		return mMemoryMXBean.getHeapMemoryUsage().getCommitted();
	}

	@Override
	public long getNonHeapUsed() {
		return mMemoryMXBean.getNonHeapMemoryUsage().getUsed();
	}

	@Override
	public long getNonHeapMax() {
		long aMax = mMemoryMXBean.getNonHeapMemoryUsage().getMax();

		// A maximum of zero or below is treated as undefined, and the size reported by
		// MemoryPools.system() is used instead.
		return aMax > 0 ? aMax : MemoryPools.system().size();
	}

	@Override
	public long getNonHeapAllocated() {
		return mMemoryMXBean.getNonHeapMemoryUsage().getCommitted();
	}

	@Override
	public String getSystemInfo() {
		return new StringBuilder(mOperatingSystemMXBean.getName()).append(" ")
		                                                          .append(mOperatingSystemMXBean.getVersion())
		                                                          .append(", Java ")
		                                                          .append(System.getProperty("java.version"))
		                                                          .toString();
	}

	@Override
	public String getDrasatorInfo() {
		return DrasatorVersion.VERSION;
	}

	@Override
	public synchronized double getCpuUsage() {
		// On the first call, the baseline is taken just before the current sample. That first
		// result therefore covers only the moment between the two reads.
		if (mLastSystemTime == 0L) {
			baselineCounters();
		}

		long systemTime = System.nanoTime();

		long processCpuTime = 0;

		// Process CPU time comes only from the com.sun.management extension. Without it, both
		// samples stay 0 and usage reports 0.
		if (mOperatingSystemMXBean instanceof com.sun.management.OperatingSystemMXBean) {
			processCpuTime = ((com.sun.management.OperatingSystemMXBean) mOperatingSystemMXBean).getProcessCpuTime();
		}

		// For example, 2,000,000,000 ns of CPU over 1,000,000,000 ns of wall time gives 2.0. With
		// 4 processors, the return is 100 × (2.0 / 4) = 50%.
		double cpuUsage = (double) (processCpuTime - mLastProcessCpuTime) / (systemTime - mLastSystemTime);

		// Keeping this sample makes the next call measure only the interval since this one.
		mLastSystemTime = systemTime;
		mLastProcessCpuTime = processCpuTime;

		return 100D * (cpuUsage / mAvailableProcessors);
	}

	private void baselineCounters() {
		mLastSystemTime = System.nanoTime();

		if (mOperatingSystemMXBean instanceof com.sun.management.OperatingSystemMXBean) {
			mLastProcessCpuTime = ((com.sun.management.OperatingSystemMXBean) mOperatingSystemMXBean).getProcessCpuTime();
		}
	}

}
