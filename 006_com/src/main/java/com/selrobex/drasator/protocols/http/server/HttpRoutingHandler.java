/*
 * Receives decoded HTTP requests, authenticates them, matches them to a route and passes a Message
 * carrying the request's context further down the inbound pipeline. Unless security is disabled,
 * credentials come from the Authorization header, and a request without usable credentials gets an
 * empty 401 at once. After authentication, the channel's keep-alive attribute is set for this
 * request; the response encoder later reads and removes it. A form-encoded body is merged into the
 * route parameters; otherwise the body is decoded by the route's own decoder or by the first
 * matching registered decoder. Route errors and missing decoders are answered directly, while
 * other failures close the body stream and go to exceptionCaught.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.common.base.Options;
import com.selrobex.common.netty.codec.http.HttpResponses;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.rpc.AuthToken;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.server.ServerOptions;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.http.HTTPProtocolConsts;
import com.selrobex.drasator.protocols.http.server.io.HttpStream;
import com.selrobex.drasator.protocols.http.server.io.HttpStreams;
import com.selrobex.drasator.protocols.http.server.io.RequestBodyDecoder;
import com.selrobex.drasator.protocols.http.server.route.HttpRoute;
import com.selrobex.drasator.protocols.http.server.route.HttpRouteMatch;
import com.selrobex.drasator.protocols.http.server.route.Router;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.selrobex.drasator.server.InvalidConnectionConfigurationException;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.net.MediaType;
import com.google.inject.Singleton;
import com.sun.org.apache.xml.internal.security.utils.Base64;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Routes the individual requests to the handler for that resource.</p>
 */
@Singleton
@ChannelHandler.Sharable
public final class HttpRoutingHandler extends ChannelInboundHandlerAdapter implements HTTPProtocolConsts {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpRoutingHandler.class);

    /**
     * Tries to do a match for the request path based on the routes it has defined.
     */
    private final Router mRouter;
    /**
     * Decoders for routes that have none of their own. The first in iteration order that accepts
     * the route's datatype and content type is used.
     */
    private final ImmutableSet<RequestBodyDecoder> mDecoders;
    private Options mOptions = Options.create();
    /**
     * Until setOptions is called, security stays enabled and the web console is not ignored.
     */
    private boolean mSecurityDisabled = false;
    private boolean mIgnoreWebConsole = false;

    public HttpRoutingHandler(ImmutableSet<HttpRoute> theRoutes, ImmutableSet<RequestBodyDecoder> theDecoders) {
        mRouter = new Router(theRoutes);
        mDecoders = theDecoders;
    }

    /**
     * Both flags are read on every request, so they follow whatever options were set most
     * recently.
     */
    public void setOptions(Options theServerOptions) {
        mOptions = theServerOptions;
        mSecurityDisabled = theServerOptions.is(ServerOptions.SECURITY_DISABLED);
        mIgnoreWebConsole = !theServerOptions.is(HttpServerOptions.WEB_CONSOLE);
    }

    @Override
    public void channelRead(ChannelHandlerContext theContext, Object theMessage) throws Exception {
        // Other inbound objects stop here and are not passed to later handlers.
        if (!(theMessage instanceof HttpRequest)) {
            return;
        }

        HttpRequest aRequest = (HttpRequest) theMessage;

        String aUsername;
        String aPassword;

        // A request that carries a body exposes it through HttpStreamHolder; any other request
        // gets an empty stream, so later code can read or close it without special cases.
        HttpStream aInputStream = aRequest instanceof HttpStreamHolder ?
                ((HttpStreamHolder)aRequest).get() :
                HttpStreams.empty();

        // With security disabled, an auth token is still built, using fixed anonymous credentials.
        if (mSecurityDisabled) {
            aUsername = "anonymous";
            aPassword = "anonymous";
        } else {
            // Each early 401 closes the body stream first, because no later step will consume it.
            if (!aRequest.headers().names().contains(HttpHeaders.Names.AUTHORIZATION)) {
                aInputStream.close();

                HttpResponse aResponse = HttpResponses.unauthorized();
                HttpHeaders.setContentLength(aResponse, 0);

                //send 401 response with no other headers
                theContext.writeAndFlush(aResponse);
                return;
            } else {
                String aHeader = aRequest.headers().get(HttpHeaders.Names.AUTHORIZATION);
                // The first six characters, the length of the Basic scheme prefix, are skipped and
                // the rest is Base64-decoded. A header shorter than six characters yields an empty
                // string and therefore a 401 below.
                String aAuth = aHeader.length() >= 6 ? new String(Base64.decode(aHeader.substring(6))) : "";

                if (aAuth.indexOf(":") < 0) {
                    aInputStream.close();

                    HttpResponse aResponse = HttpResponses.unauthorized();
                    HttpHeaders.setContentLength(aResponse, 0);

                    theContext.writeAndFlush(aResponse);
                    return;
                }

                // The split is at the first colon, so a decoded "admin:se:cret" gives user "admin"
                // and password "se:cret". An empty user or password is not rejected here.
                aUsername = aAuth.substring(0, aAuth.indexOf(":"));
                aPassword = aAuth.substring(aAuth.indexOf(":") + 1);
            }
        }

        //now that we know this request is valid, record whether we need to keep it alive or not
        theContext.channel().attr(KEEP_ALIVE).set(HttpHeaders.isKeepAlive(aRequest));

        // The flag tells the router whether to skip web console routes. Routing failures come back
        // as an error result carrying a status and message, not as an exception.
        HttpRouteMatch aResult = mRouter.findRoute(aRequest, mIgnoreWebConsole);

        if (aResult.isErrorResult()) {
            //build response using the error status and exit
            final DefaultHttpResponse aResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                    new HttpResponseStatus(aResult.getErrorStatus(),
                                           HttpResponses.scrubReasonPhrase(aResult.getErrorMsg())));
            // Content-Length 0 marks the error response as having no body, so the client does not
            // wait for one.
            aResponse.headers().set(HttpHeaders.Names.CONTENT_LENGTH, 0);

            aInputStream.close();
            theContext.writeAndFlush(aResponse);
        } else {
            try {
                // The parameter map is modified below when a form body is merged, so the match
                // must supply a mutable map. A db value captured from the path is preferred over a
                // db query parameter, and only the parameter's first value is taken.
                final Map<String, List<String>> aParameters = aResult.getParameters();

                //now check if we are dealing with a connection based route
                final String aDb = aResult.getMatches().containsKey("db") ? aResult.getMatches().get("db") :
                                    (aParameters.containsKey("db") ? Iterables.getFirst(aParameters.get("db"), null) : null);
                // A path match named tid must be a valid UUID; a malformed one throws here and is
                // reported through the catch below.
                final UUID aTx = aResult.getMatches().containsKey("tid") ? UUID.fromString(aResult.getMatches().get("tid")) : null;

                // form encoded bodies are merged into the request parameters
                if (aRequest.getMethod() == HttpMethod.POST || aRequest.getMethod() == HttpMethod.PUT) {
                    MediaType aMediaType = aResult.getContentType();

                    // The whole body is read as a string and parsed as a query string with no path
                    // part. Merged keys replace query parameters of the same name, and the stream
                    // is swapped for an empty one because its content has been consumed.
                    if (aInputStream != null && aMediaType != null && aMediaType.is(MediaType.FORM_DATA)) {
                        QueryStringDecoder aDecoder = new QueryStringDecoder(HttpStreams.readString(aInputStream), false);

                        aParameters.putAll(aDecoder.parameters());

                        aInputStream = HttpStreams.empty();
                    }
                }

                final String aReasoningValue;
                final Optional<ReasoningType> aReasoningType;

                // A missing reasoning parameter means NONE. A value that names no known type fails
                // with an error that lists the valid labels.
                if (aParameters.containsKey("reasoning")) {
                    aReasoningValue = Iterables.getFirst(aParameters.get("reasoning"), null);
                    aReasoningType = ReasoningType.getReasoningType(aReasoningValue);
                }
                else {
                    aReasoningValue = "";
                    aReasoningType = Optional.of(ReasoningType.NONE);
                }

                if (!aReasoningType.isPresent()) {
                    throw InvalidConnectionConfigurationException.invalidPropertyValue("reasoning", aReasoningValue, ReasoningType.labels());
                }

                // Everything later handlers and the response encoder need about this request
                // travels in this context, including the request headers that decide gzip and the
                // route whose encoder is tried first.
                SPECMessageContext aContext = SPECMessageContext.newBuilder()
                                                                .auth(AuthToken.create(aUsername, aPassword.toCharArray()))
                                                                .reasoning(aReasoningType.get())
                                                                .database(aDb)
                                                                .tx(aTx)
                                                                .set(HTTPConnectionContext.ROUTE, aResult.getRoute())
                                                                .set(HTTPConnectionContext.MATCHES, aResult.getMatches())
                                                                .set(HTTPConnectionContext.PARAMETERS, aParameters)
                                                                .set(HTTPConnectionContext.RETURN_TYPE, aResult.getReturnTypes())
                                                                .set(HTTPConnectionContext.CONTENT_TYPE, aResult.getContentType())
                                                                .set(HTTPConnectionContext.HEADERS, aRequest.headers())
                                                                .build();

                Message<SPECMessageContext, ?> aMessage = null;

                // A route with its own decoder uses it unconditionally; other routes fall back to
                // the shared decoders.
                if (!aResult.getRoute().getDecoder().isPresent()) {
                    for (RequestBodyDecoder aDecoder : mDecoders) {
                        // Only the first decoder that accepts the datatype and content type is
                        // tried; a decode failure does not move on to the next decoder.
                        if (aDecoder.canDecode(aResult.getRoute().getDatatype(), aResult.getContentType())) {
                            // now try and turn the message into an object
                            if (aInputStream != null) {
                                Object aDecodedResult;
                                try {
                                    // When the decoder fails, the stream is closed before the
                                    // exception is rethrown; the catch below then reports it.
                                    aDecodedResult = aDecoder.decode(aContext, aInputStream);
                                } catch (DecodingException aDecodingError) {
                                    aInputStream.close();
                                    throw aDecodingError;
                                }


                                // Each message gets a fresh random id, with its type and datatype
                                // taken from the route.
                                aMessage = Message.create(UUID.randomUUID(),
                                                          aResult.getRoute().getMessageType(),
                                                          aResult.getRoute().getDatatype(),
                                                          aContext,
                                                          aDecodedResult);
                            } else {
                                LOGGER.debug("Received a null InputStream for the request");
                                theContext.writeAndFlush(HttpResponses.serverError("No input was found"));
                                return;
                            }

                            break;
                        }
                    }
                } else {
                    aMessage = Message.create(UUID.randomUUID(),
                                              aResult.getRoute().getMessageType(),
                                              aResult.getRoute().getDatatype(),
                                              aContext,
                                              ((RequestBodyDecoder) aResult.getRoute().getDecoder().get()).decode(aContext, aInputStream));
                }

                // A null message means no shared decoder accepted the request, which is answered
                // with a plain 500.
                if (aMessage != null) {
                    theContext.fireChannelRead(aMessage);
                } else {
                    LOGGER.debug("Got a route match, but was unable to decode the request.");
                    theContext.writeAndFlush(HttpResponses.serverError());
                }
            } catch (Throwable aThrowable) {
                // Any failure, including invalid parameters and decode errors, closes the body
                // stream and is passed to the pipeline's exception handling instead of being
                // answered here.
                if (aInputStream != null) {
                    aInputStream.close();
                }
                theContext.fireExceptionCaught(aThrowable);
            }
        }
    }

    /**
     * Parses a semicolon separated list of key=value pairs into a map; entries that are not
     * exactly one key and one value are skipped.
     */
    private Map<String, String> getPropsFromConnectionString(String theConnString) {
        final Map<String, String> aProps = Maps.newHashMap();

        // Entries are trimmed and empty ones dropped. For "a=1; ;b=2=3" the result is {a=1},
        // because "b=2=3" splits into three parts.
        for (String aKeyValue : Splitter.on(';').omitEmptyStrings().trimResults().split(theConnString)) {
            String aPair[] = aKeyValue.split("=");

            if (aPair.length == 2) {
                aProps.put(aPair[0], aPair[1]);
            }
        }

        return aProps;
    }
}
