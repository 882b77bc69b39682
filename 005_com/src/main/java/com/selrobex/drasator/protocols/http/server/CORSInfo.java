/*
 * Holds one immutable set of CORS values (allowed origin, allowed method, requested headers and a
 * preflight flag) along with a mutable builder that creates or copies it. The toBuilder method
 * seeds a builder from an existing instance, so one value can be changed and a new instance built
 * while the original stays untouched. Values are stored as given, without checks, so any string
 * may be null.
 */
package com.selrobex.drasator.protocols.http.server;

/**
 * Information for CORS headers and handling
 */
public final class CORSInfo {

    private final String mAllowedOrigin;

    private final String mAllowedMethod;

    private final boolean mIsPreflight;

    private final String mRequestHeaders;

    /**
     * The argument order is origin, method, preflight flag, then headers, and build passes its
     * values in this same order.
     */
    public CORSInfo(final String theAllowedOrigin, final String theAllowedMethod, final boolean isPreflight, final String theRequestHeaders) {
        mAllowedOrigin = theAllowedOrigin;
        mAllowedMethod = theAllowedMethod;
        mIsPreflight = isPreflight;
        mRequestHeaders = theRequestHeaders;
    }

    public String getAllowedOrigin() {
        return mAllowedOrigin;
    }

    public String getAllowedMethod() {
        return mAllowedMethod;
    }

    public String getRequestHeaders() {
        return mRequestHeaders;
    }

    public boolean isPreflight() {
        return mIsPreflight;
    }

    public static CorsInfoBuilder builder() {
        return new CorsInfoBuilder();
    }

    public CorsInfoBuilder toBuilder() {
        return new CorsInfoBuilder(this);
    }

    public static final class CorsInfoBuilder {

        private String mAllowedOrigin;
        private String mAllowedMethod;
        private String mRequestHeaders;
        /**
         * Defaults to false, so a builder that never calls preflight builds a non-preflight
         * instance.
         */
        private boolean mIsPreflight = false;

        public CorsInfoBuilder() {

        }

        /**
         * Copies all four values, so later setter calls change only this builder and never the
         * source instance.
         */
        public CorsInfoBuilder(CORSInfo theInfo) {
            mAllowedOrigin = theInfo.getAllowedOrigin();
            mAllowedMethod = theInfo.getAllowedMethod();
            mIsPreflight = theInfo.isPreflight();
            mRequestHeaders = theInfo.getRequestHeaders();
        }

        public CorsInfoBuilder allowedOrigin(final String theAllowedOrigin) {
            mAllowedOrigin = theAllowedOrigin;
            return this;
        }

        public CorsInfoBuilder allowedMethod(final String theAllowedMethod) {
            mAllowedMethod = theAllowedMethod;
            return this;
        }

        public CorsInfoBuilder requestHeaders(final String theRequestHeaders) {
            mRequestHeaders = theRequestHeaders;
            return this;
        }

        public CorsInfoBuilder preflight(final boolean isPreflight) {
            mIsPreflight = isPreflight;
            return this;
        }

        /**
         * Each call returns a new instance built from the builder's current values, and any string
         * never set is null.
         */
        public CORSInfo build() {
            return new CORSInfo(mAllowedOrigin, mAllowedMethod, mIsPreflight, mRequestHeaders);
        }
    }
}
