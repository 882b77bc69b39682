/*
 * Maps the reasoning protocol's four message kinds to the integer codes 400 through 403 and back.
 * Each constant stores its code from the nested Consts interface, and value() returns it. The
 * static valueOf(int) turns a code back into a constant. contains tests whether a type is one of
 * these constants, and VALUE_RANGE gives the inclusive span of codes.
 */
package com.selrobex.drasator.protocols.reasoning;

import com.selrobex.common.protocols.rpc.Datatype;
import com.selrobex.common.protocols.rpc.MessageType;
import com.google.common.collect.Range;

import java.util.EnumSet;

/**
 * The message types of the reasoning protocol
 *
 *
 */
public enum ReasoningPacketTypes implements MessageType, Datatype {
  ExplainInference(Consts.EXPLAIN_INFERENCE),
  IsConsistent(Consts.IS_CONSISTENT),
  ExplainInconsistency(Consts.EXPLAIN_INCONSISTENCY),
  ExportSchema(Consts.EXPORT_SCHEMA);

  private final int mValue;

  private static final EnumSet<ReasoningPacketTypes> TYPES = EnumSet.allOf(ReasoningPacketTypes.class);
  /**
   * Closed at both ends, so the range holds both 400 and 403; it relies on BASE and EXPORT_SCHEMA
   * being the lowest and highest codes.
   */
  public static final Range<Integer> VALUE_RANGE = (Range.closed(Consts.BASE, Consts.EXPORT_SCHEMA));

  private ReasoningPacketTypes(final int theValue) {
    mValue = theValue;
  }

  /**
   * @see com.selrobex.common.protocols.rpc.MessageType#value()
   */
  public int value() {
    return mValue;
  }

  /**
   * Returns true only for constants of this enum, so message types from other protocols give
   * false.
   */
  public static boolean contains(final MessageType theMessageType) {
    return TYPES.contains(theMessageType);
  }

  public static boolean contains(final Datatype theType) {
    return TYPES.contains(theType);
  }

  /**
   * Reverses value(): valueOf(401) gives IsConsistent, while a code outside 400–403, such as 404,
   * throws IllegalArgumentException.
   */
  public static MessageType valueOf(final int theValue) {
    switch (theValue) {
      case Consts.EXPLAIN_INFERENCE:
        return ExplainInference;
      case Consts.IS_CONSISTENT:
        return IsConsistent;
      case Consts.EXPLAIN_INCONSISTENCY:
        return ExplainInconsistency;
      case Consts.EXPORT_SCHEMA:
        return ExportSchema;
      default:
        throw new IllegalArgumentException("Unknown message value type: " + theValue);
    }
  }

  public static interface Consts {

    public static final int BASE = 400;

    public static final int EXPLAIN_INFERENCE = 400;
    /**
     * Check for consistency
     */
    public static final int IS_CONSISTENT = 401;
    public static final int EXPLAIN_INCONSISTENCY = 402;
    public static final int EXPORT_SCHEMA = 403;
  }
}
