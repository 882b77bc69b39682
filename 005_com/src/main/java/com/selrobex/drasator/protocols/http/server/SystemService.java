/*
 * Serves server administration endpoints under admin: remote shutdown, health and aliveness
 * checks, a zip of the server logs and a zip of a diagnostics report. routes adds the routes of a
 * StatusService mounted at admin/status to the routes extracted from this class's own annotated
 * methods. The Kernel is fetched from the provider on every call. A Runnable supplied at
 * construction is run to signal shutdown before the kernel itself is shut down. The log and
 * diagnostics endpoints switch the exchange to blocking mode before streaming a file.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.util.report.DiagnosticsReport;
import com.selrobex.drasator.util.report.LogRetriever;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;
import com.drasator.common.metrics.Metrics;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.HTTPProtocol;
import com.drasator.http.server.ServerOptions;
import com.drasator.http.server.undertow.HttpPath;
import com.drasator.http.server.undertow.HttpService;
import com.drasator.http.server.undertow.RequestPriority;
import com.drasator.http.server.undertow.Route;
import com.drasator.http.server.undertow.jaxrs.ExtractRoutes;
import com.drasator.http.server.undertow.jaxrs.Insecure;
import com.drasator.http.server.undertow.jaxrs.Priority;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;
import io.undertow.util.StatusCodes;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TODO Consider redchecks
 */
@Tag(name = "Server Admin", description = "Server administration operations. May require superuser permissions",
        extensions = @Extension(name = "x-tagGroup", properties = @ExtensionProperty(name = "name", value = "Server")))
@Path("admin")
public final class SystemService implements HttpService, HTTPProtocol {

    private static final Logger LOGGER = LoggerFactory.getLogger(SystemService.class);

    private final Provider<Kernel> mKernel;
    // Run by shutdown before the kernel is shut down.
    private final Runnable mSignalServerShutdown;

    @Inject
    SystemService(final Provider<Kernel> theKernelProvider,
                  @Assisted Runnable theConsumer) {
        mKernel = theKernelProvider;
        mSignalServerShutdown = theConsumer;
    }

    @Nonnull
    @Override
    public Iterable<Route> routes(@Nonnull final HttpPath thePath) {
        // The status routes are mounted at admin/status, next to the routes extracted from this
        // class's annotations.
        return Iterables.concat(ExtractRoutes.process(this, thePath),
                                new StatusService(mKernel.get().metrics(),
                                                  (theExchange, theName, theMetric) ->
                                                          !HttpServerExchanges.Requests.parameter(theExchange, "databases").orElse("true").equalsIgnoreCase("false")
                                                          || !Metrics.Naming.isDatabaseMetric(theName),
                                                  ex -> true).routes(thePath.segment("admin").segment("status")));
    }

    @Nonnull
    @Override
    public String name() {
        return "System";
    }

    @POST
    @Path("shutdown")
    @Operation(summary = "Shutdown server",
            responses = {@ApiResponse(responseCode = "200", description = "Shutdown request received"),
                    @ApiResponse(responseCode = "405", description = "Remote shutdowns not allowed")})
    public void shutdown(final HttpServerExchange theExchange) {
        // The permission check comes before any options are read or any shutdown is started.
        ShiroUtils.require(ActionType.EXECUTE, CoreResourceType.DBMS_ADMIN, "shutdown");

        final Options aConf = mKernel.get().getServerOptions();

        // Remote shutdown is refused only when server options exist and REMOTE_SHUTDOWN is false;
        // null options let the shutdown proceed.
        if (aConf != null && !aConf.get(ServerOptions.REMOTE_SHUTDOWN)) {
            LOGGER.warn("A remote shutdown was requested but this server will not allow it.");

            // The reply is a 405 with an explanatory reason phrase and no body, and nothing is
            // shut down.
            theExchange.setStatusCode(StatusCodes.METHOD_NOT_ALLOWED);
            theExchange.setReasonPhrase("Remote shutdowns are not allowed on this server.");
            // end the whole exchange, not just the response
            theExchange.endExchange();

            return;
        }

        // The signal is sent before the kernel shutdown starts.
        mSignalServerShutdown.run();

        try {
            // The finally block ends the exchange with 200 even if the kernel shutdown throws, and
            // the exception still propagates afterwards.
            mKernel.get().shutdown();
        } finally {
            theExchange.setStatusCode(StatusCodes.OK).endExchange();
        }
    }

    @GET
    @HEAD
    @Path("healthcheck")
    @Insecure
    @Priority(RequestPriority.ADMIN_STATUS)
    @Operation(summary = "Server health check",
            description = "Determine whether the server is running and able to accept traffic",
            responses = {@ApiResponse(responseCode = "200", description = "Server is running and healthy"),
                    @ApiResponse(responseCode = "503", description = "Server is unavailable")})
    public void healthCheck(final HttpServerExchange theExchange) {
        // Answers 200 when the kernel reports itself healthy and 503 otherwise. The response never
        // has a body, for both GET and HEAD.
        if (mKernel.get().isHealthy()) {
            theExchange.setStatusCode(StatusCodes.OK).endExchange();
        }
        else {
            theExchange.setStatusCode(StatusCodes.SERVICE_UNAVAILABLE).endExchange();
        }
    }

    @GET
    @HEAD
    @Path("alive")
    @Insecure
    @Priority(RequestPriority.ADMIN_STATUS)
    @Operation(summary = "Server aliveness check",
            description = "Determine whether the server is running",
            responses = @ApiResponse(responseCode = "200", description = "Server is running"))
    public void aliveCheck(final HttpServerExchange theExchange) {
        // Answers 200 whenever the server can handle the request at all, without asking the kernel
        // anything.
        theExchange.setStatusCode(StatusCodes.OK).endExchange();
    }

    /**
     * A zip archive of the server's log files (parameters: {@code types}, comma separated {@link LogRetriever.LogType}
     * names; {@code lines}, the number of last lines of each log; {@code rotated}, whether rotated logs are included).
     */
    @GET
    @Path("logs")
    @Priority(RequestPriority.ADMIN)
    @Operation(summary = "Server logs",
            responses = @ApiResponse(responseCode = "200", description = "A zip archive of the server's logs"))
    public void logs(final HttpServerExchange theExchange) throws Exception {
        // The permission check happens before any log file is read.
        ShiroUtils.require(ActionType.EXECUTE, CoreResourceType.DBMS_ADMIN, "logs");

        // Request parameters are set on a separate Options object, which starts from the server
        // options when those exist, rather than on the server's own options.
        final Options aOptions = Options.create();
        if (mKernel.get().getServerOptions() != null) {
            aOptions.setAll(mKernel.get().getServerOptions());
        }
        HttpServerExchanges.Requests.optionalParameter(theExchange, "types").ifPresent(theTypes -> {
            final EnumSet<LogRetriever.LogType> aTypes = EnumSet.noneOf(LogRetriever.LogType.class);
            // The value is split on commas, then each entry is trimmed, empty entries are dropped
            // and the rest are upper-cased with the root locale. For example, " a , b," gives "A"
            // and "B". A name that is not a LogType makes valueOf throw, and an empty parameter
            // sets an empty type set.
            Arrays.stream(theTypes.split(",")).map(String::trim).filter(t -> !t.isEmpty())
                  .forEach(t -> aTypes.add(LogRetriever.LogType.valueOf(t.toUpperCase(Locale.ROOT))));
            aOptions.set(LogRetriever.Options.LOG_TYPES, aTypes);
        });
        HttpServerExchanges.Requests.optionalParameter(theExchange, "lines")
                                    .ifPresent(theLines -> aOptions.set(LogRetriever.Options.LINE_COUNT, Integer.valueOf(theLines)));
        HttpServerExchanges.Requests.optionalParameter(theExchange, "rotated")
                                    .ifPresent(theFlag -> aOptions.set(LogRetriever.Options.INCLUDE_ROTATED_LOGS, Boolean.valueOf(theFlag)));

        // The zip is built from the server home directory with the merged options before anything
        // is sent.
        final java.nio.file.Path aZip = new LogRetriever(mKernel.get().getHome().toPath(), aOptions).createZip();
        try {
            // Blocking mode is needed before the output stream can be written with Files.copy.
            theExchange.startBlocking();
            theExchange.setStatusCode(StatusCodes.OK);
            theExchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/zip");
            Files.copy(aZip, theExchange.getOutputStream());
            theExchange.endExchange();
        }
        finally {
            // The zip file is deleted whether sending succeeded or failed.
            Files.deleteIfExists(aZip);
        }
    }

    /**
     * The diagnostics report of this server: the request body is the JSON form of a {@link DiagnosticsReport}, the
     * response the report's zip archive.
     */
    @POST
    @Path("diagnostics")
    @Priority(RequestPriority.ADMIN)
    @Operation(summary = "Server diagnostics report",
            responses = @ApiResponse(responseCode = "200", description = "A zip archive of the diagnostics report"))
    public void diagnostics(final HttpServerExchange theExchange) throws Exception {
        // Only a superuser may request the report; the check runs before the body is read.
        ShiroUtils.requireSuperuser();

        // Blocking mode has to be on before the request input stream can be read synchronously.
        theExchange.startBlocking();
        // Jackson reads the JSON body into a DiagnosticsReport; malformed JSON throws before any
        // report is generated.
        final DiagnosticsReport aReport = new ObjectMapper().readValue(theExchange.getInputStream(), DiagnosticsReport.class);
        // The kernel builds the report archive as a file, and that file is streamed back as the
        // response body.
        final java.nio.file.Path aFile = mKernel.get().generateDiagnosticsReport(aReport).toPath();
        theExchange.setStatusCode(StatusCodes.OK);
        theExchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/zip");
        Files.copy(aFile, theExchange.getOutputStream());
        theExchange.endExchange();
    }
}
