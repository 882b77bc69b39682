/*
 * Defines three schema-service message kinds with fixed integer codes, each usable as both
 * MessageType and Datatype. valueOf maps a code to its constant, contains checks set membership,
 * and VALUE_RANGE and Consts repeat the same codes as bounds and compile-time ints.
 */
package com.selrobex.drasator.protocols.http.annex;

import com.selrobex.common.protocols.rpc.Datatype;
import com.selrobex.common.protocols.rpc.MessageType;
import com.google.common.collect.Range;

import java.util.EnumSet;

public enum SchemaServicePacketTypes implements MessageType, Datatype {

	ClassTree(2100),
	PropertyTree(2101),
	SuperClasses(2102);

	private static final EnumSet<SchemaServicePacketTypes> TYPES =
				EnumSet.allOf(SchemaServicePacketTypes.class);

	private final int mValue;

	private SchemaServicePacketTypes(final int theValue) {
		this.mValue = theValue;
	}

	public int value() {
		return mValue;
	}

	public static boolean contains(final MessageType theMessageType) {
		return TYPES.contains(theMessageType);
	}

	public static boolean contains(final Datatype theType) {
		return TYPES.contains(theType);
	}

	/**
	 * Overloads the implicit valueOf(String) by code: 2101 returns PropertyTree, and 2103 throws
	 * IllegalArgumentException. Callers get a MessageType and must cast to reach the enum.
	 */
	public static MessageType valueOf(final int theValue) {
		switch (theValue) {
			case 2100:	return SchemaServicePacketTypes.ClassTree;
			case 2101:	return SchemaServicePacketTypes.PropertyTree;
			case 2102:	return SchemaServicePacketTypes.SuperClasses;
			default: 	throw new IllegalArgumentException(
								"Unknown message value type: " + theValue);
		}
	}

	/**
	 * The range is closed, so both 2100 and 2102 pass; it must stay in step with the valueOf
	 * cases.
	 */
	public static final Range<Integer> VALUE_RANGE = Range.closed(2100, 2102);

	public static interface Consts {

		public static final int BASE = 2100;

		public static final int CLASS_TREE = 2100;

		public static final int PROPERTY_TREE = 2101;

		public static final int SUPER_CLASSES = 2102;
	}
}
