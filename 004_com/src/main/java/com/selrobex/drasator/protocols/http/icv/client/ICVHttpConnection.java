/*
 * Implements the integrity-constraint API over an HTTP client by turning each call into a request
 * under the server's "icv" path and parsing the reply. Constraint changes, listing and clearing go
 * straight to fixed paths. Validation, violation, report and convert calls all go through
 * executeAction, which adds the transaction, graph and reasoning parameters and sends the
 * constraints as a Turtle body. Replies are parsed back into constraints, binding sets, booleans
 * or statement streams. Each public call except convertConstraint first requires the connection to
 * be open, and validation calls flush the connection's pending changes before sending.
 */
package com.selrobex.drasator.protocols.http.icv.client;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Streams.CheckedFunction;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.StatementIterationInputStream;
import com.selrobex.common.rdf.impl.StatementIterators;
import com.selrobex.common.rdf.impl.StreamStatementIterator;
import com.selrobex.common.rdf.rio.RDFStreamBuilder;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.api.impl.ConnectionChangeType;
import com.selrobex.drasator.icv.AbstractConstraintViolation;
import com.selrobex.drasator.icv.AbstractValidationReporter;
import com.selrobex.drasator.icv.Constraint;
import com.selrobex.drasator.icv.ConstraintViolation;
import com.selrobex.drasator.icv.ICV;
import com.selrobex.drasator.icv.ValidationOptions;
import com.selrobex.drasator.icv.ValidationReporter;
import com.selrobex.drasator.icv.api.AbstractICVConnection;
import com.selrobex.drasator.icv.api.ICVConnection;
import com.selrobex.drasator.icv.shacl.NodeShape;
import com.selrobex.drasator.icv.shacl.SHACL;
import com.selrobex.drasator.icv.shacl.ShaclConstraint;
import com.selrobex.drasator.icv.shacl.ValidationResult;
import com.selrobex.drasator.icv.shacl.ValidationResultReader;
import com.selrobex.drasator.protocols.http.HTTPAdminProtocolConsts;
import com.selrobex.drasator.protocols.http.client.ApacheHttp;
import com.selrobex.drasator.protocols.http.client.ApacheHttp.Entities;
import com.selrobex.drasator.protocols.http.client.ApacheHttp.HttpResponses;
import com.selrobex.drasator.protocols.http.client.ApacheHttp.Parameters;
import com.selrobex.drasator.protocols.http.client.ApacheHttp.Parameters.ParameterListBuilder;
import com.selrobex.drasator.protocols.http.client.BaseHttpClient;
import com.selrobex.drasator.protocols.http.client.HttpClient;
import com.selrobex.drasator.protocols.http.client.HttpConnection;
import com.google.common.base.Charsets;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.io.ParserOptions;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.io.RDFParsers;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.SelectQueryResultHandler;
import com.drasator.stark.query.io.QueryResultFormat;
import com.drasator.stark.query.io.QueryResultFormats;
import com.drasator.stark.query.io.QueryResultParsers;
import com.drasator.stark.query.io.SelectQueryResultParser;
import com.drasator.stark.vocabs.RDF;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.activation.DataSource;
import javax.annotation.Nonnull;
import javax.mail.BodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

import static com.selrobex.common.base.CloseableIterator.toCloseable;
import static com.selrobex.common.base.Options.create;
import static com.selrobex.drasator.protocols.http.client.ApacheHttp.HttpResponses.consumeQuietly;
import static com.selrobex.drasator.protocols.http.client.Client.toDrasatorException;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.Lists.newArrayList;

/**
 * <p>Implementation of the {@link ICVConnection} API which communicates over a Drasator {@link HttpConnection}.</p>
 *
 */
final class ICVHttpConnection extends AbstractICVConnection implements ICVConnection {

	/**
	 * Create {@link ICVHttpConnection}.
	 *
	 * @param theConnection the connection
	 */
	ICVHttpConnection(final HttpConnection theConnection) {
		super(theConnection);
	}

	@Override
	protected HttpConnection getConnection() {
		return (HttpConnection) super.getConnection();
	}

	/**
	 * Unlike getConnection, this fails through assertOpen when the connection is closed, so every
	 * request path goes through here before building a URL.
	 */
	protected HttpConnection getOpenConnection() throws DrasatorException {
		assertOpen("Connection is closed");
		return (HttpConnection) super.getConnection();
	}

	@Override
	protected void handleConstraintChange(final Change<ConnectionChangeType, StatementSource> theConstraints) throws DrasatorException {
		final HttpClient httpClient = getOpenConnection().getClient();
		// The change type picks the endpoint: an add goes to "icv/add", anything else to
		// "icv/remove".
		final String uri = httpClient.url("icv/" + (theConstraints.getChangeType().isAdd() ? "add" : "remove"));

		final HttpPost post = new HttpPost(uri);
		// a node replicating a constraint change sends its admin transaction, which the other node's change takes
		Kernel.ADMIN_OPTIONS.get().ifPresent(theTx -> post.addHeader(HTTPAdminProtocolConsts.HEADER_ADMIN_TX, theTx));

		try {
			// The changed statements are sent as a Turtle request body.
			post.setEntity(Entities.create(theConstraints.getChange(), RDFFormats.TURTLE));

			HttpResponses.consume(httpClient.execute(post));
		}
		catch (Exception e) {
			// A DrasatorException from the client passes through unwrapped, so it is not nested
			// inside another one.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);

			throw new DrasatorException(e);
		}
		finally {
			// Releases the request body whether or not the request succeeded.
			EntityUtils.consumeQuietly(post.getEntity());
		}
	}

	@Override
	public Set<Constraint> getConstraints() throws DrasatorException {
		final HttpClient httpClient = getOpenConnection().getClient();

		final String uri = httpClient.url("icv");

		final HttpGet get = new HttpGet(uri);

		get.addHeader("Accept", RDFFormats.TURTLE.defaultMimeType());

		HttpResponse response = null;
		try {
			response = httpClient.execute(get);

			final HttpEntity entity = response.getEntity();

			final Header contentType = entity.getContentType();
			// The reply's own content type chooses the parser. readConstraints falls back to
			// Turtle when that type is not a known RDF format, and it closes the content stream
			// itself.
			return readConstraints(contentType == null
					? null
					: contentType.getValue(),
			                       entity.getContent());
		}
		catch (Exception e) {
			// DrasatorException and unchecked exceptions are rethrown as they are; only checked
			// exceptions are converted.
			Throwables.propagateIfPossible(e, DrasatorException.class);
			throw toDrasatorException("get constraints", e);
		}
		finally {
			// Releases the response on both success and failure.
			consumeQuietly(response);
		}
	}

	@Override
	public void clearConstraints() throws DrasatorException {
		final HttpClient httpClient = getOpenConnection().getClient();

		final String uri = httpClient.url("icv/clear");

		final HttpPost post = new HttpPost(uri);
		Kernel.ADMIN_OPTIONS.get().ifPresent(theTx -> post.addHeader(HTTPAdminProtocolConsts.HEADER_ADMIN_TX, theTx));

		try {
			// The reply body is discarded. Only an IOException is converted here; other failures
			// from the client propagate as they are.
			HttpResponses.consume(httpClient.execute(post));
		}
		catch (IOException e) {
			throw new DrasatorException(e);
		}
	}

	@Override
	public CloseableIterator<ConstraintViolation<BindingSet>> getViolationBindings(Collection<IRI> theActiveGraphs,
	                                                                               Constraint... theConstraints) throws DrasatorException {
		checkNotNull(theActiveGraphs, "Graphs cannot be null");
		checkNotNull(theConstraints, "Constraints cannot be null");
		final Options options = create()
				.set(ValidationOptions.CONSTRAINTS, Arrays.asList(theConstraints))
				.set(ValidationOptions.GRAPHS, theActiveGraphs);

		// The connection's transaction id goes into the request path, so violations are computed
		// against that transaction's state.
		final HttpResponse response = executeAction("violations", options, getOpenConnection().getTxId());

		try {
			final HttpEntity entity = response.getEntity();

			// A zero length means no violations at all. An unknown length, reported as -1, still
			// goes on to the multipart parse.
			if (entity.getContentLength() == 0) {
				consumeQuietly(response);
				return CloseableIterator.empty();
			}

			final List<ConstraintViolation<BindingSet>> violations = newArrayList();

			// The whole body is read into memory as a multipart/mixed message before any part is
			// parsed.
			final DataSource source = new ByteArrayDataSource(entity.getContent(), "multipart/mixed");

			final MimeMultipart multipart = new MimeMultipart(source);

			// parts come in pairs: the constraint followed by its violation bindings
			for (int i = 0, count = multipart.getCount(); i < count; i++) {
				final BodyPart constraintPart = multipart.getBodyPart(i++);

				// getOnlyElement throws unless the constraint part parses to exactly one
				// constraint; the catch below wraps that as a DrasatorException.
				final Constraint constraint = Iterables.getOnlyElement(readConstraints(constraintPart.getContentType(), constraintPart.getInputStream()));

				final BodyPart violationPart = multipart.getBodyPart(i);

				final List<BindingSet> bindings = readBindings(violationPart.getContentType(), violationPart.getInputStream());

				// Each violation keeps its bindings in a list, so every call to getViolations
				// returns a fresh iterator from the first binding.
				violations.add(new AbstractConstraintViolation<BindingSet>(theActiveGraphs, constraint) {
					@Override
					public CloseableIterator<BindingSet> getViolations() throws DrasatorException {
						return toCloseable(bindings.iterator());
					}
				});

			}

			// Every part has been parsed into memory by now, so the returned iterator does not
			// read from the response, which is released here.
			consumeQuietly(response);
			return toCloseable(violations.iterator());
		}
		catch (Exception e) {
			consumeQuietly(response);

			Throwables.propagateIfPossible(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	private Set<Constraint> readConstraints(String theContentType, InputStream theContent) throws DrasatorException {

		// An unrecognised content type falls back to Turtle.
		final RDFFormat format = RDFFormats.forMime(theContentType).orElse(RDFFormats.TURTLE);

		try {
			// The whole graph is parsed into a set before it is interpreted.
			Set<Statement> statements = RDFParsers.read(theContent, format);
			// A graph that is exactly one shape declaration becomes a single SHACL constraint; any
			// other graph is converted by ICV.constraintsFromGraph. Optional.orElse evaluates its
			// argument first, so constraintsFromGraph runs in both cases.
			return readShaclConstraint(statements)
					.map(Collections::singleton)
					.orElse(ICV.constraintsFromGraph(statements));
		}
		catch (IOException e) {
			throw new DrasatorException("Error getting content in response to validate", e);
		}
		catch (InvalidRDF e) {
			throw new DrasatorException("Parse error reading constraints", e);
		}
		finally {
			try {
				// The stream is closed here on every path. A failure to close is only logged, so
				// it never hides the result or the original exception.
				theContent.close();
			}
			catch (IOException e) {
				LOGGER.error("There was an error closing the stream containing the constraints", e);
			}
		}
	}

	private Optional<Constraint> readShaclConstraint(Set<Statement> theStatements) {
		// Only a graph of exactly one statement is checked. A shape with any further triples, such
		// as its targets or properties, goes to the general conversion instead.
		if (theStatements.size() == 1) {
			Statement statement = theStatements.iterator().next();
			Resource subject = statement.subject();
			IRI predicate = statement.predicate();
			Value object = statement.object();
			if (predicate.equals(RDF.TYPE) && object.equals(SHACL.Shape)) {
				return Optional.of(new ShaclConstraint(new NodeShape(subject)));
			}
		}
		return Optional.empty();
	}

	private List<BindingSet> readBindings(String theContentType, InputStream theContent) throws DrasatorException {
		final List<BindingSet> bindings = newArrayList();

		// The binding format comes from the part's content type and defaults to SPARQL XML
		// results. The Optional from forSelectFormat is unwrapped with get, which assumes a parser
		// exists for that format.
		QueryResultFormat format = QueryResultFormats.selectFormats().forMime(theContentType).orElse(QueryResultFormats.XML);

		SelectQueryResultParser parser = QueryResultParsers.forSelectFormat(format)
				.get();

		try {
			// The parser pushes every binding set into the list, so the whole result is held in
			// memory when parse returns.
			parser.parse(theContent, new SelectQueryResultHandler() {
				@Override
				public void variables(@Nonnull List<String> theList) {
					// we don't need this
				}

				@Override
				public void links(@Nonnull List<String> theList) {
					// we don't need this
				}

				@Override
				public void handle(BindingSet theBindingSet) {
					bindings.add(theBindingSet);
				}

				@Override
				public void start() {
					// nothing to do
				}

				@Override
				public void end() {
					// nothing to do
				}
			});

			return bindings;
		}
		catch (Exception e) {
			// Any failure, including one from the parser lookup's handler, is reported with this
			// one message.
			throw new DrasatorException("Error getting content in response to validate", e);
		}
	}

	@Override
	public boolean isValid(Collection<IRI> theActiveGraphs, Constraint... theConstraints) throws DrasatorException {
		checkNotNull(theActiveGraphs, "Graphs cannot be null");
		checkNotNull(theConstraints, "Constraints cannot be null");
		// Pending changes are pushed only when the connection is open. A closed connection then
		// fails in getOpenConnection before the request is made.
		if (isOpen()) {
			getConnection().pushOutstanding();
		}

		try {
			final Options options = create()
					.set(ValidationOptions.CONSTRAINTS, Arrays.asList(theConstraints))
					.set(ValidationOptions.GRAPHS, theActiveGraphs);

			// toBoolean reads the server's true or false answer from the response body.
			return HttpResponses.toBoolean(executeAction("validate", options, getOpenConnection().getTxId()));
		}
		catch (IOException e) {
			throw new DrasatorException(e);
		}
	}

	@Override
	public StatementIterator getValidationReport(Collection<IRI> theActiveGraphs, Options theOptions, Constraint... theConstraints) throws DrasatorException {
		checkNotNull(theActiveGraphs, "Graphs cannot be null");
		checkNotNull(theConstraints, "Constraints cannot be null");

		if (isOpen()) {
			getConnection().pushOutstanding();
		}

		// The caller's options (e.g. a count limit) go along; the graphs and constraints given here win.
		final Options options = theOptions.copy()
				.set(ValidationOptions.CONSTRAINTS, Arrays.asList(theConstraints))
				.set(ValidationOptions.GRAPHS, theActiveGraphs);

		// Unlike getViolationBindings, the response stays open on success.
		final HttpResponse response = executeAction("report", options, getOpenConnection().getTxId());

		try {
			final InputStream stream = response.getEntity().getContent();

			// The returned iterator parses Turtle lazily from the live response stream with lax
			// parser options, so the caller must close it to release the connection.
			return StatementIterators.create(stream, RDFFormats.TURTLE, ParserOptions.lax());
		}
		catch (Exception e) {
			consumeQuietly(response);
			throw new DrasatorException(e);
		}
	}

	@Override
	public ValidationReporter reporter() {
		return new AbstractValidationReporter() {
			// Shared by the reporter's three forms: it flushes pending changes, requests the
			// "report" action and hands a lax Turtle stream builder over the open response to the
			// processor. Any Throwable, including a DrasatorException, is wrapped in a new
			// DrasatorException after the response is released.
			private <T> T report(Options options, CheckedFunction<RDFStreamBuilder, T> theProcessor) {
				if (isOpen()) {
					getConnection().pushOutstanding();
				}


				final HttpResponse response = executeAction("report", options, getOpenConnection().getTxId());


				try {
					final InputStream stream = response.getEntity().getContent();

					RDFStreamBuilder rdfStream = RDFStreams.forStream(stream)
							.format(RDFFormats.TURTLE)
							.config(ParserOptions.lax());

					return theProcessor.apply(rdfStream);
				}
				catch (Throwable e) {
					consumeQuietly(response);
					throw new DrasatorException(e);
				}
			}

			@Override
			public StatementIterator report(Options options) {
				// The built stream is consumed lazily, so the response stays open until the
				// returned iterator is closed.
				return report(options, streamBuilder -> new StreamStatementIterator(streamBuilder.build()));
			}


			@Override
			protected void report(Options options, RDFHandler handler) throws DrasatorException {
				// The handler receives every statement during parse, so the whole report is read
				// before this method returns.
				CheckedFunction<RDFStreamBuilder, Void> processor = streamBuilder -> {
					streamBuilder.parse(handler);
					return null;
				};
				report(options, processor);
			}

			@Override
			protected CloseableIterator<ValidationResult> results(Options options) {
				// ValidationResultReader reads the results from the lazy statement iterator over
				// the same open response.
				return new ValidationResultReader(report(options));
			}
		};
	}

	@Override
	public String convertConstraint(Collection<IRI> theActiveGraphs, Constraint theConstraint) throws DrasatorException {
		try {
			final Options options = create()
					.set(ValidationOptions.CONSTRAINTS, Collections.singleton(theConstraint))
					.set(ValidationOptions.GRAPHS, theActiveGraphs);

			// A null transaction id leaves the path as "icv/convert". The server's reply body is
			// returned decoded as UTF-8.
			return ApacheHttp.HttpResponses.toString(executeAction("convert", options, null), Charsets.UTF_8);
		}
		catch (Exception e) {
			throw new DrasatorException(e);
		}

	}

	/**
	 * Callers own the returned response and must consume it. The options must carry GRAPHS, or
	 * checkNotNull throws; CONSTRAINTS supplies the request body.
	 */
	protected HttpResponse executeAction(final String theAction, final Options theOptions, UUID txId) throws DrasatorException {

		HttpClient httpClient = getOpenConnection().getClient();

		// The path is built as "icv/", then the transaction id and a slash if there is one, then
		// the action, for example "icv/<tx>/report".
		StringBuilder uriBuilder = new StringBuilder().append("icv").append('/');

		if (txId != null) {
			uriBuilder.append(txId)
			          .append('/');
		}

		ParameterListBuilder builder = Parameters.builder();

		Collection<IRI> graphs = checkNotNull(theOptions.get(ValidationOptions.GRAPHS), "Contexts cannot be null");
		for (IRI activeGraph : graphs) {
			// One "graph-uri" parameter is repeated for each active graph; an empty collection
			// sends none.
			builder.parameter("graph-uri", activeGraph.toString());
		}

		if (isReasoningEnabled()) {
			// These parameters are sent only when reasoning is enabled on this connection.
			builder.parameter("reasoning", true);
			// the server reasons with this connection's schema, not its default one
			builder.parameter("schema", getSchema());
		}

		URI uri = builder.uri(httpClient.url(uriBuilder.append(theAction).toString()));

		final HttpPost post = new HttpPost(uri);

		// Other entries in the options, such as a report count limit, are added to the request by
		// addConnectionStringParams.
		BaseHttpClient.addConnectionStringParams(post, theOptions);

		try {
			StatementSource constraints = ICV.constraintsToSource(theOptions.get(ValidationOptions.CONSTRAINTS));

			// The constraints are serialised to Turtle through a stream as the body is written.
			post.setEntity(Entities.create(new StatementIterationInputStream(constraints.statements(), RDFFormats.TURTLE), RDFFormats.TURTLE.defaultMimeType()));
			return httpClient.execute(post);
		}
		catch (Exception e) {
			// A DrasatorException is rethrown unchanged and anything else is wrapped, so callers
			// see only DrasatorException or unchecked exceptions.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
		finally {
			// Only the request body is released here; the response is returned unconsumed.
			EntityUtils.consumeQuietly(post.getEntity());
		}
	}
}
