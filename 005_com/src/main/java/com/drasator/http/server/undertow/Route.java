package com.drasator.http.server.undertow;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import io.undertow.server.HttpHandler;
import io.undertow.util.HttpString;
import io.undertow.util.Methods;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.ws.rs.core.MediaType;

/**
 * A route of the HTTP server: a path template, the methods it answers, the media types it consumes and produces,
 * whether it needs authentication, its priority, and the handler that answers it.
 */
public final class Route {

    private final HttpPath mPath;

    private final Set<HttpString> mMethods;

    private final List<MediaType> mProduces;

    private final List<MediaType> mConsumes;

    private final boolean mSecure;

    private final RequestPriority mPriority;

    private final HttpHandler mHandler;

    private Route(final RouteBuilder theBuilder) {
        mPath = theBuilder.mPath;
        mMethods = theBuilder.mMethods.build();
        mProduces = theBuilder.mProduces.build();
        mConsumes = theBuilder.mConsumes.build();
        mSecure = theBuilder.mSecure;
        mPriority = theBuilder.mPriority;
        mHandler = theBuilder.mHandler;
    }

    @Nonnull
    public static RouteBuilder builder(@Nonnull final String thePath) {
        return new RouteBuilder(HttpPath.of(thePath));
    }

    @Nonnull
    public HttpPath path() {
        return mPath;
    }

    /**
     * The methods this route answers; empty means any method.
     */
    @Nonnull
    public Set<HttpString> methods() {
        return mMethods;
    }

    /**
     * Whether this route answers the given method. A route answering GET also answers HEAD.
     */
    public boolean accepts(@Nonnull final HttpString theMethod) {
        return mMethods.isEmpty()
               || mMethods.contains(theMethod)
               || (Methods.HEAD.equals(theMethod) && mMethods.contains(Methods.GET));
    }

    /**
     * The media types of the responses, in order of preference; empty means any.
     */
    @Nonnull
    public List<MediaType> produces() {
        return mProduces;
    }

    /**
     * The media types of the request bodies accepted; empty means any.
     */
    @Nonnull
    public List<MediaType> consumes() {
        return mConsumes;
    }

    /**
     * Whether a caller must be authenticated to use this route.
     */
    public boolean secure() {
        return mSecure;
    }

    @Nonnull
    public RequestPriority priority() {
        return mPriority;
    }

    @Nonnull
    public HttpHandler handler() {
        return mHandler;
    }

    @Override
    public String toString() {
        return mMethods + " " + mPath;
    }

    public static final class RouteBuilder {
        private final HttpPath mPath;

        private final ImmutableSet.Builder<HttpString> mMethods = ImmutableSet.builder();

        private final ImmutableList.Builder<MediaType> mProduces = ImmutableList.builder();

        private final ImmutableList.Builder<MediaType> mConsumes = ImmutableList.builder();

        private boolean mSecure = true;

        private RequestPriority mPriority = RequestPriority.DEFAULT;

        private HttpHandler mHandler;

        private RouteBuilder(final HttpPath thePath) {
            mPath = thePath;
        }

        public RouteBuilder method(@Nonnull final HttpString theMethod) {
            mMethods.add(theMethod);
            return this;
        }

        public RouteBuilder GET() {
            return method(Methods.GET);
        }

        public RouteBuilder POST() {
            return method(Methods.POST);
        }

        public RouteBuilder PUT() {
            return method(Methods.PUT);
        }

        public RouteBuilder DELETE() {
            return method(Methods.DELETE);
        }

        public RouteBuilder HEAD() {
            return method(Methods.HEAD);
        }

        public RouteBuilder OPTIONS() {
            return method(Methods.OPTIONS);
        }

        public RouteBuilder PATCH() {
            return method(Methods.PATCH);
        }

        /**
         * The route may be called without authentication.
         */
        public RouteBuilder insecure() {
            mSecure = false;
            return this;
        }

        public RouteBuilder priority(@Nonnull final RequestPriority thePriority) {
            mPriority = thePriority;
            return this;
        }

        public RouteBuilder produces(@Nonnull final MediaType theMediaType) {
            mProduces.add(theMediaType);
            return this;
        }

        public RouteBuilder consumes(@Nonnull final MediaType theMediaType) {
            mConsumes.add(theMediaType);
            return this;
        }

        public RouteBuilder handler(@Nonnull final HttpHandler theHandler) {
            mHandler = theHandler;
            return this;
        }

        public Route build() {
            Preconditions.checkState(mHandler != null, "A route needs a handler: %s", mPath);
            return new Route(this);
        }
    }
}
