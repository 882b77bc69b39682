package com.selrobex.drasator.protocols.reasoning;

import com.selrobex.common.protocols.rpc.Datatype;
import com.selrobex.common.protocols.rpc.MessageType;
import com.google.common.collect.Range;

import java.util.EnumSet;

/**
 * <p>Contains the constants of the various message types between client and server.</p>
 *
 */
public enum ReasoningPacketTypes
	implements MessageType, Datatype {

	/**
	 * Get the explanation for an inference.
	 * @see  com.selrobex.drasator.protocols.EncodingUtils#EXPLANATION_DECODER
	 * @see  com.selrobex.drasator.protocols.EncodingUtils#EXPLANATION_ENCODER
	 */
	ExplainInference(Consts.EXPLAIN_INFERENCE),

	/**
	 * Check if the knowledge base is consistent
	 */
	IsConsistent(Consts.IS_CONSISTENT),

	/**
	 * Get an explanation for the inconsistency
	 */
	ExplainInconsistency(Consts.EXPLAIN_INCONSISTENCY)

	;

	private final int mValue;

	private ReasoningPacketTypes(final int theValue) {
		mValue = theValue;
	}

	@Override
	public int value() {
		return mValue;
	}

	/**
	 * Holds all three constants, so contains() is true for every ReasoningPacketTypes value and
	 * false for types from other enums.
	 */
	private static final EnumSet<ReasoningPacketTypes> TYPES = EnumSet.of(ExplainInconsistency, ExplainInference, IsConsistent);

	/**
	 * Returns true if the specified type is in this set of message types.
	 *
	 * @param theMessageType The message type to check
	 * @return True if the type is in this set, false otherwise
	 */
	public static boolean contains(final MessageType theMessageType) {
		return TYPES.contains(theMessageType);
	}

	/**
	 * Returns true if a datatype with the specified value for a type is in this set.
	 *
	 * @param theType The type value
	 * @return True if the datatype is in this set, false otherwise
	 */
	public static boolean contains(final Datatype theType) {
		return TYPES.contains(theType);
	}

	/**
	 * Constants for the various messages
	 */
	public static interface Consts {
		/**
		 * Ids are 400 (ExplainInference), 401 (IsConsistent) and 402 (ExplainInconsistency).
		 */
		int BASE = 400;

		int EXPLAIN_INFERENCE = BASE;
		int IS_CONSISTENT = BASE + 1;
		int EXPLAIN_INCONSISTENCY = BASE + 2;
	}

	/**
	 * The range of values for this enum type
	 */
	public static final Range<Integer> VALUE_RANGE = Range.closed(Consts.BASE, Consts.EXPLAIN_INCONSISTENCY);

	/**
	 * Returns the message type associated with the integer value.
	 *
	 * @param theValue The integer value
	 * @return The message type
	 */
	public static MessageType valueOf(final int theValue) {
		// Returns the MessageType interface rather than this enum. For example, 401 gives
		// IsConsistent, and any value outside 400..402 throws IllegalArgumentException naming the
		// value.
		switch (theValue) {
			case Consts.EXPLAIN_INFERENCE:
				return ExplainInference;
			case Consts.IS_CONSISTENT:
				return IsConsistent;
			case Consts.EXPLAIN_INCONSISTENCY:
				return ExplainInconsistency;
			default:
				throw new IllegalArgumentException("Unknown message value type: " + theValue);
		}
	}
}
