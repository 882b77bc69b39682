/*
 * Enumerates transaction data formats for Java-serializable values, ints, longs, floats and
 * strings. Each is built from a matching DataInputProcessor and DataOutputFunnel pair. readFrom
 * decodes a value with the constant's processor and wraps it in TransactionData tagged with that
 * constant. writeTo sends a TransactionData's payload through the constant's funnel.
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

/**
 * <p>Defines the basic {@link TransactionDataFormat} for the basic java types.</p>
 */
public enum PrimitiveTransactionDataFormats implements TransactionDataFormat<Object, PrimitiveTransactionDataFormats> {

    /**
     * Java serializable format
     */
    Serializable(DataInputProcessors.serializable(), DataOutputFunnels.serializable()),

    /**
     * Int primitive
     */
    Int(DataInputProcessors.Primitives.INT, DataOutputFunnels.Primitives.INT),

    /**
     * Long primitive
     */
    Long(DataInputProcessors.Primitives.LONG, DataOutputFunnels.Primitives.LONG),

    /**
     * Float primitive
     */
    Float(DataInputProcessors.Primitives.FLOAT, DataOutputFunnels.Primitives.FLOAT),

    /**
     * String
     */
    String(DataInputProcessors.Primitives.STRING, DataOutputFunnels.Primitives.STRING);

    private final DataOutputFunnel mOutputWriter;
    private final DataInputProcessor mInputProcessor;

    /**
     * Takes the input processor first and the output funnel second, the reverse of the field
     * declaration order.
     */
    PrimitiveTransactionDataFormats(DataInputProcessor theInputProcessor, DataOutputFunnel theOutputWriter) {
        mInputProcessor = theInputProcessor;
        mOutputWriter = theOutputWriter;
    }

    @Override
    public TransactionData readFrom(DataInput theInput) throws IOException {
        return TransactionData.create(this, mInputProcessor.processInput(theInput));
    }

    @Override
    public void writeTo(TransactionData theData, DataOutput theOutput) throws IOException {
        // The payload is passed to this constant's funnel as is, so data written with one constant
        // must be read back with the same constant.
        mOutputWriter.funnel(theData.getData(), theOutput);
    }
}
