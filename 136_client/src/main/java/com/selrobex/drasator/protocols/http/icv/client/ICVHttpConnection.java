/*
 * Carries out integrity constraint validation over HTTP by mapping each ICV operation of an
 * HttpConnection to a request under the server's icv path. Constraint changes and the violations,
 * validate and convert actions send constraints as a Turtle POST body, while getConstraints reads
 * a Turtle graph back. executeAction builds the shared request URI, with an optional transaction
 * id and one graph-uri parameter per active graph, and returns the response entity unread for its
 * caller to parse. Violations arrive as a multipart/mixed body of constraint and bindings pairs,
 * which are parsed eagerly into in-memory lists. Each public operation first reaches the
 * connection through getOpenConnection.
 */
package com.selrobex.drasator.protocols.http.icv.client;

import com.selrobex.common.base.Change;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.common.openrdf.model.GraphIO;
import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.StatementIterationInputStream;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.impl.ConnectionChangeType;
import com.selrobex.drasator.icv.AbstractConstraintViolation;
import com.selrobex.drasator.icv.Constraint;
import com.selrobex.drasator.icv.ConstraintViolation;
import com.selrobex.drasator.icv.ICV;
import com.selrobex.drasator.icv.api.AbstractICVConnection;
import com.selrobex.drasator.icv.api.ICVConnection;
import com.selrobex.drasator.protocols.client.SPECClientUtil;
import com.selrobex.drasator.protocols.http.client.ApacheHttp;
import com.selrobex.drasator.protocols.http.client.BaseHttpClient;
import com.selrobex.drasator.protocols.http.client.HttpClient;
import com.selrobex.drasator.protocols.http.client.HttpConnection;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.util.EntityUtils;
import org.openrdf.query.BindingSet;
import org.openrdf.query.TupleQueryResultHandlerBase;
import org.openrdf.query.TupleQueryResultHandlerException;
import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.TupleQueryResultParser;
import org.openrdf.query.resultio.TupleQueryResultParserFactory;
import org.openrdf.query.resultio.TupleQueryResultParserRegistry;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.RDFParserRegistry;

final class ICVHttpConnection extends AbstractICVConnection implements ICVConnection {

	/**
	 * Package-private, so ICVHttpConnectionView is the way other code gets an instance.
	 */
	ICVHttpConnection(final HttpConnection theConnection) {
		super(theConnection);
	}

	@Override
	protected HttpConnection getConnection() {
		// Narrows the return type so callers can reach getClient and getContext without a cast of
		// their own.
		return (HttpConnection) super.getConnection();
	}

	/**
	 * Calls assertOpen with the message "Connection is closed" before returning the connection, so
	 * every request path fails early on a closed connection.
	 */
	protected HttpConnection getOpenConnection() throws DrasatorException {
		assertOpen("Connection is closed");

		return (HttpConnection) super.getConnection();
	}

	@Override
	protected void handleConstraintChange(final Change<ConnectionChangeType, StatementSource> theConstraints)
			throws DrasatorException {
		final HttpClient aClient = getOpenConnection().getClient();
		// The change type picks the endpoint: icv/add for additions and icv/remove otherwise, and
		// the same word labels the request in error messages.
		final URI aURI = aClient.uri("icv/" + (theConstraints.getChangeType().isAdd() ? "add" : "remove"));
		final HttpPost aPost = BaseHttpClient.post(aURI, getConnection().getContext().getOptions());

		try {
			// The constraint statements are streamed as Turtle from the change's iteration rather
			// than built into one string first.
			aPost.setEntity(ApacheHttp.Entities.create(new StatementIterationInputStream(theConstraints.getChange().iteration(), RDFFormat.TURTLE), RDFFormat.TURTLE.getDefaultMIMEType()));

			ApacheHttp.HttpResponses.consume(aClient.execute(getConnection().getContext(), aPost, (theConstraints.getChangeType().isAdd() ? "add" : "remove") + " of IC's"));
		} catch (Exception e) {
			// A DrasatorException is rethrown unchanged. Any other exception is wrapped.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);

			throw new DrasatorException(e);
		} finally {
			// The request entity is consumed quietly whether the request succeeded or failed.
			EntityUtils.consumeQuietly(aPost.getEntity());
		}
	}

	@Override
	public Set<Constraint> getConstraints() throws DrasatorException {
		final HttpClient aClient = getOpenConnection().getClient();
		final URI aURI = aClient.uri("icv");
		final HttpGet aGet = BaseHttpClient.get(aURI, getConnection().getContext().getOptions());

		// Asks for Turtle, but readConstraints still honours whatever content type the server
		// reports.
		aGet.addHeader("Accept", RDFFormat.TURTLE.getDefaultMIMEType());

		HttpEntity aEntity = null;

		try {
			final HttpResponse aResponse = aClient.execute(getConnection().getContext(), aGet, "get constraints");
			aEntity = aResponse.getEntity();

			final Header aContentType = aEntity.getContentType();

			// A missing Content-Type header passes null, and readConstraints closes the stream
			// itself, so the entity is not consumed here on success.
			return readConstraints(aContentType == null ? null : aContentType.getValue(), aEntity.getContent());
		} catch (Exception e) {
			// aEntity is still null if execute itself threw, which consumeQuietly accepts.
			EntityUtils.consumeQuietly(aEntity);

			// DrasatorException and unchecked exceptions pass through as they are.
			Throwables.propagateIfPossible(e, DrasatorException.class);

			// Any remaining checked exception is converted with the operation name as context.
			throw SPECClientUtil.toDrasatorException("get constraints", e);
		}
	}

	@Override
	public void clearConstraints() throws DrasatorException {
		final HttpClient aClient = getOpenConnection().getClient();
		final URI aURI = aClient.uri("icv/clear");
		// Built directly instead of through BaseHttpClient.post, so this request has no body and
		// is not given the context's options.
		final HttpPost aPost = new HttpPost(aURI);

		try {
			ApacheHttp.HttpResponses.consume(aClient.execute(getConnection().getContext(), aPost, "clearing of IC's"));
		} catch (IOException e) {
			// Transport failures are wrapped as they are, while a ClientException is translated
			// with the operation name as context.
			throw new DrasatorException(e);
		} catch (ClientException e) {
			throw SPECClientUtil.toDrasatorException("clearing of IC's", e);
		}
	}

	@Override
	public Iteration<ConstraintViolation<BindingSet>, DrasatorException> getViolationBindings(final Collection<org.openrdf.model.URI> theActiveGraphs, final Constraint... theConstraints)
			throws DrasatorException {
		// getTx supplies the current transaction id, which executeAction puts into the path; when
		// it is null the plain icv/violations endpoint is used.
		final HttpEntity aEntity = executeAction("violations", theActiveGraphs, theConstraints, getOpenConnection().getContext().getTx());

		try {
			// An empty body means no violations: it is drained and an empty iteration is returned
			// without any MIME parsing. A length of -1, meaning unknown, does not count as empty
			// and goes on to parsing.
			if (aEntity.getContentLength() == 0) {
				EntityUtils.consumeQuietly(aEntity);
				return Iterations.emptyIteration();
			}

			final List<ConstraintViolation<BindingSet>> aViolations = Lists.newArrayList();

			// ByteArrayDataSource reads the whole body into memory before the multipart parser
			// sees it.
			final ByteArrayDataSource aDataSource = new ByteArrayDataSource(aEntity.getContent(), "multipart/mixed");
			final MimeMultipart aMultipart = new MimeMultipart(aDataSource);
			final int aNumPart = aMultipart.getCount();

			// parts come in pairs: a constraint followed by its violating bindings
			for (int aPartIdx = 0; aPartIdx < aNumPart; aPartIdx++) {
				// The extra increment here and the loop's own increment step through the parts two
				// at a time. With 4 parts, the pairs are 0/1 and 2/3. An odd count makes the last
				// getBodyPart fail, and that failure is wrapped as a DrasatorException.
				final BodyPart aConstraintPart = aMultipart.getBodyPart(aPartIdx++);
				// Each constraint part must hold exactly one constraint. getOnlyElement throws an
				// unchecked exception otherwise, and the catch below rethrows it unchanged.
				final Constraint aConstraint = Iterables.getOnlyElement(readConstraints(aConstraintPart.getContentType(), aConstraintPart.getInputStream()));

				final BodyPart aBindingsPart = aMultipart.getBodyPart(aPartIdx);
				// The bindings are read fully here, so each violation holds a plain list and needs
				// no open stream later.
				final List<BindingSet> bindings = readBindings(aBindingsPart.getContentType(), aBindingsPart.getInputStream());

				// The constraint and active graphs go to the superclass, and each getViolations
				// call returns a fresh iterator over the captured list.
				aViolations.add(new AbstractConstraintViolation<BindingSet>(theActiveGraphs, aConstraint) {

					@Override
					public Iteration<BindingSet, DrasatorException> getViolations() throws DrasatorException {
						return Iterations.toIteration(bindings.iterator());
					}
				});
			}

			return Iterations.toIteration(aViolations.iterator());
		} catch (Exception e) {
			// On failure the rest of the body is drained. DrasatorException and unchecked
			// exceptions pass through, and any other checked exception, such as a MIME or I/O
			// error, is wrapped.
			EntityUtils.consumeQuietly(aEntity);

			Throwables.propagateIfPossible(e, DrasatorException.class);

			throw new DrasatorException(e);
		}
	}

	private Set<Constraint> readConstraints(final String theContentType, final InputStream theContent) throws DrasatorException {
		// An unrecognised content type falls back to Turtle.
		final RDFFormat aFormat = RDFParserRegistry.getInstance().getFileFormatForMIMEType(theContentType, RDFFormat.TURTLE);

		try {
			// The whole graph is parsed first and then converted into constraints.
			return ICV.constraintsFromGraph(GraphIO.readGraph(theContent, aFormat));
		} catch (IOException e) {
			throw new DrasatorException("Error getting content in response to validate", e);
		} catch (RDFParseException e) {
			throw new DrasatorException("Parse error reading constraints", e);
		} finally {
			try {
				// The stream is closed whether parsing worked or not. A failure to close is only
				// logged, so it cannot replace the parse result or its exception.
				theContent.close();
			} catch (IOException e) {
				LOGGER.error("There was an error closing the stream containing the constraints", e);
			}
		}
	}

	private List<BindingSet> readBindings(final String theContentType, final InputStream theContent) throws DrasatorException {

		final List<BindingSet> bindings = Lists.newArrayList();

		// An unrecognised content type falls back to SPARQL XML results.
		final TupleQueryResultFormat aFormat = TupleQueryResultFormat.forMIMEType(theContentType, TupleQueryResultFormat.SPARQL);

		final TupleQueryResultParserFactory aFac = TupleQueryResultParserRegistry.getInstance().get(aFormat);

		final TupleQueryResultParser aParser = aFac.getParser();
		// The handler appends each solution in arrival order.
		aParser.setQueryResultHandler(new TupleQueryResultHandlerBase() {

			@Override
			public void handleSolution(final BindingSet theBindingSet) throws TupleQueryResultHandlerException {
				bindings.add(theBindingSet);
			}
		});

		try {
			// Parsing reads the stream to its end before returning, so bindings is complete
			// afterwards, and any failure becomes a DrasatorException.
			aParser.parseQueryResult(theContent);
		} catch (Exception e) {
			throw new DrasatorException("Error getting content in response to validate", e);
		}

		return bindings;
	}

	@Override
	public boolean isValid(final Collection<org.openrdf.model.URI> theActiveGraphs, final Constraint... theConstraints) throws DrasatorException {
		// when the connection is open, size() is called to check with the server.
		if (isOpen()) {
			// The value returned by size() is ignored. If the connection is closed,
			// getOpenConnection below throws anyway, so this guard only decides whether size()
			// runs.
			size();
		}

		final HttpEntity aResult = executeAction("validate", theActiveGraphs, theConstraints, getOpenConnection().getContext().getTx());

		try {
			// The body is read as UTF-8 text. Boolean.valueOf gives true only for "true", ignoring
			// case, so "TRUE" yields true while "yes" or an empty body yields false.
			return Boolean.valueOf(EntityUtils.toString(aResult, Charsets.UTF_8));
		} catch (Exception e) {
			throw new DrasatorException(e);
		}
	}

	@Override
	public String convertConstraint(final Collection<org.openrdf.model.URI> theActiveGraphs, final Constraint theConstraint) throws DrasatorException {
		// A null transaction sends the request to icv/convert outside any transaction, with the
		// one constraint wrapped in a single-element array.
		final HttpEntity aEntity = executeAction("convert", theActiveGraphs, new Constraint[] { theConstraint }, null);

		try {
			// The converted constraint is the response body read as UTF-8 text.
			return EntityUtils.toString(aEntity, Charsets.UTF_8);
		} catch (Exception e) {
			throw new DrasatorException(e);
		}
	}

	/**
	 * Builds the path icv/[tx/]action, for example icv/<tx-id>/violations inside a transaction or
	 * icv/validate without one. It then POSTs the constraints as Turtle and returns the response
	 * entity, which the caller must read or consume.
	 */
	protected HttpEntity executeAction(final String theAction, final Collection<org.openrdf.model.URI> theContexts, final Constraint[] theConstraints, final UUID txId) throws DrasatorException {
		// Null arguments raise IllegalArgumentException. An empty collection or array is allowed
		// and sends no graph-uri parameters or no constraints.
		Preconditions.checkArgument(theContexts != null, "Cannot get the violations of null contexts");
		Preconditions.checkArgument(theConstraints != null, "Cannot get the violations of null constraints");

		final HttpClient aClient = getOpenConnection().getClient();

		final StringBuilder aBuilder = new StringBuilder()
			.append("icv")
			.append('/');

		if (txId != null) {
			aBuilder.append(txId)
				.append('/');
		}

		final ApacheHttp.Parameters.ParameterListBuilder aParamBuilder = ApacheHttp.Parameters.builder();

		for (final org.openrdf.model.URI aContext : theContexts) {
			// Each context becomes its own graph-uri parameter, so duplicates are sent as repeated
			// parameters.
			aParamBuilder.parameter("graph-uri", aContext.toString());
		}

		final URI aURI = aParamBuilder.uri(aClient.uri(aBuilder.append(theAction).toString()));

		final HttpPost aPost = BaseHttpClient.post(aURI, getOpenConnection().getContext().getOptions());

		final BasicHttpEntity aEntity = new BasicHttpEntity();
		try {
			final StatementSource aSource = ICV.constraintsToSource(Arrays.asList(theConstraints));
			aPost.setEntity(ApacheHttp.Entities.create(new StatementIterationInputStream(aSource.iteration(), RDFFormat.TURTLE), RDFFormat.TURTLE.getDefaultMIMEType()));

			// The entity is returned unread so that the caller decides how to parse it.
			return aClient.execute(getConnection().getContext(), aPost, "ICV validation").getEntity();
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);

			throw new DrasatorException(e);
		} finally {
			EntityUtils.consumeQuietly(aEntity);
		}
	}
}
