/*
 * Serves a database's integrity-constraint endpoints over HTTP. It lists, adds, removes and clears
 * stored constraints, converts a constraint to a query, checks validity, streams violations and
 * builds SHACL reports. The add, remove and clear handlers check a WRITE permission and open a
 * ConstraintDb just for the request. The validation handlers build a ValidationContext, which
 * reads constraints from the body, resolves graphs and options, opens the constraint store and a
 * connection, and picks a validator; try-with-resources closes it. RDF responses go through
 * writeStatements, which picks the format from the routed accept types and streams the output
 * chunked.
 */
package com.selrobex.drasator.protocols.http.icv.server;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Streams;
import com.selrobex.common.io.UncloseableOutputStream;
import com.selrobex.common.net.MediaTypes;
import com.selrobex.common.net.RDFMediaTypes;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.icv.Constraint;
import com.selrobex.drasator.icv.ConstraintDb;
import com.selrobex.drasator.icv.ConstraintDbProvider;
import com.selrobex.drasator.icv.ConstraintFactory;
import com.selrobex.drasator.icv.ConstraintViolation;
import com.selrobex.drasator.icv.ICV;
import com.selrobex.drasator.icv.ICVOptions;
import com.selrobex.drasator.icv.ICValidator;
import com.selrobex.drasator.icv.ICValidatorIndex;
import com.selrobex.drasator.icv.ValidationOptions;
import com.selrobex.drasator.icv.ValidationReporter;
import com.selrobex.drasator.icv.security.ICVResourceType;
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
import com.google.common.collect.Sets;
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
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.commons.io.IOUtils;

/**
 * <p> The main RESTful service for the ICV component.
 */
@Path("{db}/icv")
@Tag(
	name = "Integrity Constraints / SHACL",
	extensions = @Extension(name = "x-tagGroup", properties = @ExtensionProperty(name = "name", value = "Database"))
)
public final class ICVHttpService extends KernelHttpService {

	// Opens a per-database constraint store; every handler that uses it opens one inside
	// try-with-resources, so no store outlives its request.
	private final ConstraintDbProvider mConstraintDbProvider;

	// Looks up the provider through the Guice injector stored in the server context under
	// KEY_INJECTOR, so the context must hold an Injector before this service is built.
	public ICVHttpService(final HttpServiceLoader.ServerContext theContext) {
		super(theContext);
		mConstraintDbProvider = ((Injector) theContext.get(KEY_INJECTOR).get()).getInstance(ConstraintDbProvider.class);
	}

	@Nonnull
	@Override
	public String name() {
		return "ICV";
	}

	// Returns the constraints the validator knows in the negotiated RDF format. READ permission is
	// checked before any store or connection is opened.
	@GET
	@Produces({
		"text/turtle", "application/x-turtle", "application/rdf+xml", "application/n-triples", "text/plain", "application/ld+json", "text/n3", "application/trig", "application/x-trig", "application/trix", "application/n-quads", "text/x-nquads"
	})
	@Operation(
		summary = "List constraints",
		responses = @ApiResponse(
			responseCode = "200",
			description = "Constraints in RDF format",
			content = {
				@Content(mediaType = "text/turtle", examples = @ExampleObject(name = "ICV_CONSTRAINT_TTL", ref = "ICV_CONSTRAINT_TTL")),
				@Content(mediaType = "application/trig", examples = @ExampleObject(name = "ICV_CONSTRAINT_TTL", ref = "ICV_CONSTRAINT_TTL")),
				@Content(mediaType = "application/rdf+xml", examples = @ExampleObject(name = "ICV_CONSTRAINT_RDFXML", ref = "ICV_CONSTRAINT_RDFXML")),
				@Content(mediaType = "application/n-triples", examples = @ExampleObject(name = "ICV_CONSTRAINT_TTL", ref = "ICV_CONSTRAINT_TTL")),
				@Content(mediaType = "application/n-quads", examples = @ExampleObject(name = "ICV_CONSTRAINT_TTL", ref = "ICV_CONSTRAINT_TTL")),
				@Content(mediaType = "application/ld+json", examples = @ExampleObject(name = "ICV_CONSTRAINT_JSONLD", ref = "ICV_CONSTRAINT_JSONLD"))
			}
		),
		extensions = @Extension(name = "x-sort-order", properties = @ExtensionProperty(name = "group", value = "0"))
	)
	public void getConstraints(final HttpServerExchange theExchange) throws IOException {
		final String aDb = ProtocolUtils.requiredParameter(theExchange, "db");
		ShiroUtils.require(ActionType.READ, ICVResourceType.CONSTRAINTS, aDb);

		// The context also reads the request body for constraints; the listing itself comes from
		// the validator, which falls back to the stored constraints when the body holds none.
		try (ValidationContext cxt = new ValidationContext(theExchange)) {
			StatementSource aSrc = ICV.constraintsToSource(cxt.validator.getConstraints());

			// Uses the database's own namespaces so that prefixed names in the output match those
			// the database declares.
			writeStatements(theExchange, aDb, aSrc);

			theExchange.endExchange();
		}
	}

	// Stores the constraints parsed from the body, given either as a SPARQL query or as RDF, and
	// answers 204 with no body.
	@POST
	@Path("add")
	@Consumes({
		"application/sparql-query", "text/turtle", "application/x-turtle", "application/rdf+xml", "application/n-triples", "text/plain", "application/ld+json", "text/n3", "application/trig", "application/x-trig", "application/trix", "application/n-quads", "text/x-nquads"
	})
	@Operation(
		summary = "Add constraint, *WARNING:* This command has been deprecated and will be removed in the next major release.",
		requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(ref = "ICV_CONSTRAINT"),
		responses = @ApiResponse(responseCode = "204", description = "Constraint added"),
		extensions = @Extension(name = "x-sort-order", properties = @ExtensionProperty(name = "group", value = "0"))
	)
	public void addConstraint(final HttpServerExchange theExchange) throws IOException {
		final String aDb = ProtocolUtils.requiredParameter(theExchange, "db");
		ShiroUtils.require(ActionType.WRITE, ICVResourceType.CONSTRAINTS, aDb);

		try (ConstraintDb aConstraintDb = mConstraintDbProvider.openConstraintDb(aDb)) {
			// Blocking mode must be switched on before readConstraints touches the exchange's
			// input stream.
			theExchange.startBlocking();
			// A parse failure raises before anything is added, so no status is set and the store
			// is still closed by the try block.
			aConstraintDb.addConstraints(readConstraints(theExchange, aDb));
			theExchange.setStatusCode(204).endExchange();
		}
	}

	// Mirrors addConstraint but removes the parsed constraints; unlike add, a SPARQL query body is
	// not listed among the accepted types here.
	@POST
	@Path("remove")
	@Consumes({
		"text/turtle", "application/x-turtle", "application/rdf+xml", "application/n-triples", "text/plain", "application/ld+json", "text/n3", "application/trig", "application/x-trig", "application/trix", "application/n-quads", "text/x-nquads"
	})
	@Operation(
		summary = "Remove constraint. *WARNING:* This command has been deprecated and will be removed in the next major release.",
		requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(ref = "ICV_CONSTRAINT"),
		responses = @ApiResponse(responseCode = "204", description = "Constraint removed"),
		extensions = @Extension(name = "x-sort-order", properties = @ExtensionProperty(name = "group", value = "0"))
	)
	public void removeConstraint(final HttpServerExchange theExchange) throws IOException {
		final String aDb = ProtocolUtils.requiredParameter(theExchange, "db");
		ShiroUtils.require(ActionType.WRITE, ICVResourceType.CONSTRAINTS, aDb);

		try (ConstraintDb aConstraintDb = mConstraintDbProvider.openConstraintDb(aDb)) {
			theExchange.startBlocking();
			aConstraintDb.removeConstraints(readConstraints(theExchange, aDb));
			theExchange.setStatusCode(204).endExchange();
		}
	}

	// Drops all stored constraints of the database; no body is read, so blocking mode is not
	// needed.
	@POST
	@Path("clear")
	@Produces({
		"text/plain","application/json"
	})
	@Operation(
		summary = "Clear constraints. *WARNING:* This command has been deprecated and will be removed in the next major release.",
		responses = @ApiResponse(responseCode = "204", description = "Constraints cleared"),
		extensions = @Extension(name = "x-sort-order", properties = @ExtensionProperty(name = "group", value = "0"))
	)
	public void clearConstraints(final HttpServerExchange theExchange) {
		final String aDb = ProtocolUtils.requiredParameter(theExchange, "db");
		ShiroUtils.require(ActionType.WRITE, ICVResourceType.CONSTRAINTS, aDb);


		try (ConstraintDb aConstraintDb = mConstraintDbProvider.openConstraintDb(aDb)) {
			aConstraintDb.clearConstraints();
		}

		// The 204 is only sent after the store has been closed, so a failure while clearing or
		// closing never yields a success status.
		theExchange.setStatusCode(204).endExchange();
	}

	// Turns the first constraint into a query text, answered as JSON or plain text depending on
	// the first routed accept type.
	@POST
	@Path("convert")
	@Produces({
		"text/plain", "application/json"
	})
	@Operation(
		summary = "Convert constraint. *WARNING:* This command has been deprecated and will be removed in the next major release.",
		description = "Takes a constraint as RDF and converts it to a SPARQL query that can be run to determine if any data violates that constraint",
		requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(ref = "ICV_CONSTRAINT"),
		responses = @ApiResponse(
			responseCode = "200",
			description = "Converted SPARQL query",
			content = {
				@Content(mediaType = MediaType.TEXT_PLAIN, examples = @ExampleObject(name = "ICV_SPARQL_QUERY", ref = "ICV_SPARQL_QUERY")),
				@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "ICV_SPARQL_QUERY"))
			}
		),
		extensions = @Extension(name = "x-sort-order", properties = @ExtensionProperty(name = "group", value = "0"))
	)
	public void convertConstraint(final HttpServerExchange theExchange) throws IOException {
		try (ValidationContext cxt = new ValidationContext(theExchange)) {

			// Because the validator fills in the stored constraints when the body has none, this
			// 400 only happens when both the body and the store are empty.
			if (cxt.constraints.length == 0) {
				HttpServerExchanges.Responses.contentType(theExchange, MediaType.TEXT_PLAIN).setStatusCode(400)
				                                              .getResponseSender().send("No constraints to convert");
				theExchange.endExchange();
				return;
			}

			// Only the first constraint is converted; for example, with three constraints in the
			// body, the other two are ignored.
			final String aConversionResult = cxt.validator.convertConstraint(cxt.activeGraphs, cxt.constraints[0]);

			// With no routed accept type the default is JSON, so a client that asks for nothing
			// gets {"query": ...}.
			final MediaType aAccept = cxt.getAcceptType(MediaType.APPLICATION_JSON_TYPE);
			if (aAccept.isCompatible(MediaType.APPLICATION_JSON_TYPE)) {
				final JsonObject aObj = new JsonObject();
				aObj.addProperty("query", aConversionResult);
				HttpServerExchanges.Responses.writeJSON(theExchange, aObj);
			}
			else {
				HttpServerExchanges.Responses.contentType(theExchange, MediaType.TEXT_PLAIN).setStatusCode(200)
				                                              .getResponseSender().send(aConversionResult);
			}

			theExchange.endExchange();
		}
	}

	// Answers whether the data in the active graphs satisfies all the constraints in use, for
	// example {"valid": false} as JSON or the bare text false as text/boolean.
	@POST
	@Path("validate")
	@Produces({
		"text/boolean", "application/json"
	})
	@Operation(
		summary = "Validate constraints",
		description = "Determine whether or not the given constraints are valid",
		requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(ref = "ICV_CONSTRAINT"),
		responses = @ApiResponse(responseCode = "200", ref = "ICV_CONSTRAINT_VALIDATION"),
		extensions = @Extension(name = "x-sort-order", properties = {@ExtensionProperty(name = "group", value = "1"),
		                                                             @ExtensionProperty(name = "order", value = "1")})
	)
	public void validate(final HttpServerExchange theExchange) throws IOException {
		try (ValidationContext cxt = new ValidationContext(theExchange)) {

			final boolean aValidationResult = cxt.validator.isValid(cxt.activeGraphs, cxt.constraints);

			// JSON is the fallback here too; only an accept type incompatible with JSON gets the
			// text/boolean form.
			final MediaType aAccept = cxt.getAcceptType(MediaType.APPLICATION_JSON_TYPE);
			if (aAccept.isCompatible(MediaType.APPLICATION_JSON_TYPE)) {
				final JsonObject aObj = new JsonObject();
				aObj.addProperty("valid", aValidationResult);
				HttpServerExchanges.Responses.writeJSON(theExchange, aObj);
			}
			else {
				HttpServerExchanges.Responses.contentType(theExchange, MediaType.valueOf("text/boolean"))
					.setStatusCode(200).getResponseSender().send(Boolean.toString(aValidationResult));
			}

			theExchange.endExchange();
		}
	}

	@POST
	@Path("{txid}/validate")
	@Produces({
		"text/boolean", "application/json"
	})
	@Operation(
		summary = "Validate constraints in transaction",
		description = "Determine whether or not the given constraints are valid",
		requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(ref = "ICV_CONSTRAINT"),
		responses = @ApiResponse(responseCode = "200", ref = "ICV_CONSTRAINT_VALIDATION"),
		extensions = @Extension(name = "x-sort-order", properties = {@ExtensionProperty(name = "group", value = "1"),
		                                                             @ExtensionProperty(name = "order", value = "2")})
	)
	public void validateInTx(final HttpServerExchange theExchange) throws IOException {
		// The provided TX identifier is ignored.
		validate(theExchange);
	}

	// Streams each violated constraint and its offending bindings as a multipart/mixed body, one
	// pair of parts per violation.
	@POST
	@Path("violations")
	@Produces({
		"multipart/mixed"
	})
	@Operation(
		summary = "Show violations",
		description = "Show any violations that the database has with respect to the given constraints",
		requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(ref = "ICV_CONSTRAINT"),
		responses = @ApiResponse(responseCode = "200", ref = "ICV_CONSTRAINT_VIOLATIONS"),
		extensions = @Extension(name = "x-sort-order", properties = {@ExtensionProperty(name = "group", value = "2"),
		                                                             @ExtensionProperty(name = "order", value = "1")})
	)
	public void violations(final HttpServerExchange theExchange) throws IOException {
		try (ValidationContext cxt = new ValidationContext(theExchange)) {
			// The boundary must be set in the Content-Type header before any body byte is written,
			// because the client uses it to split the parts.
			final String aBoundary = MultipartResponseOutputStream.generateBoundary();
			HttpServerExchanges.Responses.contentType(theExchange, String.format("%s; boundary=\"%s\"", MediaTypes.MULTIPART_MIXED.toString(), aBoundary));

			// The iterator is closed by try-with-resources even when writing a part fails, which
			// releases whatever the validator holds open for it.
			try (CloseableIterator<ConstraintViolation<BindingSet>> aIter = cxt.validator.getViolationBindings(cxt.activeGraphs, cxt.constraints)) {
				// With no violations, the response is sent with length zero and no parts; the
				// header already names multipart/mixed with its boundary.
				if (! aIter.hasNext()) {
					HttpServerExchanges.Responses.contentLength(theExchange, 0L).endExchange();
					return;
				}

				// Blocking mode is only turned on once there is something to stream, since
				// getOutputStream needs it.
				theExchange.startBlocking();

				// The exchange's stream is wrapped so the multipart writer does not own the
				// exchange's stream.
				MultipartResponseOutputStream aOut = new MultipartResponseOutputStream(new UncloseableOutputStream(theExchange.getOutputStream()), aBoundary);

				while (aIter.hasNext()) {
					ConstraintViolation<BindingSet> aViolation = aIter.next();

					// First part of a pair: the violated constraint, serialized as RDF/XML.
					aOut.writeBoundary(RDFMediaTypes.RDFXML);

					// constraintsToSource takes an Iterable, so the single constraint is wrapped
					// in a one-element list.
					final Iterable<Constraint> aConstraintIter = ImmutableList.of(aViolation.getConstraint());

					StatementSources.write(ICV.constraintsToSource(aConstraintIter), RDFFormats.RDFXML, aOut);

					// Second part: the bindings that break that constraint, as SPARQL XML results.
					aOut.writeBoundary(RDFMediaTypes.SPARQL_XML);

					final SelectQueryResultWriter aWriter = QueryResultWriters.to(aOut, QueryResultFormats.XML).get();

					aWriter.start();

					// The SPARQL XML header needs the variable names before any row, and they are
					// only known once the first binding set arrives; this flag ensures they are
					// written exactly once.
					boolean hasStarted = false;

					try(final CloseableIterator<BindingSet> aIteration = aViolation.getViolations()) {
						while (aIteration.hasNext()) {
							BindingSet aBindingSet = aIteration.next();

							if (! hasStarted) {
								// Variables are taken from the first binding set only; later rows
								// are assumed to share that set of names.
								aWriter.variables(Lists.newArrayList(aBindingSet.variables()));
								hasStarted = true;
							}

							aWriter.handle(aBindingSet);
						}

						// Ends the result document inside the try, so each part is complete before
						// the iterator is closed and the next boundary is written.
						aWriter.end();
					}
				}

				// Flushes the buffered multipart output before the exchange ends; without it the
				// tail of the last part could be lost.
				aOut.flush();
			}

			theExchange.endExchange();
		}
	}

	@POST
	@Path("{txid}/violations")
	@Produces({
		"multipart/mixed"
	})
	@Operation(
		summary = "Show violations in transaction",
		description = "Show any violations that the database has with respect to the given constraints",
		requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(ref = "ICV_CONSTRAINT"),
		responses = @ApiResponse(responseCode = "200", ref = "ICV_CONSTRAINT_VIOLATIONS"),
		extensions = @Extension(name = "x-sort-order", properties = {@ExtensionProperty(name = "group", value = "2"),
		                                                             @ExtensionProperty(name = "order", value = "2")})
	)
	public void violationsInTx(final HttpServerExchange theExchange) throws IOException {
		// The provided TX identifier is ignored.
		violations(theExchange);
	}

	// Writes a SHACL validation report as RDF, limited by the optional shape, focus-node and
	// count-limit parameters read into the context.
	@POST
	@Path("report")
	@Produces({
		"text/turtle", "application/x-turtle", "application/rdf+xml", "application/n-triples", "text/plain", "application/ld+json", "text/n3", "application/trig", "application/x-trig", "application/trix", "application/n-quads", "text/x-nquads"
	})
	@Operation(
		summary = "SHACL validation report",
		description = "Produces a SHACL validation report against the specified shape(s)",
		parameters = {
			@Parameter(in = ParameterIn.QUERY, name = "shapes", description = "SHACL shapes to validate"),
			@Parameter(in = ParameterIn.QUERY, name = "nodes", description = "SHACL focus node(s) to validate"),
			@Parameter(in = ParameterIn.QUERY, name = "countLimit", description = "Maximum number of violations to report"),
			@Parameter(in = ParameterIn.QUERY, name = "shacl.targetClass.simple", schema = @Schema(ref = "SHACL_TARGETCLASS_SIMPLE"))
		},
		responses = @ApiResponse(responseCode = "200",
			description = "SHACL validation report",
			ref = "SHACL_VALIDATION_REPORT"
		),
		externalDocs = @ExternalDocumentation(url = "https://www.w3.org/TR/shacl/#validation-report"),
		extensions = @Extension(name = "x-sort-order", properties = {@ExtensionProperty(name = "group", value = "3"),
		                                                             @ExtensionProperty(name = "order", value = "1")})
	)
	public void validationReport(final HttpServerExchange theExchange) throws IOException {
		try (ValidationContext cxt = new ValidationContext(theExchange)) {
			// The reporter gets the context's options, so the caching and target-class settings
			// read from the request also apply to the report.
			final ValidationReporter reporter =
				cxt.validator.reporter()
										  .graphs(cxt.activeGraphs)
										  .options(cxt.mOptions)
										  .shapes(cxt.shapes)
										  .nodes(cxt.nodes)
										  .countLimit(cxt.limit);

			// Namespaces come from the open connection rather than from kernel options, unlike the
			// listing endpoint.
			writeStatements(theExchange, cxt.conn
				.getNamespaces(), theWriter -> {
				// start and end bracket the report so that the writer emits its header and closes
				// the document around the reported statements.
				theWriter.start();
				reporter.report(theWriter);
				theWriter.end();
			});

			theExchange.endExchange();
		}
	}

	@POST
	@Path("{txid}/report")
	@Produces({
		"text/turtle", "application/x-turtle", "application/rdf+xml", "application/n-triples", "text/plain", "application/ld+json", "text/n3", "application/trig", "application/x-trig", "application/trix", "application/n-quads", "text/x-nquads"
	})
	@Operation(
		summary = "SHACL validation report in transaction",
		description = "Produces a SHACL validation report against the specified shape(s)",
		parameters = {
			@Parameter(in = ParameterIn.QUERY, name = "shapes", description = "SHACL shapes to validate"),
			@Parameter(in = ParameterIn.QUERY, name = "nodes", description = "SHACL focus node(s) to validate"),
			@Parameter(in = ParameterIn.QUERY, name = "countLimit", description = "Maximum number of violations to report"),
			@Parameter(in = ParameterIn.QUERY, name = "shacl.targetClass.simple", schema = @Schema(ref = "SHACL_TARGETCLASS_SIMPLE"))
		},
		responses = @ApiResponse(responseCode = "200",
			description = "SHACL validation report",
			ref = "SHACL_VALIDATION_REPORT"
		),
		externalDocs = @ExternalDocumentation(url = "https://www.w3.org/TR/shacl/#validation-report"),
		extensions = @Extension(name = "x-sort-order", properties = {@ExtensionProperty(name = "group", value = "3"),
		                                                             @ExtensionProperty(name = "order", value = "2")})
	)
	public void validationReportInTx(final HttpServerExchange theExchange) throws IOException {
		// The provided TX identifier is ignored.
		validationReport(theExchange);
	}

	// Parses the request body into constraints: a SPARQL query body gives one constraint, and any
	// other type is parsed as an RDF graph. A missing Content-Type counts as N-Quads.
	private Set<Constraint> readConstraints(HttpServerExchange theExchange, String theDb) {
		MediaType aMediaType = HttpServerExchanges.Requests.contentType(theExchange).orElse(ProtocolUtils.NQUADS_TYPE);
		try {
			if (Objects.equals(aMediaType, ProtocolUtils.SPARQL_QUERY_TYPE)) {
				// The whole body is read as text and turned into one constraint, so the result set
				// always holds exactly one element here.
				Constraint aConstraint = ConstraintFactory.constraint(IOUtils.toString(theExchange.getInputStream()));
				return Sets.newHashSet(aConstraint);
			}

			// The database's namespaces are handed to the parser so that prefixed names in the
			// body can resolve against them.
			return ICV.constraintsFromGraph(ProtocolUtils.readGraph(theExchange, ParserOptions.namespaces(getNamespaces(theDb))));
		}
		catch (IOException e) {
			// IOException is rethrown unchecked, so callers see a DrasatorException and still
			// close their resources through try-with-resources.
			throw new DrasatorException(e);
		}
	}

	// Asks the kernel only for the NAMESPACES option of the database, so other options are not
	// loaded.
	private Iterable<Namespace> getNamespaces(String theDb) {
		final Kernel aKernel = mKernel.get();
		return aKernel.getOptions(theDb, Collections.singleton(DatabaseOptions.NAMESPACES)).get(DatabaseOptions.NAMESPACES);
	}

	// Convenience form for a ready-made statement source, written with the database's namespaces
	// and no explicit context.
	private void writeStatements(final HttpServerExchange theExchange, final String theDb, final StatementSource theSource) throws IOException {
		writeStatements(theExchange, getNamespaces(theDb), theWriter -> StatementSources.write(theSource, Optional.empty(), theWriter));
	}

	// Negotiates an RDF format, sets the response headers, and runs the given action against a
	// writer on the response stream.
	private void writeStatements(final HttpServerExchange theExchange, final Iterable<Namespace> theNamespaces, final Streams.CheckedConsumer<RDFWriter> theAction) throws IOException {
		try {
			// Must precede getOutputStream, which needs blocking mode.
			theExchange.startBlocking();
			Iterable<MediaType> aProducesList = theExchange.getAttachment(Router.RoutingResult.ACCEPTS);

			// Picks the first type the router accepted. With none, or with a type RDFFormats does
			// not know, it falls back to N-Quads; for example, an application/json accept would
			// produce N-Quads.
			RDFFormat aFormat = RDFFormats.forMime(Iterables.getFirst(aProducesList, ProtocolUtils.NQUADS_TYPE).toString()).orElse(RDFFormats.NQUADS);

			// Pretty Turtle is opt-in and applies only when Turtle was picked; prettify=true with
			// an RDF/XML accept changes nothing.
			if ((aFormat == RDFFormats.TURTLE) && HttpServerExchanges.Requests.parameter(theExchange, "prettify").map(Boolean::parseBoolean).orElse(false)) {
				aFormat = RDFFormats.PRETTY_TURTLE;
			}

			// The sh prefix is added after the given namespaces, so SHACL terms in reports can be
			// written with the sh prefix.
			final Iterable<Namespace> aNamespaces = Iterables.concat(
				theNamespaces,
				ImmutableList.of(Values.namespace("sh", "http://www.w3.org/ns/shacl#"))
			);

			RDFWriter aWriter = RDFWriters.to(theExchange.getOutputStream(), aFormat, aNamespaces).get();
			// The length is unknown while the action streams, so the body is sent chunked.
			theExchange.getResponseHeaders().put(Headers.TRANSFER_ENCODING, Headers.CHUNKED.toString());
			// Status and type are set before the action writes, because headers cannot change once
			// body bytes go out.
			HttpServerExchanges.Responses.contentType(theExchange, aFormat.defaultMimeType()).setStatusCode(200);

			theAction.accept(aWriter);
		}
		catch (Throwable theThrowable) {
			// IOException, RuntimeException and Error are rethrown unchanged; any other checked
			// throwable is wrapped in an IOException.
			Throwables.propagateIfPossible(theThrowable, IOException.class);
			throw new IOException(theThrowable);
		}
		finally {
			// Ends the exchange on success and on failure alike, so a failed write still finishes
			// the response.
			theExchange.endExchange();
		}

	}

	// Holds everything one validation request needs: its parsed constraints, active graphs, shape
	// and node filters, count limit, options, and the open store, connection and validator. close
	// releases the store and the connection.
	private class ValidationContext implements AutoCloseable {
		final HttpServerExchange exchange;
		final Constraint[] constraints;
		/**
		 * Never empty after construction, because Contexts.LOCAL is added when the request names
		 * no graph.
		 */
		final Collection<IRI> activeGraphs;
		final Collection<IRI> shapes;
		final Collection<Value> nodes;
		final ConstraintDb constraintDb;
		final DatabaseConnection conn;
		final ICValidator validator;
		/**
		 * Integer.MAX_VALUE when the request gives no limit, so reports are then effectively
		 * unbounded.
		 */
		final int limit;
		/**
		 * Carries constraints, graphs, caching and target-class choices to the validator and the
		 * reporter.
		 */
		final Options mOptions = Options.create();

		ValidationContext(final HttpServerExchange theExchange) {
			exchange = theExchange;
			// Blocking mode is enabled first because readConstraints below reads the body stream.
			exchange.startBlocking();

			final String aDb = ProtocolUtils.requiredParameter(theExchange, "db");

			// Each graph-uri parameter becomes an IRI, kept in order; a request with two graph-uri
			// values validates against both graphs.
			activeGraphs = ProtocolUtils.parameters(theExchange, "graph-uri").map(Values::iri).collect(Collectors.toList());

			if (activeGraphs.isEmpty()) {
				activeGraphs.add(Contexts.LOCAL);
			}

			// The constraints read here may be empty; createValidator replaces an empty set with
			// the stored ones.
			mOptions
				.set(ValidationOptions.CONSTRAINTS, readConstraints(theExchange, aDb))
				.set(ValidationOptions.GRAPHS, activeGraphs)
				.set(ValidationOptions.CACHING_ENABLED,
					 HttpServerExchanges.Requests.parameter(theExchange, ValidationOptions.CACHING_ENABLED.getName()).map(Boolean::valueOf)
																						.orElse(ValidationOptions.CACHING_ENABLED.getDefaultValue()));

			// Shapes and nodes are both parsed as IRIs; an absent parameter leaves an empty
			// collection.
			shapes = ProtocolUtils.parameters(theExchange, ValidationOptions.SHAPES.toString()).map(Values::iri).collect(Collectors.toList());
			nodes = ProtocolUtils.parameters(theExchange, ValidationOptions.NODES.toString()).map(Values::iri).collect(Collectors.toList());
			// All parsing above happens before anything is opened, so a malformed number here
			// (NumberFormatException) leaves nothing to release.
			limit = HttpServerExchanges.Requests.parameter(theExchange, ValidationOptions.COUNT_LIMIT.toString()).map(Integer::valueOf).orElse(Integer.MAX_VALUE);

			// Opened before the connection. If a later step in this constructor fails, whatever
			// was opened is released before the exception propagates.
			constraintDb = mConstraintDbProvider.openConstraintDb(aDb);

			// Local copy of the connection, needed because the catch block cannot read the final
			// field conn, which may be unassigned; it is also used to tell whether connect
			// succeeded.
			DatabaseConnection aConn = null;
			try {
			ConnectionOptions connOptions = readWriteConnection(theExchange);

			// Virtual transparency is only requested when QueryDataset.areVGsInvolved reports true
			// for the active graphs.
			if (QueryDataset.areVGsInvolved(activeGraphs)) {
				connOptions.set(Plans.VIRTUAL_TRANSPARENCY, true);
			}

			conn = aConn = connOptions.connect();

			// Must come after connect, since the fallback value is read from the connection's
			// metadata; a request parameter overrides it.
			mOptions.set(ValidationOptions.TARGET_CLASS_SIMPLE, HttpServerExchanges.Requests.parameter(theExchange, ValidationOptions.TARGET_CLASS_SIMPLE.toString()).map(Boolean::valueOf).orElse(conn.getMetadata().get(ICVOptions.SHACL_TARGET_CLASS)));

			// The index wraps the local store and connection, with graph aliases from the
			// connection.
			validator = createValidator(new ICValidatorIndex(aDb, constraintDb, conn, kernel().getQueryManager(), GraphMapper.forAliases(conn.graphAliases())));
			// Read after createValidator on purpose, so that the array holds the stored
			// constraints when the request supplied none.
			constraints = mOptions.get(ValidationOptions.CONSTRAINTS).toArray(new Constraint[0]);
			}
			catch (RuntimeException | Error e) {
				// Closes both when the connection was opened, otherwise only the store, then
				// rethrows, so a failed constructor leaves nothing open.
				if (aConn != null) {
					AutoCloser.close(constraintDb, aConn);
				}
				else {
					constraintDb.close();
				}
				throw e;
			}
		}

		/**
		 * Fills in the stored constraints when the request gave none, then prefers a validator
		 * offered by the connection through conn.as. When one is offered, the unused local index
		 * is closed; otherwise the index itself is the validator.
		 */
		private ICValidator createValidator(final ICValidatorIndex theLocalValidator) {
			if (mOptions.get(ValidationOptions.CONSTRAINTS).isEmpty()) {
				mOptions.set(ValidationOptions.CONSTRAINTS, ImmutableList.copyOf(theLocalValidator.getConstraints()));
			}

			// The options, now including the constraints, are handed to the connection so that its
			// validator sees the same settings.
			Optional<ICValidator> validator = conn.as(ICValidator.class, mOptions);

			if (validator.isPresent()) {
				theLocalValidator.close();

				return validator.get();
			}

			return theLocalValidator;
		}

		/**
		 * First type the router accepted for this request, or the given default when there is
		 * none.
		 */
		public MediaType getAcceptType(MediaType defaultType) {
			return Iterables.getFirst(exchange.getAttachment(Router.RoutingResult.ACCEPTS), defaultType);
		}

		/**
		 * Releases the store and the connection together.
		 */
		@Override
		public void close() {
			AutoCloser.close(constraintDb, conn);
		}
	}

}
