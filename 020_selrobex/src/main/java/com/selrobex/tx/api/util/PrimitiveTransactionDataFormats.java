/*
 * Each constant pairs a reader and a writer for one primitive payload type (int, long, float or
 * string) with a one-byte format id. readFrom decodes a value with the reader and wraps it in
 * TransactionData tagged with this constant, while writeTo hands the stored payload to the writer.
 */
package com.selrobex.tx.api.util;

import com.selrobex.common.io.DataInputProcessor;
import com.selrobex.common.io.DataInputProcessors;
import com.selrobex.common.io.DataOutputFunnel;
import com.selrobex.common.io.DataOutputFunnels;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.TransactionDataFormat;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public enum PrimitiveTransactionDataFormats implements TransactionDataFormat<Object, PrimitiveTransactionDataFormats> {
    /**
     * The ids 1 to 4 are passed explicitly and do not depend on ordinal(), so reordering constants
     * keeps each id.
     */
    Int(DataInputProcessors.Primitives.INT, DataOutputFunnels.Primitives.INT, (byte) 1),
    Long(DataInputProcessors.Primitives.LONG, DataOutputFunnels.Primitives.LONG, (byte) 2),
    Float(DataInputProcessors.Primitives.FLOAT, DataOutputFunnels.Primitives.FLOAT, (byte) 3),
    String(DataInputProcessors.Primitives.STRING, DataOutputFunnels.Primitives.STRING, (byte) 4);

    private final DataOutputFunnel mOutputWriter;
    private final DataInputProcessor mInputProcessor;

    private final byte mFormatId;

    PrimitiveTransactionDataFormats(final DataInputProcessor theInputProcessor,
                                       final DataOutputFunnel theOutputWriter,
                                       byte theFormatId) {
        mInputProcessor = theInputProcessor;
        mOutputWriter = theOutputWriter;

        mFormatId = theFormatId;
    }

    @Override
    public byte getFormatId() {
        return mFormatId;
    }

    @Override
    public TransactionData readFrom(final DataInput theInput, int version) throws IOException {
        // The decoded value is wrapped together with this constant, so the resulting data records
        // which format produced it.
        return TransactionData.create(this, mInputProcessor.processInput(theInput));
    }

    @Override
    public void writeTo(final TransactionData theData, final DataOutput theOutput, int version) throws IOException {
        // Only the payload is written, with no format id. readFrom reads no id either, so a reader
        // must already have picked this constant.
        mOutputWriter.funnel(theData.getData(), theOutput);
    }
}
