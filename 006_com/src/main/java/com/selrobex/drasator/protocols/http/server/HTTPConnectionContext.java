/*
 * Defines the option keys under which the HTTP layer stores per-request data in a MessageContext:
 * headers, the matched route, query parameters, path matches, and accepted and content media
 * types. It also provides static accessors that read these keys back. The parameter and match
 * helpers turn an absent value into either a DecodingException or a default supplied by the
 * caller.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.common.base.Option;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.rpc.MessageContext;
import com.selrobex.drasator.protocols.http.server.route.HttpRoute;
import com.google.common.collect.Iterables;
import com.google.common.net.MediaType;

import io.netty.handler.codec.http.HttpHeaders;

import java.util.List;
import java.util.Map;

/**
 * <p>Operations for working with the {@link MessageContext} in the HTTP protocol.</p>
 *
 */
public final class HTTPConnectionContext {

	public static final Option<HttpHeaders> HEADERS = Option.create("headers");

	public static final Option<HttpRoute> ROUTE = Option.create("route");

	/**
	 * Each parameter name maps to the list of its values; the helpers below read only the first
	 * one.
	 */
	public static final Option<Map<String, List<String>>> PARAMETERS = Option.create("parameters");
	/**
	 * Named values matched from the route path, read by requireMatch.
	 */
	public static final Option<Map<String, String>> MATCHES = Option.create("matches");

	/**
	 * May hold several media types; returnType uses only the first.
	 */
	public static final Option<Iterable<MediaType>> RETURN_TYPE = Option.create("return_type");
	public static final Option<MediaType> CONTENT_TYPE = Option.create("content_type");

	/**
	 * Throwing here stops even reflective instantiation of this static-only holder.
	 */
	private HTTPConnectionContext() {
		throw new AssertionError();
	}

	public static HttpRoute route(MessageContext theContext) {
		return theContext.get(ROUTE);
	}

	public static MediaType returnType(MessageContext theContext) {
		return Iterables.getFirst(theContext.get(HTTPConnectionContext.RETURN_TYPE), MediaType.ANY_TYPE);
	}

	public static Iterable<MediaType> returnTypes(MessageContext theContext) {
		return theContext.get(HTTPConnectionContext.RETURN_TYPE);
	}

	public static MediaType contentType(MessageContext theContext) {
		return theContext.get(CONTENT_TYPE);
	}

	public static Map<String, List<String>> parameters(MessageContext theContext) {
		return theContext.get(PARAMETERS);
	}

	public static HttpHeaders headers(MessageContext theContext) {
		return theContext.get(HEADERS);
	}

	public static Map<String, String> matches(MessageContext theContext) {
		return theContext.get(MATCHES);
	}

	/**
	 * Returns only the first value; a missing map and a missing key both raise a DecodingException
	 * that names the key.
	 */
	public static String requireParameter(MessageContext theContext, String theKey) throws DecodingException {
		Map<String, List<String>> aParameters = parameters(theContext);
		if (aParameters != null) {
			List<String> aValue = aParameters.get(theKey);

			if (aValue != null) {
				return aValue.get(0);
			}
		}
		throw new DecodingException(String.format("Missing required parameter '%s'", theKey));
	}

	/**
	 * Same lookup as requireParameter, but it returns theDefault instead of throwing; e.g. an
	 * absent key with default "10" yields "10".
	 */
	public static String optionalParameter(MessageContext theContext, String theKey, String theDefault) throws DecodingException {
		Map<String, List<String>> aParameters = parameters(theContext);
		if (aParameters != null) {
			List<String> aValue = aParameters.get(theKey);

			if (aValue != null) {
				return aValue.get(0);
			}
		}
		return theDefault;
	}

	/**
	 * Unlike the parameter helpers, an empty string also counts as missing here.
	 */
	public static String requireMatch(MessageContext theContext, String theKey) throws DecodingException {
		Map<String, String> aParameters = matches(theContext);
		if (aParameters != null) {
			String aValue = aParameters.get(theKey);

			if (aValue != null && !aValue.isEmpty()) {
				return aValue;
			}
		}
		throw new DecodingException(String.format("Missing required route match '%s'", theKey));
	}
}
