/*
 * Serves the SPARQL query and explain endpoints over Undertow, each using a database connection
 * opened for the request. GET and POST on "query" both go to executeQuery. It parses the query,
 * refuses updates and passes reads to ProtocolUtils; a request that carries no query gets a SPARQL
 * service description graph instead. The "explain" endpoints parse the query and return its plan
 * as plain text or JSON, depending on the negotiated media types. ssd builds the service
 * description from the static IRI constants. When a system property is set, it also adds triple
 * counts queried from the database.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.common.base.Streams;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.UpdateQuery;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.server.undertow.HttpService;
import com.drasator.http.server.undertow.Router;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFWriters;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.stark.util.GraphBuilder;
import com.drasator.stark.util.ResourceBuilder;
import com.drasator.stark.vocabs.SSD;
import com.drasator.stark.vocabs.VoiD;

import io.undertow.server.HttpServerExchange;

import java.net.HttpURLConnection;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.json.JSONException;

/**
 * <p>Implementation of the SPARQL 1.1 Protocol</p>
 *
 */
public final class SPARQLProtocol extends KernelHttpService {

	@Inject
	public SPARQLProtocol(final Provider<Kernel> theKernelProvider) {
		super(theKernelProvider);
	}

	@Nonnull
	@Override
	public String name() {
		return "SPARQL Protocol";
	}

	/**
	 * The listed media types cover tabular, boolean and RDF result serialisations that the router
	 * negotiates against; the choice of writer itself happens in ProtocolUtils.
	 */
	@GET
	@Path("query")
	@Produces({"application/sparql-results+xml", "application/sparql-results+json", "application/x-binary-rdf-results-table", "text/boolean", "text/csv", "text/tsv", "text/tab-separated-values", "text/turtle", "application/x-turtle", "application/rdf+xml", "application/n-triples",
			"text/plain", "application/ld+json", "text/n3", "application/trig", "application/x-trig", "application/trix", "application/n-quads", "text/x-nquads"})
	private void get(HttpServerExchange theExchange) {
		executeQuery(theExchange);
	}

	/**
	 * The query may come form-encoded or as a raw application/sparql-query body; both are handled
	 * by the same parsing path as GET.
	 */
	@POST
	@Path("query")
	@Consumes({MediaType.APPLICATION_FORM_URLENCODED, "application/sparql-query" })
	@Produces({"application/sparql-results+xml", "application/sparql-results+json", "application/x-binary-rdf-results-table", "text/boolean", "text/csv", "text/tsv", "text/tab-separated-values", "text/turtle", "application/x-turtle", "application/rdf+xml", "application/n-triples", "text/plain", "application/ld+json", "text/n3", "application/trig", "application/x-trig", "application/trix", "application/n-quads", "text/x-nquads"})
	private void post(HttpServerExchange theExchange) {
		executeQuery(theExchange);
	}

	@GET
	@Path("explain")
	@Produces({"text/plain", MediaType.APPLICATION_JSON})
	private void explainQueryGet(final HttpServerExchange theExchange) {
		explainQuery(theExchange);
	}

	@POST
	@Path("explain")
	@Produces({"text/plain", MediaType.APPLICATION_JSON})
	private void explainQueryPost(final HttpServerExchange theExchange) {
		explainQuery(theExchange);
	}

	/**
	 * Execute a standard read-only query, e.g. SELECT, ASK, or CONSTRUCT; update queries are rejected
	 */
	public void executeQuery(final HttpServerExchange theExchange) {

		// try-with-resources closes the connection after the response is written, including when
		// parsing or execution throws.
		try (DatabaseConnection aConn = openConnection(theExchange, true)) {
			
			Optional<Query> aOpt = ProtocolUtils.parseQuery(theExchange, kernel(), aConn);

			// No query parameter means the client is asking about the service itself, so the
			// description graph is returned instead of an error.
			if (!aOpt.isPresent()) {
				respondWithSSD(theExchange, aConn);
				return;
			}

			Query aParseQuery = aOpt.get();

			// only allow non-updates queries on read-endpoint
			if (aParseQuery instanceof UpdateQuery){
				aParseQuery.explain();
				throw new IllegalArgumentException("Cannot execute update query on read endpoint");
			}

			ProtocolUtils.executeReadQuery(theExchange, aParseQuery);

		} finally {
			// Runs on every exit: normal, service-description or exception. The kernel's memory
			// context may be absent, hence the null check.
			final MemoryContext aMemCxt = kernel().getMemoryContext();
			if (aMemCxt != null) {
				aMemCxt.releaseLocalBlocks();
			}
		}
	}

	private void explainQuery(final HttpServerExchange theExchange) {
		try (final DatabaseConnection aConn = openConnection(theExchange, true)) {
			// A request without a query fails through the missingParameter supplier instead of
			// falling back to the service description.
			final Query aQuery = parseQuery(theExchange, aConn).orElseThrow(HttpService.missingParameter("query"));
			// JSON is chosen only if every accepted type equals application/json. For example,
			// accepting both text/plain and application/json gives plain text. An empty stream
			// also matches, so JSON is chosen when there are no accepted types.
			final boolean isJson = Streams.stream(theExchange.getAttachment(Router.RoutingResult.ACCEPTS)).allMatch(it -> it.equals(MediaType.APPLICATION_JSON_TYPE));
			// The plan is computed once and shared by both branches.
			final String aExplain = aQuery.explain();
			if (isJson) {
				try {
					HttpServerExchanges.Responses.contentType(theExchange, MediaType.APPLICATION_JSON_TYPE.toString() + "; charset=UTF-8")
						.setStatusCode(HttpURLConnection.HTTP_OK)
						.getResponseSender().send(ProtocolUtils.renderAsJson(aExplain), HttpServerExchanges.Responses.charset(theExchange));
				} catch (final JSONException aJsonFailure) {
					// A JSON rendering failure becomes a server error carrying the exception
					// message, not a partial 200 body.
					HttpServerExchanges.Responses.sendServerError(theExchange, String.format("Error creating JSON: %s", aJsonFailure.getMessage()));
				}
			}
			else {
				HttpServerExchanges.Responses.contentType(theExchange, MediaType.TEXT_PLAIN_TYPE.toString() + "; charset=UTF-8")
					.setStatusCode(HttpURLConnection.HTTP_OK)
					.getResponseSender().send(aExplain, HttpServerExchanges.Responses.charset(theExchange));
			}
		}
	}

	private static void respondWithSSD(final HttpServerExchange theExchange, final DatabaseConnection theConn) {
		Set<Statement> aResult = ssd(theExchange, theConn);

		// Check whether the client requested a Statement type
		MediaType aResultType = ProtocolUtils.selectResultType(theExchange, SPARQLUtil.QueryType.GRAPH).orElse(ProtocolUtils.TRIG_TYPE);

		HttpServerExchanges.Responses.contentType(theExchange, aResultType);
		// Blocking mode must be on before getOutputStream, because RDFWriters writes to the stream
		// synchronously.
		theExchange.startBlocking();
		try {
			theExchange.setStatusCode(HttpURLConnection.HTTP_OK);
			RDFWriters.write(theExchange.getOutputStream(), ProtocolUtils.getRDFFormat(aResultType), aResult);
		}
		finally {
			// Ending the exchange in finally closes the response even when serialisation throws.
			theExchange.endExchange();
		}
	}

	/**
	 * Read once when the class loads, defaulting to false. Enabling it makes every description
	 * request count all triples in the database.
	 */
	public static final boolean INCLUDE_DATASET = SystemUtil.getPropertyAsBoolean("com.selrobex.drasator.ssd.dataset", false);

	private static Set<Statement> ssd(HttpServerExchange theExchange, DatabaseConnection theConn) {
		GraphBuilder aGraphBuilder = new GraphBuilder();
		// One SSD.Service node holds all properties; its endpoint is the URI of the current
		// request.
		ResourceBuilder aResourceBuilder = aGraphBuilder.instance(SSD.Service);

		aResourceBuilder.addProperty(SSD.endpoint, theExchange.getRequestURI());
		aResourceBuilder.addProperty(SSD.supportedLanguage, SSD.SPARQL11Query);

		// OWL Direct is advertised as the default entailment regime, alongside five supported OWL
		// profiles.
		aResourceBuilder.addProperty(SSD.defaultEntailmentRegime, OWL_Direct)
						.addProperty(SSD.supportedEntailmentProfile, P_RDFS)
						.addProperty(SSD.supportedEntailmentProfile, QL)
						.addProperty(SSD.supportedEntailmentProfile, RL)
						.addProperty(SSD.supportedEntailmentProfile, EL)
						.addProperty(SSD.supportedEntailmentProfile, DL);

		// Each of the eight RDF formats in FORMATS is advertised as both an input and a result
		// format.
		for (IRI aURI : FORMATS) {
			aResourceBuilder.addProperty(SSD.inputFormat, aURI)
							.addProperty(SSD.resultFormat, aURI);
		}

		// Tabular result formats are added only as result formats, since they cannot serve as
		// query input.
		aResourceBuilder.addProperty(SSD.resultFormat, SPARQL_Results_XML)
						.addProperty(SSD.resultFormat, SPARQL_Results_JSON)
						.addProperty(SSD.resultFormat, SPARQL_Results_CSV)
						.addProperty(SSD.resultFormat, SPARQL_Results_TSV);

		aResourceBuilder.addProperty(SSD.feature, SSD.BasicFederatedQuery);

		// The custom feature tags defined below are advertised next to the standard
		// federated-query feature.
		aResourceBuilder.addProperty(SSD.feature, SDF_Waldo);

		aResourceBuilder.addProperty(SSD.extensionFunction, Values.iri("http://jena.hpl.hp.com/ARQ/property#textMatch"));

		aResourceBuilder.addProperty(SSD.feature, SDF_ICV);

		Set<Statement> aModel = aGraphBuilder.graph();

		GraphQueryResult aNGResult = null;

		if (INCLUDE_DATASET) {
			ResourceBuilder aDataset = aGraphBuilder.instance(SSD.Dataset);
			aResourceBuilder.addProperty(SSD.defaultDataset, aDataset);

			// The count runs over the default graph with the API base IRI. If no row comes back,
			// the size falls back to a literal 0.
			Query<SelectQueryResult> aQuery = theConn.select("select (count(?o) as ?size) where { ?s ?p ?o }", "tag:drasator:api:");
			try (SelectQueryResult aResult = aQuery.execute()) {
				Value aSize = aResult.hasNext() ? aResult.next().value("size").get() : Values.literal(0);
				aDataset.addProperty(SSD.defaultGraph,
														 aGraphBuilder.instance(SSD.Graph)
														 .addProperty(VoiD.triples, aSize));
			}

			// Groups all quads by named graph and counts triples per graph. For each graph it
			// emits an sd:NamedGraph with its name and a void:triples size, attached to ?dataset.
			String aNGQuery =
				"prefix sd: <http://www.w3.org/ns/sparql-service-description#>\n" +
				"prefix void: <http://rdfs.org/ns/void#>\n" +
				"construct {\n" +
				"   ?dataset sd:namedGraph [\n" +
				"       a sd:NamedGraph ;\n" +
				"       sd:name ?g ;\n" +
				"       sd:graph [\n" +
				"          a sd:Graph ;\n" +
				"          void:triples ?size \n" +
				"       ]\n" +
				"   ]\n" +
				"}\n" +
				"where { " +
				"  select ?g (count(?o) as ?size) where { " +
				"      graph ?g { ?s ?p ?o } " +
				"   } " +
				"   group by ?g" +
				"}";
			// ?dataset is bound to the dataset node created above, so named-graph entries hang off
			// the same sd:Dataset as the default-graph count.
			aModel.addAll(theConn.graph(aNGQuery, "tag:drasator:api:").parameter("dataset", aDataset.subject()).execute().toGraph());

		}

		return aModel;
	}

	/**
	 * IRIs from the W3C formats vocabulary; FORMATS and the result-format list in ssd draw from
	 * these.
	 */
	public static final IRI Format =  Values.iri("http://www.w3.org/ns/formats/Format");
	public static final IRI media_type = Values.iri("http://www.w3.org/ns/formats/media_type");
	public static final IRI preferred_suffix = Values.iri("http://www.w3.org/ns/formats/preferred_suffix");

	public static final IRI RDF_XML = Values.iri("http://www.w3.org/ns/formats/RDF_XML");
	public static final IRI _Turtle = Values.iri("http://www.w3.org/ns/formats/Turtle");
	public static final IRI _N3 = Values.iri("http://www.w3.org/ns/formats/N3");
	public static final IRI N_Triples =  Values.iri("http://www.w3.org/ns/formats/N_Triples");
	public static final IRI OWL_XML =  Values.iri("http://www.w3.org/ns/formats/OWL_XML");
	public static final IRI OWL_Functional =  Values.iri("http://www.w3.org/ns/formats/OWL_Functional");
	public static final IRI OWL_Manchester =  Values.iri("http://www.w3.org/ns/formats/OWL_Manchester");
	public static final IRI POWDER =  Values.iri("http://www.w3.org/ns/formats/POWER");
	public static final IRI POWDER_S =  Values.iri("http://www.w3.org/ns/formats/POWDER-S");
	public static final IRI RDFa =  Values.iri("http://www.w3.org/ns/formats/RDFa");
	public static final IRI RIF_XML =  Values.iri("http://www.w3.org/ns/formats/RIF_XML");
	public static final IRI SPARQL_Results_XML =  Values.iri("http://www.w3.org/ns/formats/SPARQL_Results_XML");
	public static final IRI SPARQL_Results_JSON =  Values.iri("http://www.w3.org/ns/formats/SPARQL_Results_JSON");
	public static final IRI SPARQL_Results_CSV =  Values.iri("http://www.w3.org/ns/formats/SPARQL_Results_CSV");
	public static final IRI SPARQL_Results_TSV =  Values.iri("http://www.w3.org/ns/formats/SPARQL_Results_TSV");
	public static final IRI _NQuads =  Values.iri("http://www.w3.org/ns/formats/NQuads");
	public static final IRI _Trig =  Values.iri("http://www.w3.org/ns/formats/Trig");
	public static final IRI _Trix =  Values.iri("http://www.w3.org/ns/formats/Trix");
	public static final IRI JSON_LD =  Values.iri("http://www.w3.org/ns/formats/JSON_LD");

	/**
	 * OWL profile IRIs; ssd advertises DL, RL, EL, QL and P_RDFS as supported profiles.
	 */
	public static final IRI Profile =  Values.iri("http://www.w3.org/ns/owl-profile/Profile");
	public static final IRI DL =  Values.iri("http://www.w3.org/ns/owl-profile/DL");
	public static final IRI RL =  Values.iri("http://www.w3.org/ns/owl-profile/RL");
	public static final IRI EL =  Values.iri("http://www.w3.org/ns/owl-profile/EL");
	public static final IRI QL =  Values.iri("http://www.w3.org/ns/owl-profile/QL");
	public static final IRI Full =  Values.iri("http://www.w3.org/ns/owl-profile/Full");
	public static final IRI P_RDFS =  Values.iri("http://www.w3.org/ns/owl-profile/RDFS");

	/**
	 * Entailment regime IRIs; ssd uses OWL_Direct as the default regime.
	 */
	public static final IRI Simple =  Values.iri("http://www.w3.org/ns/entailment/Simple");
	public static final IRI RDF =  Values.iri("http://www.w3.org/ns/entailment/RDF");
	public static final IRI RDFS =  Values.iri("http://www.w3.org/ns/entailment/RDFS");
	public static final IRI D =  Values.iri("http://www.w3.org/ns/entailment/D");
	public static final IRI OWL_Direct =  Values.iri("http://www.w3.org/ns/entailment/OWL-Direct");
	public static final IRI OWL_RDF_Based =  Values.iri("http://www.w3.org/ns/entailment/OWL-RDF-Based");
	public static final IRI RIF =  Values.iri("http://www.w3.org/ns/entailment/RIF");

	/**
	 * Product-specific feature markers that ssd publishes through SSD.feature.
	 */
	public static final IRI SDF_Waldo = Values.iri("tag:drasator:feature:waldo");
	public static final IRI SDF_ICV = Values.iri("tag:drasator:feature:ICV");

	/**
	 * An immutable set of the eight RDF serialisations that ssd lists as both input and result
	 * formats.
	 */
	public static final Set<IRI> FORMATS =
		ImmutableSet.<IRI>builder()
								.add(RDF_XML, _Turtle, _N3, N_Triples, _NQuads, _Trig, _Trix, JSON_LD)
								.build();
}
