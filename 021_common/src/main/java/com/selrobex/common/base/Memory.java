package com.selrobex.common.base;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The JVM's memory: amounts in use and their text (e.g. {@code 512M}).
 */
public final class Memory {

	private static final Pattern READABLE = Pattern.compile("\\s*(\\d+(?:\\.\\d+)?)\\s*([KMGTP]?)(?:I?B)?\\s*", Pattern.CASE_INSENSITIVE);

	private static final String UNITS = "KMGTP";

	private Memory() {
		throw new AssertionError();
	}

	/**
	 * The most heap memory the JVM will use, in bytes
	 */
	public static long max() {
		return Runtime.getRuntime().maxMemory();
	}

	/**
	 * The heap memory in use, in bytes
	 */
	public static long used() {
		final Runtime aRuntime = Runtime.getRuntime();
		return aRuntime.totalMemory() - aRuntime.freeMemory();
	}

	/**
	 * Run the garbage collector
	 */
	public static void gc() {
		System.gc();
	}

	/**
	 * Whether memory outside the heap can be used directly (through {@code sun.misc.Unsafe})
	 */
	public static boolean isOffHeapAvailable() {
		return isUnsafeAvailable();
	}

	/**
	 * Whether {@code sun.misc.Unsafe} can be used
	 */
	public static boolean isUnsafeAvailable() {
		try {
			final java.lang.reflect.Field aField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
			aField.setAccessible(true);
			return aField.get(null) != null;
		}
		catch (Throwable e) {
			return false;
		}
	}

	/**
	 * The amount of bytes as text with a binary unit, e.g. {@code 1.5G}
	 */
	public static String readable(final long theBytes) {
		if (Math.abs(theBytes) < 1024) {
			return theBytes + "B";
		}
		double aValue = theBytes;
		int aUnit = -1;
		while (Math.abs(aValue) >= 1024 && aUnit < UNITS.length() - 1) {
			aValue /= 1024;
			aUnit++;
		}
		final double aRounded = Math.signum(aValue) * Math.round(Math.abs(aValue) * 10) / 10.0;
		if (Math.abs(aRounded) >= 1024 && aUnit < UNITS.length() - 1) {
			aValue = aRounded / 1024;
			aUnit++;
		}
		final String aNumber = aValue == Math.rint(aValue) ? String.valueOf((long) aValue) : String.format(Locale.ROOT, "%.1f", aValue);
		return aNumber + UNITS.charAt(aUnit);
	}

	/**
	 * The amount of bytes in text such as {@code 512M}, {@code 2g}, {@code 1.5GB} or {@code 1024}
	 *
	 * @throws IllegalArgumentException if the text is not an amount of memory
	 */
	public static long fromReadable(final String theText) {
		final Matcher aMatcher = READABLE.matcher(theText);
		if (!aMatcher.matches()) {
			throw new IllegalArgumentException("Not an amount of memory: " + theText);
		}
		double aValue = Double.parseDouble(aMatcher.group(1));
		final String aUnit = aMatcher.group(2).toUpperCase();
		if (!aUnit.isEmpty()) {
			aValue *= Math.pow(1024, UNITS.indexOf(aUnit) + 1);
		}
		return Math.round(aValue);
	}

	/**
	 * The heap in use and its limit, as text
	 */
	public static String heapUsage() {
		final MemoryUsage aHeap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
		return String.format("Heap: used %s, committed %s, max %s", readable(aHeap.getUsed()), readable(aHeap.getCommitted()), readable(aHeap.getMax()));
	}

	/**
	 * The use of each memory pool and buffer pool, as text
	 */
	public static String detailedUsage() {
		final StringBuilder aBuilder = new StringBuilder(heapUsage()).append('\n');
		final MemoryUsage aNonHeap = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
		aBuilder.append(String.format("Non-heap: used %s, committed %s%n", readable(aNonHeap.getUsed()), readable(aNonHeap.getCommitted())));
		for (MemoryPoolMXBean aPool : ManagementFactory.getMemoryPoolMXBeans()) {
			final MemoryUsage aUsage = aPool.getUsage();
			aBuilder.append(String.format("  %s: used %s, committed %s%n", aPool.getName(), readable(aUsage.getUsed()), readable(aUsage.getCommitted())));
		}
		for (BufferPoolMXBean aPool : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class)) {
			aBuilder.append(String.format("  buffers %s: %d, used %s%n", aPool.getName(), aPool.getCount(), readable(aPool.getMemoryUsed())));
		}
		return aBuilder.toString();
	}
}
