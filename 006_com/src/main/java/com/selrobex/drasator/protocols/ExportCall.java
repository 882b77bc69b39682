package com.selrobex.drasator.protocols;

import com.selrobex.common.rdf.rio.RDFCompressedFormat;

import java.io.File;
import java.util.Collection;

import org.openrdf.model.Resource;
import org.openrdf.rio.RDFFormat;

public final class ExportCall {
	private final Collection<Resource> mContexts;
	private final String mFormat;
	private final RDFCompressedFormat.Compression mCompression;
	private final boolean mServerSide;
	private final File mObfConfig;
	private final boolean mObfuscate;

	public ExportCall(Collection<Resource> theContexts, RDFFormat theFormat, boolean theServerSide, final boolean obfuscate, final File theObfConfig) {
		// The caller's collection is kept as passed, not copied, so later changes to it show
		// through getContexts.
		mContexts = theContexts;
		// A null format leaves both the MIME type and the compression null, so readers of either
		// getter must allow for null.
		mFormat = theFormat == null ? null : theFormat.getDefaultMIMEType();
		mCompression = theFormat == null ? null : RDFCompressedFormat.getCompression(theFormat);
		mServerSide = theServerSide;
		mObfConfig = theObfConfig;
        mObfuscate = obfuscate;
	}

    public boolean isObfuscate() {
        return mObfuscate;
    }

    public Collection<Resource> getContexts() {
		return mContexts;
	}

	public String getFormatMimeType() {
		return mFormat;
	}

	public RDFCompressedFormat.Compression getCompression() {
		return mCompression;
	}

	public boolean isServerSide() {
		return mServerSide;
	}

	public File getObfConfig() {
		return mObfConfig;
	}
}
