/*
 * Turns the solutions of a TupleQueryResult into packets. The variable names are copied once, in
 * the constructor, and fix the order in which every solution's values are written. The first
 * next() call returns the header packet built by PacketUtils.streamPacket with the factory's id;
 * later calls fill batches of LiteBindingSet rows as field 1 up to the RDFDataStream byte
 * threshold, length-prefix them with RDFDataStream.delimited, and mark the packet as the end once
 * no solutions remain. mEnded, shared by next() and close(), makes the result close at most once.
 */
package com.selrobex.barc.data;

import com.selrobex.barc.Converters;
import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.io.DefaultBigPacketFactory;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.protocols.rpc.RDFTypes;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;
import java.util.List;
import java.util.NoSuchElementException;

import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;

/**
 * The solutions of a select query sent as packets: first the {@code BARC.SelectResult} naming the variables, then
 * size-delimited {@code BARC.Tuples} of about {@link RDFDataStream#BATCH_SIZE_IN_BYTES} of solutions, each solution
 * giving the values of the variables in that order; the last packet ends the sequence and closes the result.
 */
public final class TupleQueryResultDataStream implements DataStream {

	private final TupleQueryResult mResult;

	private final List<String> mVariables;

	private final DefaultBigPacketFactory mFactory;

	private boolean mHeaderSent = false;

	private boolean mEnded = false;

	private TupleQueryResultDataStream(final TupleQueryResult theResult, final DefaultBigPacketFactory theFactory) throws QueryEvaluationException {
		mResult = theResult;
		// getBindingNames() may throw QueryEvaluationException, which the constructor and create()
		// pass on.
		mVariables = ImmutableList.copyOf(theResult.getBindingNames());
		mFactory = theFactory;
	}

	public static TupleQueryResultDataStream create(final TupleQueryResult theResult, final DefaultBigPacketFactory theFactory) throws QueryEvaluationException {
		return new TupleQueryResultDataStream(theResult, theFactory);
	}

	@Override
	public boolean hasNext() {
		return !mEnded;
	}

	@Override
	public Protocol.BigPacket next() throws IOException {
		if (mEnded) {
			throw new NoSuchElementException();
		}

		// The header comes first even when there are no solutions; such a result then gives a
		// second packet whose payload is the single 0 byte of an empty batch, ending the sequence.
		if (!mHeaderSent) {
			mHeaderSent = true;
			return PacketUtils.streamPacket(mFactory.getId(), RDFTypes.SelectResult.value(), RDFTypes.SelectResult.value(), null,
			                                BARC.SelectResult.newBuilder().addAllVariables(mVariables).build());
		}

		try {
			final ByteString.Output aBatch = ByteString.newOutput();
			final CodedOutputStream aCoded = CodedOutputStream.newInstance(aBatch);

			while (aCoded.getTotalBytesWritten() < RDFDataStream.BATCH_SIZE_IN_BYTES && mResult.hasNext()) {
				final BindingSet aSolution = mResult.next();
				final BARC.LiteBindingSet.Builder aRow = BARC.LiteBindingSet.newBuilder();
				for (String aVariable : mVariables) {
					// Values go in mVariables order, so a reader pairs them with the header's
					// variables by position.
					aRow.addBindings(Converters.ToSNARL.toValue(aSolution.getValue(aVariable)));
				}
				aCoded.writeMessage(1, aRow.build());
			}
			aCoded.flush();

			// As in RDFDataStream, a batch that fills up just as the solutions run out ends the
			// sequence itself.
			final boolean aEnd = !mResult.hasNext();
			if (aEnd) {
				close();
			}

			return mFactory.create(RDFDataStream.delimited(aBatch.toByteString()), aEnd);
		}
		catch (QueryEvaluationException e) {
			close();
			throw new IOException(e);
		}
	}

	@Override
	public void close() throws IOException {
		// Guards against closing the result twice when close() follows the last packet.
		if (!mEnded) {
			mEnded = true;
			try {
				mResult.close();
			}
			catch (QueryEvaluationException e) {
				throw new IOException(e);
			}
		}
	}
}
