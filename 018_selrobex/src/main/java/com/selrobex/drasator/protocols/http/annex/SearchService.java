/*
 * Exposes term searches over a database under /annex/{db}/search: one general endpoint and three
 * restricted to properties, classes or individuals. Each endpoint reads the db and term path
 * parameters and some optional query parameters, then builds a SearchHandler for the database
 * through the base class. It passes everything to one handler method that returns JSON and writes
 * that JSON back. When absent, limit and offset default to -1 and searchable defaults to false. An
 * AnnexException becomes a status code and a plain message, and the handler is shut down in
 * finally on every path.
 */
package com.selrobex.drasator.protocols.http.annex;

import com.selrobex.annex.api.AnnexException;
import com.selrobex.annex.api.SearchHandler;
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

@Path("/annex/{db}/search")
public final class SearchService extends AbstractAnnexHttpService<SearchHandler> {

	@Inject
	public SearchService(HttpServiceLoader.ServerContext theContext) {
		// Same wiring as the schema service: the kernel from the server context plus
		// SearchHandler.class lets newHandler build search handlers.
		super(theContext.get(KernelHttpService.KEY_KERNEL).get(), SearchHandler.class);
	}

    @GET
    @Path("/{term}")
    @Produces("application/json")
	public void search(final HttpServerExchange theExchange) throws DrasatorException {
        // type is optional. When the parameter repeats, only its first value is used, and null is
        // passed through when it is absent.
        final String aType = ProtocolUtils.parameters(theExchange, "type").findFirst().orElse(null);
        final SearchHandler aServiceHelper = newHandler(ProtocolUtils.requiredParameter(theExchange, "db"));
        final String aTerm = ProtocolUtils.requiredParameter(theExchange, "term");

        // limit and offset take the first value converted by AnnexUtils.toInt, and a missing
        // parameter becomes the sentinel -1. For example, a request carrying only ?limit=10 calls
        // getSearchResults(term, type, 10, -1).
        final int aLimit = ProtocolUtils.parameters(theExchange, "limit").mapToInt(AnnexUtils::toInt).findFirst().orElse(-1);
        final int aOffset = ProtocolUtils.parameters(theExchange, "offset").mapToInt(AnnexUtils::toInt).findFirst().orElse(-1);

        try {
            final String aJsonStr = aServiceHelper.getSearchResults(aTerm, aType, aLimit, aOffset);

            HttpServerExchanges.Responses.writeJSON(theExchange, aJsonStr);
        } catch (AnnexException theAnnexException) {
            // Same error mapping as the other endpoints: the exception type gives the status code
            // and the message is written as UTF-8 text.
            theExchange.setStatusCode(theAnnexException.getType().getStatusCode());
            theExchange.getResponseSender().send(theAnnexException.getMessage(), Charsets.UTF_8);
        }
        finally {
            aServiceHelper.shutDown();
        }
    }

    @GET
    @Path("/property/{term}")
    @Produces("application/json")
    private void propertySearch(final HttpServerExchange theExchange) throws DrasatorException {
        // domain is optional and passed as null when absent; no other endpoint here reads it.
        final String aDomain = ProtocolUtils.parameters(theExchange, "domain").findFirst().orElse(null);
        final SearchHandler aServiceHelper = newHandler(ProtocolUtils.requiredParameter(theExchange, "db"));
        final String aTerm = ProtocolUtils.requiredParameter(theExchange, "term");
        // Boolean.parseBoolean returns true only for a case-insensitive "true". A missing
        // searchable parameter (null), or a value such as "yes" or "1", yields false.
        final boolean isSearchable = Boolean.parseBoolean(ProtocolUtils.parameters(theExchange, "searchable").findFirst().orElse(null));

        final int aLimit = ProtocolUtils.parameters(theExchange, "limit").mapToInt(AnnexUtils::toInt).findFirst().orElse(-1);
        final int aOffset = ProtocolUtils.parameters(theExchange, "offset").mapToInt(AnnexUtils::toInt).findFirst().orElse(-1);

        try {
            // The argument order differs from getSearchResults: domain follows term, and the
            // searchable flag comes last, after limit and offset.
            final String aJsonStr = aServiceHelper.getPropertySearchResults(aTerm, aDomain, aLimit, aOffset, isSearchable);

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
    @Path("/class/{term}")
    @Produces("application/json")
    private void classSearch(final HttpServerExchange theExchange) throws DrasatorException {
        final SearchHandler aServiceHelper = newHandler(ProtocolUtils.requiredParameter(theExchange, "db"));
        final String aTerm = ProtocolUtils.requiredParameter(theExchange, "term");
        final boolean isSearchable = Boolean.parseBoolean(ProtocolUtils.parameters(theExchange, "searchable").findFirst().orElse(null));

        final int aLimit = ProtocolUtils.parameters(theExchange, "limit").mapToInt(AnnexUtils::toInt).findFirst().orElse(-1);
        final int aOffset = ProtocolUtils.parameters(theExchange, "offset").mapToInt(AnnexUtils::toInt).findFirst().orElse(-1);

        try {
            // No type or domain parameter is read here; only the term, the paging values and the
            // searchable flag reach the handler.
            final String aJsonStr = aServiceHelper.getClassSearchResults(aTerm, aLimit, aOffset, isSearchable);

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
    @Path("/individual/{term}")
    @Produces("application/json")
    private void individualSearch(final HttpServerExchange theExchange) throws DrasatorException {
        final SearchHandler aServiceHelper = newHandler(ProtocolUtils.requiredParameter(theExchange, "db"));
        final String aTerm = ProtocolUtils.requiredParameter(theExchange, "term");
        final boolean isSearchable = Boolean.parseBoolean(ProtocolUtils.parameters(theExchange, "searchable").findFirst().orElse(null));

        final int aLimit = ProtocolUtils.parameters(theExchange, "limit").mapToInt(AnnexUtils::toInt).findFirst().orElse(-1);
        final int aOffset = ProtocolUtils.parameters(theExchange, "offset").mapToInt(AnnexUtils::toInt).findFirst().orElse(-1);

        try {
            // The second argument is fixed to null; no query parameter of this endpoint feeds it.
            final String aJsonStr = aServiceHelper.getIndividualSearchResults(aTerm, null, aLimit, aOffset, isSearchable);

            HttpServerExchanges.Responses.writeJSON(theExchange, aJsonStr);
        }
        catch (AnnexException theAnnexException) {
            theExchange.setStatusCode(theAnnexException.getType().getStatusCode());
            theExchange.getResponseSender().send(theAnnexException.getMessage(), Charsets.UTF_8);
        }
        finally {
            aServiceHelper.shutDown();
        }
    }
	
	@Nonnull
	@Override
	public String name() {
		return "Annex Search Service";
	}
}
