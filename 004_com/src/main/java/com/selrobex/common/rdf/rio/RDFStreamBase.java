package com.selrobex.common.rdf.rio;

import com.drasator.stark.Resource;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.io.RDFHandlerException;

import java.io.IOException;

/**
 * Base stream implementation for the default empty stream
 */
public class RDFStreamBase implements RDFStream {

	@Override
	public void close() throws IOException {
		// Do nothing
	}

	/**
	 * Neither start nor end is called on the handler. A caller that relies on those callbacks gets
	 * none from this stream, only from a surrounding parse.
	 */
	@Override
	public void parse(RDFHandler theHandler) throws IOException, RDFHandlerException {
		// Empty still requires a parse to return empty data
	}

	@Override
	public boolean hasContext() {
		return false;
	}

	@Override
	public String getName() {
		// formatParseException recognises this stream by identity with RDFStreams.EMPTY, not by
		// this name.
		return "EMPTY";
	}

	@Override
	public Resource getContext() {
		return null;
	}

	@Override
	public long bytesRead() {
		return 0;
	}

	@Override
	public long length() {
		return 0;
	}

	@Override
	public long estimatedCount() {
		return 0;
	}
}
