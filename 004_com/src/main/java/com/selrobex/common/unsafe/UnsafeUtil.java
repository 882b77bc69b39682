package com.selrobex.common.unsafe;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Access to {@link Unsafe}, for reading and writing native memory.
 */
public final class UnsafeUtil {

	/**
	 * The JVM's Unsafe instance, or null where the JVM does not give it out.
	 */
	public static final Unsafe UNSAFE = loadUnsafe();

	/**
	 * Whether {@link #UNSAFE} can be used.
	 */
	public static final boolean UNSAFE_AVAILABLE = UNSAFE != null;

	private UnsafeUtil() {
		throw new AssertionError();
	}

	private static Unsafe loadUnsafe() {
		try {
			Field aField = Unsafe.class.getDeclaredField("theUnsafe");
			aField.setAccessible(true);
			return (Unsafe) aField.get(null);
		}
		catch (ReflectiveOperationException | RuntimeException e) {
			return null;
		}
	}
}
