/*
 * Exposes the server's processes over HTTP under admin/processes: listing them, fetching one by
 * name and cancelling one. Each handler gets the Kernel from the injected provider while handling
 * the request, asks its process manager for the data or action, and writes the reply to the
 * Undertow exchange. The static toJSON turns a ProcessInfo into a JSON object, and both the list
 * and the single-process handlers use it, so they return the same shape.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.common.base.Options;
import com.selrobex.common.base.Progress;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.process.ProcessInfo;
import com.selrobex.drasator.process.ProcessManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.inject.Provider;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.HTTPProtocol;
import com.drasator.http.server.undertow.HttpService;
import com.drasator.http.server.undertow.RequestPriority;
import com.drasator.http.server.undertow.jaxrs.Priority;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.undertow.server.HttpServerExchange;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.apache.commons.lang3.ObjectUtils;

/**
 * HTTP service for process monitoring
 */
@Tag(name = "Monitoring", description = "Operations relating to monitoring processes on the server",
     extensions = @Extension(name = "x-tagGroup",
                             properties = @ExtensionProperty(name = "name", value = "Server")))
@Path("admin/processes")
public final class MonitoringService implements HttpService, HTTPProtocol {

	// Read through get() inside each handler rather than in the constructor, so the Kernel is
	// obtained only when a request is handled.
	private final Provider<Kernel> mKernel;

	public MonitoringService(final Provider<Kernel> theProvider) {
		mKernel = theProvider;
	}

    @Override
    @Nonnull
	public String name() {
		return "Process Service";
	}

    @GET
    @Produces("application/json")
    @Priority(RequestPriority.ADMIN)
    @Operation(
            summary = "List processes",
            description = "Get a list of all running processes",
            parameters = {
                    @Parameter(
                            name = "all",
                            in = ParameterIn.QUERY,
                            description = "Whether to include all processes in cloud",
                            schema = @Schema(type = "boolean")
                    )
            },
            responses = @ApiResponse(responseCode = "200", ref = "PROCESS_LIST")
    )
	public void listProcesses(final HttpServerExchange theExchange) {
        // A missing 'all' parameter defaults to false. Boolean.parseBoolean counts only a
        // case-insensitive "true", so all=yes or all=1 also leave the option off.
        final boolean aIncludeALl =
                HttpServerExchanges.Requests.optionalParameter(theExchange, "all").map(Boolean::parseBoolean).orElse(false);

        // The flag is passed to the process manager as the ProcessManager.SHOW_ALL option; no
        // filtering happens here.
        final Options aOptions = Options.of(ProcessManager.SHOW_ALL, aIncludeALl);

        // toJSON turns each ProcessInfo into a JSON object. The three-argument collect builds a
        // new JsonArray and appends each object, using addAll only to merge partial arrays if the
        // stream is split. An empty process list gives [].
        final JsonArray processes = mKernel.get()
                .getProcessManager()
                .getAllProcesses(aOptions)
                .stream()
                .map(MonitoringService::toJSON)
                .collect(JsonArray::new, JsonArray::add, JsonArray::addAll);

        HttpServerExchanges.Responses.writeJSON(theExchange, processes);
    }

    @GET
    @Path("{name}")
    @Produces("application/json")
    @Priority(RequestPriority.ADMIN)
    @Operation(
            summary = "Get process",
            description = "Get details of a specific process",
            parameters = {
                    @Parameter(ref = "name_process")
            },
            responses = {
                    @ApiResponse(responseCode = "200", ref = "PROCESS"),
                    @ApiResponse(responseCode = "404", ref = "NAME_PROCESS_404")
            }
    )
	public void getProcess(final HttpServerExchange theExchange) {
        // The {name} path segment is the ID passed to the lookup, and the result goes through the
        // same toJSON as the list endpoint.
        final String aId = HttpServerExchanges.Requests.requiredParameter(theExchange, "name");
        final ProcessInfo aProcessInfo = mKernel.get().getProcessManager().getProcess(aId);

        HttpServerExchanges.Responses.writeJSON(theExchange, toJSON(aProcessInfo));
    }

    @DELETE
    @Path("{name}")
    @Priority(RequestPriority.ADMIN)
    @Operation(
            summary = "Kill process",
            parameters = {
                    @Parameter(ref = "name_process")
            },
            responses = {
                    @ApiResponse(responseCode = "204", description = "Process killed"),
                    @ApiResponse(responseCode = "404", ref = "NAME_PROCESS_404")
            }
    )
	public void killProcess(final HttpServerExchange theExchange) {
        final String aProcess = HttpServerExchanges.Requests.requiredParameter(theExchange, "name");

        // The 204 below is set only after cancelProcess returns, so if it throws, this method sets
        // no status.
        mKernel.get().getProcessManager().cancelProcess(aProcess);

        // A 204 carries no body, so the exchange is ended directly instead of writing JSON.
        theExchange.setStatusCode(204).endExchange();
    }

    // Builds the flat JSON view of one process. Nullable string fields become "" and a missing
    // start time becomes -1, so those keys are always present. type and status are read through
    // name() with no fallback, so the process must supply both. The progress and details keys
    // appear only when there is something to put in them.
    public static JsonObject toJSON(ProcessInfo theProcess) {
        final JsonObject aObj = new JsonObject();
        
        aObj.addProperty("type", theProcess.getType().name());
        aObj.addProperty("kernelId", ObjectUtils.defaultIfNull(theProcess.getKernelID(), ""));
        aObj.addProperty("id", ObjectUtils.defaultIfNull(theProcess.getID(), ""));
        aObj.addProperty("db", ObjectUtils.defaultIfNull(theProcess.getDBName(), ""));
        aObj.addProperty("user", ObjectUtils.defaultIfNull(theProcess.getUser(), ""));
        // The cast selects the Number overload of addProperty, so the value is written as a JSON
        // number, for example -1 when no start time is known.
        aObj.addProperty("startTime", (Number) ObjectUtils.defaultIfNull(theProcess.getStartTime(), -1L));
        aObj.addProperty("status", theProcess.getProcessStatus().name());
        aObj.addProperty("managed", theProcess.isManaged());

        // Progress is nested as {max, current, stage}, and a null stage is written as "" so the
        // nested object always has all three keys.
        if (theProcess.progress().isPresent()) {
            final Progress progress = theProcess.progress().get();
            final JsonObject progressObj = new JsonObject();
            progressObj.addProperty("max", progress.maxProgress());
            progressObj.addProperty("current", progress.current());
            progressObj.addProperty("stage", progress.stage() == null ? "" : progress.stage());
            aObj.add("progress", progressObj);
        }

        // A null or empty details map leaves out the key entirely. Otherwise each entry is copied
        // as a string property, in the map's iteration order.
        final Map<String, String> details = theProcess.details();
        if (details != null && details.size() > 0) {
            final JsonObject obj = new JsonObject();
            for (final String aKey : details.keySet()) {
                obj.addProperty(aKey, details.get(aKey));
            }

            aObj.add("details", obj);
        }

        return aObj;
    }
}
