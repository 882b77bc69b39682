package com.drasator.http.server.undertow;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.undertow.server.HttpServerExchange;
import io.undertow.util.AttachmentKey;
import io.undertow.util.Headers;
import io.undertow.util.HttpString;
import io.undertow.util.Methods;
import io.undertow.util.StatusCodes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ws.rs.core.MediaType;

/**
 * Picks the route that answers a request, by path, method, request content type and accepted media types.
 * <p>
 * The routes whose path matches are tried in the order of the {@link TreeRouteSelector} (constant segments before
 * variables); the first that answers the method, consumes the request's content type and produces a type the
 * client accepts is chosen. Otherwise the result says why none was: 404 (no path matches), 405 (no matching
 * route answers the method), 415 (none consumes the content type) or 406 (none produces an accepted type).
 */
public final class Router {

    private final RouteSelector mSelector;

    public Router(@Nonnull final Iterable<Route> theRoutes) {
        this(new TreeRouteSelector(theRoutes));
    }

    public Router(@Nonnull final RouteSelector theSelector) {
        mSelector = theSelector;
    }

    /**
     * Routes the exchange by its method, relative path and its Content-Type and Accept headers.
     */
    @Nonnull
    public RoutingResult route(@Nonnull final HttpServerExchange theExchange) {
        return route(theExchange.getRequestMethod(),
                     theExchange.getRelativePath(),
                     theExchange.getRequestHeaders().getFirst(Headers.CONTENT_TYPE),
                     theExchange.getRequestHeaders().get(Headers.ACCEPT) == null
                     ? null
                     : String.join(",", theExchange.getRequestHeaders().get(Headers.ACCEPT)));
    }

    @Nonnull
    public RoutingResult route(@Nonnull final HttpString theMethod,
                               @Nonnull final String thePath,
                               @Nullable final String theContentType,
                               @Nullable final String theAccept) {
        final MediaType aContentType = Strings.isNullOrEmpty(theContentType) ? null : parseMediaType(theContentType);
        final List<MediaType> aAccepted = parseAccept(theAccept);

        boolean aPathMatched = false;
        boolean aMethodMatched = false;
        boolean aConsumed = false;

        // for HEAD, a route that names it comes before one that answers it only as a GET (a graph store HEAD must
        // reach its own route, not the GET of the graph)
        Iterable<RouteSelection> aSelections = mSelector.select(thePath);
        if (Methods.HEAD.equals(theMethod)) {
            final List<RouteSelection> aSorted = new ArrayList<>();
            aSelections.forEach(aSorted::add);
            aSorted.sort(Comparator.comparing(theSelection -> !theSelection.route().methods().contains(theMethod)));
            aSelections = aSorted;
        }

        for (RouteSelection aSelection : aSelections) {
            aPathMatched = true;
            final Route aRoute = aSelection.route();

            if (!aRoute.accepts(theMethod)) {
                continue;
            }
            aMethodMatched = true;

            if (aContentType != null
                && !aRoute.consumes().isEmpty()
                && aRoute.consumes().stream().noneMatch(theType -> theType.isCompatible(aContentType))) {
                continue;
            }
            aConsumed = true;

            final List<MediaType> aProduced = negotiate(aRoute.produces(), aAccepted);
            if (aProduced.isEmpty()) {
                continue;
            }

            return new RoutingResult(StatusCodes.OK, aRoute, aSelection.bindings(), aProduced);
        }

        final int aCode = !aPathMatched
                          ? StatusCodes.NOT_FOUND
                          : !aMethodMatched
                            ? StatusCodes.METHOD_NOT_ALLOWED
                            : !aConsumed
                              ? StatusCodes.UNSUPPORTED_MEDIA_TYPE
                              : StatusCodes.NOT_ACCEPTABLE;

        return new RoutingResult(aCode, null, ImmutableMap.of(), ImmutableList.of());
    }

    /**
     * The types that a route producing {@code theProduces} can answer to a client accepting {@code theAccepted}
     * (in the client's order of preference): the produced types that are compatible with an accepted one, most
     * preferred first. A route that declares no types answers with the accepted types themselves.
     */
    private static List<MediaType> negotiate(final List<MediaType> theProduces, final List<MediaType> theAccepted) {
        if (theProduces.isEmpty()) {
            return theAccepted;
        }

        final List<MediaType> aResult = new ArrayList<>();
        for (MediaType aAccepted : theAccepted) {
            for (MediaType aProduced : theProduces) {
                if (aAccepted.isCompatible(aProduced) && !aResult.contains(aProduced)) {
                    aResult.add(aProduced);
                }
            }
        }
        return aResult;
    }

    /**
     * The media types of an Accept header, most preferred first: by quality, then by specificity, then in the
     * header's order. Types of quality 0 are dropped. No header accepts anything.
     */
    static List<MediaType> parseAccept(@Nullable final String theAccept) {
        if (Strings.isNullOrEmpty(theAccept) || theAccept.trim().isEmpty()) {
            return ImmutableList.of(MediaType.WILDCARD_TYPE);
        }

        final List<MediaType> aTypes = new ArrayList<>();
        for (String aValue : Splitter.on(',').trimResults().omitEmptyStrings().split(theAccept)) {
            final MediaType aType = parseMediaType(aValue);
            if (quality(aType) > 0) {
                aTypes.add(aType);
            }
        }

        aTypes.sort(Comparator.comparingDouble(Router::quality).reversed()
                              .thenComparing(Comparator.comparingInt(Router::specificity).reversed()));

        return aTypes;
    }

    private static double quality(final MediaType theType) {
        final String aQ = theType.getParameters().get("q");
        if (aQ == null) {
            return 1.0;
        }
        try {
            return Double.parseDouble(aQ);
        }
        catch (NumberFormatException e) {
            return 0.0;
        }
    }

    private static int specificity(final MediaType theType) {
        return theType.isWildcardType() ? 0 : theType.isWildcardSubtype() ? 1 : 2;
    }

    /**
     * Parses a media type such as {@code text/turtle;charset=UTF-8} without the JAX-RS runtime. A type without a
     * subtype, such as {@code *}, is read as {@code type/*}.
     */
    static MediaType parseMediaType(@Nonnull final String theValue) {
        final List<String> aParts = Splitter.on(';').trimResults().omitEmptyStrings().splitToList(theValue);
        if (aParts.isEmpty()) {
            return MediaType.WILDCARD_TYPE;
        }

        final String aFullType = aParts.get(0);
        final int aSlash = aFullType.indexOf('/');
        final String aType = aSlash < 0 ? aFullType : aFullType.substring(0, aSlash);
        final String aSubtype = aSlash < 0 ? MediaType.MEDIA_TYPE_WILDCARD : aFullType.substring(aSlash + 1);

        final Map<String, String> aParams = new LinkedHashMap<>();
        for (String aParam : aParts.subList(1, aParts.size())) {
            final int aEq = aParam.indexOf('=');
            if (aEq > 0) {
                String aParamValue = aParam.substring(aEq + 1).trim();
                if (aParamValue.length() > 1 && aParamValue.startsWith("\"") && aParamValue.endsWith("\"")) {
                    aParamValue = aParamValue.substring(1, aParamValue.length() - 1);
                }
                aParams.put(aParam.substring(0, aEq).trim().toLowerCase(), aParamValue);
            }
        }

        return new MediaType(aType.trim().toLowerCase(), aSubtype.trim().toLowerCase(), aParams);
    }

    /**
     * The outcome of routing a request: a status code, and for code 200 the route, the values of its path
     * variables and the media types the response may have, most preferred first.
     */
    public static final class RoutingResult {

        /**
         * The media types the response of the routed request may have, most preferred first.
         */
        public static final AttachmentKey<Iterable<MediaType>> ACCEPTS = AttachmentKey.create(Iterable.class);

        private final int mCode;

        private final Route mRoute;

        private final Map<String, String> mBindings;

        private final List<MediaType> mAccepts;

        RoutingResult(final int theCode, @Nullable final Route theRoute, final Map<String, String> theBindings, final List<MediaType> theAccepts) {
            mCode = theCode;
            mRoute = theRoute;
            mBindings = theBindings;
            mAccepts = ImmutableList.copyOf(theAccepts);
        }

        /**
         * The HTTP status of routing: 200 when a route was found.
         */
        public int code() {
            return mCode;
        }

        /**
         * The route found, null unless {@link #code()} is 200.
         */
        @Nullable
        public Route route() {
            return mRoute;
        }

        @Nonnull
        public Map<String, String> bindings() {
            return mBindings;
        }

        @Nonnull
        public List<MediaType> accepts() {
            return mAccepts;
        }

        @Override
        public String toString() {
            return mCode + (mRoute == null ? "" : " " + mRoute + " " + mBindings);
        }
    }
}
