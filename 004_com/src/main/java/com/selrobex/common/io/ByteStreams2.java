package com.selrobex.common.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;

/**
 * Java serialization to and from byte arrays.
 */
public final class ByteStreams2 {

	private ByteStreams2() {
		throw new AssertionError();
	}

	/**
	 * The bytes of the object's Java serialization, a stream of its own (header and object).
	 *
	 * @throws UncheckedIOException if the object cannot be serialized
	 */
	public static byte[] toByteArray(Object theObject) {
		ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
		try (ObjectOutputStream aOut = new ObjectOutputStream(aBytes)) {
			aOut.writeObject(theObject);
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return aBytes.toByteArray();
	}

	/**
	 * The object of the given bytes of Java serialization.
	 *
	 * @throws IllegalArgumentException if the bytes hold no object that can be read here
	 */
	public static Object fromByteArray(byte[] theBytes) {
		try (ObjectInputStream aIn = new ObjectInputStream(new ByteArrayInputStream(theBytes))) {
			return aIn.readObject();
		}
		catch (IOException | ClassNotFoundException e) {
			throw new IllegalArgumentException("Cannot read a serialized object", e);
		}
	}

	/**
	 * The object of the given bytes of Java serialization, which must be of the given class.
	 */
	public static <T> T fromByteArray(byte[] theBytes, Class<T> theClass) {
		return theClass.cast(fromByteArray(theBytes));
	}

	/**
	 * The enum constant of the given bytes of Java serialization, whose enum is of the given type. The bytes are read
	 * through {@link #enumsOf}, so any other class they name is rejected before it is built.
	 *
	 * @throws IllegalArgumentException if the bytes hold no such constant
	 */
	public static <T> T enumFromByteArray(byte[] theBytes, Class<T> theType) {
		try (ObjectInputStream aIn = new ObjectInputStream(new ByteArrayInputStream(theBytes))) {
			aIn.setObjectInputFilter(enumsOf(theType));
			return theType.cast(aIn.readObject());
		}
		catch (IOException | ClassNotFoundException e) {
			throw new IllegalArgumentException("Cannot read a serialized object", e);
		}
	}

	/**
	 * A filter that lets only Enum and the enums of the given type be deserialized and rejects any other class. A
	 * check with no class, of depth or size, stays undecided.
	 */
	public static ObjectInputFilter enumsOf(Class<?> theType) {
		return theInfo -> theInfo.serialClass() == null
		                  ? ObjectInputFilter.Status.UNDECIDED
		                  : theInfo.serialClass() == Enum.class || (theInfo.serialClass().isEnum() && theType.isAssignableFrom(theInfo.serialClass()))
		                    ? ObjectInputFilter.Status.ALLOWED
		                    : ObjectInputFilter.Status.REJECTED;
	}
}
