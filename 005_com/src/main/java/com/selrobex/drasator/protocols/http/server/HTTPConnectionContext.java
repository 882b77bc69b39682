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
 * Constants for storing connection state on top of an {@link MessageContext} object.
 */
public final class HTTPConnectionContext {

    /**
     * The headers for an HTTP request
     */
    public static final Option<HttpHeaders> HEADERS = Option.create("headers");

    /**
     * The route which this connection matched
     */
    public static final Option<HttpRoute> ROUTE   = Option.create("route");

    /**
     * Parameters in the current request
     */
    public static final Option<Map<String, List<String>>> PARAMETERS = Option.create("parameters");

    /**
     * Route matches for the current request on the installed route
     */
    public static final Option<Map<String, String>> MATCHES = Option.create("matches");

    /**
     * One or more return media types which are acceptable for this request.
     */
    public static final Option<Iterable<MediaType>> RETURN_TYPE = Option.create("return_type");

    /**
     * The content type for the request body.
     */
    public static final Option<MediaType> CONTENT_TYPE = Option.create("content_type");

    private HTTPConnectionContext() {
        throw new AssertionError();
    }

    public static HttpRoute route(final MessageContext theContext) {
        return theContext.get(ROUTE);
    }

    /**
     * Return the first acceptable return type for the request, or any type if none is set
     */
    public static MediaType returnType(final MessageContext theContext) {
        return Iterables.getFirst(theContext.get(RETURN_TYPE), MediaType.ANY_TYPE);
    }

    /**
     * Get the acceptable return types for the request.
     */
    public static Iterable<MediaType> returnTypes(final MessageContext theContext) {
        return theContext.get(RETURN_TYPE);
    }

    /**
     * Return the content type of the request body
     */
    public static MediaType contentType(final MessageContext theContext) {
        return theContext.get(CONTENT_TYPE);
    }

    public static Map<String, List<String>> parameters(final MessageContext theContext) {
        return theContext.get(PARAMETERS);
    }

    public static HttpHeaders headers(final MessageContext theContext) {
        return theContext.get(HEADERS);
    }

    public static Map<String, String> matches(final MessageContext theContext) {
        return theContext.get(MATCHES);
    }

    /**
     * Return the first value of the request parameter with the provided name
     *
     * @param  theContext the context to get the parameter from
     * @param  theKey    the parameter name
     * @return the first value for the parameter
     * @throws DecodingException if the parameter is not present
     */
    public static String requireParameter(final MessageContext theContext, final String theKey) throws DecodingException {
        Map<String, List<String>> aParameters = parameters(theContext);

        if (aParameters != null) {
            List<String> aValue = aParameters.get(theKey);

            if (aValue != null) {
                return aValue.get(0);
            }
        }

        throw new DecodingException(String.format("Missing required parameter '%s'", theKey));
    }

    public static String optionalParameter(final MessageContext theContext, final String theKey, final String theDefault) throws DecodingException {
        Map<String, List<String>> aParameters = parameters(theContext);

        if (aParameters != null) {
            List<String> aValue = aParameters.get(theKey);

            if (aValue != null) {
                return aValue.get(0);
            }
        }

        return theDefault;
    }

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
