/*
 * Loads an RDF document named by the source graph URI into the destination graph through the index
 * connection, as a side effect of the first computeNext. The URI scheme picks one of three
 * readers: a local file, an S3 object fetched with credentials from the services password file, or
 * an HTTP GET with optional basic or S3-style authorisation. Each reader picks an RDF format and
 * hands a statement source to add. Any failure is rethrown as an OperatorException unless the load
 * is silent, in which case it is dropped. No solutions are ever produced.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.S3Object;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.rio.ParserConfigs;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.TransactionalConnectableConnection;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.update.LoadOperator;
import com.selrobex.drasator.security.PasswordFile;
import com.google.common.base.Throwables;
import com.google.common.io.Resources;
import com.drasator.stark.Resource;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.upplication.s3fs.AmazonS3ClientFactory;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Implementation of {@link LoadOperator}
 */
final class LoadOperatorImpl extends AbstractGraphUpdateOperator implements LoadOperator {

    public LoadOperatorImpl(final ExecutionContext theConn,
                            final boolean theSilent,
                            final Resource theSourceGraph,
                            final Resource theDestGraph) {
        super(theConn, theSilent, theSourceGraph, theDestGraph);
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        TransactionalConnectableConnection aIdxConn = getConnectionToIndex();
        try {
            final URI aURI = URI.create(getSourceGraph().toString());
            PasswordFile aPasswordFile = PasswordFile.getServicesFile();
            PasswordFile.S3Authorization aS3Auth = null;
            // RFC 1123 timestamp shared by the S3 credential lookup and the x-amz-date header, so
            // the signed date and the sent date match.
            final String now = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now());
            // One reusable creator serves every branch; each create call names its own format,
            // with parser settings taken from the connection properties.
            final StreamStatementSources.ReusableStreamSourceCreator aCreator =
                    StreamStatementSources.reusable(RDFFormats.TRIG, ParserConfigs.create(mExecutionContext.getConnection().getConnectionProperties()));

            // Username and password for the URI, or null; only the HTTP branch uses them.
            PasswordAuthentication aAuth = aPasswordFile.getCredentials(aURI.toString(), null, null).orElse(null);

            if (aURI.getScheme().equals("file")) {
                // Format comes from the file name's extension, defaulting to Turtle when it is not
                // recognised.
                RDFFormat aFormat = RDFFormats.forFile(aURI.toURL().getFile(), RDFFormats.TURTLE);
                add(aIdxConn, aCreator.create(aFormat, Resources.asByteSource(aURI.toURL()), getDestinationGraph()));
            } else if (aURI.getScheme().equals("s3")) {
                // S3 loads require credentials; their absence is an error rather than an anonymous
                // read.
                aS3Auth = aPasswordFile.getS3Auth(aURI, now).orElseThrow(() -> new OperatorException("No S3 credentials found for " + aURI));

                final Properties aProps = new Properties();
                aProps.setProperty("s3fs_access_key", aS3Auth.getKey());
                aProps.setProperty("s3fs_secret_key", aS3Auth.getSecret());
                aProps.setProperty("s3fs_path_style_access", "TRUE");
                aProps.setProperty("s3fs_protocol", "HTTP");

                AmazonS3 aS3 = new AmazonS3ClientFactory().getAmazonS3(aURI, aProps);

                // Bucket and key come from the S3 authorisation entry, not from the URI path; the
                // object is closed and the client shut down even when parsing fails.
                try (S3Object aObject = aS3.getObject(aS3Auth.getBucket(), aS3Auth.getResource())) {
                    final String aContentType = aObject.getObjectMetadata().getContentType();
                    // The object's content type must map to a known RDF format, otherwise an
                    // IllegalArgumentException is thrown.
                    final RDFFormat aFormat = RDFFormats.forName(aContentType)
                            .orElseThrow(() -> new IllegalArgumentException("Cannot find RDF format for content type " + aContentType));
                    add(aIdxConn, aCreator.create(aFormat, aObject.getObjectContent(), getDestinationGraph()));
                } finally {
                    aS3.shutdown();
                }
            } else {
                // useSystemProperties lets JVM proxy and TLS settings apply to the request.
                HttpClientBuilder aClientBuilder = HttpClientBuilder.create()
                        .useSystemProperties();
                if (aAuth != null) {
                    final CredentialsProvider aProv = new BasicCredentialsProvider();
                    aProv.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(aAuth.getUserName(), new String(aAuth.getPassword())));
                    aClientBuilder = aClientBuilder.setDefaultCredentialsProvider(aProv);
                } else {
                    // Without a username and password, falls back to S3-style header signing if an
                    // S3 entry matches this URI, else sends no credentials.
                    aS3Auth = aPasswordFile.getS3Auth(aURI, now).orElse(null);
                }

                try (CloseableHttpClient aClient =
                             aClientBuilder.build()) {

                    final HttpGet aGet = new HttpGet(aURI);

                    // Accepts every MIME type of six RDF formats at full preference and anything
                    // else at 0.9, so a server that cannot negotiate still answers.
                    aGet.addHeader("Accept", Stream.of(RDFFormats.TURTLE, RDFFormats.NTRIPLES, RDFFormats.N3, RDFFormats.NQUADS, RDFFormats.RDFXML, RDFFormats.TRIG)
                            .map(f -> f.mimeTypes()
                                    .collect(Collectors.joining(",")))
                            .collect(Collectors.joining(",")) + ",*/*;q=0.9");

                    if (aS3Auth != null) {
                        aGet.addHeader("Authorization", aS3Auth.getHeader());
                        aGet.addHeader("x-amz-date", now);
                    }

                    final HttpResponse aResp = aClient.execute(aGet);

                    final StatusLine aStatusLine = aResp.getStatusLine();
                    // Any 4xx or 5xx status fails the load with the code and reason phrase.
                    if (aStatusLine.getStatusCode() >= 400) {
                        throw new OperatorException(String.format("Error during load operation: %d %s", aStatusLine.getStatusCode(), aStatusLine.getReasonPhrase()));
                    }

                    RDFFormat aRespFormat;
                    final Header aContentTypeHeader = aResp.getFirstHeader("Content-Type");
                    if (aContentTypeHeader != null) {
                        // Order of preference: the Content-Type MIME type, then the URI file
                        // extension, then TriG.
                        aRespFormat = RDFFormats.forMime(aContentTypeHeader.getValue()).orElse(RDFFormats.forFile(aURI.toURL().getFile()).orElse(RDFFormats.TRIG));
                    } else {
                        // With no Content-Type header the extension must be recognised; otherwise
                        // Optional.get throws NoSuchElementException, which the catch below treats
                        // like any other failure.
                        aRespFormat = RDFFormats.forFile(aURI.toURL().getFile()).get();
                    }

                    add(aIdxConn, aCreator.create(aRespFormat, aResp.getEntity().getContent(), getDestinationGraph()));
                }
            }
        } catch (Exception e) {
            // Silent loads end quietly, with nothing reported.
            if (!isSilent()) {
                Throwables.propagateIfInstanceOf(e, OperatorException.class);
                throw new OperatorException(e);
            }
        }
        // The load happens in this single call and the operator then reports exhaustion.
        return endOfData();
    }

    /**
     * A silent load parses the document here first, within the catch above, so that one which does not parse loads
     * nothing: the index parses it again when it is added, and a failure there is kept until the commit.
     */
    private void add(final TransactionalConnectableConnection theConn, final StatementSource theSource) throws IOException, DrasatorException {
        if (isSilent()) {
            StatementSources.size(theSource);
        }
        theConn.add(theSource);
    }

    @Override
    public void accept(final OperatorVisitor theVisitor) {
        theVisitor.visit(this);

    }
}
