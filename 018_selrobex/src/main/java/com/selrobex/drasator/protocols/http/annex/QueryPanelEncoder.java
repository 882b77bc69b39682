/*
 * Writes the result of a query panel message to the HTTP response. The media type comes from the
 * "format" parameter when it names a known key, and otherwise from the connection's return type.
 * With an "attachment" parameter a known format is required, and a Content-Disposition header
 * names the download. Payloads that the query-results encoder accepts are written directly. A
 * graph result requested in a SPARQL results format is first wrapped, so its statements are
 * written as rows of s, p and o bindings.
 */
package com.selrobex.drasator.protocols.http.annex;

import com.selrobex.common.net.RDFMediaTypes;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.drasator.protocols.http.server.HTTPConnectionContext;
import com.selrobex.drasator.protocols.http.server.HttpOutputStream;
import com.selrobex.drasator.protocols.http.server.io.MessageResponseBodyEncoder;
import com.selrobex.drasator.protocols.http.server.io.ResponseBodyEncoders;
import com.google.common.collect.ImmutableMap;
import com.google.common.net.MediaType;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.openrdf.model.Statement;
import org.openrdf.model.Value;
import org.openrdf.query.BindingSet;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.impl.ListBindingSet;

/**
 * <p> The message encoder for responses from the query endpoint.</p>
 */
public final class QueryPanelEncoder implements MessageResponseBodyEncoder {

	/**
	 * Maps the short names accepted in the "format" request parameter to media types; for example,
	 * format=ttl selects Turtle.
	 */
	private static final Map<String, MediaType> MEDIA_TYPES = ImmutableMap.<String, MediaType>builder()
			.put("json-ld", RDFMediaTypes.JSONLD)
			.put("rdf-xml", RDFMediaTypes.RDFXML)
			.put("ttl", RDFMediaTypes.TURTLE)
			.put("nt", RDFMediaTypes.NTRIPLES)
			.put("trig", RDFMediaTypes.TRIG)
			.put("trix", RDFMediaTypes.TRIX)
			.put("nq", RDFMediaTypes.NQUADS)
			.put("sparql-tsv", RDFMediaTypes.TSV2)
			.put("sparql-csv", RDFMediaTypes.CSV)
			.put("sparql-json", RDFMediaTypes.SPARQL_JSON)
			.put("sparql-xml", RDFMediaTypes.SPARQL_XML)
			.build();

	/**
	 * File extension for each media type, used in the attachment name. It has a key for every
	 * value of MEDIA_TYPES, so the lookup in encode always finds one. Both JSON types map to
	 * "json".
	 */
	private static final Map<MediaType, String> FILE_EXT = ImmutableMap.<MediaType, String>builder()
			.put(RDFMediaTypes.JSONLD, "json")
			.put(RDFMediaTypes.RDFXML, "rdf")
			.put(RDFMediaTypes.TURTLE, "ttl")
			.put(RDFMediaTypes.NTRIPLES, "nt")
			.put(RDFMediaTypes.TRIG, "trig")
			.put(RDFMediaTypes.TRIX, "trix")
			.put(RDFMediaTypes.NQUADS, "nq")
			.put(RDFMediaTypes.SPARQL_JSON, "json")
			.put(RDFMediaTypes.SPARQL_XML, "xml")
			.put(RDFMediaTypes.CSV, "csv")
			.put(RDFMediaTypes.TSV2, "tsv")
			.build();

	@Override
	public boolean canEncode(final Message theObject) {
		final boolean isQueryPanelMessage = theObject.getMessageType() == QueryPanelEndpoint.Type.QueryPanel;
		if (isQueryPanelMessage) {
			return true;
		}
		return false;
	}

	@Override
	public void encode(final Message theObj, final HttpOutputStream theOutput) throws EncodingException,
			IOException {

		// Any non-null result for the attachment parameter counts, whatever its value.
		final boolean isAttachment = AnnexUtils.grabParamIfExists("attachment", HTTPConnectionContext
				.parameters(theObj.getContext())) != null;

		List<String> aFormatList = AnnexUtils.grabParamIfExists("format",
		                                                        HTTPConnectionContext.parameters(theObj.getContext()));
		final String aFormat = AnnexUtils.getFirstOrNull(aFormatList);

		final MediaType aType;
		// With an unknown or absent format, an attachment request fails because no file extension
		// can be chosen. Without an attachment, the negotiated return type is used instead.
		if (aFormat != null && MEDIA_TYPES.containsKey(aFormat)) {
			aType = MEDIA_TYPES.get(aFormat);
		}
		else if (isAttachment) {
			throw new EncodingException("No compatible format was specified!");
		}
		else {
			aType = HTTPConnectionContext.returnType(theObj.getContext());
		}

		if (isAttachment) {
			// Reached only with a format from MEDIA_TYPES; for example, format=json-ld gives the
			// filename export.json.
			theOutput.getHeaders().set("Content-Disposition", String.format("attachment; filename=\"export.%s\"", FILE_EXT.get(aType)));
		}

		final Object aPayload = theObj.getObject();
		if (ResponseBodyEncoders.QUERY_RESULTS.canEncode(aPayload, aType)) {
			ResponseBodyEncoders.QUERY_RESULTS.encode(aPayload, aType, theOutput);
		}
		else if (isQueryResult(aPayload, aType)) {
			ResponseBodyEncoders.TQR.encode(new GraphQueryResultAsTupleQueryResult((GraphQueryResult) aPayload), aType,
			                                theOutput);
		}
	}

	private boolean isQueryResult(Object thePayload, MediaType theMediaType) {
		return thePayload instanceof GraphQueryResult && RDFMediaTypes.SPARQL_TYPES.contains(theMediaType);
	}

	/**
	 * Presents a graph result as a tuple result with the fixed binding names s, p and o.
	 * Iteration, close and remove are passed straight to the wrapped result.
	 */
	private static final class GraphQueryResultAsTupleQueryResult implements TupleQueryResult {
		private final GraphQueryResult mGraphQueryResult;
		private static final String S = "s";
		private static final String P = "p";
		private static final String O = "o";
		private static final List<String> BINDING_NAMES = Arrays.asList(S, P, O);

		public GraphQueryResultAsTupleQueryResult(GraphQueryResult theGraphResult) {
			mGraphQueryResult = theGraphResult;
		}

		@Override
		public List<String> getBindingNames() throws QueryEvaluationException {
			return BINDING_NAMES;
		}

		@Override
		public void close() throws QueryEvaluationException {
			mGraphQueryResult.close();
		}

		@Override
		public boolean hasNext() throws QueryEvaluationException {
			return mGraphQueryResult.hasNext();
		}

		@Override
		public BindingSet next() throws QueryEvaluationException {
			// Each statement becomes one row. For example, subject A, predicate B and object C
			// give s=A, p=B and o=C; the statement's context is not included.
			Statement aStmt = mGraphQueryResult.next();
			return new ListBindingSet(BINDING_NAMES, new Value[] { aStmt.getSubject(), aStmt.getPredicate(), aStmt.getObject() });
		}

		@Override
		public void remove() throws QueryEvaluationException {
			mGraphQueryResult.remove();
		}
	}
}
