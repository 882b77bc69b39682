/*
 * Serves static files from a web root for GET requests and passes every request it does not answer
 * to the next inbound handler. A request URI is decoded and filtered by sanitizeUri, resolved
 * against the root, replaced by index.html for directories, and checked against If-Modified-Since
 * before the file is sent. The response head carries length, date, cache and content-type headers.
 * The body then follows either as a zero-copy file region or, when an SslHandler is in the
 * pipeline, as 8192-byte chunks that need a ChunkedWriteHandler nearer the head of the pipeline.
 * The handler is marked sharable, with fields fixed at construction and per-request state held
 * only in locals.
 */
package com.selrobex.drasator.protocols.http.server;

import com.google.common.base.Charsets;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelProgressiveFuture;
import io.netty.channel.ChannelProgressiveFutureListener;
import io.netty.channel.DefaultFileRegion;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpChunkedInput;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.stream.ChunkedFile;

import java.io.File;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.activation.MimetypesFileTypeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ChannelHandler.Sharable
public final class FileServerHandler extends ChannelInboundHandlerAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileServerHandler.class);

    public static final String HTTP_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss zzz";

    public static final String HTTP_DATE_GMT_TIMEZONE = "GMT";

    /**
     * Seven days in seconds, 604800; used both as the Expires offset and as the Cache-Control
     * max-age.
     */
    public static final long HTTP_CACHE_SECONDS = TimeUnit.SECONDS.convert(7, TimeUnit.DAYS); // a week

    private final File mWebRoot;

    /**
     * Prefix stripped from decoded request paths; stored without a trailing slash, so a "/"
     * argument becomes "".
     */
    private final String mContextPath;

    public FileServerHandler(File theWebRoot, String theContextPath) {
        mWebRoot = theWebRoot;
        mContextPath = removeTrailingSlash(theContextPath);
    }

    @Override
    public void channelRead(ChannelHandlerContext theContext, Object theMessage) throws Exception {
        // Stays false for non-request messages, non-GET methods and files that do not exist, which
        // all go to the next handler at the end.
        boolean aWasHandled = false;
        if(theMessage instanceof HttpRequest) {
            HttpRequest aRequest = (HttpRequest) theMessage;
            if (aRequest.getMethod() == HttpMethod.GET) {
                String aPath = sanitizeUri(aRequest.getUri());
                // A URI rejected by sanitizeUri gets no error response here; the request is passed
                // on for later handlers to deal with.
                if (aPath == null) {
                    super.channelRead(theContext, theMessage);
                    return;
                }

                File aRequestedFile = new File(mWebRoot, aPath);
                if (aRequestedFile.exists()) {
                    if (aRequestedFile.isDirectory()) {
                        // A directory is served through its index.html; a directory without one
                        // gets 403 and the connection is closed.
                        File anIndexInDir = new File(mWebRoot, aPath + "/index.html");
                        if (anIndexInDir.exists()) {
                            aRequestedFile = anIndexInDir;
                        }
                        else {
                            sendError(theContext, HttpResponseStatus.FORBIDDEN);
                            return;
                        }
                    }

                    String ifModifiedSince = aRequest.headers().get("If-Modified-Since");
                    if (ifModifiedSince != null && !ifModifiedSince.isEmpty()) {
                        SimpleDateFormat dateFormatter = new SimpleDateFormat(HTTP_DATE_FORMAT, Locale.US);
                        // A header that does not match HTTP_DATE_FORMAT parses to null, and the
                        // whole file is sent.
                        Date ifModifiedSinceDate = dateFormatter.parse(ifModifiedSince, new ParsePosition(0));

                        // Only compare up to the second because the datetime format we send to the client does not have millisecond
                        // precision
                        long ifModifiedSinceDateSeconds = ifModifiedSinceDate != null ? ifModifiedSinceDate.getTime() / 1000 : 0;
                        long fileLastModifiedSeconds = aRequestedFile.lastModified() / 1000;
                        // Only an exact match of whole seconds gives 304. For example,
                        // lastModified 12,345,678 ms gives 12,345 s, and a header parsing to
                        // 12,345,000 ms also gives 12,345, so 304 is sent; any other second sends
                        // the whole file.
                        if (ifModifiedSinceDate != null && ifModifiedSinceDateSeconds == fileLastModifiedSeconds) {
                            sendNotModified(theContext);
                            return;
                        }
                    }
                    // Opened read-only; the file region or chunked input written below reads from
                    // it, and its length fixes both Content-Length and the number of bytes sent.
                    RandomAccessFile raf = new RandomAccessFile(aRequestedFile, "r");
                    long aFileLength = raf.length();

                    // A head-only response rather than a full one, so the body can follow as
                    // separate writes after it.
                    HttpResponse aResponse = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
                    aResponse.headers().set(HttpHeaders.Names.CONTENT_LENGTH, aFileLength);

                    setDateAndCacheHeaders(aResponse, aRequestedFile);
                    if (HttpHeaders.isKeepAlive(aRequest)) {
                        aResponse.headers().set(HttpHeaders.Names.CONNECTION, "keep-alive");
                    }


                    final String aFileName = aRequestedFile.getName();
                    // Fixed types are used for the three web-console file kinds; any other name is
                    // looked up in the shared MIME map.
                    if (aFileName.endsWith(".html")) {
                        aResponse.headers().set(HttpHeaders.Names.CONTENT_TYPE, "text/html");
                    }
                    else if (aFileName.endsWith(".js")) {
                        aResponse.headers().set(HttpHeaders.Names.CONTENT_TYPE, "application/javascript");
                    }
                    else if (aFileName.endsWith(".css")) {
                        aResponse.headers().set(HttpHeaders.Names.CONTENT_TYPE, "text/css");
                    }
                    else {
                        aResponse.headers().set(HttpHeaders.Names.CONTENT_TYPE, FILE_TYPE_MAP.getContentType(aRequestedFile));
                    }

                    // The head is written without a flush; the flush comes with the body or
                    // last-content write below.
                    theContext.write(aResponse);
                    ChannelFuture sendFileFuture;
                    ChannelFuture lastContentFuture;
                    // A DefaultFileRegion hands file bytes to the socket directly and cannot pass
                    // through SslHandler encryption, so it is used only on plain connections. It
                    // is followed by an explicit empty last content that ends the response and
                    // flushes all three writes.
                    if (theContext.pipeline().get(SslHandler.class) == null) {
                        sendFileFuture = theContext.write(new DefaultFileRegion(raf.getChannel(), 0, aFileLength), theContext.newProgressivePromise());
                        lastContentFuture = theContext.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT);
                    }
                    else {
                        // HttpChunkedInput emits its own last content after the file data, so the
                        // same future marks the end of the response.
                        sendFileFuture = theContext.writeAndFlush(new HttpChunkedInput(new ChunkedFile(raf, 0, aFileLength, 8192)),
                                                                                              theContext.newProgressivePromise());
                        lastContentFuture = sendFileFuture;
                    }

                    if (LOGGER.isDebugEnabled()) {
                        sendFileFuture.addListener(new ChannelProgressiveFutureListener() {
                            @Override
                            public void operationProgressed(ChannelProgressiveFuture theFuture,
                                                            long theProgress,
                                                            long theTotal) {
                                // A negative total means the size is unknown, so only the bytes
                                // sent so far are logged.
                                if (theTotal < 0) {
                                    LOGGER.debug("{} [{}] Transfer progress: {}", theFuture.channel(), aFileName, theProgress);
                                }
                                else {
                                    LOGGER.debug("{} [{}] Transfer progress: {}", theFuture.channel(), aFileName, theProgress + " / " + theTotal);
                                }
                            }

                            @Override
                            public void operationComplete(ChannelProgressiveFuture theFuture) {
                                LOGGER.debug("{} [{}] Transfer complete", theFuture.channel(), aFileName);
                            }
                        });
                    }

                    // Without keep-alive, the connection is closed once the final part of the
                    // response has been written.
                    if (!HttpHeaders.isKeepAlive(aRequest)) {
                        lastContentFuture.addListener(ChannelFutureListener.CLOSE);
                    }
                    aWasHandled = true;
                }
            }
        }

        if (!aWasHandled) {
            super.channelRead(theContext, theMessage);
        }
    }

    /**
     * Removes at most one trailing slash: "/app/" gives "/app", "/" gives "", "/app" is unchanged
     * and "/app//" gives "/app/".
     */
    private String removeTrailingSlash(String theUri) {
        if (!theUri.endsWith("/")) {
            return theUri;
        }

        return theUri.length() == 1 ? "" : theUri.substring(0, theUri.length() - 1);
    }

    /**
     * Sends a bodiless full response with the given status and closes the connection once it is
     * written.
     */
    private static void sendError(ChannelHandlerContext theContext, HttpResponseStatus status) {
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status);
        response.headers().set(HttpHeaders.Names.CONTENT_TYPE, "text/plain; charset=UTF-8");

        theContext.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }

    /**
     * Matches any URI that contains <, >, & or a double quote anywhere in it.
     */
    private static final Pattern INSECURE_URI = Pattern.compile(".*[<>&\"].*");

    /**
     * Returns the path to resolve under the web root, or null when the URI must not be served. It
     * URL-decodes as UTF-8, requires a leading slash, converts separators, rejects dot names and
     * unsafe characters, then strips through the first occurrence of the context path.
     */
    private String sanitizeUri(String theURI) {
        String uri = null;
        try {
            uri = URLDecoder.decode(theURI, Charsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch cannot be
            // reached.
            throw new AssertionError();
        }

        if (!uri.startsWith("/")) {
            return null;
        }

        // Convert file separators.
        uri = uri.replace('/', File.separatorChar);

        // Simplistic security check.
        if (uri.contains(File.separator + '.') ||
                uri.contains('.' + File.separator) ||
                uri.startsWith(".") || uri.endsWith(".") ||
                INSECURE_URI.matcher(uri).matches()) {
            // Any name that starts or ends with a dot is refused: "/a/../b" and "/.hidden" contain
            // a separator followed by a dot, and "/x." ends with one.
            return null;
        }

        int aIndex = 0;
        // indexOf searches the whole path, not just its start. With the "" context, indexOf
        // returns 0 and the path is unchanged; with "/app", "/app/x.html" becomes "/x.html".
        if ((aIndex = uri.indexOf(mContextPath)) > -1) {
            uri = uri.substring(aIndex + mContextPath.length());
        }

        return uri;
    }

    private static void sendNotModified(ChannelHandlerContext theContext) {
        // The 304 carries only a Date header, with no cache or length headers.
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_MODIFIED);
        setDateHeader(response);

        // Close the connection as soon as the response is sent.
        theContext.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }

    private static void setDateHeader(FullHttpResponse theResponse) {
        // The US locale keeps day and month names in English and GMT matches the zone that zzz
        // writes, as HTTP dates require. A new formatter on each call keeps this sharable handler
        // from sharing one SimpleDateFormat across threads, which that class does not support.
        SimpleDateFormat dateFormatter = new SimpleDateFormat(HTTP_DATE_FORMAT, Locale.US);
        dateFormatter.setTimeZone(TimeZone.getTimeZone(HTTP_DATE_GMT_TIMEZONE));

        Calendar time = new GregorianCalendar();
        theResponse.headers().set(HttpHeaders.Names.DATE, dateFormatter.format(time.getTime()));
    }

    private static void setDateAndCacheHeaders(HttpResponse theResponse, File theFile) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat(HTTP_DATE_FORMAT, Locale.US);
        dateFormatter.setTimeZone(TimeZone.getTimeZone(HTTP_DATE_GMT_TIMEZONE));

        // Date header
        Calendar time = new GregorianCalendar();
        theResponse.headers().set(HttpHeaders.Names.DATE, dateFormatter.format(time.getTime()));

        // Add cache headers
        time.add(Calendar.SECOND, (int) HTTP_CACHE_SECONDS);
        // Date was taken before time was advanced by 604800 seconds just above, so Expires is
        // exactly one week after Date.
        theResponse.headers().set(HttpHeaders.Names.EXPIRES, dateFormatter.format(time.getTime()));
        theResponse.headers().set(HttpHeaders.Names.CACHE_CONTROL, "private, max-age=" + HTTP_CACHE_SECONDS);
        // Last-Modified uses the file's modification time, the value a client sends back in
        // If-Modified-Since and that channelRead compares to the second.
        theResponse.headers().set(HttpHeaders.Names.LAST_MODIFIED, dateFormatter.format(new Date(theFile.lastModified())));
    }

    /**
     * Shared by all instances; consulted only for files whose names do not end in .html, .js or
     * .css.
     */
    public static final MimetypesFileTypeMap FILE_TYPE_MAP = new MimetypesFileTypeMap();
}
