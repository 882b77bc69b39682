/*
 * Joins DataInput's primitive reads with reading whole protobuf messages of type T.
 */
package com.selrobex.common.protobuf.io;

import com.google.protobuf.MessageLite;

import java.io.DataInput;

public interface ProtobufDataInput<T extends MessageLite> extends DataInput, ProtobufReader<T> {
}
