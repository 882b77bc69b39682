package com.selrobex.drasator.api.impl;

import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Exporter;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import com.drasator.stark.Resource;
import com.drasator.stark.io.CompressedRDFFormat;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import org.apache.commons.io.output.CloseShieldOutputStream;

/**
 * <p>The basic implementation of an exporter.</p>
 * 
 * 
 */
public abstract class AbstractExporter implements Exporter {

	/**
	 * This defaults to all contexts, so an exporter whose context is never set exports everything.
	 */
	final private Set<Resource> mContexts = Sets.<Resource> newHashSet(Contexts.ALL);

	private RDFFormat mFormat = RDFFormats.TRIG;

	private File mObfuscationConfig = null;

	/**
	 * Perform the actual client-side export to an {@link OutputStream}.  
	 */
	protected abstract void export(final Set<Resource> theContexts, final RDFFormat theFormat, final OutputStream theOutput, File theObfuscationConfig);

	/**
	 * Perform the actual server-side export to a file.
	 */
	protected abstract String serverExport(final Set<Resource> theContexts, final RDFFormat theFormat, File theObfuscationConfig);

	/**
	 * Return true if the database contains any contexts other than the default (i.e. triples in NULL context)
	 */
	protected abstract boolean hasContexts();

	@Override
	public Exporter obfuscated(final File theObfuscationConfig) {
		Preconditions.checkNotNull(theObfuscationConfig);
		this.mObfuscationConfig = theObfuscationConfig;
		return this;
	}

	@Override
	public final Exporter context(final Collection<Resource> theNamedGraphs) {
		Preconditions.checkNotNull(theNamedGraphs);
		this.mContexts.clear();
		// An empty collection means all contexts, not none.
		if (theNamedGraphs.isEmpty()) {
			this.mContexts.add(Contexts.ALL);
		}
		else {
			this.mContexts.addAll(theNamedGraphs);
		}
		return this;
	}

	@Override
	public final Exporter context(final Resource theNG, final Resource... theOtherNamedGraphs) {
		Preconditions.checkNotNull(theNG);
		Preconditions.checkNotNull(theOtherNamedGraphs);
		this.mContexts.clear();
		this.mContexts.add(theNG);
		// Duplicates collapse because the contexts are kept in a set.
		Collections.addAll(this.mContexts, theOtherNamedGraphs);
		return this;
	}

	@Override
	public Exporter format(final RDFFormat theFormat) {
		Preconditions.checkNotNull(theFormat);
		this.mFormat = theFormat;
		return this;
	}

	@Override
	public String toServer() throws DrasatorException {
		assertFormatOk();
		return serverExport(this.mContexts, this.mFormat, this.mObfuscationConfig);
	}

	@Override
	public void to(final OutputStream theOutput) throws DrasatorException {
		Preconditions.checkNotNull(theOutput);
		assertFormatOk();

		OutputStream aOutput = theOutput;
		RDFFormat aFormat = this.mFormat;

		if (this.mFormat instanceof CompressedRDFFormat) {
			try {
				// A compressed format wraps the stream and exports in its base format, e.g.
				// compressed TriG writes plain TriG through the compressing stream. The shield keeps
				// the caller's stream open when the compressor is closed below.
				aOutput = ((CompressedRDFFormat) aFormat).compression().compress(CloseShieldOutputStream.wrap(aOutput));
				aFormat = ((CompressedRDFFormat) aFormat).baseFormat();
			}
			catch (IOException e) {
				throw new DrasatorException(e);
			}
		}

		export(this.mContexts, aFormat, aOutput, this.mObfuscationConfig);

		if (aOutput != theOutput) {
			// Closing the compressor writes its trailer; without it the export is truncated.
			try {
				aOutput.close();
				theOutput.flush();
			}
			catch (IOException e) {
				throw new DrasatorException(e);
			}
		}
	}

	/**
	 * Formats that support contexts accept any selection. Otherwise a single named graph is
	 * allowed, the single all-context is allowed only if the database has no named graphs, and
	 * more than one context is rejected.
	 */
	private void assertFormatOk() throws IllegalStateException, DrasatorException {
		Preconditions.checkState(!this.mContexts.isEmpty(), "Cannot export to no contexts");
		boolean aFormatHasContext = this.mFormat.supportsContexts();
		if (aFormatHasContext) {
			return;
		}

		if (this.mContexts.size() == 1) {
			final Resource aContextToExport = Iterables.getFirst(this.mContexts, null);
			if (!Contexts.isAll(aContextToExport)) {
				return;
			}

			// The database is asked only in this one case, where its answer decides the outcome.
			boolean aDbHasContexts = hasContexts();

			if (aDbHasContexts) {
				throw new IllegalStateException(String.format("Cannot export as %s, it does not support contexts but the database contains one or more named graphs", this.mFormat.name()));
			}
		}
		else {
			throw new IllegalStateException(String.format("Cannot export as %s, it does not support contexts and you have specified %s contexts to export.", this.mFormat.name(), this.mContexts.size()));
		}
	}

}
