/*
 * Serves the HTTP endpoints under {db}/icv that read, add, remove and clear a database's integrity
 * constraints, and that check its data against constraints sent in the request. The add, remove,
 * clear and read handlers take the db path parameter, check permission with ShiroUtils, then open
 * a ConstraintDb from the shared provider inside try-with-resources. The validation handlers
 * instead build a ValidationContext, which parses constraints from the body, reads graph, shape,
 * node and limit parameters, and opens both the constraint store and a database connection behind
 * an ICValidatorIndex. RDF responses go through writeStatements, which picks the serialization
 * from the router's negotiated accept types and always ends the exchange. Each {txid} route
 * delegates to its plain counterpart.
 */
package com.selrobex.drasator.protocols.http.icv.server;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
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
import com.selrobex.drasator.icv.ICValidatorIndex;
import com.selrobex.drasator.icv.ValidationOptions;
import com.selrobex.drasator.icv.ValidationReporter;
import com.selrobex.drasator.icv.security.ICVResourceType;
import com.selrobex.drasator.protocols.http.server.KernelHttpService;
import com.selrobex.drasator.protocols.http.server.ProtocolUtils;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.ShiroUtils;
import com.google.common.base.Preconditions;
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

import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;

import java.io.IOException;
import java.util.Arrays;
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
 * HTTP Service for Drasator ICV
 *
 */
@Path("{db}/icv")
public final class ICVHttpService extends KernelHttpService {

	/**
	 * Resolved once at construction and shared by all requests; each handler opens its own
	 * ConstraintDb from it and closes that when it finishes.
	 */
	private final ConstraintDbProvider mConstraintDbProvider;

	public ICVHttpService(final HttpServiceLoader.ServerContext theContext) {
		super(theContext);
		// Looks the provider up in the Guice injector carried by the server context, so every
		// handler uses the same provider instance.
		mConstraintDbProvider = theContext.get(KEY_INJECTOR).get().getInstance(ConstraintDbProvider.class);
	}

	@Override
	@Nonnull
	public String name() {
		return "ICV";
	}

	/**
	 * Read all constraints in a database
	 *
	 * @param theExchange
	 * @throws IOException
	 */
	@GET
	@Produces({"text/turtle", "application/x-turtle", "application/rdf+xml", "application/n-triples",
	           MediaType.TEXT_PLAIN, "application/ld+json", "text/n3", "application/trig", "application/x-trig", "application/trix",
	           "application/n-quads", "text/x-nquads"})
	public void getConstraints(final HttpServerExchange theExchange) throws IOException {
		// The permission check runs before the constraint store is opened, so a denied request
		// never opens it.
		String aDb = ProtocolUtils.requiredParameter(theExchange, "db");
		ShiroUtils.require(ActionType.READ, ICVResourceType.CONSTRAINTS, aDb);

		try (ConstraintDb aConstraintDb = mConstraintDbProvider.openConstraintDb(aDb)) {
			// Turns every stored constraint into statements; writeStatements then serializes them
			// with the database's namespaces in the negotiated format.
			StatementSource aSrc = ICV.constraintsToSource(aConstraintDb.getConstraints());
			writeStatements(theExchange, aDb, aSrc);
		}
	}

	/**
	 * Add a constraint in a database
	 *
	 * @param theExchange
	 * @throws IOException
	 */
	@POST
	@Path("add")
	@Consumes({"application/sparql-query", "text/turtle", "application/x-turtle", "application/rdf+xml",
	           "application/n-triples",
	           MediaType.TEXT_PLAIN, "application/ld+json", "text/n3", "application/trig", "application/x-trig", "application/trix",
	           "application/n-quads", "text/x-nquads"})
	public void addConstraint(final HttpServerExchange theExchange) throws IOException {
		String aDb = ProtocolUtils.requiredParameter(theExchange, "db");
		ShiroUtils.require(ActionType.WRITE, ICVResourceType.CONSTRAINTS, aDb);

		try (ConstraintDb aConstraintDb = mConstraintDbProvider.openConstraintDb(aDb)) {
			// Undertow only allows the request input stream in blocking mode, and readConstraints
			// reads the body through it, so this must come first.
			theExchange.startBlocking();
			// The body holds one constraint as a SPARQL query or any number of constraints as an
			// RDF graph; the whole set is added in one call.
			aConstraintDb.addConstraints(readConstraints(theExchange, aDb));
			// Success has no body, hence 204 with the exchange ended directly.
			theExchange.setStatusCode(204).endExchange();
		}
	}

	/**
	 * Remove a constraint in a database
	 *
	 * @param theExchange
	 * @throws IOException
	 */
	@POST
	@Path("remove")
	@Consumes({"text/turtle", "application/x-turtle", "application/rdf+xml", "application/n-triples",
	           MediaType.TEXT_PLAIN, "application/ld+json", "text/n3", "application/trig", "application/x-trig", "application/trix",
	           "application/n-quads", "text/x-nquads"})
	public void removeConstraint(final HttpServerExchange theExchange) throws IOException {
		String aDb = ProtocolUtils.requiredParameter(theExchange, "db");
		ShiroUtils.require(ActionType.WRITE, ICVResourceType.CONSTRAINTS, aDb);

		try (ConstraintDb aConstraintDb = mConstraintDbProvider.openConstraintDb(aDb)) {
			theExchange.startBlocking();
			// Parsed the same way as for add; the set read from the body is removed in one call.
			aConstraintDb.removeConstraints(readConstraints(theExchange, aDb));
			theExchange.setStatusCode(204).endExchange();
		}
	}

	/**
	 * Clear all constraints
	 *
	 * @param theExchange
	 */
	@POST
	@Path("clear")
	@Produces({MediaType.TEXT_PLAIN, "application/json"})
	public void clearConstraints(final HttpServerExchange theExchange) {
		String aDb = ProtocolUtils.requiredParameter(theExchange, "db");
		ShiroUtils.require(ActionType.WRITE, ICVResourceType.CONSTRAINTS, aDb);

		try (ConstraintDb aConstraintDb = mConstraintDbProvider.openConstraintDb(aDb)) {
			// No request body is read here, so the exchange is not switched to blocking mode.
			aConstraintDb.clearConstraints();
		}

		// Sent only after the store has been closed, so an exception from clearing or closing
		// never reaches the 204.
		theExchange.setStatusCode(204).endExchange();
	}

	/**
	 * Translate a constraint to a sparql query
	 *
	 * @param theExchange
	 * @throws IOException
	 */
	@POST
	@Path("convert")
	@Produces({MediaType.TEXT_PLAIN, "application/json"})
	public void convertConstraint(final HttpServerExchange theExchange) throws IOException {
		// The context reads the constraints from the body and opens the store and connection;
		// leaving the try closes both.
		try(final ValidationContext cxt = new ValidationContext(theExchange)) {
			// An empty body yields no constraints and fails with IllegalArgumentException; when
			// several are sent, only the first is converted.
			Preconditions.checkArgument(cxt.constraints.length > 0, "No constraints to convert");
			final String aConversionResult = cxt.validator.convertConstraint(cxt.activeGraphs, cxt.constraints[0]);
			// Uses the first type the router negotiated, JSON when there is none; for example, an
			// Accept of text/plain returns the raw query text, otherwise the body is {"query":
			// ...}.
			final MediaType aAccept = cxt.getAcceptType(MediaType.APPLICATION_JSON_TYPE);
			if (aAccept.isCompatible(MediaType.APPLICATION_JSON_TYPE)) {
				final JsonObject aObj = new JsonObject();
				aObj.addProperty("query", aConversionResult);
				HttpServerExchanges.Responses.writeJSON(theExchange, aObj);
			}
			else {
				HttpServerExchanges.Responses.contentType(theExchange, MediaType.TEXT_PLAIN)
					.setStatusCode(200)
					.getResponseSender()
					.send(aConversionResult);
			}
		}
	}

	/**
	 * Check if a database is valid
	 *
	 * @param theExchange
	 * @throws IOException
	 */
	@POST
	@Path("validate")
	@Produces({"text/boolean", "application/json"})
	public void validate(final HttpServerExchange theExchange) throws IOException {
		try(final ValidationContext cxt = new ValidationContext(theExchange)) {
			// Checks the active graphs against all constraints parsed from the body.
			boolean aValidationResult = cxt.validator.isValid(cxt.activeGraphs, cxt.constraints );

			MediaType aAccept = cxt.getAcceptType(MediaType.APPLICATION_JSON_TYPE);
			if (aAccept.isCompatible(MediaType.APPLICATION_JSON_TYPE)) {
				JsonObject aObj = new JsonObject();
				aObj.addProperty("valid", aValidationResult);
				HttpServerExchanges.Responses.writeJSON(theExchange, aObj);
			}
			else {
				// The text/boolean body is the literal string "true" or "false".
				HttpServerExchanges.Responses.contentType(theExchange, MediaType.valueOf("text/boolean"))
					.setStatusCode(200)
					.getResponseSender()
					.send(Boolean.toString(aValidationResult));
			}
		}
	}

	/**
	 * Check if a database is valid
	 *
	 * @param theExchange
	 * @throws IOException
	 */
	@POST
	@Path("{txid}/validate")
	@Produces({"text/boolean", "application/json"})
	public void validateInTx(final HttpServerExchange theExchange) throws IOException {
		// Same handling as validate; this method does not read the txid segment itself.
		validate(theExchange);
	}

	/**
	 * Accept a sparql query string of a constraint and return all of the violations in the database
	 *
	 * @param theExchange
	 * @throws IOException
	 */
	@POST
	@Path("violations")
	@Produces({"multipart/mixed"})
	public void violations(final HttpServerExchange theExchange) throws IOException {
		try(final ValidationContext cxt = new ValidationContext(theExchange)) {
			// The boundary is generated before any output and placed in the Content-Type header so
			// the client can split the parts.
			final String aBoundary = MultipartResponseOutputStream.generateBoundary();
			HttpServerExchanges.Responses.contentType(theExchange,
			                      String.format("%s; boundary=\"%s\"", MediaTypes.MULTIPART_MIXED.toString(), aBoundary));

			try(final CloseableIterator<ConstraintViolation<BindingSet>> aIter = cxt.validator.getViolationBindings( cxt.activeGraphs, cxt.constraints )) {
				// With no violations the response is empty with length 0 but keeps the multipart
				// content type; the return still runs the closes of the iterator and the context.
				if (!aIter.hasNext()) {
					HttpServerExchanges.Responses.contentLength(theExchange, 0L)
					                             .endExchange();
					return;
				}
				// Needed before getOutputStream, because the parts below are written through
				// Undertow's blocking stream.
				theExchange.startBlocking();

				// The wrapper keeps the multipart writer from closing the exchange stream; the
				// exchange is ended below.
				final MultipartResponseOutputStream aOut = new MultipartResponseOutputStream(new UncloseableOutputStream(theExchange.getOutputStream()),
																							 aBoundary);

				// Each violation yields two parts: its constraint as RDF/XML, then the bindings
				// that violate it as SPARQL XML results.
				while (aIter.hasNext()) {
					final ConstraintViolation<BindingSet> aViolation = aIter.next();

					aOut.writeBoundary(RDFMediaTypes.RDFXML);
					StatementSources.write(ICV.constraintsToSource(ImmutableList.of(aViolation.getConstraint())), RDFFormats.RDFXML, aOut);

					aOut.writeBoundary(RDFMediaTypes.SPARQL_XML);
					// A fresh results writer per violation, so each part is a complete SPARQL XML
					// document.
					SelectQueryResultWriter aWriter = (SelectQueryResultWriter) QueryResultWriters.to(aOut, QueryResultFormats.XML).get();
					aWriter.start();

					// Variable names come from the first binding set, so the header is written
					// once; when a violation has no bindings, variables is never called before
					// end.
					boolean hasStarted = false;
					try (CloseableIterator<BindingSet> aIteration = aViolation.getViolations()) {
						while (aIteration.hasNext()) {
							final BindingSet aBindingSet = aIteration.next();
							if (!hasStarted) {
								aWriter.variables(Lists.newArrayList(aBindingSet.variables()));
								hasStarted = true;
							}
							aWriter.handle(aBindingSet);
						}

						// Ended inside the try so the result document is finished before the
						// binding iterator is closed.
						aWriter.end();
					}
				}

				// Pushes buffered multipart output to the exchange stream; endExchange below then
				// completes the response.
				aOut.flush();
			}

			// Reached only after the violation iterator is closed; the empty case returned
			// earlier.
			theExchange.endExchange();
		}
	}

	/**
	 * Accept a sparql query string of a constraint and return all of the violations in the database
	 *
	 * @param theExchange
	 * @throws IOException
	 */
	@POST
	@Path("{txid}/violations")
	@Produces({"multipart/mixed"})
	public void violationsInTx(final HttpServerExchange theExchange) throws IOException {
		// Same handling as violations; this method does not read the txid segment itself.
		violations(theExchange);
	}

	@POST
	@Path("report")
	@Produces({"text/turtle", "application/x-turtle", "application/rdf+xml", "application/n-triples",
	           MediaType.TEXT_PLAIN, "application/ld+json", "text/n3", "application/trig", "application/x-trig", "application/trix",
	           "application/n-quads", "text/x-nquads"})
	public void validationReport(final HttpServerExchange theExchange) throws IOException {
		try(final ValidationContext cxt = new ValidationContext(theExchange)) {
			// The report is limited to the requested graphs, shapes, nodes and constraints;
			// countLimit is Integer.MAX_VALUE when no limit parameter was sent.
			final ValidationReporter reporter = cxt.validator.reporter()
			                                                 .graphs(cxt.activeGraphs)
			                                                 .shapes(cxt.shapes)
			                                                 .nodes(cxt.nodes)
			                                                 .constraints(Arrays.asList(cxt.constraints))
			                                                 .countLimit(cxt.limit)
			                                                 // the request's shacl.targetClass.simple, else the database's
			                                                 .option(ValidationOptions.TARGET_CLASS_SIMPLE,
			                                                         HttpServerExchanges.Requests.parameter(theExchange, ValidationOptions.TARGET_CLASS_SIMPLE.toString())
			                                                                                     .map(Boolean::valueOf)
			                                                                                     .orElse(cxt.conn.getMetadata().get(ICVOptions.SHACL_TARGET_CLASS)));

			// Uses the open connection's namespaces rather than the stored option; start and end
			// frame everything the reporter writes.
			writeStatements(theExchange, cxt.conn.getNamespaces(), theWriter -> {
				theWriter.start();
				reporter.report(theWriter);
				theWriter.end();
			});
		}
	}

	@POST
	@Path("{txid}/report")
	@Produces({"text/turtle", "application/x-turtle", "application/rdf+xml", "application/n-triples",
	           MediaType.TEXT_PLAIN, "application/ld+json", "text/n3", "application/trig", "application/x-trig", "application/trix",
	           "application/n-quads", "text/x-nquads"})
	public void validationReportInTx(final HttpServerExchange theExchange) throws IOException {
		// Same handling as validationReport; this method does not read the txid segment itself.
		validationReport(theExchange);
	}

	/**
	 * Falls back to N-Quads when the request has no Content-Type; only the SPARQL query type is
	 * taken as a single constraint, and every other type is parsed as a graph using the database's
	 * namespaces for prefixes.
	 */
	private Set<Constraint> readConstraints(HttpServerExchange theExchange, String theDb) {
		MediaType aMediaType = HttpServerExchanges.Requests.contentType(theExchange).orElse(ProtocolUtils.NQUADS_TYPE);
		try {
			if (Objects.equals(aMediaType, ProtocolUtils.SPARQL_QUERY_TYPE)) {
				// Reads the whole body as one string and turns it into one constraint;
				// IOUtils.toString without a charset uses the platform default encoding.
				final Constraint aConstraint = ConstraintFactory.constraint(IOUtils.toString(theExchange.getInputStream()));
				return Sets.newHashSet(aConstraint);
			}
			else {
				// A graph can hold any number of constraints, so the result may be empty or
				// contain several.
				return ICV.constraintsFromGraph(
						ProtocolUtils.readGraph(theExchange, ParserOptions.namespaces(getNamespaces(theDb))));
			}
		} catch (IOException e) {
			// I/O failures while reading the body are rethrown wrapped in DrasatorException.
			throw new DrasatorException(e);
		}
	}

	private Iterable<Namespace> getNamespaces(String theDb) {
		// Reads only the NAMESPACES option for the database from the kernel.
		return mKernel.get().getOptions(theDb, Collections.singleton(DatabaseOptions.NAMESPACES)).get(DatabaseOptions.NAMESPACES);
	}

	/**
	 * Adapts a StatementSource to the writer-callback form below, passing Optional.empty() to
	 * StatementSources.write.
	 */
	private void writeStatements(HttpServerExchange theExchange, String theDb, StatementSource theSource) throws IOException {
		writeStatements(theExchange, getNamespaces(theDb),
		                theWriter -> StatementSources.write(theSource, Optional.empty(), theWriter));
	}

	private void writeStatements(HttpServerExchange theExchange, Iterable<com.drasator.stark.Namespace> theNamespaces,
	                             Streams.CheckedConsumer<RDFWriter> theAction) throws IOException {
		try {

			// Blocking mode is required before getOutputStream hands out the stream the RDF writer
			// writes to.
			theExchange.startBlocking();

			Iterable<MediaType> aProducesList = theExchange.getAttachment(Router.RoutingResult.ACCEPTS);
			// Takes the first type the router negotiated, defaulting to N-Quads; a MIME type
			// RDFFormats does not recognise also falls back to N-Quads, for example text/turtle
			// gives Turtle.
			final MediaType aProduces = Iterables.getFirst(aProducesList, ProtocolUtils.NQUADS_TYPE);
			com.drasator.stark.io.RDFFormat aFormat =
					RDFFormats.forMime(aProduces.toString()).orElse(RDFFormats.NQUADS);

			// Adds the sh prefix for the SHACL namespace to the caller's namespaces so the output
			// can use it.
			Iterable<com.drasator.stark.Namespace> aNamespaces =
					Iterables.concat(theNamespaces, ImmutableList.of(Values.namespace("sh", "http://www.w3.org/ns/shacl#")));

			RDFWriter aWriter = RDFWriters.to(theExchange.getOutputStream(), aFormat, aNamespaces).get();

			// Chunked because the body length is not known before the action writes it.
			theExchange.getResponseHeaders().put(Headers.TRANSFER_ENCODING, Headers.CHUNKED.toString());

			// The Content-Type is the format's default MIME type, which may differ from the
			// requested alias, such as application/x-turtle.
			HttpServerExchanges.Responses.contentType(theExchange, aFormat.defaultMimeType())
			                             .setStatusCode(200);

			// Headers are set before the callback writes any body bytes.
			theAction.accept(aWriter);
		} catch (Throwable theThrowable) {
			// IOException, RuntimeException and Error are rethrown unchanged; any other checked
			// exception is wrapped in an IOException.
			Throwables.propagateIfPossible(theThrowable, IOException.class);
			throw new IOException(theThrowable);
		}
		finally {
			// Runs on success and on failure alike, so callers must not end the exchange again.
			theExchange.endExchange();
		}
	}

	/**
	 * Holds everything one validation request needs: the parsed constraints, the request
	 * parameters, and the open constraint store, connection and validator.
	 */
	private class ValidationContext implements AutoCloseable {
		final HttpServerExchange exchange;
		final Constraint[] constraints;
		final Collection<IRI> activeGraphs;
		final Collection<IRI> shapes;
		final Collection<Value> nodes;
		final ConstraintDb constraintDb;
		final DatabaseConnection conn;
		final ICValidatorIndex validator;
		final int limit;

		ValidationContext(HttpServerExchange theExchange) {
			exchange = theExchange;
			// Switched to blocking mode first because readConstraints reads the request body
			// through the input stream.
			exchange.startBlocking();

			String aDb = ProtocolUtils.requiredParameter(theExchange, "db");
			// Constraints are parsed before anything is opened, so a malformed body fails with
			// nothing to close.
			constraints = Iterables.toArray(readConstraints(theExchange, aDb), Constraint.class);

			activeGraphs = ProtocolUtils.parameters(theExchange, "graph-uri")
				.map(Values::iri)
				.collect(Collectors.toList());
			// With no graph-uri parameter, validation covers Contexts.ALL.
			if (activeGraphs.isEmpty()) {
				activeGraphs.add(Contexts.ALL);
			}

			shapes = ProtocolUtils.parameters(theExchange, ValidationOptions.SHAPES.toString())
				.map(Values::iri)
				.collect(Collectors.toList());

			nodes = ProtocolUtils.parameters(theExchange, ValidationOptions.NODES.toString())
				.map(Values::iri)
				.collect(Collectors.toList());

			// A count limit that is not a number makes Integer.valueOf throw NumberFormatException
			// and the request fail.
			limit = HttpServerExchanges.Requests.parameter(theExchange, ValidationOptions.COUNT_LIMIT.toString())
				.map(Integer::valueOf)
				.orElse(Integer.MAX_VALUE);

			// Both resources opened here are released in close(), together with ending the
			// exchange; the constraint store also if the connection cannot be opened.
			constraintDb = mConstraintDbProvider.openConstraintDb(aDb);
			// If opening the connection throws a RuntimeException or Error, the already-open
			// constraint store is closed before the exception is rethrown, because close() is
			// never reached from a failed constructor.
			try {
				conn = openConnection(theExchange, true);
			}
			catch (RuntimeException | Error e) {
				AutoCloser.close(constraintDb);
				throw e;
			}
			// The validator works over both resources, so it is only usable until close() runs.
			validator = new ICValidatorIndex(constraintDb, conn);
		}

		public MediaType getAcceptType(MediaType defaultType) {
			// Returns the first type negotiated by the router, or the given default when none was
			// attached.
			return Iterables.getFirst(exchange.getAttachment(Router.RoutingResult.ACCEPTS), defaultType);
		}

		@Override
		public void close() {
			// Releases the constraint store and the connection; the exchange is ended by the
			// handlers, not here.
			AutoCloser.close(constraintDb, conn);
		}
	}
}
