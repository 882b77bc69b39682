package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.RDFFileSupplier;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.RDFFileReference;
import com.selrobex.common.rdf.impl.StatementIterationInputStream;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.protocols.http.FileReferenceOptions;
import com.selrobex.drasator.protocols.http.JSON;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.drasator.stark.io.FileFormat;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import org.apache.http.HttpEntity;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities for simplifying common operations with Apache HttpClient.
 */
public final class ApacheHttp {

	private static final Logger LOGGER = LoggerFactory.getLogger(ApacheHttp.class);

	private ApacheHttp() {
		// Blocks instantiation, including through reflection.
		throw new AssertionError();
	}

	/**
	 * Derive and build a URI from an existing base URI (or string) and a set of 0 or more query parameters.
	 */
	public static final class URIs {

		/**
		 * Returns the URL from the base and a list of {@link NameValuePair}.
		 * @param theBase the base of the URL, the path segments etc.;
		 * if you include a '?', you must encode it as '%3F'.
		 */
		public static URI uri(final String theBase, final NameValuePair... thePairs) {
			return uri(theBase, Lists.newArrayList(thePairs));
		}

		/**
		 * Returns the URL from the base and a list of {@link NameValuePair}.
		 * @param theBase the base of the URL; including path and scheme; if you include a '?',
		 * you must encode it as '%3F'.
		 */
		public static URI uri(URI theBase, final List<? extends NameValuePair> thePairs) {
			return uri(theBase.toString(), thePairs);
		}

		/**
		 * Returns the URL from the base and a list of {@link NameValuePair}.
		 * @param theBase the base of the URL; including path and scheme; if you include a '?',
		 * you must encode it as '%3F'.
		 */
		public static URI uri(String theBase, final List<? extends NameValuePair> thePairs) {
			return URI.create(theBase + (!(thePairs == null || thePairs.size() == 0) ? "?" + URLEncodedUtils.format(thePairs, Charsets.UTF_8.displayName()) : ""));
		}
	}

	/**
	 * Utilities for specifying {@link java.util.List} of {@link org.apache.http.NameValuePair} parameters
	 * or putting parameters into a {@link HttpEntity}
	 */
	public static final class Parameters {

		/**
		 * Return a list of {@link NameValuePair} parameters representing the supplied {@link Options}
		 */
		public static List<NameValuePair> params(final Options theOptions) {
			final ParameterListBuilder aBuilder = builder();
			// An Iterable value becomes one parameter per element, all under the same key. For
			// example, x holding [a, b] gives x=a&x=b.
			for (Option<?> aOption : theOptions) {
				Object aValue = theOptions.get(aOption);
				if (aValue instanceof Iterable) {
					for (Object aObj : (Iterable) aValue) {
						aBuilder.parameter(aOption.toString(), aObj.toString());
					}
				}
				else {
					aBuilder.parameter(aOption.toString(), aValue.toString());
				}
			}
			return aBuilder.build();
		}

		/**
		 * Return a list containing the single {@link NameValuePair} represented by the supplied key and value
		 * @param theKey the parameter key
		 * @param theValue the parameter value
		 */
		public static List<NameValuePair> params(final String theKey, final String theValue) {
			return ImmutableList.of(new BasicNameValuePair(theKey, theValue));
		}

		/**
		 * Returns a string representation of the {@link NameValuePair} formed by the supplied key and value using
		 * UTF-8 encoding.
		 */
		public static String format(final String theKey, final String theValue) {
			return format(params(theKey, theValue));
		}

		/**
		 * Returns a string representation the supplied {@link List} of {@link NameValuePair} using UTF-8 encoding.
		 */
		public static String format(final List<NameValuePair> theParams) {
			return URLEncodedUtils.format(theParams, Charsets.UTF_8);
		}

		/**
		 * Creates and returns a new builder for constructing a list of NameValuePairs.
		 */
		public static ParameterListBuilder builder() {
			return new ParameterListBuilder();
		}

		/**
		 * A builder for constructing a list of {@link NameValuePair}
		 */
		public static class ParameterListBuilder {
			private ImmutableList.Builder<NameValuePair> mBuilder = ImmutableList.builder();

			/**
			 * Add a new string-string parameter {@link NameValuePair} with nonnull values
			 */
			public ParameterListBuilder parameter(final String theKey, final String theValue) {
				mBuilder.add(new BasicNameValuePair(theKey, theValue));
				return this;
			}

			/**
			 * Add a new string-boolean parameter {@link NameValuePair}, where the value is converted to string.
			 */
			public ParameterListBuilder parameter(final String theKey, final boolean theValue) {
				return parameter(theKey, Boolean.toString(theValue));
			}

			/**
			 * Return the constructed list of name-value pairs
			 */
			public List<NameValuePair> build() {
				return mBuilder.build();
			}

			/**
			 * Return the URL created by adding the built parameters to the supplied base URL
			 */
			public URI uri(final String theBase) {
				return URIs.uri(theBase, build());
			}

			/**
			 * Return the URL created by adding the built parameters to the supplied base URI
			 */
			public URI uri(final URI theBase) {
				// toASCIIString escapes non-ASCII characters, unlike the toString used by
				// URIs.uri(URI, List).
				return URIs.uri(theBase.toASCIIString(), build());
			}

			/**
			 * Return a {@link HttpEntity} representing the overall list of parameters as a 'application/x-www-form-urlencoded'
			 * entity.
			 */
			public HttpEntity postBody() {
				// Uses the same form encoding as the query strings built by URIs.uri.
				return new StringEntity(URLEncodedUtils.format(build(), Charsets.UTF_8.displayName()), ContentType.APPLICATION_FORM_URLENCODED);
			}
		}
	}

	/**
	 * Utilities for simplifying the conversion of {@link HttpEntity} to a variety of content types.
	 */
	public static final class Entities {
		/**
		 * Appended to MIME types, e.g. "text/turtle; charset=utf-8".
		 */
		public static final String CHARSET_DECLARATION = "; charset=utf-8";

		private Entities() {
			throw new AssertionError();
		}

		/**
		 * The entity is consumed even when parsing fails. A parse failure keeps its type, with a
		 * prefix added to the message.
		 */
		public static long toLong(HttpEntity theEntity) throws IOException, NumberFormatException {
			try {
				return Long.parseLong(EntityUtils.toString(theEntity, Charsets.UTF_8));
			}
			catch (NumberFormatException e) {
				throw new NumberFormatException("Error parsing response as a long, " + e.getMessage());
			}
			finally {
				// Consuming releases the underlying stream so the connection can be reused.
				EntityUtils.consume(theEntity);
			}
		}

		public static String toString(HttpEntity theEntity) throws IOException {
			try {
				return EntityUtils.toString(theEntity, Charsets.UTF_8);
			}
			finally {
				EntityUtils.consume(theEntity);
			}
		}

		public static UUID toUUID(HttpEntity theEntity) throws IOException {
			try {
				return UUID.fromString(EntityUtils.toString(theEntity, Charsets.UTF_8));
			}
			finally {
				EntityUtils.consume(theEntity);
			}
		}

		public static boolean toBoolean(HttpEntity theEntity) throws IOException {
			try {
				return Boolean.valueOf(EntityUtils.toString(theEntity, Charsets.UTF_8));
			}
			finally {
				EntityUtils.consume(theEntity);
			}
		}

		public static <T> T toObject(HttpEntity theEntity, Class<T> theType) throws IOException {
			try {
				return (T) JSON.fromJsonString(EntityUtils.toString(theEntity, Charsets.UTF_8), theType);
			}
			finally {
				EntityUtils.consume(theEntity);
			}
		}

		public static <T> T toObject(HttpEntity theEntity, Type theType) throws IOException {
			try {
				return (T) JSON.fromJsonString(EntityUtils.toString(theEntity, Charsets.UTF_8), theType);
			}
			finally {
				EntityUtils.consume(theEntity);
			}
		}

		public static HttpEntity create(String theContent, String theContentType) {
			Preconditions.checkNotNull(theContent);
			Preconditions.checkNotNull(theContentType);
			final StringEntity aEntity = new StringEntity(theContent, Charsets.UTF_8);
			aEntity.setContentType(theContentType);
			return aEntity;
		}

		public static HttpEntity create(InputStream theStream, String theContentType) {
			Preconditions.checkNotNull(theStream);
			Preconditions.checkNotNull(theContentType);
			final BasicHttpEntity aEntity = new BasicHttpEntity();
			aEntity.setContent(theStream);
			aEntity.setContentType(theContentType);
			return aEntity;
		}

		/**
		 * An RDFFileReference is sent as a JSON description, not as data. An RDFFileSupplier that
		 * is not ZIP or BZIP2 is streamed raw with its own format. Everything else is
		 * re-serialized in defaultFormat.
		 */
		public static HttpEntity create(StatementSource source, RDFFormat defaultFormat) {
			// handle RDFFileReference specially
			if (source instanceof RDFFileReference) {
				// send file reference as JSON in the body
				FileReferenceOptions aOpts = new FileReferenceOptions((RDFFileReference) source);
				StringEntity aEntity = new StringEntity(aOpts.toJsonString(), Charsets.UTF_8);
				aEntity.setContentType("application/json" + CHARSET_DECLARATION);
				return aEntity;
			}

			if (source instanceof RDFFileSupplier) {
				RDFFileSupplier supplier = (RDFFileSupplier) source;
				RDFFormat format = supplier.format();
				FileFormat.Compression compression = RDFFormats.compressionOf(format);
				// files are streamed as-is unless they are zip or bzip2 compressed,
				// in which case their statements are re-serialized below
				boolean aDecompressFirst = compression == FileFormat.Compression.ZIP || compression == FileFormat.Compression.BZIP2;

				if (!aDecompressFirst) {
					try {
						return create(supplier.openStream(), format);
					}
					catch (IOException e) {
						throw new DrasatorException(e);
					}
				}
			}

			InputStream in = new StatementIterationInputStream(source.statements(), defaultFormat);
			return create(in, defaultFormat);
		}

		/**
		 * Only GZIP gets a Content-Encoding header. ZIP and BZIP2 get none, which is why the
		 * StatementSource overload re-serializes those.
		 */
		public static HttpEntity create(InputStream in, RDFFormat format) {
			final BasicHttpEntity aEntity = new BasicHttpEntity();
			aEntity.setContent(in);
			aEntity.setContentType(format.defaultMimeType() + CHARSET_DECLARATION);
			final FileFormat.Compression aCompression = RDFFormats.compressionOf(format);
			final boolean aGzip = aCompression == FileFormat.Compression.GZIP;
			if (aGzip) {
				aEntity.setContentEncoding("gzip");
			}
			return aEntity;
		}
	}

	/**
	 * Utilities for simplifying the construction of {@link HttpMessage}
	 */
	public static final class HttpRequests {

		private HttpRequests() {
			throw new AssertionError();
		}

		/**
		 * Set the {@link HttpMessage} Accept format.
		 * @param theMessage the request to configure; must not be null
		 * @param theAccept the content type to accept; must not be null
		 */
		public static void accept(HttpMessage theMessage, String theAccept) {
			Preconditions.checkNotNull(theMessage);
			Preconditions.checkNotNull(theAccept);
			// addHeader adds and does not replace, so calling this twice gives two Accept headers.
			theMessage.addHeader(new BasicHeader("Accept", theAccept));
		}

		/**
		 * Add a URI parameter to the request; requires that message is an {@link HttpRequestBase} (must not be null).
		 */
		public static void appendURIParameter(HttpMessage message, String theParam, String theValue) {
			// A null message also takes the else branch, so it gives IllegalArgumentException, not
			// NullPointerException.
			if (message instanceof HttpRequestBase) {
				URIBuilder aBuilder = new URIBuilder(((HttpRequestBase) message).getURI());
				aBuilder.addParameter(theParam, theValue);
				try {
					((HttpRequestBase) message).setURI(aBuilder.build());
				}
				catch (URISyntaxException e) {
					// The builder starts from an already parsed URI, so a syntax failure is
					// treated as impossible.
					throw new AssertionError(e);
				}
			}
			else {
				throw new IllegalArgumentException();
			}
		}
	}

	/**
	 * Utilities for simplifying the processing of {@link org.apache.http.HttpResponse}
	 */
	public static final class HttpResponses {

		private HttpResponses() {
			throw new AssertionError();
		}

		/**
		 * Failures while consuming or closing reach the caller; use consumeQuietly to have them
		 * logged.
		 */
		public static void consume(HttpResponse theResponse) throws IOException {
			HttpEntity aEntity = theResponse.getEntity();
			if (aEntity != null) {
				EntityUtils.consume(aEntity);
			}
			close(theResponse);
		}

		public static void close(HttpResponse theResponse) throws IOException {
			// Responses that are not CloseableHttpResponse are left untouched.
			if (theResponse instanceof CloseableHttpResponse) {
				((CloseableHttpResponse) theResponse).close();
			}
		}

		/**
		 * A null response is ignored, and a close failure is logged, so this never throws
		 * IOException.
		 */
		public static void consumeQuietly(HttpResponse theResponse) {
			if (theResponse == null) {
				return;
			}
			HttpEntity aEntity = theResponse.getEntity();
			if (aEntity != null) {
				EntityUtils.consumeQuietly(aEntity);
			}
			try {
				close(theResponse);
			}
			catch (IOException e) {
				LOGGER.warn("Unexpected error closing response", e);
			}
		}

		public static String toString(HttpResponse theResponse) throws IOException {
			return toString(theResponse, Charsets.UTF_8);
		}

		/**
		 * The entity is not consumed here; closing the response releases it.
		 */
		public static String toString(HttpResponse theResponse, Charset theCharset) throws IOException {
			try {
				return EntityUtils.toString(theResponse.getEntity(), theCharset);
			}
			finally {
				close(theResponse);
			}
		}

		/**
		 * The entity is consumed by Entities and then the response is closed, in that order, even
		 * on failure.
		 */
		public static long toLong(HttpResponse theResponse) throws IOException {
			try {
				return Entities.toLong(theResponse.getEntity());
			}
			finally {
				close(theResponse);
			}
		}

		public static boolean toBoolean(HttpResponse theResponse) throws IOException {
			try {
				return Entities.toBoolean(theResponse.getEntity());
			}
			finally {
				close(theResponse);
			}
		}

		public static UUID toUUID(HttpResponse theResponse) throws IOException {
			try {
				return Entities.toUUID(theResponse.getEntity());
			}
			finally {
				close(theResponse);
			}
		}

		public static <T> T toObject(HttpResponse theResponse, Class<T> theType) throws IOException {
			try {
				return Entities.toObject(theResponse.getEntity(), theType);
			}
			finally {
				close(theResponse);
			}
		}

		public static <T> T toObject(HttpResponse theResponse, Type theType) throws IOException {
			try {
				return Entities.toObject(theResponse.getEntity(), theType);
			}
			finally {
				close(theResponse);
			}
		}

		/**
		 * The response is closed in the finally block, so the handler must read everything it
		 * needs before returning; the stream cannot be used afterward. The entity must not be
		 * null.
		 */
		public static <T> T handleResponse(HttpResponse theResponse, Function<InputStream, T> theHandler) throws IOException {
			try {
				return theHandler.apply(theResponse.getEntity().getContent());
			}
			finally {
				close(theResponse);
			}
		}
	}
}
