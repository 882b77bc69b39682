/*
 * A Guice module that installs the admin route definitions and contributes three handlers to
 * multibound sets. These are the server function answering the HTTP-only UserIsValid message, the
 * encoder for admin message replies, and a JSON wrapper for plain String results. Each
 * Multibinder.newSetBinder call adds to a set that other modules can also contribute to, so these
 * bindings extend the existing functions and encoders instead of replacing them.
 */
package com.selrobex.drasator.protocols.http.server.spec.admin;

import com.selrobex.common.net.MediaTypes;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.server.rpc.ServerFunction;
import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.protocols.http.server.io.MessageResponseBodyEncoder;
import com.selrobex.drasator.protocols.http.server.io.ResponseBodyEncoder;
import com.google.common.net.MediaType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.inject.multibindings.Multibinder;

import io.netty.handler.codec.http.HttpConstants;
import io.netty.handler.codec.http.HttpHeaders;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Collections;

/**
 * <p>Adds HTTP Server support for the Admin protocol.</p>
 *
 */
public final class AdminHttpServerModule extends AbstractDrasatorModule implements DrasatorModule {

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void configure() {
		install(new SPECAdminRoutes());
		Multibinder.newSetBinder(binder(), ServerFunction.class)
					 .addBinding()
					 .to(SPECHttpOnlyServerFunction.class);
		Multibinder.newSetBinder(binder(), MessageResponseBodyEncoder.class)
					 .addBinding()
					 .to(AdminMessageResponseEncoder.class);
		Multibinder.newSetBinder(binder(), ResponseBodyEncoder.class)
		           .addBinding()
		           .to(AdminStringToJSONBodyEncoder.class);
	}


	/**
	 * A hack ResponseBodyEncoder to handle encoding return Strings.
	 *
	 */
	@Deprecated
	private static final class AdminStringToJSONBodyEncoder implements ResponseBodyEncoder {

		/** A static JSON serializer object */
		private static final Gson mGson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean canEncode(final Object theObject, final MediaType theType) {
			// Only String results qualify, and only when the requested type is non-null and
			// JSON-compatible; the null test has to run before theType is passed to
			// isCompatibleWith.
			return theObject instanceof String && theType != null && MediaTypes.isCompatibleWith(theType, MediaTypes.JSON);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void encode(final Object theObj,
		                   final MediaType theType,
		                   final HttpHeaders theHeaders,
		                   final OutputStream theOutput) throws EncodingException, IOException {
			if (!canEncode(theObj, theType)) {
				throw new EncodingException("Cannot encode");
			}

			JsonObject aObject = new JsonObject();
			// The string becomes a one-field object, so "done" is written as {"message": "done"}
			// in pretty-printed form.
			aObject.addProperty("message", theObj.toString());

			String aResult = mGson.toJson(aObject);

			// Bytes use the charset parameter of the requested media type when it has one,
			// otherwise Netty's default HTTP charset. Content-Length below is the length of this
			// byte array.
			byte[] aBytes = aResult.getBytes((Charset) theType.charset().or(HttpConstants.DEFAULT_CHARSET));

			theHeaders.set(HttpHeaders.Names.CONTENT_LENGTH, Collections.singletonList(aBytes.length));
			theHeaders.set(HttpHeaders.Names.CONTENT_TYPE, Collections.singletonList(MediaTypes.JSON));

			theOutput.write(aBytes);
		}
	}
}
