/*
 * Maps each admin payload kind to a fixed integer code and back. Each constant stores its code,
 * value() returns it, and the static valueOf(int) switch reverses that mapping, throwing for any
 * other number. The codes run from BASE + 1 to BASE + 14, that is 242 to 255, with no gaps, so
 * VALUE_RANGE covers exactly the codes valueOf accepts. contains lets a caller holding a plain
 * Datatype test whether it is one of these constants.
 */
package com.selrobex.drasator.protocols.admin;

import com.selrobex.common.protocols.rpc.Datatype;
import com.google.common.collect.Range;

import java.util.EnumSet;

public enum AdminDatatype implements Datatype {

    /**
     * String name
     */
    Name(Consts.NAME),

    NamePair(Consts.NAME_PAIR),

    CreateInfo(Consts.CREATE_INFO),

    /**
     * String, long
     */
    NameAndLong(Consts.NAME_AND_LONG),

    /**
     * String, list[String]
     */
    NameAndStrings(Consts.NAME_AND_STRINGS),

    /**
     * list of QueryInfo
     */
    QueryInfoList(Consts.QUERY_INFO_LIST),

    QueryInfo(Consts.QUERY_INFO),

    CreateUser(Consts.CREATE_USER),

    NameAndFlag(Consts.NAME_AND_FLAG),

    Permission(Consts.PERMISSION),

    AuthToken(Consts.AUTH_TOKEN),

    Metadata(Consts.METADATA),

    Restore(Consts.RESTORE),

    ListOfStrings(Consts.LIST_OF_STRINGS);

    /**
     * Declaration order above differs from code order: QueryInfoList is declared before QueryInfo
     * but gets the higher code. So ordinal() does not follow these numbers; only value() does.
     */
    public interface Consts {
        int BASE           = 241;

        int NAME = BASE + 1;
        int NAME_PAIR = BASE + 2;
        int CREATE_INFO = BASE + 3;
        int NAME_AND_LONG = BASE + 4;
        int NAME_AND_STRINGS = BASE + 5;
        int QUERY_INFO = BASE + 6;
        int QUERY_INFO_LIST = BASE + 7;
        int CREATE_USER = BASE + 8;
        int NAME_AND_FLAG = BASE + 9;
        int PERMISSION = BASE + 10;
        int AUTH_TOKEN = BASE + 11;
        int METADATA = BASE + 12;
        int RESTORE = BASE + 13;
        int LIST_OF_STRINGS = BASE + 14;
    }

    private final int mValue;

    AdminDatatype(final int theValue) {
        mValue = theValue;
    }

    @Override
    public int value() {
        return mValue;
    }

    /**
     * Built once from every constant; a Datatype of any other class is never a member, so contains
     * returns false for it.
     */
    private static final EnumSet<AdminDatatype> TYPES = EnumSet.allOf(AdminDatatype.class);

    public static boolean contains(final Datatype theType) {
        return TYPES.contains(theType);
    }

    /**
     * Example: 247 is BASE + 6, so it returns QueryInfo; 241 (BASE itself) or 256 fall to the
     * default and throw IllegalArgumentException.
     */
    public static Datatype valueOf(final int theValue) {
        switch (theValue) {
            case Consts.NAME:
                return Name;
            case Consts.NAME_PAIR:
                return NamePair;
            case Consts.CREATE_INFO:
                return CreateInfo;
            case Consts.NAME_AND_LONG:
                return NameAndLong;
            case Consts.NAME_AND_STRINGS:
                return NameAndStrings;
            case Consts.QUERY_INFO:
                return QueryInfo;
            case Consts.QUERY_INFO_LIST:
                return QueryInfoList;
            case Consts.CREATE_USER:
                return CreateUser;
            case Consts.NAME_AND_FLAG:
                return NameAndFlag;
            case Consts.PERMISSION:
                return Permission;
            case Consts.AUTH_TOKEN:
                return AuthToken;
            case Consts.METADATA:
                return Metadata;
            case Consts.RESTORE:
                return Restore;
            case Consts.LIST_OF_STRINGS:
                return ListOfStrings;

            default:
                throw new IllegalArgumentException("Unknown admin datatype: " + theValue);
        }
    }

    public static final Range<Integer> VALUE_RANGE = Range.closed(Consts.BASE + 1, Consts.BASE + 14);

}
