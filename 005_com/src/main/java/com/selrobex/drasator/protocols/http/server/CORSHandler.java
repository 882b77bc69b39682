/*
 * Adds CORS response headers to HTTP traffic by remembering, for each request, what its response
 * must carry. channelRead inspects each request head that has an Origin header and decides whether
 * it is an allowed plain request or an allowed preflight. It then stores a CORSInfo under the CORS
 * attribute of the handler context. write later reads that attribute and stamps the headers onto
 * each HttpResponse passing out. The attribute is reset at the start of every request head, so a
 * request that is not allowed leaves it null and its response goes out unchanged.
 */
package com.selrobex.drasator.protocols.http.server;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.util.AttributeKey;

import java.util.List;

import static io.netty.handler.codec.http.HttpHeaders.Names.ACCESS_CONTROL_ALLOW_HEADERS;
import static io.netty.handler.codec.http.HttpHeaders.Names.ACCESS_CONTROL_ALLOW_METHODS;
import static io.netty.handler.codec.http.HttpHeaders.Names.ACCESS_CONTROL_ALLOW_ORIGIN;
import static io.netty.handler.codec.http.HttpHeaders.Names.ACCESS_CONTROL_REQUEST_HEADERS;
import static io.netty.handler.codec.http.HttpHeaders.Names.ACCESS_CONTROL_REQUEST_METHOD;
import static io.netty.handler.codec.http.HttpHeaders.Names.ORIGIN;

/**
 * Handler for injecting CORS headers in the incoming and outgoing messages.
 */
public final class CORSHandler extends ChannelDuplexHandler {

    /**
     * True when the configured list is empty or is exactly ["*"]; then every origin passes and the
     * response advertises "*" rather than echoing the caller's origin.
     */
    private final boolean mAllowAllOrigins;
    private final ImmutableList<String> mAllowedOrigins;

    public CORSHandler(List<String> theAllowedOrigins) {
        mAllowedOrigins = ImmutableList.copyOf(theAllowedOrigins);
        mAllowAllOrigins = mAllowedOrigins.isEmpty() || (mAllowedOrigins.size() == 1 && mAllowedOrigins.get(0).equals(WILDCARD));
    }

    private static final String WILDCARD = "*";

    /**
     * OPTIONS is absent, so an OPTIONS request never takes the plain branch and is checked as a
     * preflight instead; TRACE and CONNECT requests with an Origin get no headers.
     */
    private final List<HttpMethod> mAllowedMethods = Lists.newArrayList(HttpMethod.GET, HttpMethod.POST, HttpMethod.PUT, HttpMethod.DELETE, HttpMethod.HEAD, HttpMethod.PATCH);

    @Override
    public void channelRead(ChannelHandlerContext theChannelHandlerContext, Object theMessage) throws Exception {
        if (theMessage instanceof HttpRequest) {
            HttpRequest aRequest = (HttpRequest) theMessage;
            // Cleared before any check so that info from an earlier request on the same context
            // cannot be applied to this request's response.
            theChannelHandlerContext.attr(CORS).set(null);
            if (aRequest.headers().names().contains(ORIGIN)) {
                String aOrigin = aRequest.headers().get(ORIGIN);
                boolean aAllowedOrigin = mAllowAllOrigins || mAllowedOrigins.contains(aOrigin);
                boolean aAllowedMethod = mAllowedMethods.contains(aRequest.getMethod());

                if (aAllowedOrigin && aAllowedMethod) {
                    // allowed
                    CORSInfo aInfo = CORSInfo.builder().allowedOrigin(mAllowAllOrigins ? WILDCARD : aOrigin)
                                             .allowedMethod(aRequest.getMethod().name())
                                             .build();

                    theChannelHandlerContext.attr(CORS).set(aInfo);
                }
                else if (aAllowedOrigin && aRequest.getMethod().equals(HttpMethod.OPTIONS)) {
                    String aMethodName = aRequest.headers().get(ACCESS_CONTROL_REQUEST_METHOD);
                    String aRequestHeaders = aRequest.headers().get(ACCESS_CONTROL_REQUEST_HEADERS);
                    // A missing Access-Control-Request-Method leaves aReqMethod null, which the
                    // method list never contains, so such a preflight gets no CORS headers.
                    HttpMethod aReqMethod = aMethodName == null ? null : HttpMethod.valueOf(aMethodName);

                    if (mAllowedMethods.contains(aReqMethod)) {
                        // An absent or empty Access-Control-Request-Headers becomes "", so the
                        // Allow-Headers value set in write is never null.
                        CORSInfo aCors = CORSInfo.builder().preflight(true)
                                                 .allowedOrigin(mAllowAllOrigins ? WILDCARD : aOrigin)
                                                 .allowedMethod(aMethodName)
                                                 .requestHeaders(Strings.isNullOrEmpty(aRequestHeaders) ? "" : aRequestHeaders)
                                                 .build();
                        theChannelHandlerContext.attr(CORS).set(aCors);
                    }
                }
            }
            // Every request head is forwarded unchanged, whether CORS applied or not; body chunks
            // and other messages take the else branch.
            theChannelHandlerContext.fireChannelRead(aRequest);
        }
        else {
            super.channelRead(theChannelHandlerContext, theMessage);
        }
    }

    private static final AttributeKey<CORSInfo> CORS = AttributeKey.valueOf("CORS");

    @Override
    public void write(ChannelHandlerContext theChannelHandlerContext, Object theMessage, ChannelPromise theChannelPromise) throws Exception {
        if (theMessage instanceof HttpResponse) {
            HttpResponse aResponse = (HttpResponse) theMessage;
            if (theChannelHandlerContext.attr(CORS).get() != null) {
                CORSInfo aInfo = theChannelHandlerContext.attr(CORS).get();
                aResponse.headers()
                    .set(ACCESS_CONTROL_ALLOW_METHODS, aInfo.getAllowedMethod())
                    .set(ACCESS_CONTROL_ALLOW_ORIGIN, aInfo.getAllowedOrigin());

                // A preflight response is forced to 200 OK, whatever status the handlers after
                // this one produced, and echoes the requested headers as allowed.
                if (aInfo.isPreflight()) {
                    aResponse.setStatus(HttpResponseStatus.OK);
                    aResponse.headers().set(ACCESS_CONTROL_ALLOW_HEADERS, aInfo.getRequestHeaders());
                }
                // The attribute is not cleared here, so each response written before the next
                // request head arrives carries the same headers. writeAndFlush on the context
                // passes the response on toward the codec, and the return keeps super.write from
                // writing it a second time.
                theChannelHandlerContext.writeAndFlush(aResponse, theChannelPromise);
                return;
            }
        }

        super.write(theChannelHandlerContext, theMessage, theChannelPromise);
    }
}
