package com.selrobex.common.memory;

import com.google.common.base.Preconditions;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * <p>
 * Facade for the platform's direct memory access.
 * </p>
 * <p>
 * Allows the use of Java's unsafe memory if it is present.
 * </p>
 */
public final class Memory {

	/**
	 * Reads the private theUnsafe field through reflection because Unsafe.getUnsafe rejects
	 * ordinary callers. Any failure yields null rather than an exception.
	 */
	private static Unsafe getUnsafe() {
		try {
			final Field f = Unsafe.class.getDeclaredField("theUnsafe");
			f.setAccessible(true);
			return (Unsafe) f.get(null);
		}
		catch (Exception e) { // NOSONAR the field may not exist on all JVMs
			return null;
		}
	}

	/**
	 * The underlying JVM unsafe instance, if available
	 */
	private static final Unsafe UNSAFE = PlatformDependent0.hasUnsafe() ? getUnsafe() : null;

	/**
	 * The byte offset for array base pointers
	 */
	private static final long ARRAY_BASE_OFFSET = PlatformDependent0.hasUnsafe() ? PlatformDependent0.arrayBaseOffset() : 0;

	static long malloc(final long theSize) {
		assertMallocOk();
		// Reserving first lets the platform's direct memory limit refuse the request before any
		// native memory is taken.
		PlatformDependent0.Bits.reserveMemory(theSize, theSize);
		try {
			return UNSAFE.allocateMemory(theSize);
		}
		catch (OutOfMemoryError e) {
			// Undo the reservation so the reserved total matches what is really allocated.
			PlatformDependent0.Bits.unreserveMemory(theSize, theSize);
			throw e;
		}
	}

	/**
	 * theSize must equal the size given to malloc, or the reserved total drifts by the difference.
	 */
	static void free(final long theAddress, final long theSize) {
		assertNotZeroAddress(theAddress);
		UNSAFE.freeMemory(theAddress);
		PlatformDependent0.Bits.unreserveMemory(theSize, theSize);
	}

	/**
	 * Fill the specified region of memory with 0 bytes.
	 *
	 * @param theAddress the start address of the region of memory
	 * @param theSize    the size of the region
	 */
	public static void zero(final long theAddress, final long theSize) {
		assertNotZeroAddress(theAddress);
		UNSAFE.setMemory(theAddress, theSize, (byte) 0);
	}

	/**
	 * Check if the platform is capable of supporting off-heap memory
	 *
	 * @return <code>true</code> if there is access to allocate off-heap memory, <code>false</code> otherwise
	 */
	public static boolean isUnsafeAvailable() {
		return PlatformDependent0.hasUnsafe();
	}

	/**
	 * Is the JVM sufficiently configured to support the allocation of off-heap memory.
	 *
	 * @return <code>true</code> if off-heap memory is supported, <code>false</code> otherwise
	 */
	public static boolean isOffHeapAvailable() {
		return isUnsafeAvailable() && PlatformDependent0.Bits.isAvailable();
	}

	/**
	 * Fails with IllegalStateException instead of a NullPointerException on a missing Unsafe.
	 */
	private static void assertMallocOk() {
		Preconditions.checkState(isOffHeapAvailable(), "Unsafe is not available on your JVM.");
	}

	/**
	 * Transfer size number of bytes from the source address to the destination address
	 *
	 * @param theSrc    the source address
	 * @param theDest   the destination address
	 * @param theLength the amount to copy
	 */
	public static void copyMemory(final long theSrc, final long theDest, final long theLength) {
		assertNotZeroAddress(theSrc);
		assertNotZeroAddress(theDest);

		PlatformDependent0.copyMemory(theSrc, theDest, theLength);
	}

	public static void copyMemory(final byte[] theBytes, final long theOffset, final long theAddress, final long theLength) {
		assertNotZeroAddress(theAddress);
		// Unsafe addresses array bytes relative to the array object, so the base offset is added.
		// With a base offset of 16, array index 4 is at 20.
		PlatformDependent0.copyMemory(theBytes, ARRAY_BASE_OFFSET + theOffset, null, theAddress, theLength);
	}

	public static void copyMemory(final long theAddress, final byte[] theBytes, final int theOffset, final long theLength) {
		PlatformDependent0.copyMemory(null, theAddress, theBytes, ARRAY_BASE_OFFSET + theOffset, theLength);
	}

	/**
	 * Get the long at the specified address
	 *
	 * @param theAddress the address
	 * @return the value stored in memory
	 */
	public static long getLong(final long theAddress) {
		assertNotZeroAddress(theAddress);
		return PlatformDependent0.getLong(theAddress);
	}

	/**
	 * Get the int at the specified address
	 *
	 * @param theAddress the address to fetch
	 * @return the value in memory as an int
	 */
	public static int getInt(final long theAddress) {
		assertNotZeroAddress(theAddress);
		return PlatformDependent0.getInt(theAddress);
	}

	/**
	 * Get the short at the specified address
	 *
	 * @param theAddress the address to fetch
	 * @return the value in memory as an short
	 */
	public static short getShort(final long theAddress) {
		assertNotZeroAddress(theAddress);
		return PlatformDependent0.getShort(theAddress);
	}

	/**
	 * Get the byte at the specified address
	 *
	 * @param theAddress the address to fetch
	 * @return the value in memory as an byte
	 */
	public static byte getByte(final long theAddress) {
		assertNotZeroAddress(theAddress);
		return PlatformDependent0.getByte(theAddress);
	}

	/**
	 * Get the double at the specified address
	 *
	 * @param theAddress the address to fetch
	 * @return the value in memory as a double
	 */
	public static double getDouble(final long theAddress) {
		assertNotZeroAddress(theAddress);
		// putDouble stores doubleToLongBits, which turns every NaN into one canonical NaN, so NaN
		// payloads do not survive a round trip.
		return Double.longBitsToDouble(getLong(theAddress));
	}

	/**
	 * Get the float at the specified address
	 *
	 * @param theAddress the address to fetch
	 * @return the value in memory as a float
	 */
	public static float getFloat(final long theAddress) {
		assertNotZeroAddress(theAddress);
		// As with doubles, floatToIntBits makes every NaN canonical on write.
		return Float.intBitsToFloat(getInt(theAddress));
	}

	/**
	 * Set the long value to the specified address
	 *
	 * @param theAddress the address to modify
	 * @param theValue   the new value for the memory address
	 */
	public static void putLong(final long theAddress, final long theValue) {
		assertNotZeroAddress(theAddress);
		PlatformDependent0.putLong(theAddress, theValue);
	}

	/**
	 * Set the int value to the specified address
	 *
	 * @param theAddress the address to modify
	 * @param theValue   the new int value to place at the address
	 */
	public static void putInt(final long theAddress, final int theValue) {
		assertNotZeroAddress(theAddress);
		PlatformDependent0.putInt(theAddress, theValue);
	}

	/**
	 * Set the byte value to the specified address
	 *
	 * @param theAddress the address to modify
	 * @param theValue   the new byte value to place at the address
	 */
	public static void putByte(final long theAddress, final byte theValue) {
		assertNotZeroAddress(theAddress);
		PlatformDependent0.putByte(theAddress, theValue);
	}

	/**
	 * Set the short value to the specified address
	 *
	 * @param theAddress  the address to modify
	 * @param theValue the new short value to place at the address
	 */
	public static void putShort(final long theAddress, final short theValue) {
		assertNotZeroAddress(theAddress);
		PlatformDependent0.putShort(theAddress, theValue);
	}

	/**
	 * Set the double value to the specified address
	 *
	 * @param theAddress  the address to modify
	 * @param theValue the new double value to place at the address
	 */
	public static void putDouble(final long theAddress, final double theValue) {
		assertNotZeroAddress(theAddress);
		putLong(theAddress, Double.doubleToLongBits(theValue));
	}

	/**
	 * Set the float value to the specified address
	 *
	 * @param theAddress  the address to modify
	 * @param theValue the new float value to place at the address
	 */
	public static void putFloat(final long theAddress, final float theValue) {
		assertNotZeroAddress(theAddress);
		putInt(theAddress, Float.floatToIntBits(theValue));
	}

	/**
	 * Address 0 is rejected with IllegalArgumentException instead of reaching a native access at
	 * address 0.
	 */
	private static void assertNotZeroAddress(final long theAddress) {

		if (theAddress == 0) {
			throw new IllegalArgumentException("Cannot access address 0");
		}
	}
}
