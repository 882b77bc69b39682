package com.selrobex.drasator.protocols.icv;

import com.selrobex.common.protocols.rpc.Datatype;
import com.selrobex.common.protocols.rpc.MessageType;
import com.google.common.collect.Range;

import java.util.EnumSet;

/**
 * <p>Contains the set of packet types and ids used for ICV protocol messages.</p>
 *
 * @see ICVRequest
 * @see ICVResult
 */
public enum ICVPacketType implements MessageType, Datatype {

    /**
     * @see  ClearingICVRequest
     */
    Clear(Consts.CLEAR),

	/**
	 * Add processing
	 * @see  ICVRequest
	 */
	Add(Consts.ADD),

	/**
	 * Remove processing
	 * @see  ICVRequest
	 */
	Remove(Consts.REMOVE),

	/**
	 * Get processing
	 * @see  ICVRequest
	 */
	Get(Consts.GET),

	/**
	 * Validate processing
	 * @see  ICVRequest
	 */
	Validate(Consts.VALIDATE),

	/**
	 * Validate violations
	 * @see  ICVRequest
	 */
	Violations(Consts.VIOLATIONS),

	/**
	 * Violations result
	 * @see  ICVResult
	 */
	ViolationsResult(Consts.VIOLATIONS_RESULT),

    /**
     * For converting to various OWL formats
     * @see  ICVRequest
     */
    Convert(Consts.CONVERT)

	;

	/**
	 * The integer value associated with this type
	 */
	private final int mValue;

	/**
	 * Construct with the given value
	 *
	 * @param theValue The value
	 */
	ICVPacketType(final int theValue) {
		mValue = theValue;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int value() {
		return mValue;
	}

	/**
	 * Return the type for the given value
	 *
	 * @param theType The value
	 * @return The type
	 */
	public static ICVPacketType valueOf(final int theType) {
		// Inverse of value(), for example 303 gives Get; any int outside 300..307 throws
		// IllegalArgumentException.
		switch (theType) {
			case Consts.CLEAR:
				return Clear;
			case Consts.ADD:
				return Add;
			case Consts.REMOVE:
				return Remove;
			case Consts.GET:
				return Get;
			case Consts.VALIDATE:
				return Validate;
			case Consts.VIOLATIONS:
				return Violations;
			case Consts.VIOLATIONS_RESULT:
				return ViolationsResult;
			case Consts.CONVERT:
				return Convert;
			default:
				throw new IllegalArgumentException();
		}
	}

	/**
	 * Lists every constant, so contains() is true for any ICVPacketType and false for types from
	 * other enums.
	 */
	private static final EnumSet<ICVPacketType> TYPES = EnumSet.of(Clear, Add, Remove, Get, Validate, Violations, ViolationsResult, Convert);

	/**
	 * Returns true if this is a member of this set of types.
	 *
	 * @param theMessageType The message type to check
	 * @return True if it is an ICV type
	 */
	public static boolean contains(final MessageType theMessageType) {
		return TYPES.contains(theMessageType);
	}

	/**
	 * Returns true if this is a member of this set of types.
	 *
	 * @param theDatatype The Datatype to check
	 * @return True if it is an ICV type
	 */
	public static boolean contains(final Datatype theDatatype) {
		// Delegates to the same set, so a Datatype counts only if it is an ICVPacketType.
		return TYPES.contains(theDatatype);
	}

	/**
	 * Constants for the ICV types
	 */
	public static interface Consts {
		/**
		 * Ids run from 300 (Clear) to 307 (Convert). A new type needs a constant here, a case in
		 * valueOf, an entry in TYPES and LAST moved to it so VALUE_RANGE covers it.
		 */
		int BASE_ID = 300;
		int CLEAR = BASE_ID;
		int ADD = BASE_ID + 1;
		int REMOVE = BASE_ID + 2;
		int GET = BASE_ID + 3;
		int VALIDATE = BASE_ID + 4;
		int VIOLATIONS = BASE_ID + 5;
		int VIOLATIONS_RESULT = BASE_ID + 6;
		int CONVERT = BASE_ID + 7;
		int LAST = CONVERT;
	}

	/**
	 * The range of values for this enum type
	 */
	public static final Range<Integer> VALUE_RANGE = Range.closed(Consts.BASE_ID, Consts.LAST);

}
