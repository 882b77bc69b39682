/*
 * Serves read-only SPARQL queries and query-plan explanations over HTTP against the database
 * reached through the kernel provider held by the superclass. The GET and POST handlers on "query"
 * both call executeQuery, which builds a query request, opens a connection and then either answers
 * with a service description when no query was sent, or parses the query, rejects updates and
 * streams the read results. The GET and POST handlers on "explain" both call explainQuery, which
 * sends the plan or a profile as plain text or JSON depending on the accepted types. After every
 * executeQuery call, on success or failure, the kernel's memory context has its local blocks
 * released. Public IRI constants for formats, OWL profiles, entailment regimes and feature tags
 * sit alongside a system-property flag that controls whether the service description includes
 * dataset information.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.common.base.Streams;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.drasator.JsonQueryPlan;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.protocols.http.HTTPProtocolConsts;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.UpdateQuery;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Provider;
import com.drasator.common.undertow.HttpServerExchanges.Responses;
import com.drasator.http.server.undertow.Router;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFWriters;

import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.undertow.server.HttpServerExchange;

import java.net.HttpURLConnection;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

import static com.drasator.common.undertow.HttpServerExchanges.Requests.parameter;
import static com.drasator.common.undertow.HttpServerExchanges.Responses.contentType;
import static com.drasator.common.undertow.HttpServerExchanges.Responses.sendServerError;

/**
 * The tag groups every documented operation of this service under "SPARQL", and the x-tagGroup
 * extension places that tag in a "Database" group in the generated API description.
 */
@Tag(name = "SPARQL", description = "SPARQL Queries", extensions = @Extension(name = "x-tagGroup", properties = @ExtensionProperty(name = "name", value = "Database")))
public final class SPARQLProtocol extends KernelHttpService {

	// Passed unchanged to each service-description request; the constructor stores the reference
	// it was given.
	private final Set<ServiceDescription> mExternalServiceDescriptions;

	// The kernel provider goes to the superclass, which supplies both mKernel and kernel() used by
	// the handlers below.
	public SPARQLProtocol(Provider<Kernel> theKernelProvider, Set<ServiceDescription> theExternalServiceDescriptions) {
		super(theKernelProvider);

		mExternalServiceDescriptions = theExternalServiceDescriptions;
	}

	@Override
	@Nonnull
	public String name() {
		return "SPARQL Protocol";
	}

	// GET entry point for read queries; the annotations only describe routing and the OpenAPI
	// document, and all the work happens in executeQuery.
	@GET
	@Path("query")
	@Produces({
		"application/sparql-results+xml",
		"application/sparql-results+json",
		"application/x-binary-rdf-results-table",
		"text/boolean",
		"text/csv",
		"text/tsv",
		"text/tab-separated-values",
		"text/turtle",
		"application/x-turtle",
		"application/rdf+xml",
		"application/n-triples",
		"text/plain",
		"text/n3",
		"application/ld+json",
		"application/trig",
		"application/x-trig",
		"application/trix",
		"application/n-quads",
		"text/x-nquads",
		MediaType.TEXT_PLAIN
	})
	@io.swagger.v3.oas.annotations.Operation(
		summary = "Perform SPARQL query",
		parameters = {
			@io.swagger.v3.oas.annotations.Parameter(name = "query", ref = "query"),
			@io.swagger.v3.oas.annotations.Parameter(name = "reasoning", ref = "reasoning"),
			@io.swagger.v3.oas.annotations.Parameter(name = "baseURI", ref = "baseURI"),
			@io.swagger.v3.oas.annotations.Parameter(name = "timeout", ref = "timeout"),
			@io.swagger.v3.oas.annotations.Parameter(name = "limit", ref = "limit"),
			@io.swagger.v3.oas.annotations.Parameter(name = "offset", ref = "offset"),
		},
		responses = {
			@ApiResponse(responseCode = "200", ref = "SPARQL_RESULTS"),
			@ApiResponse(responseCode = "400", ref = "INVALID_QUERY"),
			@ApiResponse(responseCode = "406", description = "Accept header invalid for type of query sent")
		}
	)
	private void get(final HttpServerExchange theExchange) {	
		executeQuery(theExchange);
	}
	
	// POST variant of the query endpoint, accepting either a form-encoded body or a raw
	// application/sparql-query body; it runs exactly the same path as GET.
	@POST
	@Path("query")
	@Consumes({MediaType.APPLICATION_FORM_URLENCODED, "application/sparql-query"})
	@Produces({
		"application/sparql-results+xml",
		"application/sparql-results+json",
		"application/x-binary-rdf-results-table",
		"text/boolean",
		"text/csv",
		"text/tsv",
		"text/tab-separated-values",
		"text/turtle",
		"application/x-turtle",
		"application/rdf+xml",
		"application/n-triples",
		"text/plain",
		"text/n3",
		"application/ld+json",
		"application/trig",
		"application/x-trig",
		"application/trix",
		"application/n-quads",
		"text/x-nquads",
		MediaType.TEXT_PLAIN
	})
	@io.swagger.v3.oas.annotations.Operation(
		summary = "Perform SPARQL query",
		parameters = {
			@io.swagger.v3.oas.annotations.Parameter(name = "query", ref = "query"),
			@io.swagger.v3.oas.annotations.Parameter(name = "reasoning", ref = "reasoning"),
			@io.swagger.v3.oas.annotations.Parameter(name = "baseURI", ref = "baseURI"),
			@io.swagger.v3.oas.annotations.Parameter(name = "timeout", ref = "timeout"),
			@io.swagger.v3.oas.annotations.Parameter(name = "limit", ref = "limit"),
			@io.swagger.v3.oas.annotations.Parameter(name = "offset", ref = "offset")
			
		},
		requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(
			required = true,
			content = {
				@io.swagger.v3.oas.annotations.media.Content(
					mediaType = "application/sparql-query",
					examples = @ExampleObject(name = "SPARQL_QUERY", ref = "SPARQL_QUERY")
				),
				@io.swagger.v3.oas.annotations.media.Content(
					mediaType = MediaType.MULTIPART_FORM_DATA,
					schema = @io.swagger.v3.oas.annotations.media.Schema(ref = "SPARQL_QUERY")
				)
			}
		),
		responses = {
			@ApiResponse(responseCode = "200", ref = "SPARQL_RESULTS"),
			@ApiResponse(responseCode = "400", ref = "INVALID_QUERY"),
			@ApiResponse(responseCode = "406", description = "Accept header invalid for type of query sent")
		}
	)
	private void post(final HttpServerExchange theExchange) {
		executeQuery(theExchange);
	}

	// GET entry point for plans; only query and reasoning are documented here, but explainQuery
	// also reads verbose and the profile parameter.
	@GET
	@Path("explain")
	@Produces({
		MediaType.TEXT_PLAIN,
		MediaType.APPLICATION_JSON
	})
	@io.swagger.v3.oas.annotations.Operation(
		summary = "Explain SPARQL query",
		parameters = {
			@io.swagger.v3.oas.annotations.Parameter(name = "query", ref = "query"),
			@io.swagger.v3.oas.annotations.Parameter(name = "reasoning", ref = "reasoning"),
		},
		responses = {
			@ApiResponse(
				responseCode = "200",
				description = "Query plan",
				content = {
					@Content(
						mediaType = "text/plain",
						examples = @ExampleObject(
							name = "QUERY_PLAN_TEST",
							ref = "QUERY_PLAN_TEST"
							)
					),
					@Content(
						mediaType = "application/json",
						schema = @io.swagger.v3.oas.annotations.media.Schema(ref = "QUERY_PLAN_JSON")
					)
				}
			),
			@ApiResponse(responseCode = "400", ref = "INVALID_QUERY")
		}
	)
	private void explainQueryGet(final HttpServerExchange theExchange) {
		explainQuery(theExchange);
	}
	
	// POST variant of the explain endpoint; it shares explainQuery with GET, so both honour the
	// same parameters and Accept handling.
	@POST
	@Path("explain")
	@Produces({
		MediaType.TEXT_PLAIN,
		MediaType.APPLICATION_JSON
	})
	@io.swagger.v3.oas.annotations.Operation(
		summary = "Explain SPARQL query",
		requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(
			required = true,
			content = {
				@io.swagger.v3.oas.annotations.media.Content(
					mediaType = "application/sparql-query",
					examples = @ExampleObject(name = "SPARQL_QUERY", ref = "SPARQL_QUERY")
				),
				@io.swagger.v3.oas.annotations.media.Content(
					mediaType = MediaType.MULTIPART_FORM_DATA,
					schema = @io.swagger.v3.oas.annotations.media.Schema(ref = "SPARQL_QUERY")
				)
			}
		),
		responses = {
			@ApiResponse(
				responseCode = "200",
				description = "Query plan",
				content = {
					@Content(
						mediaType = "text/plain",
						examples = @ExampleObject(
							name = "QUERY_PLAN_TEST",
							ref = "QUERY_PLAN_TEST"
							)
					),
					@Content(
						mediaType = "application/json",
						schema = @io.swagger.v3.oas.annotations.media.Schema(ref = "QUERY_PLAN_JSON")
					)
				}
			),
			@ApiResponse(responseCode = "400", ref = "INVALID_QUERY")
		}
	)
	private void explainQueryPost(final HttpServerExchange theExchange) {
		explainQuery(theExchange);
	}

	// Public so it can be called outside the routed handlers; the query request is read before the
	// connection opens because openConnection takes it as an argument.
	public void executeQuery(HttpServerExchange theExchange) {
        ProtocolUtils.QueryRequest aQueryRequest = ProtocolUtils.getQueryRequest(theExchange, mKernel.get());
		
		// The outer try/finally wraps the connection's try-with-resources, so the connection is
		// closed first and local memory blocks are still released when opening, parsing or
		// execution throws.
		try {
			try (DatabaseConnection aConn = openConnection(theExchange, aQueryRequest, false)) {
				// A request with no query is answered with the endpoint's service description
				// instead of an error.
				if (!aQueryRequest.isPresent()) {
					respondWithSSD(theExchange, aConn);
				} else {
					Query aQuery = ProtocolUtils.parseQuery(theExchange, aConn, aQueryRequest.getQuery());
					// Updates are refused on this read endpoint; explain() is called on the update
					// before throwing, and its result is discarded.
					if (aQuery instanceof UpdateQuery){
						aQuery.explain();
						throw new IllegalArgumentException("Cannot execute update query on read endpoint");
					}
					// Boolean.parseBoolean is true only for a case-insensitive "true", so
					// "useNamespaces=yes" or "1" leaves namespaces off, as does an absent
					// parameter.
					final boolean aUseNamespaces = parameter(theExchange, "useNamespaces")
							.map(Boolean::parseBoolean)
							.orElse(false);
					// With namespaces on, the connection's namespace mappings are handed to the
					// result writer along with the query.
					if (aUseNamespaces) {
						ProtocolUtils.executeReadQuery(theExchange, aQuery, aConn.getNamespaces());
					} else {
						ProtocolUtils.executeReadQuery(theExchange, aQuery);
					}
				}
			}
		} finally {
			// kernel() may yield no memory context, so the release is skipped in that case rather
			// than failing inside the finally block.
			MemoryContext aMemCxt = kernel().getMemoryContext();

			if (aMemCxt != null) {
				aMemCxt.releaseLocalBlocks();
			}
		}
	}

	// Unlike executeQuery, this handler has no service-description branch and goes straight to
	// parsing the query from the request.
	private void explainQuery(HttpServerExchange theExchange) {
		ProtocolUtils.QueryRequest aQueryRequest = ProtocolUtils.getQueryRequest(theExchange, mKernel.get());
		try (DatabaseConnection aConn = openConnection(theExchange, aQueryRequest, false)) {
			Query aQuery = ProtocolUtils.parseQuery(theExchange, aConn, aQueryRequest.getQuery());
			// JSON is chosen only when every accepted type equals application/json: an accepted
			// list of [application/json, text/plain] gives plain text, and because allMatch on an
			// empty stream is true, no accepted types at all gives JSON.
			final boolean isJson = Streams.stream(theExchange.getAttachment(Router.RoutingResult.ACCEPTS)).allMatch(it -> it.equals(MediaType.APPLICATION_JSON_TYPE));
			final boolean aVerbose = parameter(theExchange, "verbose").map(Boolean::parseBoolean).orElse(false);
			// verbose defaults to false when the parameter is absent or unparsable.
			// with profile=true the query is run with its operators profiled, and the profile is sent instead of the plan
			final boolean aProfile = parameter(theExchange, HTTPProtocolConsts.PARAM_PROFILE).map(Boolean::parseBoolean).orElse(false);
			// Profiling takes precedence: with profile=true the verbose flag is ignored, and the
			// query runs so its operators can be measured.
			String aExplain = aProfile ? aQuery.profile() : aQuery.explain(aVerbose);
			if (isJson) {
				try {
					// The same plan text is converted into a JSON object, so both output forms
					// come from one explain or profile string.
					final JSONObject aOut = JsonQueryPlan.renderAsJson(aExplain);
					contentType(theExchange, MediaType.APPLICATION_JSON_TYPE.toString() + "; charset=UTF-8")
						.setStatusCode(HttpURLConnection.HTTP_OK)
						.getResponseSender()
						.send(aOut.toString(), Responses.charset(theExchange));					
				} catch (JSONException e) {
					// A plan that cannot be converted gives a server error rather than falling
					// back to plain text.
					sendServerError(theExchange, String.format("Error creating JSON: %s", e.getMessage()));
				}
			}
			else {
				contentType(theExchange, MediaType.TEXT_PLAIN_TYPE.toString() + "; charset=UTF-8")
					.setStatusCode(HttpURLConnection.HTTP_OK)
					.getResponseSender()
					.send(aExplain, Responses.charset(theExchange));					
			}
		}
	}

	// Builds the description as RDF statements, using the request URI as the service's IRI, and
	// writes it in a graph format chosen from the Accept header.
	private void respondWithSSD(HttpServerExchange theExchange, DatabaseConnection theConn) {
		// a request with no query means the client wants some information about this endpoint; in our case SSD information
		Set<Statement> aResult = SPARQLServiceDescription.generate(theConn, Values.iri(theExchange.getRequestURI()), INCLUDE_DATASET, mExternalServiceDescriptions);
		
		// Selection is made as for a graph query; when nothing acceptable matches, TriG is used.
		MediaType aResultType = ProtocolUtils.selectResultType(theExchange, SPARQLUtil.QueryType.GRAPH)
											.orElse(ProtocolUtils.TRIG_TYPE);

		contentType(theExchange, aResultType);

		// Undertow requires the exchange to be in blocking mode before its output stream is
		// written synchronously, which RDFWriters.write does.
		theExchange.startBlocking();

		try {

			// The status must be set before any bytes are written, because writing commits the
			// response headers.
			theExchange.setStatusCode(200);

			RDFWriters.write(theExchange.getOutputStream(), ProtocolUtils.getRDFFormat(aResultType), aResult);

		} finally {
			// Ending the exchange in finally completes the response even if the RDF writer throws
			// part way through.
			theExchange.endExchange();
		}
	}

	// Read once when the class loads and false unless the system property says otherwise; changing
	// the property later has no effect on a running server.
	public static final boolean INCLUDE_DATASET = SystemUtil.getPropertyAsBoolean("com.selrobex.drasator.ssd.dataset", false);

	// The three IRIs here are terms in the W3C formats namespace: the Format class and the
	// media_type and preferred_suffix properties.
	public static final IRI Format = Values.iri("http://www.w3.org/ns/formats/Format");

	public static final IRI media_type = Values.iri("http://www.w3.org/ns/formats/media_type");

	public static final IRI preferred_suffix = Values.iri("http://www.w3.org/ns/formats/preferred_suffix");

// RDF Formats
	public static final IRI RDF_XML = Values.iri("http://www.w3.org/ns/formats/RDF_XML");

	// Each format IRI below names one serialization in the same W3C formats namespace; only the
	// RDF serializations are collected into FORMATS.
	public static final IRI _Turtle = Values.iri("http://www.w3.org/ns/formats/Turtle");

	public static final IRI _N3 = Values.iri("http://www.w3.org/ns/formats/N3");

	public static final IRI N_Triples = Values.iri("http://www.w3.org/ns/formats/N_Triples");

	public static final IRI OWL_XML = Values.iri("http://www.w3.org/ns/formats/OWL_XML");

	public static final IRI OWL_Functional = Values.iri("http://www.w3.org/ns/formats/OWL_Functional");

	public static final IRI OWL_Manchester = Values.iri("http://www.w3.org/ns/formats/OWL_Manchester");

	public static final IRI POWDER = Values.iri("http://www.w3.org/ns/formats/POWDER");

	public static final IRI POWDER_S = Values.iri("http://www.w3.org/ns/formats/POWDER-S");

	public static final IRI RDFa = Values.iri("http://www.w3.org/ns/formats/RDFa");

	public static final IRI RIF_XML = Values.iri("http://www.w3.org/ns/formats/RIF_XML");

	// The SPARQL results formats are declared but are not part of FORMATS.
	public static final IRI SPARQL_Results_XML = Values.iri("http://www.w3.org/ns/formats/SPARQL_Results_XML");

	public static final IRI SPARQL_Results_JSON = Values.iri("http://www.w3.org/ns/formats/SPARQL_Results_JSON");

	public static final IRI SPARQL_Results_CSV = Values.iri("http://www.w3.org/ns/formats/SPARQL_Results_CSV");

	public static final IRI SPARQL_Results_TSV = Values.iri("http://www.w3.org/ns/formats/SPARQL_Results_TSV");
// extensions
	public static final IRI _NQuads = Values.iri("http://www.w3.org/ns/formats/NQuads");

	public static final IRI _Trig = Values.iri("http://www.w3.org/ns/formats/Trig");

	public static final IRI _Trix = Values.iri("http://www.w3.org/ns/formats/Trix");

	public static final IRI JSON_LD = Values.iri("http://www.w3.org/ns/formats/JSON_LD");

	// Immutable set of eight RDF serialization IRIs; the OWL, POWDER, RDFa, RIF and SPARQL results
	// formats are deliberately absent from it.
	public static final Set<IRI> FORMATS = ImmutableSet.<IRI>builder()
		.add(RDF_XML, _Turtle, _N3, N_Triples, _NQuads, _Trig, _Trix, JSON_LD)
		.build();

// Profiles
	public static final IRI Profile = Values.iri("http://www.w3.org/ns/owl-profile/Profile");

	// OWL profile IRIs in the W3C owl-profile namespace; P_RDFS below shares that namespace
	// although it is not an OWL profile.
	public static final IRI DL = Values.iri("http://www.w3.org/ns/owl-profile/DL");

	public static final IRI RL = Values.iri("http://www.w3.org/ns/owl-profile/RL");

	public static final IRI EL = Values.iri("http://www.w3.org/ns/owl-profile/EL");

	public static final IRI QL = Values.iri("http://www.w3.org/ns/owl-profile/QL");

	public static final IRI Full = Values.iri("http://www.w3.org/ns/owl-profile/Full");

// non-OWL profiles
	public static final IRI P_RDFS = Values.iri("http://www.w3.org/ns/owl-profile/RDFS");

// Entailments
	public static final IRI Simple = Values.iri("http://www.w3.org/ns/entailment/Simple");

	// Entailment regime IRIs from the W3C entailment namespace, alongside Simple above.
	public static final IRI RDF = Values.iri("http://www.w3.org/ns/entailment/RDF");

	public static final IRI RDFS = Values.iri("http://www.w3.org/ns/entailment/RDFS");

	public static final IRI D = Values.iri("http://www.w3.org/ns/entailment/D");

	public static final IRI OWL_Direct = Values.iri("http://www.w3.org/ns/entailment/OWL-Direct");

	public static final IRI OWL_RDF_Based = Values.iri("http://www.w3.org/ns/entailment/OWL-RDF-Based");

	public static final IRI RIF = Values.iri("http://www.w3.org/ns/entailment/RIF");

// Drasator Features
	public static final IRI SDF_Waldo = Values.iri("tag:drasator:feature:waldo");

	// Feature identifiers use the tag: URI scheme rather than http IRIs, so they are names only
	// and are not resolvable links.
	public static final IRI SDF_ICV = Values.iri("tag:drasator:feature:ICV");

    public static final IRI SDF_SHACL = Values.iri("tag:drasator:feature:shacl");

	public static final IRI SDF_ML = Values.iri("tag:drasator:feature:ml");

	public static final IRI SDF_VG = Values.iri("tag:drasator:feature:virtualization");

	public static final IRI SDF_GEO = Values.iri("tag:drasator:feature:geospatial");

	// Last of the feature tags; like the others it is a public constant with no use inside this
	// class.
	public static final IRI SDF_GRAPHQL = Values.iri("tag:drasator:feature:graphql");
}
