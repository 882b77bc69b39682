/*
 * Service handler for plain HTTP(S) SPARQL endpoints. createQuery yields a SparqlServiceQuery that
 * renders its body as SELECT text and sends it to the endpoint through the static execute helper.
 * Credentials come from the query's own user and password, or else from the password file. Results
 * are parsed by content type and wrapped in ResultsToSolutionIterator. Its builder carries the
 * credentials along and, in replaceConstants, maps the service term as well as the body. A
 * separate helper checks whether a URL answers a GET with parsable RDF.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.common.base.Strings2;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.util.SPARQLRenderer;
import com.selrobex.drasator.security.PasswordFile;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.drasator.stark.IRI;
import com.drasator.stark.io.FileFormat;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParsers;
import com.drasator.stark.query.io.QueryResultFormat;
import com.drasator.stark.query.io.QueryResultFormats;
import com.drasator.stark.query.io.QueryResultParsers;

import java.io.IOException;
import java.io.InputStream;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public final class SPARQLService extends SingleQueryService {

    private final PasswordFile mPwdFile;

    /**
     * Limit on the raw query length, before URL encoding, above which POST is used instead of GET.
     */
    private static final int GET_MAX_LENGTH = 2048;

    /**
     * Result formats offered in the Accept header, in this order.
     */
    private static final List<QueryResultFormat> FORMATS = ImmutableList.of(QueryResultFormats.XML,
                                                                            QueryResultFormats.JSON,
                                                                            QueryResultFormats.CSV,
                                                                            QueryResultFormats.TSV,
                                                                            QueryResultFormats.BINARY);

    @Inject
    public SPARQLService(@Named("service.pwdfile") PasswordFile thePwdFile) {
        mPwdFile = thePwdFile;
    }

    @Override
    public boolean canEvaluate(IRI iri) {
        return iri.toString().matches("^http[s]?://.*");
    }

    @Override
    public boolean answersSparqlQueries() {
        return true;
    }

    @Override
    public ServiceQuery createQuery(IRI iri, PlanNode body) {
        // Each query gets fresh credentials built from the shared password file.
        return new SparqlServiceQuery(iri, body, new SparqlServiceCredentials(mPwdFile));
    }

    @Override
    public boolean respectsNamedGraphSecurity() {
        return false;
    }

    /**
     * HTTP helpers for SPARQL endpoints.
     */
    public static class SparqlHttpRequest {

        /**
         * Whether the URL answers a GET (Turtle asked for, Basic authentication when both user and password are given)
         * with 200 and a body that parses as RDF of its content type (Turtle when none is named).
         */
        public static boolean validSparqlEndpoint(String sparqlEndpointURL, String theUserName, String thePassword) {
            // The client is closed when the try block exits, after the body has been parsed.
            try (CloseableHttpClient client = HttpClientBuilder.create().useSystemProperties().build()) {
                HttpGet getReq = new HttpGet(sparqlEndpointURL);
                getReq.setHeader("Accept", RDFFormats.TURTLE.defaultMimeType());
                if (!Strings.isNullOrEmpty(theUserName) && !Strings.isNullOrEmpty(thePassword)) {
                    // Basic authentication is added only when both user name and password are
                    // non-empty.
                    getReq.setHeader("Authorization", "Basic " + Strings2.base64Encode((theUserName + ":" + thePassword).getBytes()));
                }
                HttpResponse aResponse = client.execute(getReq);
                if (aResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    return false;
                }
                Header aType = aResponse.getEntity().getContentType();
                // A missing or unknown content type falls back to Turtle.
                FileFormat aFormat = aType == null ? RDFFormats.TURTLE : RDFFormats.forMime(aType.getValue()).orElse(RDFFormats.TURTLE);
                RDFParsers.read(aResponse.getEntity().getContent(), (RDFFormat) aFormat);
                return true;
            }
            catch (Exception e) {
                // Any failure, including a body that does not parse, reports the endpoint as
                // invalid rather than throwing.
                return false;
            }
        }
    }

    /**
     * Sparql-реализация сервисного запроса.
     */
    public static class SparqlServiceQuery extends BatchingJoinArgServiceQuery {

        private final SparqlServiceCredentials mCredentials;

        public SparqlServiceQuery(IRI theServiceIri, PlanNode theBody, PasswordFile pwdFile) {
            this(theServiceIri, theBody, new SparqlServiceCredentials(pwdFile));
        }

        public SparqlServiceQuery(IRI theServiceIri, PlanNode theBody, SparqlServiceCredentials theCredentials) {
            super(theServiceIri, theBody);
            mCredentials = theCredentials;
        }

        @Override
        public boolean isBodySparqlQuery() {
            return true;
        }

        private String getQueryString(PlanVarInfo theVarInfo) {
            return SPARQLRenderer.renderSelect(body(), theVarInfo, true);
        }

        @Override
        protected SolutionIterator<Solution> evaluateBatch(ExecutionContext theContext, PlanVarInfo theVarInfo) {
            try {
                // The trailing slash is removed so the GET form appends "?query=" directly to the
                // path.
                String aServiceUri = Strings2.withoutTrailingSlash(serviceTerm().getValue().stringValue());

                // A user and password given with the service come first, else the password file is looked in, with the
                // database the first segment of the endpoint's path (http://host:port/db/query).
                URI aURI = URI.create(aServiceUri);
                Optional<PasswordAuthentication> aAuth = mCredentials.getUserName() != null && mCredentials.getPassword() != null
                        ? Optional.of(new PasswordAuthentication(mCredentials.getUserName(), mCredentials.getPassword().toCharArray()))
                        : mCredentials.getPwdFile() != null ? mCredentials.getPwdFile().getCredentials(aURI, aURI.getPath().replaceFirst("^/([^/]*).*", "$1")) : Optional.empty();

                String aUserPwd = null;

                if (aAuth.isPresent()) {
                    PasswordAuthentication aPasswdAuth = aAuth.get();
                    // The header value is "Basic " plus the Base64 of "user:password".
                    aUserPwd = "Basic " + Strings2.base64Encode((aPasswdAuth.getUserName() + ":" + new String(aPasswdAuth.getPassword())).getBytes());
                }

                HttpResponse aResponse = execute(aServiceUri, getQueryString(theVarInfo), aUserPwd);

                int aResponseCode = aResponse.getStatusLine().getStatusCode();
                // Any status other than 200 fails the batch before the body is read.
                if (aResponseCode != HttpStatus.SC_OK) {
                    throw new OperatorException("SERVICE evaluation returned HTTP response code " + aResponseCode);
                }

                try (InputStream aServiceResults = aResponse.getEntity().getContent()){
                    Header aType = aResponse.getFirstHeader("Content-Type");
                    String aResultMime = aType == null ? null : aType.getValue();
                    // Results are parsed as XML when the Content-Type is missing or not a known
                    // SELECT format; variables come from the body's full variable set.
                    return new ResultsToSolutionIterator(theContext, QueryResultParsers.readSelect(aServiceResults,
                            aResultMime == null ? QueryResultFormats.XML : QueryResultFormats.selectFormats().forMime(aResultMime).orElse(QueryResultFormats.XML)), theVarInfo, body().getAllVars());
                }
            }
            catch (Exception e) {
                // Every failure, including I/O, bad status and parse errors, is rethrown as
                // OperatorException.
                throw new OperatorException(e);
            }
        }

        @Override
        public PlanNodeBodyServiceQueryBuilder toBuilder() {
            return new SparqlServiceQueryBuilder().credentials(mCredentials).serviceTerm(serviceTerm()).body(body());
        }
    }

    private static class SparqlServiceQueryBuilder
        extends PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder {
        private SparqlServiceCredentials mCredentials;

        public SparqlServiceQueryBuilder credentials(SparqlServiceCredentials theCredentials) {
            mCredentials = theCredentials;
            return this;
        }

        @Override
        public PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder replaceConstants(MappingDictionary dictionary,
                                                                UnaryOperator<Constant> mapping,
                                                                boolean performValidation) {
            // Unlike the default builder, the service term is mapped too, and the body is always
            // rewritten with validation on whatever flag is passed.
            return serviceTerm(mapping.apply((Constant) mServiceTerm))
                    .body(replaceBodyConstants(dictionary, mapping, true));
        }

        @Override
        public SparqlServiceQuery build() {
            // The service term must hold an IRI value for this cast.
            return new SparqlServiceQuery((IRI) mServiceTerm.getValue().value(), mBody, mCredentials);
        }
    }

    private static HttpResponse execute(final String theService,
                                        final String theQueryStr,
                                        final String theUserPwd) throws IOException {
        // A query of exactly 2048 characters still goes by GET; one of 2049 goes by POST.
        HttpUriRequest aRequest = theQueryStr.length() > GET_MAX_LENGTH ? post(theService, theQueryStr) : get(theService, theQueryStr);
        // MIME types containing "sparql" get q=0.9 and the rest q=0.8, e.g. text/csv becomes
        // "text/csv;q=0.8", joined with ", ".
        String aAccept = FORMATS.stream().map(FileFormat::defaultMimeType)
                .map(theAccept -> String.format("%s;q=%s", theAccept, theAccept.contains("sparql") ? "0.9" : "0.8")).collect(Collectors.joining(", "));
        aRequest.setHeader("Accept", aAccept);

        if (theUserPwd != null) {
            aRequest.setHeader("Authorization", theUserPwd);
        }

        try (CloseableHttpClient client = HttpClientBuilder.create().useSystemProperties().build()) {
            HttpResponse aResponse = client.execute(aRequest);
            if (aResponse.getEntity() != null) {
                // Buffering reads the body into memory so it stays readable after the try block
                // closes the client.
                aResponse.setEntity(new BufferedHttpEntity(aResponse.getEntity()));
            }
            return aResponse;
        }
    }

    private static HttpUriRequest post(final String theService, final String theQueryStr) throws IOException {
        HttpPost aPost = new HttpPost(theService);
        // The query is sent raw as a UTF-8 body with the SPARQL query media type instead of being
        // form-encoded.
        StringEntity aEntity = new StringEntity(theQueryStr, "UTF-8");
        aEntity.setContentType("application/sparql-query");
        aPost.setEntity(aEntity);
        return aPost;
    }

    private static HttpUriRequest get(final String theService, final String theQueryStr) {
        // The query is URL-encoded into the single "query" parameter.
        return new HttpGet(theService + "?query=" + Strings2.urlEncode(theQueryStr));
    }
}
