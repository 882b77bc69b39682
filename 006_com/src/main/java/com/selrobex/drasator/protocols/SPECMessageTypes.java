/*
 * Lists the SPEC protocol message kinds, each tied to an integer code defined in Consts that runs
 * from 100 to 112. value() gives a constant's code, and valueOf(int) maps a code back to its
 * constant through a switch. contains tests whether a general MessageType or Datatype is one of
 * these constants. VALUES_RANGE spans the same closed code range.
 */
package com.selrobex.drasator.protocols;

import com.selrobex.common.protocols.rpc.Datatype;
import com.selrobex.common.protocols.rpc.MessageType;
import com.google.common.collect.Range;

import java.util.EnumSet;

/**
 * <p>Message types for the SPEC protocol.</p>
 */
public enum SPECMessageTypes implements MessageType, Datatype {

    // Type definitions
    ConnectionContext(Consts.CONNECTION_CONTEXT),
    QueryRequest(Consts.QUERY_REQUEST),

    // Tx messages
    BeginTx(Consts.BEGIN_TX),
    RollbackTx(Consts.ROLLBACK_TX),
    CommitTx(Consts.COMMIT_TX),
    Size(Consts.SIZE),
    AuthRequest(Consts.AUTH_REQUEST),
    Add(Consts.ADD),
    Remove(Consts.REMOVE),
    RemoveAll(Consts.REMOVE_ALL),
    RemoveContext(Consts.REMOVE_CONTEXT),
    ExplainQuery(Consts.EXPLAIN_QUERY),
    Export(Consts.EXPORT);

    /**
     * The integer code that value() reports.
     */
    private final int mValue;

    SPECMessageTypes(final int theValue) {
        mValue = theValue;
    }

    @Override
    public int value() {
        return mValue;
    }

    public static SPECMessageTypes valueOf(final int theType) {
        // Each of the 13 codes from 100 to 112 has exactly one case; for example, 105 gives Size,
        // while 99 or 113 throw IllegalArgumentException.
        switch (theType) {
            case Consts.CONNECTION_CONTEXT: {
                return ConnectionContext;
            }
            case Consts.BEGIN_TX: {
                return BeginTx;
            }
            case Consts.COMMIT_TX: {
                return CommitTx;
            }
            case Consts.ROLLBACK_TX: {
                return RollbackTx;
            }
            case Consts.QUERY_REQUEST: {
                return QueryRequest;
            }
            case Consts.SIZE: {
                return Size;
            }
            case Consts.AUTH_REQUEST: {
                return AuthRequest;
            }
            case Consts.ADD: {
                return Add;
            }
            case Consts.REMOVE: {
                return Remove;
            }
            case Consts.REMOVE_ALL: {
                return RemoveAll;
            }
            case Consts.REMOVE_CONTEXT: {
                return RemoveContext;
            }
            case Consts.EXPLAIN_QUERY: {
                return ExplainQuery;
            }
            case Consts.EXPORT: {
                return Export;
            }
            default: {
                throw new IllegalArgumentException(theType + " is an invalid SPEC message type.");
            }
        }
    }

    /**
     * EnumSet.contains returns false for any object that is not a constant of this enum, so
     * message types from other protocols are not counted as members.
     */
    private static final EnumSet<SPECMessageTypes> TYPES = EnumSet.allOf(SPECMessageTypes.class);

    /**
     * Returns <code>true</code> if theType is more generally part of this enum's instance types
     */
    public static boolean contains(final MessageType theType) {
        return TYPES.contains(theType);
    }

    /**
     * Returns <code>true</code> if theType is more generally part of this enum's instance types
     */
    public static boolean contains(final Datatype theType) {
        return TYPES.contains(theType);
    }

    /**
     * Both ends are included: 100 and 112 are in the range, 113 is not.
     */
    public static final Range<Integer> VALUES_RANGE = Range.closed(Consts.BASE, Consts.EXPORT);

    public interface Consts {
        /**
         * Every code is BASE plus a fixed offset, so changing BASE shifts all codes at once, along
         * with what value() reports and valueOf accepts.
         */
        int BASE = 100;

        int CONNECTION_CONTEXT = BASE;
        int QUERY_REQUEST = BASE + 1;
        int BEGIN_TX = BASE + 2;
        int ROLLBACK_TX = BASE + 3;
        int COMMIT_TX = BASE + 4;
        int SIZE = BASE + 5;
        int AUTH_REQUEST = BASE + 6;

        /**
         * The data-changing messages continue the same run of codes without gaps.
         */
        int ADD = BASE + 7;
        int REMOVE = BASE + 8;
        int REMOVE_ALL = BASE + 9;
        int REMOVE_CONTEXT = BASE + 10;
        int EXPLAIN_QUERY = BASE + 11;
        int EXPORT = BASE + 12;
    }
}
