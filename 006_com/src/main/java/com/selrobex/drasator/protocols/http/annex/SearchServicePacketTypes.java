/*
 * Defines four search-service message kinds with codes 2200 to 2203, each usable as both
 * MessageType and Datatype. valueOf turns a code into its constant, and the contains overloads
 * test membership in a set built once from all constants. VALUE_RANGE and Consts give the same
 * codes as a closed bound and as constant ints for switch labels.
 */
package com.selrobex.drasator.protocols.http.annex;

import com.selrobex.common.protocols.rpc.Datatype;
import com.selrobex.common.protocols.rpc.MessageType;
import com.google.common.collect.Range;

import java.util.EnumSet;

public enum SearchServicePacketTypes implements MessageType, Datatype {


    Search(2200),
    PropertySearch(2201),
    ClassSearch(2202),
    IndividualSearch(2203);

    private static final EnumSet<SearchServicePacketTypes> TYPES =
                EnumSet.allOf(SearchServicePacketTypes.class);

    private final int mValue;

    private SearchServicePacketTypes(final int theValue) {
        mValue = theValue;
    }

    public int value() {
        return mValue;
    }

    /**
     * TYPES holds only this enum's constants, so a MessageType from another enum, such as a schema
     * type, returns false.
     */
    public static boolean contains(final MessageType theMessageType) {
        return TYPES.contains(theMessageType);
    }

    public static boolean contains(final Datatype theType) {
        return TYPES.contains(theType);
    }

    /**
     * Codes outside 2200 to 2203, for example 2204, throw; the result is typed MessageType, not
     * the enum.
     */
    public static MessageType valueOf(final int theValue) {
        switch (theValue) {
            case 2200:    return Search;
            case 2201:    return PropertySearch;
            case 2202:    return ClassSearch;
            case 2203:    return IndividualSearch;
            default:    throw new IllegalArgumentException(
                                "Unknown message value type: " + theValue);
        }
    }

    public static final Range<Integer> VALUE_RANGE = Range.closed(2200, 2203);

    /**
     * BASE and SEARCH both hold 2200, the first code of the range.
     */
    public static interface Consts {

        public static final int BASE = 2200;

        public static final int SEARCH = 2200;

        public static final int PROPERTY_SEARCH = 2201;

        public static final int CLASS_SEARCH = 2202;

        public static final int INDIVIDUAL_SEARCH = 2203;
    }
}
