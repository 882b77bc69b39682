/*
 * Supplies protobuf messages of one fixed type T, one message for each read call.
 */
package com.selrobex.common.protobuf.io;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.io.IOException;

public interface ProtobufReader<T extends MessageLite> {
	T read() throws InvalidProtocolBufferException, IOException;
}
