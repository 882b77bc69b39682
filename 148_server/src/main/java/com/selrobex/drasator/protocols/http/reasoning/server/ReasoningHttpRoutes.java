/*
 * Registers the HTTP routes for reasoning on a database: explaining an inference, checking
 * consistency, exporting the schema and explaining an inconsistency. Both explain routes also have
 * a form with a transaction id path segment. Each route pairs a path and method with a message
 * type, a payload type and, for most, a decoder that builds the payload from query parameters and
 * body. The explanation decoder takes its expression from an RDF body, or uses the fixed
 * inconsistency expression. It then copies recognized query parameters into explainer Options
 * through a table of OptionMapping entries.
 */
package com.selrobex.drasator.protocols.http.reasoning.server;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.openrdf.util.Expression;
import com.selrobex.common.openrdf.util.ExpressionFactory;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.rpc.Datatype;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.http.HTTPProtocolConsts;
import com.selrobex.drasator.protocols.http.server.HTTPConnectionContext;
import com.selrobex.drasator.protocols.http.server.io.AbstractRequestBodyDecoder;
import com.selrobex.drasator.protocols.http.server.io.HttpStream;
import com.selrobex.drasator.protocols.http.server.io.HttpStreams;
import com.selrobex.drasator.protocols.http.server.route.HttpRoute;
import com.selrobex.drasator.protocols.http.server.route.RouteModule;
import com.selrobex.drasator.protocols.reasoning.ExplanationRequest;
import com.selrobex.drasator.protocols.reasoning.ProofPacketTypes;
import com.selrobex.drasator.protocols.reasoning.ReasoningPacketTypes;
import com.selrobex.drasator.reasoning.DrasatorExplainer;
import com.selrobex.drasator.reasoning.DrasatorExplainerOptions;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.net.MediaType;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.openrdf.model.IRI;
import org.openrdf.rio.RDFParseException;

public final class ReasoningHttpRoutes extends RouteModule implements HTTPProtocolConsts {
	@Override
	protected Iterable<HttpRoute> routes() {
		// None of these decoders has state that changes per request, so one instance of each is
		// shared by every route that uses it.
		GraphURIDecoder aGraphURIDecoder = new GraphURIDecoder();
		// The true decoder ignores the body and always explains inconsistency, while the false one
		// parses the body as the inference to explain.
		ExplanationRequestDecoder aExplanationInconsistencyDecoder = new ExplanationRequestDecoder(true);
		ExplanationRequestDecoder aExplanationInferenceDecoder = new ExplanationRequestDecoder(false);
		return ImmutableList.<HttpRoute>builder()

		                    // Inference Explanation Endpoint
		                    .add(HttpRoute.post("/{db}/reasoning/explain")
		                                  .message(ReasoningPacketTypes.ExplainInference)
		                                  .type(ProofPacketTypes.ExplanationRequest)
		                                  .decoder(aExplanationInferenceDecoder)
		                                  .consumesRDF()
		                                  .producesJSON()
		                                  .build())
		                    // Inference Explanation Endpoint (with tx id)
		                    .add(HttpRoute.post(String.format("/{%s}/reasoning/{%s}/explain", "db", "tid"))
		                                  .message(ReasoningPacketTypes.ExplainInference)
		                                  .type(ProofPacketTypes.ExplanationRequest)
		                                  .decoder(aExplanationInferenceDecoder)
		                                  .consumesRDF()
		                                  .producesJSON()
		                                  .build())
		                            // Consistency Endpoint
		                    .add(HttpRoute.route("/{db}/reasoning/consistency")
		                                  .get()
		                                  .message(ReasoningPacketTypes.IsConsistent)
		                                  .type(PrimitiveTypes.None)
		                                  .decoder(aGraphURIDecoder)
		                                  .producesBoolean()
		                                  .build())
		                    // Inference Schema
		                    .add(HttpRoute.route("/{db}/reasoning/schema")
		                                  .get()
		                                  .message(ReasoningPacketTypes.ExportSchema)
		                                  .type(PrimitiveTypes.None)
		                                  .producesRDF()
		                                  .build())
		                    // Inconsistency Explanation Endpoint
		                    .add(HttpRoute.route("/{db}/reasoning/explain/inconsistency")
		                                  .get()
		                                  .post()
		                                  .decoder(aGraphURIDecoder)
		                                  .message(ReasoningPacketTypes.ExplainInconsistency)
		                                  .type(ProofPacketTypes.ExplanationRequest)
		                                  .decoder(aExplanationInconsistencyDecoder)
		                                  .producesJSON()
		                                  .build())
		                        // Inconsistency Explanation Endpoint (with tx id)
		                    .add(HttpRoute.route(String.format("/{%s}/reasoning/{%s}/explain/inconsistency", "db", "tid"))
		                                  .get()
		                                  .post()
		                                  .message(ReasoningPacketTypes.ExplainInconsistency)
		                                  .type(ProofPacketTypes.ExplanationRequest)
		                                  .decoder(aExplanationInconsistencyDecoder)
		                                  .producesJSON()
		                                  .build())
		                          // End routes
		                    .build();
	}

	/**
	 * Decodes the graph selection from the graph-uri query parameter and never reads the body.
	 */
	private static final class GraphURIDecoder extends AbstractRequestBodyDecoder {

		private static final List<String> ALL_LIST = ImmutableList.of(Contexts.ALL.stringValue());

		/**
		 * Any reasoning packet type is accepted whatever the content type, since the body plays no
		 * part.
		 */
		public boolean canDecode(final Datatype theType, final MediaType theContentType) {
			return ReasoningPacketTypes.contains(theType);
		}

		@Override
		protected Object _decode(final SPECMessageContext theContext, final HttpStream theStream) throws DecodingException {
			List<String> aURIs = ((Map<String, List<String>>) theContext.get(HTTPConnectionContext.PARAMETERS)).get("graph-uri");

			// For example, graph-uri=urn:a&graph-uri=urn:b yields the strings [urn:a, urn:b],
			// while a missing or empty graph-uri yields the single Contexts.ALL value.
			return aURIs != null && !aURIs.isEmpty() ? aURIs : ALL_LIST;
		}
	}

	private static final class ExplanationRequestDecoder extends AbstractRequestBodyDecoder {
		private final boolean mInconsistency;
		/**
		 * Integer.valueOf and Long.valueOf throw NumberFormatException on non-numeric text.
		 * _decode catches these along with IO and RDF parse errors. Boolean.valueOf gives false for anything
		 * but "true", in any case.
		 */
		private static final Function<String, Integer> MAP_INT = theValue -> Integer.valueOf(theValue);
		private static final Function<String, Long> MAP_LONG = theValue -> Long.valueOf(theValue);
		private static final Function<String, Boolean> MAP_BOOL = theValue -> Boolean.valueOf(theValue);
		private static final Function<String, IRI> MAP_URI = theValue -> Values.iri(theValue);

		/**
		 * Binds one explainer option to the query parameter names that can set it and the function
		 * that parses each text value. V is the option's value type: T for single values,
		 * Collection<T> for collections.
		 */
		private static class OptionMapping<T, V> {
			private final String[] mNames;
			private final Option<V> mOption;
			private final Function<String, T> mFunc;
			private final boolean mCollection;

			public OptionMapping(final Option<V> theOption, final Function<String, T> theFunc, final boolean theCollection, final String[] theExtraNames) {
				mOption = theOption;
				mFunc = theFunc;
				mCollection = theCollection;

				// The option's own string form is appended after the extra names. For example,
				// extras {"graph-uri"} give {"graph-uri", option name}, so either parameter sets
				// the option.
				mNames = Arrays.copyOf(theExtraNames, theExtraNames.length+1);
				mNames[theExtraNames.length] = theOption.toString();
			}

			void map(final Map<String, List<String>> theParams, final Options theOptions) {
				// Names are visited in array order, and each one present calls set again, so when
				// several are given the option's own name, placed last, is applied last.
				for (String aName : mNames) {
					List<String> theValues = theParams.get(aName);
					if (theValues != null && !theValues.isEmpty()) {

						if (mCollection) {
							// Every value is parsed, so graph-uri=urn:a and graph-uri=urn:b become
							// a list of two IRIs.
							Collection<T> aResult = Lists.newArrayList();
							for (String aGraph : theValues) {
								aResult.add(mFunc.apply(aGraph));
							}
							// The unchecked casts rely on the factory methods below pairing V with
							// Collection<T> for collection mappings and with T for single ones.
							theOptions.set(mOption, (V) aResult);
						} else {
							// A single-valued option uses only the first value given, and any
							// repeats are ignored.
							theOptions.set(mOption, (V) mFunc.apply(theValues.get(0)));
						}
					}
				}
			}

			private static <T> OptionMapping<T, T> singleton(Option<T> theOption, Function<String, T> theFunc, String... theExtraNames) {
				return new OptionMapping<>(theOption, theFunc, false, theExtraNames);
			}

			private static <T> OptionMapping<T, Collection<T>> collection(Option<Collection<T>> theOption, Function<String, T> theFunc, String... theExtraNames) {
				return new OptionMapping<>(theOption, theFunc, true, theExtraNames);
			}
		}

		/**
		 * Lists the query parameters that may set explainer options. Only ACTIVE_GRAPHS has an
		 * extra name, so a graph-uri parameter fills the active graphs here just as it selects
		 * graphs in GraphURIDecoder.
		 */
		private final static OptionMapping[] OPTIONS = {
			OptionMapping.collection(DrasatorExplainerOptions.ACTIVE_GRAPHS, MAP_URI, "graph-uri"),
			OptionMapping.singleton(DrasatorExplainerOptions.COMPUTE_NAMED_GRAPHS, MAP_BOOL),
			OptionMapping.singleton(DrasatorExplainerOptions.COUNT_LIMIT, MAP_INT),
			OptionMapping.singleton(DrasatorExplainerOptions.TIME_LIMIT_MS, MAP_LONG),
			OptionMapping.singleton(DrasatorExplainerOptions.MERGE_EXPLANATIONS, MAP_BOOL)
		};


		/**
		 * When true, the expression is always DrasatorExplainer.INCONSISTENCY and the request body
		 * is ignored.
		 */
		ExplanationRequestDecoder(final boolean theInconsistency) {
			mInconsistency = theInconsistency;
		}

		@Override
		public boolean canDecode(Datatype theType, MediaType theContentType) {
			return ReasoningPacketTypes.contains(theType);
		}

		@Override
		protected Object _decode(SPECMessageContext theContext, HttpStream theStream) throws DecodingException {
			final Map<String, List<String>> aParams = (Map<String, List<String>>) theContext.get(HTTPConnectionContext.PARAMETERS);
			try {
				// For inconsistency requests the body is never read. Otherwise the whole body is
				// parsed as an RDF graph, and its statements become the expression to explain.
				Expression aExpr = mInconsistency
				                       ? DrasatorExplainer.INCONSISTENCY
				                       : ExpressionFactory.fromStatements(HttpStreams.readGraph(theStream));

				Options aOptions = Options.create();
				// OPTIONS holds raw OptionMapping elements, so the loop variable's type arguments
				// go unchecked. Each mapping sets its option only when one of its names appears in
				// the parameters, and options with no matching parameter stay unset in the fresh
				// Options.
				for (OptionMapping<Object, Object> aMapping : OPTIONS) {
					aMapping.map(aParams, aOptions);
				}

				return new ExplanationRequest(aExpr, aOptions);
			}
			catch (IOException | RDFParseException | IllegalArgumentException e) {
				throw new DecodingException(e);
			}
		}
	}
}
