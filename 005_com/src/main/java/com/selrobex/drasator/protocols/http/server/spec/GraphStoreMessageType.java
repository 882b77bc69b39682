/*
 * Maps the five GraphStore protocol operations to integer message codes 600 through 604, and back
 * again. Each enum constant stores its code from the nested Consts interface. valueOf reverses
 * that mapping with a switch. TYPES and VALUE_RANGE let callers test membership by constant or by
 * number.
 */
package com.selrobex.drasator.protocols.http.server.spec;

import com.selrobex.common.protocols.rpc.MessageType;
import com.google.common.collect.Range;

import java.util.EnumSet;

/**
 * <p>Types of the GraphStore protocol</p>
 *
 * 
 */
public enum GraphStoreMessageType implements MessageType {

    GetGraphStore(Consts.GET_GRAPH_STORE),
    ModifyGraphStore(Consts.MODIFY_GRAPH_STORE),
    AppendGraphStore(Consts.APPEND_GRAPH_STORE),
    DeleteGraphStore(Consts.DELETE_GRAPH_STORE),
    HeadGraphStore(Consts.HEAD_GRAPH_STORE);

    private final int mValue;

    public static final EnumSet<GraphStoreMessageType> TYPES = EnumSet.allOf(GraphStoreMessageType.class);

    /**
     * Closed range, so both ends are included: 600 to 604, which covers every code because they
     * run consecutively from BASE.
     */
    public static final Range<Integer> VALUE_RANGE = Range.closed(Consts.BASE,Consts.HEAD_GRAPH_STORE);

    private GraphStoreMessageType(final int theValue) {
        mValue = theValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int value() {
        return mValue;
    }

    /**
     * True only for this enum's constants; another protocol's type is false even when its value
     * lies inside VALUE_RANGE.
     */
    public static boolean contains(final MessageType theType) {
        return TYPES.contains(theType);
    }

    /**
     *
     * @param theValue - an integer representing this message
     * @return the message type
     */
    public static GraphStoreMessageType valueOf(final int theValue) {
        switch (theValue) {
            case Consts.GET_GRAPH_STORE:    return GetGraphStore;
            case Consts.MODIFY_GRAPH_STORE: return ModifyGraphStore;
            case Consts.APPEND_GRAPH_STORE: return AppendGraphStore;
            case Consts.DELETE_GRAPH_STORE: return DeleteGraphStore;
            case Consts.HEAD_GRAPH_STORE:   return HeadGraphStore;
            // A value outside the mapped codes, such as 605 or 599, throws rather than returning
            // null.
            default: 
            	throw new IllegalArgumentException("Unknown graph store message type: " + theValue);
        }
    }

	/**
	 * Constants for the GraphStore protocol
	 *
	 */
    public static interface Consts {
        /**
         * VALUE_RANGE ends at HEAD_GRAPH_STORE, so a new code above it must also move that bound,
         * and it needs its own enum constant and switch case.
         */
        static final int BASE = 600;

        static final int GET_GRAPH_STORE = BASE;

        static final int MODIFY_GRAPH_STORE = BASE + 1;

        static final int APPEND_GRAPH_STORE = BASE + 2;

        static final int DELETE_GRAPH_STORE = BASE + 3;

		static final int HEAD_GRAPH_STORE = BASE + 4;
    }
}
