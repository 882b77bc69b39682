package com.selrobex.tx.api.logging;

import com.selrobex.tx.api.io.DataFormat;

import java.io.DataInput;
import java.io.DataOutput;

/**
 * <p>
 * Describes how transaction log records are to be read/written.
 * </p>
 */
public interface LogFormat<T extends LogRecord, I extends DataInput, O extends DataOutput> extends DataFormat<T, I, O> {
    /**
     * The header exposes a format and a version, which PrintLog reports for each file.
     */
    LogHeader getHeader();
}
