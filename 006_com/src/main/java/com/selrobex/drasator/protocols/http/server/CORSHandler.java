package com.selrobex.drasator.protocols.http.server;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.util.AttributeKey;

import java.util.List;

/**
 * A channel handler which manages CORS for preflight and origin validation / rejection.
 *
 */
public final class CORSHandler extends ChannelDuplexHandler {

    // the server's accepted origins
    private final ImmutableList<String> mAllowedOrigins;

    // if the server accepts all origins
    private final boolean mAllowAllOrigins;

    private static final String WILDCARD = "*";

    /**
     * An empty list, or a list holding only "*", allows every origin. A "*" mixed with other
     * entries is matched only as the literal string "*".
     */
    public CORSHandler(final List<String> theAllowedOrigins) {
        // Guava's copyOf throws NullPointerException for a null list or any null entry, so
        // configuration must supply non-null origins.
        mAllowedOrigins = ImmutableList.copyOf(theAllowedOrigins);
        mAllowAllOrigins = mAllowedOrigins.isEmpty() || (mAllowedOrigins.size() == 1 && mAllowedOrigins.get(0).equals(WILDCARD));
    }

    // allowed HTTP methods
    private final List<HttpMethod> mAllowedMethods = Lists.newArrayList(HttpMethod.GET,
                                                                        HttpMethod.POST,
                                                                        HttpMethod.PUT,
                                                                        HttpMethod.DELETE,
                                                                        HttpMethod.HEAD,
                                                                        HttpMethod.PATCH);

    // container for CORS data
    private static final AttributeKey<CORSInfo> CORS = AttributeKey.valueOf("CORS");

    /**
     * The {@link com.selrobex.drasator.protocols.http.server.CORSHandler CORSHandler} inspects
     * HTTP requests for their CORS request data, determining whether an Origin header has been
     * populated and is OK.
     *
     * <p>If the <code>Origin</code> header is present and it is accepted (or no domains have been restricted via
     * configuration), it is stored in the channel and sent with the channel's HTTP response.
     *
     * <p>CORS preflight determination is also made here.
     *
     */
    @Override
    public void channelRead(final ChannelHandlerContext theChannelHandlerContext,
                                  final Object theMessage) throws Exception {

        if (theMessage instanceof HttpRequest) {

            final HttpRequest aRequest = (HttpRequest) theMessage;

            // each request starts without CORS data from an earlier request on this channel
            theChannelHandlerContext.attr(CORS).set(null);

            // Requests without an Origin header store no CORS data, so their responses go out
            // without CORS headers.
            if (aRequest.headers().names().contains(HttpHeaders.Names.ORIGIN)) {

                final String aOrigin = aRequest.headers().get(HttpHeaders.Names.ORIGIN);
                final boolean aAllowedOrigin = mAllowAllOrigins || mAllowedOrigins.contains(aOrigin);
                // OPTIONS is not in the allowed methods, so an OPTIONS request with an Origin
                // always skips this branch and is handled as a possible preflight below.
                final boolean aAllowedMethod = mAllowedMethods.contains(aRequest.getMethod());

                if (aAllowedOrigin && aAllowedMethod) {

                    final CORSInfo aInfo = CORSInfo.builder()
                                                        .allowedOrigin(mAllowAllOrigins
                                                                        ? WILDCARD
                                                                        : aOrigin)
                                                        .allowedMethod(aRequest.getMethod().name())
                                                        .build();

                    theChannelHandlerContext.attr(CORS).set(aInfo);
                }
                else if (aAllowedOrigin && aRequest.getMethod().equals(HttpMethod.OPTIONS)) {

                    // Both headers may be absent. A missing requested method makes the contains
                    // check below false, so no preflight data is stored.
                    final String aMethodName = aRequest.headers().get(HttpHeaders.Names.ACCESS_CONTROL_REQUEST_METHOD);
                    final String aRequestHeaders = aRequest.headers().get(HttpHeaders.Names.ACCESS_CONTROL_REQUEST_HEADERS);

                    // a plain OPTIONS request carries no requested method
                    final HttpMethod aReqMethod = aMethodName == null ? null : HttpMethod.valueOf(aMethodName);

                    // ArrayList.contains(null) is false, so only a preflight that names one of the
                    // six allowed methods is answered with CORS headers.
                    if (mAllowedMethods.contains(aReqMethod)) {

                        // When all origins are allowed the reply uses "*" instead of echoing the
                        // caller's origin. Requested headers are reflected back unchanged, or as
                        // "" when absent.
                        final CORSInfo aCors = CORSInfo.builder()
                                                            .preflight(true)
                                                            .allowedOrigin(mAllowAllOrigins
                                                                            ? WILDCARD
                                                                            : aOrigin)
                                                            .allowedMethod(aMethodName)
                                                            .requestHeaders(Strings.isNullOrEmpty(aRequestHeaders)
                                                                            ? ""
                                                                            : aRequestHeaders)
                                                            .build();

                        theChannelHandlerContext.attr(CORS).set(aCors);
                    }
                }
            }

            // The request is always passed on, even when the origin is rejected. Rejection only
            // means no CORS headers are added, and the browser then refuses the response.
            theChannelHandlerContext.fireChannelRead(aRequest);
        }
        else {

            // Non-HTTP messages pass through untouched.
            super.channelRead(theChannelHandlerContext, theMessage);
        }
    }

    /**
     * Any information stored in the Channel is populated into the
     * outgoing HTTP response. If the user attempted a preflight CORS
     * request, the allowed headers are populated in this response as well
     * and the status is set to OK. Otherwise, just the allowed origin and
     * method are sent back to the browser as headers.
     *
     */
    @Override
    public void write(final ChannelHandlerContext theChannelHandlerContext,
                      final Object theMessage,
                      final ChannelPromise theChannelPromise) throws Exception {

        if (theMessage instanceof HttpResponse) {

            final HttpResponse aResponse = (HttpResponse) theMessage;

            if (theChannelHandlerContext.attr(CORS).get() != null) {

                final CORSInfo aInfo = theChannelHandlerContext.attr(CORS).get();

                aResponse.headers().set(HttpHeaders.Names.ACCESS_CONTROL_ALLOW_METHODS, aInfo.getAllowedMethod())
                                    .set(HttpHeaders.Names.ACCESS_CONTROL_ALLOW_ORIGIN, aInfo.getAllowedOrigin());

                if (aInfo.isPreflight()) {

                    // A preflight reply is forced to 200 whatever status the downstream handlers
                    // set.
                    aResponse.setStatus(HttpResponseStatus.OK);
                    aResponse.headers().set(HttpHeaders.Names.ACCESS_CONTROL_ALLOW_HEADERS, aInfo.getRequestHeaders());
                }

                // This write starts at this handler's context, so it goes to the next outbound
                // handler and does not re-enter this method. Unlike the pass-through write, it
                // also flushes.
                theChannelHandlerContext.writeAndFlush(aResponse, theChannelPromise);
                // Returning here keeps the response from being written a second time below.
                return;
            }
        }

        super.write(theChannelHandlerContext, theMessage, theChannelPromise);
    }
}
