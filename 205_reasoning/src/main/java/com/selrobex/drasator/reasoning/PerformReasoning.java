/*
 * Transaction data format marking that reasoning was requested, with the ReasoningType as its
 * payload. writeTo turns the type into bytes and writes them as a length-prefixed block. readFrom
 * reads the int length, fills exactly that many bytes and turns them back into a value. The single
 * enum constant serves as the format instance.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.common.io.ByteStreams2;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.TransactionDataFormat;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * <p>Tx data format to indicate performReasoning was called on the connection</p>
 * 
 * 
 */
public enum PerformReasoning implements TransactionDataFormat<ReasoningType, PerformReasoning> {

	Instance;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TransactionData<ReasoningType, PerformReasoning> readFrom(final DataInput theInput) throws IOException {
		byte[] aData = new byte[theInput.readInt()];

		theInput.readFully(aData);

		try {
			return TransactionData.create(Instance, ByteStreams2.fromByteArray(aData));
		}
		catch (final ClassNotFoundException e) {
			// A ClassNotFoundException raised while turning the bytes back into an object is
			// reported as malformed data.
			throw new IOException("Malformed transaction data", e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeTo(final TransactionData<ReasoningType, PerformReasoning> theData, final DataOutput theOutput) throws IOException {
		byte[] aData = ByteStreams2.toByteArray(theData.getData());
		theOutput.writeInt(aData.length);
		theOutput.write(aData);
	}
}
