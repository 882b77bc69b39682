/*
 * Serialises RDF statements in the Quad layout. Each statement is encoded as a LongStatement of
 * numeric ids and buffered as field 1 in the triple stream. At the end, every value/id pair in the
 * map is appended to the dictionary buffer. The dictionary is then written size-prefixed before
 * the triples, which is the order the reader expects.
 */
package com.selrobex.drasator.rio;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.barc.rdf.BARC;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import org.openrdf.model.Statement;
import org.openrdf.model.Value;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFWriter;

/**
 * <p>
 * An {@link org.openrdf.rio.RDFWriter} for the optimized Quad RDF mapping dictionary based format.
 * </p>
 *
 */
public final class ProtobufQuadRDFWriter extends AbstractProtobufRDFWriter implements RDFWriter {

	public ProtobufQuadRDFWriter(final OutputStream theWriter) {
		super(theWriter);
	}

	@Override
	public RDFFormat getRDFFormat() {
		return DrasatorProtobufRDFFormat.Quad;
	}

	@Override
	public void startRDF() throws RDFHandlerException {
		try {
			mDict.write(BARC.MappingDictionary.getDefaultInstance().toByteArray());
			mTriples.write(BARC.LongGraph.getDefaultInstance().toByteArray());
		}
		catch (IOException e) {
			throw new RDFHandlerException(e);
		}
	}

	@Override
	protected void _endRDF() throws IOException {
		// The dictionary is built only at the end, so it holds an entry for every value that any
		// statement used.
		Iterator<ObjectLongCursor<Value>> iter = map.iterator();
		while (iter.hasNext()) {
			ObjectLongCursor<Value> c = iter.next();
			appendToDictionary(c.value, c.key);
		}

		// Both coded streams are flushed first so that the byte sources include all buffered
		// output.
		mDictCoded.flush();
		mLGCoded.flush();

		writeBytesWithSize(mDict.asByteSource());
		writeBytesWithSize(mTriples.asByteSource());

		mWriter.flush();
	}

	private BARC.LongStatement.Builder mBuilder = BARC.LongStatement.newBuilder();
	public void handleStatement(final Statement theStatement) throws RDFHandlerException {

		long s = getID(theStatement.getSubject());
		long p = getID(theStatement.getPredicate());
		long o = getID(theStatement.getObject());
		// -1 stands for "no context", matching the reader's check.
		long c = theStatement.getContext() == null
		         ? -1
		         : getID(theStatement.getContext());

		mBuilder.setSubject(s)
		      .setPredicate(p)
		      .setObject(o);
		// The builder is reused across calls, so clearing is required; otherwise the previous
		// statement's context would carry over.
		if (c != -1) {
			mBuilder.setContext(c);
		}
		else {
			mBuilder.clearContext();
		}

		try {
			// Field number 1 is the tag the reader loops on.
			mLGCoded.writeMessage(1, mBuilder.build());
		}
		catch (IOException e) {
			throw new RDFHandlerException(e);
		}
	}
}
