/*
 * Serves three read-only JSON views of a database's schema under /annex/{db}/schema: the class
 * tree, the property tree and the superclasses of one type. Each endpoint follows the same
 * sequence. It reads the required db path parameter and asks the base class for a SchemaHandler
 * bound to that database. It then calls one handler method that returns a ready JSON string and
 * writes that string to the exchange. A handler is created per request and shut down in finally,
 * whether the call succeeded or failed.
 */
package com.selrobex.drasator.protocols.http.annex;

import com.selrobex.annex.api.AnnexException;
import com.selrobex.annex.api.SchemaHandler;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.protocols.http.server.KernelHttpService;
import com.selrobex.drasator.protocols.http.server.ProtocolUtils;
import com.google.common.base.Charsets;
import com.google.inject.Inject;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.server.undertow.HttpServiceLoader;

import io.undertow.server.HttpServerExchange;

import javax.annotation.Nonnull;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@Path("/annex/{db}/schema")
public final class SchemaService extends AbstractAnnexHttpService<SchemaHandler> {

	@Inject
	public SchemaService(HttpServiceLoader.ServerContext theContext) {
		// Hands the base class the kernel stored in the server context under
		// KernelHttpService.KEY_KERNEL, together with the handler type that newHandler later uses
		// to build SchemaHandler instances.
		super(theContext.get(KernelHttpService.KEY_KERNEL).get(), SchemaHandler.class);
	}

	@Nonnull
	@Override
	public String name() {
		return "Annex Schema Service";
	}
	
	@GET
	@Path("/classes")
	@Produces("application/json")
	private void classTree(final HttpServerExchange theExchange) throws DrasatorException {
		// The handler is created before the try, so finally only calls shutDown on a handler that
		// exists; if requiredParameter or newHandler throws, there is no handler to release.
		final SchemaHandler aServiceHelper = newHandler(ProtocolUtils.requiredParameter(theExchange, "db"));

		try {
			final String aJsonStr = aServiceHelper.getClassTreeInfo();
			HttpServerExchanges.Responses.writeJSON(theExchange, aJsonStr);
		}
		catch (AnnexException theAnnexException) {
			// An AnnexException becomes an error response. Its type supplies the HTTP status, and
			// its message is sent as a UTF-8 text body instead of JSON, so clients must check the
			// status before parsing.
			theExchange.setStatusCode(theAnnexException.getType().getStatusCode());
			theExchange.getResponseSender().send(theAnnexException.getMessage(), Charsets.UTF_8);
		} finally {
            // Runs on success and after an AnnexException. Any other exception from the handler
            // also passes through here before propagating.
            aServiceHelper.shutDown();
        }
	}

	@GET
    @Path("/properties")
    @Produces("application/json")
    private void propertyTree(final HttpServerExchange theExchange) throws DrasatorException {
        final SchemaHandler aServiceHelper = newHandler(ProtocolUtils.requiredParameter(theExchange, "db"));

        try {
            final String aJsonStr = aServiceHelper.getPropertyTreeInfo();
            HttpServerExchanges.Responses.writeJSON(theExchange, aJsonStr);
        } catch (AnnexException theAnnexException) {
            theExchange.setStatusCode(theAnnexException.getType().getStatusCode());
            theExchange.getResponseSender().send(theAnnexException.getMessage(), Charsets.UTF_8);
        }
        finally {
            aServiceHelper.shutDown();
        }
    }

	@GET
    @Path("/superclasses/{id}")
	@Produces("application/json")
    private void superClasses(final HttpServerExchange theExchange) throws DrasatorException {
        final SchemaHandler aServiceHelper = newHandler(ProtocolUtils.requiredParameter(theExchange, "db"));
        // Only the id segment goes through AnnexUtils.urlDecode before the lookup; the db segment
        // is used as received.
        final String aTypeId = AnnexUtils.urlDecode(ProtocolUtils.requiredParameter(theExchange, "id"));

        try {
            final String aJsonStr = aServiceHelper.getSuperClasses(aTypeId);
            HttpServerExchanges.Responses.writeJSON(theExchange, aJsonStr);
        } catch (AnnexException theAnnexException) {
            theExchange.setStatusCode(theAnnexException.getType().getStatusCode());
            theExchange.getResponseSender().send(theAnnexException.getMessage(), Charsets.UTF_8);
        }
        finally {
            aServiceHelper.shutDown();
        }
    }

}
