/*
 * Builds and runs an export of a connection's data: fluent setters record the named graphs, RDF
 * format and an optional config file, and to() or toServer() carry out the export. to() streams
 * through the connection's client into a caller's OutputStream, wrapping it in a compressor when
 * the format is a compressed one. toServer() asks the server to write the export and returns its
 * string result. Both first check that the chosen format can hold the requested graphs.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.common.rdf.rio.RDFCompressedFormat;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Exporter;
import com.selrobex.drasator.protocols.client.SPECClientUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.openrdf.model.URI;
import org.openrdf.rio.RDFFormat;

/**
 * An {@link com.selrobex.drasator.api.Exporter} implementation
 */
public final class SPECExporter implements Exporter {

	/**
	 * Set of contexts to include in the export
	 */
	private final Set<URI> mContexts = Sets.newHashSet(Contexts.ALL);

	/**
	 * The format to export in
	 */
	private RDFFormat mFormat = RDFFormat.TRIG;

	/**
	 * The connection
	 */
	private final SPECConnection mConnection;
    /**
     *
     * Optional configuration file for obfuscating the exported data.
     *
     */
    private File mObfuscationConfig = null;

	/**
	 * Create a new Exporter which exports the data of the given connection
	 *
	 * @param theConnection
	 *            the SNARL connection object
	 */
	protected SPECExporter(final SPECConnection theConnection) {
		mConnection = theConnection;
	}

	/**
	 * Return the connection
	 *
	 * @return
	 *
	 */
	private SPECConnection getConnection() {
		return mConnection;
	}

	/**
	 * Perform the actual export (locally)
	 *
	 * @param theOutput
	 */
	protected void export(final Set<URI> theContexts, final RDFFormat theFormat, final OutputStream theOutput, final File theObfConfig) throws DrasatorException {

		try {
			// The connection's namespaces() is passed along, which may open an admin connection.
			getConnection().getClient().export(getConnection().getContext(), theContexts, theFormat, getConnection().namespaces(), theOutput, theObfConfig);
		}
		catch (ClientException e) {
			throw SPECClientUtil.toDrasatorException(e);
		}
	}

	/**
	 * Perform the actual export (to the server)
	 *
     * @param theContexts
     * @param theFormat
     * @param theObfConfig
	 */
	protected String serverExport(final Set<URI> theContexts, final RDFFormat theFormat, final File theObfConfig) throws DrasatorException {

        try {
            return getConnection().getClient().serverExport(getConnection().getContext(), theContexts, theFormat, theObfConfig);
        }
        catch (ClientException e) {
            throw SPECClientUtil.toDrasatorException(e);
        }
    }

	@Override
	public Exporter obfuscated(final File theObfuscationConfig) {
		Preconditions.checkNotNull(theObfuscationConfig);
		mObfuscationConfig = theObfuscationConfig;
		return this;
	}

	@Override
	public final Exporter context(final Collection<URI> theNamedGraphs) {
		Preconditions.checkNotNull(theNamedGraphs);
		
		mContexts.clear();
		// An empty collection means export everything: the set becomes Contexts.ALL again rather
		// than staying empty.
		if (theNamedGraphs.isEmpty()) {
			mContexts.add(Contexts.ALL);
		}
		else {
			mContexts.addAll(theNamedGraphs);	
		}
		
		return this;
	}

	@Override
	public final Exporter context(final URI theNamedGraph, final URI... theNamedGraphs) {
		Preconditions.checkNotNull(theNamedGraph);
		Preconditions.checkNotNull(theNamedGraphs);
		
		mContexts.clear();
		mContexts.add(theNamedGraph);
		Collections.addAll(mContexts, theNamedGraphs);
		
		return this;
	}
	
	@Override
	public Exporter format(final RDFFormat theFormat) {
		Preconditions.checkNotNull(theFormat);
		mFormat = theFormat;
		return this;
	}

	@Override
	public String toServer() throws DrasatorException {
		assertFormatOk();
		return serverExport(mContexts, mFormat, mObfuscationConfig);
	}
	
	@Override
	public void to(final OutputStream theOutput) throws DrasatorException {
		Preconditions.checkNotNull(theOutput);
		assertFormatOk();
		OutputStream aOutput = theOutput;
		RDFFormat aFormat = mFormat;
		
		// A compressed format is split in two: the stream is wrapped in its compressor and the
		// uncompressed base format is sent to the client. A format with no compression is passed
		// through unchanged.
		RDFCompressedFormat.Compression aCompression = RDFCompressedFormat.getCompression(mFormat);
		if(aCompression != null){
			try{
				aOutput = aCompression.compress(aOutput);
				aFormat = RDFCompressedFormat.getBaseFormat(aFormat);
			}
			catch (IOException e){
				throw new DrasatorException(e);
			}
		}

		export(mContexts, aFormat, aOutput, mObfuscationConfig);
	}

    private void assertFormatOk() throws IllegalStateException, DrasatorException {
        // The checks follow this order. A format that supports contexts always passes. Without
        // context support, a single named graph passes. A single ALL passes only if the database
        // has no named graphs. More than one graph always fails. For example, contexts {g1, g2}
        // with such a format throws "you have specified 2 contexts".
        Preconditions.checkState(!mContexts.isEmpty(), "Cannot export to no contexts");
        boolean aFormatHasContext = mFormat.supportsContexts();
		
		if(aFormatHasContext){
			return;
		}
		
		if(mContexts.size() == 1){
			URI aContextToExport = Iterables.getFirst(mContexts, null);
			
			if(!Contexts.isAll(aContextToExport)){
				return;
			}
			
			// This runs a real ASK query on the connection, so the check costs a server round trip
			// and needs an open connection.
			boolean aDbHasContexts = mConnection.ask("ask { graph ?g { ?s ?p ?o } }").execute();
			
			if(aDbHasContexts){
				throw new IllegalStateException(String.format("Cannot export as %s, it does not support contexts but the database contains one or more named graphs", mFormat.getName()));
			}
		}
		else{
			throw new IllegalStateException(String.format("Cannot export as %s, it does not support contexts and you have specified %s contexts to export.", mFormat.getName(), mContexts.size()));
		}
	}
}
