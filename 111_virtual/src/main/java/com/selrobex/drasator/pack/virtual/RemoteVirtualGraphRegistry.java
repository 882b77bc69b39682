/*
 * Holds the connection for one cluster node under a caller-given id and applies virtual graph
 * changes to it. `add` turns the properties text into a `Properties` object and the Turtle mapping
 * text into an immutable list of statements. Only after both have been read does it pass them to
 * the connection, either as an update or as a new graph. `remove` and `close` pass straight
 * through to the connection.
 */
package com.selrobex.drasator.pack.virtual;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.pack.replication.RemoteEndpoint;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphAdminConnection;
import com.google.common.collect.ImmutableList;

import java.io.Closeable;
import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import org.openrdf.model.Statement;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.Rio;
import org.openrdf.rio.helpers.AbstractRDFHandler;

public final class RemoteVirtualGraphRegistry implements Closeable, RemoteEndpoint {

	private final VirtualGraphAdminConnection mConnection;

	private final String mId;

	public RemoteVirtualGraphRegistry(String theId, VirtualGraphAdminConnection theConnection) {
		this.mId = theId;
		this.mConnection = theConnection;
	}

	@Override
    public String getId() {
		return mId;
	}

	public boolean remove(String theName) {
		return mConnection.removeGraph(theName);
	}

	public void add(String theName, String theProps, String theMappings, boolean theOverwrite) throws DrasatorException {

		final Properties aProps = new Properties();

		// The parser hands each statement it reads to the `ListHandler` below, which appends it to
		// `aBuilder`, so after `parse` returns the builder holds every mapping statement.
		RDFParser aRDFParser = Rio.createParser(RDFFormat.TURTLE);
		final ImmutableList.Builder<Statement> aBuilder = ImmutableList.builder();
		aRDFParser.setRDFHandler(new ListHandler(aBuilder));

		try {
			// An IOException while reading either text becomes a DrasatorException before any graph
			// call is made.
			aProps.load(new StringReader(theProps));
			// "urn:" is the base IRI that the parser resolves relative IRIs in the mapping text
			// against.
			aRDFParser.parse(new StringReader(theMappings), "urn:");
		}
		catch (IOException e) {
			throw new DrasatorException(e);
		}

		final ImmutableList aList = aBuilder.build();

		// Both branches get the same properties and statement list; `theOverwrite` only chooses
		// `updateGraph` over `addGraph`.
		if (theOverwrite) {
			mConnection.updateGraph(theName, aProps, aList);
		}
		else {
			mConnection.addGraph(theName, aProps, aList);
		}
	}

	@Override
	public void close() throws IOException {
		mConnection.close();
	}

	/**
	 * Appends each statement in the order the parser reports it; other handler events fall back to
	 * the `AbstractRDFHandler` defaults.
	 */
	private static class ListHandler extends AbstractRDFHandler {

		private final ImmutableList.Builder<Statement> mStatements;

		private ListHandler(ImmutableList.Builder<Statement> theStatements) {
			mStatements = theStatements;
		}

		@Override
		public void handleStatement(Statement st) throws RDFHandlerException {
			mStatements.add(st);
		}
	}
}
