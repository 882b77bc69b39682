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

import org.openrdf.model.Resource;
import org.openrdf.rio.RDFFormat;

/**
 * <p>Exporter implementation for SPEC connections.</p>
 *
 */
public final class SPECExporter implements Exporter {

	/**
	 * Connection to export from
	 */
	private final SPECConnection mConnection;

    /**
     * Contexts to include in the export
     */
    private final Set<Resource> mContexts = Sets.newHashSet((Resource)Contexts.ALL);

	/**
	 * Format to export in
	 */
	private RDFFormat mFormat = RDFFormat.TRIG;

	/**
	 * Obfuscation config
	 */
	private File mObfuscationConfig = null;

	/**
	 * Create a new SPECExporter.
	 *
	 * @param theConnection the connection
	 */
	protected SPECExporter(SPECConnection theConnection) {
		mConnection = theConnection;
	}

	/**
	 * Return the connection for this exporter
	 *
	 * @return Connection
	 */
	private SPECConnection getConnection() {
		return mConnection;
	}

	/**
	 * Actual Export Protocol
	 *
     * @param theContexts the contexts to export
	 * @param theFormat the format
	 * @param theOutput the stream to output to.
	 * @param theObfConfig obfuscation configuration, may be {@code null}
	 * @throws DrasatorException there was some error exporting.
	 */
	protected void export(final Set<Resource> theContexts, final RDFFormat theFormat, final OutputStream theOutput, File theObfConfig) throws DrasatorException {
		try {
			// namespaces() may open the connection's admin connection before the export starts.
			getConnection().getClient().export(getConnection().getContext(), theContexts, theFormat, getConnection().namespaces(), theOutput, theObfConfig);
		}
		catch (ClientException e) {
			throw SPECClientUtil.toDrasatorException(e);
		}
	}

	/**
	 * Server Export Protocol
	 *
     * @param theContexts the contexts to export
     * @param theFormat the format
	 * @param theObfConfig obfuscation configuration, may be {@code null}
	 * @return the result reported by the server
	 * @throws DrasatorException there was some error exporting.
	 */
	protected String serverExport(final Set<Resource> theContexts, final RDFFormat theFormat, File theObfConfig) throws DrasatorException {
		try {
			return getConnection().getClient().serverExport(getConnection().getContext(), theContexts, theFormat, theObfConfig);
		}
		catch (ClientException e) {
			throw SPECClientUtil.toDrasatorException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Exporter obfuscated(File theObfuscationConfig) {
		Preconditions.checkNotNull(theObfuscationConfig);
		mObfuscationConfig = theObfuscationConfig;
		return this;
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public final Exporter context(Collection<Resource> theNamedGraphs) {
        Preconditions.checkNotNull(theNamedGraphs);
        // A null collection is rejected. An empty one resets the selection to all contexts instead
        // of leaving the set empty.
        mContexts.clear();
        if (theNamedGraphs.isEmpty()) {
            mContexts.add(Contexts.ALL);
        }
        else {
            mContexts.addAll(theNamedGraphs);
        }
    	return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Exporter context(Resource theNG, Resource... theOtherNamedGraphs) {
        Preconditions.checkNotNull(theNG);
        Preconditions.checkNotNull(theOtherNamedGraphs);

        // This replaces any earlier selection instead of adding to it. Repeated graphs collapse
        // because the selection is a set.
        mContexts.clear();
        mContexts.add(theNG);
        Collections.addAll(mContexts, theOtherNamedGraphs);
	    return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Exporter format(RDFFormat theFormat) {
        Preconditions.checkNotNull(theFormat);
        mFormat = theFormat;
        return this;
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toServer() throws DrasatorException {
		// The same context and format check guards the server-side export.
		assertFormatOk();
		return serverExport(mContexts, mFormat, mObfuscationConfig);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void to(OutputStream theOutput) throws DrasatorException {
		Preconditions.checkNotNull(theOutput);
		assertFormatOk();

		OutputStream aOutput = theOutput;
		RDFFormat aFormat = mFormat;

		// A compressed format is split in two. The stream is wrapped by the compressor, and the
		// base format is what gets serialized into it. A null compression leaves both unchanged.
		final RDFCompressedFormat.Compression aCompression = RDFCompressedFormat.getCompression(mFormat);

		if (aCompression != null) {
			try {
				aOutput = aCompression.compress(aOutput);
				aFormat = RDFCompressedFormat.getBaseFormat(aFormat);
			}
			catch (IOException e) {
				throw new DrasatorException(e);
			}
		}

		export(mContexts, aFormat, aOutput, mObfuscationConfig);
	}

    private void assertFormatOk() throws IllegalStateException, DrasatorException {
        // The setters always leave at least one entry in mContexts. Either the default
        // all-contexts entry or a given graph is present, so this check states that rule.
        Preconditions.checkState(!mContexts.isEmpty(), "Cannot export to no contexts");
        // A format that carries graph names can export any selection.
        boolean aFormatHasContext = mFormat.supportsContexts();
        if (aFormatHasContext) {
            return;
        }

        // With a format that has no contexts, a single named graph can always be exported. All
        // contexts can be exported only if the database has no named graphs. Two or more contexts
        // are always rejected. For example, exporting all contexts in such a format throws if even
        // one named graph holds a triple.
        if (mContexts.size() == 1) {
            Resource aContextToExport = Iterables.getFirst(mContexts, null);
            if (!Contexts.isAll(aContextToExport)) {
                // we are exporting just a single graph, this is OK since no names
                // need to be included
                return;
            }
            // else, we are exporting to all, but we only have one we're exporting, this is risky, this will also get the named graphs
            // so we need to test if there are named graphs
            boolean aDbHasContexts = mConnection.ask("ask { graph ?g { ?s ?p ?o } }").execute();
            if (aDbHasContexts) {
                throw new IllegalStateException(String.format("Cannot export as %s, it does not support contexts but the database contains one or more named graphs", mFormat.getName()));
            }
            // we have all, but there are no named graphs, so no need to report an error here
        }
        else {
            throw new IllegalStateException(String.format("Cannot export as %s, it does not support contexts and you have specified %s contexts to export.", mFormat.getName(), mContexts.size()));
        }
    }
}
