package com.selrobex.common.nio;

import com.selrobex.common.unsafe.UnsafeUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Makes {@link ByteBuffer}s of a chosen byte order, and frees direct ones.
 */
public final class ByteBuffers {

	private ByteBuffers() {
		throw new AssertionError();
	}

	/**
	 * A heap buffer of the given capacity and order.
	 */
	public static ByteBuffer allocate(int theCapacity, ByteOrder theOrder) {
		return ByteBuffer.allocate(theCapacity).order(theOrder);
	}

	/**
	 * A direct buffer of the given capacity and order; free it with {@link #freeDirectByteBuffer}.
	 */
	public static ByteBuffer allocateDirect(int theCapacity, ByteOrder theOrder) {
		return ByteBuffer.allocateDirect(theCapacity).order(theOrder);
	}

	/**
	 * A buffer over the array, of the given order.
	 */
	public static ByteBuffer wrap(byte[] theBytes, ByteOrder theOrder) {
		return ByteBuffer.wrap(theBytes).order(theOrder);
	}

	/**
	 * A buffer over {@code theLength} bytes of the array from {@code theOffset}, of the given order.
	 */
	public static ByteBuffer wrap(byte[] theBytes, int theOffset, int theLength, ByteOrder theOrder) {
		return ByteBuffer.wrap(theBytes, theOffset, theLength).order(theOrder);
	}

	/**
	 * A slice from the position to the limit of the buffer that keeps the buffer's byte order, which
	 * {@link ByteBuffer#slice()} does not.
	 */
	public static ByteBuffer slice(ByteBuffer theBuffer) {
		return theBuffer.slice().order(theBuffer.order());
	}

	/**
	 * A slice of {@code theSize} bytes of a direct buffer, starting at the first address of the buffer that
	 * is a multiple of {@code theAlignment} (a power of two), in the buffer's order. The buffer needs
	 * {@code theAlignment - 1} bytes more than the slice.
	 */
	public static ByteBuffer makeAddressAlignedSlice(ByteBuffer theBuffer, int theSize, int theAlignment) {
		if (Integer.bitCount(theAlignment) != 1) {
			throw new IllegalArgumentException("The alignment must be a power of two: " + theAlignment);
		}
		final int aMisalignment = theBuffer.alignmentOffset(0, theAlignment);
		final int aStart = aMisalignment == 0 ? 0 : theAlignment - aMisalignment;
		if (aStart + theSize > theBuffer.capacity()) {
			throw new IllegalArgumentException("The buffer is too small for an aligned slice of " + theSize + " bytes");
		}
		final ByteBuffer aDuplicate = theBuffer.duplicate();
		aDuplicate.limit(aStart + theSize).position(aStart);
		return aDuplicate.slice().order(theBuffer.order());
	}

	/**
	 * Whether {@link #freeDirectByteBuffer} can free memory at once on this JVM.
	 */
	public static boolean isFreeDirectByteBufferAvailable() {
		return UnsafeUtil.UNSAFE_AVAILABLE;
	}

	/**
	 * Frees the memory of a direct buffer made by {@link #allocateDirect}; the buffer must not be used
	 * afterwards. Other buffers, and where the JVM does not allow it, are left to the garbage collector.
	 */
	public static void freeDirectByteBuffer(ByteBuffer theBuffer) {
		if (theBuffer == null || !theBuffer.isDirect() || !isFreeDirectByteBufferAvailable()) {
			return;
		}
		try {
			UnsafeUtil.UNSAFE.invokeCleaner(theBuffer);
		}
		catch (IllegalArgumentException e) {
			// a slice or duplicate: its memory is freed with the buffer it was taken from
		}
	}
}
