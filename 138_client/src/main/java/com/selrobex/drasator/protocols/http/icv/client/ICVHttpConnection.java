/*
 * Client side of integrity-constraint validation over HTTP, layered on an HttpConnection.
 * Constraints are fetched with a GET and parsed from RDF. Validation, violation listing and
 * reports go through executeAction, which POSTs the constraints as Turtle along with graph,
 * reasoning and cache parameters. Each caller then decodes the reply as a boolean, a multipart
 * list of constraint and binding pairs, or a streamed Turtle report. Every public operation except
 * reporter() needs the connection open, and the transaction id, if any, goes into the request
 * path.
 */
package com.selrobex.drasator.protocols.http.icv.client;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.StatementIterationInputStream;
import com.selrobex.common.rdf.impl.StatementIterators;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.cache.api.CacheConnectionOptions;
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
import com.selrobex.drasator.protocols.http.client.ApacheHttp.Entities;
import com.selrobex.drasator.protocols.http.client.ApacheHttp.HttpResponses;
import com.selrobex.drasator.protocols.http.client.ApacheHttp.Parameters;
import com.selrobex.drasator.protocols.http.client.ApacheHttp.Parameters.ParameterListBuilder;
import com.selrobex.drasator.protocols.http.client.BaseHttpClient;
import com.selrobex.drasator.protocols.http.client.HttpClient;
import com.selrobex.drasator.protocols.http.client.HttpConnection;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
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

import javax.annotation.Nonnull;
import javax.mail.BodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

import static com.selrobex.drasator.protocols.http.client.Client.toDrasatorException;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Adapts the ICV API to an HTTP transport. All state lives in the wrapped connection, which
 * supplies the client, the transaction id, reasoning settings and the open or closed flag.
 */
final class ICVHttpConnection extends AbstractICVConnection implements ICVConnection {

    ICVHttpConnection(final HttpConnection theConnection) {
        super(theConnection);
    }

    @Override
    protected HttpConnection getConnection() {
        // Unlike getOpenConnection, this does not check whether the connection is open, so it is
        // usable for checks such as the pushOutstanding guard.
        return HttpConnection.class.cast(super.getConnection());
    }

    HttpConnection getOpenConnection() throws DrasatorException {
        // Fails with the given message when closed, before any client or transaction id is read.
        assertOpen("Connection is closed");
        return HttpConnection.class.cast(super.getConnection());
    }

    @Override
    public Set<Constraint> getConstraints() throws DrasatorException {
        final HttpClient client = getOpenConnection().getClient();

        final String uri = client.url("icv");
        final HttpGet get = new HttpGet(uri);
        // Asks for Turtle, but readConstraints honours whatever Content-Type comes back and falls
        // back to Turtle only when that type is absent or unrecognised.
        get.addHeader("Accept", RDFFormats.TURTLE.defaultMimeType());

        HttpResponse response = null;

        try {
            response = client.execute(get);
            final HttpEntity entity = response.getEntity();
            final Header contentType = entity.getContentType();
            // A response without a Content-Type header passes null here, which readConstraints
            // maps to the Turtle default.
            return readConstraints(contentType == null ? null : contentType.getValue(), entity.getContent());
        }
        catch (Exception e) {
            Throwables.propagateIfPossible(e, DrasatorException.class);
            throw toDrasatorException("get constraints", e);
        }
        finally {
            // Runs on success and failure alike so the response is released; response is still
            // null if execute itself threw.
            HttpResponses.consumeQuietly(response);
        }
    }

    @Override
    public CloseableIterator<ConstraintViolation<BindingSet>> getViolationBindings(Collection<IRI> graphs, Constraint... constraints) throws DrasatorException {
        checkNotNull(graphs, "Graphs cannot be null");
        checkNotNull(constraints,"Constraints cannot be null");

        final Options options = Options.create()
                                       .set(ValidationOptions.CONSTRAINTS, Arrays.asList(constraints))
                                       .set(ValidationOptions.GRAPHS, graphs);

        // The request is sent before the try block, so a failure here propagates without any
        // response cleanup.
        HttpResponse response = executeAction("violations", options, getOpenConnection().getTxId());

        try {
            final HttpEntity entity = response.getEntity();

            // Only an explicit length of zero counts as empty; an unknown length (-1) falls
            // through to multipart parsing.
            if (entity.getContentLength() == 0) {
                BaseHttpClient.onResponseEnd(response);
                return CloseableIterator.empty();
            }

            // All violations and their bindings are read into memory here, so the HTTP response
            // can be released before the iterator is returned.
            final List<ConstraintViolation<BindingSet>> violations = Lists.newArrayList();

            // The server returns the data in an interleaved multipart/mixed document.
            final ByteArrayDataSource bds = new ByteArrayDataSource(entity.getContent(), "multipart/mixed");
            final MimeMultipart mm = new MimeMultipart(bds);

            // Parts come in pairs, a constraint then its bindings, so i advances twice per pass:
            // once inside getBodyPart(i++) and once in the loop header. With count 4, the first
            // pass reads parts 0 and 1 and the second reads parts 2 and 3.
            for (int i = 0, count = mm.getCount(); i < count; i++) {

                // Parse the constraint
                BodyPart bp = mm.getBodyPart(i++);

                // Each constraint part must yield exactly one constraint. Zero or several throw,
                // and the catch below wraps that in a DrasatorException.
                final Constraint constraint = Iterables.getOnlyElement(readConstraints(bp.getContentType(),
                                                                                       bp.getInputStream()));

                // Parse the report

                bp = mm.getBodyPart(i);

                // If the part's content type is not a known SELECT result format, readBindings
                // parses it as SPARQL XML results.
                final List<BindingSet> bindings = readBindings(bp.getContentType(),
                                                               bp.getInputStream());

                // Each violation captures the already parsed bindings list, so getViolations can
                // be called after the response is closed. Every call returns a fresh iterator over
                // the same list.
                violations.add(new AbstractConstraintViolation<BindingSet>(graphs, constraint) {
                    @Override
                    public CloseableIterator<BindingSet> getViolations() throws DrasatorException {
                        return CloseableIterator.toCloseable(bindings.iterator());
                    }
                });
            }

            // Releases the response only after every part has been parsed from the in-memory data
            // source.
            BaseHttpClient.onResponseEnd(response);
            return CloseableIterator.toCloseable(violations.iterator());
        }
        catch (Exception e) {
            // Releases the response before rethrowing. A DrasatorException passes through
            // unchanged, an unchecked exception is rethrown as is, and anything else is wrapped.
            BaseHttpClient.onResponseEnd(response);

            Throwables.propagateIfPossible(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    /**
     * Closes theContent in every case, including parse failure. An error while closing is only
     * logged, so it never hides the result or the original exception.
     */
    private Set<Constraint> readConstraints(String theContentType, InputStream theContent) throws DrasatorException {

        // An unknown or null MIME type falls back to Turtle instead of failing.
        final RDFFormat format = RDFFormats.forMime(theContentType)
                                           .orElse(RDFFormats.TURTLE);

        try {
            final Set<Statement> statements = RDFParsers.read(theContent, format);

            // A graph of exactly one rdf:type sh:Shape statement becomes a single SHACL
            // constraint. Any other graph goes to ICV.constraintsFromGraph. Because orElse takes a
            // plain value, constraintsFromGraph is evaluated in both cases.
            return readShaclConstraint(statements).map(Collections::singleton)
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
                theContent.close();
            }
            catch (IOException theE) {
                LOGGER.error("There was an error closing the stream containing the constraints", theE);
            }
        }
    }

    /**
     * Matches only when the set has exactly one statement. Its subject becomes the node shape, so
     * a graph with that statement plus any other triple is not treated as SHACL here.
     */
    private Optional<Constraint> readShaclConstraint(final Set<Statement> theStatements) {
        if (theStatements.size() == 1) {
            final Statement statement = theStatements.iterator().next();

            final Resource subject = statement.subject();
            final IRI predicate = statement.predicate();
            final Value object = statement.object();

            if (predicate.equals(RDF.TYPE) && object.equals(SHACL.Shape)) {
                return Optional.of(new ShaclConstraint(new NodeShape(subject)));
            }
        }

        return Optional.empty();
    }

    /**
     * Collects every solution of a SELECT result stream into a list. Variables, links and start
     * and end events are ignored.
     */
    private List<BindingSet> readBindings(String theContentType, InputStream theContent) throws DrasatorException {
        final List<BindingSet> bindings = Lists.newArrayList();

        final QueryResultFormat format = QueryResultFormats.selectFormats().forMime(theContentType)
                                                           .orElse(QueryResultFormats.XML);

        // The parser lookup runs outside the try block, so a format without a registered parser
        // fails from Optional.get without being wrapped.
        final SelectQueryResultParser parser = QueryResultParsers.forSelectFormat(format).get();

        try {
            parser.parse(theContent, new SelectQueryResultHandler() {
                @Override
                public void variables(@Nonnull List<String> list) {

                }

                @Override
                public void links(@Nonnull List<String> list) {

                }

                @Override
                public void handle(BindingSet binding) {
                    bindings.add(binding);
                }


                @Override
                public void start() {

                }

                @Override
                public void end() {

                }
            });

            return bindings;

        }
        catch (Exception e) {
            // Any failure during parsing, checked or not, is wrapped with the same message used
            // for unreadable validation content.
            throw new DrasatorException("Error getting content in response to validate", e);
        }
    }

    @Override
    public boolean isValid(Collection<IRI> graphs, Constraint... constraints) throws DrasatorException {
        checkNotNull(graphs, "Graphs cannot be null");
        checkNotNull(constraints,"Constraints cannot be null");

        // pushOutstanding is invoked only on an open connection; on a closed one,
        // getOpenConnection below raises the closed-connection error instead.
        if (isOpen()) {
            getConnection().pushOutstanding();
        }

        try {
            final Options options = Options.create()
                                           .set(ValidationOptions.CONSTRAINTS, Arrays.asList(constraints))
                                           .set(ValidationOptions.GRAPHS, graphs);

            // Both the constraints and the graphs travel in the request built by executeAction,
            // and the boolean is read from the response body.
            return HttpResponses.toBoolean(executeAction("validate", options, getOpenConnection().getTxId()));
        }
        catch (IOException e) {
            throw new DrasatorException(e);
        }
    }

    @Override
    public StatementIterator getValidationReport(Collection<IRI> graphs, Options options, Constraint... constraints) throws DrasatorException {
        checkNotNull(graphs, "Graphs cannot be null");
        checkNotNull(constraints,"Constraints cannot be null");

        if (isOpen()) {
            getConnection().pushOutstanding();
        }
        
        // Copies the caller's options so that adding the graph and constraint settings leaves the
        // original Options object unchanged.
        final Options opts = options.copy().set(ValidationOptions.GRAPHS, graphs);

        // With no constraints given, CONSTRAINTS is not overwritten, so any value already in the
        // caller's options is what executeAction sends.
        if (constraints.length > 0) {
            opts.set(ValidationOptions.CONSTRAINTS, Arrays.asList(constraints));
        }

        final HttpResponse response = executeAction("report", opts, getOpenConnection().getTxId());

        try {
            final InputStream stream = response.getEntity().getContent();

            // The report is parsed lazily from the live response stream in lax mode, so the
            // response must stay open until the iterator is drained or closed.
            final StatementIterator report = StatementIterators.create(stream,
                                                                       RDFFormats.TURTLE,
                                                                       ParserOptions.lax());

            return new StatementIterator() {
                // Set once the report reaches its end and the response has been released, so close
                // does not release it a second time.
                private boolean mFinished = false;

                @Override
                public void close() throws RuntimeException {
                    // AutoCloser closes both resources: the response is released here only if
                    // hasNext never reached the end, and the parser iterator is always closed.
                    AutoCloser.close(() -> {
                                         if (!mFinished) {
                                             BaseHttpClient.onResponseEnd(response);
                                         }
                                     },
                                     report);
                }

                @Override
                public boolean hasNext() {
                    try {
                        // Reaching the end releases the response at once, so a caller that drains
                        // the iterator without closing it does not hold the connection.
                        if (report.hasNext()) {
                            return true;
                        }
                        else {
                            mFinished = true;
                            BaseHttpClient.onResponseEnd(response);
                            return false;
                        }
                    }
                    catch (Exception e) {
                        // A parse error also releases the response before rethrowing. mFinished
                        // stays false, so a later close releases it again.
                        BaseHttpClient.onResponseEnd(response);
                        throw e;
                    }

                }

                @Override
                public Statement next() {
                    // Does no cleanup itself and relies on hasNext being called first, as the
                    // Iterator contract requires.
                    return report.next();
                }
            };
        }
        catch (Exception e) {
            // Covers failures between receiving the response and building the iterator, such as
            // reading the entity content.
            BaseHttpClient.onResponseEnd(response);

            throw new DrasatorException(e);
        }
    }

    @Override
    public ValidationReporter reporter() {
        // Every reporter method goes through getValidationReport with no constraint arguments, so
        // the constraints come from the options passed in.
        return new AbstractValidationReporter() {

            @Override
            public StatementIterator report(Options options) {
                // Reads GRAPHS from the options; if it is absent, getValidationReport fails its
                // null check.
                return getValidationReport(options.get(ValidationOptions.GRAPHS), options);
            }

            @Override
            protected void report(Options options, RDFHandler handler) throws DrasatorException {
                // try-with-resources closes the report even if the handler throws, which also
                // releases the HTTP response.
                try (StatementIterator report = report(options)) {
                    report.forEachRemaining(handler::handle);
                }
            }

            @Override
            protected CloseableIterator<ValidationResult> results(Options options) {
                // The reader consumes the streamed report, so closing it is what frees the
                // underlying response.
                return new ValidationResultReader(report(options));
            }
        };
    }

    /**
     * Builds and sends the shared POST for every validation action. theOptions must contain
     * GRAPHS; CONSTRAINTS supplies the request body. The caller owns the returned response and
     * must release it.
     */
    HttpResponse executeAction(String theAction, Options theOptions, UUID txId) throws DrasatorException {
        final HttpClient client = getOpenConnection().getClient();

        // The path is icv/, then the transaction id and a slash when present, then the action.
        // With a transaction id and the action "validate", it becomes icv/<txId>/validate.
        final StringBuilder uriBuilder = new StringBuilder().append("icv").append('/');
        if(txId != null) {
            uriBuilder.append(txId).append('/');
        }

        final ParameterListBuilder builder = Parameters.builder();

        // The null check runs outside the try block, so missing graphs raise a
        // NullPointerException, not a DrasatorException.
        final Collection<IRI> graphs = checkNotNull(theOptions.get(ValidationOptions.GRAPHS), "Contexts cannot be null");

        // Sends one graph-uri parameter per graph. An empty collection adds none.
        for (IRI activeGraph : graphs) {
            builder.parameter("graph-uri", activeGraph.toString());
        }

        // Reasoning and schema are sent only when reasoning is enabled on this connection;
        // otherwise neither parameter is present.
        if (isReasoningEnabled()) {
            builder.parameter("reasoning", true);
            builder.parameter("schema", getSchema());
        }

        // The cache flag is always sent, true or false, based on the caching option in theOptions.
        builder.parameter("cache", theOptions.is(CacheConnectionOptions.CACHING_ENABLED));

        final URI uri = builder.uri(client.url(uriBuilder.append(theAction).toString()));

        final HttpPost post = new HttpPost(uri);

        BaseHttpClient.addConnectionStringParams(post, theOptions);

        try {
            final StatementSource constraints = ICV.constraintsToSource(theOptions.get(ValidationOptions.CONSTRAINTS));

            // The constraints are streamed as Turtle from a statement iterator rather than first
            // being serialised into memory.
            post.setEntity(Entities.create(new StatementIterationInputStream(constraints.statements(), RDFFormats.TURTLE),
                                           RDFFormats.TURTLE.defaultMimeType()));

            return client.execute(post);
        }
        catch (Exception e) {
            // A DrasatorException is rethrown unchanged; any other failure is wrapped.
            Throwables.throwIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }
}
