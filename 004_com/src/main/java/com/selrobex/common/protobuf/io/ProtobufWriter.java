/*
 * Accepts protobuf messages of any type, one message for each write call.
 */
package com.selrobex.common.protobuf.io;

import com.google.protobuf.MessageLite;

import java.io.IOException;

public interface ProtobufWriter {
	void write(final MessageLite theValue) throws IOException;
}
