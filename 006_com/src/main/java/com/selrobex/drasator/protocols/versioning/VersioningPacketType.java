/*
 * Maps the versioning message codes 900 to 904 onto constants that act as both MessageType and
 * Datatype. value() and valueOf(int) convert in each direction, and the static helpers test
 * whether a type belongs to this set or a code falls in its range.
 */
package com.selrobex.drasator.protocols.versioning;

import com.selrobex.common.protocols.rpc.Datatype;
import com.selrobex.common.protocols.rpc.MessageType;
import com.google.common.collect.Range;

import java.util.EnumSet;

public enum VersioningPacketType implements MessageType, Datatype {
	CommitMsg(900),
	Query(901),
	Revert(902),
	CreateTag(903),
	DeleteTag(904);

    private final int mValue;

    VersioningPacketType(final int theValue) {
        mValue = theValue;
    }

    @Override
    public int value() {
        return mValue;
    }

    /**
     * Looks up by the Consts numbers, so each constructor argument must equal its Consts entry.
     * For example, 902 yields Revert, while 899 or 905 throws IllegalArgumentException with no
     * message.
     */
    public static VersioningPacketType valueOf(final int theType) {
        switch(theType) {
            case Consts.COMMIT_MSG:
            	return CommitMsg;
            case Consts.QUERY:
                return Query;
            case Consts.REVERT:
            	return Revert;
            case Consts.CREATE_TAG:
            	return CreateTag;
            case Consts.DELETE_TAG:
            	return DeleteTag;
            default:
                throw new IllegalArgumentException();
        }
    }

    public interface Consts {
        int BASE_ID = 900;
        int COMMIT_MSG = BASE_ID;
        int QUERY      = BASE_ID+1;
        int REVERT     = BASE_ID+2;
        int CREATE_TAG = BASE_ID+3;
        int DELETE_TAG = BASE_ID+4;
        int LAST = DELETE_TAG;
    }
    
    /**
     * Holds every constant, so both contains overloads return false for null and for any type that
     * is not one of these five.
     */
    private static final EnumSet<VersioningPacketType> TYPES = EnumSet.allOf(VersioningPacketType.class);
    
    public static boolean contains(MessageType theMessageType) {
        return TYPES.contains(theMessageType);
    }

    public static boolean contains(Datatype theDatatype) {
        return TYPES.contains(theDatatype);
    }
    
    public static final Range<Integer> VALUE_RANGE = Range.closed(Consts.BASE_ID, Consts.LAST);
}
