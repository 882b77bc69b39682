/*
 * Turns a stream's messages into statements lazily: hasNext takes messages until one yields
 * statements or the stream ends, and buffers them in a queue that next drains in order. Compressed
 * graphs are expanded with the most recent dictionary. Any other message type, or a compressed
 * graph before any dictionary, ends iteration with an IllegalStateException.
 */
package com.selrobex.barc.rdf;

import com.selrobex.barc.Converters;
import com.selrobex.barc.message.MessageStream;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.rdf.StatementIterator;
import com.google.protobuf.MessageLite;
import com.drasator.stark.Statement;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;

/**
 * The statements of a message streamed as packets ({@link BARC.Graph}s, or {@link BARC.CompressedGraph}s each after
 * the {@link BARC.Dictionary} of its ids), read as the packets arrive.
 */
public final class StreamStatementIterator implements StatementIterator {

	private final MessageStream mStream;

	private final Queue<Statement> mStatements = new ArrayDeque<>();

	private Map<Integer, String> mDictionary = null;

	private boolean mEnded = false;

	public StreamStatementIterator(final MessageStream theStream) {
		mStream = theStream;
	}

	@Override
	public boolean hasNext() {
		// Loops because a dictionary or an empty graph adds no statements, so one call may take
		// several messages.
		while (mStatements.isEmpty() && !mEnded) {
			final MessageLite aMessage;
			try {
				aMessage = mStream.take();
			}
			catch (IOException e) {
				// Marking the end before rethrowing keeps later hasNext calls from blocking on the
				// stream again; the IOException is wrapped since hasNext declares none.
				mEnded = true;
				throw new UncheckedIOException(e);
			}

			if (aMessage == null) {
				mEnded = true;
			}
			else if (aMessage instanceof BARC.Graph) {
				for (BARC.Statement aStatement : ((BARC.Graph) aMessage).getStatementsList()) {
					mStatements.add(Converters.Stark.fromStatement(aStatement));
				}
			}
			else if (aMessage instanceof BARC.Dictionary) {
				// Replaces any earlier dictionary; each compressed graph uses the latest one
				// received.
				mDictionary = Cores.toIntStringMap(((BARC.Dictionary) aMessage).getMappingsList());
			}
			else if (aMessage instanceof BARC.CompressedGraph) {
				if (mDictionary == null) {
					mEnded = true;
					throw new IllegalStateException("Compressed statements arrived before their dictionary");
				}
				for (BARC.CompressedStatement aStatement : ((BARC.CompressedGraph) aMessage).getStatementsList()) {
					mStatements.add(Converters.Stark.fromStatement(aStatement, mDictionary));
				}
			}
			else {
				mEnded = true;
				throw new IllegalStateException("Not a message of statements: " + aMessage.getClass().getSimpleName());
			}
		}
		return !mStatements.isEmpty();
	}

	@Override
	public Statement next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return mStatements.remove();
	}

	/**
	 * Stops reading: the statements not read yet are dropped.
	 */
	@Override
	public void close() {
		// Marked ended so hasNext returns false at once instead of calling take on the closed
		// stream.
		mEnded = true;
		mStatements.clear();
		mStream.close();
	}
}
