package com.selrobex.drasator.protocols.http.server.route;

import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.net.MediaType;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.List;
import java.util.Map;

/**
 * Represents a matched route
 *
 */
public final class HttpRouteMatch {

	/**
	 * The error status, only for failed results
	 */
	private final int mErrorStatus;
	
	/**
	 * The error message, only for failed results
	 */
	private final String mErrorMsg;

	/**
	 * the route parameters
	 */
	private final Map<String, String> mMatches;

	/**
	 * The query parameters
	 */
	private final Map<String, List<String>> mParameters;

	/**
	 * The path string
	 */
	private final String mPath;

	/**
	 * The route which matched; may be null
	 */
	private final HttpRoute mRoute;

	/**
	 * The content type of the request
	 */
	private final MediaType mContentType;

	/**
	 * The types we may return
	 */
	private final Iterable<MediaType> mReturnType;
	
	/**
	 * Represents a failed route match
	 * @param theErrorStatus the status code
	 * @param theErrorMsg the message
	 */
	public HttpRouteMatch(int theErrorStatus, String theErrorMsg) {
		// A failed match carries only a status and a message. Every other getter returns null.
		mErrorStatus = theErrorStatus;
		mErrorMsg = theErrorMsg;
		mRoute = null;
		mMatches = null;
		mContentType = null;
		mReturnType = null;
		mPath = null;
		mParameters = null;
	}

	public HttpRouteMatch(HttpRoute theTheRoute, String thePath, Map<String, List<String>> theParameters, Map<String, String> theMatches, MediaType theContentType, Iterable<MediaType> theReturnTypes) {
		mRoute = theTheRoute;
		mMatches = theMatches;
		mReturnType = theReturnTypes;
		mPath = thePath;
		// Only the outer map is copied, so the value lists are shared with the caller. Route
		// matches and return types are kept as passed.
		mParameters = Maps.newHashMap(theParameters);
		// -1 marks success, and isErrorResult relies on it, so a failed match must never be given
		// -1 as its status.
		mErrorStatus = -1;
		mErrorMsg = null;
		mContentType = theContentType;
	}

	/**
	 * @return the types of data we will return.  Ordered by most preferred
	 */
	public Iterable<MediaType> getReturnTypes() {
		return mReturnType;
	}

	public MediaType getPreferredReturnType() {
		// This is null when there are no return types, and always null for a failed match.
		return Iterables.getFirst(mReturnType, null);
	}

	/**
	 * @return the content type of the request
	 */
	public MediaType getContentType() {
		return mContentType;
	}
	
	/**
	 * @return the route which was matched
	 */
	public HttpRoute getRoute() {
		return mRoute;
	}

	/**
	 * @return the route parameters
	 */
	public Map<String, String> getMatches() {
		return mMatches;
	}
	
	/**
	 * @return the error message for non-matches
	 */
	public String getErrorMsg() {
		return mErrorMsg;
	}
	
	/**
	 * @return the error status for non-matches
	 */
	public int getErrorStatus() {
		return mErrorStatus;
	}
	
	/**
	 * @return true if this was not a successful match, false otherwise
	 */
	public boolean isErrorResult() {
		return mErrorStatus != -1;
	}

	/**
	 * @return the query parameters
	 */
	public Map<String, List<String>> getParameters() {
		return mParameters;
	}

	/**
	 * @return the path
	 */
	public String getPath() {
		return mPath;
	}
	
	@Override
	public String toString() {
		// For a failed match this prints "null -> null".
		return mRoute + " -> " + mPath;
	}
	
	/**
	 * Each factory here builds a failed match whose status is the matching HTTP code.
	 */
	public static HttpRouteMatch methodNotAllowed(String theMsg) {
		return new HttpRouteMatch(HttpResponseStatus.METHOD_NOT_ALLOWED.code(), theMsg);
	}

	public static HttpRouteMatch notFound(String theMsg) {
		return new HttpRouteMatch(HttpResponseStatus.NOT_FOUND.code(), theMsg);
	}
	
	public static HttpRouteMatch badRequest(String theMsg) {
		return new HttpRouteMatch(HttpResponseStatus.BAD_REQUEST.code(), theMsg);
	}

    public static HttpRouteMatch unsupportedMediaType(String theMsg) {
        return new HttpRouteMatch(HttpResponseStatus.UNSUPPORTED_MEDIA_TYPE.code(), theMsg);
    }

    public static HttpRouteMatch notAcceptable(String theMsg) {
        return new HttpRouteMatch(HttpResponseStatus.NOT_ACCEPTABLE.code(), theMsg);
    }

    public static HttpRouteMatch found(HttpRoute theCmd, String thePath, Map<String, List<String>> theParameters, Map<String, String> theMatches, MediaType theContentType, Iterable<MediaType> theReturnTypes) {
        return new HttpRouteMatch(theCmd, thePath, theParameters, theMatches, theContentType, theReturnTypes);
    }
}
