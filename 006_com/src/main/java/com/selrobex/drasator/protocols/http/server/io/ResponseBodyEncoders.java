/*
 * Turns a handler's result object into an HTTP response body through a set of stateless
 * ResponseBodyEncoder singletons. Each encoder pairs canEncode, which tests the object's runtime
 * class and usually the requested media type, with encode, which sets headers on the
 * HttpOutputStream and then writes the body. QUERY_RESULTS hands work to TQR, GQR or BQR by the
 * object's class, and the RDF encoders turn the media type into an RDFFormat through getRDFFormat.
 * In each encoder the headers are set before any body byte is written.
 */
package com.selrobex.drasator.protocols.http.server.io;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.net.MediaTypes;
import com.selrobex.common.net.RDFMediaTypes;
import com.selrobex.common.openrdf.model.ModelIO;
import com.selrobex.common.openrdf.query.BooleanQueryResult;
import com.selrobex.common.openrdf.util.AdunaIterations;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.drasator.protocols.http.admin.JsonOptionsObject;
import com.selrobex.drasator.protocols.http.server.FileServerHandler;
import com.selrobex.drasator.protocols.http.server.HttpOutputStream;
import com.selrobex.drasator.protocols.http.server.api.SetGraphStoreResult;
import com.google.common.base.Charsets;
import com.google.common.base.Functions;
import com.google.common.base.Throwables;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closer;
import com.google.common.net.HttpHeaders;
import com.google.common.net.MediaType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.openrdf.model.Model;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryResultHandlerException;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.TupleQueryResultHandlerException;
import org.openrdf.query.resultio.BooleanQueryResultFormat;
import org.openrdf.query.resultio.QueryResultIO;
import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.UnsupportedQueryResultFormatException;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.Rio;

/**
 * Holds only static encoder instances and the two getRDFFormat lookups, so encoders are picked by
 * reference, e.g. ResponseBodyEncoders.JSON.
 */
public final class ResponseBodyEncoders {

	/**
	 * Throwing AssertionError stops even a reflective call from creating an instance.
	 */
	private ResponseBodyEncoders() {
		throw new AssertionError();
	}

	/**
	 * Accepts every object and media type, including null, and writes nothing, so the response
	 * gets no body bytes and no headers from this encoder.
	 */
	public static final ResponseBodyEncoder EMPTY = new ResponseBodyEncoder() {
		@Override
		public boolean canEncode(Object theObject, MediaType theType) {
			return true;
		}

		@Override
		public void encode(Object theObj, MediaType theType, HttpOutputStream theOutput) throws EncodingException, IOException {

		}
	};

	/**
	 * Combines the three query-result encoders, so one registration covers tuple, graph and
	 * boolean results.
	 */
	public static final ResponseBodyEncoder QUERY_RESULTS = new ResponseBodyEncoder() {
		@Override
		public boolean canEncode(Object theObject, MediaType theType) {
			// The non-short-circuit | runs all three checks every time; the result is true when
			// any one of them accepts the pair.
			return TQR.canEncode(theObject, theType) | GQR.canEncode(theObject, theType) | BQR.canEncode(theObject, theType);
		}

		@Override
		public void encode(Object theObj, MediaType theType, HttpOutputStream theOutput) throws EncodingException, IOException {
			// Dispatch here looks only at the object's class, and the chosen encoder picks the
			// wire format from theType; a plain Boolean goes to BQR like a BooleanQueryResult.
			if (theObj instanceof TupleQueryResult) {
				TQR.encode(theObj, theType, theOutput);
			}
			else if (theObj instanceof GraphQueryResult) {
				GQR.encode(theObj, theType, theOutput);
			}
			else if (theObj instanceof BooleanQueryResult || theObj instanceof Boolean) {
				BQR.encode(theObj, theType, theOutput);
			}
			else {
				throw new EncodingException("Cannot encode, the data is not a query result object");
			}
		}
	};


	/**
	 * Accepts any File whatever media type was asked for, because the content type comes from the
	 * file itself.
	 */
	public static final ResponseBodyEncoder FILE = new ResponseBodyEncoder() {
		@Override
		public boolean canEncode(Object theObject, MediaType theType) {
			return theObject instanceof File;
		}

		@Override
		public void encode(Object theObj, MediaType theType, HttpOutputStream theOutput) throws EncodingException, IOException {
			if (! canEncode(theObj, theType)) {
				throw new EncodingException("Cannot encode value with the File encoder");
			}

			File aFile = (File) theObj;

			// The Content-Type is looked up for the file through FileServerHandler.FILE_TYPE_MAP,
			// so theType plays no part in it.
			theOutput.getHeaders().set(HttpHeaders.CONTENT_TYPE, ImmutableList.of(FileServerHandler.FILE_TYPE_MAP.getContentType(aFile)));
			// Content-Length is the file size in bytes when the headers are set, e.g. a 2048-byte
			// file gives "2048".
			theOutput.getHeaders().set(HttpHeaders.CONTENT_LENGTH, ImmutableList.of(String.valueOf(aFile.length())));
			// Closer closes its streams in reverse order of registration, so the file stream is
			// closed first and theOutput last; unlike the other encoders, this one closes the
			// response stream itself.
			Closer aCloser = Closer.create();

			FileInputStream aFileInputStream = new FileInputStream(aFile);
			aCloser.register(theOutput);
			aCloser.register(aFileInputStream);

			try {
				// ByteStreams.copy moves the file through a fixed buffer, so large files are never
				// held in memory whole.
				ByteStreams.copy(aFileInputStream, theOutput);
			}
			finally {
				// Runs even when the copy throws, so both the file handle and the response stream
				// are closed on failure as well.
				aCloser.close();
			}
		}
	};

	/**
	 * Only a JsonOptionsObject requested as JSON qualifies; the object produces its own JSON text
	 * through toJsonString.
	 */
	public static final ResponseBodyEncoder JSON_API = new ResponseBodyEncoder() {
		@Override
		public boolean canEncode(Object theObj, MediaType theType) {
			return theObj instanceof JsonOptionsObject && theType.is(MediaTypes.JSON);
		}

		@Override
		public void encode(Object theObj, MediaType theType, HttpOutputStream theOutput) throws EncodingException, IOException {
			if (! canEncode(theObj, theType)) {
				throw new EncodingException(String.format("Unsupported encoding, %s provided, but %s expected", theType, MediaTypes.JSON));
			}
			JsonOptionsObject aJSONObj = (JsonOptionsObject) theObj;

			// The text is encoded with the charset in the request's media type, or UTF-8 when it
			// names none, and Content-Length counts the encoded bytes rather than characters, e.g.
			// "é" gives 2 bytes in UTF-8.
			byte[] aResult = aJSONObj.toJsonString().getBytes(theType.charset().or(Charsets.UTF_8));
			theOutput.getHeaders().set(HttpHeaders.CONTENT_LENGTH, Collections.singletonList(String.valueOf(aResult.length)));
			// The Content-Type header carries MediaTypes.JSON as it stands, without the charset
			// used to encode the body.
			theOutput.getHeaders().set(HttpHeaders.CONTENT_TYPE, Collections.singletonList(MediaTypes.JSON));
			theOutput.write(aResult);
		}
	};

	/**
	 * Serializes any Gson JsonElement requested as JSON, with pretty printing.
	 */
	public static final ResponseBodyEncoder JSON = new ResponseBodyEncoder() {
		@Override
		public boolean canEncode(Object theObj, MediaType theType) {
			return theObj instanceof JsonElement && theType.is(MediaTypes.JSON);
		}

		@Override
		public void encode(Object theObj, MediaType theType, HttpOutputStream theOutput) throws EncodingException, IOException {
			if (! canEncode(theObj, theType)) {
				throw new EncodingException(String.format("Unsupported encoding, %s provided, but %s expected", theType, MediaTypes.JSON));
			}

			Gson aGson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

			JsonElement aJsonElement = (JsonElement) theObj;

			String aJSONStr = aGson.toJson(aJsonElement);

			byte[] aResult = aJSONStr.getBytes(theType.charset().or(Charsets.UTF_8));

			theOutput.getHeaders().set(HttpHeaders.CONTENT_LENGTH, Collections.singletonList(String.valueOf(aResult.length)));
			// Unlike JSON_API, the Content-Type here names the charset actually used for the
			// bytes, so clients can decode the body correctly.
			theOutput.getHeaders().set(HttpHeaders.CONTENT_TYPE, Collections.singletonList(MediaTypes.JSON.withCharset(theType.charset().or(Charsets.UTF_8))));
			theOutput.write(aResult);
		}
	};

	/**
	 * The set of object types that can be encoded in textual format
	 */
	private static final ImmutableSet<Class> TEXT_TYPES = ImmutableSet.<Class>builder()
	                                                                  .add(String.class)
	                                                                  .add(Integer.class)
	                                                                  .add(Long.class)
	                                                                  .add(Boolean.class)
	                                                                  .add(Float.class)
	                                                                  .add(Double.class)
	                                                                  .add(Short.class)
	                                                                  .add(UUID.class)
	                                                                  .build();

	/**
	 * Writes the toString form of simple values as plain text, e.g. Integer 42 becomes the 2-byte
	 * body "42" with Content-Length 2.
	 */
	public static final ResponseBodyEncoder TEXT = new ResponseBodyEncoder() {
		@Override
		public boolean canEncode(Object theObj, MediaType theType) {
			// contains(getClass()) needs an exact class match, so a BigDecimal or Character is
			// rejected; a null media type is accepted and treated as plain text.
			return theObj != null && TEXT_TYPES.contains(theObj.getClass()) && (theType == null || theType.is(MediaTypes.TEXT));
		}

		@Override
		public void encode(Object theObj, MediaType theType, HttpOutputStream theOutput) throws EncodingException, IOException {
			if (! canEncode(theObj, theType)) {
				throw new EncodingException(String.format("Unsupported encoding, %s provided, but %s expected", theType, "text/plain"));
			}

			// With a null media type the body is UTF-8; otherwise the requested charset is used,
			// falling back to UTF-8.
			byte[] aResult = theObj.toString().getBytes(theType == null ? Charsets.UTF_8 : theType.charset().or(Charsets.UTF_8));

			theOutput.getHeaders().set(HttpHeaders.CONTENT_LENGTH, Collections.singletonList(String.valueOf(aResult.length)));
			theOutput.getHeaders().set(HttpHeaders.CONTENT_TYPE, Collections.singletonList(MediaTypes.TEXT));
			theOutput.write(aResult);
		}
	};

	/**
	 * Sends a String that already holds HTML markup, unchanged, when HTML is requested.
	 */
	public static final ResponseBodyEncoder HTML = new ResponseBodyEncoder() {
		@Override
		public boolean canEncode(Object theObj, MediaType theType) {
			return theObj instanceof String && theType.is(MediaTypes.HTML);
		}

		@Override
		public void encode(Object theObj, MediaType theType, HttpOutputStream theOutput) throws EncodingException, IOException {
			if (! canEncode(theObj, theType)) {
				throw new EncodingException(String.format("Unsupported encoding, %s provided, but %s expected", theType, "text/html"));
			}

			byte[] aResult = theObj.toString().getBytes(theType == null ? Charsets.UTF_8 : theType.charset().or(Charsets.UTF_8));

			theOutput.getHeaders().set(HttpHeaders.CONTENT_LENGTH, Collections.singletonList(String.valueOf(aResult.length)));
			// Content-Type is MediaTypes.HTML with no charset parameter, whatever charset encoded
			// the bytes.
			theOutput.getHeaders().set(HttpHeaders.CONTENT_TYPE, Collections.singletonList(MediaTypes.HTML));
			theOutput.write(aResult);
		}
	};

	/**
	 * Reports the outcome of a graph-store set operation as plain text; the body is whatever
	 * SetGraphStoreResult.toString returns.
	 */
	public static final ResponseBodyEncoder GRAPH_STORE_SET = new ResponseBodyEncoder() {
		@Override
		public boolean canEncode(Object theObj, MediaType theType) {
			return theObj instanceof SetGraphStoreResult && theType.is(MediaTypes.TEXT);
		}

		@Override
		public void encode(Object theObj, MediaType theType, HttpOutputStream theOutput) throws EncodingException, IOException {
			if (! canEncode(theObj, theType)) {
				throw new EncodingException(String.format("Unsupported encoding, %s provided, but %s expected", theType, "text/plain"));
			}

			byte[] aResult = theObj.toString().getBytes(theType == null ? Charsets.UTF_8 : theType.charset().or(Charsets.UTF_8));

			theOutput.getHeaders().set(HttpHeaders.CONTENT_LENGTH, Collections.singletonList(String.valueOf(aResult.length)));
			theOutput.getHeaders().set(HttpHeaders.CONTENT_TYPE, Collections.singletonList(MediaTypes.TEXT));
			theOutput.write(aResult);
		}
	};

	/**
	 * Serializes a whole Model in the RDF syntax picked from the media type; no Content-Length is
	 * set, since the size is known only after writing.
	 */
	public static final ResponseBodyEncoder GRAPH = new ResponseBodyEncoder() {
		@Override
		public boolean canEncode(Object theObj, MediaType theType) {
			return theObj instanceof Model && theType != null && RDFMediaTypes.isRDF(theType);
		}

		@Override
		public void encode(Object theObj, MediaType theType, HttpOutputStream theOutput) throws EncodingException, IOException {
			if (! canEncode(theObj, theType)) {
				throw new EncodingException(String.format("Unsupported encoding, %s provided, but %s expected", theType, "RDF"));
			}

			RDFFormat aFormat = getRDFFormat(theType);

			// The header uses the chosen format's default MIME type rather than the requested
			// string, so a Turtle variant is answered with Turtle's standard type.
			theOutput.getHeaders().set(HttpHeaders.CONTENT_TYPE, Collections.singletonList(aFormat.getDefaultMIMEType()));

			// The writer always uses UTF-8, whatever charset the request named.
			OutputStreamWriter aWriter = new OutputStreamWriter(theOutput, Charsets.UTF_8);
			ModelIO.write((Model) theObj, aWriter, aFormat);

			// The writer must be flushed before theOutput, or characters still buffered in the
			// writer never reach the response. The writer encodes characters as UTF-8.
			aWriter.flush();

			// Flushing pushes the serialized bytes on to the response; the stream is left open for
			// the caller.
			theOutput.flush();
		}
	};

	/**
	 * Shared base for STMT_SOURCE and EXPORT, giving both the same acceptance rule: a
	 * StatementSource with a non-null RDF media type; subclasses supply only encode.
	 */
	abstract static class StatementSourceBodyEncoder implements ResponseBodyEncoder {

		@Override
		public boolean canEncode(Object theObj, MediaType theType) {
			return theObj instanceof StatementSource && theType != null && RDFMediaTypes.isRDF(theType);
		}

	}

	/**
	 * Streams statements from a StatementSource straight to the response in the requested RDF
	 * syntax, without building a Model first.
	 */
	public static final ResponseBodyEncoder STMT_SOURCE = new StatementSourceBodyEncoder() {
		@Override
		public void encode(Object theObj, MediaType theType, HttpOutputStream theOutput) throws EncodingException, IOException {
			if (! canEncode(theObj, theType)) {
				throw new EncodingException(String.format("Unsupported encoding, %s provided, but %s expected", theType, "RDF"));
			}

			RDFFormat aFormat = getRDFFormat(theType);

			theOutput.getHeaders().set(HttpHeaders.CONTENT_TYPE, Collections.singletonList(aFormat.getDefaultMIMEType()));

			try {
				StatementSources.write((StatementSource) theObj, aFormat, theOutput);
			} catch (Exception e) {
				// IOException and EncodingException pass through unchanged; any other exception,
				// runtime ones included, is wrapped, so callers see only the two declared types.
				Throwables.propagateIfInstanceOf(e, IOException.class);
				Throwables.propagateIfInstanceOf(e, EncodingException.class);
				throw new EncodingException(e);
			}

			theOutput.flush();
		}
	};

	/**
	 * Same as STMT_SOURCE but marks the body as a download, so browsers save it as a file instead
	 * of showing it.
	 */
	public static final ResponseBodyEncoder EXPORT = new StatementSourceBodyEncoder() {
		@Override
		public void encode(Object theObj, MediaType theType, HttpOutputStream theOutput) throws EncodingException, IOException {
			if (! canEncode(theObj, theType)) {
				throw new EncodingException(String.format("Unsupported encoding, %s provided, but %s expected", theType, "RDF"));
			}

			RDFFormat aFormat = getRDFFormat(theType);

			theOutput.getHeaders().set(HttpHeaders.CONTENT_TYPE, Collections.singletonList(aFormat.getDefaultMIMEType()));
			// The file name takes the format's default extension, e.g. Turtle gives "attachment;
			// filename=export.ttl".
			theOutput.getHeaders().set(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=export." + aFormat.getDefaultFileExtension());

			try {
				StatementSources.write((StatementSource) theObj, aFormat, theOutput);
			} catch (Exception e) {
				Throwables.propagateIfInstanceOf(e, IOException.class);
				Throwables.propagateIfInstanceOf(e, EncodingException.class);
				throw new EncodingException(e);
			}

			theOutput.flush();
		}
	};

	/**
	 * Writes a graph query result in the requested RDF syntax, then closes the result.
	 */
	public static final ResponseBodyEncoder GQR = new ResponseBodyEncoder() {
		@Override
		public boolean canEncode(Object theObj, MediaType theType) {
			return theObj instanceof GraphQueryResult && theType != null && RDFMediaTypes.isRDF(theType);
		}

		@Override
		public void encode(Object theObj, MediaType theType, HttpOutputStream theOutput) throws EncodingException, IOException {
			RDFFormat aFormat = getRDFFormat(theType);
			theOutput.getHeaders().set(HttpHeaders.CONTENT_TYPE, Collections.singletonList(aFormat.getDefaultMIMEType()));

			GraphQueryResult aResult = (GraphQueryResult) theObj;
			try {
				QueryResultIO.write(aResult, aFormat, theOutput);
			} catch (RDFHandlerException | QueryEvaluationException e) {
				// RDF handler and evaluation failures are wrapped in EncodingException;
				// IOException passes through as declared.
				throw new EncodingException(e);
			}
			finally {
				// Closing in finally releases the result's iteration whether writing succeeds or
				// fails.
				AdunaIterations.closeQuietly(aResult);
			}
			theOutput.flush();
		}
	};

	/**
	 * Writes tuple (select) results; the format starts as SPARQL and is replaced by the first
	 * branch below that matches theType.
	 */
	public static final ResponseBodyEncoder TQR = new ResponseBodyEncoder() {
		@Override
		public boolean canEncode(Object theObj, MediaType theType) {
			return theObj instanceof TupleQueryResult && theType != null && RDFMediaTypes.isQueryResults(theType);
		}

		@Override
		public void encode(Object theObj, MediaType theType, HttpOutputStream theOutput) throws EncodingException, IOException {
			TupleQueryResultFormat aFormat = TupleQueryResultFormat.SPARQL;

			TupleQueryResult aResult = (TupleQueryResult) theObj;
			try {
				// JSON and binary are matched by compatibility with RDFMediaTypes constants, while
				// CSV and the two TSV types need an exact is match; a request matching none keeps
				// the SPARQL format.
				if (MediaTypes.isCompatibleWith(RDFMediaTypes.SPARQL_JSON, theType)) {
					aFormat = TupleQueryResultFormat.JSON;
				}
				else if (MediaTypes.isCompatibleWith(RDFMediaTypes.SPARQL_BINARY, theType)) {
					aFormat = TupleQueryResultFormat.BINARY;
				}
				else if (theType.is(RDFMediaTypes.CSV)) {
					aFormat = TupleQueryResultFormat.CSV;
				}
				else if (theType.is(RDFMediaTypes.TSV) || theType.is(RDFMediaTypes.TSV2)) {
					aFormat = TupleQueryResultFormat.TSV;
				}

				// The header comes from the chosen format's default MIME type, e.g. a CSV request
				// is answered with TupleQueryResultFormat.CSV's type rather than the requested
				// string.
				theOutput.getHeaders().set(HttpHeaders.CONTENT_TYPE, Collections.singletonList(aFormat.getDefaultMIMEType()));

				QueryResultIO.write(aResult, aFormat, theOutput);
			} catch (TupleQueryResultHandlerException | QueryEvaluationException e) {
				throw new EncodingException(e);
			}
			finally {
				AdunaIterations.closeQuietly(aResult);
			}
			theOutput.flush();
		}
	};

	/**
	 * Writes an ask-query answer, taken from either a BooleanQueryResult or a plain Boolean.
	 */
	public static final ResponseBodyEncoder BQR = new ResponseBodyEncoder() {
		@Override
		public boolean canEncode(Object theObj, MediaType theType) {
			return (theObj instanceof BooleanQueryResult || theObj instanceof Boolean) && theType != null && RDFMediaTypes.isQueryResults(theType);
		}

		@Override
		public void encode(Object theObj, MediaType theType, HttpOutputStream theOutput) throws EncodingException, IOException {
			BooleanQueryResultFormat aFormat = BooleanQueryResultFormat.SPARQL;

			// A type compatible with SPARQL_BOOLEAN switches output to the TEXT format; every
			// other accepted type gets SPARQL.
			if (MediaTypes.isCompatibleWith(RDFMediaTypes.SPARQL_BOOLEAN, theType)) {
				aFormat = BooleanQueryResultFormat.TEXT;
			}

			// aResult stays null for a plain Boolean, so only a real query result is read and then
			// closed in finally.
			BooleanQueryResult aResult = (theObj instanceof BooleanQueryResult) ? (BooleanQueryResult) theObj : null;
			try {
				// One next() call reads the single answer of a BooleanQueryResult; a Boolean is
				// unboxed directly.
				boolean aBoolean = (aResult != null) ? aResult.next() : (Boolean) theObj;
				theOutput.getHeaders().set(HttpHeaders.CONTENT_TYPE, Collections.singletonList(aFormat.getDefaultMIMEType()));

				QueryResultIO.writeBoolean(aBoolean, aFormat, theOutput);
			} catch (QueryResultHandlerException | QueryEvaluationException | UnsupportedQueryResultFormatException e) {
				throw new EncodingException(e);
			}
			finally {
				AdunaIterations.closeQuietly(aResult);
			}
			theOutput.flush();
		}
	};

	/**
	 * Maps a media type to an RDFFormat, checking the known RDF types in order and returning the
	 * first match; null input gives null.
	 */
	public static RDFFormat getRDFFormat(MediaType theFormat) {
		if (theFormat == null) return null;

		// isTurtle is used instead of a single is check, so that more than one media type can
		// count as Turtle.
		if (RDFMediaTypes.isTurtle(theFormat)) {
			return RDFFormat.TURTLE;
		} else if (theFormat.is(RDFMediaTypes.JSONLD)) {
			return RDFFormat.JSONLD;
		} else if (theFormat.is(RDFMediaTypes.RDFXML)) {
			return RDFFormat.RDFXML;
		} else if (theFormat.is(RDFMediaTypes.N3)) {
			return RDFFormat.N3;
		} else if (theFormat.is(RDFMediaTypes.TRIG)) {
			return RDFFormat.TRIG;
		} else if (theFormat.is(RDFMediaTypes.TRIX)) {
			return RDFFormat.TRIX;
		} else if (theFormat.is(RDFMediaTypes.NTRIPLES)) {
			return RDFFormat.NTRIPLES;
		} else if (theFormat.is(RDFMediaTypes.NQUADS)) {
			return RDFFormat.NQUADS;
		} else {

			// Types not in the chain fall back to the string lookup with the type's full text,
			// parameters included.
			return getRDFFormat(theFormat.toString());
		}
	}

	/**
	 * Rio.getParserFormatForFileName finds a format from the name's file extension; when that
	 * finds nothing, a string that parses as a Turtle media type still gives TURTLE, and anything
	 * else returns null.
	 */
	public static RDFFormat getRDFFormat(String theFormat) {
		RDFFormat aFormat = Rio.getParserFormatForFileName(theFormat);
		if (aFormat == null && RDFMediaTypes.isTurtle(MediaTypes.parseMime(theFormat))) {
			aFormat = RDFFormat.TURTLE;
		}
		return aFormat;
	}

	/**
	 * Renders an Options collection as a JSON object, one property per option, when JSON or JSON
	 * with UTF-8 is requested.
	 */
	public static final ResponseBodyEncoder OPTIONS_AS_JSON = new ResponseBodyEncoder() {
		@Override
		public boolean canEncode(Object theObject, MediaType theType) {
			return theObject instanceof Options && theType != null && (theType.is(MediaTypes.JSON) || theType.is(MediaType.JSON_UTF_8));
		}

		@Override
		public void encode(Object theObj, MediaType theType, HttpOutputStream theOutput) throws EncodingException, IOException {
			// Declaring values as Object makes Gson serialize each value by its runtime class, so
			// strings, numbers, lists and maps each get their natural JSON form.
			Type mapType = new TypeToken<Map<String, Object>>() {}.getType();
			Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

			// A HashMap keeps no order, so property order in the output may differ from the
			// iteration order of the options.
			Map<String, Object> aResult = Maps.newHashMap();

			Options aMeta = (Options) theObj;

			for (Option<Object> aProp : aMeta) {
				Object aValue;

				Object aOptionValue = aMeta.get(aProp);
				if (aOptionValue instanceof Boolean) {
					aValue = (Boolean) aOptionValue;
				}
				else if (aOptionValue instanceof Collection) {
					// Collection values become a lazy view of their elements' toString forms, so
					// they serialize as JSON string arrays, e.g. [1, 2] becomes ["1","2"].
					aValue = Collections2.transform((Collection)aOptionValue, Functions.toStringFunction());
				}
				else if (aOptionValue instanceof Map) {
					aValue = aOptionValue;
				}
				else {
					aValue = aOptionValue;
				}

				// The JSON key is the option's toString; if two options share that text, the later
				// one replaces the earlier.
				aResult.put(aProp.toString(), aValue);
			}

			String aJsonStr = gson.toJson(aResult, mapType);

			// Bytes use the requested charset or UTF-8, and Content-Length counts these encoded
			// bytes.
			byte[] aBytes = aJsonStr.getBytes(theType == null ? Charsets.UTF_8 : theType.charset().or(Charsets.UTF_8));

			theOutput.getHeaders().set(HttpHeaders.CONTENT_LENGTH, Collections.singletonList(String.valueOf(aBytes.length)));
			// Content-Type is MediaTypes.JSON without a charset, even when a charset other than
			// UTF-8 was used.
			theOutput.getHeaders().set(HttpHeaders.CONTENT_TYPE, Collections.singletonList(MediaTypes.JSON));
			theOutput.write(aBytes);
		}
	};
}
