package com.selrobex.common.memory;

import com.selrobex.common.unsafe.UnsafeUtil;

import java.util.concurrent.atomic.AtomicLong;

import sun.misc.Unsafe;

/**
 * Native memory access through {@link Unsafe}, and accounting of the native memory reserved by
 * {@link Memory}.
 */
final class PlatformDependent0 {

	private static final Unsafe UNSAFE = UnsafeUtil.UNSAFE;

	private PlatformDependent0() {
		throw new AssertionError();
	}

	static boolean hasUnsafe() {
		return UNSAFE != null;
	}

	/**
	 * The most native memory that may be reserved.
	 */
	static long maxDirectMemory() {
		return MemoryInfo.getDirectMemMax();
	}

	static long arrayBaseOffset() {
		return Unsafe.ARRAY_BYTE_BASE_OFFSET;
	}

	static void copyMemory(long theSrc, long theDest, long theLength) {
		UNSAFE.copyMemory(theSrc, theDest, theLength);
	}

	static void copyMemory(Object theSrc, long theSrcOffset, Object theDest, long theDestOffset, long theLength) {
		UNSAFE.copyMemory(theSrc, theSrcOffset, theDest, theDestOffset, theLength);
	}

	static long getLong(long theAddress) {
		return UNSAFE.getLong(theAddress);
	}

	static int getInt(long theAddress) {
		return UNSAFE.getInt(theAddress);
	}

	static short getShort(long theAddress) {
		return UNSAFE.getShort(theAddress);
	}

	static byte getByte(long theAddress) {
		return UNSAFE.getByte(theAddress);
	}

	static void putLong(long theAddress, long theValue) {
		UNSAFE.putLong(theAddress, theValue);
	}

	static void putInt(long theAddress, int theValue) {
		UNSAFE.putInt(theAddress, theValue);
	}

	static void putShort(long theAddress, short theValue) {
		UNSAFE.putShort(theAddress, theValue);
	}

	static void putByte(long theAddress, byte theValue) {
		UNSAFE.putByte(theAddress, theValue);
	}

	/**
	 * Counts the native memory reserved, and refuses reservations past the JVM's limit of direct memory
	 * (counting what this class reserved, not the JVM's own direct buffers).
	 */
	static final class Bits {

		private static final AtomicLong RESERVED = new AtomicLong();

		private Bits() {
			throw new AssertionError();
		}

		static boolean isAvailable() {
			return true;
		}

		/**
		 * @throws OutOfMemoryError if the reservation would pass the limit
		 */
		static void reserveMemory(long theSize, long theCapacity) {
			final long aMax = maxDirectMemory();
			while (true) {
				final long aReserved = RESERVED.get();
				if (aReserved + theCapacity > aMax) {
					throw new OutOfMemoryError("Cannot reserve " + theCapacity + " bytes of native memory: " + aReserved + " of " + aMax + " reserved");
				}
				if (RESERVED.compareAndSet(aReserved, aReserved + theCapacity)) {
					return;
				}
			}
		}

		static void unreserveMemory(long theSize, long theCapacity) {
			RESERVED.addAndGet(-theCapacity);
		}

		static long reservedMemory() {
			return RESERVED.get();
		}
	}
}
