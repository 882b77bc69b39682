package com.selrobex.common.memory;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.util.List;
import java.util.Locale;

/**
 * The memory of the JVM and of the machine, in bytes.
 */
public final class MemoryInfo {

	private static final String MAX_DIRECT_OPTION = "-XX:MaxDirectMemorySize=";

	private static final long DIRECT_MEM_MAX = readDirectMemMax();

	private MemoryInfo() {
		throw new AssertionError();
	}

	/**
	 * The most native (direct) memory the JVM may use: {@code -XX:MaxDirectMemorySize}, or as the JVM does
	 * without it, the most heap memory.
	 */
	public static long getDirectMemMax() {
		return DIRECT_MEM_MAX;
	}

	/**
	 * The native memory in use by direct buffers and by off-heap memory allocated here.
	 */
	public static long getDirectMemUsed() {
		long aUsed = PlatformDependent0.Bits.reservedMemory();
		for (BufferPoolMXBean aPool : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class)) {
			if ("direct".equals(aPool.getName())) {
				aUsed += aPool.getMemoryUsed();
			}
		}
		return aUsed;
	}

	/**
	 * The heap memory in use.
	 */
	public static long getHeapMemUsed() {
		return heapUsage().getUsed();
	}

	/**
	 * The memory of memory-mapped files in use.
	 */
	public static long getMappedMemUsed() {
		long aUsed = 0L;
		for (BufferPoolMXBean aPool : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class)) {
			if ("mapped".equals(aPool.getName())) {
				aUsed += aPool.getMemoryUsed();
			}
		}
		return aUsed;
	}

	public static long getHeapMemInit() {
		return heapUsage().getInit();
	}

	public static long getHeapMemMax() {
		final long aMax = heapUsage().getMax();
		return aMax < 0 ? Runtime.getRuntime().maxMemory() : aMax;
	}

	/**
	 * The physical memory of the machine, or -1 where the JVM does not tell it.
	 */
	public static long getSystemMax() {
		final OperatingSystemMXBean aOs = ManagementFactory.getOperatingSystemMXBean();
		if (aOs instanceof com.sun.management.OperatingSystemMXBean) {
			return ((com.sun.management.OperatingSystemMXBean) aOs).getTotalMemorySize();
		}
		return -1L;
	}

	private static MemoryUsage heapUsage() {
		return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
	}

	private static long readDirectMemMax() {
		final List<String> aArgs = ManagementFactory.getRuntimeMXBean().getInputArguments();
		for (int i = aArgs.size() - 1; i >= 0; i--) {
			if (aArgs.get(i).startsWith(MAX_DIRECT_OPTION)) {
				final long aMax = parseSize(aArgs.get(i).substring(MAX_DIRECT_OPTION.length()));
				if (aMax > 0) {
					return aMax;
				}
			}
		}
		return Runtime.getRuntime().maxMemory();
	}

	/**
	 * A JVM size such as {@code 512m}, {@code 2G} or {@code 1048576}; -1 if it is not one.
	 */
	static long parseSize(String theSize) {
		final String aSize = theSize.trim().toLowerCase(Locale.ROOT);
		if (aSize.isEmpty()) {
			return -1L;
		}
		long aFactor = 1L;
		String aNumber = aSize;
		switch (aSize.charAt(aSize.length() - 1)) {
			case 'k': aFactor = 1L << 10; break;
			case 'm': aFactor = 1L << 20; break;
			case 'g': aFactor = 1L << 30; break;
			case 't': aFactor = 1L << 40; break;
			default: break;
		}
		if (aFactor != 1L) {
			aNumber = aSize.substring(0, aSize.length() - 1);
		}
		try {
			return Long.parseLong(aNumber) * aFactor;
		}
		catch (NumberFormatException e) {
			return -1L;
		}
	}
}
