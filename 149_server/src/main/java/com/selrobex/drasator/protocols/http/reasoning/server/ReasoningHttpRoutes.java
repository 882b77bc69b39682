/*
 * Declares the reasoning HTTP routes and the decoders that turn their requests into messages.
 * Explanation routes, with or without a {tid} path segment, use an explanation request decoder.
 * For inferences it reads an RDF graph from the body as the expression to explain; for
 * inconsistency it uses a fixed inconsistency expression. Both kinds read request parameters into
 * explainer options through a table of option mappings. The consistency route uses a decoder that
 * returns the requested graph URIs, defaulting to all graphs.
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
 * <p>Defines routes for the HTTP protocol for various reasoning procedures</p>
 *
 */
public final class ReasoningHttpRoutes extends RouteModule implements HTTPProtocolConsts {

	@Override
	protected Iterable<HttpRoute> routes() {
		// Each decoder holds at most a final flag, so one instance of each kind serves every route
		// that uses it.
		GraphURIDecoder aGraphURIDecoder = new GraphURIDecoder();

		// true selects the inconsistency expression and leaves the body unread, while false parses
		// the body as RDF.
		ExplanationRequestDecoder aExplanationInconsistencyDecoder = new ExplanationRequestDecoder(true);
		ExplanationRequestDecoder aExplanationInferenceDecoder = new ExplanationRequestDecoder(false);

		// The tid routes build their path with String.format, giving for example
		// "/{db}/reasoning/{tid}/explain". The consistency route answers a GET with a boolean, and
		// the graph URI decoder supplies its request value.
		return ImmutableList.<HttpRoute>builder()
		                    .add(
		                            HttpRoute.post("/{db}/reasoning/explain")
		                                     .message(ReasoningPacketTypes.ExplainInference)
		                                     .type(ProofPacketTypes.ExplanationRequest)
		                                     .decoder(aExplanationInferenceDecoder)
		                                     .consumesRDF()
		                                     .producesJSON()
		                                     .build())
		                    .add(
		                            HttpRoute.post(String.format("/{%s}/reasoning/{%s}/explain", "db", "tid"))
		                                     .message(ReasoningPacketTypes.ExplainInference)
		                                     .type(ProofPacketTypes.ExplanationRequest)
					                         .decoder(aExplanationInferenceDecoder)
		                                     .consumesRDF()
		                                     .producesJSON()
		                                     .build())
		                    .add(
		                            HttpRoute.route("/{db}/reasoning/consistency")
		                                     .get()
		                                     .message(ReasoningPacketTypes.IsConsistent)
		                                     .type(PrimitiveTypes.None)
		                                     .decoder(aGraphURIDecoder)
		                                     .producesBoolean()
		                                     .build())
		                    .add(
		                            HttpRoute.route("/{db}/reasoning/explain/inconsistency")
		                                     .get().post()
					                         .decoder(aGraphURIDecoder)
		                                     .message(ReasoningPacketTypes.ExplainInconsistency)
		                                     .type(ProofPacketTypes.ExplanationRequest)
		                                     .decoder(aExplanationInconsistencyDecoder)
		                                     .producesJSON()
		                                     .build())
		                    .add(
		                            HttpRoute.route(String.format("/{%s}/reasoning/{%s}/explain/inconsistency", "db", "tid"))
		                                     .get().post()
		                                     .message(ReasoningPacketTypes.ExplainInconsistency)
		                                     .type(ProofPacketTypes.ExplanationRequest)
		                                     .decoder(aExplanationInconsistencyDecoder)
		                                     .producesJSON()
		                                     .build())
		                    .build();
	}

	/**
	 * <p>Decodes Graph URI parameter requests</p>
	 *
	 */
	private static final class GraphURIDecoder extends AbstractRequestBodyDecoder {

		/**
		 * A one-element list holding the string form of Contexts.ALL, returned when no graph-uri
		 * values are given.
		 */
		private static final List<String> ALL_LIST = ImmutableList.of(Contexts.ALL.stringValue());

		@Override
		public boolean canDecode(Datatype theType, MediaType theContentType) {
			// The content type is not checked here; only the datatype must be a reasoning packet
			// type.
			return ReasoningPacketTypes.contains(theType);
		}

		@Override
		@SuppressWarnings("unchecked")
		protected Object _decode(SPECMessageContext theContext, HttpStream theStream) throws DecodingException {
			// Request parameters arrive as a map from name to every value given, so repeated
			// graph-uri parameters all land in this list.
			List<String> aURIs = ((Map<String, List<String>>) theContext.get(HTTPConnectionContext.PARAMETERS)).get("graph-uri");

			// A present but empty list is treated like a missing one, so the caller always gets at
			// least one graph URI.
			return aURIs != null && !aURIs.isEmpty() ? aURIs : ALL_LIST;
		}
	}

	/**
	 * <p>Decodes an explanation request from the request parameters and, for inferences, the RDF body</p>
	 *
	 */
	private static final class ExplanationRequestDecoder extends AbstractRequestBodyDecoder {

		/**
		 * Parsers from a raw parameter string to each option's value type. Each entry in OPTIONS
		 * picks the one that matches its option.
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
				return Long.valueOf(theStr);
			}
		};

		private static final Function<String, Boolean> MAP_BOOL = new Function<String, Boolean>() {

			@Override
			public Boolean apply(String theStr) {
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
		 * Binds one explainer option to the parameter names that can set it and to the parser for
		 * its values. T is the parsed element type and V the option's value type: V equals T for
		 * single values and is a collection of T otherwise.
		 */
		private static class OptionMapping<T, V> {

			private final String[] mNames;

			private final Option<V> mOption;

			private final Function<String, T> mFunc;

			/**
			 * true makes map parse every value of a parameter into a list; false parses only the
			 * first.
			 */
			private final boolean mCollection;

			public OptionMapping(Option<V> theOption, Function<String, T> theFunc, boolean theCollection, String[] theExtraNames) {
				mOption = theOption;
				mFunc = theFunc;
				mCollection = theCollection;
				// the option's own name is accepted as a parameter name as well
				mNames = Arrays.copyOf(theExtraNames, theExtraNames.length + 1);
				mNames[theExtraNames.length] = theOption.toString();
			}

			@SuppressWarnings("unchecked")
			void map(Map<String, List<String>> theParams, Options theOptions) {
				// Names are tried in order, extra names first and the option's own name last, so
				// when both appear the own name's value is set after the other's.
				for (String aName : mNames){
					List<String> theValues = theParams.get(aName);
					if (theValues != null && !theValues.isEmpty()) {
						if (mCollection){
							Collection<T> aResult = Lists.newArrayList();
							for (String aGraph : theValues){
								// A value that does not parse, such as a non-numeric limit, makes
								// Integer.valueOf or Long.valueOf throw NumberFormatException.
								// _decode turns that into a DecodingException. Boolean.valueOf never throws:
								// anything but "true", ignoring case, gives false.
								aResult.add(mFunc.apply(aGraph));
							}
							theOptions.set(mOption, (V)aResult);
						}
						else {
							// Only the first value counts: a parameter given twice, as ?n=5&n=7,
							// yields 5.
							theOptions.set(mOption, (V)mFunc.apply(theValues.get(0)));
						}

					}
				}
			}




			/**
			 * These factories fix the collection flag and tie V to T or to Collection<T>, so the
			 * unchecked casts in map match the option's declared type.
			 */
			private static <T> OptionMapping<T, T> singleton(Option<T> theOption, Function<String, T> theFunc, String... theExtraNames){
				return new OptionMapping<T, T>(theOption, theFunc, false, theExtraNames);
			}

			private static <T> OptionMapping<T, Collection<T>> collection(Option<Collection<T>> theOption, Function<String, T> theFunc, String... theExtraNames){
				return new OptionMapping<T, Collection<T>>(theOption, theFunc, true, theExtraNames);
			}

		}

		/**
		 * A raw array, because generic arrays cannot be created; _decode reads each entry as
		 * OptionMapping<Object, Object>. Active graphs also accept "graph-uri", the same parameter
		 * the graph URI decoder reads.
		 */
		private static final OptionMapping[] OPTIONS = {
				OptionMapping.collection(DrasatorExplainerOptions.ACTIVE_GRAPHS, MAP_URI, "graph-uri"),
				OptionMapping.singleton(DrasatorExplainerOptions.COMPUTE_NAMED_GRAPHS, MAP_BOOL),
				OptionMapping.singleton(DrasatorExplainerOptions.COUNT_LIMIT, MAP_INT),
				OptionMapping.singleton(DrasatorExplainerOptions.TIME_LIMIT_MS, MAP_LONG),
				OptionMapping.singleton(DrasatorExplainerOptions.MERGE_EXPLANATIONS, MAP_BOOL)

		};

		private final boolean mInconsistency;

		ExplanationRequestDecoder(boolean theInconsistency){
			mInconsistency = theInconsistency;
		}

		@Override
		public boolean canDecode(Datatype theType, MediaType theContentType) {
			return ReasoningPacketTypes.contains(theType);
		}

		@Override
		@SuppressWarnings("unchecked")
		protected Object _decode(SPECMessageContext theContext, HttpStream theStream) throws DecodingException {

			Map<String, List<String>> aParams = (Map<String, List<String>>) theContext.get(HTTPConnectionContext.PARAMETERS);
			// Body read failures, RDF parse errors and unparsable numeric parameters all leave as
			// a DecodingException that wraps the cause.
			try {
				// For an inconsistency the body is never read. For an inference the body must hold
				// an RDF graph, which becomes the expression to explain.
				Expression aExpr = mInconsistency ? DrasatorExplainer.INCONSISTENCY : ExpressionFactory.fromGraph(HttpStreams.readGraph(theStream));
				Options aOptions = Options.create();

				// Each mapping sets its option only when one of its names has a non-empty value,
				// so options the request does not mention are never set here.
				for (OptionMapping<Object, Object> aMapping : OPTIONS){
					aMapping.map(aParams, aOptions);
				}

				return new ExplanationRequest(aExpr, aOptions);
			}
			catch (IOException e) {
				throw new DecodingException(e);
			}
			catch (RDFParseException e) {
				throw new DecodingException(e);
			}
			catch (NumberFormatException e) {
				throw new DecodingException(e);
			}
		}
	}
}
