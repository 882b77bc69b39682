package com.selrobex.barc.rdf;

import com.selrobex.barc.BarcException;
import com.selrobex.barc.Converters;
import com.selrobex.barc.message.MessageStream;
import com.selrobex.barc.message.StreamIteration;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.rdf.StatementIteration;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.protobuf.MessageLite;

import java.util.Map;
import java.util.Queue;

import org.openrdf.model.Statement;

/**
 * <p>Lazy evaluation of a stream of statements.</p>
 *
 */
public final class StreamingStatementIteration extends StreamIteration<Statement, BarcException> implements StatementIteration<BarcException> {
	/** any "cached" statements, take first if not empty */
	private final Queue<Statement> mCachedStatements = Lists.newLinkedList();

	/**
	 * Messages are taken from the stream one at a time, only when the buffered statements have run
	 * out.
	 */
	public StreamingStatementIteration(MessageStream theStream) {
		super(theStream);
	}

	/** {@inheritDoc} */
	@Override
    public void close() throws BarcException {
		super.close();

		// Clearing the buffer means no buffered statements are returned after close.
		mCachedStatements.clear();
	}

	@Override
	protected Statement computeNext() throws BarcException {
		// Statements from one message are all returned before another message is taken.
		if (!mCachedStatements.isEmpty()) {
			return mCachedStatements.remove();
		}

		if (mStream.isFinished()) {
			return endOfData();
		}

	 	MessageLite aMsg = null;

		try {
			// If a message yields no statements, further messages are taken until one does or the
			// stream ends.
			while (mCachedStatements.isEmpty()) {
				if (mStream.isFinished()) {
					return endOfData();
				}

				aMsg = mStream.take();
		
				if (aMsg == null) {
					return endOfData();
				}

				queueStatements(aMsg);
			}

			return mCachedStatements.remove();
		}
		catch (Exception e) {
			// A BarcException is rethrown as it is, and any other exception is wrapped in one.
			Throwables.propagateIfInstanceOf(e, BarcException.class);

			throw new BarcException(e);
		}
    }

	/**
	 * Buffer the statements from {@link BARC.Graph} or dictionary mapped
	 * statements from {@link BARC.CompressedGraph}
	 *
	 * @param theMsg the message to read statements from
	 * @throws Exception if the next message cannot be read from the stream
	 */
	private void queueStatements(MessageLite theMsg) throws Exception {
		if (theMsg instanceof BARC.Graph) {
			Iterables.addAll(mCachedStatements,
							 Iterables.transform(((BARC.Graph)theMsg).getStatementsList(),
					                             Converters.ToSesame.toStatementFunction()));
		}
		else if (theMsg instanceof BARC.Dictionary) {
			// A Dictionary only applies to the message right after it, whose statements use its
			// integer ids.
			BARC.Dictionary aDictResponse = (BARC.Dictionary) theMsg;
			Map<Integer, String> aLookup = Cores.toIntStringMap(aDictResponse.getMappingsList());

			MessageLite aMsg = mStream.take();

			// If the stream ends right after a Dictionary, nothing is buffered.
			if (aMsg == null) {
				return;
			}

			// Any message other than a CompressedGraph after a Dictionary is dropped, and so is
			// the dictionary.
			if (aMsg instanceof BARC.CompressedGraph) {
				Iterables.addAll(mCachedStatements,
				                 Iterables.transform(((BARC.CompressedGraph)aMsg).getStatementsList(),
					                                 Converters.ToSesame.toStatementFunction(aLookup)));
			}
		}
	}
}
