package com.selrobex.common.io;

import java.io.Flushable;

/**
 * A {@link ByteWriter} whose bytes reach their destination when it is flushed.
 */
public interface FlushableByteWriter extends ByteWriter, Flushable {
}
