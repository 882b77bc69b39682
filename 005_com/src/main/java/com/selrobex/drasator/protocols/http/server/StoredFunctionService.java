/*
 * Serves admin/functions/stored requests that read, add and delete stored functions held by the
 * kernel. Every endpoint fetches the Kernel from the provider on each call and acts directly on
 * its stored-function collection, so the service holds no state of its own. Reads return
 * plain-text function definitions. Writes load the request body as text, and deletes remove one
 * named function or clear them all. Successful writes and deletes answer 204 with no body.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.StoredFunction;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.HTTPProtocol;
import com.drasator.http.server.undertow.HttpService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.undertow.server.HttpServerExchange;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The path prefix here is joined with each method's own path, so for example the listing endpoint
 * answers at admin/functions/stored.
 */
@Tag(name = "Stored Functions", description = "Operations relating to user-defined functions stored on the server",
        extensions = @Extension(name = "x-tagGroup", properties = @ExtensionProperty(name = "name", value = "Server")))
@Path("admin/functions")
public final class StoredFunctionService implements HttpService, HTTPProtocol {

    private static final Logger LOGGER = LoggerFactory.getLogger(StoredFunctionService.class);

    // Resolved again on each request instead of being held as a Kernel.
    private final Provider<Kernel> mKernel;

    @Inject
    StoredFunctionService(final Provider<Kernel> theKernelProvider) {
        mKernel = theKernelProvider;
    }

    @Nonnull
    @Override
    public String name() {
        return "Stored Function Service";
    }

    @GET
    @Path("stored")
    @Operation(summary = "Get Stored Functions",
            description = "Retrieve all stored functions on the server, or optionally just the function specified in the query string parameter",
            parameters = @Parameter(ref = "name_function"),
            responses = {@ApiResponse(responseCode = "200",
                    content = @Content(mediaType = "text/plain", examples = @ExampleObject(name = "STORED_FUNCTION", ref = "STORED_FUNCTION"))),
                    @ApiResponse(responseCode = "400", description = "Function does not exist"),
                    @ApiResponse(responseCode = "404", ref = "NAME_FUNCTION_404")})
    public void exportStoredFunctions(final HttpServerExchange theExchange) {
        // When a name query parameter is given, only that function's definition is returned. If
        // the collection's get returns null for the name, Optional.map yields empty and the joined
        // list of all definitions is sent instead. Without a name, definitions are joined by
        // newlines: two functions with definitions A and B give "A\nB", and an empty collection
        // gives an empty string.
        String aFunctions = HttpServerExchanges.Requests.parameter(theExchange, "name")
                .map(mKernel.get().getStoredFunctions()::get)
                .map(StoredFunction::getDefinition)
                .orElse(Joiner.on("\n").join(Iterables.transform(mKernel.get().getStoredFunctions(), StoredFunction::getDefinition)));

        // The text goes back with a 200 status.
        HttpServerExchanges.Responses.sendOk(theExchange, aFunctions);
    }

    @POST
    @Path("stored")
    @Operation(summary = "Add Stored Function",
            requestBody = @RequestBody(required = true,
                    content = @Content(mediaType = "text/plain", examples = @ExampleObject(name = "STORED_FUNCTION", ref = "STORED_FUNCTION"))),
            responses = {@ApiResponse(responseCode = "204", description = "Function added"),
                    @ApiResponse(responseCode = "422", description = "Function with the given name exists")})
    public void addStoredFunction(final HttpServerExchange theExchange) {
        // The whole request body is read as one string, which is the raw text handed to the
        // collection.
        String aRequest = HttpServerExchanges.Requests.toString(theExchange);

        // The collection parses and stores the text. Whatever it throws goes back out of this
        // method before any response is sent.
        mKernel.get().getStoredFunctions().load(aRequest);

        // Answers with 204 only after the load returns.
        HttpServerExchanges.Responses.sendNoContent(theExchange);
    }

    @GET
    @Path("stored/{name}")
    @Operation(summary = "Get Stored Function",
            parameters = @Parameter(ref = "name_function"),
            responses = {@ApiResponse(responseCode = "200",
                    content = @Content(mediaType = "text/plain", examples = @ExampleObject(name = "STORED_FUNCTION", ref = "STORED_FUNCTION"))),
                    @ApiResponse(responseCode = "400", description = "Function does not exist"),
                    @ApiResponse(responseCode = "404", ref = "NAME_FUNCTION_404")})
    public void getStoredFunction(final HttpServerExchange theExchange) {
        // The name comes from the {name} path segment.
        String aName = ProtocolUtils.requiredParameter(theExchange, "name");
        // The definition of the named function is read straight from the collection's result.
        String aFunction = mKernel.get().getStoredFunctions().get(aName).getDefinition();

        HttpServerExchanges.Responses.sendOk(theExchange, aFunction);
    }

    @DELETE
    @Path("stored/{name}")
    @Operation(summary = "Delete Stored Function",
            description = "Delete the stored function specified in the query string parameter",
            parameters = @Parameter(ref = "name_function"),
            responses = {@ApiResponse(responseCode = "204", description = "Function deleted"),
                    @ApiResponse(responseCode = "400", description = "Function does not exist"),
                    @ApiResponse(responseCode = "404", ref = "NAME_FUNCTION_404")})
    public void deleteStoredFunctionNamed(final HttpServerExchange theExchange) {
        // The function to remove is named by the {name} path segment.
        String aFunction = ProtocolUtils.requiredParameter(theExchange, "name");

        // The named function is removed before the 204 is sent.
        mKernel.get().getStoredFunctions().remove(aFunction);

        HttpServerExchanges.Responses.sendNoContent(theExchange);
    }

    @DELETE
    @Path("stored")
    @Operation(summary = "Delete Stored Functions",
            description = "Delete all stored functions on the server, or optionally just the function specified in the query string parameter",
            parameters = @Parameter(ref = "name_function"),
            responses = {@ApiResponse(responseCode = "204", description = "Function deleted"),
                    @ApiResponse(responseCode = "400", description = "Function does not exist"),
                    @ApiResponse(responseCode = "404", ref = "NAME_FUNCTION_404")})
    public void deleteStoredFunction(final HttpServerExchange theExchange) {
        // Unlike the path-based delete, the name here is an optional query parameter.
        Optional<String> aFunctionName = HttpServerExchanges.Requests.parameter(theExchange, "name");

        // With a name, only that function is removed. Without one, the whole collection is
        // cleared, so a bare DELETE on stored removes every function.
        if (aFunctionName.isPresent()) {
            mKernel.get().getStoredFunctions().remove(aFunctionName.get());
        }
        else {
            mKernel.get().getStoredFunctions().clear();
        }

        HttpServerExchanges.Responses.sendNoContent(theExchange);
    }
}
