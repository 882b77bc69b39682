/*
 * Serves the integrity-constraint and SHACL endpoints of one database: listing stored constraints,
 * checking whether data meets given constraints, streaming the violations as multipart output, and
 * producing a SHACL validation report. Each handler opens a ValidationContext in
 * try-with-resources. The context parses the request parameters and the constraint body, opens a
 * connection and picks a validator; the handler then queries that validator and writes the
 * response. RDF responses go through writeStatements, which picks the serialization from the
 * routed Accept list and turns every failure into an IOException. Each transaction route calls its
 * plain handler unchanged.
 */
package com.selrobex.drasator.protocols.http.icv.server;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.base.ProgressReporter;
import com.selrobex.common.base.Streams;
import com.selrobex.common.io.UncloseableOutputStream;
import com.selrobex.common.net.MediaTypes;
import com.selrobex.common.net.RDFMediaTypes;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.cache.api.CacheConnectionOptions;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.icv.Constraint;
import com.selrobex.drasator.icv.ConstraintViolation;
import com.selrobex.drasator.icv.ICV;
import com.selrobex.drasator.icv.ICVLimit;
import com.selrobex.drasator.icv.ICVOptions;
import com.selrobex.drasator.icv.ICValidator;
import com.selrobex.drasator.icv.ICValidatorIndex;
import com.selrobex.drasator.icv.ValidationOptions;
import com.selrobex.drasator.icv.ValidationReporter;
import com.selrobex.drasator.icv.security.ICVResourceType;
import com.selrobex.drasator.plan.GraphFilter;
import com.selrobex.drasator.plan.GraphMapper;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.protocols.http.server.KernelHttpService;
import com.selrobex.drasator.protocols.http.server.ProtocolUtils;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.ShiroUtils;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.google.inject.Injector;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.io.MultipartResponseOutputStream;
import com.drasator.http.server.undertow.HttpServiceLoader;
import com.drasator.http.server.undertow.Router;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.ParserOptions;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriters;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.io.QueryResultFormats;
import com.drasator.stark.query.io.QueryResultWriters;
import com.drasator.stark.query.io.SelectQueryResultWriter;

import io.swagger.v3.oas.annotations.ExternalDocumentation;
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
import io.undertow.util.Headers;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Every route below is relative to this path, so each handler can rely on a "db" path parameter
 * being present.
 */
@Path("{db}/icv")
@Tag(name = "Integrity Constraints / SHACL",
     extensions =  @Extension(name = "x-tagGroup",
                              properties =  @ExtensionProperty(name = "name", value = "Database"))
)
public final class ICVHttpService extends KernelHttpService {

	// Resolved once per service instance and shared by every ICValidatorIndex that a request's
	// ValidationContext builds.
	private final ICVLimit mICVLimit;

	public ICVHttpService(HttpServiceLoader.ServerContext theContext) {
		super(theContext);

		// Pulls the injector out of the server context so the limit comes from the same bindings
		// as the rest of the kernel services.
		Injector i = theContext.get(KernelHttpService.KEY_INJECTOR).get();
		mICVLimit = i.getInstance(ICVLimit.class);
	}

	// Identifier of this service, a fixed "ICV".
	@Nonnull
	@Override
	public String name() {
		return "ICV";
	}

	// Requires READ on the database's constraints, then serializes the constraints reported by the
	// chosen validator as RDF. It still builds a full ValidationContext, so the request body is
	// parsed and a connection is opened. The constraints may come from a validator supplied by the
	// connection or from the local index.
	@GET
	@Produces({"text/turtle", "application/x-turtle",
	           "application/rdf+xml",
	           "application/n-triples", "text/plain",
	           "application/ld+json",
	           "text/n3",
	           "application/trig", "application/x-trig", "application/n-quads", "text/x-nquads",
	           "application/x-binary-rdf",
	})
	@Operation(summary = "List constraints",
	           responses =  @ApiResponse(responseCode = "200",
	                                     description = "Constraints in RDF format",
					                     content = {
					                             @Content(mediaType = "text/turtle", examples =  {@ExampleObject(name = "ICV_CONSTRAINT_TTL", ref = "ICV_CONSTRAINT_TTL")}),
					                             @Content(mediaType = "application/trig", examples =  {@ExampleObject(name = "ICV_CONSTRAINT_TTL", ref = "ICV_CONSTRAINT_TTL")}),
					                             @Content(mediaType = "application/rdf+xml", examples =  {@ExampleObject(name = "ICV_CONSTRAINT_RDFXML", ref = "ICV_CONSTRAINT_RDFXML")}),
					                             @Content(mediaType = "application/n-triples", examples =  {@ExampleObject(name = "ICV_CONSTRAINT_TTL", ref = "ICV_CONSTRAINT_TTL")}),
					                             @Content(mediaType = "application/n-quads", examples =  {@ExampleObject(name = "ICV_CONSTRAINT_TTL", ref = "ICV_CONSTRAINT_TTL")}),
					                             @Content(mediaType = "application/ld+json", examples =  {@ExampleObject(name = "ICV_CONSTRAINT_JSONLD", ref = "ICV_CONSTRAINT_JSONLD")})
					                     }
	           ),
	           extensions =  @Extension(name = "x-sort-order",
	                                    properties =  @ExtensionProperty(name = "group", value = "0"))
	)
	public void getConstraints(HttpServerExchange theExchange) throws IOException {
		final String aDb = HttpServerExchanges.Requests.requiredParameter(theExchange, "db");

		// The permission check runs before the context is created, so no connection is opened for
		// a request that fails it.
		ShiroUtils.require(ActionType.READ, ICVResourceType.CONSTRAINTS, aDb);

		try (ValidationContext cxt = new ValidationContext(theExchange)) {
			// Turns the constraint objects back into statements, so writeStatements can serialize
			// them in whatever RDF format was negotiated.
			StatementSource aSrc = ICV.constraintsToSource(cxt.validator.getConstraints());
			writeStatements(theExchange, aDb, aSrc);
			// writeStatements has already called endResponse; ending the exchange here also
			// completes it on the path where the format writer returned without error.
			theExchange.endExchange();
		}
	}

	// Answers a single boolean: whether the active graphs satisfy the constraints from the request
	// body. If the body holds no constraints, the ones stored for the database are used, because
	// createValidator substitutes them.
	@POST
	@Path("validate")
	@Produces({"text/boolean", "application/json"})
	@Operation(summary = "Validate constraints",
	           description = "Determine whether or not the given constraints are valid",
	           requestBody =  @RequestBody(ref = "ICV_CONSTRAINT"),
	           responses =  @ApiResponse(responseCode = "200", ref = "ICV_CONSTRAINT_VALIDATION"),
	           extensions =  @Extension(name = "x-sort-order", properties = {@ExtensionProperty(name = "group", value = "1"), @ExtensionProperty(name = "order", value = "1")})
	)
	public void validateConstraints(HttpServerExchange theExchange) throws IOException {
		try (ValidationContext cxt = new ValidationContext(theExchange)) {
			// The constraints array was filled after createValidator ran, so it already holds any
			// stored constraints that were substituted.
			boolean aValidationResult = cxt.validator.isValid(cxt.activeGraphs, cxt.constraints);

			// Only the first routed Accept type matters; with none, JSON is assumed.
			MediaType aAccept = cxt.getAcceptType(MediaType.APPLICATION_JSON_TYPE);

			if (aAccept.isCompatible(MediaType.APPLICATION_JSON_TYPE)) {
				JsonObject aObj = new JsonObject();
				aObj.addProperty("valid", aValidationResult);
				HttpServerExchanges.Responses.writeJSON(theExchange, aObj);
			}
			else {
				HttpServerExchanges.Responses.contentType(theExchange, MediaType.valueOf("text/boolean"))
				             .setStatusCode(200)
				             .getResponseSender()
				             .send(Boolean.toString(aValidationResult));
			}
			theExchange.endExchange();
		}
	}

	// Same behaviour as validateConstraints. The transaction id in the path takes effect only
	// through the connection options that ValidationContext reads from the exchange.
	@POST
	@Path ("{txid}/validate")
	@Produces({"text/boolean", "application/json"})
	@Operation(summary = "Validate constraints in transaction",
	           description = "Determine whether or not the given constraints are valid",
	           requestBody =  @RequestBody(ref = "ICV_CONSTRAINT"),
	           responses =  @ApiResponse(responseCode = "200", ref = "ICV_CONSTRAINT_VALIDATION"),
	           extensions =  @Extension(name = "x-sort-order", properties = {@ExtensionProperty(name = "group", value = "1"), @ExtensionProperty(name = "order", value = "2")})
	)
	public void validateInTx(HttpServerExchange theExchange) throws IOException {
		validateConstraints(theExchange);
	}

	// Streams each violated constraint as a pair of multipart/mixed parts. The first part is the
	// constraint in RDF/XML. The second is the offending bindings as SPARQL XML results.
	@POST
	@Path("violations")
	@Produces({"multipart/mixed"})
	@Operation(summary = "Show violations",
	           description = "Show any violations that the database has with respect to the given constraints",
	           requestBody =  @RequestBody(ref = "ICV_CONSTRAINT"),
	           responses =  @ApiResponse(responseCode = "200", ref = "ICV_CONSTRAINT_VIOLATIONS"),
	           extensions =  @Extension(name = "x-sort-order", properties = {@ExtensionProperty(name = "group", value = "2"), @ExtensionProperty(name = "order", value = "1")})
	)
	public void violations(HttpServerExchange theExchange) throws IOException {
		try (ValidationContext cxt = new ValidationContext(theExchange)) {

			// The boundary has to be fixed before the Content-Type header is set, because the
			// header announces it and every part separator reuses it.
			String aBoundary = MultipartResponseOutputStream.generateBoundary();

			HttpServerExchanges.Responses.contentType(theExchange, String.format("%s; boundary=\"%s\"", MediaTypes.MULTIPART_MIXED.toString(), aBoundary));

			// The violation iterator is closed by this inner try, before the context closes its
			// validator and connection.
			try (CloseableIterator<ConstraintViolation<BindingSet>> aIter = cxt.validator.getViolationBindings(cxt.activeGraphs, cxt.constraints)) {
				// With no violations, the response is an empty body of length 0 rather than an
				// empty multipart document. The early return still passes through both try blocks,
				// so the iterator and the context are closed.
				if (!aIter.hasNext()) {
					HttpServerExchanges.Responses.contentLength(theExchange, 0L)
					         .endExchange();
					return;
				}
				// Undertow only hands out the exchange output stream for synchronous writes in
				// blocking mode.
				theExchange.startBlocking();

				// Every part is written through this one stream onto the exchange output, and the
				// exchange is ended separately after the final flush.
				MultipartResponseOutputStream aOut = new MultipartResponseOutputStream(new UncloseableOutputStream(theExchange.getOutputStream()), aBoundary);

				while (aIter.hasNext()) {
					ConstraintViolation<BindingSet> aViolation = aIter.next();

					// Each boundary carries the media type of the part that follows, here the
					// RDF/XML serialization of one constraint.
					aOut.writeBoundary(RDFMediaTypes.RDFXML);

					// The violation's constraint is wrapped in a one-element list, so the part
					// contains only that constraint.
					StatementSources.write(ICV.constraintsToSource(ImmutableList.of(aViolation.getConstraint())), RDFFormats.RDFXML, aOut, ProgressMonitor.silent());

					aOut.writeBoundary(RDFMediaTypes.SPARQL_XML);

					// A fresh result writer is made for each violation, so each SPARQL XML part is
					// a complete document with its own header and end.
					SelectQueryResultWriter aWriter = QueryResultWriters.to(aOut, QueryResultFormats.XML).get();

					aWriter.start();

					// The variable header is taken from the first binding set. For example, if the
					// first row binds ?s and ?p, the result columns are s and p for the whole
					// part.
					boolean hasStarted = false;

					try (CloseableIterator<BindingSet> aIteration = aViolation.getViolations()) {
						while (aIteration.hasNext()) {
							BindingSet aBindingSet = aIteration.next();

							if (!hasStarted) {
								// The variables are copied into a list before being handed to the
								// result writer.
								aWriter.variables(Lists.newArrayList(aBindingSet.variables()));
								hasStarted = true;
							}

							aWriter.handle(aBindingSet);
						}

						// The result document is closed once per violation, after its last row.
						// The binding iterator is then released by the enclosing try.
						aWriter.end();
					}
				}

				// Pushes any buffered part data to the exchange before it is ended.
				aOut.flush();
			}

			theExchange.endExchange();
		}
	}

	// Delegates to violations unchanged; the transaction is picked up from the exchange when the
	// context opens its connection.
	@POST
    @Path ("{txid}/violations")
	@Produces({"multipart/mixed"})
	@Operation(summary = "Show violations in transaction",
	           description = "Show any violations that the database has with respect to the given constraints",
	           requestBody =  @RequestBody(ref = "ICV_CONSTRAINT"),
	           responses =  @ApiResponse(responseCode = "200", ref = "ICV_CONSTRAINT_VIOLATIONS"),
	           extensions =  @Extension(name = "x-sort-order", properties = {@ExtensionProperty(name = "group", value = "2"), @ExtensionProperty(name = "order", value = "2")})
	)
	public void violationsInTx(HttpServerExchange theExchange) throws IOException {
		violations(theExchange);
	}

	// Builds a SHACL validation report and streams it as RDF. The reporter is configured from the
	// context: active graphs, the shared options (constraints, caching, simple target classes,
	// per-shape limit), the shapes, the shape graphs, the focus nodes and the overall count limit.
	@POST
	@Path ("report")
	@Produces ({"text/turtle", "application/x-turtle",
	            "application/rdf+xml",
	            "application/n-triples", "text/plain",
	            "application/ld+json",
	            "text/n3",
	            "application/trig", "application/x-trig", "application/n-quads", "text/x-nquads",
	            "application/x-binary-rdf",
	})
	@Operation(summary = "SHACL validation report",
	           description = "Produces a SHACL validation report against the specified shape(s)",
	           parameters = {@Parameter(in = ParameterIn.QUERY, name = "shapes", description = "SHACL shapes to validate"),
	                         @Parameter(in = ParameterIn.QUERY, name = "shacl.shape.graphs", description = "SHACL shape graphs to validate"),
	                         @Parameter(in = ParameterIn.QUERY, name = "nodes", description = "SHACL focus node(s) to validate"),
	                         @Parameter(in = ParameterIn.QUERY, name = "countLimit", description = "Maximum number of violations to report"),
	                         @Parameter(in = ParameterIn.QUERY, name = "shacl.targetClass.simple", schema = @Schema(ref = "SHACL_TARGETCLASS_SIMPLE")),
	                         @Parameter(in = ParameterIn.QUERY, name = "shacl.violation.limit.shape", description = "number of violation limits per SHACL shapes"),
	                         @Parameter(name="graph-uri", ref = "graph-uri"),
	                         @Parameter(name="reasoning", ref = "reasoning")
	           },
	           responses = @ApiResponse(responseCode = "200", description = "SHACL validation report", ref = "SHACL_VALIDATION_REPORT"),
	           externalDocs = @ExternalDocumentation(url = "https://www.w3.org/TR/shacl/#validation-report"),
	           extensions =  @Extension(name = "x-sort-order", properties = {@ExtensionProperty(name = "group", value = "3"), @ExtensionProperty(name = "order", value = "1")})
	)
	public void shaclValidationReport(final HttpServerExchange theExchange) throws IOException {
		try (ValidationContext cxt = new ValidationContext(theExchange)) {
			// When countLimit is absent, the context sets the limit to Integer.MAX_VALUE, so the
			// count of reported violations is effectively unbounded.
			final ValidationReporter reporter = cxt.validator.reporter()
				.graphs(cxt.activeGraphs)
				.options(cxt.mOptions)
				.shapes(cxt.shapes)
				.shapeGraphs(cxt.shapeGraphs)
				.nodes(cxt.nodes)
				.countLimit(cxt.limit);

				// Uses the connection's namespaces, not the database option read by getNamespaces,
				// as the writer prefixes. The report is emitted between start and end inside
				// writeStatements, after the headers and status are set.
				writeStatements(theExchange, cxt.conn.getNamespaces(), (writer) -> {
				writer.start();
				reporter.report(writer);
				writer.end();
			});
		}
	}

	// Delegates to shaclValidationReport; the transaction applies through the connection the
	// context opens.
	@POST
	@Path ("{txid}/report")
	@Produces ({"text/turtle", "application/x-turtle",
	            "application/rdf+xml",
	            "application/n-triples", "text/plain",
	            "application/ld+json",
	            "text/n3",
	            "application/trig", "application/x-trig", "application/n-quads", "text/x-nquads",
	            "application/x-binary-rdf",
	})
	@Operation(summary = "SHACL validation report in transaction",
	           description = "Produces a SHACL validation report against the specified shape(s)",
	           parameters = {
		           @Parameter(in = ParameterIn.QUERY, name = "shapes", description = "SHACL shapes to validate"),
	               @Parameter(in = ParameterIn.QUERY, name = "shacl.shape.graphs", description = "SHACL shape graphs to validate"),
                   @Parameter(in = ParameterIn.QUERY, name = "nodes", description = "SHACL focus node(s) to validate"),
	               @Parameter(in = ParameterIn.QUERY, name = "countLimit", description = "Maximum number of violations to report"),
	               @Parameter(in = ParameterIn.QUERY, name = "shacl.targetClass.simple", schema = @Schema(ref = "SHACL_TARGETCLASS_SIMPLE")),
	               @Parameter(in = ParameterIn.QUERY, name = "shacl.violation.limit.shape", description = "number of violation limits per SHACL shapes"),
	           },
	           responses = @ApiResponse(responseCode = "200", description = "SHACL validation report", ref = "SHACL_VALIDATION_REPORT"),
	           externalDocs = @ExternalDocumentation( url = "https://www.w3.org/TR/shacl/#validation-report"),
	           extensions =  @Extension(name = "x-sort-order", properties = {@ExtensionProperty(name = "group", value = "3"), @ExtensionProperty(name = "order", value = "2")})
	)
	public void shaclValidationReportInTx(final HttpServerExchange theExchange) throws IOException {
		shaclValidationReport(theExchange);
	}

	// Parses the request body as an RDF graph, with the database's namespaces available as
	// prefixes, and converts it into constraints. Because this method declares no checked
	// exceptions, the IOException is rethrown wrapped in DrasatorException.
	private Set<Constraint> readConstraints(HttpServerExchange theExchange, String theDb) {
		try {
			return ICV.constraintsFromGraph(ProtocolUtils.readGraph(theExchange,  ParserOptions.namespaces(getNamespaces(theDb))));
		}
		catch (IOException e) {
			throw new DrasatorException(e);
		}
	}

	// Fetches only the NAMESPACES option for the database rather than its full option set.
	private Iterable<Namespace> getNamespaces(String theDb) {
		return mKernel.get().getOptions(theDb, Collections.singleton(DatabaseOptions.NAMESPACES))
		               .get(DatabaseOptions.NAMESPACES);
	}

	// Adapts a StatementSource to the writer callback. No format is passed here, because the
	// writer handed in was already built for the negotiated format.
	private void writeStatements(HttpServerExchange theExchange, String theDb, StatementSource theSource) throws IOException {
		writeStatements(theExchange, getNamespaces(theDb), (writer) ->
			StatementSources.write(theSource, Optional.empty(), writer, ProgressReporter.SILENT));
	}

	// Fixed order: start the response, choose the format, set the chunked transfer, content type
	// and status, run the action that writes the body, then end the response. The headers must be
	// set before the action writes, since the body starts going out as soon as it does.
	private void writeStatements(HttpServerExchange theExchange,
	                             Iterable<Namespace> theNamespaces,
	                             Streams.CheckedConsumer<RDFWriter> theAction) throws IOException {
		try {
			startResponse(theExchange);

			// The router's list of acceptable produced types, in preference order; only its first
			// entry is used.
			Iterable<MediaType> aProducesList = theExchange.getAttachment(Router.RoutingResult.ACCEPTS);

			// Falls back to N-Quads both when no type was negotiated and when the first type maps
			// to no known RDF format.
			RDFFormat aFormat = RDFFormats.forMime(Iterables.getFirst(aProducesList, ProtocolUtils.NQUADS_TYPE).toString())
			                              .orElse(RDFFormats.NQUADS);

			// Only plain Turtle can be upgraded. prettify is read with parseBoolean, so "true"
			// gives pretty Turtle, while "yes" or "1" leave plain Turtle.
			if (aFormat == RDFFormats.TURTLE) {
				if (HttpServerExchanges.Requests.optionalParameter(theExchange, "prettify").map(Boolean::parseBoolean).orElse(false)) {
					aFormat = RDFFormats.PRETTY_TURTLE;
				}
			}

			// Add the sh prefix used by the validation report
			Iterable<Namespace> aNamespaces = Iterables.concat(theNamespaces,
			                                            ImmutableList.of(Values.namespace("sh", "http://www.w3.org/ns/shacl#") ));

			RDFWriter aWriter = RDFWriters.to(theExchange.getOutputStream(), aFormat, aNamespaces).get();

			// The body length is unknown while the action streams statements, so the response is
			// sent chunked.
			theExchange.getResponseHeaders().put(Headers.TRANSFER_ENCODING, Headers.CHUNKED.toString());
			HttpServerExchanges.Responses.contentType(theExchange, aFormat.defaultMimeType()).setStatusCode(200);

			theAction.accept(aWriter);

			endResponse(theExchange);
		}
		catch (Throwable theThrowable) {
			Throwables.propagateIfPossible(theThrowable, IOException.class);
			throw new IOException(theThrowable);
		}
	}

	// Per-request state for every endpoint: parsed parameters, an open connection and the
	// validator. The connection and a local validator index are released on close, so handlers
	// must use it in try-with-resources.
	private class ValidationContext implements AutoCloseable {

		/**
		 * Kept so getAcceptType can read the router attachment after construction.
		 */
		final HttpServerExchange exchange;
		/**
		 * Snapshot of the constraints taken after createValidator. It holds either the request's
		 * constraints or, when the body held none, the stored ones.
		 */
		final Constraint[] constraints;
		/**
		 * Defaults to the single local context when no graph-uri parameter is given.
		 */
		final Collection<IRI> activeGraphs;
		final Collection<IRI> shapes;
		final Collection<IRI> shapeGraphs;
		final Collection<Value> nodes;
		final DatabaseConnection conn;
		final ICValidator validator;
		/**
		 * Overall violation count limit for the report; Integer.MAX_VALUE when not requested.
		 */
		final int limit;
		/**
		 * Options shared between validator creation, through conn.as, and the SHACL reporter. Both
		 * therefore see the same constraints, graphs and caching flag.
		 */
		final Options mOptions = Options.create();

		/**
		 * Steps run in order. Blocking mode comes first because reading the constraint body needs
		 * it. The parameters and caching flag are then read, the connection is opened, and
		 * everything that follows sits inside a try that closes the connection if a
		 * RuntimeException or Error is thrown.
		 */
		ValidationContext(HttpServerExchange theExchange) {
			this.exchange = theExchange;
			this.exchange.startBlocking();

			final String aDb = HttpServerExchanges.Requests.requiredParameter(theExchange, "db");

			this.activeGraphs = ProtocolUtils.parameters(theExchange, "graph-uri")
			                                 .map(Values::iri)
			                                 .collect(Collectors.toList());

			if (this.activeGraphs.isEmpty()) {
				// With no graph-uri parameters, validation targets only the local context.
				this.activeGraphs.add(Contexts.LOCAL);
			}

			// CACHING_ENABLED comes from the request parameter of the same name, otherwise from
			// the option's default. The result is copied onto the connection options below.
			mOptions.set(ValidationOptions.CONSTRAINTS, ICVHttpService.this.readConstraints(theExchange, aDb))
			        .set(ValidationOptions.GRAPHS, this.activeGraphs)
			        .set(CacheConnectionOptions.CACHING_ENABLED,
			             HttpServerExchanges.Requests.optionalParameter(theExchange, CacheConnectionOptions.CACHING_ENABLED.getName())
			                     .map(Boolean::valueOf).orElse(CacheConnectionOptions.CACHING_ENABLED.getDefaultValue()));


			final ConnectionOptions connOptions = ICVHttpService.this.readWriteConnection(theExchange);
			connOptions.set(CacheConnectionOptions.CACHING_ENABLED, mOptions.get(CacheConnectionOptions.CACHING_ENABLED));

			// When any active graph involves virtual graphs, the connection is opened with virtual
			// transparency on.
			if (QueryDataset.areVGsInvolved(this.activeGraphs)) {
				connOptions.set(Plans.VIRTUAL_TRANSPARENCY, true);
			}

			this.conn = connOptions.connect();

			// From here on a failure must not leak the open connection. For example, a non-numeric
			// countLimit throws NumberFormatException, which is caught below; the connection is
			// closed and the exception rethrown.
			try {
				this.shapeGraphs = ProtocolUtils.parameters(theExchange, ValidationOptions.SHAPE_GRAPHS.toString())
				                                .map(Values::iri)
				                                .collect(Collectors.toList());

				// Without explicit shape graphs, the database's configured SHACL shape graphs are
				// used.
				if (this.shapeGraphs.isEmpty()) {
					this.shapeGraphs.addAll(conn.getMetadata().get(ICVOptions.SHACL_SHAPE_GRAPHS));
				}

				this.shapes = ProtocolUtils.parameters(theExchange, ValidationOptions.SHAPES.toString())
				                           .map(Values::iri)
				                           .collect(Collectors.toList());

				this.nodes =  ProtocolUtils.parameters(theExchange, ValidationOptions.NODES.toString())
				                           .map(Values::iri)
				                           .collect(Collectors.toList());

				this.limit = (Integer) HttpServerExchanges.Requests.optionalParameter(theExchange, ValidationOptions.COUNT_LIMIT.toString())
				                               .map(Integer::valueOf)
				                               .orElse(Integer.MAX_VALUE);

				// The request parameter overrides the database's SHACL target-class setting.
				mOptions.set(ValidationOptions.TARGET_CLASS_SIMPLE,
				             HttpServerExchanges.Requests.optionalParameter(theExchange, ValidationOptions.TARGET_CLASS_SIMPLE.toString())
				                     .map(Boolean::valueOf)
				                     .orElse(conn.getMetadata().get(ICVOptions.SHACL_TARGET_CLASS)));

				// The per-shape violation limit comes from the request parameter, otherwise from
				// the database metadata.
				mOptions.set(ValidationOptions.COUNT_LIMIT_PER_SHAPE,
				             HttpServerExchanges.Requests.optionalParameter(theExchange, ValidationOptions.COUNT_LIMIT_PER_SHAPE.getName())
				                     .map(Integer::valueOf)
				                     .orElse(conn.getMetadata().get(ICVOptions.SHACL_VIOLATION_LIMIT_PER_SHAPE)));

				// Graph names seen by the validator index are resolved through the connection's
				// aliases. They are then filtered by the connection's graph filter for READ
				// access.
				final GraphFilter filter = (GraphFilter) this.conn.getConnectionProperties().get(Plans.GRAPH_FILTER);
				final GraphMapper mapper = GraphMapper.filterAware(GraphMapper.forAliases(conn.graphAliases()), filter, ActionType.READ);

				// A local index is always built first; createValidator may replace it with a
				// validator that the connection provides.
				this.validator = createValidator(new ICValidatorIndex(aDb, ICVHttpService.this.mICVLimit, conn, kernel().getQueryManager(), mapper, this.shapeGraphs));

				// Must run after createValidator, which may have substituted stored constraints
				// into the options.
				this.constraints = mOptions.get(ValidationOptions.CONSTRAINTS).toArray(new Constraint[0]);
			}
			catch (RuntimeException | Error e) {
				AutoCloser.close(conn);
				throw e;
			}
		}

		/**
		 * Fills in the stored constraints when the request supplied none, before asking the
		 * connection for a validator, so that validator receives them through mOptions. If the
		 * connection supplies one, the local index is closed and not used. Otherwise the local
		 * index becomes the validator, and close releases it later.
		 */
		private ICValidator createValidator(ICValidatorIndex theLocalValidator) {
			if (mOptions.get(ValidationOptions.CONSTRAINTS).isEmpty()) {
				mOptions.set(ValidationOptions.CONSTRAINTS, ImmutableList.copyOf(theLocalValidator.getConstraints()));
			}

			final Optional<ICValidator> aValidator = this.conn.as(ICValidator.class, mOptions);

			if (aValidator.isPresent()) {
				theLocalValidator.close();

				return aValidator.get();
			}
			else {
				return theLocalValidator;
			}
		}

		/**
		 * Returns the first routed Accept type, or the given default when the list is empty.
		 */
		public MediaType getAcceptType(MediaType defaultType) {
			return Iterables.getFirst(exchange.getAttachment(Router.RoutingResult.ACCEPTS), defaultType);
		}

		@Override
		public void close() {
			// Closes a local validator index, then the connection.
			if (validator instanceof ICValidatorIndex) {
				((ICValidatorIndex) validator).close();
			}
			// The connection is closed last, after any local index built on it has been closed.
			AutoCloser.close(conn);
		}
	}
}
