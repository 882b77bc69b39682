package com.selrobex.drasator.protocols.virtual;

import com.selrobex.common.protocols.rpc.Datatype;
import com.selrobex.common.protocols.rpc.MessageType;
import com.google.common.collect.Range;

import java.util.EnumSet;

/**
 * <p>Constants used by the Virtual Graph packet types</p>
 */
public enum VirtualGraphPacketType implements MessageType, Datatype {

	/**
	 * Each constant's numeric value comes from Consts. Adding a constant also needs a new case in
	 * valueOf(int).
	 */
	Add(Consts.ADD),
	Update(Consts.UPDATE),
	Remove(Consts.REMOVE),
	Mappings(Consts.MAPPINGS),
	Options(Consts.OPTIONS),
	List(Consts.LIST);

	/**
	 * contains() returns false for any MessageType or Datatype that belongs to another enum.
	 */
	private static final EnumSet<VirtualGraphPacketType> TYPES = EnumSet.allOf(VirtualGraphPacketType.class);

	/**
	 * The valid range of values
	 */
	public static final Range<Integer> VALUE_RANGE = Range.closed(Consts.ADD, Consts.LIST);

	private final int mValue;

	private VirtualGraphPacketType(final int theValue) {
		this.mValue = theValue;
	}

	@Override
	public int value() {
		return mValue;
	}

	/**
	 * Return the VirtualGraphPacketType constant associated with the specified value.
	 * 
	 * @param theType The numeric value representing a VirtualGraphPacketType constant 
	 * @return The constant associated with theType
	 * @throws IllegalArgumentException if there is no constant associated with theType 
	 */
	public static VirtualGraphPacketType valueOf(final int theType) {
		// Consts fields are implicitly static final, which lets them serve as case labels.
		switch (theType) {
			case Consts.ADD:
				return Add;
			case Consts.UPDATE:
				return Update;
			case Consts.REMOVE:
				return Remove;
			case Consts.MAPPINGS:
				return Mappings;
			case Consts.OPTIONS:
				return Options;
			case Consts.LIST:
				return List;
		}
		// Any value outside 10000..10005 ends here, with no message.
		throw new IllegalArgumentException();
	}

	public static boolean contains(final MessageType theMessageType) {
		return TYPES.contains(theMessageType);
	}

	public static boolean contains(final Datatype theDatatype) {
		return TYPES.contains(theDatatype);
	}

	/**
	 * Numeric constants for the virtual graph packet types.
	 */
	public interface Consts {

		// Base identifier for messages in this enum
		int BASE_ID = 10000;

		/**
		 * The values are contiguous, from ADD = 10000 to LIST = 10005. VALUE_RANGE relies on this,
		 * so a new type added after LIST must also move LAST and VALUE_RANGE's upper bound.
		 */
		int ADD = BASE_ID;
		int UPDATE = BASE_ID + 1;
		int REMOVE = BASE_ID + 2;
		int MAPPINGS = BASE_ID + 3;
		int OPTIONS = BASE_ID + 4;
		int LIST = BASE_ID + 5;

		int LAST = LIST;
	}
}
