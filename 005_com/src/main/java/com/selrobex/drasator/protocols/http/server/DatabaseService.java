package com.selrobex.drasator.protocols.http.server;

import com.selrobex.common.base.Dates;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Streams;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.common.rdf.rio.RDFObfuscator;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.selrobex.common.rdf.rio.RDFWriters2;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.impl.NamespacesAccumulator;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.icv.ConstraintDb;
import com.selrobex.drasator.icv.ConstraintDbProvider;
import com.selrobex.drasator.icv.shacl.ShaclBasedDataModelGenerator;
import com.selrobex.drasator.icv.shacl.ShaclConstraint;
import com.google.common.base.Functions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.inject.Provider;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.io.JSON;
import com.drasator.http.server.undertow.HttpPath;
import com.drasator.http.server.undertow.HttpService;
import com.drasator.http.server.undertow.RequestPriority;
import com.drasator.http.server.undertow.Route;
import com.drasator.http.server.undertow.Router;
import com.drasator.http.server.undertow.jaxrs.ExtractRoutes;
import com.drasator.http.server.undertow.jaxrs.Priority;
import com.drasator.http.server.undertow.util.MultiPartParserDefinition;
import com.drasator.model.DataModel;
import com.drasator.model.DataModelBuilder;
import com.drasator.model.DataModelFormat;
import com.drasator.model.DataModelGeneratorOptions;
import com.drasator.model.DataModelWriter;
import com.drasator.model.DataModelWriterOptions;
import com.drasator.model.DataModelWriters;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Resource;
import com.drasator.stark.Values;
import com.drasator.stark.io.FileFormat;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriters;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.form.FormData;
import io.undertow.server.handlers.form.FormDataParser;
import io.undertow.server.handlers.form.FormParserFactory;
import io.undertow.util.Headers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * HTTP services for a database
 */
@Path("{db}")
@Tag(name = "DB Admin", description = "Database administration operations", extensions = @Extension(name = "x-tagGroup", properties = @ExtensionProperty(name = "name", value = "Database")))
public final class DatabaseService extends KernelHttpService {

	private final Options mServerOptions;

	// Handed to the SPARQLProtocol service each time routes() builds its nested services.
	private Set<ServiceDescription> mExternalServiceDescriptions;

	// Resolved per request, and only when a model is generated from SHACL input, to open the
	// constraint store of the connection's database.
	private final Provider<ConstraintDbProvider> mConstraintDbProvider;

	DatabaseService(Provider<Kernel> theKernelProvider, Options theOptions, Set<ServiceDescription> theExternalServiceDescriptions,
	                Provider<ConstraintDbProvider> theConstraintDbProvider) {
		super(theKernelProvider);
		this.mServerOptions = theOptions;
		mExternalServiceDescriptions = theExternalServiceDescriptions;
		mConstraintDbProvider = theConstraintDbProvider;
	}

	@Nonnull
	@Override
	public String name() {
		return "Database";
	}

	// The returned Iterable is a lambda, so each call to iterator() runs ExtractRoutes again and
	// builds a new StatusService, while the nested services are built once per routes() call.
	@Override
	@Nonnull
	public Iterable<Route> routes(@Nonnull final HttpPath theRoot) {
		// These services get aRoot, which already holds the db variable, so their routes sit below
		// this service's {db} segment.
		final List<HttpService> aServices = Lists.newArrayList(
				new SPARQLProtocol(mKernel, mExternalServiceDescriptions),  // query
				new SPARQLUpdate(mKernel), // update
				new GraphStoreProtocol(mKernel), // data
				new TransactionService(mKernel)); // transaction
		final HttpPath aRoot = theRoot.var("db");

		// This class's own routes are extracted against theRoot, while nested and status routes
		// use aRoot; the status metric filter builds a prefix such as "databases.foo" for db
		// "foo", or "databases.foo>size" when a field "size" is also given, and a request with no
		// db parameter fails with IllegalArgumentException.
		return () -> Iterators.concat(ExtractRoutes.process(this, theRoot).iterator(),

				// routes of the nested services, hosted under .../{db}
				aServices.stream().flatMap(aService -> Streams.stream(aService.routes(aRoot))).iterator(),
				new StatusService(mKernel.get().metrics(), (theExchange, theName, theMetric) -> theName.startsWith(String.format("%s.%s%s",
					"databases",
					HttpServerExchanges.Requests.parameter(theExchange, "db")
						.orElseThrow(IllegalArgumentException::new),
					HttpServerExchanges.Requests.parameter(theExchange, "field")
						.map(theField -> ">" + theField)
						.orElse(""))),
					// checks that the database can be opened
					ex -> {
						final String aDb = ProtocolUtils.requiredParameter(ex, "db");
						// The connection is closed at once, so the check returns true only when
						// opening succeeds; a failure to open propagates as an exception rather
						// than returning false.
						mKernel.get().getConnection(aDb, Kernel.NO_TX, false, true).close();
						return true;
                    }
				).routes(aRoot.segment("status")).iterator()
		);
	}

	// Responds with the kernel's authentication result for the database as Gson-serialized JSON.
	@GET
	@Path("authenticate")
	@Produces("application/json")
	@Priority(RequestPriority.ADMIN)
	@Operation(hidden = true)
	public void authenticate(HttpServerExchange theExchange) {
		final String aDb = ProtocolUtils.requiredParameter(theExchange, "db");

		Options aMeta = mKernel.get().authenticate(aDb, false);

		HttpServerExchanges.Responses.writeJSON(theExchange, JSON.GSON.toJson(aMeta));
	}

	/**
	 * Get DB Size
	 */
	@GET
	@Path("size")
	@Produces({MediaType.TEXT_PLAIN})
	@Operation(
			summary = "Get DB Size",
			description = "Retrieve the size of the db. Size is approximate unless the exact parameter is set to true",
			parameters = @Parameter(name = "exact", in = ParameterIn.QUERY, schema = @Schema(type = "boolean"), description = "Whether to request that the database size be exact instead of approximate"),
			responses = {
					@ApiResponse(
							responseCode = "200",
							description = "The size (in triples) of the database",
							content = @Content(
									mediaType = MediaType.TEXT_PLAIN,
									schema = @Schema(type = "integer")
							)
					)
			}
	)
	public void size(HttpServerExchange theExchange) {
		final String aDb = ProtocolUtils.requiredParameter(theExchange, "db");

		// conditionally upgrade to exact size
		boolean aExact = HttpServerExchanges.Requests.parameter(theExchange, "exact")
				.map(Boolean::new)
				.orElse(false);

		// the given transaction is only used for the exact size
		UUID aTx = aExact ? HttpServerExchanges.Requests.parameter(theExchange, "transaction")
				.map(UUID::fromString)
				.orElse(Kernel.NO_TX)
				: Kernel.NO_TX;

		// With no exact flag the connection is opened with NO_TX even if a transaction parameter
		// is sent; a malformed transaction UUID makes UUID.fromString throw
		// IllegalArgumentException.
		try (DatabaseConnection aConn = mKernel.get().getConnection(aDb, aTx, false, true)) {
			// Any value of exact other than "true", compared ignoring case, counts as false, so
			// the cheaper approximate size is used.
			long aSize = aExact ? aConn.exactSize() : aConn.size();

			HttpServerExchanges.Responses.contentType(theExchange, MediaType.TEXT_PLAIN_TYPE)
					.setStatusCode(200)
					.getResponseSender()
					.send(Long.toString(aSize), HttpServerExchanges.Responses.charset(theExchange));
		}
	}

	/**
	 * Export a database with obfuscation given the obfuscation configuration stream.
	 */
	@POST
	@Path("export")
	@Produces({"text/turtle", "application/x-turtle", "application/rdf+xml", "application/n-triples", "text/plain", "application/ld+json", "text/n3", "application/trig", "application/x-trig", "application/trix", "application/n-quads", "text/x-nquads", "application/rdf+json", "application/x-binary-rdf"})
	@Operation(summary = "Export database (obfuscated)",
			requestBody = @RequestBody(
					required = true,
					description = "Obfuscation configuration",
					content = @Content(
							mediaType = "text/turtle",
							examples = @ExampleObject(name = "OBFUSCATION_CONFIG", ref = "OBFUSCATION_CONFIG")
					)
			),
			responses = {
					@ApiResponse(responseCode = "200", ref = "DATABASE_OBF")
			})
	public void exportObfuscated(HttpServerExchange theExchange) throws Exception {
		RDFFormat aFormat = ProtocolUtils.getRDFFormat(theExchange);
		File aObfConfig = File.createTempFile("obfConfig", "." + aFormat.defaultExtension());
		try {
			try (OutputStream aOut = new FileOutputStream(aObfConfig)) {
				// Blocking mode must be on before Undertow allows reading the request body through
				// getInputStream.
				theExchange.startBlocking();
				ByteStreams.copy(theExchange.getInputStream(), aOut);
				// The configuration is read from the copied file, so the whole request body must
				// be copied first; the export then runs while the file still exists.
				RDFObfuscator aObfuscator = new RDFObfuscator(aObfConfig.getAbsolutePath());
				export(theExchange, aObfuscator);
			}
		}
		finally {
			// The temp file is deleted on both success and failure; the boolean result of delete
			// is ignored.
			aObfConfig.delete();
		}
	}

	@GET
	@Path("export")
	@Produces({"text/turtle", "application/x-turtle", "application/rdf+xml", "application/n-triples", "text/plain", "application/ld+json", "text/n3", "application/trig", "application/x-trig", "application/trix", "application/n-quads", "text/x-nquads", "application/rdf+json", "application/x-binary-rdf"})
	@Operation(summary = "Export database",
			parameters = {
					@Parameter(name = "obf", in = ParameterIn.QUERY, schema = @Schema(type = "string"), description = "Path to an obfuscation configuration file, or DEFAULT")
			},
			responses = {
					@ApiResponse(responseCode = "200", ref = "DATABASE")
			})
	public void export(HttpServerExchange theExchange) throws Exception {
		RDFObfuscator aObfuscator = null;

		Optional<String> aObfOpt = HttpServerExchanges.Requests.parameter(theExchange, "obf");
		if (aObfOpt.isPresent()) {
			String aStr = aObfOpt.get();
			if ("DEFAULT".equals(aStr) || "".equals(aStr)) {
				aObfuscator = new RDFObfuscator();
			}
			else {
				aObfuscator = new RDFObfuscator(aStr);
			}
		}

		export(theExchange, aObfuscator);
	}

	private void export(HttpServerExchange theExchange, RDFObfuscator theObfuscator) throws IOException {
		final String aDb = ProtocolUtils.requiredParameter(theExchange, "db");
		// Each graph-uri value becomes an IRI; with none given only the default context is
		// exported.
		final List<Resource> aGraphURIs = ProtocolUtils.parameters(theExchange, "graph-uri")
				.map(Values::iri)
				.collect(Collectors.toList());

		// Only the presence of server-side is checked, so server-side=false still selects a
		// server-side export.
		final boolean isServerSide = HttpServerExchanges.Requests.parameter(theExchange, "server-side").isPresent();

		final RDFFormat aFormat;
		final FileFormat.Compression aCompression;
		if (isServerSide) {
			String aFormatName = HttpServerExchanges.Requests.parameter(theExchange, "format")
					.orElse(RDFFormats.TURTLE.name());

			// An unknown format name fails before any output is opened, e.g. format=XYZ gives
			// IllegalArgumentException("Unknown RDF format: XYZ").
			aFormat = RDFFormats.forName(aFormatName)
					.orElseThrow(() -> new IllegalArgumentException("Unknown RDF format: " + aFormatName));

			aCompression = HttpServerExchanges.Requests.parameter(theExchange, "compression")
					.map(FileFormat.Compression::of)
					.orElse(FileFormat.Compression.NONE);

		}
		else {
			// the fallback can only be NQUADS
			Iterable<MediaType> aProducesList = theExchange.getAttachment(Router.RoutingResult.ACCEPTS);
			// Turtle asked with prettify=true is written as PRETTY_TURTLE, as for queries
			aFormat = ProtocolUtils.outputFormat(theExchange, RDFFormats.NQUADS, Iterables.getFirst(aProducesList, ProtocolUtils.NQUADS_TYPE));

			aCompression = FileFormat.Compression.NONE;
		}

		// The response stream is taken here even for server-side exports, where aOut is then
		// replaced by the file stream and the exchange is answered only with a text summary.
		theExchange.startBlocking();
		OutputStream aOut = theExchange.getOutputStream();

		// Only the file stream opened here is closed by this method; the exchange's stream is left
		// to the exchange.
		boolean aCloseOnFinish = false;
		File aExportFile = null;

		if (isServerSide) {
			File aRoot = DrasatorConfiguration.getDirectory(mKernel.get().getHome(),
					mKernel.get().getConfiguration().get(DrasatorConfiguration.EXPORT_DIR));
			// mkdirs is tried only when the directory is missing; if it still cannot be created
			// the export stops before any file is opened.
			if (!aRoot.exists() && !aRoot.mkdirs()) {
				throw new DrasatorException("Export directory does not exist and cannot be created");
			}

			String aDate = Dates.date(new Date());
			String aExtension = aFormat.defaultExtension() + aCompression.extension();
			// The file name is db, a dash, the formatted date, a dot, then the format extension
			// followed by the compression extension.
			aExportFile = new File(aRoot, aDb + "-" + aDate + "." + aExtension);
			int aCount = 0;
			// On a name clash a counter starting at 0 is inserted before the extension, e.g.
			// db-DATE.0.EXT, then db-DATE.1.EXT, until an unused name is found, so an existing
			// export is never overwritten.
			while (aExportFile.exists()) {
				aExportFile = new File(aRoot, aDb + "-" + aDate + "." + aCount++ + "." + aExtension);
			}
			aCloseOnFinish = true;
			// The file stream is wrapped by the chosen compression, so all statements pass through
			// it.
			aOut = aCompression.compress((OutputStream) new FileOutputStream(aExportFile));
		}
		else {
			// Content type, attachment file name and status are set before any statement is
			// written, since they are headers and must precede the streamed body.
			HttpServerExchanges.Responses.contentType(theExchange, aFormat.defaultMimeType());
			HttpServerExchanges.Responses.contentDisposition(theExchange,
					String.format("attachment; filename=\"export.%s\"", aFormat.defaultExtension()));
			theExchange.setStatusCode(200);
		}

		try {
			try (DatabaseConnection aConn = mKernel.get().getConnection(aDb, Kernel.NO_TX, false, true)) {
				// A transaction is begun only to read the export and is always rolled back in the
				// finally below, so the export commits nothing.
				aConn.begin();

				try {
					// An empty Optional from export becomes an empty source, so the writer still
					// runs and reports a count of 0.
					StatementSource aSrc = aConn
							.export(aGraphURIs.isEmpty() ? ImmutableList.of(Contexts.DEFAULT) : aGraphURIs)
							.orElse(StatementSources.empty());

					Stopwatch aStopwatch = Stopwatch.createStarted();

					final RDFWriter aWriter;
					final Iterable<Namespace> aNamespaces;
					if (theObfuscator != null) {
						try {
							aWriter = RDFWriters2.createObfuscatedWriter(aFormat, aOut, theObfuscator);
							aNamespaces = theObfuscator.namespaces();
						}
						catch (Exception e) {
							throw new DrasatorException("There was an error parsing the obfuscation configuration for the export", e);
						}
					}
					else {
						aWriter = RDFWriters.to(aOut, aFormat).get();
						aNamespaces = aConn.getNamespaces();
					}
					// The returned count of written statements is reported only in the server-side
					// summary.
					long aSize = StatementSources.write(aSrc, Optional.of(aNamespaces), aWriter, false);

					aStopwatch.stop();

					// The server-side reply is plain text such as "Exported 1,234 statements from
					// foo to /path/file in 2.1 s", with the count grouped by %,d and the time from
					// the stopwatch's toString.
					if (isServerSide) {
						HttpServerExchanges.Responses.contentType(theExchange, "text/plain")
								.setStatusCode(200)
								.getResponseSender()
								.send(String.format("Exported %,d statements from %s to %s in %s",
										aSize,
										aConn.getName(),
										aExportFile.getAbsolutePath(),
										aStopwatch));
					}
					else {
						// Ending the exchange completes the streamed download; the server-side
						// branch instead finishes through the response sender.
						theExchange.endExchange();
					}
				}
				finally {
					aConn.rollback();
				}
			}
		}
		finally {
			// Closing the compressed file stream flushes its remaining data; this runs even when
			// the export throws.
			if (aCloseOnFinish) {
				aOut.close();
			}
		}
	}

	/**
	 * Get namespaces
	 */
	@GET
	@Path("namespaces")
	@Produces({MediaType.APPLICATION_JSON})
	@Operation(
			summary = "Get namespaces",
			description = "Retrieve the namespaces stored in the database",
			responses = {
					@ApiResponse(
							responseCode = "200",
							description = "A JSON object listing the prefixes and IRIs of the stored namespaces",
							content = @Content(
									mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(ref = "JSON_NAMESPACES")
							)
					)
			}
	)
	public void getNamespaces(HttpServerExchange theExchange) {
		// Reads the NAMESPACES option for the database and wraps the Gson array in a JSON object
		// by string concatenation.
		final String aDb = ProtocolUtils.requiredParameter(theExchange, "db");

		Collection<Namespace> aExistingNamespaces =
				mKernel.get()
						.getOptions(aDb, ImmutableSet.of(DatabaseOptions.NAMESPACES))
						.get(DatabaseOptions.NAMESPACES);

		HttpServerExchanges.Responses.writeJSON(theExchange, "{ \"namespaces\": " + JSON.GSON.toJson(aExistingNamespaces) + " }");
	}

	// Merges namespaces declared in RDF sent either as one body or as multipart file parts into
	// the stored ones, saves the result and returns the count reported by the accumulator with the
	// full new list.
	@POST
	@Path("namespaces")
	@Consumes({MediaType.MULTIPART_FORM_DATA,
			"text/turtle", "application/x-turtle", "application/rdf+xml", "application/n-triples", "text/plain",
			"application/ld+json", "text/n3", "application/trig", "application/x-trig", "application/trix",
			"application/n-quads", "text/x-nquads"})
	@Produces({MediaType.APPLICATION_JSON})
	@Operation(
			summary = "Import namespaces",
			description = "Add namespaces to the database via a block or blocks of RDF that declares them",
			requestBody = @RequestBody(ref = "RDF_REQUIRED"),
			responses = {
					@ApiResponse(
							responseCode = "200",
							description = "A JSON object listing the prefixes and IRIs of the stored namespaces",
							content = @Content(
									mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(ref = "JSON_NAMESPACES")
							)
					)
			}
	)
	public void importNamespaces(HttpServerExchange theExchange) throws IOException {
		final String aDb = ProtocolUtils.requiredParameter(theExchange, "db");

		Collection<Namespace> aExistingNamespaces =
				mKernel.get()
						.getOptions(aDb, ImmutableSet.of(DatabaseOptions.NAMESPACES))
						.get(DatabaseOptions.NAMESPACES);
		// Collectors.toMap throws IllegalStateException if two stored namespaces share a prefix.
		Map<String, Namespace> aNextNamespacesByPrefix = aExistingNamespaces.stream()
				.collect(Collectors.toMap(Namespace::prefix, Functions.identity()));

		// The callback returns false when the prefix is already bound to the same IRI and true
		// after binding a new prefix or rebinding an existing one to a different IRI, which
		// replaces the old entry.
		NamespacesAccumulator aNamespaceAccumulator = new NamespacesAccumulator(
				(String thePrefix, String theURI) -> {
					Namespace aNextNamespaceForPrefix = aNextNamespacesByPrefix.get(thePrefix);
					if(aNextNamespaceForPrefix != null) {
						if(aNextNamespaceForPrefix.iri().equals(theURI)) {
							return false;
						}
						else {
							aNextNamespacesByPrefix.remove(thePrefix);
						}
					}
					aNextNamespacesByPrefix.put(thePrefix, Values.namespace(thePrefix, theURI));
					return true;
				});

        int aNumImportedNamespaces = 0;
		// A missing Content-Type header yields null, which is not multipart-compatible, so the
		// body is then parsed as one RDF document.
		if (!MediaType.MULTIPART_FORM_DATA_TYPE.isCompatible(HttpServerExchanges.Requests.contentType(theExchange).orElse(null))) {
			// The format comes from the request headers and falls back to N-Quads.
			final RDFFormat aRDFFormat = ProtocolUtils.formatFromHeaders(theExchange.getRequestHeaders()).orElse(RDFFormats.NQUADS);
			theExchange.startBlocking();
			aNumImportedNamespaces = aNamespaceAccumulator.accumulateNamespaces(RDFStreams.forStream(theExchange.getInputStream()).format(aRDFFormat));
		}
		else {
			MultiPartParserDefinition aMultiPartParserDefinition = new MultiPartParserDefinition();
			// The factory is built with only the multipart parser; createParser returns null for
			// other content, and then nothing is imported but the unchanged namespaces are still
			// saved and returned.
			FormParserFactory aFormParserFactory = FormParserFactory.builder(false)
												.addParser(aMultiPartParserDefinition).build();
			FormDataParser aParser = aFormParserFactory.createParser(theExchange);
			if (aParser != null) {
				theExchange.startBlocking();
				List<InputStream> aFilesList = new LinkedList<>();
				FormData aData = aParser.parseBlocking();
				for (String aElem : aData) {
					// The field named "root" is skipped; every other field must be an uploaded
					// file.
					if ("root".equals(aElem)) {
						continue;
					}

					// Only the first value of each field name is read, so further files under the
					// same name are ignored.
					FormData.FormValue aFormValue = aData.getFirst(aElem);

					if (!aFormValue.isFile()) {
						throw new IllegalArgumentException("Not a file: " + aFormValue.getValue());
					}

					java.nio.file.Path aPath = aData.getFirst(aElem).getPath();

					try (InputStream aInputStream = new BufferedInputStream(new FileInputStream(aPath.toFile()))) {
						// Part headers decide the format first; otherwise it is guessed from the
						// file name or, without one, from the name parameter of the part's
						// Content-Disposition, with null as the guess's default.
						final RDFFormat aRDFFormat = ProtocolUtils.formatFromHeaders(aFormValue.getHeaders())
								.orElse(RDFFormats.forFile(aFormValue.getFileName() != null
										? aFormValue.getFileName()
										: Headers.extractQuotedValueFromHeader(aFormValue.getHeaders().get(Headers.CONTENT_DISPOSITION).getFirst(), "name"),
										null));
						// Counts from all parts are summed into the total reported in the
						// response.
						aNumImportedNamespaces += aNamespaceAccumulator.accumulateNamespaces(RDFStreams.forStream(aInputStream).format(aRDFFormat));
					}
				}
			}
		}

		// An immutable copy of the merged map's values is both stored and listed in the response.
		Collection<Namespace> aNextNamespaces = ImmutableSet.copyOf(aNextNamespacesByPrefix.values());

		JsonObject aJsonObject = new JsonObject();
		aJsonObject.addProperty("numImportedNamespaces", aNumImportedNamespaces);
		JsonArray aNamespacesArray = new JsonArray();
		for (Namespace aNamespace : aNextNamespaces) {
			aNamespacesArray.add(String.format("%s=%s", aNamespace.prefix(), aNamespace.iri()));
		}
		aJsonObject.add("namespaces", aNamespacesArray);

		// The option is saved before the response is written, so a failed write still leaves the
		// merged namespaces stored.
		mKernel.get().setOption(aDb, DatabaseOptions.NAMESPACES, aNextNamespaces);

		HttpServerExchanges.Responses.writeJSON(theExchange, JSON.GSON.toJson(aJsonObject));
	}

	// Builds a data model from the database in the requested input format and writes it in the
	// requested output format; output defaults to text and input to OWL.
	@GET
	@Path("model")
	@Produces({"text/turtle", "application/x-turtle", "application/rdf+xml", "application/n-triples", "text/plain", "application/ld+json", "text/n3", "application/trig", "application/x-trig", "application/trix", "application/n-quads", "text/x-nquads", "text/plain", "application/graphql"})
	@Operation(summary = "Generate Model",
			description = "Generate the reasoning model used by this database in various formats",
			parameters = {
					@Parameter(ref = "reasoning"),
					@Parameter(name = "output", description = "Desired output format (text, owl, shacl, sql, graphql)", in = ParameterIn.QUERY),
			},
			responses = {
					@ApiResponse(responseCode = "200", ref = "REASONING_MODEL")
			})
	public void generateModel(HttpServerExchange theExchange) {

		try (DatabaseConnection aConn = openConnection(theExchange)) {
			// The output format is checked for a writer before any model is generated, so an
			// unsupported format fails early.
			DataModelFormat aOutputFormat = getERFormat(theExchange, "output", DataModelFormat.TEXT);

			DataModelWriter aWriter = DataModelWriters.getWriter(aOutputFormat).orElseThrow(() -> new IllegalArgumentException("Cannot write schema in " + aOutputFormat + " format"));

			DataModelFormat aInputFormat = getERFormat(theExchange, "input", DataModelFormat.OWL);
			// Any value other than "true", ignoring case, turns provenance off; turning it on is
			// allowed only with SHACL output.
			Boolean aIncludeProvenance = HttpServerExchanges.Requests.parameter(theExchange, DataModelGeneratorOptions.INCLUDE_PROVENANCE_VIRTUAL.getName()).map(Boolean::new).orElse(false);

			if (aIncludeProvenance && aOutputFormat != DataModelFormat.SHACL) {
				throw new IllegalArgumentException("Output format SHACL required with " + DataModelGeneratorOptions.INCLUDE_PROVENANCE_VIRTUAL.getName() + " option.");
			}

			Options aInputOptions = Options.create().
					set(DataModelGeneratorOptions.INPUT_FORMAT, aInputFormat).
					set(DataModelGeneratorOptions.INCLUDE_PROVENANCE_VIRTUAL, aIncludeProvenance);

			// the input limit and the input graphs come as the client sends its options: under the options' names
			HttpServerExchanges.Requests.parameter(theExchange, DataModelGeneratorOptions.INPUT_SIZE_LIMIT.getName())
					.map(Integer::valueOf)
					.ifPresent(theLimit -> aInputOptions.set(DataModelGeneratorOptions.INPUT_SIZE_LIMIT, theLimit));
			// Each value becomes an IRI; the input graphs option is set only when at least one
			// graph is given, and a non-numeric size limit makes Integer.valueOf throw
			// NumberFormatException.
			Set<IRI> aInputGraphs = HttpServerExchanges.Requests.parameters(theExchange, DataModelGeneratorOptions.INPUT_GRAPHS.getName()).stream()
					.map(Values::iri)
					.collect(Collectors.toSet());
			if (!aInputGraphs.isEmpty()) {
				aInputOptions.set(DataModelGeneratorOptions.INPUT_GRAPHS, aInputGraphs);
			}

			// An empty result means the connection cannot build a model from that input format and
			// is reported as IllegalArgumentException.
			DataModelBuilder aBuilder = aConn.generateDataModel(aInputOptions)
					.orElseThrow(() -> new IllegalArgumentException("Cannot generate schema from " + aInputFormat + " input"));

			// the shapes that icv add stored for the database, whether or not its ICV guard is on
			if (aInputFormat == DataModelFormat.SHACL) {
				// The constraint store is closed by the try as soon as its shapes have been added
				// to the builder.
				try (ConstraintDb aConstraints = mConstraintDbProvider.get().openConstraintDb(aConn.getName())) {
					// Only SHACL constraints are kept, and their shapes are added to the same
					// builder with the same input options before build.
					new ShaclBasedDataModelGenerator(Iterables.transform(Iterables.filter(aConstraints.getConstraints(), ShaclConstraint.class),
					                                                     ShaclConstraint::getShape))
							.generate(aBuilder, aInputOptions);
				}
			}
			DataModel aModel = aBuilder.build();

			// RDF serialization used by the RDF based outputs, pretty turtle by default
			RDFFormat aOutputRDFFormat = ProtocolUtils.outputFormat(theExchange, RDFFormats.PRETTY_TURTLE);

			// Blocking mode is needed before getOutputStream, and the content type must be set
			// before the writer starts the body.
			theExchange.startBlocking();
			setContentType(theExchange, aOutputFormat, aOutputRDFFormat);

			// The writer gets the database's namespaces as prefixes and the RDF serialization
			// chosen from the request.
			Options aOutputOptions = Options.create()
					.set(DataModelWriterOptions.NAMESPACES, aConn.getNamespaces())
					.set(DataModelWriterOptions.SERIALIZATION_FORMAT, aOutputRDFFormat);

			aWriter.write(theExchange.getOutputStream(), aModel, aOutputOptions);
		}

		// The exchange is ended only after the connection is closed; an exception thrown earlier
		// skips this line.
		theExchange.endExchange();
	}

	// Maps a query parameter to a DataModelFormat through forName, using theDefaultFormat when the
	// parameter is absent.
	private DataModelFormat getERFormat(HttpServerExchange theExchange, String theParam, DataModelFormat theDefaultFormat) {
		return HttpServerExchanges.Requests.parameter(theExchange, theParam)
				.map(DataModelFormat::forName)
				.orElse(theDefaultFormat);
	}

	// Sets the response content type for a model output format; for formats not handled below no
	// header is set.
	private void setContentType(HttpServerExchange theExchange, DataModelFormat theFormat, RDFFormat theRDFFormat) {

		String contentType = null;

		// OWL, SHACL and SQL output is RDF, so it takes the MIME type of the chosen RDF
		// serialization, e.g. pretty Turtle by default.
		if (theFormat.equals(DataModelFormat.OWL) || theFormat.equals(DataModelFormat.SHACL) || theFormat.equals(DataModelFormat.SQL)) {
			contentType = theRDFFormat.defaultMimeType();
		}
		else if (theFormat.equals(DataModelFormat.GRAPHQL)) {
			contentType = "application/graphql";
		}
		else if (theFormat.equals(DataModelFormat.TEXT)) {
			contentType = "text/plain";
		}

		if (contentType != null) {
			HttpServerExchanges.Responses.contentType(theExchange, contentType);
		}
	}
}
