/*
 * Holds the fixed protocol values shared by the packet code.
 */
package com.selrobex.barc;

import com.google.protobuf.MessageLite;

/**
 * Constants used for the protocol.
 */
public interface ProtocolConstants {

    public static final int DEFAULT_PORT = 5820;
    public static final int VERSION = 7;

    public static final int VERSION_5 = 5;
    public static final int SIZE_FRAME_IN_BYTES = 3;
    /**
     * Three length bytes give 2^24 = 16777216 bytes.
     */
    public static final int MAX_FRAME_SIZE_IN_BYTES = (int) Math.pow(2, 8 * SIZE_FRAME_IN_BYTES);
    /**
     * PacketUtils encodes a null message as an empty payload.
     */
    public static final MessageLite NO_DATA = null;
}
