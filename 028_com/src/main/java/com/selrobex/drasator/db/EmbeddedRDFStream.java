/*
 * Wraps an RDF stream so that each parsed statement reaches the caller's handler. When a
 * statement's subject is itself a statement, that embedded statement is also passed to the handler
 * right after the outer one.
 */
package com.selrobex.drasator.db;

import com.selrobex.common.rdf.rio.DelegatingRDFStream;
import com.selrobex.common.rdf.rio.RDFStream;
import com.drasator.stark.Statement;
import com.drasator.stark.io.DelegatingRDFHandler;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.io.RDFHandlerException;

import java.io.IOException;

import javax.annotation.Nonnull;

public class EmbeddedRDFStream extends DelegatingRDFStream {

	public EmbeddedRDFStream(final RDFStream theStream) {
		super(theStream);
	}

	@Override
	public void parse(final RDFHandler theHandler) throws IOException, InvalidRDF, RDFHandlerException {
		super.parse(new EmbeddedRDFHandler(theHandler));
	}

	private static class EmbeddedRDFHandler extends DelegatingRDFHandler {
		EmbeddedRDFHandler(final RDFHandler theDelegate) {
			super(theDelegate);
		}

		@Override
		public void handle(@Nonnull final Statement theStmt) {
			delegate().handle(theStmt);

			// Unpacks only one level and only the subject. A subject of <<s p o>> gives two handle
			// calls, the outer statement first and then (s p o). Statements nested deeper, or in
			// object position, are not passed on separately.
			if (theStmt.subject() instanceof Statement) {
				delegate().handle((Statement) theStmt.subject());
			}
		}
	}
}
