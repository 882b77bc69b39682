package com.selrobex.common.protocols.rpc;

import com.google.common.collect.Range;

import java.util.EnumSet;

/**
 * <p>These are the primitive types supported in our RPC layer.</p>
 *
 *
 */
public enum PrimitiveTypes implements Datatype, MessageType {
	/**
	 * A long value
	 */
	Long(Consts.LONG),
	/**
	 * An integer value
	 */
	Integer(Consts.INTEGER),
	/**
	 * A Java String as a byte array in UTF-8 format
	 */
	String(Consts.STRING),
	/**
	 * A boolean value
	 */
	Boolean(Consts.BOOLEAN),
	/**
	 * A Java float
	 */
	Float(Consts.FLOAT),
	/**
	 * A Java double
	 */
	Double(Consts.DOUBLE),
	/**
	 * A Java short data
	 */
	Short(Consts.SHORT),
	/**
	 * A Java byte
	 */
	Byte(Consts.BYTE),
	/**
	 * A Java UUID instance
	 */
	UUID(Consts.UUID),
	/**
	 * A Java exception class
	 */
	ErrorType(Consts.EXCEPTION),
	/**
	 * A list of Strings
	 */
	ListStrings(Consts.LIST_STRINGS),
	/**
	 * A file
	 */
	File(Consts.FILE),
	/**
	 * No data payload
	 */
	None(Consts.NONE),
	/**
	 * A byte array (note: all of the above types yield an object, whereas this yields a byte array
	 */
	Binary(Consts.BINARY);

	/**
	 *  range for values for these types
	 */
	public static final Range<Integer> VALUE_RANGE = Range.closed(Long.value(), Binary.value());

	/**
	 * The internal integral value
	 */
	private final int mValue;

	/**
	 * Holds every constant, so contains is true only for members of this enum; null or an RDFTypes
	 * value never matches, even one sharing a name such as Binary.
	 */
	private static EnumSet<PrimitiveTypes> TYPES = EnumSet.allOf(PrimitiveTypes.class);

	PrimitiveTypes(final int theValue) {
		mValue = theValue;
	}

	@Override
	public int value() {
		return mValue;
	}

	/**
	 * <p>Check if the given data type is valid</p>
	 *
	 *
	 * @param theType the type to check
	 * @return true if the data type is a primitive type; otherwise false
	 */
	public static boolean contains(final Datatype theType) {
		return TYPES.contains(theType);
	}

	/**
	 * <p>Check if the given message type is valid</p>
	 *
	 *
	 * @param theType the type to check
	 * @return true if the message type is a primitive type; otherwise false
	 */
	public static boolean contains(final MessageType theType) {
		return TYPES.contains(theType);
	}

	/**
	 * Overloads the enum's built-in valueOf(String). Codes 0 through 13 each map to one constant,
	 * so VALUE_RANGE, closed from Long (0) to Binary (13), covers exactly the valid codes.
	 */
	public static PrimitiveTypes valueOf(final int theValue) {
		switch (theValue) {
			case Consts.LONG:
				return Long;
			case Consts.INTEGER:
				return Integer;
			case Consts.STRING:
				return String;
			case Consts.BOOLEAN:
				return Boolean;
			case Consts.FLOAT:
				return Float;
			case Consts.DOUBLE:
				return Double;
			case Consts.SHORT:
				return Short;
			case Consts.BYTE:
				return Byte;
			case Consts.UUID:
				return UUID;
			case Consts.EXCEPTION:
				return ErrorType;
			case Consts.LIST_STRINGS:
				return ListStrings;
			case Consts.FILE:
				return File;
			case Consts.NONE:
				return None;
			case Consts.BINARY:
				return Binary;
		}

		// Reached for any code outside 0 to 13, including negative ones.
		throw new IllegalArgumentException("Unknown value type");
	}

	/**
	 * Codes run 0 to 13 with no gaps. VALUE_RANGE ends at Binary's code, so a new code above 13
	 * falls outside it unless the range changes.
	 */
	public interface Consts {
		int LONG = 0;

		int INTEGER = 1;

		int STRING = 2;

		int BOOLEAN = 3;

		int FLOAT = 4;

		int DOUBLE = 5;

		int SHORT = 6;

		int BYTE = 7;

		int UUID = 8;

		int EXCEPTION = 9;

		int LIST_STRINGS = 10;

		int FILE = 11;

		int NONE = 12;

		int BINARY = 13;
	}
}
