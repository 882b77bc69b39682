/*
 * Provides integrity-constraint validation over an HTTP connection: fetching constraints, querying
 * violation bindings, and producing SHACL validation reports. getConstraints sends a GET to the
 * "icv" endpoint and hands the body to readConstraints. readConstraints parses the RDF and turns a
 * lone shape-type triple into one SHACL constraint; any other graph is converted by
 * ICV.constraintsFromGraph. getViolationBindings and getValidationReport put graphs and
 * constraints into an Options set, build a query with ShaclUtils, and run it as a select or graph
 * query on this same connection. reporter returns a reporter whose three methods all end up in
 * getValidationReport.
 */
package com.selrobex.drasator.protocols.http.icv.client;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.query.GraphQueryResultIterator;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.GraphQuery;
import com.selrobex.drasator.cache.api.CacheConnectionOptions;
import com.selrobex.drasator.icv.AbstractValidationReporter;
import com.selrobex.drasator.icv.Constraint;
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
import com.selrobex.drasator.icv.shacl.validator.ShaclUtils;
import com.selrobex.drasator.protocols.http.client.ApacheHttp;
import com.selrobex.drasator.protocols.http.client.Client;
import com.selrobex.drasator.protocols.http.client.HttpClient;
import com.selrobex.drasator.protocols.http.client.HttpConnection;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.io.RDFParsers;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.vocabs.RDF;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHeaders;

/**
 * Package-private and final; the wrapped HttpConnection is handed to the base class, which holds
 * it for every request made here.
 */
final class ICVHttpConnection extends AbstractICVConnection implements ICVConnection {
	ICVHttpConnection(final HttpConnection theConnection) {
		super(theConnection);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected HttpConnection getConnection() {
		// The cast holds because the only constructor hands the base class an HttpConnection.
		return (HttpConnection)super.getConnection();
	}
	
	/**
	 * Returns a connection instance; if the connection is closed then a {@link DrasatorException} is thrown.
	 * 
	 * @return the current connection instance
	 * @throws DrasatorException if the connection is closed
	 */
	HttpConnection getOpenConnection() throws DrasatorException {
		assertOpen("Connection is closed");
		// Unlike getConnection, this checks the open state first, so callers get a
		// DrasatorException before any request is built.
		return (HttpConnection)super.getConnection();
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<Constraint> getConstraints() throws DrasatorException {
		HttpClient client = getOpenConnection().getClient();
		String uri = client.url("icv");
		final HttpGet get = new HttpGet(uri);
		// Turtle is only requested; readConstraints still uses whatever content type the server
		// reports.
		get.addHeader(HttpHeaders.ACCEPT, RDFFormats.TURTLE.defaultMimeType());
		CloseableHttpResponse response = null;
		try {
			response = client.execute(get);
			HttpEntity entity = response.getEntity();
			String contentType = entity.getContentType();
			// Ownership of the content stream passes to readConstraints, which closes it on every
			// outcome.
			return readConstraints(contentType==null?null:contentType, entity.getContent());
		}
		catch (Exception e) {
			// DrasatorException and unchecked exceptions pass through unchanged; only checked ones
			// are wrapped.
			Throwables.propagateIfPossible(e, DrasatorException.class);
			throw Client.toDrasatorException("get constraints", e);
		}
		finally {
			// Runs after both success and failure, so the response is released before the
			// constraints are returned or the exception leaves.
			ApacheHttp.HttpResponses.consumeQuietly(response);
		}
	}
    
    public CloseableIterator<BindingSet> getViolationBindings(final Collection<IRI> theActiveGraphs,
                                                              final Constraint... theConstraints) throws DrasatorException {

        Preconditions.checkNotNull(theActiveGraphs, "Graphs cannot be null");
        Preconditions.checkNotNull(theConstraints, "Constraints cannot be null");

        // Unlike getValidationReport, CONSTRAINTS is set even when no constraints are given, so an
        // empty array becomes an empty list.
        final Options options = Options.create()
                                       .set(ValidationOptions.CONSTRAINTS, Arrays.asList(theConstraints))
                                       .set(ValidationOptions.GRAPHS, theActiveGraphs);

        final String query = ShaclUtils.createValidateServiceSelectQuery(options);

        // The cast assumes the executed select query yields a closeable iterator of binding sets.
        return (CloseableIterator<BindingSet>) select(query, "http://api.drasator.com/").execute();
    }
	
	private Set<Constraint> readConstraints(final String theContentType, final InputStream theContent) throws DrasatorException {
		// An unrecognised mime type falls back to Turtle, the same format that was requested.
		final RDFFormat format = RDFFormats.forMime(theContentType).orElse(RDFFormats.TURTLE);
		try {
			final Set<Statement> statements = RDFParsers.read(theContent, format);
			// Example: a body holding only "ex:s rdf:type sh:Shape" becomes a singleton
			// ShaclConstraint on NodeShape ex:s. A body with two or more triples, or with one
			// triple of another form, goes to ICV.constraintsFromGraph.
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
				// Closing happens in finally so the stream is closed after parsing, failure or
				// success. A close error is only logged, so it never replaces the result or the
				// exception already thrown.
				theContent.close();
			}
			catch (IOException e) {
				LOGGER.error("There was an error closing the stream containing the constraints",
				             e);
			}
		}
	}
	
	private Optional<Constraint> readShaclConstraint(final Set<Statement> theStatements) {
		// Only a graph of exactly one statement is matched, so a shape that also carries targets
		// or property triples takes the general path.
		if (theStatements.size() == 1) {
			final Statement statement = theStatements.iterator().next();
			final Resource s = statement.subject();
			final IRI p = statement.predicate();
			final Value o = statement.object();
			if (p.equals(RDF.TYPE) && o.equals(SHACL.Shape)) {
				return Optional.of(new ShaclConstraint(new NodeShape(s)));
			}
		}
		return Optional.empty();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
    public StatementIterator getValidationReport(Collection<IRI> theActiveGraphs, Options theOptions, Constraint... theConstraints)
		throws DrasatorException {

        Preconditions.checkNotNull(theActiveGraphs, "Graphs cannot be null");
        Preconditions.checkNotNull(theConstraints, "Constraints cannot be null");

        // Graphs and constraints are set on the result of copy() rather than on theOptions itself.
        final Options options = theOptions.copy()
                                          .set(ValidationOptions.GRAPHS, theActiveGraphs);

        // With no constraints passed, any CONSTRAINTS value already in theOptions is kept. The
        // reporter relies on this because it passes no constraints.
        if (theConstraints.length > 0) {
            options.set(ValidationOptions.CONSTRAINTS, Arrays.asList(theConstraints));
        }

        final GraphQuery graphQuery = graph(ShaclUtils.createValidateQuery(options));

        // The check reads the caller's theOptions. When caching is not enabled there, the hint
        // "cached.dataset.name" = "none" is attached to the query.
        if (!theOptions.is(CacheConnectionOptions.CACHING_ENABLED)) {
            graphQuery.hint("cached.dataset.name", "none");
        }

        return new GraphQueryResultIterator((GraphQueryResult) graphQuery.execute());
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public ValidationReporter reporter() {
        return new AbstractValidationReporter() {
            @Override
            public StatementIterator report(Options theOptions) {
                // Graphs are taken from the options themselves, and no constraints are passed, so
                // those in the options decide what is validated.
                return ICVHttpConnection.this.getValidationReport(theOptions.get(ValidationOptions.GRAPHS), theOptions);
            }

            @Override
            protected void report(Options theOptions,
                                  RDFHandler theHandler) throws DrasatorException {
                // try-with-resources closes the report iterator after every statement reaches the
                // handler, and also when the handler throws.
                try (StatementIterator st = report(theOptions)) {
                    st.forEachRemaining(theHandler::handle);
                }
            }

            @Override
            protected CloseableIterator<ValidationResult> results(Options theOptions) {
                // Reads the report's statements back as ValidationResult objects.
                return new ValidationResultReader(report(theOptions));
            }
        };
    }
}
