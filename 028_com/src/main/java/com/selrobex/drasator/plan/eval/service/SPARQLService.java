/*
 * Sends SERVICE sub-plans to remote HTTP or HTTPS SPARQL endpoints and turns their SELECT results
 * into local solutions. SPARQLService accepts http and https IRIs and wraps each SERVICE body in a
 * SparqlServiceQuery. That query carries credentials backed by the injected password file. For
 * each batch, SparqlHttpRequest renders the body to a SELECT string, chooses GET or POST by its
 * length, adds Accept and optional Basic authorization headers, and buffers the response.
 * getSolutionFromResponse then parses that response according to its Content-Type.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.common.base.Strings2;
import com.selrobex.drasator.DrasatorException;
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
import com.google.common.base.Charsets;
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
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Service for evaluating SPARQL service queries
 */
public final class SPARQLService extends SingleQueryService {

    /**
     * Password file searched for per-endpoint credentials whenever a SERVICE directive gives no
     * explicit user name and password.
     */
    private final PasswordFile mPwdFile;

    /**
     * Threshold in characters on the rendered query text: a query of 2048 characters goes by GET,
     * one of 2049 by POST.
     */
    public static final int HTTP_GET_MAX_LENGTH = 2048;

    private static final List<QueryResultFormat> FORMATS = ImmutableList.of(
            QueryResultFormats.XML, QueryResultFormats.JSON,
            QueryResultFormats.CSV, QueryResultFormats.TSV,
            QueryResultFormats.BINARY);

    @Inject
    public SPARQLService(@Named("service.pwdfile") PasswordFile thePwdFile) {
        mPwdFile = thePwdFile;
    }

    @Override
    public boolean canEvaluate(IRI theServiceUri) {
        return theServiceUri.toString().matches("^http[s]?://.*");
    }

    @Override
    public boolean answersSparqlQueries() {
        return true;
    }

    @Override
    public ServiceQuery createQuery(IRI theServiceUri, PlanNode theBody) {
        return new SparqlServiceQuery(theServiceUri, theBody, new SparqlServiceCredentials(mPwdFile));
    }

    @Override
    public boolean respectsNamedGraphSecurity() {
        return false;
    }

	public static class SparqlHttpRequest {
	
	    /**
	     * Explicit credentials are used only when both user name and password are non-null.
	     * Otherwise the password file is searched by service URI, and with no match no
	     * Authorization header is sent. No status is checked here, so the caller must check it.
	     */
	    public static HttpResponse execute(String theService, PlanVarInfo thePlanVarInfo, PlanNode thePlanNode, SparqlServiceCredentials sparqlServiceCredentials)
            throws IOException {
	
	        // Stays null when no credentials are found, and that is what leaves out the
	        // Authorization header below.
	        String aUserPwd = null;
	
	        // if a user and password was provided to the service directive, use that, else look in the password file
	        if (sparqlServiceCredentials.getUserName() != null && sparqlServiceCredentials.getPassword() != null) {
	            // add password authorization to request
	            aUserPwd = "Basic " + Strings2.base64Encode((sparqlServiceCredentials.getUserName() + ":" + sparqlServiceCredentials.getPassword()).getBytes());
	        } else {
	            // With no password file the lookup is skipped and counts as no match; URI.create
	            // throws IllegalArgumentException on a malformed service string.
	            Optional<PasswordAuthentication> aAuth = sparqlServiceCredentials.getPwdFile() != null ? sparqlServiceCredentials.getPwdFile().getCredentials(URI.create(theService), null) : Optional.empty();
	            if (aAuth.isPresent()) {
	                PasswordAuthentication aPasswdAuth = aAuth.get();
	                // The password is a char array, so it becomes a String before being joined as
	                // "user:password" for Basic encoding.
	                aUserPwd = "Basic " + Strings2.base64Encode((aPasswdAuth.getUserName() + ":" + new String(aPasswdAuth.getPassword())).getBytes());
	            }
	        }
	
	        // query string computations
	        final String theQueryStr = getQueryString(thePlanVarInfo, thePlanNode);
	
	        // content type discovery
	        final CloseableHttpClient client = HttpClientBuilder.create().useSystemProperties().build();
	        // The length tested is that of the raw query text, measured before URL encoding and
	        // before the service address is prepended.
	        final HttpUriRequest aRequest = theQueryStr.length() > HTTP_GET_MAX_LENGTH ?
	                post(theService, theQueryStr) :
	                get(theService, theQueryStr);
	        // Weights the Accept value: a MIME type containing "sparql" gets q=0.9 and any other
	        // gets q=0.8. Types A (with "sparql") and B (without) thus become "A;q=0.9, B;q=0.8",
	        // in FORMATS order.
	        final String aAccept = FORMATS.stream()
	                .map(FileFormat::defaultMimeType)
	                .map(theAccept -> String.format("%s;q=%s",
	                        theAccept,
	                        theAccept.contains("sparql") ? "0.9" : "0.8"))
	                .collect(Collectors.joining(", "));
	
	        aRequest.setHeader(HttpHeaders.ACCEPT, aAccept);
	        if (aUserPwd != null) {
	            aRequest.setHeader(HttpHeaders.AUTHORIZATION, aUserPwd);
	        }
	
	        // The body is buffered so the client and its connections can be closed before returning.
	        final HttpResponse aResponse;
	        // If execute throws, the finally block still closes the client and the exception
	        // propagates.
	        try {
	            aResponse = client.execute(aRequest);
	            if (aResponse.getEntity() != null) {
	                aResponse.setEntity(new BufferedHttpEntity(aResponse.getEntity()));
	            }
	        } finally {
	            client.close();
	        }
	        return aResponse;
	    }
	
	    /**
	     * Use a post for the request
	     *
	     * @param theService  the service
	     * @param theQueryStr the query string
	     * @return the request
	     * @throws java.io.IOException if there is an error creating the request
	     */
	    private static HttpUriRequest post(String theService, String theQueryStr) throws IOException {
	        final HttpPost aPost = new HttpPost(theService);
	        // The query goes unencoded in the body, typed application/sparql-query in UTF-8.
	        final StringEntity aEntity = new StringEntity(theQueryStr, ContentType.create("application/sparql-query", Charsets.UTF_8.name()));
	        aPost.setEntity(aEntity);
	
	        return aPost;
	    }
	
	    /**
	     * Use a get for the request
	     *
	     * @param theService  the service
	     * @param theQueryStr the query string
	     * @return the request
	     */
	    private static HttpUriRequest get(String theService, String theQueryStr) {
	        // Appends the URL-encoded query as the "query" parameter after a literal "?".
	        final String aURLStr = theService + "?query=" + Strings2.urlEncode(theQueryStr);
	        return new HttpGet(aURLStr);
	    }
	
	    private static String getQueryString(PlanVarInfo theVarInfo, PlanNode thePlanNode) {
	        return SPARQLRenderer.renderSelect(thePlanNode, theVarInfo, true);
	    }
	
	    /**
	     * The response content stream is closed by try-with-resources when this method returns.
	     */
	    public static SolutionIterator<Solution> getSolutionFromResponse(HttpResponse theResponse, ExecutionContext theContext, PlanVarInfo theVarInfo, Set<Integer> theVars)
	        throws Exception {
	
	        try (InputStream aServiceResults = theResponse.getEntity().getContent()) {
	            final Optional<String> aResultMime = Optional.ofNullable(theResponse.getFirstHeader("Content-Type"))
	                    .map(Header::getValue);
	
	            // A missing Content-Type header and a MIME type no select format recognises both
	            // fall back to the XML results format.
	            return new SelectResultsToSolutionIterator(theContext,
	                    QueryResultParsers.readSelect(aServiceResults,
	                            aResultMime.flatMap(aMime -> QueryResultFormats.selectFormats().forMime(aMime))
	                                    .orElse(QueryResultFormats.XML)),
	                    theVarInfo,
	                    theVars);
	        }
	    }
	
	    /**
	     * Check to see if the sparqlEndpoint is available as a SPARQL endpoint.   Currently, it doesn't
	     * test whether it's actually a SPARQL endpoint, it just accepts the incoming content-type.  Thus,
	     * you can have it "test" any URL that accepts the Accept header.
	     * 
	     * @param sparqlEndpointURL the URL of the endpoint to check
	     * @return true if the endpoint is available.
	     */
	    public static boolean validSparqlEndpoint(String sparqlEndpointURL, String theUserName, String thePassword) {
	        // Returns true only when a GET with a Turtle Accept header gets status 200 and a body
	        // that parses as RDF. Every exception, including the one thrown below for another
	        // status, lands in the catch and yields false.
	        try (CloseableHttpClient client = HttpClientBuilder.create().useSystemProperties().build()) {
	            HttpGet getReq = new HttpGet(sparqlEndpointURL);
	            getReq.setHeader(org.apache.http.HttpHeaders.ACCEPT, RDFFormats.TURTLE.defaultMimeType());
	
	            // Authorization is added only when both values are non-empty; null and "" are
	            // treated alike.
	            if (!Strings.isNullOrEmpty(theUserName) && !Strings.isNullOrEmpty(thePassword)) {
	                String aUserPwd = "Basic " + Strings2.base64Encode((theUserName + ":" + thePassword).getBytes());
	                getReq.setHeader(HttpHeaders.AUTHORIZATION, aUserPwd);
	            }
	
	            HttpResponse theResponse = client.execute(getReq);
	            int statusCode = theResponse.getStatusLine().getStatusCode();
	            if (statusCode != 200) {
	                throw new DrasatorException("Error connecting to SPARQL endpoint: " + sparqlEndpointURL);
	            } 
            
	            Header contentType = theResponse.getEntity().getContentType();
	            // A missing or unrecognised Content-Type falls back to Turtle for parsing.
	            FileFormat fmt = contentType == null ? RDFFormats.TURTLE : RDFFormats.forMime(contentType.getValue()).orElse(RDFFormats.TURTLE);
	            try (InputStream aContent = theResponse.getEntity().getContent()) {
	                // The parsed data is discarded; only a successful parse matters.
	                RDFParsers.read(aContent, (RDFFormat) fmt);
	            }
	
	            return true;
            
	        } catch (Exception ex) {
	            return false;
	        }
	    }
	}

    /**
     * Evaluates its body through evaluateBatch, sending one HTTP request per call with the stored
     * credentials.
     */
    public static class SparqlServiceQuery extends BatchingJoinArgServiceQuery {
	
	    private final SparqlServiceCredentials mServiceCredentials;
	
	    public SparqlServiceQuery(IRI theServiceIri, PlanNode theBody, SparqlServiceCredentials sparqlServiceCredentials) {
	        super(theServiceIri, theBody);
	        mServiceCredentials = sparqlServiceCredentials;
	    }
	
	    @Override
	    public boolean isBodySparqlQuery() {
	        return true;
	    }
	
	    @Override
	    protected SolutionIterator<Solution> evaluateBatch(final ExecutionContext theContext, PlanVarInfo theVarInfo) {
	
	        try {
	            // Drops a trailing slash from the service IRI before the request URL is built.
	            String aServiceUri = Strings2.withoutTrailingSlash(serviceTerm().getValue()
	                    .stringValue());
	
	            final HttpResponse aResponse = SparqlHttpRequest.execute(aServiceUri, theVarInfo, body(), mServiceCredentials);
	
	            int aResponseCode = aResponse.getStatusLine().getStatusCode();
	            // Any status other than 200 is an error, including other 2xx codes such as 204.
	            if (aResponseCode != HttpStatus.SC_OK) {
	                throw new OperatorException("SERVICE evaluation returned HTTP response code " + aResponseCode);
	            }
	
	            return SparqlHttpRequest.getSolutionFromResponse(aResponse, theContext, theVarInfo, body().getAllVars());
	
	        } catch (Exception e) {
	            // Every failure, checked or unchecked, reaches the caller as an OperatorException
	            // that wraps the cause.
	            throw new OperatorException(e);
	        }
	    }
	
	    @Override    
	    public PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder toBuilder() {
	        // Copies the credentials along with the service term and body, so a query rebuilt
	        // after constant replacement authenticates the same way.
	        return new SparqlServiceQueryBuilder()
	                .credentials(mServiceCredentials)
	                .serviceTerm(serviceTerm())
	                .body(body());
	    }
	}

    private static class SparqlServiceQueryBuilder extends PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder {
	
	    private SparqlServiceCredentials mServiceCredentials;
	
	    @Override@SuppressWarnings("unchecked")
        public PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder replaceConstants(MappingDictionary dictionary, UnaryOperator<Constant> mapping, boolean performValidation) {
	        // The service term must already be a Constant for the cast. The body's constants are
	        // mapped as well, and both results replace this builder's values.
	        return serviceTerm(mapping.apply((Constant)mServiceTerm)).body(replaceBodyConstants(dictionary, mapping, true));
	    }
	
	    @Override
	    public SparqlServiceQuery build() {
	        // The service term's value must hold an IRI, or the cast throws ClassCastException.
	        return new SparqlServiceQuery((IRI) mServiceTerm.getValue()
	                .value(), mBody, mServiceCredentials);
	    }
	
	    /**
	     * Without this call the built query carries null credentials.
	     */
	    public SparqlServiceQueryBuilder credentials(SparqlServiceCredentials theCredentials) {
	        mServiceCredentials = theCredentials;
	        return this;
	    }
	
	}
}
