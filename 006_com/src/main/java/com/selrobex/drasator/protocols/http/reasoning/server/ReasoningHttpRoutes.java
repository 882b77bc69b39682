/*
 * Declares the HTTP endpoints of the reasoning API and the decoders that turn their requests into
 * reasoning messages. The explain routes, with or without a transaction id path segment, read an
 * RDF graph from the body and produce JSON. The inconsistency routes accept GET or POST and use a
 * fixed inconsistency expression. The consistency route answers GET with a boolean. Query
 * parameters are mapped onto explainer options through a static table of option mappings, and
 * failures while reading the body or parsing numbers surface as DecodingException.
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

import org.openrdf.model.URI;
import org.openrdf.rio.RDFParseException;

/**
 * <p>Handle routing for the reasoning API</p>
 *
 */
public final class ReasoningHttpRoutes extends RouteModule implements HTTPProtocolConsts {

	@Override
	protected Iterable<HttpRoute> routes() {
		// Decoders are created once per routes() call and shared by the routes that use them; none
		// keeps per-request state, only a final mode flag.
		GraphURIDecoder aGraphURIDecoder = new GraphURIDecoder();

		// The flag selects the expression source: true uses the fixed inconsistency expression and
		// never reads the body, false parses the body as a graph.
		ExplanationRequestDecoder aExplanationInconsistencyDecoder = new ExplanationRequestDecoder(true);
		ExplanationRequestDecoder aExplanationInferenceDecoder = new ExplanationRequestDecoder(false);
		// Each explain variant is declared twice, once without and once with the {tid} path
		// segment, using the same message type and decoder.
		return ImmutableList.<HttpRoute>builder()
				.add(HttpRoute.post("/{db}/reasoning/explain")
						.message(ReasoningPacketTypes.ExplainInference)
						.type(ProofPacketTypes.ExplanationRequest)
						.decoder(aExplanationInferenceDecoder)
						.consumesRDF()
						.producesJSON()
						.build())
				.add(HttpRoute.post(String.format("/{%s}/reasoning/{%s}/explain", "db", "tid"))
						.message(ReasoningPacketTypes.ExplainInference)
						.type(ProofPacketTypes.ExplanationRequest)
						.decoder(aExplanationInferenceDecoder)
						.consumesRDF()
						.producesJSON()
						.build())
				.add(HttpRoute.route("/{db}/reasoning/consistency")
						.get()
						.message(ReasoningPacketTypes.IsConsistent)
						.type(PrimitiveTypes.None)
						.decoder(aGraphURIDecoder)
						.producesBoolean()
						.build())
				.add(HttpRoute.route("/{db}/reasoning/explain/inconsistency")
						.get()
						.post()
						.decoder(aGraphURIDecoder)
						.message(ReasoningPacketTypes.ExplainInconsistency)
						.type(ProofPacketTypes.ExplanationRequest)
						.decoder(aExplanationInconsistencyDecoder)
						.producesJSON()
						.build())
				.add(HttpRoute.route(String.format("/{%s}/reasoning/{%s}/explain/inconsistency", "db", "tid"))
						.get()
						.post()
						.message(ReasoningPacketTypes.ExplainInconsistency)
						.type(ProofPacketTypes.ExplanationRequest)
						.decoder(aExplanationInconsistencyDecoder)
						.producesJSON()
						.build())
				.build();
	}

	/**
	 * Builds the list of graph URIs for the consistency check from the graph-uri query parameter;
	 * it never reads the request body.
	 */
	private static final class GraphURIDecoder extends AbstractRequestBodyDecoder {

		/**
		 * Fallback when no graph-uri values are given: a single entry naming all contexts.
		 */
		private static final List<String> ALL_LIST = ImmutableList.of(Contexts.ALL.stringValue());

		@Override
		public boolean canDecode(Datatype theType, MediaType theContentType) {
			// Accepts any reasoning packet type and does not look at the content type.
			return ReasoningPacketTypes.contains(theType);
		}

		@Override
		protected Object _decode(SPECMessageContext theContext, HttpStream theStream) throws DecodingException {
			// Values are returned as raw strings, not parsed as URIs; e.g. graph-uri=a&graph-uri=b
			// yields [a, b].
			List<String> aURIs = theContext.get(HTTPConnectionContext.PARAMETERS).get("graph-uri");

			// An empty value list is treated the same as a missing parameter, so both yield
			// ALL_LIST.
			return aURIs != null && !aURIs.isEmpty()
				?
				aURIs
				:
				ALL_LIST;
		}
	}

	/**
	 * Builds an ExplanationRequest from an expression plus explainer options read from the query
	 * parameters.
	 */
	private static final class ExplanationRequestDecoder extends AbstractRequestBodyDecoder {

		/**
		 * Integer.valueOf throws NumberFormatException for non-numeric text such as "10s". It is
		 * not caught here; _decode reports it as a decoding error.
		 */
		private static final Function<String, Integer> MAP_INT = new Function<String, Integer>() {
			@Override
			public Integer apply(String theStr) {
				return Integer.valueOf(theStr);
			}
		};
		private static final Function<String, Long> MAP_LONG = new Function<String, Long>() {
			@Override
			public Long apply(String theStr) {
				// Long.valueOf likewise throws NumberFormatException on non-numeric text, and
				// _decode converts it.
				return Long.valueOf(theStr);
			}
		};
		private static final Function<String, Boolean> MAP_BOOL = new Function<String, Boolean>() {
			@Override
			public Boolean apply(String theStr) {
				// Boolean.valueOf never throws: only a case-insensitive "true" gives true, so e.g.
				// "yes" or "1" becomes false.
				return Boolean.valueOf(theStr);
			}
		};
		private static final Function<String, URI> MAP_URI = new Function<String, URI>() {
			@Override
			public URI apply(String theStr) {
				return Values.uri(theStr);
			}
		};

		/**
		 * Binds one explainer option to the parameter names it may be read from and a parser for
		 * their values; T is the parsed element type and V the option's value type, either T
		 * itself or a collection of T.
		 */
		private static class OptionMapping<T, V> {
			private final String[] mNames;
			private final Option<V> mOption;
			private final Function<String, T> mFunc;
			private final boolean mCollection;

			public OptionMapping(Option<V> theOption, Function<String, T> theFunc, boolean theCollection, String[] theExtraNames) {
				this.mOption = theOption;
				this.mFunc = theFunc;
				this.mCollection = theCollection;

				// The option's own name goes in the last slot after the extra names, so it is read
				// last; e.g. ACTIVE_GRAPHS is checked under graph-uri and then under its own name.
				mNames = Arrays.copyOf(theExtraNames, theExtraNames.length + 1);
				mNames[theExtraNames.length] = theOption.toString();
			}

			/**
			 * Every name is tried in order, and each one with values overwrites the option, so the
			 * last name present wins.
			 */
			void map(Map<String, List<String>> theParams, Options theOptions) {
				for (String aName : mNames) {
					List<String> theValues = theParams.get(aName);
					if (theValues != null && !theValues.isEmpty()) {
						if (mCollection) {
							// Collection mode parses each value into a fresh list, which replaces
							// any list set by an earlier name rather than merging with it.
							Collection<T> aResult = Lists.newArrayList();
							for (String aGraph : theValues) {
								aResult.add(mFunc.apply(aGraph));
							}
							theOptions.set(mOption, aResult);
						} else {
							// Only the first value is used; e.g. values 5 and 9 for the same name
							// set the option to 5.
							theOptions.set(mOption, mFunc.apply(theValues.get(0)));
						}
					}
				}
			}

			private static <T> OptionMapping<T, T> singleton(Option<T> option, Function<String, T> theFunc, String... theExtraNames) {
				return new OptionMapping<T, T>(option, theFunc, false, theExtraNames);
			}
			private static <T> OptionMapping<T, Collection<T>> collection(Option<Collection<T>> option, Function<String, T> theFunc, String... theExtraNames) {
				return new OptionMapping<T, Collection<T>>(option, theFunc, true, theExtraNames);
			}
		}

		/**
		 * Mappings applied to every explanation request, in this order; only ACTIVE_GRAPHS has an
		 * extra parameter name, graph-uri.
		 */
		@SuppressWarnings("unchecked")
		private static final OptionMapping[] OPTIONS = {
			OptionMapping.collection(DrasatorExplainerOptions.ACTIVE_GRAPHS, MAP_URI, "graph-uri"),
			OptionMapping.singleton(DrasatorExplainerOptions.COMPUTE_NAMED_GRAPHS, MAP_BOOL),
			OptionMapping.singleton(DrasatorExplainerOptions.COUNT_LIMIT, MAP_INT),
			OptionMapping.singleton(DrasatorExplainerOptions.TIME_LIMIT_MS, MAP_LONG),
			OptionMapping.singleton(DrasatorExplainerOptions.MERGE_EXPLANATIONS, MAP_BOOL),
		};

		private final boolean mInconsistency;

		ExplanationRequestDecoder(boolean theInconsistency) {
			mInconsistency = theInconsistency;
		}

		@Override
		public boolean canDecode(Datatype theType, MediaType theContentType) {
			// Accepts any reasoning packet type; the content type is not checked here.
			return ReasoningPacketTypes.contains(theType);
		}

		@Override
		protected Object _decode(SPECMessageContext theContext, HttpStream theStream) throws DecodingException {
			Map<String, List<String>> aParams = theContext.get(HTTPConnectionContext.PARAMETERS);

			try {
				// The expression is built before any option is parsed, so for explain requests a
				// malformed body is reported before a bad option value.
				Expression aExpr = mInconsistency
					? DrasatorExplainer.INCONSISTENCY
					: ExpressionFactory.fromGraph(HttpStreams.readGraph(theStream));

				// Each request gets its own Options; the static mapping table holds no per-request
				// state.
				Options aOptions = Options.create();


				for (OptionMapping<Object, Object> aMapping : OPTIONS) {
					aMapping.map(aParams, aOptions);

				}

				return new ExplanationRequest(aExpr, aOptions);
			} catch (IOException e) {
				throw new DecodingException(e);
			} catch (RDFParseException e) {
				throw new DecodingException(e);
			} catch (NumberFormatException e) {
				throw new DecodingException(e);
			}
		}
	}
}
