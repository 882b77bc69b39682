/*
 * Turns response objects (query results, files, JSON trees, scalar values, HTML strings, RDF
 * graphs and statement sources) into HTTP response bodies, setting Content-Type and, for files,
 * JSON, text and HTML, also Content-Length. Each encoder pairs canEncode, which tests the object's
 * type and the requested media type, with encode, which writes the bytes to the caller's stream.
 * Most encode methods repeat the canEncode test and throw EncodingException on failure, but GQR,
 * TQR and BQR do not, so QUERY_RESULTS checks only the object type before delegating to them. The
 * RDF encoders map the media type to a Rio format through getRDFFormat.
 */
package com.selrobex.drasator.protocols.http.server.io;

import com.selrobex.common.net.MediaTypes;
import com.selrobex.common.net.RDFMediaTypes;
import com.selrobex.common.openrdf.model.GraphIO;
import com.selrobex.common.openrdf.query.BooleanQueryResult;
import com.selrobex.common.openrdf.util.AdunaIterations;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.drasator.protocols.http.admin.JsonOptionsObject;
import com.selrobex.drasator.protocols.http.server.api.SetGraphStoreResult;
import com.google.common.base.Charsets;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closer;
import com.google.common.net.MediaType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import io.netty.handler.codec.http.HttpHeaders;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.UUID;

import javax.activation.MimetypesFileTypeMap;

import org.openrdf.model.Graph;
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

/**
 * Holds only constants and static helpers; the private constructor throws AssertionError so even
 * reflective instantiation fails.
 */
public final class ResponseBodyEncoders {
	private ResponseBodyEncoders() {
		throw new AssertionError();
	}

	/**
	 * Accepts any object and any media type, writes no bytes and sets no headers, giving an empty
	 * body.
	 */
	public static final ResponseBodyEncoder EMPTY = new ResponseBodyEncoder() {
		@Override
		public boolean canEncode(final Object theObject, final MediaType theType) {
			return true;
		}

		@Override
		public void encode(final Object theObj, final MediaType theType, final HttpHeaders theHeaders, final OutputStream theOutput) throws EncodingException, IOException {
		}
	};

	public static final ResponseBodyEncoder QUERY_RESULTS = new ResponseBodyEncoder() {
		@Override
		public boolean canEncode(final Object theObject, final MediaType theType) {
			// The non-short-circuit | runs all three checks; the result is true if any one
			// accepts, and through BQR a plain Boolean counts as a query result.
			return TQR.canEncode(theObject, theType) |
			       GQR.canEncode(theObject, theType) |
			       BQR.canEncode(theObject, theType);
		}

		@Override
		public void encode(final Object theObj, final MediaType theType, final HttpHeaders theHeaders, final OutputStream theOutput) throws EncodingException, IOException {
			// Dispatch looks only at the object's type; the media type is handled by the chosen
			// delegate, which does not call its own canEncode.
			if (theObj instanceof TupleQueryResult) {
				TQR.encode(theObj, theType, theHeaders, theOutput);
			}
			else if (theObj instanceof GraphQueryResult) {
				GQR.encode(theObj, theType, theHeaders, theOutput);
			}
			else if (theObj instanceof BooleanQueryResult ||
			         theObj instanceof Boolean) {
				BQR.encode(theObj, theType, theHeaders, theOutput);
			}
			else {
				throw new EncodingException("Cannot encode, the data is not a query result object");
			}
		}
	};

	public static final ResponseBodyEncoder FILE = new ResponseBodyEncoder() {
		// One map instance serves every call; it picks the content type from the file name's
		// extension, not from the requested media type.
		MimetypesFileTypeMap mimeMap = new MimetypesFileTypeMap();

		@Override
		public boolean canEncode(Object theObject, MediaType theType) {
			// The requested media type is ignored, so any File is accepted whatever the client
			// asked for.
			return theObject instanceof File;
		}

		@Override
		public void encode(Object theObj, MediaType theType, HttpHeaders theHeaders, OutputStream theOutput) throws EncodingException, IOException {
			if (!canEncode(theObj, theType)) {
				throw new EncodingException("Cannot encode value with the File encoder");
			}

			File aFile = (File) theObj;

			theHeaders.set(HttpHeaders.Names.CONTENT_TYPE, ImmutableList.of(mimeMap.getContentType(aFile)));
			// Content-Length is the file size in bytes as reported when the headers are set.
			theHeaders.set(HttpHeaders.Names.CONTENT_LENGTH, ImmutableList.of(String.valueOf(aFile.length())));

			Closer aCloser = Closer.create();

			// The stream is opened before anything is registered, so if opening fails nothing is
			// closed here, including the caller's output.
			FileInputStream aFileInputStream = new FileInputStream(aFile);

			// The caller's output stream is registered too, so after this encoder the response
			// stream is closed; Closer closes in reverse order, the file first and then the
			// output.
			aCloser.register(theOutput);
			aCloser.register(aFileInputStream);

			try {
				ByteStreams.copy(aFileInputStream, theOutput);
			}
			finally {
				// Runs even when the copy fails, so both streams are released on every path past
				// the open.
				aCloser.close();
			}
		}
	};
	public static final ResponseBodyEncoder JSON_API = new ResponseBodyEncoder() {
		@Override
		public boolean canEncode(Object theObj, MediaType theType) {
			// theType must be non-null, since is() is called on it without a check.
			return theObj instanceof JsonOptionsObject && theType.is(MediaTypes.JSON);
		}

		@Override
		public void encode(Object theObj, MediaType theType, HttpHeaders theHeaders, OutputStream theOutput) throws EncodingException, IOException {
			if (!canEncode(theObj, theType)) {
				throw new EncodingException(String.format("Unsupported encoding, %s provided, but %s expected", theType, MediaTypes.JSON));
			}

			JsonOptionsObject aJSONObj = (JsonOptionsObject) theObj;

			// The requested charset, or UTF-8 if none is given, is used both here and in the
			// Content-Type header, so the declared charset matches the bytes; for
			// "application/json; charset=ISO-8859-1" the text is encoded as Latin-1.
			byte[] aResult = aJSONObj.toJsonString().getBytes(theType.charset().or(Charsets.UTF_8));

			// The length counts encoded bytes, not characters: "é" is one character but two bytes
			// in UTF-8.
			theHeaders.set(HttpHeaders.Names.CONTENT_LENGTH, Collections.singletonList(String.valueOf(aResult.length)));
			theHeaders.set(HttpHeaders.Names.CONTENT_TYPE, Collections.singletonList(MediaTypes.JSON.withCharset(theType.charset().or(Charsets.UTF_8))));

			theOutput.write(aResult);
		}
	};
	public static final ResponseBodyEncoder JSON = new ResponseBodyEncoder() {
		@Override
		public boolean canEncode(Object theObj, MediaType theType) {
			return theObj instanceof JsonElement && theType.is(MediaTypes.JSON);
		}

		@Override
		public void encode(Object theObj, MediaType theType, HttpHeaders theHeaders, OutputStream theOutput) throws EncodingException, IOException {
			if (!canEncode(theObj, theType)) {
				throw new EncodingException(String.format("Unsupported encoding, %s provided, but %s expected", theType, MediaTypes.JSON));
			}

			Gson aGson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

			JsonElement aJsonElement = (JsonElement) theObj;

			String aJSONStr = aGson.toJson(aJsonElement);

			byte[] aResult = aJSONStr.getBytes(theType.charset().or(Charsets.UTF_8));

			theHeaders.set(HttpHeaders.Names.CONTENT_LENGTH, Collections.singletonList(String.valueOf(aResult.length)));
			theHeaders.set(HttpHeaders.Names.CONTENT_TYPE, Collections.singletonList(MediaTypes.JSON.withCharset(theType.charset().or(Charsets.UTF_8))));

			theOutput.write(aResult);
		}
	};

	/**
	 * Matched by exact class through getClass(), so only these seven types qualify; Integer, Byte
	 * and Character, for example, are not listed and TEXT refuses them.
	 */
	private static final ImmutableSet<Class> TEXT_TYPES;

	static {
		TEXT_TYPES = ImmutableSet.<Class>builder().add(String.class)
		                                          .add(Long.class)
		                                          .add(Boolean.class)
		                                          .add(Float.class)
		                                          .add(Double.class)
		                                          .add(Short.class)
		                                          .add(UUID.class)
		                                          .build();
	}

	public static final ResponseBodyEncoder TEXT = new ResponseBodyEncoder() {
		@Override
		public boolean canEncode(Object theObj, MediaType theType) {

			// A null object is refused, but a null media type is accepted and treated as
			// text/plain in UTF-8.
			return theObj != null && TEXT_TYPES.contains(theObj.getClass()) &&
			       (theType == null || theType.is(MediaTypes.TEXT));
		}

		@Override
		public void encode(Object theObj, MediaType theType, HttpHeaders theHeaders, OutputStream theOutput) throws EncodingException, IOException {
			if (!canEncode(theObj, theType)) {
				throw new EncodingException(String.format("Unsupported encoding, %s provided, but %s expected", theType, "text/plain"));
			}

			// The value's toString() is the body, for example a Long 42 becomes the two bytes "42"
			// and a UUID its 36-character hyphenated form.
			byte[] aResult = theObj.toString().getBytes(theType == null ? Charsets.UTF_8 : theType.charset().or(Charsets.UTF_8));

			theHeaders.set(HttpHeaders.Names.CONTENT_LENGTH, Collections.singletonList(String.valueOf(aResult.length)));
			theHeaders.set(HttpHeaders.Names.CONTENT_TYPE, Collections.singletonList(MediaTypes.TEXT.withCharset(theType == null ? Charsets.UTF_8 : theType.charset().or(Charsets.UTF_8))));

			theOutput.write(aResult);
		}
	};

	public static final ResponseBodyEncoder HTML = new ResponseBodyEncoder() {
		@Override
		public boolean canEncode(Object theObj, MediaType theType) {
			// Only String bodies are accepted, and theType must be non-null because is() is called
			// on it.
			return theObj instanceof String &&
			       theType.is(MediaTypes.HTML);
		}

		@Override
		public void encode(Object theObj, MediaType theType, HttpHeaders theHeaders, OutputStream theOutput) throws EncodingException, IOException {
			if (!canEncode(theObj, theType)) {
				throw new EncodingException(String.format("Unsupported encoding, %s provided, but %s expected", theType, "text/html"));
			}

			byte[] aResult = theObj.toString().getBytes(theType == null ? Charsets.UTF_8 : theType.charset().or(Charsets.UTF_8));

			theHeaders.set(HttpHeaders.Names.CONTENT_LENGTH, Collections.singletonList(String.valueOf(aResult.length)));
			// Unlike JSON and TEXT, the Content-Type here is MediaTypes.HTML as is, without the
			// charset used to encode the bytes.
			theHeaders.set(HttpHeaders.Names.CONTENT_TYPE, Collections.singletonList(MediaTypes.HTML));

			theOutput.write(aResult);
		}
	};

	public static final ResponseBodyEncoder GRAPH_STORE_SET = new ResponseBodyEncoder() {
		@Override
		public boolean canEncode(Object theObj, MediaType theType) {
			// The result is written as its toString() text, encoded in the requested charset or
			// UTF-8.
			return theObj instanceof SetGraphStoreResult &&
			       theType.is(MediaTypes.TEXT);
		}

		@Override
		public void encode(Object theObj, MediaType theType, HttpHeaders theHeaders, OutputStream theOutput) throws EncodingException, IOException {
			if (!canEncode(theObj, theType)) {
				throw new EncodingException(String.format("Unsupported encoding, %s provided, but %s expected", theType, "text/plain"));
			}

			byte[] aResult = theObj.toString().getBytes(theType == null ? Charsets.UTF_8 : theType.charset().or(Charsets.UTF_8));

			theHeaders.set(HttpHeaders.Names.CONTENT_LENGTH, Collections.singletonList(String.valueOf(aResult.length)));
			// The header is MediaTypes.TEXT as is, without adding the charset chosen for the
			// bytes.
			theHeaders.set(HttpHeaders.Names.CONTENT_TYPE, Collections.singletonList(MediaTypes.TEXT));

			theOutput.write(aResult);
		}
	};

	public static final ResponseBodyEncoder GRAPH = new ResponseBodyEncoder() {
		@Override
		public boolean canEncode(Object theObj, MediaType theType) {
			// Requires a Graph, a non-null media type and one that RDFMediaTypes classes as RDF.
			return theObj instanceof Graph &&
			       theType != null &&
			       RDFMediaTypes.isRDF(theType);
		}

		@Override
		public void encode(Object theObj, MediaType theType, HttpHeaders theHeaders, OutputStream theOutput) throws EncodingException, IOException {
			if (!canEncode(theObj, theType)) {
				throw new EncodingException(String.format("Unsupported encoding, %s provided, but %s expected", theType, "RDF"));
			}

			RDFFormat aFormat = getRDFFormat(theType);

			// The header is the Rio format's default MIME type rather than the requested string,
			// so parameters the client sent are not echoed back.
			theHeaders.set(HttpHeaders.Names.CONTENT_TYPE, Collections.singletonList(aFormat.getDefaultMIMEType()));

			// The writer always uses UTF-8, whatever charset was requested; it buffers, so it must
			// be flushed before the underlying stream, and it is not closed so the response stream
			// stays open.
			OutputStreamWriter aWriter = new OutputStreamWriter(theOutput, Charsets.UTF_8);
			GraphIO.writeGraph((Graph) theObj, aWriter, aFormat);
			aWriter.flush();
			theOutput.flush();
		}
	};

	public static final ResponseBodyEncoder STMT_SOURCE = new ResponseBodyEncoder() {
		@Override
		public boolean canEncode(Object theObj, MediaType theType) {
			return theObj instanceof StatementSource &&
			       theType != null &&
			       RDFMediaTypes.isRDF(theType);
		}

		@Override
		public void encode(Object theObj, MediaType theType, HttpHeaders theHeaders, OutputStream theOutput) throws EncodingException, IOException {
			if (!canEncode(theObj, theType)) {
				throw new EncodingException(String.format("Unsupported encoding, %s provided, but %s expected", theType, "RDF"));
			}

			RDFFormat aFormat = getRDFFormat(theType);

			theHeaders.set(HttpHeaders.Names.CONTENT_TYPE, Collections.singletonList(aFormat.getDefaultMIMEType()));

			try {
				// Any exception from writing the statement source is caught here and sorted by
				// type below.
				StatementSources.write((StatementSource) theObj, aFormat, theOutput);
			}
			catch (Exception e) {
				// IOException and EncodingException are rethrown unchanged so callers see their
				// own types; every other exception is wrapped in an EncodingException.
				Throwables.propagateIfInstanceOf(e, IOException.class);
				Throwables.propagateIfInstanceOf(e, EncodingException.class);
				throw new EncodingException(e);
			}
			theOutput.flush();
		}
	};

	public static final ResponseBodyEncoder GQR = new ResponseBodyEncoder() {
		@Override
		public boolean canEncode(Object theObj, MediaType theType) {
			return theObj instanceof GraphQueryResult &&
			       theType != null &&
			       RDFMediaTypes.isRDF(theType);
		}

		@Override
		public void encode(Object theObj, MediaType theType, HttpHeaders theHeaders, OutputStream theOutput) throws EncodingException, IOException {
			// No canEncode check runs here, so the media type is passed straight to getRDFFormat.
			RDFFormat aFormat = getRDFFormat(theType);

			theHeaders.set(HttpHeaders.Names.CONTENT_TYPE, Collections.singletonList(aFormat.getDefaultMIMEType()));

			GraphQueryResult aResult = (GraphQueryResult) theObj;

			try {
				QueryResultIO.write(aResult, aFormat, theOutput);
			}
			catch (RDFHandlerException e) {
				throw new EncodingException(e);
			}
			catch (QueryEvaluationException e) {
				throw new EncodingException(e);
			}
			finally {
				// The result is closed on every path, including failure, so it cannot be read
				// again after this encoder runs.
				AdunaIterations.closeQuietly(aResult);
			}

			theOutput.flush();
		}
	};
	public static final ResponseBodyEncoder TQR = new ResponseBodyEncoder() {
		@Override
		public boolean canEncode(Object theObj, MediaType theType) {
			return theObj instanceof TupleQueryResult &&
			       theType != null &&
			       RDFMediaTypes.isQueryResults(theType);
		}

		@Override
		public void encode(Object theObj, MediaType theType, HttpHeaders theHeaders, OutputStream theOutput) throws EncodingException, IOException {

			// SPARQL XML is the fallback; JSON and binary are chosen by compatibility, CSV and TSV
			// by is(), tested in that order, so "text/csv" yields CSV and an unmatched
			// query-results type yields XML.
			TupleQueryResultFormat aFormat = TupleQueryResultFormat.SPARQL;
			TupleQueryResult aResult = (TupleQueryResult) theObj;

			try {
				if (MediaTypes.isCompatibleWith(RDFMediaTypes.SPARQL_JSON, theType)) {
					aFormat = TupleQueryResultFormat.JSON;
				}
				else if (MediaTypes.isCompatibleWith(RDFMediaTypes.SPARQL_BINARY, theType)) {
					aFormat = TupleQueryResultFormat.BINARY;
				}
				else if (theType.is(RDFMediaTypes.CSV)) {
					aFormat = TupleQueryResultFormat.CSV;
				}
				else if (theType.is(RDFMediaTypes.TSV)) {
					aFormat = TupleQueryResultFormat.TSV;
				}

				// The header is set only after the format is chosen, so it names the format
				// actually written.
				theHeaders.set(HttpHeaders.Names.CONTENT_TYPE, Collections.singletonList(aFormat.getDefaultMIMEType()));

				QueryResultIO.write(aResult, aFormat, theOutput);

			}
			catch (TupleQueryResultHandlerException e) {
				throw new EncodingException(e);
			}
			catch (QueryEvaluationException e) {
				throw new EncodingException(e);
			}
			finally {
				// Closing in finally frees the result iteration even when writing fails; the
				// result is spent after this call.
				AdunaIterations.closeQuietly(aResult);
			}

			theOutput.flush();
		}
	};

	public static final ResponseBodyEncoder BQR = new ResponseBodyEncoder() {
		@Override
		public boolean canEncode(Object theObj, MediaType theType) {
			return (theObj instanceof BooleanQueryResult || theObj instanceof Boolean) &&
			       theType != null &&
			       RDFMediaTypes.isQueryResults(theType);
		}

		@Override
		public void encode(Object theObj, MediaType theType, HttpHeaders theHeaders, OutputStream theOutput) throws EncodingException, IOException {
			// SPARQL XML is the default; a type compatible with SPARQL_BOOLEAN switches to the
			// plain-text boolean format.
			BooleanQueryResultFormat aFormat = BooleanQueryResultFormat.SPARQL;

			if (MediaTypes.isCompatibleWith(RDFMediaTypes.SPARQL_BOOLEAN, theType)) {
				aFormat = BooleanQueryResultFormat.TEXT;
			}

			// A plain Boolean has no result to close, so aResult is null in that case.
			BooleanQueryResult aResult = theObj instanceof BooleanQueryResult ? (BooleanQueryResult) theObj : null;

			try {
				// Only the first value of the result is read; for a plain Boolean it is unboxed
				// directly.
				boolean aBoolean = aResult != null ? aResult.next() : ((Boolean) theObj);
				theHeaders.set(HttpHeaders.Names.CONTENT_TYPE, Collections.singletonList(aFormat.getDefaultMIMEType()));

				QueryResultIO.writeBoolean(aBoolean, aFormat, theOutput);
			}
			catch (QueryResultHandlerException e) {
				throw new EncodingException(e);
			}
			catch (UnsupportedQueryResultFormatException e) {
				throw new EncodingException(e);
			}
			catch (QueryEvaluationException e) {
				throw new EncodingException(e);
			}
			finally {
				AdunaIterations.closeQuietly(aResult);
			}

			theOutput.flush();
		}
	};

	/**
	 * Get the RDF Format for the specified Media Type
	 */
	public static RDFFormat getRDFFormat(MediaType theFormat) {
		// A null media type yields a null format rather than an exception.
		if (theFormat == null) {
			return null;
		}

		// Turtle is tested through RDFMediaTypes.isTurtle before the exact is() checks; is() also
		// matches a type carrying extra parameters, so "application/rdf+xml; charset=UTF-8" still
		// yields RDFXML.
		if (RDFMediaTypes.isTurtle(theFormat)) {
			return RDFFormat.TURTLE;
		}
		else if (theFormat.is(RDFMediaTypes.JSONLD)) {
			return RDFFormat.JSONLD;
		}
		else if (theFormat.is(RDFMediaTypes.RDFXML)) {
			return RDFFormat.RDFXML;
		}
		else if (theFormat.is(RDFMediaTypes.N3)) {
			return RDFFormat.N3;
		}
		else if (theFormat.is(RDFMediaTypes.TRIG)) {
			return RDFFormat.TRIG;
		}
		else if (theFormat.is(RDFMediaTypes.TRIX)) {
			return RDFFormat.TRIX;
		}
		else if (theFormat.is(RDFMediaTypes.NTRIPLES)) {
			return RDFFormat.NTRIPLES;
		}
		else if (theFormat.is(RDFMediaTypes.NQUADS)) {
			return RDFFormat.NQUADS;
		}

		// When none of the known types match, the full media-type string, parameters included, is
		// tried as a MIME lookup.
		return getRDFFormat(theFormat.toString());
	}

	public static RDFFormat getRDFFormat(String theFormat) {
		// Rio returns null for an unknown MIME type; the parsed string is then tried as Turtle,
		// and if that also fails the method returns null.
		RDFFormat aFormat = RDFFormat.forMIMEType(theFormat);
		if (aFormat == null && RDFMediaTypes.isTurtle(MediaTypes.parseMime(theFormat))) {
			aFormat = RDFFormat.TURTLE;
		}

		return aFormat;
	}

}
