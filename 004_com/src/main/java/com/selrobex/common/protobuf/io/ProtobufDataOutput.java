/*
 * Joins DataOutput's primitive writes with writing whole protobuf messages.
 */
package com.selrobex.common.protobuf.io;

import java.io.DataOutput;

public interface ProtobufDataOutput extends DataOutput, ProtobufWriter {
}
