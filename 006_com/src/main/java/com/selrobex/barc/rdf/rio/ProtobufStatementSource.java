/*
 * Presents a byte string of consecutive raw `BARC.Graph` messages as a statement source. Graphs
 * are read lazily, one at a time. Each graph's statements are flattened into a single sequence and
 * converted to Sesame statements as they are consumed. No context is reported.
 */
package com.selrobex.barc.rdf.rio;

import com.selrobex.barc.Converters;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.protobuf.io.InputStreamRawProtobufReader;
import com.selrobex.common.protobuf.io.ProtobufReader;
import com.selrobex.common.rdf.StatementIteration;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.AbstractStatementIteration;
import com.google.common.collect.Iterators;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.util.Iterator;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;

public final class ProtobufStatementSource implements StatementSource {
	private final ByteString mBytes;

	public ProtobufStatementSource(ByteString theBytes) {
		// The bytes are only read inside `iteration()`, which opens a new input over them on each
		// call, so several iterations can be made over the same bytes.
		mBytes = theBytes;
	}

	@Override
	public Resource getContext() {
		return null;
	}

	@Override
	public StatementIteration<Exception> iteration() throws IOException {
		return new AbstractStatementIteration<Exception>() {

			// A raw reader is used because the graphs carry no size prefix. A `null` result from
			// `read()` is treated as the end of the data.
			private ProtobufReader<BARC.Graph> mReader = new InputStreamRawProtobufReader<>(mBytes.newInput(), BARC.Graph.getDefaultInstance());

			// Becomes false once the reader reports the end of the data. After that no further
			// reads are attempted.
			private boolean mMoreGraphs = true;

			private Iterator<BARC.Statement> mStmts = Iterators.emptyIterator();

			@Override
			public void close() throws IOException {

			}

			@Override
			public boolean hasNext() throws IOException {
				// This loop skips graphs that have no statements. For example, graphs with 0, 0
				// and 3 statements trigger three reads before `hasNext` returns true.
				while (!mStmts.hasNext() && mMoreGraphs) {
					moveToNextGraph();
				}
				return mStmts.hasNext();
			}

			@Override
			public Statement next() throws IOException {
				// This repeats the advance logic so that `next` works without a preceding
				// `hasNext`. If the data is exhausted, `mStmts` is empty and `next()` throws
				// `NoSuchElementException`.
				while (!mStmts.hasNext() && mMoreGraphs) {
					moveToNextGraph();
				}

				BARC.Statement aStmt = mStmts.next();

				return Converters.ToSesame.toStatement(aStmt);
			}

			private void moveToNextGraph() throws InvalidProtocolBufferException, IOException {
				if (!mMoreGraphs) {
					return;
				}

				BARC.Graph aGraph = mReader.read();

				// At the end of the data, the statement iterator is reset to empty so that both
				// loops above stop.
				if (aGraph == null) {
					mMoreGraphs = false;
					mStmts = Iterators.emptyIterator();
				}
				else {
					mStmts = aGraph.getStatementsList().iterator();
				}
			}
		};
	}

	@Override
	public void close() throws IOException {

	}
}
