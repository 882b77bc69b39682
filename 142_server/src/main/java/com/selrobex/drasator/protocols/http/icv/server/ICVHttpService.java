/*
 * Serves HTTP endpoints under a database path for integrity constraints. Some endpoints manage the
 * constraints stored for that database: they read, add, remove and clear them. Others parse
 * constraints from the request body and run them through an ICValidatorIndex against a database
 * connection, to convert, validate or list violations. The store handlers check a Shiro
 * permission, open a ConstraintDb from the injected provider in try-with-resources, and end the
 * exchange themselves. The convert, validate and violations routes all delegate to one private
 * method keyed by an action string. The only state shared across requests is the provider field.
 */
package com.selrobex.drasator.protocols.http.icv.server;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.io.UncloseableOutputStream;
import com.selrobex.common.net.MediaTypes;
import com.selrobex.common.net.RDFMediaTypes;
import com.selrobex.common.openrdf.model.ModelIO;
import com.selrobex.common.openrdf.model.Models2;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.common.rdf.rio.RDFFormats;
import com.selrobex.common.rdf.rio.RDFWriters;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.icv.Constraint;
import com.selrobex.drasator.icv.ConstraintDb;
import com.selrobex.drasator.icv.ConstraintDbProvider;
import com.selrobex.drasator.icv.ConstraintViolation;
import com.selrobex.drasator.icv.ICV;
import com.selrobex.drasator.icv.ICValidatorIndex;
import com.selrobex.drasator.icv.security.ICVResourceType;
import com.selrobex.drasator.protocols.http.server.KernelHttpService;
import com.selrobex.drasator.protocols.http.server.ProtocolUtils;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.server.UnknownTransactionException;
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

import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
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

import org.openrdf.model.IRI;
import org.openrdf.model.Model;
import org.openrdf.query.BindingSet;
import org.openrdf.query.resultio.QueryResultIO;
import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.TupleQueryResultWriter;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFWriter;

/**
 * Routes are relative to a database-name path segment, and every handler reads it back through
 * requiredParameter under the name "db".
 */
@Path("{db}/icv")
public final class ICVHttpService extends KernelHttpService {

	/**
	 * Resolved once from the injector at construction. Each request uses it to open a
	 * ConstraintDb, which the opening handler closes when its try block ends.
	 */
	private final ConstraintDbProvider mConstraintDbProvider;

	public ICVHttpService(final HttpServiceLoader.ServerContext theContext) {
		super(theContext);

		// The cast assumes that the value stored under KEY_INJECTOR in the server context is a
		// Guice Injector.
		final Injector aInjector = (Injector) theContext.get(KEY_INJECTOR).get();

		mConstraintDbProvider = aInjector.getInstance(ConstraintDbProvider.class);
	}

	@Nonnull
	@Override
	public String name() {
		return "ICV";
	}

	@GET
	@Produces({"text/turtle", "application/x-turtle", "application/rdf+xml", "application/n-triples", "text/plain", "application/ld+json", "text/n3", "application/trig", "application/x-trig", "application/trix", "application/n-quads", "text/x-nquads"})
	public void getConstraints(final HttpServerExchange theExchange) throws IOException {
		final String aDb = ProtocolUtils.requiredParameter(theExchange, "db");
		
		// The READ permission on this database's constraints is checked before the constraint
		// store is opened.
		ShiroUtils.require(ActionType.READ, ICVResourceType.CONSTRAINTS, aDb);

		try (ConstraintDb aConstraintDb = mConstraintDbProvider.openConstraintDb(aDb)) {
			@SuppressWarnings("unchecked")
			final Iterable<MediaType> aProducesList = (Iterable<MediaType>) theExchange.getAttachment(Router.RoutingResult.ACCEPTS);

			// Takes the first media type the router matched from the Accept header, and falls back
			// to N-Quads when none matched; for example, "text/turtle" selects a Turtle writer.
			final RDFFormat aFormat = RDFFormats.of(Iterables.getFirst(aProducesList, ProtocolUtils.NQUADS_TYPE).toString());

			final StatementSource aSrc = ICV.constraintsToSource(aConstraintDb.getConstraints());

			// Undertow requires blocking mode before getOutputStream can be written to
			// synchronously, so this must come before the writer is created.
			theExchange.startBlocking();

			RDFWriter aWriter = RDFWriters.createWriter(aFormat, theExchange.getOutputStream());

			// Headers and status are set before any statement is written, because writing begins
			// the response body; chunked encoding is used since the total length is not known
			// ahead of time.
			theExchange.getResponseHeaders().put(Headers.TRANSFER_ENCODING, Headers.CHUNKED.toString());

			HttpServerExchanges.Responses.contentType(theExchange, aFormat.getDefaultMIMEType()).setStatusCode(200);

			// The extended namespace set is handed to the writer so the serialized constraints can
			// use prefixed names.
			StatementSources.write(aSrc, Optional.of(Namespaces.EXTENDED), aWriter);
		}

		// Runs after the try block, so the ConstraintDb is already closed when the response is
		// ended.
		theExchange.endExchange();
	}

	@POST
	@Path("add")
	@Consumes({"text/turtle", "application/x-turtle", "application/rdf+xml", "application/n-triples", "text/plain", "application/ld+json", "text/n3", "application/trig", "application/x-trig", "application/trix", "application/n-quads", "text/x-nquads"})
	public void addConstraint(final HttpServerExchange theExchange) throws IOException {
		final String aDb = ProtocolUtils.requiredParameter(theExchange, "db");
		
		ShiroUtils.require(ActionType.WRITE, ICVResourceType.CONSTRAINTS, aDb);

		try (ConstraintDb aConstraintDb = mConstraintDbProvider.openConstraintDb(aDb)) {
			theExchange.startBlocking();

			// The body is parsed as a one-time stream in the format named by the request headers,
			// defaulting to N-Quads; an optional graph-uri parameter is passed as the graph, or
			// null when absent. The statements are then buffered into constraints before being
			// stored.
			aConstraintDb.addConstraints(statementSourceToConstraints(StreamStatementSources.oneTime()
			                                                                                 .create(ProtocolUtils.formatFromHeaders(theExchange.getRequestHeaders())
			                                                                                                      .orElse(RDFFormat.NQUADS),
			                                                                                         theExchange.getInputStream(),
			                                                                                         ProtocolUtils.parameterAsGraph(theExchange, "graph-uri").orElse(null))));

			// 204 No Content is sent only after addConstraints returns, so a failure while parsing
			// or storing skips it.
			theExchange.setStatusCode(204)
			           .endExchange();
		}
	}

	@POST
	@Path("remove")
	@Consumes({"text/turtle", "application/x-turtle", "application/rdf+xml", "application/n-triples", "text/plain", "application/ld+json", "text/n3", "application/trig", "application/x-trig", "application/trix", "application/n-quads", "text/x-nquads"})
	public void removeConstraint(final HttpServerExchange theExchange) throws IOException {
		final String aDb = ProtocolUtils.requiredParameter(theExchange, "db");
		
		ShiroUtils.require(ActionType.WRITE, ICVResourceType.CONSTRAINTS, aDb);

		try (ConstraintDb aConstraintDb = mConstraintDbProvider.openConstraintDb(aDb)) {
			theExchange.startBlocking();

			// Same parsing path as adding, but the parsed constraints are passed to
			// removeConstraints instead.
			aConstraintDb.removeConstraints(statementSourceToConstraints(StreamStatementSources.oneTime()
			                                                                                    .create(ProtocolUtils.formatFromHeaders(theExchange.getRequestHeaders())
			                                                                                                         .orElse(RDFFormat.NQUADS),
			                                                                                            theExchange.getInputStream(),
			                                                                                            ProtocolUtils.parameterAsGraph(theExchange, "graph-uri").orElse(null))));

			theExchange.setStatusCode(204)
			           .endExchange();
		}
	}

	@POST
	@Path("clear")
	@Produces({"text/plain", "application/json"})
	public void clearConstraints(final HttpServerExchange theExchange) {
		final String aDb = ProtocolUtils.requiredParameter(theExchange, "db");
		
		ShiroUtils.require(ActionType.WRITE, ICVResourceType.CONSTRAINTS, aDb);

		try (ConstraintDb aConstraintDb = mConstraintDbProvider.openConstraintDb(aDb)) {
			// No request body is read here, so blocking mode is not started.
			aConstraintDb.clearConstraints();
		}

		theExchange.setStatusCode(204)
		           .endExchange();
	}

	@POST
	@Path("convert")
	@Produces({"text/plain", "application/json"})
	public void convertConstraint(final HttpServerExchange theExchange) throws IOException {
		doOneOfThreeThings(theExchange, "convert");
	}

	/**
	 * The action string picks one branch of the switch below; "convert", "validate" and
	 * "violations" are the values passed by the public routes.
	 */
	private void doOneOfThreeThings(final HttpServerExchange theExchange, final String theActionType) throws IOException {
		final String aDb = ProtocolUtils.requiredParameter(theExchange, "db");
		
		theExchange.startBlocking();

		// The whole body is read into an in-memory model and turned into constraints before the
		// store and connection are opened; the format comes from the request headers, defaulting
		// to N-Quads.
		final Set<Constraint> aConstraints = ICV.constraintsFromGraph(ModelIO.read(theExchange.getInputStream(),
		                                                                           ProtocolUtils.formatFromHeaders(theExchange.getRequestHeaders()).orElse(RDFFormat.NQUADS)));

		// graph-uri may be repeated, and all of its values are collected.
		final List<String> theActiveGraphs = ProtocolUtils.parameters(theExchange, "graph-uri").collect(Collectors.toList());

		// Both resources are opened in one try; when it ends they close in reverse order, the
		// connection first and then the store.
		try (final ConstraintDb aConstraintDb = mConstraintDbProvider.openConstraintDb(aDb);
		     final DatabaseConnection aConn = openConnection(theExchange, true)) {

			final ICValidatorIndex aValidator = new ICValidatorIndex(aConstraintDb, aConn);

			final List<IRI> aActiveGraphs;

			// With no graph-uri values, validation runs over Contexts.ALL. For example, two
			// graph-uri parameters yield a list of two IRIs, and none yields a single-element
			// list.
			if (theActiveGraphs != null && !theActiveGraphs.isEmpty()) {
				aActiveGraphs = theActiveGraphs.stream()
				                               .map(Values::iri)
				                               .collect(Collectors.toList());
			}
			else {
				aActiveGraphs = Collections.singletonList(Contexts.ALL);
			}

			// The array order follows the iteration order of the parsed Set.
			final Constraint[] aConstraintArray = Iterables.toArray(aConstraints, Constraint.class);

			@SuppressWarnings("unchecked")
			final MediaType aAccept = Iterables.getFirst((Iterable<MediaType>) theExchange.getAttachment(Router.RoutingResult.ACCEPTS), MediaType.APPLICATION_JSON_TYPE);

			switch (theActionType) {
				case "convert": {
					// An empty constraint set produces a 400 plain-text response instead of a
					// conversion.
					if (aConstraintArray.length == 0) {
						HttpServerExchanges.Responses.contentType(theExchange, "text/plain")
							.setStatusCode(400).getResponseSender()
							.send("No constraint definitions found in the request body");
						break;
					}

					// Only the first array element is converted: a body that defines three
					// constraints yields the query for just one of them, whichever the Set
					// iterates first.
					final String aConversionResult = aValidator.convertConstraint(aActiveGraphs, aConstraintArray[0]);

					// JSON clients receive {"query": ...}; every other accepted type receives the
					// query as plain text.
					if (aAccept.isCompatible(MediaType.APPLICATION_JSON_TYPE)) {
						final JsonObject aObj = new JsonObject();

						aObj.addProperty("query", aConversionResult);

						HttpServerExchanges.Responses.writeJSON(theExchange, aObj);
					}
					else {
						HttpServerExchanges.Responses.contentType(theExchange, "text/plain")
							.setStatusCode(200).getResponseSender()
							.send(aConversionResult);
					}
					break;
				}
				case "validate": {
					// Unlike convert, all parsed constraints are checked together, producing a
					// single boolean.
					final boolean aValidationResult = aValidator.isValid(aActiveGraphs, aConstraintArray);

					if (aAccept.isCompatible(MediaType.APPLICATION_JSON_TYPE)) {
						final JsonObject aObj = new JsonObject();

						aObj.addProperty("valid", aValidationResult);

						HttpServerExchanges.Responses.writeJSON(theExchange, aObj);
					}
					else {
						// The body is the literal text "true" or "false" under a text/boolean
						// content type.
						HttpServerExchanges.Responses.contentType(theExchange, MediaType.valueOf("text/boolean"))
							.setStatusCode(200).getResponseSender()
							.send(Boolean.toString(aValidationResult));
					}
					break;
				}
				case "violations": {
					// The boundary is generated first and placed into the Content-Type header, so
					// the parts written later can be delimited by it.
					final String aBoundary = MultipartResponseOutputStream.generateBoundary();

					HttpServerExchanges.Responses.contentType(theExchange, String.format("%s; boundary=\"%s\"", MediaTypes.MULTIPART_MIXED.toString(), aBoundary));

					try (final CloseableIterator<ConstraintViolation<BindingSet>> aIter = aValidator.getViolationBindings(aActiveGraphs, aConstraintArray)) {
						// When there are no violations, the response is ended with Content-Length
						// 0 and no multipart body.
						if (aIter.hasNext()) {
							theExchange.startBlocking();

							final MultipartResponseOutputStream aOut = new MultipartResponseOutputStream(new UncloseableOutputStream(theExchange.getOutputStream()), aBoundary);

							while (aIter.hasNext()) {
								final ConstraintViolation<BindingSet> aViolation = aIter.next();

								// Each violation produces two parts: its constraint serialized as
								// RDF/XML, followed by its violating bindings as SPARQL XML
								// results.
								aOut.writeBoundary(RDFMediaTypes.RDFXML);

								StatementSources.write(ICV.constraintsToSource(ImmutableList.of(aViolation.getConstraint())),
								                       RDFFormat.RDFXML,
								                       aOut);

								aOut.writeBoundary(RDFMediaTypes.SPARQL_XML);
								final TupleQueryResultWriter aWriter = QueryResultIO.createTupleWriter(TupleQueryResultFormat.SPARQL, aOut);

								aWriter.startDocument();

								aWriter.startHeader();

								// The result header needs binding names, which are only known from
								// the first solution; hasStarted ensures startQueryResult is
								// called once, using that first binding set's names.
								boolean hasStarted = false;

								try (final CloseableIterator<BindingSet> aIteration = aViolation.getViolations()) {
									while (aIteration.hasNext()) {
										final BindingSet aBindingSet = aIteration.next();

										if (!hasStarted) {
											aWriter.startQueryResult(Lists.newArrayList(aBindingSet.getBindingNames()));

											hasStarted = true;
										}

										aWriter.handleSolution(aBindingSet);
									}

									// The result section is closed after the bindings loop, and
									// the iterator is closed by the try that ends right after.
									aWriter.endQueryResult();
								}
							}

							// Pending multipart output is flushed after the last violation and
							// before the exchange is ended.
							aOut.flush();

							theExchange.endExchange();
						}
						else {
							HttpServerExchanges.Responses.contentLength(theExchange, 0L)
							                             .endExchange();
						}
					}
				}
			}
		} catch (UnknownTransactionException e) {
			// Opening a connection for an unknown transaction id is reported as a
			// DrasatorException.
			throw new DrasatorException(e);
		}
	}

	@POST
	@Path("validate")
	@Produces({"text/boolean", "application/json"})
	public void validate(final HttpServerExchange theExchange) throws IOException {
		doOneOfThreeThings(theExchange, "validate");
	}

	@POST
	@Path("{txid}/validate")
	@Produces({"text/boolean", "application/json"})
	public void validateInTx(final HttpServerExchange theExchange) throws IOException {
		doOneOfThreeThings(theExchange, "validate");
	}

	@POST
	@Path("violations")
	@Produces("multipart/mixed")
	public void violations(final HttpServerExchange theExchange) throws IOException {
		doOneOfThreeThings(theExchange, "violations");
	}

	@POST
	@Path("{txid}/violations")
	@Produces("multipart/mixed")
	public void violationsInTx(final HttpServerExchange theExchange) throws IOException {
		doOneOfThreeThings(theExchange, "violations");
	}

	/**
	 * Converts a {@link StatementSource} to {@link Constraint}
	 */
	private Collection<Constraint> statementSourceToConstraints(final StatementSource theSource) throws DrasatorException {
		// Statements are buffered into a whole model, because constraints are extracted from a
		// complete graph rather than one statement at a time.
		final Model aGraph = Models2.newModel();

		try (StatementIterator aIter = theSource.statements()) {
			while (aIter.hasNext()) {
				aGraph.add(aIter.next());
			}

			// Returning from inside the try still runs the finally block, so the source is closed
			// before the constraints reach the caller.
			return ICV.constraintsFromGraph(aGraph);
		} catch (Exception e) {
			// A DrasatorException is rethrown unchanged, and any other failure is wrapped in one.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);

			throw new DrasatorException(e);
		} finally {
			// The source is closed quietly on both success and failure, so a close error does not
			// replace the result or the original exception.
			StatementSources.closeQuietly(theSource);
		}
	}
}
