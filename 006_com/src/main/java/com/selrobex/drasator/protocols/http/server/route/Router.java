package com.selrobex.drasator.protocols.http.server.route;

import com.selrobex.common.net.MediaTypes;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.net.MediaType;
import com.google.common.primitives.Ints;

import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class which manages a collection of routes and allows for matching a request for a given path.
 * Instances of this class are immutable.
 */
public final class Router {

	/**
	 * All the route definitions
	 */
	private final ImmutableList<HttpRoute> mRoutes;

    /**
     * Message type for web console
     */
    private final int WEB_CONSOLE_MESSAGE_TYPE_VALUE = 150;

	/**
	 * Create a new router over the collection of routes
	 *
	 * @param theRoutes the routes
	 */
	public Router(Set<HttpRoute> theRoutes) {
		// Sorted ascending by RouteComparatorSegmentThenSize, so a route with a variable segment
		// where another has a static one comes earlier. This order decides which route's text ends
		// up in notAllowed, notAcceptable and unsupportedMediaType, since each later match
		// overwrites them.
		mRoutes = Ordering.from(new RouteComparatorSegmentThenSize()).immutableSortedCopy(theRoutes);
	}

    /**
     * Returns the route matches for the given {@code theRequest}
     *
     * @param theRequest the http request
     * @return the route match
     * @throws Exception in case of error
     */
    public HttpRouteMatch findRoute(HttpRequest theRequest) throws Exception {
        // Passes false, so web console routes (message type 150) stay eligible.
        return findRoute(theRequest,false);
    }

    /**
     * Returns the route matches for the given {@code theRequest}.
     *
     * If theIgnoreWebConsoleFlag is true, will ignore the WEB_CONSOLE_MESSAGE type requests.
     *
     * @param theRequest the http request
     * @return the route match
     * @throws Exception in case of error
     */
	public HttpRouteMatch findRoute(HttpRequest theRequest, boolean theIgnoreWebConsoleFlag) throws Exception {
		final QueryStringDecoder aDecoder = new QueryStringDecoder(theRequest.getUri());
        final String aAcceptStr = theRequest.headers().get(HttpHeaders.Names.ACCEPT);
        final String aUserAgent = theRequest.headers().contains(HttpHeaders.Names.USER_AGENT) ? theRequest.headers().get(HttpHeaders.Names.USER_AGENT) : null;
        final MediaType aAcceptHeader = aAcceptStr != null ? MediaTypes.parseMime(aAcceptStr) : null;
        // Must be a mutable list because the HTML entry is appended below; parseAccept already
        // returns it sorted with the preferred type first.
        final List<WeightedMediaType> aWeightedMediaTypes = aAcceptStr != null ? WeightedMediaType.parseAccept(theRequest.headers().get(HttpHeaders.Names.ACCEPT)) : Lists.<WeightedMediaType>newArrayList();

        // if the user-agent is a browser, also accept HTML so that browser requests can be served by the HTML routes
        // Note: this is a very naive check and only checks for the basics. Certain things will get classified as a browser. For our purposes, this
        // should be OK
        if (isBrowser(aUserAgent)) {
            // Appended after sorting, so HTML is tried last when picking return types, even at q
            // 1.0. With no Accept header this makes the list non-empty, and a route producing no
            // HTML then falls back to its declared produced types.
            aWeightedMediaTypes.add(new WeightedMediaType(MediaTypes.HTML, 1.0));
        }

		final String aContentTypeStr = theRequest.headers().get(HttpHeaders.Names.CONTENT_TYPE);
		final MediaType aContentType = aContentTypeStr != null ? MediaTypes.parseMime(aContentTypeStr) : null;

        boolean foundAllowed = false;

        String notAllowed = null;
        String notAcceptable = null;
        String unsupportedMediaType = null;

		// The decoder's path already excludes the query string.
		String aPath = aDecoder.path();

		     // strips a trailing slash
        String aUri = removeTrailingSlashes(aPath);

        Set<PossibleMatch> aPossibleMatches = Sets.newLinkedHashSet();
        // collect every route whose template and method match
		for (HttpRoute aCmd : mRoutes) {
			// Matched against the trimmed path, while the match reports the untrimmed aPath.
			final Optional<Map<String, String>> aMatches = aCmd.getTemplate().match(aUri);

            // if it the message type is a WEB_CONSOLE message (150) and we should ignore them, continue
            if (aCmd.getMessageType().value() == WEB_CONSOLE_MESSAGE_TYPE_VALUE && theIgnoreWebConsoleFlag) {
                continue;
            }
			if (aMatches.isPresent()) {
                if (aCmd.allows(theRequest.getMethod())) {
                    // Set before the content-type check, so a route that allows the method
                    // suppresses 405 even if it is then rejected as 415.
                    foundAllowed = true;
                    // A route with an empty consumes list, or a request without Content-Type,
                    // skips this check.
                    if (aContentType != null && !aCmd.getConsumes().isEmpty() && !aCmd.consumes(aContentType)) {
                        unsupportedMediaType = String.format("%s is not a supported input type for %s", aContentType, aCmd.getTemplate());
                        continue;
                    }

                    // match score determines how specific of a match it was
                    int aMatchScore = 0;

                    Iterable<MediaType> aReturnTypes;
                    if (!aWeightedMediaTypes.isEmpty()) {
                        Set<MediaType> aReturnedSet = Sets.newLinkedHashSet();
                        for (WeightedMediaType aWeightedType : aWeightedMediaTypes) {
                            for (MediaType aProduceType : aCmd.getProduces()) {
                                if (!aReturnedSet.contains(aProduceType) && aProduceType.is(aWeightedType.getMediaType())) {
                                    aReturnedSet.add(aProduceType);
                                    aMatchScore = calculateScore(aWeightedType, aMatchScore);
                                    break;
                                }
                            }
                        }
                        aReturnTypes = aReturnedSet;
                        if (aReturnedSet.isEmpty() && aAcceptStr == null) {
                            aReturnTypes = aCmd.getProduces();
                        }
                    } else {
                        aReturnTypes = aCmd.getProduces();
                    }

                    boolean hasReturnType = !Iterables.isEmpty(aReturnTypes);

                    // A route that declares no produced types echoes the parsed Accept header as
                    // its return type.
                    if (!hasReturnType && aCmd.getProduces().isEmpty() && aAcceptHeader != null) {
                        aReturnTypes = ImmutableList.of(aAcceptHeader);
                        hasReturnType = true;
                    }

                    // Only an explicit Accept header yields 406; without one a route may be kept
                    // with no return types.
                    if (!hasReturnType && aAcceptStr != null) {
                        notAcceptable = String.format("%s is not an supported accept type", aAcceptStr);
                        continue;
                    }

                    aPossibleMatches.add(new PossibleMatch(HttpRouteMatch.found(aCmd, aPath, aDecoder.parameters(), aMatches.get(), aContentType, aReturnTypes), aMatchScore));
                }
                else {
                    notAllowed = String.format("%s specified, but (%s) is required.", theRequest.getMethod(), Joiner.on(", ").join(aCmd.getMethods()));
                }
			}
		}
        if (!aPossibleMatches.isEmpty()) {
            // if only one match, return it
            if (aPossibleMatches.size() == 1) {
                return aPossibleMatches.iterator().next().getMatch();
            }
            else {
                // otherwise, take the highest scoring match, then prefer static path segments
                return Ordering.from(new PossibleMatchScoreComparator()).compound(new PossibleMatchVariablesComparator()).greatestOf(aPossibleMatches, 1).get(0).getMatch();
            }
        }

        // Failure precedence is 406, then 405, then 415, then 404.
        if (notAcceptable != null) {
            return HttpRouteMatch.notAcceptable(notAcceptable);   
        }
        // 405 only when no route on this path allowed the method; the message lists the methods of
        // the last route that refused it.
        if (!foundAllowed && notAllowed != null) {
            return HttpRouteMatch.methodNotAllowed(notAllowed);   
        }
        if (unsupportedMediaType != null) {
            return HttpRouteMatch.unsupportedMediaType(unsupportedMediaType);   
        }

		return HttpRouteMatch.notFound(theRequest.getUri() + " was not found");
	}

    private List<MediaType> stripWeights(List<WeightedMediaType> theWeightedMediaTypes) {
        return Lists.transform(theWeightedMediaTypes, new Function<WeightedMediaType, MediaType>() {
            @Override
            public MediaType apply(WeightedMediaType theWeightedMediaType) {
                return theWeightedMediaType.getMediaType();
            }
        });
    }

    /**
     * Candidate route with its specificity score. The constants rank scores so calculateScore can
     * keep the maximum: NO_WILDCARD 2, SUBTYPE_WILDCARD 1, TYPE_WILDCARD 0.
     */
    private static class PossibleMatch {
        private final HttpRouteMatch mMatch;
        private final int mMatchScore;
        PossibleMatch(HttpRouteMatch theMatch, int theMatchScore) {
            mMatch = theMatch;
            mMatchScore = theMatchScore;
        }

        HttpRouteMatch getMatch() {
            return mMatch;
        }

        // match is to a wildcard type
        final static int TYPE_WILDCARD = 0;
        // match is to a wildcard subtype
        final static int SUBTYPE_WILDCARD = 1;
        // no wildcard in match
        final static int NO_WILDCARD = 2;
    }

    private static class PossibleMatchScoreComparator implements Comparator<PossibleMatch> {

        @Override
        public int compare(PossibleMatch theFirstMatch, PossibleMatch theSecondMatch) {
            // Ascending by score, so greatestOf picks the highest.
            return theFirstMatch.mMatchScore > theSecondMatch.mMatchScore ? 1 : theFirstMatch.mMatchScore < theSecondMatch.mMatchScore ? -1 : 0;
        }
    }

    private static class PossibleMatchVariablesComparator implements Comparator<PossibleMatch> {

        private final RouteComparatorSegmentThenSize mCompositeComparator = new RouteComparatorSegmentThenSize();
        PossibleMatchVariablesComparator() {
            
        }
        @Override
        public int compare(PossibleMatch theFirstPossibleMatch, PossibleMatch theSecondPossibleMatch) {
            // Reuses the route ordering so that on equal scores a static segment beats a variable
            // one.
            return mCompositeComparator.compare(theFirstPossibleMatch.getMatch().getRoute(), theSecondPossibleMatch.getMatch().getRoute());
        }
    }

    /**
     * Strips only one trailing slash before any '?': "/db/" becomes "/db", "/db//" becomes "/db/",
     * and "/" becomes the empty string.
     */
    private static String removeTrailingSlashes(String theUri) {

        String aNewUri, aQueryString;
        if (theUri.contains("?")) {
            aNewUri = theUri.substring(0, theUri.indexOf("?"));
            aQueryString = theUri.substring(theUri.indexOf("?"));
        }
        else {
            aNewUri = theUri;
            aQueryString = "";
        }
        if (aNewUri.endsWith("/")) {
            aNewUri = aNewUri.substring(0, aNewUri.length() - 1);
        }
        return aNewUri + aQueryString;
    }

    /**
     * Basic check whether the user agent string belongs to a common browser.
     */
    private boolean isBrowser(String theUserAgent) {
        if (theUserAgent == null) {
            return false;
        }
        // Substring test only; any user agent containing one of these tokens counts as a browser.
        return theUserAgent.contains("MSIE ") || // IE
               theUserAgent.contains("Chrome/") || // Chrome
               theUserAgent.contains("Firefox/") || // Firefox
               theUserAgent.contains("Safari/") || // Safari
               theUserAgent.contains("Chromium/") || // Chromium
               theUserAgent.contains("OPR/") || // Opera
               theUserAgent.contains("Opera/"); // Opera

    }

    private int calculateScore(WeightedMediaType theWeightedMediaType, int theCurrentScore) {
        final int aNewScore = theWeightedMediaType.getMediaType().type().equals("*") ?
            PossibleMatch.TYPE_WILDCARD : theWeightedMediaType.getMediaType().subtype().equals("*") ?
                PossibleMatch.SUBTYPE_WILDCARD : PossibleMatch.NO_WILDCARD;
        // Keeps the maximum, so a later, less specific accept entry never lowers the score.
        return aNewScore > theCurrentScore ? aNewScore : theCurrentScore;
    }

    private static class RouteComparatorSegmentThenSize implements Comparator<HttpRoute> {
        @Override
        public int compare(HttpRoute theFirstRoute, HttpRoute theSecondRoute) {
            // variable path segments order below static path segments, so we compare by components of the path
            final Iterable<String> aFirstIterable = Splitter.on('/').omitEmptyStrings().trimResults().split(theFirstRoute.getTemplate().toString());
            final Iterable<String> aSecondIterable = Splitter.on('/').omitEmptyStrings().trimResults().split(theSecondRoute.getTemplate().toString());

            final Iterator<String> aFirstTokens = aFirstIterable.iterator();
            final Iterator<String> aSecondTokens = aSecondIterable.iterator();

            while(aFirstTokens.hasNext() && aSecondTokens.hasNext()) {
                final String aFirstToken = aFirstTokens.next();
                final String aSecondToken = aSecondTokens.next();

                boolean aFirstIsVar = aFirstToken.startsWith("{");
                boolean aSecondIsVar = aSecondToken.startsWith("{");

                if (aFirstIsVar && !aSecondIsVar) {
                    return -1;
                }
                else if (!aFirstIsVar && aSecondIsVar) {
                    return 1;
                }
            }

            // otherwise, compare by the number of remaining segments
            int aFirstSize = Iterators.size(aFirstTokens);
            int aSecondSize = Iterators.size(aSecondTokens);

            int aResult = Ints.compare(aFirstSize, aSecondSize);

            // reversed so that the route with more segments orders first
            return aResult * -1;
        }

        RouteComparatorSegmentThenSize() {
        }
    }
}
