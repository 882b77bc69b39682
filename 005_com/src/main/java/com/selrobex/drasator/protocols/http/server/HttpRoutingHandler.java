/*
 * Turns each parsed HTTP request into an RPC Message for the next handler. The Router picks a
 * route and parses its parameters. Basic credentials are then checked, unless security is off or
 * the route's message type is excluded. Path matches, parameters, form fields and the reasoning
 * flag are gathered into a SPECMessageContext. The body is decoded either by the route's own
 * decoder or by the first registered RequestBodyDecoder that accepts the route's datatype and
 * content type. One instance serves every channel, so the option fields set through setOptions are
 * shared by all of them. Rejected requests get a response written directly and are never fired
 * onward.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.common.base.Options;
import com.selrobex.common.netty.codec.http.HttpResponses;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.rpc.AuthToken;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.common.protocols.server.ServerOptions;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.http.HTTPProtocolConsts;
import com.selrobex.drasator.protocols.http.server.io.HttpStream;
import com.selrobex.drasator.protocols.http.server.io.HttpStreams;
import com.selrobex.drasator.protocols.http.server.io.RequestBodyDecoder;
import com.selrobex.drasator.protocols.http.server.route.HttpRoute;
import com.selrobex.drasator.protocols.http.server.route.HttpRouteMatch;
import com.selrobex.drasator.protocols.http.server.route.Router;
import com.selrobex.drasator.server.InvalidConnectionConfigurationException;
import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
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
import io.netty.handler.codec.http.HttpConstants;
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
 * Handler which takes incoming {@link HttpRequest requests}, maps them to
 * {@link com.selrobex.drasator.protocols.http.server.route.HttpRoute routes} if possible, and generates a {@link Message}
 * instance which is passed along the pipeline.
 */
@Singleton
@ChannelHandler.Sharable
public final class HttpRoutingHandler extends ChannelInboundHandlerAdapter implements HTTPProtocolConsts {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpRoutingHandler.class);

    private final Router mRouter;

    private final ImmutableSet<RequestBodyDecoder> mDecoders;

    /**
     * Message types whose routes skip the Authorization check; consulted only when routing
     * succeeded, so error results always go through the check.
     */
    private final ImmutableSet<MessageType> mExcludedMessageTypes;

    /**
     * Until setOptions is called, security stays on, the web console is reachable and the
     * parameter cap is the option default of 1024.
     */
    private Options mOptions = Options.create();

    private boolean mSecurityDisabled = false;

    private boolean mIgnoreWebConsole = false;

    /**
     * Caps both the parameters the Router parses from the URI and the form fields decoded from a
     * POST or PUT body.
     */
    private int mMaxParameters = HttpServerOptions.MAX_REQUEST_PARAMETERS.getDefaultValue();

    public HttpRoutingHandler(final ImmutableSet<HttpRoute> theRoutes,
                              final ImmutableSet<RequestBodyDecoder> theDecoders,
                              final ImmutableSet<MessageType> theExcludedMessageTypes) {
        // The Router is built once from the route set and reused for every request.
        mRouter = new Router(theRoutes);
        mDecoders = theDecoders;
        mExcludedMessageTypes = theExcludedMessageTypes;
    }

    /**
     * Replaces the options and recomputes the cached flags once here rather than per request;
     * WEB_CONSOLE=false becomes ignore=true for the Router.
     */
    public void setOptions(final Options theServerOptions) {
        mOptions = theServerOptions;
        mSecurityDisabled = theServerOptions.is(ServerOptions.SECURITY_DISABLED);
        mIgnoreWebConsole = !theServerOptions.is(HttpServerOptions.WEB_CONSOLE);
        mMaxParameters = mOptions.get(HttpServerOptions.MAX_REQUEST_PARAMETERS);
    }

    /**
     * Finds a matching route for the request, checks its credentials, and forwards a decoded
     * {@link Message} down the pipeline.
     *
     * @param theContext the current channel context
     * @param theMessage the HTTP request message
     * @throws Exception if an error occurs
     */
    @Override
    public void channelRead(final ChannelHandlerContext theContext, final Object theMessage) throws Exception {
        // Anything other than an HttpRequest is dropped here and never reaches later handlers.
        if (!(theMessage instanceof HttpRequest)) {
            return;
        }

        final HttpRequest aRequest = (HttpRequest) theMessage;

        // A request the HTTP codec failed to parse is not routed. Its cause is rethrown, with
        // Exceptions unchanged and anything else passed to Throwables.propagate.
        if (aRequest.getDecoderResult().isFailure()) {
            final Throwable aThrowable = aRequest.getDecoderResult().cause();

            Throwables.propagateIfInstanceOf(aThrowable, Exception.class);

            Throwables.propagate(aThrowable);
        }

        // Requests carrying a body expose it through HttpStreamHolder; others get an empty stream,
        // so the close and decode calls below still have a stream.
        HttpStream aInputStream = aRequest instanceof HttpStreamHolder ? ((HttpStreamHolder) aRequest).get() : HttpStreams.empty();

        // Routing runs before authentication so that the route's message type can decide whether
        // credentials are required.
        HttpRouteMatch aResult = mRouter.findRoute(aRequest, mIgnoreWebConsole, mMaxParameters);

        final boolean aIsExcluded = !aResult.isErrorResult() && mExcludedMessageTypes.contains(aResult.getRoute().getMessageType());

        final String aUsername;
        final String aPassword;

        // Handle authorization if configured to use it
        if (!mSecurityDisabled && !(aIsExcluded)) {

            // Without an Authorization header the reply is a 401 with a zero content length, and
            // the stream is closed first so the body is not left open.
            if (!aRequest.headers().contains("Authorization")) {
                // if we haven't set any credentials then close the request and request basic auth
                aInputStream.close();
                HttpResponse aResponse = HttpResponses.unauthorized();
                HttpHeaders.setContentLength(aResponse, 0);
                theContext.writeAndFlush(aResponse);
                return;
            }
            else {
                // We have credentials set! Use them
                String aAuth = decodeBasicCredentials(aRequest.headers().get("Authorization"));
                // Null covers a non-Basic scheme, undecodable Base64, or decoded text without a
                // colon.
                if (aAuth == null) {
                    // the credentials could not be read, so close the request and request basic auth
                    aInputStream.close();
                    HttpResponse aResponse = HttpResponses.unauthorized();
                    HttpHeaders.setContentLength(aResponse, 0);
                    theContext.writeAndFlush(aResponse);
                    return;
                }
                // Splits at the first colon, so a decoded value of user:pa:ss gives username user
                // and password pa:ss; decodeBasicCredentials has already ensured that a colon
                // exists.
                aUsername = aAuth.substring(0, aAuth.indexOf(":"));
                aPassword = aAuth.substring(aAuth.indexOf(":") +1);
            }
        }
        else {
            // We don't care about authorization, so set any username / password just to get the connection
            aUsername = "anonymous";
            // The message context still needs an AuthToken, so a fixed anonymous pair is used when
            // no check is made.
            aPassword = "anonymous";
        }

        // Keep-alive is stored on the channel before the remaining responses of this method, for
        // use by handlers that write the response later.
        theContext.channel().attr(KEEP_ALIVE).set(HttpHeaders.isKeepAlive(aRequest));

        // Routing failures reply with the Router's status code and a scrubbed reason phrase.
        // Because this comes after the auth check, an unauthenticated request to an unknown path
        // gets 401 rather than the routing error.
        if (aResult.isErrorResult()) {
            DefaultHttpResponse aResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                                                                        new HttpResponseStatus(aResult.getErrorStatus(),
                                                                                               HttpResponses.scrubReasonPhrase(aResult.getErrorMsg())));
            aResponse.headers().set("Content-Length", 0);
            aInputStream.close();
            theContext.writeAndFlush(aResponse);
            return;
        }

        try {
            final Map<String, List<String>> aParameters = aResult.getParameters();

            // A db captured from the path wins over the first db value in the parsed parameters.
            // With neither, no database is set. Form fields are merged only later, so they are not
            // consulted here.
            final String aDb = aResult.getMatches().containsKey("db") ?
                    aResult.getMatches().get("db") :
                    aParameters.containsKey("db") ? Iterables.getFirst(aParameters.get("db"), null) : null;

            // A tid path match must be a valid UUID string; otherwise UUID.fromString throws and
            // the outer catch passes the error down the pipeline.
            final UUID aTx = aResult.getMatches().containsKey("tid") ?
                    UUID.fromString(aResult.getMatches().get("tid")) :
                    null;

            // Form-encoded POST or PUT bodies are read whole as a query string and their fields
            // merged into the parameters, replacing entries with the same key. The stream is then
            // swapped for an empty one because its content has been consumed.
            if ((aRequest.getMethod() == HttpMethod.POST || aRequest.getMethod() == HttpMethod.PUT) &&
                    aInputStream != null && aResult.getContentType() != null && aResult.getContentType().is(MediaType.FORM_DATA)) {
                QueryStringDecoder aDecoder = new QueryStringDecoder(HttpStreams.readString(aInputStream), HttpConstants.DEFAULT_CHARSET, false, mMaxParameters);
                aParameters.putAll(aDecoder.parameters());
                aInputStream = HttpStreams.empty();
            }

            // We may set reasoning in a couple ways...
            String aReasoningValue = "";
            boolean aReasoningFlag;

            try {
                // reasoning takes precedence over infer. Boolean.parseBoolean is true only for a
                // case-insensitive true, so a missing key, an empty list, an empty value or yes
                // all give false.
                if (aParameters.containsKey("reasoning")) {
                    // Assume 'reasoning' is a boolean property
                    aReasoningValue = Iterables.getFirst(aParameters.get("reasoning"), null);
                }
                else if (aParameters.containsKey("infer")) {
                    aReasoningValue = Iterables.getFirst(aParameters.get("infer"), null);
                }
                aReasoningFlag = Boolean.parseBoolean(aReasoningValue);
            }
            catch (Exception e) {
                // Any failure here is reported as an invalid value for the reasoning property,
                // listing true and false as the accepted values.
                throw InvalidConnectionConfigurationException.invalidPropertyValue("reasoning", aReasoningValue,
                        Boolean.TRUE + ", " + Boolean.FALSE);
            }

            // The context bundles the credentials, flags and route details that later handlers
            // read back through the HTTPConnectionContext keys.
            final SPECMessageContext aContext = SPECMessageContext.newBuilder()
                    .auth(AuthToken.create(aUsername, aPassword.toCharArray()))
                    .reasoning(aReasoningFlag)
                    .database(aDb)
                    .tx(aTx)
                    .set(HTTPConnectionContext.ROUTE, aResult.getRoute())
                    .set(HTTPConnectionContext.MATCHES, aResult.getMatches())
                    .set(HTTPConnectionContext.PARAMETERS, aParameters)
                    .set(HTTPConnectionContext.RETURN_TYPE, aResult.getReturnTypes())
                    .set(HTTPConnectionContext.CONTENT_TYPE, aResult.getContentType())
                    .set(HTTPConnectionContext.HEADERS, aRequest.headers())
                    .build();

            Message aMessage = null;

            // A route with its own decoder always uses it. Otherwise the registered decoders are
            // tried in set iteration order, and the first whose canDecode accepts the route's
            // datatype and content type wins.
            if (!aResult.getRoute().getDecoder().isPresent()) {
                for (RequestBodyDecoder aDecoder : mDecoders) {
                    if (aDecoder.canDecode(aResult.getRoute().getDatatype(), aResult.getContentType())) {
                        // This 500 reply returns without closing anything, as there is no stream.
                        if (aInputStream == null) {
                            LOGGER.debug("Received a null InputStream for the request");
                            theContext.writeAndFlush(HttpResponses.serverError("No input was found"));
                            return;
                        }
                        final Object aDecodedResult;

                        // On a DecodingException the stream is closed before rethrowing; the outer
                        // catch then forwards the exception to exceptionCaught.
                        try {
                            aDecodedResult = aDecoder.decode(aContext, aInputStream);
                        }
                        catch (DecodingException e) {
                            aInputStream.close();
                            throw e;
                        }

                        // Each message gets a fresh random id.
                        aMessage = Message.create(UUID.randomUUID(),
                                                  aResult.getRoute().getMessageType(),
                                                  aResult.getRoute().getDatatype(),
                                                  aContext,
                                                  aDecodedResult);
                        break;
                    }
                }
            }
            else {
                aMessage = Message.create(UUID.randomUUID(),
                                          aResult.getRoute().getMessageType(),
                                          aResult.getRoute().getDatatype(),
                                          aContext,
                                          aResult.getRoute().getDecoder().get().decode(aContext, aInputStream));
            }

            // A null message here means no registered decoder accepted the datatype and content
            // type, which is answered with a generic 500.
            if (aMessage != null) {
                theContext.fireChannelRead(aMessage);
            }
            else {
                LOGGER.debug("Got a route match, but was unable to decode the request.");
                if (aInputStream != null) {
                    aInputStream.close();
                }
                theContext.writeAndFlush(HttpResponses.serverError());
            }
        }
        catch (Throwable e) {
            // Other failures, such as a bad tid, a reasoning error or a decoder exception, go to
            // exceptionCaught so later handlers can answer them; the stream is closed afterwards.
            theContext.fireExceptionCaught(e);
            if (aInputStream != null) {
                aInputStream.close();
            }
        }
    }

    /**
     * Returns the decoded user:password text of a Basic Authorization header, or null when the
     * header is absent, uses another scheme, fails to decode or lacks a colon. The six-character
     * prefix Basic plus a space is matched case-insensitively.
     */
    private static String decodeBasicCredentials(final String theHeader) {
        if (theHeader == null || !theHeader.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        final String aAuth;
        try {
            // The decoded bytes become text using the platform default charset.
            aAuth = new String(Base64.decode(theHeader.substring(6)));
        }
        catch (Exception e) {
            return null;
        }
        return aAuth.indexOf(':') < 0 ? null : aAuth;
    }

    /**
     * Parses key=value pairs separated by semicolons, trimming each pair and skipping empty ones.
     * A pair must split into exactly two parts, so a=1;b;c=2=3;d= yields only a=1.
     */
    private Map<String, String> getPropsFromConnectionString(String theConnString) {
        Map<String, String> aProps = Maps.newHashMap();

        for (String aKeyValue : Splitter.on(';').omitEmptyStrings().trimResults().split(theConnString)) {
            String[] aPair = aKeyValue.split("=");
            if (aPair.length == 2) {
                aProps.put(aPair[0], aPair[1]);
            }
        }
        return aProps;
    }
}
