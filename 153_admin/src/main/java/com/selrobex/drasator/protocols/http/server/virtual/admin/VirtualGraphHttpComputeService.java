/*
 * Offers two POST endpoints under admin/virtual_graphs_compute that materialise data into the
 * knowledge graph through an external compute engine: import_db loads from a database data source
 * and import loads from an input file. Each handler parses the JSON body, reads its fields, checks
 * them with validateParams and builds a VirtualGraphExternalCompute from the kernel, a direct
 * runner, the shared registry and the ExternalCompute. It then delegates the import to that
 * object. An ExternalComputeException is logged and rethrown as a DrasatorException, and a 204
 * reply is sent only after the import returns. Construction fails under a community license, so
 * the endpoints exist only on other editions.
 */
package com.selrobex.drasator.protocols.http.server.virtual.admin;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorLicense;
import com.selrobex.drasator.externalcompute.api.ExternalCompute;
import com.selrobex.drasator.externalcompute.api.ExternalComputeException;
import com.selrobex.drasator.protocols.http.server.KernelHttpService;
import com.selrobex.drasator.virtual.VirtualGraphRegistry;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphAdminConnection;
import com.selrobex.drasator.virtual.externalcompute.VirtualGraphExternalCompute;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.inject.Injector;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.io.JSON;
import com.drasator.http.server.undertow.HttpServiceLoader;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.undertow.server.HttpServerExchange;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("admin/virtual_graphs_compute")

@Tag(
        name = "Virtual Graphs External Compute",
        description = "Operations for virtualizing structured data on external compute engines",
        extensions = {@Extension(name = "x-tagGroup", properties = @ExtensionProperty(name = "name", value = "Virtual Graphs External Compute"))})
public final class VirtualGraphHttpComputeService extends KernelHttpService {

    private static final Logger LOGGER = LoggerFactory.getLogger(VirtualGraphHttpComputeService.class);

    private final VirtualGraphRegistry mRegistry;

    private final ExternalCompute mExternalCompute;


    // The license is checked before any other lookup, so on a community license the constructor
    // throws and neither field is set.
    public VirtualGraphHttpComputeService(final HttpServiceLoader.ServerContext theContext) {
        super(theContext);
        DrasatorLicense license = getInjector(theContext).getInstance(DrasatorLicense.class);
        if (license.isCommunity()) {
            throw new IllegalStateException("Virtual Graphs are not available in Drasator Community Edition.");
        }
        mRegistry = getInjector(theContext).getInstance(VirtualGraphRegistry.class);
        mExternalCompute = getInjector(theContext).getInstance(ExternalCompute.class);
    }

    private Injector getInjector(final HttpServiceLoader.ServerContext theContext) {
        return theContext.get(KEY_INJECTOR).orElseThrow(() -> new DrasatorException("Key injector not found"));
    }

    @Nonnull
    @Override
    public String name() {
        return "Virtual Graph Compute Service";
    }

    // A missing key and an explicit JSON null both give null, so optional fields such as db can be
    // absent. Any other value goes through Gson's getAsString.
    private String getJsonElementAsString(JsonObject object, final String key) {
        final JsonElement jsonElement = object.get(key);
        return (jsonElement == null || jsonElement.equals(JsonNull.INSTANCE)) ? null : jsonElement.getAsString();
    }

    // Turns the JSON object under key into java.util.Properties text; an absent key gives the
    // empty string. For {"options": {"a": "1"}} the result holds comment header lines and then
    // a=1. Properties is hash based, so the input order of the entries is not kept. A non-object
    // value makes getAsJsonObject throw.
    private String getOptionsOptions(final JsonObject theOptions, final String key) {
        String aOptions = "";
        if (theOptions.has(key)) {
            final Properties p = new Properties();
            theOptions.get(key).getAsJsonObject().entrySet().forEach(e -> p.put(e.getKey(), e.getValue().getAsString()));
            final StringWriter aWriter = new StringWriter();
            try {
                p.store(aWriter, "");
            } catch (IOException e) {
                // Writing to a StringWriter does not fail with an IOException, so reaching this
                // point is treated as impossible.
                throw new AssertionError(e);
            }
            aOptions = aWriter.toString();
        }
        return aOptions;
    }

    @POST
    @Path("import_db")
    @Operation(summary = "Import virtual graph",
            description = "Import (materialize) a virtual graph directly into the local knowledge graph",
            requestBody = @RequestBody(required = true, content = @Content(mediaType = "application/json", schema = @Schema(ref = "VIRTUAL_GRAPH_IMPORT"))),
            responses = @ApiResponse(responseCode = "204", description = "Virtual graph imported")
    )
    public void importDb(final HttpServerExchange theExchange) {
        // The body is read whole and must be a JSON object, or getAsJsonObject throws.
        final JsonObject aOptions = JSON.parse(HttpServerExchanges.Requests.toString(theExchange)).getAsJsonObject();
        final String db = getJsonElementAsString(aOptions, "db");
        final String dataSource = getJsonElementAsString(aOptions, "data_source");
        final String options = getOptionsOptions(aOptions, "options");
        // mappings, named_graph, compute_source and remove_all are read without a null check. A
        // missing key makes get return null, and the following call throws a NullPointerException.
        final String mappings = aOptions.get("mappings").getAsString();
        final String namedGraph = aOptions.get("named_graph").getAsString();
        final String computeSource = aOptions.get("compute_source").getAsString();
        final boolean removeAll = aOptions.get("remove_all").getAsBoolean();
        String partitionColumn = "";
        // An absent key or a JSON null leaves the empty string.
        if (aOptions.get("partition_column") != null && !aOptions.get("partition_column").isJsonNull()) {
            partitionColumn = aOptions.get("partition_column").getAsString();
        }
        // No input file is involved here, so the type is null and only compute_source is checked.
        validateParams(computeSource, null);

        try {
            // Runnable::run executes any task it is given at once on the calling thread, so the
            // import work stays on this request's thread.
            final VirtualGraphExternalCompute virtualGraphExternalCompute = new VirtualGraphExternalCompute(mKernel, Runnable::run, mRegistry, mExternalCompute);
            virtualGraphExternalCompute.importDb(db, dataSource, options, mappings, namedGraph, computeSource, partitionColumn, removeAll);
        } catch (ExternalComputeException e) {
            // The compute source is included so the log line and the client error identify which
            // engine failed.
            final String error = String.format("Error while importing with compute source %s : %s", computeSource, e.getMessage());
            LOGGER.error(error);
            throw new DrasatorException(error);
        }

        // Sent only when importDb returned normally; failures leave by the exceptions above
        // instead.
        HttpServerExchanges.Responses.sendNoContent(theExchange);
    }

    @POST
    @Path("import")
    @Operation(summary = "Import virtual graph",
            description = "Import (materialize) a delimited file into the knowledge graph",
            requestBody = @RequestBody(required = true, content = @Content(mediaType = "application/json", schema = @Schema(ref = "VIRTUAL_GRAPH_IMPORT_FILE"))),
            responses = @ApiResponse(responseCode = "204", description = "File imported")
    )
    public void importFile(final HttpServerExchange theExchange) {
        final JsonObject aOptions = JSON.parse(HttpServerExchanges.Requests.toString(theExchange)).getAsJsonObject();
        final String db = getJsonElementAsString(aOptions, "db");
        final String options = getOptionsOptions(aOptions, "options");
        final String mappings = aOptions.get("mappings").getAsString();
        final String namedGraph = aOptions.get("named_graph").getAsString();
        final String computeSource = aOptions.get("compute_source").getAsString();
        // valueOf takes the exact constant name, so an unknown or differently cased
        // input_file_type throws IllegalArgumentException.
        final VirtualGraphAdminConnection.InputFileType inputFileType = VirtualGraphAdminConnection.InputFileType.valueOf(aOptions.get("input_file_type").getAsString());
        final String inputFilePath = aOptions.get("input_file").getAsString();
        // Along with the compute_source check, this rejects the JSON file type before any import
        // starts.
        validateParams(computeSource, inputFileType);

        try {
            final VirtualGraphExternalCompute virtualGraphExternalCompute = new VirtualGraphExternalCompute(mKernel, Runnable::run, mRegistry, mExternalCompute);
            // File import uses neither data_source nor partition_column nor remove_all; any such
            // fields in the body are ignored.
            virtualGraphExternalCompute.importFile(db, options, mappings, namedGraph, computeSource, inputFilePath);
        } catch (ExternalComputeException e) {
            final String error = String.format("Error while importing with compute source %s : %s", computeSource, e.getMessage());
            LOGGER.error(error);
            throw new DrasatorException(error);
        }

        HttpServerExchanges.Responses.sendNoContent(theExchange);
    }

    // The compute_source check comes first, so a request missing it reports that error even when
    // its file type is also unsupported. A null file type passes, which is how import_db calls
    // this method.
    private void validateParams(final String computeSource,
                                final VirtualGraphAdminConnection.InputFileType aInputFileType) {
        if (computeSource == null || computeSource.isEmpty()) {
            throw new IllegalArgumentException(String.format("%s value is required", "compute_source"));
        } else if (aInputFileType == VirtualGraphAdminConnection.InputFileType.JSON) {
            throw new IllegalArgumentException("Unsupported file type " + aInputFileType);
        }
    }
}
