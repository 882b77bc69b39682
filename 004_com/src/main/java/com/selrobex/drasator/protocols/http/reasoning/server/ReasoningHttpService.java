/*
 * Serves the reasoning HTTP routes under a database path, and ExtractRoutes finds them from the
 * JAX-RS annotations. The query route forces reasoning on and hands off to the SPARQL protocol.
 * The explain, consistency and schema routes open a connection with the inherited openConnection
 * and work on the reasoner view of it. Explain and consistency begin a transaction and roll it
 * back in a finally block, so on these routes nothing is committed. Explanation settings come from
 * request parameters through the OPTIONS table of OptionMapping entries, and the resulting proofs
 * are written as JSON by JsonProofWriter.
 */
package com.selrobex.drasator.protocols.http.reasoning.server;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Streams;
import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.protocols.http.server.KernelHttpService;
import com.selrobex.drasator.protocols.http.server.ProtocolUtils;
import com.selrobex.drasator.protocols.http.server.SPARQLProtocol;
import com.selrobex.drasator.reasoning.ConnectableReasonerConnection;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.reasoning.ProofList;
import com.selrobex.drasator.reasoning.ReasonerExplainerOptions;
import com.selrobex.drasator.reasoning.ReasoningException;
import com.selrobex.drasator.reasoning.DrasatorExplainer;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.google.inject.util.Providers;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.server.undertow.HttpPath;
import com.drasator.http.server.undertow.HttpServiceLoader;
import com.drasator.http.server.undertow.Route;
import com.drasator.http.server.undertow.Router;
import com.drasator.http.server.undertow.jaxrs.ExtractRoutes;
import com.drasator.stark.Axiom;
import com.drasator.stark.Axioms;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriters;
import com.drasator.stark.io.WriterOptions;

import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * <p>HttpService that adds reasoning, to the general KernelHttpService.</p>
 *
 *
 */
@Path("{db}")
public final class ReasoningHttpService extends KernelHttpService {

	/**
	 * The JSON proof writer used to send explanations
	 */
	private final JsonProofWriter mWriter = new JsonProofWriter();



    /**
	 * Create the service
	 *
	 * @param theContext
	 */
	public ReasoningHttpService(HttpServiceLoader.ServerContext theContext) {
		// The server context goes to KernelHttpService, which supplies kernel() and openConnection
		// used by the handlers below.
		super(theContext);
	}

	/**
	 * {@inheritDoc}
	 */
	@Nonnull
	@Override
	public String name() {
		return "Reasoning";
	}

	/**
	 * {@inheritDoc}
	 */
	@Nonnull
	@Override
	public Iterable<Route> routes(@Nonnull HttpPath thePath) {
		// The routes come from the JAX-RS annotations on this instance's methods, resolved against
		// thePath.
		return ExtractRoutes.process(this, thePath);
	}

	/**
	 * GET/POST /{name}/query/reasoning
	 * @param theExchange
	 */
	@GET
	@POST
	@Path("query/reasoning")
	@Produces( { "application/sparql-results+xml", "application/sparql-results+json", "application/x-binary-rdf-results-table", "text/boolean", "text/csv", "text/tsv", "text/tab-separated-values", "text/turtle", "application/x-turtle", "application/rdf+xml", "application/n-triples", "text/plain", "application/ld+json", "text/n3", "application/trig", "application/x-trig", "application/trix", "application/n-quads", "text/x-nquads" })
	public void query(HttpServerExchange theExchange) {

		// Process as a SPARQL query, tweaking the URL param to trigger output of "reasoning" results
		Deque<String> aValue = new ArrayDeque<String>(1);
		// Putting this deque replaces any "reasoning" values the client sent, so the SPARQL
		// protocol always sees exactly one value, "true".
		aValue.add("true");
		theExchange.getQueryParameters().put("reasoning", aValue);
		// A fresh SPARQLProtocol is built per request around a provider of the inherited kernel.
		new SPARQLProtocol(Providers.of(kernel())).executeQuery(theExchange);
	}



	/**
	 * POST /{name}/reasoning/explain
	 * @throws IOException
	 */
	@POST
	@Path("reasoning/explain")
	@Produces({MediaType.APPLICATION_JSON})
	public void explainInference(HttpServerExchange theExchange) throws IOException {
		final Axiom aExpr;
		try {
			// A body that cannot be read becomes a 400 with a JSON "message" and no explanation is
			// attempted.
			aExpr = getExpression(theExchange);
		}
		catch(IOException e) {
			theExchange.setStatusCode(400);
			JsonObject aObj = new JsonObject();
			// A fixed message is used when the IOException carries none, so "message" always holds
			// text.
			aObj.addProperty("message", (String)Optional.ofNullable(e.getMessage()).orElse("There was a error reading the expression."));
			HttpServerExchanges.Responses.writeJSON(theExchange, aObj);
			return;
		}
		// The axiom read from the body goes to the shared explain path, which the inconsistency
		// routes also use.
		explain(theExchange, aExpr);
	}



	/**
	 * Explain request to the database
	 * @param theExchange The exchange from the client
	 * @param theAxiom The axiom to explain
	 */
	private void explain(HttpServerExchange theExchange, Axiom theAxiom) throws IOException {
		// try-with-resources closes the connection after the inner finally has rolled back.
		try (DatabaseConnection aConn = openConnection(theExchange, true, true)) {
			aConn.begin();
			try {

				// Without a reasoner view, the exception is thrown before blocking mode starts or
				// a content type is set, and the finally still rolls back.
				Optional<ConnectableReasonerConnection> aReasonerConn = aConn.as(ConnectableReasonerConnection.class);

				if (!aReasonerConn.isPresent()) {
					throw new DrasatorException("Cannot get explanations, reasoning is not enabled for this connection");
				}

				Options aOptions = Options.create();

				// Mappings run in table order, and within one mapping every matching name sets the
				// option again. So if both "graph-uri" and the option's own name are sent, the own
				// name wins because it is checked last.
				for (OptionMapping aMapping : OPTIONS) {
					aMapping.map(theExchange.getQueryParameters(), aOptions);
				}

				// Blocking mode must be on before the exchange's output stream is used for the
				// writer below.
				theExchange.startBlocking();
				HttpServerExchanges.Responses.contentType(theExchange, MediaType.APPLICATION_JSON);

				ConnectableReasonerConnection aReasonerConnection = aReasonerConn.get();

				Iterable<Proof> aExplanations = aReasonerConnection.getExplainer()
				                                                   .explain(theAxiom, aOptions);

				// The response charset encodes the JSON. The writer is flushed but not closed, so
				// endExchange below finishes the response.
				mWriter.write(new ProofList(aExplanations),
				              new OutputStreamWriter(theExchange.getOutputStream(), HttpServerExchanges.Responses.charset(theExchange)));
			}
			finally {
				// Rolling back on both success and failure means an explanation request never
				// commits anything.
				aConn.rollback();
			}
		}
		// This is reached only when explaining succeeded, because an exception leaves the method
		// before it.
		theExchange.endExchange();
	}

	/**
	 * /{db}/reasoning/{txid}/explain
	 * @throws IOException
	 */
	@POST
	@Path("reasoning/{txid}/explain")
	@Produces({MediaType.APPLICATION_JSON})
	public void explainInferenceInTx(HttpServerExchange theExchange) throws IOException {
		// It is handled exactly as explainInference, reading the body and explaining the axiom in
		// the same way.
		explainInference(theExchange);
	}

	// Default graph list used when no graph-uri parameter is given
	private static final Deque<String> ALL_LIST = new ArrayDeque<String>(1);
	static {
		// This is the single Contexts.ALL value used when no "graph-uri" parameter is given; the
		// handlers only stream it and never change it.
		ALL_LIST.add(Contexts.ALL.toString());
	}

	/**
	 * GET /{name}/reasoning/consistency ; to check if no axiom inconsistencies are entailed from the current data
	 */
	@GET
	@Path("reasoning/consistency")
	@Produces({"text/boolean", MediaType.APPLICATION_JSON})
	public void isConsistent(HttpServerExchange theExchange) throws ReasoningException {
		// Like explain, this opens a connection and a transaction that is always rolled back.
		try (DatabaseConnection aConn = openConnection(theExchange, true, true)) {
			aConn.begin();
			try {
				// Check if the user specified the context/contexts to match against
				Stream<IRI> aList = HttpServerExchanges.Requests.parameters(theExchange, "graph-uri")
				                                                .orElse(ALL_LIST)
				                                                .stream()
				                                                .map((Values::iri));

				// When the connection has no reasoner view, the response reports consistent as
				// true without any check.
				Optional<ConnectableReasonerConnection> aReasonerConn = aConn.as(ConnectableReasonerConnection.class);
				boolean isConsistent = true;
				if (aReasonerConn.isPresent()) {
					isConsistent = aReasonerConn.get().
					                                          isConsistent(aList.collect(Collectors.toList()));
				}

				// See what they asked to return to us
				MediaType aOutput = Streams.stream(theExchange.getAttachment(Router.RoutingResult.ACCEPTS))
				                           .findFirst()
				                           .orElse(MediaType.APPLICATION_JSON_TYPE);

				// The body shape follows the first accepted media type: a JSON-compatible type
				// such as application/json gives { "consistent" : true }, while text/boolean gives
				// just true.
				String aBodyText = aOutput.isCompatible(MediaType.APPLICATION_JSON_TYPE) ? String.format("{ \"consistent\" : %s }", isConsistent) :
				                   String.valueOf(isConsistent);

				HttpServerExchanges.Responses.contentType(theExchange, aOutput);
				byte[] resultBytes = aBodyText.getBytes(HttpServerExchanges.Responses.charset(theExchange));
				// The text is already encoded into bytes, so the buffer's byte order does not
				// change the body.
				theExchange.getResponseSender().send(ByteBuffers.wrap(resultBytes, ByteOrder.BIG_ENDIAN));
			}
			finally {
				// The rollback runs whether or not the check or the send threw.
				aConn.rollback();
			}
		} catch (ClassCastException e) {
			// A ClassCastException from the block above is reported as a DrasatorException with a
			// fixed message.
			throw new DrasatorException("Malformed incoming message");
		}
	}

	/** GET /{name}/reasoning/schema to get schema information from the data */
	@GET
	@Path("reasoning/schema")
	@Produces( { "text/turtle", "application/x-turtle", "application/rdf+xml", "application/n-triples", "text/plain", "application/ld+json", "text/n3", "application/trig", "application/x-trig", "application/trix", "application/n-quads", "text/x-nquads" })
	public void schema(HttpServerExchange theExchange) {
		try (final DatabaseConnection aConn = openConnection(theExchange, true, true)){
			// The reasoner view is taken directly from the Optional, with no check that it is
			// present as the other routes make.
			final ConnectableReasonerConnection aReasonerConn = (ConnectableReasonerConnection) aConn.as(ConnectableReasonerConnection.class).get();
			final Iterable<Statement> aSchema = aReasonerConn.getSchema();
			final Iterable<MediaType> aProducesList = theExchange.getAttachment(Router.RoutingResult.ACCEPTS);
			// The format is taken from the first accepted media type, and falls back to N-Quads
			// when the client accepts nothing or the type has no known RDF format.
			RDFFormat aFormat = RDFFormats.forMime(Streams.stream(aProducesList)
			                                              .findFirst()
			                                              .orElse(ProtocolUtils.NQUADS_TYPE)
			                                              .toString())
			                              .orElse(RDFFormats.NQUADS);
			// Blocking mode has to be on before the output stream is handed to the RDF writer.
			theExchange.startBlocking();
			RDFWriter aWriter = RDFWriters.to(theExchange.getOutputStream(),
			                                  aFormat,
			                                  WriterOptions.namespaces(aConn.getNamespaces())).get();
			// Content-Type is set to the format's default MIME type, which can differ from the
			// alias the client asked for.
			theExchange.getResponseHeaders().put(Headers.CONTENT_TYPE, aFormat.defaultMimeType());
			HttpServerExchanges.Responses.addHeader(theExchange, Headers.TRANSFER_ENCODING, "chunked")
			                             .setStatusCode(200);
			// The schema statements are streamed out with the connection's namespaces passed in as
			// writer options.
			RDFWriters.write(aWriter, aSchema);
		} catch (ClassCastException e) {
			throw new DrasatorException("Malformed incoming message");
		}
		// endExchange runs after the connection has been closed by try-with-resources.
		theExchange.endExchange();
	}

	/**
	 * GET/POST /{name}/reasoning/explain/inconsistency
	 * @throws IOException
	 */
	@GET
	@POST
	@Path("reasoning/explain/inconsistency")
	@Produces({MediaType.APPLICATION_JSON})
	public void explainInconsistency(HttpServerExchange theExchange) throws IOException {
		// A fixed inconsistency axiom is explained, so no request body is read.
		explain(theExchange, DrasatorExplainer.INCONSISTENCY);
	}

	/**
	 * GET/POST /{name}/reasoning/{txid}/explain/inconsistency
	 * @throws IOException
	 */
	@GET
	@POST
	@Path("reasoning/{txid}/explain/inconsistency")
	@Produces({MediaType.APPLICATION_JSON})
	public void explainInconsistencyInTx(HttpServerExchange theExchange) throws IOException {
		// It is handled exactly as explainInconsistency, with the same fixed axiom.
		explain(theExchange, DrasatorExplainer.INCONSISTENCY);
	}

	/**
	 * Get the expression to explain from the POST body of the request
	 * @param theExchange The exchange from the client
	 * @return The Axiom to explain
	 * @throws IOException There was an issue reading the request
	 */
	private Axiom getExpression(HttpServerExchange theExchange) throws IOException {
		// Blocking mode is needed before the request body is read. The parsed statements are
		// turned into a single axiom.
		theExchange.startBlocking();
		return Axioms.fromStatements(ProtocolUtils.readGraph(theExchange));
	}

	/**
	 * Integer.valueOf and Long.valueOf throw NumberFormatException on text that is not a number.
	 * Boolean.valueOf yields false for anything other than "true" in any case, so "yes" becomes
	 * false.
	 */
	private static final Function<String, Integer> MAP_INT = theValue-> Integer.valueOf(theValue);
	private static final Function<String, Long> MAP_LONG = theValue-> Long.valueOf(theValue);
	private static final Function<String, Boolean> MAP_BOOL = theValue-> Boolean.valueOf(theValue);
	private static final Function<String, IRI> MAP_URI = theValue-> Values.iri(theValue);

	/**
	 * Maps from request parameter to a kernel option in ReasonerExplainerOptions
	 * @param <T> They contract type, what we extract out of the Collection<String> + Function<Collection<String> params
	 * @param <V> The primitive we send to the reasoner
	 */
	private static class OptionMapping<T, V> {
		/**
		 * These are the extra parameter names, followed last by the option's own toString name.
		 */
		private final String[] mNames;

		private final Option<V> mOption;

		private final Function<String, T> mFunc;

		/**
		 * When true, every value of a parameter is parsed into a list; otherwise only the first
		 * value is used.
		 */
		private final boolean mCollection;

		public OptionMapping(Option<V> theOption, Function<String, T> theFunc, boolean theCollection, String[] theExtraNames) {
			mOption = theOption;
			mFunc = theFunc;
			mCollection = theCollection;
			// The copy has one spare slot for the option's own name; for example, the extras
			// ["graph-uri"] become ["graph-uri", ACTIVE_GRAPHS name].
			mNames = Arrays.copyOf(theExtraNames, theExtraNames.length + 1);
			mNames[theExtraNames.length] = theOption.toString();
		}

		void map(Map<String, ? extends Collection<String>> theParams, Options theOptions) {
			for (String aName : mNames) {
				Collection<String> theValues = theParams.get(aName);
				// A name that is missing or has no values is skipped, so an option that no
				// parameter matches stays unset.
				if (theValues != null && !theValues.isEmpty()) {
					if (mCollection) {
						Collection<T> aResult = Lists.newArrayListWithExpectedSize(theValues.size());

						theValues.stream()
						         .map(mFunc::apply)
						         .forEach(aResult::add);
						// The option is a collection, so set the collection
						theOptions.set(mOption, (V) aResult);
					}
					else {
						// Only the first value of the parameter is parsed and any later ones are
						// ignored.
						theOptions.set(mOption, (V) mFunc.apply(Iterables.getFirst(theValues, null)));
					}

				}
			}
		}

		/**
		 * This ties V to T for a single-valued option.
		 */
		private static <T> OptionMapping<T, T> singleton(Option<T> theOption, Function<String, T> theFunc, String... theExtraNames) {
			return new OptionMapping<>(theOption, theFunc, false, theExtraNames);
		}

		/**
		 * This ties V to Collection<T>, so the list built in map matches the option's type.
		 */
		private static <T> OptionMapping<T, Collection<T>> collection(Option<Collection<T>> theOption, Function<String, T> theFunc, String... theExtraNames) {
			return new OptionMapping<>(theOption, theFunc, true, theExtraNames);
		}
	}

	/**
	 * Mappings from request parameters to the explainer options
	 */
	private static final OptionMapping[] OPTIONS = {
		OptionMapping.collection(ReasonerExplainerOptions.ACTIVE_GRAPHS, MAP_URI, "graph-uri"),
		OptionMapping.singleton(ReasonerExplainerOptions.COMPUTE_NAMED_GRAPHS, MAP_BOOL),
		OptionMapping.singleton(ReasonerExplainerOptions.COUNT_LIMIT, MAP_INT),
		OptionMapping.singleton(ReasonerExplainerOptions.TIME_LIMIT_MS, MAP_LONG),
		OptionMapping.singleton(ReasonerExplainerOptions.MERGE_EXPLANATIONS, MAP_BOOL)
	};

}
