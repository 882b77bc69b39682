package com.selrobex.drasator.protocols.reasoning;

import com.selrobex.common.protocols.rpc.Datatype;
import com.selrobex.common.protocols.rpc.MessageType;
import com.google.common.collect.Range;

import java.util.EnumSet;

/**
 * The Message Types defined for the reasoning API.
 */
public enum ReasoningPacketTypes implements MessageType, Datatype {
	/**
	 * A message to request the explanation for an inference.
	 */
	ExplainInference(Consts.EXPLAIN_INFERENCE),
	/**
	 * A message to check if there are no inconsistencies in a database. 
	 */
	IsConsistent(Consts.IS_CONSISTENT),
	/**
	 * A message to request an explanation of an inconsistency.
	 */
	ExplainInconsistency(Consts.EXPLAIN_INCONSISTENCY);
	
	private final int mValue;
	
	/**
	 * Both contains overloads check against this set, so every new constant must be added here as
	 * well.
	 */
	private static final EnumSet<ReasoningPacketTypes> TYPES = EnumSet.of(ExplainInconsistency, ExplainInference, IsConsistent);
	
	public static boolean contains(MessageType theMessageType) {
		return TYPES.contains(theMessageType);
	}
	
	public static boolean contains(Datatype theType) {
		return TYPES.contains(theType);
	}
	
	/**
	 * Maps a wire value back to its message type. Any value other than 400, 401 or 402 throws
	 * IllegalArgumentException.
	 */
	public static MessageType valueOf(int theValue) {
		switch (theValue){
			case Consts.EXPLAIN_INFERENCE: {
				return ExplainInference;
			}
			case Consts.IS_CONSISTENT: {
				return IsConsistent;
			}
			case Consts.EXPLAIN_INCONSISTENCY: {
				return ExplainInconsistency;
			}
			default: {
				throw new IllegalArgumentException("Unknown message value type: " + theValue);
			}
		}
	}
	
	public int value() {
		return mValue;
	}
	
	private ReasoningPacketTypes(int theVal) {
		mValue = theVal;
	}
	
	/**
	 * The range of valid values for the protocol commands.  
	 */
	public static final Range<Integer> VALUE_RANGE = Range.closed(Consts.BASE, Consts.EXPLAIN_INCONSISTENCY); 
	
	/**
	 * Values count up from BASE, giving 400 to 402. A value added past EXPLAIN_INCONSISTENCY also
	 * needs a case in valueOf and a new upper bound in VALUE_RANGE.
	 */
	public static interface Consts {		
		int BASE = 400;
		
		int EXPLAIN_INFERENCE = BASE;
		
		int IS_CONSISTENT = BASE + 1;
		
		int EXPLAIN_INCONSISTENCY = BASE + 2;
	}
}
