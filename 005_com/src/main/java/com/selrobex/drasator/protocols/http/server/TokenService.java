package com.selrobex.drasator.protocols.http.server;

import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.security.JwtIssuerResponse;
import com.selrobex.drasator.security.token.ApiTokenManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.server.undertow.HttpService;

import io.undertow.server.HttpServerExchange;

import javax.annotation.Nonnull;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;

/**
 * A token request endpoint.
 *
 */
@Path("admin/token")
public class TokenService implements HttpService {
    private final Provider<Kernel> mKernel;

    @Inject
    TokenService(final Provider<Kernel> theKernelProvider) {
        mKernel = theKernelProvider;
    }

    /**
     * Generate a new API token for the current user and write it as JSON.
     *
     * @param theExchange the current HTTP request context
     */
    @GET
    @Produces("application/json")

    public void newTokenCreation(final HttpServerExchange theExchange) {
        // The caller must already be bound to this thread as a Shiro subject. With no subject
        // bound, ThreadContext returns null and this call fails.
        Subject aSubject = ThreadContext.getSubject();
        String username = aSubject.getPrincipal().toString();

        ApiTokenManager tokenManager = mKernel.get().getApiTokenManager();
        String apiToken = tokenManager.createNewToken(username);
        // Writes a JSON object whose only field is token.
        HttpServerExchanges.Responses.writeJSON(theExchange, "{\"token\": \"" + apiToken + "\"}");
    }

    /**
     * The JWT issuers the server accepts tokens from, as a JSON array of {@code audience}, {@code id} and
     * {@code usernameField} objects.
     */
    @GET
    @Path("issuers")
    @Produces("application/json")
    public void issuers(final HttpServerExchange theExchange) {
        final JsonArray aIssuers = new JsonArray();
        for (JwtIssuerResponse aIssuer : mKernel.get().getApiTokenManager().getIssuers()) {
            final JsonObject aObj = new JsonObject();
            aObj.addProperty("audience", aIssuer.getAudience());
            aObj.addProperty("id", aIssuer.getId());
            aObj.addProperty("usernameField", aIssuer.getUsernameField());
            aIssuers.add(aObj);
        }
        HttpServerExchanges.Responses.writeJSON(theExchange, aIssuers);
    }

    @Nonnull
    @Override
    public String name() {
        return "Token";
    }
}
