/*
 * Each constant pairs a DataInputProcessor and a DataOutputFunnel for one kind of value. readFrom
 * decodes one value from a DataInput and wraps it in TransactionData tagged with the constant that
 * decoded it. writeTo sends the wrapped value through that constant's funnel.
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
 * Transaction data formats for primitive and serializable values.
 */
public enum PrimitiveTransactionDataFormats implements TransactionDataFormat<Object, PrimitiveTransactionDataFormats> {
	/** Serializable data format */
	Serializable(DataInputProcessors.serializable(), DataOutputFunnels.serializable()),
	/** Int format */
	Int(DataInputProcessors.Primitives.Int, DataOutputFunnels.Primitives.Int),
	/** Long format */
	Long(DataInputProcessors.Primitives.Long, DataOutputFunnels.Primitives.Long),
	/** Float format */
	Float(DataInputProcessors.Primitives.Float, DataOutputFunnels.Primitives.Float),
	/** String data format */
	String(DataInputProcessors.Primitives.String, DataOutputFunnels.Primitives.String);

	/**
	 * Both fields are fixed per constant at construction and shared by every call to that
	 * constant.
	 */
	private final DataOutputFunnel mOutputWriter;
	private final DataInputProcessor mInputProcessor;

	/**
	 * The constructor takes the input processor first and the output funnel second, matching the
	 * argument order in the constant declarations above.
	 */
	private PrimitiveTransactionDataFormats(final DataInputProcessor theInputProcessor, final DataOutputFunnel theOutputWriter) {
		mInputProcessor = theInputProcessor;
		mOutputWriter = theOutputWriter;
	}

	@Override
	public TransactionData readFrom(final DataInput theInput) throws IOException {
		// Passing this as the format lets the resulting TransactionData carry the constant that
		// produced it.
		return TransactionData.create(this, mInputProcessor.processInput(theInput));
	}

	@Override
	public void writeTo(final TransactionData theData, final DataOutput theOutput) throws IOException  {
		// The funnel used is this constant's, not the format stored inside theData.
		mOutputWriter.funnel(theData.getData(), theOutput);
	}
}
