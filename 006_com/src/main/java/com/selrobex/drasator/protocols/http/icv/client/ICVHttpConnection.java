/*
 * Client side of the integrity-constraint protocol: each operation becomes an HTTP request against
 * paths under icv on the wrapped HttpConnection's client. Constraint changes, validation,
 * conversion and violation queries send constraints as a Turtle statement stream in a POST body,
 * while getConstraints uses GET and reads Turtle back. Validate, violations and convert share
 * executeAction, which builds the URI from an optional transaction id and one graph-uri parameter
 * per active graph, and hands the still-open response entity to its caller. Every request goes
 * through getOpenConnection first, so a closed connection fails before anything is sent. Violation
 * responses are multipart bodies that readConstraints and readBindings turn into in-memory lists.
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
import org.openrdf.query.resultio.TupleQueryResultParserRegistry;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.RDFParserRegistry;

/**
 * Implementation of a remote {@link ICVConnection}, using an HTTP connection
 *
 */
final class ICVHttpConnection extends AbstractICVConnection implements ICVConnection {

	/**
	 * The superclass stores the connection and getConnection casts it back, so it must stay an
	 * HttpConnection.
	 */
	ICVHttpConnection(final HttpConnection theConnection) {
		super(theConnection);
	}

	@Override
	protected HttpConnection getConnection() {
		return (HttpConnection) super.getConnection();
	}

	/**
	 * Same cast as getConnection, but assertOpen runs first, so each request method fails on a
	 * closed connection before it builds any request.
	 */
	protected HttpConnection getOpenConnection() throws DrasatorException {
		assertOpen("Connection is closed");
		return (HttpConnection) super.getConnection();
	}

	@Override
	protected void handleConstraintChange(final Change<ConnectionChangeType, StatementSource> theConstraints) throws DrasatorException {
		HttpClient aClient = getOpenConnection().getClient();
		// Example: an add change posts to the client-relative path icv/add and any other change
		// posts to icv/remove; the server routes these to the Add and Remove packet types.
		URI aUri = aClient.uri("icv/" + (theConstraints.getChangeType().isAdd() ? "add" : "remove"));
		HttpPost aPost = BaseHttpClient.post(aUri, getConnection().getContext().getOptions());

		try {
			// The constraint statements are streamed as Turtle from the change's iteration rather
			// than serialised up front.
			aPost.setEntity(ApacheHttp.Entities.create(new StatementIterationInputStream(theConstraints.getChange().iteration(), RDFFormat.TURTLE),
			                                           RDFFormat.TURTLE.getDefaultMIMEType()));

			// The response body is read off and discarded; the call reports failure only through
			// an exception.
			ApacheHttp.HttpResponses.consume(aClient.execute(getConnection().getContext(),
			                                                 aPost,
			                                                 (theConstraints.getChangeType().isAdd() ? "add" : "remove") + " of IC's"));
		}
		catch (Exception e) {
			// A DrasatorException is rethrown unchanged. Every other exception is wrapped.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);

			throw new DrasatorException(e);
		}
		finally {
			// Runs on success and failure alike, releasing the request body stream.
			EntityUtils.consumeQuietly(aPost.getEntity());
		}
	}

	@Override
	public Set<Constraint> getConstraints() throws DrasatorException {

		HttpClient aClient = getOpenConnection().getClient();

		URI aURI = aClient.uri("icv");

		HttpGet aGet = BaseHttpClient.get(aURI, getConnection().getContext().getOptions());

		// Asks for Turtle, but readConstraints still follows whatever Content-Type the server
		// actually returns.
		aGet.addHeader("Accept", RDFFormat.TURTLE.getDefaultMIMEType());

		HttpEntity aEntity = null;

		try {
			HttpResponse aResponse = aClient.execute(getConnection().getContext(),
			                                         aGet,
			                                         "get constraints");

			aEntity = aResponse.getEntity();

			Header aContentType = aEntity.getContentType();

			// A missing Content-Type header becomes null, and readConstraints then falls back to
			// Turtle. On success readConstraints closes the content stream itself.
			return readConstraints(aContentType == null ? null : aContentType.getValue(), aEntity.getContent());
		} catch (Exception e) {
			// Needed only on failure; aEntity is still null if execute threw.
			EntityUtils.consumeQuietly(aEntity);

			// DrasatorException and unchecked exceptions are rethrown as they are. Only checked
			// exceptions reach the conversion below.
			Throwables.propagateIfPossible(e, DrasatorException.class);

			throw SPECClientUtil.toDrasatorException("get constraints", e);
		}
	}

	@Override
	public void clearConstraints() throws DrasatorException {

		HttpClient aClient = getOpenConnection().getClient();

		URI aUri = aClient.uri("icv/clear");

		// No request body is sent: the path alone tells the server to clear.
		HttpPost aPost = new HttpPost(aUri);

		try {
			ApacheHttp.HttpResponses.consume(aClient.execute(getConnection().getContext(), aPost, "clearing of IC's"));
		}
		catch (IOException e) {
			throw new DrasatorException(e);
		}
		catch (ClientException e) {
			throw SPECClientUtil.toDrasatorException("clearing of IC's", e);
		}
	}

	@Override
	public Iteration<ConstraintViolation<BindingSet>, DrasatorException> getViolationBindings(final Collection<org.openrdf.model.URI> theActiveGraphs, final Constraint... theConstraints) throws DrasatorException {
		// Uses the context's transaction id, so inside a transaction the request goes to
		// icv/<tid>/violations.
		HttpEntity aEntity = executeAction("violations", theActiveGraphs, theConstraints, getOpenConnection().getContext().getTx());

		try {
			// The server sends Content-Length 0 when there are no violations, which lets this skip
			// multipart parsing. An unknown length (-1) still goes through the parser.
			if (aEntity.getContentLength() == 0) {
				return Iterations.emptyIteration();
			}

            final List<ConstraintViolation<BindingSet>> aViolations = Lists.newArrayList();

            // ByteArrayDataSource buffers the whole body in memory, so the returned iteration no
            // longer depends on the HTTP stream.
            ByteArrayDataSource aDs = new ByteArrayDataSource(aEntity.getContent(), "multipart/mixed");
            MimeMultipart aParts = new MimeMultipart(aDs);

            // parts come in pairs: the constraint, then its violation bindings
            for (int i = 0, aCount = aParts.getCount(); i < aCount; i++) {
                // Each loop pass consumes two parts: the constraint at even index i and its
                // bindings at i + 1. With 4 parts the passes start at i = 0 and i = 2. An odd part
                // count makes the final getBodyPart(i) fail, and that failure is wrapped in a
                // DrasatorException.
                BodyPart aConstraint = aParts.getBodyPart(i++);

                // getOnlyElement requires exactly one constraint per part; zero or several throw
                // an unchecked exception, which the catch below rethrows unwrapped.
                Constraint aCon = Iterables.getOnlyElement(readConstraints(aConstraint.getContentType(), aConstraint.getInputStream()));

                BodyPart aViolationPart = aParts.getBodyPart(i);

                // The bindings are read fully into a list now, so the anonymous violation below
                // can hand out a fresh iterator over them on each getViolations call.
                final List<BindingSet> aBindings = readBindings(aViolationPart.getContentType(), aViolationPart.getInputStream());

                aViolations.add(new AbstractConstraintViolation<BindingSet>(theActiveGraphs, aCon) {
                    @Override
                    public Iteration<BindingSet, DrasatorException> getViolations() throws DrasatorException {
                        return Iterations.toIteration(aBindings.iterator());
                    }
                });
            }

            return Iterations.toIteration(aViolations.iterator());
		}
		catch (Exception e) {
			// Releases the response on failure; on the success path ByteArrayDataSource has
			// already read the stream to its end.
			EntityUtils.consumeQuietly(aEntity);

			Throwables.propagateIfPossible(e, DrasatorException.class);

			throw new DrasatorException(e);
		}
	}

	private Set<Constraint> readConstraints(String theContentType, final InputStream theContent) throws DrasatorException {
		// An unknown or null MIME type falls back to Turtle.
		RDFFormat aFormat = RDFParserRegistry.getInstance().getFileFormatForMIMEType(theContentType, RDFFormat.TURTLE);
        try {
            // Parses the whole stream into a graph, then extracts every constraint that graph
            // describes.
            return ICV.constraintsFromGraph(GraphIO.readGraph(theContent, aFormat));
        }
        catch (IOException err) {
            throw new DrasatorException("Error getting content in response to validate", err);
        }
        catch (RDFParseException err) {
            throw new DrasatorException("Parse error reading constraints", err);
        }
        finally {
            // The stream is closed whether parsing succeeded or not; a failure to close is only
            // logged, so it cannot replace the parse result or its exception.
            try {
                theContent.close();
            } catch (IOException e) {
                LOGGER.error("There was an error closing the stream containing the constraints", e);
            }
        }
    }

    private List<BindingSet> readBindings(String theContentType, final InputStream theContent) throws DrasatorException {
        List<BindingSet> aResult = Lists.newArrayList();
        // An unrecognised MIME type defaults to the SPARQL results format, which matches the
        // SPARQL XML parts the server writes.
        TupleQueryResultFormat aFormat = TupleQueryResultFormat.forMIMEType(theContentType, TupleQueryResultFormat.SPARQL);
        TupleQueryResultParser aParser = TupleQueryResultParserRegistry.getInstance().get(aFormat)
                                                                       .getParser();

        // The handler appends every solution in arrival order, and the base class handles the
        // other callbacks.
        aParser.setQueryResultHandler(new TupleQueryResultHandlerBase() {
            @Override
            public void handleSolution(final BindingSet theBindingSet) throws TupleQueryResultHandlerException {
                aResult.add(theBindingSet);
            }
        });

        try {
            aParser.parseQueryResult(theContent);
        } catch (Exception err) {
            throw new DrasatorException("Error getting content in response to validate", err);
        }

        return aResult;
    }

	@Override
	public boolean isValid(final Collection<org.openrdf.model.URI> theActiveGraphs, final Constraint... theConstraints) throws DrasatorException {
		// Also carries the transaction id, so inside a transaction it targets icv/<tid>/validate.
		HttpEntity aEntity = executeAction("validate", theActiveGraphs, theConstraints, getOpenConnection().getContext().getTx());

		try {
			// Boolean.valueOf is true only for the text true, ignoring case; any other body,
			// including an empty one, yields false.
			return Boolean.valueOf(EntityUtils.toString(aEntity, Charsets.UTF_8));
		} catch (Exception e) {
			throw new DrasatorException(e);
		}
	}

	@Override
	public String convertConstraint(final Collection<org.openrdf.model.URI> theActiveGraphs, final Constraint theConstraint) throws DrasatorException {
		// Passes no transaction id, which matches the server routes, as convert has no transaction
		// variant.
		HttpEntity aEntity = executeAction("convert", theActiveGraphs, new Constraint[]{theConstraint}, null);

		try {
			// Returns the server's text rendering of the single constraint, decoded as UTF-8.
			return EntityUtils.toString(aEntity, Charsets.UTF_8);
		} catch (Exception e) {
			throw new DrasatorException(e);
		}
	}

	/**
	 * The caller owns the returned response entity and must read or consume it; this method
	 * releases only the request body.
	 */
	protected HttpEntity executeAction(String theAction, final Collection<org.openrdf.model.URI> theContexts, Constraint[] theConstraints, UUID txId) throws DrasatorException {

		// These checks run before the connection is touched. Null is rejected with
		// IllegalArgumentException, while an empty collection is allowed and sends no graph-uri
		// parameter.
		Preconditions.checkArgument(theContexts != null, "Cannot get the violations of null contexts");
		Preconditions.checkArgument(theConstraints != null, "Cannot get the violations of null constraints");

		HttpClient aClient = getOpenConnection().getClient();

		// Example: txId present, action validate and graphs a and b give icv/<txId>/validate with
		// graph-uri=a and graph-uri=b as query parameters, resolved against the client's base URI.
		StringBuilder aUri = new StringBuilder().append("icv").append('/');
        if (txId != null) {
            aUri.append(txId).append('/');
        }

        ApacheHttp.Parameters.ParameterListBuilder aListBuilder = ApacheHttp.Parameters.builder();

		// Repeats the graph-uri parameter once per graph; the server's decoder reads them back as
		// a list.
		for (org.openrdf.model.URI aActiveGraph : theContexts) {
            aListBuilder.parameter("graph-uri", aActiveGraph.toString());
		}

		URI aURI = aListBuilder.uri(aClient.uri(aUri.append(theAction).toString()));

		HttpPost aPost = BaseHttpClient.post(aURI,
		                                     getOpenConnection().getContext().getOptions());

		BasicHttpEntity aEntity = new BasicHttpEntity();

		try {
			// All given constraints are merged into one statement source and streamed as Turtle.
			StatementSource aSource = ICV.constraintsToSource(Arrays.asList(theConstraints));

			aPost.setEntity(ApacheHttp.Entities.create(new StatementIterationInputStream(aSource.iteration(), RDFFormat.TURTLE),
			                                           RDFFormat.TURTLE.getDefaultMIMEType()));

			return aClient.execute(getConnection().getContext(),
			                       aPost,
			                       "ICV validation").getEntity();
		} catch (Exception e) {
			// Unlike getViolationBindings, this wraps unchecked exceptions too; only a
			// DrasatorException passes through unchanged.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);

			throw new DrasatorException(e);
		} finally {
			EntityUtils.consumeQuietly(aPost.getEntity());
		}
	}
}
