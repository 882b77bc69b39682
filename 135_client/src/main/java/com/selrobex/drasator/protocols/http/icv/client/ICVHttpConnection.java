/*
 * Client side of the integrity-constraint HTTP protocol: it wraps an HttpConnection and turns each
 * ICV operation into a request under the server's icv path. Adding, removing, clearing and listing
 * constraints use fixed endpoints. Validate, violations and convert share executeAction, which
 * posts the constraints as Turtle with graph and reasoning parameters, and puts a transaction id
 * in the path when one is given. Replies are parsed by readConstraints for RDF and by readBindings
 * for tuple results. Every request first goes through getOpenConnection, so a closed connection
 * fails before anything is sent.
 */
package com.selrobex.drasator.protocols.http.icv.client;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.openrdf.model.ModelIO;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.StatementIterationInputStream;
import com.selrobex.common.rdf.query.resultio.TupleQueryResultParsers;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.impl.ConnectionChangeType;
import com.selrobex.drasator.icv.AbstractConstraintViolation;
import com.selrobex.drasator.icv.Constraint;
import com.selrobex.drasator.icv.ConstraintViolation;
import com.selrobex.drasator.icv.ICV;
import com.selrobex.drasator.icv.api.AbstractICVConnection;
import com.selrobex.drasator.icv.api.ICVConnection;
import com.selrobex.drasator.protocols.http.client.ApacheHttp;
import com.selrobex.drasator.protocols.http.client.Client;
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
import org.apache.http.util.EntityUtils;
import org.openrdf.model.IRI;
import org.openrdf.query.AbstractTupleQueryResultHandler;
import org.openrdf.query.BindingSet;
import org.openrdf.query.TupleQueryResultHandlerException;
import org.openrdf.query.resultio.QueryResultIO;
import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.TupleQueryResultParser;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.RDFParserRegistry;

final class ICVHttpConnection extends AbstractICVConnection implements ICVConnection {

	ICVHttpConnection(final HttpConnection theConnection) {
		super(theConnection);
	}

	@Override
	protected HttpConnection getConnection() {
		return (HttpConnection) super.getConnection();
	}

	/**
	 * Same cast as getConnection, but first fails through assertOpen if the connection is closed;
	 * each request method uses this one.
	 */
	protected HttpConnection getOpenConnection() throws DrasatorException {
		assertOpen("Connection is closed");
		return (HttpConnection) super.getConnection();
	}

	@Override
	protected void handleConstraintChange(final Change<ConnectionChangeType, StatementSource> theConstraints) throws DrasatorException {
		HttpClient aClient = getOpenConnection().getClient();
		// The change type picks the endpoint, so an add posts to icv/add and a removal to
		// icv/remove; the changed statements are the Turtle body either way.
		String aURL = aClient.url("icv/" + (theConstraints.getChangeType().isAdd() ? "add" : "remove"));

		HttpPost aPost = new HttpPost(aURL);
		try {
			aPost.setEntity(ApacheHttp.Entities.create(new StatementIterationInputStream(theConstraints.getChange().statements(), RDFFormat.TURTLE), RDFFormat.TURTLE.getDefaultMIMEType()));

			ApacheHttp.HttpResponses.consume(aClient.execute(aPost));
		} catch (Exception e) {
			// A DrasatorException is rethrown unchanged; any other failure is wrapped.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);

			throw new DrasatorException(e);
		}
		finally {
			// Runs on success and on failure, so the streamed request body is drained or released
			// even when execute throws.
			EntityUtils.consumeQuietly(aPost.getEntity());
		}
	}

	@Override
	public Set<Constraint> getConstraints() throws DrasatorException {
		HttpClient aClient = getOpenConnection().getClient();

		String aURL = aClient.url("icv");

		HttpGet aGet = new HttpGet(aURL);
		// Asks for Turtle; if the server answers in another RDF type, readConstraints picks the
		// parser from the reply's Content-Type instead.
		aGet.addHeader("Accept", RDFFormat.TURTLE.getDefaultMIMEType());
		HttpResponse aResponse = null;
		try {
			aResponse = aClient.execute(aGet);

			HttpEntity anEntity = aResponse.getEntity();
			Header aContentType = anEntity.getContentType();

			return readConstraints(aContentType == null ? null : aContentType.getValue(), anEntity.getContent());
		} catch (Exception e) {
			// Unchecked exceptions and DrasatorException are rethrown as they are; only checked
			// failures such as IOException reach the conversion below.
			Throwables.propagateIfPossible(e, DrasatorException.class);
			throw Client.toDrasatorException("get constraints", e);
		} finally {
			// The response is released whether parsing succeeded or not, and aResponse may still
			// be null if execute itself threw.
			ApacheHttp.HttpResponses.consumeQuietly(aResponse);
		}
	}

	@Override
	public void clearConstraints() throws DrasatorException {
		HttpClient aClient = getOpenConnection().getClient();
		String aURL = aClient.url("icv/clear");

		HttpPost aPost = new HttpPost(aURL);

		try {
			ApacheHttp.HttpResponses.consume(aClient.execute(aPost));
		} catch (IOException e) {
			throw new DrasatorException(e);
		}
	}

	@Override
	public CloseableIterator<ConstraintViolation<BindingSet>> getViolationBindings(Collection<IRI> theActiveGraphs, Constraint... theConstraints) throws DrasatorException {
		// The transaction id of the open connection goes into the path, so violations are computed
		// against the transaction's uncommitted state when there is one.
		HttpResponse aResponse = executeAction("violations", theActiveGraphs, theConstraints, getOpenConnection().getTxId());

		try {
			HttpEntity anEntity = aResponse.getEntity();

			// An empty body means no violations; the response is released here because the caller
			// only gets an iterator. A length of -1 (unknown) is not zero, so it is parsed as
			// multipart.
			if (anEntity.getContentLength() == 0) {
				ApacheHttp.HttpResponses.consumeQuietly(aResponse);
				return CloseableIterator.empty();
			}
			else {
				List<ConstraintViolation<BindingSet>> aViolations = Lists.newArrayList();

				// ByteArrayDataSource reads the whole entity into memory, so the multipart is
				// parsed from a copy and not from the live stream.
				ByteArrayDataSource aDS = new ByteArrayDataSource(anEntity.getContent(), "multipart/mixed");

				MimeMultipart aMultiPart = new MimeMultipart(aDS);

				int aPartCount = aMultiPart.getCount();

				// Parts come in pairs, a constraint followed by its violation bindings, and the
				// loop body steps i once more. With 4 parts, i=0 reads parts 0 and 1, then the
				// loop moves i to 2 and reads parts 2 and 3.
				for (int i = 0; i < aPartCount; i++) {

					BodyPart aConstraintBodyPart = aMultiPart.getBodyPart(i++);
					// getOnlyElement throws unless the part holds exactly one constraint; the
					// catch below wraps that failure.
					Constraint aConstraint = Iterables.getOnlyElement(readConstraints(aConstraintBodyPart.getContentType(), aConstraintBodyPart.getInputStream()));

					BodyPart aViolationsBodyPart = aMultiPart.getBodyPart(i);

					final List<BindingSet> aBindings = readBindings(aViolationsBodyPart.getContentType(), aViolationsBodyPart.getInputStream());

					// Bindings are already parsed into a list, so each violation can be iterated
					// without touching the HTTP response again.
					aViolations.add(new AbstractConstraintViolation<BindingSet>(theActiveGraphs, aConstraint) {
						@Override
						public CloseableIterator<BindingSet> getViolations() throws DrasatorException {
							return CloseableIterator.toCloseable(aBindings.iterator());
						}
					});
				}

				return CloseableIterator.toCloseable(aViolations.iterator());
			}
		}
		catch (Exception e) {
			ApacheHttp.HttpResponses.consumeQuietly(aResponse);

			// Unchecked exceptions and DrasatorException pass through as they are; others are
			// wrapped.
			Throwables.propagateIfPossible(e, DrasatorException.class);

			throw new DrasatorException(e);
		}
	}

	/**
	 * Chooses the RDF parser from the MIME type, falling back to Turtle when no parser is
	 * registered for it, and builds the constraints from the parsed graph.
	 */
	private Set<Constraint> readConstraints(String theContentType, InputStream theContent) throws DrasatorException {
		RDFFormat aFormat = RDFParserRegistry.getInstance().getFileFormatForMIMEType(theContentType).orElse(RDFFormat.TURTLE);

		try {
			return ICV.constraintsFromGraph(ModelIO.read(theContent, aFormat));
		} catch (IOException e1) {
			throw new DrasatorException("Error getting content in response to validate", e1);
		} catch (RDFParseException e) {
			throw new DrasatorException("Parse error reading constraints", e);
		} finally {
			// The stream is closed in every case; a failure to close is only logged, so it never
			// hides the result or the parse error.
			try {
				theContent.close();
			} catch (IOException e) {
				LOGGER.error("There was an error closing the stream containing the constraints", e);
			}
		}
	}

	/**
	 * Collects every solution of a tuple result into a list, using the parser for the MIME type or
	 * the SPARQL format when none matches.
	 */
	private List<BindingSet> readBindings(String theContentType, InputStream theContent) throws DrasatorException {
		final List<BindingSet> theBindings = Lists.newArrayList();
		TupleQueryResultFormat aFormat = (TupleQueryResultFormat) QueryResultIO.getParserFormatForMIMEType(theContentType).orElse(TupleQueryResultFormat.SPARQL);

		TupleQueryResultParser aParser = TupleQueryResultParsers.forFormat(aFormat);

		aParser.setQueryResultHandler(new AbstractTupleQueryResultHandler() {
			@Override
			public void handleSolution(BindingSet theBindingSet) throws TupleQueryResultHandlerException {
				theBindings.add(theBindingSet);
			}
		});

		try {
			aParser.parseQueryResult(theContent);
		}
		catch (Exception e) {
			throw new DrasatorException("Error getting content in response to validate", e);
		}

		return theBindings;
	}

	@Override
	public boolean isValid(Collection<IRI> theActiveGraphs, Constraint... theConstraints) throws DrasatorException {
		if (isOpen()) {
			// called only for its side effect, the result is unused
			size();
		}

		try {
			return ApacheHttp.HttpResponses.toBoolean(executeAction("validate", theActiveGraphs, theConstraints, getOpenConnection().getTxId()));
		} catch (IOException e) {
			throw new DrasatorException(e);
		}
	}

	@Override
	public String convertConstraint(Collection<IRI> theActiveGraphs, Constraint theConstraint) throws DrasatorException {
		try {
			return ApacheHttp.HttpResponses.toString(executeAction("convert", theActiveGraphs, new Constraint[] {theConstraint}, null), Charsets.UTF_8);
		} catch (Exception e) {
			throw new DrasatorException(e);
		}
	}

	/**
	 * Sends one ICV action and returns the raw response, which the caller owns and must consume.
	 * For example, tx id abc, action validate and graphs g1 and g2 give
	 * icv/abc/validate?graph-uri=g1&graph-uri=g2, plus reasoning=true when reasoning is enabled.
	 */
	protected HttpResponse executeAction(String theAction, Collection<IRI> theContexts, Constraint[] theConstraints, UUID txId) throws DrasatorException {
		Preconditions.checkArgument(theContexts != null, "Cannot get the violations of null contexts");
		Preconditions.checkArgument(theConstraints != null, "Cannot get the violations of null constraints");

		HttpClient aClient = getOpenConnection().getClient();

		StringBuilder aReqBuilder = new StringBuilder().append("icv").append('/');

		// Without a transaction id the path is just icv/ followed by the action, as
		// convertConstraint uses.
		if (txId != null) {
			aReqBuilder.append(txId).append('/');
		}

		ApacheHttp.Parameters.ParameterListBuilder aParamBuilder = ApacheHttp.Parameters.builder();
		for (IRI aContext : theContexts) {
			aParamBuilder.parameter("graph-uri", aContext.toString());
		}

		if (isReasoningEnabled()) {
			aParamBuilder.parameter("reasoning", true);
		}

		URI aURI = aParamBuilder.uri(aClient.url(aReqBuilder.append(theAction).toString()));

		HttpPost aPost = new HttpPost(aURI);
		try {
			// All given constraints are turned into one statement source and streamed as a single
			// Turtle body.
			StatementSource aSource = ICV.constraintsToSource(Arrays.asList(theConstraints));

			aPost.setEntity(ApacheHttp.Entities.create(new StatementIterationInputStream(aSource.statements(), RDFFormat.TURTLE), RDFFormat.TURTLE.getDefaultMIMEType()));

			return aClient.execute(aPost);
		} catch (Exception e) {
			// A DrasatorException from the client passes through unchanged; anything else,
			// including unchecked exceptions, is wrapped.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);

			throw new DrasatorException(e);
		}
	}
}
