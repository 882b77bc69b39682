/*
 * Gives each Graph Service packet kind a fixed integer code from 2000 to 2009, usable both as a
 * MessageType and as a Datatype. value() turns a constant into its code, valueOf(int) turns a code
 * back into a constant, and the contains methods and VALUE_RANGE let callers test whether a type
 * or code belongs to this service.
 */
package com.selrobex.drasator.protocols.http.annex;

import com.selrobex.common.protocols.rpc.Datatype;
import com.selrobex.common.protocols.rpc.MessageType;
import com.google.common.collect.Range;

import java.util.EnumSet;

/**
 * A collection of packet types used by the Graph Service.
 */
public enum GraphServicePacketTypes implements MessageType, Datatype {
    /**
     * Declaration order differs from code order: PatchResource is declared before DeleteResource
     * but has the highest code, 2009, so ordinal() cannot be used to work out a code.
     */
    GetGenericResource(GraphServicePacketTypes.Consts.GET_GENERIC_RESOURCE),
    DeleteGenericResource(GraphServicePacketTypes.Consts.DELETE_GENERIC_RESOURCE),
    GetCollection(GraphServicePacketTypes.Consts.GET_COLLECTION),
    GetCollectionByProperty(GraphServicePacketTypes.Consts.GET_COLLECTION_BY_PROPERTY),
    GetResource(GraphServicePacketTypes.Consts.GET_RESOURCE),
    CreateResource(GraphServicePacketTypes.Consts.CREATE_RESOURCE),
    UpdateResource(GraphServicePacketTypes.Consts.UPDATE_RESOURCE),
    PatchResource(GraphServicePacketTypes.Consts.PATCH_RESOURCE),
    DeleteResource(GraphServicePacketTypes.Consts.DELETE_RESOURCE),
    Namespaces(GraphServicePacketTypes.Consts.NAMESPACES);

    /**
     * Holds every constant once the enum is loaded; EnumSet membership checks the enum type, so a
     * MessageType or Datatype from another enum gives false.
     */
    private static final EnumSet<GraphServicePacketTypes> TYPES = EnumSet.allOf(GraphServicePacketTypes.class);
    private final int mValue;

    GraphServicePacketTypes(final int theValue) {
        mValue = theValue;
    }

    @Override
    public int value() {
        return mValue;
    }

    /**
     * Returns <code>true</code> if the message type is a Graph Service message.
     */
    public static boolean contains(final MessageType theMessageType) {
        return TYPES.contains(theMessageType);
    }

    /**
     * Returns <code>true</code> if the provided datatype is a Graph Service type
     */
    public static boolean contains(final Datatype theType) {
        return TYPES.contains(theType);
    }

    /**
     * Reverse of value(), e.g. 2004 gives GetResource; a code with no case, such as 2010, throws
     * IllegalArgumentException instead of returning null.
     */
    public static MessageType valueOf(final int theValue) {
        switch (theValue) {
            case GraphServicePacketTypes.Consts.GET_GENERIC_RESOURCE:
                return GetGenericResource;
            case GraphServicePacketTypes.Consts.DELETE_GENERIC_RESOURCE:
                return DeleteGenericResource;
            case GraphServicePacketTypes.Consts.GET_COLLECTION:
                return GetCollection;
            case GraphServicePacketTypes.Consts.GET_COLLECTION_BY_PROPERTY:
                return GetCollectionByProperty;
            case GraphServicePacketTypes.Consts.GET_RESOURCE:
                return GetResource;
            case GraphServicePacketTypes.Consts.CREATE_RESOURCE:
                return CreateResource;
            case GraphServicePacketTypes.Consts.UPDATE_RESOURCE:
                return UpdateResource;
            case GraphServicePacketTypes.Consts.DELETE_RESOURCE:
                return DeleteResource;
            case GraphServicePacketTypes.Consts.NAMESPACES:
                return Namespaces;
            case GraphServicePacketTypes.Consts.PATCH_RESOURCE:
                return PatchResource;
        }

        throw new IllegalArgumentException("Unknown message value type: " + theValue);
    }

    /**
     * A set of constants for the Graph Service packet types.
     */
    public interface Consts {
        /**
         * The base code for the Graph Service packet types
         */
        int BASE = 2000;
        /**
         * Codes are consecutive offsets from BASE, so 2000 through 2009 are each used once with no
         * gaps.
         */
        int GET_GENERIC_RESOURCE = BASE;
        int DELETE_GENERIC_RESOURCE = BASE + 1;
        int GET_COLLECTION = BASE + 2;
        int GET_COLLECTION_BY_PROPERTY = BASE + 3;
        int GET_RESOURCE = BASE + 4;
        int CREATE_RESOURCE = BASE + 5;
        int UPDATE_RESOURCE = BASE + 6;
        int DELETE_RESOURCE = BASE + 7;
        int NAMESPACES = BASE + 8;
        int PATCH_RESOURCE = BASE + 9;
    }

    /**
     * Closed range, so both 2000 and 2009 are inside and 2010 is not; its upper end relies on
     * PATCH_RESOURCE being the largest code.
     */
    public static final Range<Integer> VALUE_RANGE = Range.closed(GraphServicePacketTypes.Consts.BASE, GraphServicePacketTypes.Consts.PATCH_RESOURCE);
}
